package kd.scm.common.enums;

/** Stand-in for the SCM common library's bill entry statuses; a cancelled mall order line is set to "F" by the code. */
public enum BillEntryStatusEnum {
	COMMON("A");

	private final String val;

	BillEntryStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
