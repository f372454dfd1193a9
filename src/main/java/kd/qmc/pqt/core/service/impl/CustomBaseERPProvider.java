/*
 * Reads production data for quality tracing from a set of flat query entities through
 * QueryServiceHelper and hands the raw rows to subclasses, which turn them into models.
 * Serial-number lookups take two steps. The pqt_8d_snrelation entity maps a serial number and a
 * bill type to entry IDs, and those IDs then filter the production order or in-bill entity. Every
 * query method returns an empty collection instead of null, both on blank input and on a null
 * query result, so callers can stream or call isEmpty without guards. The class holds no instance
 * state, and each entity's select list is built by its own private helper.
 */
package kd.qmc.pqt.core.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 自定义ERP数据提供者基类
 * 提供与KD系统交互的基础能力
 */
public class CustomBaseERPProvider {
    /**
     * Used here only by getMftOrderBySerialNumber. Subclasses declare their own logger, so their
     * messages carry their own class name.
     */
    private static final Log log = LogFactory.getLog(CustomBaseERPProvider.class);

    /**
     * 根据序列号和单据类型获取关联关系数据
     *
     * @param serialNumber 序列号
     * @param billType     单据类型
     * @return 关联关系数据动态对象集合
     */
    protected DynamicObjectCollection getSnRelation(String serialNumber, String billType) {
        // A blank serial number or bill type returns before any query runs. Both filters go into
        // one QFilter array and must both match, so a row needs the right serial number and the
        // right bill type.
        if (StringUtils.isEmpty(serialNumber) || StringUtils.isEmpty(billType)) {
            return new DynamicObjectCollection();
        }
        // Joins to the single select string "billtype,billid,entryid,snnumber,qualitystatus".
        String selectFields = buildSelectFields("billtype", "billid", "entryid", "snnumber", "qualitystatus");
        QFilter snFilter = new QFilter("snnumber", "=", serialNumber);
        QFilter typeFilter = new QFilter("billtype", "=", billType);
        DynamicObjectCollection result = QueryServiceHelper.query(
                "pqt_8d_snrelation", selectFields, new QFilter[]{snFilter, typeFilter});
        // This null guard keeps the never-null contract. getEntryIdsBySn, getBillIdsBySn and
        // getQualityStatus call stream or isEmpty on the result without checking it.
        return (result == null ? new DynamicObjectCollection() : result);
    }

    /**
     * 根据序列号获取分录ID集合
     *
     * @param serialNumber 序列号
     * @param billType     单据类型
     * @return 分录ID集合
     */
    protected Set<String> getEntryIdsBySn(String serialNumber, String billType) {
        // Each of the serial-number helpers runs its own relation query. Calling getEntryIdsBySn
        // and getBillIdsBySn for the same serial number therefore queries the entity twice.
        DynamicObjectCollection relations = getSnRelation(serialNumber, billType);
        // Entry IDs are read as strings and empty ones are dropped. Duplicates collapse in the
        // set, so two relation rows that both name entry "100" yield one element.
        return relations.stream()
                .map(r -> r.getString("entryid"))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
    }

    /**
     * 根据序列号获取关联单据ID集合
     *
     * @param serialNumber 序列号
     * @param billType     单据类型
     * @return 单据ID集合
     */
    protected Set<String> getBillIdsBySn(String serialNumber, String billType) {
        DynamicObjectCollection relations = getSnRelation(serialNumber, billType);
        return relations.stream()
                .map(r -> r.getString("billid"))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
    }

    /**
     * 根据序列号获取质量状态
     *
     * @param serialNumber 序列号
     * @param billType     单据类型
     * @return 质量状态字符串
     */
    protected String getQualityStatus(String serialNumber, String billType) {
        DynamicObjectCollection relations = getSnRelation(serialNumber, billType);
        // No matching relation gives an empty string rather than null.
        if (relations.isEmpty()) {
            return "";
        }
        // Only the first row's status is used. No order-by is passed to the query, so when several
        // rows match, the query's return order decides which status wins.
        return relations.get(0).getString("qualitystatus");
    }

    // ==================== 生产工单相关 ====================

