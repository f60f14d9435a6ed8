package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import net.sf.json.JSONObject;

/**
 * Stand-in for the SCM common library's EAS sync, with an in-memory EAS behind it: each pushed purchase order is
 * created in EAS under its bill number ({@link #EAS_ORDERS}).
 */
public class SynOrderUtil {
	/** The orders created in EAS, by bill number. */
	public static final Map<String, DynamicObject> EAS_ORDERS = new LinkedHashMap<>();

	/** Creates the orders in EAS; answers the JSON text {pk: {status: "200", billNumber}}. */
	public static Object synCreateEasOrder(List<DynamicObject> orders) {
		JSONObject answer = new JSONObject();
		for (DynamicObject order : orders) {
			String billNumber = order.getString("billno");
			EAS_ORDERS.put(billNumber, order.copy());
			JSONObject detail = new JSONObject();
			detail.put("status", "200");
			detail.put("billNumber", billNumber);
			answer.put(String.valueOf(order.getPkValue()), detail);
		}
		return answer.toString();
	}
}
