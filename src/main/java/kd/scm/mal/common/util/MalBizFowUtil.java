package kd.scm.mal.common.util;

import kd.bos.dataentity.OperateOption;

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
}
