package kd.scm.common.helper.apiconnector.api.mall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/** Stand-in for Suning's order and goods APIs, answered by Suning's in-memory mall ({@link EcMall}). */
public class SnApi {
	private static EcMall mall() {
		return EcMall.of(EcPlatformEnum.ECPLATFORM_SUNING.getVal());
	}

	/** An order of the SKUs ({skuId, num}), one order item per SKU: {orderId, freight, skus [{skuId, orderItemId}]}. */
	public static Object ORDER_addMixpayorder(Map<String, Object> params) {
		EcMall.Order order = mall().submit((String) params.get("thirdOrder"), EcMall.skuNums(params.get("sku"), "skuId", "num"));
		for (EcMall.Line l : order.lines) {
			l.factorySend = l.sku.factorySend ? "1" : "0";
		}
		Map<String, Object> res = new HashMap<>();
		res.put("orderId", order.id);
		res.put("freight", order.freight);
		res.put("skus", EcMall.rows(order.lines, l -> new Object[] { "skuId", l.sku.id, "orderItemId", l.itemId }));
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
		Map<String, Object> res = new HashMap<>();
		res.put("orderId", orderId);
		res.put("orderItemList", EcMall.rows(mall().order(orderId).lines, l -> new Object[] { "commdtyCode", l.sku.id,
				"skuNum", l.num, "unitPrice", l.sku.taxPrice, "taxRate", l.sku.taxRate.movePointLeft(2), "skuAmt", l.amount(),
				"refundMoney", BigDecimal.ZERO, "isFactorySend", l.factorySend }));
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
