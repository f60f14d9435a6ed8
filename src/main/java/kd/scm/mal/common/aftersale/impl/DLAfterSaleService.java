/*
 * Handles after-sale returns for one e-commerce platform on top of StandardAfterSaleService.
 * packageAfterSaleParam turns a return-request bill into submit parameters, and doSubmit stamps a
 * time-based sheet id and posts the request through the ApiAccessor connector
 * "SRM_DL_AFTERSALE_submitReturn". createAfServiceBill then copies the result's sheet and order
 * ids onto the bill the parent builds. A status refresh runs updateAfterServiceSchedule, then
 * packageAfterSaleParam, then queryAfterSrvSchedule ("SRM_DL_AFTERSALE_getReturn"), then
 * DLAfterSaleUpdater.updateAndCommit. Capability queries return fixed answers, cancellation always
 * throws, and platform error responses become KDBizException.
 */
package kd.scm.mal.common.aftersale.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.ecapi.jd.enums.ComponentExportEnum;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;
import kd.scm.common.helper.apiconnector.api.ApiResult;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.mal.common.aftersale.AbstractAfterSaleUpdater;
import kd.scm.mal.common.aftersale.DLAfterSaleUpdater;
import kd.scm.mal.common.aftersale.bean.AfterSaleServiceDetailInfo;
import kd.scm.mal.common.aftersale.bean.AftersaleSubmitParam;
import kd.scm.mal.common.aftersale.bean.AftersaleSubmitSkuInfo;
import kd.scm.mal.common.aftersale.bean.ServiceResult;

import net.sf.json.JSONArray;

/**
 * @description:得力售后服务实现
 **/

public class DLAfterSaleService  extends StandardAfterSaleService {


    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    private final Log log = LogFactory.getLog(getClass().getName());


    /**
     * @param aftersaleSubmitParam 售后单提交参数
     * @description: 提交PC/移动售后退换货申请单
     **/
    @Override
    public ServiceResult doSubmit(AftersaleSubmitParam aftersaleSubmitParam) {
        // Collects the request fields into a single info log entry, written just before the call;
        // contact name and phone are sent but left out of the log.
        StringBuilder logString=new StringBuilder();
        logString.append("@@SRM_DL_AFTERSALE_submitReturn:").append("\n");
        Map<String,Object> paramMap=new HashMap<>(32);
        paramMap.put("orderId",aftersaleSubmitParam.getOrderId());
        logString.append("orderId:").append(aftersaleSubmitParam.getOrderId()).append("\n");
        /**
         * 获得时间戳
         */
        String sheetId=String.valueOf(TimeServiceHelper.getTimeStamp());

        //设置门户的售后单号
        aftersaleSubmitParam.setSheetId(sheetId);
        paramMap.put("sheetId",sheetId);
        logString.append("sheetId:").append(sheetId).append("\n");

        // Optional fields are sent only when non-empty, so a null or "" value leaves the key out
        // of the request entirely rather than sending a blank.
        if(StringUtils.isNotEmpty(aftersaleSubmitParam.getQuestionDesc())){
            paramMap.put("questionDesc",aftersaleSubmitParam.getQuestionDesc());
            logString.append("questionDesc:").append(aftersaleSubmitParam.getQuestionDesc()).append("\n");
        }

        if(StringUtils.isNotEmpty(aftersaleSubmitParam.getAftersaleName())){
            paramMap.put("aftersaleName",aftersaleSubmitParam.getAftersaleName());
        }

        if(StringUtils.isNotEmpty(aftersaleSubmitParam.getAftersalePhone())){
            paramMap.put("aftersalePhone",aftersaleSubmitParam.getAftersalePhone());
        }

        if(StringUtils.isNotEmpty(aftersaleSubmitParam.getApplyTime())){
            paramMap.put("applyTime",aftersaleSubmitParam.getApplyTime());
            logString.append("applyTime:").append(aftersaleSubmitParam.getApplyTime()).append("\n");
        }

        // getSkus must not be null. Each sku becomes {"sku": skuId, "num": num}; the tax price set
        // in packageAfterSaleParam is not sent. For example, two entries with quantities 2 and 1
        // give a two-element array.
        List<AftersaleSubmitSkuInfo> skus=aftersaleSubmitParam.getSkus();
        List<Map<String,Object>> skuMapList=new ArrayList<>();
        skus.forEach(aftersaleSubmitSkuInfo -> {
            Map<String,Object> skuMap=new HashMap<>();
            skuMap.put("sku",aftersaleSubmitSkuInfo.getSkuId());
            skuMap.put("num",aftersaleSubmitSkuInfo.getNum());
            skuMapList.add(skuMap);
        });
        // The connector receives a json-lib JSONArray, while the log line serialises the plain
        // list separately.
        paramMap.put("skus", JSONArray.fromObject(skuMapList));
        logString.append("skus:").append(SerializationUtils.toJsonString(skuMapList)).append("\n");
        log.info(logString.toString());
        // If the platform reports failure, parseAfterSaleRes throws here, so no sheet id is
        // returned and no bill gets created downstream.
        Object res=ApiAccessor.invoke("SRM_DL_AFTERSALE_submitReturn",paramMap);
        ServiceResult serviceResult=parseAfterSaleRes(res);
        serviceResult.setSheetId(aftersaleSubmitParam.getSheetId());
        return serviceResult;
    }

