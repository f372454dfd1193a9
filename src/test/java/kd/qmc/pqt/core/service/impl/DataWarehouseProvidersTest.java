/*
 * Runs the data-warehouse provider classes against DataWarehouseServer, which serves the TABLES
 * rows over HTTP on a free port. Queries go through QueryErpDataAction, DataCloudService and
 * KAgentModelQueryServiceImpl. Before each test, the 8D data-source bill is replaced with one
 * whose entries map each provider interface to a Dw implementation. The tables are then reloaded
 * and the API client's token cache is cleared. A test then picks its connection: kAgent writes the
 * K_AGENT row pointing at the server's /dw path with either token kind, or a pqt_8d_param row
 * switches to IGA mode. DataWarehouseServer.expireTokens() between two queries makes the second
 * one run on a token that has just expired.
 */
package kd.qmc.pqt.core.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.qmc.pqt.core.action.QueryErpDataAction;
import kd.qmc.pqt.new8d.service.DataCloudService;
import kd.qmc.pqt.new8d.utils.DataCloudApiClient;
import standin.DataStore;
import standin.DataWarehouseServer;
import standin.HostServer;

/**
 * The data-warehouse providers (jobs.md E, the *DwProvider family) through QueryErpDataAction in KAGENT mode (both
 * token kinds) and IGA mode; DataCloudService (F2) and KAgentModelQueryServiceImpl (F3). Serial SN001 leads through
 * the serial-number relation to review bill 301, production order 201 (entry 2011, track T-1) and its process plans.
 */
class DataWarehouseProvidersTest {

    /**
     * The asserted figures can be traced through these rows. For track T-1, in-process is 100 − 5
     * − 60 = 35, in-transit is the status-108 row (7), and in-stock is 20 + 3 = 23 from the
     * status-110 rows. T-2's 99 is excluded. Shipment is 12 + 8 = 20 from the two T-1/B1 sales
     * rows. The plan entries of plan 401 carry process numbers 10, 20 and 30.
     */
    private static final String TABLES = "{"
            + "t_dw_sbs_billsnrelation:[{snnumber:'SN001',billtype:'sfc_processreviewbill',billid:301,entryid:3011,qualitystatus:'合格'},"
            + "{snnumber:'SN001',billtype:'pom_mftorder',billid:201,entryid:2011,qualitystatus:'合格'},"
            + "{snnumber:'SN002',billtype:'pom_mftorder',billid:202,entryid:2021,qualitystatus:'不合格'}],"
            + "t_dw_ai_mes:[{id:301,entryentity_id:3011,entryentity_batchno:'B1',mftorder:'MO-1',material:'M-001',process:'焊接',"
            + "operatorname:'张三',operatordate:'2024-03-01 08:30:00',planid:401,planentryid:4012},"
            + "{id:302,entryentity_id:3021,entryentity_batchno:'B2',mftorder:'MO-2',material:'M-001',process:'焊接',"
            + "operatorname:'赵六',operatordate:'2024-03-02 09:00:00',planid:402,planentryid:4021}],"
            + "t_dw_processplan:[{id:401,entryentity_id:4011,workrowid:2011,batchno:'B1',material_masterid_number:'M-001',processsequence:1,processnumber:10,processname:'下料'},"
            + "{id:401,entryentity_id:4012,workrowid:2011,batchno:'B1',material_masterid_number:'M-001',processsequence:1,processnumber:20,processname:'焊接'},"
            + "{id:401,entryentity_id:4013,workrowid:2011,batchno:'B1',material_masterid_number:'M-001',processsequence:1,processnumber:30,processname:'检验'}],"
            + "t_dw_pom_mftorder:[{id:201,billno:'MO-1',treeentryentity_id:2011,treeentryentity_batchno:'B1',material:'M-001',materialname:'泵',modelnum:'P-100',"
            + "base_qty:100,base_wastqty:5,base_inqty:60,base_quaqty:60,base_unit:'件',trackno:'T-1'},"
            + "{id:202,billno:'MO-2',treeentryentity_id:2021,treeentryentity_batchno:'B2',material:'M-002',materialname:'阀',modelnum:'V-1',"
            + "base_qty:10,base_wastqty:0,base_inqty:10,base_quaqty:10,base_unit:'件',trackno:'T-2'}],"
            + "t_dw_inventory:[{tracknumber_number:'T-1',invstatus_number:'108',base_qty:7},{tracknumber_number:'T-1',invstatus_number:'110',base_qty:20},"
            + "{tracknumber_number:'T-1',invstatus_number:'110',base_qty:3},{tracknumber_number:'T-2',invstatus_number:'110',base_qty:99}],"
            + "t_dw_sm_salorder:[{trackno:'T-1',billentry_lotnumber:'B1',material:'M-001',base_qty:12},{trackno:'T-1',billentry_lotnumber:'B1',material:'M-001',base_qty:8},"
            + "{trackno:'T-2',billentry_lotnumber:'B2',material:'M-002',base_qty:50}],"
            + "t_dw_pqt_repair_record:[{defectivesn:'SN001',lotnumber:'B1',material:'M-001',mftorder:'MO-1',productmodel:'P-100',defecttype:'漏油',"
            + "repairmanname:'李四',repairtime:'2024-03-05 14:00:00',repairprocess:'焊接'},"
            + "{defectivesn:'SN009',lotnumber:'B9',material:'M-001',mftorder:'MO-9',productmodel:'P-100',defecttype:'异响',"
            + "repairmanname:'李四',repairtime:'2024-03-06 10:00:00',repairprocess:'装配'}],"
            + "t_dw_pqt_product_record:[{serialnumber:'SN001',lotnumber:'B1',material:'M-001',mftorder:'MO-1',process:'装配',resultcheck:'OK',"
            + "operatorname:'王五',operatordate:'2024-03-02'}],"
            + "t_dw_pqt_procroute:[{id:501,material:'M-001',procno:10,procname:'下料',preproc:''},{id:502,material:'M-001',procno:20,procname:'焊接',preproc:'下料'}]}";

