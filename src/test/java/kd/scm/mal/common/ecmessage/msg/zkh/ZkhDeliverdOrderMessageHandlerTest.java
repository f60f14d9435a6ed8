/*
 * Checks ZkhDeliverdOrderMessageHandler with auto-receipt switched on. Three ZKH order records
 * start in state "0", and a mall order links Z1 and Z2 through its entry rows. A purchase order
 * has one line of 3 for each mall row, pointing back through srcbillid and srcentryid. Delivery
 * messages then set each record's state, and only the purchase line over Z1, whose message carries
 * state "1", is received in full.
 */
package kd.scm.mal.common.ecmessage.msg.zkh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.mal.common.TestData;

public class ZkhDeliverdOrderMessageHandlerTest {

	@Before
	public void setUp() {
		TestData.reset();
	}

	@Test
	public void statesUpdatedAndDeliveredLinesReceived() {
		// Turns on the ecautoreceive parameter, which the receiveqty checks at the end exercise.
		SystemParamServiceHelper.setParam("ecautoreceive", "true");
		Object z1 = TestData.save("pbd_order_zkh", "orderid", "Z1", "state", "0").getPkValue();
		Object z2 = TestData.save("pbd_order_zkh", "orderid", "Z2", "state", "0").getPkValue();
		TestData.save("pbd_order_zkh", "orderid", "P1", "state", "0");
		DynamicObject malOrder = BusinessDataServiceHelper.newDynamicObject("mal_order");
		malOrder.set("platform", "8");
		malOrder.set("ecsource", "pbd_order_zkh");
		malOrder.getDynamicObjectCollection("entryentity").addNew().set("order", z1);
		malOrder.getDynamicObjectCollection("entryentity").addNew().set("order", z2);
		SaveServiceHelper.save(new DynamicObject[] { malOrder });
		DynamicObject purOrder = BusinessDataServiceHelper.newDynamicObject("pur_order");
		// Each purchase line points at the mall order and at one of its entry rows in the same
		// order, so the first line traces to Z1 and the second to Z2.
		for (DynamicObject malRow : malOrder.getDynamicObjectCollection("entryentity")) {
			DynamicObject row = purOrder.getDynamicObjectCollection("materialentry").addNew();
			row.set("srcbillid", malOrder.getPkValue());
			row.set("srcentryid", malRow.getPkValue());
			row.set("qty", new BigDecimal(3));
		}
		SaveServiceHelper.save(new DynamicObject[] { purOrder });

		// P1 is linked to no mall order and its message has orderType "2", yet its state is still
		// set to "1" below.
		assertTrue(new ZkhDeliverdOrderMessageHandler().doExcute(new DynamicObject[] {
				TestData.ecMessage("5", "{\"orderId\":\"Z1\",\"state\":\"1\",\"orderType\":\"1\"}"),
				TestData.ecMessage("5", "{\"orderId\":\"Z2\",\"state\":\"2\",\"orderType\":\"1\"}"),
				TestData.ecMessage("5", "{\"orderId\":\"P1\",\"state\":\"1\",\"orderType\":\"2\"}") }));

		StringBuilder states = new StringBuilder();
		QueryServiceHelper.query("pbd_order_zkh", "orderid,state", null, "orderid")
				.forEach(o -> states.append(o.getString("orderid")).append('=').append(o.getString("state")).append(' '));
		assertEquals("P1=1 Z1=1 Z2=2 ", states.toString());
		DynamicObjectCollection lines = BusinessDataServiceHelper.loadSingle(purOrder.getPkValue(), "pur_order")
				.getDynamicObjectCollection("materialentry");
		// Z1's message carried state "1", so its line is received at its full 3; Z2's message
		// carried state "2", so its line stays at zero.
		assertEquals(0, new BigDecimal(3).compareTo(lines.get(0).getBigDecimal("receiveqty")));
		assertEquals(0, BigDecimal.ZERO.compareTo(lines.get(1).getBigDecimal("receiveqty")));
	}
}
