/*
 * Runs the order services of three platforms through one shared path. EcCheckoutData builds the
 * form, placeOrder checks SKU states and the results all platforms share, and each test then
 * asserts what differs, such as the third-party order number, the bill status and the platform
 * order's state. The remaining tests place an order whose mall order can't be saved, or one the
 * platform refuses for lack of stock, and expect nothing left behind.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;
import kd.scm.mal.common.TestData;

/** Ordering on Deli ("5"), Chenguang ("6") and XFS ("7"): two SKUs from the cart, 2 each, sold at 113 and 56.50 (13 %). */
public class DlCgXfsPlaceOrderServiceTest {
	@Before
	public void setUp() {
		TestData.reset();
	}

	@Test
	public void placeOrderOnDeli() {
		SystemParamServiceHelper.setParam("bizflow", "2");
		DynamicObject order = placeOrder(new DlPlaceOrderService(), "5", "pbd_order_dl", "C");
		EcMall.Order ecOrder = EcMall.of("5").orders.values().iterator().next();
		// On Deli the third-party order number sent to the mall is all digits and differs from the
		// mall order's billno.
		assertTrue(ecOrder.thirdOrder.matches("\\d+") && !ecOrder.thirdOrder.equals(order.getString("billno")));
		assertEquals("1", order.getString("orderstatus"));
		assertEquals("1", order.getDynamicObject("ecorderid").getString("state"));
	}

	@Test
	public void placeOrderOnChenguang() {
		SystemParamServiceHelper.setParam("bizflow", "3");
		DynamicObject order = placeOrder(new CgPlaceOrderService(), "6", "pbd_order_cg", "C");
		DynamicObject cgOrder = order.getDynamicObject("ecorderid");
		assertEquals("0", cgOrder.getString("state"));
		assertEquals("1", order.getString("orderstatus"));
		DynamicObject line = cgOrder.getDynamicObjectCollection("entryentity").get(0);
		// The cart priced this SKU at 100, but the Chenguang line carries the platform's 113,
		// split into net 100 and tax 13 at 13 %.
		assertEquals(0, new BigDecimal("113").compareTo(line.getBigDecimal("price")));
		assertEquals(0, new BigDecimal("100").compareTo(line.getBigDecimal("nakedamount")));
		assertEquals(0, new BigDecimal("13").compareTo(line.getBigDecimal("taxamount")));
		assertEquals(0, new BigDecimal("13").compareTo(line.getBigDecimal("taxrate")));
		// The 347 is the tax-inclusive goods total of 339 (2 × 113 + 2 × 56.50) plus freight 8.
		assertEquals(0, new BigDecimal("347").compareTo(cgOrder.getBigDecimal("orderamount")));
	}

	@Test
	public void placeOrderOnXfs() {
		// Unlike the other two tests, this one sets no bizflow and expects billstatus "B" rather
		// than "C".
		DynamicObject order = placeOrder(new XfsPlaceOrderService(), "7", "pbd_order_xfs", "B");
		assertEquals("10", order.getDynamicObject("ecorderid").getString("state"));
		assertEquals("1", order.getString("orderstatus"));
	}

	@Test
	public void unsavedMallOrderOrdersNothingOnDeli() {
		// Each unsaved-order test takes the next mall order number in advance so that the save
		// fails, then checks that nothing was ordered anywhere.
		EcCheckoutData.placeOrderThatCannotBeSaved(new DlPlaceOrderService(), "5", "pbd_order_dl");
	}

	@Test
	public void unsavedMallOrderOrdersNothingOnChenguang() {
		EcCheckoutData.placeOrderThatCannotBeSaved(new CgPlaceOrderService(), "6", "pbd_order_cg");
	}

	@Test
	public void unsavedMallOrderOrdersNothingOnXfs() {
		EcCheckoutData.placeOrderThatCannotBeSaved(new XfsPlaceOrderService(), "7", "pbd_order_xfs");
	}

