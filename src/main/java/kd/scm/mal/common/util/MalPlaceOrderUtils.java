/*
 * Static helpers for the mall's ordering flow against external e-commerce platforms. They query
 * freight, prices and listing state through EcGroupApiUtil, create and store ECPLATFORM_SUNING
 * stock-reserving orders and link them to mal_order, confirm receipt for audited mall orders, and
 * cancel mall orders and their downstream purchase orders when platform orders become invalid. The
 * ECPLATFORM_SUNING ordering path must run in sequence: createSnOrder calls the platform,
 * saveSnParentOrder stores one pbd_order_sn per returned sku plus a parent record, and
 * writeBack2OrderInfo4Sn writes those record ids back to the bill. For receipt, malConfirmRecevie
 * builds a bill → platform → order id → skus map that confirmRecieve sends one order at a time.
 * Beyond the logger and two constant tables, no state is shared between calls.
 */
package kd.scm.mal.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JDAccessTokenUtil;
import kd.scm.common.ecapi.util.AddressUtil;
import kd.scm.common.ecapi.util.EmalStatusUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.JDOrderStatusEnum;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JDOrderUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.common.constant.MalPlaceOrderConstant;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 下单方法工具类
 *
 */
public class MalPlaceOrderUtils {

    /**行类型实体*/
    private static final String BD_LINETYPE = "bd_linetype";

