/*
 * Builds a filter that limits a bill query to the orgs granted to a user in perm_userorg.
 */
package kd.scm.mal.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城权限工具类
 */
public class MalAuthorityUtils {

	/**
	 * 商城订单查看权限：只能查看用户有权查看的组织（perm_userorg，商城单据共用）的单据
	 *
	 * @param userId
	 *            用户
	 * @param orgField
	 *            单据的组织字段
	 * @param entity
	 *            单据
	 * @return 组织过滤条件
	 */
	public static QFilter getMalOrderViewAuthorityFilter(String userId, String orgField, String entity) {
		List<Long> orgIds = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org",
				new QFilter[] { new QFilter("user", QCP.equals, Long.valueOf(userId)) })) {
			orgIds.add(row.getLong("org"));
		}
		// Example: perm_userorg rows for orgs 1 and 2 give the filter orgField in (1, 2).
		return new QFilter(orgField, QCP.in, orgIds);
	}
}
