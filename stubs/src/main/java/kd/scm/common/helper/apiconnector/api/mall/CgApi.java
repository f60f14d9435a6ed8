package kd.scm.common.helper.apiconnector.api.mall;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/** Stand-in for Chenguang's order APIs, answered by Chenguang's in-memory mall ({@link EcMall}). */
public class CgApi {
	/** Places an order of the rows {sku, num}; answers its number, its unit prices (tax rate as a fraction) and totals. */
	public static Object ORDER_order(Map<String, Object> params) {
		EcMall.Order order = EcMall.of(EcPlatformEnum.ECPLATFORM_CG.getVal()).submit((String) params.get("thirdOrder"),
				EcMall.skuNums(params.get("sku"), "sku", "num"));
		Map<String, Object> res = new HashMap<>();
		res.put("yggc_order", order.id);
		res.put("skus", EcMall.rows(order.lines, l -> new Object[] { "sku", l.sku.id, "price", l.sku.taxPrice, "tax_rate",
				l.sku.taxRate.divide(new BigDecimal(100)), "naked_price", l.sku.nakedPrice(), "tax_price", l.sku.tax() }));
		res.put("order_naked_price", order.nakedAmount());
		res.put("order_taxprice_total", order.tax());
		res.put("freight", order.freight);
		res.put("order_price", order.total());
		return res;
	}
}
