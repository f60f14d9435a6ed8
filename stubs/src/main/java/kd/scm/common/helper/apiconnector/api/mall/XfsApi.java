package kd.scm.common.helper.apiconnector.api.mall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/** Stand-in for XFS's order APIs, answered by XFS's in-memory mall ({@link EcMall}). */
public class XfsApi {
	private static EcMall mall() {
		return EcMall.of(EcPlatformEnum.ECPLATFORM_XFS.getVal());
	}

	/** Places a pre-order of the rows {skuNo, buyNum, ...}; answers its number and freight. */
	public static Object ORDER_submitPreOrder(Map<String, Object> params) {
		EcMall.Order order = mall().submit((String) params.get("thirdOrder"),
				EcMall.skuNums(params.get("sku"), "skuNo", "buyNum"));
		Map<String, Object> res = new HashMap<>();
		res.put("orderNo", order.id);
		res.put("freight", order.freight);
		return res;
	}

	/**
	 * The platform splits a placed order into sub-orders "&lt;orderNo&gt;-1", "-2" ..., one of each group of its SKUs
	 * (the first bears the freight); answers the split message it pushes: {orderNo, subOrderNos}.
	 */
	public static Map<String, Object> split(String orderNo, List<List<String>> skuGroups) {
		EcMall.Order parent = mall().order(orderNo);
		List<String> subOrderNos = new ArrayList<>();
		for (List<String> group : skuGroups) {
			EcMall.Order sub = new EcMall.Order();
			sub.id = orderNo + "-" + (subOrderNos.size() + 1);
			sub.thirdOrder = parent.thirdOrder;
			sub.state = parent.state;
			sub.freight = subOrderNos.isEmpty() ? parent.freight : BigDecimal.ZERO;
			for (EcMall.Line l : parent.lines) {
				if (group.contains(l.sku.id)) {
					sub.lines.add(l);
				}
			}
			mall().orders.put(sub.id, sub);
			subOrderNos.add(sub.id);
		}
		Map<String, Object> msg = new HashMap<>();
		msg.put("orderNo", orderNo);
		msg.put("subOrderNos", subOrderNos);
		return msg;
	}

	/** An order's detail: number, XFS state ("10" placed, "90" cancelled), freight, goods amount and SKU lines. */
	public static Map<String, Object> orderDetail(String orderNo) {
		EcMall.Order o = mall().order(orderNo);
		Map<String, Object> res = new HashMap<>();
		res.put("orderNo", o.id);
		res.put("state", "0".equals(o.state) ? "90" : "10");
		res.put("freight", o.freight);
		res.put("orderAmount", o.goodsAmount());
		res.put("skuInfos", EcMall.rows(o.lines, l -> new Object[] { "skuNo", l.sku.id, "buyNum", l.num }));
		return res;
	}
}
