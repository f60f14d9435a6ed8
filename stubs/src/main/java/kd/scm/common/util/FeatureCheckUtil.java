package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the SCM common library's licence check; it stands for the licence server, which always refuses. */
public class FeatureCheckUtil {
	public static Map<String, Object> checkMalFeature() {
		return refuse("自营商城");
	}

	public static Map<String, Object> checkMalJdFeature() {
		return refuse("电商商城");
	}

	private static Map<String, Object> refuse(String feature) {
		Map<String, Object> result = new HashMap<>(2);
		result.put("hasLicense", Boolean.FALSE);
		result.put("licenseMsg", "没有" + feature + "的许可，请联系管理员。");
		return result;
	}
}
