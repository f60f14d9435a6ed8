/*
 * Copies a platform after-sale service sheet's progress onto a return/exchange request and saves
 * the request. The request gets the sheet status; each after-sale entry row whose linked service
 * bill number equals the sheet id also gets that status, the quantity, the apply date and the
 * current time. The two final fields are set once in the constructor and drive the whole update.
 */
package kd.scm.mal.common.aftersale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.mal.common.aftersale.bean.AfterSaleServiceDetailInfo;

/**
 * 退换货申请单售后进度更新：把服务单的状态、数量和日期写入申请单及其售后分录
 */
public abstract class AbstractAfterSaleUpdater {

	protected final DynamicObject malreturnreqDyn;

	protected final AfterSaleServiceDetailInfo serviceDetailInfo;

	/**
	 * @param malreturnreqDyn 退换货申请单
	 * @param serviceDetailInfo 售后服务单详情
	 */
	protected AbstractAfterSaleUpdater(DynamicObject malreturnreqDyn, AfterSaleServiceDetailInfo serviceDetailInfo) {
		this.malreturnreqDyn = malreturnreqDyn;
		this.serviceDetailInfo = serviceDetailInfo;
	}

	/**
	 * 更新申请单及其服务单对应的售后分录，并保存
	 */
	public void updateAndCommit() {
		String status = serviceDetailInfo.getAfterSrvStatus();
		malreturnreqDyn.set("servicestatus", status);
		for (DynamicObject row : malreturnreqDyn.getDynamicObjectCollection("aftersaleentry")) {
			// Rows linked to other service sheets are left untouched; if no row matches, only the
			// request-level status changes before the save.
			if (!StringUtils.equals(serviceDetailInfo.getSheetId(), row.getString("afservicebill.number"))) {
				continue;
			}
			row.set("servicestatus", status);
			row.set("serviceqty", serviceDetailInfo.getNum());
			// A blank apply time keeps the row's existing apply date instead of clearing it; any
			// other text must follow the yyyy-MM-dd HH:mm:ss pattern to parse.
			if (StringUtils.isNotBlank(serviceDetailInfo.getApplyTime())) {
				row.set("applydate", DateUtil.string2date(serviceDetailInfo.getApplyTime(), "yyyy-MM-dd HH:mm:ss"));
			}
			row.set("updatedate", TimeServiceHelper.now());
		}
		SaveServiceHelper.save(new DynamicObject[] { malreturnreqDyn });
	}
}
