/*
 * Saves the pushed purchase order bills, fills their header and entry fields, and submits or
 * submits and audits them according to the business flow parameter. handleAfterPushBillData sets
 * business type, business partner, totals and the center balance on the generated rows.
 * doTargetBizOperation saves with rights, validation, workflow and interaction checks relaxed and
 * passes the save result to handleAfterSaveTargetData. That step reloads the saved bills, sets
 * cfmstatus, creator, the entry settlement organization and the pobillno, pobillid and poentryid
 * references, and saves again in a transaction. Then the saved ids are submitted in ERP
 * purchase-order mode, or submitted and audited in mall-order mode.
 */
package kd.scm.mal.common.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.enums.BizTypeEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.mal.common.enums.MalBizflowParamEnum;
import kd.scm.mal.common.service.AsyncPushBillService;
import kd.scm.mal.common.util.MalBizFowUtil;

public class AsyncPushPurOrderServiceImpl implements AsyncPushBillService {
  
  /**
   * Used only to log save failures in handleAfterSaveTargetData.
   */
  Log logger = LogFactory.getLog(AsyncPushPurOrderServiceImpl.class);

    @Override
    public DynamicObjectCollection assemblePushBillData(String billPk, String srcEntityKey) {
        // Reads source data exactly as the interface default does.
        return AsyncPushBillService.super.assemblePushBillData(billPk,srcEntityKey);
    }

    //下推后补充目标单据的业务类型、商务伙伴和合计
    @Override
    public void handleAfterPushBillData(List<DynamicObject> targetData) {
        // Supplier ids are gathered across all rows so business partners are looked up in one
        // batch and read per row from the map.
        Set<Long> supplierIdSet = MalBizFowUtil.getSupplierIdSet(targetData);
        Map<Long, Object> bizPartnerMap = MalBizFowUtil.getBizPartner(supplierIdSet);
        for (DynamicObject data : targetData) {
            // billno is left as pushed here; only business type, partner and totals are filled.
            data.set("biztype",BizTypeEnum.PUR_STANDARD.getVal());
            Long supplierId = data.getLong("supplier.id");
            Object bizPartner = bizPartnerMap.get(supplierId);
            if (bizPartner != null) {
                // Suppliers without a business partner leave bizpartner_id untouched.
                data.set("bizpartner_id", bizPartner);
            }
            Cal4DynamicObj.calSum(data, "materialentry");
            MalBizFowUtil.setCenterBalance(data);
        }
    }

    //保存目标单据，再按流程参数提交或审核
    @Override
    public void doTargetBizOperation(String entity, List<DynamicObject> targetData, Long srcCreatorId) {
        //保存不做校验
        OperateOption option = OperateOption.create();
        // The same option object is reused for save, submit and audit, and WF stays false for all
        // of them.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("WF", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        OperationResult saveResult = MalBizFowUtil.doSaveOperation(entity, targetData, option);
        // Fix-up runs on the saved ids before any submit, so a failure there throws and nothing is
        // submitted.
        handleAfterSaveTargetData(saveResult, entity,srcCreatorId);
        //通过单据流程参数来判断要执行提交还是提交和审核的操作
        String bizflow = MalOrderUtil.getBizFlowParam();

        // Ids come from the save result once and feed the submit in both modes.
        Object[] ids = saveResult.getSuccessPkIds().toArray(new Object[0]);
        //mal+erp模式
        if(StringUtils.equalsIgnoreCase(bizflow,MalBizflowParamEnum.ERP_PURORDER.getVal())) {
            MalBizFowUtil.doOperation(entity, "submit", ids, option, true,
                    false);
        }
        //mal模式
        if(StringUtils.equalsIgnoreCase(bizflow,MalBizflowParamEnum.MALORDER.getVal())) {
            OperationResult submitResult = MalBizFowUtil.doOperation(entity, "submit", ids, option, true,
                    false);
            // Audit receives only the ids that the submit step reported as successful.
            MalBizFowUtil.doOperation(entity, "audit", submitResult.getSuccessPkIds().toArray(new Object[0]), option,
                    true, false);
        }
    }

