/*
 * Places an order through XfsPlaceOrderService and splits it with a type "5" message that puts
 * each SKU in its own child order. It then checks the child orders and where the mall order lines
 * point.
 */
package kd.scm.mal.common.ecmessage.msg.xfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.apiconnector.api.mall.XfsApi;
import kd.scm.mal.common.TestData;
import kd.scm.mal.common.placeorder.service.EcCheckoutData;
import kd.scm.mal.common.placeorder.service.XfsPlaceOrderService;

import net.sf.json.JSONObject;

public class XfsSplitOrderMessageHandlerTest {

	@Before
	public void setUp() {
		TestData.reset();
	}

	@Test
	public void childOrdersCreatedAndMallOrderLinesPointedAtThem() {
		// The returned map carries the saved mal_order id under "billid", and that order's
		// jdorderid holds the platform order number.
		Object billId = new XfsPlaceOrderService().placeOrder(1, EcCheckoutData.form("7")).get("billid");
		String orderNo = BusinessDataServiceHelper.loadSingle(billId, "mal_order").getString("jdorderid");
		// Two SKU groups yield children numbered orderNo-1 and orderNo-2, in group order.
		String msg = JSONObject.fromObject(XfsApi.split(orderNo,
				Arrays.asList(Collections.singletonList("100001"), Collections.singletonList("100002")))).toString();

		assertTrue(new XfsSplitOrderMessageHandler().doExcute(new DynamicObject[] { TestData.ecMessage("5", msg) }));

		// 3 = the parent order plus the two children.
		assertEquals(3, QueryServiceHelper.query("pbd_order_xfs", "id", null).size());
		// Columns: SKU, price, order amount, net amount, tax amount, freight. Amounts follow the
		// quantity of 2: 2 × 113 = 226 = 200 + 26, and 2 × 56.50 = 113 = 100 + 13.
		String[][] expected = { { "100001", "113", "226", "200", "26", "8" }, { "100002", "56.50", "113", "100", "13", "0" } };
		for (int i = 0; i < 2; i++) {
			// Child i is found by the suffix i + 1 on the parent number.
			DynamicObject child = BusinessDataServiceHelper.loadSingle("pbd_order_xfs", "id",
					new QFilter("orderid", "=", orderNo + "-" + (i + 1)).toArray());
			assertEquals(orderNo, child.getString("porderid"));
			assertEquals("10", child.getString("state"));
			DynamicObject line = child.getDynamicObjectCollection("entryentity").get(0);
			assertEquals(expected[i][0], line.getString("goods.number"));
			assertEquals(2, line.getInt("qty"));
			assertEquals(0, new BigDecimal(expected[i][1]).compareTo(line.getBigDecimal("price")));
			assertEquals(0, new BigDecimal(expected[i][2]).compareTo(child.getBigDecimal("orderamount")));
			assertEquals(0, new BigDecimal(expected[i][3]).compareTo(child.getBigDecimal("ordernakedamount")));
			assertEquals(0, new BigDecimal(expected[i][4]).compareTo(child.getBigDecimal("ordertaxamount")));
			assertEquals(0, new BigDecimal(expected[i][5]).compareTo(child.getBigDecimal("freight")));
		}
		// Every mall order line must now point at the child order holding its SKU.
		for (DynamicObject line : BusinessDataServiceHelper.loadSingle(billId, "mal_order").getDynamicObjectCollection("entryentity")) {
			String sub = line.getString("goods.number").equals("100001") ? "-1" : "-2";
			assertEquals(orderNo + sub, line.getDynamicObject("order").getString("orderid"));
		}
	}
}
