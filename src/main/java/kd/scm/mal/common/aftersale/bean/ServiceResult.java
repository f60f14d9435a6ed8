/*
 * Holds the service sheet id and platform order id returned when an after-sale is submitted or
 * queried; afterSubmit turns it into a service bill.
 */
package kd.scm.mal.common.aftersale.bean;

/**
 * 售后服务单提交/查询结果：服务单号与平台订单号
 */
public class ServiceResult {

	private String sheetId;

	private String orderId;

	public String getSheetId() {
		return sheetId;
	}

	public void setSheetId(String sheetId) {
		this.sheetId = sheetId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}
