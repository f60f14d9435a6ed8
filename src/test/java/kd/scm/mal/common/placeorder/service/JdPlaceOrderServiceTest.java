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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;
import kd.scm.mal.common.TestData;

public class JdPlaceOrderServiceTest {
	private long county;
	private long g1;

	@Before
	public void setUp() {
		TestData.reset();
		Object province = TestData.save("bd_admindivision", "number", "44", "level", 1).getPkValue();
		Object city = TestData.save("bd_admindivision", "number", "4401", "level", 2, "parent", province).getPkValue();
		county = (Long) TestData.save("bd_admindivision", "number", "440105", "level", 3, "parent", city).getPkValue();
	}

	@Test
	public void checkStatusNamesSkusOffSale() {
		EcMall jd = EcMall.of("2");
		jd.addSku("100001", "笔记本", new BigDecimal("113"), new BigDecimal("13"), 5);
		jd.addSku("100002", "鼠标", new BigDecimal("56.50"), new BigDecimal("13"), 5).state = "0";
		JdPlaceOrderService service = new JdPlaceOrderService();
		Map<String, Object> answer = service.checkStatus(Arrays.asList("100001", "100002"));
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
		DynamicObject form = form(source);
		TestData.save("mal_shopcartbill", "person", TestData.USER, "remark", "100003");

		Map<String, Object> answer = service.placeOrder(1, form);

		Long billId = (Long) answer.get("billid");
		DynamicObject order = BusinessDataServiceHelper.loadSingle(billId, "mal_order");
		assertEquals(order.getString("billno"), answer.get("billno"));
		assertTrue(order.getString("billno").startsWith("MAL_ORDER-"));
		assertEquals("C", order.getString("billstatus"));
		assertTrue(OperationServiceHelper.EXECUTED.contains("audit mal_order " + billId));
		Map<?, ?> mapping = (Map<?, ?>) ((Object[]) DispatchServiceHelper.CALLS.get(0)[1])[0];
		assertEquals(501L, mapping.get(g1));

		EcMall.Order ecOrder = EcMall.of(source).orders.values().iterator().next();
		assertEquals(order.getString("billno"), ecOrder.thirdOrder);
		assertEquals(3, EcMall.of(source).sku("100001").stock);
		DynamicObject jdOrder = order.getDynamicObject("ecorderid");
		assertEquals("pbd_jdorder", jdOrder.getDataEntityType().getName());
		assertEquals(ecOrder.id, jdOrder.getString("jdorderid"));
		assertEquals(ecOrder.id, order.getString("jdorderid"));
		assertEquals(0, new BigDecimal("300").compareTo(jdOrder.getBigDecimal("amount")));
		assertEquals(0, new BigDecimal("39").compareTo(jdOrder.getBigDecimal("tax")));
		assertEquals(0, new BigDecimal("339").compareTo(jdOrder.getBigDecimal("taxamount")));
		assertEquals(0, new BigDecimal("8").compareTo(jdOrder.getBigDecimal("freight")));
		assertEquals(2, jdOrder.getDynamicObjectCollection("entryentity").size());
		assertEquals("1", order.getString("orderstatus"));
		assertEquals("已创建", order.getString("jdorderstatus"));

		DynamicObject line = order.getDynamicObjectCollection("entryentity").get(0);
		assertEquals(g1, line.getLong("goods_id"));
		assertEquals(0, new BigDecimal("113").compareTo(line.getBigDecimal("taxprice")));
		assertEquals(0, new BigDecimal("13").compareTo(line.getBigDecimal("taxrate")));
		assertEquals(0, new BigDecimal("200").compareTo(line.getBigDecimal("amount")));
		assertEquals(0, new BigDecimal("339").compareTo(order.getBigDecimal("totaltaxamount")));

		DynamicObjectCollection cart = TestData.cart();
		assertEquals(1, cart.size());
		assertEquals("100003", cart.get(0).getString("remark"));
	}

	@Test
	public void refusedOrderLeavesNoMallOrder() {
		DynamicObject form = form("2");
		EcMall.of("2").sku("100002").state = "0";
		Map<String, Object> answer = new JdPlaceOrderService().placeOrder(1, form);
		assertTrue(answer.get("errMsg").toString().contains("商品已下架：100002"));
		assertTrue(QueryServiceHelper.query("mal_order", "id", null).isEmpty());

		EcMall.of("2").addresses.remove("440105");
		EcMall.of("2").sku("100002").state = "1";
		answer = new JdPlaceOrderService().placeOrder(1, form);
		assertEquals("获取京东下单地址失败。", answer.get("errMsg"));
		assertTrue(QueryServiceHelper.query("mal_order", "id", null).isEmpty());
		assertTrue(QueryServiceHelper.query("pbd_jdorder", "id", null).isEmpty());
	}

	/** The platform's SKUs, address book and goods, the user's address and cart, and a checkout form for slot 1. */
	private DynamicObject form(String source) {
		EcMall mall = EcMall.of(source);
		mall.addSku("100001", "笔记本", new BigDecimal("113"), new BigDecimal("13"), 5);
		mall.addSku("100002", "鼠标", new BigDecimal("56.50"), new BigDecimal("13"), 5);
		mall.freight = new BigDecimal("8");
		mall.addresses.put("44", "19");
		mall.addresses.put("4401", "1601");
		mall.addresses.put("440105", "3633");
		g1 = (Long) TestData.save("pbd_goods", "number", "100001", "source", source).getPkValue();
		TestData.save("pbd_goods", "number", "100002", "source", source);
		Object receipt = TestData.save("mal_address", "creator", TestData.USER, "name", "张三", "phone", "13800000000",
				"mapaddress", "天河路1号", "address", county).getPkValue();
		Object org = TestData.save("bos_org", "ffirmname", "金蝶测试 ", "ftaxregnum", "9144", "phone", "020",
				"faddress", "广州", "depositbank", "银行", "bankaccount", "6222").getPkValue();
		DynamicObject form = TestData.checkoutForm("source1", source, "fromcart", true, "addressid", String.valueOf(county),
				"receipt", String.valueOf(receipt), "invoiceorg", org, "invoicestate1", "1", "invoicetype1", "2",
				"paytype1", "1");
		String[] prices = { "100", "50" };
		for (int i = 0; i < 2; i++) {
			String sku = "10000" + (i + 1);
			TestData.save("mal_shopcartbill", "person", TestData.USER, "remark", sku);
			TestData.checkoutLine(form, "goods", Long.valueOf(sku), "material", 501L + i, "qty", 2,
					"taxamount", new BigDecimal(prices[i]).multiply(new BigDecimal(2)), "compareresult", "未比价");
		}
		return form;
	}
}
