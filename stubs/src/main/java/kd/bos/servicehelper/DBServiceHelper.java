package kd.bos.servicehelper;

import kd.bos.orm.DataStore;

/** Stand-in for the Cosmic platform's id generator. */
public class DBServiceHelper {
	public static long genGlobalLongId() {
		return DataStore.newId();
	}
}
