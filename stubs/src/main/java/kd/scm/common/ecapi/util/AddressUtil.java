package kd.scm.common.ecapi.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;

/**
 * Stand-in for the SCM common library's address mapping: an administrative division ({@code bd_admindivision}) and
 * its parents, from the province down, looked up in the platform's address book ({@link EcMall#addresses}, by
 * division number).
 */
public class AddressUtil {
	/** The platform's province, city, county[, town] numbers of the division, or null where it can't map one. */
	public static String[] getNumberArr(Long adminDivisionId, String source) {
		List<String> numbers = new ArrayList<>();
		DynamicObject div = BusinessDataServiceHelper.loadSingle(adminDivisionId, "bd_admindivision");
		EcMall mall = EcMall.of(source);
		while (div != null) {
			String number = mall.addresses.get(div.getString("number"));
			if (number == null) {
				return null;
			}
			numbers.add(number);
			div = div.getDynamicObject("parent");
			div = div == null ? null : BusinessDataServiceHelper.loadSingle(div.getPkValue(), "bd_admindivision");
		}
		Collections.reverse(numbers);
		return numbers.isEmpty() ? null : numbers.toArray(new String[0]);
	}

	/** The platform's numbers of the division joined by dots, or null. */
	public static String getLongNumber(Long adminDivisionId, String source) {
		String[] arr = getNumberArr(adminDivisionId, source);
		return arr == null ? null : String.join(".", arr);
	}
}