    @Override
    public void handleAfterSaveTargetData(OperationResult opResult, String entity, Long srcCreatorId) {
        // toArray(new Long[0]) requires every success pk to be a Long, otherwise the JVM throws
        // ArrayStoreException.
        QFilter filter = new QFilter("id", "in", opResult.getSuccessPkIds().toArray(new Long[0]));
        // Only these fields are loaded, so only they can be set and saved below.
        String selectFileds = "id,billno,billstatus,cfmstatus,creator,auditor,auditdate,"
                + "materialentry.entryrcvorg,materialentry.entrysettleorg,"
                + "materialentry.pobillno,materialentry.pobillid,materialentry.poentryid";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entity, selectFileds, new QFilter[]{filter});
        // The flow parameter is read again here on its own, separate from the caller's read.
        String bizflow = MalOrderUtil.getBizFlowParam();
        for (DynamicObject dyo : dynamicObjects) {
            if(StringUtils.equalsIgnoreCase(bizflow,MalBizflowParamEnum.MALORDER.getVal())){
                dyo.set("cfmstatus","A");
            }
            // Only creator is reset, from the source creator id; modifier and auditor are left as
            // saved.
            dyo.set("creator",srcCreatorId);
            //赋值核算组织
            DynamicObjectCollection entryCol = dyo.getDynamicObjectCollection("materialentry");
            if(null!= entryCol && entryCol.size()>0 ){
                Long settleOrgId=0L;
                // An empty receiving org on the first entry is tolerated: settleOrgId stays 0 and
                // no settlement organization is filled.
                DynamicObject entryRevOrg = entryCol.get(0).getDynamicObject("entryrcvorg");
                if(!Objects.isNull(entryRevOrg)) {
                    Long orgId = entryRevOrg.getLong("id");
                    Map<String, Object> result = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE,Boolean.TRUE);
                    // An empty map means no accounting company was found, and the exception aborts
                    // before the second save.
                    if (result.isEmpty()) {
                        throw new KDBizException(ResManager.loadKDString("无法获取核算组织，请检查库存组织对应核算主体的正确性。",
                                "AsyncPushPurOrderServiceImpl_0", "scm-mal-common",
                                new Object[0]));
                    }
                    settleOrgId = Long.valueOf(result.get("id").toString());
                }
                // Each entry points back to its own bill with pobillno and pobillid from the
                // header and poentryid from its own id; these ids and the bill number exist only
                // after the first save, which is why this runs here.
                for (DynamicObject entrydyo : entryCol) {
                    // Settlement organizations already set are kept; e.g. if the first entry's org
                    // maps to company 5, an empty entry gets 5 and one holding 7 keeps 7.
                    if(settleOrgId!=0 && null==entrydyo.get("entrysettleorg")){
                        entrydyo.set("entrysettleorg",settleOrgId);
                    }
                    entrydyo.set("pobillno",dyo.get("billno"));
                    entrydyo.set("pobillid",dyo.get("id"));
                    entrydyo.set("poentryid",entrydyo.get("id"));
                }
            }
        }
        // The save runs in a required transaction; on failure it is marked for rollback and
        // rethrown so the outer catch sees it.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(dynamicObjects);
            } catch (Exception e) {
                //保存异常时回滚事务
                h.markRollback();
                throw e;
            }
        } catch (Exception e) {
            // The message and stack trace are logged, then rethrown as a KDBizException carrying
            // the stack trace, which stops the caller before submit.
            logger.error("@@@AsyncPushPurOrderServiceImpl.保存purOrder异常："+e.getMessage());
            logger.error("@@@AsyncPushPurOrderServiceImpl.保存purOrder异常,堆栈信息："+ExceptionUtil.getStackTrace(e));
            throw new KDBizException(new ErrorCode("handle target err", ResManager.loadKDString(
                    "处理目标单异常。", "AsyncPushPurOrderServiceImpl_1", "scm-mal-common", new Object[0])),
					new Object[]{ExceptionUtil.getStackTrace(e)});
        }
    }

}
