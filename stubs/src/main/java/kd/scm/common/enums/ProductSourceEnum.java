package kd.scm.common.enums;

/** Stand-in for the SCM common library's product sources (the same values as the trading platforms). */
public enum ProductSourceEnum {
	PRODUCTSOURCE_SELF("1", "自营商城"), PRODUCTSOURCE_JD("2", "京东");

	private final String val;
	private final String name;

	ProductSourceEnum(String val, String name) {
		this.val = val;
		this.name = name;
	}

	public String getVal() {
		return val;
	}

	public String getName() {
		return name;
	}

	public static ProductSourceEnum fromVal(String val) {
		for (ProductSourceEnum e : values()) {
			if (e.val.equals(val)) {
				return e;
			}
		}
		return null;
	}
}
