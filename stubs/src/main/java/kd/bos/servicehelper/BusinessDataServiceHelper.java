package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the Cosmic platform's business data service: new objects, and whole stored objects loaded as copies. */
public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}

	public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
		return load(entity, selectFields, filters, null);
	}

	public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
		// selectFields is ignored in this stub, so whole objects come back; the platform loads
		// only the listed fields.
		return DataStore.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
		return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
		List<DynamicObject> list = DataStore.load(entity, filters, null);
		return list.isEmpty() ? null : list.get(0);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return DataStore.load(entity, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
		// selectFields is ignored here too: the whole stored object is returned, not just the
		// listed fields.
		return DataStore.load(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return DataStore.load(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
		return loadSingle(entity, selectFields, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
		return loadFromCache(entity, selectFields, filters, null);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters,
			String orderBy) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject o : DataStore.load(entity, filters, orderBy)) {
			map.put(o.getPkValue(), o);
		}
		return map;
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (Object pk : pks) {
			DynamicObject o = DataStore.load(entity, pk);
			if (o != null) {
				map.put(o.getPkValue(), o);
			}
		}
		return map;
	}
}
