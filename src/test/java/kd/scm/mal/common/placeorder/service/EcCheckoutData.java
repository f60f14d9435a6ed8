package kd.scm.mal.common.placeorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;
import kd.scm.mal.common.TestData;

/**
 * A platform's two SKUs (113 and 56.50 at 13 %), address book and goods, the user's address and cart, and a checkout
 * form of 2 of each in slot 1.
 */
public final class EcCheckoutData {
	private EcCheckoutData() {
	}

	/** The form's lines (and goods total) carry the cart's unit prices given, or the platform's when none are. */
	public static DynamicObject form(String source, String... cartPrices) {
		// Three nested divisions, province to county, with longnumbers chained by dots; the county
		// is the delivery address.
		Object gd = TestData.save("bd_admindivision", "number", "44", "level", 1, "longnumber", "44").getPkValue();
		Object gz = TestData.save("bd_admindivision", "number", "4401", "level", 2, "parent", gd, "longnumber", "44.4401")
				.getPkValue();
		Object county = TestData.save("bd_admindivision", "number", "440105", "level", 3, "parent", gz,
				"longnumber", "44.4401.440105").getPkValue();
		EcMall mall = EcMall.of(source);
		mall.addSku("100001", "笔记本", new BigDecimal("113"), new BigDecimal("13"), 5);
		mall.addSku("100002", "鼠标", new BigDecimal("56.50"), new BigDecimal("13"), 5);
		mall.freight = new BigDecimal("8");
		// The platform's address book has an entry per division number; removing the county's
		// entry makes the address lookup fail.
		mall.addresses.put("44", "19");
		mall.addresses.put("4401", "1601");
		mall.addresses.put("440105", "3633");
		Object receipt = TestData.save("mal_address", "creator", TestData.USER, "name", "张三", "phone", "13800000000",
				"mapaddress", "天河路1号", "address", county).getPkValue();
		Object org = TestData.save("bos_org", "ffirmname", "金蝶测试 ", "ftaxregnum", "9144", "phone", "020",
				"faddress", "广州", "depositbank", "银行", "bankaccount", "6222").getPkValue();
		DynamicObject form = TestData.checkoutForm("source1", source, "fromcart", true, "addressid", county.toString(),
				"receipt", receipt.toString(), "invoiceorg", org, "invoicestate1", "1", "invoicetype1", "2",
				"paytype1", "1", "freight1", new BigDecimal("8"));
		// A cart entry that is not on the form, so ordering must leave it in the cart.
		TestData.save("mal_shopcartbill", "person", TestData.USER, "remark", "100003");
		BigDecimal total = BigDecimal.ZERO;
		for (int i = 0; i < 2; i++) {
			EcMall.Sku sku = mall.sku("10000" + (i + 1));
			// With cart prices 100 and 50, the amounts are 200 and 100 (total 300); with none
			// given, 226 and 113 (total 339).
			BigDecimal price = cartPrices.length == 0 ? sku.taxPrice : new BigDecimal(cartPrices[i]);
			BigDecimal amount = price.multiply(new BigDecimal(2));
			TestData.save("pbd_goods", "number", sku.id, "source", source);
			TestData.save("mal_shopcartbill", "person", TestData.USER, "remark", sku.id);
			// Materials are 501 and 502, in SKU order.
			TestData.checkoutLine(form, "goods", Long.valueOf(sku.id), "material", 501L + i, "qty", 2, "goodprice",
					price, "taxprice", price, "taxamount", amount, "compareresult", "未比价");
			total = total.add(amount);
		}
		form.set("totalgoodsamt1", total);
		return form;
	}

	/** Saves a mall order under the number that the coding rule gives next, so that the next order's save is refused. */
	public static String takeNextBillNo() {
		String last = CodeRuleServiceHelper.getNumber("mal_order", null, null);
		// The last five characters are a counter, so …00041 becomes …00042. A number shorter than
		// five characters or ending in non-digits throws, and 99999 grows to six digits.
		int cut = last.length() - 5;
		String next = last.substring(0, cut) + String.format("%05d", Integer.parseInt(last.substring(cut)) + 1);
		TestData.save("mal_order", "billno", next);
		return next;
	}

	/** Orders the form of {@link #form(String, String...)} while its mall order can't be saved: nothing is ordered. */
	public static void placeOrderThatCannotBeSaved(PlaceOrderService service, String source, String entity) {
		DynamicObject form = form(source);
		String taken = takeNextBillNo();
		Map<String, Object> answer = service.placeOrder(1, form);
		// The save fails on the taken number: the platform gets no order, the blocking order stays
		// the only mall order, and all three cart entries are kept.
		assertTrue(answer.get("errMsg").toString().startsWith("单据保存失败,原因：单据编号" + taken + "已存在"));
		assertNull(answer.get("billid"));
		assertTrue(EcMall.of(source).orders.isEmpty());
		assertTrue(QueryServiceHelper.query(entity, "id", null).isEmpty());
		assertEquals(1, QueryServiceHelper.query("mal_order", "id", null).size());
		assertEquals(3, TestData.cart().size());
	}
}
