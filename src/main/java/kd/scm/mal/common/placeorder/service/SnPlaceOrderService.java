/*
 * Turns a multi-supplier order form into a mall order ("mal_order") for the one platform source
 * this service handles. placeOrder gathers that source's entry rows into per-SKU maps and creates
 * mall goods and prices. It then fills, saves and submits the order, creating the platform's
 * stock-reservation order in between, and may audit it depending on a business-flow parameter. The
 * order matters: the billno assigned by the save is needed by the reservation, submit and the
 * result map. Any exception is caught, recorded in the returned map under "errMsg", and handed to
 * the inherited rollback together with whatever save result exists.
 */
package kd.scm.mal.common.placeorder.service;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.common.enums.MalBizflowParamEnum;
import kd.scm.mal.common.util.MalPlaceOrderUtils;
import kd.scm.mal.common.util.MalProductUtil;

/**
 * @description 苏宁生成商城订单
 */
@Deprecated
public class SnPlaceOrderService extends PlaceOrderService {
	private static Log log = LogFactory.getLog(SnPlaceOrderService.class);


	@Override
	public String getSource() {
		// Every lookup in placeOrder and checkStatus goes through this value, so it decides which
		// supplier columns are picked and which platform is called.
		return EcPlatformEnum.ECPLATFORM_SUNING.getVal();
	}

	@Override
	public Map<String, Object> checkStatus(List<String> productIdList){
		// A null result means no SKU was reported off-shelf; otherwise the caller gets status
		// FALSE plus the offending SKUs under "goodsList".
		List<String> offList = MalPlaceOrderUtils.checkSkuStates(this.getSource(), productIdList);
		if (null != offList && offList.size() > 0) {
			Map<String, Object> result = new HashMap<>(2);
			result.put("status", Boolean.FALSE);
			result.put("goodsList", offList);
			return result;
		}
		return null;
	}

