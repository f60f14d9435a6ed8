package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

/** Stand-in for the Cosmic platform's object helpers. */
public class ObjectUtils {
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof String) {
			return ((String) o).isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return o instanceof Object[] && ((Object[]) o).length == 0;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
