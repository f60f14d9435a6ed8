/*
 * Maps each mall status to the stored code that query filters compare against.
 */
package kd.scm.malcore.enums;

/**
 * 商品池上下架状态
 */
public enum MallStatusEnum {
	/** 上架 */
	SOLD("B");

	private final String val;

	MallStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