	@Override
	public Map<String, Object> placeOrder(int supplierSize, DynamicObject sourceDyo) {
		// Collects "source", "saveResult", "billid", "billno" and, on failure, "errMsg"; it is
		// returned whether or not the order succeeded.
		Map<String, Object> resultMsg = new HashMap<>(4);
		resultMsg.put("source", this.getSource());
		Map<String, Object> materialMappingMap = new LinkedHashMap<>();
		DynamicObject orderDyo = BusinessDataServiceHelper.newDynamicObject("mal_order");
		List<String> skusList = new ArrayList<>();
		Map<String, String> nameMap = new HashMap<>();
		Map<String, String> imgMap = new HashMap<>();
		Map<String, Integer> qtyMap = new HashMap<>();
		Map<String, BigDecimal> goodPriceMap = new HashMap<>();
		// Stays 0 when no supplier column matches; when several match, the last matching index
		// wins while rows from all of them are still gathered.
		int snSupplierIndex = 0;
		// Supplier columns are numbered 1..supplierSize and every field name carries that number
		// as a suffix, e.g. supplier 2 reads "source2", "entryentity2", "goods2".
		for (int supplierIndex = 1; supplierIndex <= supplierSize; supplierIndex++) {
			// This loop runs before the try block, so an exception here reaches the caller instead
			// of being recorded in resultMsg.
			if (sourceDyo.get("source" + supplierIndex).toString().equalsIgnoreCase(this.getSource())) {
				snSupplierIndex = supplierIndex;
				DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) sourceDyo.get("entryentity" + supplierIndex);
				for (DynamicObject dyo : entryDyoCol) {
					String sku = dyo.getString("goods" + supplierIndex);
					Object materialId = dyo.get("material" + supplierIndex);
					// A SKU repeated across rows is added to skusList twice, but the per-SKU maps
					// keep only its last row's name, image, quantity, price and material.
					skusList.add(sku);
					nameMap.put(sku, dyo.getString("goodsname" + supplierIndex));
					imgMap.put(sku, dyo.getString("goodsimg" + supplierIndex));
					qtyMap.put(sku, dyo.getInt("qty" + supplierIndex));
					goodPriceMap.put(sku, dyo.getBigDecimal("goodprice" + supplierIndex));
					materialMappingMap.put(sku, materialId);
				}
			}
		}
		OperationResult saveResult = null;
		OperationResult submitResult = null;
		try {
			//生成商城商品信息
			log.info("@@@@@@@@开始获取苏宁商品@@@@@@@@");
			Map<String, String> skuIdMap = MalPlaceOrderUtils.getMalGoods(skusList, nameMap, imgMap, this.getSource());
			log.info("@@@@@@@@保存苏宁商品成功@@@@@@@@");
			//获三方平台价格信息
			log.info("@@@@@@@@取苏宁价格@@@@@@@@");
			// Prices are fetched per delivery address and then narrowed to this source's own price
			// map.
			Map<String, PriceInfo> priceMap = MalPlaceOrderUtils.getMalGoodsPrice(this.getSource(), skusList, sourceDyo.getString("addressid")).get(this.getSource());
			log.info("@@@@@@@@取苏宁价格成功@@@@@@@@");
			log.info("@@@@@@@@处理商城单头信息@@@@@@@@");
			this.handleOrderHeadInfo(sourceDyo, orderDyo, this.getSource(), snSupplierIndex);
			log.info("@@@@@@@@处理商城单头信息成功@@@@@@@@");
			log.info("@@@@@@@@处理商城分录信息@@@@@@@@");
			this.handleOrderEntryInfo(this.getSource(), sourceDyo, orderDyo, priceMap, skuIdMap, supplierSize);
			log.info("@@@@@@@@处理商城分录信息成功@@@@@@@@");
			log.info("@@@@@@@@根据商城订单编码规则自动生成单据编码@@@@@@@@");
			OperateOption option = OperateOption.create();
			// The same option, with isStrict set to "false", is reused for the save, submit and
			// audit operations below.
			option.setVariableValue("isStrict", "false");
			saveResult = SaveServiceHelper.saveOperate("save", "mal_order", new DynamicObject[]{orderDyo}, option);
			resultMsg.put("saveResult", saveResult);
			// Throwing here skips every remote step, so nothing is reserved on the platform for an
			// unsaved order.
			if (!saveResult.isSuccess()) {
				String msg =
						ResManager.loadKDString("单据保存失败,原因：",
								"SnPlaceOrderService_3", "scm-mal-common", new Object[0]);
				throw new KDBizException(
						new ErrorCode("Save Bill fail", msg + saveResult.getMessage() + " "
								+ ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo())));
			}

			//开始根据参数更新商品物料对应关系表信息
			log.info("@@@@@@@@开始根据参数更新商品物料对应关系表信息@@@@@@@@");
			// Runs only after a successful save, so material mappings are never written for an
			// order that failed to save.
			this.updateMappingRelation(materialMappingMap, skuIdMap);
			log.info("@@@@@@@@根据参数更新商品物料对应关系表信息完成@@@@@@@@");

			//生成苏宁预占库存单
			log.info("@@@@@@@@开始生成苏宁预占库存单@@@@@@@@");
			// Uses the billno generated by the save's coding rule; the result must carry
			// "snOrderId" and a "resultMap" that the next two calls consume.
			Map<String, Object> snResultMap = MalPlaceOrderUtils.createSnOrder(sourceDyo, orderDyo.getString("billno"), qtyMap, goodPriceMap, snSupplierIndex);
			String snOrderId = snResultMap.get("snOrderId").toString();
			log.info("@@@@@@@@生成苏宁预占库存单完成@@@@@@@@");
			log.info("苏宁预占库存单ID:" + snOrderId);

