package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the SCM common library's bill calculator. Mall order lines: qty, taxrate (percent), taxamount
 * (tax-inclusive amount), amount (net), tax, taxprice, price; header totals: totalamount, totaltax, totaltaxamount.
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

	/**
	 * The header totals from the lines: a bill whose lines have amountandtax (a purchase order) sums amount, taxamount
	 * (tax) and amountandtax into totalamount, totaltaxamount and totalallamount; a mall order sums amount, tax and
	 * taxamount (tax-inclusive) into totalamount, totaltax and totaltaxamount.
	 */
	public static void calSum(DynamicObject bill, String entryKey) {
		DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
		String[][] sums = rows.getDynamicObjectType().getProperty("amountandtax") != null
				? new String[][] { { "amount", "totalamount" }, { "taxamount", "totaltaxamount" }, { "amountandtax", "totalallamount" } }
				: new String[][] { { "amount", "totalamount" }, { "tax", "totaltax" }, { "taxamount", "totaltaxamount" } };
		for (String[] sum : sums) {
			BigDecimal total = BigDecimal.ZERO;
			for (DynamicObject row : rows) {
				total = total.add(row.getBigDecimal(sum[0]));
			}
			bill.set(sum[1], total);
		}
	}

	/** Each line recomputed from its tax-inclusive price (the mall's prices include tax) and quantity; then the totals. */
	public static void reCalBill(DynamicObject bill, String entryKey) {
		for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
			row.set("taxamount", row.getBigDecimal("taxprice").multiply(row.getBigDecimal("qty")));
		}
		calByTaxAmount(bill, entryKey);
	}
}
