package kd.scm.common.helper.apiconnector.api.mall;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/** Stand-in for XFS's order APIs, answered by XFS's in-memory mall ({@link EcMall}). */
public class XfsApi {
	/** Places a pre-order of the rows {skuNo, buyNum, ...}; answers its number and freight. */
	@SuppressWarnings("unchecked")
	public static Object ORDER_submitPreOrder(Map<String, Object> params) {
		Map<String, Integer> nums = new LinkedHashMap<>();
		for (Map<String, Object> row : (List<Map<String, Object>>) params.get("sku")) {
			nums.put(row.get("skuNo").toString(), Integer.valueOf(row.get("buyNum").toString()));
		}
		EcMall.Order order = EcMall.of(EcPlatformEnum.ECPLATFORM_XFS.getVal()).submit((String) params.get("thirdOrder"), nums);
		Map<String, Object> res = new HashMap<>();
		res.put("orderNo", order.id);
		res.put("freight", order.freight);
		return res;
	}
}
