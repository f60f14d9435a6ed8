package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the Cosmic platform's query filter: a property path, an operator and a value, with and/or
 * filters chained onto it (they change the filter they are called on, and are applied left to right).
 */
public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public QFilter and(QFilter f) {
		if (f != null) {
			nests.add(new Object[] { Boolean.TRUE, f });
		}
		return this;
	}

	public QFilter or(QFilter f) {
		if (f != null) {
			nests.add(new Object[] { Boolean.FALSE, f });
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** Evaluates the filter, each leaf by the test given. */
	public boolean test(Predicate<QFilter> leaf) {
		boolean r = leaf.test(this);
		for (Object[] n : nests) {
			boolean and = (Boolean) n[0];
			QFilter f = (QFilter) n[1];
			r = and ? r && f.test(leaf) : r || f.test(leaf);
		}
		return r;
	}

	/** Whether a value passes an operator with the filter's value. */
	public static boolean compare(Object v, String cp, Object expected) {
		switch (cp) {
		case "=":
			return eq(v, expected);
		case "!=":
		case "<>":
			return !eq(v, expected);
		case "in":
			return in(v, expected);
		case "not in":
			return !in(v, expected);
		case ">":
			return v != null && DataStore.compare(v, expected) > 0;
		case ">=":
			return v != null && DataStore.compare(v, expected) >= 0;
		case "<":
			return v != null && DataStore.compare(v, expected) < 0;
		case "<=":
			return v != null && DataStore.compare(v, expected) <= 0;
		case "like":
		case "ftlike":
			return v != null && like(v.toString(), String.valueOf(expected));
		case "not like":
			return v == null || !like(v.toString(), String.valueOf(expected));
		case "is null":
			return isBlank(v);
		case "is not null":
			return !isBlank(v);
		default:
			throw new IllegalArgumentException("unsupported operator " + cp);
		}
	}

	private static boolean isBlank(Object v) {
		return v == null || "".equals(v.toString().trim()) || (v instanceof Number && ((Number) v).doubleValue() == 0);
	}

	private static boolean in(Object v, Object expected) {
		for (Object e : DataStore.asCollection(expected)) {
			if (e instanceof Collection || e instanceof Object[]) {
				if (in(v, e)) {
					return true;
				}
			} else if (eq(v, e)) {
				return true;
			}
		}
		return false;
	}

	private static boolean like(String v, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		// With no % or _ in the pattern, this stub matches it anywhere inside the value; SQL LIKE,
		// unlike this, needs the whole value to equal such a pattern.
		return pattern.contains("%") || pattern.contains("_") ? v.matches("(?s)" + re) : v.contains(pattern);
	}

	/** Equality across the forms a value takes: numbers by value, booleans against 1/0, objects by id. */
	public static boolean eq(Object a, Object b) {
		if (a instanceof DynamicObject) {
			a = ((DynamicObject) a).getPkValue();
		}
		if (b instanceof DynamicObject) {
			b = ((DynamicObject) b).getPkValue();
		}
		if (a == null || b == null) {
			return a == b || "".equals(a) || "".equals(b);
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return DynamicProperty.toBool(a) == DynamicProperty.toBool(b);
		}
		if (DataStore.isNumeric(a) && DataStore.isNumeric(b)) {
			return DynamicProperty.toDecimal(a).compareTo(DynamicProperty.toDecimal(b)) == 0;
		}
		if (a instanceof java.util.Date || b instanceof java.util.Date) {
			return DataStore.compare(a, b) == 0;
		}
		return String.valueOf(a).equals(String.valueOf(b));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
		for (Object[] n : nests) {
			sb.append((Boolean) n[0] ? " AND " : " OR ").append(n[1]);
		}
		return sb.append(')').toString();
	}
}
