package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Cosmic platform's database and ORM: objects kept in memory by id per entity (entities that
 * name another's store share it), saved and loaded as copies; queries over select lists with dotted paths and
 * aliases, one row per entry row when entry fields are selected, filtered by {@link QFilter}s and ordered.
 */
public final class DataStore {
	private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
	private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);

	private DataStore() {
	}

	public static long newId() {
		return IDS.incrementAndGet();
	}

	/** Empties every table (a test's fresh start). */
	public static synchronized void clear() {
		TABLES.clear();
	}

	private static Map<Object, DynamicObject> table(String entity) {
		String store = EntityMetadataCache.findOrOpen(entity).getStoreName();
		return TABLES.computeIfAbsent(store, k -> new LinkedHashMap<>());
	}

	/** Gives the object and its entry rows ids and row numbers where they have none, and stores a copy. */
	public static synchronized void save(DynamicObject obj) {
		DynamicObjectType t = obj.getDataEntityType();
		if (isBlankId(obj.getPkValue())) {
			obj.set("id", newId());
		}
		for (IDataEntityProperty p : t.getProperties()) {
			if (p instanceof EntryProp) {
				int seq = 0;
				for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
					seq++;
					if (isBlankId(row.getPkValue())) {
						row.set("id", newId());
					}
					if (row.getInt("seq") == 0) {
						row.set("seq", seq);
					}
				}
			}
		}
		DynamicObjectType storeType = t.getStoreName().equals(t.getName().toLowerCase()) ? t
				: EntityMetadataCache.findOrOpen(t.getStoreName());
		table(t.getName()).put(key(obj.getPkValue()), obj.copyAs(storeType));
	}

	private static boolean isBlankId(Object pk) {
		return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
	}

	private static Object key(Object pk) {
		Object k = DynamicProperty.toRef(pk);
		return k == null ? 0L : k;
	}

	public static synchronized boolean delete(String entity, Object pk) {
		return table(entity).remove(key(pk)) != null;
	}

	public static synchronized boolean exists(String entity, Object pk) {
		return pk != null && table(entity).containsKey(key(pk));
	}

	/** A copy of the stored object, typed by the entity asked for, or null. */
	public static synchronized DynamicObject load(String entity, Object pk) {
		DynamicObject raw = pk == null ? null : table(entity).get(key(pk));
		return raw == null ? null : raw.copyAs(EntityMetadataCache.findOrOpen(entity));
	}

	/** The referenced object: the stored copy, or an object that holds only the id where none is stored. */
	public static DynamicObject loadRef(String entity, Object id) {
		DynamicObject o = load(entity, id);
		if (o == null) {
			o = new DynamicObject(EntityMetadataCache.findOrOpen(entity));
			o.set("id", id);
		}
		return o;
	}

	private static DynamicObject peek(String entity, Object id) {
		return entity == null || id == null ? null : table(entity).get(key(id));
	}

	/** Copies of the stored objects that pass the filters (a filter on entry fields passes where any row does). */
	public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
		DynamicObjectType t = EntityMetadataCache.getDataEntityType(entity);
		List<Binding> rows = bindings(entity, Collections.emptySet(), filters, true);
		sort(rows, orderBy);
		List<DynamicObject> result = new ArrayList<>();
		for (Binding b : rows) {
			result.add(b.header.copyAs(t));
		}
		return result;
	}

	/**
	 * Query rows: one per header, or one per entry row where entry fields are selected or ordered on; none for a
	 * header whose entry is empty where only that entry's fields are selected.
	 */
	public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		DynamicObjectType t = EntityMetadataCache.getDataEntityType(entity);
		List<String[]> items = new ArrayList<>();
		for (String f : selectFields.split(",")) {
			String[] w = f.trim().split("\\s+");
			if (!w[0].isEmpty()) {
				items.add(new String[] { w[0], w.length > 1 ? w[w.length - 1] : w[0] });
			}
		}
		Set<String> bound = new LinkedHashSet<>();
		boolean keepEmpty = false;
		for (String[] item : items) {
			keepEmpty |= !addEntry(t, item[0], bound);
		}
		keepEmpty |= bound.size() != 1;
		for (String o : orderFields(orderBy)) {
			addEntry(t, o.split("\\s+")[0], bound);
		}
		DynamicObjectType rowType = new DynamicObjectType(entity);
		for (String[] item : items) {
			DynamicProperty p = propAt(t, item[0]);
			Kind k = p == null ? Kind.OBJECT : p.isRef() ? Kind.LONG : p.getKind();
			rowType.addProperty(new DynamicProperty(item[1], k == Kind.ENTRY || k == Kind.MREF ? Kind.OBJECT : k, null));
		}
		List<Binding> rows = bindings(entity, bound, filters, keepEmpty);
		sort(rows, orderBy);
		DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
		for (Binding b : rows) {
			if (top > 0 && result.size() >= top) {
				break;
			}
			DynamicObject row = new DynamicObject(rowType);
			for (String[] item : items) {
				row.set(item[1], b.value(item[0]));
			}
			result.add(row);
		}
		return result;
	}

	/** Binds the entry a path starts in, if it does; true where it does. */
	private static boolean addEntry(DynamicObjectType t, String path, Set<String> bound) {
		String first = path.split("\\.")[0];
		if (t.isEntry(first)) {
			bound.add(first.toLowerCase());
			return true;
		}
		return false;
	}

	private static List<String> orderFields(String orderBy) {
		List<String> list = new ArrayList<>();
		if (orderBy != null) {
			for (String o : orderBy.split(",")) {
				if (!o.trim().isEmpty()) {
					list.add(o.trim());
				}
			}
		}
		return list;
	}

	/** keepEmpty: a header whose bound entry is empty still gives one row, its entry fields null. */
	private static List<Binding> bindings(String entity, Set<String> bound, QFilter[] filters, boolean keepEmpty) {
		List<Binding> result = new ArrayList<>();
		for (DynamicObject header : new ArrayList<>(table(entity).values())) {
			List<Binding> expanded = new ArrayList<>();
			expanded.add(new Binding(header, new HashMap<>()));
			for (String entry : bound) {
				List<Binding> next = new ArrayList<>();
				DynamicObjectCollection col = (DynamicObjectCollection) header.get(entry);
				for (Binding b : expanded) {
					if (col.isEmpty() && keepEmpty) {
						next.add(b.with(entry, null));
					}
					for (DynamicObject row : col) {
						next.add(b.with(entry, row));
					}
				}
				expanded = next;
			}
			for (Binding b : expanded) {
				if (b.passes(filters)) {
					result.add(b);
				}
			}
		}
		return result;
	}

	private static void sort(List<Binding> rows, String orderBy) {
		List<String> orders = orderFields(orderBy);
		if (orders.isEmpty()) {
			return;
		}
		rows.sort((a, b) -> {
			for (String o : orders) {
				String[] w = o.split("\\s+");
				int c = compare(a.value(w[0]), b.value(w[0]));
				if (c != 0) {
					return w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? -c : c;
				}
			}
			return 0;
		});
	}

	/** The property a path ends at, or null where it can't be told. */
	public static DynamicProperty propAt(DynamicObjectType t, String path) {
		String[] segs = path.split("\\.");
		for (int i = 0; i < segs.length && t != null; i++) {
			DynamicProperty p = t.getProperty(segs[i]);
			if (p == null && segs[i].toLowerCase().endsWith("_id")) {
				return new DynamicProperty(segs[i], Kind.LONG, null);
			}
			if (p == null && t.getProperty("fbasedataid") != null) {
				t = EntityMetadataCache.find(t.getProperty("fbasedataid").getTarget());
				i--;
				continue;
			}
			if (p == null || i == segs.length - 1) {
				return p;
			}
			if (p instanceof EntryProp) {
				t = ((EntryProp) p).getItemType();
			} else if (p.getKind() == Kind.REF) {
				t = EntityMetadataCache.find(p.getTarget());
			} else {
				return p;
			}
		}
		return null;
	}

	private static Object idOf(Object raw) {
		if (raw instanceof DynamicObject) {
			return ((DynamicObject) raw).getPkValue();
		}
		return raw == null ? 0L : raw;
	}

	/** Walks a path from segment i on; a reference at the end gives its id (0 where empty). */
	static Object walk(DynamicObject cur, String[] segs, int i) {
		for (; i < segs.length; i++) {
			String s = segs[i];
			boolean last = i == segs.length - 1;
			DynamicObjectType t = cur.getDataEntityType();
			DynamicProperty p = t.getProperty(s);
			if (p == null) {
				String ls = s.toLowerCase();
				if (ls.endsWith("_id") && t.getProperty(ls.substring(0, ls.length() - 3)) != null) {
					return idOf(cur.peek(ls.substring(0, ls.length() - 3)));
				}
				if (t.getProperty("fbasedataid") != null) {
					DynamicObject target = peekRef(cur, t.getProperty("fbasedataid"));
					if (target == null) {
						return null;
					}
					cur = target;
					i--;
					continue;
				}
				if (t.isOpen()) {
					Object v = cur.peek(s);
					if (last || !(v instanceof DynamicObject)) {
						return last ? v : null;
					}
					cur = (DynamicObject) v;
					continue;
				}
				throw new IllegalArgumentException("实体 " + t.getName() + " 不存在属性 " + s);
			}
			if (p.isRef()) {
				Object id = idOf(cur.peek(s));
				if (last || (i + 2 == segs.length && "id".equalsIgnoreCase(segs[i + 1]))) {
					return id;
				}
				DynamicObject next = peekRef(cur, p);
				if (next == null) {
					return null;
				}
				cur = next;
				continue;
			}
			if (p instanceof EntryProp) {
				return null;
			}
			Object v = cur.get(s);
			if (last || (v instanceof String && i + 2 == segs.length && segs[i + 1].matches("[a-zA-Z]{2}_[a-zA-Z]{2}"))) {
				return v;
			}
			return null;
		}
		return null;
	}

	private static DynamicObject peekRef(DynamicObject cur, DynamicProperty p) {
		Object raw = cur.peek(p.getName());
		if (raw instanceof DynamicObject) {
			return (DynamicObject) raw;
		}
		String entity = p.getKind() == Kind.DYNREF ? cur.typeName(p.getTarget()) : p.getTarget();
		return peek(entity, raw);
	}

	/** A header with one row bound for each selected entry. */
	static final class Binding {
		final DynamicObject header;
		final Map<String, DynamicObject> rows;

		Binding(DynamicObject header, Map<String, DynamicObject> rows) {
			this.header = header;
			this.rows = rows;
		}

		Binding with(String entry, DynamicObject row) {
			Map<String, DynamicObject> m = new HashMap<>(rows);
			m.put(entry, row);
			return new Binding(header, m);
		}

		boolean passes(QFilter[] filters) {
			if (filters != null) {
				for (QFilter f : filters) {
					if (f != null && !f.test(this::leaf)) {
						return false;
					}
				}
			}
			return true;
		}

		/** The values a path has here: one, or one per entry row where its entry is not bound. */
		List<Object> values(String path) {
			String[] segs = path.split("\\.");
			String first = segs[0].toLowerCase();
			if (segs.length > 1 && header.getDataEntityType().isEntry(first)) {
				if (rows.containsKey(first)) {
					DynamicObject row = rows.get(first);
					return Collections.singletonList(row == null ? null : walk(row, segs, 1));
				}
				List<Object> vals = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) header.get(first)) {
					vals.add(walk(row, segs, 1));
				}
				return vals.isEmpty() ? Collections.singletonList(null) : vals;
			}
			if (path.matches("-?\\d+")) {
				return Collections.singletonList(Long.valueOf(path));
			}
			return Collections.singletonList(walk(header, segs, 0));
		}

		Object value(String path) {
			return values(path).get(0);
		}

		boolean leaf(QFilter f) {
			for (Object v : values(f.getProperty())) {
				if (QFilter.compare(v, f.getCP(), f.getValue())) {
					return true;
				}
			}
			return false;
		}
	}

	/** Orders values: nulls first, numbers by value, dates by time, others by text. */
	public static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (isNumeric(a) && isNumeric(b)) {
			return DynamicProperty.toDecimal(a).compareTo(DynamicProperty.toDecimal(b));
		}
		if (a instanceof Date || b instanceof Date) {
			return DynamicProperty.toDate(a).compareTo(DynamicProperty.toDate(b));
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	public static boolean isNumeric(Object v) {
		return v instanceof Number || (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?"));
	}

	/** Every stored object of an entity (copies). */
	public static synchronized List<DynamicObject> all(String entity) {
		List<DynamicObject> list = new ArrayList<>();
		DynamicObjectType t = EntityMetadataCache.findOrOpen(entity);
		for (DynamicObject o : table(entity).values()) {
			list.add(o.copyAs(t));
		}
		return list;
	}

	public static Collection<?> asCollection(Object v) {
		if (v instanceof Collection) {
			return (Collection<?>) v;
		}
		if (v instanceof Object[]) {
			return java.util.Arrays.asList((Object[]) v);
		}
		if (v != null && v.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
				list.add(java.lang.reflect.Array.get(v, i));
			}
			return list;
		}
		return Collections.singletonList(v);
	}
}
