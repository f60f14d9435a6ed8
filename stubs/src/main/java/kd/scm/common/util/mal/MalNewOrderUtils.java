package kd.scm.common.util.mal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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

	/** The ids of the platform's stored orders that bear these order numbers. */
	public static List<Object> getEcOrderPks(String source, Set<String> orderIds) {
		List<Object> pks = new ArrayList<>();
		QueryServiceHelper.query(getPlatformId(source), "id", new QFilter("orderid", "in", orderIds).toArray())
				.forEach(row -> pks.add(row.get("id")));
		return pks;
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

	public static DynamicObject getOrderDyn(String orderPkId, String source) {
		throw new UnsupportedOperationException("MalNewOrderUtils.getOrderDyn");
	}
}
