/*
 * Turns mall return-request documents into after-sale calls against the JD API.
 * packageAfterSaleParam resolves the pickup and return address to JD region IDs and builds one
 * shared AfterSaleDto. submitAfterSale reuses that DTO, overwriting its per-item fields and
 * submitting one application for each entry row. cancelAfterSale collects cancellable service IDs
 * from canCancelAfterSale, keeps only the requested ones and submits a cancel audit for them. The
 * track methods fetch a service's detail and replace the document's track entry table with it.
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
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.jd.dto.AfsServicebyCustomerPin;
import kd.scm.common.ecapi.jd.dto.AfterSaleCustomerDto;
import kd.scm.common.ecapi.jd.dto.AfterSaleDetailDto;
import kd.scm.common.ecapi.jd.dto.AfterSaleDto;
import kd.scm.common.ecapi.jd.dto.AfterSalePickwareDto;
import kd.scm.common.ecapi.jd.dto.AfterSaleReturnwareDto;
import kd.scm.common.ecapi.jd.entity.JdApiResponse;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.ecapi.jd.enums.ComponentExportEnum;
import kd.scm.common.ecapi.util.AddressUtil;
import kd.scm.common.util.AfterSaleUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.mal.common.util.MalAddressUtil;
import kd.scm.mal.common.util.MalPlaceOrderUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 京东售后接口实现类
 */
public class JDAfterSaleService extends DefaultAfterSaleService {

    /**
     * Used only to log the list of order IDs that packageAfterSaleParam collects.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());
    /**
     * Optional platform key; when it is blank, getSource falls back to the JD platform value.
     */
    private String source;

    public JDAfterSaleService() {
        super();
    }

    public JDAfterSaleService(String source) {
        this.source = source;
    }

    /**
     * The DTO is built once, so each iteration overwrites the detail, expectation and description
     * of the same object before submitting it. A failed row does not stop the loop, and the result
     * is true only if every response code is "0". The packaging step needs at least one entry row.
     */
    @Override
    public Boolean submitAfterSale(DynamicObject malreturnreqDyn) {
        // 分录信息
        AfterSaleDto afterSaleDto = packageAfterSaleParam(malreturnreqDyn);
        // 京东每个售后申请只含一个商品：逐行申请
        boolean success = true;
        for (DynamicObject entry : malreturnreqDyn.getDynamicObjectCollection("entryentity")) {
            AfterSaleDetailDto asDetailDto = new AfterSaleDetailDto();
            // The goods number must be numeric, because Long.valueOf throws otherwise.
            asDetailDto.setSkuId(Long.valueOf(entry.getString("goods.number")));
            // intValue drops any fraction, so a quantity of 2.7 is submitted as 2.
            asDetailDto.setSkuNum(entry.getBigDecimal("qty").intValue());
            afterSaleDto.setAsDetailDto(asDetailDto);
            afterSaleDto.setCustomerExpect(entry.getInt("returntype"));
            afterSaleDto.setQuestionDesc(entry.getString("retreason"));
            JdApiResponse res = JdApiUtil.createAfsApply(afterSaleDto, null);
            // 返回code为“0” 才为提交成功
            success = res.getResultCode().equals("0") && success;
        }
        return success;
    }

