/*
 * Tests MalProductUtil: the checks that name products which cannot be sold, reading product data
 * and attributes into GoodsInfo, formatting helpers, syncing platform goods into product
 * management, and store lookups. The tests rely on TestData.selfProduct creating a pbd_goods
 * record, a pmm_prodpool entry keyed by that goods, a pmm_prodmanage record with the same id, and
 * a supplier numbered S- plus the product number. setField then changes a single field to create
 * each failing case.
 */
package kd.scm.mal.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.mal.common.TestData;
import net.sf.json.JSONObject;

public class MalProductUtilTest {

	@Before
	public void setUp() {
		TestData.reset();
	}

	/**
	 * The product pool is found by its goods field and every other entity by id. The first match
	 * is changed and saved.
	 */
	private static void setField(long goodsId, String entity, String field, Object value) {
		DynamicObject o = DataStore.load(entity, new QFilter[] { new QFilter(
				"pmm_prodpool".equals(entity) ? "goods" : "id", "=", goodsId) }, null).get(0);
		o.set(field, value);
		DataStore.save(o);
	}

	@Test
	public void sellabilityChecksNameTheProductsThatCannotBeSold() {
		long onSale = TestData.selfProduct("P1", "10", "13");
		long offSale = TestData.selfProduct("P2", "10", "13");
		long otherOrg = TestData.selfProduct("P3", "10", "13", 999L);
		// Mall status A on the pool entry is what makes P2 unsellable here.
		setField(offSale, "pmm_prodpool", "mallstatus", "A");
		DynamicObject supplier = DataStore.load("bd_supplier", new QFilter[] { new QFilter("number", "=", "S-P3") }, null).get(0);
		supplier.set("mallstatus", "A");
		DataStore.save(supplier);
		List<String> ids = Arrays.asList(String.valueOf(onSale), String.valueOf(offSale));
		assertEquals(Arrays.asList("P2"), MalProductUtil.checkProdMalStates(ids));
		// This variant takes pool ids and appends a plus sign and the product source, and the
		// self-run P2 gives P2+1.
		assertEquals(Arrays.asList("P2+1"), MalProductUtil.checkProdMalStatesWithSource(MalProductUtil.getListByProperty(
				QueryServiceHelper.query("pmm_prodpool", "id", new QFilter[] { new QFilter("goods", "in", Arrays.asList(onSale, offSale)) }), "id")));
		// P3's supplier has mall status A, so P3 is named.
		assertEquals(Arrays.asList("P3"), MalProductUtil.checkProdSupplierStates(Arrays.asList(String.valueOf(otherOrg))));
		// Only onSale survives, since offSale is off sale and otherOrg belongs to org 999.
		assertEquals(Arrays.asList(onSale), MalProductUtil.getProdIdsByOrg(Arrays.asList(onSale, offSale, otherOrg), TestData.ORG));

		// A single failing product gives an org-specific message with an empty detail. A batch
		// gives a message about part of the goods, with one line per failing product. When all
		// products pass, the map is empty.
		Map<String, String> single = MalProductUtil.checkProdStatusAndOrg(Arrays.asList(otherOrg), "addcart", TestData.ORG);
		assertEquals("商品在当前组织中不可售，无法加入购物车，请联系企业采购运营专员处理。", single.keySet().iterator().next());
		assertEquals("", single.values().iterator().next());
		Map<String, String> batch = MalProductUtil.checkProdStatusAndOrg(Arrays.asList(onSale, offSale), "settle", TestData.ORG);
		assertEquals("部分商品已下架，无法下单，请联系企业采购运营专员处理。", batch.keySet().iterator().next());
		assertEquals("商品编码:P2     商品名称:商品P2\n", batch.values().iterator().next());
		assertTrue(MalProductUtil.checkProdStatusAndOrg(Arrays.asList(onSale), "addcart", TestData.ORG).isEmpty());

		FormView view = new FormView();
		// Returns true and puts the product list into the view messages when any product fails.
		// The overload with an org returns false when all products pass.
		assertTrue(MalProductUtil.setMsgView(view, Arrays.asList(onSale, offSale), "compare"));
		assertEquals("商品编码:P2     商品名称:商品P2\n", view.messages.get(0)[1]);
		assertFalse(MalProductUtil.setMsgView(view, Arrays.asList(onSale), "compare", TestData.ORG));
	}

	@Test
	public void aBatchHoldingAProductNotAuditedNamesItInsteadOfFailing() {
		long onSale = TestData.selfProduct("P1", "10", "13");
		long draft = TestData.selfProduct("P2", "10", "13");
		// Status A on pbd_goods leaves P2 unaudited, and the batch check lists it rather than
		// throwing.
		setField(draft, "pbd_goods", "status", "A");
		Map<String, String> batch = MalProductUtil.checkProdStatusAndOrg(Arrays.asList(onSale, draft), "addpurchase", TestData.ORG);
		assertEquals("商品编码:P2     商品名称:商品P2\n", batch.values().iterator().next());
	}

