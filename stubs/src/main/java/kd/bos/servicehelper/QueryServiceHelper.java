package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the Cosmic platform's query service, over the in-memory store. */
public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		return DataStore.query(entity, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
		return DataStore.query(entity, selectFields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
			int top) {
		return DataStore.query(entity, selectFields, filters, orderBy, top);
	}

	public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = DataStore.query(entity, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !DataStore.load(entity, filters, null).isEmpty();
	}

	public static boolean exists(String entity, Object pk) {
		return DataStore.exists(entity, pk);
	}

	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
			String orderBy) {
		return DataSet.of(DataStore.query(entity, selectFields, filters, orderBy, -1));
	}
}
