package kd.bos.fulltext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.orm.DataStore;

/**
 * Stand-in for the Cosmic platform's full-text filter: a field, a comparison and a value, with and/or filters
 * chained onto it (they change the filter they are called on and are applied left to right). Its expression is
 * the filter itself, evaluated on each indexed document: EQ and IN by equal text (numbers by value), GT and LT by
 * number, LIKE where the field holds the text, MATCH where it holds each word of it (both without regard to case).
 */
public class FTFilter {
	private final String field;
	private final FTCompare compare;
	private final FTValue value;
	private final List<Object[]> nests = new ArrayList<>();

	public FTFilter(String field, FTCompare compare, FTValue value) {
		this.field = field;
		this.compare = compare;
		this.value = value;
	}

	public FTFilter and(FTFilter f) {
		if (f != null) {
			nests.add(new Object[] { Boolean.TRUE, f });
		}
		return this;
	}

	public FTFilter or(FTFilter f) {
		if (f != null) {
			nests.add(new Object[] { Boolean.FALSE, f });
		}
		return this;
	}

	public FTFilter toExp() {
		return this;
	}

	/** Whether a document (values by index field) passes. */
	public boolean test(Map<String, Object> doc) {
		boolean r = leaf(doc.get(field));
		for (Object[] n : nests) {
			r = (Boolean) n[0] ? r && ((FTFilter) n[1]).test(doc) : r || ((FTFilter) n[1]).test(doc);
		}
		return r;
	}

	private boolean leaf(Object v) {
		String s = v == null ? "" : v.toString().toLowerCase(Locale.ROOT);
		String t = value.toString().toLowerCase(Locale.ROOT);
		switch (compare) {
		case EQ:
			return eq(s, value.value);
		case IN:
			for (Object e : DataStore.asCollection(value.value)) {
				if (eq(s, e)) {
					return true;
				}
			}
			return false;
		case GT:
		case LT:
			if (!DataStore.isNumeric(s)) {
				return false;
			}
			int c = new BigDecimal(s).compareTo(new BigDecimal(t));
			return compare == FTCompare.GT ? c > 0 : c < 0;
		case LIKE:
			return s.contains(t);
		default:
			for (String word : t.trim().split("\\s+")) {
				if (!s.contains(word)) {
					return false;
				}
			}
			return true;
		}
	}

	private static boolean eq(String s, Object e) {
		String t = String.valueOf(e).toLowerCase(Locale.ROOT);
		return DataStore.isNumeric(s) && DataStore.isNumeric(t) ? new BigDecimal(s).compareTo(new BigDecimal(t)) == 0
				: s.equals(t);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(").append(field).append(' ').append(compare).append(' ').append(value);
		for (Object[] n : nests) {
			sb.append((Boolean) n[0] ? " AND " : " OR ").append(n[1]);
		}
		return sb.append(')').toString();
	}
}