	@Test
	public void productDataIsReadFromTheProductAndItsAttributes() {
		long id = TestData.selfProduct("P1", "10", "13");
		DynamicObject goods = DataStore.load("pmm_prodmanage", id);
		DynamicObject group = TestData.save("pmm_prodattributegroup", "name", "规格");
		DynamicObject attr = TestData.save("pmm_prodattribute", "name", "颜色", "prodattributegroup", group.getPkValue());
		// Adds two values to one attribute in one group. The result nests group id, then attribute
		// id, then the value names in row order.
		for (String value : new String[] { "红", "蓝" }) {
			DynamicObject row = goods.getDynamicObjectCollection("prodattributeentry").addNew();
			row.set("prodattribute", attr.getPkValue());
			row.set("prodattributevalue", TestData.save("pmm_prodattributevalue", "name", value).getPkValue());
		}
		DataStore.save(goods);
		assertEquals("{\"" + group.getPkValue() + "\":{\"" + attr.getPkValue() + "\":[\"红\",\"蓝\"]}}",
				JSONObject.fromObject(MalProductUtil.getGoodsInfoAttr(String.valueOf(id))).toString());
		// Reads from a dataset selected with DETAILSELECTFEILDS and fills the supplier name and
		// the attribute map, here holding one group.
		GoodsInfo info = MalProductUtil.getProductInfo4Detail(QueryServiceHelper.queryDataSet("t", "pmm_prodmanage",
				MalProductUtil.DETAILSELECTFEILDS, new QFilter[] { new QFilter("id", "=", id) }, null));
		assertEquals("供应商P1", info.getSupplier());
		assertEquals(1, info.getAttributeMap().size());
		// The JSON overload takes multilingual fields from their zh_CN entry and mallstatus as the
		// stock state.
		GoodsInfo fromJson = MalProductUtil.getProductInfo4Detail(JSONObject.fromObject("{\"id\":\"7\",\"content_tag\":\"\",\"content\":\"详情\",\"specification_tag\":\"\","
				+ "\"specification\":\"\",\"guarantee\":\"\",\"packinglist\":\"\",\"thumbnail\":\"\",\"picture1\":\"\",\"picture2\":\"\","
				+ "\"picture3\":\"\",\"picture4\":\"\",\"centralpurtype\":\"1\",\"source\":\"1\",\"number\":\"N7\",\"mallstatus\":\"B\","
				+ "\"name\":{\"zh_CN\":\"笔\"},\"model\":{\"zh_CN\":\"M1\"},\"supplier\":{\"name\":{\"zh_CN\":\"甲\"}},"
				+ "\"unit\":{\"id\":\"11\"},\"shopprice\":9,\"taxprice\":10,\"taxrate\":13,\"price\":9}"));
		assertEquals("B", fromJson.getStockState());
		assertEquals("详情", fromJson.getProductDetail());
		assertEquals("笔", fromJson.getProductName());
		assertEquals("甲", fromJson.getSupplier());
		assertEquals("商品P1", MalProductUtil.getProductInfo(goods).getProductName());
		// With showgoodsnumber on, the number is appended in full-width parentheses.
		SystemParamServiceHelper.setParam("showgoodsnumber", "true");
		assertEquals("笔（商品编码：P1）", MalProductUtil.contactProdNumber("笔", "P1"));
		// 999 is shown as is, 3500 rounds down to 3000+, and 123456 becomes 10万+.
		assertEquals("999", MalProductUtil.getSalesDesc(new BigDecimal("999")));
		assertEquals("3000+", MalProductUtil.getSalesDesc(new BigDecimal("3500")));
		assertEquals("10万+", MalProductUtil.getSalesDesc(new BigDecimal("123456")));
		assertEquals("http://localhost/ierp/fileserver/a.png", MalProductUtil.getPictureUrl("a.png"));
		assertEquals("P1,P2", MalProductUtil.formatProdNumber(Arrays.asList("P1", "P2")));
		assertEquals(Arrays.asList("P1"), MalProductUtil.getListByProperty(
				QueryServiceHelper.query("pbd_goods", "number", null), "number"));
	}

	@Test
	public void aProductWithoutAttributesHasAnEmptyAttributeMap() {
		long id = TestData.selfProduct("P1", "10", "13");
		// A product with no attribute rows gives an empty map, not null.
		assertEquals("{}", JSONObject.fromObject(MalProductUtil.getGoodsInfoAttr(String.valueOf(id))).toString());
		GoodsInfo info = MalProductUtil.getProductInfo4Detail(QueryServiceHelper.queryDataSet("t", "pmm_prodmanage",
				MalProductUtil.DETAILSELECTFEILDS, new QFilter[] { new QFilter("id", "=", id) }, null));
		assertEquals("供应商P1", info.getSupplier());
		assertTrue(info.getAttributeMap().isEmpty());
	}

