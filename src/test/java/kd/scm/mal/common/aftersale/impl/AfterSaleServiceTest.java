/*
 * Drives the after-sale services for platforms "2" (JDAfterSaleService), "5" (DLAfterSaleService)
 * and "8" (ZKHAfterSaleService). Each test starts from a saved mal_returnreq request and ends at
 * the platform's after-sales records kept in EcMall. A platform order for 2 units of one SKU is
 * created, a return request pointing at the platform order bill is saved and submitted, and the
 * test reads back the services, the request's after-sale row and its status. It then checks the
 * available quantity, the expected service types, the pickup options and cancellation for each
 * platform. setUp builds a province, city and county chain whose county every request uses.
 */
package kd.scm.mal.common.aftersale.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.ecapi.jd.enums.ComponentExportEnum;
import kd.scm.common.helper.apiconnector.api.mall.AfterSales;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;
import kd.scm.mal.common.TestData;

public class AfterSaleServiceTest {
	/**
	 * Also used as the goods number on request lines, which ties each line to the ordered SKU.
	 */
	private static final String SKU = "100001";
	/**
	 * Kept per test because returnReq needs the county pk built in setUp.
	 */
	private Object county;

	@Before
	public void setUp() {
		TestData.reset();
		// The city and county link upward through parent. Only the county carries the full path as
		// its fullname.
		Object province = TestData.save("bd_admindivision", "number", "440000", "fullname", "广东省").getPkValue();
		Object city = TestData.save("bd_admindivision", "number", "440300", "parent", province).getPkValue();
		county = TestData.save("bd_admindivision", "number", "440305", "parent", city, "fullname", "广东省深圳市南山区")
				.getPkValue();
	}

	/** A platform mall selling the SKU, and an order of 2 of it. */
	private String order(String source) {
		// Per-source mall holding the SKU at a price of 10 and a 13 percent tax rate, then an
		// order for 2 of it, whose id is returned.
		EcMall mall = EcMall.of(source);
		mall.addSku(SKU, "签字笔", new BigDecimal("10"), new BigDecimal("13"), 9);
		return mall.submit("T1", Collections.singletonMap(SKU, 2)).id;
	}

	/** A saved return request of qty of the SKU from the platform order (entity, pk). */
	private DynamicObject returnReq(String platform, String orderEntity, Object orderPk, String pickwaretype, int qty) {
		// Each call also saves a new pbd_goods numbered SKU for the line.
		DynamicObject req = BusinessDataServiceHelper.newDynamicObject("mal_returnreq");
		req.set("billno", "TH-" + qty);
		req.set("platform", platform);
		req.set("admindivision", county);
		req.set("address", "科技园1号");
		req.set("linkman", "张三");
		req.set("phone", "13800000000");
		DynamicObject row = req.getDynamicObjectCollection("entryentity").addNew();
		row.set("ecordertype", orderEntity);
		row.set("ecorder", orderPk);
		row.set("goods", TestData.save("pbd_goods", "number", SKU).getPkValue());
		row.set("qty", qty);
		row.set("returntype", "10");
		row.set("pickwaretype", pickwaretype);
		row.set("retreason", "破损");
		SaveServiceHelper.save(new DynamicObject[] { req });
		return req;
	}

	/**
	 * Reads the request back from the store so that fields written by the service are seen.
	 */
	private static DynamicObject reload(DynamicObject req) {
		return BusinessDataServiceHelper.loadSingle(req.getPkValue(), "mal_returnreq");
	}

	private static DynamicObject afterSaleRow(DynamicObject req) {
		return reload(req).getDynamicObjectCollection("aftersaleentry").get(0);
	}

