package kd.scm.common.enums;

/** Stand-in for the SCM common library's business types of purchase bills. */
public enum BizTypeEnum {
	PUR_STANDARD("110");

	private final String val;

	BizTypeEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
