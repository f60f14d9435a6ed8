package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the Cosmic platform's operation service. submit, unsubmit, audit, unaudit and delete work on
 * {@code billstatus} (A saved, B submitted, C audited) and refuse an object whose status does not allow them;
 * an operation that another app defines is recorded in {@link #EXECUTED} and succeeds.
 */
public class OperationServiceHelper {
	/** Each operation run, as "operation entity pk". */
	public static final List<String> EXECUTED = new ArrayList<>();
	/** "entity operation" pairs that a test makes the host refuse. */
	public static final Set<String> REFUSED = new HashSet<>();

	public static OperationResult executeOperate(String operationKey, String entity, Object[] pks,
			OperateOption option) {
		OperationResult result = new OperationResult();
		for (Object pk : pks) {
			EXECUTED.add(operationKey + " " + entity + " " + pk);
			DynamicObject o = DataStore.load(entity, pk);
			String err = o == null ? "数据不存在：" + pk : run(operationKey, entity, o);
			if (err == null) {
				result.getSuccessPkIds().add(o.getPkValue());
			} else {
				result.addError(err);
			}
		}
		return result;
	}

	public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs,
			OperateOption option) {
		if ("save".equals(operationKey)) {
			return SaveServiceHelper.saveOperate(operationKey, entity, objs, option);
		}
		Object[] pks = new Object[objs.length];
		for (int i = 0; i < objs.length; i++) {
			pks[i] = objs[i].getPkValue();
		}
		return executeOperate(operationKey, entity, pks, option);
	}

	private static String run(String op, String entity, DynamicObject o) {
		if (REFUSED.contains(entity + " " + op)) {
			return op + " 被拒绝：" + o.getPkValue();
		}
		String status = o.containsProperty("billstatus") ? o.getString("billstatus") : null;
		String to;
		switch (op) {
		case "submit":
			to = move(status, "A", "B");
			break;
		case "unsubmit":
			to = move(status, "B", "A");
			break;
		case "audit":
			to = move(status, "B", "C");
			break;
		case "unaudit":
			to = move(status, "C", "B");
			break;
		case "delete":
			if (status != null && !"A".equals(status) && !status.trim().isEmpty()) {
				return "单据状态为" + status + "，不能删除：" + o.getPkValue();
			}
			DataStore.delete(entity, o.getPkValue());
			return null;
		default:
			return null;
		}
		if (to == null) {
			return "单据状态为" + status + "，不能" + op + "：" + o.getPkValue();
		}
		if (status != null) {
			o.set("billstatus", to);
			DataStore.save(o);
		}
		return null;
	}

	private static String move(String status, String from, String to) {
		return status == null || from.equals(status) || ("A".equals(from) && status.trim().isEmpty()) ? to : null;
	}
}
