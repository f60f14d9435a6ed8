/*
 * Tests SelfPlaceOrderService, which places orders on platform "1" for products held in the
 * product pool. It covers the licence check, the on-sale and sale-area checks, and placing an
 * order, whose mall order is saved, submitted and audited while the ordered cart rows are removed.
 * The remaining tests make one step fail, through OperationServiceHelper.REFUSED or a bill number
 * already taken, and check how far the order is undone. rollBackMalOrder is shown to cancel and
 * remove a submitted order.
 */
package kd.scm.mal.common.placeorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.mal.common.TestData;
import kd.scm.mal.common.addcart.MalAddToCartHelper;

public class SelfPlaceOrderServiceTest {
	/**
	 * JUnit 4 builds a new test instance for each test, so each test gets its own service.
	 */
	private final SelfPlaceOrderService service = new SelfPlaceOrderService();

	@Before
	public void setUp() {
		TestData.reset();
	}

	@Test
	public void licenceServerRefusesBothServices() {
		// The base PlaceOrderService gives the same refusal, so the licence answer isn't specific
		// to self orders.
		for (Map<String, Object> answer : Arrays.asList(service.checkLicense(), new PlaceOrderService().checkLicense())) {
			assertEquals(Boolean.FALSE, answer.get("legal"));
			assertTrue(answer.get("licenseMsg").toString().startsWith("没有"));
		}
	}

	@Test
	public void checkStatusNamesProductsNotOnSale() {
		long onSale = TestData.selfProduct("P1", "10", "13");
		long offSale = TestData.selfProduct("P2", "10", "13");
		// Setting this pool entry's mallstatus to "C" is what makes checkStatus name P2; goodsList
		// holds product numbers, although ids are passed in.
		DynamicObject pool = pool(offSale);
		pool.set("mallstatus", "C");
		SaveServiceHelper.save(new DynamicObject[] { pool });

		Map<String, Object> answer = service.checkStatus(Arrays.asList(String.valueOf(onSale), String.valueOf(offSale)));
		assertEquals(Boolean.FALSE, answer.get("status"));
		assertEquals(Collections.singletonList("P2"), answer.get("goodsList"));
		assertNull(service.checkStatus(Collections.singletonList(String.valueOf(onSale))));
	}

	@Test
	public void checkSaleableNamesGoodsNotSoldToTheAddress() {
		long supplier = (Long) TestData.save("bd_supplier", "number", "S1").getPkValue();
		Object guangdong = TestData.save("bd_admindivision", "longnumber", "44").getPkValue();
		Object beijing = TestData.save("bd_admindivision", "longnumber", "11").getPkValue();
		Object address = TestData.save("bd_admindivision", "longnumber", "44.01").getPkValue();
		// Only G2 is named: G1's area 44 covers the address 44.01, and G3, with no area at all, is
		// not restricted.
		goods("G1", supplier, guangdong);
		goods("G2", supplier, beijing);
		goods("G3", supplier);
		DynamicObject form = TestData.checkoutForm();
		for (String number : new String[] { "G1", "G2", "G3" }) {
			TestData.checkoutLine(form, "goodsnum", number);
		}

		Map<String, Object> answer = service.checkSaleable(String.valueOf(address),
				form.getDynamicObjectCollection("entryentity1"), 1, String.valueOf(supplier));
		assertEquals(Boolean.FALSE, answer.get("saleable"));
		assertEquals(Collections.singletonList("G2"), answer.get("goodsList"));
	}

