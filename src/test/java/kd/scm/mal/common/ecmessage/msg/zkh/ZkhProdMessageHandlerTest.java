package kd.scm.mal.common.ecmessage.msg.zkh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.ServiceFlowServiceHelper;
import kd.scm.mal.common.TestData;

public class ZkhProdMessageHandlerTest {

	@Before
	public void setUp() {
		TestData.reset();
		ServiceFlowServiceHelper.STARTED.clear();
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
		assertEquals(Arrays.asList("SRM_ZKH_GOODS_UPDATE [A1]", "SRM_ZKH_PRICE_UPDATE [A1]", "SRM_ZKH_GOODS_UPDATE [A1]"), started());
		for (DynamicObject m : msgs) {
			assertEquals(1, BusinessDataServiceHelper.loadSingle(m.getPkValue(), "pbd_ecmessage").getInt("retrytimes"));
		}
	}

	private static List<String> started() {
		List<String> res = new ArrayList<>();
		for (Object[] s : ServiceFlowServiceHelper.STARTED) {
			res.add(s[0] + " " + ((Map<?, ?>) s[1]).get("skus"));
		}
		return res;
	}
}
