/*
 * Checks that XyPlaceOrderService places a checkout form for mall source "4" against the EcMall
 * stub. The shared unsaved-order scenario runs first. The main test places the form without
 * setting bizflow. It then follows the saved mal_order to the stub's remote order, to the one
 * pbd_order_xy record the order points to, to that record's lines and to the mall order lines.
 */
package kd.scm.mal.common.placeorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;
import kd.scm.mal.common.TestData;

public class XyPlaceOrderServiceTest {
	@Before
	public void setUp() {
		TestData.reset();
	}

	@Test
	public void unsavedMallOrderOrdersNothing() {
		EcCheckoutData.placeOrderThatCannotBeSaved(new XyPlaceOrderService(), "4", "pbd_order_xy");
	}

	@Test
	public void placeOrderOnXy() {
		DynamicObject form = EcCheckoutData.form("4");
		XyPlaceOrderService service = new XyPlaceOrderService();
		assertNull(service.checkStatus(Arrays.asList("100001", "100002")));

		Map<String, Object> answer = service.placeOrder(1, form);

		DynamicObject order = BusinessDataServiceHelper.loadSingle(answer.get("billid"), "mal_order");
		// The mall order is expected in status B here, while the Suning test, which also sets
		// bizflow to 2, expects C.
		assertEquals("B", order.getString("billstatus"));
		EcMall.Order ecOrder = EcMall.of("4").orders.values().iterator().next();
		assertEquals(order.getString("billno"), ecOrder.thirdOrder);
		assertEquals(ecOrder.id, order.getString("jdorderid"));
		assertEquals("1", order.getString("orderstatus"));
		DynamicObject xyOrder = order.getDynamicObject("ecorderid");
		// The entity type is checked so that ecorderid is known to point into pbd_order_xy and not
		// into another source's order entity.
		assertEquals("pbd_order_xy", xyOrder.getDataEntityType().getName());
		assertEquals(ecOrder.id, xyOrder.getString("orderid"));
		// The xy record starts with state "0" and invoicetype "2".
		assertEquals("0", xyOrder.getString("state"));
		assertEquals("2", xyOrder.getString("invoicetype"));
		assertEquals(0, new BigDecimal("339").compareTo(xyOrder.getBigDecimal("orderamount")));
		assertEquals(0, new BigDecimal("300").compareTo(xyOrder.getBigDecimal("ordernakedamount")));
		assertEquals(0, new BigDecimal("39").compareTo(xyOrder.getBigDecimal("ordertaxamount")));
		assertEquals(0, new BigDecimal("8").compareTo(xyOrder.getBigDecimal("freight")));
		// The first xy line carries net 100 and tax 13, the same split as a mall line of 113.
		DynamicObject xyLine = xyOrder.getDynamicObjectCollection("entryentity").get(0);
		assertEquals(0, new BigDecimal("100").compareTo(xyLine.getBigDecimal("nakedamount")));
		assertEquals(0, new BigDecimal("13").compareTo(xyLine.getBigDecimal("taxamount")));

		DynamicObject line = order.getDynamicObjectCollection("entryentity").get(1);
		// The second mall line points to the pbd_order_xy record itself, not to a separate
		// per-line child.
		assertEquals(xyOrder.getPkValue(), line.getDynamicObject("order").getPkValue());
		// A taxprice of 56.50 against a taxamount of 113 means the line holds two pieces (113 /
		// 56.50).
		assertEquals(0, new BigDecimal("56.50").compareTo(line.getBigDecimal("taxprice")));
		assertEquals(0, new BigDecimal("113").compareTo(line.getBigDecimal("taxamount")));
		assertEquals(1, TestData.cart().size());
	}
}
