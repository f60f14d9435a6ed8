package kd.scm.mal.common.placeorder.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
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
		Object gd = TestData.save("bd_admindivision", "number", "44", "level", 1, "longnumber", "44").getPkValue();
		Object gz = TestData.save("bd_admindivision", "number", "4401", "level", 2, "parent", gd, "longnumber", "44.4401")
				.getPkValue();
		Object county = TestData.save("bd_admindivision", "number", "440105", "level", 3, "parent", gz,
				"longnumber", "44.4401.440105").getPkValue();
		EcMall mall = EcMall.of(source);
		mall.addSku("100001", "笔记本", new BigDecimal("113"), new BigDecimal("13"), 5);
		mall.addSku("100002", "鼠标", new BigDecimal("56.50"), new BigDecimal("13"), 5);
		mall.freight = new BigDecimal("8");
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
		TestData.save("mal_shopcartbill", "person", TestData.USER, "remark", "100003");
		BigDecimal total = BigDecimal.ZERO;
		for (int i = 0; i < 2; i++) {
			EcMall.Sku sku = mall.sku("10000" + (i + 1));
			BigDecimal price = cartPrices.length == 0 ? sku.taxPrice : new BigDecimal(cartPrices[i]);
			BigDecimal amount = price.multiply(new BigDecimal(2));
			TestData.save("pbd_goods", "number", sku.id, "source", source);
			TestData.save("mal_shopcartbill", "person", TestData.USER, "remark", sku.id);
			TestData.checkoutLine(form, "goods", Long.valueOf(sku.id), "material", 501L + i, "qty", 2, "goodprice",
					price, "taxprice", price, "taxamount", amount, "compareresult", "未比价");
			total = total.add(amount);
		}
		form.set("totalgoodsamt1", total);
		return form;
	}
}
