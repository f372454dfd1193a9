/*
 * Builds one MESDataModel per process report row tied to a serial number. The serial number
 * relation table gives report entry ids and inspection types, and those ids select the process
 * report rows. Each row's operation entry id is mapped to its process plan id by a direct query on
 * the plan form, and the plan's entry list then supplies the previous process. The inspection type
 * map built first is the only state shared across these steps, so it must be filled before the
 * rows are read.
 */
package kd.qmc.pqt.core.agent.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.qmc.pqt.core.agent.constant.AllPcFormIdConst;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MESDataModel;
import kd.qmc.pqt.core.model.kagent.PlanEntryModel;
import kd.qmc.pqt.core.service.api.IMesDataProvider;

/**
 * @Description 获取MES-五性相关数据
 */
public class ERPMesDataProvider extends KAgentDynamicQueryServiceImpl implements IMesDataProvider<MESDataModel> {
    private static final Log log = LogFactory.getLog(ERPMesDataProvider.class);

    @Override
    public Collection<MESDataModel> queryData(FilterContext filterContext) {
        // A null context or a blank serial number yields an immutable empty list without any
        // query; otherwise the String overload does the work.
        if (filterContext == null) {
            log.warn("FilterContext为空。");
            return Collections.emptyList();
        }

        String serialNumber = filterContext.getSerialNumber();
        if (StringUtils.isEmpty(serialNumber)) {
            log.warn("FilterContext中序列号为空。");
            return Collections.emptyList();
        }
        return queryData(serialNumber);
    }

    @Override
    public Collection<MESDataModel> queryData(String serialNumber) {
        Collection<MESDataModel> result = new ArrayList<>();
        // 获取序列号对应的生产工序报工分录ID
        DynamicObjectCollection billSnRelationDc = getBillSnRelation(serialNumber, AllPcFormIdConst.FormId.SFC_REVIEWBILL);
        if (CollectionUtils.isEmpty(billSnRelationDc)) {
            log.warn(String.format("未找到序列号为%1$s单据类型为%2$s单据序列号关系表数据。", serialNumber, AllPcFormIdConst.FormId.SFC_REVIEWBILL));
            return result;
        }
        Map<Long, String> qualityStatusMap = new HashMap<>(8);
        // Relation rows with entryid 0 carry no report entry and are skipped; when two rows share
        // an entry id, the later inspection type overwrites the earlier one.
        for (DynamicObject billSn : billSnRelationDc) {
            long billEntryId = billSn.getLong("entryid");
            if (billEntryId == 0) {
                continue;
            }
            String qualityStatus = billSn.getString("entryentity.inspecttype");
            qualityStatusMap.put(billEntryId, qualityStatus);
        }
        Set<Long> billEntryIds = qualityStatusMap.keySet();
        // This check is reached when every relation row had entryid 0, which leaves nothing to
        // look up.
        if (billEntryIds.isEmpty()) {
            log.warn(String.format("序列号为%1$s单据类型为%2$s的序列号单据分录id为空。", serialNumber, AllPcFormIdConst.FormId.SFC_REVIEWBILL));
            return result;
        }
        DynamicObjectCollection processReviewBillDc = getProcessReviewBillDc(billEntryIds);
        if (CollectionUtils.isEmpty(processReviewBillDc)) {
            log.warn(String.format("序列号为%1$s关联的单据分录id在单据类型%2$s中不存在。", serialNumber, AllPcFormIdConst.FormId.SFC_REVIEWBILL));
            return result;
        }
        // 需要计划单ID+分录ID
        Set<Long> planEntryIds = processReviewBillDc.stream().map(processReviewBill -> processReviewBill.getLong("sumentry.oprentry.id")).collect(Collectors.toSet());
        // The report rows hold only the operation entry id, so the plan form is queried for the
        // owning plan id of each entry.
        DynamicObjectCollection oprEntryEntities = QueryServiceHelper.query(AllPcFormIdConst.FormId.SFC_PROCESS_PLAN_BILL,
                "id,oprentryentity.id",
                new QFilter[]{
                        new QFilter("oprentryentity.id", "in", planEntryIds)
                });
        // Collectors.toMap throws IllegalStateException if one operation entry id comes back on
        // two rows; otherwise each key maps to a single plan id.
        Map<Long, Long> planEntryIdToIDMap = oprEntryEntities.stream().collect(Collectors.toMap(k -> k.getLong("oprentryentity.id"), v -> v.getLong("id")));
        for (DynamicObject processReviewBill : processReviewBillDc) {
            MESDataModel kAgentMESModel = new MESDataModel();
            // 工单号
            kAgentMESModel.setMftOrder(processReviewBill.getString(AllPcFormIdConst.ProcessReportBillFields.WORK_NO));
            kAgentMESModel.setMaterial(processReviewBill.getString(AllPcFormIdConst.ProcessReportBillFields.MATERIEL_NUMBER));
            // 序列号
            kAgentMESModel.setSerialNumber(serialNumber);
            kAgentMESModel.setProcess(processReviewBill.getString(AllPcFormIdConst.ProcessReportBillFields.PROCESS_NAME));
            // 质检结果 检验类型,sbs_billsnrelation_mmc entryentity.inspecttype
            String qualityStatus = qualityStatusMap.get(processReviewBill.getLong(AllPcFormIdConst.ProcessReportBillFields.ENTRYENTITY_ID));
            // The inspection type is found by matching the report row's sumentry.id against the
            // relation entryid keys; a row with no match gets null.
            kAgentMESModel.setResultCheck(qualityStatus);
            kAgentMESModel.setOperator(processReviewBill.getString(AllPcFormIdConst.ProcessReportBillFields.OPERATOR));
            kAgentMESModel.setOperatorDate(processReviewBill.getString(AllPcFormIdConst.ProcessReportBillFields.OPERATE_TIME));
            long planEntryId = processReviewBill.getLong(AllPcFormIdConst.ProcessReportBillFields.PLAN_ENTRY_ID);
            // A report row whose operation entry was not returned by the plan query gets plan id
            // 0.
            long planId = planEntryIdToIDMap.getOrDefault(planEntryId, 0L);
            List<PlanEntryModel> planBillList = getPlanBillListByPlanId(planId);
            // Among the plan's entries, the first whose entry id equals this row's operation entry
            // id supplies the previous process; with no match the field stays unset. The plan list
            // is fetched again for every report row, even when rows share a plan.
            planBillList.stream().filter(planEntry -> planEntry.getEntryId() == planEntryId).findFirst().ifPresent(planEntryModel -> kAgentMESModel.setPreviousProcess(planEntryModel.getPreviousProcess()));
            result.add(kAgentMESModel);
        }
        return result;
    }
}
