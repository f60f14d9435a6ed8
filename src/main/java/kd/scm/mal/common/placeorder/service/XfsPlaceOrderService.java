/*
 * Places a mall order for goods that come from the XFS e-commerce source. placeOrder first
 * collects this source's entries from a multi-supplier source object. It then registers the goods,
 * fetches prices, and builds and saves a mal_order bill. Next it creates a remote pre-order
 * through createXfsOrder, stores a pbd_order_xfs parent order, and writes the remote order back
 * into the saved bill. Finally it submits the bill, audits it when the flow parameter asks for
 * that, and can clear cart items. The steps share maps keyed by SKU for quantities, prices and
 * goods ids, and any exception is recorded as errMsg and handed to rollback.
 */
package kd.scm.mal.common.placeorder.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.AddressUtil;
import kd.scm.common.ecapi.util.EmalStatusUtil;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.mal.common.constant.MalPlaceOrderConstant;
import kd.scm.mal.common.enums.MalBizflowParamEnum;
import kd.scm.mal.common.util.MalPlaceOrderUtils;
import kd.scm.mal.common.util.MalProductUtil;

/**
 * Subclass of PlaceOrderService for the XFS source; placeOrder calls the inherited
 * preHandleDynamicObj, handleOrderHeadInfo, handleOrderEntryInfo, updateMappingRelation and
 * rollBackMalOrder in a fixed order.
 */
@Deprecated
public class XfsPlaceOrderService extends PlaceOrderService {

	private static final Log log = LogFactory.getLog(XfsPlaceOrderService.class);
	
	@Override
	public String getSource() {
		// This value picks which supplier slot of the source object belongs to this service, and
		// it is passed to every source-specific util call.
		return EcPlatformEnum.ECPLATFORM_XFS.getVal();
	}

	@Override
	public Map<String, Object> checkStatus(List<String> productIdList) {
		// 校验商品状态，返回已下架的商品
		List<String> offList = MalPlaceOrderUtils.checkSkuStates(getSource(), productIdList); // 判断商品是否下架的接口
		// Returns null when no SKU is reported off-shelf, otherwise a two-entry map with status
		// false and the off-shelf SKUs, so callers must read null as success.
		if (offList.size() > 0) {
			Map<String, Object> result = new HashMap<>(2);
			result.put("status", false);
			result.put("goodsList", offList);
			return result;
		}
		return null;
	}

