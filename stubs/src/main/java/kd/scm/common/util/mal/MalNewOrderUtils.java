package kd.scm.common.util.mal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the SCM common library's e-commerce order lookups: the entity that keeps a platform's orders
 * (none for the self-operated mall); the order lookups are joined by later issues.
 */
public class MalNewOrderUtils {
	private static final Map<String, String> ORDER_ENTITIES = new HashMap<>();

	static {
		ORDER_ENTITIES.put("2", "pbd_jdorder");
		ORDER_ENTITIES.put("9", "pbd_jdorder");
		ORDER_ENTITIES.put("3", "pbd_order_sn");
		ORDER_ENTITIES.put("4", "pbd_order_xy");
		ORDER_ENTITIES.put("5", "pbd_order_dl");
		ORDER_ENTITIES.put("6", "pbd_order_cg");
		ORDER_ENTITIES.put("7", "pbd_order_xfs");
		ORDER_ENTITIES.put("8", "pbd_order_zkh");
	}

	public static String getPlatformId(String source) {
		return ORDER_ENTITIES.getOrDefault(source, "");
	}

	public static String getOrderId(String source, String pkId) {
		throw new UnsupportedOperationException("MalNewOrderUtils.getOrderId");
	}

	public static String getSubOrderId(String source, String pkId) {
		throw new UnsupportedOperationException("MalNewOrderUtils.getSubOrderId");
	}

	public static Object getParentOrderPkId(String orderId, String source) {
		throw new UnsupportedOperationException("MalNewOrderUtils.getParentOrderPkId");
	}

	public static Object getOrderPkId(String parentOrderId, String source, String skuId) {
		throw new UnsupportedOperationException("MalNewOrderUtils.getOrderPkId");
	}

	/** The platform's order entity (see {@link #getPlatformId}) loaded by its pk. */
	public static DynamicObject getOrderDyn(String orderPkId, String source) {
		return BusinessDataServiceHelper.loadSingle(orderPkId, getPlatformId(source));
	}
}
