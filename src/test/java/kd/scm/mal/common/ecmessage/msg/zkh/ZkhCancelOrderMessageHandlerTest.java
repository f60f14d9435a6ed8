/*
 * Checks ZkhCancelOrderMessageHandler against three mall orders on platform "8". Cancel messages
 * for existing orders set their orderstatus to "0" and are consumed. A message for an unknown
 * order id makes the batch return false, and only that message is left unconsumed with a retry.
 */
package kd.scm.mal.common.ecmessage.msg.zkh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.common.TestData;

public class ZkhCancelOrderMessageHandlerTest {
	@Before
	public void setUp() {
		TestData.reset();
	}

	private static DynamicObject message(String orderId) {
		return TestData.ecMessage("4", "{\"orderId\":\"" + orderId + "\"}");
	}

	@Test
	public void cancelledOrdersConsumedOthersRetried() {
		for (String orderId : new String[] { "Z1", "Z2", "Z3" }) {
			TestData.ecMalOrder("8", orderId, "PO-" + orderId);
		}
		assertTrue(new ZkhCancelOrderMessageHandler().doExcute(new DynamicObject[] { message("Z1"), message("Z2") }));
		StringBuilder states = new StringBuilder();
		QueryServiceHelper.query("mal_order", "jdorderid,orderstatus", null, "jdorderid")
				.forEach(o -> states.append(o.getString("jdorderid")).append('=').append(o.getString("orderstatus")).append(' '));
		// The query is sorted by jdorderid: Z1 and Z2 were cancelled, while Z3, which had no
		// message, keeps "1".
		assertEquals("Z1=0 Z2=0 Z3=1 ", states.toString());

		DynamicObject z3 = message("Z3");
		DynamicObject z9 = message("Z9");
		// One unknown order in a batch is enough for doExcute to return false, yet the known order
		// Z3 in the same batch is still consumed with no retry.
		assertFalse(new ZkhCancelOrderMessageHandler().doExcute(new DynamicObject[] { z3, z9 }));
		z3 = BusinessDataServiceHelper.loadSingle(z3.getPkValue(), "pbd_ecmessage");
		z9 = BusinessDataServiceHelper.loadSingle(z9.getPkValue(), "pbd_ecmessage");
		assertTrue(z3.getBoolean("consumed"));
		assertEquals(0, z3.getInt("retrytimes"));
		assertFalse(z9.getBoolean("consumed"));
		assertEquals(1, z9.getInt("retrytimes"));
	}
}
