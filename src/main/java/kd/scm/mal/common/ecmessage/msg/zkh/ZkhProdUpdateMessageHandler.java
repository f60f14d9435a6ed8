/*
 * Handles ZKH product information update messages. It collects skuIds from PROD_UPDATE messages;
 * if there are none, it retries the batch and returns false. The SKUs are filtered through
 * filterUnsyncWhenEnableExternalSearch for ZKH, and those that remain start SRM_ZKH_GOODS_UPDATE.
 * This is the same flow that the add and status handlers use.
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
 * @Description 商品信息调整
 */
public class ZkhProdUpdateMessageHandler extends AbstractMessageHandler {
    private static final Log logger = LogFactory.getLog(ZkhProdUpdateMessageHandler.class);

    @Override
    public boolean doExcute(DynamicObject[] messageDyos) {
        List<String> skusOfUpdate = getKeyList(messageDyos, ZkhMsgTypeEnum.PROD_UPDATE.getVal(), "skuId");

        logger.info("@@@ZkhProdUpdateMessageHandler：" + skusOfUpdate);
        if (skusOfUpdate.isEmpty()) {
            addRetryTimes(messageDyos, this.getClass().getName());
            return false;
        }

        // 启用自动同步外部商品信息检查
        skusOfUpdate = EcMessageUtil.filterUnsyncWhenEnableExternalSearch(skusOfUpdate, EcPlatformEnum.ECPLATFORM_ZKH.getVal());
        // If filtering removes every SKU, the flow is skipped and true is still returned, so
        // nothing is retried.
        if (!skusOfUpdate.isEmpty()) {
            EcMessageUtil.startServiceFlow("SRM_ZKH_GOODS_UPDATE", skusOfUpdate);
        }

        return true;
    }
}