    /**
     * API and IMPL are prefixed to the short names below to form the fully qualified interface and
     * class names stored in the bill.
     */
    private static final String API = "kd.qmc.pqt.core.service.api.";
    private static final String IMPL = "kd.qmc.pqt.core.service.impl.";

    /**
     * The port is kept from the one-time start so kAgent can build the connection URL from it.
     */
    private static int port;

    @BeforeAll
    static void serve() throws Exception {
        // Port 0 lets the server take any free port; the one actually bound is returned.
        port = HostServer.start(0);
    }

    @BeforeEach
    void setUp() {
        HostServer.prepare();
        // the data-source bill with the data-warehouse providers in place of the preset's ORM providers
        DataStore.delete("pqt_eightddatasource", null);
        JSONArray entries = new JSONArray();
        // IMesDataProvider and IProcessRouteDataProvider each get two providers, and their results
        // add up. Two MES providers give the review row (焊接) plus the product record row (装配). Two
        // route providers give 3 process-plan rows plus 2 procroute rows.
        for (String[] p : new String[][]{{"IMasterDataProvider", "ERPMasterDataDwProvider"}, {"IMesDataProvider", "ERPMesDataDwProvider"},
                {"IMesDataProvider", "TableMesDataDwProvider"}, {"IProcessRouteDataProvider", "ERPProcessRouteDataDwProvider"},
                {"IProcessRouteDataProvider", "CosmicProcessRouteDataDwProvider"}, {"IRepairRecordDataProvider", "ERPRepairRecordDataDwProvider"},
                {"IRiskProductDataProvider", "ERPRiskRecordDataDwProvider"}, {"ISameBatchShipmentDataProvider", "ERPSameBatchShipmentDataDwProvider"},
                {"IProductInfoProvider", "ERPProductInfoDwProvider"}}) {
            entries.add(new JSONObject().fluentPut("queryinterface", API + p[0]).fluentPut("implclass", IMPL + p[1]).fluentPut("isenable", true));
        }
        DataStore.load("pqt_eightddatasource", new JSONArray().fluentAdd(new JSONObject()
                .fluentPut("number", "8DReport").fluentPut("status", "C").fluentPut("enable", "1").fluentPut("entryentity", entries)));
        DataWarehouseServer.load(JSON.parseObject(TABLES));
        // Clearing the client's token cache makes each test fetch its token afresh instead of
        // reusing one from an earlier test.
        DataCloudApiClient.getInstance().clearCache();
    }

