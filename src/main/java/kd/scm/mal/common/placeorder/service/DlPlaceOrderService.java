/*
 * Places a mall order for the goods of supplier slots whose source matches this platform code, and
 * links it to an order on that platform. placeOrder gathers SKUs, names, images and quantities
 * from the numbered entry collections of sourceDyo, syncs goods and prices, then builds and saves
 * a mal_order. It then calls the remote submitOrderV2 API, stores the returned order as a
 * pbd_order_dl record, writes its ids and prices back onto the saved mal_order, and finally
 * submits and possibly audits it. getAmountParam supplies the same header totals to both the API
 * request and the stored platform order. Failures are caught, reported in the result map under
 * errMsg and rolled back through the inherited rollBackMalOrder.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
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
 * 下单得力商品
 */
@Deprecated
public class DlPlaceOrderService extends PlaceOrderService {

	private static Log log = LogFactory.getLog(DlPlaceOrderService.class);

	/**
	 * 返回下单类型
	 */
	@Override
	public String getSource(){
		// The returned code selects which sourceN slots placeOrder reads, keys the price map
		// returned by getMalGoodsPrice, and is passed to the platform helper calls in this class.
		return EcPlatformEnum.ECPLATFORM_DL.getVal();
	}

	@Override
	public Map<String, Object> checkStatus(List<String> productIdList) {
		// Returns null, not an empty map, when the utility reports no unavailable SKU; otherwise
		// it returns a two-key map with status false and the offending SKUs under goodsList.
		List<String> offList = MalPlaceOrderUtils.checkSkuStates(this.getSource(), productIdList);
		if(null != offList && offList.size() > 0){
			Map<String, Object> result = new HashMap<String, Object>(2);
			result.put("status", Boolean.FALSE);
			result.put("goodsList", offList);
			return result;
		}
		return null;
	}

	/**
	 * Sums quantity times unit price over qtyMap. A SKU with no PriceInfo, or with a null tax
	 * price or untaxed price, is skipped and adds nothing to either total. Tax is the difference:
	 * 2 units at tax price 11.30 and price 10.00 give orderPrice 22.60, orderNakedPrice 20.00 and
	 * orderTaxPrice 2.60.
	 */
	private Map<String, BigDecimal> getAmountParam(Map<String, PriceInfo> priceInfoMap, Map<String, Integer> qtyMap){
		Map<String, BigDecimal> resMap = new HashMap<String, BigDecimal>(8);
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalTax = BigDecimal.ZERO;
		for (Map.Entry<String, Integer> entry: qtyMap.entrySet()) {
			String sku = entry.getKey();
			if(null != priceInfoMap.get(sku) && null != priceInfoMap.get(sku).getTaxPrice() && null != priceInfoMap.get(sku).getPrice()){
				totalTaxAmount = totalTaxAmount.add(Parser.toBigDecimal(entry.getValue()).multiply(priceInfoMap.get(sku).getTaxPrice()));
				totalAmount = totalAmount.add(Parser.toBigDecimal(entry.getValue()).multiply(priceInfoMap.get(sku).getPrice()));
			}
		}
		totalTax = totalTaxAmount.subtract(totalAmount);
		resMap.put("orderPrice", totalTaxAmount);
		resMap.put("orderNakedPrice", totalAmount);
		resMap.put("orderTaxPrice", totalTax);
		return resMap;
	}

	@Override
	public Map<String, Object> placeOrder(int supplierSize, DynamicObject sourceDyo) {
		Map<String, Object> resultMsg = new HashMap<String, Object>(4);
		resultMsg.put("source", this.getSource());
		// Keeps SKUs in entry order for updateMappingRelation; because it is keyed by SKU, a
		// repeated SKU keeps only its last material id.
		Map<String, Object> materialMappingMap = new LinkedHashMap<>(10);
		DynamicObject orderDyo = BusinessDataServiceHelper.newDynamicObject("mal_order");

		List<String> skusList = new ArrayList<String>(10);
		Map<String, String> nameMap = new HashMap<String, String>(10);
		Map<String, String> imgMap = new HashMap<String, String>(10);
		Map<String, Integer> qtyMap = new HashMap<String, Integer>(10);

		// Stays 0 if no slot matches. When several slots match, the last one wins, and it is the
		// index used for the remark, pay type, invoice type and freight fields.
		int dlSupplierIndex = 0;
		// 加载下单商品信息
		for (int supplierIndex = 1; supplierIndex <= supplierSize; supplierIndex++) {
			if (sourceDyo.get("source" + supplierIndex).toString()
					.equalsIgnoreCase(this.getSource())){
				dlSupplierIndex = supplierIndex;
				DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) sourceDyo.get("entryentity" + (supplierIndex));
				for (DynamicObject dyo : entryDyoCol) {
					String sku = dyo.getString("goods" + supplierIndex);
					Object materialId = dyo.get("material" + supplierIndex);
					skusList.add(sku);
					nameMap.put(sku, dyo.getString("goodsname" + supplierIndex));
					imgMap.put(sku, dyo.getString("goodsimg" + supplierIndex));
					// skusList keeps every row, but the maps are keyed by SKU, so a SKU appearing
					// twice keeps only its last name, image and quantity.
					qtyMap.put(sku, dyo.getInt("qty" + supplierIndex));
					materialMappingMap.put(sku, materialId);
				}
			}
		}

