/*
 * Places a self-operated mall order and runs the pre-order checks for it. The three check methods
 * return null when the check passes and a small map flagging failure otherwise. placeOrder reads
 * numbered supplier blocks from the source object and keeps the goods of self-platform blocks. It
 * loads their tax rates, fills a new mal_order through inherited helpers, then saves and submits
 * it, and audits it when the business-flow parameter asks for that. Mapping updates and cart
 * cleanup follow, and any failure is caught, reported as errMsg in the returned map and rolled
 * back.
 */
package kd.scm.mal.common.placeorder.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.FeatureCheckUtil;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.mal.common.enums.MalBizflowParamEnum;
import kd.scm.mal.common.util.MalFeeNewHandleHelper;
import kd.scm.mal.common.util.MalProductUtil;

/**
 * 自营下单类实现
 */
@Deprecated
public class SelfPlaceOrderService extends PlaceOrderService {
    private static Log log = LogFactory.getLog(SelfPlaceOrderService.class);

    /**
     * Reports no license only when the feature map holds both hasLicense and licenseMsg and
     * hasLicense is false. If the map is null or either key is missing, it returns null and the
     * caller treats the license as valid.
     */
    @Override
    public Map<String, Object> checkLicense() {
        Map<String, Object> featureMap = FeatureCheckUtil.checkMalFeature();
        // 检查返回不为空，且没有权限的情况下，返回false-无权限
        if (null != featureMap && null != featureMap.get("hasLicense")
                && null != featureMap.get("licenseMsg") && !(Boolean) featureMap.get("hasLicense")) {
            Map<String, Object> result = new HashMap<>(2);
            result.put("legal", Boolean.FALSE);
            result.put("licenseMsg", featureMap.get("licenseMsg"));
            return result;
        }

        return null;
    }

    /**
     * Groups the goods of one supplier block and asks which of them cannot be sold at the address.
     * A non-empty list means some goods fail, and it comes back with saleable=false.
     */
    @Override
    public Map<String, Object> checkSaleable(String addressId, DynamicObjectCollection dyoCol, int supplierIndex,
                                             String supplierId) {
        Map<String, List<String>> supGoodsMap = MalFeeNewHandleHelper.getSupGoodsGroupMap(dyoCol, supplierIndex, supplierId);
        List<String> goodsList = new ArrayList<>(MalFeeHandleHelper.checkGoodsSellArea(addressId, supGoodsMap));
        if (null != goodsList && goodsList.size() > 0) {
            Map<String, Object> result = new HashMap<>(2);
            result.put("saleable", Boolean.FALSE);
            result.put("goodsList", goodsList);
            return result;
        }

        return null;
    }

    /**
     * Returns status=false with the numbers of products that are missing or not in a normal state.
     * It returns null when every product passes.
     */
    @Override
    public Map<String, Object> checkStatus(List<String> productIdList) {
        // 根据产品列表验证对应的商品是否存在并且状态是否正常
        List<String> prodNumberList = MalProductUtil.checkProdMalStates(productIdList);
        if (null != prodNumberList && prodNumberList.size() > 0) {
            Map<String, Object> result = new HashMap<>(2);
            result.put("status", Boolean.FALSE);
            result.put("goodsList", prodNumberList);
            return result;
        }

        return null;
    }

