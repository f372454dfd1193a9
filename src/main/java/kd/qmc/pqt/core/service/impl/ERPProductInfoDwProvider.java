/*
 * Turns the production order rows that getMftJsonArray returns for the serial number into
 * MftPomModel objects. Each model carries the order's ids and bill number, its base quantities
 * (total, qualified, scrapped and stored), the base unit and the tracking number.
 */
package kd.qmc.pqt.core.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MftPomModel;
import kd.qmc.pqt.core.service.api.IProductInfoProvider;
import kd.qmc.pqt.core.syncutils.KAgentCommonUtils;

public class ERPProductInfoDwProvider extends GeneralERPDataDwProvider implements IProductInfoProvider<MftPomModel> {

    @Override
    public Collection<MftPomModel> queryData(FilterContext filterContext) {
        String serialNumber = filterContext.getSerialNumber();
        // 生产订单信息
        Collection<MftPomModel> result = new ArrayList<>();
        // 生产订单
        JSONArray mftJsonArray = getMftJsonArray(serialNumber);

        // A null or empty array returns the empty, mutable list.
        if (mftJsonArray == null || mftJsonArray.size() == 0)
            return result;

        // Each element is cast to JSONObject and yields one model, in array order. getBigDecimal
        // returns null for a missing quantity key.
        for (Object o : mftJsonArray) {
            JSONObject mftJson = (JSONObject) o;

            MftPomModel mftPomModel = new MftPomModel();
            result.add(mftPomModel);
            mftPomModel.setId(KAgentCommonUtils.parseLong(mftJson.get("id")));
            mftPomModel.setEntryId(KAgentCommonUtils.parseLong(mftJson.get("treeentryentity_id")));
            mftPomModel.setNumber(mftJson.getString("billno"));

            // 基本数量
            mftPomModel.setBaseQty(mftJson.getBigDecimal("base_qty"));

            // 基本合格数量
            mftPomModel.setBaseQuaQty(mftJson.getBigDecimal("base_quaqty"));

            // 基本报废数量
            mftPomModel.setBaseWastQty(mftJson.getBigDecimal("base_wastqty"));

            // 基本入库数量
            mftPomModel.setBaseInQty(mftJson.getBigDecimal("base_inqty"));

            // 基本单位
            mftPomModel.setBaseUnit(mftJson.getString("base_unit"));

            // 追溯码
            mftPomModel.setTrackNo(mftJson.getString("trackno"));
        }

        return result;
    }


}
