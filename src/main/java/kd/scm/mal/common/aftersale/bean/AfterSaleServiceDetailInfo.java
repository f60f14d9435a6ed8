/*
 * Holds one after-sale service sheet as a platform returns it, adding status, apply time, goods
 * and quantity to the sheet and order ids inherited from ServiceResult. The map constructor fills
 * only sheet id, order id and status, turning each non-null value into text. The other fields come
 * from setters. The updater reads the status, apply time and num.
 */
package kd.scm.mal.common.aftersale.bean;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 售后服务单详情：服务单状态、申请时间、商品及数量
 */
public class AfterSaleServiceDetailInfo extends ServiceResult {

	private String afterSrvStatus;

	private String applyTime;

	private String customerExpect;

	private String skuId;

	/**
	 * Defaults to 0 when never set, and that 0 is what the updater writes as the row's service
	 * quantity.
	 */
	private int num;

	private String porderid;

	private BigDecimal taxPrice;

	public AfterSaleServiceDetailInfo() {
	}

	/**
	 * 由平台返回的服务单数据构建
	 *
	 * @param resultMap 平台返回数据：sheetId、orderId、afterSrvStatus
	 */
	public AfterSaleServiceDetailInfo(Map<String, Object> resultMap) {
		setSheetId(text(resultMap.get("sheetId")));
		setOrderId(text(resultMap.get("orderId")));
		this.afterSrvStatus = text(resultMap.get("afterSrvStatus"));
	}

	/**
	 * A missing key yields null rather than the text "null" that String.valueOf produces for a
	 * null reference.
	 */
	private static String text(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	public String getAfterSrvStatus() {
		return afterSrvStatus;
	}

	public void setAfterSrvStatus(String afterSrvStatus) {
		this.afterSrvStatus = afterSrvStatus;
	}

	public String getApplyTime() {
		return applyTime;
	}

	public void setApplyTime(String applyTime) {
		this.applyTime = applyTime;
	}

	public void setCustomerExpect(String customerExpect) {
		this.customerExpect = customerExpect;
	}

	public void setSkuId(String skuId) {
		this.skuId = skuId;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setPorderid(String porderid) {
		this.porderid = porderid;
	}

	public void setTaxPrice(BigDecimal taxPrice) {
		this.taxPrice = taxPrice;
	}
}
