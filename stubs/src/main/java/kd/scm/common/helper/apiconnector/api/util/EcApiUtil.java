package kd.scm.common.helper.apiconnector.api.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the SCM common library's e-commerce API helper. */
public class EcApiUtil {
	/** The id of the goods-class standard ({@code mdr_goodsstandard}) kept for a platform's source, or 0. */
	public static Object getStandard(String source) {
		DynamicObject standard = QueryServiceHelper.queryOne("mdr_goodsstandard", "id",
				new QFilter[] { new QFilter("platform", "=", source) });
		return standard == null ? 0L : standard.getLong("id");
	}
}