    /**
     * @param res 售后单提交接口返回数据
     * @description: 售后单提交接口数据解析
     **/
    public ServiceResult parseAfterSaleRes(Object res){
        // Expects a Map carrying a boolean "success". A missing key fails on unboxing, and any
        // other response type fails on the cast. On success an empty ServiceResult is returned for
        // the caller to fill; on failure the platform's resultMessage is logged and thrown as the
        // exception text.
        Map<String, Object> resMap = (Map<String, Object>) res;
        if((boolean)resMap.get("success")) {

            return new ServiceResult();

        }
        log.info((String) resMap.get("resultMessage"));
        throw new KDBizException((String) resMap.get("resultMessage"));
    }

    /**
     * @param submitResult          售后单提交接口的返回结果
     * @param aftersaleSubmitParam  售后单提交参数
     * @param returnReqDyn          退货申请单
     * @description: 提交售后服务接口之后的处理
     * @return: void
     **/
    @Override
    public void afterSubmit(Object submitResult, AftersaleSubmitParam aftersaleSubmitParam, DynamicObject returnReqDyn) {
        // Adds nothing to the parent's post-submit handling.
        super.afterSubmit(submitResult,aftersaleSubmitParam,returnReqDyn);
    }

    /**
     * @param ecOrderId 平台订单Id
     * @param sku       商品编号
     * @description: 获取指定订单商品的可售后导出方式
     * @return: java.util.List<kd.scm.common.ecapi.jd.enums.ComponentExportEnum> 可售后导出方式
     **/
    @Override
    public List<ComponentExportEnum> getComponentExport(String ecOrderId, String sku) {
        // Always offers only customer self-shipping, whatever order or sku is asked about.
        List<ComponentExportEnum> componentExportEnums = new ArrayList<>(1);
        componentExportEnums.add(ComponentExportEnum.CUSTOMER_SEND);
        return componentExportEnums;
    }

