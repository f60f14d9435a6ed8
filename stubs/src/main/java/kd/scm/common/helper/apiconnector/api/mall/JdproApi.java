package kd.scm.common.helper.apiconnector.api.mall;

import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/** Stand-in for JD Pro's order APIs: JD's, answered by JD Pro's in-memory mall. */
public class JdproApi {
	public static Object ORDER_submitOrder(Map<String, Object> params) {
		return JdApi.submitOrder(EcPlatformEnum.ECPLATFORM_JDPRO.getVal(), params);
	}
}
