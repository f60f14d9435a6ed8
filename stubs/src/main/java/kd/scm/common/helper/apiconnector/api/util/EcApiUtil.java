package kd.scm.common.helper.apiconnector.api.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.apiconnector.api.mall.SnApi;
import kd.scm.common.helper.apiconnector.api.mall.XyApi;

/** Stand-in for the SCM common library's platform API helpers. */
public class EcApiUtil {
	/** The data of a platform's answer; a refusal is thrown with the platform's message. */
	public static Object parseResful(Object answer) {
		Map<?, ?> map = (Map<?, ?>) answer;
		if (!Boolean.TRUE.equals(map.get("success"))) {
			throw new KDBizException(String.valueOf(map.get("resultMessage")));
		}
		return map.get("result");
	}

	public static Map<String, Object> getSnOrderDetail(String orderId) {
		return SnApi.orderDetail(orderId);
	}

	public static Map<String, Object> getXyOrderDetail(String orderId) {
		return XyApi.orderDetail(orderId);
	}

	public static Map<String, Object> getXyOrderPackage(String packageId) {
		return XyApi.orderPackage(packageId);
	}

	/** The id of the goods-class standard ({@code mdr_goodsstandard}) kept for a platform's source, or 0. */
	public static Object getStandard(String source) {
		DynamicObject standard = QueryServiceHelper.queryOne("mdr_goodsstandard", "id",
				new QFilter[] { new QFilter("platform", "=", source) });
		return standard == null ? 0L : standard.getLong("id");
	}
}
