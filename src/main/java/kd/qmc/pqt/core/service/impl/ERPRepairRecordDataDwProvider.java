/*
 * Fetches repair records from t_dw_pqt_repair_record and maps each row to a RepairRecord. The
 * filter array gets either a serial-number or a batch-number condition, then whatever the
 * inherited addMaterialFilter adds for the material field. A null or empty fetch returns an
 * immutable empty list.
 */
package kd.qmc.pqt.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.RepairRecord;
import kd.qmc.pqt.core.service.api.IRepairRecordDataProvider;

public class ERPRepairRecordDataDwProvider extends GeneralERPDataDwProvider implements IRepairRecordDataProvider<RepairRecord> {
    private static final Log log = LogFactory.getLog(ERPRepairRecordDataDwProvider.class);

    @Override
    public Collection<RepairRecord> queryData(FilterContext filterContext) {
        JSONArray filters = new JSONArray();
        String serialNumber = filterContext.getSerialNumber();
        String batchNumber = filterContext.getBatchNumber();

        // The serial number takes precedence over the batch number. Example: serial "A" with batch
        // "B" filters only on defectivesn = A. With both blank, neither condition is added.
        if (StringUtils.isNotBlank(serialNumber)) {
            JSONObject filter = new JSONObject();
            filter.put("leftBrackets", 0);
            filter.put("fieldName", "defectivesn");
            filter.put("compareType", "EQUAL");
            filter.put("value", serialNumber);
            filter.put("rightBrackets", 0);
            // Both conditions carry AND as their logic operator and have no brackets.
            filter.put("logicOp", "AND");
            filters.add(filter);
        } else if (StringUtils.isNotBlank(batchNumber)) {
            JSONObject filter = new JSONObject();
            filter.put("leftBrackets", 0);
            filter.put("fieldName", "lotnumber");
            filter.put("compareType", "EQUAL");
            filter.put("value", batchNumber);
            filter.put("rightBrackets", 0);
            filter.put("logicOp", "AND");
            filters.add(filter);
        }
        // The condition is built by the inherited helper into the same array, using the warehouse
        // column name material.
        addMaterialFilter(filterContext, "material", filters);

        JSONArray repairRecordArray = fetchData("t_dw_pqt_repair_record", filters);
        // fetchData may return null, so both null and empty are treated as no data.
        if (repairRecordArray == null || repairRecordArray.isEmpty()) {
            log.info("[ERPRepairRecordDataDwProvider] repairRecord data is empty. filterContext: {}",
                    filterContext);
            return Collections.emptyList();
        }

        // The list is sized to the row count, because every row yields exactly one record.
        List<RepairRecord> result = new ArrayList<>(repairRecordArray.size());
        for (int i = 0; i < repairRecordArray.size(); i++) {
            JSONObject row = repairRecordArray.getJSONObject(i);

            RepairRecord record = new RepairRecord();
            record.setMftOrder(row.getString("mftorder"));
            record.setDefectiveSn(row.getString("defectivesn"));
            record.setLotNumber(row.getString("lotnumber"));
            record.setProductModel(row.getString("productmodel"));
            record.setMaterial(row.getString("material"));
            // The column is defecttype but the setter is setDefectiveType, and repairmanname feeds
            // setRepairman. Keep these pairings in step with the warehouse columns.
            record.setDefectiveType(row.getString("defecttype"));
            record.setRepairman(row.getString("repairmanname"));
            record.setRepairTime(row.getString("repairtime"));
            record.setRepairProcess(row.getString("repairprocess"));

            result.add(record);
        }
        return result;
    }
}
