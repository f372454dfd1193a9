/*
 * Finds product master data for a filter context by following linked documents. The inherited link
 * table maps entity numbers to bill ids, and SELECT_MAPPING is walked in insertion order. The
 * first entity that has linked ids is queried for its material master ids, which are then loaded
 * from the bd_material cache with number, name and model number. Later entities are not consulted
 * once one matches.
 */
package kd.qmc.pqt.core.service.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MasterDataModel;
import kd.qmc.pqt.core.service.api.IMasterDataProvider;

public class ERPMasterDataProvider extends KAgentDynamicQueryServiceImpl implements IMasterDataProvider<MasterDataModel> {
    /**
     * The LinkedHashMap keeps the put order below, which is the priority order used by queryData.
     * Each value must select exactly one column, since only column 0 of each row is read.
     */
    private static final Map<String, String> SELECT_MAPPING = new LinkedHashMap<>(16);

    // 查询不同单据时，需要查询的字段不一样
    static {
        // 生产入库单
        SELECT_MAPPING.put("im_mdc_mftmanuinbill", "billentry.material.masterid");
        // 工序流程卡
        SELECT_MAPPING.put("sfc_processreviewbill", "entryentity.materielid.masterid");
        // 工序计划单
        SELECT_MAPPING.put("sfc_processplanbill", "materielfield");
        // 生产订单
        SELECT_MAPPING.put("pom_mftorder", "treeentryentity.materielmasterid");
        // 销售订单
        SELECT_MAPPING.put("sm_salorder", "billentry.materialmasterid");
    }

    @Override
    public Collection<MasterDataModel> queryData(FilterContext filterContext) {
        Map<String, Set<Long>> billLinkUpTable = getBillLinkUpTable(filterContext);
        for (Map.Entry<String, String> entry : SELECT_MAPPING.entrySet()) {
            String entityNumber = entry.getKey();
            Set<Long> billIds = billLinkUpTable.get(entityNumber);
            if (CollectionUtils.isEmpty(billIds)) {
                // 跳过
                continue;
            }
            String selectFields = entry.getValue();
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", billIds)};
            // 查询
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), entityNumber, selectFields, filters, null, -1)) {
                // 收集物料主数据ID
                Set<Long> materialIds = new HashSet<>(16);
                for (Row row : dataSet) {
                    // The HashSet collapses repeated material ids, so two bill rows on the same
                    // material yield one model.
                    materialIds.add(row.getLong(0));
                }
                Set<String> fields = new HashSet<>(16);
                fields.add("number");
                fields.add("name");
                fields.add("modelnum");
                // 查询物料数据
                DynamicObjectType queryType = EntityMetadataCache.getSubDataEntityType("bd_material", fields);
                // One model is built per loaded material, and the result order follows the
                // returned map rather than the order of the bill rows.
                Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), queryType);
                return cache.values().stream().map(dynamicObject -> {
                    MasterDataModel masterDataModel = new MasterDataModel();
                    masterDataModel.setProductNumber(dynamicObject.getString("number"));
                    masterDataModel.setProductName(dynamicObject.getString("name"));
                    masterDataModel.setProductModel(dynamicObject.getString("modelnum"));
                    return masterDataModel;
                }).collect(Collectors.toList());
            }
        }
        // Reached only when no mapped entity has linked bill ids.
        return Collections.emptyList();
    }
}
