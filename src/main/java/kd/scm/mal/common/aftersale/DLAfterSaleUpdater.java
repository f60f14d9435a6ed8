/*
 * Adds nothing to the inherited update: build it with a request and its service detail, then call
 * updateAndCommit to write the progress and save.
 */
package kd.scm.mal.common.aftersale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.mal.common.aftersale.bean.AfterSaleServiceDetailInfo;

/**
 * 得力退换货申请单售后进度更新
 */
public class DLAfterSaleUpdater extends AbstractAfterSaleUpdater {

	public DLAfterSaleUpdater(DynamicObject malreturnreqDyn, AfterSaleServiceDetailInfo serviceDetailInfo) {
		super(malreturnreqDyn, serviceDetailInfo);
	}
}
