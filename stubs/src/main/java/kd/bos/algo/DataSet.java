package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

/** Stand-in for the Cosmic platform's data set: rows in memory, with copy, group-by sums and ordering. */
public class DataSet implements Iterable<Row>, AutoCloseable {
	private final List<Row> rows;

	public DataSet(List<Row> rows) {
		this.rows = rows;
	}

	/** A data set over query rows. */
	public static DataSet of(List<DynamicObject> objects) {
		List<Row> rows = new ArrayList<>();
		for (DynamicObject o : objects) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
				m.put(p.getName().toLowerCase(), o.get(p.getName()));
			}
			rows.add(new Row(m));
		}
		return new DataSet(rows);
	}

	/**
	 * These rows can be iterated any number of times, whereas a platform data set is used up by a
	 * single pass.
	 */
	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public DataSet copy() {
		return new DataSet(new ArrayList<>(rows));
	}

	public GroupbyDataSet groupBy(String[] fields) {
		return new GroupbyDataSet(fields);
	}

	public DataSet orderBy(String[] orders) {
		List<Row> sorted = new ArrayList<>(rows);
		sorted.sort((a, b) -> {
			for (String o : orders) {
				String[] w = o.trim().split("\\s+");
				int c = DataStore.compare(a.get(w[0]), b.get(w[0]));
				if (c != 0) {
					return w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? -c : c;
				}
			}
			return 0;
		});
		return new DataSet(sorted);
	}

	/**
	 * The platform's close frees the resources a data set holds, but this stub has none to free,
	 * so the method does nothing.
	 */
	@Override
	public void close() {
	}

	/** Rows grouped by fields, with the sums asked for. */
	public class GroupbyDataSet {
		private final String[] keys;
		private final List<String> sums = new ArrayList<>();

		GroupbyDataSet(String[] keys) {
			this.keys = keys;
		}

		public GroupbyDataSet sum(String field) {
			sums.add(field.toLowerCase());
			return this;
		}

		public DataSet finish() {
			Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
			for (Row r : rows) {
				List<Object> k = new ArrayList<>();
				for (String key : keys) {
					k.add(r.get(key));
				}
				Map<String, Object> g = groups.get(k);
				if (g == null) {
					g = new LinkedHashMap<>();
					for (String key : keys) {
						g.put(key.toLowerCase(), r.get(key));
					}
					for (String s : sums) {
						g.put(s, BigDecimal.ZERO);
					}
					groups.put(k, g);
				}
				for (String s : sums) {
					g.put(s, ((BigDecimal) g.get(s)).add(DynamicProperty.toDecimal(r.get(s))));
				}
			}
			List<Row> out = new ArrayList<>();
			for (Map<String, Object> g : groups.values()) {
				out.add(new Row(g));
			}
			return new DataSet(out);
		}
	}
}
