/*
 * Handles ZKH settlement audit messages. Messages of type "7" that have a non-blank markId become
 * entries in a map keyed by markId, each holding the ZKH platform value as source, the markId and
 * the status. The whole map goes in one call to the pur application's
 * IPurInvoiceService.updateEcInvoice. An empty map retries the whole batch and returns false.
 */
package kd.scm.mal.common.ecmessage.msg.zkh;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.common.ecmessage.msg.AbstractMessageHandler;

import net.sf.json.JSONObject;

/**
 * @Description 结算单审核
 */
public class ZkhInvoiceAuditMessageHandler extends AbstractMessageHandler {

    private static final Log logger = LogFactory.getLog(ZkhInvoiceAuditMessageHandler.class);

    @Override
    public boolean doExcute(DynamicObject[] messageDyos) {
        // Only messages of type "7" are read, and the rest of the batch is ignored.
        Map<String, Map<String, String>> paramMap = getInvoiceAuditMsg(messageDyos, "7");
        logger.info("@@@ZkhInvoiceAuditMessageHandler成功开票审批状态处理结算单审批：" + paramMap);
        if (paramMap.isEmpty()) {
            addRetryTimes(messageDyos, this.getClass().getName());
            return false;
        }

        // 发票状态更新
        logger.info("@@@ZkhInvoiceAuditMessageHandler成功开票审批状态处理结算单审批结果处理");
        // The map is sent as the single argument through DispatchServiceHelper, so the invoice
        // update runs in the pur business service and not in this handler.
        DispatchServiceHelper.invokeBizService("scm", "pur", "IPurInvoiceService", "updateEcInvoice", new Object[]{paramMap});

        return true;
    }

    private Map<String, Map<String, String>> getInvoiceAuditMsg(DynamicObject[] messageDyos, String msgType) {
        Map<String, Map<String, String>> res = new HashMap<>(messageDyos.length);
        for (DynamicObject dyo : messageDyos) {
            String type = dyo.getString("msgtype");
            if (StringUtils.equals(type, msgType)) {
                String result = dyo.getString("result");
                JSONObject json = JSONObject.fromObject(result);
                //markId:订单号。必传
                String markId = json.getString("markId");
                //状态说明 0-驳回
                String status = json.getString("state");
                // Messages without a markId are skipped. If a markId repeats, the status of the
                // later message is kept.
                if (!StringUtils.isBlank(markId)) {
                    Map<String, String> valueMap = new HashMap<>();
                    valueMap.put("source", EcPlatformEnum.ECPLATFORM_ZKH.getVal());
                    valueMap.put("markId", markId);
                    valueMap.put("status", status);
                    res.put(markId, valueMap);
                }
            }
        }

        return res;
    }
}
