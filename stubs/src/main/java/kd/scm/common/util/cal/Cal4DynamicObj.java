package kd.scm.common.util.cal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the SCM common library's bill calculator: totals of a bill from its lines. */
public class Cal4DynamicObj {
	/** Sets the header's totalamount, totaltaxamount and totalallamount to the sums of the lines' amount, taxamount and amountandtax. */
	public static void calSum(DynamicObject bill, String entryKey) {
		String[][] sums = { { "amount", "totalamount" }, { "taxamount", "totaltaxamount" },
				{ "amountandtax", "totalallamount" } };
		for (String[] sum : sums) {
			BigDecimal total = BigDecimal.ZERO;
			for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
				total = total.add(row.getBigDecimal(sum[0]));
			}
			bill.set(sum[1], total);
		}
	}
}
