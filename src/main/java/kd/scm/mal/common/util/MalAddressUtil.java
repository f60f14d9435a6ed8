package kd.scm.mal.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商城地址工具类
 */
public class MalAddressUtil {

	/**
	 * 完整地址：行政区划全称加详细地址
	 *
	 * @param admindivisionId 行政区划ID
	 * @param address 详细地址
	 * @return 完整地址
	 */
	public static String getWholeAddress(String admindivisionId, String address) {
		DynamicObject division = BusinessDataServiceHelper.loadSingle(admindivisionId, "bd_admindivision");
		// The full name comes directly before the detail with no separator; a null address appends
		// the text "null".
		return division.getString("fullname") + address;
	}
}
