package kd.scm.common.util;

/** Stand-in for the SCM common library's API configuration checks (the cancel flow is joined by a later issue). */
public class ApiConfigUtil {
	public static boolean hasCQScmConfig() {
		throw new UnsupportedOperationException("ApiConfigUtil.hasCQScmConfig");
	}
}
