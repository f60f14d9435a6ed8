package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/** Stand-in for the SCM common library's field lists, read from an entity type's metadata. */
public class DynamicObjectUtil {
	/** The names of an entry's fields (id and seq included), in a list the caller may change. */
	public static List<String> getEntryentityProperties(DynamicObjectType entryType) {
		List<String> names = new ArrayList<>();
		for (IDataEntityProperty p : entryType.getProperties()) {
			names.add(p.getName());
		}
		return names;
	}

	/** The entity's header fields (entries left out), comma-separated; the flag (callers pass false) changes nothing here. */
	public static String getSelectfields(String entity, boolean flag) {
		List<String> names = new ArrayList<>();
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
		for (IDataEntityProperty p : type.getProperties()) {
			if (!type.isEntry(p.getName())) {
				names.add(p.getName());
			}
		}
		return String.join(",", names);
	}

	/** The entry's fields as prefix + entry + "." + field, comma-separated. */
	public static String getEntrySelectfields(String prefix, String entity, String entry, boolean flag) {
		List<String> names = new ArrayList<>();
		EntryProp p = (EntryProp) EntityMetadataCache.getDataEntityType(entity).getProperty(entry);
		for (String name : getEntryentityProperties(p.getItemType())) {
			names.add(prefix + entry + "." + name);
		}
		return String.join(",", names);
	}
}
