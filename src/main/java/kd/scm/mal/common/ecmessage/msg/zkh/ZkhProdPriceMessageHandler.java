/*
 * Handles ZKH product price messages. It collects skuIds from PROD_PRICE messages; if there are
 * none, it retries the whole batch and returns false. The SKUs are filtered through
 * filterUnsyncWhenEnableExternalSearch for ZKH, and those that remain start the
 * SRM_ZKH_PRICE_UPDATE flow. This is the only handler here that uses that flow.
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
 * @Description 商品信息价格调整
 */
public class ZkhProdPriceMessageHandler extends AbstractMessageHandler {
    private static final Log logger = LogFactory.getLog(ZkhProdPriceMessageHandler.class);

    @Override
    public boolean doExcute(DynamicObject[] messageDyos) {
        List<String> skusOfPrice = getKeyList(messageDyos, ZkhMsgTypeEnum.PROD_PRICE.getVal(), "skuId");

        logger.info("@@@ZkhProdPriceMessageHandler价格更新的SKU：" + skusOfPrice);
        if (skusOfPrice.isEmpty()) {
            addRetryTimes(messageDyos, this.getClass().getName());
            return false;
        }

        // 启用自动同步外部商品信息检查
        skusOfPrice = EcMessageUtil.filterUnsyncWhenEnableExternalSearch(skusOfPrice, EcPlatformEnum.ECPLATFORM_ZKH.getVal());
        // If the filter leaves no SKU, no flow starts and true is returned, so the batch counts as
        // handled and is not retried.
        if (!skusOfPrice.isEmpty()) {
            EcMessageUtil.startServiceFlow("SRM_ZKH_PRICE_UPDATE", skusOfPrice);
        }

        return true;
    }
}