    /** The K_AGENT sync row; each token kind has its own account, so each gets its own cached token. */
    private static void kAgent(boolean oauth2) {
        // Only isoauth2 and accountid differ between the two token kinds. The URL carries the port
        // captured in serve().
        DataStore.load("pqt_k_agent", JSON.parseArray("[{appid:'K_AGENT',appsecret:'k-agent-secret',status:'C',url:'http://127.0.0.1:" + port
                + "/dw',isoauth2:" + oauth2 + ",user:'13800000000',usertype:'Mobile',username:'admin',tenantid:'tenant',accountid:'"
                + (oauth2 ? "acc-oauth2" : "acc-login") + "',identity:'k-identity',spacename:'SPACE_8D'}]"));
    }

    private static JSONArray query(String script, String filter) {
        // Map.of is immutable, so the parameters are copied into a HashMap to give the action a
        // mutable map. org_id is the same for every query.
        Map<String, String> params = new HashMap<>(Map.of("org_id", "100000", "filter_condition", filter));
        // The action returns its rows as a JSON text under "data", which is parsed back into an
        // array.
        return JSON.parseArray(new QueryErpDataAction().invokeAction(script, params).get("data"));
    }

    private static JSONObject find(JSONArray rows, String key, Object value) {
        // Comparison uses value.equals, so the key's stored type must match. For example, an
        // Integer 4012 matches only an Integer. When no row matches, orElseThrow throws
        // NoSuchElementException and the test fails.
        return rows.stream().map(r -> (JSONObject) r).filter(r -> value.equals(r.get(key))).findFirst().orElseThrow();
    }

    @Test
    void kAgentLoginTokenQueriesMesProcessAndRepairRecordsAndRefreshesAnExpiredToken() {
        kAgent(false);
        String sn = "{\"serialNumber\":\"SN001\",\"materialNumber\":\"M-001\"}";
        JSONArray mes = query("queryMes", sn);
        assertEquals(2, mes.size());
        JSONObject review = find(mes, "process", "焊接");
        // The 焊接 review row uses plan entry 4012 (process number 20). Its predecessor is number
        // 10, 下料, and its result comes from the serial relation's qualitystatus 合格.
        assertEquals("下料", review.getString("previousProcess"));
        assertEquals("合格", review.getString("resultCheck"));
        assertEquals("2024-03-01 08:30:00", review.getString("operatorDate"));
        assertEquals("2024-03-02", find(mes, "process", "装配").getString("operatorDate"));
        // a MES row whose process plan is not stored is still given
        JSONArray unplanned = query("queryMes", "{\"batchNumber\":\"B2\"}");
        assertEquals(1, unplanned.size());
        assertEquals("MO-2", find(unplanned, "process", "焊接").getString("mftOrder"));

        DataWarehouseServer.expireTokens();
        JSONArray route = query("queryProcess", sn);
        // Five rows: three process-plan entries of plan 401 and two procroute rows for M-001.
        assertEquals(5, route.size());
        JSONObject welding = find(route, "entryId", 4012);
        // Entry 4012 sits between process numbers 10 and 30, so previous is 10 and next is 30, 检验.
        assertEquals(10, welding.getIntValue("previousProcessNo"));
        assertEquals("检验", welding.getString("nextProcess"));
        assertEquals(30, welding.getIntValue("nextProcessNo"));
        JSONArray repairs = query("queryRepairRecord", sn);
        // SN009's repair record is filtered out, leaving only SN001's.
        assertEquals(1, repairs.size());
        assertEquals("2024-03-05 14:00:00", repairs.getJSONObject(0).getString("repairTime"));
    }

