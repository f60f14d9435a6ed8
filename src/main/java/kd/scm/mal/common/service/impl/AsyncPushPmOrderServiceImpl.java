/*
 * Saves the pushed target bills through the platform operation service, then submits or submits
 * and audits them according to the business flow parameter. doTargetBizOperation saves with
 * rights, validation, workflow and interaction checks relaxed, then handleAfterSaveTargetData
 * reloads the saved bills and resets creator and modifier to the source creator inside a
 * transaction. In ERP purchase-order mode the saved ids are submitted and writeMalOrderByPm copies
 * the pm_purorderbill numbers back onto the matching mall order entries. In mall-order mode they
 * are submitted and only the submitted ids are audited.
 */
package kd.scm.mal.common.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.common.enums.MalBizflowParamEnum;
import kd.scm.mal.common.service.AsyncPushBillService;
import kd.scm.mal.common.util.MalBizFowUtil;

public class AsyncPushPmOrderServiceImpl implements AsyncPushBillService {

    /**
     * Used only by handleAfterSaveTargetData for its trace and error messages.
     */
    Log logger = LogFactory.getLog(AsyncPushPmOrderServiceImpl.class);

    @Override
    public DynamicObjectCollection assemblePushBillData(String billPk, String srcEntityKey) {
        // Reads source data exactly as the interface default does.
        return AsyncPushBillService.super.assemblePushBillData(billPk,srcEntityKey);
    }

    @Override
    public void handleAfterPushBillData(List<DynamicObject> targetData) {
    }

    //保存目标单据，再按流程参数提交或审核
    @Override
    public void doTargetBizOperation(String entity, List<DynamicObject> targetData, Long srcCreatorId) {
        //保存不做校验
        OperateOption option = OperateOption.create();
        // The same option object is reused for save and the later submit and audit calls, so these
        // flags apply to all of them unless removed.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("WF", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        OperationResult saveResult = MalBizFowUtil.doSaveOperation(entity, targetData, option);
        // Creator fix-up runs on the successfully saved ids right after save and before any
        // submit, so a failure there throws before submit or write-back can happen.
        handleAfterSaveTargetData(saveResult, entity,srcCreatorId);

        String bizflow = MalOrderUtil.getBizFlowParam();
        //mal+erp模式
        if(StringUtils.equalsIgnoreCase(bizflow,MalBizflowParamEnum.ERP_PURORDER.getVal())) {
            //提交时去掉WF参数
            option.removeVariable("WF");
            // Only ids that saved are submitted, and WF has already been removed from the shared
            // option for this call.
            MalBizFowUtil.doOperation(entity, "submit", saveResult.getSuccessPkIds().toArray(new Object[0]), option, true,
                    true);
            //保存采购单单号到商城下单数据
            writeMalOrderByPm(saveResult.getSuccessPkIds());
        }
        //mal模式
        if(StringUtils.equalsIgnoreCase(bizflow,MalBizflowParamEnum.MALORDER.getVal())) {
            OperationResult submitResult = MalBizFowUtil.doOperation(entity, "submit", saveResult.getSuccessPkIds().toArray(new Object[0]), option, true,
                   true);
            // Audit receives only the ids that the submit step reported as successful.
            MalBizFowUtil.doOperation(entity, "audit", submitResult.getSuccessPkIds().toArray(new Object[0]), option,
                    true, true);
        }
    }

