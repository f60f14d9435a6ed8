/*
 * Exercises the asynchronous push of an audited mall order into downstream purchase bills through
 * AsyncPushPurOrderServiceImpl, AsyncPushPmOrderServiceImpl and AsyncPushEasOrderServiceImpl. Each
 * test builds a two-line mall order with malOrder, and then builds the converted bills with
 * toPurOrders or by hand for the pm bill. It calls the service steps in this order:
 * assemblePushBillData on the source, handleAfterPushBillData on the converted targets, and
 * doTargetBizOperation to save and process them. The checks follow the results into the saved
 * target bill, into the EAS order map held by SynOrderUtil, and into the mall order lines, which
 * receive the ERP bill number and status.
 */
package kd.scm.mal.common.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.util.SynOrderUtil;
import kd.scm.mal.common.TestData;

public class AsyncPushServiceTest {
	/**
	 * Ids saved in setUp: the user passed to doTargetBizOperation, an accounting org, and a
	 * receiving org whose parent is that accounting org.
	 */
	private Long user;
	private Long company;
	private Long rcvOrg;

	@Before
	public void setUp() {
		TestData.reset();
		// EAS_ORDERS is a static map, so it is cleared along with the store; otherwise a bill
		// number left by an earlier test could satisfy a lookup.
		SynOrderUtil.EAS_ORDERS.clear();
		user = (Long) TestData.save("bos_user", "number", "U1", "name", "张三").getPkValue();
		company = (Long) TestData.save("bos_org", "number", "C1", "isaccounting", true).getPkValue();
		// R1's parent is the accounting org C1, which the purchase lines are expected to take as
		// their settle org.
		rcvOrg = (Long) TestData.save("bos_org", "number", "R1", "parent", company).getPkValue();
	}

	/** An audited mall order with two lines of one supplier. */
	private DynamicObject malOrder(Long org) {
		// Supplier S1 carries business partner 777, which the purchase order test expects to see
		// copied to bizpartner_id.
		Object supplier = TestData.save("bd_supplier", "number", "S1", "bizpartner", 777L).getPkValue();
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mal_order");
		order.set("billno", "MO-1");
		order.set("billstatus", "C");
		order.set("deporg", org);
		order.set("creator", user);
		// Each pair is a quantity and a tax-inclusive price: 2 × 113 = 226 and 1 × 56.5 = 56.5,
		// for 282.5 in all.
		String[][] lines = { { "2", "113" }, { "1", "56.5" } };
		for (String[] l : lines) {
			DynamicObject row = order.getDynamicObjectCollection("entryentity").addNew();
			row.set("supplier", supplier);
			row.set("qty", new BigDecimal(l[0]));
			row.set("taxprice", new BigDecimal(l[1]));
			row.set("taxrate", new BigDecimal("13"));
		}
		// Saving gives the order and its rows their ids, which the converted bills then cite as
		// their source ids.
		SaveServiceHelper.save(new DynamicObject[] { order });
		return order;
	}

	/** The host's conversion of the mall order into one purchase order (ids given by the host). */
	private List<DynamicObject> toPurOrders(DynamicObject order) {
		DynamicObject po = BusinessDataServiceHelper.newDynamicObject("pur_order");
		// A global id is assigned up front, so the bill has a pk before doTargetBizOperation saves
		// it.
		po.set("id", DBServiceHelper.genGlobalLongId());
		po.set("org", order.get("deporg"));
		po.set("supplier", order.getDynamicObjectCollection("entryentity").get(0).get("supplier"));
		for (DynamicObject row : order.getDynamicObjectCollection("entryentity")) {
			DynamicObject line = po.getDynamicObjectCollection("materialentry").addNew();
			BigDecimal all = row.getBigDecimal("qty").multiply(row.getBigDecimal("taxprice"));
			// The net amount is the tax-inclusive total divided by 1.13 at two decimals, half up:
			// 226 / 1.13 = 200.00 and 56.5 / 1.13 = 50.00, which leaves tax of 26 and 6.5.
			BigDecimal amount = all.divide(new BigDecimal("1.13"), 2, RoundingMode.HALF_UP);
			line.set("qty", row.get("qty"));
			line.set("priceandtax", row.get("taxprice"));
			line.set("taxrate", row.get("taxrate"));
			line.set("amountandtax", all);
			line.set("amount", amount);
			line.set("taxamount", all.subtract(amount));
			line.set("entryrcvorg", order.get("deporg"));
			// srcbillid and srcentryid tie each purchase line to its mall order and row.
			line.set("srcbillid", order.getPkValue());
			line.set("srcentryid", row.getPkValue());
		}
		return Collections.singletonList(po);
	}

