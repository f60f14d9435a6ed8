/*
 * Tests MainPageUtils, the helpers behind the mall home page. These cover filling the category
 * cards with goods, building the category tree, price-down checks, category lookups, opening the
 * cart, detail and order forms, and reading settings such as the default mall. Fixtures are saved
 * through TestData: category saves a goods class under its source's single standard, goods saves a
 * product, priceAudit saves a confirmed price change dated some days back, and homePage builds a
 * FormView with the controls for two cards. showMainPage is driven with a FormView, a
 * FormDataModel and a PageCache, and the tests read back their recorded values, entries,
 * visibility and shown forms.
 */
package kd.scm.mal.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.mal.common.TestData;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class MainPageUtilsTest {
	@Before
	public void setUp() {
		TestData.reset();
	}

	/**
	 * The number is the long number with its dots removed, so 01.01 becomes 0101, which is what
	 * getProductByCategory is later queried with; level is 1 for a root and 2 otherwise.
	 */
	private static Object category(String source, String longNumber, String name, Object parent) {
		return TestData.save("mdr_goodsclass", "standard", standard(source), "number", longNumber.replace(".", ""), "longnumber",
				longNumber, "name", name, "level", parent == null ? 1 : 2, "parent", parent, "enable", "1", "isonhomepage",
				"1").getPkValue();
	}

	/** The goods-class standard of a source (one each). */
	private static Object standard(String source) {
		// A result of 0 from getStandard is treated as "no standard yet", and only then is one
		// saved, so later calls for the same source reuse it.
		Object id = EcApiUtil.getStandard(source);
		return !Long.valueOf(0L).equals(id) ? id : TestData.save("mdr_goodsstandard", "platform", source).getPkValue();
	}

	private static long goods(String number, String price, Object category) {
		return (Long) TestData.save("pbd_goods", "number", number, "name", "商品" + number, "model", "M-" + number, "source",
				"1", "mallstatus", "B", "shopprice", new BigDecimal(price), "category", category, "centralpurtype", "1")
				.getPkValue();
	}

	private static void priceAudit(long goods, String oldPrice, String price, int daysAgo) {
		DynamicObject audit = BusinessDataServiceHelper.newDynamicObject("pmm_priceaudit");
		// The audit is dated daysAgo days before now; in these tests a one- or two-day-old audit
		// counts as a price drop and a ten-day-old one does not.
		audit.set("auditdate", DateUtil.getDateByOffsetDay(new Date(), -daysAgo));
		audit.set("cfmstatus", "B");
		DynamicObject row = audit.getDynamicObjectCollection("entryentity").addNew();
		row.set("goods", goods);
		row.set("shopprice_old", new BigDecimal(oldPrice));
		row.set("shopprice", new BigDecimal(price));
		SaveServiceHelper.save(new DynamicObject[] { audit });
	}

	private static FormView homePage() {
		FormView view = new FormView();
		// Controls for two cards, with suffixes 0 and 1, so the tests can check that only the
		// first card is filled and shown.
		for (int i = 0; i < 2; i++) {
			view.addControl(new CardEntry("search_entryentity" + i)).addControl(new Label("category_labelap" + i))
					.addControl(new Control("qysp" + i));
		}
		return view;
	}

	@Test
	public void selfHomePageShowsACardPerCategoryWithGoods() {
		// Only the first category has goods, so the second card stays hidden and gets no entry
		// rows.
		long paper = goods("P1", "50", category("1", "01", "办公_文具", null));
		category("1", "02", "食品", null);
		priceAudit(paper, "60", "50", 2);
		FormView view = homePage();
		FormDataModel model = new FormDataModel();
		MainPageUtils.showMainPage("1", view, model, new PageCache());

		// The category value joins name and number with a semicolon; the label shows only the part
		// of the name before the underscore.
		assertEquals("办公_文具;01", model.values.get("category0"));
		assertEquals("办公", ((Label) view.getControl("category_labelap0")).getText());
		List<Map<String, Object>> rows = model.entries.get("search_entryentity0");
		assertEquals(1, rows.size());
		// The name cell is the goods name and its model separated by a tab.
		assertEquals("商品P1\tM-P1", rows.get(0).get("searchgoods_name0"));
		assertEquals(String.valueOf(paper), rows.get(0).get("searchgoods_pk0"));
		// The qysp and pricedown cells carry fixed texts, and pricedown is made visible on that
		// card row.
		assertEquals("签约商品", rows.get(0).get("qysp0"));
		assertEquals("降价", rows.get(0).get("pricedown0"));
		assertTrue(((CardEntry) view.getControl("search_entryentity0")).isChildVisible(0, "pricedown0"));
		assertTrue(view.visible.get("cardflex0"));
		assertFalse(view.visible.get("cardflex1"));
		assertEquals(null, model.entries.get("search_entryentity1"));
	}

	@Test
	public void jdHomePageKeepsTheGoodsInThePageCache() {
		category("2", "670", "电脑", null);
		// Only 100001 sits under the saved class 670; 100002 names a category with no saved class
		// and must not appear.
		EcMall.of("2").addSku("100001", "笔记本", new BigDecimal("5000"), new BigDecimal("13"), 5).category = "670";
		EcMall.of("2").addSku("100002", "手机", new BigDecimal("3000"), new BigDecimal("13"), 5).category = "9987";
		PageCache cache = new PageCache();
		// The first call fills the page cache under the category number 670.
		MainPageUtils.showMainPage("2", homePage(), new FormDataModel(), cache);
		assertNotNull(cache.get("670"));

		// With the stub emptied, the second call can only get its goods from the cache, so the
		// rows below show that the cache is read.
		EcMall.clear();
		FormDataModel model = new FormDataModel();
		FormView view = homePage();
		MainPageUtils.showMainPage("2", view, model, cache);
		List<Map<String, Object>> rows = model.entries.get("search_entryentity0");
		assertEquals(1, rows.size());
		assertEquals("100001", rows.get(0).get("searchgoods_pk0"));
		// The SKU has no model, so the name is followed by a tab and nothing else.
		assertEquals("笔记本\t", rows.get(0).get("searchgoods_name0"));
		assertEquals(0, new BigDecimal("5000").compareTo((BigDecimal) rows.get(0).get("searchgoods_price0")));
		assertEquals("电脑;670", model.values.get("category0"));
		assertTrue(view.visible.get("cardflex0"));
	}

	@Test
	public void categoryTreeGroupsTheRootsThreeAColumn() {
		Object office = category("1", "01", "办公", null);
		category("1", "01.01", "文具", office);
		category("1", "02", "食品", null);
		category("1", "03", "电器", null);
		category("1", "04", "劳保", null);
		category("2", "670", "电脑", null);
		// Source 1's roots are grouped three to a column, so its four roots give two columns;
		// children sit under their root, and source 2's class is left out.
		JSONArray tree = MainPageUtils.getCategory("1");
		assertEquals(2, tree.size());
		assertEquals(3, tree.getJSONArray(0).size());
		JSONObject first = tree.getJSONArray(0).getJSONObject(0);
		assertEquals("办公", first.getString("name"));
		assertEquals("01.01", first.getJSONArray("children").getJSONObject(0).getString("longNumber"));
		assertEquals("劳保", tree.getJSONArray(1).getJSONObject(0).getString("name"));
	}

	@Test
	public void categoriesAndPriceDowns() {
		Object office = category("1", "01", "办公", null);
		// This class has isonhomepage "0", and getAvailableCategory returns only the two classes
		// saved through category().
		TestData.save("mdr_goodsclass", "standard", standard("1"), "number", "09", "enable", "1", "isonhomepage", "0");
		long pen = goods("P1", "5", category("1", "01.01", "文具", office));
		long old = goods("P2", "9", office);
		priceAudit(pen, "6", "5", 1);
		priceAudit(old, "10", "9", 10);
		assertEquals(2, MainPageUtils.getAvailableCategory("1").length);
		// getProductByCategory is queried with the number without dots.
		assertEquals(String.valueOf(pen), MainPageUtils.getProductByCategory("0101").get(0).getProductId());
		assertTrue(MainPageUtils.isPriceDown(String.valueOf(pen)));
		// Both goods had a price cut; the two cases differ only in the audit's age, one day
		// against ten.
		assertFalse(MainPageUtils.isPriceDown(String.valueOf(old)));

		DynamicObject first = TestData.save("pbd_goodsclass", "name", "办公", "isleaf", "0", "enable", "1");
		Object second = TestData.save("pbd_goodsclass", "name", "文具", "parent", first.getPkValue(), "isleaf", "0", "enable", "1").getPkValue();
		Object third = TestData.save("pbd_goodsclass", "name", "笔", "parent", second, "isleaf", "1", "enable", "1").getPkValue();
		// These classes are pbd_goodsclass, a separate tree from the mdr classes above; both maps
		// are keyed by the id as a string.
		Map<String, String> seconds = MainPageUtils.getSecondCategoryByFirst(new DynamicObject[] { first });
		assertEquals(Collections.singletonMap(String.valueOf(second), "文具"), seconds);
		// The third-level name is prefixed with its parent's name and an underscore.
		assertEquals(Collections.singletonMap(String.valueOf(third), "文具_笔"), MainPageUtils.getThirdCategoryBySecond(seconds));
	}

	@Test
	public void navigationShowsTheFormsWithTheirParameters() throws Exception {
		long paper = goods("P1", "50", null);
		FormView view = new FormView();
		// Each call appends to view.shownForms, which is read back below by index in call order.
		MainPageUtils.jumpToCart(view, ShowType.Modal);
		MainPageUtils.showDetailPage(view, String.valueOf(paper), "1", "激光打印机彩色", ShowType.MainNewTabPage);
		MainPageUtils.showNewDetailPage(view, "100001", "2", "笔记本", ShowType.NonModal);
		MainPageUtils.jumpToOrder(view, ShowType.MainNewTabPage);

		FormShowParameter cart = view.shownForms.get(0);
		assertEquals("mal_shopcart", cart.getFormId());
		assertEquals(ShowType.Modal, cart.getOpenStyle().getShowType());
		assertEquals(ShowType.Modal, MainPageUtils.getShowType(cart));
		FormShowParameter detail = view.shownForms.get(1);
		// Of the seven-character name passed in, the caption keeps the first six characters.
		assertEquals("激光打印机彩", detail.getCaption());
		assertEquals("P1", JSONObject.fromObject(detail.getCustomParam("productDyn")).getString("number"));
		assertEquals("2", view.shownForms.get(2).getCustomParam("productsource"));
		assertEquals("100001", view.shownForms.get(2).getCustomParam("productJdSku"));
		assertEquals("mal_order", ((ListShowParameter) view.shownForms.get(3)).getBillFormId());
		// With no open style set, getShowType falls back to MainNewTabPage.
		assertEquals(ShowType.MainNewTabPage, MainPageUtils.getShowType(new FormShowParameter()));
		PageCache cache = new PageCache();
		// The show type can also come from the page cache under OPEN_TYPE, stored as the enum's
		// value in text.
		cache.put(Collections.singletonMap(MainPageUtils.OPEN_TYPE, String.valueOf(ShowType.NonModal.getValue())));
		assertEquals(ShowType.NonModal, MainPageUtils.getShowType(cache));

		// The default mall is the self source until the defaultmal parameter is set to "2".
		assertEquals(ProductSourceEnum.PRODUCTSOURCE_SELF, MainPageUtils.getDefaultMal());
		SystemParamServiceHelper.setParam("defaultmal", "2");
		assertEquals(ProductSourceEnum.PRODUCTSOURCE_JD, MainPageUtils.getDefaultMal());
		// A limit of 5 keeps "商城a" from "商城abc", so each of the first two characters counts as
		// more than one toward the limit.
		assertEquals("商城a", MainPageUtils.bSubstring("商城abc", 5));

		Object employee = TestData.save("bos_usertype", "category", "1").getPkValue();
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", TestData.USER);
		// The current user is given a user type whose category is "1", and isInsider must then
		// return true.
		user.getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", employee);
		SaveServiceHelper.save(new DynamicObject[] { user });
		assertTrue(MainPageUtils.isInsider());
	}
}
