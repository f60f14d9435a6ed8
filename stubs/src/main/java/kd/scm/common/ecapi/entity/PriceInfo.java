package kd.scm.common.ecapi.entity;

import java.math.BigDecimal;

/** Stand-in for the SCM common library's e-commerce price of a SKU: net and tax-inclusive price, tax, rate, list price. */
public class PriceInfo {
	private final BigDecimal price;
	private final BigDecimal taxPrice;
	private final BigDecimal tax;
	private final BigDecimal taxRate;
	private final BigDecimal ecPrice;

	public PriceInfo(BigDecimal price, BigDecimal taxPrice, BigDecimal tax, BigDecimal taxRate, BigDecimal ecPrice) {
		this.price = price;
		this.taxPrice = taxPrice;
		this.tax = tax;
		this.taxRate = taxRate;
		this.ecPrice = ecPrice;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public BigDecimal getTaxPrice() {
		return taxPrice;
	}

	public BigDecimal getTax() {
		return tax;
	}

	public BigDecimal getTaxRate() {
		return taxRate;
	}

	public BigDecimal getEcPrice() {
		return ecPrice;
	}
}
