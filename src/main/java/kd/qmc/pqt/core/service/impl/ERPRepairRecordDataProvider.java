/*
 * Reads repair records from the pqt_repair_record entity through an ORM query. It builds at most
 * two filters: a serial-number condition, or a batch-number one when the serial number is blank,
 * plus a material-number condition. With no filter at all it returns an empty list without
 * querying. Nine fields are selected and copied by the same names into RepairRecord objects.
 */
package kd.qmc.pqt.core.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.RepairRecord;
import kd.qmc.pqt.core.service.api.IRepairRecordDataProvider;

public class ERPRepairRecordDataProvider implements IRepairRecordDataProvider<RepairRecord> {
    private static final Log log = LogFactory.getLog(ERPRepairRecordDataProvider.class);

    @Override
    public Collection<RepairRecord> queryData(FilterContext filterContext) {
        // At most two filters are ever added: one identifier condition and one material condition.
        List<QFilter> filterList = new ArrayList<>(4);
        String serialNumber = filterContext.getSerialNumber();
        String batchNumber = filterContext.getBatchNumber();
        // The serial number wins over the batch number; the batch number is used only when the
        // serial number is blank.
        if (StringUtils.isNotBlank(serialNumber)) {
            filterList.add(new QFilter("defectivesn", "=", serialNumber));
        } else if (StringUtils.isNotBlank(batchNumber)) {
            filterList.add(new QFilter("lotnumber", "=", batchNumber));
        }
        // The material is matched by its number string from the context, not by an id.
        if (StringUtils.isNotBlank(filterContext.getMaterialNumber())) {
            filterList.add(new QFilter("material", "=", filterContext.getMaterialNumber()));
        }
        // An empty list means the serial number, batch number and material number were all blank,
        // so the method returns without running a query.
        if (filterList.isEmpty()) {
            log.info("[ERPRepairRecordDataProvider] 过滤条件为空，不查询。filterContext: {}",
                    filterContext);
            return Collections.emptyList();
        }

        // The same names are selected here and read back in the mapping loop, so a field added or
        // renamed must change in both places.
        List<String> selectFields = new ArrayList<>(10);
        selectFields.add("mftorder");
        selectFields.add("defectivesn");
        selectFields.add("lotnumber");
        selectFields.add("productmodel");
        selectFields.add("material");
        selectFields.add("defecttype");
        selectFields.add("repairmanname");
        selectFields.add("repairtime");
        selectFields.add("repairprocess");

        String selectFieldsStr = String.join(",", selectFields);
        // The filters are ANDed by the query, so a serial number and a material number must both
        // match.
        DynamicObjectCollection dc = QueryServiceHelper.query("pqt_repair_record", selectFieldsStr,
                filterList.toArray(new QFilter[0]));
        // A null or empty query result returns an immutable empty list after an info log.
        if (dc == null || dc.isEmpty()) {
            log.info("[ERPRepairRecordDataProvider] pqt_repair_record data is empty. filterContext: {}",
                    filterContext);
            return Collections.emptyList();
        }

        // Records keep the query's row order, one per row.
        List<RepairRecord> result = new ArrayList<>(dc.size());
        for (DynamicObject obj : dc) {
            RepairRecord record = new RepairRecord();
            record.setMftOrder(obj.getString("mftorder"));
            record.setDefectiveSn(obj.getString("defectivesn"));
            record.setLotNumber(obj.getString("lotnumber"));
            record.setProductModel(obj.getString("productmodel"));
            record.setMaterial(obj.getString("material"));
            record.setDefectiveType(obj.getString("defecttype"));
            record.setRepairman(obj.getString("repairmanname"));
            record.setRepairTime(obj.getString("repairtime"));
            record.setRepairProcess(obj.getString("repairprocess"));
            result.add(record);
        }
        return result;
    }
}
