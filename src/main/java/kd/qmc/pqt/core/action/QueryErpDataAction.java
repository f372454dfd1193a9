/*
 * Answers ERP/MES data queries for 8D analysis and returns JSON built from every configured data
 * source. The script picks the query kind, such as master data, MES, process route, repair
 * records, risk products, same-batch shipments or product existence. "filter_condition" is
 * deserialized into a FilterContext and filled with the organization and a lightweight flag. The
 * generic queryData then finds the matching provider for each data source and merges their
 * results. Each query method turns an empty result into an empty string, and that empty string is
 * what sets "hasData" to false.
 */
package kd.qmc.pqt.core.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.qmc.pqt.core.model.datasource.EightDDataSource;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.MESDataModel;
import kd.qmc.pqt.core.model.kagent.MasterDataModel;
import kd.qmc.pqt.core.model.kagent.MftPomModel;
import kd.qmc.pqt.core.model.kagent.PlanEntryModel;
import kd.qmc.pqt.core.model.kagent.RepairRecord;
import kd.qmc.pqt.core.model.kagent.RiskProductModel;
import kd.qmc.pqt.core.model.kagent.SameBatchShipmentRecord;
import kd.qmc.pqt.core.service.api.IDataProvider;
import kd.qmc.pqt.core.service.api.IMasterDataProvider;
import kd.qmc.pqt.core.service.api.IMesDataProvider;
import kd.qmc.pqt.core.service.api.IProcessRouteDataProvider;
import kd.qmc.pqt.core.service.api.IProductInfoProvider;
import kd.qmc.pqt.core.service.api.IRepairRecordDataProvider;
import kd.qmc.pqt.core.service.api.IRiskProductDataProvider;
import kd.qmc.pqt.core.service.api.ISameBatchShipmentDataProvider;
import kd.qmc.pqt.core.service.impl.ConfiguredDataSourceService;
import kd.qmc.pqt.core.util.DataSourceHelper;

/**
 * 查询erp数据
 */
public class QueryErpDataAction implements IGPTAction {
    /**
     * The data source list is read once, when the instance is created. It is shared by every call
     * on this instance.
     */
    private static final Log logger = LogFactory.getLog(QueryErpDataAction.class);

    /**
     * 数据源列表
     */
    private List<EightDDataSource> dataSourceList = ConfiguredDataSourceService.getInstance().getDataSourceList();

    @Override
    public Map<String, String> invokeAction(String script, Map<String, String> inputParam) {
        if (ObjectUtils.isEmpty(inputParam) || StringUtils.isEmpty(script)) {
            logger.warn("【QueryReportDataAction】Input parameters are null");
            return inputParam;
        }

        String orgId = inputParam.get("org_id");
        String filterConditionJson = inputParam.get("filter_condition");
        // Any value other than a case-insensitive "true" leaves lightweight mode off.
        String lightweight = inputParam.getOrDefault("lightweight", "false");

        // Without a filter condition no query runs, and the input is returned unchanged.
        if (StringUtils.isEmpty(filterConditionJson)) {
            return inputParam;
        }

        // The filter JSON must match FilterContext. The org and lightweight values set next
        // override whatever the JSON contains.
        FilterContext filterContext = SerializationUtils.fromJsonString(filterConditionJson, FilterContext.class);

        // 未传组织时取当前组织
        filterContext.setOrgId(StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) : RequestContext.get().getOrgId());
        // A non-empty org_id must be numeric, or Long.parseLong throws. An empty org_id uses the
        // current request's organization.
        filterContext.setLightweight(Boolean.parseBoolean(lightweight));


