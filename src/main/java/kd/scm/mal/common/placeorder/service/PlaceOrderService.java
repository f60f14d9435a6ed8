/*
 * Builds and rolls back mall orders from a purchase request whose header and entries are laid out
 * per supplier slot, with field names suffixed by the slot number 1..N. A caller fills the order
 * header with handleOrderHeadInfo, then adds lines with one of the handleOrderEntryInfo overloads.
 * Those overloads pick the slots whose platform matches and copy each slot's entry fields under
 * their unsuffixed names. Platform subclasses override getSource, checkSaleable, checkStatus,
 * placeOrder and preHandleDynamicObj; the versions here return null or do nothing.
 * Product-to-material mappings are gathered into one id map and sent to a remote service in one
 * call. The rollBackMalOrder overloads remove an order that was saved before a failure, falling
 * back to cancel and then a forced delete.
 */
package kd.scm.mal.common.placeorder.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.EmalParamsUtil;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.FeatureCheckUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.common.util.MalBizFowUtil;
import kd.scm.mal.common.util.MalPlaceOrderUtils;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 下单服务类，包含各种下单方法），不同来源继承该基础服务，然后在实现自己的下单操作
 */
@SuppressWarnings("rawtypes")
@Deprecated
public class PlaceOrderService {

    private static Log log = LogFactory.getLog(PlaceOrderService.class);

    /**
     * 校验授权
     * 
     * @return 检验结果
     */
    public Map<String, Object> checkLicense() {
        // Null is returned both when the license is present and when the check gives no map or
        // lacks either key, so null means there is no blocking license result.
        Map<String, Object> featureMap = FeatureCheckUtil.checkMalJdFeature();
        if (null != featureMap && null != featureMap.get("hasLicense") && null != featureMap.get("licenseMsg")) {
            // Only an explicit false flag produces a result: legal=FALSE together with the message
            // from the feature check.
            if (!(boolean)featureMap.get("hasLicense")) {
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("legal", Boolean.FALSE);
                result.put("licenseMsg", featureMap.get("licenseMsg"));
                return result;
            }
        }
        return null;
    }

    /**
     * 校验库存
     * 
     * @param addressId 地址ID
     * @param dyoCol 分录集合
     * @param supplierIndex 供应商顺序
     * @param supplierId 供应商ID
     * @return 校验结果
     */
    public Map<String, Object> checkSaleable(String addressId, DynamicObjectCollection dyoCol, int supplierIndex, String supplierId) {
        // 不同来源，各自处理
        return null;
    }

    /***
     * 查询下单结果
     * 
     * @param productIdList 商品ID列表
     * @return 调用结果对象
     */
    public Map<String, Object> checkStatus(List<String> productIdList) {

        return null;
    }

    /**
     * 根据来源平台提交订单
     * 
     * @param supplierSize 供应商数量
     * @param sourceDyo 参与下单的采购申请单
     * @return 下单成功返回的封装详情
     */
    public Map<String, Object> placeOrder(int supplierSize, DynamicObject sourceDyo) {
        // 不同来源的下单处理。
        return null;
    }

    /**
     * The base service stands for the self-operated platform; subclasses return their own platform
     * value instead.
     */
    public String getSource() {
        return EcPlatformEnum.ECPLATFORM_SELF.getVal();
    }

    /**
     * Empty here; it receives the request plus lists of goods ids and SKUs, and subclasses may
     * override it.
     */
    public void preHandleDynamicObj(DynamicObject sourceDyo, List<Long> goodsList, List<String> skusList) {

    }

