/*
 * Submits a return request to a platform in three ordered steps. The subclass packages an
 * AftersaleSubmitParam, its doSubmit sends it and returns a ServiceResult, and afterSubmit records
 * the outcome. afterSubmit saves a new mal_afservicebill carrying the sheet and order ids, appends
 * an after-sale entry row on the request pointing at it, then saves the request. The helpers read
 * the request's first goods row and first after-sale row.
 */
package kd.scm.mal.common.aftersale.impl;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.common.aftersale.bean.AftersaleSubmitParam;
import kd.scm.mal.common.aftersale.bean.ServiceResult;

/**
 * 标准售后服务：包装参数、提交平台、生成售后服务单并关联到退换货申请单
 */
public abstract class StandardAfterSaleService extends DefaultAfterSaleService {

	/**
	 * 提交售后申请：packageAfterSaleParam -> doSubmit -> afterSubmit；平台拒绝时抛出其提示
	 */
	@Override
	public Boolean submitAfterSale(DynamicObject malreturnreqDyn) {
		// The cast requires packageAfterSaleParam to return an AftersaleSubmitParam; any other
		// object fails here with a ClassCastException before anything is sent.
		AftersaleSubmitParam aftersaleSubmitParam = (AftersaleSubmitParam) packageAfterSaleParam(malreturnreqDyn);
		ServiceResult serviceResult = doSubmit(aftersaleSubmitParam);
		afterSubmit(serviceResult, aftersaleSubmitParam, malreturnreqDyn);
		// Returns TRUE whenever it returns at all; a failure in any step surfaces as an exception,
		// not as FALSE.
		return Boolean.TRUE;
	}

	/**
	 * 向平台提交售后申请
	 */
	public abstract ServiceResult doSubmit(AftersaleSubmitParam aftersaleSubmitParam);

	/**
	 * 查询平台的售后服务单
	 */
	public abstract <T extends AftersaleSubmitParam> ServiceResult queryAfterSrvSchedule(T aftersaleSubmitParam);

	/**
	 * 订单商品可申请的售后类型
	 */
	public abstract List<AfterSaleServiceTypeEnum> getCustomerExpectComp(String orderItemId, String skuId,
			String orderId, String cityId, String countyId);

	/**
	 * 取消售后申请
	 */
	public abstract List<Long> cancelAfterSale(Map<String, String> orderItemIdSkuIdMap, String orderId,
			String cancelType, String sheetId);

	/**
	 * 提交之后：生成售后服务单（平台未返回订单号时取提交参数的订单号），关联到申请单的售后分录并保存
	 */
	public void afterSubmit(Object submitResult, AftersaleSubmitParam aftersaleSubmitParam,
			DynamicObject returnReqDyn) {
		ServiceResult serviceResult = (ServiceResult) submitResult;
		// Example: a reply with sheet id S1 and a blank order id takes the submitted param's order
		// id, so the bill's orderid and porderid are both filled.
		if (StringUtils.isBlank(serviceResult.getOrderId())) {
			serviceResult.setOrderId(aftersaleSubmitParam.getOrderId());
		}
		DynamicObject afServiceBillDyn = createAfServiceBill(serviceResult, returnReqDyn);
		// The service bill is saved first so that it exists before the request's new entry row
		// references it and the request is saved.
		SaveServiceHelper.save(new DynamicObject[] { afServiceBillDyn });
		returnReqDyn.getDynamicObjectCollection("aftersaleentry").addNew().set("afservicebill", afServiceBillDyn);
		SaveServiceHelper.save(new DynamicObject[] { returnReqDyn });
	}

	/**
	 * 售后服务单：服务单号与平台订单号取自提交结果
	 */
	public DynamicObject createAfServiceBill(Object submitResult, DynamicObject returnReqDyn) {
		ServiceResult serviceResult = (ServiceResult) submitResult;
		DynamicObject afServiceBillDyn = BusinessDataServiceHelper.newDynamicObject("mal_afservicebill");
		afServiceBillDyn.set("number", serviceResult.getSheetId());
		afServiceBillDyn.set("orderid", serviceResult.getOrderId());
		afServiceBillDyn.set("porderid", serviceResult.getOrderId());
		return afServiceBillDyn;
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	protected String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TimeServiceHelper.now());
	}

	/**
	 * 申请单首行所退的平台订单号
	 */
	protected String getOrderId(DynamicObject returnReqDyn) {
		// Reads only the first row of entryentity, and get(0) throws when the collection is empty.
		DynamicObject entry = returnReqDyn.getDynamicObjectCollection("entryentity").get(0);
		return MalNewOrderUtils.getOrderDyn(entry.getString("ecorder_id"), returnReqDyn.getString("platform"))
				.getString("orderid");
	}

	/**
	 * 申请单关联的售后服务单号
	 */
	protected String getAfsId(DynamicObject returnReqDyn) {
		return returnReqDyn.getDynamicObjectCollection("aftersaleentry").get(0).getString("afservicebill.number");
	}
}
