/*
 * Checks adding to the cart through MalAddToCartHelper and MalSelfAddToCart, reading results back
 * from the current user's mal_shopcartbill rows. Before each test the data store, the mall, the
 * parameters and the recorded events are wiped, and the user and org are set. Self-operated
 * products come from TestData.selfProduct and platform goods from TestData.mallGoods or EcMall
 * SKUs. The cases cover merging quantities into one row, placing rows under an org, ladder prices,
 * batches, platform goods copied into product management, the older string-based paths and
 * deleting rows.
 */
package kd.scm.mal.common.addcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;
import kd.scm.mal.common.TestData;
import kd.scm.mal.common.addcart.impl.MalSelfAddToCart;
import kd.scm.mal.common.util.MalProductUtil;

public class MalAddToCartHelperTest {
	/**
	 * Source code of self-operated goods, the same "1" that TestData.selfProduct stores as the
	 * goods source.
	 */
	private static final String SELF = "1";

	@Before
	public void setUp() {
		TestData.reset();
	}

	/**
	 * Total cart quantity of self-operated goods across all orgs.
	 */
	private static BigDecimal cartNum() {
		return MalAddToCartHelper.getAddToCartService(SELF).getShopCartNum();
	}

	@Test
	public void addingTheSameSelfProductTwiceRaisesTheQuantity() {
		// Product with a tax price of 113 at a 13 percent tax rate, visible to every org because
		// no org is passed.
		long goods = TestData.selfProduct("P001", "113", "13");
		// Three adds, by id for 1, by id for 3 and by number for 1, all merge into one row of
		// quantity 5.
		assertTrue(MalAddToCartHelper.addCartNew(goods, SELF));
		assertTrue(MalAddToCartHelper.addCartNew(goods, SELF, new BigDecimal("3")));
		assertTrue(MalAddToCartHelper.addCartNew("P001", SELF));
		assertEquals(1, TestData.cart().size());
		assertEquals(new BigDecimal("5"), cartNum());
		// The tax amount is 5 × 113 = 565. compareTo is used so that a differing scale such as
		// 565.00 still passes, where equals would fail.
		assertEquals(0, new BigDecimal("565").compareTo(TestData.cart().get(0).getBigDecimal("taxamount")));
		assertEquals("pmm_ecgoods.pricemonitor", EventServiceHelper.FIRED.get(0)[0]);
		assertEquals("{\"goodsIds\":[" + goods + "]}", EventServiceHelper.FIRED.get(0)[1]);
		try {
			MalAddToCartHelper.addCartNew(goods, SELF, BigDecimal.ZERO);
			fail();
		} catch (KDBizException e) {
			assertEquals("加入购物车的商品数量应大于0。", e.getMessage());
		}
		// An unknown goods id gives false rather than an exception.
		assertFalse(MalAddToCartHelper.addCartNew(-1L, SELF));
	}

	@Test
	public void aPoolVisibleToSomeOrgsPutsTheRowUnderTheCurrentOrg() {
		// Passing ORG makes the pool visible only to that org, so the cart row must carry an org.
		long goods = TestData.selfProduct("P002", "10", "0", TestData.ORG);
		MalAddToCartHelper.addCartNew(goods, SELF);
		assertEquals(TestData.ORG, TestData.cart().get(0).getLong("org"));
		assertEquals(new BigDecimal("1"), MalAddToCartHelper.getAddToCartService(SELF).getShopCartNum(TestData.ORG));
		// An org with no rows gives zero rather than null.
		assertEquals(BigDecimal.ZERO, MalAddToCartHelper.getAddToCartService(SELF).getShopCartNum(999L));
	}

