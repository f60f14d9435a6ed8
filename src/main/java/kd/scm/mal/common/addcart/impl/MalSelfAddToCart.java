/*
 * Adds the mall's own products to the cart by reading their sold product-pool rows, turning each
 * row into a GoodsInfo tagged with an org, and passing the list to doAddCart. getProdPoolDyo
 * narrows the rows to the current org's restricted pool when one exists.
 */
package kd.scm.mal.common.addcart.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.mal.common.addcart.AbstractMalAddToCart;
import kd.scm.mal.common.addcart.MalAddToCartHelper;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 自有商品加入商城购物车
 * 
 */
@Deprecated
public class MalSelfAddToCart extends AbstractMalAddToCart {

	/**
	 * 通过商品ID加入购物车
	 * 
	 * @return addStatus
	 */
	@Override
	public boolean addCart(Long pkId) {
		QFilter filter = new QFilter("goods.id", "=", pkId);
		filter.and(new QFilter("mallstatus", "=",  MallStatusEnum.SOLD.getVal()));
		List<DynamicObject> pools = getProdPoolDyo(new QFilter[] { filter });
		if (pools.size() == 0) {
			return false;
		}
		return doAddCart(getGoodsInfos(pools));
	}

	/**
	 * Org 0 marks a pool visible to every organization, and doAddCart reads this from the first
	 * entry; restricted pools carry their own org.
	 */
	private List<GoodsInfo> getGoodsInfos(List<DynamicObject> pools) {
		List<GoodsInfo> goodsInfos = new ArrayList<>(1024);
		for (DynamicObject info : pools) {
			GoodsInfo goodsInfo = MalAddToCartHelper.getGoodsInfo(info);
			if (info.getBoolean("isgoodvisible")) {
				goodsInfo.setOrgId(0L);
			}
			else {
				long poolOrgId = info.getLong("entryentity.orgname");
				goodsInfo.setOrgId(poolOrgId);
			}
			goodsInfos.add(goodsInfo);
		}
		return goodsInfos;
	}

	/**
	 * 通过商品ID加入购物车
	 * 
	 * @return addStatus
	 */
	@Override
	public boolean addCart(Long pkId, BigDecimal addqty) {
		QFilter filter = new QFilter("goods.id", "=", pkId);
		filter.and(new QFilter("mallstatus", "=",  MallStatusEnum.SOLD.getVal()));
		List<DynamicObject> pools = getProdPoolDyo(new QFilter[] { filter });
		if (pools.size() == 0) {
			return false;
		}
		List<GoodsInfo> goodsInfos = getGoodsInfos(pools);
		for (GoodsInfo goodsInfo : goodsInfos) {
			goodsInfo.setQty(addqty);
			// The amount is recomputed for the new quantity; for example, qty 2 at a shop price of
			// 15.50 gives 31.00.
			goodsInfo.setAmount(goodsInfo.getQty().multiply(goodsInfo.getShopPrice()));
		}
		return doAddCart(goodsInfos);
	}

	/**
	 * @param number
	 *            编号
	 * @param source
	 *            渠道
	 */
	@Override
	public boolean addCart(String number, String source) {
		QFilter sourceFilter = new QFilter("source", "=", source);
		QFilter goodsFilter = new QFilter("number", "=", number);
		DynamicObject dyo = getProdDyo(new QFilter[] { sourceFilter, goodsFilter });
		if (dyo == null) {
			return false;
		}
		// This path uses the product row directly, with no pool lookup, and sets no org itself.
		return doAddCart(MalAddToCartHelper.getGoodsInfo(dyo));
	}

}