	/**
	 * Fails if the call returns normally. Any exception other than KDBizException propagates out
	 * of the test.
	 */
	private static void assertRefused(String message, Runnable call) {
		try {
			call.run();
			fail();
		} catch (KDBizException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void jdServiceIsAppliedCancelledTrackedAndBroughtBack() {
		String orderId = order("2");
		// Registers a platform address code for each division number on the chain built in setUp.
		EcMall.of("2").addresses.put("440000", "19");
		EcMall.of("2").addresses.put("440300", "1607");
		EcMall.of("2").addresses.put("440305", "3155");
		Object jdOrder = TestData.save("pbd_jdorder", "number", orderId).getPkValue();
		JDAfterSaleService service = new JDAfterSaleService();
		DynamicObject req = returnReq("2", "pbd_jdorder", jdOrder, "4", 1);
		// The first request, for 1 unit, is accepted. The second, for 2, is refused because only 1
		// of the 2 ordered units is left.
		assertTrue(service.submitAfterSale(req));
		assertFalse(service.submitAfterSale(returnReq("2", "pbd_jdorder", jdOrder, "4", 2)));
		// The refused request made no service, so this is the one from the first request.
		AfterSales.Service s = EcMall.of("2").afterSales.services.values().iterator().next();
		assertEquals(Collections.singletonMap(SKU, 1), s.skus);
		// The schedule update links the service bill to the request row and sets the status to
		// "1".
		service.updateAfterServiceSchedule(req);
		assertEquals(s.id, afterSaleRow(req).getString("afservicebill.number"));
		assertEquals(orderId, afterSaleRow(req).getString("afservicebill.orderid"));
		assertEquals("1", reload(req).getString("servicestatus"));
		// 2 ordered − 1 under service = 1.
		assertEquals(BigDecimal.ONE, service.getAvailableNumberComp(orderId, SKU));
		assertEquals(Arrays.asList(AfterSaleServiceTypeEnum.RETURN, AfterSaleServiceTypeEnum.EXCHANGE),
				service.getCustomerExpectComp(orderId, SKU));
		assertEquals(Arrays.asList(ComponentExportEnum.PICKUP, ComponentExportEnum.CUSTOMER_SEND),
				service.getComponentExport(orderId, SKU));
		assertEquals(Collections.singletonMap(s.id, true), service.canCancelAfterSale(orderId));
		List<String> orders = Collections.singletonList(orderId);
		List<String> ids = Collections.singletonList(s.id);
		// Cancelling returns the cancelled ids as Long. A second attempt is refused because
		// nothing is left to cancel.
		assertEquals(Collections.singletonList(Long.valueOf(s.id)), service.cancelAfterSale(orders, ids));
		assertRefused("没有可取消的服务单。", () -> service.cancelAfterSale(orders, ids));

		// Empty anonymous subclass, so the abstract model can collect the track entries.
		AbstractFormDataModel model = new AbstractFormDataModel() {
		};
		service.updateAfterSaleTrack(model, s.id);
		List<Map<String, Object>> track = model.entries.get("trackentryentity");
		// The track lists the submission, then the cancellation, and the second entry carries the
		// service id.
		assertEquals(Arrays.asList("提交售后申请", "取消售后申请"),
				Arrays.asList(track.get(0).get("opdetail"), track.get(1).get("opdetail")));
		assertEquals(s.id, track.get(1).get("afservicebillid"));

		// Refreshing after the cancel updates the existing after-sale row rather than adding one,
		// and sets status "6" on both the header and the row.
		service.updateAfterServiceSchedule(req);
		assertEquals(1, reload(req).getDynamicObjectCollection("aftersaleentry").size());
		assertEquals("6", reload(req).getString("servicestatus"));
		assertEquals("6", afterSaleRow(req).getString("servicestatus"));
	}

	@Test
	public void jdAppliesEveryLineOfARequestAndCancelsOnlyTheServicesAsked() {
		EcMall jd = EcMall.of("2");
		jd.addSku(SKU, "签字笔", new BigDecimal("10"), new BigDecimal("13"), 9);
		jd.addSku("100002", "铅笔", new BigDecimal("5"), new BigDecimal("13"), 9);
		// LinkedHashMap keeps the two SKUs in line order for the submitted order.
		Map<String, Integer> skus = new java.util.LinkedHashMap<>();
		skus.put(SKU, 2);
		skus.put("100002", 1);
		String orderId = jd.submit("T1", skus).id;
		jd.addresses.put("440000", "19");
		jd.addresses.put("440300", "1607");
		jd.addresses.put("440305", "3155");
		Object jdOrder = TestData.save("pbd_jdorder", "number", orderId).getPkValue();
		DynamicObject req = returnReq("2", "pbd_jdorder", jdOrder, "4", 2);
		DynamicObject first = req.getDynamicObjectCollection("entryentity").get(0);
		DynamicObject second = req.getDynamicObjectCollection("entryentity").addNew();
		// The second line copies the order reference and return fields from the first, and only
		// its goods and quantity differ.
		for (String field : new String[] { "ecordertype", "ecorder", "returntype", "pickwaretype", "retreason" }) {
			second.set(field, first.get(field));
		}
		second.set("goods", TestData.save("pbd_goods", "number", "100002").getPkValue());
		second.set("qty", 1);
		JDAfterSaleService service = new JDAfterSaleService();
		assertTrue(service.submitAfterSale(req));
		List<AfterSales.Service> services = new java.util.ArrayList<>(jd.afterSales.services.values());
		// One service per request line, each with its own SKU and quantity.
		assertEquals(Collections.singletonMap(SKU, 2), services.get(0).skus);
		assertEquals(Collections.singletonMap("100002", 1), services.get(1).skus);

		// Only the second service is cancelled, so the first stays in state "1".
		String asked = services.get(1).id;
		assertEquals(Collections.singletonList(Long.valueOf(asked)),
				service.cancelAfterSale(Collections.singletonList(orderId), Collections.singletonList(asked)));
		assertEquals("1", services.get(0).state);
	}

	@Test
	public void deliReturnMakesTheServiceBillAndBringsItsStateBack() {
		String orderId = order("5");
		Object dlOrder = TestData.save("pbd_order_dl", "orderid", orderId, "porderid", orderId).getPkValue();
		DLAfterSaleService service = new DLAfterSaleService();
		// Pickup type "40" is passed as given for this platform.
		DynamicObject req = returnReq("5", "pbd_order_dl", dlOrder, "40", 2);
		assertTrue(service.submitAfterSale(req));
		// Submitting creates the service bill and links it on the request's after-sale row.
		DynamicObject bill = afterSaleRow(req).getDynamicObject("afservicebill");
		assertEquals(orderId, bill.getString("orderid"));
		AfterSales.Service s = EcMall.of("5").afterSales.service(bill.getString("number"));
		assertEquals(Collections.singletonMap(SKU, 2), s.skus);

		// Moves the platform's service to state "5" so that the next refresh has a new state to
		// bring back.
		s.step("5", "退货完成");
		// A fresh load is passed so the service works from the saved request.
		service.updateAfterServiceSchedule(reload(req));
		assertEquals("5", reload(req).getString("servicestatus"));
		assertEquals(2, afterSaleRow(req).getInt("serviceqty"));
		assertNotNull(afterSaleRow(req).getDate("applydate"));

		assertEquals(Collections.singletonList(ComponentExportEnum.CUSTOMER_SEND),
				service.getComponentExport(orderId, SKU));
		assertEquals(Collections.singletonList(AfterSaleServiceTypeEnum.RETURN),
				service.getCustomerExpectComp(null, SKU, orderId, null, null));
		assertEquals(BigDecimal.ONE, service.getAvailableNumberComp(orderId, SKU));
		// Cancelling on this platform is refused with this fixed message.
		assertRefused("暂不支持得力退货取消，若有相关疑问，请联系得力客服人员。",
				() -> service.cancelAfterSale(null, orderId, null, s.id));
	}

	@Test
	public void zkhServiceIsSubmittedUpdatedAndCancelledUntilApproved() {
		String orderId = order("8");
		Object zkhOrder = TestData.save("pbd_order_zkh", "orderid", orderId, "porderid", orderId).getPkValue();
		ZKHAfterSaleService service = new ZKHAfterSaleService();
		DynamicObject req = returnReq("8", "pbd_order_zkh", zkhOrder, "Z1", 1);
		assertTrue(service.submitAfterSale(req));
		DynamicObject bill = afterSaleRow(req).getDynamicObject("afservicebill");
		// This platform's bill keeps the order id in porderid, where the "5" platform used
		// orderid.
		assertEquals(orderId, bill.getString("porderid"));
		AfterSales.Service s = EcMall.of("8").afterSales.service(bill.getString("number"));
		assertEquals(Collections.singletonMap(SKU, 1), s.skus);

		// After the service is moved to state "4", cancelling it is refused with a message naming
		// the service id.
		s.step("4", "审核通过");
		service.updateAfterServiceSchedule(reload(req));
		assertEquals("4", reload(req).getString("servicestatus"));
		assertEquals(1, afterSaleRow(req).getInt("serviceqty"));
		assertRefused("售后申请取消失败，原因：服务单" + s.id + "审核通过或售后完成不可取消。",
				() -> service.cancelAfterSale(null, orderId, null, s.id));

		// A second request whose service is still pending.
		DynamicObject other = returnReq("8", "pbd_order_zkh", zkhOrder, "Z2", 1);
		service.submitAfterSale(other);
		String otherId = afterSaleRow(other).getString("afservicebill.number");
		// A successful cancel here returns an empty list, unlike the "2" platform's list of ids,
		// and sets the platform state to "6".
		assertTrue(service.cancelAfterSale(null, orderId, null, otherId).isEmpty());
		assertEquals("6", EcMall.of("8").afterSales.service(otherId).state);

		// Pickup options are asked with a null order id.
		assertEquals(Arrays.asList(ComponentExportEnum.ZKH_DOOR_TO_TAKE, ComponentExportEnum.ZKH_CUSTOMER_SEND),
				service.getComponentExport(null, SKU));
		assertEquals(Collections.singletonList(AfterSaleServiceTypeEnum.RETURN),
				service.getCustomerExpectComp(null, SKU, orderId, null, null));
	}
}
