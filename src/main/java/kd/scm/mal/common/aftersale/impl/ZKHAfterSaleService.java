/*
 * Submits, cancels and queries after-sale return requests on the ZKH e-commerce platform by
 * mapping return-request documents to API calls made through ApiAccessor. packageAfterSaleParam
 * turns a return request into an AftersaleSubmitParam. doSubmit sends that to the service-order
 * interface and yields a ServiceResult holding the platform's service id. createAfServiceBill then
 * stamps that id and the linked order ids onto the bill built by the parent class. Cancellation
 * and progress updates both first fetch the service order's current detail through
 * queryAfterSrvSchedule, so its parsing rules apply to them as well.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.ecapi.jd.enums.ComponentExportEnum;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.common.aftersale.ZKHAfterSaleUpdater;
import kd.scm.mal.common.aftersale.bean.AfterSaleServiceDetailInfo;
import kd.scm.mal.common.aftersale.bean.AftersaleSubmitParam;
import kd.scm.mal.common.aftersale.bean.AftersaleSubmitSkuInfo;
import kd.scm.mal.common.aftersale.bean.ServiceResult;

/**
 * ZKH 平台的售后服务处理类.
 *
 */
public class ZKHAfterSaleService extends StandardAfterSaleService {

    /**
     * Built per instance and named after the runtime class, so a subclass logs under its own name.
     */
    private final Log log = LogFactory.getLog(getClass().getName());


    @Override
    public ServiceResult doSubmit(AftersaleSubmitParam aftersaleSubmitParam) {
        // Every submission goes through the single service-order call, whatever the after-sale
        // type.
        return submitReturn(aftersaleSubmitParam);
    }

    /**
     * 通过统一的服务单接口提交售后申请，以服务类型区分退货和换货
     */
    private ServiceResult submitReturn(AftersaleSubmitParam zkhAftersaleSubmitParam) {
        // Key under which ApiAccessor looks up the ZKH service-order creation interface.
        String bipKey = "SRM_ZKH_AFTERSALE_serviceOrder";
        Map<String, Object> paramMap = new HashMap<>(32);
        paramMap.put("orderNumber", zkhAftersaleSubmitParam.getOrderId());
        // The type must be a numeric string, since Integer.parseInt throws NumberFormatException
        // on a null or non-numeric value before any request is sent.
        paramMap.put("serviceType", Integer.parseInt(zkhAftersaleSubmitParam.getAftersaleType()));

        paramMap.put("description", zkhAftersaleSubmitParam.getQuestionDesc());
        paramMap.put("returnType", zkhAftersaleSubmitParam.getPickwareType());
        paramMap.put("applicant", zkhAftersaleSubmitParam.getAftersaleName());
        paramMap.put("applicationPhone", zkhAftersaleSubmitParam.getCustomerMobilePhone());

        // Each SKU becomes its own map of num and skuId in the detail list, in the same order as
        // the parameter's SKU list.
        List<AftersaleSubmitSkuInfo> skus = zkhAftersaleSubmitParam.getSkus();
        List<Map<String, Object>> skuMapList = new ArrayList<>();
        skus.forEach(aftersaleSubmitSkuInfo -> {
            Map<String, Object> skuMap = new HashMap<>();
            skuMap.put("num", aftersaleSubmitSkuInfo.getNum());
            skuMap.put("skuId", aftersaleSubmitSkuInfo.getSkuId());
            skuMapList.add(skuMap);
        });
        paramMap.put("detail", skuMapList);
        Object res = ApiAccessor.invoke(bipKey, paramMap);
        // The response is turned into a ServiceResult, or into a KDBizException if the platform
        // reports failure.
        return parseAfterSaleRes(res);
    }