	@Test
	public void theLadderPriceOfThePoolAppliesWhenTheParameterIsOn() {
		// The parameter is set before any add, so every price lookup in this test sees it on.
		SystemParamServiceHelper.setParam("latestladderprice", "true");
		long goods = TestData.selfProduct("P003", "120", "13", TestData.ORG);
		DynamicObject pool = DataStore.load("pmm_prodpool", new QFilter[] { new QFilter("goods", "=", goods) }, null).get(0);
		// The ladder starts at quantity 2 with a tax price of 113, below the pool's 120.
		DynamicObject ladder = pool.getDynamicObjectCollection("priceentry").addNew();
		ladder.set("qtyfrom", 2);
		ladder.set("ladprice", new BigDecimal("113"));
		DataStore.save(pool);
		MalAddToCartHelper.addCartNew(goods, SELF);
		// The first add gives quantity 1, which is below qtyfrom 2, so the pool tax price of 120
		// applies.
		assertEquals(0, new BigDecimal("120").compareTo(TestData.cart().get(0).getBigDecimal("taxprice")));
		MalAddToCartHelper.addCartNew(goods, SELF);
		DynamicObject row = TestData.cart().get(0);
		// The second add raises the quantity to 2, so the ladder applies. The price is 113 / 1.13
		// = 100 and the tax amount is 2 × 113 = 226.
		assertEquals(0, new BigDecimal("113").compareTo(row.getBigDecimal("taxprice")));
		assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("price")));
		assertEquals(0, new BigDecimal("226").compareTo(row.getBigDecimal("taxamount")));
	}

	/** The pool rows of the goods given, as the goods infos of a batch under the org given, each with its qty. */
	private static List<GoodsInfo> batch(long org, Object... goodsQty) {
		// goodsQty alternates a goods id and a quantity; each quantity must be a String for the
		// cast below.
		List<GoodsInfo> infos = new ArrayList<>();
		for (int i = 0; i < goodsQty.length; i += 2) {
			QFilter filter = new QFilter("goods.id", "=", goodsQty[i]);
			// The first pool row of the goods is turned into a GoodsInfo, and the batch's org and
			// quantity are then set on it.
			GoodsInfo info = MalAddToCartHelper.getGoodsInfo(new MalSelfAddToCart().getProdPoolDyo(filter.toArray()).get(0));
			info.setOrgId(org);
			info.setQty(new BigDecimal((String) goodsQty[i + 1]));
			infos.add(info);
		}
		return infos;
	}

	private static DynamicObject cartRow(long goods) {
		return QueryServiceHelper.queryOne("mal_shopcartbill", "org,qty,supplier,taxprice",
				new QFilter[] { new QFilter("goods", "=", goods) });
	}

	@Test
	public void aBatchOfSeveralGoodsIsAddedOrUpdatedGoodsByGoods() {
		long a = TestData.selfProduct("P011", "10", "0", TestData.ORG);
		long b = TestData.selfProduct("P012", "20", "0", TestData.ORG);
		MalAddToCartHelper.addCartNew(a, SELF);
		// 同组织下已有其他商品时，新商品被加入
		new MalSelfAddToCart().doAddCart(batch(TestData.ORG, a, "3", b, "5"));
		assertEquals(0, new BigDecimal("4").compareTo(cartRow(a).getBigDecimal("qty")));
		assertEquals(0, new BigDecimal("5").compareTo(cartRow(b).getBigDecimal("qty")));
		// 批量更新：各行按自己商品的数量与供应商
		List<DynamicObject> rows = MalAddToCartHelper.upateCartProdNew(batch(TestData.ORG, a, "1", b, "2"));
		// The order of the returned rows is not relied on, so a's row is picked by its goods pk.
		DynamicObject rowA = rows.get(0).getDynamicObject("goods").getPkValue().equals(a) ? rows.get(0) : rows.get(1);
		assertEquals(0, new BigDecimal("5").compareTo(rowA.getBigDecimal("qty")));
		// The row's supplier must be the one stored on goods a itself.
		assertEquals(QueryServiceHelper.queryOne("pbd_goods", "supplier", new QFilter[] { new QFilter("id", "=", a) })
				.getLong("supplier"), rowA.getDynamicObject("supplier").getPkValue());

		// 组织与商品之和相同的阶梯价不串用
		SystemParamServiceHelper.setParam("latestladderprice", "true");
		long d = TestData.selfProduct("P014", "40", "0", TestData.ORG);
		// The org is chosen so that org + d equals ORG + a. If ORG is 200, a is 1 and d is 3, then
		// org is 198, and both sums are 201.
		long org = TestData.ORG + a - d;
		DynamicObject pool = DataStore.load("pmm_prodpool", new QFilter[] { new QFilter("goods", "=", d) }, null).get(0);
		// d's pool is made visible only to that derived org.
		pool.getDynamicObjectCollection("entryentity").get(0).set("orgname", org);
		DynamicObject ladder = pool.getDynamicObjectCollection("priceentry").addNew();
		// A ladder from quantity 1 at a price of 1, so any quantity of d gets it.
		ladder.set("qtyfrom", 1);
		ladder.set("ladprice", new BigDecimal("1"));
		DataStore.save(pool);
		List<GoodsInfo> infos = batch(TestData.ORG, a, "2");
		infos.addAll(batch(org, d, "1"));
		rows = MalAddToCartHelper.addnewCartProd(infos);
		// The rows come back in input order: a keeps its pool price of 10 and d gets the ladder
		// price of 1.
		assertEquals(0, new BigDecimal("10").compareTo(rows.get(0).getBigDecimal("taxprice")));
		assertEquals(0, new BigDecimal("1").compareTo(rows.get(1).getBigDecimal("taxprice")));
	}

	@Test
	public void restrictedGoodsReplaceEveryLineWithoutOrg() {
		// No orgs are passed, so both pools are visible to every org.
		long a = TestData.selfProduct("P015", "10", "0");
		long b = TestData.selfProduct("P016", "20", "0");
		MalAddToCartHelper.addCartNew(a, SELF);
		MalAddToCartHelper.addCartNew(b, SELF);
		// The batch under ORG still leaves two rows: the existing rows end up under ORG and no new
		// rows are added.
		new MalSelfAddToCart().doAddCart(batch(TestData.ORG, a, "1", b, "1"));
		assertEquals(2, TestData.cart().size());
		assertEquals(TestData.ORG, cartRow(a).getLong("org"));
		assertEquals(TestData.ORG, cartRow(b).getLong("org"));
	}

	@Test
	public void aPlatformProductIsCopiedIntoProductManagementWithItsPrice() {
		// JD goods at a tax price of 56.5 and a net price of 50, with an open admission record for
		// source "2".
		long goods = TestData.mallGoods("2", "JD-9", "56.5", "50");
		assertTrue(MalAddToCartHelper.addCartNew(goods, "2"));
		// The second add raises the quantity to 2 on the same row instead of making a new one.
		assertTrue(MalAddToCartHelper.addCartNew(goods, "2"));
		// The copied product-management record shares the mall goods' id, which is why it is
		// looked up by that id.
		DynamicObject prod = QueryServiceHelper.queryOne("pmm_prodmanage", "number,source,mallstatus",
				new QFilter[] { new QFilter("id", "=", goods) });
		assertEquals("JD-9", prod.getString("number"));
		assertEquals("B", prod.getString("mallstatus"));
		DynamicObject row = TestData.cart().get(0);
		assertEquals(0, new BigDecimal("56.5").compareTo(row.getBigDecimal("taxprice")));
		assertEquals(0, new BigDecimal("2").compareTo(row.getBigDecimal("qty")));
		// The cart row's remark holds the goods number.
		assertEquals("JD-9", row.getString("remark"));
	}

	@Test
	public void unknownOrDisabledPlatformGoodsAreNotAdded() {
		// Disabled goods, with no admission record saved for them.
		Object disabled = TestData.save("pbd_mallgoods", "number", "JD-8", "source", "2", "status", "C", "enable", "0")
				.getPkValue();
		assertFalse(MalAddToCartHelper.addCartNew((Long) disabled, "2"));
		long selfOnly = TestData.selfProduct("P006", "10", "13");
		// A self-operated product asked for under platform source "2" is refused.
		assertFalse(MalAddToCartHelper.addCartNew(selfOnly, "2", BigDecimal.ONE));
		assertTrue(TestData.cart().isEmpty());
	}

	@Test
	public void theOlderPathsAddSelfProductsAndJdSkus() {
		long p1 = TestData.selfProduct("P004", "10", "13");
		long p2 = TestData.selfProduct("P005", "20", "13");
		EcMall.of("2").addSku("100200", "京东笔", new BigDecimal("11.3"), new BigDecimal("13"), 5);
		// The older path takes the goods id as a string for self-operated goods and the platform
		// SKU for JD. Each is added twice.
		assertTrue(MalAddToCartHelper.addCart(String.valueOf(p1), SELF));
		assertTrue(MalAddToCartHelper.addCart(String.valueOf(p1), SELF));
		assertTrue(MalAddToCartHelper.addCart("100200", "2"));
		assertTrue(MalAddToCartHelper.addCart("100200", "2"));
		// An unknown SKU gives false.
		assertFalse(MalAddToCartHelper.addCart("404", "2"));
		assertTrue(MalAddToCartHelper.batchAddMalProdToCart(Arrays.asList(p2),
				Collections.singletonMap(p2, new BigDecimal("4"))));
		assertTrue(MalAddToCartHelper.isNumberExist("P004", SELF));
		assertFalse(MalAddToCartHelper.isNumberExist("P004", "2"));
		// 8 = 2 of p1 + 2 of the JD SKU + 4 of p2, counted across both sources.
		assertEquals(8, MalProductUtil.getCartNumber());
	}

	@Test
	public void cartRowsAreDeletedByGoodsAndBySku() {
		long p1 = TestData.selfProduct("P006", "10", "13");
		long p2 = TestData.selfProduct("P007", "10", "13");
		EcMall.of("2").addSku("100300", "京东本", new BigDecimal("5"), new BigDecimal("13"), 5);
		MalAddToCartHelper.addCartNew(p1, SELF);
		MalAddToCartHelper.addCartNew(p2, SELF);
		MalAddToCartHelper.addCart("100300", "2");
		// Deleting by goods id removes only p1's row and leaves p2 and the SKU row.
		MalProductUtil.deleteCartProds(Arrays.asList(p1));
		assertEquals(2, TestData.cart().size());
		// Deleting by SKU removes the JD row, so p2's row is the only one left.
		MalProductUtil.deleteCartProds4Jd(Arrays.asList("100300"));
		assertEquals(p2, TestData.cart().get(0).getLong("goods"));
	}
}