    /**
     * 根据分录ID查询生产工单
     *
     * @param entryIds 分录ID集合
     * @return 生产工单动态对象集合
     */
    protected DynamicObjectCollection getMftOrderByEntryIds(Set<String> entryIds) {
        // A null or empty set returns early. This also avoids building an "in" filter with no
        // values.
        if (CollectionUtils.isEmpty(entryIds)) {
            return new DynamicObjectCollection();
        }
        String selectFields = buildMftOrderSelectFields();
        // Entry IDs from the relation entity are matched against the order's treeentryentityid
        // field, not a field named entryid.
        QFilter filter = new QFilter("treeentryentityid", "in", entryIds);
        DynamicObjectCollection result = QueryServiceHelper.query(
                "pqt_8d_mftorder", selectFields, new QFilter[]{filter});
        return (result == null ? new DynamicObjectCollection() : result);
    }

    /**
     * 根据追踪号查询生产工单
     *
     * @param trackNo 追踪号
     * @return 生产工单动态对象集合
     */
    protected DynamicObjectCollection getMftOrderByTrackNo(String trackNo) {
        if (StringUtils.isEmpty(trackNo)) {
            return new DynamicObjectCollection();
        }
        String selectFields = buildMftOrderSelectFields();
        QFilter filter = new QFilter("trackno", "=", trackNo);
        DynamicObjectCollection result = QueryServiceHelper.query(
                "pqt_8d_mftorder", selectFields, new QFilter[]{filter});
        return (result == null ? new DynamicObjectCollection() : result);
    }

    /**
     * 根据物料编号查询生产工单
     *
     * @param materialNumber 物料编号
     * @return 生产工单动态对象集合
     */
    protected DynamicObjectCollection getMftOrderByMaterial(String materialNumber) {
        if (StringUtils.isEmpty(materialNumber)) {
            return new DynamicObjectCollection();
        }
        String selectFields = buildMftOrderSelectFields();
        QFilter filter = new QFilter("material", "=", materialNumber);
        DynamicObjectCollection result = QueryServiceHelper.query(
                "pqt_8d_mftorder", selectFields, new QFilter[]{filter});
        return (result == null ? new DynamicObjectCollection() : result);
    }

    /**
     * 根据批号查询生产工单
     *
     * @param batchNumber 批号
     * @return 生产工单动态对象集合
     */
    protected DynamicObjectCollection getMftOrderByBatchNo(String batchNumber) {
        if (StringUtils.isEmpty(batchNumber)) {
            return new DynamicObjectCollection();
        }
        String selectFields = buildMftOrderSelectFields();
        QFilter filter = new QFilter("batchno", "=", batchNumber);
        DynamicObjectCollection result = QueryServiceHelper.query(
                "pqt_8d_mftorder", selectFields, new QFilter[]{filter});
        return (result == null ? new DynamicObjectCollection() : result);
    }

    /**
     * 根据序列号查询生产工单
     *
     * @param serialNumber 序列号
     * @return 生产工单动态对象集合
     */
    protected DynamicObjectCollection getMftOrderBySerialNumber(String serialNumber) {
        // The fixed bill type "pom_mftorder" keeps only relation rows that link to production
        // orders. An empty set here covers both a blank serial number and a serial number with no
        // links.
        Set<String> entryIds = getEntryIdsBySn(serialNumber, "pom_mftorder");
        if (entryIds.isEmpty()) {
            log.info("[CustomBaseERPProvider] 序列号{}未找到pom_mftorder类型的关联记录", serialNumber);
            return new DynamicObjectCollection();
        }
        return getMftOrderByEntryIds(entryIds);
    }

    /**
     * 构建生产工单查询字段
     *
     * @return 字段字符串
     */
    private String buildMftOrderSelectFields() {
        // All four getMftOrderBy methods share this field list, so subclasses can read any of
        // these fields whichever lookup produced the rows. A field added here becomes available to
        // every one of them.
        return buildSelectFields("billno", "material", "materialname", "modelnum",
                "baseqty", "basequaqty", "basewastqty", "baseinqty", "baseunit",
                "trackno", "treeentryentityid", "batchno");
    }

    // ==================== 工艺路线行相关 ====================

    /**
     * 根据工艺路线行ID查询工序计划
     *
     * @param workRowId 工艺路线行ID
     * @return 工序计划动态对象集合
     */
    protected DynamicObjectCollection getProcessPlanByWorkRowId(String workRowId) {
        if (StringUtils.isEmpty(workRowId)) {
            return new DynamicObjectCollection();
        }
        String selectFields = buildProcessPlanSelectFields();
        QFilter filter = new QFilter("workrowid", "=", workRowId);
        // The extra argument sorts rows by processsequence. CustomProcessRouteDataERPProvider
        // still regroups the rows by that field itself.
        DynamicObjectCollection result = QueryServiceHelper.query(
                "pqt_8d_processplan", selectFields, new QFilter[]{filter}, "processsequence");
        return (result == null ? new DynamicObjectCollection() : result);
    }

