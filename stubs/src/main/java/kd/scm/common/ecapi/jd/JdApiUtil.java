package kd.scm.common.ecapi.jd;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.dto.AfsServicebyCustomerPin;
import kd.scm.common.ecapi.jd.dto.AfterSaleDetailDto;
import kd.scm.common.ecapi.jd.dto.AfterSaleDto;
import kd.scm.common.ecapi.jd.entity.JdApiResponse;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.ecapi.jd.enums.ComponentExportEnum;
import kd.scm.common.ecapi.util.AddressUtil;
import kd.scm.common.enums.StockEnum;
import kd.scm.common.helper.apiconnector.api.mall.AfterSales;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;
import kd.scm.common.helper.apiconnector.api.mall.EcMall.EcMallException;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** Stand-in for the SCM common library's JD API, answered by the JD platform's replacement ({@link EcMall}). */
public class JdApiUtil {
	/** A JD SKU's detail, or null where JD has no such SKU. */
	public static GoodsInfo getJdProdDetail(String sku, boolean withDetail) {
		EcMall.Sku s = EcMall.of(EcPlatformEnum.ECPLATFORM_JD.getVal()).skus.get(sku);
		if (s == null) {
			return null;
		}
		GoodsInfo info = new GoodsInfo();
		info.setProductId(sku);
		info.setProductNumber(sku);
		info.setRemark(sku);
		info.setProductName(s.name);
		info.setProductModel(s.model);
		info.setProductImgPath(s.image);
		info.setProductSource(EcPlatformEnum.ECPLATFORM_JD.getVal());
		info.setTaxRate(s.taxRate);
		info.setPrice(s.nakedPrice());
		info.setTaxPrice(s.taxPrice);
		info.setShopPrice(s.taxPrice);
		boolean inStock = "1".equals(s.state) && s.stock > 0;
		info.setStockState(inStock ? StockEnum.SALE.getVal() : StockEnum.SOLDOUT.getVal());
		info.setProductDesc(inStock ? StockEnum.SALE.getName() : "");
		return info;
	}

	/** The after-sale services of the mall of a source (JD's when none is given). */
	private static AfterSales afterSales(String source) {
		return EcMall.of(source == null ? EcPlatformEnum.ECPLATFORM_JD.getVal() : source).afterSales;
	}

	/** Applies for a service on one line of a JD order: code "0" when JD takes it, "1" when it refuses. */
	public static JdApiResponse createAfsApply(AfterSaleDto dto, String source) {
		AfterSaleDetailDto line = dto.getAsDetailDto();
		try {
			// Only the order, the line's SKU and quantity, and the expected service type reach the
			// mall here. The customer, pick-up, return and question parts of the application are
			// ignored, whereas the library sends the whole application to JD.
			afterSales(source).apply(null, String.valueOf(dto.getJdOrderId()),
					Collections.singletonMap(String.valueOf(line.getSkuId()), line.getSkuNum()),
					String.valueOf(dto.getCustomerExpect()));
			return new JdApiResponse("0");
		} catch (EcMallException e) {
			return new JdApiResponse("1");
		}
	}

	/** A page of an order's services, each with whether it may still be cancelled. */
	public static List<AfsServicebyCustomerPin> getServiceListPage(String orderId, String pageIndex, String pageSize,
			String source) {
		List<AfsServicebyCustomerPin> list = new ArrayList<>();
		for (AfterSales.Service s : afterSales(source).services.values()) {
			if (s.orderId.equals(orderId)) {
				list.add(new AfsServicebyCustomerPin(Long.valueOf(s.id), s.cancellable() ? 1 : 0));
			}
		}
		int size = Integer.parseInt(pageSize);
		int from = Math.min(list.size(), (Integer.parseInt(pageIndex) - 1) * size);
		return list.subList(from, Math.min(list.size(), from + size));
	}

	/** Cancels the services: "true" when all of them could be cancelled, else "false" and none is. */
	public static String auditCancel(List<Long> serviceIds, String approveNotes, String source) {
		AfterSales afterSales = afterSales(source);
		for (Long id : serviceIds) {
			AfterSales.Service s = afterSales.services.get(String.valueOf(id));
			if (s == null || !s.cancellable()) {
				return "false";
			}
		}
		for (Long id : serviceIds) {
			afterSales.cancel(String.valueOf(id));
		}
		return "true";
	}

	/** The service types JD offers for a line: return and exchange while some of it may still be returned. */
	public static List<AfterSaleServiceTypeEnum> getCustomerExpectComp(String orderId, String sku, String source) {
		return afterSales(source).available(orderId, sku) > 0
				? Arrays.asList(AfterSaleServiceTypeEnum.RETURN, AfterSaleServiceTypeEnum.EXCHANGE)
				: new ArrayList<>();
	}

	/** The ways back JD offers for a line: pick-up and customer's parcel while some of it may still be returned. */
	public static List<ComponentExportEnum> getWareReturnJdComp(String orderId, String sku, String source) {
		return afterSales(source).available(orderId, sku) > 0
				? Arrays.asList(ComponentExportEnum.PICKUP, ComponentExportEnum.CUSTOMER_SEND)
				: new ArrayList<>();
	}

	public static BigDecimal getAvailableNumberComp(String orderId, String sku, String source) {
		return BigDecimal.valueOf(afterSales(source).available(orderId, sku));
	}

	/** JD's place ids of a written address: those of the deepest division whose full name the address begins with. */
	public static String getAddressJonString(String address) {
		DynamicObject best = null;
		for (DynamicObject d : BusinessDataServiceHelper.load("bd_admindivision", "id,fullname", null)) {
			String name = d.getString("fullname");
			if (!name.isEmpty() && address.startsWith(name)
					&& (best == null || name.length() > best.getString("fullname").length())) {
				best = d;
			}
		}
		String[] ids = best == null ? null
				: AddressUtil.getNumberArr((Long) best.getPkValue(), EcPlatformEnum.ECPLATFORM_JD.getVal());
		String[] keys = { "provinceId", "cityId", "countyId", "townId" };
		JSONObject jo = new JSONObject();
		for (int i = 0; i < keys.length; i++) {
			jo.put(keys[i], ids != null && i < ids.length ? ids[i] : "null");
		}
		return jo.toString();
	}

	/** A JD service; with step 4 asked for, its track, the latest step first. */
	public static JSONObject getServiceDetailInfo(String afsServiceId, JSONArray appendInfoSteps) {
		AfterSales.Service s = afterSales(null).service(afsServiceId);
		JSONObject jo = new JSONObject();
		jo.put("afsServiceId", s.id);
		if (appendInfoSteps.contains(4)) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			JSONArray tracks = new JSONArray();
			for (int i = s.track.size() - 1; i >= 0; i--) {
				JSONObject t = new JSONObject();
				t.put("afsServiceId", s.id);
				t.put("createDate", fmt.format(s.track.get(i)[0]));
				t.put("context", s.track.get(i)[1]);
				tracks.add(t);
			}
			jo.put("serviceTrackInfoDTOs", tracks);
		}
		return jo;
	}
}
