/*
 * Processes ZKH order cancellation messages. Each message's result JSON yields an orderId. The ids
 * go into a set, and a map points each id back to its message. MalPlaceOrderUtils then invalidates
 * those orders for the ZKH platform. If none succeed, all messages are retried and false is
 * returned. If some fail, the failed ones are retried, the successful ones go to
 * changeConsumeStatus, and false is returned. If all succeed, the result is true.
 */
package kd.scm.mal.common.ecmessage.msg.zkh;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.common.ecmessage.msg.AbstractMessageHandler;
import kd.scm.mal.common.util.MalPlaceOrderUtils;

import net.sf.json.JSONObject;

/**
 * @Description 订单取消
 */
public class ZkhCancelOrderMessageHandler extends AbstractMessageHandler {

    private static final Log logger = LogFactory.getLog(ZkhCancelOrderMessageHandler.class);

    @Override
    public boolean doExcute(DynamicObject[] messageDyos) {
        Set<String> cancelOrderList = new HashSet<>(messageDyos.length);
        Map<String, DynamicObject> msgMap = new HashMap<>(messageDyos.length);
        for (DynamicObject dyo : messageDyos) {
            String result = dyo.getString("result");
            JSONObject json = JSONObject.fromObject(result);
            String orderId = json.getString("orderId");
            cancelOrderList.add(orderId);
            // When two messages share an orderId, the later one replaces the earlier one in
            // msgMap.
            msgMap.put(orderId, dyo);
        }

        logger.info("@@@ZkhCancelOrderMessageHandler处理订单：" + cancelOrderList);
        if (cancelOrderList.isEmpty()) {
            addRetryTimes(messageDyos, this.getClass().getName());
            return false;
        }

        Set<String> sucessOrders = startCancel(cancelOrderList);
        // 无成功的订单，失败消息累加重试次数，结束消息处理
        if (sucessOrders.isEmpty()) {
            addRetryTimes(messageDyos, this.getClass().getName());
            return false;
        }

        // The success set and msgMap are used to pick out the messages whose orders were not
        // reported as cancelled.
        DynamicObject[] failedMsgDyos = getFailedMessageDyo(sucessOrders, msgMap);
        // 部分成功
        if (failedMsgDyos.length > 0) {
            // 累加未成功的消息的重试次数
            addRetryTimes(failedMsgDyos, this.getClass().getName());

            DynamicObject[] sucessMsgDyos = getSuccessMessageDyo(sucessOrders, msgMap);
            changeConsumeStatus(sucessMsgDyos);
            // False is returned even in this partial case, after the successful messages have been
            // passed to changeConsumeStatus.
            return false;
        }

        // 全部成功
        return true;
    }

    public Set<String> startCancel(Set<String> cancelOrderList) {
        // 调用取消订单处理
        return MalPlaceOrderUtils.malOrderInvalidProcessor(cancelOrderList, EcPlatformEnum.ECPLATFORM_ZKH.getVal());
    }
}
