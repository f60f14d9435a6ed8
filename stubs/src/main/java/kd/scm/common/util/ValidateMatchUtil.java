package kd.scm.common.util;

/** Stand-in for the SCM common library's number checks. */
public class ValidateMatchUtil {
	public static boolean isDouble(String s) {
		return s != null && s.trim().matches("[-+]?\\d+(\\.\\d+)?");
	}

	public static boolean isPositiveNumber(String s) {
		return isDouble(s) && Double.parseDouble(s.trim()) > 0;
	}
}
