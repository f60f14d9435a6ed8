package kd.scm.common.ecapi.entity;

import java.math.BigDecimal;

/** Stand-in for the SCM common library's platform price bean: net price, tax-inclusive price, tax, rate in percent. */
public class PriceInfo {
	private BigDecimal price;
	private BigDecimal taxPrice;
	private BigDecimal tax;
	private BigDecimal taxRate;
	private BigDecimal ecPrice;

	public BigDecimal getPrice() { return price; }
	public void setPrice(BigDecimal v) { price = v; }
	public BigDecimal getTaxPrice() { return taxPrice; }
	public void setTaxPrice(BigDecimal v) { taxPrice = v; }
	public BigDecimal getTax() { return tax; }
	public void setTax(BigDecimal v) { tax = v; }
	public BigDecimal getTaxRate() { return taxRate; }
	public void setTaxRate(BigDecimal v) { taxRate = v; }
	public BigDecimal getEcPrice() { return ecPrice; }
	public void setEcPrice(BigDecimal v) { ecPrice = v; }
}
