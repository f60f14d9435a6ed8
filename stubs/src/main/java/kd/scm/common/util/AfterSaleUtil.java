package kd.scm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.mall.AfterSales;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;

/** Stand-in for the SCM common library's after-sale helpers: JD's service states brought into the return requests. */
public class AfterSaleUtil {
	/**
	 * For each JD return request: links a service bill on a new after-sale row for each JD service of the request's
	 * order and goods not yet linked, then writes each linked service's state into its row and the request.
	 */
	public static void updateJdAfterSaleStateInPurOder() {
		String jd = EcPlatformEnum.ECPLATFORM_JD.getVal();
		AfterSales afterSales = EcMall.of(jd).afterSales;
		DynamicObject[] reqs = BusinessDataServiceHelper.load("mal_returnreq", "id",
				new QFilter[] { new QFilter("platform", "=", jd) });
		for (DynamicObject req : reqs) {
			DynamicObjectCollection rows = req.getDynamicObjectCollection("aftersaleentry");
			Set<String> linked = new HashSet<>();
			for (DynamicObject row : rows) {
				linked.add(row.getString("afservicebill.number"));
			}
			for (DynamicObject line : req.getDynamicObjectCollection("entryentity")) {
				DynamicObject order = line.getDynamicObject("ecorder");
				String orderId = order == null ? line.getString("jdchildorderid") : order.getString("number");
				for (AfterSales.Service s : afterSales.services.values()) {
					if (s.orderId.equals(orderId) && s.skus.containsKey(line.getString("goods.number"))
							&& linked.add(s.id)) {
						DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("mal_afservicebill");
						bill.set("number", s.id);
						bill.set("orderid", orderId);
						SaveServiceHelper.save(new DynamicObject[] { bill });
						rows.addNew().set("afservicebill", bill);
					}
				}
			}
			for (DynamicObject row : rows) {
				AfterSales.Service s = afterSales.services.get(row.getString("afservicebill.number"));
				if (s != null) {
					row.set("servicestatus", s.state);
					req.set("servicestatus", s.state);
				}
			}
		}
		SaveServiceHelper.save(reqs);
	}
}
