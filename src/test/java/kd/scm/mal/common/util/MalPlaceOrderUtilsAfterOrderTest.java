/*
 * Tests what MalPlaceOrderUtils does after an e-commerce order is placed: confirming receipt,
 * handling cancellation by the platform, writing parcel data onto order lines, and filtering
 * materials by a purchase type. Orders are placed through the place-order services against
 * per-platform EcMall state. System parameters are set at the start of each test. Effects are read
 * back through the service helpers, including the operations listed in
 * OperationServiceHelper.EXECUTED and the service calls listed in DispatchServiceHelper.CALLS.
 */
package kd.scm.mal.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;
import kd.scm.common.helper.apiconnector.api.mall.XyApi;
import kd.scm.mal.common.TestData;
import kd.scm.mal.common.placeorder.service.DlPlaceOrderService;
import kd.scm.mal.common.placeorder.service.EcCheckoutData;
import kd.scm.mal.common.placeorder.service.SnPlaceOrderService;
import kd.scm.mal.common.placeorder.service.XyPlaceOrderService;

/** After an e-commerce order: receipt, cancellation by the platform, XY parcels, material filters. */
public class MalPlaceOrderUtilsAfterOrderTest {
	@Before
	public void setUp() {
		TestData.reset();
	}

	/**
	 * The receipt response is keyed by bill number, so the tests look it up from the primary key.
	 */
	private static String billno(Object pk) {
		return BusinessDataServiceHelper.loadSingle(pk, "mal_order").getString("billno");
	}

	@SuppressWarnings("unchecked")
	@Test
	public void confirmReceiptOfSuningAndDeliOrders() {
		SystemParamServiceHelper.setParam("bizflow", "2");
		DynamicObject snForm = EcCheckoutData.form("3");
		EcMall.of("3").sku("100001").factorySend = true;
		Object sn = new SnPlaceOrderService().placeOrder(1, snForm).get("billid");
		Object dl = new DlPlaceOrderService().placeOrder(1, EcCheckoutData.form("5")).get("billid");
		// A platform-1 order and a saved-only (status A) platform-5 order are passed as well. The
		// response keys show that only the two placed orders are confirmed.
		Object self = TestData.save("mal_order", "billstatus", "C", "platform", "1").getPkValue();
		Object saved = TestData.save("mal_order", "billstatus", "A", "platform", "5").getPkValue();

		Map<String, Object> answer = MalPlaceOrderUtils.malConfirmRecevie(new Object[] { sn, dl, self, saved });

		EcMall.Order snOrder = EcMall.of("3").orders.values().iterator().next();
		EcMall.Order dlOrder = EcMall.of("5").orders.values().iterator().next();
		Map<String, Map<String, Object>> response = (Map<String, Map<String, Object>>) answer.get("response");
		assertEquals(new HashSet<>(Arrays.asList(billno(sn), billno(dl))), response.keySet());
		assertEquals(snOrder.id, response.get(billno(sn)).get("orderId"));
		assertEquals(Collections.singleton("100001"), response.get(billno(sn)).get("skus"));
		assertTrue(snOrder.lines.get(0).received);
		assertFalse(snOrder.lines.get(1).received);
		assertEquals(dlOrder.id, response.get(billno(dl)).get("orderId"));
		// Confirming receipt also moves the platform-5 order state to 2.
		assertEquals("2", dlOrder.state);
		// totalMsg has one line per problem, each ending in a newline.
		assertEquals("单据" + billno(sn) + "中商品[100002]不是厂送商品不需确认收货。\n", answer.get("totalMsg"));
	}

