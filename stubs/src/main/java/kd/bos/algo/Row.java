package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the Cosmic platform's data set row: values by field name. */
public class Row {
	final Map<String, Object> values;

	Row(Map<String, Object> values) {
		this.values = values;
	}

	public Object get(String field) {
		return values.get(field.toLowerCase());
	}

	public String getString(String field) {
		Object v = get(field);
		return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}

	public BigDecimal getBigDecimal(String field) {
		Object v = get(field);
		return v == null ? null : DynamicProperty.toDecimal(v);
	}

	public Long getLong(String field) {
		Object v = get(field);
		return v == null || "".equals(v) ? null : DynamicProperty.toDecimal(v).longValue();
	}

	public Integer getInteger(String field) {
		Object v = get(field);
		return v == null || "".equals(v) ? null : DynamicProperty.toDecimal(v).intValue();
	}

	public Boolean getBoolean(String field) {
		Object v = get(field);
		return v == null ? null : DynamicProperty.toBool(v);
	}

	public Date getDate(String field) {
		Object v = get(field);
		return v == null ? null : DynamicProperty.toDate(v);
	}
}
