/*
 * Exercises the mall search utility against one small fixture saved in setUp. The fixture holds a
 * brand, an office-equipment class and a supplier, plus three self-run goods: the printer and
 * stapler have mall status B and an older printer has status A. It also holds one source-2 mall
 * goods priced at 800, with an enabled, open admission record for platform 2. The helpers reduce
 * each result to sorted product ids, so the assertions do not depend on result order. The tests
 * cover per-field text search, price ranges, platform and class filters, click search and sales
 * counting from completed orders.
 */
package kd.scm.mal.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.util.DateUtil;
import kd.scm.mal.common.TestData;

public class MalNewSearchUtilsTest {
	/**
	 * Primary keys, as strings, of the records the tests compare against. The old printer P3 has
	 * mall status A and appears in no expected result, even where its name or price would match.
	 */
	private String printer, stapler, inkjet, brand;

	@Before
	public void setUp() {
		TestData.reset();
		brand = TestData.save("mdr_brand", "number", "B1", "name", "得力").getPkValue().toString();
		Object office = TestData.save("mdr_goodsclass", "number", "01", "longnumber", "01", "name", "办公设备").getPkValue();
		Object supplier = TestData.save("bd_supplier", "name", "华南供应商").getPkValue();
		printer = goods("P1", "激光打印机", "1200", "B", office, brand, supplier);
		stapler = goods("P2", "订书机", "30", "B", null, null, null);
		goods("P3", "激光打印机旧款", "900", "A", office, brand, supplier);
		// The inkjet is a pbd_mallgoods record, not a pbd_goods one. Its price lives in a separate
		// pbd_mallgoods_price row that points to it by numeric id, hence the Long.valueOf.
		inkjet = TestData.save("pbd_mallgoods", "number", "J1", "name", "喷墨打印机", "source", "2", "enable", "1", "group",
				office).getPkValue().toString();
		TestData.save("pbd_mallgoods_price", "mallgoods", Long.valueOf(inkjet), "price", new BigDecimal("800"));
		Object jd = TestData.save("bd_malsupplier", "name", "京东商城").getPkValue();
		// The admission for platform 2 links the mall supplier, whose name the search result for
		// the inkjet later reports as its supplier.
		TestData.save("pmm_ecadmit", "platform", "2", "openstatus", "2", "enable", "1", "malsupplier", jd);
	}

	private static String goods(String number, String name, String price, String mallStatus, Object category,
			Object brand, Object supplier) {
		return TestData.save("pbd_goods", "number", number, "name", name, "source", "1", "mallstatus", mallStatus,
				"shopprice", new BigDecimal(price), "category", category, "brand", brand, "supplier", supplier)
				.getPkValue().toString();
	}

	/**
	 * Expected lists are written in the sorted order of the id strings, so printer comes before
	 * inkjet wherever both appear.
	 */
	private static List<String> ids(List<GoodsInfo> goods) {
		return goods.stream().map(GoodsInfo::getProductId).sorted().collect(Collectors.toList());
	}

	/**
	 * Searches the given fields with no platform or class filter, asking for page 1 of size 10.
	 */
	private static List<String> find(String text, Float from, Float to, String... fields) {
		return ids(MalNewSearchUtils.searchMallGoods(text, Arrays.asList(fields), from, to, null, null, 1, 10));
	}

