/*
 * Places a mall order whose goods come from the external e-commerce source returned by
 * getSource(), and mirrors that order on the platform. placeOrder collects that source's lines
 * from the order form object and resolves their goods and prices. It then fills and saves a
 * mal_order and calls the platform order API to reserve stock. The returned platform order is
 * stored as a pbd_order_cg record, and its prices and reference are written back onto the
 * mal_order, which is then submitted and optionally audited. The steps depend on their order: the
 * bill number exists only after the save, and the write-back looks up the platform order by the id
 * the API returned. Any exception is caught inside placeOrder, reported under errMsg in the
 * returned map and followed by a rollback call.
 */
package kd.scm.mal.common.placeorder.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.AddressUtil;
import kd.scm.common.ecapi.util.EmalStatusUtil;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.mal.common.constant.MalPlaceOrderConstant;
import kd.scm.mal.common.enums.MalBizflowParamEnum;
import kd.scm.mal.common.util.MalPlaceOrderUtils;
import kd.scm.mal.common.util.MalProductUtil;

/**
 * @Description 生成采购直接来源于晨光的商城订单
 */
@Deprecated
public class CgPlaceOrderService extends PlaceOrderService {

    /**
     * Shared logger. Each placeOrder step logs a start line and an end line, so the last start
     * line without a matching end line shows where a failed order stopped.
     */
    private static Log log = LogFactory.getLog(CgPlaceOrderService.class);

    /**
     * Names the platform this service handles. Every helper call below passes it, and placeOrder
     * compares it, ignoring case, with each numbered source field of the form.
     */
    @Override
    public String getSource() {
        return EcPlatformEnum.ECPLATFORM_CG.getVal();
    }

    /**
     * 校验商品的上下架情况
     *
     * @return 返回map
     */
    @Override
    public Map<String, Object> checkStatus(List<String> productIdList) {
        // Asks the helper which of the given SKUs are off the shelf on this platform.
        List<String> offList = MalPlaceOrderUtils.checkSkuStates(getSource(), productIdList);
        Map<String, Object> result;
        // When the list is null or empty the method returns null rather than a map, so callers
        // must read null as no SKU reported off shelf. Otherwise the map carries status false and
        // the off-shelf SKUs under goodsList.
        if (null != offList && offList.size() > 0) {
            result = new HashMap<>(2);
            result.put("status", false);
            result.put("goodsList", offList);
            return result;
        }
        return null;
    }

