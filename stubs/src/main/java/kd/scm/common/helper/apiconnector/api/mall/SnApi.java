package kd.scm.common.helper.apiconnector.api.mall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/** Stand-in for Suning's order and goods APIs, answered by Suning's in-memory mall ({@link EcMall}). */
public class SnApi {
	private static EcMall mall() {
		return EcMall.of(EcPlatformEnum.ECPLATFORM_SUNING.getVal());
	}

	/** An order of the SKUs ({skuId, num}), one order item per SKU: {orderId, freight, skus [{skuId, orderItemId}]}. */
	@SuppressWarnings("unchecked")
	public static Object ORDER_addMixpayorder(Map<String, Object> params) {
		Map<String, Integer> nums = new LinkedHashMap<>();
		for (Map<String, Object> sku : (List<Map<String, Object>>) params.get("sku")) {
			nums.put(sku.get("skuId").toString(), Integer.valueOf(sku.get("num").toString()));
		}
		EcMall.Order order = mall().submit((String) params.get("thirdOrder"), nums);
		List<Map<String, Object>> skus = new ArrayList<>();
		for (EcMall.Line l : order.lines) {
			l.factorySend = l.sku.factorySend ? "1" : "0";
			Map<String, Object> m = new HashMap<>();
			m.put("skuId", l.sku.id);
			m.put("orderItemId", l.itemId);
			skus.add(m);
		}
		Map<String, Object> res = new HashMap<>();
		res.put("orderId", order.id);
		res.put("freight", order.freight);
		res.put("skus", skus);
		return res;
	}

	/** The SKUs' factory-shipped flags: "01" shipped by the factory, "0" not, or not a Suning SKU. */
	@SuppressWarnings("unchecked")
	public static Object GOODS_getJudgefacproduct(Map<String, Object> params) {
		List<Map<String, Object>> res = new ArrayList<>();
		for (String sku : (List<String>) params.get("skuIds")) {
			EcMall.Sku s = mall().skus.get(sku);
			Map<String, Object> m = new HashMap<>();
			m.put("skuId", sku);
			m.put("isFactorySend", s != null && s.factorySend ? "01" : "0");
			res.add(m);
		}
		return res;
	}

	/** An order's items: {orderItemList [{commdtyCode, skuNum, unitPrice, taxRate (a fraction), skuAmt, refundMoney, isFactorySend}]}. */
	public static Map<String, Object> orderDetail(String orderId) {
		List<Map<String, Object>> items = new ArrayList<>();
		for (EcMall.Line l : mall().order(orderId).lines) {
			Map<String, Object> m = new HashMap<>();
			m.put("commdtyCode", l.sku.id);
			m.put("skuNum", l.num);
			m.put("unitPrice", l.sku.taxPrice);
			m.put("taxRate", l.sku.taxRate.movePointLeft(2));
			m.put("skuAmt", l.amount());
			m.put("refundMoney", BigDecimal.ZERO);
			m.put("isFactorySend", l.factorySend);
			items.add(m);
		}
		Map<String, Object> res = new HashMap<>();
		res.put("orderId", orderId);
		res.put("orderItemList", items);
		return res;
	}

	/** Confirms receipt of an order's SKUs: Suning takes only the factory-shipped ones. */
	public static void confirmReceive(String orderId, Collection<String> skus) {
		for (EcMall.Line l : mall().order(orderId).lines) {
			if (skus.contains(l.sku.id) && !"1".equals(l.factorySend)) {
				throw new EcMall.EcMallException("商品" + l.sku.id + "不是厂送商品");
			}
		}
		mall().receive(orderId, skus);
	}
}
