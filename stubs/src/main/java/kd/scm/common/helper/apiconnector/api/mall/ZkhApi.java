package kd.scm.common.helper.apiconnector.api.mall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/** Stand-in for ZKH's after-sale APIs, answered by ZKH's in-memory mall ({@link EcMall}, {@link AfterSales}). */
public class ZkhApi {
	private static EcMall mall() {
		return EcMall.of(EcPlatformEnum.ECPLATFORM_ZKH.getVal());
	}

	/** A service order (return or exchange by its service type) for an order's SKUs. */
	public static Object AFTERSALE_serviceOrder(Map<String, Object> params) {
		AfterSales.Service s = mall().afterSales.apply(null, (String) params.get("orderNumber"),
				EcMall.skuNums(params.get("detail"), "skuId", "num"), String.valueOf(params.get("serviceType")));
		Map<String, Object> res = new HashMap<>();
		res.put("serviceId", s.id);
		return res;
	}

	/** A service order: its state, order, type, total price and lines. */
	public static Object AFTERSALE_serviceOrder_fetch(Map<String, Object> params) {
		AfterSales.Service s = mall().afterSales.service(String.valueOf(params.get("serviceId")));
		BigDecimal total = BigDecimal.ZERO;
		List<Map<String, Object>> detail = new ArrayList<>();
		for (Map.Entry<String, Integer> e : s.skus.entrySet()) {
			total = total.add(mall().sku(e.getKey()).taxPrice.multiply(BigDecimal.valueOf(e.getValue())));
			Map<String, Object> d = new HashMap<>();
			d.put("skuId", e.getKey());
			d.put("num", e.getValue());
			detail.add(d);
		}
		Map<String, Object> res = new HashMap<>();
		res.put("serviceId", s.id);
		res.put("state", s.state);
		res.put("orderNumber", s.orderId);
		res.put("serviceType", s.type);
		res.put("totalPrice", total);
		res.put("detail", detail);
		return res;
	}

	public static Object AFTERSALE_serviceOrder_cancel(Map<String, Object> params) {
		mall().afterSales.cancel(String.valueOf(params.get("serviceId")));
		return Boolean.TRUE;
	}
}