	@Test
	public void platformGoodsAreSavedIntoProductManagement() {
		long g1 = TestData.mallGoods("2", "JD-1", "11.3", "10");
		// Syncing the same goods twice returns one record each time, and an unknown id gives null.
		assertEquals(1, MalProductUtil.syncEcGoodsToGoodsManage(new HashSet<>(Arrays.asList(g1))).length);
		assertEquals("JD-1", DataStore.load("pmm_prodmanage", g1).getString("number"));
		assertEquals(1, MalProductUtil.syncEcGoodsToGoodsManage(new HashSet<>(Arrays.asList(g1))).length);
		assertNull(MalProductUtil.syncEcGoodsToGoodsManage(Collections.singleton(404L)));
		// One pbd_goods is created per SKU, taking a name and picture from the maps where given. A
		// second call with null maps returns the same ids.
		Map<String, String> ids = MalProductUtil.saveJdGoods(Arrays.asList("S1", "S2"),
				Collections.singletonMap("S1", "京东笔"), Collections.singletonMap("S1", "s1.png"));
		assertEquals(2, ids.size());
		assertEquals("京东笔", DataStore.load("pbd_goods", Long.valueOf(ids.get("S1"))).getString("name"));
		assertEquals(ids, MalProductUtil.saveJdGoods(Arrays.asList("S1", "S2"), null, null));
	}

	@Test
	public void lookupsReadTheStore() {
		long id = TestData.selfProduct("P1", "10", "13");
		long hidden = TestData.selfProduct("P2", "10", "13", 999L);
		// Inventory of 7 in unit 11 is read both by product list and by product and unit.
		TestData.save("pmm_inventory", "goods", id, "unit", 11L, "availableqty", new BigDecimal("7"));
		assertEquals(0, new BigDecimal("7").compareTo(MalProductUtil.getAvailableqty(Arrays.asList(String.valueOf(id))).get(String.valueOf(id))));
		assertEquals(0, new BigDecimal("7").compareTo(MalProductUtil.getAvailableqty(String.valueOf(id), "11")));
		// The mall price is looked up by product number, and P1 was created at 10.
		assertEquals(0, BigDecimal.TEN.compareTo(MalProductUtil.getMalProdPrice(Arrays.asList("P1")).get("P1")));
		// The check only passes once an enabled pmm_bizconfig with status C exists.
		assertFalse(MalProductUtil.isMalBizConfigExist());
		TestData.save("pmm_bizconfig", "enable", "1", "status", "C");
		assertTrue(MalProductUtil.isMalBizConfigExist());
		long addr = (Long) TestData.save("mal_address", "creator", TestData.USER, "name", "张三", "mapaddress", "科技园", "address", 33L).getPkValue();
		// The reply carries the receiver name and the admin division id as a string, and an
		// unknown address id throws KDBizException.
		Map<String, String> receipt = MalProductUtil.getRecieptInfo(String.valueOf(addr));
		assertEquals("张三", receipt.get("receiptname"));
		assertEquals("33", receipt.get("admindivisionId"));
		try {
			MalProductUtil.getRecieptInfo("404");
			fail();
		} catch (KDBizException e) {
			assertEquals("用户地址不存在，请重新维护地址。", e.getMessage());
		}
		long ec = TestData.mallGoods("2", "JD-1", "11.3", "10");
		// Self-run goods map to platform 1 and the platform goods to 2.
		Map<Long, String> platform = MalProductUtil.getGoodsId2PlatformMap(Arrays.asList(id, ec));
		assertEquals("1", platform.get(id));
		assertEquals("2", platform.get(ec));
		TestData.save("bd_taxrate", "taxrate", new BigDecimal("13.00"), "taxcategoryid",
				TestData.save("bd_taxcategory", "number", "001").getPkValue());
		assertEquals(1, MalProductUtil.getTaxrate2TaxrateIdMap().size());
		// The lookup by 13 matches the rate saved as 13.00.
		assertTrue(MalProductUtil.getTaxrate2TaxrateIdMap().containsKey(new BigDecimal("13")));
		QFilter[] both = new QFilter[] { new QFilter("goods.id", "in", Arrays.asList(id, hidden)) };
		// The two-argument form drops the org-999 product just as passing true does, while false
		// keeps both.
		assertEquals(1, MalProductUtil.getProdPools(both, "goods.id").size());
		assertEquals(2, MalProductUtil.getProdPools(both, "goods.id", false).size());
		assertEquals(1, MalProductUtil.getProdPools(both, "goods.id", true).size());
	}
}
