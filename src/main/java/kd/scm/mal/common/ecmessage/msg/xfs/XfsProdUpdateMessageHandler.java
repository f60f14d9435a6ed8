/*
 * Handles XFS product-update messages. SKU numbers from the batch under the update message type
 * are filtered through EcMessageUtil for XFS and, when any remain, passed to the
 * SRM_XFS_GOODS_UPDATE service flow.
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

public class XfsProdUpdateMessageHandler extends AbstractMessageHandler {

    private static final Log logger = LogFactory.getLog(XfsProdUpdateMessageHandler.class);


    @Override
    public boolean doExcute(DynamicObject[] messageDyos) {
        // 商品更新的sku
        List<String> skusOfUpdate = getKeyList(messageDyos, XfsMsgTypeEnum.PROD_UPDATE.getVal(), "skuNo");
        logger.info("@@@XfsProdUpdateMessageHandler：" + skusOfUpdate);
        // With no SKU found, the batch is marked for retry under this class name and false tells
        // the caller it failed.
        if (skusOfUpdate.isEmpty()) {
            addRetryTimes(messageDyos, this.getClass().getName());
            return false;
        }
        skusOfUpdate = EcMessageUtil.filterUnsyncWhenEnableExternalSearch(skusOfUpdate, EcPlatformEnum.ECPLATFORM_XFS.getVal());
        // A list that is filtered down to nothing is treated as success.
        if (!skusOfUpdate.isEmpty()) {
            EcMessageUtil.startServiceFlow("SRM_XFS_GOODS_UPDATE", skusOfUpdate);
        }
        return true;
    }

}
