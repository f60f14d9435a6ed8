package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in for the Cosmic platform's metadata cache. Entity types are read from the classpath file
 * {@code metadata/<entity>.txt}: one field a line, {@code name type [target]}, where type is text, int, long,
 * decimal, bool, date, ref &lt;entity&gt;, mref &lt;entity&gt;, dynref &lt;type field&gt; or entry; the indented
 * lines under an entry are its fields. {@code store <entity>} keeps the objects in another entity's store.
 * Every entity has {@code id}; every entry row {@code id} and {@code seq}.
 */
public class EntityMetadataCache {
	private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

	/** The entity's type; an entity without metadata is refused. */
	public static DynamicObjectType getDataEntityType(String name) {
		DynamicObjectType t = find(name);
		if (t == null) {
			throw new IllegalArgumentException("实体 " + name + " 没有元数据 (metadata/" + name + ".txt)");
		}
		return t;
	}

	/** The entity's type, or null where it has no metadata. */
	public static DynamicObjectType find(String name) {
		if (name == null) {
			return null;
		}
		String key = name.toLowerCase();
		DynamicObjectType t = TYPES.get(key);
		if (t == null) {
			t = read(key);
			if (t != null) {
				TYPES.put(key, t);
			}
		}
		return t;
	}

	/** The entity's type, or an open type that takes any field where it has no metadata. */
	public static DynamicObjectType findOrOpen(String name) {
		DynamicObjectType t = find(name);
		return t != null ? t : new DynamicObjectType(name, true);
	}

	private static DynamicObjectType read(String name) {
		InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".txt");
		if (in == null) {
			return null;
		}
		DynamicObjectType type = new DynamicObjectType(name);
		type.addProperty(new DynamicProperty("id", Kind.LONG, null));
		DynamicObjectType entry = null;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("#")) {
					continue;
				}
				String[] w = trimmed.split("\\s+");
				boolean indented = Character.isWhitespace(line.charAt(0));
				if (!indented) {
					entry = null;
				}
				if ("store".equals(w[0]) && !indented) {
					type.setStoreName(w[1].toLowerCase());
					for (kd.bos.dataentity.metadata.IDataEntityProperty p : getDataEntityType(w[1]).getProperties()) {
						type.addProperty((DynamicProperty) p);
					}
					continue;
				}
				Kind kind = Kind.valueOf(w[1].toUpperCase());
				String target = w.length > 2 ? w[2] : null;
				DynamicObjectType owner = indented && entry != null ? entry : type;
				if (kind == Kind.ENTRY || kind == Kind.MREF) {
					DynamicObjectType item = new DynamicObjectType(kind == Kind.ENTRY ? w[0] : name + "." + w[0]);
					item.addProperty(new DynamicProperty("id", Kind.LONG, null));
					item.addProperty(new DynamicProperty("seq", Kind.INT, null));
					if (kind == Kind.MREF) {
						item.addProperty(new DynamicProperty("fbasedataid", Kind.REF, target));
					}
					owner.addProperty(new EntryProp(w[0], kind, target, item));
					entry = kind == Kind.ENTRY ? item : entry;
				} else {
					owner.addProperty(new DynamicProperty(w[0], kind, target));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return type;
	}
}