    /**
     * 处理商城订单单头信息
     * 
     * @param sourceDyo 采购申请单实体
     * @param orderDyo 商城订单实体
     * @param source 来源平台
     * @param supplierIndex 供应商索引
     */
    public void handleOrderHeadInfo(DynamicObject sourceDyo, DynamicObject orderDyo, String source, int supplierIndex) {
        // source must be non-null, since equalsIgnoreCase is called on it further down.
        log.info("@@@@@@@@开始处理商城订单单头信息@@@@@@@@");

        // 将商城订单单头根据申请单单头自动赋值，区分自营(来源平台），区分供应商
        List<String> sourcePropertyList = new ArrayList<>();
        // Property names of both entities are collected first so that only names present on both
        // sides are copied.
        DataEntityPropertyCollection sourcePropertyCol = sourceDyo.getDataEntityType().getProperties();
        for (IDataEntityProperty sourceProperty : sourcePropertyCol) {
            sourcePropertyList.add(sourceProperty.getName());
        }
        List<String> orderPropertyList = new ArrayList<>();
        DataEntityPropertyCollection orderPropertyCol = orderDyo.getDataEntityType().getProperties();
        for (IDataEntityProperty orderProperty : orderPropertyCol) {
            orderPropertyList.add(orderProperty.getName());
        }
        // Copies every header value whose name exists on both entities. Names starting with
        // entryentity are skipped because those are entry collections (the request's per-slot
        // entryentity1..N and the order's entryentity), which handleOrderEntryInfo fills instead.
        for (String proKey : sourcePropertyList) {
            if (orderPropertyList.contains(proKey)) {
                if (!proKey.startsWith("entryentity")) {
                    orderDyo.set(proKey, sourceDyo.get(proKey));
                }
            }
        }
        // Local and transaction currency both come from the platform's configured currency and
        // overwrite any copied values; together with exchrate fixed at 1.00 below, the two
        // currencies stay consistent.
        orderDyo.set("loccurr", MalOrderUtil.getEcCurrencyId(source));
        orderDyo.set("curr", MalOrderUtil.getEcCurrencyId(source));
        // The status is reset to saved, whatever status was copied from the request.
        orderDyo.set("billstatus", BillStatusEnum.SAVE.getVal());

        orderDyo.set("platform", source);
        // Self-operated orders get fixed invoice and payment codes. Other platforms read their
        // invoice type and payment type from the platform parameters.
        if (source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
            orderDyo.set("invtype", "2");
            orderDyo.set("invdetail", "1");
            // ISVTODO 自营付款方式
            orderDyo.set("paytype", "1");
        } else {
            // SRM发票类型 = 参数配置里面配置的发票类型对应pbd_invoicetype
            orderDyo.set("malinvtype_id", EmalParamsUtil.getBdInvoiceTypeId(source));
            // 发票明细是否一致1：是2：否
            orderDyo.set("invdetail", sourceDyo.get("invoicestate" + supplierIndex));
            Long payTypePkId = EmalParamsUtil.getPayTypeId(source);
            orderDyo.set("malpaytype_id", payTypePkId);
            // Payment condition and settlement type come from the configured pbd_paytype row. When
            // no row matches, both keep whatever the header copy put there.
            DynamicObject payTypeDyn = QueryServiceHelper.queryOne(
                    "pbd_paytype", "id,purcondition,settletypeid", new QFilter[] { new QFilter("id", "=", payTypePkId) });
            if (null != payTypeDyn) {
                orderDyo.set("paycond_id", payTypeDyn.get("purcondition"));
                orderDyo.set("settletype_id", payTypeDyn.get("settletypeid"));
            }
        }
        // invway and taxtype are set for every platform, after the branch.
        orderDyo.set("invway", "2");
        // ISVTODO 商城默认是含税价
        orderDyo.set("taxtype", "1");

        // 汇率为1
        orderDyo.set("exchrate", BigDecimal.ONE.setScale(2));
        Date currentDate = new Date();
        // Creator and modifier are the current user, and billdate, createtime and modifytime share
        // one timestamp.
        Long personId = RequestContext.get().getCurrUserId();
        orderDyo.set("billdate", currentDate);
        orderDyo.set("creator", personId);
        orderDyo.set("createtime", currentDate);
        orderDyo.set("modifier", personId);
        orderDyo.set("modifytime", currentDate);
        // ecsource holds the platform record id resolved from the source value, while platform
        // above holds the raw value.
        orderDyo.set("ecsource", MalPlaceOrderUtils.getPlatformId(source));
        log.info("@@@@@@@@处理商城订单单头信息完成@@@@@@@@");
    }


