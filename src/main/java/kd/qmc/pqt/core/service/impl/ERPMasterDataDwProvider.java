/*
 * Turns the production work orders returned for the context's serial number into master-data
 * models, one per work order, copying model number, material number and material name from the
 * JSON rows. A null or empty lookup result gives an empty list. No deduplication is done, so a
 * repeated material appears once per work order.
 */
package kd.qmc.pqt.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MasterDataModel;
import kd.qmc.pqt.core.service.api.IMasterDataProvider;

public class ERPMasterDataDwProvider extends GeneralERPDataDwProvider implements IMasterDataProvider<MasterDataModel> {
    @Override
    public Collection<MasterDataModel> queryData(FilterContext filterContext) {
        Collection<MasterDataModel> result = new ArrayList<>(10);
        String serialNumber = filterContext.getSerialNumber();
        // 查询SN生产工单
        JSONArray workOrderArray = getMftJsonArray(serialNumber);
        if (workOrderArray == null || workOrderArray.isEmpty()) {
            return result;
        }
        for (int i = 0; i < workOrderArray.size(); i++) {
            JSONObject workOrder = workOrderArray.getJSONObject(i);
            // 主数据信息
            MasterDataModel masterDataModel = new MasterDataModel();
            masterDataModel.setProductModel(workOrder.getString("modelnum"));
            masterDataModel.setProductNumber(workOrder.getString("material"));
            masterDataModel.setProductName(workOrder.getString("materialname"));
            // 添加到结果集
            result.add(masterDataModel);
        }
        return result;
    }
}