    /**
     * 根据工艺路线ID查询工序计划
     *
     * @param workId 工艺路线ID
     * @return 工序计划动态对象集合
     */
    protected DynamicObjectCollection getProcessPlanByWorkId(String workId) {
        if (StringUtils.isEmpty(workId)) {
            return new DynamicObjectCollection();
        }
        String selectFields = buildProcessPlanSelectFields();
        QFilter filter = new QFilter("workid", "=", workId);
        DynamicObjectCollection result = QueryServiceHelper.query(
                "pqt_8d_processplan", selectFields, new QFilter[]{filter}, "processsequence");
        return (result == null ? new DynamicObjectCollection() : result);
    }

    /**
     * 构建工序计划查询字段
     *
     * @return 字段字符串
     */
    private String buildProcessPlanSelectFields() {
        // Shared by both process plan queries. buildPlanEntryModels reads workid, entryentityid,
        // workrowid, processnumber, processname and processsequence from these rows.
        return buildSelectFields("workid", "workrowid", "materialmasteridnumber",
                "tracknumbernumber", "batchno", "workn", "entryentityid",
                "processnumber", "processname", "processsequence");
    }

    // ==================== 库存相关 ====================

    /**
     * 根据追踪号查询库存
     *
     * @param trackNo 追踪号
     * @return 库存动态对象集合
     */
    protected DynamicObjectCollection getInvStockByTrackNo(String trackNo) {
        if (StringUtils.isEmpty(trackNo)) {
            return new DynamicObjectCollection();
        }
        String selectFields = buildInvStockSelectFields();
        QFilter filter = new QFilter("tracknumbernumber", "=", trackNo);
        DynamicObjectCollection result = QueryServiceHelper.query(
                "pqt_8d_invstock", selectFields, new QFilter[]{filter});
        return (result == null ? new DynamicObjectCollection() : result);
    }

