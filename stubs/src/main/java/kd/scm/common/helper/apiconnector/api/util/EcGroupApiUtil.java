package kd.scm.common.helper.apiconnector.api.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;
import kd.scm.common.helper.apiconnector.api.mall.SnApi;
import kd.scm.common.helper.apiconnector.api.mall.XfsApi;

/**
 * Stand-in for the SCM common library's calls to several platforms at once: the params hold one map per
 * platform (keyed by its source value) beside {@code common_params}; each platform's replacement answers from its
 * SKUs, and the answer is keyed by source value.
 */
public class EcGroupApiUtil {
	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> platforms(Map<String, Object> params) {
		Map<String, Map<String, Object>> res = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (!"common_params".equals(e.getKey())) {
				res.put(e.getKey(), (Map<String, Object>) e.getValue());
			}
		}
		return res;
	}

	/** An XFS order's detail (the library asks it of XFS only), keyed by its source value ({@link XfsApi#orderDetail}). */
	public static Map<String, Object> getEcOrderDetail(String orderId, String source) {
		return Collections.singletonMap(source, XfsApi.orderDetail(orderId));
	}

	/** Each platform's price of the SKUs it has. */
	@SuppressWarnings("unchecked")
	public static Map<String, Map<String, PriceInfo>> getEcPrice(Map<String, Object> params) {
		Map<String, Map<String, PriceInfo>> res = new HashMap<>();
		for (Map.Entry<String, Map<String, Object>> p : platforms(params).entrySet()) {
			EcMall mall = EcMall.of(p.getKey());
			Map<String, PriceInfo> prices = new HashMap<>();
			for (String sku : (List<String>) p.getValue().get("skuIds")) {
				EcMall.Sku s = mall.skus.get(sku);
				if (s != null) {
					PriceInfo info = new PriceInfo();
					info.setTaxPrice(s.taxPrice);
					info.setEcPrice(s.taxPrice);
					info.setPrice(s.nakedPrice());
					info.setTax(s.tax());
					info.setTaxRate(s.taxRate);
					prices.put(sku, info);
				}
			}
			res.put(p.getKey(), prices);
		}
		return res;
	}

	/** Each platform's SKU states: "1" on sale, "0" off sale or unknown. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getEcSkuState(Map<String, Object> params) {
		Map<String, Object> res = new HashMap<>();
		for (Map.Entry<String, Map<String, Object>> p : platforms(params).entrySet()) {
			EcMall mall = EcMall.of(p.getKey());
			Map<String, String> states = new HashMap<>();
			for (String sku : (List<String>) p.getValue().get("skuIds")) {
				EcMall.Sku s = mall.skus.get(sku);
				states.put(sku, s == null ? "0" : s.state);
			}
			res.put(p.getKey(), states);
		}
		return res;
	}

	/** Each platform's freight for the SKUs and quantities (a quantity may come as {skuNo, buyNum, ...}). */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getEcFreight(Map<String, Object> params) {
		Map<String, Object> res = new HashMap<>();
		for (Map.Entry<String, Map<String, Object>> p : platforms(params).entrySet()) {
			Map<String, Integer> nums = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) p.getValue().get("skuNums")).entrySet()) {
				Object v = e.getValue() instanceof Map ? ((Map<String, Object>) e.getValue()).get("buyNum") : e.getValue();
				nums.put(e.getKey(), new BigDecimal(v.toString()).intValue());
			}
			res.put(p.getKey(), EcMall.of(p.getKey()).freightOf(nums));
		}
		return res;
	}

	/**
	 * Each platform confirms receipt of its order ({orderId}; Suning of the SKUs in {skuConfirmMap}):
	 * {success "true"|"false", message}.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Map<String, String>> confirmOrderReceive(Map<String, Object> params) {
		Map<String, Map<String, String>> res = new HashMap<>();
		for (Map.Entry<String, Map<String, Object>> p : platforms(params).entrySet()) {
			String orderId = (String) p.getValue().get("orderId");
			Map<String, String> answer = new HashMap<>();
			try {
				if (EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(p.getKey())) {
					SnApi.confirmReceive(orderId, ((Map<String, String>) p.getValue().get("skuConfirmMap")).keySet());
				} else {
					EcMall.of(p.getKey()).receive(orderId, Collections.<String>emptySet());
				}
				answer.put("success", "true");
				answer.put("message", "");
			} catch (EcMall.EcMallException e) {
				answer.put("success", "false");
				answer.put("message", e.getMessage());
			}
			res.put(p.getKey(), answer);
		}
		return res;
	}
}
