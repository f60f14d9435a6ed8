package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cosmic platform's calls into other apps' services: each call is recorded in {@link #CALLS}
 * ("app.service.method" and its arguments) and answered with null, as the callers ignore the answer.
 */
public class DispatchServiceHelper {
	/** Each call, as {"cloud.app.service.method", arguments}. */
	public static final List<Object[]> CALLS = new ArrayList<>();

	public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
		CALLS.add(new Object[] { cloud + "." + app + "." + service + "." + method, args });
		return null;
	}
}