    /**
     * Expects a map with a Boolean success flag, a resultMessage and a result map; a response of
     * any other shape surfaces as a ClassCastException, which becomes a generic conversion error.
     */
    private ServiceResult parseAfterSaleRes(Object res) {
        try {
            Map<String, Object> resMap = (Map<String, Object>) res;
            // A false flag is logged and rethrown with the platform's own message, so callers see
            // the ZKH wording.
            if (!(Boolean) resMap.get("success")) {
                log.error((String) resMap.get("resultMessage"));
                throw new KDBizException((String) resMap.get("resultMessage"));
            }
            Map<String, Object> resultMap = (Map<String, Object>) resMap.get("result");
            ServiceResult zkhServiceResult = new ServiceResult();
            // The platform's serviceId becomes the sheet id, which later identifies the service
            // order for cancel and fetch calls.
            zkhServiceResult.setSheetId(String.valueOf(resultMap.get("serviceId")));
            return zkhServiceResult;
        } catch (ClassCastException e) {
            log.error(res.toString());
            throw new KDBizException(
                ResManager.loadKDString("参数转换错误。", "ZKHAfterSaleService_0", "scm-mal-common"));
        }
    }

    @Override
    public Object packageAfterSaleParam(DynamicObject returnReqDyn) {
        DynamicObjectCollection entryentityCol = returnReqDyn.getDynamicObjectCollection("entryentity");
        // Order, reason and type fields come only from the first entry, so every entry is assumed
        // to belong to the same order and share one reason and type.
        DynamicObject returnEntry = entryentityCol.get(0);
        AftersaleSubmitParam zkhAftersaleSubmitParam = new AftersaleSubmitParam();
        // The entry's ecorder_id is resolved to the ZKH order record, whose orderid is the
        // platform order number sent as orderNumber.
        DynamicObject zkhEcOrder = MalNewOrderUtils.getOrderDyn(returnEntry.getString("ecorder_id"),
            EcPlatformEnum.ECPLATFORM_ZKH.getVal());
        zkhAftersaleSubmitParam.setOrderId((String) zkhEcOrder.get("orderid"));

        zkhAftersaleSubmitParam.setQuestionDesc(returnEntry.getString("retreason"));
        zkhAftersaleSubmitParam.setReturnReason(returnEntry.getString("retreasoncode"));
        // The first character is dropped, so a two-character value keeps only its second
        // character; an empty value throws StringIndexOutOfBoundsException.
        zkhAftersaleSubmitParam.setPickwareType(returnEntry.getString("pickwaretype").substring(1));
        zkhAftersaleSubmitParam.setAftersaleType(returnEntry.getString("returntype"));
        zkhAftersaleSubmitParam.setAddress(returnReqDyn.getString("address"));
        zkhAftersaleSubmitParam.setAftersaleName(returnReqDyn.getString("linkman"));
        zkhAftersaleSubmitParam.setCustomerMobilePhone(returnReqDyn.getString("phone"));
        List<AftersaleSubmitSkuInfo> aftersaleSubmitSkuInfos = new ArrayList<>();
        // Unlike the header fields, SKUs are collected from every entry, pairing its qty with its
        // goods number as the SKU id.
        for (DynamicObject entry : entryentityCol) {
            aftersaleSubmitSkuInfos.add(
                new AftersaleSubmitSkuInfo(entry.getInt("qty"), entry.getString("goods.number")));
        }
        zkhAftersaleSubmitParam.setSkus(aftersaleSubmitSkuInfos);
        zkhAftersaleSubmitParam.setChnRefundOrderNo(returnReqDyn.getString("billno"));
        // No picture is sent; the field is set to an empty string rather than left unset.
        zkhAftersaleSubmitParam.setQuestionPic("");
        return zkhAftersaleSubmitParam;
    }

    @Override
    public DynamicObject createAfServiceBill(Object submitResult, DynamicObject returnReqDyn) {
        ServiceResult zkhSubmitResult = (ServiceResult) submitResult;
        // The parent builds the common bill first; only ZKH-specific fields are overwritten after
        // it.
        DynamicObject afServiceBillDyn = super.createAfServiceBill(submitResult, returnReqDyn);
        // The bill number is replaced by the platform's service id, which ties the local bill to
        // the ZKH service order.
        afServiceBillDyn.set("number", zkhSubmitResult.getSheetId());

        DynamicObjectCollection entryentityCol = returnReqDyn.getDynamicObjectCollection("entryentity");
        DynamicObject returnEntry = entryentityCol.get(0);

        // The same first-entry order lookup as in packageAfterSaleParam, repeated here to copy
        // both order ids onto the bill.
        DynamicObject zkhEcOrder = MalNewOrderUtils.getOrderDyn(returnEntry.getString("ecorder_id"),
            EcPlatformEnum.ECPLATFORM_ZKH.getVal());
        afServiceBillDyn.set("orderid", zkhEcOrder.get("orderid"));
        afServiceBillDyn.set("porderid", zkhEcOrder.get("porderid"));
        return afServiceBillDyn;
    }

