package kd.scm.common.enums;

/** Stand-in for the SCM common library's e-commerce order statuses; "0" is a cancelled order, as the code compares it. */
public enum JDOrderStatusEnum {
	JDCANCEL("0", "已取消");

	private final String val;
	private final String name;

	JDOrderStatusEnum(String val, String name) {
		this.val = val;
		this.name = name;
	}

	public String getVal() {
		return val;
	}

	public String getName() {
		return name;
	}
}
