/*
 * Builds the target orders for a push and hands them to SynOrderUtil.synCreateEasOrder, then
 * writes the returned bill numbers back onto mall order entries. assemblePushBillData reads the
 * source bill by primary key. handleAfterPushBillData fills bill number, business type, business
 * partner and totals on the generated rows. doTargetBizOperation stamps the user and status fields
 * and fills the entry settlement organization before sending all rows in one call. The business
 * flow parameter from MalOrderUtil.getBizFlowParam decides which status fields are set, and
 * write-back happens only in ERP purchase-order mode.
 */
package kd.scm.mal.common.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizTypeEnum;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.SynOrderUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.mal.common.enums.MalBizflowParamEnum;
import kd.scm.mal.common.service.AsyncPushBillService;
import kd.scm.mal.common.util.MalBizFowUtil;

public class AsyncPushEasOrderServiceImpl implements AsyncPushBillService {

    //按主键查询源单据数据
    @Override
    public DynamicObjectCollection assemblePushBillData(String billPk, String srcEntityKey) {
        // An empty key returns an empty collection without querying; a non-numeric key makes
        // Long.valueOf throw NumberFormatException.
        if(StringUtils.isEmpty(billPk)){
            return new DynamicObjectCollection();
        }
        QFilter filter=new QFilter("id","=",Long.valueOf(billPk));
        // Returns plain query rows with the fields named by getSelectFields, filtered to the one
        // id.
        return QueryServiceHelper.query(srcEntityKey,getSelectFields(),new QFilter[]{filter});
    }

