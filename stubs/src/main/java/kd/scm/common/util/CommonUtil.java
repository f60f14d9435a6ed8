package kd.scm.common.util;

import java.math.BigDecimal;

/** Stand-in for the SCM common library's helpers. */
public class CommonUtil {
	/** The number in the text, or zero where there is none. */
	public static BigDecimal getBigDecimalPro(String s) {
		if (s == null || s.trim().isEmpty()) {
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}
}
