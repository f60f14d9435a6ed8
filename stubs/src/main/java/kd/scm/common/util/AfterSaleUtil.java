package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.mall.AfterSales;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;

/** Stand-in for the SCM common library's after-sale helpers: JD's service states brought into the return requests. */
public class AfterSaleUtil {
	/** Writes the state of each JD service linked on a JD return request into the request and its after-sale row. */
	public static void updateJdAfterSaleStateInPurOder() {
		String jd = EcPlatformEnum.ECPLATFORM_JD.getVal();
		DynamicObject[] reqs = BusinessDataServiceHelper.load("mal_returnreq", "id",
				new QFilter[] { new QFilter("platform", "=", jd) });
		for (DynamicObject req : reqs) {
			for (DynamicObject row : req.getDynamicObjectCollection("aftersaleentry")) {
				AfterSales.Service s = EcMall.of(jd).afterSales.services.get(row.getString("afservicebill.number"));
				if (s != null) {
					row.set("servicestatus", s.state);
					req.set("servicestatus", s.state);
				}
			}
		}
		SaveServiceHelper.save(reqs);
	}
}
