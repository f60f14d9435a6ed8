package kd.scm.common.ecapi.util;

/** Stand-in for the SCM common library's mapping of admin divisions to e-commerce address codes (not joined yet). */
public class AddressUtil {
	public static String[] getNumberArr(Long adminDivisionId, String source) {
		throw new UnsupportedOperationException("AddressUtil.getNumberArr");
	}
}