	@Test
	public void platformCancelsAWholeOrder() {
		// Both parameters are set before the call. Under them, the cancellation reaches the linked
		// pur_order and pm_purorderbill.
		SystemParamServiceHelper.setParam("cqscmconfig", "true");
		SystemParamServiceHelper.setParam("bizflow", "2");
		DynamicObject order = TestData.ecMalOrder("4", "X1", "PO1", "PO1");
		Object purOrder = TestData.save("pur_order", "billno", "PO1", "billstatus", "C", "cfmstatus", "B").getPkValue();
		DynamicObject pmOrder = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
		// The pm_purorderbill is tied to the mall order only through srcbillid on its entry line,
		// and later its cancelstatus is expected to become B.
		pmOrder.getDynamicObjectCollection("billentry").addNew().set("srcbillid", order.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { pmOrder });

		// X9 belongs to no order, so only X1 is returned.
		assertEquals(Collections.singleton("X1"),
				MalPlaceOrderUtils.malOrderInvalidProcessor(new HashSet<>(Arrays.asList("X1", "X9")), "4"));

		assertEquals("0", QueryServiceHelper.queryOne("pbd_order_xy", "orderstate", null).getString("orderstate"));
		DynamicObject after = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "mal_order");
		// A whole-order cancel sets orderstatus to 0 and every line to entrystatus F and ERP
		// status Z. It also runs one cancelorder operation on the mall order.
		assertEquals("0", after.getString("orderstatus"));
		for (DynamicObject row : after.getDynamicObjectCollection("entryentity")) {
			assertEquals("F", row.getString("entrystatus"));
			assertEquals("Z", row.getString("erpbillstatus"));
		}
		assertEquals(Collections.singletonList("cancelorder mal_order " + order.getPkValue()), OperationServiceHelper.EXECUTED);
		assertEquals("E", BusinessDataServiceHelper.loadSingle(purOrder, "pur_order").getString("billstatus"));
		assertEquals("B", BusinessDataServiceHelper.loadSingle(pmOrder.getPkValue(), "pm_purorderbill").getString("cancelstatus"));
		// The whole bill's budget is returned with the action delete, not released line by line.
		Object[] call = DispatchServiceHelper.CALLS.get(0);
		assertEquals("epm.eb.BgControlService.returnBudget", call[0]);
		assertArrayEquals(new Object[] { "mal_order", order.getPkValue().toString(), "delete" }, (Object[]) call[1]);
	}

	@Test
	public void jdCancelsOneSubOrderThenTheRest() {
		// P is the parent platform order, and C1 and C2 are its sub-orders, all starting in state
		// 1. Each mall order line points to one sub-order.
		Object p = TestData.save("pbd_jdorder", "number", "P", "jdorderid", "P", "jdorderstate", "1").getPkValue();
		Object c1 = TestData.save("pbd_jdorder", "number", "C1", "jdorderid", "C1", "jdorderstate", "1").getPkValue();
		Object c2 = TestData.save("pbd_jdorder", "number", "C2", "jdorderid", "C2", "jdorderstate", "1").getPkValue();
		DynamicObject order = TestData.save("mal_order", "billstatus", "C", "platform", "2", "ecsource", "pbd_jdorder",
				"ecorderid", p, "jdorderid", "P", "orderstatus", "1", "settleorg", TestData.ORG);
		for (Object child : new Object[] { c1, c2 }) {
			DynamicObject row = order.getDynamicObjectCollection("entryentity").addNew();
			row.set("order", child);
			row.set("erpbillnumber", "PO2");
		}
		SaveServiceHelper.save(new DynamicObject[] { order });

		assertEquals(Collections.singleton("P"),
				MalPlaceOrderUtils.malOrderInvalidProcessor(new HashSet<>(Collections.singleton("C1")), "2"));
		DynamicObject after = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "mal_order");
		DynamicObjectCollection rows = after.getDynamicObjectCollection("entryentity");
		assertEquals("1", after.getString("orderstatus"));
		assertEquals("F", rows.get(0).getString("entrystatus"));
		assertEquals("", rows.get(1).getString("entrystatus"));
		assertEquals("0", BusinessDataServiceHelper.loadSingle(c1, "pbd_jdorder").getString("jdorderstate"));
		assertEquals("1", BusinessDataServiceHelper.loadSingle(p, "pbd_jdorder").getString("jdorderstate"));

		// Clearing the call list makes the second round's calls start at index 0.
		DispatchServiceHelper.CALLS.clear();
		// The second round passes P and C2 and returns only C2. The last open line is cancelled,
		// so the order status drops to 0.
		assertEquals(Collections.singleton("C2"),
				MalPlaceOrderUtils.malOrderInvalidProcessor(new HashSet<>(Arrays.asList("P", "C2")), "2"));
		after = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "mal_order");
		assertEquals("0", after.getString("orderstatus"));
		assertEquals("F", after.getDynamicObjectCollection("entryentity").get(1).getString("entrystatus"));
		// rows comes from the first load. Entry ids do not change across saves, so it still names
		// the second line.
		String entryId = rows.get(1).getPkValue().toString();
		assertEquals("scm.pur.IPurOrderService.cancelOrderUpdateStatus", DispatchServiceHelper.CALLS.get(0)[0]);
		assertEquals(Collections.singletonList(entryId), ((Object[]) DispatchServiceHelper.CALLS.get(0)[1])[0]);
		// A partial cancel first updates the purchase order status for the single entry, then
		// releases that entry's budget instead of returning the whole bill's.
		assertEquals("epm.eb.BgControlService.releaseBudget", DispatchServiceHelper.CALLS.get(1)[0]);
		assertArrayEquals(new Object[] { "mal_order", order.getPkValue().toString(), entryId },
				(Object[]) DispatchServiceHelper.CALLS.get(1)[1]);
		// Two operations in total were recorded across both rounds.
		assertEquals(2, OperationServiceHelper.EXECUTED.size());
	}

	@Test
	public void xyParcelWrittenOntoItsLines() {
		new XyPlaceOrderService().placeOrder(1, EcCheckoutData.form("4"));
		String orderId = EcMall.of("4").orders.keySet().iterator().next();
		// Package PK1 with send number SF100 holds only SKU 100001 of the two-line order.
		XyApi.ship(orderId, "PK1", "SF100", "100001");

		// Maps each package id to its platform order id.
		MalPlaceOrderUtils.xyPackageMsgPostProcessor(Collections.singletonMap("PK1", orderId));

		DynamicObjectCollection rows = QueryServiceHelper.query("pbd_order_xy",
				"entryentity.goods.number sku,entryentity.packageid packageid,entryentity.sendno sendno",
				new QFilter[] { new QFilter("orderid", "=", orderId) }, "entryentity.seq");
		assertEquals("100001 PK1 SF100", rows.get(0).getString("sku") + " " + rows.get(0).getString("packageid") + " "
				+ rows.get(0).getString("sendno"));
		assertEquals("100002  ", rows.get(1).getString("sku") + " " + rows.get(1).getString("packageid") + " "
				+ rows.get(1).getString("sendno"));
	}

	@Test
	public void materialsOfAPurchaseTypesServiceAttribute() {
		Object goodsAttr = TestData.save("bd_serviceattribute").getPkValue();
		Object serviceAttr = TestData.save("bd_serviceattribute").getPkValue();
		// The purchase type reaches its service attribute through its line type.
		Object lineType = TestData.save("bd_linetype", "serviceattribute", serviceAttr).getPkValue();
		DynamicObject purType = TestData.save("bd_purtype", "linetype", lineType);
		DynamicObject goods = BusinessDataServiceHelper.newDynamicObject("bd_material");
		goods.getDynamicObjectCollection("serviceattribute").addNew().set("fbasedataid", goodsAttr);
		DynamicObject both = BusinessDataServiceHelper.newDynamicObject("bd_material");
		both.getDynamicObjectCollection("serviceattribute").addNew().set("fbasedataid", goodsAttr);
		both.getDynamicObjectCollection("serviceattribute").addNew().set("fbasedataid", serviceAttr);
		// goods carries only goodsAttr, while both carries goodsAttr and serviceAttr.
		SaveServiceHelper.save(new DynamicObject[] { goods, both });

		// The filter keeps materials that carry the line type's service attribute, so only both
		// matches.
		QFilter filter = MalPlaceOrderUtils.getMaterialFiltersByPurtype(purType);

		DynamicObjectCollection found = QueryServiceHelper.query("bd_material", "id", new QFilter[] { filter });
		assertEquals(1, found.size());
		assertEquals(both.getPkValue(), found.get(0).get("id"));
		// Every attribute id on the material's service-attribute collection is returned.
		assertEquals(new HashSet<>(Arrays.asList(goodsAttr, serviceAttr)),
				MalPlaceOrderUtils.getServiceAttrIdSetByMaterial(BusinessDataServiceHelper.loadSingle(both.getPkValue(), "bd_material")));
	}
}
