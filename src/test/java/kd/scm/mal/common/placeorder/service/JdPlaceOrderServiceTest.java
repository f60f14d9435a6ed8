/*
 * Tests JdPlaceOrderService, and its subclass for platform "9", against the EcMall fake.
 * checkStatus names SKUs whose state is "0" and returns null when none are. A placed order is
 * saved, audited, mapped to materials and sent to the platform with its billno as the third-party
 * order. Orders refused for an off-sale SKU or an unknown address leave no mall order.
 */
package kd.scm.mal.common.placeorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;
import kd.scm.mal.common.TestData;

public class JdPlaceOrderServiceTest {
	@Before
	public void setUp() {
		TestData.reset();
	}

	@Test
	public void checkStatusNamesSkusOffSale() {
		EcMall jd = EcMall.of("2");
		jd.addSku("100001", "笔记本", new BigDecimal("113"), new BigDecimal("13"), 5);
		jd.addSku("100002", "鼠标", new BigDecimal("56.50"), new BigDecimal("13"), 5).state = "0";
		JdPlaceOrderService service = new JdPlaceOrderService();
		Map<String, Object> answer = service.checkStatus(Arrays.asList("100001", "100002"));
		// A FALSE status comes with the list of off-sale SKUs; when every SKU is on sale, the
		// answer is null rather than a TRUE status.
		assertEquals(Boolean.FALSE, answer.get("status"));
		assertEquals(Collections.singletonList("100002"), answer.get("goodsList"));
		assertNull(service.checkStatus(Collections.singletonList("100001")));
	}

	@Test
	public void placeOrderOnJd() {
		placeOrder(new JdPlaceOrderService(), "2");
	}

	@Test
	public void placeOrderOnJdPro() {
		placeOrder(new JdProPlaceOrderService(), "9");
	}

	/** Two SKUs from the cart, 2 each; the cart priced them at 100 and 50, the platform sells them at 113 and 56.50. */
	private void placeOrder(JdPlaceOrderService service, String source) {
		SystemParamServiceHelper.setParam("bizflow", "3");
		DynamicObject form = EcCheckoutData.form(source, "100", "50");
		// g1 is the goods record EcCheckoutData saved for SKU 100001; it is used to read the
		// material mapping and the first line's goods below.
		long g1 = QueryServiceHelper.queryOne("pbd_goods", "id", new QFilter[] { new QFilter("number", "=", "100001") })
				.getLong("id");

		Map<String, Object> answer = service.placeOrder(1, form);

		Long billId = (Long) answer.get("billid");
		DynamicObject order = BusinessDataServiceHelper.loadSingle(billId, "mal_order");
		assertEquals(order.getString("billno"), answer.get("billno"));
		assertTrue(order.getString("billno").startsWith("MAL_ORDER-"));
		assertEquals("C", order.getString("billstatus"));
		assertTrue(OperationServiceHelper.EXECUTED.contains("audit mal_order " + billId));
		// The first dispatched call's first argument maps goods ids to materials, and 501 is the
		// material the form gave the first line.
		Map<?, ?> mapping = (Map<?, ?>) ((Object[]) DispatchServiceHelper.CALLS.get(0)[1])[0];
		assertEquals(501L, mapping.get(g1));

		EcMall.Order ecOrder = EcMall.of(source).orders.values().iterator().next();
		// The platform receives the mall order's billno as thirdOrder.
		assertEquals(order.getString("billno"), ecOrder.thirdOrder);
		assertEquals(3, EcMall.of(source).sku("100001").stock);
		DynamicObject jdOrder = order.getDynamicObject("ecorderid");
		assertEquals("pbd_jdorder", jdOrder.getDataEntityType().getName());
		assertEquals(ecOrder.id, jdOrder.getString("jdorderid"));
		assertEquals(ecOrder.id, order.getString("jdorderid"));
		// The JD order totals use the platform's prices: net 300, tax 39, 339 in all, with freight
		// 8 held separately.
		assertEquals(0, new BigDecimal("300").compareTo(jdOrder.getBigDecimal("amount")));
		assertEquals(0, new BigDecimal("39").compareTo(jdOrder.getBigDecimal("tax")));
		assertEquals(0, new BigDecimal("339").compareTo(jdOrder.getBigDecimal("taxamount")));
		assertEquals(0, new BigDecimal("8").compareTo(jdOrder.getBigDecimal("freight")));
		assertEquals(2, jdOrder.getDynamicObjectCollection("entryentity").size());
		assertEquals("1", order.getString("orderstatus"));
		assertEquals("已创建", order.getString("jdorderstatus"));

		DynamicObject line = order.getDynamicObjectCollection("entryentity").get(0);
		assertEquals(g1, line.getLong("goods_id"));
		// The line is priced at the platform's 113 although the cart said 100, and amount is the
		// net 2 × 100 = 200.
		assertEquals(0, new BigDecimal("113").compareTo(line.getBigDecimal("taxprice")));
		assertEquals(0, new BigDecimal("13").compareTo(line.getBigDecimal("taxrate")));
		assertEquals(0, new BigDecimal("200").compareTo(line.getBigDecimal("amount")));
		assertEquals(0, new BigDecimal("339").compareTo(order.getBigDecimal("totaltaxamount")));

		DynamicObjectCollection cart = TestData.cart();
		assertEquals(1, cart.size());
		// Only the cart row that wasn't ordered is left.
		assertEquals("100003", cart.get(0).getString("remark"));
	}

	@Test
	public void unsavedMallOrderOrdersNothing() {
		EcCheckoutData.placeOrderThatCannotBeSaved(new JdPlaceOrderService(), "2", "pbd_jdorder");
	}

	@Test
	public void refusedOrderLeavesNoMallOrder() {
		DynamicObject form = EcCheckoutData.form("2", "100", "50");
		// An off-sale SKU makes the platform refuse the order, and no mall order is saved.
		EcMall.of("2").sku("100002").state = "0";
		Map<String, Object> answer = new JdPlaceOrderService().placeOrder(1, form);
		assertTrue(answer.get("errMsg").toString().contains("商品已下架：100002"));
		assertTrue(QueryServiceHelper.query("mal_order", "id", null).isEmpty());

		// Removing the county's platform code makes the address lookup fail; putting 100002 back
		// on sale first means only the address problem remains.
		EcMall.of("2").addresses.remove("440105");
		EcMall.of("2").sku("100002").state = "1";
		answer = new JdPlaceOrderService().placeOrder(1, form);
		assertEquals("获取京东下单地址失败。", answer.get("errMsg"));
		assertTrue(QueryServiceHelper.query("mal_order", "id", null).isEmpty());
		assertTrue(QueryServiceHelper.query("pbd_jdorder", "id", null).isEmpty());
	}
}
