/*
 * Drives ZkhAfterOrderStateMessageHandler end to end. A return request on platform "8" is saved
 * against a two-unit order placed in the EcMall fake, and ZKHAfterSaleService submits it so that
 * the mall records one after-sale service. A state message naming that service id is then handled,
 * and the test checks the servicestatus and quantity on the request and on its after-sale row. It
 * then checks that a message of another type is refused and its retry counter raised.
 */
package kd.scm.mal.common.ecmessage.msg.zkh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;
import kd.scm.mal.common.TestData;
import kd.scm.mal.common.aftersale.impl.ZKHAfterSaleService;

public class ZkhAfterOrderStateMessageHandlerTest {

	@Before
	public void setUp() {
		TestData.reset();
	}

	@Test
	public void returnRequestOfTheServiceGetsTheNewState() {
		EcMall mall = EcMall.of("8");
		mall.addSku("100001", "签字笔", new BigDecimal("10"), new BigDecimal("13"), 9);
		String orderId = mall.submit("T1", Collections.singletonMap("100001", 2)).id;
		// Both orderid and porderid carry the mall order id, which ties the return row's ecorder
		// to the order submitted above.
		Object zkhOrder = TestData.save("pbd_order_zkh", "orderid", orderId, "porderid", orderId).getPkValue();
		DynamicObject req = BusinessDataServiceHelper.newDynamicObject("mal_returnreq");
		req.set("platform", "8");
		req.set("cfmstatus", "A");
		DynamicObject row = req.getDynamicObjectCollection("entryentity").addNew();
		row.set("ecordertype", "pbd_order_zkh");
		row.set("ecorder", zkhOrder);
		row.set("goods", TestData.save("pbd_goods", "number", "100001").getPkValue());
		row.set("qty", 2);
		row.set("returntype", "10");
		row.set("pickwaretype", "Z1");
		SaveServiceHelper.save(new DynamicObject[] { req });
		assertTrue(new ZKHAfterSaleService().submitAfterSale(req));
		// After the submit the mall holds one service, so its first key is the id that the state
		// message below must name.
		String serviceId = mall.afterSales.services.keySet().iterator().next();

		assertTrue(new ZkhAfterOrderStateMessageHandler().doExcute(new DynamicObject[] {
				TestData.ecMessage("6", "{\"serviceId\":\"" + serviceId + "\",\"state\":\"1\"}") }));

		DynamicObject saved = BusinessDataServiceHelper.loadSingle(req.getPkValue(), "mal_returnreq");
		assertEquals("5", saved.getString("servicestatus"));
		DynamicObject afterSale = saved.getDynamicObjectCollection("aftersaleentry").get(0);
		assertEquals("5", afterSale.getString("servicestatus"));
		assertEquals(2, afterSale.getInt("serviceqty"));

		// A type "5" message with an orderId is not handled here: doExcute returns false and the
		// stored message shows retrytimes 1.
		DynamicObject other = TestData.ecMessage("5", "{\"orderId\":\"Z1\",\"state\":\"1\"}");
		assertFalse(new ZkhAfterOrderStateMessageHandler().doExcute(new DynamicObject[] { other }));
		assertEquals(1, BusinessDataServiceHelper.loadSingle(other.getPkValue(), "pbd_ecmessage").getInt("retrytimes"));
	}
}
