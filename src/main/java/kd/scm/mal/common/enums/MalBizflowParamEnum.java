/*
 * Maps the three downstream choices for a mall order to the codes "1", "2" and "3", read through
 * getVal.
 */
package kd.scm.mal.common.enums;

/**
 * 商城业务流程参数：商城订单下推的下游单据
 */
public enum MalBizflowParamEnum {
	/** 商城订单流程：下推采购订单后提交审核 */
	MALORDER("1"),
	/** 下推ERP采购订单 */
	ERP_PURORDER("2"),
	/** 下推ERP采购申请 */
	ERP_PURREQUEST("3");

	private final String val;

	MalBizflowParamEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
