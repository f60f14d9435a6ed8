/*
 * Places a mall order on the external e-commerce platform whose source value getSource returns.
 * placeOrder reads that platform's goods from the matching supplier column of the source object,
 * fetches goods and prices, and saves a mal_order. It then runs three steps in order:
 * createXyOrder submits the order to the platform API, saveXyParentOrder stores the returned
 * platform order with its amounts, and writeBack2OrderInfo copies the returned prices and the
 * external order link back into the saved mal_order. After that it submits the order, audits it
 * when the parameter asks, and clears cart items. The sku-keyed maps built at the start are the
 * shared state every later step reads, and any exception is caught, reported under errMsg and
 * followed by a rollback.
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
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.mal.common.constant.MalPlaceOrderConstant;
import kd.scm.mal.common.enums.MalBizflowParamEnum;
import kd.scm.mal.common.util.MalPlaceOrderUtils;
import kd.scm.mal.common.util.MalProductUtil;

/**
 * @description 西域下单实现
 */
@Deprecated
public class XyPlaceOrderService extends PlaceOrderService {

    /**
     * Shared by the static helpers below as well as the instance methods, which is why it is
     * static.
     */
    private static Log log = LogFactory.getLog(XyPlaceOrderService.class);

    /**
     * This value selects the supplier column in placeOrder and is passed to every platform utility
     * call, so all lookups target the same platform.
     */
    @Override
    public String getSource() {
        return EcPlatformEnum.ECPLATFORM_XY.getVal();
    }

    /**
     * Returns null when every given product is available; otherwise returns a two-entry map with
     * status false and goodsList holding the SKUs that checkSkuStates reported.
     */
    @Override
    public Map<String, Object> checkStatus(List<String> productIdList) {
        // A null or empty list from the utility is treated the same as "nothing to report", so the
        // method falls through to null.
        List<String> offList = MalPlaceOrderUtils.checkSkuStates(getSource(), productIdList);
        if (null != offList && offList.size() > 0) {
            Map<String, Object> result = new HashMap<>(2);
            result.put("status", false);
            result.put("goodsList", offList);
            return result;
        }
        return null;
    }

