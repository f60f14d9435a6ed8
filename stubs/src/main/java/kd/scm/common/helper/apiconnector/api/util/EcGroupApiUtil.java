package kd.scm.common.helper.apiconnector.api.util;

import java.util.Map;

import kd.scm.common.ecapi.entity.PriceInfo;

/** Stand-in for the SCM common library's e-commerce API calls keyed by platform (joined by later issues). */
public class EcGroupApiUtil {
	public static Map<String, Object> getEcFreight(Map<String, Object> params) {
		throw new UnsupportedOperationException("EcGroupApiUtil.getEcFreight");
	}

	public static Map<String, Map<String, PriceInfo>> getEcPrice(Map<String, Object> params) {
		throw new UnsupportedOperationException("EcGroupApiUtil.getEcPrice");
	}

	public static Map<String, Object> getEcSkuState(Map<String, Object> params) {
		throw new UnsupportedOperationException("EcGroupApiUtil.getEcSkuState");
	}

	public static Map<String, Map<String, String>> confirmOrderReceive(Map<String, Object> params) {
		throw new UnsupportedOperationException("EcGroupApiUtil.confirmOrderReceive");
	}
}
