package kd.scm.common.enums;

/** Stand-in for the SCM common library's bill statuses. */
public enum BillStatusEnum {
	SAVE("A"), SUBMIT("B"), AUDIT("C"), CLOSED("D"), CANCELED("E");

	private final String val;

	BillStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