    /**
     * Never throws for business failures: every exception is caught, its message is stored under
     * errMsg in the returned map, and the saved order is rolled back, so callers must inspect the
     * map rather than rely on an exception.
     */
    @Override
    public Map<String, Object> placeOrder(int supplierSize, DynamicObject sourceDyo) {
        Map<String, Object> resultMsg = new HashMap<>(4);
        resultMsg.put("source", getSource());
        // key：西域商品id，value：物料
        Map<String, Object> materialMappingMap = new LinkedHashMap<>();

        // Built empty here and filled by handleOrderHeadInfo and handleOrderEntryInfo before it is
        // saved.
        DynamicObject orderDyo = BusinessDataServiceHelper.newDynamicObject("mal_order");

        List<String> skusList = new ArrayList<>();
        // key：西域云商品id，value：商品名称
        Map<String, String> nameMap = new HashMap<>();
        // key：西域云商品id，value：商品图片
        Map<String, String> imgMap = new HashMap<>();
        // key：西域云商品id，value：数量
        Map<String, Integer> qtyMap = new HashMap<>();
        // key：西域云商品id，value：商城单价
        Map<String, BigDecimal> goodPriceMap = new HashMap<>();

        // Stays 0 if no supplier column matches this platform, in which case all the sku
        // collections below stay empty.
        int xySupplierIndex = 0;
        // Supplier columns are numbered from 1 to supplierSize, and every field of a column
        // carries that number as a suffix.
        for (int i = 1; i <= supplierSize; i++) {
            // For example, with supplierSize 3 and source2 matching, entries come from
            // entryentity2 and fields goods2, qty2, goodprice2. If several columns matched, the
            // index of the last one would be kept.
            if (sourceDyo.get("source" + i).toString().equalsIgnoreCase(getSource())) {
                xySupplierIndex = i;

                DynamicObjectCollection entryDyoCol = sourceDyo.getDynamicObjectCollection("entryentity" + i);
                for (DynamicObject dyo : entryDyoCol) {
                    String sku = dyo.getString("goods" + i);
                    Object materialId = dyo.get("material" + i);
                    // A SKU repeated in the entries is added to skusList again, while each map
                    // keeps only the last row's values for it.
                    skusList.add(sku);
                    nameMap.put(sku, dyo.getString("goodsname" + i));
                    imgMap.put(sku, dyo.getString("goodsimg" + i));
                    qtyMap.put(sku, dyo.getInt("qty" + i));
                    goodPriceMap.put(sku, dyo.getBigDecimal("goodprice" + i));
                    materialMappingMap.put(sku, materialId);
                }
            }
        }

        // Stays null if the failure happens before the save, and that null is what reaches
        // rollBackMalOrder in the catch block.
        OperationResult result = null;
        OperationResult submitOperationResult = null;
        try {
            // 三方获取商品信息并保存数据
            log.info("@@@@@@@@开始获取西域商品@@@@@@@@");
            // The returned map links each platform SKU to the mall goods id. Entry building, the
            // mapping update, and both platform order steps all use it.
            Map<String, String> skuIdMap = MalPlaceOrderUtils.getMalGoods(skusList, nameMap, imgMap, getSource());
            log.info("@@@@@@@@获取西域商品成功@@@@@@@@");

            log.info("@@@@@@@@取西域价格@@@@@@@@");
            // Prices are requested for this source only, and the result is the inner map for that
            // same source key.
            Map<String, PriceInfo> priceMap = MalPlaceOrderUtils.getMalGoodsPrice(getSource(), skusList, null)
                    .get(getSource());
            log.info("@@@@@@@@取西域价格成功@@@@@@@@");

            // 预处理动态对象，采购目录商品
            this.preHandleDynamicObj(sourceDyo, null, skusList);

            log.info("@@@@@@@@处理商城单头信息@@@@@@@@");
            // The supplier index tells the head handler which numbered column supplies the
            // supplier-specific header fields.
            this.handleOrderHeadInfo(sourceDyo, orderDyo, getSource(), xySupplierIndex);
            log.info("@@@@@@@@处理商城单头信息成功@@@@@@@@");

            log.info("@@@@@@@@处理商城分录信息@@@@@@@@");
            this.handleOrderEntryInfo(getSource(), sourceDyo, orderDyo, priceMap, skuIdMap, supplierSize);
            log.info("@@@@@@@@处理商城分录信息成功@@@@@@@@");

            log.info("@@@@@@@@根据商城订单编码规则自动生成单据编码@@@@@@@@");
            // The same option object is reused for save, submit and audit, so the isStrict
            // variable set here applies to all three operations.
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            // Saving generates the bill number. createXyOrder and writeBack2OrderInfo both read
            // that number afterwards, so they must run after this save.
            result = SaveServiceHelper.saveOperate("save", "mal_order", new DynamicObject[] {orderDyo}, option);
            resultMsg.put("saveResult", result);
            // A failed save raises KDBizException with the result message and validation details,
            // which sends control to the catch block and its rollback.
            if (!result.isSuccess()) {
                String msg =
                        ResManager.loadKDString("单据保存失败,原因：", "XyPlaceOrderService_5", "scm-mal-common", new Object[] {});
                throw new KDBizException(
                        new ErrorCode("Save Bill fail",
                                msg + result.getMessage() + " " + ExceptionUtil
                                        .getErrorInfoDetails(result.getAllErrorOrValidateInfo())));
            }

            log.info("@@@@@@@@开始根据参数更新商品物料对应关系表信息@@@@@@@@");
            // Runs only after a successful save, so mapping rows are not written for an order that
            // failed to save.
            this.updateMappingRelation(materialMappingMap, skuIdMap);
            log.info("@@@@@@@@根据参数更新商品物料对应关系表信息完成@@@@@@@@");

            log.info("@@@@@@@@开始生成西域预占库存单@@@@@@@@");
            // 保存西域预占库存单id
            Map<String, Object> xyResultMap = createXyOrder(sourceDyo, orderDyo.getString("billno"), qtyMap,
                    goodPriceMap, xySupplierIndex);
            // The platform order id returned by the submit call. It is the key both
            // saveXyParentOrder and writeBack2OrderInfo use.
            String xyOrderId = (String)xyResultMap.get("orderId");
            log.info("@@@@@@@@生成西域预占库存单完成@@@@@@@@");
            log.info("西域预占库存单ID:" + xyOrderId);

            log.info("@@@@@@@@开始保存西域订单相关信息@@@@@@@@");
            // Must precede writeBack2OrderInfo, which looks up the external order record by the
            // same platform order id this step saves.
            saveXyParentOrder(xySupplierIndex, sourceDyo, skuIdMap, priceMap, qtyMap, xyResultMap);
            log.info("@@@@@@@@保存西域订单相关信息完成@@@@@@@@");

            // The mal_order is reloaded and saved once more here, after the platform order exists,
            // so that it carries the platform's returned prices and the external order link.
            log.info("@@@@@@@@开始更新商城订单信息@@@@@@@@");
            // 所有内容都更新后最后统一更新订单
            this.writeBack2OrderInfo(sourceDyo, xyOrderId, orderDyo.getString("billno"), xyResultMap, skuIdMap,
                    xySupplierIndex);
            log.info("@@@@@@@@更新商城订单信息完成@@@@@@@@");

            // 提交操作
            log.info("@@@西域下单动态对象" + orderDyo);
                // Submits by the primary keys the save reported, not by the in-memory object.
                submitOperationResult =
                    OperationServiceHelper.executeOperate("submit", "mal_order",
                            result.getSuccessPkIds().toArray(new Object[0]), option);
                if (!submitOperationResult.isSuccess()) {
                    log.error("@@@kd.scm.mal.common.placeorder.service.XyPlaceOrderService.placeOrder,提交商城订单异常-->" + ExceptionUtil
                            .getErrorInfoDetails(submitOperationResult.getAllErrorOrValidateInfo()));
                    String msg =
                            ResManager.loadKDString("单据提交失败,原因：", "XyPlaceOrderService_0", "scm-mal-common", new Object[] {});
                    throw new KDBizException(
                            new ErrorCode("Submit Bill fail",
                                    msg + submitOperationResult.getMessage() + " " + ExceptionUtil
                                            .getErrorInfoDetails(submitOperationResult.getAllErrorOrValidateInfo())));
                }
            // The first primary key from the submit result is returned as billid. The cast to
            // Long[] requires those keys to be Long values.
            resultMsg.put("billid", submitOperationResult.getSuccessPkIds().toArray(new Long[0])[0]);
            resultMsg.put("billno", orderDyo.getString("billno"));

            log.info("@@@@@@@@开始根据参数执行商城订单审核@@@@@@@@");
            // Audit happens only when the business flow parameter equals either the purchase-order
            // or the purchase-request value. With any other value the order stays submitted.
            String bizflow = MalOrderUtil.getBizFlowParam();
            // 需要下推申请单和订单（单据审核）
            if (StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURORDER.getVal()) || StringUtils
                    .equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURREQUEST.getVal())) {
                // Audits the same ids that were submitted. A failure raises KDBizException and
                // goes to the rollback path like a failed save.
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "mal_order",
                        submitOperationResult.getSuccessPkIds().toArray(new Object[0]), option);
                if (!auditResult.isSuccess()) {
                    log.error("@@@kd.scm.mal.common.placeorder.service.XyPlaceOrderService.placeOrder,审核商城订单失败,-->"
                            + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                    String msg =
                            ResManager.loadKDString("商城订单审核失败,原因：", "XyPlaceOrderService_2", "scm-mal-common", new Object[] {});
                    throw new KDBizException(
                            new ErrorCode("Audit Bill fail",
                                    msg + auditResult.getMessage() + " " + ExceptionUtil
                                            .getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo())));
                }
            }
            // Cart entries are removed only when the source object's fromcart flag is true, using
            // the SKU list collected at the start.
            log.info("@@@@@@@@根据参数执行商城订单审核成功@@@@@@@@");
            // 购物车下单则删除购物车
            if ((Boolean)sourceDyo.get("fromcart")) {
                log.info("@@@@@@@@开始删除购物车里面的记录@@@@@@@@");
                MalProductUtil.deleteCartProds4Jd(skusList);
                log.info("@@@@@@@@删除购物车里面的记录完成@@@@@@@@");
            }
        } catch (Exception e) {
            // The caller sees the failure only through this errMsg entry, because the exception is
            // not rethrown.
            resultMsg.put("errMsg", e.getMessage());
            log.error("@@@XyPlaceOrderService.placeOrder商城下单异常，异常原因：" + ExceptionUtil.getStackTrace(e));
            // A KDBizException is passed along to the rollback so its error details can be used
            // there; any other exception gets the plain rollback.
            if (e instanceof KDBizException) {
                KDBizException kdBizException = (KDBizException)e;
                this.rollBackMalOrder(result, kdBizException);
            } else {
                this.rollBackMalOrder(result);
            }
        }
        return resultMsg;
    }

    /**
     * 生成预占库存单，调用西域下单接口生成订单
     *
     * @param sourceDyo 商城订单
     * @param orderBillNo 商城订单单号
     * @param qtyMap 商品id与数量对应集合
     * @return key：orderId 西域订单id，key：resultMap 接口返回信息，key：sku 接口返回的商品信息.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> createXyOrder(DynamicObject sourceDyo, String orderBillNo,
        Map<String, Integer> qtyMap, Map<String, BigDecimal> goodPriceMap, int xySupplierIndex) {
        // Returns orderId, resultMap (the whole parsed response) and sku (the response's goods
        // list), which writeBack2OrderInfo and setXyOrderEntryInfo read later.
        Map<String, Object> result = new HashMap<>();
        StringBuilder logString = new StringBuilder();
        logString.append(ResManager.loadKDString("生成西域预占库存单接口参数", "XyPlaceOrderService_4", "scm-mal-common", new Object[] {})).append("\n");
        Map<String, Object> params = new HashMap<>(32);
        logString.append("thirdOrder:").append(orderBillNo);
        params.put("thirdOrder", orderBillNo);
        // trim is called directly on the organisation name, so a missing value fails here before
        // any API call is made.
        params.put("orderCompany", sourceDyo.getString("invoiceorg.ffirmname.zh_CN").trim());
        // One request item per qtyMap entry. Each item carries quantity and price as strings and
        // an empty customerProductNo.
        List<Map<String, Object>> skuList = new ArrayList<>(qtyMap.size());
        for (Map.Entry<String, Integer> skuEntry : qtyMap.entrySet()) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("skuId", skuEntry.getKey());
            map.put("num", skuEntry.getValue().toString());
            // Every SKU in qtyMap must also have a price in goodPriceMap. Both maps are filled
            // from the same rows in placeOrder.
            map.put("price", goodPriceMap.get(skuEntry.getKey()).toString());
            map.put("customerProductNo", "");
            skuList.add(map);
        }
        params.put("sku", skuList);
        logString.append("sku:").append(SerializationUtils.toJsonString(skuList));

        // The receipt string is parsed into name, address, phone, zip and email entries, which
        // fill both the delivery and the invoice fields below.
        Map<String, String> recieptMap = MalProductUtil.getRecieptInfo(sourceDyo.getString("receipt"));

        params.put("name", recieptMap.get("receiptname"));
        String addressId = sourceDyo.getString("addressid");
        // addressid must parse as a long, and the result is the platform's own codes for that
        // address.
        String[] addr = AddressUtil.getNumberArr(Long.valueOf(addressId), this.getSource());
        // At least three codes are needed. Fewer, or a null result, goes to the else branch, which
        // throws before any API call.
        if (null != addr && addr.length >= 3) {
            int size = addr.length;
            params.put("province", addr[MalPlaceOrderConstant.PROVINCE_INDEX]);
            params.put("city", addr[MalPlaceOrderConstant.CITY_INDEX]);
            params.put("county", addr[MalPlaceOrderConstant.COUNTY_INDEX]);
            // With exactly three codes the town is sent as "0". With four or more, the town code
            // is taken from the array.
            if (size > 3) {
                params.put("town", addr[MalPlaceOrderConstant.TOWN_INDEX]);
            } else {
                params.put("town", "0");
            }
            params.put("address", recieptMap.get("receiptAddr"));
            params.put("mobile", recieptMap.get("receiptphone"));
            params.put("zip", recieptMap.get("receiptzip"));
            params.put("email", recieptMap.get("receiptemail"));
            params.put("remark", sourceDyo.getString("remark" + xySupplierIndex));
            params.put("logisticalRemark", "");
            // These values are fixed for every order. Only the invoice type varies, read from the
            // supplier column below.
            params.put("promiseDate", "1");
            params.put("invoiceState", "2");
            // Invoice type and remark come from the numbered supplier column, so xySupplierIndex
            // must be the platform's column.
            params.put("invoiceType", sourceDyo.get("invoicetype" + xySupplierIndex).toString());
            params.put("companyName", sourceDyo.getString("invoiceorg.ffirmname.zh_CN").trim());
            params.put("receiptCompanyTel", sourceDyo.getString("invoiceorg.phone").trim());
            params.put("receiptCompanyAddr", sourceDyo.getString("invoiceorg.faddress").trim());
            params.put("receiptTaxNo", sourceDyo.getString("invoiceorg.ftaxregnum").trim());
            params.put("receiptBankName", sourceDyo.getString("invoiceorg.depositbank").trim());
            params.put("receiptAccount", sourceDyo.getString("invoiceorg.bankaccount").trim());

            params.put("invoiceName", recieptMap.get("receiptname"));
            params.put("invoicePhone", recieptMap.get("receiptphone"));
            params.put("invoiceProvice", addr[MalPlaceOrderConstant.PROVINCE_INDEX]);
            params.put("invoiceCity", addr[MalPlaceOrderConstant.CITY_INDEX]);
            params.put("invoiceCounty", addr[MalPlaceOrderConstant.COUNTY_INDEX]);
            params.put("invoiceAddress", recieptMap.get("receiptAddr"));
            // 采购信息可不填
            params.put("purchaseId", "");
            params.put("purchaseName", "");
            params.put("purchaseAccount", "");
            params.put("purchaseMobile", "");
            // Only the empty purchase fields are appended to the log text, so the address and
            // invoice fields above are sent but never logged.
            logString.append("purchaseId").append(" ").append("\n");
            logString.append("purchaseName").append(" ").append("\n");
            logString.append("purchaseAccount").append(" ").append("\n");
            logString.append("purchaseMobile").append(" ").append("\n");
            log.info(logString.toString());
            // This connector key names the submit-order API. ApiAccessor invokes it, and
            // parseResful converts the response into the map read below.
            String url = "SRM_XY_ORDER_submitOrder";
            Map<String, Object> data =
                    (Map<String, Object>)EcApiUtil.parseResful(ApiAccessor.invoke(url, params));
            log.info("调用生成西域预占库存单接口返回信息：" + data);
            // A response without orderId raises NullPointerException here, which placeOrder
            // catches and turns into a rollback.
            String orderId = data.get("orderId").toString();

            result.put("orderId", orderId);
            result.put("resultMap", data);
            result.put("sku", data.get("sku"));
        } else {
            // The log shows both the mall address id and whatever codes were returned, then the
            // method throws KDException.
            log.error("新版商城获取西域下单地址失败, 商城地址 = " + addressId + "西域地址 = " + Arrays.toString(addr));
            throw new KDException(new ErrorCode("get xy address error",
                ResManager.loadKDString("获取西域下单地址失败。", "XyPlaceOrderService_3", "scm-mal-common", new Object[] {})));
        }
        return result;
    }

    /**
     * Returns the string "false", not a boolean.
     */
    public String needGifts() {
        return "false";
    }

    /**
     * @description 回写商城订单信息
     * @param sourceDyo 源动态对象
     * @param orderId 西域订单id
     * @param billNo 订单编号
     * @param result 西域下单接口提交成功后返回结果集
     * @param skuIdMap key：西域商品id，value：商品id
     * @param xySupplierIndex 商城订单中西域供应商分录序号
     */
    @SuppressWarnings("unchecked")
    private void writeBack2OrderInfo(DynamicObject sourceDyo, String orderId, String billNo,
        Map<String, Object> result, Map<String, String> skuIdMap, int xySupplierIndex) {
        // Inverts skuIdMap to go from mall goods id back to platform SKU. The capacity is size /
        // 0.75, so 3 entries give 4, which keeps the map under its default load factor.
        Map<String, String> idSkuMap = new HashMap<>((int)(skuIdMap.size() / 0.75));
        for (Map.Entry<String, String> entry : skuIdMap.entrySet()) {
            idSkuMap.put(entry.getValue(), entry.getKey());
        }

        // The order is found again by the bill number generated at save time, so this step works
        // on the stored record and not on the object built in placeOrder.
        QFilter filter = new QFilter("billno", "=", billNo);

        String head = DynamicObjectUtil.getSelectfields("mal_order", false);
        String entry = DynamicObjectUtil.getEntrySelectfields("", "mal_order", "entryentity", false);
        String selectFields = head + "," + entry;

        // Loads all header and entryentity fields so the later save writes back a complete record.
        // Only the first loaded object is used.
        DynamicObject[] dyo =
            BusinessDataServiceHelper.load("mal_order", selectFields, new QFilter[] {filter});
        // 设置订单编号
        dyo[0].set("jdorderid", orderId);

        // The parent order primary key and object are looked up by platform order id and source.
        // They become the header's external order link here and each matched entry's order link
        // below.
        String xyParentOrderPkId = MalPlaceOrderUtils.getParentOrderPkId(orderId, this.getSource()).toString();
        DynamicObject xyOrderDyn = MalPlaceOrderUtils.getOrderDyn(xyParentOrderPkId, this.getSource());

        // 外部订单设置
        dyo[0].set("ecorderid_id", xyParentOrderPkId);
        // The external order state is converted to this mall's status number through
        // EmalStatusUtil, using "1" as the extra argument.
        dyo[0].set("ecorderid", xyOrderDyn);
        // 外部订单状态
        dyo[0].set("orderstatus", EmalStatusUtil.getNumber(xyOrderDyn.get("orderstate").toString(), "1", this.getSource()));

        // Entries whose goods are not in the inverted map keep their saved price, tax rate and
        // order link.
        DynamicObjectCollection entryCols = dyo[0].getDynamicObjectCollection("entryentity");
        for (DynamicObject temp : entryCols) {
            String goodsId = temp.getString("goods.id");
            String goodsIdSku = idSkuMap.get(goodsId);
            if (goodsIdSku != null) {
                // The SKU list from the submit response is scanned in full for each matching
                // entry, and the comparison ignores case.
                List<Map<String, Object>> list = (List<Map<String, Object>>)result.get("sku");
                for (Map<String, Object> map : list) {
                    if (goodsIdSku.equalsIgnoreCase(map.get("skuId").toString())) {
                        // 单价与含税单价均取西域返回的单价
                        temp.set("price", new BigDecimal(map.get("price").toString()));
                        // Both the price and the tax-inclusive price take the returned value. For
                        // example, a returned price of 10.00 sets both to 10.00, and taxrate takes
                        // the returned tax value.
                        temp.set("taxprice", new BigDecimal(map.get("price").toString()));
                        temp.set("taxrate", new BigDecimal(map.get("tax").toString()));
                        // 外部订单
                        temp.set("order_id", xyParentOrderPkId);
                        temp.set("order", xyOrderDyn);
                    }
                }
            }
        }
        // Recalculates the entry and header amounts from the new prices before saving. Without
        // this, the stored totals would still reflect the old mall prices.
        Cal4DynamicObj.reCalBill(dyo[0], "entryentity");
        SaveServiceHelper.save(dyo);
    }

    /**
     * 保存西域订单
     *
     * @param xySupplierIndex 商城订单中西域供应商分录序号
     * @param sourceDyo 源动态对象
     * @param skuIdMap key：西域商品id，value：商品id
     * @param priceMap 价格信息
     * @param qtyMap key：西域商品id，value：数量
     * @param result 西域下单接口返回结果集
     * @return 西域订单详情
     */
    public static Map<String, String> saveXyParentOrder(int xySupplierIndex, DynamicObject sourceDyo,
            Map<String, String> skuIdMap, Map<String, PriceInfo> priceMap, Map<String, Integer> qtyMap,
            Map<String, Object> result) {
        // 保存外部订单表与子表信息并返回订单详情
        DynamicObject xyOrder = BusinessDataServiceHelper.newDynamicObject("pbd_order_xy");
        // The detail is fetched from the platform by the order id that createXyOrder returned.
        Map<String, String> orderDetail = getOrderDetail((String)result.get("orderId"));
        // 填充订单基本信息
        setXyOrderHeadInfo(sourceDyo, orderDetail, xySupplierIndex, xyOrder, result);
        // 分录字段
        setXyOrderEntryInfo(xyOrder, skuIdMap, priceMap, qtyMap, result);
        // Saves a new pbd_order_xy record holding the head values and one entry per ordered SKU.
        SaveServiceHelper.save(new DynamicObject[] {xyOrder});
        return orderDetail;
    }

    /**
     * @description 获取西域订单详情，用于单头价格展示；查询失败时返回空集合
     * @param orderId 订单id
     * @return key：orderTaxPrice、orderNakedPrice、orderPrice、freight，value：对应金额
     */
    public static Map<String, String> getOrderDetail(String orderId) {
        // Entries are added one at a time, so if a read fails partway, the amounts already put
        // stay in the map and the rest are missing.
        Map<String, String> result = new HashMap<>(4);
        try {
            // Each of the four amounts is converted with toString, so a missing key throws and
            // ends up in the catch block.
            Map<String, Object> data = EcApiUtil.getXyOrderDetail(orderId);
            result.put("orderTaxPrice", data.get("orderTaxPrice").toString());
            result.put("orderNakedPrice", data.get("orderNakedPrice").toString());
            result.put("orderPrice", data.get("orderPrice").toString());
            result.put("freight", data.get("freight").toString());
        } catch (Exception e) {
            // The error is only logged, so callers receive whatever map was built instead of an
            // exception.
            log.warn(e.getMessage(), e);
        }
        return result;
    }

    /**
     * 设置西域订单头数据
     *
     * @param sourceDyo 源动态对象
     * @param orderDetail 西域订单详情
     * @param xySupplierIndex 商城订单中西域供应商分录序号
     * @param xyOrder 西域订单
     * @param result 西域下单接口返回结果集
     */
    public static void setXyOrderHeadInfo(DynamicObject sourceDyo, Map<String, String> orderDetail, int xySupplierIndex,
            DynamicObject xyOrder, Map<String, Object> result) {
        // When the default currency is blank, the currency id falls back to "1".
        String currency = MalOrderUtil.getDefaultCurrency();
        Date currentDate = new Date();
        String orderId = (String)result.get("orderId");
            // The same platform id is written to both porderid and orderid, and submit, order and
            // general states start at fixed initial values.
            xyOrder.set("porderid", orderId);
            xyOrder.set("orderid", orderId);
            xyOrder.set("submitstate", "0");
            xyOrder.set("orderstate", "1");
            xyOrder.set("state", "0");
            // The naked, tax and total amounts are parsed straight from the detail map, so they
            // need those entries present.
            xyOrder.set("ordernakedamount", new BigDecimal(orderDetail.get("orderNakedPrice")));
            xyOrder.set("ordertaxamount", new BigDecimal(orderDetail.get("orderTaxPrice")));
            // Freight is the only amount with a fallback: a missing entry becomes zero.
            xyOrder.set("freight",
                null == orderDetail.get("freight") ? BigDecimal.ZERO : new BigDecimal(orderDetail.get("freight")));
            xyOrder.set("orderamount", new BigDecimal(orderDetail.get("orderPrice")));
        if (StringUtils.isNotBlank(currency)) {
            xyOrder.set("currency_id", currency);
        } else {
            xyOrder.set("currency_id", "1");
        }
        // The invoice state always starts at the pre-request value, and the invoice type comes
        // from the source object's numbered supplier column.
        xyOrder.set("invoicestate", PurEcInvoiceEnum.PREREQUEST.getVal());
        xyOrder.set("invoicetype", sourceDyo.get("invoicetype" + xySupplierIndex).toString());
        xyOrder.set("createtime", currentDate);
    }

    /**
     * 设置西域订单明细数据
     *
     * @param xyOrder 西域订单
     * @param skuIdMap key：西域商品id，value：商品id
     * @param priceMap 价格信息
     * @param qtyMap key：西域商品id，value：数量
     * @param result 西域下单接口返回结果集
     */
    private static void setXyOrderEntryInfo(DynamicObject xyOrder, Map<String, String> skuIdMap,
        Map<String, PriceInfo> priceMap, Map<String, Integer> qtyMap, Map<String, Object> result) {
        // Rows are appended to the new order's entry collection, one per SKU in qtyMap, in
        // qtyMap's iteration order.
        DynamicObjectCollection entryDyoCol = xyOrder.getDynamicObjectCollection("entryentity");
        // The goods list from the submit response supplies each row's price and tax figures.
        List<Map<String, Object>> skuList = (List<Map<String, Object>>)result.get("sku");

        // Each row gets the mall goods id mapped from the SKU and the ordered quantity, even if no
        // response item matches.
        for (Map.Entry<String, Integer> skuMap : qtyMap.entrySet()) {
            DynamicObject entryDyo = entryDyoCol.addNew();
            entryDyo.set("goods", skuIdMap.get(skuMap.getKey()));
            entryDyo.set("qty", skuMap.getValue());
            for (Map<String, Object> map : skuList) {
                // Response items without a skuId are skipped, and matching ignores case. If two
                // items matched, the later one's values would be kept.
                if (null != map.get("skuId") && map.get("skuId").toString().equalsIgnoreCase(skuMap.getKey())) {
                    // Each missing amount field in the response is stored as zero instead of
                    // failing the whole save.
                    entryDyo.set("price", new BigDecimal(null == map.get("price") ? "0" : map.get("price").toString()));
                    entryDyo.set("nakedamount", new BigDecimal(null == map.get("nakedPrice") ? "0" : map.get("nakedPrice").toString()));
                    entryDyo.set("taxamount", new BigDecimal(null == map.get("taxPrice") ? "0" : map.get("taxPrice").toString()));
                    entryDyo.set("taxrate", new BigDecimal(null == map.get("tax") ? "0" : map.get("tax").toString()));
                }
            }
        }
    }

}
