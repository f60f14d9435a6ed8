package kd.scm.common.helper.apiconnector.api.util;

import java.util.Map;

/** Stand-in for the SCM common library's single-platform e-commerce API calls (joined by later issues). */
public class EcApiUtil {
	public static Object parseResful(Object response) {
		throw new UnsupportedOperationException("EcApiUtil.parseResful");
	}

	public static Map<String, Object> getSnOrderDetail(String orderId) {
		throw new UnsupportedOperationException("EcApiUtil.getSnOrderDetail");
	}

	public static Map<String, Object> getXyOrderPackage(String packageId) {
		throw new UnsupportedOperationException("EcApiUtil.getXyOrderPackage");
	}
}
