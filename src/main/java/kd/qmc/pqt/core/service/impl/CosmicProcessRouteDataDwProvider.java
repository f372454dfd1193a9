/*
 * Builds a process route from warehouse table t_dw_pqt_procroute. The material filter is assembled
 * and the rows are fetched through inherited helpers, then each row becomes a PlanEntryModel
 * linked to its neighbours by its position in the fetched array.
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
import kd.qmc.pqt.core.model.kagent.PlanEntryModel;
import kd.qmc.pqt.core.service.api.IProcessRouteDataProvider;
import kd.qmc.pqt.core.util.ConvertUtils;

/**
 * 从数据仓库表 t_dw_pqt_procroute 获取工艺路线
 */
public class CosmicProcessRouteDataDwProvider extends GeneralERPDataDwProvider implements IProcessRouteDataProvider<PlanEntryModel> {

	private static final Log log = LogFactory.getLog(CosmicProcessRouteDataDwProvider.class);

	@Override
	public Collection<PlanEntryModel> queryData(FilterContext filterContext) {
		JSONArray filters = new JSONArray();

		// The inherited helper receives the context, the column "material" and the filters array
		// that fetchData then applies.
		addMaterialFilter(filterContext, "material", filters);

		JSONArray processRouteArray = fetchData("t_dw_pqt_procroute", filters);

		// A null or empty result yields an immutable empty list, so callers never receive null.
		if (processRouteArray == null || processRouteArray.isEmpty()) {
			log.info("[CosmicProcessRouteDataDwProvider] processRoute data is empty. filterContext: {}", filterContext);
			return Collections.emptyList();
		}

		List<PlanEntryModel> result = new ArrayList<>(processRouteArray.size());

		for (int i = 0; i < processRouteArray.size(); i++) {
			JSONObject row = processRouteArray.getJSONObject(i);
			PlanEntryModel model = new PlanEntryModel();
			model.setId(ConvertUtils.toLong(row.get("id")));
			model.setEntryId(ConvertUtils.toLong(row.get("id")));
			model.setProcessNumber(ConvertUtils.toInteger(row.get("procno")));
			model.setProcessName(row.getString("procname"));

			// The previous process name comes from the row's own preproc column, while the
			// previous number is taken from the neighbouring row.
			String preProc = row.getString("preproc");
			model.setPreviousProcess(preProc);

			// 非最后一条
			if (i < processRouteArray.size() - 1) {
				// Links depend on array order, because nothing is sorted here. With procno 10, 20,
				// 30, the middle model gets next 30 and previous 10, the first gets no previous
				// number and the last gets no next.
				JSONObject nextRow = processRouteArray.getJSONObject(i + 1);
				model.setNextProcess(nextRow.getString("procname"));
				model.setNextProcessNo(ConvertUtils.toInteger(nextRow.get("procno")));
			}

			// 非第一条
			if (i > 0) {
				JSONObject prevRow = processRouteArray.getJSONObject(i - 1);
				model.setPreviousProcessNo(ConvertUtils.toInteger(prevRow.get("procno")));
			}

			result.add(model);
		}
		return result;
	}

}