	@Test
	public void purOrderIsFilledSavedAuditedAndLinkedInTheMallOrderFlow() {
		DynamicObject order = malOrder(rcvOrg);
		AsyncPushPurOrderServiceImpl service = new AsyncPushPurOrderServiceImpl();
		// assemblePushBillData yields one entry per mall order row, two here.
		assertEquals(2, service.assemblePushBillData(order.getPkValue().toString(), "mal_order").size());
		List<DynamicObject> targets = toPurOrders(order);
		// handleAfterPushBillData fills the target objects in place; the checks that follow read
		// those same objects.
		service.handleAfterPushBillData(targets);
		DynamicObject po = targets.get(0);
		assertEquals("110", po.getString("biztype"));
		assertEquals(777L, po.getLong("bizpartner_id"));
		// totalamount 250.00 is the sum of the net amounts 200.00 + 50.00, compared with equals so
		// its scale of two must match; totalallamount 282.50 is compared by value only.
		assertEquals(new BigDecimal("250.00"), po.getBigDecimal("totalamount"));
		assertEquals(0, new BigDecimal("282.50").compareTo(po.getBigDecimal("totalallamount")));
		service.doTargetBizOperation("pur_order", targets, user);
		// The bill is reloaded so the checks see what doTargetBizOperation stored rather than the
		// object in memory.
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(po.getPkValue(), "pur_order");
		assertEquals("C", saved.getString("billstatus"));
		assertEquals("A", saved.getString("cfmstatus"));
		assertEquals(user, saved.get("creator_id"));
		for (DynamicObject line : saved.getDynamicObjectCollection("materialentry")) {
			// Every line must carry the accounting parent of its receiving org as settle org, plus
			// its own bill number, bill id and entry id.
			assertEquals(company, line.get("entrysettleorg_id"));
			assertEquals(saved.getString("billno"), line.getString("pobillno"));
			assertEquals(saved.getPkValue(), line.get("pobillid"));
			assertEquals(line.getPkValue(), line.get("poentryid"));
		}
	}

	@Test
	public void purOrderOfAReceivingOrgWithoutAccountingOrgIsRefused() {
		// R2 is saved with no parent, so it has no accounting org above it.
		Long lonely = (Long) TestData.save("bos_org", "number", "R2").getPkValue();
		AsyncPushPurOrderServiceImpl service = new AsyncPushPurOrderServiceImpl();
		List<DynamicObject> targets = toPurOrders(malOrder(lonely));
		service.handleAfterPushBillData(targets);
		// handleAfterPushBillData above has to finish without error; the refusal is expected only
		// from doTargetBizOperation.
		try {
			service.doTargetBizOperation("pur_order", targets, user);
			fail();
		} catch (KDBizException e) {
			// The exact message text of the KDBizException is pinned.
			assertEquals("无法获取核算组织，请检查库存组织对应核算主体的正确性。", e.getMessage());
		}
	}

