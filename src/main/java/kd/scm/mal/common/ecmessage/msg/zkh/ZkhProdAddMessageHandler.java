/*
 * Handles ZKH product-added messages. It collects skuIds from PROD_ADD messages; if there are
 * none, it retries the whole batch and returns false. Otherwise it filters the SKUs through
 * filterUnsyncWhenEnableExternalSearch for the ZKH platform. It then starts the
 * SRM_ZKH_GOODS_UPDATE service flow with whatever SKUs remain.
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
 * @Description 商品新增
 */
public class ZkhProdAddMessageHandler extends AbstractMessageHandler {
    private static final Log logger = LogFactory.getLog(ZkhProdAddMessageHandler.class);

    @Override
    public boolean doExcute(DynamicObject[] messageDyos) {
        List<String> skusOfAdd = getKeyList(messageDyos, ZkhMsgTypeEnum.PROD_ADD.getVal(), "skuId");

        logger.info("@@@ZkhProdAddMessageHandler新增的SKU：" + skusOfAdd);
        if (skusOfAdd.isEmpty()) {
            addRetryTimes(messageDyos, this.getClass().getName());
            return false;
        }

        // 启用自动同步外部商品信息检查
        skusOfAdd = EcMessageUtil.filterUnsyncWhenEnableExternalSearch(skusOfAdd, EcPlatformEnum.ECPLATFORM_ZKH.getVal());
        // Filtering may remove every SKU. In that case no flow starts, but true is still returned,
        // so the messages are not retried.
        if (!skusOfAdd.isEmpty()) {
            EcMessageUtil.startServiceFlow("SRM_ZKH_GOODS_UPDATE", skusOfAdd);
        }

        return true;
    }
}
