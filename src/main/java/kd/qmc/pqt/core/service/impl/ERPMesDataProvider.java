/*
 * Builds production and assembly report rows for one serial number and material. It takes the
 * report bill ids linked to the serial number from the link-up table the parent class builds. It
 * collects a quality status per report entry from the serial-number relation rows. It then queries
 * audited report bills for the material and maps each returned row to a MESDataModel. The previous
 * process comes from the row's plan entries. Every failed step returns an empty, mutable
 * collection, never null.
 */
package kd.qmc.pqt.core.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MESDataModel;
import kd.qmc.pqt.core.model.kagent.PlanEntryModel;
import kd.qmc.pqt.core.service.api.IMesDataProvider;

/**
 * 生产/装配数据
 */
public class ERPMesDataProvider extends KAgentDynamicQueryServiceImpl implements IMesDataProvider<MESDataModel> {
    private static final Log log = LogFactory.getLog(ERPMesDataProvider.class);

    @Override
    public Collection<MESDataModel> queryData(FilterContext filterContext) {
        // 物料id
        long materialId = getMaterialId(filterContext);
        //当前序列号
        String serialNumber = filterContext.getSerialNumber();
        // 集联表的所有单据id
        Map<String, Set<Long>> billLinkUpTable = getBillLinkUpTable(filterContext);
        //包装数据
        Collection<MESDataModel> result = new ArrayList<>();
        //生产/装配报工单
        Set<Long> reviewBillIds = billLinkUpTable.get("sfc_processreviewbill");
        // With no linked report bills there is nothing to query, so a warning naming the serial
        // number and bill type is logged and the empty result is returned.
        if (CollectionUtils.isEmpty(reviewBillIds)) {
            log.warn(String.format("\u5e8f\u5217\u53f7\u4e3a%1$s\u5355\u636e\u7c7b\u578b\u4e3a%2$s\u7684\u5e8f\u5217\u53f7\u5355\u636e\u5206\u5f55id\u4e3a\u7a7a\u3002", serialNumber, "sfc_processreviewbill"));
            return result;
        }
        // Keyed by report entry id, with the quality status as value. It is filled only for a
        // non-blank serial number, so a blank serial number leaves every result's result check
        // null.
        Map<Long, String> qualityStatusMap = new HashMap<>(8);
        // 序列号关系表中单据类型为生产/装配报工的记录，按分录id取质量状态，用于结果检测
        if (StringUtils.isNotBlank(serialNumber)) {
            DynamicObjectCollection billSnRelationDc = getBillSnRelation(serialNumber, "sfc_processreviewbill");
            if (CollectionUtils.isNotEmpty(billSnRelationDc)) {
                for (DynamicObject billSn : billSnRelationDc) {
                    //单据分录id
                    long billEntryId = billSn.getLong("entryid");
                    // Rows with entry id 0 are kept out of the map, so a report row whose
                    // entryentity.id reads as 0 never picks up their status.
                    if (billEntryId == 0) {
                        continue;
                    }
                    //质量状态
                    String qualityStatus = billSn.getString("entryentity.qualitystatus");
                    // If two relation rows share an entry id, the later one overwrites the earlier
                    // status.
                    qualityStatusMap.put(billEntryId, qualityStatus);
                }
            }
        }
        //查询生产装配报工单。条件：id，已审核，物料
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", reviewBillIds),
                new QFilter("billstatus", "=", "C"),
                new QFilter("entryentity.materielid.masterid", "=", materialId)};
        //单据查询
        DynamicObjectCollection processReviewBillDc = getProcessReviewBillDc(filters);
        // The linked ids exist but none is an audited bill for this material, so the empty result
        // is returned after a warning.
        if (CollectionUtils.isEmpty(processReviewBillDc)) {
            log.warn(String.format("\u5e8f\u5217\u53f7\u4e3a%1$s\u5173\u8054\u7684\u5355\u636e\u5206\u5f55id\u5728\u5355\u636e\u7c7b\u578b%2$s\u4e2d\u4e0d\u5b58\u5728\u3002", serialNumber, "sfc_processreviewbill"));
            return result;
        }
        //生产/装配报工最终数据
        for (DynamicObject processReviewBill : processReviewBillDc) {
            // Every field below is read from entryentity paths, so each returned row carries one
            // report entry's values and yields one model.
            MESDataModel kAgentMESModel = new MESDataModel();
            //工单号
            kAgentMESModel.setMftOrder(processReviewBill.getString("entryentity.proplanid.workn"));
            //产品型号
            kAgentMESModel.setMaterial(processReviewBill.getString("entryentity.materielid.masterid.number"));
            //序列号
            kAgentMESModel.setSerialNumber(serialNumber);
            //工序
            kAgentMESModel.setProcess(processReviewBill.getString("entryentity.proplanentryid.processcode.name"));
            //结果检测
            String qualityStatus = qualityStatusMap.get(processReviewBill.getLong("entryentity.id"));
            // This is null when the relation rows held no status for this entry id.
            kAgentMESModel.setResultCheck(qualityStatus);
            //操作员
            kAgentMESModel.setOperator(processReviewBill.getString("creator.name"));
            //操作时间
            kAgentMESModel.setOperatorDate(processReviewBill.getString("modifytime"));
            // The plan id selects the plan entries to load, and the plan entry id picks one of
            // them; both are read per row.
            long planId = processReviewBill.getLong("entryentity.proplanid.id");
            long planEntryId = processReviewBill.getLong("entryentity.proplanentryid.id");
            // The plan entries are loaded again for every row, even when rows share a plan. If no
            // entry id matches, the previous process stays unset. Example: entries with ids 11 and
            // 12 and planEntryId 12 take entry 12's previous process.
            List<PlanEntryModel> planBillList = getPlanBillListByPlanId(planId);
            planBillList.stream().filter(planEntry -> planEntry.getEntryId() == planEntryId).findFirst().ifPresent(planEntryModel -> kAgentMESModel.setPreviousProcess(planEntryModel.getPreviousProcess()));
            //保存
            result.add(kAgentMESModel);
        }
        // Models appear in the order the report query returned the rows.
        return result;
    }
}
