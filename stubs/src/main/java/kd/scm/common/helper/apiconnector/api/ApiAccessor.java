package kd.scm.common.helper.apiconnector.api;

import java.util.Map;

/** Stand-in for the SCM common library's e-commerce API gateway (the platforms' APIs are joined by later issues). */
public class ApiAccessor {
	public static Object invoke(String api, Map<String, Object> params) {
		throw new UnsupportedOperationException("ApiAccessor.invoke " + api);
	}
}
