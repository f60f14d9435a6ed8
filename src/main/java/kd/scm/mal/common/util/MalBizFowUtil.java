/*
 * Collects helpers for pushing and operating on mall bills: an operate option that sets ishasright
 * to "true", supplier and business-partner lookups, filling of settlement suppliers from the order
 * supplier, and save or other operations run through OperationServiceHelper. Both operation
 * helpers route their result through check. When throwing is requested and the result is not
 * successful, check joins every error or validation message into one KDBizException.
 */
package kd.scm.mal.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 商城业务流程工具类
 */
public class MalBizFowUtil {

	/**
	 * 商城订单操作的默认操作参数：跳过权限校验
	 *
	 * @return 操作参数
	 */
	public static OperateOption createDefaultOpiton() {
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));
		return option;
	}

	/**
	 * 目标单据的供应商
	 *
	 * @param targetData 目标单据
	 * @return 供应商ID集合
	 */
	public static Set<Long> getSupplierIdSet(List<DynamicObject> targetData) {
		Set<Long> supplierIds = new HashSet<>(16);
		for (DynamicObject data : targetData) {
			long supplierId = data.getLong("supplier.id");
			// A bill without a supplier reads 0 here and is skipped; the set drops duplicates, so
			// two bills of one supplier add a single id.
			if (supplierId != 0L) {
				supplierIds.add(supplierId);
			}
		}
		return supplierIds;
	}

	/**
	 * 供应商对应的商务伙伴
	 *
	 * @param supplierIds 供应商ID集合
	 * @return 供应商ID -> 商务伙伴ID
	 */
	public static Map<Long, Object> getBizPartner(Set<Long> supplierIds) {
		Map<Long, Object> bizPartnerMap = new HashMap<>(16);
		QFilter filter = new QFilter("id", "in", supplierIds);
		for (DynamicObject row : QueryServiceHelper.query("bd_supplier", "id,bizpartner", filter.toArray())) {
			// A supplier without a business partner is left out of the map, so looking it up
			// returns null.
			if (row.getLong("bizpartner") != 0L) {
				bizPartnerMap.put(row.getLong("id"), row.get("bizpartner"));
			}
		}
		return bizPartnerMap;
	}

	/**
	 * 集中结算：供货、开票、收款供应商为空时取订货供应商
	 *
	 * @param bill 目标单据
	 */
	public static void setCenterBalance(DynamicObject bill) {
		for (String field : new String[] { "providersupplier", "invoicesupplier", "receivesupplier" }) {
			// Fills only null fields; a field already set keeps its own supplier.
			if (bill.get(field) == null) {
				bill.set(field, bill.get("supplier"));
			}
		}
	}

	/**
	 * 执行保存操作，保存失败时抛出操作的错误信息
	 *
	 * @param entity 实体标识
	 * @param bills 单据
	 * @param option 操作参数
	 * @return 操作结果
	 */
	public static OperationResult doSaveOperation(String entity, List<DynamicObject> bills, OperateOption option) {
		OperationResult result = OperationServiceHelper.executeOperate("save", entity,
				bills.toArray(new DynamicObject[0]), option);
		// Save always throws when the result is not successful, unlike doOperation.
		return check(result, "save", true);
	}

	/**
	 * 执行单据操作
	 *
	 * @param entity 实体标识
	 * @param opKey 操作标识
	 * @param pks 单据主键
	 * @param option 操作参数
	 * @param isThrow 操作失败时是否抛出异常
	 * @param isWhole 是否要求全部成功：是则任一单据失败即抛出，否则全部失败才抛出
	 * @return 操作结果
	 */
	public static OperationResult doOperation(String entity, String opKey, Object[] pks, OperateOption option,
			boolean isThrow, boolean isWhole) {
		OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, pks, option);
		// Example: with isThrow true, isWhole false and two pks of which one succeeds, the success
		// ids are non-empty and nothing is thrown. If none succeed, or if isWhole is true and the
		// result is not successful, check throws.
		boolean failed = isWhole || result.getSuccessPkIds().isEmpty();
		return check(result, opKey, isThrow && failed);
	}

	private static OperationResult check(OperationResult result, String opKey, boolean isThrow) {
		if (isThrow && !result.isSuccess()) {
			StringBuilder msg = new StringBuilder();
			for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
				msg.append(info.getMessage()).append(' ');
			}
			throw new KDBizException(ResManager.loadKDString("操作“{0}”失败：{1}", "MalBizFowUtil_0", "scm-mal-common",
					opKey, msg.toString().trim()));
		}
		return result;
	}
}
