/*
 * Feeds the same batch of five platform messages to four handlers. Each handler picks out the
 * messages of its own type and starts one service flow with their SKUs.
 */
package kd.scm.mal.common.ecmessage.msg.xfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.mal.common.TestData;

public class XfsProdMessageHandlerTest {

	@Before
	public void setUp() {
		TestData.reset();
	}

	@Test
	public void eachHandlerStartsItsFlowForTheSkusOfItsType() {
		// Types "1" to "4", with two messages of type "2", so the price handler starts one flow
		// carrying both P1 and P2.
		DynamicObject[] msgs = { TestData.ecMessage("1", "{\"skuNo\":\"A1\"}"), TestData.ecMessage("2", "{\"skuNo\":\"P1\"}"),
				TestData.ecMessage("2", "{\"skuNo\":\"P2\"}"), TestData.ecMessage("3", "{\"skuNo\":\"S1\"}"),
				TestData.ecMessage("4", "{\"skuNo\":\"U1\"}") };
		assertTrue(new XfsProdAddMessageHandler().doExcute(msgs));
		assertTrue(new XfsProdPriceMessageHandler().doExcute(msgs));
		assertTrue(new XfsProdStatusMessageHandler().doExcute(msgs));
		assertTrue(new XfsProdUpdateMessageHandler().doExcute(msgs));
		// Flows appear in the order the handlers were called, and the type "1", "3" and "4"
		// handlers all start the same goods-update flow.
		assertEquals(Arrays.asList("SRM_XFS_GOODS_UPDATE [A1]", "SRM_XFS_PRICE_UPDATE [P1, P2]", "SRM_XFS_GOODS_UPDATE [S1]",
				"SRM_XFS_GOODS_UPDATE [U1]"), TestData.startedFlows());
	}
}