			//保存苏宁单
			log.info("@@@@@@@@开始保存苏宁单相关信息@@@@@@@@");
			Map<String, Map<String, String>> orderDetail = MalPlaceOrderUtils.saveSnParentOrder(snSupplierIndex, sourceDyo, skuIdMap, priceMap, qtyMap, (Map)snResultMap.get("resultMap"));
			log.info("@@@@@@@@保存苏宁单相关信息完成@@@@@@@@");

			//开始更新商城订单信息
			log.info("@@@@@@@@开始更新商城订单信息@@@@@@@@");
			MalPlaceOrderUtils.writeBack2OrderInfo4Sn(orderDetail, sourceDyo, snOrderId, orderDyo.getString("billno"), (Map)snResultMap.get("resultMap"), skuIdMap, snSupplierIndex);
			log.info("@@@@@@@@更新商城订单信息完成@@@@@@@@");

			log.info("@@@苏宁下单动态对象" + orderDyo);
			// Submits by the primary keys returned from the save, not by re-reading orderDyo.
			submitResult = OperationServiceHelper.executeOperate("submit", "mal_order",
					saveResult.getSuccessPkIds().toArray(new Object[0]), option);
			if (!submitResult.isSuccess()) {
				log.error("@@@kd.scm.mal.formplugin.util.MalPlaceOrderHelper.makeOrder4Sn,提交商城订单异常-->" + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
				String msg =
						ResManager.loadKDString("单据提交失败,原因：",
								"SnPlaceOrderService_0", "scm-mal-common", new Object[0]);
				throw new KDBizException(
						new ErrorCode("Submit Bill fail", msg + submitResult.getMessage() + " "
								+ ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo())));
			}
			// Only the first submitted key is reported, since a single order object was saved.
			resultMsg.put("billid", submitResult.getSuccessPkIds().toArray(new Long[0])[0]);
			resultMsg.put("billno", orderDyo.getString("billno"));
			//开始根据参数执行商城订单审核
			log.info("@@@@@@@@开始根据参数执行商城订单审核@@@@@@@@");
			String bizflow = MalOrderUtil.getBizFlowParam();
			// Audit runs only when the business-flow parameter equals one of the two ERP values
			// (ignoring case); for any other value the order stays submitted.
			if(StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURORDER.getVal()) || StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURREQUEST.getVal())){
				OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "mal_order",
						submitResult.getSuccessPkIds().toArray(new Object[0]), option);
				if (!auditResult.isSuccess()) {
					log.error("@@@kd.scm.mal.formplugin.util.MalPlaceOrderHelper.makeOrder4Sn,审核商城订单失败,-->" + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
					String msg =
							ResManager.loadKDString("商城订单审核失败,原因：",
									"SnPlaceOrderService_2", "scm-mal-common", new Object[0]);
					throw new KDBizException(
							new ErrorCode("Audit Bill fail", msg + auditResult.getMessage() + " "
									+ ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo())));
				}
			}
			log.info("@@@@@@@@根据参数执行商城订单审核成功@@@@@@@@");
			// Cart rows are removed only after every earlier step succeeds, using the SKU list
			// gathered from the matching supplier columns.
			if ((Boolean) sourceDyo.get("fromcart")) {
				log.info("@@@@@@@@开始删除购物车里面的记录@@@@@@@@");
				//从购物车下单的  删除购物车里面的记录
				MalProductUtil.deleteCartProds4Jd(skusList);
				log.info("@@@@@@@@删除购物车里面的记录完成@@@@@@@@");
			}
		} catch (Exception e) {
			resultMsg.put("errMsg", e.getMessage());
			log.error("@@@SnPlaceOrderService.placeOrder商城订单生成异常，异常原因：" + ExceptionUtil.getStackTrace(e));
			// Business exceptions are passed to the rollback together with the exception;
			// saveResult is still null when the failure came before the save.
			if (e instanceof KDBizException) {
				KDBizException kdBizException = (KDBizException)e;
				rollBackMalOrder(saveResult, kdBizException);
			} else {
				rollBackMalOrder(saveResult);
			}
		}
		return resultMsg;
	}
}