    @Override
    public List<Long> cancelAfterSale(List<String> ecOrderIds, List<String> serviceIDlist) {
        // This is only the initial capacity, taken from the requested IDs; for example, 3 IDs give
        // 4. The map still grows with the results from every order.
        Map<String, Boolean> allCancelMap = new HashMap<>((int) (serviceIDlist.size() / 0.75));
        for (String ecOrderId : ecOrderIds) {
            // If a service ID comes back under two orders, the flag from the later order
            // overwrites the earlier one.
            allCancelMap.putAll(this.canCancelAfterSale(ecOrderId));
        }
        List<Long> canCancelList = new ArrayList<>(allCancelMap.size());
        allCancelMap.forEach((key, value) -> {
            // An ID is kept only if the API marked it cancellable and the caller asked for it; IDs
            // are compared as strings.
            if (value && serviceIDlist.contains(key)) {
                canCancelList.add(Long.valueOf(key));
            }
        });
        // 待取消的服务单为空时
        if (canCancelList.isEmpty()) {
            // Nothing eligible means no API call is made and the user gets this business error.
            throw new KDBizException(ResManager.loadKDString("没有可取消的服务单。", "JDAfterSaleService_0",
                    "scm-mal-common", new Object[0]));
        }
        String result = JdApiUtil.auditCancel(canCancelList,
                ResManager.loadKDString("通过", "JDAfterSaleService_1", "scm-mal-common", new Object[0]), null);
        // Any result other than the exact string "true" is treated as failure, so the caller gets
        // an empty list rather than the candidate IDs.
        if ("true".equals(result)) {
            return canCancelList;
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public List<AfterSaleServiceTypeEnum> getCustomerExpectComp(String ecOrderId, String sku) {
        // Delegates directly to JdApiUtil with null as the last argument, like the other JdApiUtil
        // calls here.
        return JdApiUtil.getCustomerExpectComp(ecOrderId, sku, null);
    }

    @Override
    public List<ComponentExportEnum> getComponentExport(String ecOrderId, String sku) {
        // Delegates directly to JdApiUtil with null as the last argument.
        return JdApiUtil.getWareReturnJdComp(ecOrderId, sku, null);
    }

    @Override
    public AfterSaleDto packageAfterSaleParam(DynamicObject returnReqDyn) {
        // 京东地址翻译
        String admindivisionId = returnReqDyn.getString("admindivision");
        String detailAddress =
                MalAddressUtil.getWholeAddress(admindivisionId, returnReqDyn.getString("address"));
        int provinceId;
        int cityId;
        int countyId;
        int townId = 0;
        // admindivision must hold a numeric ID for Long.valueOf. The platform long number is
        // dot-separated; for example, "1.2.3" gives province 1, city 2 and county 3, with the town
        // left at 0.
        String ecAdrLongNumber = AddressUtil.getLongNumber(Long.valueOf(admindivisionId), getSource());
        String[] ecAdrStrs = ecAdrLongNumber.split("\\.");
        if (ecAdrStrs.length >= 3) {
            provinceId = Integer.parseInt(ecAdrStrs[0]);
            cityId = Integer.parseInt(ecAdrStrs[1]);
            countyId = Integer.parseInt(ecAdrStrs[2]);
            if (ecAdrStrs.length >= 4) {
                townId = Integer.parseInt(ecAdrStrs[3]);
            }
        } else {
            // With fewer than three segments, the full address text is sent to JD to resolve the
            // region IDs instead.
            String jsonRes = JdApiUtil.getAddressJonString(detailAddress);
            JSONObject jdAddressJO = JSONObject.fromObject(jsonRes);
            cityId = jdAddressJO.getInt("cityId");
            countyId = jdAddressJO.getInt("countyId");
            provinceId = jdAddressJO.getInt("provinceId");
            // The town may come back as the literal string "null" or as blank; in both cases it
            // keeps its default of 0.
            if (!StringUtils.equals("null", jdAddressJO.getString("townId"))
                    && StringUtils.isNotBlank(jdAddressJO.getString("townId"))) {
                townId = jdAddressJO.getInt("townId");
            }
        }
        // （必填）售后单客户信息
        AfterSaleCustomerDto asCustomerDto = new AfterSaleCustomerDto();
        asCustomerDto.setCustomerContactName(returnReqDyn.getString("linkman"));// （必填）客户名称（联系人姓名）
        asCustomerDto.setCustomerTel(returnReqDyn.getString("phone"));// （必填）客户电话号（联系电话）
        asCustomerDto.setCustomerEmail(returnReqDyn.getString("email"));// 客户邮箱
        asCustomerDto.setCustomerMobilePhone(returnReqDyn.getString("phone"));// （必填）客户手机号
        // （必填）售后单取件信息
        AfterSalePickwareDto asPickwareDto = new AfterSalePickwareDto();
        asPickwareDto.setPickwareAddress(detailAddress);// （必填）取件详细地址
        asPickwareDto.setPickwareCity(cityId);// （必填）取件地址_市ID
        asPickwareDto.setPickwareCounty(countyId);// （必填）取件地址_区ID
        asPickwareDto.setPickwareProvince(provinceId);// （必填）取件地址_省ID
        asPickwareDto.setPickwareVillage(townId);// （必填）取件地址_镇ID
        // （必填）售后单收货逆向收货信息
        AfterSaleReturnwareDto asReturnwareDto = new AfterSaleReturnwareDto();
        asReturnwareDto.setReturnwareAddress(detailAddress);// （必填）逆向收货详细地址
        asReturnwareDto.setReturnwareCity(cityId);// （必填）逆向地址_市ID
        asReturnwareDto.setReturnwareCounty(countyId);// （必填）逆向地址_县(区)ID
        asReturnwareDto.setReturnwareProvince(provinceId);// （必填）逆向地址_省(直辖市)ID
        asReturnwareDto.setReturnwareType(10);// （必填）逆向收货方式编号
        asReturnwareDto.setReturnwareVillage(townId);// （必填）逆向地址_乡镇ID
        // （必填）售后单商品详细信息
        DynamicObjectCollection entryCol = returnReqDyn.getDynamicObjectCollection("entryentity");
        // The order key is read from the first row only, so every row is treated as belonging to
        // that order. An empty collection fails here.
        String ecPorderPk = entryCol.get(0).getString("ecorder.id");
        DynamicObject jdOrderDyn = null;
        if (StringUtils.isNotEmpty(ecPorderPk)) {
            jdOrderDyn = MalPlaceOrderUtils.getOrderDyn(ecPorderPk, this.getSource());
        }
        // If no order document is found, the first row's jdchildorderid is used instead. Once set,
        // that ID is reused for all later rows, and parseLong fails if it stays empty.
        String jdOrderId = jdOrderDyn == null ? "" : jdOrderDyn.getString("number");
        AfterSaleDto afterSaleDto = new AfterSaleDto();
        List<String> jdOrderIdList = new ArrayList<>(entryCol.size());
        // Each pass overwrites the same DTO, so the returned object carries the last row's SKU,
        // quantity, expectation, description and pickup type. The customer, pickup and return
        // objects are shared by all rows.
        for (int i = 0; i < entryCol.size(); i++) {
            AfterSaleDetailDto asDetailDto = new AfterSaleDetailDto();
            DynamicObject entry = entryCol.get(i);
            asPickwareDto.setPickwareType(entry.getInt("pickwaretype"));// （必填）取件方式编号
            String sku = entry.getString("goods.number");
            asDetailDto.setSkuId(Long.valueOf(sku));// （Long）（必填）商品SKU ID
            // 数量
            BigDecimal qty = entry.getBigDecimal("qty");
            asDetailDto.setSkuNum(qty.intValue());// （必填）服务商品数量
            // 组装
            afterSaleDto.setAsCustomerDto(asCustomerDto);
            afterSaleDto.setAsDetailDto(asDetailDto);
            afterSaleDto.setAsPickwareDto(asPickwareDto);
            afterSaleDto.setAsReturnwareDto(asReturnwareDto);
            afterSaleDto.setCustomerExpect(entry.getInt("returntype"));// （必填）客户预期服务类型
            // jdchildorderid实际上订单号
            if (StringUtils.isEmpty(jdOrderId)) {
                jdOrderId = entry.getString("jdchildorderid");
            }
            afterSaleDto.setJdOrderId(Long.parseLong(jdOrderId));// 京东订单ID
            jdOrderIdList.add(jdOrderId);
            afterSaleDto.setQuestionDesc(entry.getString("retreason"));// （必填）描述问题
        }
        log.info("jdchildorderid:" + jdOrderIdList);
        return afterSaleDto;
    }

    /**
     * Delegates directly to JdApiUtil with null as the last argument.
     */
    @Override
    public BigDecimal getAvailableNumberComp(String ecOrderId, String sku) {
        return JdApiUtil.getAvailableNumberComp(ecOrderId, sku, null);
    }

    /**
     * 通过拉取服务列表得到是否可以取消
     * 
     * @param orderId 查询订单的京东ID
     * @return Map<服务单ID, 是否可取消>
     */
    @Override
    public Map<String, Boolean> canCancelAfterSale(String orderId) {
        List<AfsServicebyCustomerPin> afsServicebyCustomerPins = new ArrayList<>();
        List<AfsServicebyCustomerPin> page;
        // Pages are fetched from index 1 with a page size of 20 until a page holds fewer than 20
        // items. A total that is an exact multiple of 20 therefore costs one extra request, which
        // returns an empty page.
        int pageIndex = 1;
        do {
            page = JdApiUtil.getServiceListPage(orderId, String.valueOf(pageIndex++), "20", null);
            afsServicebyCustomerPins.addAll(page);
        } while (page.size() == 20);
        Map<String, Boolean> result = new HashMap<>((int) (afsServicebyCustomerPins.size() / 0.75));
        for (AfsServicebyCustomerPin afsServicebyCustomerPin : afsServicebyCustomerPins) {
            // Only a cancel flag of 1 counts as cancellable; every other value maps to false.
            result.put(afsServicebyCustomerPin.getAfsServiceId().toString(),
                    afsServicebyCustomerPin.getCancel() == 1);
        }
        return result;
    }

    /**
     * 更新退货单、采购订单售后任务表
     * 
     * @param malreturnreqDyn 要更新售后任务表的退货单
     */
    @Override
    public void updateAfterServiceSchedule(DynamicObject malreturnreqDyn) {
        // The document argument is not used; the update is left entirely to AfterSaleUtil.
        AfterSaleUtil.updateJdAfterSaleStateInPurOder();
    }

    /**
     * 更新服务跟踪列表
     * 
     * @param model 退货单视图
     * @param afservicebillid 京东服务单号/售后单ID
     */
    @Override
    public void updateAfterSaleTrack(AbstractFormDataModel model, String afservicebillid) {
        JSONArray appendInfoSteps = JSONArray.fromObject("[4]");
        // afservicebillid is passed as the service ID together with a fixed one-element
        // append-info array.
        JSONObject compatibleServiceDetailJo =
                JdApiUtil.getServiceDetailInfo(String.valueOf(afservicebillid), appendInfoSteps);
        updateAfterSaleTrackByDetail(model, compatibleServiceDetailJo);
    }

    /**
     * 更新服务跟踪列表
     * 
     * @param model 退货单视图
     * @param compatibleServiceDetailJo 京东退货单详情
     */
    public void updateAfterSaleTrackByDetail(AbstractFormDataModel model,
            JSONObject compatibleServiceDetailJo) {
        // The key must be present, not the literal "null" and not blank; otherwise the existing
        // track table is left untouched.
        if (compatibleServiceDetailJo.containsKey("serviceTrackInfoDTOs")
                && !StringUtils.equals("null", compatibleServiceDetailJo.getString("serviceTrackInfoDTOs"))
                && StringUtils.isNotBlank(compatibleServiceDetailJo.getString("serviceTrackInfoDTOs"))) {
            JSONArray serviceTrackInfoDTOsJa =
                    compatibleServiceDetailJo.getJSONArray("serviceTrackInfoDTOs");
            TableValueSetter vs = new TableValueSetter();
            // Rows are filled from the last index down, so the list is reversed; for example,
            // three entries go to rows 2, 1 and 0.
            int index = serviceTrackInfoDTOsJa.size() - 1;
            for (Object jo : serviceTrackInfoDTOsJa) {
                JSONObject jsonObject = (JSONObject) jo;
                vs.set("afservicebillid", jsonObject.getString("afsServiceId"), index);
                // createDate must match the pattern "yyyy-MM-dd HH:mm:ss" to be converted by
                // DateUtil.
                vs.set("opdatetime",
                        DateUtil.string2date(jsonObject.getString("createDate"), "yyyy-MM-dd HH:mm:ss"),
                        index);
                vs.set("opdetail", jsonObject.getString("context"), index--);
            }
            // The old rows are deleted before the new ones are created, so the table is replaced,
            // not appended to.
            model.deleteEntryData("trackentryentity");
            model.batchCreateNewEntryRow("trackentryentity", vs);
        }
    }

    @Override
    protected String getSource() {
        // A blank or null source falls back to the JD platform value from EcPlatformEnum.
        return StringUtils.isBlank(source) ? EcPlatformEnum.ECPLATFORM_JD.getVal() : source;
    }


}