	@Test
	public void placeOrderSavesSubmitsAndAuditsTheMallOrderAndEmptiesTheCart() {
		SystemParamServiceHelper.setParam("bizflow", "2");
		// defaultcurrency "7" becomes both currencies of the order, curr_id and loccurr_id.
		SystemParamServiceHelper.setParam("defaultcurrency", "7");
		long g1 = TestData.selfProduct("P1", "113", "13");
		long g2 = TestData.selfProduct("P2", "56.50", "13");
		long g3 = TestData.selfProduct("P3", "10", "13");
		DynamicObject protocol = TestData.save("pmm_protocol", "billno", "XY-001");
		// Only P1's pool entry gets a protocol, so only the first line carries a protocol number
		// and the second has an empty one.
		DynamicObject pool = pool(g1);
		pool.set("protocol", protocol.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { pool });
		// All three products go into the cart, but only P1 and P2 are ordered, so P3's row is the
		// one expected to remain.
		for (long g : new long[] { g1, g2, g3 }) {
			MalAddToCartHelper.addCartNew(g, "1");
		}

		Map<String, Object> answer = service.placeOrder(1, form(g1, g2));

		Long billId = (Long) answer.get("billid");
		DynamicObject order = BusinessDataServiceHelper.loadSingle(billId, "mal_order");
		assertEquals(order.getString("billno"), answer.get("billno"));
		assertTrue(order.getString("billno").startsWith("MAL_ORDER-"));
		assertEquals("C", order.getString("billstatus"));
		assertEquals("1", order.getString("platform"));
		assertEquals(7L, order.getLong("curr_id"));
		assertEquals(7L, order.getLong("loccurr_id"));
		assertEquals(TestData.USER, order.getLong("creator_id"));
		DynamicObjectCollection lines = order.getDynamicObjectCollection("entryentity");
		DynamicObject l1 = lines.get(0);
		DynamicObject l2 = lines.get(1);
		assertEquals(g1, l1.getLong("goods_id"));
		assertEquals(2, l2.getInt("seq"));
		assertEquals(0, new BigDecimal("13").compareTo(l1.getBigDecimal("taxrate")));
		assertEquals(String.valueOf(protocol.getPkValue()), l1.getString("protocolsourceid"));
		assertEquals("XY-001", l1.getString("protocolno"));
		assertEquals("", l2.getString("protocolno"));
		// compareresult is not copied as text: the form's "未比价" became "A" and "非最低价" became "C".
		assertEquals("A", l1.getString("compareresult"));
		assertEquals("C", l2.getString("compareresult"));
		// 2 × 113 = 226 at 13 % gives net 200 and tax 26; with P2's 2 × 56.50, the net total is
		// 300 and the gross total 339.
		assertEquals(0, new BigDecimal("200").compareTo(l1.getBigDecimal("amount")));
		assertEquals(0, new BigDecimal("26").compareTo(l1.getBigDecimal("tax")));
		assertEquals(0, new BigDecimal("300").compareTo(order.getBigDecimal("totalamount")));
		assertEquals(0, new BigDecimal("339").compareTo(order.getBigDecimal("totaltaxamount")));
		assertTrue(OperationServiceHelper.EXECUTED.contains("audit mal_order " + billId));
		// There is exactly one dispatched call, the product-to-material mapping, in which the
		// first product maps to 501 as set on its form line.
		assertEquals(1, DispatchServiceHelper.CALLS.size());
		assertEquals("scm.pmm.IPmmMatMappingService.syncProdMaterialMapping", DispatchServiceHelper.CALLS.get(0)[0]);
		Map<?, ?> mapping = (Map<?, ?>) ((Object[]) DispatchServiceHelper.CALLS.get(0)[1])[0];
		assertEquals(501L, mapping.get(g1));
		DynamicObjectCollection cart = QueryServiceHelper.query("mal_shopcartbill", "goods", null);
		assertEquals(1, cart.size());
		assertEquals(g3, cart.get(0).getLong("goods"));
	}

	@Test
	public void refusedAuditUnsubmitsAndRemovesTheOrder() {
		SystemParamServiceHelper.setParam("bizflow", "2");
		// Listing "mal_order audit" in REFUSED makes the audit fail after save and submit; the
		// service then unsubmits the order and removes it.
		OperationServiceHelper.REFUSED.add("mal_order audit");
		Map<String, Object> answer = service.placeOrder(1, form(TestData.selfProduct("P1", "113", "13")));
		assertTrue(answer.get("errMsg").toString().startsWith("审核商城订单失败"));
		// The saved id is read from the save result that the answer carries, not from billid.
		Object pk = savedPk(answer);
		assertTrue(OperationServiceHelper.EXECUTED.contains("unsubmit mal_order " + pk));
		assertFalse(DataStore.exists("mal_order", pk));
	}

