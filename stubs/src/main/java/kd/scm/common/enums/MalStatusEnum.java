package kd.scm.common.enums;

/** Stand-in for the SCM common library's mall statuses: A off sale, B on sale. */
public enum MalStatusEnum {
	A("A"), B("B");

	private final String val;

	MalStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
