package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in for the SCM common library's cancelling of the bills of a void e-commerce order, and its notices. */
public class JDOrderUtil {
	/** Each notice sent, as {receiver id, text}. */
	public static final List<String[]> MESSAGES = new ArrayList<>();

	/** Sets the cancel field of the bills to the value, and saves them when asked (the cancel type is not used here). */
	public static void cancelOrder(DynamicObject[] bills, String field, String value, boolean save, String type) {
		for (DynamicObject bill : bills) {
			bill.set(field, value);
		}
		if (save) {
			SaveServiceHelper.save(bills);
		}
	}

	/** Tells each mall order's creator that the order is void. */
	public static void orderInvalidSendMessage(DynamicObject[] orders) {
		for (DynamicObject order : orders) {
			MESSAGES.add(new String[] { order.getString("creator_id"), "商城订单" + order.getString("billno") + "已失效" });
		}
	}
}
