package kd.scm.common.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** Stand-in for the SCM common library's parameter reader: parameters by key from the settings. */
public class ParamUtil {
	public static String getSysCtrlParam(String appId, String key) {
		return SystemParamServiceHelper.getParam(key);
	}

	public static Object getParam(String appId, String key) {
		return SystemParamServiceHelper.getParam(key);
	}
}
