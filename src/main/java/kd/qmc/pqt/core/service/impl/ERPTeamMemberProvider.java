/*
 * Loads a team's members from the entries of the pqt_initteam rows that match the team number,
 * have status C and have enable 1, optionally narrowed to one entry user name. Each entry row is
 * mapped to a TeamMember.
 */
package kd.qmc.pqt.core.service.impl;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.pqt.core.model.kagent.TeamMember;
import kd.qmc.pqt.core.service.api.ITeamMemberProvider;

public class ERPTeamMemberProvider implements ITeamMemberProvider<TeamMember> {

    @Override
    public Collection<TeamMember> queryData(String teamNumber) {
        // An empty name means no name filter, because the two-argument method adds that condition
        // only for a non-empty name.
        return queryData(teamNumber, "");
    }

    @Override
    public Collection<TeamMember> queryData(String teamNumber, String name) {
        if (StringUtils.isEmpty(teamNumber)){
            // 默认团队编号
            teamNumber = "init01";
        }
        String entryKey = "entryentity";
        // 查询条件：团队编号，可选的分录用户名称，审核状态，启用，且分录表id大于0
        QFilter filterType = new QFilter("number", "=", teamNumber);
        if (StringUtils.isNotEmpty(name)){
            filterType = filterType.and(new QFilter(String.join(".", entryKey, "username"), "=", name));
        }
        filterType = filterType.and(new QFilter("status", "=", "C"))
            .and(new QFilter("enable", "=", "1"))
            .and(new QFilter(String.join(".", entryKey, "id"), ">", 0L));
        // 查询字段
        String selectProperties = String.join(",", String.join(".", entryKey, "id"), String.join(".", entryKey, "username"),
            String.join(".", entryKey, "depart"), String.join(".", entryKey, "position"), String.join(".", entryKey, "post"),
            String.join(".", entryKey, "email"), String.join(".", entryKey, "responsibilities"));
        String entityName = "pqt_initteam";
        DynamicObjectCollection defaultTeam = QueryServiceHelper.query(entityName, selectProperties, new QFilter[]{filterType});
        // One member is created per returned entry row, and the collection is empty when nothing
        // matches.
        Collection<TeamMember> collection = new ArrayList<>(defaultTeam.size());
        for (DynamicObject d : defaultTeam) {
            TeamMember member = new TeamMember();
            member.setName(d.getString(String.join(".", entryKey, "username")));
            member.setDepart(d.getString(String.join(".", entryKey, "depart")));
            member.setPosition(d.getString(String.join(".", entryKey, "position")));
            member.setPost(d.getString(String.join(".", entryKey, "post")));
            member.setEmail(d.getString(String.join(".", entryKey, "email")));
            member.setResponsibility(d.getString(String.join(".", entryKey, "responsibilities")));
            collection.add(member);
        }
        return collection;
    }

}
