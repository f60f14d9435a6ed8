package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Stand-in for the Cosmic platform's save service: plain saves, and the "save" operation that numbers bills and,
 * as the platform's bill-number check does, refuses (without saving) a bill whose number another bill already has.
 */
public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] objs) {
		for (DynamicObject o : objs) {
			DataStore.save(o);
		}
		return objs;
	}

	public static Object[] save(DynamicObjectType type, Object[] objs) {
		for (Object o : objs) {
			DataStore.save((DynamicObject) o);
		}
		return objs;
	}

	public static void update(DynamicObject[] objs) {
		save(objs);
	}

	public static void update(DynamicObjectType type, Object[] objs) {
		save(type, objs);
	}

	public static OperationResult saveOperate(String operationKey, String entity, DynamicObject[] objs,
			OperateOption option) {
		OperationResult result = new OperationResult();
		for (DynamicObject o : objs) {
			if (o.containsProperty("billno") && o.getString("billno").trim().isEmpty()) {
				o.set("billno", CodeRuleServiceHelper.getNumber(entity, o, null));
			}
			if (o.containsProperty("billstatus") && o.getString("billstatus").trim().isEmpty()) {
				o.set("billstatus", "A");
			}
			if (o.containsProperty("billno") && billNoTaken(entity, o)) {
				result.addError("单据编号" + o.getString("billno") + "已存在");
				continue;
			}
			DataStore.save(o);
			result.getSuccessPkIds().add(o.getPkValue());
		}
		return result;
	}

	private static boolean billNoTaken(String entity, DynamicObject o) {
		for (DynamicObject other : DataStore.load(entity, new QFilter[] { new QFilter("billno", "=", o.getString("billno")) }, null)) {
			if (!other.getPkValue().equals(o.getPkValue())) {
				return true;
			}
		}
		return false;
	}

	public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
		return saveOperate("save", entity, objs, option);
	}
}