    @Test
    void kAgentOauth2TokenQueriesRiskProductAndSameBatchShipment() {
        kAgent(true);
        String sn = "{\"serialNumber\":\"SN001\",\"materialNumber\":\"M-001\"}";
        JSONObject risk = query("queryRiskProduct", sn).getJSONObject(0);
        // See the worked quantities on TABLES: 35, 7 and 23 for track T-1.
        assertEquals(35, risk.getIntValue("inProcessQty"));
        assertEquals(7, risk.getIntValue("inTransitQty"));
        assertEquals(23, risk.getIntValue("inStockQty"));
        assertEquals(20, query("queryShipmentData", sn).getJSONObject(0).getIntValue("quantity"));
    }

    @Test
    void igaModeQueriesMasterDataAndProductThroughTheUserCentre() {
        // No K_AGENT row is loaded here; this parameter alone selects IGA mode.
        DataStore.load("pqt_8d_param", JSON.parseArray("[{number:'eightd_dc_connection_mode',value:'IGA'}]"));
        String sn = "{\"serialNumber\":\"SN001\"}";
        JSONObject master = query("queryMaster", sn).getJSONObject(0);
        assertEquals("M-001", master.getString("productNumber"));
        assertEquals("泵", master.getString("productName"));
        assertEquals("P-100", master.getString("productModel"));
        JSONObject product = query("existProduct", sn).getJSONObject(0);
        assertEquals("MO-1", product.getString("number"));
        // The entry id is order 201's treeentryentity_id, reached through the SN001 pom_mftorder
        // relation row.
        assertEquals(2011, product.getLongValue("entryId"));
        assertEquals("T-1", product.getString("trackNo"));
    }

    @Test
    void dataCloudServiceEvaluatesBracketedFiltersAndRefreshesAnExpiredToken() {
        kAgent(false);
        DataCloudService service = DataCloudService.getInstance();
        // Nine is the number of columns in each loaded repair-record row.
        assertEquals(9, service.getTableFields("t_dw_pqt_repair_record").size());
        // The filter reads (defectivesn = SN001 or SN009) and defecttype like 异. SN001's 漏油 lacks
        // 异, while SN009's 异响 has it. One row is left, with repairtime 2024-03-06 10:00:00.
        JSONArray bracketed = DataCloudService.FilterBuilder.create().leftBrackets(1).equal("defectivesn", "SN001").or()
                .equal("defectivesn", "SN009").rightBrackets(1).and().like("defecttype", "异").build();
        JSONArray rows = service.fetchData("t_dw_pqt_repair_record", bracketed);
        assertEquals(1, rows.size());
        assertEquals("2024-03-06 10:00:00", rows.getJSONObject(0).getString("repairtime"));

        DataWarehouseServer.expireTokens();
        // Both repair rows have lot B1 or B9, so the in-filter returns 2. This runs after the
        // tokens expired.
        JSONArray lots = DataCloudService.FilterBuilder.create().in("lotnumber", List.of("B1", "B9")).build();
        assertEquals(2, service.fetchData("t_dw_pqt_repair_record", lots).size());
    }

    @Test
    void kAgentModelQueryServiceReadsMesWithPreviousProcessAndShipment() {
        kAgent(false);
        // queryMesData returns a JSON array text whose keys are lower case, unlike the action's
        // camel-case rows.
        JSONObject mes = JSON.parseArray(KAgentModelQueryServiceImpl.getInstance().queryMesData("SN001")).getJSONObject(0);
        assertEquals("合格", mes.getString("resultcheck"));
        assertEquals("下料", mes.getString("previousprocess"));
        assertEquals(10, mes.getIntValue("previousprocess_number"));
        // "20" is the sum of the two T-1/B1 sales quantities, 12 + 8, returned as a string.
        assertEquals("20", KAgentModelQueryServiceImpl.getInstance().querySameBatchShipmentData("SN001"));
    }
}
