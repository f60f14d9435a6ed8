/*
 * Handles XFS price-change messages. SKU numbers from the batch under the price message type go
 * through EcMessageUtil's external-search filter for XFS, and any that remain start the
 * SRM_XFS_PRICE_UPDATE service flow.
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

public class XfsProdPriceMessageHandler extends AbstractMessageHandler {
    private static final Log logger = LogFactory.getLog(XfsProdPriceMessageHandler.class);




    @Override
    public boolean doExcute(DynamicObject[] messageDyos) {

        // 价格更新的sku
        List<String> skusOfPrice = getKeyList(messageDyos, XfsMsgTypeEnum.PROD_PRICE.getVal(), "skuNo");
        logger.info("@@@XfsProdPriceMessageHandler价格更新的SKU：" + skusOfPrice);
        // An empty SKU list marks the whole batch for retry and returns false.
        if (skusOfPrice.isEmpty()) {
            addRetryTimes(messageDyos, this.getClass().getName());
            return false;
        }
        skusOfPrice = EcMessageUtil.filterUnsyncWhenEnableExternalSearch(skusOfPrice, EcPlatformEnum.ECPLATFORM_XFS.getVal());
        // If the filter drops every SKU, the batch still succeeds and no flow is started.
        if (!skusOfPrice.isEmpty()) {
            EcMessageUtil.startServiceFlow("SRM_XFS_PRICE_UPDATE", skusOfPrice);
        }
        return true;
    }

}
