package kd.scm.common.helper.apiconnector.api.mall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/** Stand-in for Chenguang's order APIs, answered by Chenguang's in-memory mall ({@link EcMall}). */
public class CgApi {
	/** Places an order of the rows {sku, num}; answers its number, its unit prices (tax rate as a fraction) and totals. */
	@SuppressWarnings("unchecked")
	public static Object ORDER_order(Map<String, Object> params) {
		Map<String, Integer> nums = new LinkedHashMap<>();
		for (Map<String, Object> row : (List<Map<String, Object>>) params.get("sku")) {
			nums.put(row.get("sku").toString(), Integer.valueOf(row.get("num").toString()));
		}
		EcMall.Order order = EcMall.of(EcPlatformEnum.ECPLATFORM_CG.getVal()).submit((String) params.get("thirdOrder"), nums);
		List<Map<String, Object>> skus = new ArrayList<>();
		for (EcMall.Line l : order.lines) {
			Map<String, Object> m = new HashMap<>();
			m.put("sku", l.sku.id);
			m.put("price", l.sku.taxPrice);
			m.put("tax_rate", l.sku.taxRate.divide(new BigDecimal(100)));
			m.put("naked_price", l.sku.nakedPrice());
			m.put("tax_price", l.sku.tax());
			skus.add(m);
		}
		Map<String, Object> res = new HashMap<>();
		res.put("yggc_order", order.id);
		res.put("skus", skus);
		res.put("order_naked_price", order.nakedAmount());
		res.put("order_taxprice_total", order.tax());
		res.put("freight", order.freight);
		res.put("order_price", order.total());
		return res;
	}
}
