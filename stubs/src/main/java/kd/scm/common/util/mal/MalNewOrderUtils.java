package kd.scm.common.util.mal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the SCM common library's e-commerce order lookups over the entity that keeps a platform's orders
 * (none for the self-operated mall). A JD order (pbd_jdorder) is found by its {@code jdorderid}; the other platforms'
 * orders carry {@code orderid} and their parent's {@code porderid} (a parent order has both equal).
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

	private static boolean isJd(String source) {
		return "pbd_jdorder".equals(getPlatformId(source));
	}

	private static String idField(String source) {
		return isJd(source) ? "jdorderid" : "orderid";
	}

	private static String parentField(String source) {
		return isJd(source) ? "jdorderid" : "porderid";
	}

	private static Object pk(String source, QFilter filter) {
		DynamicObject row = QueryServiceHelper.queryOne(getPlatformId(source), "id", new QFilter[] { filter });
		return row == null ? null : row.get("id");
	}

	/** The ids of the platform's stored orders that bear these order numbers. */
	public static List<Object> getEcOrderPks(String source, Set<String> orderIds) {
		List<Object> pks = new ArrayList<>();
		QueryServiceHelper.query(getPlatformId(source), "id", new QFilter("orderid", "in", orderIds).toArray())
				.forEach(row -> pks.add(row.get("id")));
		return pks;
	}

	/** The lines of the platform's orders that bear these order numbers: id, entryentity.goods.number/.goods.id/.price/.nakedamount/.taxamount/.taxrate. */
	public static DynamicObjectCollection queryEcOrderDetailByEcOrderIds(String source, Set<String> orderIds) {
		return QueryServiceHelper.query(getPlatformId(source), "id,entryentity.goods.number,entryentity.goods.id,"
				+ "entryentity.price,entryentity.nakedamount,entryentity.taxamount,entryentity.taxrate",
				new QFilter(idField(source), "in", orderIds).toArray());
	}

	/** The platform's orders that bear these order numbers, by pk. */
	public static Map<Long, DynamicObject> queryEcOrderByEcOrderIds(String source, Set<String> orderIds) {
		Map<Long, DynamicObject> res = new LinkedHashMap<>();
		for (DynamicObject o : BusinessDataServiceHelper.load(getPlatformId(source), "id",
				new QFilter(idField(source), "in", orderIds).toArray())) {
			res.put((Long) o.getPkValue(), o);
		}
		return res;
	}

	/** The platform's order id of the order with this pk, or null. */
	public static String getOrderId(String source, String pkId) {
		DynamicObject order = getOrderDyn(pkId, source);
		return order == null ? null : order.getString(idField(source));
	}

	/** The platform's order id of the (sub-)order with this pk, or null. */
	public static String getSubOrderId(String source, String pkId) {
		return getOrderId(source, pkId);
	}

	/** The pk of the parent order with this platform order id, or null. */
	public static Object getParentOrderPkId(String orderId, String source) {
		return pk(source, new QFilter(idField(source), "=", orderId).and(new QFilter(parentField(source), "=", orderId)));
	}

	/** The pk of the parent order's (sub-)order that holds the SKU, or null. */
	public static Object getOrderPkId(String parentOrderId, String source, String skuId) {
		return pk(source, new QFilter(parentField(source), "=", parentOrderId)
				.and(new QFilter("entryentity.goods.number", "=", skuId)));
	}

	/** The platform order with this pk, or null. */
	public static DynamicObject getOrderDyn(String orderPkId, String source) {
		return BusinessDataServiceHelper.loadSingle(orderPkId, getPlatformId(source));
	}
}
