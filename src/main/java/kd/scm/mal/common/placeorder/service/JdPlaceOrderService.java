/*
 * Places a JD mall order from a source document whose fields carry a supplier-index suffix. It
 * collects the goods of every supplier whose source is JD, saves them as mall goods, fetches their
 * prices and builds and saves a mal_order. It then submits a stock-reserving order to the JD API,
 * stores the reply as a pbd_jdorder, and writes the JD order id and returned prices back onto the
 * mall order. Last, it submits the mall order and audits it when the business-flow parameter asks
 * for that. The steps run in a fixed order: the mall bill number must exist before it is sent to
 * JD as thirdOrder, and the pbd_jdorder is stored before the write-back looks up the parent JD
 * order by the JD order id. Any exception is caught, its message is put into the returned map, and
 * the order is rolled back using the save result.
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
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.scm.common.ecapi.jd.JDAccessTokenUtil;
import kd.scm.common.ecapi.util.AddressUtil;
import kd.scm.common.ecapi.util.EmalStatusUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.JDOrderStatusEnum;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;
import kd.scm.common.helper.apiconnector.api.parser.JdApiParser;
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
 * JD implementation of PlaceOrderService; getSource returns the JD platform value, which selects
 * the matching supplier slot in the source document and is passed to every utility call.
 */
@Deprecated
public class JdPlaceOrderService extends PlaceOrderService {

    private static Log log = LogFactory.getLog(JdPlaceOrderService.class);

    @Override
    public String getSource() {

        return EcPlatformEnum.ECPLATFORM_JD.getVal();
    }

    /**
     * 检查状态
     *
     * @param productIdList
     * @return status-是否通过，goodsList-下架商品集合；全部通过时返回null
     */
    @Override
    public Map<String, Object> checkStatus(List<String> productIdList) {
        List<String> offList = MalPlaceOrderUtils.checkSkuStates(getSource(), productIdList);
        // A null list and an empty list both count as a pass, so callers get null when no SKU is
        // off shelf.
        if (null != offList && offList.size() > 0) {
            Map<String, Object> result = new HashMap<String, Object>(2);
            result.put("status", false);
            result.put("goodsList", offList);
            return result;
        }
        return null;
    }