    @Override
    public List<AfterSaleServiceTypeEnum> getCustomerExpectComp(String orderItemId, String skuId, String orderId,
                                                                String cityId, String countyId) {
        // The arguments are ignored; on ZKH only a return is offered as the customer's expected
        // outcome.
        List<AfterSaleServiceTypeEnum> afterSaleServiceTypeEnums = new ArrayList<>();
        afterSaleServiceTypeEnums.add(AfterSaleServiceTypeEnum.RETURN);
        return afterSaleServiceTypeEnums;
    }

    @Override
    public List<ComponentExportEnum> getComponentExport(String orderItemId, String skuId) {
        // Offers the two ZKH return methods, pick-up at the door and customer shipping, for every
        // item regardless of the arguments.
        List<ComponentExportEnum> componentExportEnums = new ArrayList<>();
        componentExportEnums.add(ComponentExportEnum.ZKH_DOOR_TO_TAKE);
        componentExportEnums.add(ComponentExportEnum.ZKH_CUSTOMER_SEND);
        return componentExportEnums;
    }

    @Override
    public List<Long> cancelAfterSale(Map<String, String> orderItemIdSkuIdMap, String orderId, String cancelType,
                                      String sheetId) {
        final AftersaleSubmitParam aftersaleSubmitParam = new AftersaleSubmitParam();
        aftersaleSubmitParam.setSheetId(sheetId);
        // The current state is fetched first so that orders past a cancellable stage are rejected
        // locally, without a cancel call.
        AfterSaleServiceDetailInfo afterSaleServiceDetailInfo =
            (AfterSaleServiceDetailInfo) queryAfterSrvSchedule(aftersaleSubmitParam);
        String afterSrvStatus = afterSaleServiceDetailInfo.getAfterSrvStatus();
        // States "4" and "5" raise the message saying the order has been approved or the
        // after-sale is complete and cannot be cancelled.
        if ("4".equals(afterSrvStatus) || "5".equals(afterSrvStatus)) {
            throw new KDBizException(ResManager.loadKDString(
                "售后申请取消失败，原因：服务单{0}审核通过或售后完成不可取消。", "ZKHAfterSaleService_1",
                "scm-mal-common", sheetId));
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("serviceId", sheetId);
        Map<String, Object> map = (Map<String, Object>) ApiAccessor.invoke("SRM_ZKH_AFTERSALE_serviceOrder_cancel", paramMap);
        // Going through String.valueOf accepts either a Boolean true or the text "true"; a missing
        // or other flag counts as failure.
        boolean success = Boolean.parseBoolean(String.valueOf(map.get("success")));
        if (success) {
            // Success returns an empty list; no ids are reported back to the caller.
            return new ArrayList<>();
        }

        String msg = String.valueOf(map.get("resultMessage"));
        throw new KDBizException(ResManager.loadKDString("售后申请取消失败，原因{0}。", "ZKHAfterSaleService_2",
            "scm-mal-common", msg));
    }

    @Override
    public <T extends AftersaleSubmitParam> ServiceResult queryAfterSrvSchedule(T aftersaleSubmitParam) {
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("serviceId", aftersaleSubmitParam.getSheetId());
        Object res = ApiAccessor.invoke("SRM_ZKH_AFTERSALE_serviceOrder_fetch", paramMap);
        // A null response gives an empty detail object instead of an error, so its status is unset
        // and the cancel check passes it through.
        if (res != null) {
            return parseAfterSrvScheduleRes(res);
        }
        return new AfterSaleServiceDetailInfo();
    }

    /**
     * Scalar fields are copied only when present, so an absent key leaves the detail field unset
     * rather than setting it to the text "null".
     */
    private AfterSaleServiceDetailInfo parseAfterSrvScheduleRes(Object res) {
        try {
            Map<String, Object> resMap = (Map<String, Object>) res;
            if (!(Boolean) resMap.get("success")) {
                log.error((String) resMap.get("resultMessage"));
                throw new KDBizException((String) resMap.get("resultMessage"));
            }
            Map<String, Object> resultMap = (Map<String, Object>) resMap.get("result");
            AfterSaleServiceDetailInfo zkhAfterSaleServiceDetailInfo = new AfterSaleServiceDetailInfo();
            Object serviceId = resultMap.get("serviceId");
            if (serviceId != null) {
                zkhAfterSaleServiceDetailInfo.setSheetId(String.valueOf(serviceId));
            }
            Object state = resultMap.get("state");
            if (state != null) {
                zkhAfterSaleServiceDetailInfo.setAfterSrvStatus(String.valueOf(state));
            }
            Object orderNumber = resultMap.get("orderNumber");
            if (orderNumber != null) {
                // The platform order number fills both the order id and the porderid.
                zkhAfterSaleServiceDetailInfo.setOrderId(String.valueOf(orderNumber));
                zkhAfterSaleServiceDetailInfo.setPorderid(String.valueOf(orderNumber));
            }
            Object serviceType = resultMap.get("serviceType");
            if (serviceType != null) {
                zkhAfterSaleServiceDetailInfo.setCustomerExpect(String.valueOf(serviceType));
            }
            Object totalPrice = resultMap.get("totalPrice");
            // The total price becomes the tax price via its string form, so a number such as 12.50
            // is parsed exactly as the BigDecimal 12.50.
            if (StringUtils.isNotBlank(totalPrice)) {
                zkhAfterSaleServiceDetailInfo.setTaxPrice(new BigDecimal(String.valueOf(totalPrice)));
            }
            List<Map<String, Object>> details = (List<Map<String, Object>>) resultMap.get("detail");
            // Only the first detail line's SKU and quantity are kept; an empty list throws
            // IndexOutOfBoundsException, which is not caught here.
            Map<String, Object> detail = details.get(0);
            zkhAfterSaleServiceDetailInfo.setSkuId(String.valueOf(detail.get("skuId")));
            zkhAfterSaleServiceDetailInfo.setNum(Integer.parseInt(String.valueOf(detail.get("num"))));
            return zkhAfterSaleServiceDetailInfo;
        } catch (ClassCastException e) {
            log.error(res.toString() + "\r\n" + ExceptionUtil.getStackTrace(e));
            throw new KDBizException(
                ResManager.loadKDString("参数转换错误。", "ZKHAfterSaleService_0", "scm-mal-common"));
        }

    }

    @Override
    public void updateAfterServiceSchedule(DynamicObject malreturnreqDyn) {
        final AftersaleSubmitParam aftersaleSubmitParam = new AftersaleSubmitParam();
        // The sheet id comes from the inherited getAfsId on the return request.
        aftersaleSubmitParam.setSheetId(getAfsId(malreturnreqDyn));
        AfterSaleServiceDetailInfo afterSaleServiceDetailInfo =
            (AfterSaleServiceDetailInfo) queryAfterSrvSchedule(aftersaleSubmitParam);
        if (afterSaleServiceDetailInfo != null) {
            // The updater applies the fetched detail to the return request and commits it in one
            // call.
            ZKHAfterSaleUpdater zkhAfterSaleUpdater = new ZKHAfterSaleUpdater(malreturnreqDyn,
                afterSaleServiceDetailInfo);
            zkhAfterSaleUpdater.updateAndCommit();
            return;
        }

        throw new KDBizException(
            ResManager.loadKDString("没有关联的售后进度,请联系客服人员处理。", "ZKHAfterSaleService_3", "scm-mal-common"));
    }
}
