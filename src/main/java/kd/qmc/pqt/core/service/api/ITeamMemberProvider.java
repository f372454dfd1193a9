/*
 * Reverses the parent contract for team members: lookups by team number, or by team number plus
 * member name, are required, and the FilterContext query is optional.
 */
package kd.qmc.pqt.core.service.api;

import java.util.Collection;
import java.util.Collections;

import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.TeamMember;

public interface ITeamMemberProvider<T extends TeamMember> extends IDataProvider<T> {

	/**
	 * 查询大模型的相关默认团队接口
	 *
	 * @param number 团队编号
	 * @return Collection<T>
	 */
	@Override
	Collection<T> queryData(String number);

	/**
	 * 查询大模型的相关默认团队接口
	 *
	 * @param teamNumber 团队编号
	 * @param name       成员名称
	 * @return Collection<T>
	 */
	Collection<T> queryData(String teamNumber, String name);

	/**
	 * 查询大模型的相关默认团队接口
	 *
	 * @param filterContext 查询性能（异常）记录
	 * @return Collection<T>
	 */
	@Override
	default Collection<T> queryData(FilterContext filterContext) {
		// Callers holding only a FilterContext get nothing here, so team lookups must go through
		// the String overloads.
		return Collections.emptyList();
	}
}