        Map<String, String> mapOutput = new HashMap<>(4);
        String stringData = "";
        // An unknown script matches no case and leaves stringData empty. The result is data "" and
        // hasData "false", not an error.
        switch (script) {
            // 查询主数据
            case "queryMaster" -> stringData = queryMasterData(filterContext);
            // 查询mes数据
            case "queryMes" -> stringData = queryMesData(filterContext);
            // 查询工艺数据
            case "queryProcess" -> stringData = queryProcessRouteData(filterContext);
            // 查询返修记录
            case "queryRepairRecord" -> stringData = queryRepairRecordData(filterContext);
            // 查询所含风险物料成品
            case "queryRiskProduct" -> stringData = queryRiskProductData(filterContext);
            // 查询同批发货客户信息
            case "queryShipmentData" -> stringData = querySameBatchShipmentData(filterContext);
            // 是否存在该成品号
            case "existProduct" -> stringData = existProduct(filterContext);
            default -> {
            }
        }
        mapOutput.put("data", stringData);
        // "hasData" comes only from the serialized text being non-empty, which each query method
        // guarantees by returning "" for no rows.
        mapOutput.put("hasData", String.valueOf(StringUtils.isNotEmpty(stringData)));
        mapOutput.put("message", "");
        return mapOutput;
    }

    /**
     * 查询主数据
     */
    private String queryMasterData(FilterContext filterContext) {
        // Master data is merged from every data source that provides IMasterDataProvider.
        Collection<MasterDataModel> collection = queryData(IMasterDataProvider.class, filterContext);
        if (CollectionUtils.isEmpty(collection)) {
            return "";
        }
        return SerializationUtils.toJsonString(collection);
    }

    /**
     * The generic query used by every query method. It gets the services of type cls for the
     * configured sources, calls queryData on each with the same filter, and concatenates the
     * non-empty results in service order. No duplicates are removed, so two sources that return
     * the same row give it twice.
     */
    private <T extends IDataProvider<R>, R> Collection<R> queryData(Class<T> cls, FilterContext filterContext) {
        // 批量查询
        List<T> queryServices = DataSourceHelper.getQueryServices(cls, dataSourceList);

        List<R> result = new ArrayList<>();
        for (T service : queryServices) {
            Collection<? extends R> collection = service.queryData(filterContext);
            // A null or empty result from one provider is skipped and does not stop the others.
            if (CollectionUtils.isNotEmpty(collection)) {
                result.addAll(collection);
            }
        }

        return result;
    }

    /**
     * 查询mes数据
     */
    protected String queryMesData(FilterContext filterContext) {
        // The MES query follows the same merge-then-serialize pattern, using IMesDataProvider.
        Collection<MESDataModel> collection = queryData(IMesDataProvider.class, filterContext);
        if (CollectionUtils.isEmpty(collection)) {
            return "";
        }
        return SerializationUtils.toJsonString(collection);
    }

    /**
     * 查询返修记录
     */
    protected String queryRepairRecordData(FilterContext filterContext) {
        Collection<RepairRecord> collection = queryData(IRepairRecordDataProvider.class, filterContext);
        if (CollectionUtils.isEmpty(collection)) {
            return "";
        }
        return SerializationUtils.toJsonString(collection);
    }


    /**
     * 查询工艺数据
     */
    protected String queryProcessRouteData(FilterContext filterContext) {
        // Process route data comes back as PlanEntryModel rows from IProcessRouteDataProvider.
        Collection<PlanEntryModel> collection = queryData(IProcessRouteDataProvider.class, filterContext);
        if (CollectionUtils.isEmpty(collection)) {
            return "";
        }
        return SerializationUtils.toJsonString(collection);
    }

    /**
     * 查询含风险物料的成品数据
     */
    protected String queryRiskProductData(FilterContext filterContext) {
        Collection<RiskProductModel> collection = queryData(IRiskProductDataProvider.class, filterContext);
        if (CollectionUtils.isEmpty(collection)) {
            return "";
        }
        return SerializationUtils.toJsonString(collection);
    }

    /**
     * 查询同批次发货客户
     */
    protected String querySameBatchShipmentData(FilterContext filterContext) {
        Collection<SameBatchShipmentRecord> collection = queryData(ISameBatchShipmentDataProvider.class, filterContext);
        if (CollectionUtils.isEmpty(collection)) {
            return "";
        }
        return SerializationUtils.toJsonString(collection);
    }

    /**
     * 查询是否存在product
     */
    protected String existProduct(FilterContext filterContext) {
        // Existence is shown by returning the matching product rows as JSON, not a boolean. No
        // match gives "" and so hasData "false".
        Collection<MftPomModel> collection = queryData(IProductInfoProvider.class, filterContext);
        if (CollectionUtils.isEmpty(collection)) {
            return "";
        }
        return SerializationUtils.toJsonString(collection);
    }

}
