/*
 * Checks that SnPlaceOrderService places a checkout form for mall source "3" against the EcMall
 * stub and the TestData store. One test reuses the shared EcCheckoutData scenario for a mall order
 * that cannot be saved. The other sets bizflow to "2" and marks one SKU as factory-sent. It then
 * places the form and follows the saved mal_order to the stub's remote order, the pbd_order_sn
 * parent and child records, the order lines and the cart. It ends by checking the
 * MalPlaceOrderUtils lookups of order detail and factory-sent goods against that same remote
 * order.
 */
package kd.scm.mal.common.placeorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;
import kd.scm.mal.common.TestData;
import kd.scm.mal.common.util.MalPlaceOrderUtils;

public class SnPlaceOrderServiceTest {
	@Before
	public void setUp() {
		// Each test starts from a reset store, so counts asserted later, such as the three
		// pbd_order_sn rows, see only what that test saved.
		TestData.reset();
	}

	@Test
	public void unsavedMallOrderOrdersNothing() {
		EcCheckoutData.placeOrderThatCannotBeSaved(new SnPlaceOrderService(), "3", "pbd_order_sn");
	}

	@Test
	public void placeOrderOnSuning() {
		SystemParamServiceHelper.setParam("bizflow", "2");
		DynamicObject form = EcCheckoutData.form("3");
		EcMall sn = EcMall.of("3");
		// Only SKU 100001 is flagged, which is why the factory-goods checks at the end map 100001
		// to true and 100002 to false.
		sn.sku("100001").factorySend = true;
		SnPlaceOrderService service = new SnPlaceOrderService();
		// checkStatus must return null for both SKUs before the order is placed.
		assertNull(service.checkStatus(Arrays.asList("100001", "100002")));

		// Only the billid and billno keys of the returned map are read.
		Map<String, Object> answer = service.placeOrder(1, form);

		DynamicObject order = BusinessDataServiceHelper.loadSingle(answer.get("billid"), "mal_order");
		assertEquals(order.getString("billno"), answer.get("billno"));
		assertEquals("C", order.getString("billstatus"));
		// The first remote order in the stub is taken as the one placed; its thirdOrder must equal
		// the mall bill number.
		EcMall.Order ecOrder = sn.orders.values().iterator().next();
		assertEquals(order.getString("billno"), ecOrder.thirdOrder);
		assertEquals(ecOrder.id, order.getString("jdorderid"));
		assertEquals("1", order.getString("orderstatus"));
		DynamicObject parent = order.getDynamicObject("ecorderid");
		assertEquals(ecOrder.id, parent.getString("orderid"));
		assertEquals(ecOrder.id, parent.getString("porderid"));
		// Amounts are compared with compareTo so that a scale difference such as 339 against
		// 339.00 does not fail; 339 is 300 net plus 39 tax, with the freight of 8 held apart.
		assertEquals(0, new BigDecimal("339").compareTo(parent.getBigDecimal("orderamount")));
		assertEquals(0, new BigDecimal("300").compareTo(parent.getBigDecimal("ordernakedamount")));
		assertEquals(0, new BigDecimal("39").compareTo(parent.getBigDecimal("ordertaxamount")));
		assertEquals(0, new BigDecimal("8").compareTo(parent.getBigDecimal("freight")));
		// The parent counts among these three rows, since its own porderid is the remote id too.
		assertEquals(3, QueryServiceHelper.query("pbd_order_sn", "id", new QFilter[] { new QFilter("porderid", "=", ecOrder.id) }).size());

		// The second mall line links to its own child record, whose orderid is the stub's item id
		// for that line.
		DynamicObject line = order.getDynamicObjectCollection("entryentity").get(1);
		DynamicObject item = line.getDynamicObject("order");
		assertEquals(ecOrder.lines.get(1).itemId, item.getString("orderid"));
		DynamicObject itemLine = item.getDynamicObjectCollection("entryentity").get(0);
		assertEquals("100002", itemLine.getString("goods.number"));
		// The child record holds the tax rate as the fraction 0.13 while the mall line holds it as
		// the percentage 13; the line's taxamount of 113 is its amount of 100 plus 13 tax.
		assertEquals(0, new BigDecimal("0.13").compareTo(itemLine.getBigDecimal("taxrate")));
		assertEquals(0, new BigDecimal("13").compareTo(line.getBigDecimal("taxrate")));
		assertEquals(0, new BigDecimal("113").compareTo(line.getBigDecimal("taxamount")));
		assertEquals(0, new BigDecimal("100").compareTo(line.getBigDecimal("amount")));
		assertEquals(0, new BigDecimal("339").compareTo(order.getBigDecimal("totaltaxamount")));
		assertEquals(1, TestData.cart().size());

		// The detail is keyed by SKU: 100001 reports quantity 2 and amount 226, that is 2 × 113.
		Map<String, String> detail = MalPlaceOrderUtils.getSnOrderDetail(ecOrder.id).get("100001");
		assertEquals("2", detail.get("qty"));
		assertEquals("226", detail.get("skuAmt"));
		assertEquals(Collections.singletonMap("100001", Boolean.TRUE), MalPlaceOrderUtils.judgeFacProductByOrder(ecOrder.id));
		Map<String, Boolean> fac = new HashMap<>();
		fac.put("100001", Boolean.TRUE);
		fac.put("100002", Boolean.FALSE);
		// judgeFacProduct answers for every SKU asked, false included, whereas
		// judgeFacProductByOrder lists only the factory-sent SKU.
		assertEquals(fac, MalPlaceOrderUtils.judgeFacProduct("1601", Arrays.asList("100001", "100002")));
	}
}
