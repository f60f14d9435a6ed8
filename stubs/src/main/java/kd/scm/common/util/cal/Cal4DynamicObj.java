package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the SCM common library's bill calculator. Lines: qty, taxrate (percent), taxamount (tax-inclusive
 * amount), amount (net), tax, taxprice, price; header totals: totalamount, totaltax, totaltaxamount.
 */
public class Cal4DynamicObj {
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	/** Each line computed from its tax-inclusive amount, quantity and tax rate; then the totals. */
	public static void calByTaxAmount(DynamicObject bill, String entryKey) {
		for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
			BigDecimal qty = row.getBigDecimal("qty");
			BigDecimal taxAmount = row.getBigDecimal("taxamount").setScale(2, RoundingMode.HALF_UP);
			BigDecimal amount = taxAmount.multiply(HUNDRED).divide(HUNDRED.add(row.getBigDecimal("taxrate")), 2,
					RoundingMode.HALF_UP);
			row.set("taxamount", taxAmount);
			row.set("amount", amount);
			row.set("tax", taxAmount.subtract(amount));
			if (qty.signum() != 0) {
				row.set("taxprice", taxAmount.divide(qty, 4, RoundingMode.HALF_UP));
				row.set("price", amount.divide(qty, 4, RoundingMode.HALF_UP));
			}
		}
		calSum(bill, entryKey);
	}

	/** The header totals: the sums of the lines' amount, tax and tax-inclusive amount. */
	public static void calSum(DynamicObject bill, String entryKey) {
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal taxAmount = BigDecimal.ZERO;
		for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
			amount = amount.add(row.getBigDecimal("amount"));
			tax = tax.add(row.getBigDecimal("tax"));
			taxAmount = taxAmount.add(row.getBigDecimal("taxamount"));
		}
		bill.set("totalamount", amount);
		bill.set("totaltax", tax);
		bill.set("totaltaxamount", taxAmount);
	}

	public static void reCalBill(DynamicObject bill, String entryKey) {
		throw new UnsupportedOperationException("Cal4DynamicObj.reCalBill");
	}
}
