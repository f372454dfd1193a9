/*
 * Reads MES production records from the data warehouse table t_dw_pqt_product_record for one
 * serial number and maps each returned row to an MESDataModel. queryData builds a JSON array of
 * remote filter objects: the serial-number condition first, then whatever the inherited
 * addMaterialFilter appends for the "material" column. It hands the array to the inherited
 * fetchData and converts the JSON rows with boxMESDataModel.
 */
package kd.qmc.pqt.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MESDataModel;
import kd.qmc.pqt.core.service.api.IMesDataProvider;

/**
 * 从数据仓库的生产记录表查询 MES 数据。
 */
public class TableMesDataDwProvider extends GeneralERPDataDwProvider implements IMesDataProvider<MESDataModel> {

    private static final Log log = LogFactory.getLog(TableMesDataDwProvider.class);

    @Override
    public Collection<MESDataModel> queryData(FilterContext filterContext) {
        // The serial-number condition is always added, and its value is passed on as is even when
        // null or blank.
        String serialNumber = filterContext.getSerialNumber();
        // remote filter
        JSONArray filters = new JSONArray();
        JSONObject filter = new JSONObject();
        // Each condition carries its own bracket counts and a logic operator. Zero brackets with
        // AND makes this a plain condition joined to the next one.
        filter.put("leftBrackets", 0);
        filter.put("fieldName", "serialnumber");
        filter.put("compareType", "EQUAL");
        filter.put("value", serialNumber);
        filter.put("rightBrackets", 0);
        filter.put("logicOp", "AND");

        filters.add(filter);

        addMaterialFilter(filterContext, "material", filters);

        JSONArray mesDatas = this.fetchData("t_dw_pqt_product_record", filters);
        // An empty result is logged and returned as an immutable empty list rather than null.
        if (mesDatas.isEmpty()) {
            log.info("[IMesDataProvider-DC] mesDatas is empty. filterContext: {}", filterContext);
            return Collections.emptyList();
        }
        List<MESDataModel> result = new ArrayList<>(10);
        boxMESDataModel(result, mesDatas);

        return result;
    }

    private void boxMESDataModel(Collection<MESDataModel> result, JSONArray boxJsonArray) {
        boxJsonArray.forEach(recordItem -> {
            // Every element must be a JSONObject; any other element type makes the cast throw.
            JSONObject record = (JSONObject)recordItem;

            MESDataModel mesDataModel = new MESDataModel();
            result.add(mesDataModel);

            mesDataModel.setMftOrder(record.getString("mftorder"));
            mesDataModel.setMaterial(record.getString("material"));
            mesDataModel.setSerialNumber(record.getString("serialnumber"));
            mesDataModel.setProcess(record.getString("process"));
            mesDataModel.setResultCheck(record.getString("resultcheck"));
            // The operatorname column fills the operator field. The date stays the string the
            // warehouse sent and is not parsed.
            mesDataModel.setOperator(record.getString("operatorname"));
            mesDataModel.setOperatorDate(record.getString("operatordate"));
        });
    }

}
