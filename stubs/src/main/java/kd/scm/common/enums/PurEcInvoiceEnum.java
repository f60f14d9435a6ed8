package kd.scm.common.enums;

/** Stand-in for the SCM common library's e-commerce invoice states. */
public enum PurEcInvoiceEnum {
	PREREQUEST("0");

	private final String val;

	PurEcInvoiceEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