    /**
     * 晨光下单逻辑
     *
     * @param supplierSize 转换前的商城订单字段中, 商品多订单数
     * @param sourceDyo    goodsOrderForm
     * @return 返回map
     */
    @Override
    public Map<String, Object> placeOrder(int supplierSize, DynamicObject sourceDyo) {
        // Returned to the caller. It always holds source, gains saveResult after the save, gains
        // billid and billno after a successful submit, and gains errMsg when any step throws.
        Map<String, Object> resultMsg = new HashMap<>(4);
        resultMsg.put("source", getSource());
        // A LinkedHashMap keeps the SKUs in form order for updateMappingRelation.
        Map<String, Object> materialMappingMap = new LinkedHashMap<>();// SKU - MATERIAL 的映射关系
        DynamicObject orderDyo = BusinessDataServiceHelper.newDynamicObject("mal_order");
        List<String> skusList = new ArrayList<>();// sku列表
        Map<String, String> nameMap = new HashMap<>();// sku与名称对应的map
        Map<String, String> imgMap = new HashMap<>();// sku与图片对应的map
        Map<String, Integer> qtyMap = new HashMap<>();// sku和数量对应关系
        Map<String, BigDecimal> goodPriceMap = new HashMap<>();
        // Stays 0 if no supplier slot matches, in which case the per-supplier fields read later
        // are looked up with suffix 0.
        int cgSupplierIndex = 0;
        // 按供应商收集晨光商品信息
        for (int supplierIndex = 1; supplierIndex <= supplierSize; supplierIndex++) {
            // Supplier slots are numbered 1 to supplierSize, and every per-supplier field carries
            // that number as a suffix. For example, with supplierSize 3 and source2 matching,
            // cgSupplierIndex becomes 2 and lines come from entryentity2 with goods2, qty2,
            // goodprice2 and so on. If several slots match, lines from all of them are collected,
            // but cgSupplierIndex keeps the last match.
            if (sourceDyo.get("source" + supplierIndex).toString().equalsIgnoreCase(getSource())) {
                cgSupplierIndex = supplierIndex;
                DynamicObjectCollection entryDyoCol = sourceDyo.getDynamicObjectCollection("entryentity" + supplierIndex);
                for (DynamicObject dyo : entryDyoCol) {
                    String sku = dyo.getString("goods" + supplierIndex);
                    Object materialId = dyo.get("material" + supplierIndex);
                    // A SKU repeated across lines appears twice in skusList, while every map keeps
                    // only its last line's values. The platform order therefore gets one line for
                    // it, with the last quantity and price.
                    skusList.add(sku);
                    nameMap.put(sku, dyo.getString("goodsname" + supplierIndex));
                    imgMap.put(sku, dyo.getString("goodsimg" + supplierIndex));
                    qtyMap.put(sku, dyo.getInt("qty" + supplierIndex));
                    goodPriceMap.put(sku, dyo.getBigDecimal("goodprice" + supplierIndex));
                    // 记录sku与物料的对应关系，用来更新商品物料对应关系
                    materialMappingMap.put(sku, materialId);
                }
            }
        }
        // 执行订单保存
        OperationResult saveResult = null;
        // 执行订单提交
        OperationResult submitResult = null;
        try {
            // 创建并获取晨光商品
            log.info("@@@@@@@@开始获取晨光商品@@@@@@@@");
            // Maps each SKU to a mall goods id, creating goods from the collected name and image
            // where needed. The same map feeds the entries, the mapping table, the pbd_order_cg
            // lines and the write-back.
            Map<String, String> skuIdMap = MalPlaceOrderUtils.getMalGoods(skusList, nameMap, imgMap, getSource());
            log.info("@@@@@@@@获取晨光商品成功@@@@@@@@");
            // 获取晨光商品价格
            log.info("@@@@@@@@取晨光价格@@@@@@@@");
            // Prices come back grouped by source, so only this platform's SKU-to-price map is
            // kept.
            Map<String, PriceInfo> priceMap = MalPlaceOrderUtils.getMalGoodsPrice(getSource(), skusList, null).get(getSource());
            log.info("@@@@@@@@取晨光价格成功@@@@@@@@");
            preHandleDynamicObj(sourceDyo, null, skusList);
            // 处理商城订单头信息
            log.info("@@@@@@@@处理商城单头信息@@@@@@@@");
            // Header fields are taken from the matched supplier slot, so the slot index is passed
            // along.
            handleOrderHeadInfo(sourceDyo, orderDyo, getSource(), cgSupplierIndex);
            log.info("@@@@@@@@处理商城单头信息成功@@@@@@@@");
            // 处理商城分录信息
            log.info("@@@@@@@@处理商城分录信息@@@@@@@@");
            // Receives supplierSize rather than the matched index, so the entry builder walks the
            // slots itself.
            handleOrderEntryInfo(getSource(), sourceDyo, orderDyo, priceMap, skuIdMap, supplierSize);
            log.info("@@@@@@@@处理商城分录信息成功@@@@@@@@");
            // 自动保存生成单据编码
            log.info("@@@@@@@@根据商城订单编码规则自动生成单据编码@@@@@@@@");
            // Strict mode is off, and the same option object is reused for the save, the submit
            // and the audit.
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            saveResult = SaveServiceHelper.saveOperate("save", "mal_order", new DynamicObject[]{orderDyo}, option);
            resultMsg.put("saveResult", saveResult);
            // A failed save is thrown as KDBizException, so the catch below takes the rollback
            // overload that receives the exception.
            if (!saveResult.isSuccess()) {
                String msg = ResManager.loadKDString("单据保存失败,原因：", "CgPlaceOrderService_5", "scm-mal-common");
                throw new KDBizException(new ErrorCode("Save Bill fail", msg + saveResult.getMessage() + " " + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo())));
            }
            // 更新商品物料对应关系表
            log.info("@@@@@@@@开始根据参数更新商品物料对应关系表信息@@@@@@@@");
            // Runs only after a successful save, so a failed save leaves the SKU-to-material
            // mapping untouched.
            updateMappingRelation(materialMappingMap, skuIdMap);
            log.info("@@@@@@@@根据参数更新商品物料对应关系表信息完成@@@@@@@@");

            // 调用晨光下单接口，返回晨光订单id
            log.info("@@@@@@@@开始生成晨光预占库存单@@@@@@@@");
            // The bill number is read only now because the save generates it. It is sent as
            // thirdOrder, linking the platform order to this bill.
            Map<String, Object> cgResultMap = createCgOrder(sourceDyo, orderDyo.getString("billno"), qtyMap, goodPriceMap, cgSupplierIndex);
            String cgOrderId = (String)cgResultMap.get("orderId");
            log.info("@@@@@@@@生成晨光预占库存单完成@@@@@@@@");
            log.info("晨光预占库存单ID:" + cgOrderId);
            // 保存晨光订单相关信息
            log.info("@@@@@@@@开始保存晨光订单相关信息@@@@@@@@");
            // Stored before writeBack2OrderInfo, which resolves the parent order record from
            // cgOrderId.
            saveCgParentOrder(cgSupplierIndex, sourceDyo, skuIdMap, priceMap, qtyMap, cgResultMap);
            log.info("@@@@@@@@保存晨光订单相关信息完成@@@@@@@@");
            // 更新商城订单信息
            log.info("@@@@@@@@开始更新商城订单信息@@@@@@@@");
            writeBack2OrderInfo(sourceDyo, cgOrderId, orderDyo.getString("billno"), cgResultMap, skuIdMap);
            log.info("@@@@@@@@更新商城订单信息完成@@@@@@@@");
            // 提交商城订单单据
            log.info("@@@晨光下单动态对象" + orderDyo);
            // Submits by the primary keys from the save result rather than by orderDyo, because
            // writeBack2OrderInfo changed and saved a separately loaded copy of the bill.
            submitResult = OperationServiceHelper.executeOperate("submit", "mal_order", saveResult.getSuccessPkIds().toArray(new Object[0]), option);
            if (!submitResult.isSuccess()) {
                log.error("@@@kd.scm.mal.common.placeorder.service.XyPlaceOrderService.placeOrder,提交商城订单异常-->" + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                String msg = ResManager.loadKDString("单据提交失败,原因：", "CgPlaceOrderService_0", "scm-mal-common");
                throw new KDBizException(new ErrorCode("Submit Bill fail", msg + submitResult.getMessage() + " " + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo())));
            }
            // Exactly one bill was saved, so the first successful key is this order's id.
            resultMsg.put("billid", submitResult.getSuccessPkIds().toArray(new Long[0])[0]);
            resultMsg.put("billno", orderDyo.getString("billno"));
            // 根据业务流程参数判断是否执行审核操作
            log.info("@@@@@@@@开始根据参数执行商城订单审核@@@@@@@@");
            // Audit runs only when the business-flow parameter equals ERP_PURORDER or
            // ERP_PURREQUEST, ignoring case. Any other value leaves the order submitted only.
            String bizflow = MalOrderUtil.getBizFlowParam();
            if (StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURORDER.getVal())
                || StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURREQUEST.getVal())) {
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "mal_order",
                    submitResult.getSuccessPkIds().toArray(new Object[0]), option);
                if (!auditResult.isSuccess()) {
                    log.error("@@@kd.scm.mal.common.placeorder.service.XyPlaceOrderService.placeOrder,审核商城订单失败,-->" + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                    String msg = ResManager.loadKDString("商城订单审核失败,原因：", "CgPlaceOrderService_2", "scm-mal-common");
                    throw new KDBizException(new ErrorCode("Audit Bill fail", msg + auditResult.getMessage() + " " + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo())));
                }
            }
            log.info("@@@@@@@@根据参数执行商城订单审核成功@@@@@@@@");
            // 删除商品在购物车的记录
            if ((Boolean) sourceDyo.get("fromcart")) {
                // Only orders marked fromcart remove the ordered SKUs from the cart.
                log.info("@@@@@@@@开始删除购物车里面的记录@@@@@@@@");
                MalProductUtil.deleteCartProds4Jd(skusList);
                log.info("@@@@@@@@删除购物车里面的记录完成@@@@@@@@");
            }
        } catch (Exception e) {
            // Exceptions do not propagate, so callers must check errMsg instead of catching.
            resultMsg.put("errMsg", e.getMessage());
            log.error("@@@XyPlaceOrderService.placeOrder商城下单异常，异常原因：" + ExceptionUtil.getStackTrace(e));
            // KDBizException goes to the overload that receives it. Any other exception, including
            // the KDException raised by createCgOrder for an unresolved address, goes to the
            // single-argument overload. saveResult is still null if the failure came before the
            // save.
            if (e instanceof KDBizException) {
                KDBizException kdBizException = (KDBizException) e;
                // 订单回滚
                rollBackMalOrder(saveResult, kdBizException);
            } else {
                rollBackMalOrder(saveResult);
            }
        }
        return resultMsg;
    }

    /**
     * 生成晨光预占库存单
     */
    protected Map<String, Object> createCgOrder(DynamicObject sourceDyo, String orderBillNo, Map<String, Integer> qtyMap, Map<String, BigDecimal> goodPriceMap,
        int cgSupplierIndex) {
        // Holds orderId (the yggc_order value), resultMap (the whole parsed response) and sku (the
        // response skus list). saveCgParentOrder and writeBack2OrderInfo read these keys.
        Map<String, Object> result = new HashMap<>();
        // 调用晨光生成订单的接口下单
        StringBuilder logString = new StringBuilder();
        logString.append(ResManager.loadKDString("生成晨光预占库存单接口参数:", "CgPlaceOrderService_4", "scm-mal-common"));
        // Request parameters for the platform call. logString collects only some of them for the
        // info log.
        Map<String, Object> params = new HashMap<>(32);
        // 订单编码传商城订单单据编号
        params.put("thirdOrder", orderBillNo);
        logString.append("thirdOrder:").append(orderBillNo);
        // One request line per distinct SKU, with quantity and price sent as strings. Line order
        // follows HashMap iteration, not form order.
        List<Map<String, Object>> skuList = new ArrayList<>(qtyMap.size());
        for (Map.Entry<String, Integer> skuEntry : qtyMap.entrySet()) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("sku", skuEntry.getKey());
            map.put("num", skuEntry.getValue().toString());
            // The price sent is the form's goodprice, not the value from the price lookup in
            // placeOrder.
            map.put("price", goodPriceMap.get(skuEntry.getKey()).toString());
            skuList.add(map);
        }
        params.put("sku", skuList);// sku商品数据
        logString.append("sku:").append(SerializationUtils.toJsonString(skuList));
        // 商城订单页面获取的收货信息
        Map<String, String> recieptMap = MalProductUtil.getRecieptInfo(sourceDyo.getString("receipt"));
        // The receipt text is split by the helper into named fields, and the address, phone, email
        // and zip fields are read below.
        params.put("receiverName", recieptMap.get("receiptname"));
        // 地址ID转换成省市区
        String addressId = sourceDyo.getString("addressid");
        // addressid must be a numeric string because Long.valueOf parses it. The helper maps the
        // address to this platform's region numbers.
        String[] addr = AddressUtil.getNumberArr(Long.valueOf(addressId), getSource());
        // A null result or fewer than three region parts means no request is sent, and the
        // KDException at the end is thrown.
        if (null != addr && addr.length >= 3) {
            params.put("provinceId", addr[MalPlaceOrderConstant.PROVINCE_INDEX]);
            params.put("cityId", addr[MalPlaceOrderConstant.CITY_INDEX]);
            params.put("countyId", addr[MalPlaceOrderConstant.COUNTY_INDEX]);
            params.put("address", recieptMap.get("receiptAddr"));
            params.put("mobile", recieptMap.get("receiptphone"));
            params.put("email", recieptMap.get("receiptemail"));
            params.put("zip", recieptMap.get("receiptzip"));
            params.put("remark", sourceDyo.getString("remark" + cgSupplierIndex));
            // Invoice and payment types come from the matched slot and are sent as the text of the
            // stored values. The invoice title and the other invoice fields come from invoiceorg
            // and are trimmed.
            params.put("invoiceType", sourceDyo.get("invoicetype" + cgSupplierIndex).toString());
            logString.append("invoiceType:").append(sourceDyo.get("invoicetype" + cgSupplierIndex).toString());
            params.put("invoiceTitle", sourceDyo.getString("invoiceorg.ffirmname.zh_CN").trim());
            logString.append("invoiceTitle:").append(sourceDyo.getString("invoiceorg.ffirmname.zh_CN").trim());
            params.put("paymentType", sourceDyo.get("paytype" + cgSupplierIndex).toString());
            logString.append("paymentType:").append(sourceDyo.get("paytype" + cgSupplierIndex).toString());
            // The slot's goods total and freight are sent as plain decimal strings.
            params.put("amount", sourceDyo.getBigDecimal("totalgoodsamt" + cgSupplierIndex).toString());
            params.put("servFee", sourceDyo.getBigDecimal("freight" + cgSupplierIndex).toString());
            // 发票信息
            params.put("regCode", sourceDyo.getString("invoiceorg.ftaxregnum").trim());
            params.put("regBank", sourceDyo.getString("invoiceorg.depositbank").trim());
            params.put("regBankAccount", sourceDyo.getString("invoiceorg.bankaccount").trim());
            params.put("invoicePhone", sourceDyo.getString("invoiceorg.phone").trim());
            params.put("invoiceAddress", sourceDyo.getString("invoiceorg.faddress").trim());
            log.info(logString.toString());
            // 调用晨光下单接口生成预占库存单
            Map<String, Object> data = (Map) EcApiUtil.parseResful(ApiAccessor.invoke("SRM_CG_ORDER_order", params));
            log.info("调用生成晨光预占库存单接口返回信息：" + data);
            // yggc_order carries the platform order id that the rest of placeOrder uses.
            String orderId = data.get("yggc_order").toString();
            result.put("orderId", orderId);
            result.put("resultMap", data);
            result.put("sku", data.get("skus"));
            return result;
        }
        log.error("新版商城获取晨光下单地址失败, 商城地址 = " + addressId + "晨光地址 = " + Arrays.toString(addr));
        throw new KDException(
            new ErrorCode("get cg address error", ResManager.loadKDString("获取晨光下单地址失败。", "CgPlaceOrderService_3", "scm-mal-common")));
    }

    private void writeBack2OrderInfo(DynamicObject sourceDyo, String orderId, String billNo, Map<String, Object> result,
        Map<String, String> skuIdMap) {
        // Inverts skuIdMap into goods id to SKU. A capacity of size/0.75 avoids rehashing; for
        // example, 3 SKUs give 4. If two SKUs share a goods id, the later entry wins.
        Map<String, String> idSkuMap = new HashMap<>((int)(skuIdMap.size() / 0.75));
        for (Map.Entry<String, String> entry : skuIdMap.entrySet()) {
            idSkuMap.put(entry.getValue(), entry.getKey());
        }
        // Reloads the saved bill by number, with header and entryentity fields, instead of using
        // the in-memory orderDyo.
        QFilter filter = new QFilter("billno", "=", billNo);
        String head = DynamicObjectUtil.getSelectfields("mal_order", false);
        String entry = DynamicObjectUtil.getEntrySelectfields("", "mal_order", "entryentity", false);
        String selectFields = head + "," + entry;
        DynamicObject[] dyo = BusinessDataServiceHelper.load("mal_order", selectFields, new QFilter[] {filter});
        // jdorderid stores the platform order id.
        dyo[0].set("jdorderid", orderId);// 晨光订单id
        // Resolves the stored parent order's primary key and object from the platform order id.
        String cgParentOrderPkId = MalPlaceOrderUtils.getParentOrderPkId(orderId, getSource()).toString();
        DynamicObject cgOrderDyn = MalPlaceOrderUtils.getOrderDyn(cgParentOrderPkId, getSource());
        dyo[0].set("ecorderid_id", cgParentOrderPkId);// 订单
        dyo[0].set("ecorderid", cgOrderDyn);// 订单对象
        // Maps the platform order's state to a mall order status through EmalStatusUtil.
        dyo[0].set("orderstatus", EmalStatusUtil.getNumber(cgOrderDyn.get("state").toString(), "1", getSource()));

        // 分录价格修改
        for (DynamicObject temp : dyo[0].getDynamicObjectCollection("entryentity")) {
            // Lines are matched through goods id to SKU. Lines whose goods id is not in the map
            // keep their saved prices.
            String goodsId = temp.getString("goods.id");
            String goodsIdSku = idSkuMap.get(goodsId);
            if (goodsIdSku != null) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> list = (List<Map<String, Object>>)result.get("sku");
                for (Map<String, Object> map : list) {
                    // SKUs match ignoring case. Tax rate arrives as a fraction and is stored as a
                    // percent: "0.13" times "100.00" gives 13.0000, and a missing tax_rate gives
                    // 0.
                    if (goodsIdSku.equalsIgnoreCase(map.get("sku").toString())) {
                        // sku 价格相关
                        temp.set("taxprice", new BigDecimal(map.get("price").toString()));// 含税单价
                        temp.set("taxrate", new BigDecimal(null == map.get("tax_rate") ? "0" : map.get("tax_rate").toString())
                            .multiply(new BigDecimal("100.00")));
                        // Each matched line is also linked to the same parent order record as the
                        // header.
                        temp.set("order_id", cgParentOrderPkId);
                        temp.set("order", cgOrderDyn);
                    }
                }
            }
        }
        // Recomputes line and header amounts from the new prices and rates before saving.
        Cal4DynamicObj.reCalBill(dyo[0], "entryentity");
        SaveServiceHelper.save(dyo);
    }

    /**
     * @param cgSupplierIndex 商城订单中晨光对应的供应商序号
     * @param sourceDyo 商城订单动态对象
     * @param skuIdMap key：sku value：商品id
     * @param priceMap key：sku value：商品价格对象
     * @param qtyMap key：sku value：商品数量
     * @param result 晨光下单接口返回结果
     */
    public void saveCgParentOrder(int cgSupplierIndex, DynamicObject sourceDyo, Map<String, String> skuIdMap, Map<String, PriceInfo> priceMap,
        Map<String, Integer> qtyMap, Map<String, Object> result) {
        // A new pbd_order_cg record is created for each placed order; the head is filled first,
        // then the entries.
        DynamicObject cgOrder = BusinessDataServiceHelper.newDynamicObject("pbd_order_cg");
        // 设置晨光订单头信息
        setCgOrderHeadInfo(sourceDyo, cgSupplierIndex, cgOrder, result);
        // 设置晨光订单分录信息
        setCgOrderEntryInfo(cgOrder, skuIdMap, priceMap, qtyMap, result);
        SaveServiceHelper.save(new DynamicObject[] {cgOrder});
    }

    /**
     * 设置晨光订单头信息
     */
    public void setCgOrderHeadInfo(DynamicObject sourceDyo, int cgSupplierIndex, DynamicObject cgOrder, Map<String, Object> result) {
        // 默认币别
        String currency = MalOrderUtil.getDefaultCurrency();
        Date currentDate = new Date();
        // The same platform id fills both porderid and orderid, so this order stands as its own
        // parent.
        String orderId = (String)result.get("orderId");
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>)result.get("resultMap");
        cgOrder.set("porderid", orderId);// 父单据号
        cgOrder.set("orderid", orderId);// 单据编号
        cgOrder.set("submitstate", "0");// 提交状态，默认为0
        cgOrder.set("orderstate", "1");// 订单状态，默认为1
        cgOrder.set("state", "0");// 状态，默认为0
        // Amounts come from the response totals. Only freight defaults to zero when absent.
        cgOrder.set("ordernakedamount", new BigDecimal(Parser.toString(data.get("order_naked_price"))));// 订单无税金额=ordernakedamount
        cgOrder.set("ordertaxamount", new BigDecimal(Parser.toString(data.get("order_taxprice_total"))));// 订单总税额=ordertaxamount
        cgOrder.set("freight", null == data.get("freight") ? BigDecimal.ZERO : new BigDecimal(Parser.toString(data.get("freight"))));// 总运费=freight
        cgOrder.set("orderamount", new BigDecimal(Parser.toString(data.get("order_price"))));// 订单含运费=orderamount
        // Falls back to currency id "1" when no default currency is configured.
        if (StringUtils.isNotBlank(currency)) {
            cgOrder.set("currency_id", currency);
        } else { // 未设置默认币别时，默认为1
            cgOrder.set("currency_id", "1");
        }
        // 暂新增默认值
        cgOrder.set("invoicestate", PurEcInvoiceEnum.PREREQUEST.getVal());// 商城发票状态：未开立
        // 发票类型取商城订单
        cgOrder.set("invoicetype", sourceDyo.get("invoicetype" + cgSupplierIndex).toString());
        // Creation time is the server's current time, not a time returned by the platform.
        cgOrder.set("createtime", currentDate);// 晨光订单创建时间默认当前时间
    }

    public void setCgOrderEntryInfo(DynamicObject cgOrder, Map<String, String> skuIdMap, Map<String, PriceInfo> priceMap, Map<String, Integer> qtyMap,
        Map<String, Object> result) {
        // Entries are added to the new record's entryentity collection before it is saved.
        DynamicObjectCollection entryDyoCol = cgOrder.getDynamicObjectCollection("entryentity");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> skuList = (List<Map<String, Object>>)result.get("sku");// 含skuid，价格相关，sku，
        // Adds one entry per distinct SKU in qtyMap, in HashMap order, carrying its goods id and
        // quantity.
        for (Map.Entry<String, Integer> skuMap : qtyMap.entrySet()) {
            DynamicObject entryDyo = entryDyoCol.addNew();
            entryDyo.set("goods", skuIdMap.get(skuMap.getKey()));
            entryDyo.set("qty", skuMap.getValue());
            // sku 价格相关
            for (Map<String, Object> map : skuList) {
                // Response lines without a sku are skipped, and matching ignores case. If no
                // response line matches, the entry keeps only goods and qty. Missing price fields
                // become 0, and the tax rate is turned into a percent as in the write-back.
                if (null != map.get("sku") && map.get("sku").toString().equalsIgnoreCase(skuMap.getKey())) {
                    // 含税单价
                    entryDyo.set("price", new BigDecimal(null == map.get("price") ? "0" : map.get("price").toString()));
                    entryDyo.set("nakedamount",
                        new BigDecimal(null == map.get("naked_price") ? "0" : map.get("naked_price").toString()));
                    entryDyo.set("taxamount",
                        new BigDecimal(null == map.get("tax_price") ? "0" : map.get("tax_price").toString()));
                    // 单位： %
                    entryDyo.set("taxrate",
                        new BigDecimal(null == map.get("tax_rate") ? "0" : map.get("tax_rate").toString())
                            .multiply(new BigDecimal("100.00")));
                }
            }
        }
    }
}
