package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the Cosmic platform's delete service. */
public class DeleteServiceHelper {
	public static void delete(DynamicObjectType type, Object[] pks) {
		for (Object pk : pks) {
			DataStore.delete(type.getName(), pk);
		}
	}

	public static int delete(String entity, QFilter[] filters) {
		int n = 0;
		for (DynamicObject o : DataStore.load(entity, filters, null)) {
			n += DataStore.delete(entity, o.getPkValue()) ? 1 : 0;
		}
		return n;
	}
}
