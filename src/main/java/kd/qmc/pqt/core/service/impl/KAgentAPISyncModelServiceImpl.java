/*
 * Looks up the single pqt_k_agent record whose appid matches the given value and whose status is
 * C. It then either copies that record's connection and identity fields into a KAgentAPISyncModel
 * or reports whether the record exists. getInstance hands out the shared instance kept by
 * Singleton. Both lookups build the same two-condition filter on their own, so a change to the
 * match rule must be made in both methods.
 */
package kd.qmc.pqt.core.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.pqt.core.model.kagent.KAgentAPISyncModel;
import kd.qmc.pqt.core.service.api.IKAgentAPISyncModelService;
import kd.qmc.pqt.core.util.Singleton;

/**
 * 获取 K Agent 接口同步配置的服务类
 */
public class KAgentAPISyncModelServiceImpl implements IKAgentAPISyncModelService {
    public static final Log log = LogFactory.getLog(KAgentAPISyncModelServiceImpl.class);

    public static IKAgentAPISyncModelService getInstance() {
        return Singleton.getInstance(KAgentAPISyncModelServiceImpl.class);
    }

    /**
     * 根据应用ID获取已审核的接口同步模型
     * @param appId 应用ID
     * @return 接口同步模型，未找到时各字段为空
     */
    @Override
    public KAgentAPISyncModel getKAgentAPISyncModel(String appId) {
        QFilter filter = new QFilter("appid", "=", appId);
        // Both conditions must hold: a record with the right appid but any other status is treated
        // as absent.
        filter.and("status", "=", "C");
        DynamicObject kAgent = BusinessDataServiceHelper.loadSingleFromCache("pqt_k_agent", filter.toArray());
        // The model is created whether or not a record matches, so callers never get null. If
        // none matches, every field keeps its default, so existsKAgentAPISyncModel is the way to
        // tell "not found" from "found with empty fields".
        KAgentAPISyncModel syncModel = new KAgentAPISyncModel();
        if (kAgent != null) {
            syncModel.setAppId(kAgent.getString("appid"));
            syncModel.setAppSecret(kAgent.getString("appsecret"));
            syncModel.setUsertype(kAgent.getString("usertype"));
            // The record's "user" column is stored as the user cell, not as the user name; the
            // user name comes from "username" below.
            syncModel.setUserCell(kAgent.getString("user"));
            syncModel.setTenantId(kAgent.getString("tenantid"));
            syncModel.setAccountId(kAgent.getString("accountid"));
            syncModel.setDataCloudUrl(kAgent.getString("url"));
            syncModel.setIdentity(kAgent.getString("identity"));
            syncModel.setOauth2(kAgent.getBoolean("isoauth2"));
            syncModel.setUserName(kAgent.getString("username"));
            syncModel.setSpaceName(kAgent.getString("spacename"));
        }
        return syncModel;
    }

    /**
     * 判断信息是否存在
     * @param appId 应用ID
     * @return 是否存在
     */
    @Override
    public boolean existsKAgentAPISyncModel(String appId) {
        QFilter filter = new QFilter("appid", "=", appId);
        filter.and("status", "=", "C");
        DynamicObject kAgent = BusinessDataServiceHelper.loadSingleFromCache("pqt_k_agent", filter.toArray());
        return kAgent != null;
    }
}