	@Test
	public void refusedOrderLeavesNoMallOrder() {
		// The form asks for 2 of each SKU, so a stock of 1 for 100002 makes the platform refuse
		// the order with a stock error.
		DynamicObject form = EcCheckoutData.form("7", "100", "50");
		EcMall.of("7").sku("100002").stock = 1;
		Map<String, Object> answer = new XfsPlaceOrderService().placeOrder(1, form);
		assertEquals("商品库存不足：100002", answer.get("errMsg"));
		assertNull(answer.get("billid"));
		assertTrue(QueryServiceHelper.query("mal_order", "id", null).isEmpty());
		assertTrue(QueryServiceHelper.query("pbd_order_xfs", "id", null).isEmpty());
	}

	/** Checks the SKUs' states, places the order and checks what every platform does alike; answers the mall order. */
	private DynamicObject placeOrder(PlaceOrderService service, String source, String entity, String billStatus) {
		DynamicObject form = EcCheckoutData.form(source, "100", "50");
		EcMall mall = EcMall.of(source);
		// With 100002 at state "0", checkStatus names it in goodsList; once it is back at "1",
		// checkStatus returns null.
		mall.sku("100002").state = "0";
		assertEquals(Collections.singletonList("100002"), service.checkStatus(Arrays.asList("100001", "100002")).get("goodsList"));
		mall.sku("100002").state = "1";
		assertNull(service.checkStatus(Arrays.asList("100001", "100002")));

		Map<String, Object> answer = service.placeOrder(1, form);

		DynamicObject order = BusinessDataServiceHelper.loadSingle(answer.get("billid"), "mal_order");
		assertEquals(order.getString("billno"), answer.get("billno"));
		assertEquals(billStatus, order.getString("billstatus"));
		EcMall.Order ecOrder = mall.orders.values().iterator().next();
		// Stock started at 5 and 2 were ordered, which leaves 3.
		assertEquals(3, mall.sku("100001").stock);
		assertEquals(ecOrder.id, order.getString("jdorderid"));
		DynamicObject ecParent = order.getDynamicObject("ecorderid");
		assertEquals(entity, ecParent.getDataEntityType().getName());
		assertEquals(ecOrder.id, ecParent.getString("porderid"));
		assertEquals(ecOrder.id, ecParent.getString("orderid"));
		// The platform order uses the platform's prices, not the cart's 100 and 50: net 2 × 100 +
		// 2 × 50 = 300, tax 39 at 13 %, and freight 8 kept apart.
		assertEquals(0, new BigDecimal("8").compareTo(ecParent.getBigDecimal("freight")));
		assertEquals(0, new BigDecimal("300").compareTo(ecParent.getBigDecimal("ordernakedamount")));
		assertEquals(0, new BigDecimal("39").compareTo(ecParent.getBigDecimal("ordertaxamount")));
		assertEquals(2, ecParent.getDynamicObjectCollection("entryentity").size());
		for (DynamicObject line : order.getDynamicObjectCollection("entryentity")) {
			boolean first = line.getString("goods.number").equals("100001");
			// Mall order lines carry the platform's tax-inclusive prices, while amount is the net
			// 2 × 100 or 2 × 50.
			assertEquals(0, new BigDecimal(first ? "113" : "56.50").compareTo(line.getBigDecimal("taxprice")));
			assertEquals(0, new BigDecimal("13").compareTo(line.getBigDecimal("taxrate")));
			assertEquals(0, new BigDecimal(first ? "200" : "100").compareTo(line.getBigDecimal("amount")));
			assertEquals(ecParent.getPkValue(), line.getDynamicObject("order").getPkValue());
		}
		// 339 is the net 300 plus the tax 39; the freight of 8 is not included.
		assertEquals(0, new BigDecimal("339").compareTo(order.getBigDecimal("totaltaxamount")));
		// EcCheckoutData left three cart rows (100003 and the two ordered SKUs), and only the one
		// not ordered remains.
		assertEquals(1, TestData.cart().size());
		return order;
	}
}
