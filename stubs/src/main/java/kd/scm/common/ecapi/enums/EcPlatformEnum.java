package kd.scm.common.ecapi.enums;

/** Stand-in for the SCM common library's trading platforms; "1" is the self-operated mall, "2" JD, "3" Suning. */
public enum EcPlatformEnum {
	ECPLATFORM_SELF("1", "自营商城"), ECPLATFORM_JD("2", "京东"), ECPLATFORM_SUNING("3", "苏宁"), ECPLATFORM_XY("4", "西域"),
	ECPLATFORM_DL("5", "得力"), ECPLATFORM_CG("6", "晨光"), ECPLATFORM_XFS("7", "鑫方盛"), ECPLATFORM_ZKH("8", "震坤行"),
	ECPLATFORM_JDPRO("9", "京东慧采");

	private final String val;
	private final String name;

	EcPlatformEnum(String val, String name) {
		this.val = val;
		this.name = name;
	}

	public String getVal() {
		return val;
	}

	public String getName() {
		return name;
	}

	public static EcPlatformEnum fromVal(String val) {
		for (EcPlatformEnum e : values()) {
			if (e.val.equals(val)) {
				return e;
			}
		}
		return null;
	}
}