	@Test
	public void unsavedMallOrderKeepsTheCart() {
		long g1 = TestData.selfProduct("P1", "113", "13");
		MalAddToCartHelper.addCartNew(g1, "1");
		// Taking the next bill number makes the save fail on a duplicate; the one mall order
		// counted afterwards is the one takeNextBillNo saved, and the cart row stays.
		String taken = EcCheckoutData.takeNextBillNo();
		Map<String, Object> answer = service.placeOrder(1, form(g1));
		assertTrue(answer.get("errMsg").toString().startsWith("保存商城订单失败,原因：单据编号" + taken + "已存在"));
		assertNull(answer.get("billid"));
		assertEquals(1, QueryServiceHelper.query("mal_order", "id", null).size());
		assertEquals(1, QueryServiceHelper.query("mal_shopcartbill", "goods", null).size());
	}

	@Test
	public void refusedSubmitRemovesTheOrder() {
		// When the submit is refused, the saved order is deleted and no billid is returned.
		OperationServiceHelper.REFUSED.add("mal_order submit");
		Map<String, Object> answer = service.placeOrder(1, form(TestData.selfProduct("P1", "113", "13")));
		assertTrue(answer.get("errMsg").toString().startsWith("提交商城订单失败"));
		assertNull(answer.get("billid"));
		assertFalse(DataStore.exists("mal_order", savedPk(answer)));
	}

	@Test
	public void rollbackOfASubmittedOrderCancelsItAndDeletesItByForce() {
		Map<String, Object> answer = service.placeOrder(1, form(TestData.selfProduct("P1", "113", "13")));
		Object pk = answer.get("billid");
		// rollBackMalOrder takes the order ids under "successPkIds"; the submitted order is
		// cancelled and then removed.
		service.rollBackMalOrder(Collections.singletonMap("successPkIds", (Object) Collections.singletonList(pk)));
		assertTrue(OperationServiceHelper.EXECUTED.contains("cancelorder mal_order " + pk));
		assertFalse(DataStore.exists("mal_order", pk));
	}

	private static Object savedPk(Map<String, Object> answer) {
		// The answer carries the save's OperationResult, whose first success id is the order that
		// was saved.
		return ((OperationResult) answer.get("saveResult")).getSuccessPkIds().get(0);
	}

	private static DynamicObject pool(long goods) {
		// Loads the pool entry for the goods, which the tests change and save to set a mallstatus
		// or a protocol.
		return BusinessDataServiceHelper.loadSingle("pmm_prodpool", "id", new QFilter[] { new QFilter("goods", "=", goods) });
	}

	/**
	 * Each area becomes one salearea row; with no areas, the goods get no sale area.
	 */
	private static void goods(String number, long supplier, Object... areas) {
		DynamicObject goods = BusinessDataServiceHelper.newDynamicObject("pbd_goods");
		goods.set("number", number);
		goods.set("supplier", supplier);
		for (Object area : areas) {
			goods.getDynamicObjectCollection("salearea").addNew().set("fbasedataid", area);
		}
		SaveServiceHelper.save(new DynamicObject[] { goods });
	}

	/** A checkout form from the cart: each product twice, its tax-inclusive amount from the product's price. */
	private static DynamicObject form(long... goods) {
		DynamicObject form = TestData.checkoutForm("fromcart", true);
		// Lines take these labels by position, so at most two products can be passed.
		List<String> compare = Arrays.asList("未比价", "非最低价");
		for (int i = 0; i < goods.length; i++) {
			DynamicObject product = BusinessDataServiceHelper.loadSingle(goods[i], "pbd_goods");
			// Materials are 501 and 502 by position. The form's taxrate is 0, so the 13 % on the
			// order comes from the product.
			TestData.checkoutLine(form, "goods", goods[i], "material", 501L + i, "qty", 2, "taxrate", 0,
					"taxamount", product.getBigDecimal("taxprice").multiply(new BigDecimal(2)),
					"compareresult", compare.get(i));
		}
		return form;
	}
}
