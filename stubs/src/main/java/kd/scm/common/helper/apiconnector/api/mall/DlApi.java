package kd.scm.common.helper.apiconnector.api.mall;

import java.util.HashMap;
import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/** Stand-in for Deli's order and after-sale APIs, answered by Deli's in-memory mall ({@link EcMall}, {@link AfterSales}). */
public class DlApi {
	/** Places an order of the {@code orderDetails} (a JSON text of {sku, num, ...}); answers its number and freight. */
	public static Object ORDER_submitOrderV2(Map<String, Object> params) {
		EcMall.Order order = EcMall.of(EcPlatformEnum.ECPLATFORM_DL.getVal()).submit((String) params.get("pxOrderId"),
				EcMall.skuNums(params.get("orderDetails"), "sku", "num"));
		Map<String, Object> res = new HashMap<>();
		res.put("pxOrderId", order.id);
		res.put("freight", order.freight);
		return res;
	}

	private static AfterSales afterSales() {
		return EcMall.of(EcPlatformEnum.ECPLATFORM_DL.getVal()).afterSales;
	}

	/** A return of an order's SKUs under the caller's sheet id. */
	public static Object AFTERSALE_submitReturn(Map<String, Object> params) {
		afterSales().apply((String) params.get("sheetId"), (String) params.get("orderId"),
				EcMall.skuNums(params.get("skus"), "sku", "num"), "10");
		return params.get("sheetId");
	}

	/** A return's order and state. */
	public static Object AFTERSALE_getReturn(Map<String, Object> params) {
		AfterSales.Service s = afterSales().service((String) params.get("sheetId"));
		Map<String, Object> res = new HashMap<>();
		res.put("sheetId", s.id);
		res.put("orderId", s.orderId);
		res.put("afterSrvStatus", s.state);
		return res;
	}
}
