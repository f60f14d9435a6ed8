package kd.scm.common.ecapi.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Stand-in for the SCM common library's e-commerce parameters: a platform's invoice type and payment type ids,
 * read from the settings keys {@code invoicetype.<source>} and {@code paytype.<source>} (null where not set).
 */
public class EmalParamsUtil {
	public static Long getBdInvoiceTypeId(String source) {
		return id("invoicetype." + source);
	}

	public static Long getPayTypeId(String source) {
		return id("paytype." + source);
	}

	private static Long id(String key) {
		String v = SystemParamServiceHelper.getParam(key);
		return v == null || v.trim().isEmpty() ? null : Long.valueOf(v.trim());
	}
}
