/*
 * Handles XFS order-split messages. It groups sub order numbers by parent order number from each
 * message's result JSON and finds the mal_order purchase documents whose lines point at the parent
 * EC order. It then saves one pbd_order_xfs record per sub order, with lines copied from the
 * parent. Finally it re-reads those records and repoints each purchase line at the child order
 * holding its SKU. The child save must come before the re-read, because the SKU-to-key map is
 * built from stored records.
 */
package kd.scm.mal.common.ecmessage.msg.xfs;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.common.ecmessage.msg.AbstractMessageHandler;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class XfsSplitOrderMessageHandler extends AbstractMessageHandler {

    private static final Log logger = LogFactory.getLog(XfsSplitOrderMessageHandler.class);


    /**
     * 拆单
     *
     * @param messageDyos 订单消息
     */
    @Override
    public boolean doExcute(DynamicObject[] messageDyos) {

        // 拆单
        Map<String, JSONArray> subOrderMap = getSubOrderMap(messageDyos);
        logger.info("@@@XfsDeliverdOrderMessageHandler处理订单：" + subOrderMap);
        // Messages that yield no usable parent and sub order pair get a retry mark and make the
        // call fail; otherwise true is returned once the split is handled.
        if (subOrderMap.isEmpty()) {
            addRetryTimes(messageDyos, this.getClass().getName());
            return false;
        }
        logger.info("@@@XfsDeliverdOrderMessageHandler开始处理订单拆单");
        handleOrderSplit(subOrderMap);

        return true;
    }

    /**
     * 处理订单拆单
     * 需要：
     * 更新行上EC订单号
     */
    private void handleOrderSplit(Map<String, JSONArray> subOrderMap) {
        logger.info("handleOrderSplit参数：" + subOrderMap);
        // Only parent orders that resolve to a mal_order document are processed; a parent number
        // with no such document is dropped without a retry.
        Map<String, DynamicObject> pOrderIdMalOrderDynMap = getOrderDyoMap(new HashSet<>(subOrderMap.keySet()));
        // skuNo 平台订单
        // 生成平台订单
        // 修改单据行
        for (Map.Entry<String, DynamicObject> entry : pOrderIdMalOrderDynMap.entrySet()) {
            // Child orders are created and saved per parent before that parent's purchase document
            // is updated.
            Map<String, Long> skuEcOrderPkMap = getSkuEcOrderPkMap(entry.getKey(), subOrderMap.get(entry.getKey()));
            updateMalOrderByChildOrder(skuEcOrderPkMap, entry.getValue());
        }
    }

    /**
     * 生成子平台订单
     */
    private Map<String, Long> getSkuEcOrderPkMap(String pOrderNo, JSONArray subOrderNos) {
        Map<String, Long> res = new HashMap<>();
        // Saving first is required: the map below is read back from stored child records, so SKUs
        // of unsaved children would get no key.
        createChildOrder(pOrderNo, subOrderNos);
        // 重新查询 sku no -> ec订单主键
        Set<String> ecOrderIds = new HashSet<>(subOrderNos.size());
        ecOrderIds.addAll(subOrderNos);
        DynamicObjectCollection ecOrders = MalNewOrderUtils.queryEcOrderDetailByEcOrderIds(EcPlatformEnum.ECPLATFORM_XFS.getVal(), ecOrderIds);
        for (DynamicObject ecOrderDyn : ecOrders) {
            // Each row carries a goods number and its order key; when one SKU appears under two
            // child orders, the later row's key wins.
            res.put(ecOrderDyn.getString("entryentity.goods.number"), ecOrderDyn.getLong("id"));
        }
        return res;
    }

    /**
     * 创建子订单
     */
    private void createChildOrder(String pOrderNo, JSONArray subOrderNos) {
        DynamicObject[] ecOrderDyns = new DynamicObject[subOrderNos.size()];
        // Parent lines are fetched once and reused for every child, supplying the goods, price and
        // tax fields of the child lines.
        DynamicObjectCollection pEcOrderCols = MalNewOrderUtils.queryEcOrderDetailByEcOrderIds(EcPlatformEnum.ECPLATFORM_XFS.getVal(), Stream.of(pOrderNo).collect(Collectors.toSet()));
        for (int i = 0; i < subOrderNos.size(); i++) {
            Map<String, Object> subEcOrderDetail = EcGroupApiUtil.getEcOrderDetail(subOrderNos.getString(i), EcPlatformEnum.ECPLATFORM_XFS.getVal());
            // The returned detail map is keyed by the platform value, and its XFS entry is passed
            // on as the sub order detail.
            ecOrderDyns[i] = createEcOrderDyn(pOrderNo, (Map)subEcOrderDetail.get(EcPlatformEnum.ECPLATFORM_XFS.getVal()), pEcOrderCols);
        }
        SaveServiceHelper.save(ecOrderDyns);
    }

    /**
     * Builds one unsaved child order record. Header values come from the sub order detail, and
     * lines are rebuilt from its skuInfos by matching skuNo against the parent's goods number. The
     * naked and tax totals are derived from those lines.
     */
    private DynamicObject createEcOrderDyn(String pOrderNo, Map<String, Object> subEcOrderDetail, DynamicObjectCollection pEcOrderCols) {
        DynamicObject res = BusinessDataServiceHelper.newDynamicObject("pbd_order_xfs");
        res.set("porderid", pOrderNo);
        res.set("orderid", subEcOrderDetail.get("orderNo"));
        res.set("submitstate","1");
        res.set("orderstate","1");
        res.set("state", subEcOrderDetail.get("state"));
        res.set("freight", subEcOrderDetail.get("freight"));
        res.set("orderamount", subEcOrderDetail.get("orderAmount"));
        String currency = MalOrderUtil.getDefaultCurrency();
        // A blank default currency falls back to the fixed id "1".
        if (StringUtils.isNotBlank(currency)) {
            res.set("currency_id", currency);
        } else {
            res.set("currency_id", "1");
        }
        res.set("invoicestate", PurEcInvoiceEnum.PREREQUEST.getVal());
        res.set("createtime", new Date());
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) res.get("entryentity");
        List<Map<String, Object>> skuInfos = (List)subEcOrderDetail.get("skuInfos");
        for (Map<String, Object> skuInfo : skuInfos) {
            // 拷贝父订单内容
            DynamicObject entryDyo = entryDyoCol.addNew();
            for (DynamicObject pEntryDyo : pEcOrderCols) {
                if (skuInfo.get("skuNo").equals(pEntryDyo.getString("entryentity.goods.number"))) {
                    entryDyo.set("goods", pEntryDyo.get("entryentity.goods.id"));
                    entryDyo.set("qty", skuInfo.get("buyNum"));
                    entryDyo.set("price", pEntryDyo.getBigDecimal("entryentity.price"));
                    entryDyo.set("nakedamount", pEntryDyo.getBigDecimal("entryentity.nakedamount"));
                    entryDyo.set("taxamount", pEntryDyo.getBigDecimal("entryentity.taxamount"));
                    entryDyo.set("taxrate", pEntryDyo.getBigDecimal("entryentity.taxrate"));
                    // Example: qty 2 with nakedamount 50 adds 100 to the naked total.
                    amount = amount.add(entryDyo.getBigDecimal("qty").multiply(entryDyo.getBigDecimal("nakedamount")));
                }
            }
            // 父订单中没有该sku时不保留空行
            if (null == entryDyo.get("goods")) {
                entryDyoCol.remove(entryDyo);
            }
        }
        // 税额：订单总价减去各行数量*除税金额之和
        BigDecimal tax = res.getBigDecimal("orderamount").subtract(amount);
        res.set("ordernakedamount", amount);
        res.set("ordertaxamount", tax);
        return res;
    }

    /**
     * 通过子订单信息更新单据行
     */
    private void updateMalOrderByChildOrder(Map<String, Long> skuEcOrderPkMap, DynamicObject malOrderDyn) {
        // sku no -> order
        DynamicObjectCollection maColl = malOrderDyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : maColl) {
            // Lines are matched by goods number; a line whose SKU is in no child order keeps its
            // current order reference.
            Long ecOrderId = skuEcOrderPkMap.get(entry.getDynamicObject("goods").getString("number"));
            if (ecOrderId != null) {
                entry.set("order", ecOrderId);
            }
        }

        // 更新单据
        SaveServiceHelper.save(new DynamicObject[]{malOrderDyn});
    }

    /**
     * 获取父订单的采购单据
     */
    private Map<String, DynamicObject> getOrderDyoMap(Set<String> pOrderSet) {

        // ec订单实体
        Map<Long, DynamicObject> ecOrderMap = MalNewOrderUtils.queryEcOrderByEcOrderIds(EcPlatformEnum.ECPLATFORM_XFS.getVal(), new HashSet<>(pOrderSet));

        Map<String, DynamicObject> result = new HashMap<>(ecOrderMap.size());
        // 单据
        String selectFields = "sumtaxamount,entryentity.order,entryentity.order.orderid,entryentity.order.porderid,"
                + "entryentity.goods,orderstatus,id,entryentity.id,platform";
        // 条件
        QFilter platFilter = new QFilter("platform", "=", EcPlatformEnum.ECPLATFORM_XFS.getVal());
        // Purchase documents are found through their lines' references to the parent EC order
        // keys, limited to the XFS platform.
        QFilter ecOrderIdFilter = new QFilter("entryentity.order", "in", ecOrderMap.keySet());
        DynamicObject[] dyos = BusinessDataServiceHelper.load("mal_order", selectFields, new QFilter[]{platFilter, ecOrderIdFilter});
        for (DynamicObject dyo : dyos) {
            DynamicObjectCollection entryEntityCol = dyo.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntityCol) {
                // The line's order number is checked again so that only the requested parent
                // numbers become keys. A document linked to two parents appears under both, and if
                // two documents link one parent, the last one loaded wins.
                if (pOrderSet.contains(entry.getString("order.orderid"))) {
                    // 父订单号-》采购单据
                    result.put(entry.getString("order.orderid"), dyo);
                }
            }
        }
        return result;
    }

    /**
     * 获取消息中拆分的子订单
     */
    private Map<String, JSONArray> getSubOrderMap(DynamicObject[] messageDyos) {
        Map<String, JSONArray> resultMap = new HashMap<>(messageDyos.length);
        for (DynamicObject dyo : messageDyos) {
            String result = dyo.getString("result");
            // Each message's result is a JSON object holding orderNo and a subOrderNos array.
            JSONObject json = JSONObject.fromObject(result);
            String orderNo = json.optString("orderNo");
            JSONArray subOrderNosJa = json.optJSONArray("subOrderNos");
            // Messages without an order number or with no sub orders are skipped rather than
            // failing the batch.
            if (StringUtils.isBlank(orderNo) || ObjectUtils.isEmpty(subOrderNosJa)) {
                continue;
            }
            // Messages for the same parent are merged without removing duplicates; for example,
            // [S1] and [S2] for P give P -> [S1, S2].
            JSONArray ja = resultMap.getOrDefault(orderNo, new JSONArray());
            ja.addAll(subOrderNosJa);
            resultMap.put(orderNo, ja);
        }

        return resultMap;
    }

}