    //目标单据的操作，比如提交、审核等
    @Override
    public void doTargetBizOperation(String entity, List<DynamicObject> targetData,Long userId) {
        //给创建人和修改人信息赋值
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        // Read once before the loop, so every row and the later write-back step use the same flow
        // mode.
        String bizflow = MalOrderUtil.getBizFlowParam();
        for (DynamicObject data : targetData) {
            data.set("creator",user);
            data.set("creator_id",userId);
            data.set("modifier_id",userId);
            data.set("modifier",user);
            // Each set call creates its own Date, so createtime and modifytime can differ by a few
            // milliseconds.
            data.set("createtime",new Date());
            data.set("modifytime",new Date());
            // In mall-order mode the row is marked audited by this user at once; in ERP
            // purchase-order mode it is only marked submitted; any other flow value leaves
            // billstatus as pushed.
            if(StringUtils.equalsIgnoreCase(bizflow,MalBizflowParamEnum.MALORDER.getVal())){
                data.set("auditor",user);
                data.set("auditor_id",userId);
                data.set("auditdate",new Date());
                data.set("billstatus", BillStatusEnum.AUDIT.getVal());
            }
            if(StringUtils.equalsIgnoreCase(bizflow,MalBizflowParamEnum.ERP_PURORDER.getVal())) {
                data.set("billstatus", BillStatusEnum.SUBMIT.getVal());
            }
            DynamicObjectCollection entryCol = data.getDynamicObjectCollection("materialentry");
            if(StringUtils.equalsIgnoreCase(bizflow,MalBizflowParamEnum.MALORDER.getVal())){
                data.set("cfmstatus","A");
            }
            //按首行收货组织取核算组织，给分录结算组织赋值
            if (null != entryCol && entryCol.size() > 0) {
                Long settleOrgId = 0L;
                // Only the first entry's entryrcvorg decides the company, and its id is read
                // without a null check, so that field must be set on the first entry.
                Long orgId = ((DynamicObject) entryCol.get(0).get("entryrcvorg")).getLong("id");
                Map<String, Object> result = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE,Boolean.TRUE);
                // An empty map means no accounting company was found, and the whole batch stops
                // with a business exception before anything is sent.
                if (result.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("无法获取核算组织，请检查库存组织对应核算主体的正确性。",
                            "AsyncPushEasOrderServiceImpl_0", "scm-mal-common",
                            new Object[0]));
                }
                settleOrgId = Long.valueOf(result.get("id").toString());
                for (DynamicObject entrydyo : entryCol) {
                    // Settlement organizations already set are kept and only empty ones get the
                    // company id; for example, if the first row's receiving org maps to company 5,
                    // an empty entry gets 5 while an entry holding 7 keeps 7.
                    if (settleOrgId != 0 && null == entrydyo.get("entrysettleorg")) {
                        entrydyo.set("entrysettleorg", settleOrgId);
                    }
                }
            }
        }
        // All rows go out in one call and the reply is turned into a string; it is parsed only in
        // ERP purchase-order mode.
        String msg = Parser.toString(SynOrderUtil.synCreateEasOrder(targetData));
        if(StringUtils.equalsIgnoreCase(bizflow,MalBizflowParamEnum.ERP_PURORDER.getVal())){
            // The reply is read as a JSON object keyed by each target row's primary key as a
            // string, each value holding a status and a billNumber.
            Map<String, Object> dataMap = (Map<String, Object>) JacksonJsonUtil.fromJson(msg, Map.class);
            Map<Long,String> billNoMap=new HashMap<>(8);
            for (DynamicObject data : targetData) {
                Object obj = dataMap.get(data.getPkValue().toString());
                if(null != obj && obj instanceof Map){
                    Map<String,String> detailMap=(Map<String,String>)obj;
                    // Only rows reported with status "200" count, e.g.
                    // {"123":{"status":"200","billNumber":"X"}} maps the srcentryid of every entry
                    // of row 123 to X, so mall order entries are found through their source entry
                    // ids.
                    if("200".equals(detailMap.get("status"))){
                        DynamicObjectCollection entryDyos = data.getDynamicObjectCollection("materialentry");
                        for (DynamicObject entry : entryDyos) {
                            billNoMap.put(Parser.toLong(entry.get("srcentryid")),detailMap.get("billNumber"));
                        }
                    }
                }
            }
            String selectFields = "id,entryentity.id,entryentity.erpbillnumber,entryentity.erpbillstatus";
            QFilter filter =new QFilter("entryentity.id","in",billNoMap.keySet());
            // Loads only the mall order bills owning a reported entry, with just the fields the
            // write-back sets.
            DynamicObject[] dyos = BusinessDataServiceHelper.load("mal_order",selectFields, new QFilter[]{filter});
            if(null == dyos || dyos.length <=0){
                return;
            }
            for (DynamicObject bill : dyos) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    //只回写本次同步成功的分录
                    if (!billNoMap.containsKey(entry.getLong("id"))) {
                        continue;
                    }
                    String purOrderNo = billNoMap.get(entry.getLong("id"));
                    entry.set("erpbillnumber",purOrderNo);
                    entry.set("erpbillstatus",BillStatusEnum.SUBMIT.getVal());
                }
            }
            //记录快照
            SRMStoreDataTraceHelper.saveStoreData(dyos);
        }
    }

    //下推后补充目标单据的单号、业务类型、商务伙伴和合计
    @Override
    public void handleAfterPushBillData(List<DynamicObject> targetData) {
        // Supplier ids are gathered across all rows so business partners are looked up in one
        // batch and then read per row from the map.
        Set<Long> supplierIdSet = MalBizFowUtil.getSupplierIdSet(targetData);
        Map<Long, Object> bizPartnerMap = MalBizFowUtil.getBizPartner(supplierIdSet);
        for (DynamicObject data : targetData) {
            // A bill number already present is kept; a blank one is drawn from the coding rule for
            // the row's entity type and org id.
            if(StringUtils.isBlank(data.getString("billno"))){
                String readNumber = CodeRuleServiceHelper.getNumber(data.getDataEntityType().getName(), data, data.getString("org.id"));
                data.set("billno",readNumber);
            }
            data.set("biztype",BizTypeEnum.PUR_STANDARD.getVal());
            Long supplierId = data.getLong("supplier.id");
            Object bizPartner = bizPartnerMap.get(supplierId);
            // Suppliers without a business partner leave bizpartner_id untouched.
            if (bizPartner != null) {
                data.set("bizpartner_id", bizPartner);
            }
            // Totals over materialentry are recomputed after the header fields are set, and
            // setCenterBalance runs last on each row.
            Cal4DynamicObj.calSum(data, "materialentry");
            MalBizFowUtil.setCenterBalance(data);
        }
    }

    /**
     * Does nothing for this target.
     */
    @Override
    public void handleAfterSaveTargetData(OperationResult opResult, String entity, Long srcCreatorId) {

    }
}