    /**
     * 根据仓库名称和物料编码查询库存
     *
     * @param warehouseNames 仓库名称集合
     * @param materialNumber 物料编码（可选）
     * @return 库存动态对象集合
     */
    protected DynamicObjectCollection getInvStockByWarehouseAndMaterial(
            Set<String> warehouseNames, String materialNumber) {
        // The warehouse set is required. A null or empty set returns empty even when a material
        // number is given.
        if (CollectionUtils.isEmpty(warehouseNames)) {
            return new DynamicObjectCollection();
        }
        String selectFields = buildInvStockSelectFields();
        // The material filter is added only when a material number is present. Null or ""
        // therefore returns stock for every material in the listed warehouses.
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("warehouse", "in", warehouseNames));
        if (StringUtils.isNotEmpty(materialNumber)) {
            filters.add(new QFilter("material", "=", materialNumber));
        }
        DynamicObjectCollection result = QueryServiceHelper.query(
                "pqt_8d_invstock", selectFields, filters.toArray(new QFilter[0]));
        return (result == null ? new DynamicObjectCollection() : result);
    }

    /**
     * 构建库存查询字段
     *
     * @return 字段字符串
     */
    private String buildInvStockSelectFields() {
        return buildSelectFields("warehouse", "invstatusnumber", "stockstatus", "material",
                "materialname", "modelnum", "baseunitname", "baseqty", "tracknumbernumber");
    }

    // ==================== 入库单相关 ====================

    /**
     * 根据入库单分录ID查询入库单
     *
     * @param entryIds 分录ID集合
     * @return 入库单动态对象集合
     */
    protected DynamicObjectCollection getMftInBillByEntryIds(Set<String> entryIds) {
        if (CollectionUtils.isEmpty(entryIds)) {
            return new DynamicObjectCollection();
        }
        String selectFields = buildMftInBillSelectFields();
        // In-bills are keyed by entryentityid, whereas production orders use treeentryentityid.
        QFilter filter = new QFilter("entryentityid", "in", entryIds);
        DynamicObjectCollection result = QueryServiceHelper.query(
                "pqt_8d_mftinbill", selectFields, new QFilter[]{filter});
        return (result == null ? new DynamicObjectCollection() : result);
    }

    /**
     * 根据追踪号查询入库单
     *
     * @param trackNo 追踪号
     * @return 入库单动态对象集合
     */
    protected DynamicObjectCollection getMftInBillByTrackNo(String trackNo) {
        if (StringUtils.isEmpty(trackNo)) {
            return new DynamicObjectCollection();
        }
        String selectFields = buildMftInBillSelectFields();
        QFilter filter = new QFilter("tracknumbernumber", "=", trackNo);
        DynamicObjectCollection result = QueryServiceHelper.query(
                "pqt_8d_mftinbill", selectFields, new QFilter[]{filter});
        return (result == null ? new DynamicObjectCollection() : result);
    }

    /**
     * 根据序列号查询入库单
     *
     * @param serialNumber 序列号
     * @return 入库单动态对象集合
     */
    protected DynamicObjectCollection getMftInBillBySerialNumber(String serialNumber) {
        // Same two-step lookup as getMftOrderBySerialNumber, but with bill type
        // "im_mdc_mftmanuinbill" and no log line when nothing links.
        Set<String> entryIds = getEntryIdsBySn(serialNumber, "im_mdc_mftmanuinbill");
        if (entryIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return getMftInBillByEntryIds(entryIds);
    }

    /**
     * 构建入库单查询字段
     *
     * @return 字段字符串
     */
    private String buildMftInBillSelectFields() {
        // Includes srcbillid and srcbillentryid, the fields that hold the in-bill's source bill
        // and source entry.
        return buildSelectFields("billno", "orgid", "entryentityid", "materialnumber",
                "baseqty", "baseunitname", "warehouseid", "warehousenumber",
                "warehousename", "invstatusnumber", "lotnumber",
                "tracknumbernumber", "srcbillid", "srcbillentryid");
    }

    // ==================== 销售出库单相关 ====================

    /**
     * 根据追踪号查询销售出库单
     *
     * @param trackNo 追踪号
     * @return 销售出库单动态对象集合
     */
    protected DynamicObjectCollection getSalOrderByTrackNo(String trackNo) {
        if (StringUtils.isEmpty(trackNo)) {
            return new DynamicObjectCollection();
        }
        String selectFields = buildSalOrderSelectFields();
        QFilter filter = new QFilter("trackno", "=", trackNo);
        DynamicObjectCollection result = QueryServiceHelper.query(
                "pqt_8d_salorder", selectFields, new QFilter[]{filter});
        return (result == null ? new DynamicObjectCollection() : result);
    }

    /**
     * 构建销售出库单查询字段
     *
     * @return 字段字符串
     */
    private String buildSalOrderSelectFields() {
        // Shared by sales lookups. It mixes order-level fields (salorder, customer) with
        // entry-level ones (entryentityid, shippedqty, outdate).
        return buildSelectFields("salorder", "customer", "entryentityid",
                "material", "materialname", "modelnum", "lotnumber",
                "baseqty", "baseunitname", "trackno", "shippedqty", "outdate", "billno");
    }

    // ==================== 工具方法 ====================

    /**
     * 构建查询字段字符串
     *
     * @param fields 字段数组
     * @return 逗号分隔的字段字符串
     */
    protected String buildSelectFields(String... fields) {
        // Fields are neither trimmed nor deduplicated. No arguments yields an empty string.
        return String.join(",", fields);
    }

    /**
     * 从动态对象集合中收集指定字段的ID集合（Long类型）
     *
     * @param dc        动态对象集合
     * @param fieldName 字段名
     * @return ID集合
     */
    protected Set<Long> collectLongIds(DynamicObjectCollection dc, String fieldName) {
        // A null or empty input returns an immutable empty set, so callers must not add to the
        // result.
        if (CollectionUtils.isEmpty(dc)) {
            return Collections.emptySet();
        }
        return dc.stream()
                .map(d -> d.getLong(fieldName))
                .filter(id -> id != null && id != 0L)
                .collect(Collectors.toSet());
    }

    /**
     * 从动态对象集合中收集指定字段的ID集合（String类型）
     *
     * @param dc        动态对象集合
     * @param fieldName 字段名
     * @return ID集合
     */
    protected Set<String> collectStringIds(DynamicObjectCollection dc, String fieldName) {
        // The empty case returns an immutable set. Otherwise empty strings are dropped and
        // duplicates merge, as in collectLongIds.
        if (CollectionUtils.isEmpty(dc)) {
            return Collections.emptySet();
        }
        return dc.stream()
                .map(d -> d.getString(fieldName))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
    }
}
