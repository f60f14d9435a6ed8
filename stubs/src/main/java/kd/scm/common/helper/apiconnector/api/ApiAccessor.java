package kd.scm.common.helper.apiconnector.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.scm.common.helper.apiconnector.api.mall.EcMall.EcMallException;

/**
 * Stand-in for the SCM common library's API connector to the e-commerce platforms. An API named
 * {@code SRM_<PLATFORM>_<rest>} is answered by the static method {@code <rest>(Map)} of the platform's replacement
 * class {@code mall.<Platform>Api} (for example SRM_JD_ORDER_submitOrder by JdApi.ORDER_submitOrder); the answer is
 * wrapped as {success, resultCode, resultMessage, result}, a refusal of the platform as success false with its message.
 */
public class ApiAccessor {
	public static Object invoke(String api, Map<String, Object> params) {
		Map<String, Object> answer = new HashMap<>();
		try {
			String[] parts = api.split("_", 3);
			String platform = parts[1].charAt(0) + parts[1].substring(1).toLowerCase();
			Class<?> cls = Class.forName(ApiAccessor.class.getPackage().getName() + ".mall." + platform + "Api");
			Method m = cls.getMethod(parts[2], Map.class);
			answer.put("result", m.invoke(null, params));
			answer.put("success", Boolean.TRUE);
			answer.put("resultCode", "0000");
			answer.put("resultMessage", "");
		} catch (InvocationTargetException e) {
			if (!(e.getCause() instanceof EcMallException)) {
				throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
						: new IllegalStateException(e.getCause());
			}
			refuse(answer, e.getCause().getMessage());
		} catch (ReflectiveOperationException | ArrayIndexOutOfBoundsException e) {
			refuse(answer, "接口不存在：" + api);
		}
		return answer;
	}

	private static void refuse(Map<String, Object> answer, String msg) {
		answer.put("success", Boolean.FALSE);
		answer.put("resultCode", "9999");
		answer.put("resultMessage", msg);
	}
}
