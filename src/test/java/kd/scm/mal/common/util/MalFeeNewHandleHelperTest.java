/*
 * Tests how MalFeeNewHandleHelper fills the fee fields of a checkout form for one supplier. These
 * fields come from surcharges per goods item, from freight taken either from the supplier's
 * freight scheme or from a given amount, and from the spread of that freight over the lines. setUp
 * saves a supplier, two surcharges attached to goods G1, a freight scheme with a national base
 * freight of 20 and two regional rows, and a two-line checkout form in a currency with two
 * decimals. Each test calls a calculate method for supplier index 1 and reads the amounts back
 * with assertAmount, which compares by value so scale does not matter.
 */
package kd.scm.mal.common.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.mal.common.TestData;

public class MalFeeNewHandleHelperTest {
	private String supplier;
	private DynamicObject form;
	private DynamicObject line1;
	private DynamicObject line2;

	@Before
	public void setUp() {
		TestData.reset();
		// The helper's cache holder is cleared separately from the store, so one test's schemes
		// and surcharges do not reach the next.
		MalFeeHandleHelper.getCacheHolder().clear();
		supplier = id(TestData.save("bd_supplier", "number", "S1"));
		// One surcharge is 5 a piece capped at 100 and the other 10 a piece capped at 15; G1
		// carries both ids joined by a comma, G2 none.
		String perPiece = id(TestData.save("ent_surcharge", "cost", new BigDecimal("5.00"), "maxcost", new BigDecimal("100.00")));
		String capped = id(TestData.save("ent_surcharge", "cost", new BigDecimal("10.00"), "maxcost", new BigDecimal("15.00")));
		String g1 = id(TestData.save("pbd_goods", "number", "G1", "surchargeid", perPiece + "," + capped));
		String g2 = id(TestData.save("pbd_goods", "number", "G2"));
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("ent_freightscheme");
		scheme.set("supplier", Long.valueOf(supplier));
		scheme.set("national", true);
		scheme.set("basefreight", new BigDecimal("20.00"));
		// Rows are matched by administrative-division long number: 44.01 frees freight from 500
		// and otherwise charges 12, and 11 frees it from 100 and otherwise charges 8; an address
		// under neither pays the base freight of 20.
		row(scheme, "44.01", "500.00", "12.00");
		row(scheme, "11", "100.00", "8.00");
		SaveServiceHelper.save(new DynamicObject[] { scheme });
		DynamicObject currency = TestData.save("bd_currency", "priceprecision", 2, "amtprecision", 2);
		form = TestData.checkoutForm("curr", currency.getPkValue());
		line1 = TestData.checkoutLine(form, "goods", g1, "qty", 2, "goodprice", "50.00", "goodamount", "100.00");
		// The goods amounts are 100 and 200, 300 in total, which is the base for spreading the
		// freight.
		line2 = TestData.checkoutLine(form, "goods", g2, "qty", 1, "goodprice", "200.00", "goodamount", "200.00");
	}

	private static String id(DynamicObject o) {
		return String.valueOf(o.getPkValue());
	}

	private static void row(DynamicObject scheme, String longNumber, String price, String freight) {
		DynamicObject r = scheme.getDynamicObjectCollection("entryentity").addNew();
		r.set("longnumber", longNumber);
		r.set("price", new BigDecimal(price));
		r.set("freight", new BigDecimal(freight));
	}

	private static String division(String longNumber) {
		// The number and long number are the same, and 44.01.03 is still matched by the 44.01 row,
		// as the threshold of 500 asserted for it shows.
		return id(TestData.save("bd_admindivision", "number", longNumber, "longnumber", longNumber));
	}

	private static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual));
	}

	@Test
	public void selfSupplierFeeAddsCappedSurchargesAndSpreadsTheRegionalFreight() {
		MalFeeNewHandleHelper.calculateSelfSupplierFee(form, division("44.01"), 1, supplier);

		// G1: 2 × 5 under its cap adds 10; 2 × 10 over the cap of 15 adds 15, so the price is 50 + 5 + 15/2
		assertAmount("25", line1.getBigDecimal("extamount1"));
		assertAmount("0", line2.getBigDecimal("extamount1"));
		assertAmount("25", form.getBigDecimal("totalextamount1"));
		assertAmount("300", form.getBigDecimal("totalgoodsamt1"));
		// 300 is under the city's free-freight threshold of 500: freight 12, spread 4 / 8 by the goods amounts
		assertAmount("12", form.getBigDecimal("freight1"));
		assertAmount("4", line1.getBigDecimal("avgfreight1"));
		assertAmount("8", line2.getBigDecimal("avgfreight1"));
		assertAmount("64.50", line1.getBigDecimal("taxprice1"));
		assertAmount("208", line2.getBigDecimal("taxprice1"));
		assertAmount("129", line1.getBigDecimal("taxamount1"));
		assertAmount("208", line2.getBigDecimal("taxamount1"));
		// 337 is goods 300 + surcharges 25 + freight 12.
		assertAmount("337", form.getBigDecimal("subtotalamount1"));
		assertAmount("500", MalFeeNewHandleHelper.getFreightFree(division("44.01.03"), supplier));
	}

	@Test
	public void provinceRowFreesFreightOverItsThresholdAndOtherAddressesPayTheNationalFreight() {
		// Under province 11, the 300 of goods reaches its threshold of 100, so the freight is 0.
		MalFeeNewHandleHelper.calculateSelfSupplierFee(form, division("11.02"), 1, supplier);
		assertAmount("0", form.getBigDecimal("freight1"));
		assertAmount("100", MalFeeNewHandleHelper.getFreightFree(division("11.05"), supplier));

		// The same form is recalculated for an address with no row; a subtotal of 345 = 300 + 25 +
		// 20 shows that the earlier results are replaced, not added to.
		MalFeeNewHandleHelper.calculateSelfSupplierFee(form, division("31.01"), 1, supplier);
		assertAmount("20", form.getBigDecimal("freight1"));
		assertAmount("345", form.getBigDecimal("subtotalamount1"));
		assertAmount("0", MalFeeNewHandleHelper.getFreightFree(division("31.01"), supplier));
	}

	@Test
	public void supplierFeeTakesTheFreightGivenAndSpreadsIt() {
		// With a null division, the freight passed in becomes the form's freight as is.
		MalFeeNewHandleHelper.calculateSupplierFee(form, null, 1, supplier, new BigDecimal("30"));
		assertAmount("30", form.getBigDecimal("freight1"));
		assertAmount("300", form.getBigDecimal("totalgoodsamt1"));
		assertAmount("330", form.getBigDecimal("subtotalamount1"));
		// the 30 is spread 10 / 20 by the goods amounts
		assertAmount("10", line1.getBigDecimal("avgfreight1"));
		assertAmount("110", line1.getBigDecimal("taxamount1"));
		assertAmount("55", line1.getBigDecimal("taxprice1"));
		assertAmount("220", line2.getBigDecimal("taxamount1"));
	}
}
