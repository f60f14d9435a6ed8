package kd.scm.mal.common.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城订单异步下推服务：平台的下推任务依次调用 assemblePushBillData（取源单数据）、
 * 转换生成目标单后 handleAfterPushBillData、再 doTargetBizOperation
 */
public interface AsyncPushBillService {

	/**
	 * 按主键查询源单据的数据行（每个分录一行）
	 *
	 * @param billPk 源单主键
	 * @param srcEntityKey 源单实体标识
	 * @return 源单数据行
	 */
	default DynamicObjectCollection assemblePushBillData(String billPk, String srcEntityKey) {
		// billPk must be numeric text. Long.valueOf throws NumberFormatException on anything else,
		// including null.
		QFilter filter = new QFilter("id", "=", Long.valueOf(billPk));
		return QueryServiceHelper.query(srcEntityKey, getSelectFields(), new QFilter[] { filter });
	}

	/**
	 * 查询源单据的字段
	 *
	 * @return 字段列表
	 */
	default String getSelectFields() {
		// Selecting an entry field gives one row per entry, each repeating the header id and
		// billno.
		return "id,billno,entryentity.id entryid";
	}

	/**
	 * 下推生成目标单据后，补充目标单据数据
	 *
	 * @param targetData 目标单据
	 */
	void handleAfterPushBillData(List<DynamicObject> targetData);

	/**
	 * 目标单据的业务操作（保存、提交、审核等）
	 *
	 * @param entity 目标单据实体标识
	 * @param targetData 目标单据
	 * @param srcCreatorId 源单创建人
	 */
	void doTargetBizOperation(String entity, List<DynamicObject> targetData, Long srcCreatorId);

	/**
	 * 目标单据保存后的处理
	 *
	 * @param opResult 保存结果
	 * @param entity 目标单据实体标识
	 * @param srcCreatorId 源单创建人
	 */
	void handleAfterSaveTargetData(OperationResult opResult, String entity, Long srcCreatorId);
}
