/*
 * Handles ZKH product listing-status messages. It collects skuIds from PROD_STATUS messages; if
 * there are none, it retries the batch and returns false. The SKUs are filtered through
 * filterUnsyncWhenEnableExternalSearch for ZKH, and those that remain go to the
 * SRM_ZKH_GOODS_UPDATE flow. The add and update handlers also start this flow.
 */
package kd.scm.mal.common.ecmessage.msg.zkh;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.common.ecmessage.enums.ZkhMsgTypeEnum;
import kd.scm.mal.common.ecmessage.msg.AbstractMessageHandler;
import kd.scm.mal.common.ecmessage.msg.util.EcMessageUtil;

/**
 * @Description 商品信息上下架状态调整
 */
public class ZkhProdStatusMessageHandler extends AbstractMessageHandler {
    private static final Log logger = LogFactory.getLog(ZkhProdStatusMessageHandler.class);

    @Override
    public boolean doExcute(DynamicObject[] messageDyos) {
        List<String> skusOfStatus = getKeyList(messageDyos, ZkhMsgTypeEnum.PROD_STATUS.getVal(), "skuId");

        logger.info("@@@XZkhProdStatusMessageHandler上下架状态更新的SKU：" + skusOfStatus);
        if (skusOfStatus.isEmpty()) {
            addRetryTimes(messageDyos, this.getClass().getName());
            return false;
        }

        // 启用自动同步外部商品信息检查
        skusOfStatus = EcMessageUtil.filterUnsyncWhenEnableExternalSearch(skusOfStatus, EcPlatformEnum.ECPLATFORM_ZKH.getVal());
        // An empty list after filtering skips the flow but still returns true, so the messages are
        // not retried.
        if (!skusOfStatus.isEmpty()) {
            EcMessageUtil.startServiceFlow("SRM_ZKH_GOODS_UPDATE", skusOfStatus);
        }

        return true;
    }
}