    /**
     * 处理商城订单分录信息，需要区分供应商
     * 
     * @param sourceDyo 采购申请单实体
     * @param orderDyo 商城订单实体
     * @param taxRateMap 商品税率信息
     * @param supplierSize 供应商数量
     */
    public void handleOrderEntryInfo(DynamicObject sourceDyo, DynamicObject orderDyo, Map<Long, BigDecimal> taxRateMap, int supplierSize) {

        log.info("@@@@@@@@开始处理商城订单分录信息@@@@@@@@");
        // New lines are appended to the order's existing entry collection; nothing is cleared
        // first.
        DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) orderDyo.get("entryentity");

        // seq runs across all matching slots. If slot 1 yields 3 lines they get 1..3, and slot 2
        // continues at 4.
        int seq = 1;
        for (int i = 1; i <= supplierSize; i++) {
            // Only slots whose source is the self-operated platform are copied. sourceN must be
            // non-null for every N up to supplierSize, because toString is called on it.
            if (sourceDyo.get("source" + i).toString().equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
                EntryProp sourceEntryProp = (EntryProp)sourceDyo.getDataEntityType().getProperties().get("entryentity" + i);
                List<String> sourceEntryProList = DynamicObjectUtil.getEntryentityProperties(sourceEntryProp.getItemType());
                // id is dropped so the new order line keeps its own id rather than taking the
                // request line's.
                sourceEntryProList.remove("id");

                EntryProp orderEntryProp = (EntryProp)orderDyo.getDataEntityType().getProperties().get("entryentity");
                List<String> orderEntryProList = DynamicObjectUtil.getEntryentityProperties(orderEntryProp.getItemType());

                DynamicObjectCollection dyoCol = sourceDyo.getDynamicObjectCollection("entryentity" + i);
                // The slot's goods ids are gathered so their product pool rows can be fetched in
                // one query.
                Set<Long> goodsIDS = new HashSet<Long>(1024);
                for (DynamicObject dyo : dyoCol) {
                    Long goodsId = dyo.getLong("goods" + i);
                    goodsIDS.add(goodsId);
                }

                QFilter qFilter = new QFilter("goods.id", "in", goodsIDS);
                // Only pool rows whose mall status is sold are fetched.
                qFilter.and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal()));
                DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool",
                        "isgoodvisible,id,goods.number,goods.id,protocol.purmode,protocol.billno,protocol.effectdate,protocol.invaliddate,entryentity.orgname,protocolentry.id,protocol.id"
                        , qFilter.toArray());
                Map<Long, DynamicObject> goods_protocolMap = new HashMap<Long, DynamicObject>(1024);
                // The visibility org is the order's deporg when one is set; otherwise it is the
                // org of the current request.
                Long orgId = RequestContext.get().getOrgId();
                if (null != orderDyo.getDynamicObject("deporg")) {
                    orgId = orderDyo.getDynamicObject("deporg").getLong("id");
                }
                // A pool row with isgoodvisible false counts only if its org equals the visibility
                // org, while visible rows always count. When several rows share a goods id, the
                // last one read replaces the earlier ones.
                for (DynamicObject prodpool : prodPools) {
                    boolean isgoodvisible = prodpool.getBoolean("isgoodvisible");
                    Long org = prodpool.getLong("entryentity.orgname");
                    if (!isgoodvisible) {
                        if (orgId.equals(org)) {
                            goods_protocolMap.put(prodpool.getLong("goods.id"), prodpool);
                        }
                        continue;
                    }
                    goods_protocolMap.put(prodpool.getLong("goods.id"), prodpool);
                }

                for (DynamicObject dyo : dyoCol) {
                    DynamicObject entryDyo = entryDyoCol.addNew();

                    // 关联获取，且供应商按序号区分
                    entryDyo.set("supplier", sourceDyo.get("supplier" + i));
                    entryDyo.set("note", sourceDyo.get("remark" + i));

                    for (String proKey : sourceEntryProList) {
                        // Removes the slot suffix: with i = 2, goods2 becomes goods and taxrate2
                        // becomes taxrate. Every occurrence of the digit text is removed, not only
                        // a trailing one.
                        String key = proKey.replace(String.valueOf(i), "");
                        if (orderEntryProList.contains(key)) {
                            Long goodsId = dyo.getLong("goods" + i);
                            // taxrate comes from taxRateMap by goods id and is null if the id is
                            // missing. seq takes the running counter, and any other field is
                            // copied straight from the request line.
                            if (key.equals("taxrate")) {
                                entryDyo.set("taxrate", taxRateMap.get(goodsId));
                            } else if (key.equals("seq")) {
                                entryDyo.set(key, seq++);
                            } else {
                                entryDyo.set(key, dyo.get(proKey));
                            }
                            // The discount, status and addvalue defaults are written inside the
                            // property loop, so a line gets them whenever at least one of its
                            // properties matches.
                            entryDyo.set("dctrate", BigDecimal.ZERO.setScale(2));
                            entryDyo.set("dctamount", BigDecimal.ZERO);
                            entryDyo.set("entrystatus", BillEntryStatusEnum.COMMON.getVal());
                            entryDyo.set("addvalue", "2");

                            // Protocol references are filled only when the goods has a pool row
                            // with a nonzero protocol id.
                            DynamicObject prodPool = goods_protocolMap.get(goodsId);
                            if (null != prodPool && prodPool.getLong("protocol.id") != 0L) {
                                entryDyo.set("protocolsourceid", prodPool.getString("protocol.id"));
                                entryDyo.set("protocolno", prodPool.getString("protocol.billno"));
                                entryDyo.set("protocolsourceentryid", prodPool.getString("protocolentry.id"));
                            }
                        }
                    }

                    // Comparison fields are copied for every line, even one where no property
                    // matched.
                    setComparePrice(entryDyo, dyo, i);
                }
            }
        }
        orderDyo.set("entryentity", entryDyoCol);
        log.info("@@@@@@@@处理商城订单分录信息完成@@@@@@@@");
    }
     
    /**
     * Copies compareremarkN and compareidN, and turns compareresultN from one of three localized
     * labels into code A, B or C.
     */
    private void setComparePrice(DynamicObject entryDyo, DynamicObject dyo, int i) {

        entryDyo.set("compareremark", dyo.getString("compareremark" + i));;
        entryDyo.set("compareid", dyo.getString("compareid" + i));
        String compareresult = dyo.getString("compareresult" + i);
        // Each label is loaded through ResManager (keys PlaceOrderService_0, _1, _2), so the match
        // follows the current language; text matching none of them leaves compareresult unset.
        if(compareresult.equals(ResManager.loadKDString("未比价", "PlaceOrderService_0", "scm-mal-common", new Object[0]))) {
            entryDyo.set("compareresult", "A");
        }
        if(compareresult.equals(ResManager.loadKDString("最低价", "PlaceOrderService_1", "scm-mal-common", new Object[0]))) {
            entryDyo.set("compareresult", "B");
        }
        if(compareresult.equals(ResManager.loadKDString("非最低价", "PlaceOrderService_2", "scm-mal-common", new Object[0]))) {
           entryDyo.set("compareresult", "C");
        }
    }

    /**
     * 处理商城订单分录信息，需要区分供应商
     * 
     * @param source 平台类型
     * @param sourceDyo 采购申请单实体
     * @param orderDyo 商城订单实体
     * @param priceMap 商品价格信息
     * @param skuIdMap sku-物品ID映射
     * @param supplierSize 供应商数量
     */
    public void handleOrderEntryInfo(String source, DynamicObject sourceDyo, DynamicObject orderDyo, Map<String, PriceInfo> priceMap,
            Map<String, String> skuIdMap, int supplierSize) {

        log.info("@@@@@@@@开始处理商城订单分录信息@@@@@@@@");
        // Works like the other overload, but keeps slots whose source equals the given platform,
        // maps goods through skuIdMap and takes the tax rate from priceMap. It has no product pool
        // or protocol lookup.
        DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) orderDyo.get("entryentity");

        // The counter is shared across slots, as in the other overload, so line numbers stay
        // continuous.
        int seq = 1;
        for (int i = 1; i <= supplierSize; i++) {
            if (sourceDyo.get("source" + i).toString().equalsIgnoreCase(source)) {
                EntryProp sourceEntryProp = (EntryProp)sourceDyo.getDataEntityType().getProperties().get("entryentity" + i);
                List<String> sourceEntryProList = DynamicObjectUtil.getEntryentityProperties(sourceEntryProp.getItemType());
                sourceEntryProList.remove("id");

                EntryProp orderEntryProp = (EntryProp)orderDyo.getDataEntityType().getProperties().get("entryentity");
                List<String> orderEntryProList = DynamicObjectUtil.getEntryentityProperties(orderEntryProp.getItemType());

                DynamicObjectCollection dyoCol = sourceDyo.getDynamicObjectCollection("entryentity" + i);
                for (DynamicObject dyo : dyoCol) {
                    DynamicObject entryDyo = entryDyoCol.addNew();

                    // 关联获取，且供应商按序号区分
                    entryDyo.set("supplier", sourceDyo.get("supplier" + i));
                    entryDyo.set("note", sourceDyo.get("remark" + i));

                    for (String proKey : sourceEntryProList) {
                        String key = proKey.replace(String.valueOf(i), "");
                        if (orderEntryProList.contains(key)) {
                            // The slot's goods value is read as a string and used as the key into
                            // both maps.
                            String goodsId = dyo.getString("goods" + i);
                            if (key.equals("goods")) {
                                // Stores the mapped id: a goods value 1001 with skuIdMap {1001:
                                // 88} stores 88, and a missing key stores null.
                                entryDyo.set("goods", skuIdMap.get(goodsId));
                            } else if (key.equals("taxrate")) {
                                // priceMap must hold an entry for every goods value here, because
                                // getTaxRate is called on the lookup result.
                                entryDyo.set("taxrate", priceMap.get(goodsId).getTaxRate());
                            } else if (key.equals("seq")) {
                                entryDyo.set(key, seq++);
                            } else {
                                entryDyo.set(key, dyo.get(proKey));
                            }
                            entryDyo.set("dctrate", BigDecimal.ZERO.setScale(2));
                            entryDyo.set("dctamount", BigDecimal.ZERO);
                            entryDyo.set("entrystatus", BillEntryStatusEnum.COMMON.getVal());
                            entryDyo.set("addvalue", "2");
                        }
                    }
                    // Comparison fields are copied for every line of a matching slot.
                    setComparePrice(entryDyo, dyo, i);

                }
            }
        }
        orderDyo.set("entryentity", entryDyoCol);
        log.info("@@@@@@@@处理商城订单分录信息完成@@@@@@@@");
    }

    /**
     * 维护供应商物料映射关系：专供各来源实现自己的sku
     * 
     * @param materialMappingMap 物料映射关系<十进制物料编码, DynamicObject或物料ID>
     *            
     */
    public void updateMappingRelation(Map<String, Object> materialMappingMap) {
        // Without a SKU map, each key of materialMappingMap is itself used as the product id.
        Set<String> prodIdSet = materialMappingMap.keySet();
        handleMappingRelation(materialMappingMap, null, prodIdSet);
    }
    

    /**
     * 维护供应商物料映射关系：专供各来源实现自己的sku
     * 
     * @param materialMappingMap 物料映射关系<十进制物料编码, DynamicObject或物料ID>
     *@param skuIdMap   <SKUID, 物料ID>
     *
     */
    @SuppressWarnings("unchecked")
    public void updateMappingRelation(Map<String, Object> materialMappingMap, Map<String, String> skuIdMap) {
        // Inverts skuIdMap; a capacity of size/0.75 avoids resizing at the default load factor. If
        // two SKUs share one value, the one read later replaces the earlier.
        Map<String, String> idSkuMap = new HashMap<String, String>((int)(skuIdMap.size() / 0.75));
        for (Map.Entry<String, String> entry : skuIdMap.entrySet()) {
            idSkuMap.put(entry.getValue(), entry.getKey());
        }
        Set<String> prodIdSet = idSkuMap.keySet();
        handleMappingRelation(materialMappingMap, idSkuMap, prodIdSet);
    }
    
   
    public void handleMappingRelation(Map<String, Object> materialMappingMap, Map<String, String> idSkuMap, Set<String> prodIdSet) {
        // Builds product id -> material id. A value may be a Long id or a DynamicObject whose id
        // is read; values of any other type are skipped.
        Map<Long, Long> prodAndMaterialMap = new HashMap<Long, Long>(materialMappingMap.size());
        if (idSkuMap != null && !idSkuMap.isEmpty()) {
            for (Map.Entry<String, String> entry : idSkuMap.entrySet()) {
                String sku = entry.getValue();
                String prodId = entry.getKey();
                // Removing the matched SKU changes the caller's map and keeps the second loop from
                // adding it again under its raw SKU key. Example: idSkuMap {"7": "100"} with
                // materialMappingMap {"100": 55L} gives {7: 55}.
                Object material = materialMappingMap.remove(sku);
                if (material instanceof Long) {
                    prodAndMaterialMap.put(Long.valueOf(prodId), (Long)material);
                } else if (material instanceof DynamicObject) {
                    prodAndMaterialMap.put(Long.valueOf(prodId), ((DynamicObject)material).getLong("id"));
                }
            }
        }

        // Entries not consumed above are added with their own key as the product id. Long.valueOf
        // throws NumberFormatException on a non-numeric key.
        for (Map.Entry<String, Object> entry : materialMappingMap.entrySet()) {
            Object material = entry.getValue();
            String prodId = entry.getKey();
            if (material instanceof Long) {
                prodAndMaterialMap.put(Long.valueOf(prodId), (Long)material);
            } else if (material instanceof DynamicObject) {
                prodAndMaterialMap.put(Long.valueOf(prodId), ((DynamicObject)material).getLong("id"));
            }
        }

        // The whole map goes to the pmm syncProdMaterialMapping service in one call, even when it
        // is empty.
        DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmMatMappingService", "syncProdMaterialMapping",
            new Object[] {prodAndMaterialMap});

    }

    /**
     * 因下单失败撤回已经保存的商城订单或生成的商城订单；
     * 
     * @param operationResult 操作对象
     * @param e 业务异常类
     */
    protected void rollBackMalOrder(OperationResult operationResult, KDBizException e) {
        // Acts only when the save reported at least one id, and handles only the first one.
        if (null != operationResult && null != operationResult.getSuccessPkIds() && operationResult.getSuccessPkIds().size() > 0) {

            // 回滚生成的商城订单
            Long pk = operationResult.getSuccessPkIds().toArray(new Long[0])[0];
            log.info("@@@MalMakeOrderHelper.rollBackMalOrder:单据ID-->" + pk);
            QFilter pkFilter = new QFilter("id", "=", pk);

            // e must be non-null here, since its error code is read. After an audit failure the
            // order is unsubmitted first and deleted only if that succeeds; otherwise the failure
            // is logged and the order is left in place.
            if (StringUtils.equals("Audit Bill fail", e.getErrorCode().getCode())) {
                // 审核失败时先撤销提交，再删除
                OperationResult opResult = OperationServiceHelper.executeOperate("unsubmit", "mal_order", new Object[] {pk}, null);
                if (null != opResult && opResult.isSuccess()) {
                    deleteMalOrder(pk, pkFilter);
                } else {
                    if (null != opResult) {
                        log.info("@@@MalMakeOrderHelper.rollBackMalOrder:撤销失败，异常的单据ID：" + pk + '\n'
                            + ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo()));
                    } else {
                        log.info("@@@MalMakeOrderHelper.rollBackMalOrder:撤销失败，异常的单据ID：" + pk + '\n');
                    }
                }
            } else {
                // Any other error code deletes the order directly.
                deleteMalOrder(pk, pkFilter);
            }
        }
    }

    protected void deleteMalOrder(Long pk, QFilter pkFilter) {
        log.info("@@@MalMakeOrderHelper.rollBackMalOrder:开始执行删除操作");
        // A normal delete with default options is tried first.
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "mal_order", new Object[] {pk}, MalBizFowUtil.createDefaultOpiton());
        // When the delete removes nothing, the order is cancelled with interaction prompts
        // suppressed and both results are logged. It is then removed by a direct delete on the id
        // filter, whatever the cancel returned.
        if (operationResult.getSuccessPkIds().isEmpty()) {
            OperateOption option = MalBizFowUtil.createDefaultOpiton();
            option.setVariableValue("ignoreinteraction", String.valueOf(true)); // 设置忽略单据校验服务的提示
            OperationResult cancelResult = OperationServiceHelper.executeOperate("cancelorder", "mal_order", new Object[] {pk}, option);
            log.info("@@@cancelorder.cancelResult:" + ExceptionUtil.getErrorInfoDetails(cancelResult.getAllErrorOrValidateInfo()));
            log.info(operationResult.getMessage() + (" " + ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo())));
            log.info("@@@MalMakeOrderHelper.rollBackMalOrder:开始强制执行删除");
            DeleteServiceHelper.delete("mal_order", new QFilter[] {pkFilter});
            log.info("@@@MalMakeOrderHelper.rollBackMalOrder:执行强制删除成功");
        }
    }

    /**
     * Same as the other overload without the audit-failure branch: when at least one id was saved,
     * the first one always goes through deleteMalOrder.
     */
    public void rollBackMalOrder(OperationResult operationResult) {
        // 因下单失败撤回已经保存的商城订单或生成的商城订单
        if (null != operationResult && null != operationResult.getSuccessPkIds() && operationResult.getSuccessPkIds().size() > 0) {

            // 回滚生成的商城订单
            Long pk = operationResult.getSuccessPkIds().toArray(new Long[0])[0];
            log.info("@@@MalMakeOrderHelper.rollBackMalOrder:单据ID-->" + pk);
            QFilter pkFilter = new QFilter("id", "=", pk);
            deleteMalOrder(pk, pkFilter);
        }
    }

    /**
     * Variant for a result passed as a map. successPkIds must be a List<Long>, or the casts throw
     * ClassCastException; its first id is deleted through deleteMalOrder.
     */
    @SuppressWarnings("unchecked")
    public void rollBackMalOrder(Map<String, Object> operationResult) {
        // 因下单失败撤回已经保存的商城订单或生成的商城订单
        if (null != operationResult && null != operationResult.get("successPkIds") && ((List<Long>) operationResult.get("successPkIds")).size() > 0) {

            // 回滚生成的商城订单
            List<Long> data = (List<Long>) operationResult.get("successPkIds");
            Long pk = data.get(0);
            log.info("@@@MalMakeOrderHelper.rollBackMalOrder:单据ID-->" + pk);
            QFilter pkFilter = new QFilter("id", "=", pk);
            deleteMalOrder(pk, pkFilter);
        } 
    }

}
