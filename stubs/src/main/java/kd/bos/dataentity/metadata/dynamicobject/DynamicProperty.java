package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the Cosmic platform's simple and reference properties: a named, typed field of an entity,
 * as read from the metadata files in src/main/resources/metadata.
 */
public class DynamicProperty implements IDataEntityProperty {
	/** text, int, long, decimal, bool, date, ref (basedata), mref (multi-basedata), entry, dynref (multi-class reference), object (untyped). */
	public enum Kind { TEXT, INT, LONG, DECIMAL, BOOL, DATE, REF, MREF, ENTRY, DYNREF, OBJECT }

	private final String name;
	private final Kind kind;
	private final String target;

	/** target: the referenced entity (ref, mref) or the field that holds the referenced entity's name (dynref). */
	public DynamicProperty(String name, Kind kind, String target) {
		this.name = name;
		this.kind = kind;
		this.target = target;
	}

	@Override
	public String getName() {
		return name;
	}

	public Kind getKind() {
		return kind;
	}

	public String getTarget() {
		return target;
	}

	public boolean isRef() {
		return kind == Kind.REF || kind == Kind.DYNREF;
	}

	/** The value a new object holds. */
	public Object defaultValue() {
		switch (kind) {
		case TEXT:
			return "";
		case DECIMAL:
			return BigDecimal.ZERO;
		case BOOL:
			return Boolean.FALSE;
		case INT:
			return 0;
		case LONG:
			return 0L;
		default:
			return null;
		}
	}

	/** Normalizes an assigned value to this property's type. */
	public Object convert(Object v) {
		if (v == null) {
			return null;
		}
		switch (kind) {
		case TEXT:
			return v instanceof Number && !(v instanceof BigDecimal) ? String.valueOf(v)
					: v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v instanceof Date ? v : v.toString();
		case DECIMAL:
			return toDecimal(v);
		case INT:
			return toDecimal(v).intValue();
		case LONG:
			return toDecimal(v).longValue();
		case BOOL:
			return toBool(v);
		case DATE:
			return toDate(v);
		case REF:
		case DYNREF:
			return toRef(v);
		default:
			return v;
		}
	}

	public static BigDecimal toDecimal(Object v) {
		if (v == null) {
			return BigDecimal.ZERO;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (v instanceof DynamicObject) {
			return toDecimal(((DynamicObject) v).getPkValue());
		}
		String s = v.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	public static boolean toBool(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		String s = String.valueOf(v).trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	public static Date toDate(Object v) {
		if (v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + s, e);
		}
	}

	/** A reference is kept as the referenced object or as its id (a Long where the id is numeric). */
	public static Object toRef(Object v) {
		if (v == null || v instanceof DynamicObject || v instanceof Long) {
			return v;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		return s.matches("-?\\d{1,18}") ? (Object) Long.valueOf(s) : s;
	}

	@Override
	public String toString() {
		return name + ":" + kind;
	}
}
