/*
 * Pairs a goods id with a quantity, each set through its own setter.
 */
package kd.scm.malcore.domain;

import java.math.BigDecimal;

/**
 * 商品池商品及其数量
 */
public class MalProdPool {
	private long goodsId;
	private BigDecimal qty;

	public void setGoodsId(long goodsId) {
		this.goodsId = goodsId;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}
}
