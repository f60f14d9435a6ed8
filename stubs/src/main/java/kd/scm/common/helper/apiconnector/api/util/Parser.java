package kd.scm.common.helper.apiconnector.api.util;

import java.math.BigDecimal;

/** Stand-in for the SCM common library's value parser. */
public class Parser {
	/** The value's text; "" for null. */
	public static String toString(Object v) {
		return v == null ? "" : v.toString();
	}

	/** The value as a Long; 0 for null or blank. */
	public static Long toLong(Object v) {
		String s = toString(v).trim();
		return s.isEmpty() ? 0L : Long.valueOf(s);
	}

	/** The value as a BigDecimal; ZERO for null or blank. */
	public static BigDecimal toBigDecimal(Object v) {
		String s = toString(v).trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}
}
