/*
 * Builds the process route for one material from pqt_procroute. Rows are queried sorted by procno,
 * and each becomes a PlanEntryModel whose previous and next process numbers, and next process
 * name, come from the adjacent rows.
 */
package kd.qmc.pqt.core.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.PlanEntryModel;
import kd.qmc.pqt.core.service.api.IProcessRouteDataProvider;

/**
 * 按物料从 pqt_procroute 查询工艺路线
 */
public class CosmicProcessRouteDataProvider extends KAgentDynamicQueryServiceImpl implements IProcessRouteDataProvider<PlanEntryModel> {

	private static final Log log = LogFactory.getLog(CosmicProcessRouteDataProvider.class);

	@Override
	public Collection<PlanEntryModel> queryData(FilterContext filterContext) {
		String materialNumber = filterContext.getMaterialNumber();
		// Only the context's material number filters the query.
		QFilter[] filters = {new QFilter("material", "=", materialNumber)};
		String selectFields = "id,procno,procname,preproc,prestn";

		// Ordering by procno makes list position follow process number, which the neighbour links
		// below depend on.
		DynamicObjectCollection processRouteList = QueryServiceHelper.query(
				"pqt_procroute", selectFields,
				filters, "procno");
		// When the material has no route, the method logs the material number and returns an
		// immutable empty list.
		if (processRouteList == null || processRouteList.isEmpty()){
			log.info("[CosmicProcessRouteDataProvider] processRoute data is empty. materialNumber: {}", materialNumber);
			return Collections.emptyList();
		}

		List<PlanEntryModel> result = new ArrayList<>(processRouteList.size());

		for (int i = 0; i < processRouteList.size(); i++) {
			DynamicObject row = processRouteList.get(i);
			PlanEntryModel model = new PlanEntryModel();
			model.setId(row.getLong("id"));
			model.setEntryId(row.getLong("id"));
			model.setProcessNumber(row.getInt("procno"));
			model.setProcessName(row.getString("procname"));

			// The previous process name is read from this row's preproc value, not from the prior
			// row.
			String preProc = row.getString("preproc");
			model.setPreviousProcess(preProc);

			// 非第一条
			if (i > 0) {
				// With rows procno 10, 20, 30, the row at 20 gets previous number 10 and next
				// number 30, plus the name of the row at 30. The first row gets no previous number
				// and the last gets no next.
				DynamicObject prevRow = processRouteList.get(i - 1);
				model.setPreviousProcessNo(prevRow.getInt("procno"));
			}

			// 非最后一条
			if (i < processRouteList.size() - 1) {
				DynamicObject nextRow = processRouteList.get(i + 1);
				model.setNextProcess(nextRow.getString("procname"));
				model.setNextProcessNo(nextRow.getInt("procno"));
			}

			result.add(model);
		}

		return result;
	}

}
