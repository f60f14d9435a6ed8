package kd.scm.common.enums;

/** Stand-in for the SCM common library's stock states. */
public enum StockEnum {
	SALE("1", "有货"), SOLDOUT("0", "无货");

	private final String val;
	private final String name;

	StockEnum(String val, String name) {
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
