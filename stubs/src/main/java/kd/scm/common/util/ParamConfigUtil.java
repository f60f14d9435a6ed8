package kd.scm.common.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** Stand-in for the SCM common library's switch configuration, read by key from the settings. */
public class ParamConfigUtil {
	public static boolean getCacheBooleanParamConfig(String key) {
		return Boolean.parseBoolean(SystemParamServiceHelper.getParam(key));
	}
}
