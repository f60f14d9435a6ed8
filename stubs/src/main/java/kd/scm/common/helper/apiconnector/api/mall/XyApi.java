package kd.scm.common.helper.apiconnector.api.mall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/** Stand-in for XY's (西域) order APIs, answered by XY's in-memory mall ({@link EcMall}). */
public class XyApi {
	private static EcMall mall() {
		return EcMall.of(EcPlatformEnum.ECPLATFORM_XY.getVal());
	}

	/** An order of the SKUs ({skuId, num}): {orderId, sku [{skuId, price, tax (rate), nakedPrice, taxPrice (unit tax)}]}. */
	@SuppressWarnings("unchecked")
	public static Object ORDER_submitOrder(Map<String, Object> params) {
		Map<String, Integer> nums = new LinkedHashMap<>();
		for (Map<String, Object> sku : (List<Map<String, Object>>) params.get("sku")) {
			nums.put(sku.get("skuId").toString(), Integer.valueOf(sku.get("num").toString()));
		}
		EcMall.Order order = mall().submit((String) params.get("thirdOrder"), nums);
		List<Map<String, Object>> skus = new ArrayList<>();
		for (EcMall.Line l : order.lines) {
			Map<String, Object> m = new HashMap<>();
			m.put("skuId", l.sku.id);
			m.put("price", l.sku.taxPrice);
			m.put("tax", l.sku.taxRate);
			m.put("nakedPrice", l.sku.nakedPrice());
			m.put("taxPrice", l.sku.tax());
			skus.add(m);
		}
		Map<String, Object> res = new HashMap<>();
		res.put("orderId", order.id);
		res.put("sku", skus);
		return res;
	}

	/** An order's totals: orderTaxPrice (tax), orderNakedPrice, orderPrice (goods, tax included), freight. */
	public static Map<String, Object> orderDetail(String orderId) {
		EcMall.Order order = mall().order(orderId);
		Map<String, Object> res = new HashMap<>();
		res.put("orderTaxPrice", order.tax());
		res.put("orderNakedPrice", order.nakedAmount());
		res.put("orderPrice", order.goodsAmount());
		res.put("freight", order.freight);
		return res;
	}
}
