package kd.bos.dataentity.utils;

/** Stand-in for the Cosmic platform's string helpers. */
public class StringUtils {
	public static boolean isBlank(Object s) {
		return s == null || s.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object s) {
		return !isBlank(s);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean contains(String s, String part) {
		return s != null && part != null && s.contains(part);
	}

	public static String join(Object[] parts, String sep) {
		StringBuilder sb = new StringBuilder();
		for (Object p : parts) {
			sb.append(sb.length() > 0 ? sep : "").append(p);
		}
		return sb.toString();
	}
}
