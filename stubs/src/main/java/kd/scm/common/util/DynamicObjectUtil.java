package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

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

	public static String getSelectfields(String entity, boolean flag) {
		throw new UnsupportedOperationException("DynamicObjectUtil.getSelectfields");
	}

	public static String getEntrySelectfields(String prefix, String entity, String entry, boolean flag) {
		throw new UnsupportedOperationException("DynamicObjectUtil.getEntrySelectfields");
	}
}
