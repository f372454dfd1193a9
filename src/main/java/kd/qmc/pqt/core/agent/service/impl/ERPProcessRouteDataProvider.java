/*
 * Returns the process plan entries for the production order tied to a serial number. Relation rows
 * of the POM_MFTORDER form give order entry ids, and those ids select order entry rows. The entry
 * id of the first such row is passed to getPlanBillListByMftEntryId, and the list it returns is
 * passed back as is.
 */
package kd.qmc.pqt.core.agent.service.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.qmc.pqt.core.agent.constant.AllPcFormIdConst;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.PlanEntryModel;
import kd.qmc.pqt.core.service.api.IProcessRouteDataProvider;

/**
 * @Description 获取生产工艺路线（委外）
 */
public class ERPProcessRouteDataProvider extends KAgentDynamicQueryServiceImpl implements IProcessRouteDataProvider<PlanEntryModel> {

    private static final Log log = LogFactory.getLog(ERPProcessRouteDataProvider.class);

    @Override
    public Collection<PlanEntryModel> queryData(FilterContext filterContext) {
        // A null context or a blank serial number returns an immutable empty list without any
        // query.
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
    public Collection<PlanEntryModel> queryData(String serialNumber) {
        DynamicObjectCollection billSnRelationDc = getBillSnRelation(serialNumber, AllPcFormIdConst.FormId.POM_MFTORDER);
        if (CollectionUtils.isEmpty(billSnRelationDc)) {
            log.warn(String.format("未找到序列号为%1$s单据类型为%2$s单据序列号关系表数据。", serialNumber, AllPcFormIdConst.FormId.POM_MFTORDER));
            return Collections.emptyList();
        }
        // 序列号关联单据分录ID
        Set<Long> billEntryIds = new HashSet<>(billSnRelationDc.size());
        // Unlike the MES provider, this loop does not skip entry ids of 0 and passes them on with
        // the others; the set removes duplicates.
        for (DynamicObject billSn : billSnRelationDc) {
            long billEntryId = billSn.getLong("entryid");
            billEntryIds.add(billEntryId);
        }
        // 取一个工单分录ID
        DynamicObjectCollection mftEntryDC = getMftEntryDCByEntryIds(billEntryIds);
        if (CollectionUtils.isEmpty(mftEntryDC)) {
            log.warn(String.format("序列号为%1$s关联的单据分录id在单据类型%2$s中不存在。", serialNumber, AllPcFormIdConst.FormId.POM_MFTORDER));
            return Collections.emptyList();
        }
        // 对应一个工单
        long billEntryId = mftEntryDC.get(0).getLong(AllPcFormIdConst.PomMftFields.TABLE_POM_MFT_ENTRYID);
        List<PlanEntryModel> planEntryModels = getPlanBillListByMftEntryId(billEntryId);
        // An empty plan list is replaced by Collections.emptyList, which rejects adds and removes.
        if (CollectionUtils.isEmpty(planEntryModels)) {
            return Collections.emptyList();
        }
        return planEntryModels;
    }

}