	@Test
	public void pmBillIsSubmittedAndWrittenBackInTheErpFlow() {
		SystemParamServiceHelper.setParam("bizflow", "2");
		DynamicObject order = malOrder(rcvOrg);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
		for (DynamicObject row : order.getDynamicObjectCollection("entryentity")) {
			DynamicObject line = bill.getDynamicObjectCollection("billentry").addNew();
			line.set("qty", row.get("qty"));
			// Each pm line cites its mall order and row; after the push, every mall row is checked
			// for the bill's number and status.
			line.set("soubillid", order.getPkValue());
			line.set("soubillentryid", row.getPkValue());
		}
		AsyncPushPmOrderServiceImpl service = new AsyncPushPmOrderServiceImpl();
		service.handleAfterPushBillData(Collections.singletonList(bill));
		service.doTargetBizOperation("pm_purorderbill", Collections.singletonList(bill), user);
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pm_purorderbill");
		// The pm bill ends in status B, and that same status appears on each mall row as
		// erpbillstatus.
		assertEquals("B", saved.getString("billstatus"));
		assertEquals(user, saved.get("creator_id"));
		// The modifier is expected to be the user saved in setUp.
		assertEquals("张三", saved.getString("modifier.name"));
		for (DynamicObject row : BusinessDataServiceHelper.loadSingle(order.getPkValue(), "mal_order")
				.getDynamicObjectCollection("entryentity")) {
			assertEquals(saved.getString("billno"), row.getString("erpbillnumber"));
			assertEquals("B", row.getString("erpbillstatus"));
		}
	}

	@Test
	public void easOrdersAreCreatedAndTheirNumbersWrittenBackInTheErpFlow() {
		SystemParamServiceHelper.setParam("bizflow", "2");
		DynamicObject order = malOrder(rcvOrg);
		AsyncPushEasOrderServiceImpl service = new AsyncPushEasOrderServiceImpl();
		List<DynamicObject> rows = service.assemblePushBillData(order.getPkValue().toString(), "mal_order");
		// The assembled rows keep the mall row id in entryid, in row order.
		assertEquals(order.getDynamicObjectCollection("entryentity").get(1).getPkValue(), rows.get(1).get("entryid"));
		List<DynamicObject> targets = toPurOrders(order);
		service.handleAfterPushBillData(targets);
		// The bill number is assigned by handleAfterPushBillData, before any save, and is the key
		// used to look up SynOrderUtil.EAS_ORDERS below.
		String billno = targets.get(0).getString("billno");
		assertTrue(billno.startsWith("PUR_ORDER-"));
		service.doTargetBizOperation("pur_order", targets, user);
		DynamicObject eas = SynOrderUtil.EAS_ORDERS.get(billno);
		assertEquals("B", eas.getString("billstatus"));
		assertEquals(company, eas.getDynamicObjectCollection("materialentry").get(0).get("entrysettleorg_id"));
		for (DynamicObject row : BusinessDataServiceHelper.loadSingle(order.getPkValue(), "mal_order")
				.getDynamicObjectCollection("entryentity")) {
			assertEquals(billno, row.getString("erpbillnumber"));
			assertEquals("B", row.getString("erpbillstatus"));
		}
	}

	@Test
	public void easWriteBackLeavesTheLinesNotPushed() {
		SystemParamServiceHelper.setParam("bizflow", "2");
		DynamicObject order = malOrder(rcvOrg);
		// The second row is marked as already pushed with its own bill number and status, and its
		// purchase line is removed below, so only the first row is pushed and the write-back must
		// leave PO-0 and C on the second row.
		DynamicObject second = order.getDynamicObjectCollection("entryentity").get(1);
		second.set("erpbillnumber", "PO-0");
		second.set("erpbillstatus", "C");
		SaveServiceHelper.save(new DynamicObject[] { order });
		List<DynamicObject> targets = toPurOrders(order);
		targets.get(0).getDynamicObjectCollection("materialentry").remove(1);
		AsyncPushEasOrderServiceImpl service = new AsyncPushEasOrderServiceImpl();
		service.handleAfterPushBillData(targets);
		service.doTargetBizOperation("pur_order", targets, user);
		List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "mal_order")
				.getDynamicObjectCollection("entryentity");
		assertEquals(targets.get(0).getString("billno"), rows.get(0).getString("erpbillnumber"));
		assertEquals("PO-0", rows.get(1).getString("erpbillnumber"));
		assertEquals("C", rows.get(1).getString("erpbillstatus"));
	}
}