		// Declared outside the try so the catch block can pass saveResult to the rollback; it
		// stays null when the failure happens before the save.
		OperationResult saveResult = null;
		OperationResult submitResult = null;
		try{
			// 获取得力的商品并同步sku信息
			log.info("@@@@@@@@开始获取得力商品@@@@@@@@");
			Map<String, String> skuIdMap = MalPlaceOrderUtils.getMalGoods(skusList, nameMap, imgMap, this.getSource());
			log.info("@@@@@@@@获取得力商品成功@@@@@@@@");
			// 获取价格
			log.info("@@@@@@@@取得力价格@@@@@@@@");
			// Prices come back grouped by platform code; only this platform's map, keyed by SKU,
			// is kept.
			Map<String, PriceInfo> priceMap = MalPlaceOrderUtils.getMalGoodsPrice(this.getSource(), skusList,  null).get(this.getSource());
			log.info("@@@@@@@@取得力价格成功@@@@@@@@");
			// 检查地址,发票等信息
			this.preHandleDynamicObj(sourceDyo, null, skusList);
			log.info("@@@@@@@@处理商城单头信息@@@@@@@@");
			this.handleOrderHeadInfo(sourceDyo, orderDyo, this.getSource(), dlSupplierIndex);
			log.info("@@@@@@@@处理商城单头信息成功@@@@@@@@");

			// 组装商城订单的分录数据
			log.info("@@@@@@@@处理商城分录信息@@@@@@@@");
			this.handleOrderEntryInfo(this.getSource(), sourceDyo, orderDyo, priceMap, skuIdMap, supplierSize);
			log.info("@@@@@@@@处理商城分录信息成功@@@@@@@@");

			log.info("@@@@@@@@根据商城订单编码规则自动生成单据编码@@@@@@@@");

			// The same option instance, with isStrict set to false, is reused for save, submit and
			// audit.
			OperateOption option = OperateOption.create();
			option.setVariableValue("isStrict", "false");
			//执行保存操作
			saveResult = SaveServiceHelper.saveOperate("save", "mal_order", new DynamicObject[]{orderDyo},option);
			resultMsg.put("saveResult", saveResult);
			// A failed save is turned into a KDBizException, so the catch block takes the rollback
			// overload that receives the exception.
			if(!saveResult.isSuccess()){
				String msg = ResManager.loadKDString("单据保存失败,原因：","DlPlaceOrderService_4","scm-mal-common", new Object[0]);
				throw new KDBizException(new ErrorCode("Save Bill fail", msg + saveResult.getMessage() + " " +
						ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo())));
			}

			log.info("@@@@@@@@开始根据参数更新商品物料对应关系表信息@@@@@@@@");
			// 更新商品对应关系表信息
			this.updateMappingRelation(materialMappingMap, skuIdMap);
			log.info("@@@@@@@@根据参数更新商品物料对应关系表信息完成@@@@@@@@");

			log.info("@@@@@@@@开始生成得力预占库存单@@@@@@@@");
			// The id sent to the platform as pxOrderId is a fresh global long id turned into text.
			Map<String, Object> dlResultMap = this.createDlOrder(sourceDyo, String.valueOf(DBServiceHelper.genGlobalLongId()), qtyMap, priceMap, dlSupplierIndex);
			String dlOrderId = (String) dlResultMap.get("orderId");
			// 新建订单，生成得力预占库存单
			log.info("@@@@@@@@生成得力预占库存单完成@@@@@@@@");
			log.info("得力预占库存单ID:" + dlOrderId);
			log.info("@@@@@@@@开始保存得力订单相关信息@@@@@@@@");
			// writeBack2OrderInfo then looks up the parent order by the same dlOrderId, so this
			// record is stored first.
			this.savedlParentOrder(dlSupplierIndex, sourceDyo, skuIdMap, priceMap, qtyMap, dlResultMap);
			log.info("@@@@@@@@保存得力订单相关信息完成@@@@@@@@");