    /**
     * @param returnReqDyn 退货申请单
     * @description: 根据退货申请单包装售后参数
     * @return: kd.scm.mal.common.aftersale.bean.AftersaleSubmitParam
     **/
    @Override
    public AftersaleSubmitParam packageAfterSaleParam(DynamicObject returnReqDyn) {
        // The first entry alone supplies the return type and reason for the whole request, so an
        // empty entry collection makes get(0) throw. Every entry then becomes one sku, taking qty
        // as the count and goods.number as the sku id.
        DynamicObjectCollection entryentityCol=returnReqDyn.getDynamicObjectCollection("entryentity");
        String platform =returnReqDyn.getString("platform");
        DynamicObject returnEntry = entryentityCol.get(0);
        AftersaleSubmitParam aftersaleSubmitParam=new AftersaleSubmitParam();
        aftersaleSubmitParam.setSource(platform);
        aftersaleSubmitParam.setApplyTime(now());
        aftersaleSubmitParam.setAftersaleName(returnReqDyn.getString("linkman"));
        aftersaleSubmitParam.setAftersalePhone(returnReqDyn.getString("phone"));
        aftersaleSubmitParam.setAftersaleType(returnEntry.getString("returntype"));
        aftersaleSubmitParam.setQuestionDesc(returnEntry.getString("retreason"));
        aftersaleSubmitParam.setAftersaleName(returnReqDyn.getString("linkman"));
        aftersaleSubmitParam.setOrderId(getOrderId(returnReqDyn));
        List<AftersaleSubmitSkuInfo> aftersaleSubmitSkuInfos =new ArrayList<>();
        for (DynamicObject entry : entryentityCol) {
           AftersaleSubmitSkuInfo aftersaleSubmitSkuInfo=new AftersaleSubmitSkuInfo(entry.getInt("qty"), entry.getString("goods.number"));
            aftersaleSubmitSkuInfo.setTaxPrice(entry.getString("taxprice"));
            aftersaleSubmitSkuInfos.add(aftersaleSubmitSkuInfo);
        }
        aftersaleSubmitParam.setSkus(aftersaleSubmitSkuInfos);
       return aftersaleSubmitParam;
    }

    /**
     * @description: 获取可售后数量
     * @param orderId 订单号
     * @param sku 商品号
     * @return:
     * BigDecimal
     */
    @Override
    public BigDecimal getAvailableNumberComp(String orderId, String sku) {
        // Always reports one as the returnable quantity, regardless of order or sku.
        return BigDecimal.ONE;
    }

    /**
     * @param submitResult   售后单提交之后返回参数
     * @param returnReqDyn 退货申请单
     * @description: 平台售后单，写入独立售后单事业部实现
     **/
    @Override
    public DynamicObject createAfServiceBill(Object submitResult,DynamicObject returnReqDyn) {
        // submitResult must be the ServiceResult from doSubmit, or the cast throws. The parent's
        // bill is then overwritten: number becomes the timestamp sheet id, and both porderid and
        // orderid take the result's order id.
        ServiceResult dlSubmitResult= (ServiceResult)submitResult;
        DynamicObject afServiceBillDyn = super.createAfServiceBill(submitResult,returnReqDyn);
        afServiceBillDyn.set("number",dlSubmitResult.getSheetId());
        afServiceBillDyn.set("porderid",dlSubmitResult.getOrderId());
        afServiceBillDyn.set("orderid",dlSubmitResult.getOrderId());;
        return afServiceBillDyn;
    }

    /**
     * 查询售后单状态
     * @param aftersaleSubmitParam
     * @return
     */
    @Override
    public <T extends AftersaleSubmitParam> ServiceResult queryAfterSrvSchedule(T aftersaleSubmitParam) {
        // The platform is queried by sheet id only. A null response yields an empty detail object,
        // which is then filled entirely from the submit parameters.
        Map<String,Object> paramMap=new HashMap<>();
        paramMap.put("sheetId",aftersaleSubmitParam.getSheetId());
        Object res=ApiAccessor.invoke("SRM_DL_AFTERSALE_getReturn",paramMap);
        AfterSaleServiceDetailInfo serviceResult = res!=null?parseAfterSrvScheduleRes(res).getResult():new AfterSaleServiceDetailInfo();
        //用提交参数补全查询结果
        serviceResult.setOrderId(aftersaleSubmitParam.getOrderId());
        serviceResult.setSheetId(aftersaleSubmitParam.getSheetId());
        serviceResult.setApplyTime(aftersaleSubmitParam.getApplyTime());
        serviceResult.setCustomerExpect(String.valueOf(AfterSaleServiceTypeEnum.RETURN.getVal()));
        serviceResult.setSkuId(aftersaleSubmitParam.getSkus().get(0).getSkuId());
        serviceResult.setNum(aftersaleSubmitParam.getSkus().get(0).getNum());
        return serviceResult;
    }

