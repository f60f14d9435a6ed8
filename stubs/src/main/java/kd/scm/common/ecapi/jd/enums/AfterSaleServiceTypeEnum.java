package kd.scm.common.ecapi.jd.enums;

/** Stand-in for the SCM common library's after-sale service types (JD's customer expectation codes). */
public enum AfterSaleServiceTypeEnum {
	RETURN(10), EXCHANGE(20);

	private final int val;

	AfterSaleServiceTypeEnum(int val) {
		this.val = val;
	}

	public int getVal() {
		return val;
	}
}
