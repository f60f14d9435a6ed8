/*
 * Tests the MalPlaceOrderUtils lookups used while placing an order: platform SKU prices and
 * freight, mapping SKU numbers to goods ids, finding the city of an admin division, and reading
 * order records. Each test starts from TestData.reset, and platform behaviour comes from the
 * EcMall state that each test configures.
 */
package kd.scm.mal.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;
import kd.scm.mal.common.TestData;

public class MalPlaceOrderUtilsTest {
	@Before
	public void setUp() {
		TestData.reset();
	}

	@Test
	public void pricesFreightAndGoodsOfJdSkus() {
		EcMall jd = EcMall.of("2");
		// Tax price 113 at rate 13 gives a price of 100 (113 / 1.13). The unknown SKU X is left
		// out of the result map.
		jd.addSku("100001", "笔记本", new BigDecimal("113"), new BigDecimal("13"), 5);
		jd.freight = new BigDecimal("8");
		// Freight of 8 applies unless the order total is over 200.
		jd.freeFreightOver = new BigDecimal("200");
		Map<String, PriceInfo> prices = MalPlaceOrderUtils.getMalGoodsPrice("2", Arrays.asList("100001", "X"), null).get("2");
		assertEquals(1, prices.size());
		assertEquals(0, new BigDecimal("100").compareTo(prices.get("100001").getPrice()));
		assertEquals(0, new BigDecimal("113").compareTo(prices.get("100001").getTaxPrice()));

		Object county = TestData.save("bd_admindivision", "number", "440105", "level", 3).getPkValue();
		DynamicObject form = TestData.checkoutForm();
		DynamicObject line = TestData.checkoutLine(form, "goods", 100001L, "qty", 1);
		// One unit at 113 stays below 200, so freight is 8.
		assertEquals(0, new BigDecimal("8").compareTo(MalPlaceOrderUtils.getMalFreight("2", county.toString(), "1",
				form.getDynamicObjectCollection("entryentity1"), 1, "")));
		// no address chosen yet: the freight is asked without a region
		assertEquals(0, new BigDecimal("8").compareTo(MalPlaceOrderUtils.getMalFreight("2", "", "1",
				form.getDynamicObjectCollection("entryentity1"), 1, "")));
		// With qty1 at 2 the line comes to 226, above 200, so freight is zero.
		line.set("qty1", 2);
		assertEquals(0, BigDecimal.ZERO.compareTo(MalPlaceOrderUtils.getMalFreight("2", county.toString(), "1",
				form.getDynamicObjectCollection("entryentity1"), 1, "")));

		// Two goods share number 100001. Only the source-2 one is returned for platform 2.
		Object goods = TestData.save("pbd_goods", "number", "100001", "source", "2").getPkValue();
		TestData.save("pbd_goods", "number", "100001", "source", "9");
		assertEquals(Collections.singletonMap("100001", goods.toString()),
				MalPlaceOrderUtils.getMalGoods(Arrays.asList("100001"), null, null, "2"));
		// A number with no goods for the platform throws a KDException instead of returning a
		// partial map.
		try {
			MalPlaceOrderUtils.getMalGoods(Arrays.asList("100002"), null, null, "2");
			throw new AssertionError();
		} catch (KDException e) {
			assertEquals("京东获取pbd_goods资料ID失败。", e.getMessage());
		}
	}

	@Test
	public void cityIdOfACountyAndOfAMunicipality() {
		// The tree is province 44, city 4401 and county 440106, and separately level-1 00123 with
		// level-2 0012301 beneath it.
		Object gd = TestData.save("bd_admindivision", "number", "44", "level", 1, "longnumber", "44").getPkValue();
		Object gz = TestData.save("bd_admindivision", "number", "4401", "level", 2, "parent", gd, "longnumber", "44.4401")
				.getPkValue();
		Object th = TestData.save("bd_admindivision", "number", "440106", "level", 3, "parent", gz,
				"longnumber", "44.4401.440106").getPkValue();
		Object bj = TestData.save("bd_admindivision", "number", "00123", "level", 1, "longnumber", "00123").getPkValue();
		Object cy = TestData.save("bd_admindivision", "number", "0012301", "level", 2, "parent", bj,
				"longnumber", "00123.0012301").getPkValue();
		// A county maps to its level-2 parent, a level-2 entry under 00123 maps to that level-1
		// parent, and a level-1 entry maps to an empty string.
		assertEquals(gz.toString(), MalPlaceOrderUtils.getCityId(th.toString()));
		assertEquals(bj.toString(), MalPlaceOrderUtils.getCityId(cy.toString()));
		assertEquals("", MalPlaceOrderUtils.getCityId(gd.toString()));
	}

	@Test
	public void jdOrderLookups() {
		Object goods = TestData.save("pbd_goods", "number", "100001", "source", "2").getPkValue();
		DynamicObject jdOrder = TestData.save("pbd_jdorder", "number", "J1", "jdorderid", "J1", "jdorderstate", "1");
		jdOrder.getDynamicObjectCollection("entryentity").addNew().set("goods", goods);
		SaveServiceHelper.save(new DynamicObject[] { jdOrder });
		String pk = jdOrder.getPkValue().toString();

		// Platform 9 resolves to the pbd_jdorder entity.
		assertEquals("pbd_jdorder", MalPlaceOrderUtils.getPlatformId("9"));
		assertEquals(pk, MalPlaceOrderUtils.getParentOrderPkId("J1", "2").toString());
		assertEquals("J1", MalPlaceOrderUtils.getOrderId("2", pk));
		// The order is found from its id, its platform and a SKU number on one of its lines, and a
		// SKU on no line gives null.
		assertEquals(pk, MalPlaceOrderUtils.getOrderPkId("J1", "2", "100001").toString());
		assertEquals(null, MalPlaceOrderUtils.getOrderPkId("J1", "2", "100002"));
		assertEquals("J1", MalPlaceOrderUtils.getOrderDyn(pk, "2").getString("jdorderid"));
	}
}
