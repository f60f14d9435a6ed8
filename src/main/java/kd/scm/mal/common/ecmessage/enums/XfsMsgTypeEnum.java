/*
 * Maps four product message kinds of the platform to the string codes "1" to "4", read back
 * through getVal.
 */
package kd.scm.mal.common.ecmessage.enums;

/**
 * 鑫方盛平台消息类型
 */
public enum XfsMsgTypeEnum {
	/** 商品新增 */
	PROD_ADD("1"),
	/** 商品价格变更 */
	PROD_PRICE("2"),
	/** 商品上下架状态变更 */
	PROD_STATUS("3"),
	/** 商品信息变更 */
	PROD_UPDATE("4");

	private final String val;

	XfsMsgTypeEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
