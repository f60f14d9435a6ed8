package kd.bos.fulltext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the Cosmic platform's full-text search over the stored goods ({@code pbd_goods}) and platform goods
 * ({@code pbd_mallgoods}). Each object is indexed as id, number, name (name_zh_cn), source, model, mainpic,
 * class/brand id, name, number, classlongnumber, mallstatus (a platform good's is its enable flag, "1"),
 * centralpurtype, suppliername and price (the shop price, or the platform good's price). Rows carry the fields
 * asked for, named without their "_string" suffix.
 */
public class FullTextQuery {
	public List<FTRowData> searchMuiltExp(String[] entities, String fields, FTFilter exp, int pageNo, int pageSize) {
		List<FTRowData> hits = new ArrayList<>();
		for (String entity : entities) {
			for (DynamicObject o : DataStore.all(entity)) {
				Map<String, Object> doc = index(entity, o);
				if (exp.test(doc)) {
					Map<String, Object> row = new HashMap<>();
					for (String f : fields.split(",")) {
						row.put(f.trim().replaceAll("_string$", ""), doc.get(f.trim().replaceAll("_(string|float)$", "")));
					}
					hits.add(new FTRowData(o.getString("id"), row));
				}
			}
		}
		int from = Math.min(hits.size(), (pageNo - 1) * pageSize);
		return new ArrayList<>(hits.subList(from, Math.min(hits.size(), from + pageSize)));
	}

	private static Map<String, Object> index(String entity, DynamicObject o) {
		boolean goods = "pbd_goods".equals(entity);
		Map<String, Object> d = new HashMap<>();
		for (String f : new String[] { "id", "number", "name", "source", "model" }) {
			d.put(f, o.getString(f));
		}
		d.put("name_zh_cn", o.getString("name"));
		DynamicObject cls = o.getDynamicObject(goods ? "category" : "group");
		ref(d, "class", cls);
		ref(d, "brand", o.getDynamicObject(goods ? "brand" : "brandid"));
		d.put("classlongnumber", cls == null ? "" : cls.getString("longnumber"));
		d.put("mainpic", o.getString(goods ? "thumbnail" : "mainpic"));
		d.put("mallstatus", o.getString(goods ? "mallstatus" : "enable"));
		d.put("centralpurtype", goods ? o.getString("centralpurtype") : "");
		d.put("suppliername", goods ? o.getString("supplier.name") : "");
		if (goods) {
			d.put("price", o.getBigDecimal("shopprice"));
		} else {
			DynamicObject price = QueryServiceHelper.queryOne("pbd_mallgoods_price", "price",
					new QFilter[] { new QFilter("mallgoods", "=", o.getPkValue()) });
			d.put("price", price == null ? null : price.getBigDecimal("price"));
		}
		return d;
	}

	private static void ref(Map<String, Object> d, String prefix, DynamicObject ref) {
		d.put(prefix + "id", ref == null ? "" : ref.getString("id"));
		d.put(prefix + "name", ref == null ? "" : ref.getString("name"));
		d.put(prefix + "number", ref == null ? "" : ref.getString("number"));
	}
}