	@Test
	public void searchMallGoodsByEachField() {
		List<GoodsInfo> byName = MalNewSearchUtils.searchMallGoods("打印机", Collections.singletonList("name"), null, null,
				null, null, 1, 10);
		// After sorting, index 1 is the inkjet. Its supplier and its price of 800 come from the
		// admission and price records, not from pbd_goods fields.
		assertEquals(Arrays.asList(printer, inkjet), ids(byName));
		assertEquals("京东商城", byName.get(1).getSupplier());
		assertEquals(0, new BigDecimal("800").compareTo(byName.get(1).getShopPrice()));
		assertEquals(Arrays.asList(printer), find("得力", null, null, "brand"));
		assertEquals(Arrays.asList(printer, inkjet), find("办公设备", null, null, "classify"));
		// The text P2 is the stapler's number, not part of its name, yet the name field finds it.
		assertEquals(Arrays.asList(stapler), find("P2", null, null, "name"));
		assertEquals(Arrays.asList(printer), find("华南", null, null, "supplier.name"));
		assertEquals(Arrays.asList(inkjet), find("京东", null, null, "supplier.name"));
		// The range 1000 to 2000 keeps the printer at 1200 and drops the inkjet at 800.
		assertEquals(Arrays.asList(printer), find("打印机", 1000f, 2000f, "name", "brand"));
		// The text x matches no name, but platform 2 with class number 01 still returns the
		// inkjet.
		assertEquals(Arrays.asList(inkjet), ids(MalNewSearchUtils.searchMallGoods("x", Collections.singletonList("name"),
				null, null, "2", Collections.singletonList("01"), 1, 10)));
	}

	@Test
	public void searchByClickAndSearch() {
		// A 0 to 0 range does not narrow the result here. The brand key keeps only the printer,
		// because the stapler has no brand and P3 is status A.
		assertEquals(Arrays.asList(printer), ids(MalNewSearchUtils.searchByClick("打印机", "name_brand", null, null, brand,
				0f, 0f, null)));
		// Platform 2 with the range 500 to 1000 returns the inkjet at 800.
		assertEquals(Arrays.asList(inkjet), ids(MalNewSearchUtils.searchByClick("打印机", "name", "2", null, null, 500f,
				1000f, null)));
		assertEquals(Arrays.asList(stapler), ids(MalNewSearchUtils.search("订书机", Collections.singletonList("name"), null,
				null)));
		// An empty lower bound still counts as a price search, and a lower bound above the upper
		// one does not.
		assertTrue(MalNewSearchUtils.isPriceSearch("", "10"));
		assertTrue(MalNewSearchUtils.isPriceSearch("5", "10"));
		assertFalse(MalNewSearchUtils.isPriceSearch("20", "10"));
	}

	/**
	 * Saves one completed (billstatus C) mal_order for the org, created daysAgo days before now.
	 * Each line array is goods key, quantity and ERP bill status, in that order.
	 */
	private static void order(long org, int daysAgo, Object[]... lines) {
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mal_order");
		order.set("billstatus", "C");
		order.set("createtime", DateUtil.getDateByOffsetDay(new Date(), -daysAgo));
		order.set("deporg", org);
		for (Object[] line : lines) {
			DynamicObject row = order.getDynamicObjectCollection("entryentity").addNew();
			row.set("goods", line[0]);
			row.set("qty", line[1]);
			row.set("erpbillstatus", line[2]);
		}
		SaveServiceHelper.save(new DynamicObject[] { order });
	}

	@Test
	public void salesCountTheOrdersOfTheLastYearThatTheUserMaySee() {
		TestData.save("perm_userorg", "user", TestData.USER, "org", TestData.ORG);
		// The expected printer sales are 5, from the quantities 2 and 3 on lines with status C and
		// D. The org-999 order is left out because the user is only linked to TestData.ORG, and
		// the 400-day-old order falls outside the last year. The stapler line has status A and
		// counts as 0.
		order(TestData.ORG, 3, new Object[] { printer, 2, "C" }, new Object[] { printer, 3, "D" },
				new Object[] { stapler, 7, "A" });
		order(999L, 3, new Object[] { printer, 10, "C" });
		order(TestData.ORG, 400, new Object[] { printer, 10, "C" });
		List<GoodsInfo> goods = Arrays.asList(new GoodsInfo(), new GoodsInfo());
		goods.get(0).setProductId(printer);
		goods.get(1).setProductId(stapler);
		MalNewSearchUtils.getSales(goods);
		assertEquals(0, new BigDecimal("5").compareTo(goods.get(0).getSales()));
		assertEquals(0, BigDecimal.ZERO.compareTo(goods.get(1).getSales()));
	}
}
