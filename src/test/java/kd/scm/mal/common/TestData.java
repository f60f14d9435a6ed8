package kd.scm.mal.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.servicehelper.workflow.ServiceFlowServiceHelper;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;

/** Shared seed data for the tests: a fresh store, a user and an org, and products put in through the stand-in. */
public final class TestData {
	/**
	 * reset sets these as the current user and org; cart rows and orders are checked against them.
	 */
	public static final long USER = 100L;
	public static final long ORG = 200L;

	private TestData() {
	}

	public static void reset() {
		DataStore.clear();
		EcMall.clear();
		SystemParamServiceHelper.reset();
		EventServiceHelper.FIRED.clear();
		DispatchServiceHelper.CALLS.clear();
		OperationServiceHelper.EXECUTED.clear();
		OperationServiceHelper.REFUSED.clear();
		ServiceFlowServiceHelper.STARTED.clear();
		// Set after the clearing, so every test runs as USER under ORG.
		RequestContext.get().setCurrUserId(USER);
		RequestContext.get().setOrgId(ORG);
	}

	/**
	 * fieldValues are name/value pairs, e.g. ("number", "P1", "name", "x"); an odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	public static DynamicObject save(String entity, Object... fieldValues) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < fieldValues.length; i += 2) {
			o.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o;
	}

	/** A self-operated product on sale in a pool, visible to all orgs or only to the orgs given. */
	public static long selfProduct(String number, String taxPrice, String taxRate, long... orgs) {
		// Each product gets its own supplier, numbered "S-" + number.
		DynamicObject supplier = save("bd_supplier", "number", "S-" + number, "name", "供应商" + number, "mallstatus", "B");
		BigDecimal tp = new BigDecimal(taxPrice);
		// source "1" and mallstatus "B" make it a self-operated goods on sale, the same conditions
		// MalSearchUtils filters on; taxprice and shopprice are the same value.
		DynamicObject goods = save("pbd_goods", "number", number, "name", "商品" + number, "source", "1", "status", "C",
				"mallstatus", "B", "taxprice", tp, "shopprice", tp, "taxrate", new BigDecimal(taxRate),
				"supplier", supplier.getPkValue(), "thumbnail", number + ".png");
		DynamicObject pool = BusinessDataServiceHelper.newDynamicObject("pmm_prodpool");
		pool.set("goods", goods.getPkValue());
		pool.set("mallstatus", "B");
		// With no orgs the pool is visible to every org; otherwise one entry row per org limits
		// it.
		pool.set("isgoodvisible", orgs.length == 0);
		pool.set("taxprice", tp);
		for (long org : orgs) {
			pool.getDynamicObjectCollection("entryentity").addNew().set("orgname", org);
		}
		SaveServiceHelper.save(new DynamicObject[] { pool });
		// Returns the goods id, not the pool id; tests pass it to the cart calls.
		return (Long) goods.getPkValue();
	}

	/** A platform's goods in the mall catalogue with its price, and the platform's running admission. */
	public static long mallGoods(String source, String number, String price, String nakedPrice) {
		// An admission with openstatus "2" and enable "1"; its platform supplier is saved first,
		// inside the call.
		save("pmm_ecadmit", "platform", source, "openstatus", "2", "enable", "1",
				"malsupplier", save("bd_malsupplier", "name", "平台" + source).getPkValue(), "currency", 1L);
		DynamicObject goods = save("pbd_mallgoods", "number", number, "name", "商城" + number, "source", source,
				"status", "C", "enable", "1");
		// Tax rate is always 13 here, e.g. naked price 50 gives price 50 × 1.13 = 56.5.
		save("pbd_mallgoods_price", "mallgoods", goods.getPkValue(), "price", new BigDecimal(price), "nakedprice",
				new BigDecimal(nakedPrice), "taxrate", new BigDecimal("13"));
		return (Long) goods.getPkValue();
	}

	/** The current user's cart rows: goods id, org, qty, taxprice, price, taxamount. */
	public static kd.bos.dataentity.entity.DynamicObjectCollection cart() {
		// Sorted by billdate, so get(0) is the earliest row.
		return kd.bos.servicehelper.QueryServiceHelper.query("mal_shopcartbill",
				"goods,org,qty,taxprice,price,taxamount,remark",
				new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("person", "=", USER) }, "billdate");
	}

	/** A self-operated checkout form (test metadata mal_checkout_test) with one self-operated supplier slot (source1 "1"). */
	public static DynamicObject checkoutForm(Object... fieldValues) {
		DynamicObject form = BusinessDataServiceHelper.newDynamicObject("mal_checkout_test");
		// Set before fieldValues, so a "source1" pair given by the caller overrides it.
		form.set("source1", "1");
		for (int i = 0; i < fieldValues.length; i += 2) {
			form.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		return form;
	}

	/** A line of the checkout form's slot 1; its fields named without the slot digit. */
	public static DynamicObject checkoutLine(DynamicObject form, Object... fieldValues) {
		DynamicObject row = form.getDynamicObjectCollection("entryentity1").addNew();
		for (int i = 0; i < fieldValues.length; i += 2) {
			// The slot digit is appended: "qty" is stored as "qty1".
			row.set(fieldValues[i] + "1", fieldValues[i + 1]);
		}
		return row;
	}

	/** A platform message as the host's message consumer stores it: its type and its JSON content. */
	public static DynamicObject ecMessage(String msgType, String result) {
		return save("pbd_ecmessage", "msgtype", msgType, "result", result);
	}

	/** An audited mall order of a platform's order (saved with this order id), one line per ERP bill number given. */
	public static DynamicObject ecMalOrder(String source, String orderId, String... erpBillNos) {
		// The platform order entity depends on source; orderid and porderid are both set to
		// orderId.
		String entity = kd.scm.common.util.mal.MalNewOrderUtils.getPlatformId(source);
		Object ecOrder = save(entity, "orderid", orderId, "porderid", orderId, "orderstate", "1").getPkValue();
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mal_order");
		// Name/value pairs; billno is "M-" + orderId and billstatus "C".
		Object[] fields = { "billno", "M-" + orderId, "billstatus", "C", "platform", source, "ecsource", entity,
				"ecorderid", ecOrder, "jdorderid", orderId, "orderstatus", "1", "settleorg", ORG, "creator", USER };
		for (int i = 0; i < fields.length; i += 2) {
			order.set((String) fields[i], fields[i + 1]);
		}
		// One line per ERP bill number, each pointing at the platform order; with no numbers the
		// order has no lines.
		for (String no : erpBillNos) {
			DynamicObject row = order.getDynamicObjectCollection("entryentity").addNew();
			row.set("order", ecOrder);
			row.set("erpbillnumber", no);
			row.set("entrystatus", "A");
		}
		SaveServiceHelper.save(new DynamicObject[] { order });
		return order;
	}

	/** The service flows started, as "flow [skus]". */
	public static List<String> startedFlows() {
		List<String> res = new ArrayList<>();
		for (Object[] s : ServiceFlowServiceHelper.STARTED) {
			// Each entry is [flow, params], giving e.g. "SRM_XFS_PRICE_UPDATE [P1, P2]".
			res.add(s[0] + " " + ((Map<?, ?>) s[1]).get("skus"));
		}
		return res;
	}
}