    /**
     * 商城下单
     *
     * @param supplierSize 供应商数量
     * @param sourceDyo    来源单据动态对象
     * @return 操作结果信息
     */
    @Deprecated
    @Override
    public Map<String, Object> placeOrder(int supplierSize, DynamicObject sourceDyo) {
        // The source key is always set. Later steps add saveResult once a save is attempted,
        // billid and billno on success, and errMsg on failure.
        Map<String, Object> resultMsg = new HashMap<>(4);
        resultMsg.put("source", this.getSource());
        // Maps goods id strings to material ids in first-insertion order. If the same goods id
        // appears twice, the later material overwrites the earlier one but keeps the first
        // position.
        Map<String, Object> materialMappingMap = new LinkedHashMap<>();
        //定义税率map
        Map<Long, BigDecimal> taxRateMap = new HashMap<>();
        //生成一个mal_order对象
        DynamicObject orderDyo = BusinessDataServiceHelper.newDynamicObject("mal_order");
        List<Long> goodsList = new ArrayList<>();
        // 根据商品信息找出原物料id与商城商品对应关系
        for (int supplierIndex = 1; supplierIndex <= supplierSize; supplierIndex++) {
            // Blocks from other platforms are skipped. An exception here or in the query below
            // happens before the try block, so it reaches the caller with no rollback.
            if (sourceDyo.get("source" + supplierIndex).toString().equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
                DynamicObjectCollection entryDyoCol =
                        (DynamicObjectCollection) sourceDyo.get("entryentity" + supplierIndex);

                for (DynamicObject dyo : entryDyoCol) {
                    Long goodsId = dyo.getLong("goods" + supplierIndex);
                    Object materialId = dyo.get("material" + supplierIndex);
                    // goodsList can hold the same id more than once when goods repeat across
                    // blocks. The same list later drives cart deletion.
                    goodsList.add(goodsId);
                    materialMappingMap.put(String.valueOf(goodsId), materialId);
                }
            }
        }
        String selectFields = this.getSelectedFields();
        //传入id集合查询商品表对应的税率信息
        QFilter filter = new QFilter("id", "in", goodsList);
        DynamicObjectCollection dynamicObjectCol = QueryServiceHelper.query("pbd_goods", selectFields, new QFilter[]{filter});
        if (null != dynamicObjectCol && dynamicObjectCol.size() > 0) {
            for (int i = 0; i < dynamicObjectCol.size(); i++) {
                Long pkId = dynamicObjectCol.get(i).getLong("id");
                BigDecimal taxRate = dynamicObjectCol.get(i).getBigDecimal("taxrate");
                // Goods ids absent from pbd_goods get no entry in taxRateMap.
                taxRateMap.put(pkId, taxRate);
            }
        }
        StringBuilder logStr = new StringBuilder();
        OperationResult saveResult = null;
        OperationResult submitResult = null;
        try {
            // 预处理动态对象相关属性
            this.preHandleDynamicObj(sourceDyo, goodsList, null);
            //处理订单头信息
            log.info("@@@@@@@@开始处理商城单头信息@@@@@@@@");
            this.handleOrderHeadInfo(sourceDyo, orderDyo, this.getSource(), 0);
            log.info("@@@@@@@@处理商城单头信息完成@@@@@@@@");
            //处理订单分录信息
            log.info("@@@@@@@@开始处理商城分录信息@@@@@@@@");
            this.handleOrderEntryInfo(sourceDyo, orderDyo, taxRateMap, supplierSize);
            log.info("@@@@@@@@处理商城分录信息完成@@@@@@@@");
            // Runs the amount calculation on the entryentity rows. It must come after
            // handleOrderEntryInfo, which fills those rows.
            Cal4DynamicObj.calByTaxAmount(orderDyo, "entryentity");
            String msg1 = "The calculation of the Process Marketplace Related Price Amount field is complete---->\n"
                    + "According to the mall order coding rules, the document code is automatically generated, and the execution is completed---->";
            logStr.append(msg1);

            //保存订单
            OperateOption option = OperateOption.create();
            // This same option, with isStrict set to false, is passed to save, submit and audit.
            option.setVariableValue("isStrict", "false");
            saveResult = SaveServiceHelper.saveOperate("save", "mal_order", new DynamicObject[]{orderDyo}, option);
            // saveResult is recorded before the success check, so the caller sees it even on
            // failure. The catch block uses the same local to roll back.
            resultMsg.put("saveResult", saveResult);
            // Throwing here sends control to the catch block, which stores the message in errMsg
            // and rolls back the saved order.
            if (!saveResult.isSuccess()) {
                String msg = ResManager.loadKDString("保存商城订单失败,原因：", "SelfPlaceOrderService_8", "scm-mal-common", new Object[0]);
                throw new KDBizException(new ErrorCode("Save Bill fail", msg
                        + saveResult.getMessage() + " " + ExceptionUtil
                        .getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo())));
            }
            //提交单据
            submitResult = OperationServiceHelper.executeOperate("submit", "mal_order",
                    saveResult.getSuccessPkIds().toArray(new Object[0]), option);
            if (!submitResult.isSuccess()) {
                log.error("@@@kd.scm.mal.formplugin.util.MalMakeOrderHelper.makeOrder4Self,提交商城订单异常-->" + logStr);
                String msg = ResManager.loadKDString("提交商城订单失败,原因：", "SelfPlaceOrderService_2", "scm-mal-common", new Object[0]);
                throw new KDBizException(new ErrorCode("Submit Bill fail", msg
                        + submitResult.getMessage() + " " + ExceptionUtil
                        .getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo())));
            }

