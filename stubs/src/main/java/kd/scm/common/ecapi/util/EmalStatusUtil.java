package kd.scm.common.ecapi.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SCM common library's mapping of e-commerce order states to mall order states ({@code orderstatus}:
 * "1" placed, "0" cancelled). JD and most platforms use those numbers; Suning cancels with "5", XFS places with "10"
 * and cancels with "90"; Chenguang's own state of an order placed is "0".
 */
public class EmalStatusUtil {
	private static final Map<String, String> OWN_STATES = new HashMap<>();

	static {
		OWN_STATES.put("3:5", "0");
		OWN_STATES.put("6:0", "1");
		OWN_STATES.put("7:10", "1");
		OWN_STATES.put("7:90", "0");
	}

	/** The mall order state of a platform order's state (type "1": the order's state). */
	public static Object getNumber(String state, String type, String source) {
		return OWN_STATES.getOrDefault(source + ":" + state, state);
	}
}
