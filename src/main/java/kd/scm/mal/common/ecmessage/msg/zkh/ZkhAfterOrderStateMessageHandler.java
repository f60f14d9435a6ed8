/*
 * Handles after-sale service status messages from the ZKH platform. doExcute first checks that the
 * batch holds at least one RETURN_STATE entry. It then takes each message in turn: it parses the
 * result JSON and loads the confirmed return requests whose after-sale entry references the
 * serviceId. The platform state is mapped to an internal after-sale status and sent, with
 * quantity, SKU and order ids, to ZKHAfterSaleUpdater, which writes and commits each request. An
 * empty key map retries the whole batch and returns false without touching any request.
 */
package kd.scm.mal.common.ecmessage.msg.zkh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.common.aftersale.ZKHAfterSaleUpdater;
import kd.scm.mal.common.aftersale.bean.AfterSaleServiceDetailInfo;
import kd.scm.mal.common.ecmessage.enums.ZkhMsgTypeEnum;
import kd.scm.mal.common.ecmessage.msg.AbstractMessageHandler;

import net.sf.json.JSONObject;

/**
 * @Description 售后状态变化消息
 */
public class ZkhAfterOrderStateMessageHandler extends AbstractMessageHandler {

    private static final Log logger = LogFactory.getLog(ZkhAfterOrderStateMessageHandler.class);

    @Override
    public boolean doExcute(DynamicObject[] messageDyos) {
        // The serviceId to state pairs are built only from RETURN_STATE messages, and here they
        // serve only as a gate. The loop below reads each message's JSON directly.
        Map<String, String> orderIdStatusMap = getKeyMap(messageDyos, ZkhMsgTypeEnum.RETURN_STATE.getVal(), "serviceId", "state");
        List<String> afterOrderList = new ArrayList<>(orderIdStatusMap.keySet());

        logger.info("@@@ZkhAfterOrderStateMessageHandler处理售后状态：" + afterOrderList);
        // No service id was found in the batch, so every message gets a retry increment and false
        // is returned.
        if (afterOrderList.isEmpty()) {
            addRetryTimes(messageDyos, this.getClass().getName());
            return false;
        }
        // Each message loads and commits its own return requests, so work done for earlier
        // messages stays committed even if a later one fails.
        for (DynamicObject dyo : messageDyos) {
            updateZkhAfterOrderState(dyo);
        }

        return true;
    }

    private void updateZkhAfterOrderState(DynamicObject dyo) {
        String result = dyo.getString("result");
        JSONObject json = JSONObject.fromObject(result);
        String key = json.getString("serviceId");

        // The state is read as a string and compared below against "0", "1" and "2".
        Object val = json.getString("state");
        // Several return requests can share one service bill number. Each one gets its own status
        // map and detail object.
        DynamicObject[] dyos = getZkhReturnReq(key);
        //更新售后数据
        for (DynamicObject malreturnreqDyn : dyos) {
            // The mapping is platform 0 to 4, 1 to 5 and 2 to 3. For example, state "2" gives
            // afterSrvStatus "3". Any other state leaves afterSrvStatus unset, so the detail
            // carries only sheetId.
            Map<String, Object> afterSrvStatusMap = new HashMap<>();
            //服务单单号 --标识
            afterSrvStatusMap.put("sheetId", key);
            //状态说明 0-拒绝
            if ("0".equals(val)) {
                afterSrvStatusMap.put("afterSrvStatus", "4");
            }
            //状态说明 1-接受
            if ("1".equals(val)) {
                afterSrvStatusMap.put("afterSrvStatus", "5");
            }
            //状态说明 2-接受申请待用户发货
            if ("2".equals(val)) {
                afterSrvStatusMap.put("afterSrvStatus", "3");
            }

            AfterSaleServiceDetailInfo zkhServiceResult = new AfterSaleServiceDetailInfo(afterSrvStatusMap);
            DynamicObjectCollection entryentityCol = malreturnreqDyn.getDynamicObjectCollection("entryentity");
            //一个单对应一个子单
            DynamicObject firstEntry = entryentityCol.get(0);
            //获取退货申请单商品数量
            zkhServiceResult.setNum(firstEntry.getInt("qty"));
            //获取退货申请单商品SKU
            zkhServiceResult.setSkuId(firstEntry.getString("goods.number"));

            //订单ID、商品ID下单时的父订单号、PORDERID：PORDERID、ORDERID:父订单号
            DynamicObject zkhEcOrder = MalNewOrderUtils.getOrderDyn(firstEntry.getString("ecorder_id"), EcPlatformEnum.ECPLATFORM_ZKH.getVal());
            // The order id and parent order id come from the ZKH e-commerce order that the first
            // entry's ecorder_id points to, looked up for the ZKH platform.
            zkhServiceResult.setOrderId((String) zkhEcOrder.get("orderid"));
            zkhServiceResult.setPorderid((String) zkhEcOrder.get("porderid"));

            // The updater gets the loaded return request together with the assembled detail, and
            // updateAndCommit writes them for that one request.
            ZKHAfterSaleUpdater zkhAfterSaleUpdater = new ZKHAfterSaleUpdater(malreturnreqDyn, zkhServiceResult);
            zkhAfterSaleUpdater.updateAndCommit();

        }
    }

    /**
     * Loads return requests whose after-sale entry's service bill number equals the given number
     * and whose cfmstatus is "A". The field list adds the entryentity and aftersaleentry fields,
     * so the caller can read qty, goods.number and ecorder_id without loading again.
     */
    private DynamicObject[] getZkhReturnReq(String refundOrderNo) {
        QFilter filter = new QFilter("aftersaleentry.afservicebill.number", "=", refundOrderNo);
        filter.and(new QFilter("cfmstatus", "=", "A"));
        String selectFields = DynamicObjectUtil.getSelectfields("mal_returnreq", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "mal_returnreq", "entryentity", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "mal_returnreq", "aftersaleentry", false);
        return BusinessDataServiceHelper.load("mal_returnreq", selectFields, filter.toArray());
    }
}
