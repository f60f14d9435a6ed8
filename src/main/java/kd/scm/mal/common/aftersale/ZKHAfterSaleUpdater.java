/*
 * Relies entirely on the inherited update: constructing it with a request and service detail and
 * calling updateAndCommit writes the progress and saves.
 */
package kd.scm.mal.common.aftersale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.mal.common.aftersale.bean.AfterSaleServiceDetailInfo;

/**
 * 震坤行退换货申请单售后进度更新
 */
public class ZKHAfterSaleUpdater extends AbstractAfterSaleUpdater {

	public ZKHAfterSaleUpdater(DynamicObject malreturnreqDyn, AfterSaleServiceDetailInfo serviceDetailInfo) {
		super(malreturnreqDyn, serviceDetailInfo);
	}
}
