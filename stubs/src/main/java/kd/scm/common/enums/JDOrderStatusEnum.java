package kd.scm.common.enums;

/**
 * Stand-in for the SCM common library's e-commerce order statuses; "0" is a cancelled order, as the code compares it;
 * an order placed is created, or confirmed at once when paid from the balance.
 */
public enum JDOrderStatusEnum {
	JDCANCEL("0", "已取消"), CREATE("1", "已创建"), CONFIRM("2", "已确认");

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