			log.info("@@@@@@@@开始更新商城订单信息@@@@@@@@");
			// 更新商城订单信息
			writeBack2OrderInfo(sourceDyo, dlOrderId, orderDyo.getString("billno"), priceMap, skuIdMap);
			log.info("@@@@@@@@更新商城订单信息完成@@@@@@@@");

			log.info("@@@得力下单动态对象" + orderDyo);
			//执行提交操作
			submitResult = OperationServiceHelper.executeOperate("submit", "mal_order", saveResult.getSuccessPkIds().toArray(new Object[0]),option);
			if(!submitResult.isSuccess()){
				log.error("@@@kd.scm.mal.common.placeorder.service.DlPlaceOrderService.placeOrder,提交商城订单异常-->" + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
				String msg = ResManager.loadKDString("单据提交失败,原因：","DlPlaceOrderService_0","scm-mal-common", new Object[0]);
				throw new KDBizException(new ErrorCode("Submit Bill fail", msg + submitResult.getMessage() + " " +
						ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo())));
			}
			// Only one bill is saved here, so the first success id is the bill id.
			resultMsg.put("billid", submitResult.getSuccessPkIds().toArray(new Long[0])[0]);
			resultMsg.put("billno", orderDyo.getString("billno"));

			log.info("@@@@@@@@开始根据参数执行商城订单审核@@@@@@@@");
			// Auditing happens only when the business-flow parameter equals one of the two ERP
			// modes; any other value leaves the order submitted but not audited.
			String bizflow = MalOrderUtil.getBizFlowParam();
			if(StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURORDER.getVal()) ||
					StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURREQUEST.getVal())){
				OperationResult auditResult = OperationServiceHelper.executeOperate("audit",  "mal_order", submitResult.getSuccessPkIds().toArray(new Object[0]),option);
				if(!auditResult.isSuccess()){
					log.error("@@@kd.scm.mal.common.placeorder.service.DlPlaceOrderService.placeOrder,审核商城订单失败,-->" + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
					String msg = ResManager.loadKDString("商城订单审核失败,原因：","DlPlaceOrderService_1","scm-mal-common", new Object[0]);
					throw new KDBizException(new ErrorCode("Audit Bill fail", msg + auditResult.getMessage()
							+ " " + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo())));
				}
			}
			log.info("@@@@@@@@根据参数执行商城订单审核成功@@@@@@@@");
			// fromcart is cast to boolean, so the field must hold a non-null Boolean.
			if((boolean) sourceDyo.get("fromcart")){
				// 删除购物车里面的记录
				log.info("@@@@@@@@开始删除购物车里面的记录@@@@@@@@");
				MalProductUtil.deleteCartProds4Jd(skusList);
				log.info("@@@@@@@@删除购物车里面的记录完成@@@@@@@@");
			}
		}catch(Exception e){
			resultMsg.put("errMsg", e.getMessage());
			log.error("@@@DlPlaceOrderService.placeOrder商城下单异常，异常原因：" + ExceptionUtil.getStackTrace(e));
			if (e instanceof KDBizException) {
				KDBizException kdBizException = (KDBizException) e;
				this.rollBackMalOrder(saveResult, kdBizException);
			} else {
				this.rollBackMalOrder(saveResult);
			}
		}

		return resultMsg;
	}

	/**
	 * 生成得力预占库存单
	 * @param sourceDyo
	 * @param orderBillNo
	 * @param qtyMap
	 * @param priceInfoMap
	 * @return 得力订单id及接口返回信息
	 */
	protected Map<String, Object> createDlOrder(DynamicObject sourceDyo, String orderBillNo, Map<String, Integer> qtyMap, Map<String, PriceInfo> priceInfoMap ,int dlSupplierIndex){
		Map<String, Object> result = new HashMap<String, Object>();
		// 获取订单中需要的相关金额参数
		Map<String, BigDecimal> amountParamMap = this.getAmountParam(priceInfoMap, qtyMap);
		StringBuilder logString = new StringBuilder();
		logString.append(ResManager.loadKDString("生成得力预占库存单接口参数:","DlPlaceOrderService_2","scm-mal-common", new Object[0]));
		Map<String, Object> params = new HashMap<String, Object>(32);
		params.put("pxOrderId", orderBillNo);
		logString.append("pxOrderId:").append(orderBillNo);
		Map<String, String> recieptMap = MalProductUtil.getRecieptInfo(sourceDyo.getString("receipt"));
		params.put("name", recieptMap.get("receiptname"));
		String addressId = sourceDyo.getString("addressid");
		// addressid must parse as a long. The mapped array must hold at least three parts, read at
		// the province, city and county index constants; otherwise a KDException ends the call
		// before any request is sent.
		String[] addr = AddressUtil.getNumberArr(Long.valueOf(addressId), this.getSource());
		if(null != addr && addr.length >= 3){
			params.put("province", addr[MalPlaceOrderConstant.PROVINCE_INDEX]);
			params.put("city", addr[MalPlaceOrderConstant.CITY_INDEX]);
			params.put("county", addr[MalPlaceOrderConstant.COUNTY_INDEX]);
		}
		else {
			log.error("新版商城获取得力下单地址失败, 商城地址 = " + addressId + "得力地址 = " + Arrays.toString(addr));
			throw new KDException(new ErrorCode("get DL address error", ResManager.loadKDString("获取得力下单地址失败。","DlPlaceOrderService_3","scm-mal-common", new Object[0])));
		}
		
		params.put("address", recieptMap.get("receiptAddr"));
		params.put("mobile", recieptMap.get("receiptphone"));
		params.put("email", recieptMap.get("receiptemail"));
		params.put("zip", recieptMap.get("receiptzip"));
		params.put("remark", sourceDyo.getString("remark" + dlSupplierIndex));
		// The invoice organisation's zh_CN firm name serves as both companyName and invoiceTitle,
		// and each invoice field is trimmed.
		params.put("companyName", sourceDyo.getString("invoiceorg.ffirmname.zh_CN").trim());
		params.put("payType", sourceDyo.get("paytype" + dlSupplierIndex).toString());
		params.put("orderPrice", amountParamMap.get("orderPrice"));
		params.put("orderNakedPrice", amountParamMap.get("orderNakedPrice"));
		params.put("orderTaxPrice", amountParamMap.get("orderTaxPrice"));
		params.put("invoiceType", sourceDyo.get("invoicetype" + dlSupplierIndex).toString());
		params.put("invoiceState", "2");
		params.put("invoiceTitle", sourceDyo.getString("invoiceorg.ffirmname.zh_CN").trim());
		params.put("invoiceIdNo", sourceDyo.getString("invoiceorg.ftaxregnum").trim());
		params.put("invoiceBankName", sourceDyo.getString("invoiceorg.depositbank").trim());
		params.put("invoiceBankNo",sourceDyo.getString("invoiceorg.bankaccount").trim());
		params.put("invoiceAddress", sourceDyo.getString("invoiceorg.faddress").trim());
		params.put("invoiceTelephone", sourceDyo.getString("invoiceorg.phone").trim());
		
		// orderDetails is a JSON array built by hand, with one object per qtyMap entry and the SKU
		// repeated as sku and pxSku. For example, SKU A with 2 units gives
		// [{"sku":"A","pxSku":"A","num":2,"price":...}].
		StringBuilder skuStr =new StringBuilder();
		skuStr.append('[');
		for (Map.Entry<String, Integer> skuEntry : qtyMap.entrySet()) {
			skuStr.append('{');
			skuStr.append("\"sku\":\"").append(skuEntry.getKey())
			.append("\",\"pxSku\":\"").append(skuEntry.getKey())
			.append("\",\"num\":").append(skuEntry.getValue())
			.append(",\"price\":").append(priceInfoMap.get(skuEntry.getKey()) != null ? Parser.toString(priceInfoMap.get(skuEntry.getKey()).getTaxPrice()) : "0.00")
			.append(",\"nakedPrice\":").append(priceInfoMap.get(skuEntry.getKey()) != null ? Parser.toString(priceInfoMap.get(skuEntry.getKey()).getPrice()) : "0.00")
			.append(",\"taxPrice\":").append(priceInfoMap.get(skuEntry.getKey()) != null ? Parser.toString(priceInfoMap.get(skuEntry.getKey()).getTax()) : "0.00")
			.append(",\"taxRate\":").append(priceInfoMap.get(skuEntry.getKey()) != null ? Parser.toString(priceInfoMap.get(skuEntry.getKey()).getTaxRate()) : "0.00");
			skuStr.append("},");
		}
		// Cutting at the last comma drops the trailing separator. qtyMap must be non-empty: with
		// no comma, lastIndexOf returns -1 and substring throws.
		String tempSku = skuStr.substring(0,skuStr.lastIndexOf(","));
		tempSku = tempSku + "]";
		params.put("orderDetails", tempSku);
		logString.append("orderDetails:").append(tempSku);
		params.put("freight", sourceDyo.getBigDecimal("freight" + dlSupplierIndex).toString());
		log.info(logString.toString());
		// The response is parsed into a map. Its pxOrderId becomes the platform order id, and the
		// whole map is returned under resultMap, from which setDlOrderHeadInfo reads freight.
		Map<String, Object> data = (Map<String, Object>)EcApiUtil.parseResful(ApiAccessor.invoke("SRM_DL_ORDER_submitOrderV2", params));
		log.info("调用生成得力预占库存单接口返回信息：" + data);

		String orderId = data.get("pxOrderId").toString();
		result.put("orderId", orderId);
		result.put("resultMap", data);
		return result;
	}

	/**
	 * 更新商城分录的得力信息
	 * @param sourceDyo
	 * @param orderId
	 * @param billNo
	 * @param priceMap
	 * @param skuIdMap
	 */
	private void writeBack2OrderInfo(DynamicObject sourceDyo, String orderId, String billNo,
			Map<String, PriceInfo> priceMap, Map<String, String> skuIdMap) {
		// Inverts the SKU-to-goods-id map so mal_order entries, which reference goods by id, can
		// be matched back to their SKU; if two SKUs share an id, the later one wins.
		Map<String, String> idSkuMap = new HashMap<String, String>((int) (skuIdMap.size() / 0.75));
		// 转换出对应关系
		for (Map.Entry<String, String> entry:skuIdMap.entrySet()) {
			idSkuMap.put(entry.getValue(), entry.getKey());
		}
		// Reloads the saved bill by its billno with all header and entry fields, so the save below
		// writes the stored version with the new values.
		QFilter filter = new QFilter("billno", "=", billNo);
		String head = DynamicObjectUtil.getSelectfields("mal_order", false);
		String entry = DynamicObjectUtil.getEntrySelectfields("", "mal_order", "entryentity", false);
		String selectFields = head + "," + entry;
		DynamicObject[] dyo = BusinessDataServiceHelper.load("mal_order", selectFields, new QFilter[]{filter});
		dyo[0].set("jdorderid", orderId);
		// 获取得力父订单
		String dlParentOrderPkId = MalPlaceOrderUtils.getParentOrderPkId(orderId, this.getSource()).toString();
		DynamicObject dlOrderDyn = MalPlaceOrderUtils.getOrderDyn(dlParentOrderPkId, this.getSource());
		dyo[0].set("ecorderid_id",dlParentOrderPkId);
		dyo[0].set("ecorderid",dlOrderDyn);
		dyo[0].set("orderstatus",EmalStatusUtil.getNumber(dlOrderDyn.get("state").toString(),"1",this.getSource()));
		for (DynamicObject temp: (DynamicObjectCollection) dyo[0].get("entryentity")) {
			String goodsId = temp.getString("goods.id");
			String goodsIdSku = idSkuMap.get(goodsId);
			// Entries whose goods id has no SKU are left unchanged. Matched entries take the tax
			// price and tax rate from that SKU's PriceInfo and are linked to the parent order.
			if(goodsIdSku != null){
				PriceInfo priceInfo = priceMap.get(goodsIdSku);
				temp.set("taxprice", priceInfo.getTaxPrice());
				temp.set("taxrate", priceInfo.getTaxRate());
				temp.set("order_id",dlParentOrderPkId);
				temp.set("order",dlOrderDyn);
			}
		}
		// Amounts are recomputed from the new tax prices before saving, so entry and header totals
		// agree with them.
		Cal4DynamicObj.reCalBill(dyo[0], "entryentity");
		SaveServiceHelper.save(dyo);
	}

	/**
	 * 保存得力父订单相关信息
	 * @param dlSupplierIndex
	 * @param sourceDyo
	 * @param skuIdMap
	 * @param priceMap
	 * @param qtyMap
	 * @param result
	 */
	public void savedlParentOrder(int dlSupplierIndex, DynamicObject sourceDyo, Map<String, String> skuIdMap, Map<String, PriceInfo> priceMap, Map<String, Integer> qtyMap, Map<String, Object> result) {
		// Builds one pbd_order_dl record from the API result: the header comes from
		// setDlOrderHeadInfo with the same totals sent to the API, and the entries come from
		// setdlOrderEntryInfo, one per SKU, followed by a single save.
		DynamicObject dlOrder = BusinessDataServiceHelper.newDynamicObject("pbd_order_dl");
		// 获取订单中需要的相关金额参数
		Map<String, BigDecimal> amountParamMap = this.getAmountParam(priceMap, qtyMap);
		this.setDlOrderHeadInfo(sourceDyo, dlSupplierIndex, dlOrder, result, amountParamMap);
		setdlOrderEntryInfo(dlOrder, skuIdMap, priceMap, qtyMap, result);
		SaveServiceHelper.save(new DynamicObject[] { dlOrder });
	}

	/**
	 * 设置得力父订单头信息
	 * @param sourceDyo
	 * @param dlSupplierIndex
	 * @param dlOrder
	 * @param result
	 * @param amountParamMap
	 */
	public void setDlOrderHeadInfo(DynamicObject sourceDyo, int dlSupplierIndex, DynamicObject dlOrder, Map<String, Object> result, Map<String, BigDecimal> amountParamMap) {
		String currency = MalOrderUtil.getDefaultCurrency();
		Date currentDate = new Date();
		String orderId = (String) result.get("orderId");
		Map<String, Object> data = (Map<String, Object>)result.get("resultMap");
		// porderid and orderid both receive the platform order id, and the submit, order and
		// general states start at fixed initial codes.
		dlOrder.set("porderid", orderId);
		dlOrder.set("orderid", orderId);
		dlOrder.set("submitstate", "0");
		// 刚下单默认订单状态
		dlOrder.set("orderstate", "1");
		dlOrder.set("state", "1");
		// Freight comes from the API response rather than the form, and is zero when the response
		// has none.
		dlOrder.set("freight", null == data.get("freight") ? BigDecimal.ZERO : new BigDecimal(Parser.toString(data.get("freight"))));
		dlOrder.set("ordernakedamount", amountParamMap.get("orderNakedPrice"));
		dlOrder.set("ordertaxamount", amountParamMap.get("orderTaxPrice"));
		dlOrder.set("orderamount", amountParamMap.get("orderPrice"));
		// A blank default currency falls back to the literal id "1".
		if(StringUtils.isNotBlank(currency)){
			dlOrder.set("currency_id", currency);
		}
		else {
			dlOrder.set("currency_id", "1");
		}
		dlOrder.set("invoicestate", PurEcInvoiceEnum.PREREQUEST.getVal());
		dlOrder.set("invoicetype",sourceDyo.get("invoicetype" + dlSupplierIndex).toString());
		dlOrder.set("createtime", currentDate);

	}

	/**
	 * 设置得力父订单entry信息
	 * @param dlOrder
	 * @param skuIdMap
	 * @param priceMap
	 * @param qtyMap
	 */
	public void setdlOrderEntryInfo(DynamicObject dlOrder, Map<String, String> skuIdMap, Map<String, PriceInfo> priceMap, Map<String, Integer> qtyMap, Map<String, Object> result) {
		// Adds one entry per qtyMap key, holding the goods id from skuIdMap and the quantity.
		// Price fields are set only when a PriceInfo exists, and any null component is stored as
		// zero. price takes the tax-inclusive unit price, while nakedamount and taxamount take the
		// untaxed unit price and the unit tax, none multiplied by quantity.
		DynamicObjectCollection entryDyoCol = dlOrder.getDynamicObjectCollection("entryentity");
		DynamicObject entryDyo;
		for(Map.Entry<String, Integer> skuMap : qtyMap.entrySet()){
			entryDyo = entryDyoCol.addNew();
			String sku = skuMap.getKey();
			entryDyo.set("goods", skuIdMap.get(sku));
			entryDyo.set("qty", skuMap.getValue());
			PriceInfo priceInfo = priceMap.get(sku);
			if(null != priceInfo){
				entryDyo.set("price", priceInfo.getTaxPrice() == null ? BigDecimal.ZERO : priceInfo.getTaxPrice());
				entryDyo.set("nakedamount", priceInfo.getPrice() == null ? BigDecimal.ZERO : priceInfo.getPrice());
				entryDyo.set("taxamount", priceInfo.getTax() == null ? BigDecimal.ZERO : priceInfo.getTax());
				entryDyo.set("taxrate", priceInfo.getTaxRate() == null ? BigDecimal.ZERO : priceInfo.getTaxRate());
			}
		}
	}
}