            String bizflow = MalOrderUtil.getBizFlowParam();
            // The audit runs only when the business-flow parameter equals the ERP purchase-order
            // value, compared ignoring case. Otherwise the order stays submitted.
            if (StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURORDER.getVal())) {
                //审核订单
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "mal_order",
                        submitResult.getSuccessPkIds().toArray(new Object[0]), option);
                if (!auditResult.isSuccess()) {
                    log.error("@@@kd.scm.mal.formplugin.util.MalMakeOrderHelper.makeOrder4Self,审核商城订单异常-->" + logStr);
                    String msg = ResManager.loadKDString("审核商城订单失败,原因：", "SelfPlaceOrderService_4", "scm-mal-common", new Object[0]);
                    throw new KDBizException(new ErrorCode("Audit Bill fail", msg
                            + auditResult.getMessage() + " " + ExceptionUtil
                            .getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo())));
                }
            }

            //根据参数更新商品物料对应关系表信息
            log.info("@@@@@@@@开始根据参数更新商品物料对应关系表信息@@@@@@@@");
            // Material mappings are updated only after submit, and audit if required, have
            // succeeded.
            this.updateMappingRelation(materialMappingMap);
            log.info("@@@@@@@@根据参数更新商品物料对应关系表信息完成@@@@@@@@");
            logStr.append(ResManager.loadKDString("根据参数更新商品物料对应关系表信息完成。", "SelfPlaceOrderService_5", "scm-mal-common", new Object[0]));

            //删除购物车里面记录
            if ((Boolean) sourceDyo.get("fromcart")) {
                log.info("@@@@@@@@开始删除购物车里面的记录@@@@@@@@");
                MalProductUtil.deleteCartProds(goodsList);
                log.info("@@@@@@@@删除购物车里面的记录完成@@@@@@@@");
            }
            // This log text is appended whether or not cart rows were deleted.
            logStr.append(ResManager.loadKDString("删除购物车里面的记录完成。", "SelfPlaceOrderService_6", "scm-mal-common", new Object[0]));

            // Only one order object was saved, so the first submitted primary key is that order's
            // id. billno is read after save so it includes the generated code.
            resultMsg.put("billid", submitResult.getSuccessPkIds().toArray(new Long[0])[0]);
            resultMsg.put("billno", orderDyo.getString("billno"));
        } catch (Exception e) {
            // A KDException whose message mentions the t_mal_order table is replaced by a generic
            // failure text. Any other exception's message is passed through unchanged.
            if (e instanceof KDException && null != e.getMessage() && e.getMessage().contains("t_mal_order")) {
                resultMsg.put("errMsg", ResManager.loadKDString("下单失败", "SelfPlaceOrderService_7", "scm-mal-common", new Object[0]));
            } else {
                resultMsg.put("errMsg", e.getMessage());
            }
            log.error("@@@SelfPlaceOrderService.placeOrder商城下单异常，异常原因：" + ExceptionUtil.getStackTrace(e));
            // Business exceptions use the rollback overload that also takes the exception. All
            // others roll back from saveResult alone, which is still null if the failure came
            // before the save.
            if (e instanceof KDBizException) {
                KDBizException kdBizException = (KDBizException) e;
                this.rollBackMalOrder(saveResult, kdBizException);
            } else {
                this.rollBackMalOrder(saveResult);
            }
        }
        return resultMsg;
    }

    /**
     * Columns queried from pbd_goods; placeOrder reads only id and taxrate from the result.
     */
    private String getSelectedFields() {
        return "id,taxrate,price,taxprice,shopprice";
    }
}
