package kd.scm.common.helper.apiconnector.api.mall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/** Stand-in for JD's order APIs, answered by JD's in-memory mall ({@link EcMall}). */
public class JdApi {
	/** The mall that answers: JD's (JD Pro's replacement hands its own source in). */
	static Map<String, Object> submitOrder(String source, Map<String, Object> params) {
		EcMall.Order order = EcMall.of(source).submit((String) params.get("thirdOrder"),
				EcMall.skuNums(params.get("sku"), "skuId", "num"));
		Map<String, Object> res = new HashMap<>();
		res.put("jdOrderId", order.id);
		res.put("sku", EcMall.rows(order.lines,
				l -> new Object[] { "skuId", l.sku.id, "price", l.sku.taxPrice, "tax", l.sku.taxRate }));
		res.put("orderNakedPrice", order.nakedAmount());
		res.put("orderTaxPrice", order.tax());
		res.put("freight", order.freight);
		res.put("orderPrice", order.goodsAmount());
		return res;
	}

	/** JD answers only a request that carries an access token (JD Pro's does not need one). */
	public static Object ORDER_submitOrder(Map<String, Object> params) {
		if (params.get("token") == null) {
			throw new EcMall.EcMallException("access_token 无效");
		}
		return submitOrder(EcPlatformEnum.ECPLATFORM_JD.getVal(), params);
	}

	/** A page of the SKUs on sale in a category. */
	public static Object GOODS_searchByCategory(Map<String, Object> params) {
		int pageNo = (Integer) params.get("pageNo");
		int pageSize = (Integer) params.get("pageSize");
		List<String> page = new ArrayList<>();
		for (EcMall.Sku sku : EcMall.of(EcPlatformEnum.ECPLATFORM_JD.getVal()).skus.values()) {
			if ("1".equals(sku.state) && sku.category.equals(params.get("catId"))) {
				page.add(sku.id);
			}
		}
		return page.subList(Math.min(page.size(), (pageNo - 1) * pageSize), Math.min(page.size(), pageNo * pageSize));
	}
}
