/*
 * Runs the add, price, status and update ZKH product handlers over one shared batch of five
 * messages of types "1", "2" and "3", with external search on. Only A1 has a mall goods record
 * with source "8"; A2 has none and P1's has source "7".
 */
package kd.scm.mal.common.ecmessage.msg.zkh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.mal.common.TestData;

public class ZkhProdMessageHandlerTest {

	@Before
	public void setUp() {
		TestData.reset();
	}

	/** With the external search on, only the SKUs synced into the mall are updated; no SKU of its type: retried. */
	@Test
	public void syncedSkusOfEachTypeUpdatedOthersRetried() {
		SystemParamServiceHelper.setParam("enableexternalsearch", "true");
		TestData.save("pbd_mallgoods", "number", "A1", "source", "8");
		TestData.save("pbd_mallgoods", "number", "P1", "source", "7");
		DynamicObject[] msgs = { TestData.ecMessage("1", "{\"skuId\":\"A1\"}"), TestData.ecMessage("1", "{\"skuId\":\"A2\"}"),
				TestData.ecMessage("2", "{\"skuId\":\"P1\"}"), TestData.ecMessage("2", "{\"skuId\":\"A1\"}"),
				TestData.ecMessage("3", "{\"skuId\":\"A1\"}") };
		assertTrue(new ZkhProdAddMessageHandler().doExcute(msgs));
		assertTrue(new ZkhProdPriceMessageHandler().doExcute(msgs));
		assertTrue(new ZkhProdStatusMessageHandler().doExcute(msgs));
		assertFalse(new ZkhProdUpdateMessageHandler().doExcute(msgs));
		// Across all four handlers, three flows are started, all for A1, in the order listed.
		assertEquals(Arrays.asList("SRM_ZKH_GOODS_UPDATE [A1]", "SRM_ZKH_PRICE_UPDATE [A1]", "SRM_ZKH_GOODS_UPDATE [A1]"),
				TestData.startedFlows());
		// After the four calls, every message in the batch shows retrytimes 1, including the ones
		// that led to a flow.
		for (DynamicObject m : msgs) {
			assertEquals(1, BusinessDataServiceHelper.loadSingle(m.getPkValue(), "pbd_ecmessage").getInt("retrytimes"));
		}
	}
}
