package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Stand-in for the SCM common library's mall order settings: a platform's supplier, standard, unit and currency
 * from its running admission ({@code pmm_ecadmit}), the currency falling back to the default one; the flow,
 * currency and version from the settings.
 */
public class MalOrderUtil {
	/** The platform's running admission, or null. */
	public static DynamicObject getEcSupplier(String source) {
		return BusinessDataServiceHelper.loadSingle("pmm_ecadmit", "platform,malsupplier",
				new QFilter[] { new QFilter("platform", "=", source), new QFilter("openstatus", "=", "2"),
						new QFilter("enable", "=", "1") });
	}

	private static long admission(String source, String field) {
		DynamicObject admit = getEcSupplier(source);
		return admit == null ? 0L : admit.getLong(field);
	}

	public static Long getEcSupplierId(String source) {
		return admission(source, "malsupplier_id");
	}

	public static Long getDefualtStandard(String source) {
		return admission(source, "standard_id");
	}

	public static Long getEcUnitId(String source) {
		return admission(source, "mesureunits_id");
	}

	/** The admission's currency; the default currency where the platform has no admission. */
	public static Long getEcCurrencyId(String source) {
		DynamicObject admit = getEcSupplier(source);
		return admit == null ? Long.valueOf(getDefaultCurrency()) : admit.getLong("currency_id");
	}

	/** The id of JD's unit of measure, from the settings. */
	public static String getJDUnit() {
		return SystemParamServiceHelper.getParam("jdunit");
	}

	/** The business flow: which bill the mall order is pushed into. */
	public static String getBizFlowParam() {
		return SystemParamServiceHelper.getParam("bizflow");
	}

	public static String getDefaultCurrency() {
		return SystemParamServiceHelper.getParam("defaultcurrency");
	}

	public static boolean getDefaultMalVersion() {
		return Boolean.parseBoolean(SystemParamServiceHelper.getParam("defaultmalversion"));
	}
}
