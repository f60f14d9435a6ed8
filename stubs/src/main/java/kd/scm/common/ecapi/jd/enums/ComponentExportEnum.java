package kd.scm.common.ecapi.jd.enums;

/** Stand-in for the SCM common library's ways of handing returned goods back (JD's codes; ZKH's with a "Z"). */
public enum ComponentExportEnum {
	PICKUP("4"), CUSTOMER_SEND("40"), ZKH_DOOR_TO_TAKE("Z1"), ZKH_CUSTOMER_SEND("Z2");

	private final String val;

	ComponentExportEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
