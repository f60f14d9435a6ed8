package kd.scm.common.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** Stand-in for the SCM common library's API configuration checks, read from the settings. */
public class ApiConfigUtil {
	/** Whether the purchasing collaboration (CQ SCM) configuration is set up: setting {@code cqscmconfig}. */
	public static boolean hasCQScmConfig() {
		return Boolean.parseBoolean(SystemParamServiceHelper.getParam("cqscmconfig"));
	}
}
