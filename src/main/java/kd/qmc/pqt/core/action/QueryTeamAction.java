/*
 * Finds team members by number and name across all configured data sources. The result comes back
 * as JSON with a "hasData" flag. Missing inputs become empty strings, and the query still runs
 * with them.
 */
package kd.qmc.pqt.core.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.qmc.pqt.core.model.datasource.EightDDataSource;
import kd.qmc.pqt.core.model.kagent.TeamMember;
import kd.qmc.pqt.core.service.api.ITeamMemberProvider;
import kd.qmc.pqt.core.service.impl.ConfiguredDataSourceService;
import kd.qmc.pqt.core.util.DataSourceHelper;

/**
 * 查询团队成员
 */
public class QueryTeamAction implements IGPTAction {

    /**
     * 数据源列表
     */
    private List<EightDDataSource> dataSourceList = ConfiguredDataSourceService.getInstance().getDataSourceList();

    /**
     * The script argument is ignored, and every call runs the same team query.
     */
    @Override
    public Map<String, String> invokeAction(String script, Map<String, String> inputParam) {
        String number = "";
        String name = "";
        if (!ObjectUtils.isEmpty(inputParam)) {
            number = inputParam.getOrDefault("number", "");
            name = inputParam.getOrDefault("name", "");
        }

        Map<String, String> mapOutput = new HashMap<>(4);
        // The incoming "number" becomes the billNo argument of getDefaultTeam.
        String stringData = getDefaultTeam(number, name);
        mapOutput.put("data", stringData);
        mapOutput.put("hasData", String.valueOf(StringUtils.isNotEmpty(stringData)));
        mapOutput.put("message", "");
        return mapOutput;

    }

    /**
     * 查询默认团队成员数据
     */
    protected String getDefaultTeam(String billNo, String name) {
        // 批量查询
        List<ITeamMemberProvider> memberProviders = DataSourceHelper.getQueryServices(ITeamMemberProvider.class, dataSourceList);

        // The results of all providers are concatenated in order, and members returned by several
        // sources are kept more than once.
        Collection<TeamMember> collection = new ArrayList<>();

        for (ITeamMemberProvider p : memberProviders) {
            Collection<TeamMember> members = p.queryData(billNo, name);
            // Providers that return null or nothing are skipped.
            if (CollectionUtils.isNotEmpty(members)) {
                collection.addAll(members);
            }
        }

        // An empty merged result becomes "" so that hasData is "false".
        if (CollectionUtils.isEmpty(collection)) {
            return "";
        }
        return SerializationUtils.toJsonString(collection);
    }

}