	@Override
	public Map<String, Object> placeOrder(int supplierSize, DynamicObject sourceDyo) {
		// Always holds source, then saveResult once saving runs, then billid and billno after a
		// successful submit, or errMsg on failure; failures are reported here rather than thrown.
		Map<String, Object> resultMsg = new HashMap<>(4);
		resultMsg.put("source", getSource());
		Map<String, Object> materialMappingMap = new LinkedHashMap<>();
		DynamicObject orderDyo = BusinessDataServiceHelper.newDynamicObject("mal_order");
		List<String> skusList = new ArrayList<>();
		Map<String, String> nameMap = new HashMap<>();
		Map<String, String> imgMap = new HashMap<>();
        Map<String, Integer> qtyMap = new HashMap<>();
        // Stays 0 when no slot carries this source, and in that case every SKU list and map stays
        // empty.
        int xfsSupplierIndex = 0;
		// Slots are numbered 1 to supplierSize and each field name is a base name plus the slot
		// number, e.g. slot 2 reads source2, entryentity2 and goods2; if several slots match, the
		// last sets the index while entries from all are collected.
		for (int supplierIndex = 1; supplierIndex <= supplierSize; supplierIndex++) {
			if (sourceDyo.get("source" + supplierIndex).toString().equalsIgnoreCase(getSource())) {
				xfsSupplierIndex = supplierIndex;
				DynamicObjectCollection entryDyoCol = sourceDyo.getDynamicObjectCollection("entryentity" + supplierIndex);
				for (DynamicObject dyo : entryDyoCol) {
					String sku = dyo.getString("goods" + supplierIndex);
					Object materialId = dyo.get("material" + supplierIndex);
					// The maps are keyed by SKU, so a repeated SKU keeps only its last name,
					// image, quantity and material, while skusList keeps every occurrence.
					skusList.add(sku);
					nameMap.put(sku, dyo.getString("goodsname" + supplierIndex));
					imgMap.put(sku, dyo.getString("goodsimg" + supplierIndex));
					qtyMap.put(sku, dyo.getInt("qty" + supplierIndex));
					materialMappingMap.put(sku, materialId);
				}
			}
		}
        // Declared outside the try so the catch block can hand the save result to rollback; it is
        // still null when failure happens before the save.
        OperationResult saveResult = null;
        OperationResult submitResult = null;
		try {
			log.info("@@@@@@@@开始保存鑫方盛商品@@@@@@@@");
			// Maps each SKU to its mall goods id, used for entry filling, the mapping table and
			// the reverse lookup in writeBack2OrderInfo.
			Map<String, String> skuIdMap = MalPlaceOrderUtils.getMalGoods(skusList, nameMap, imgMap, getSource());
			log.info("@@@@@@@@保存鑫方盛商品成功@@@@@@@@");
			log.info("@@@@@@@@取鑫方盛价格@@@@@@@@");
			Map<String, PriceInfo> priceMap = MalPlaceOrderUtils.getMalGoodsPrice(getSource(), skusList, null).get(getSource());
			log.info("@@@@@@@@取鑫方盛价格成功@@@@@@@@");
			preHandleDynamicObj(sourceDyo,null, skusList);
			log.info("@@@@@@@@处理商城单头信息@@@@@@@@");
			handleOrderHeadInfo(sourceDyo, orderDyo, getSource(), xfsSupplierIndex);
			log.info("@@@@@@@@处理商城单头信息成功@@@@@@@@");
			log.info("@@@@@@@@处理商城分录信息@@@@@@@@");
			handleOrderEntryInfo(getSource(), sourceDyo, orderDyo, priceMap, skuIdMap, supplierSize);
			log.info("@@@@@@@@处理商城分录信息成功@@@@@@@@");
			// 计算价格金额字段
			log.info("@@@@@@@@处理相关价格金额字段的计算@@@@@@@@");
			// Derives the entry and total amounts from tax-inclusive prices so the bill is saved
			// with computed amounts.
			Cal4DynamicObj.calByTaxAmount(orderDyo, "entryentity");
			log.info("@@@@@@@@处理相关价格金额字段的计算成功@@@@@@@@");
			log.info("@@@@@@@@根据商城订单编码规则自动生成单据编码@@@@@@@@");
			
			// 保存单据
			OperateOption option = OperateOption.create();
			// The same option with isStrict false is reused for save, submit and audit.
			option.setVariableValue("isStrict", "false");
			saveResult = SaveServiceHelper.saveOperate("save", "mal_order", 
					new DynamicObject[] { orderDyo }, option);
			resultMsg.put("saveResult", saveResult);
			// A failed save throws before any remote call, so no pre-order is created for an
			// unsaved bill.
			if (!saveResult.isSuccess()) {
				String msg = ResManager.loadKDString("单据保存失败,原因：", "XfsPlaceOrderService_5",
						"scm-mal-common", new Object[0]);
				throw new KDBizException(new ErrorCode("Save Bill fail", msg + saveResult.getMessage() + " "
						+ ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo())));
			}
			// 更新商品物料对应关系表
			log.info("@@@@@@@@开始根据参数更新商品物料对应关系表信息@@@@@@@@");
			updateMappingRelation(materialMappingMap, skuIdMap);
			log.info("@@@@@@@@根据参数更新商品物料对应关系表信息完成@@@@@@@@");
			// 生成鑫方盛预占库存单
			log.info("@@@@@@@@开始生成鑫方盛预占库存单@@@@@@@@");
			// The pre-order carries the billno assigned by the save, so it has to follow the save.
			Map<String, Object> xfsResultMap = createXfsOrder(sourceDyo, orderDyo.getString("billno") , qtyMap,
					priceMap, xfsSupplierIndex);
			String orderId = (String) xfsResultMap.get("orderId");
			log.info("@@@@@@@@生成鑫方盛预占库存单完成@@@@@@@@");
			log.info("鑫方盛预占库存单ID:" + orderId);
			// 保存鑫方盛订单
			log.info("@@@@@@@@开始保存鑫方盛单相关信息@@@@@@@@");
			// Must run before writeBack2OrderInfo, which looks up this saved parent order by the
			// remote order id.
			saveXfsParentOrder(xfsSupplierIndex, sourceDyo, skuIdMap, priceMap, qtyMap, xfsResultMap);
			log.info("@@@@@@@@保存鑫方盛单相关信息完成@@@@@@@@");
			// 回写商城订单信息
			log.info("@@@@@@@@开始更新商城订单信息@@@@@@@@");
			writeBack2OrderInfo(orderId, orderDyo.getString("billno"), priceMap, skuIdMap);
			log.info("@@@@@@@@更新商城订单信息完成@@@@@@@@");
			log.info("@@@鑫方盛下单动态对象" + orderDyo);
			// 提交订单
			submitResult = OperationServiceHelper.executeOperate("submit", "mal_order", 
					saveResult.getSuccessPkIds().toArray(new Object[0]), option);
			if (!submitResult.isSuccess()) {
				log.error("@@@提交商城订单异常-->" + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
				String msg = ResManager.loadKDString("单据提交失败,原因：", "XfsPlaceOrderService_0",
						"scm-mal-common", new Object[0]);
				throw new KDBizException(new ErrorCode("Submit Bill fail", msg + submitResult.getMessage() + " "
						+ ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo())));
			} else {
				// The first submitted key becomes billid; only one bill is saved, so there is one
				// key.
				resultMsg.put("billid", submitResult.getSuccessPkIds().toArray(new Long[0])[0]);
				resultMsg.put("billno", orderDyo.getString("billno"));
			}
			// 单据审核
			log.info("@@@@@@@@开始根据参数执行商城订单审核@@@@@@@@");
			// Audit runs only when the flow parameter equals the ERP purchase order or ERP
			// purchase request value, ignoring case; otherwise the bill stays submitted.
			String bizflow = MalOrderUtil.getBizFlowParam();
			if (StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURORDER.getVal()) 
					|| StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURREQUEST.getVal())) {
				OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "mal_order", 
						submitResult.getSuccessPkIds().toArray(new Object[0]), option);
				if (!auditResult.isSuccess()) {
					log.error("@@@kd.scm.mal.formplugin.util.MalMakeOrderHelper.makeOrder4Jd,审核商城订单失败,-->" 
							+ ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
					String msg = ResManager.loadKDString("商城订单审核失败,原因：", "XfsPlaceOrderService_2",
							"scm-mal-common", new Object[0]);
					throw new KDBizException(new ErrorCode("Audit Bill fail", msg + auditResult.getMessage() + " "
							+ ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo())));
				}
			}
			log.info("@@@@@@@@根据参数执行商城订单审核成功@@@@@@@@");
			// 根据参数设置是否需要删除购物车
			if ((boolean) sourceDyo.get("fromcart")) {
				log.info("@@@@@@@@开始删除购物车里面的记录@@@@@@@@");
				MalProductUtil.deleteCartProds4Jd(skusList);
				log.info("@@@@@@@@删除购物车里面的记录完成@@@@@@@@");
			}
		} catch (Exception e) {
			resultMsg.put("errMsg", e.getMessage());
			log.error("@@@XfsPlaceOrderService.placeOrder商城下单异常，异常原因：" + ExceptionUtil.getStackTrace(e));
			// Business exceptions go to the rollback overload that also takes the exception, and
			// all others go to the plain one; both receive saveResult, which may be null.
			if (e instanceof KDBizException) {
				KDBizException kdBizException = (KDBizException) e;
				rollBackMalOrder(saveResult, kdBizException);
			} else {
				rollBackMalOrder(saveResult);
			}
		}
		return resultMsg;
	}
	
	/**
	 * @description: 生成鑫方盛预占库存单
	 *
	 * @param sourceDyo 商城单头动态对象
	 * @param orderBillNo 商城订单编号
	 * @param qtyMap sku和购买量的MAP
	 * @param priceMap 商品的价格信息
	 * @param xfsSupplierIndex 鑫方盛供应商索引
	 * @return java.util.Map<java.lang.String,java.lang.Object>
	 */
	protected Map<String, Object> createXfsOrder(DynamicObject sourceDyo, String orderBillNo,
			Map<String, Integer> qtyMap, Map<String, PriceInfo> priceMap, int xfsSupplierIndex) {
		// Returns orderId, the raw API response under resultMap, and the sku list that was sent.
		Map<String, Object> result = new HashMap<>();
		StringBuilder logString = new StringBuilder();
		logString.append(ResManager.loadKDString("生成鑫方盛预占库存单接口参数", "XfsPlaceOrderService_4",
				"scm-mal-common", new Object[0]));
		Map<String, Object> params = new HashMap<>(32);

		logString.append("projectId:").append(" ").append("\n");
		params.put("projectId", "");
		params.put("thirdOrder", orderBillNo);
		logString.append("thirdOrder:").append(orderBillNo).append("\n");
		List<Map<String, Object>> skuInfos = new ArrayList<>(qtyMap.size());
		Map<String, Object> skuInfo;
		BigDecimal amount = BigDecimal.ZERO;
		// Sends one sku line per distinct SKU in qtyMap; a missing price or tax-inclusive price
		// aborts with KDException before the remote call.
		for (Map.Entry<String, Integer> skuEntry : qtyMap.entrySet()) {
			skuInfo = new HashMap<>();
			skuInfo.put("skuNo", skuEntry.getKey());
			skuInfo.put("buyNum", skuEntry.getValue());
			if (null == priceMap.get(skuEntry.getKey()) || null == priceMap.get(skuEntry.getKey()).getTaxPrice()) {
				throw new KDException(new ErrorCode("get XFS price error", ResManager.loadKDString("获取鑫方盛商品价格失败：",
						"XfsPlaceOrderService_6", "scm-mal-common", new Object[0]) + skuEntry.getKey()));
			}
			// settlePrice is the unit tax-inclusive price rounded half-up to two places, e.g.
			// 12.345 becomes 12.35.
			skuInfo.put("settlePrice", priceMap.get(skuEntry.getKey()).getTaxPrice().setScale(2, BigDecimal.ROUND_HALF_UP));
			amount = amount.add(priceMap.get(skuEntry.getKey()).getTaxPrice());
			skuInfos.add(skuInfo);
		}
		// The amount sent is the slot's totalgoodsamt field rounded to two places rather than a
		// sum over skuInfos, and servFee is the slot's freight.
		params.put("amount", sourceDyo.getBigDecimal("totalgoodsamt" + xfsSupplierIndex).setScale(2,
				BigDecimal.ROUND_HALF_UP));
		params.put("servFee", sourceDyo.getBigDecimal("freight" + xfsSupplierIndex).setScale(2,
				BigDecimal.ROUND_HALF_UP));
		params.put("sku", skuInfos);
		logString.append("sku:").append(SerializationUtils.toJsonString(skuInfos)).append("\n");
		Map<String, String> recieptMap = MalProductUtil.getRecieptInfo(sourceDyo.getString("receipt"));
		params.put("receiverName", recieptMap.get("receiptname"));
		// 发票公司名称
		params.put("receiverCompany", sourceDyo.getString("invoiceorg.ffirmname.zh_CN"));
		// 收货地址：按商城地址取鑫方盛的省市县镇编码
		String addressId = sourceDyo.getString("addressid");
		// Long.valueOf throws NumberFormatException when addressid is not numeric; the mapped
		// array holds province, city, county and an optional town code.
		String[] addr = AddressUtil.getNumberArr(Long.valueOf(addressId), getSource());
		// Fewer than three codes cannot fill province, city and county, so the order stops here.
		if (null == addr || addr.length < 3) {
			log.error("新版商城获取鑫方盛下单地址失败, 商城地址 = " + addressId + "鑫方盛地址 = " + Arrays.toString(addr));
			throw new KDException(new ErrorCode("get XFS address error", 
					ResManager.loadKDString("获取鑫方盛下单地址失败。", "XfsPlaceOrderService_3",
							"scm-mal-common", new Object[0])));
		}

		int size = addr.length;
		params.put("provinceId", addr[MalPlaceOrderConstant.PROVINCE_INDEX]);
		params.put("cityId", addr[MalPlaceOrderConstant.CITY_INDEX]);
		params.put("countyId", addr[MalPlaceOrderConstant.COUNTY_INDEX]);
		// With exactly three codes the town is sent as "0".
		if (size > 3) {
			params.put("townId", addr[MalPlaceOrderConstant.TOWN_INDEX]);
		} else {
			params.put("townId", "0");
		}
		params.put("address", recieptMap.get("receiptAddr"));
		// 终端客户名称
		params.put("chnCustomerName", sourceDyo.getString("invoiceorg.ffirmname.zh_CN"));
		params.put("mobile", recieptMap.get("receiptphone"));
		// 备注
		params.put("remark", sourceDyo.getString("remark" + xfsSupplierIndex));
		log.info(logString.toString());
		// The parsed response must carry orderNo, whose string form becomes the remote order id
		// used by every later step.
		Map<String, Object> data = (Map) EcApiUtil.parseResful(ApiAccessor
				.invoke("SRM_XFS_ORDER_submitPreOrder", params));
		log.info("调用生成鑫方盛预占库存单接口返回信息：" + data);
		String orderId = data.get("orderNo").toString();
		result.put("orderId", orderId);
		result.put("resultMap", data);
		result.put("sku", skuInfos);
		return result;
	}
	/**
	 * @description：回写商城订单信息
	 *
	 * @param orderId 鑫方盛订单ID
	 * @param billNo 商城订单单据编码
	 * @param priceMap 商品价格信息
	 * @param skuIdMap 商品的sku和skuID的对照
	 * @return void
	 */
	private void writeBack2OrderInfo(String orderId, String billNo, Map<String, PriceInfo> priceMap,
			Map<String, String> skuIdMap) {
		// Inverts skuIdMap to goods id to SKU, with the capacity sized for the default load
		// factor, e.g. 3 entries gives capacity 4.
		Map<String, String> idSkuMap =  new HashMap<>((int) (skuIdMap.size() / 0.75));
		for (Map.Entry<String, String> entry : skuIdMap.entrySet()) {
			idSkuMap.put(entry.getValue(), entry.getKey());
		}
		QFilter filter = new QFilter("billno", "=", billNo);
		String head = DynamicObjectUtil.getSelectfields("mal_order", false);
		String entry = DynamicObjectUtil.getEntrySelectfields("", "mal_order", "entryentity", false);
		String selectFields = head + "," + entry;
		// Reloads the saved bill by billno with head and entry fields and works on the first
		// match.
		DynamicObject[] dyo = BusinessDataServiceHelper.load("mal_order", selectFields, new QFilter[] { filter });
		dyo[0].set("jdorderid", orderId);
		// Resolves the parent order saved by saveXfsParentOrder from the remote order id, then
		// links it on the head and on each matched entry.
		String xfsParentOrderPkId = MalPlaceOrderUtils.getParentOrderPkId(orderId, getSource()).toString();
		DynamicObject xfsOrderDyn = MalPlaceOrderUtils.getOrderDyn(xfsParentOrderPkId, getSource());
		dyo[0].set("ecorderid_id", xfsParentOrderPkId);
		dyo[0].set("ecorderid", xfsOrderDyn);
		// Order status is mapped from the parent order's state through EmalStatusUtil for this
		// source.
		dyo[0].set("orderstatus", EmalStatusUtil.getNumber(xfsOrderDyn.get("state").toString(), "1", getSource()));
		for (DynamicObject temp : dyo[0].getDynamicObjectCollection("entryentity")) {
			String goodsId = temp.getString("goods.id");
			String goodsIdSku = idSkuMap.get(goodsId);
			// Entries whose goods are not in skuIdMap are left untouched; matched ones get the
			// fetched tax price and rate, and reCalBill recomputes amounts before the save.
			if (null != goodsIdSku) {
				PriceInfo priceInfo = priceMap.get(goodsIdSku);
				temp.set("taxprice", priceInfo.getTaxPrice());
				temp.set("taxrate", priceInfo.getTaxRate());
				temp.set("order_id", xfsParentOrderPkId);
				temp.set("order", xfsOrderDyn);
			}
		}
		Cal4DynamicObj.reCalBill(dyo[0], "entryentity");
		SaveServiceHelper.save(dyo);
	}
	
	private void saveXfsParentOrder(int xfsSupplierIndex, DynamicObject sourceDyo, Map<String, String> skuIdMap,
			Map<String, PriceInfo> priceMap, Map<String, Integer> qtyMap, Map<String, Object> result) {
		// Head fields come from the remote response and summed amounts, entries are added one per
		// SKU, and both are saved in one call.
		DynamicObject xfsOrder = BusinessDataServiceHelper.newDynamicObject("pbd_order_xfs");
		Map<String, BigDecimal> amountParamMap = getAmountParam(priceMap, qtyMap);
		setXfsOrderHeadInfo(sourceDyo, xfsSupplierIndex, xfsOrder, result, amountParamMap);
		setXfsOrderEntryInfo(xfsOrder, skuIdMap, priceMap, qtyMap);
		SaveServiceHelper.save(new DynamicObject[] { xfsOrder });
	}
	
	private void setXfsOrderHeadInfo(DynamicObject sourceDyo, int xfsSupplierIndex, DynamicObject xfsOrder,
			Map<String, Object> result, Map<String, BigDecimal> amountParamMap) {
		String currency = MalOrderUtil.getDefaultCurrency();
		Date currentDate = new Date();
		String orderId = (String) result.get("orderId");
		Map<String, Object> data = (Map<String, Object>) result.get("resultMap");
		// Both porderid and orderid hold the remote order id; submitstate 0, orderstate 1 and
		// state 10 are fixed starting values.
		xfsOrder.set("porderid", orderId);
		xfsOrder.set("orderid", orderId);
		xfsOrder.set("submitstate", "0");
		xfsOrder.set("orderstate", "1");
		xfsOrder.set("state", "10");
		//data.get("freight")  当返回运费为null时不报错
		xfsOrder.set("freight", null == data.get("freight") ? BigDecimal.ZERO : 
				new BigDecimal(Parser.toString(data.get("freight"))));
		xfsOrder.set("ordernakedamount", amountParamMap.get("orderNakedPrice"));
		xfsOrder.set("ordertaxamount", amountParamMap.get("orderTaxPrice"));
		xfsOrder.set("orderamount", amountParamMap.get("orderPrice"));
		// Falls back to currency id "1" when no default currency is set.
		if (StringUtils.isNotBlank(currency)) {
			xfsOrder.set("currency_id", currency);
		} else {
			xfsOrder.set("currency_id", "1");
		}
		xfsOrder.set("invoicestate", PurEcInvoiceEnum.PREREQUEST.getVal());
		xfsOrder.set("invoicetype", sourceDyo.get("invoicetype" + xfsSupplierIndex).toString());
		xfsOrder.set("createtime", currentDate);
	}
	
	/**
	 * @description：组装鑫方盛业务单据金额信息
	 *
	 * @param priceInfoMap
	 * @param qtyMap
	 * @return java.util.Map<java.lang.String,java.math.BigDecimal>
	 */
	private Map<String, BigDecimal> getAmountParam(Map<String, PriceInfo> priceInfoMap, Map<String, Integer> qtyMap) {
		// Sums qty times tax-inclusive price and qty times net price, and tax is their difference,
		// e.g. qty 2, tax price 11.30 and price 10.00 give 22.60, 20.00 and 2.60; SKUs missing
		// either price are skipped.
		Map<String, BigDecimal> resMap = new HashMap<>(8);
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalTax = BigDecimal.ZERO;
		for (Map.Entry<String, Integer> entry : qtyMap.entrySet()) {
			String sku = entry.getKey();
			if (null == priceInfoMap.get(sku) || null == priceInfoMap.get(sku).getTaxPrice()
					|| null == priceInfoMap.get(sku).getPrice()) {
				continue;
			}
			totalTaxAmount = totalTaxAmount.add(Parser.toBigDecimal(entry.getValue()).multiply(priceInfoMap.get(sku).getTaxPrice()));
			totalAmount = totalAmount.add(Parser.toBigDecimal(entry.getValue()).multiply(priceInfoMap.get(sku).getPrice()));
		}
		totalTax = totalTaxAmount.subtract(totalAmount);
		resMap.put("orderPrice", totalTaxAmount);
		resMap.put("orderNakedPrice", totalAmount);
		resMap.put("orderTaxPrice", totalTax);
		return resMap;
	}
	
	private static void setXfsOrderEntryInfo(DynamicObject xfsOrder, Map<String, String> skuIdMap,
			Map<String, PriceInfo> priceMap, Map<String, Integer> qtyMap) {
		// Adds one entry per SKU in qtyMap, and goods may be null when a SKU has no mapping;
		// price, nakedamount, taxamount and taxrate hold unit values from PriceInfo, not
		// multiplied by qty, with null parts set to zero and all left unset when the SKU has no
		// price info.
		DynamicObjectCollection entryDyoCol = xfsOrder.getDynamicObjectCollection("entryentity");
		for (Map.Entry<String, Integer> skuMap : qtyMap.entrySet()) {
			DynamicObject entryDyo = entryDyoCol.addNew();
			String sku = skuMap.getKey();
			entryDyo.set("goods", skuIdMap.get(sku));
			entryDyo.set("qty", skuMap.getValue());
			PriceInfo priceInfo = priceMap.get(sku);
			if (null != priceInfo) {
				entryDyo.set("price", priceInfo.getTaxPrice() == null ? BigDecimal.ZERO : priceInfo.getTaxPrice());
				entryDyo.set("nakedamount", priceInfo.getPrice() == null ? BigDecimal.ZERO : priceInfo.getPrice());
				entryDyo.set("taxamount", priceInfo.getTax() == null ? BigDecimal.ZERO : priceInfo.getTax());
				entryDyo.set("taxrate", priceInfo.getTaxRate() == null ? BigDecimal.ZERO : priceInfo.getTaxRate());
			}
		}
	}

}
