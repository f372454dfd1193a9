/*
 * Totals the base quantity of the sm_salorder entries for a material. The sales orders come
 * directly from the linked sales order ids or, when none are linked, from the track numbers of the
 * linked production orders. Both routes filter on billstatus C and the material master id. The
 * result is one record with the caller's serial number and the total, or an empty list when no
 * filter could be built or nothing matched.
 */
package kd.qmc.pqt.core.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.SameBatchShipmentRecord;
import kd.qmc.pqt.core.service.api.ISameBatchShipmentDataProvider;

public class ERPSameBatchShipmentDataProvider extends KAgentDynamicQueryServiceImpl implements ISameBatchShipmentDataProvider<SameBatchShipmentRecord> {

    private static final Log log = LogFactory.getLog(ERPSameBatchShipmentDataProvider.class);

    @Override
    public Collection<SameBatchShipmentRecord> queryData(FilterContext filterContext) {
        long materialId = getMaterialId(filterContext);
        String serialNumber = filterContext.getSerialNumber();
        Map<String, Set<Long>> billLinkUpTable = getBillLinkUpTable(filterContext);
        QFilter[] filters = null;
        Collection<SameBatchShipmentRecord> result = new ArrayList<>();
        // Linked sales order ids take precedence, and the production-order route is tried only
        // when there are none.
        Set<Long> saleOrderIds = billLinkUpTable.get("sm_salorder");
        if (CollectionUtils.isNotEmpty(saleOrderIds)){
            filters = new QFilter[]{
                new QFilter("id", "in", saleOrderIds),
                new QFilter("billstatus", "=", "C"),
                new QFilter("billentry.materialmasterid", "=", materialId)
            };
        } else {
            Set<Long> mftOrderIds = billLinkUpTable.get("pom_mftorder");
            if (CollectionUtils.isNotEmpty(mftOrderIds)){
                // 查询mftOrderIds的跟踪号列表
                String selectFields = "treeentryentity.tracknumber.number";
                QFilter[] mftFilters = {
                    new QFilter("id", "in", mftOrderIds),
                    new QFilter("billstatus", "=", "C"),
                    new QFilter("treeentryentity.materielmasterid", "=", materialId)
                };
                // One row comes back per order entry, so an order can supply several track
                // numbers. Empty ones are dropped and duplicates are merged by the set.
                DynamicObjectCollection mftOrders = QueryServiceHelper.query("pom_mftorder", selectFields, mftFilters);
                if (CollectionUtils.isNotEmpty(mftOrders)){
                    Set<String> trackNos = mftOrders.stream().map(dynamicObject -> dynamicObject.getString(selectFields))
                        .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
                    // If no entry has a track number, filters stays null.
                    if (!trackNos.isEmpty()){
                        filters = new QFilter[]{
                            new QFilter("billentry.tracknumber.number", "in", trackNos),
                            new QFilter("billstatus", "=", "C"),
                            new QFilter("billentry.materialmasterid", "=", materialId)
                        };
                    }
                }
            }
        }
        // A null filters value covers both cases: no linked ids at all, or no usable track number.
        if (filters == null) {
            log.warn("查询销售单数据为空。");
            return result;
        }
        List<String> listSelectFields = new ArrayList<>(8);
        listSelectFields.add("billentry.tracknumber.number");
        listSelectFields.add("billentry.baseqty");
        String selectFields = String.join(",", listSelectFields);
        DynamicObjectCollection saleDc = QueryServiceHelper.query("sm_salorder", selectFields, filters);
        if (saleDc.isEmpty()) {
            log.warn("查询销售单数据为空。");
            return result;
        }
        // 计算总发货数量：billentry.baseqty
        BigDecimal outStockQty = saleDc.stream().map(outStock -> outStock.getBigDecimal("billentry.baseqty"))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        SameBatchShipmentRecord record = new SameBatchShipmentRecord();
        record.setSerialNumber(serialNumber);
        record.setQuantity(outStockQty);
        result.add(record);
        return result;
    }
}
