/*
 * Handles XFS product-add messages. SKU numbers taken from the batch under the add message type go
 * through EcMessageUtil's external-search filter for the XFS platform. If any remain, they are
 * handed to the SRM_XFS_GOODS_UPDATE service flow.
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

public class XfsProdAddMessageHandler extends AbstractMessageHandler {

    private static final Log logger = LogFactory.getLog(XfsProdAddMessageHandler.class);

    @Override
    public boolean doExcute(DynamicObject[] messageDyos) {

        // 新增的sku
        List<String> skusOfAdd = getKeyList(messageDyos, XfsMsgTypeEnum.PROD_ADD.getVal(), "skuNo");
        logger.info("@@@XfsProdAddMessageHandler新增的SKU：" + skusOfAdd);
        // Finding no SKU counts as a failed attempt: the whole batch gets a retry mark under this
        // class name and false is returned.
        if (skusOfAdd.isEmpty()) {
            addRetryTimes(messageDyos, this.getClass().getName());
            return false;
        }
        skusOfAdd = EcMessageUtil.filterUnsyncWhenEnableExternalSearch(skusOfAdd, EcPlatformEnum.ECPLATFORM_XFS.getVal());
        if (!skusOfAdd.isEmpty()) {
            EcMessageUtil.startServiceFlow("SRM_XFS_GOODS_UPDATE", skusOfAdd);
        }
        return true;
    }

}
