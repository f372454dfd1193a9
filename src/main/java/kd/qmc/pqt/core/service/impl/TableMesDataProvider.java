/*
 * Fetches production records from the pqt_production_record entity for one serial number or,
 * failing that, one batch number, optionally narrowed by material, and turns each row into an
 * MESDataModel. queryData builds the filters and runs the query, and buildSelectFields supplies
 * the column list. A missing key or an empty result yields an empty, mutable list, never null.
 */
package kd.qmc.pqt.core.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MESDataModel;
import kd.qmc.pqt.core.service.api.IMesDataProvider;

public class TableMesDataProvider implements IMesDataProvider<MESDataModel> {

    private static final Log log = LogFactory.getLog(TableMesDataProvider.class);
    /**
     * 从生产数据表中查询数据
     *
     * @param filterContext 查询条件上下文
     * @return 数据集合
     */
    @Override
    public Collection<MESDataModel> queryData(FilterContext filterContext) {

        // Serial number takes priority. When both it and the batch number are filled, only the
        // serial number is filtered on, so a context with serial SN1 and batch B1 matches every
        // row with serialnumber SN1 whatever its lot.
        String serialNumber = filterContext.getSerialNumber();
        String batchNumber = filterContext.getBatchNumber();
        List<QFilter> filterList = new ArrayList<>(4);
        if (StringUtils.isNotBlank(serialNumber)){
            filterList.add(new QFilter("serialnumber", QCP.equals, serialNumber));
        } else if (StringUtils.isNotBlank(batchNumber)){
            filterList.add(new QFilter("lotnumber", QCP.equals, batchNumber));
        } else {
            // Without either key the query would have no bounding condition, so the method stops
            // here and returns an empty list.
            log.info("[TableMesDataProvider] 序列号和批号均为空，无法查询。filterContext={}", filterContext);
            return new ArrayList<>();
        }
        // Material is an extra condition, added only when non-blank. It is passed alongside the
        // serial or batch filter, so both must match.
        if (StringUtils.isNotBlank(filterContext.getMaterialNumber())){
            filterList.add(new QFilter("material", QCP.equals, filterContext.getMaterialNumber()));
        }
        String selectFields = buildSelectFields();
        // The select string must name every field read in the loop below; a field left out of it
        // would not be available on the returned rows.
        DynamicObjectCollection records = QueryServiceHelper.query("pqt_production_record", selectFields, filterList.toArray(new QFilter[0]));
        if (CollectionUtils.isEmpty(records)){
            log.info("[TableMesDataProvider] pqt_production_record 未查到数据。serialNumber={}, batchNumber={}, material={}", 
                    serialNumber, batchNumber, filterContext.getMaterialNumber());
            return new ArrayList<>();
        }
        List<MESDataModel> result = new ArrayList<>(records.size());
        for (DynamicObject record : records){
            MESDataModel model = new MESDataModel();
            // Each row maps to a fresh model, with every value read as a string, including
            // operatordate. Note that previousprocessnum lands in the previousProcess property.
            model.setMftOrder(record.getString("mftorder"));
            model.setMaterial(record.getString("material"));
            model.setSerialNumber(record.getString("serialnumber"));
            model.setProcess(record.getString("process"));
            model.setPreviousProcess(record.getString("previousprocessnum"));
            model.setWorkstation(record.getString("workstation"));
            model.setPreviousWorkstation(record.getString("previousworkstation"));
            model.setResultCheck(record.getString("resultcheck"));
            model.setKeySerial(record.getString("keypartserialno"));
            model.setOperator(record.getString("operatorname"));
            model.setOperatorDate(record.getString("operatordate"));
            result.add(model);
        }
        return result;
    }

    /**
     * 构建查询字段串
     * @return 以逗号分隔的查询字段
     */
    private String buildSelectFields() {
        // The twelve column names are joined into one comma-separated string such as
        // "id,mftorder,material,...", which is the form QueryServiceHelper.query takes as its
        // select argument.
        List<String> fields = new ArrayList<>(12);

        fields.add("id");                    // 主键
        fields.add("mftorder");              // 生产订单(编号)
        fields.add("material");              // 产品编码(编号)
        fields.add("serialnumber");          // 产品序列号(编号)
        fields.add("process");               // 工序编号(编号)
        fields.add("previousprocessnum");    // 上工序序号(编号)
        fields.add("workstation");           // 工作站(编号)
        fields.add("previousworkstation");   // 上工位(编号)
        fields.add("resultcheck");           // 检验结果(编号)
        fields.add("keypartserialno");       // 关键件序列号(编号)
        fields.add("operatorname");          // 操作人员(编号)
        fields.add("operatordate");          // 操作时间

        return String.join(",", fields);
    }
}
