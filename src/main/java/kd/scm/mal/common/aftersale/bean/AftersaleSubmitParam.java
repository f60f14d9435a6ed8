/*
 * Carries one after-sale application from a return request to a platform submission: order and
 * sheet ids, problem description and reason, applicant name and phones, apply time, after-sale
 * type, pickup method, address, refund number, problem picture and the goods lines.
 * StandardAfterSaleService gets it from packageAfterSaleParam and passes it to doSubmit.
 * afterSubmit then reads its order id when the platform reply omits one.
 */
package kd.scm.mal.common.aftersale.bean;

import java.util.List;

/**
 * 售后申请提交参数：平台订单、服务单号、申请人、售后类型、取件方式及商品
 */
public class AftersaleSubmitParam {

	private String source;

	/**
	 * Serves as the fallback for the service bill's order ids: afterSubmit copies it into the
	 * result when the platform returns a blank order id.
	 */
	private String orderId;

	private String sheetId;

	private String questionDesc;

	private String returnReason;

	private String aftersaleName;

	private String aftersalePhone;

	private String customerMobilePhone;

	private String applyTime;

	private String aftersaleType;

	private String pickwareType;

	private String address;

	private String chnRefundOrderNo;

	private String questionPic;

	/**
	 * Each element is one goods line with its quantity and sku id; setSkus stores the given list
	 * itself, so later changes to that list show through getSkus.
	 */
	private List<AftersaleSubmitSkuInfo> skus;

	public void setSource(String source) {
		this.source = source;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getSheetId() {
		return sheetId;
	}

	public void setSheetId(String sheetId) {
		this.sheetId = sheetId;
	}

	public String getQuestionDesc() {
		return questionDesc;
	}

	public void setQuestionDesc(String questionDesc) {
		this.questionDesc = questionDesc;
	}

	public void setReturnReason(String returnReason) {
		this.returnReason = returnReason;
	}

	public String getAftersaleName() {
		return aftersaleName;
	}

	public void setAftersaleName(String aftersaleName) {
		this.aftersaleName = aftersaleName;
	}

	public String getAftersalePhone() {
		return aftersalePhone;
	}

	public void setAftersalePhone(String aftersalePhone) {
		this.aftersalePhone = aftersalePhone;
	}

	public String getCustomerMobilePhone() {
		return customerMobilePhone;
	}

	public void setCustomerMobilePhone(String customerMobilePhone) {
		this.customerMobilePhone = customerMobilePhone;
	}

	public String getApplyTime() {
		return applyTime;
	}

	public void setApplyTime(String applyTime) {
		this.applyTime = applyTime;
	}

	public String getAftersaleType() {
		return aftersaleType;
	}

	public void setAftersaleType(String aftersaleType) {
		this.aftersaleType = aftersaleType;
	}

	public String getPickwareType() {
		return pickwareType;
	}

	public void setPickwareType(String pickwareType) {
		this.pickwareType = pickwareType;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setChnRefundOrderNo(String chnRefundOrderNo) {
		this.chnRefundOrderNo = chnRefundOrderNo;
	}

	public void setQuestionPic(String questionPic) {
		this.questionPic = questionPic;
	}

	public List<AftersaleSubmitSkuInfo> getSkus() {
		return skus;
	}

	public void setSkus(List<AftersaleSubmitSkuInfo> skus) {
		this.skus = skus;
	}
}