    //将采购单单号回写到商城数据里面
    private void writeMalOrderByPm(List<Object> successPkIds) {
        // Empty ids are skipped and the rest parsed to Long; a non-numeric id would throw
        // NumberFormatException.
        Set<Long> pmOrderIds=new HashSet<>(16);
        for(Object objId:successPkIds){
            if (!ObjectUtils.isEmpty(objId)) {
                pmOrderIds.add(Long.parseLong(String.valueOf(objId)));
            }
        }
        QFilter qFilter=new QFilter("id", "in",pmOrderIds);
        // Each result row is one purchase-order entry carrying its source bill id, source entry id
        // and the bill number.
        String pmOrderSel="billentry.soubillid soubillid,billentry.soubillentryid soubillentryid,billno";
        DynamicObjectCollection pmPurOrderBills = QueryServiceHelper.query("pm_purorderbill", pmOrderSel, qFilter.toArray());
        Map<Long,String> pmBillNoMap=new HashMap<>();
        long malorderbillId=0L;
        for(DynamicObject bill:pmPurOrderBills){
            // Only the source bill id of the last row read is kept, and only that one mall order
            // bill is loaded below.
            malorderbillId=bill.getLong("soubillid");
            long soubillentryid=bill.getLong("soubillentryid");
            // Keyed by source entry id, so a later row with the same entry id overwrites the
            // earlier bill number.
            pmBillNoMap.put(soubillentryid,bill.getString("billno"));
        }
        // Zero means no rows came back or their source bill id was 0, in which case nothing is
        // loaded or saved.
        if(0L!=malorderbillId){
            qFilter=new QFilter("id", "=",malorderbillId);
            String selectors="billno,entryentity.id,entryentity.erpbillnumber,entryentity.erpbillstatus";
            DynamicObject[] orders = BusinessDataServiceHelper.load("mal_order", selectors, qFilter.toArray());
            for(DynamicObject order:orders){
                DynamicObjectCollection entrys = order.getDynamicObjectCollection("entryentity");
                for(DynamicObject row:entrys){
                    long entryId=row.getLong("id");
                    // For a map {501: "PO-1"}, entry 501 gets erpbillnumber PO-1 and submitted
                    // status; entries missing from the map are left unchanged.
                    if (null!=pmBillNoMap.get(entryId)){
                        row.set("erpbillnumber",pmBillNoMap.get(entryId));
                        row.set("erpbillstatus",BillStatusEnum.SUBMIT.getVal());
                    }
                }
            }
            // Saves only when the mall order bill was actually found.
            if (orders.length>0) {
                SaveServiceHelper.save(orders);
            }
        }
    }

    @Override
    public void handleAfterSaveTargetData(OperationResult opResult, String entity, Long srcCreatorId) {
        logger.info("@@@AsyncPushPmOrderServiceImpl.srcCreatorId为："+srcCreatorId);
        // toArray(new Long[0]) requires every success pk to be a Long, otherwise the JVM throws
        // ArrayStoreException.
        QFilter filter = new QFilter("id", "in", opResult.getSuccessPkIds().toArray(new Long[0]));
        // The user is loaded once and shared by every reloaded bill.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(srcCreatorId, "bos_user");
        String selectFileds = "id,creator,modifier";
        // Only id, creator and modifier are loaded, so only those can be changed and saved below.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entity, selectFileds, new QFilter[]{filter});
        for (DynamicObject dyo : dynamicObjects) {
            dyo.set("creator_id",srcCreatorId);
            dyo.set("creator",user);
            dyo.set("modifier_id",srcCreatorId);
            dyo.set("modifier",user);
        }
        //destPmOrder保存
        try (TXHandle h = TX.required()) {
            // The save runs in a required transaction; on failure it is marked for rollback and
            // rethrown so the outer catch sees it.
            try {
                SaveServiceHelper.save(dynamicObjects);
            } catch (Exception e) {
                //保存异常时回滚事务
                h.markRollback();
                throw e;
            }
        } catch (Exception e) {
            // The message and full stack trace are logged, then rethrown as a KDBizException
            // carrying the stack trace, which stops the caller before submit.
            logger.error("@@@AsyncPushPmOrderServiceImpl.保存pmOrder异常：" + e.getMessage());
            logger.error("@@@AsyncPushPmOrderServiceImpl.保存pmOrder异常,堆栈信息：" + ExceptionUtil.getStackTrace(e));
            throw new KDBizException(new ErrorCode("handle target err",
                    ResManager.loadKDString("处理目标单异常。", "AsyncPushPmOrderServiceImpl_0", "scm-mal-common",
                            new Object[0])),
                    new Object[]{ExceptionUtil.getStackTrace(e)});
        }
    }
}
