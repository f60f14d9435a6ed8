package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the SCM common library's e-commerce order cancelling (joined by a later issue). */
public class JDOrderUtil {
	public static void cancelOrder(DynamicObject[] bills, String field, String value, boolean save, String type) {
		throw new UnsupportedOperationException("JDOrderUtil.cancelOrder");
	}

	public static void orderInvalidSendMessage(DynamicObject[] orders) {
		throw new UnsupportedOperationException("JDOrderUtil.orderInvalidSendMessage");
	}
}
