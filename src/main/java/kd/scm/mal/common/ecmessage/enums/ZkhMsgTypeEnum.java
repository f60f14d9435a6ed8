/*
 * Maps six message kinds to the codes "1" to "6", read through getVal: product add, price, status
 * and info updates, order delivered, and after-sale status change.
 */
package kd.scm.mal.common.ecmessage.enums;

/**
 * 震坤行平台消息类型（结算单审核为 "7"）
 */
public enum ZkhMsgTypeEnum {
	/** 商品新增 */
	PROD_ADD("1"),
	/** 商品价格变更 */
	PROD_PRICE("2"),
	/** 商品上下架状态变更 */
	PROD_STATUS("3"),
	/** 商品信息变更 */
	PROD_UPDATE("4"),
	/** 订单已发货 */
	ORDER_DELIVERED("5"),
	/** 售后单状态变更 */
	RETURN_STATE("6");

	private final String val;

	ZkhMsgTypeEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