    /**
     * @param res 售后详情查询接口
     * @description: 售后详情查询接口解析
     **/
    public ApiResult<AfterSaleServiceDetailInfo> parseAfterSrvScheduleRes(Object res){
        // Any ClassCastException from the casts below is logged together with the raw response and
        // replaced by a generic localized conversion error. The KDBizException for an unsuccessful
        // response is not caught here and passes out unchanged.
        ApiResult<AfterSaleServiceDetailInfo> apiResult =new ApiResult<>();
        try {
            Map<String, Object> resMap = (Map<String, Object>) res;
            apiResult.setSuccess((Boolean) resMap.get("success"));
            apiResult.setResultMessage((String) resMap.get("resultMessage"));
            apiResult.setResultCode((String) resMap.get("resultCode"));
            if (!apiResult.isSuccess()) {
                log.error((String) resMap.get("resultMessage"));
                throw new KDBizException((String) resMap.get("resultMessage"));
            }
            // The nested "result" map is handed as-is to the AfterSaleServiceDetailInfo
            // constructor, which reads the detail fields from it.
            Map<String, Object> resultMap = (Map<String, Object>) resMap.get("result");
            apiResult.setResult(new AfterSaleServiceDetailInfo(resultMap));
            return apiResult;
        } catch (ClassCastException e) {
            log.error(res.toString() + "\r\n" + ExceptionUtil.getStackTrace(e));
            throw new KDBizException(ResManager.loadKDString("参数转换错误。", "DLAfterSaleService_1", "scm-mal-common"));
        }
    }

    /**
     * @param malreturnreqDyn 退换货申请单
     * @description: 更新售后单状态，事业部实现
     **/
    @Override
    public void updateAfterServiceSchedule(DynamicObject malreturnreqDyn) {
        // The parameters are rebuilt from the bill, so applyTime is the current time, not the
        // original application time. The sheet id is replaced with the stored after-sale id so the
        // query targets the existing platform sheet rather than a fresh timestamp.
        AftersaleSubmitParam aftersaleSubmitParam = packageAfterSaleParam(malreturnreqDyn);
        aftersaleSubmitParam.setSheetId(getAfsId(malreturnreqDyn));
        //查询售后详情
        AfterSaleServiceDetailInfo serviceResult =(AfterSaleServiceDetailInfo)  queryAfterSrvSchedule(aftersaleSubmitParam);
        //更新退换货申请单
        AbstractAfterSaleUpdater afterSaleUpdater=getAfterSaleUpdater(malreturnreqDyn,serviceResult);
        // The updater applies the queried status to the return request and commits it.
        afterSaleUpdater.updateAndCommit();
    }

    /**
     * @param malreturnreqDyn   退换货申请单
     * @param serviceResult     售后服务查询结果
     * @description: 退换货更新实现
     **/
    public AbstractAfterSaleUpdater getAfterSaleUpdater(DynamicObject malreturnreqDyn,AfterSaleServiceDetailInfo serviceResult) {
        // A public hook, so a subclass can supply a different updater without changing
        // updateAfterServiceSchedule.
        return new DLAfterSaleUpdater(malreturnreqDyn, serviceResult);
    }

    /**
     * @description:获得sku可以申请的售后类型
     * @param  orderItemId: 平台订单子单号
     * @param  skuId: 商品号
     * @param  orderId: 平台订单号
     * @param  cityId
     * @param  countyId
     * @return: java.util.List<kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum>
     */
    @Override
    public List<AfterSaleServiceTypeEnum> getCustomerExpectComp(String orderItemId, String skuId, String orderId, String cityId, String countyId) {
        // Only RETURN is offered, for every sku and region.
        List<AfterSaleServiceTypeEnum> afterSaleServiceTypeEnums = new ArrayList<>();
        afterSaleServiceTypeEnums.add(AfterSaleServiceTypeEnum.RETURN);
        return afterSaleServiceTypeEnums;
    }

    /**
     * Cancellation is always rejected with a localized message telling the user to contact the
     * platform's customer service; nothing is sent to the platform.
     */
    @Override
    public List<Long> cancelAfterSale(Map<String, String> orderItemIdSkuIdMap, String orderId, String cancelType, String sheetId) {
        throw new KDBizException(ResManager.loadKDString("暂不支持得力退货取消，若有相关疑问，请联系得力客服人员。",
                "DLAfterSaleService_0", "scm-mal-common"));
    }
}
