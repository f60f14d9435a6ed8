/*
 * Handles XFS listing-status messages by taking SKU numbers from the batch under the status
 * message type, filtering them with EcMessageUtil for XFS and starting the SRM_XFS_GOODS_UPDATE
 * flow, the same flow used for added and updated products.
 */
package kd.scm.mal.common.ecmessage.msg.xfs;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.common.ecmessage.enums.XfsMsgTypeEnum;
import kd.scm.mal.common.ecmessage.msg.AbstractMessageHandler;
import kd.scm.mal.common.ecmessage.msg.util.EcMessageUtil;

public class XfsProdStatusMessageHandler extends AbstractMessageHandler {

    private static final Log logger = LogFactory.getLog(XfsProdStatusMessageHandler.class);


    @Override
    public boolean doExcute(DynamicObject[] messageDyos) {


        // 上下架状态更新的sku
        List<String> skusOfStatus = getKeyList(messageDyos, XfsMsgTypeEnum.PROD_STATUS.getVal(), "skuNo");
        logger.info("@@@XfsProdStatusMessageHandler上下架状态更新的SKU：" + skusOfStatus);
        // With no SKU in the batch, every message gets a retry mark and the call reports failure.
        if (skusOfStatus.isEmpty()) {
            addRetryTimes(messageDyos, this.getClass().getName());
            return false;
        }
        skusOfStatus = EcMessageUtil.filterUnsyncWhenEnableExternalSearch(skusOfStatus, EcPlatformEnum.ECPLATFORM_XFS.getVal());
        // Filtering everything out still returns true.
        if (!skusOfStatus.isEmpty()) {
            EcMessageUtil.startServiceFlow("SRM_XFS_GOODS_UPDATE", skusOfStatus);
        }
        return true;
    }
}
