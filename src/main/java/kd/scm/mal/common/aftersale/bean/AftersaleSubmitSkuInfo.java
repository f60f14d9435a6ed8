/*
 * Describes one goods line of an after-sale application: quantity and sku id are fixed at
 * construction, while the tax-inclusive price is kept as text and set later.
 */
package kd.scm.mal.common.aftersale.bean;

/**
 * 售后申请的商品：商品编号、数量与含税单价
 */
public class AftersaleSubmitSkuInfo {

	private final int num;

	private final String skuId;

	private String taxPrice;

	public AftersaleSubmitSkuInfo(int num, String skuId) {
		this.num = num;
		this.skuId = skuId;
	}

	public int getNum() {
		return num;
	}

	public String getSkuId() {
		return skuId;
	}

	public void setTaxPrice(String taxPrice) {
		this.taxPrice = taxPrice;
	}
}
