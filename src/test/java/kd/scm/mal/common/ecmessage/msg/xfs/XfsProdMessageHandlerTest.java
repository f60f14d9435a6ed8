package kd.scm.mal.common.ecmessage.msg.xfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.ServiceFlowServiceHelper;
import kd.scm.mal.common.TestData;

public class XfsProdMessageHandlerTest {

	@Before
	public void setUp() {
		TestData.reset();
		ServiceFlowServiceHelper.STARTED.clear();
	}

	@Test
	public void eachHandlerStartsItsFlowForTheSkusOfItsType() {
		DynamicObject[] msgs = { TestData.ecMessage("1", "{\"skuNo\":\"A1\"}"), TestData.ecMessage("2", "{\"skuNo\":\"P1\"}"),
				TestData.ecMessage("2", "{\"skuNo\":\"P2\"}"), TestData.ecMessage("3", "{\"skuNo\":\"S1\"}"),
				TestData.ecMessage("4", "{\"skuNo\":\"U1\"}") };
		assertTrue(new XfsProdAddMessageHandler().doExcute(msgs));
		assertTrue(new XfsProdPriceMessageHandler().doExcute(msgs));
		assertTrue(new XfsProdStatusMessageHandler().doExcute(msgs));
		assertTrue(new XfsProdUpdateMessageHandler().doExcute(msgs));
		assertEquals(Arrays.asList("SRM_XFS_GOODS_UPDATE [A1]", "SRM_XFS_PRICE_UPDATE [P1, P2]", "SRM_XFS_GOODS_UPDATE [S1]",
				"SRM_XFS_GOODS_UPDATE [U1]"), started());
	}

	/** The flows started, as "flow [skus]". */
	static List<String> started() {
		List<String> res = new ArrayList<>();
		for (Object[] s : ServiceFlowServiceHelper.STARTED) {
			res.add(s[0] + " " + ((Map<?, ?>) s[1]).get("skus"));
		}
		return res;
	}
}
