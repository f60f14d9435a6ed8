package kd.scm.common.store;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in for the SCM common library's traced save: saves the objects and keeps a snapshot of each in {@link #TRACE}. */
public class SRMStoreDataTraceHelper {
	/** Snapshots of the objects saved, in order. */
	public static final List<DynamicObject> TRACE = new ArrayList<>();

	public static void saveStoreData(DynamicObject[] objs) {
		SaveServiceHelper.save(objs);
		for (DynamicObject o : objs) {
			TRACE.add(o.copy());
		}
	}
}
