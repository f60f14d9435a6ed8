package kd.scm.common.ecapi.util;

/** Stand-in for the SCM common library's mapping of e-commerce order states to mall order states (not joined yet). */
public class EmalStatusUtil {
	public static Object getNumber(String state, String type, String source) {
		throw new UnsupportedOperationException("EmalStatusUtil.getNumber");
	}
}