    /**
     * 下单
     *
     * @param supplierSize 下单供应商个数
     * @param sourceDyo 来源商品单动态对象
     */
    @Override
    public Map<String, Object> placeOrder(int supplierSize, DynamicObject sourceDyo) {
        Map<String, Object> resultMsg = new HashMap<String, Object>(4);
        resultMsg.put("source", getSource());
        // Maps each SKU to its material id in insertion order; updateMappingRelation consumes it
        // once the mall order has saved.
        Map<String, Object> materialMappingMap = new LinkedHashMap<>();
        DynamicObject orderDyo = BusinessDataServiceHelper.newDynamicObject("mal_order");
        List<String> skusList = new ArrayList<String>();
        Map<String, String> nameMap = new HashMap<>();
        Map<String, String> imgMap = new HashMap<>();
        // All three maps are keyed by SKU, so a SKU that appears twice keeps only its last name,
        // image and quantity, while skusList keeps both occurrences.
        Map<String, Integer> qtyMap = new HashMap<>();
        // Stays 0 when no supplier slot is JD. When several slots are JD, goods from all of them
        // are collected, but head, remark, invoice and pay fields come from the last matching
        // slot.
        int jdSupplierIndex = 0;
        // 获取需要下单的京东商品集合以及物料集合
        for (int supplierIndex = 1; supplierIndex <= supplierSize; supplierIndex++) {
            // Supplier slots are numbered from 1, so with supplierSize 3 and source2 equal to JD,
            // the loop reads entryentity2, goods2, material2, qty2 and so on.
            if (sourceDyo.get("source" + supplierIndex).toString().equalsIgnoreCase(getSource())) {
                jdSupplierIndex = supplierIndex;
                DynamicObjectCollection entryDyoCol =
                    (DynamicObjectCollection)sourceDyo.get("entryentity" + supplierIndex);
                for (DynamicObject dyo : entryDyoCol) {
                    // 获取京东商品的skuid
                    String sku = dyo.getString("goods" + supplierIndex);
                    Object materialId = dyo.get("material" + supplierIndex);
                    skusList.add(sku);
                    nameMap.put(sku, dyo.getString("goodsname" + supplierIndex));
                    imgMap.put(sku, dyo.getString("goodsimg" + supplierIndex));
                    qtyMap.put(sku, dyo.getInt("qty" + supplierIndex));
                    // 获取根据sku获取物料id，用于更新商品物料和商品对应关系
                    materialMappingMap.put(sku, materialId);
                }
            }
        }
        // 保存结果，异常时用于回滚
        OperationResult saveResult = null;
        // 提交结果
        OperationResult submitResult = null;
        try {
            // 保存商城商品
            log.info("@@@@@@@@开始保存京东商品@@@@@@@@");
            // The returned map goes from SKU to mall goods id; later steps use it to fill the
            // goods fields and, reversed, to match order entries back to SKUs.
            Map<String, String> skuIdMap = MalPlaceOrderUtils.getMalGoods(skusList, nameMap, imgMap, getSource());
            log.info("@@@@@@@@保存京东商品成功@@@@@@@@");
            // 从调用价格接口
            log.info("@@@@@@@@取京东价格@@@@@@@@");
            // The price utility returns prices grouped by platform; only the JD group is kept,
            // keyed by SKU.
            Map<String, PriceInfo> priceMap = MalPlaceOrderUtils
                .getMalGoodsPrice(getSource(), skusList, null).get(getSource());
            log.info("@@@@@@@@取京东价格成功@@@@@@@@");
            preHandleDynamicObj(sourceDyo, null, skusList);
            log.info("@@@@@@@@处理商城单头信息@@@@@@@@");
            handleOrderHeadInfo(sourceDyo, orderDyo, getSource(), jdSupplierIndex);
            log.info("@@@@@@@@处理商城单头信息成功@@@@@@@@");
            log.info("@@@@@@@@处理商城分录信息@@@@@@@@");
            handleOrderEntryInfo(getSource(), sourceDyo, orderDyo, priceMap, skuIdMap, supplierSize);
            log.info("@@@@@@@@处理商城分录信息成功@@@@@@@@");
            log.info("@@@@@@@@处理相关价格金额字段的计算@@@@@@@@");
            // Recomputes the entry price and amount fields before the first save, so the stored
            // order holds derived totals.
            Cal4DynamicObj.calByTaxAmount(orderDyo, "entryentity");
            log.info("@@@@@@@@处理相关价格金额字段的计算成功@@@@@@@@");
            // 根据商城单据编码规则自动生成单据编码
            log.info("@@@@@@@@根据商城订单编码规则自动生成单据编码@@@@@@@@");
            OperateOption option = OperateOption.create();
            // The same option, with isStrict set to false, is passed to save, submit and audit.
            option.setVariableValue("isStrict", "false");
            saveResult =
                SaveServiceHelper.saveOperate("save", "mal_order", new DynamicObject[] {orderDyo}, option);
            resultMsg.put("saveResult", saveResult);
            // Throwing here sends control to the catch block, which rolls back using saveResult.
            if (!saveResult.isSuccess()) {
                String msg = ResManager.loadKDString("单据保存失败,原因：", "JdPlaceOrderService_4", "scm-mal-common");
                throw new KDBizException(new ErrorCode("Save Bill fail",
                    msg + saveResult.getMessage() + " " + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo())));
            }
            // 根据参数更新商品物料对应关系表信息
            log.info("@@@@@@@@开始根据参数更新商品物料对应关系表信息@@@@@@@@");
            updateMappingRelation(materialMappingMap, skuIdMap);
            log.info("@@@@@@@@根据参数更新商品物料对应关系表信息完成@@@@@@@@");
            // 传输京东预占库存单
            log.info("@@@@@@@@开始生成京东预占库存单@@@@@@@@");
            // The saved mall bill number becomes the JD thirdOrder value, linking the two orders.
            Map<String, Object> jdResultMap =
                createJDOrder(sourceDyo, orderDyo.getString("billno"), qtyMap, jdSupplierIndex);
            String jdOrderId = (String)jdResultMap.get("jdOrderId");
            log.info("@@@@@@@@生成京东预占库存单完成@@@@@@@@");
            log.info("京东预占库存单ID:" + jdOrderId);
            log.info("@@@@@@@@开始保存京东单相关信息@@@@@@@@");
            // 保存京东单
            saveJdParentOrder(skuIdMap, priceMap, qtyMap, jdResultMap);
            log.info("@@@@@@@@保存京东单相关信息完成@@@@@@@@");
            // 京东预占库存单号更新到商城订单
            log.info("@@@@@@@@开始更新商城订单信息@@@@@@@@");
            writeBack2OrderInfo(sourceDyo, jdOrderId, orderDyo.getString("billno"), jdResultMap, skuIdMap, jdSupplierIndex);
            log.info("@@@@@@@@更新商城订单信息完成@@@@@@@@");
            log.info("@@@京东下单动态对象" + orderDyo);
            // 执行单据提交操作
            submitResult =
                OperationServiceHelper.executeOperate("submit", "mal_order",
                    saveResult.getSuccessPkIds().toArray(new Object[0]), option);
            if (!submitResult.isSuccess()) {
                log.error("@@@kd.scm.mal.formplugin.util.MalMakeOrderHelper.makeOrder4Jd,提交商城订单异常-->"
                    + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                String msg = ResManager.loadKDString("单据提交失败,原因：", "JdPlaceOrderService_0", "scm-mal-common");
                throw new KDBizException(new ErrorCode("Submit Bill fail",
                    msg + submitResult.getMessage() + " " + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo())));
            }
            // Only one order is saved, so the first successful key is taken as the bill id.
            resultMsg.put("billid", submitResult.getSuccessPkIds().toArray(new Long[0])[0]);
            resultMsg.put("billno", orderDyo.getString("billno"));
            log.info("@@@@@@@@开始根据参数执行商城订单审核@@@@@@@@");
            // Auditing happens only for the two ERP business-flow values; for any other value the
            // order stays submitted.
            String bizflow = MalOrderUtil.getBizFlowParam();
            if (StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURORDER.getVal())
                || StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURREQUEST.getVal())) {
                OperationResult auditResult =
                    OperationServiceHelper.executeOperate("audit", "mal_order",
                        submitResult.getSuccessPkIds().toArray(new Object[0]), option);
                if (!auditResult.isSuccess()) {
                    log.error(
                        "@@@kd.scm.mal.formplugin.util.MalMakeOrderHelper.makeOrder4Jd,审核商城订单失败,-->"
                            + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                    String msg = ResManager.loadKDString("商城订单审核失败,原因：", "JdPlaceOrderService_2", "scm-mal-common");
                    throw new KDBizException(new ErrorCode("Audit Bill fail",
                        msg + auditResult.getMessage() + " "
                            + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo())));
                }
            }
            log.info("@@@@@@@@根据参数执行商城订单审核成功@@@@@@@@");
            // Cart rows are deleted only after save, JD submission, write-back, submit and any
            // audit have all succeeded.
            if ((boolean)sourceDyo.get("fromcart")) {
                log.info("@@@@@@@@开始删除购物车里面的记录@@@@@@@@");
                // 清除购物车下单成功的记录--保存成功后删除
                MalProductUtil.deleteCartProds4Jd(skusList);
                log.info("@@@@@@@@删除购物车里面的记录完成@@@@@@@@");
            }
        } catch (Exception e) {
            resultMsg.put("errMsg", e.getMessage());
            log.error("@@@JdPlaceOrderService.placeOrder商城下单异常，异常原因：" + ExceptionUtil.getStackTrace(e));
            if (e instanceof KDBizException) {
                KDBizException kdBizException = (KDBizException)e;
                rollBackMalOrder(saveResult, kdBizException);
            } else {
                rollBackMalOrder(saveResult);
            }
        }
        return resultMsg;
    }

    /**
     * 生成第三方订单，其他平台可重写此实现
     *
     * @param sourceDyo
     * @param orderBillNo 商城订单编码
     * @param qtyMap 京东skuid和对应数量
     * @param jdSupplierIndex 京东商品所在的商品索引
     */
    protected Map<String, Object> createJDOrder(DynamicObject sourceDyo, String orderBillNo,
        Map<String, Integer> qtyMap, int jdSupplierIndex) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> params = new HashMap<>(32);
        // The access token is added only when getSource is the JD value, and only when a non-blank
        // token comes back for the invoice organisation.
        if (StringUtils.equals(EcPlatformEnum.ECPLATFORM_JD.getVal(), getSource())) {
            String token = JDAccessTokenUtil.getValidToken(sourceDyo.getString("invoiceorg.id"));
            if (StringUtils.isNotBlank(token)) {
                params.put("token", token);
            }
        }
        params.put("thirdOrder", orderBillNo);
        // Builds the JSON sku array by hand. For qtyMap {"100":2} the result is
        // [{"skuId":100,"num":2,"bNeedGift":false,"yanbao":[]}], with skuId left unquoted as a
        // number.
        StringBuilder skuStr = new StringBuilder();
        skuStr.append('[');
        // 拼接商品信息
        for (Entry<String, Integer> skuEntry : qtyMap.entrySet()) {
            skuStr.append('{');
            skuStr.append("\"skuId\":").append(skuEntry.getKey()).append(",\"num\":").append(skuEntry.getValue());
            skuStr.append(",\"bNeedGift\":").append(needGifts());
            skuStr.append(",\"yanbao\":").append("[]");
            skuStr.append("},");
        }
        // Drops the trailing comma. With an empty qtyMap, lastIndexOf returns -1 and substring
        // throws, which placeOrder's catch turns into a rollback.
        String tempSku = skuStr.substring(0, skuStr.lastIndexOf(","));
        tempSku = tempSku + "]";
        params.put("sku", tempSku);
        // 拼接收票人信息
        Map<String, String> recieptMap = MalProductUtil.getRecieptInfo(sourceDyo.getString("receipt"));
        params.put("receiverName", recieptMap.get("receiptname"));
        // 拼接地址信息
        String addressId = sourceDyo.getString("addressid");
        // 根据用户填写的地址获取对应的下单地址
        String[] addr = AddressUtil.getNumberArr(Long.valueOf(addressId), getSource());
        // Province, city and county codes are required. townId falls back to "0" when only those
        // three are returned.
        if (null != addr && addr.length >= 3) {
            int size = addr.length;
            params.put("provinceId", addr[MalPlaceOrderConstant.PROVINCE_INDEX]);
            params.put("cityId", addr[MalPlaceOrderConstant.CITY_INDEX]);
            params.put("countyId", addr[MalPlaceOrderConstant.COUNTY_INDEX]);
            if (size > 3) {
                params.put("townId", addr[MalPlaceOrderConstant.TOWN_INDEX]);
            } else {
                params.put("townId", "0");
            }
            params.put("address", recieptMap.get("receiptAddr"));
            params.put("mobile", recieptMap.get("receiptphone"));
            params.put("email", recieptMap.get("receiptemail"));
            params.put("zip", recieptMap.get("receiptzip"));
            // 拼接订单备注、发票信息
            params.put("remark", sourceDyo.getString("remark" + jdSupplierIndex));
            params.put("invoiceState", "2");
            params.put("invoiceType", sourceDyo.get("invoicetype" + jdSupplierIndex).toString());
            // Invoice title and registration fields come from the invoice organisation and are
            // trimmed before sending.
            params.put("invoiceTitle", sourceDyo.getString("invoiceorg.ffirmname.zh_CN").trim());
            params.put("invoiceContent", "1");
            // 拼接付款方式
            params.put("paymentType", sourceDyo.get("paytype" + jdSupplierIndex).toString());
            // 纳税申报相关信息，取自开票组织
            params.put("regCode", sourceDyo.getString("invoiceorg.ftaxregnum").trim());
            params.put("regCompanyName", sourceDyo.getString("invoiceorg.ffirmname.zh_CN").trim());
            params.put("regPhone", sourceDyo.getString("invoiceorg.phone").trim());
            params.put("regAddr", sourceDyo.getString("invoiceorg.faddress").trim());
            params.put("regBank", sourceDyo.getString("invoiceorg.depositbank").trim());
            params.put("regBankAccount", sourceDyo.getString("invoiceorg.bankaccount").trim());
            // 发票送货相关信息
            params.put("invoiceName", recieptMap.get("receiptname"));
            params.put("invoicePhone", recieptMap.get("receiptphone"));
            // 省市县地址
            params.put("invoiceProvice", addr[MalPlaceOrderConstant.PROVINCE_INDEX]);
            params.put("invoiceCity", addr[MalPlaceOrderConstant.CITY_INDEX]);
            params.put("invoiceCounty", addr[MalPlaceOrderConstant.COUNTY_INDEX]);
            params.put("invoiceAddress", recieptMap.get("receiptAddr"));
            // Balance use is requested only when the pay type in the JD slot is "4";
            // writeBack2OrderInfo uses the same value to choose CONFIRM status.
            params.put("isUseBalance",
                sourceDyo.get("paytype" + jdSupplierIndex).toString().equalsIgnoreCase("4") ? "1" : "0");
            // 日志中不输出访问令牌
            Map<String, Object> logParams = new HashMap<>(params);
            logParams.remove("token");
            log.info("生成京东预占库存单接口参数" + logParams);
            // 返回结果
            Map<String, Object> data =
                (Map<String, Object>)EcApiUtil.parseResful(ApiAccessor.invoke(
                    JdApiParser.getJdApiNumber(getSource(), "SRM_JD_ORDER_submitOrder"), params));
            log.info("调用生成京东预占库存单接口返回信息：" + data);
            // The returned map carries jdOrderId, the full reply under resultMap and the reply's
            // sku list. saveJdParentOrder and writeBack2OrderInfo read these keys.
            String jdOrderId = data.get("jdOrderId").toString();
            result.put("jdOrderId", jdOrderId);
            result.put("resultMap", data);
            result.put("sku", data.get("sku"));
        } else {
            // An unresolved address raises a KDException rather than a KDBizException, so
            // placeOrder uses the single-argument rollback.
            log.error("新版商城获取京东下单地址失败, 商城地址 = " + addressId + "京东地址 = " + Arrays.toString(addr));
            throw new KDException(
                new ErrorCode("get JD address error",
                    ResManager.loadKDString("获取京东下单地址失败。", "JdPlaceOrderService_3", "scm-mal-common")));
        }
        return result;
    }

    /**
     * 返回是否需要京东赠品
     */
    public String needGifts() {
        // Public so subclasses can override it; the text is inserted unquoted into the sku JSON,
        // so it must be a JSON boolean literal.
        return "false";
    }

    /**
     * 回写用户下单信息
     */
    private void writeBack2OrderInfo(DynamicObject sourceDyo, String jdOrderId, String billNo,
        Map<String, Object> result, Map<String, String> skuIdMap, int jdSupplierIndex) {
        // Reverses SKU to goods id into goods id to SKU, sized by size/0.75 so the map does not
        // resize. If two SKUs share a goods id, the later SKU wins.
        Map<String, String> idSkuMap = new HashMap<>((int)(skuIdMap.size() / 0.75));
        for (Entry<String, String> entry : skuIdMap.entrySet()) {
            idSkuMap.put(entry.getValue(), entry.getKey());
        }
        QFilter filter = new QFilter("billno", "=", billNo);
        String head = DynamicObjectUtil.getSelectfields("mal_order", false);
        String entry = DynamicObjectUtil.getEntrySelectfields("", "mal_order", "entryentity", false);
        String selectFields = head + "," + entry;
        // Reloads the saved order by bill number with head and entry fields and uses the first
        // match, since exactly one order was saved under that number.
        DynamicObject[] dyo =
            BusinessDataServiceHelper.load("mal_order", selectFields, new QFilter[] {filter});
        dyo[0].set("jdorderid", jdOrderId);
        // Resolves the parent JD order by JD order id; the order status is then derived from that
        // record's jdorderstate.
        String jdParentOrderPkId = MalPlaceOrderUtils.getParentOrderPkId(jdOrderId, getSource()).toString();
        DynamicObject jdOrderDyn = MalPlaceOrderUtils.getOrderDyn(jdParentOrderPkId, getSource());
        dyo[0].set("ecorderid_id", jdParentOrderPkId);
        dyo[0].set("ecorderid", jdOrderDyn);
        dyo[0].set("orderstatus",
            EmalStatusUtil.getNumber(jdOrderDyn.get("jdorderstate").toString(), "1", getSource()));
        if (sourceDyo.getInt("paytype" + jdSupplierIndex) == 4) {
            dyo[0].set("jdorderstatus", JDOrderStatusEnum.CONFIRM.getName());
        } else {
            dyo[0].set("jdorderstatus", JDOrderStatusEnum.CREATE.getName());
        }
        // 用京东接口返回的价格和税率更新商城订单分录的单价
        // 返回的sku信息中含skuId、price、tax
        for (DynamicObject temp : (DynamicObjectCollection)dyo[0].get("entryentity")) {
            String goodsId = temp.getString("goods.id");
            String goodsIdSku = idSkuMap.get(goodsId);
            if (goodsIdSku != null) {
                List<Map<String, Object>> list = (List<Map<String, Object>>)result.get("sku");
                for (Map<String, Object> map : list) {
                    if (goodsIdSku.equalsIgnoreCase(map.get("skuId").toString())) {
                        temp.set("price", new BigDecimal(map.get("price").toString()));
                        temp.set("taxprice", new BigDecimal(map.get("price").toString()));
                        temp.set("taxrate", new BigDecimal(map.get("tax").toString()));
                    }
                }
            }
        }
        // Recalculates totals from the updated unit prices and tax rates before saving, so amounts
        // agree with JD's prices.
        Cal4DynamicObj.reCalBill(dyo[0], "entryentity");
        SaveServiceHelper.save(dyo);
    }

    /**
     * 保存pbd_jdorder单据
     */
    public static void saveJdParentOrder(Map<String, String> skuIdMap, Map<String, PriceInfo> priceMap,
        Map<String, Integer> qtyMap, Map<String, Object> result) {
        // Public and static, so it relies only on its arguments. The head comes from the JD reply
        // and the entries from the local maps.
        DynamicObject jdOrder = BusinessDataServiceHelper.newDynamicObject("pbd_jdorder");
        setJdOrderHeadInfo(jdOrder, result);
        setJdOrderEntryInfo(jdOrder, skuIdMap, priceMap, qtyMap);
        SaveServiceHelper.save(new DynamicObject[] {jdOrder});
    }

    /**
     * 设置京东单头部信息
     *
     * @param jdOrder 京东单
     */
    public static void setJdOrderHeadInfo(DynamicObject jdOrder, Map<String, Object> result) {
        String currency = MalOrderUtil.getDefaultCurrency();
        Date currentDate = new Date();
        Long personId = RequestContext.get().getCurrUserId();
        String jdOrderId = (String)result.get("jdOrderId");
        // The JD order id serves as both number and jdorderid; the state fields start from fixed
        // initial codes.
        jdOrder.set("number", jdOrderId);
        jdOrder.set("jdorderid", jdOrderId);
        jdOrder.set("jdorderstate", "1");
        jdOrder.set("jdstate", "0");
        jdOrder.set("jdchildorderstatus", "1");
        jdOrder.set("invoicestate", PurEcInvoiceEnum.PREREQUEST.getVal());
        Map<String, Object> resultMap = (Map<String, Object>)result.get("resultMap");
        // Amounts come straight from the JD reply: orderNakedPrice becomes amount, orderTaxPrice
        // becomes tax, and orderPrice becomes taxamount, plus freight. A missing key fails on
        // toString.
        jdOrder.set("amount", new BigDecimal(resultMap.get("orderNakedPrice").toString()));
        jdOrder.set("tax", new BigDecimal(resultMap.get("orderTaxPrice").toString()));
        jdOrder.set("freight", new BigDecimal(resultMap.get("freight").toString()));
        jdOrder.set("taxamount", new BigDecimal(resultMap.get("orderPrice").toString()));
        // Falls back to the currency id "1" when no default currency is configured.
        if (StringUtils.isNotBlank(currency)) {
            jdOrder.set("currency", currency);
        } else {
            jdOrder.set("currency", "1");
        }
        // The record is created already audited, with the current user as creator, modifier and
        // auditor and one shared timestamp.
        jdOrder.set("status", BillStatusEnum.AUDIT.getVal());
        jdOrder.set("enable", "1");
        jdOrder.set("creator", personId);
        jdOrder.set("createtime", currentDate);
        jdOrder.set("modifier", personId);
        jdOrder.set("modifytime", currentDate);
        jdOrder.set("auditor", personId);
        jdOrder.set("auditdate", currentDate);
    }

    /**
     * 设置京东单分录信息
     *
     * @param jdOrder 京东单
     */
    private static void setJdOrderEntryInfo(DynamicObject jdOrder, Map<String, String> skuIdMap,
        Map<String, PriceInfo> priceMap, Map<String, Integer> qtyMap) {
        // 设置商品信息
        DynamicObjectCollection entryDyoCol = (DynamicObjectCollection)jdOrder.get("entryentity");
        // Adds one entry per SKU in qtyMap. Each SKU is expected to have a PriceInfo in priceMap,
        // whose tax price and platform price fill taxprice and jdprice.
        for (Entry<String, Integer> skuMap : qtyMap.entrySet()) {
            DynamicObject entryDyo = entryDyoCol.addNew();
            // 与京东对应的商品
            entryDyo.set("goods", skuIdMap.get(skuMap.getKey()));
            entryDyo.set("qty", skuMap.getValue());
            entryDyo.set("taxprice", priceMap.get(skuMap.getKey()).getTaxPrice());
            entryDyo.set("jdprice", priceMap.get(skuMap.getKey()).getEcPrice());
        }
    }

}
