/*
 * Checks that ZkhInvoiceAuditMessageHandler turns a batch of type "7" messages into a single call
 * to the purchase invoice service. The call's one argument maps each markId to its markId, source
 * "8" and status. A message of another type makes no further call and is retried.
 */
package kd.scm.mal.common.ecmessage.msg.zkh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.mal.common.TestData;

public class ZkhInvoiceAuditMessageHandlerTest {

	@Before
	public void setUp() {
		TestData.reset();
	}

	@Test
	public void invoiceServiceCalledWithEachMarkIdOtherwiseRetried() {
		assertTrue(new ZkhInvoiceAuditMessageHandler().doExcute(new DynamicObject[] {
				TestData.ecMessage("7", "{\"markId\":\"M1\",\"state\":\"1\"}"),
				TestData.ecMessage("7", "{\"markId\":\"M2\",\"state\":\"0\"}") }));
		assertEquals(1, DispatchServiceHelper.CALLS.size());
		assertEquals("scm.pur.IPurInvoiceService.updateEcInvoice", DispatchServiceHelper.CALLS.get(0)[0]);
		// The call's arguments are an Object array whose first element is the map keyed by markId,
		// with one entry per message.
		Map<?, ?> param = (Map<?, ?>) ((Object[]) DispatchServiceHelper.CALLS.get(0)[1])[0];
		assertEquals(2, param.size());
		// A TreeMap sorts the keys so that the string comparison doesn't depend on the iteration
		// order of the inner map.
		assertEquals("{markId=M1, source=8, status=1}", new TreeMap<>((Map<?, ?>) param.get("M1")).toString());
		assertEquals("{markId=M2, source=8, status=0}", new TreeMap<>((Map<?, ?>) param.get("M2")).toString());

		DynamicObject other = TestData.ecMessage("5", "{\"orderId\":\"Z1\",\"state\":\"1\",\"orderType\":\"1\"}");
		assertFalse(new ZkhInvoiceAuditMessageHandler().doExcute(new DynamicObject[] { other }));
		assertEquals(1, DispatchServiceHelper.CALLS.size());
		assertEquals(1, BusinessDataServiceHelper.loadSingle(other.getPkValue(), "pbd_ecmessage").getInt("retrytimes"));
	}
}
