package kd.scm.common.helper.apiconnector.api.mall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/** Stand-in for XY's (西域) order APIs, answered by XY's in-memory mall ({@link EcMall}). */
public class XyApi {
	private static EcMall mall() {
		return EcMall.of(EcPlatformEnum.ECPLATFORM_XY.getVal());
	}

	/** An order of the SKUs ({skuId, num}): {orderId, sku [{skuId, price, tax (rate), nakedPrice, taxPrice (unit tax)}]}. */
	public static Object ORDER_submitOrder(Map<String, Object> params) {
		EcMall.Order order = mall().submit((String) params.get("thirdOrder"), EcMall.skuNums(params.get("sku"), "skuId", "num"));
		Map<String, Object> res = new HashMap<>();
		res.put("orderId", order.id);
		res.put("sku", EcMall.rows(order.lines, l -> new Object[] { "skuId", l.sku.id, "price", l.sku.taxPrice, "tax",
				l.sku.taxRate, "nakedPrice", l.sku.nakedPrice(), "taxPrice", l.sku.tax() }));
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

	/** Ships an order's SKUs in a parcel with its delivery number. */
	public static void ship(String orderId, String packageId, String deliveryCode, String... skus) {
		for (EcMall.Line l : mall().order(orderId).lines) {
			if (Arrays.asList(skus).contains(l.sku.id)) {
				l.packageId = packageId;
				l.deliveryCode = deliveryCode;
			}
		}
	}

	/** A parcel: {success, result {deliveryCode, deliveryItems [{skuId}]}}; success false for an unknown parcel. */
	public static Map<String, Object> orderPackage(String packageId) {
		Map<String, Object> detail = new HashMap<>();
		List<Map<String, Object>> items = new ArrayList<>();
		for (EcMall.Order o : mall().orders.values()) {
			for (EcMall.Line l : o.lines) {
				if (packageId.equals(l.packageId)) {
					detail.put("deliveryCode", l.deliveryCode);
					items.add(Collections.<String, Object>singletonMap("skuId", l.sku.id));
				}
			}
		}
		detail.put("deliveryItems", items);
		Map<String, Object> res = new HashMap<>();
		res.put("success", !items.isEmpty());
		res.put("result", items.isEmpty() ? null : detail);
		res.put("message", items.isEmpty() ? "包裹不存在：" + packageId : "");
		return res;
	}
}
