/*
 * Handles ZKH order-delivered messages. It splits the ORDER_DELIVERED messages by orderType and
 * builds an orderId to state map for each group. The states are saved onto the matching
 * pbd_order_zkh records. When the mal_order parameter ecautoreceive is on, purchase orders linked
 * to state "1" orders are received automatically. Only orders whose orderType is not "2" can reach
 * auto-receive; orderType "2" ids only get their state saved. The method returns true on every
 * path that completes.
 */
package kd.scm.mal.common.ecmessage.msg.zkh;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.common.ecmessage.enums.ZkhMsgTypeEnum;
import kd.scm.mal.common.ecmessage.msg.AbstractMessageHandler;
import kd.scm.mal.common.ecmessage.msg.util.EcMessageUtil;
import kd.scm.mal.common.service.impl.EcOrderAutoReceiceProxy;

import net.sf.json.JSONObject;

/**
 * @Description 订单已发货
 */
public class ZkhDeliverdOrderMessageHandler extends AbstractMessageHandler {
    private static final Log logger = LogFactory.getLog(ZkhDeliverdOrderMessageHandler.class);

    @Override
    public boolean doExcute(DynamicObject[] messageDyos) {
        // Messages of other types are dropped here. An orderType of "2" goes to the second list,
        // and any other value goes to the first.
        List<DynamicObject> newMessAgeDyns = new ArrayList<>(1024);
        List<DynamicObject> packageIdnewMessAgeDyns = new ArrayList<>(1024);
        for (DynamicObject dyn : messageDyos) {
            String type = dyn.getString("msgtype");
            if (StringUtils.equals(type, ZkhMsgTypeEnum.ORDER_DELIVERED.getVal())) {
                //区分orderType的值 2-订单商品发货时返回的其它类型订单号，需要使用orderId + orderId类型
                String result = dyn.getString("result");
                JSONObject json = JSONObject.fromObject(result);
                String orderType = json.getString("orderType");
                if ("2".equals(orderType)) {
                    packageIdnewMessAgeDyns.add(dyn);
                } else {
                    newMessAgeDyns.add(dyn);
                }
            }

        }
        //判断订单是物流单号还是包裹单号 key为orderType 1-订单单号（即父订单号）2-订单商品发货时返回的其它类型订单号，需要使用orderId + orderId类型
        //key为orderid value为state
        Map<String, String> orderIdStatusMap = getKeyMap(newMessAgeDyns.toArray(new DynamicObject[0]), ZkhMsgTypeEnum.ORDER_DELIVERED.getVal(), "orderId", "state");
        //key为orderId value为state
        Map<String, String> packageIdStatusMap = getKeyMap(packageIdnewMessAgeDyns.toArray(new DynamicObject[0]), ZkhMsgTypeEnum.ORDER_DELIVERED.getVal(), "orderId", "state");
        List<String> deliveredOrderList = new ArrayList<>(1024);
        // Only state "1" in the first group qualifies for automatic receipt. For example, {A:"1",
        // B:"0"} yields [A].
        for (Map.Entry<String, String> map : orderIdStatusMap.entrySet()) {
            //状态说明 1-已发货
            if (map.getValue().equals("1")) {
                deliveredOrderList.add(map.getKey());
            }
        }

        //接口数据更新pbd_order_zkh则不用区分
        orderIdStatusMap.putAll(packageIdStatusMap);

        logger.info("@@@ZkhSplitOrderMessageHandler处理妥投订单：" + deliveredOrderList);
        // 更新电商订单状态
        updateZkhOrderState(orderIdStatusMap);
        // 自动确认收货
        boolean ecAutoReceive = (boolean) SystemParamServiceHelper.getBillParameter("mal_order", "ecautoreceive");
        // The auto-receive step is skipped when nothing was delivered or when the parameter is
        // off.
        if (deliveredOrderList.size() > 0 && ecAutoReceive) {
            // These are the ids of pbd_order_zkh rows whose orderid is in the delivered list,
            // matched on the orderid field.
            Set<String> completeIds = EcMessageUtil.getPurEntryIdsByEcOrderNo(new HashSet<>(deliveredOrderList),
                    "pbd_order_zkh", "id,orderid", "orderid");
            // Purchase orders are reached through ZKH mal_order records whose entries reference
            // these e-commerce orders.
            DynamicObject[] purOrders = getPurOrderByEcOrder(EcPlatformEnum.ECPLATFORM_ZKH.getVal(), new HashSet<>(deliveredOrderList));
            // The proxy wraps the service that getEcOrderAutoReceiveService picks for these
            // purchase orders, and receives them against completeIds.
            new EcOrderAutoReceiceProxy(getEcOrderAutoReceiveService(purOrders)).autoReceive(purOrders, completeIds);
        }


        return true;
    }

    /**
     * The lookup runs in steps: e-commerce order numbers give their primary keys, which give the
     * platform's mal_order ids, which give the pur_order rows whose material entry srcbillid is
     * one of them, newest billdate first. It returns null when no mal_order matches.
     */
    private DynamicObject[] getPurOrderByEcOrder(String ecType, Set<String> orderNumbers) {
        QFilter ecOrderFilter = new QFilter("entryentity.order", "in", MalNewOrderUtils.getEcOrderPks(ecType, new HashSet<>(orderNumbers)));
        QFilter typeFilter = new QFilter("platform", "=", ecType);
        DynamicObjectCollection malOrderCol = QueryServiceHelper.query("mal_order", "id", new QFilter[]{ecOrderFilter, typeFilter});
        if (null != malOrderCol && malOrderCol.size() > 0) {
            List<String> malOrderIds = new ArrayList<>(malOrderCol.size());
            malOrderCol.forEach(dyo -> malOrderIds.add(dyo.getString("id")));
            //这边要保留数量字段，因为商城订单回写采购单时候有按采购单数量入库的逻辑
            String selectProperties = "id,billno,businesstype,materialentry.srcbillid,materialentry.srcentryid,"
                    + "materialentry.qty,materialentry.jdorder,"
                    + "materialentry.poentryid,materialentry.pobillid,"
                    + "materialentry.unit,materialentry.basicunit,"
                    + "materialentry.purtype,materialentry.entryrcvorg,materialentry.entryrcvorg.id,materialentry.entryrcvorg.number";
            return BusinessDataServiceHelper.load("pur_order", selectProperties, new QFilter[]{new QFilter("materialentry.srcbillid", "in", malOrderIds)}, "billdate desc");
        }
        return null;
    }

    /**
     * Each loaded pbd_order_zkh row gets the state keyed by its own orderId, and all rows are
     * saved in one call.
     */
    private void updateZkhOrderState(Map<String, String> orderIdStatusMap) {
        DynamicObject[] dyos = getZkhOrder(orderIdStatusMap.keySet());

        for (DynamicObject dyo : dyos) {
            String orderId = dyo.getString("orderId");
            String state = orderIdStatusMap.get(orderId);
            dyo.set("state", state);
        }

        SaveServiceHelper.save(dyos);
    }

    /**
     * Only the id, order id and state fields are loaded. Only state is changed before saving.
     */
    private DynamicObject[] getZkhOrder(Collection<String> zkhOrderIdList) {
        QFilter filter = new QFilter("orderid", "in", zkhOrderIdList);
        return BusinessDataServiceHelper.load("pbd_order_zkh",
                "id,orderid,state,submitstate,orderstate",
                new QFilter[]{filter});
    }
}
