package kd.scm.common.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the SCM common library's freight helper: the fee cache, and the sale-area check. A product is sold
 * where its sale areas ({@code pbd_goods.salearea}, admin divisions) hold the address, or everywhere when it has none.
 */
public class MalFeeHandleHelper {
	private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

	public static Map<String, String> getCacheHolder() {
		return CACHE;
	}

	/** The numbers of the goods (by supplier id) that are not sold to the address (a bd_admindivision id). */
	public static Collection<String> checkGoodsSellArea(String addressId, Map<String, List<String>> supGoodsMap) {
		DynamicObject address = QueryServiceHelper.queryOne("bd_admindivision", "longnumber",
				new QFilter[] { new QFilter("id", "=", Long.valueOf(addressId)) });
		String longNumber = address == null ? "" : address.getString("longnumber");
		Set<String> unsold = new LinkedHashSet<>();
		for (Map.Entry<String, List<String>> e : supGoodsMap.entrySet()) {
			QFilter filter = new QFilter("number", "in", e.getValue())
					.and(new QFilter("supplier", "=", Long.valueOf(e.getKey())));
			for (DynamicObject goods : BusinessDataServiceHelper.load("pbd_goods", "number,salearea", filter.toArray())) {
				boolean sold = goods.getDynamicObjectCollection("salearea").isEmpty();
				for (DynamicObject area : goods.getDynamicObjectCollection("salearea")) {
					String areaNumber = area.getString("fbasedataid.longnumber");
					sold |= longNumber.equals(areaNumber) || longNumber.startsWith(areaNumber + ".");
				}
				if (!sold) {
					unsold.add(goods.getString("number"));
				}
			}
		}
		return unsold;
	}
}
