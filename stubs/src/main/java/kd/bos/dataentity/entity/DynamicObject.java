package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the Cosmic platform's data object: values by property name (without regard to case), typed by
 * its {@link DynamicObjectType}; dotted paths walk references; {@code x_id} is a reference's id; a reference set by
 * id is read back as the stored object.
 */
public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private DynamicObject parent;

	public DynamicObject() {
		this(new DynamicObjectType("dynamicobject", true));
	}

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
			Object d = ((DynamicProperty) p).defaultValue();
			if (d != null) {
				values.put(p.getName().toLowerCase(), d);
			}
		}
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObject getParent() {
		return parent;
	}

	void setParent(DynamicObject parent) {
		this.parent = parent;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public boolean containsProperty(String name) {
		return type.isOpen() ? values.containsKey(name.toLowerCase()) : type.getProperty(name) != null;
	}

	public Object get(String name) {
		String key = name.toLowerCase();
		DynamicProperty p = type.getProperty(key);
		if (p != null) {
			return read(p);
		}
		if (type.isOpen() && values.containsKey(key)) {
			return values.get(key);
		}
		if (key.endsWith("_id")) {
			DynamicProperty ref = type.getProperty(key.substring(0, key.length() - 3));
			if (ref != null && ref.isRef()) {
				return refId(ref);
			}
		}
		int dot = key.indexOf('.');
		if (dot > 0) {
			Object head = get(key.substring(0, dot));
			String rest = name.substring(dot + 1);
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(rest);
			}
			return head instanceof String && rest.matches("[a-zA-Z]{2}_[a-zA-Z]{2}") ? head : null;
		}
		if (type.isOpen()) {
			return null;
		}
		throw new IllegalArgumentException("实体 " + type.getName() + " 不存在属性 " + name);
	}

	private Object read(DynamicProperty p) {
		String key = p.getName().toLowerCase();
		Object v = values.get(key);
		switch (p.getKind()) {
		case REF:
		case DYNREF:
			if (v == null || v instanceof DynamicObject) {
				return v;
			}
			if (v instanceof Long && (Long) v == 0L) {
				return null;
			}
			DynamicObject ref = DataStore.loadRef(refEntity(p), v);
			values.put(key, ref);
			return ref;
		case ENTRY:
		case MREF:
			if (v == null) {
				v = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
				values.put(key, v);
			}
			return v;
		case TEXT:
			return v == null ? "" : v;
		default:
			return v;
		}
	}

	/** The entity a reference points at; a multi-class reference's type field is read on the row, else its header. */
	public String refEntity(DynamicProperty p) {
		if (p.getKind() == Kind.REF) {
			return p.getTarget();
		}
		return (type.getProperty(p.getTarget()) == null && parent != null ? parent : this).getString(p.getTarget());
	}

	private Object refId(DynamicProperty ref) {
		Object v = values.get(ref.getName().toLowerCase());
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		return v == null ? 0L : v;
	}

	/** The value as it is kept (a reference as its id or object), without loading anything. */
	public Object peek(String name) {
		return values.get(name.toLowerCase());
	}

	/** The stored form of a reference: its id. */
	public Object getRefId(String name) {
		return refId(type.getProperty(name));
	}

	public void set(String name, Object value) {
		String key = name.toLowerCase();
		DynamicProperty p = type.getProperty(key);
		if (p == null && key.endsWith("_id")) {
			DynamicProperty ref = type.getProperty(key.substring(0, key.length() - 3));
			if (ref != null && ref.isRef()) {
				values.put(ref.getName().toLowerCase(), DynamicProperty.toRef(value));
				return;
			}
		}
		if (p == null) {
			int dot = key.lastIndexOf('.');
			if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
				((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
				return;
			}
			if (!type.isOpen()) {
				throw new IllegalArgumentException("实体 " + type.getName() + " 不存在属性 " + name);
			}
			values.put(key, value);
			return;
		}
		if (p.getKind() == Kind.ENTRY || p.getKind() == Kind.MREF) {
			DynamicObjectCollection col = (DynamicObjectCollection) read(p);
			if (col != value) {
				col.clear();
				if (value != null) {
					for (Object row : (Iterable<?>) value) {
						col.add((DynamicObject) row);
					}
				}
			}
			return;
		}
		values.put(key, p.convert(value));
	}

	public String getString(String name) {
		Object v = get(name);
		if (v == null) {
			return null;
		}
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}

	public long getLong(String name) {
		Object v = get(name);
		return v == null || "".equals(v) ? 0L : DynamicProperty.toDecimal(v).longValue();
	}

	public int getInt(String name) {
		Object v = get(name);
		return v == null || "".equals(v) ? 0 : DynamicProperty.toDecimal(v).intValue();
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		return v != null && DynamicProperty.toBool(v);
	}

	public BigDecimal getBigDecimal(String name) {
		return DynamicProperty.toDecimal(get(name));
	}

	public Date getDate(String name) {
		Object v = get(name);
		return v == null || "".equals(v) ? null : DynamicProperty.toDate(v);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	/** A deep copy: entries copied, references kept as their ids. */
	public DynamicObject copy() {
		return copyAs(type);
	}

	/** A deep copy typed by another type (a shared store read under another entity's name). */
	public DynamicObject copyAs(DynamicObjectType target) {
		DynamicObject c = new DynamicObject(target);
		for (Map.Entry<String, Object> e : values.entrySet()) {
			DynamicProperty tp = target.getProperty(e.getKey());
			if (tp == null && !target.isOpen()) {
				continue;
			}
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection src = (DynamicObjectCollection) v;
				DynamicObjectCollection col = (DynamicObjectCollection) c.get(e.getKey());
				for (DynamicObject row : src) {
					col.add(row.copyAs(col.getDynamicObjectType()));
				}
			} else if (v instanceof DynamicObject && tp != null && tp.isRef()) {
				c.values.put(e.getKey(), ((DynamicObject) v).getPkValue());
			} else {
				c.values.put(e.getKey(), v);
			}
		}
		return c;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