	/**
	 * log
	 */
	private static final Log log = LogFactory.getLog(MalPlaceOrderUtils.class);	
	/**
	 * First-level division numbers for which getCityId returns the first-level division itself
	 * instead of looking up a second-level one.
	 */
	private static final Set<String> DIRECT_PROVINCE_NUM_LIST = Stream.of("00123", "00141", "002675", "003134")
			.collect(Collectors.toSet());
	/**
	 * Asks a platform for the freight on one supplier's goods. Rows of dyoCol are read through
	 * field names suffixed with supplierIndex, so index 2 reads goods2, qty2 and goodamount2.
	 * ECPLATFORM_XY, ECPLATFORM_CG and ECPLATFORM_ZKH return zero without a call. A KDBizException
	 * is thrown when the platform gives no freight for source.
	 */
	@Deprecated 
	public static BigDecimal getMalFreight(String source, String address,String paymentType,DynamicObjectCollection dyoCol,int supplierIndex,String addrDetail) {
		BigDecimal freight = BigDecimal.ZERO;

        if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())
                || source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_CG.getVal())
                || source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_ZKH.getVal())) {
			return freight;
		}

        Map<String, Object> params = new HashMap<>();
        Map<String, String> commonParam = new HashMap<>(1);
        Map<String, Object> malParams = new HashMap<>(1);

        // The map is keyed by sku, so a sku repeated in dyoCol keeps only its last row.
        // ECPLATFORM_XFS gets a nested map per sku with number, quantity and rounded price; every
        // other platform gets just the integer quantity.
        Map<String, Object> skuNums = new HashMap<>(dyoCol.size());
        BigDecimal taxAmount = BigDecimal.ZERO;
        for (DynamicObject dyo : dyoCol) {
            if (StringUtils.equals(EcPlatformEnum.ECPLATFORM_XFS.getVal(), source)) {
                Map<String, Object> skuNum = new HashMap<>();
                skuNum.put("skuNo", dyo.getString("goods" + supplierIndex));
                skuNum.put("buyNum", dyo.getInt("qty" + supplierIndex));
                // The price is rounded HALF_UP to two places, so 12.345 is sent as 12.35.
                skuNum.put("settlePrice", dyo.getBigDecimal("goodamount" + supplierIndex).setScale(2, RoundingMode.HALF_UP));
                skuNums.put(dyo.getString("goods" + supplierIndex), skuNum);
                // The continue skips the plain quantity put and the ECPLATFORM_DL total below, so
                // an XFS row is added to the map only once.
                continue;
            }
            skuNums.put(dyo.getString("goods" + supplierIndex), dyo.getInt("qty" + supplierIndex));
            if (StringUtils.equals(EcPlatformEnum.ECPLATFORM_DL.getVal(),source)) {
                // For ECPLATFORM_DL the goods amounts of all rows are summed; the total is sent
                // later in the addrDetail slot of the common parameters.
                taxAmount = taxAmount.add(dyo.getBigDecimal("goodamount" + supplierIndex));
            }
        }

        malParams.put("skuNums", skuNums);

		// An empty address becomes id 0 so Long.valueOf gets a number. If no division matches,
		// level stays empty and neither countyId nor townId is sent.
		if (StringUtils.isEmpty(address)) {
			address = "0";
		}
        QFilter filter = new QFilter("id", "=", Long.valueOf(address));
        DynamicObject data = QueryServiceHelper.queryOne("bd_admindivision", "level", new QFilter[]{filter});
	    String level = null == data ? "" : data.get("level").toString();
	    // Division levels 2 and 3 send the address as countyId, and level 4 sends it as townId.
	    // Any other level sends neither.
	    if (StringUtils.equals(level, "3") || StringUtils.equals(level, "2")) {
            commonParam.put("countyId", address);
        }
	    if (level.equalsIgnoreCase("4")) {//第四级
            commonParam.put("townId", address);
        }
        // The addrDetail slot carries the detail address for ECPLATFORM_SUNING, the summed goods
        // amount for ECPLATFORM_DL and an empty string for the rest.
        if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SUNING.getVal())) {
            commonParam.put("addrDetail", addrDetail);
        }else if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_DL.getVal())) {
            commonParam.put("addrDetail", taxAmount.toPlainString());
        }else {
            commonParam.put("addrDetail", "");
        }
        commonParam.put("paymentType", paymentType);
        params.put("common_params", commonParam);

        params.put(source, malParams);
        // The platform result is keyed by source; its value is cast to BigDecimal, and a missing
        // entry leads to the exception below.
        freight = (BigDecimal) EcGroupApiUtil.getEcFreight(params).get(source);

        if (null == freight) {
            log.error("新版商城获取电商订单运费为空。请求参数：source= " + source + ", commonParam = " + commonParam);
            String msg = ResManager.loadKDString("获取电商订单运费为空。", "MalPlaceOrderUtils_0", "scm-mal-common");
            throw new KDBizException(new ErrorCode("getMalGoodsPrice error",
					EcPlatformEnum.fromVal(source).getName() + msg));
		}
		
		return freight;
	}
	/**
	 * 
	 * 获取商品标准价
	 * 
	 * @param source
	 * @param skusList
	 * @param addressid
	 * @return
	 */
	public static Map<String, Map<String, PriceInfo>> getMalGoodsPrice(String source, List<String> skusList,
			String addressid) {
        // cityId is resolved through getCityId only for ECPLATFORM_SUNING; other platforms send an
        // empty cityId. The result is the whole platform answer, keyed by source and then by sku,
        // and KDException is raised when the entry for source is missing.
        Map<String, Map<String, PriceInfo>> result = null;
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> malParams = new HashMap<>(1);
        Map<String, String> commonParam = new HashMap<>(1);
        String cityId = "";
        if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SUNING.getVal())) {
            /// 苏宁获取商品价格接口使用到cityId
            cityId = getCityId(addressid);
        }
        try {
            commonParam.put("cityId", cityId);

            // All skus go in one request under the source key, next to the shared common_params.
            malParams.put("skuIds", skusList);
            params.put("common_params", commonParam);
            params.put(source, malParams);
            result = EcGroupApiUtil.getEcPrice(params);

            if (null == result.get(source)) {
                log.error("新版商城获取电商商品价格为空。请求参数：source= " + source + ", skus= " + skusList + ", cityId = " + cityId);
                String msg = ResManager.loadKDString("获取电商商品价格为空。", "MalPlaceOrderUtils_1", "scm-mal-common");
                throw new KDException(new ErrorCode("getMalGoodsPrice error",
                        EcPlatformEnum.fromVal(source).getName() + msg));
            }
        } catch (Exception e) {
            // Any failure, including the KDException above, propagates unchanged to the caller.
            throw e;
        }

		return result;
	}
	
	/**
	 * 
	 * 获取苏宁子订单详情
	 * 
	 * @param orderId
	 * @return
	 */
	public static Map<String, Map<String, String>> getSnOrderDetail(String orderId) {
        // Maps each item's commdtyCode to its qty, price, taxRate, skuAmt and refundMoney as
        // strings. saveSnParentOrder and writeBack2OrderInfo4Sn read these fields later by sku.
        Map<String, Map<String, String>> result = new HashMap<>(4);
        try {
            // 调用接口直接返回map，不需要再获取data包裹的数据体
            Map<String, Object> data = EcApiUtil.getSnOrderDetail(orderId);
            List<Map<String, Object>> orderItemList = (List<Map<String, Object>>) data.get("orderItemList");
            Map<String, String> detail;
            for (Map<String, Object> map : orderItemList) {
                detail = new HashMap<>(6);
                detail.put("qty", map.get("skuNum").toString());
                detail.put("price", map.get("unitPrice").toString());
                detail.put("taxRate", map.get("taxRate").toString());
                detail.put("skuAmt", map.get("skuAmt").toString());
                // Only refundMoney may be absent; it becomes an empty string, while the other four
                // fields must be present or toString fails and the catch below reports it.
                Object refundMoney = map.get("refundMoney");
                detail.put("refundMoney", refundMoney == null ? "" : refundMoney.toString());
                // Items sharing a commdtyCode overwrite each other, so the last one wins.
                result.put(map.get("commdtyCode").toString(), detail);
            }
        } catch (Exception e) {
            // Every failure, whether from the call, a missing field or a cast, is logged with its
            // stack trace and rethrown as KDBizException with the exception text appended.
            log.warn("getSnOrderDetail:" + ExceptionUtil.getStackTrace(e), e);
            throw new KDBizException(ResManager.loadKDString("获取苏宁订单详情失败：", "MalPlaceOrderUtils_19", "scm-mal-common") + e);
        }
		return result;
	}
	
	/**
	 * 
	 * 判断电商商品上下架状态，下架状态的sku加入返回list
	 * 
	 * @param source
	 * @param skusList
	 * @return
	 */
	public static List<String> checkSkuStates(String source, List<String> skusList) {
        // Returns the skus whose state value is the string "0"; any other value, including
        // unexpected ones, leaves the sku out.
        List<String> result = new ArrayList<>(1);
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> malParams = new HashMap<>(1);

		malParams.put("skuIds", skusList);
        params.put(source, malParams);
        Map<String, String> data = (Map<String, String>) EcGroupApiUtil.getEcSkuState(params).get(source);

        // A missing entry for source means the platform answered nothing usable, so KDException
        // stops the caller instead of returning an empty list.
        if(null == data) {
            log.error("新版商城获取电商商品上下架状态异常。请求参数：source= " + source + ", params= " +
                    params + ", malParams = "+malParams);
            String msg = ResManager.loadKDString("获取商品上下架状态订单异常。",
                    "MalPlaceOrderUtils_2", "scm-mal-common");
            throw new KDException(new ErrorCode("checkSkuStates error",
                    EcPlatformEnum.fromVal(source).getName() + msg));
        }


        for (Entry<String, String> entry : data.entrySet()) {
            if ("0".equals(entry.getValue())) {
                result.add(entry.getKey());
            }
        }

		return result;

	}

	/**
	 * 
	 * 生成苏宁预占库存的子订单
	 *
	 * @param sourceDyo
	 * @param orderBillNo
	 * @param qtyMap
	 * @param goodPriceMap
	 * @param snSupplierIndex
	 * @return
	 */
	public static Map<String, Object> createSnOrder(DynamicObject sourceDyo, String orderBillNo,
			Map<String, Integer> qtyMap, Map<String, BigDecimal> goodPriceMap, int snSupplierIndex) {
        // The result holds snOrderId, the raw platform response under resultMap, and the
        // response's skus list. saveSnParentOrder and writeBack2OrderInfo4Sn later read orderId,
        // freight and skus from that response.
        Map<String, Object> result = new HashMap<>(4);

		// 1.推送苏宁预占库存
		Map<String, Object> params = new HashMap<>(32);
		// The mall bill number is sent as the third-party order reference.
		params.put("thirdOrder", orderBillNo);

        List<Map<String, Object>> skuList = new ArrayList<>(qtyMap.size());
        Map<String, Object> map;
        for (Entry<String, Integer> skuEntry : qtyMap.entrySet()) {
            map = new HashMap<>(4);
            map.put("skuId", skuEntry.getKey());
            map.put("num", skuEntry.getValue().toString());
            // goodPriceMap must hold a price for every sku in qtyMap, since the value is converted
            // with toString.
            map.put("unitPrice", goodPriceMap.get(skuEntry.getKey()).toString());
            skuList.add(map);
        }
        params.put("sku", skuList);
        // Receiver name, address, phone, email and zip all come from the parsed receipt of the
        // source bill.
        Map<String, String> recieptMap = MalProductUtil.getRecieptInfo(sourceDyo.getString("receipt"));
        params.put("receiverName", recieptMap.get("receiptname"));
        String addressId = sourceDyo.getString("addressid");
        /// 下单用苏宁地址（地址ID精确到区域。3级地址）
        String[] addr = AddressUtil.getNumberArr(Long.valueOf(addressId), "3");
        if (null == addr || addr.length < 3) {
            log.error("新版商城获取苏宁下单地址失败, 商城地址 = " + addressId + "苏宁地址 = " + Arrays.toString(addr));
            throw new KDException(new ErrorCode("get SN address error", ResManager.loadKDString("获取苏宁下单地址失败。",
                    "MalPlaceOrderUtils_3", "scm-mal-common")));
        } else {
            int size = addr.length;
            params.put("provinceId", addr[MalPlaceOrderConstant.PROVINCE_INDEX]);
            params.put("cityId", addr[MalPlaceOrderConstant.CITY_INDEX]);
            params.put("countyId", addr[MalPlaceOrderConstant.COUNTY_INDEX]);
            // The invoice address divisions are the same as the delivery divisions.
            params.put("invoiceProvice", addr[MalPlaceOrderConstant.PROVINCE_INDEX]);
            params.put("invoiceCity", addr[MalPlaceOrderConstant.CITY_INDEX]);
            params.put("invoiceCounty", addr[MalPlaceOrderConstant.COUNTY_INDEX]);
            /// 四级街道级地址
            if (size > 3) {
                params.put("townId", addr[MalPlaceOrderConstant.TOWN_INDEX]);
            } else {
                params.put("townId", "");
            }
        }
		params.put("address", recieptMap.get("receiptAddr"));
		params.put("mobile", recieptMap.get("receiptphone"));
		params.put("email", recieptMap.get("receiptemail"));
		params.put("zip", recieptMap.get("receiptzip"));

        // 2.苏宁预占库存
		params.put("remark", sourceDyo.getString("remark" + snSupplierIndex) );
		params.put("invoiceState", "0");
		params.put("invoiceType", sourceDyo.get("invoicetype" + snSupplierIndex).toString());
		// Invoice title and VAT registration data come from the invoice org. Each value is
		// trimmed, so each field must be non-null.
		params.put("invoiceTitle", sourceDyo.getString("invoiceorg.ffirmname.zh_CN").trim());
		params.put("invoiceContent", "1");// 1-明细
		params.put("paymentType", sourceDyo.get("paytype" + snSupplierIndex).toString());
		params.put("amount",sourceDyo.getBigDecimal("totalgoodsamt" + snSupplierIndex ).toString());
		params.put("servFee", sourceDyo.getBigDecimal("freight" + snSupplierIndex).toString());
        /// 增值税发票需要的信息
		params.put("regCode", sourceDyo.getString("invoiceorg.ftaxregnum").trim());
		params.put("regCompanyName", sourceDyo.getString("invoiceorg.ffirmname.zh_CN").trim());
		params.put("regPhone", sourceDyo.getString("invoiceorg.phone").trim());
		params.put("regAddr", sourceDyo.getString("invoiceorg.faddress").trim());
		params.put("regBank", sourceDyo.getString("invoiceorg.depositbank").trim());
		params.put("regBankAccount", sourceDyo.getString("invoiceorg.bankaccount").trim());
		params.put("invoiceName", recieptMap.get("receiptname"));
		params.put("invoicePhone", recieptMap.get("receiptphone"));
		params.put("invoiceAddress", recieptMap.get("receiptAddr"));
		log.info("生成苏宁预占库存单接口参数" + params);
			
		// The call goes through ApiAccessor under SRM_SN_ORDER_addMixpayorder, and parseResful
		// unwraps the response body. A response without orderId fails on toString below.
		Map<String, Object> data = (Map<String, Object>) EcApiUtil
				.parseResful(ApiAccessor.invoke("SRM_SN_ORDER_addMixpayorder", params));
		log.info("调用生成苏宁预占库存单接口返回信息："  + data);

		String snOrderId = data.get("orderId").toString();

        result.put("snOrderId", snOrderId);
        result.put("resultMap", data);
        result.put("skus", data.get("skus"));
		return result;
	}

	/**
	 * 查询商品映射信息map&pbd_goods信息map
	 *
	 * @param skusList
	 * @param nameMap
	 * @param imgMap
	 * @param source
	 * @return
	 */
	public static Map<String, String> getMalGoods(List<String> skusList, Map<String, String> nameMap, Map<String, String> imgMap, String source) {
        // Maps each pbd_goods number to its id for the given skus of this source. It throws
        // KDException when none match; a partial match returns only the skus found.
        Map<String, String> skuIdMap = new HashMap<>();

		QFilter filter = new QFilter("number", "in", skusList).and(new QFilter("source", "=", source));
        DynamicObjectCollection dyoCol = QueryServiceHelper.query("pbd_goods", "id,number", new QFilter[] { filter });
        // Each matching pbd_goods row maps its number to its id as strings.
        if (dyoCol != null && dyoCol.size() > 0) {
            for (DynamicObject dyo : dyoCol) {
                skuIdMap.put(dyo.getString("number"), dyo.getString("id"));
            }
        }
        if (MapUtils.isEmpty(skuIdMap)) {
            log.error("新版商城根据sku获取pbd_goods资料ID失败");
            String msg = ResManager.loadKDString("获取pbd_goods资料ID失败。", "MalPlaceOrderUtils_4", "scm-mal-common");
            throw new KDException(new ErrorCode("get pbd_goods error",
                    EcPlatformEnum.fromVal(source).getName()+msg));
        }

		return skuIdMap;
		
	}

	/**
	 * Saves one pbd_order_sn child per entry of the response's skus list, then a parent record,
	 * and returns the order detail for writeBack2OrderInfo4Sn. The detail is fetched once for the
	 * platform order id and shared by all children. resultMap must be the createSnOrder response
	 * holding orderId, freight and a non-empty skus list.
	 */
	public static Map<String, Map<String, String>> saveSnParentOrder(int snSupplierIndex, DynamicObject sourceDyo,
			Map<String, String> skuIdMap, Map<String, PriceInfo> priceMap, Map<String, Integer> qtyMap,
			Map<String, Object> resultMap) {
		List<Map<String, Object>> list = (List<Map<String, Object>>) resultMap.get("skus");

		String snOrderId = resultMap.get("orderId").toString();
		DynamicObject snOrder;
		
        Map<String, Map<String,String>> orderDetail = getSnOrderDetail(snOrderId);
        
		for (int i = 0; i < list.size(); i++) {
			snOrder = BusinessDataServiceHelper.newDynamicObject("pbd_order_sn");
            setSnOrderHeadInfo(snSupplierIndex, sourceDyo, snOrder, resultMap,false,list.get(i));
            setSnOrderEntryInfo(orderDetail, snOrderId, snOrder, skuIdMap, priceMap, qtyMap, list.get(i));
            // Each child is saved before the parent is built, because setSnOrderHeadInfo totals
            // the parent's amounts by querying saved pbd_order_sn rows with the same porderid.
            SaveServiceHelper.save(new DynamicObject[] { snOrder });
		}

		// 生成子订单后，生成一个父订单
		snOrder = BusinessDataServiceHelper.newDynamicObject("pbd_order_sn");
        // The first sku map only fills the parameter; when building the parent, setSnOrderHeadInfo
        // does not read it.
        setSnOrderHeadInfo(snSupplierIndex, sourceDyo, snOrder, resultMap, true,list.get(0));
		SaveServiceHelper.save(new DynamicObject[] { snOrder });
		
		return orderDetail;
	}

    /**
     * 向订单信息表写入字段信息
     *
     * @param orderDetail
     * @param sourceDyo
     * @param snOrderId
     * @param billNo
     */
    public static void writeBack2OrderInfo4Sn(Map<String, Map<String, String>> orderDetail, DynamicObject sourceDyo,
                                              String snOrderId, String billNo, Map<String, Object> resultMap,
                                              Map<String, String> skuIdMap,int jdSupplierIndex) {
        // Inverts skuIdMap to goods id → sku; a capacity of size / 0.75 avoids a resize, e.g. 3
        // entries gives 4.
        Map<String, String> idSkuMap = new HashMap<>((int)(skuIdMap.size() / 0.75));
        for (Entry<String, String> entry : skuIdMap.entrySet()) {
            idSkuMap.put(entry.getValue(), entry.getKey());
        }
        QFilter filter = new QFilter("billno", "=", billNo);
        String head = DynamicObjectUtil.getSelectfields("mal_order", false );
        String entry = DynamicObjectUtil.getEntrySelectfields("", "mal_order", "entryentity", false);
        String selectFields = head + "," + entry;
        // The mal_order head and entry fields are loaded by bill number. The first match is
        // updated, so the bill must exist.
        DynamicObject[] dyo = BusinessDataServiceHelper.load("mal_order",selectFields,new QFilter[] { filter });

        dyo[0].set("jdorderid", snOrderId);

        // The parent pbd_order_sn found by the platform order id becomes ecorderid, and its
        // orderstate is mapped through EmalStatusUtil to the bill's orderstatus.
        String snParentOrderPkId =getParentOrderPkId(snOrderId, EcPlatformEnum.ECPLATFORM_SUNING.getVal()).toString();
        DynamicObject snParentOrderDyn = getOrderDyn(snParentOrderPkId, EcPlatformEnum.ECPLATFORM_SUNING.getVal());

        dyo[0].set("ecorderid_id", snParentOrderPkId);
        dyo[0].set("ecorderid", snParentOrderDyn);
        dyo[0].set("orderstatus", EmalStatusUtil.getNumber(snParentOrderDyn.get("orderstate").toString(), "1", EcPlatformEnum.ECPLATFORM_SUNING.getVal()));

        // Each entry whose goods id maps to a sku in the response's skus, compared ignoring case,
        // takes its tax amount and rate from the order detail. That entry is then linked to its
        // child pbd_order_sn record.
        for (DynamicObject temp : (DynamicObjectCollection) dyo[0].get("entryentity")) {
            String goodsId = temp.getString("goods.id");
            String goodsIdSku = idSkuMap.get(goodsId);
            if (goodsIdSku != null) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) resultMap.get("skus");
                for (Map<String, Object> map : list) {
                    if (goodsIdSku.equalsIgnoreCase(map.get("skuId").toString())) {
                        Map<String, String> detail = orderDetail.get(goodsIdSku);
                        temp.set("taxamount", new BigDecimal(detail.get("skuAmt")));
                        // The platform rate is stored multiplied by 100, so 0.13 becomes 13.
                        temp.set("taxrate", new BigDecimal(detail.get("taxRate")).multiply(new BigDecimal(100)));
                        String snOrderPkId = getOrderPkId(snOrderId, EcPlatformEnum.ECPLATFORM_SUNING.getVal(), goodsIdSku).toString();
                        DynamicObject snOrderDyn = getOrderDyn(snOrderPkId, EcPlatformEnum.ECPLATFORM_SUNING.getVal());
                        temp.set("order_id", snOrderPkId);
                        temp.set("order", snOrderDyn);
                    }
                }
            }
        }

        /// 重新计算单据金额
        Cal4DynamicObj.reCalBill(dyo[0],"entryentity");

        // Totals are recalculated over entryentity before this single save, so the saved bill
        // carries amounts derived from the updated entries.
        SaveServiceHelper.save(dyo);
    }

	/**
	 * 
	 * 根据电商平台获取平台id
	 * 
	 * @param source
	 * @return
	 */
	public static String getPlatformId(String source) {
		// Maps a platform value to the entity that stores its orders; malOrderInvalidProcessor
		// uses the same lookup to pick the entity to load and to test for pbd_jdorder.
		return MalNewOrderUtils.getPlatformId(source);
	}
	
	/**
	 * 
	 * 根据电商平台获取电商订单id
	 * 
	 * @param source
	 * @param pkId
	 * @return
	 */
	public static String getOrderId(String source, String pkId) {
		// Returns the platform order number for a stored record id; malConfirmRecevie uses the
		// same lookup for parent orders.
		return MalNewOrderUtils.getOrderId(source, pkId);
	}

	/**
	 * 
	 * common 方法 根据电商平台订单单据编号查询父订单id
	 * 
	 * @param orderId
	 * @param source
	 * @return
	 */
	public static Object getParentOrderPkId(String orderId, String source) {
        // Returns Object, so callers turn it into a string; writeBack2OrderInfo4Sn does this
        // before loading the parent record.
        return MalNewOrderUtils.getParentOrderPkId(orderId, source);
    }
	
	/**
	 * 
	 * common 方法 根据电商平台子订单单据编号查询id
	 * 
	 * @param parentOrderId
	 * @param source
	 * @param skuId
	 * @return
	 */
	public static Object getOrderPkId(String parentOrderId, String source, String skuId) {
        // Finds the child record under a parent platform order by sku, which
        // writeBack2OrderInfo4Sn needs to link each bill entry.
        return MalNewOrderUtils.getOrderPkId(parentOrderId, source, skuId);
    }
	
	/**
	 * 
	 * common 方法 根据单据主键查询单据
	 * 
	 * @param orderPkId
	 * @param source
	 * @return
	 */
	public static DynamicObject getOrderDyn(String orderPkId, String source) {
        // Loads the stored order by primary key within the entity chosen for source.
        return MalNewOrderUtils.getOrderDyn(orderPkId, source);
    }
	
	/**
	 * 
	 * 根据地址获取城市级地址id，用于查询苏宁商品价格
	 * 
	 * @param address
	 * @return
	 */
	public static String getCityId(String address) {
		// Resolves a division id to the id of its second-level division by splitting longnumber on
		// dots. For a.b.c it finds the division numbered b whose parent is numbered a. An empty or
		// literal "null" address, an unknown id or a blank longnumber give an empty string.
		String cityId = "";
		if (StringUtils.isNotEmpty(address) && !"null".equals(address)) {
            QFilter filter1 = new QFilter("id", "=", Long.valueOf(address));
            DynamicObject data1 = QueryServiceHelper.queryOne("bd_admindivision", "id,level,longnumber", new QFilter[] { filter1 });
            if( null == data1 || StringUtils.isBlank(data1.getString("longnumber"))) {
            	return cityId;
            }
            String[] numbers = data1.getString("longnumber").split("\\.");
            // For a longnumber that starts with one of the listed numbers and has more than one
            // part, the first-level division with that number is returned instead.
            if(numbers.length > 1 && DIRECT_PROVINCE_NUM_LIST.contains(numbers[0])) {
            	 QFilter filter2 = new QFilter("number", "=", numbers[0]).and(new QFilter("level", "=", 1));
            	 DynamicObject data2 =  QueryServiceHelper.queryOne("bd_admindivision", "id", new QFilter[] { filter2 });
            	 return data2.getString("id");
            }
            // A single-part longnumber has no second level, so the result is empty.
            if(numbers.length < 2) {
            	return "";
            }
            QFilter filter3 = new QFilter("number", "=", numbers[1]).and(new QFilter("parent.number", "=", numbers[0]));
            
            DynamicObject data3 =  QueryServiceHelper.queryOne("bd_admindivision", "id", new QFilter[] { filter3 });
            
            cityId = data3.getString("id");
		}
		return cityId;
	}

    /**
     * Asks the platform, for one city, which skus are shipped by the factory. Each returned skuId
     * maps to true only when isFactorySend is "01". If success is false the map is empty.
     */
    public static Map<String, Boolean> judgeFacProduct(String cityId, List<String> skus){
        Map<String, Boolean> res = new HashMap<>();
        Map<String, Object> snPara = new HashMap<>();
        snPara.put("cityId", cityId);
        snPara.put("skuIds", skus);
        Map<String, Object> judgeFacProductResMap = (Map<String, Object>) ApiAccessor.invoke("SRM_SN_GOODS_getJudgefacproduct", snPara);
        if ((Boolean)judgeFacProductResMap.get("success")) {
            List<Map<String, Object>> resultMapList = (List<Map<String, Object>>) judgeFacProductResMap.get("result");
            resultMapList.forEach(resultMap -> {
                // 查询结果,01-是厂送，0-不是或者非苏宁商品
                res.put((String) resultMap.get("skuId"), "01".equals(resultMap.get("isFactorySend")));
            });
        }
        return res;
    }
    
    //根据订单判断是否厂送
    public static Map<String, Boolean> judgeFacProductByOrder(String snPOrderId){
        // Unlike judgeFacProduct, this reads an existing order's detail and records only items
        // whose isFactorySend equals "1" ignoring case. All other items are absent rather than
        // mapped to false.
        Map<String, Boolean> resMap = new HashMap<>(16);
        Map<String, Object> snOrder = EcApiUtil.getSnOrderDetail(snPOrderId);
        List<Map<String, Object>> orderItemList = (List<Map<String, Object>>) snOrder.get("orderItemList");
        for(Map<String, Object> map : orderItemList) {
            if(null != map.get("isFactorySend") && map.get("isFactorySend").toString().equalsIgnoreCase("1") && null != map.get("commdtyCode")) {
                resMap.put(map.get("commdtyCode").toString(), Boolean.TRUE);
            }
        }
        return resMap;
    }

	/**
	 * 
	 * 商城确认收货
	 * 
	 * @param ids
	 * @return
	 */
	public static Map<String, Object> malConfirmRecevie(Object[] ids) {
        // The result holds totalMsg, the combined user message, and response, the per-bill outcome
        // of confirmRecieve, which is present only when at least one entry was sent.
        Map<String, Object> data = new HashMap<>(2);
        StringBuilder result = new StringBuilder();
        Set<String> unconfirmOrder = new HashSet<>();
        Set<String> notNeedconfirmOrder = new HashSet<>();
        // Only audited bills whose platform is not ECPLATFORM_SELF are loaded.
        QFilter filter = new QFilter("id", "in", ids)
                .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()))
                .and(new QFilter("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal()));
        QFilter[] filters = new QFilter[] { filter };
        // The query joins entries, so each row is one bill entry with its child order and sku; a
        // bill with three entries yields three rows sharing billno.
        String selectProperties = "id,billno,platform,ecorderid pOrder,entryentity.order order, entryentity.goods.number sku, receipt.address address";
        DynamicObjectCollection malOrders = QueryServiceHelper.query("mal_order", selectProperties, filters);
        if (malOrders.isEmpty()) {
            result.append(ResManager.loadKDString("满足单据状态为已审核且电商平台不是自建商城的商城订单才能更新电商状态。", "MalPlaceOrderUtils_9", "scm-mal-common"));
            data.put("totalMsg", result.toString());
            return data;
        }
        Map<String, Map<String, Map<String, Set<String>>>> requestMap = new HashMap<>(malOrders.size());
        Map<String, List<String>> factorySkusMap = new HashMap<>(malOrders.size());  // 单据中是厂送的商品单号  <单号，是厂送的skus>
        
        StringBuilder logStringOne = new StringBuilder();
        
        // First pass: for each ECPLATFORM_SUNING row, fetch the parent order detail and keep the
        // commdtyCodes whose isFactorySend is present and not "0". Because rows are per entry, the
        // same bill is fetched once per entry and the same list is put again.
        for (DynamicObject order : malOrders) {
            String billNo = order.getString("billno");
            logStringOne.append("$$$$$$$").append(billNo).append("\n");
            String source = order.getString("platform");
            if(source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SUNING.getVal())) {
                String pOrderPkId = order.getString("pOrder");
                String pOrderId = MalNewOrderUtils.getOrderId(source, pOrderPkId);
                Map<String, Object> snOrder = EcApiUtil.getSnOrderDetail(pOrderId);
                List<Map<String, Object>> orderItemList = (List<Map<String, Object>>) snOrder.get("orderItemList") ;
                List<String> skus = new ArrayList<>(orderItemList .size());
                for(Map<String, Object> map : orderItemList ) {
                    if(null != map.get("isFactorySend") && !map.get("isFactorySend").toString().equalsIgnoreCase("0") && null != map.get("commdtyCode")) {
                        skus.add(map.get("commdtyCode").toString());
                    }
                }
                factorySkusMap.put(billNo, skus);
            }
        }
        log.info(logStringOne.toString());
        
        StringBuilder logStringTwo = new StringBuilder();
        StringBuilder logStringThree = new StringBuilder();
        // Second pass: each entry is sorted into unconfirmable, not needed, skipped, or queued for
        // confirmation.
        for (DynamicObject order : malOrders) {
            String billno = order.getString("billno");
            logStringTwo.append("$$$$$$$").append(billno).append("\n");
            String source = order.getString("platform");

            if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
                unconfirmOrder.add(billno);
                continue;
            }

            // ECPLATFORM_XY bills are only reported as not needing confirmation.
            if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())) {
                notNeedconfirmOrder.add(billno);
                continue;
            }
            String sku = order.getString("sku");
            // 苏宁特殊处理，仅厂送商品需订单确认收货
            if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SUNING.getVal())) {
                List<String> factorySkus = factorySkusMap.get(billno);
                
                // For ECPLATFORM_SUNING an entry is queued only if its sku is in that bill's
                // factory-send list; otherwise one message line per entry is added.
                if(CollectionUtils.isEmpty(factorySkus) || !factorySkus.contains(sku)) {
                    result.append(MessageFormat.format(ResManager.loadKDString("单据{0}中商品[{1}]不是厂送商品不需确认收货。","MalPlaceOrderUtils_5", "scm-mal-common"), billno, sku));
                    result.append('\n');                
                    continue;
                }
            }

            String pOrderPkId = order.getString("pOrder");
            String pOrderId = MalNewOrderUtils.getOrderId(source, pOrderPkId);
            String orderPkId = order.getString("order");
            String orderId = "";
            // An entry whose child order reference is blank or "0", or whose sub-order id resolves
            // blank, is reported as unconfirmable.
            if(!StringUtils.isBlank(orderPkId) && !"0".equalsIgnoreCase(orderPkId)) {
                orderId = MalNewOrderUtils.getSubOrderId(source,orderPkId);
            }
            if(StringUtils.isBlank(orderId)) {
                unconfirmOrder.add(billno);
                continue;
            }
            logStringThree
            .append(ResManager.loadKDString("确认", "MalPlaceOrderUtils_10", "scm-mal-common"))
            .append(EcPlatformEnum.fromVal(source).getName())
            .append(ResManager.loadKDString("订单获取子订单号:", "MalPlaceOrderUtils_11", "scm-mal-common"))
            .append(orderId).append("\n");
            // 京东平台使用子订单号，其他平台使用父订单号
            String key = !(source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JD.getVal())
                    || source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JDPRO.getVal()))
                    ? pOrderId : orderId;
            // Nested maps are fetched or created at each level and put back, grouping skus as bill
            // → platform → order key → skus. Because non-JD platforms key by parent order, several
            // entries of one bill collapse into one order holding all their skus.
            Map<String, Map<String, Set<String>>> malConfirmMap = requestMap.get(billno);
            if (MapUtils.isEmpty(malConfirmMap)) {
                malConfirmMap = new HashMap<>(malOrders.size());
            }
            Map<String, Set<String>> orderSkuMap = malConfirmMap.get(source);
            if (MapUtils.isEmpty(orderSkuMap)) {
                orderSkuMap = new HashMap<>(malOrders.size());
            }
            Set<String> skuSet = orderSkuMap.get(key);
            if (CollectionUtils.isEmpty(skuSet)) {
                skuSet = new HashSet<>(malOrders.size());
            }
            skuSet.add(sku);
            orderSkuMap.put(key, skuSet);
            malConfirmMap.put(source, orderSkuMap);
            requestMap.put(billno, malConfirmMap);
        }
        log.info(logStringTwo.toString());
        log.info(logStringThree.toString());
        // Bill numbers are printed as set text, e.g. [B1, B2].
        if (unconfirmOrder.size() > 0) {
            result.append(MessageFormat.format(ResManager.loadKDString("单据{0}不是正式订单或非电商订单，不能确认收货。","MalPlaceOrderUtils_6", "scm-mal-common"), unconfirmOrder.toString()));
            result.append('\n');
        }
        if (notNeedconfirmOrder.size() > 0) {
            result.append(MessageFormat.format(ResManager.loadKDString("单据{0}不需确认收货。","MalPlaceOrderUtils_7", "scm-mal-common"), notNeedconfirmOrder.toString()));
            result.append('\n');
        }
        
        // confirmRecieve runs only when at least one entry qualified; each bill's failure text is
        // appended to totalMsg.
        if (MapUtils.isNotEmpty(requestMap)) {
            Map<String, Map<String, Object>> response = confirmRecieve(requestMap);
            for (Map.Entry<String, Map<String, Object>> entry : response.entrySet()) {
                Map<String, Object> detail = entry.getValue();
                if(null != detail.get("msg")) {
                    result.append(detail.get("msg"));
                }
            }
            data.put("response", response);
        }
        data.put("totalMsg", result.toString());
        return data;

		
	}
	
	/**
	 * 商城确认收货,需要注意电商单据订单重复问题，同一个电商订单需要确认多个单据的特殊处理
	 *
	 * @param requestMap 结构：<br/>
	 * 	单据号[电商1[<br/>
	 * 		电商订单号[sku1, sku2...skuN]<br/>
	 * 	]电商2[<br/>
	 * 		电商订单号[sku1, sku2...skuN]<br/>
	 * 	]电商N[<br/>
	 * 		电商订单号[sku1, sku2...skuN]<br/>
	 * 	]]<br/>
	 * 单据号[电商1[<br/>
	 * 		电商订单号[sku1, sku2...skuN]<br/>
	 * 	]电商2[<br/>
	 * 		电商订单号[sku1, sku2...skuN]<br/>
	 * 	]电商N[<br/>
	 * 		电商订单号[sku1, sku2...skuN]<br/>
	 * 	]]
	 * 	]]<br/>
	 * @return
	 */
	@Deprecated 
	protected static Map<String, Map<String, Object>> confirmRecieve(Map<String, Map<String, Map<String, Set<String>>>> requestMap) {
        // Returns bill number → message map. After a success it holds source, skus and orderId of
        // the last successful order; after a failure msg holds the bill's accumulated failure
        // text. One bill can carry both.
        Map<String, Map<String, Object>> data = new HashMap<>(requestMap.size());
        StringBuilder result = new StringBuilder();
        StringBuilder logString = new StringBuilder();
        // The settlement org per bill is loaded once up front and used only to fetch the
        // ECPLATFORM_JD and ECPLATFORM_JDPRO token.
        Map<String, String> billNoSettloOrgIdMap = new HashMap<>();
        DynamicObjectCollection malOrderCol = QueryServiceHelper.query("mal_order", "billno,settleorg.id",
                new QFilter[]{new QFilter("billno", "in", requestMap.keySet())});
        for (DynamicObject malOrderDyn : malOrderCol) {
            billNoSettloOrgIdMap.put(malOrderDyn.getString("billno"),
                    malOrderDyn.getString("settleorg.id"));
        }
        Map<String, Object> params;
        Map<String, Object> message;
        for (Map.Entry<String, Map<String, Map<String, Set<String>>>> map : requestMap.entrySet()) {
            String billNo = map.getKey();
            // The buffer is cleared per bill so each bill's msg lists only its own failures.
            if (result.length() > 0) {
                result.delete(0, result.length());
            }

            message = data.get(billNo);
            if (MapUtils.isEmpty(message)) {
                message = new HashMap<>(4);
            }
            for (Map.Entry<String, Map<String, Set<String>>> detail : map.getValue().entrySet()) {
                String source = detail.getKey();

                Map<String, Set<String>> orderSkuMap = detail.getValue();
                for (Map.Entry<String, Set<String>> order : orderSkuMap.entrySet()) {
                    String orderId = order.getKey();
                    Set<String> skuIdSet = order.getValue();
                    // Each order is sent in its own call inside its own try, so one failure does
                    // not stop the remaining orders or bills.
                    try {

                        params = new HashMap<>(2);

                        Map<String, Object> diffParams = new HashMap<>(2);
                        Map<String, String> skuConfirmMap = new HashMap<>();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String time = sdf.format(new Date());
                        // Only ECPLATFORM_SUNING sends per-sku confirm times, all with the same
                        // yyyy-MM-dd HH:mm:ss timestamp; other platforms send an empty
                        // skuConfirmMap.
                        if (!StringUtils.isEmpty(source) && source
                                .equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SUNING.getVal())) {
                            for (String sku : skuIdSet) {
                                skuConfirmMap.put(sku, time);
                            }

                        }

                        diffParams.put("orderId", orderId);
                        diffParams.put("skuConfirmMap", skuConfirmMap);
                        // 获取京东开放平台token
                        if ((EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal()
                                .equals(source)) && StringUtils.isNotBlank(billNoSettloOrgIdMap.get(billNo))) {
                            String token = JDAccessTokenUtil.getValidToken(billNoSettloOrgIdMap.get(billNo), source);
                            if (StringUtils.isNotBlank(token)) {
                                diffParams.put("token", token);
                            }
                        }
                        params.put(source, diffParams);

                        // 同一个商城订单可能因为多种电商订单都需要获取收货。
                        Map<String, Map<String, String>> res = EcGroupApiUtil.confirmOrderReceive(params);
                        Map<String, String> resultDetail = res.get(source);

                        // success is read as text; a missing detail or any value other than true,
                        // ignoring case, counts as a failure.
                        if (null != resultDetail && Boolean.parseBoolean(resultDetail.get("success"))) {
                            logString.append(EcPlatformEnum.fromVal(source).getName()).append(ResManager.loadKDString("确认收货 ", "MalPlaceOrderUtils_12", "scm-mal-common"))
                                    .append(ResManager.loadKDString("成功！订单号:", "MalPlaceOrderUtils_13", "scm-mal-common"))
                                    .append(orderId).append("\n");
                            message.put("source", source);
                            message.put("skus", skuIdSet);
                            message.put("orderId", orderId);
                        } else {
                            result.append(EcPlatformEnum.fromVal(source).getName());
                            result.append(MessageFormat
                                    .format(ResManager.loadKDString("订单{0}确认收货失败：{1}。","MalPlaceOrderUtils_8", "scm-mal-common"),orderId,
                                            null == resultDetail ? ""
                                                    : (null == resultDetail.get("message") ? ""
                                                    : resultDetail.get("message"))));

                            result.append('\n');
                            // msg is replaced by the whole buffer, which already includes earlier
                            // failures of the same bill.
                            message.put("msg", result.toString());
                        }

                    } catch (Exception e) {
                        // An exception is recorded like a failed response, with its message as the
                        // reason.
                        result.append(EcPlatformEnum.fromVal(source).getName());
                        result.append(MessageFormat.format(ResManager.loadKDString("订单{0}确认收货失败：{1}。","MalPlaceOrderUtils_8", "scm-mal-common"),orderId,
                                e.getMessage()));
                        result.append('\n');
                        message.put("msg", result.toString());
                        log.info(SerializationUtils.toJsonString(message));
                    }
                }

            }
            // Each bill gets a message map, even if every order failed or the map stayed empty.
            data.put(billNo, message);

        }
        log.info(logString.toString());
        return data;

	}

	/**
	 * Fills the header of a pbd_order_sn record from the platform response. porderid is always the
	 * platform order id; orderid is that id for the parent or the item's orderItemId for a child.
	 * States start at fixed initial values, the invoice type comes from the supplier-indexed
	 * field, and the currency falls back to id 1 when none is configured.
	 */
	private static void setSnOrderHeadInfo(int snSupplierIndex, DynamicObject sourceDyo, DynamicObject snOrder,
			Map<String, Object> resultMap, boolean parentOrder, Map<String, Object> skuMap) {

		Long currency = MalOrderUtil.getEcCurrencyId(EcPlatformEnum.ECPLATFORM_SUNING.getVal());
        Date currentDate = new Date();

        String snOrderId = resultMap.get("orderId").toString();

        snOrder.set("porderid", snOrderId);
        if (parentOrder) {
            /// 父订单单据编号
            snOrder.set("orderid", snOrderId);
            // Parent freight is the response's freight, parsed through double.
            snOrder.set("freight", BigDecimal.valueOf(Double.parseDouble(resultMap.get("freight").toString())));
            // The children with the same porderid must already be saved. The first child's value
            // seeds each sum, so children with orderamount 10 and 15 give the parent 25.
            DynamicObjectCollection orderDyn = QueryServiceHelper.query("pbd_order_sn", "orderamount,ordernakedamount,ordertaxamount", new QFilter[] { new QFilter("porderid", "=", snOrderId) });
            for (DynamicObject subOrder : orderDyn) {
                snOrder.set("orderamount", null == snOrder.get("orderamount") ? subOrder.get("orderamount") : ((BigDecimal) snOrder.get("orderamount")).add((BigDecimal) subOrder.get("orderamount")));
                snOrder.set("ordernakedamount", null == snOrder.get("ordernakedamount") ? subOrder.get("ordernakedamount") : ((BigDecimal) snOrder.get("ordernakedamount")).add((BigDecimal) subOrder.get("ordernakedamount")));
                snOrder.set("ordertaxamount", null == snOrder.get("ordertaxamount") ? subOrder.get("ordertaxamount") : ((BigDecimal) snOrder.get("ordertaxamount")).add((BigDecimal) subOrder.get("ordertaxamount")));
            }
        } else {
            snOrder.set("orderid", skuMap.get("orderItemId").toString()); /// 子订单单据编号
        }
		snOrder.set("invoicestate", PurEcInvoiceEnum.PREREQUEST.getVal());
        snOrder.set("suborderstate", "1");
		snOrder.set("orderstate", "1");
		
		snOrder.set("invoicetype", sourceDyo.get("invoicetype" + snSupplierIndex).toString());
		snOrder.set("submitstate", "0");

		// A blank currency falls back to id "1".
		if (StringUtils.isNotBlank(currency)) {
		    snOrder.set("currency_id", currency);
		} else {
	        snOrder.set("currency_id", "1");
		}
        snOrder.set("createtime", currentDate);
    }

    /**
     * Adds one entry for the qtyMap sku that matches this response item, ignoring case, and sets
     * the child's header amounts. orderamount comes from skuAmt, naked and tax amounts are unit
     * values times quantity, and freight is whatever skuAmt exceeds price × qty.
     */
    private static void setSnOrderEntryInfo(Map<String, Map<String, String>> orderDetail, String snOrderId, DynamicObject snOrder,
                                            Map<String, String> skuIdMap,
                                            Map<String, PriceInfo> priceMap, Map<String, Integer> qtyMap, Map<String, Object> skuResultMap) {

        String sku = skuResultMap.get("skuId").toString();
        DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) snOrder.get("entryentity");
        DynamicObject entryDyo;
        for (Entry<String, Integer> skuMap : qtyMap.entrySet()) {
            if (sku.equalsIgnoreCase(skuMap.getKey())) {
                Map<String, String> detail = orderDetail.get(sku);
                entryDyo = entryDyoCol.addNew();
                entryDyo.set("goods", skuIdMap.get(skuMap.getKey()));
                entryDyo.set("qty", skuMap.getValue());
                entryDyo.set("price", new BigDecimal(detail.get("price")));
                // Entry nakedamount and taxamount are per-unit values from priceMap, while price
                // and taxrate come from the platform's order detail.
                entryDyo.set("nakedamount", priceMap.get(skuMap.getKey()).getPrice());
                entryDyo.set("taxamount", priceMap.get(skuMap.getKey()).getTax());
                entryDyo.set("taxrate", new BigDecimal(detail.get("taxRate")));

                /// 金额方面设置
                snOrder.set("orderamount", new BigDecimal(detail.get("skuAmt")));
                // For a unit naked price of 40 and quantity 3, ordernakedamount is 120.
                snOrder.set("ordernakedamount", priceMap.get(skuMap.getKey()).getPrice()
                    .multiply(new BigDecimal(skuMap.getValue().intValue())));
                
                snOrder.set("ordertaxamount", priceMap.get(skuMap.getKey()).getTax()
                    .multiply(new BigDecimal(skuMap.getValue().intValue())));
                // For skuAmt 105, price 50 and qty 2, freight is 105 - 100 = 5.
                snOrder.set("freight", new BigDecimal(detail.get("skuAmt"))
                    .subtract(new BigDecimal(detail.get("price")).multiply(new BigDecimal(detail.get("qty")))));
            }
        }
    }

    /**
     * Cancels mall orders after the platform reports the orders in orderSet invalid. It marks the
     * platform records cancelled, loads the mall orders that reference them, closes entries, runs
     * cancelorder, updates downstream purchase orders and releases budget. It returns the platform
     * order ids treated as handled; for JD sources orderSet itself is grown with the looked-up
     * jdorderid values.
     */
    public static Set<String> malOrderInvalidProcessor(Set<String> orderSet, String source) {
        // isallcancelFlag is true when the update parameter ispartcancel is configured as N.
        // Outside a CQ setup it forces the whole-order path below.
        boolean isallcancelFlag = QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[] {new QFilter("paramkey","=","ispartcancel").and(new QFilter("paramvalue","=","N"))});
        boolean isCQ = ApiConfigUtil.hasCQScmConfig();
        // An empty set or blank source returns an empty set, after the two configuration lookups
        // above have already run.
        if (orderSet == null || CollectionUtils.isEmpty(orderSet) || StringUtils.isEmpty(source)) {
			return new HashSet<String>();
        }
        Set<String> successOrders = new HashSet<>(orderSet.size());
        String sourceTag = EcPlatformEnum.fromVal(source).getName();
        if (!(source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JD.getVal())
                || source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JDPRO.getVal()))) {
            QFilter filter = new QFilter("orderid", "in", orderSet);
            log.info("本次消息更新的" + sourceTag + "订单号：" + orderSet);
            // The entity holding this platform's orders is resolved from source, and records are
            // matched by their orderid.
            String orderMark = MalNewOrderUtils.getPlatformId(source);
            DynamicObject[] dyos = BusinessDataServiceHelper.load(orderMark, "orderid,orderstate,state",
                    new QFilter[] { filter });
            if (null == dyos || dyos.length <= 0) {
                return successOrders;
            }

            log.info("@@@获取" + sourceTag + "订单个数" + dyos.length);
            for (DynamicObject bill : dyos) {
                // ECPLATFORM_SUNING is set to orderstate 5, and XY, CG, DL, XFS and ZKH to
                // orderstate 0, with XFS also getting state 90. Records of other sources are saved
                // unchanged.
                if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SUNING.getVal())) {
                    // 苏宁取消：交易取消
                    bill.set("orderstate", "5");
                }
                if ((source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_XY.getVal())
                        || source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_CG.getVal())
                        || source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_DL.getVal())
                        || EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(source)
                        || EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(source))) {
                    bill.set("orderstate", "0");
                }

                if (EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(source)) {
                    bill.set("state", "90");
                }
            }
            SaveServiceHelper.save(dyos);
        } else {
            // For ECPLATFORM_JD and ECPLATFORM_JDPRO, orderSet holds pbd_jdorder numbers. Each
            // loaded record gets jdorderstate 0, and its jdorderid is added to orderSet so mall
            // orders can be matched by either value.
            QFilter filter = new QFilter("number", "in", orderSet);
            log.info("本次消息更新的电商订单号：" + orderSet);
            DynamicObject[] dyos = BusinessDataServiceHelper.load("pbd_jdorder",
                    "number,jdorderstate,jdorderid", new QFilter[] { filter });

            if (null == dyos || dyos.length <= 0) {
                return successOrders;
            }
            log.info("@@@获取京东单个数" + dyos.length);
            for (DynamicObject bill : dyos) {
                bill.set("jdorderstate", "0");
                orderSet.add(bill.getString("jdorderid"));
            }
            SaveServiceHelper.save(dyos);
        }
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();

        // Mall orders are matched by their header jdorderid against the now-extended orderSet.
        QFilter orderfilter = new QFilter("jdorderid", "in", orderSet);
        if (defaultMalVersion && (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JD.getVal())
            || source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JDPRO.getVal()))) {
            // In the default mall version, JD mall orders are also matched through the child order
            // numbers on their entries.
            orderfilter.or(new QFilter("entryentity.order.number", "in", orderSet));
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("mal_order",
                "id,entryentity.entrystatus,entryentity.order,ecorderid.jdorderstate,orderstatus,"
                        + "settleorg,creator,billno,billstatus,jdorderid,entryentity.erpbillstatus,entryentity.erplogstatus,entryentity.erpbillnumber",
                new QFilter[] { orderfilter });
	    if (null == orders || orders.length <= 0) {
	        return successOrders;
	    }
        // This one-element array is reused for each mall order, since the save and message helpers
        // take arrays.
        DynamicObject[] malOrderArrays = new DynamicObject[1];
        log.info("@@@获取商城订单个数"+orders.length);
        StringBuilder logString=new StringBuilder();
        Set<Long> pbdJDOrderIds = new HashSet<>(16);
        // Collects parent and child pbd_jdorder ids of default-version JD orders, so their current
        // jdorderstate is read in one query.
        for (DynamicObject info : orders) {
            if (defaultMalVersion && (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JD.getVal())
                || source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JDPRO.getVal()))) {
                if (null != info.get("ecorderid")) {
                    pbdJDOrderIds.add(info.getLong("ecorderid.id"));
                }
                DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                for(DynamicObject entry : entrys) {
                    if (null != entry.get("order")) {
                        pbdJDOrderIds.add(entry.getLong("order.id"));
                    }
                }
            }
        }
        Map<Long, DynamicObject> pbdJdOrderMap = new HashMap<>(16);
        if (pbdJDOrderIds.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", pbdJDOrderIds);
            DynamicObjectCollection pbdJdOrders = QueryServiceHelper
                .query("pbd_jdorder", "id,jdorderstate", qFilter.toArray());
            for(DynamicObject row : pbdJdOrders) {
                pbdJdOrderMap.put(row.getLong("id"),row);
            }
        }
        // Collects pbd_jdorder ids of fully cancelled orders; they are set to state 0 after the
        // loop.
        Set<Long> needCancelJdOrderId = new HashSet<>(16);
        for (DynamicObject object : orders) {
            try {
                List<String> orderEntryIds = new ArrayList<>(16);
                DynamicObjectCollection entrys = object.getDynamicObjectCollection("entryentity");
                // Whole-order path, taken when partial cancel is off outside CQ or the order is
                // not a default-version JD order. Every entry with an ERP bill number gets
                // erpbillstatus Z, a cleared log status and entrystatus F.
                if (!isCQ && isallcancelFlag ||
                    (!defaultMalVersion || (!source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JD.getVal())
                        && !source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JDPRO.getVal())))) {
                    for (DynamicObject entry : entrys) {
                        if (!StringUtils.isEmpty(entry.getString("erpbillnumber"))) {
                            entry.set("erpbillstatus", "Z");
                            entry.set("erplogstatus", "");
                            entry.set("entrystatus", "F");
                        }
                    }
                } else {
                    // Partial path: the parent's current jdorderstate is read from the preloaded
                    // map and stays empty when there is no parent.
                    String jdorderstate = "";
                    if (null != object.get("ecorderid")
                        && null != pbdJdOrderMap.get(object.getLong("ecorderid.id"))) {
                        jdorderstate = pbdJdOrderMap.get(object.getLong("ecorderid.id")).getString("jdorderstate");
                    }
                    // When the parent number is in orderSet and orderSet has more than one id, the
                    // entries whose child order number is in orderSet are recorded as the
                    // cancelled ones.
                    if (null != object.get("ecorderid") && orderSet.contains(object.getString("ecorderid.number"))
                        && orderSet.size() > 1) {
                        for (DynamicObject entry : entrys) {// 拆单后部分取消需要记录被取消子订单对应的分录ID
                            if (null != entry.get("order")) {
                                String childJdorderNumber = entry.getString("order.number");
                                if (orderSet.contains(childJdorderNumber)) {
                                    orderEntryIds.add(entry.getString("id"));
                                }
                            }
                        }
                    }
                    logString.append("orderSet=").append(SerializationUtils.toJsonString(orderSet)).
                        append(System.lineSeparator()).
                        append("orderEntryIds=").append(SerializationUtils.toJsonString(orderEntryIds)).
                        append(System.lineSeparator());
                    for (DynamicObject entry : entrys) {
                        String childJdorderstate = "";
                        if (null != entry.get("order") && null != pbdJdOrderMap.get(entry.getLong("order.id"))) {
                            childJdorderstate = pbdJdOrderMap.get(entry.getLong("order.id")).getString("jdorderstate");
                        }
                        // An entry with an ERP bill number is closed like in the whole-order path
                        // when its parent or its child platform order is in state 0.
                        if (!StringUtils.isEmpty(entry.getString("erpbillnumber")) && ("0".equals(jdorderstate)
                            || "0".equals(childJdorderstate))) {
                            entry.set("erpbillstatus", "Z");
                            entry.set("erplogstatus", "");
                            entry.set("entrystatus", "F");
                        }
                        // An entry without an ERP bill number is still set to F when either order
                        // is in state 0.
                        if (("0".equals(jdorderstate) || "0".equals(childJdorderstate))) {
                            entry.set("entrystatus", "F");// 只要取消就置为F
                        }
                    }
                }
                malOrderArrays[0] = object;
                // isPartCancel becomes true if any entry is not F; two entries with one F gives
                // true.
                boolean isPartCancel = false;
                for (DynamicObject entry : entrys) {
                    if (!"F".equals(entry.getString("entrystatus"))) {
                        isPartCancel = true;
                    }
                }
                // Same condition as above: the whole-order path always marks the order cancelled.
                if (!isCQ && isallcancelFlag || (!defaultMalVersion || (!source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JD.getVal())
                        && !source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JDPRO.getVal())
                        ))) {    //选项为否走原流程或非京东电商单据
                    object.set("orderstatus", JDOrderStatusEnum.JDCANCEL.getVal());
                } else {
                    // In the partial path the order is marked cancelled only when all entries are
                    // F; the parent and every child pbd_jdorder id are then queued for state 0.
                    if (!isPartCancel) {
                        object.set("orderstatus", JDOrderStatusEnum.JDCANCEL.getVal());
                        if (null != object.get("ecorderid")) {
                            needCancelJdOrderId.add(object.getLong("ecorderid.id"));
                        }
                        for (DynamicObject entry : entrys) {
                            if (null != entry.get("order")) {
                               needCancelJdOrderId.add(entry.getLong("order.id"));
                            }
                        }
                    }
                }
                // The mall order is saved before cancelorder so the operation sees the updated
                // entry states.
                SaveServiceHelper.save(malOrderArrays);
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                // entryIds is passed only for a partial cancel, while closeentryIds is always
                // passed, even when empty.
                if (isPartCancel) {
                    option.setVariableValue("entryIds", SerializationUtils.toJsonString(orderEntryIds));
                }
                logString.append("orderEntryIds=").append(SerializationUtils.toJsonString(orderEntryIds)).
                    append(System.lineSeparator());
                option.setVariableValue("closeentryIds", SerializationUtils.toJsonString(orderEntryIds));
                option.setVariableValue("ismsg", "1");
                List<Long> billIds = new ArrayList<>(16);
                billIds.add(Long.valueOf(object.getLong("id")));
                OperationResult cancelorderRes = OperationServiceHelper.executeOperate("cancelorder", "mal_order",
                        billIds.toArray(new Object[0]), option);
                // A failed operation throws into the catch below, which only logs. The loop moves
                // on to the next mall order, and this one is not added to successOrders.
                if (!cancelorderRes.isSuccess()) {
                    logString.append("cancelorderRes：").append(ExceptionUtil.getErrorInfoDetails(cancelorderRes.getAllErrorOrValidateInfo()));
                    throw new KDBizException(ExceptionUtil.getErrorInfoDetails(cancelorderRes.getAllErrorOrValidateInfo()));
                }

                logString.append(ResManager.loadKDString("电商订单已失效，更新商城订单的下游订单状态开始。",
                        "MalPlaceOrderUtils_14", "scm-mal-common")).append("\n");
                Set<String> malOrderIds = new HashSet<>(malOrderArrays.length);
                for (DynamicObject malOrder : malOrderArrays) {
                    if (StringUtils.isNotBlank(malOrder.getString("id"))) {
                        malOrderIds.add(malOrder.getString("id"));
                    }
                }
                QFilter mainBillfilter = new QFilter("billentry.srcbillid", "in", malOrderIds);
                Set<String> pmOrderNumbers = new HashSet<>(malOrderArrays.length);
                // pm_purorderbill records sourced from this mall order are collected for their
                // numbers; they are cancelled through JDOrderUtil only when the whole order was
                // cancelled.
                if (ApiConfigUtil.hasCQScmConfig()
                        && StringUtils.equalsIgnoreCase("2", MalOrderUtil.getBizFlowParam())) { // 2.全局规则
                    DynamicObject[] purOrderBills = BusinessDataServiceHelper.load("pm_purorderbill",
                            "id,cancelstatus,billno,billentry.srcbillid", new QFilter[]{mainBillfilter});
                    logString.append(ResManager.loadKDString("电商订单已失效，更新商城下游采购订单数量: ", "MalPlaceOrderUtils_15", "scm-mal-common")).append(purOrderBills.length).append("\n");

                    for (DynamicObject order : purOrderBills) {
                        if (StringUtils.isNotBlank(order.getString("billno"))) {
                            pmOrderNumbers.add(order.getString("billno"));
                        }
                    }
                    if (!isPartCancel) {
                        JDOrderUtil.cancelOrder(purOrderBills, "cancelstatus", "B", true, "2");
                    }
                }
                // Reloaded with the same filter to read ERP bill numbers as now saved; this covers
                // every matched mall order, not only the current one.
                DynamicObjectCollection malOrders = QueryServiceHelper.query("mal_order", "id,billno,entryentity.erpbillnumber",
                        new QFilter[] { orderfilter });
                /// 重新查询，得到新数据
                Set<String> noSet = new HashSet<>(malOrders.size());
                for (DynamicObject malOrder : malOrders) {
                    if (StringUtils.isNotBlank(malOrder.getString("entryentity.erpbillnumber"))) {
                        noSet.add(malOrder.getString("entryentity.erpbillnumber"));
                    }
                }
                
                if (defaultMalVersion && (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JD.getVal())
                    || source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JDPRO.getVal()))) {
                    // Default-version JD orders hand only the cancelled entry ids to the purchase
                    // service, and nothing is sent when there are none.
                    Collection<String> srcEntryIds = new ArrayList<>(orderEntryIds);
                    if (srcEntryIds.size() > 0) {
                        logString.append("srcEntryIds:").append(SerializationUtils.toJsonString(srcEntryIds)).
                            append(System.lineSeparator());
                        dealPurorderStatus(srcEntryIds);
                    }
                } else {
                // 需要考虑同时存在下游采购协同单据和采购单据的情况
                    QFilter erpFilter =
                            noSet.size() > 0 ? new QFilter("billno", "in", noSet) :
                                    (pmOrderNumbers.size() > 0 ? new QFilter("billno", "in", pmOrderNumbers) : new QFilter("billno", "=", "0"));
                    // The filter prefers the ERP bill numbers, then the pm_purorderbill numbers;
                    // with neither it matches billno "0".
                    DynamicObject[] purOrders = BusinessDataServiceHelper.load("pur_order",
                            "id,billstatus,billno,cfmstatus,logstatus", new QFilter[] { erpFilter });
                    logString.append(ResManager.loadKDString("电商订单已失效，更新商城下游供应协同采购订单数量: ", "MalPlaceOrderUtils_16", "scm-mal-common"))
                            .append(purOrders.length).append("\n");

                    for (DynamicObject purOrder : purOrders) {

                        // Each matched pur_order is set to CANCELED with empty confirm and log
                        // status.
                        purOrder.set("billstatus", BillStatusEnum.CANCELED.getVal());
                        purOrder.set("cfmstatus", "");
                        purOrder.set("logstatus", "");
                        logString.append(ResManager.loadKDString("电商订单已失效，更新商城订单的下游订单状态结束。",
                                "MalPlaceOrderUtils_17", "scm-mal-common")).append("\n");
                        SaveServiceHelper.save(purOrders);
                    }
                }

                // With a single order id or a non-pbd_jdorder source, the mall order's jdorderid
                // is added. Otherwise the result is reset to all of orderSet minus that jdorderid,
                // so {P, C1, C2} with jdorderid P becomes {C1, C2}.
                if (orderSet.size() == 1 || !"pbd_jdorder".equals(MalNewOrderUtils.getPlatformId(source))) {
                    successOrders.add(malOrderArrays[0].getString("jdorderid"));
                } else {
                    successOrders.clear();
                    successOrders.addAll(orderSet);
                    successOrders.remove(malOrderArrays[0].getString("jdorderid"));
                }

                JDOrderUtil.orderInvalidSendMessage(malOrderArrays);
 
                // The whole order's budget is returned on the whole-order path or when no entry
                // ids were recorded; otherwise budget is released per cancelled entry.
                if (!isCQ && isallcancelFlag|| orderEntryIds.size() <= 0) {
                    ruturnBudget(object);
                } else {
                    ruturnBudget(object,orderEntryIds);
                }
                logString.append(ResManager.loadKDString("电商订单已失效，返还预算余额，订单id:","MalPlaceOrderUtils_18", "scm-mal-common"))
                    .append(object.getLong("id")).append("\n");
            } catch (Exception exception) {
                // Failures of one mall order are only logged, so the remaining orders are still
                // processed.
                logString.append("malOrderInvalidProcessor fail--->").
                    append(ExceptionUtil.getStackTrace(exception)).
                    append(System.lineSeparator());
            }
        }
        // The queued parent and child pbd_jdorder records are set to state 0 after every mall
        // order was handled.
        if (needCancelJdOrderId.size() > 0) {
            QFilter filter = new QFilter("id", "in", needCancelJdOrderId);// 电商单据
            DynamicObject[] dyos = BusinessDataServiceHelper.load("pbd_jdorder",
                "number,jdorderstate,jdorderid", new QFilter[] { filter });
            for (DynamicObject bill : dyos) {
                bill.set("jdorderstate", "0");
            }
            if (dyos.length > 0) {
                SaveServiceHelper.save(dyos);
            }
        }
        log.info(logString.toString());
        return successOrders;
    }

    /**
     * Calls IPurOrderService cancelOrderUpdateStatus in the scm pur app through
     * DispatchServiceHelper with the cancelled mall-order entry ids.
     */
    private static void dealPurorderStatus(Collection<String> srcEntryIds) {
        DispatchServiceHelper.invokeBizService("scm", "pur", "IPurOrderService", "cancelOrderUpdateStatus", new Object[]{srcEntryIds});
	}
	
	/**
	 * Releases budget once per cancelled entry, each call naming mal_order, the order id and the
	 * entry id.
	 */
	private static void ruturnBudget(DynamicObject object,List<String> orderEntryIds){
	    String orderid = String.valueOf(object.getLong("id"));
	    for (String entryId : orderEntryIds) {
            dealRuturnBudgetByEntryId(orderid, entryId);
        }
	}

    private static void dealRuturnBudgetByEntryId(String orderid, String entryId) {
        DispatchServiceHelper.invokeBizService ("epm", "eb", "BgControlService", "releaseBudget",new Object[] {"mal_order",orderid,entryId });
    }
    
    /**
     * Returns the whole mall order's budget through BgControlService returnBudget with the delete
     * action.
     */
    public static void ruturnBudget(DynamicObject object) {
        Long settleorgid = Long.valueOf(object.getLong("settleorg.id"));
        String orderid = String.valueOf(object.getLong("id"));
        DispatchServiceHelper.invokeBizService ("epm", "eb", "BgControlService", "returnBudget", 
            new Object[] {"mal_order",orderid,"delete" });
    }   
    
	/**
	 * 后处理器
	 * @param orderPackageMap 示例 {"P201970322242-0",订单号"I73142700981"}
	 */
	public static void xyPackageMsgPostProcessor(Map<String, String> orderPackageMap) {
		// Keys are package ids and values are platform order ids. A null or empty map does
		// nothing, and entries with an empty order id are skipped.
		if (MapUtils.isEmpty(orderPackageMap)) {
			return;
		}
		/// 解析每条数据
		for (Map.Entry<String, String> map : orderPackageMap.entrySet()) {
			/// 子订单获取信息
			String packageId = map.getKey();
			String orderId = map.getValue();
			if (StringUtils.isNotEmpty(orderId)) {
				// The package detail is fetched per package; only a response with a result and
				// success true updates anything.
				Map<String, Object> result = EcApiUtil.getXyOrderPackage(packageId);
				if (!MapUtils.isEmpty(result)) {
					if (null != result.get("result") && null != result.get("success")
							&& Boolean.valueOf(result.get("success").toString())) {
						Map<String, Object> detail = (Map<String, Object>) result.get("result");
						// 同包ID 对应相同物流
						String sendNo = (String) detail.get("deliveryCode");
						// All skus in one package share the package's delivery code, so the sku
						// set decides which entries receive it.
						List<Map<String, Object>> deliveryItems = (List<Map<String, Object>>) detail.get("deliveryItems");
						// 同包ID 对应相同物流 不同sku
						Set<String> skus = new HashSet<>(deliveryItems.size());
						for (Map<String, Object> item : deliveryItems) {
							skus.add(item.get("skuId").toString());
						}

						QFilter idFilter = new QFilter("orderid", "=", orderId);
						DynamicObject[] dyn = BusinessDataServiceHelper.load("pbd_order_xy",
								"id,entryentity.goods,entryentity.goods.number,packageid,sendno",
								new QFilter[] { idFilter });
						// Every pbd_order_xy entry whose goods number is in this package's sku set
						// gets the package id and delivery code. Entries split across packages
						// therefore keep their own values.
						for (DynamicObject entry : dyn) {
							DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
                            for (DynamicObject dynamicObject : entryentity) {
                                String entrySku = (String) dynamicObject.get("goods.number");
                                if (StringUtils.isNotBlank(entrySku) && skus.contains(entrySku)) {
                                    dynamicObject.set("packageid", packageId);
                                    dynamicObject.set("sendno", sendNo);
                                }
                            }
						}
						// Saved once per package, after all matching entries were updated.
						SaveServiceHelper.save(dyn);
					}
				}
			}
		}
	}

    /**
     * 根据采购类型业务类型获取对应的商品主数据服务属性过滤
     *
     * @param purTypeDyn
     *            采购类型对象
     * @return 商品主数据过滤对象
     */
    public static QFilter getMaterialFiltersByPurtype(DynamicObject purTypeDyn) {
        // A null purchase type gives null, and so does a line type that cannot be loaded.
        if (purTypeDyn == null) {
            return null;
        }
        QFilter filter = null;
        // The line type is read from cache by the purchase type's linetype id.
        DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(
            purTypeDyn.getLong("linetype.id"), BD_LINETYPE);
        if (lineType != null) {
            Set<Long> serviceAttributeIdSet = new HashSet<>(16);
            // Only the line type's single service attribute goes into the set; the filter matches
            // goods whose multi-valued serviceattribute contains that id.
            serviceAttributeIdSet.add((Long) lineType.getDynamicObject("serviceattribute").getPkValue());
            filter = new QFilter("serviceattribute.fbasedataid_id", "in", serviceAttributeIdSet);
        }
        return filter;
    }

    /**
     * 从商品中获取服务属性id集合
     *
     * @param materialDyn 商品对象
     * @return 服务属性id集合
     */
    public static Set<Long> getServiceAttrIdSetByMaterial(DynamicObject materialDyn) {
        // Collects the ids of the material's service attribute entries and skips entries without a
        // referenced record. A null material or an empty collection gives an empty set.
        Set<Long> serviceAttrIdSet = new HashSet<>();
        if (materialDyn != null) {
            DynamicObjectCollection serviceAttrCol = materialDyn.getDynamicObjectCollection("serviceattribute");
            if (serviceAttrCol != null && !serviceAttrCol.isEmpty()) {
                serviceAttrCol.forEach(serviceAttr -> {
                    DynamicObject serviceAttrDyn = serviceAttr.getDynamicObject("fbasedataid");
                    if (serviceAttrDyn != null) {
                        serviceAttrIdSet.add(serviceAttrDyn.getLong("id"));
                    }
                });
            }
        }
        return serviceAttrIdSet;
    }
}
