/*
 * Builds, once at class load, a fixed lookup from each 8D step to its locating rules, and offers
 * read access and text matching on those rules. The static initializer fills one map, and
 * getConfig and getAllConfigs only read it afterwards. Six steps (D1, D2, D5, D6, D7, D8) are
 * DETAIL entries with an item type name, step keywords and item number patterns. D3 and D4 are
 * PREDEFINED entries with step keywords and an ordered list of coded sub-locations. Callers fetch
 * a DStepConfig, then test paragraph text with matchesKeyword or, for PREDEFINED steps, pick a
 * sub-location with matchSubLocation or getSubLocationByCode.
 */
package kd.qmc.pqt.new8d.attachment.location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.qmc.pqt.new8d.attachment.model.DStep;
import kd.qmc.pqt.new8d.attachment.model.LocationType;

/**
 * 定位信息配置类
 * 
 * <p>定义 D1-D8 各步骤的定位信息配置
 * 
 * <p>配置结构说明：
 * <pre>
 * DStep (步骤)
 *   ├─ DStepConfig (步骤配置)
 *   │   ├─ type: LocationType (定位分类)
 *   │   ├─ name: 步骤名称
 *   │   ├─ keywords: 关键词列表
 *   │   ├─ subLocations: 子定位配置列表
 *   │   └─ itemNumberPatterns: 条目序号模式
 *   └─ SubLocationConfig (子定位配置)
 *       ├─ code: 定位代码 (如 D3-01)
 *       ├─ name: 定位名称
 *       └─ keywords: 关键词列表
 * </pre>
 * 
 * @see LocationType
 * @see DStep
 */
public class LocationConfig {
    
    /**
     * 私有构造函数（工具类）
     */
    private LocationConfig() {
        // 工具类，禁止实例化
    }
    
    /**
     * D1-D8 各步骤的配置映射
     */
    private static final Map<DStep, DStepConfig> CONFIG_MAP = new HashMap<>();
    
    static {
        // Runs once, when the JVM initialises the class, so every display name and keyword is
        // resolved through ResManager at that moment and kept for the life of the class; later
        // calls never reload them.
        initConfigs();
    }
    
    /**
     * 初始化所有步骤配置
     */
    private static void initConfigs() {
        // ========== DETAIL 类型 ==========
        
        // D1: 建立团队 - DETAIL
        DStepConfig d1Config = new DStepConfig();
        // The step is stored on the config as well as used as the map key, so a config taken from
        // getAllConfigs().values() still knows which step it belongs to.
        d1Config.setDStep(DStep.D1);
        d1Config.setType(LocationType.DETAIL);
        // Each text comes from ResManager.loadKDString with the Chinese default text, a resource
        // key unique to this entry and the qmc-pqt-8dcore resource project; the empty argument
        // array means no placeholders are filled in.
        d1Config.setName(ResManager.loadKDString("建立团队", "LocationConfig_D1_Name", "qmc-pqt-8dcore", new Object[0]));
        // Only DETAIL steps get an item type; D3 and D4 never call setItemType, so getItemType
        // returns null for them.
        d1Config.setItemType(ResManager.loadKDString("团队成员", "LocationConfig_D1_ItemType", "qmc-pqt-8dcore", new Object[0]));
        // The Arrays.asList result is fixed-size, but setKeywords copies it into a new ArrayList,
        // so the stored list does not share storage with this temporary list.
        d1Config.setKeywords(Arrays.asList(
            ResManager.loadKDString("团队成员", "LocationConfig_D1_K1", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("组织架构", "LocationConfig_D1_K2", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("职责分工", "LocationConfig_D1_K3", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("团队名单", "LocationConfig_D1_K4", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("小组成立", "LocationConfig_D1_K5", "qmc-pqt-8dcore", new Object[0])
        ));
        // {X} marks where an item number sits in each pattern; the patterns are kept as plain
        // strings and nothing in this class expands or matches them.
        d1Config.setItemNumberPatterns(Arrays.asList(
            ResManager.loadKDString("第{X}人", "LocationConfig_D1_P1", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("成员{X}", "LocationConfig_D1_P2", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("序号{X}", "LocationConfig_D1_P3", "qmc-pqt-8dcore", new Object[0])
        ));
        // Each step is put only once here; a second put for the same step would silently replace
        // the earlier config.
        CONFIG_MAP.put(DStep.D1, d1Config);
        
        // D2: 问题描述 - DETAIL
        DStepConfig d2Config = new DStepConfig();
        d2Config.setDStep(DStep.D2);
        d2Config.setType(LocationType.DETAIL);
        d2Config.setName(ResManager.loadKDString("问题描述", "LocationConfig_D2_Name", "qmc-pqt-8dcore", new Object[0]));
        d2Config.setItemType(ResManager.loadKDString("问题点", "LocationConfig_D2_ItemType", "qmc-pqt-8dcore", new Object[0]));
        d2Config.setKeywords(Arrays.asList(
            ResManager.loadKDString("问题描述", "LocationConfig_D2_K1", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("不良描述", "LocationConfig_D2_K2", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("缺陷描述", "LocationConfig_D2_K3", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("现象描述", "LocationConfig_D2_K4", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("问题定义", "LocationConfig_D2_K5", "qmc-pqt-8dcore", new Object[0])
        ));
        d2Config.setItemNumberPatterns(Arrays.asList(
            ResManager.loadKDString("第{X}个问题", "LocationConfig_D2_P1", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("问题{X}", "LocationConfig_D2_P2", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("第{X}点", "LocationConfig_D2_P3", "qmc-pqt-8dcore", new Object[0])
        ));
        // "第{X}点" is also listed for D5, so a pattern on its own does not identify a single step.
        CONFIG_MAP.put(DStep.D2, d2Config);
        
        // D5: 永久纠正措施 - DETAIL
        DStepConfig d5Config = new DStepConfig();
        d5Config.setDStep(DStep.D5);
        d5Config.setType(LocationType.DETAIL);
        d5Config.setName(ResManager.loadKDString("永久纠正措施", "LocationConfig_D5_Name", "qmc-pqt-8dcore", new Object[0]));
        d5Config.setItemType(ResManager.loadKDString("措施点", "LocationConfig_D5_ItemType", "qmc-pqt-8dcore", new Object[0]));
        d5Config.setKeywords(Arrays.asList(
            ResManager.loadKDString("纠正措施", "LocationConfig_D5_K1", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("改善措施", "LocationConfig_D5_K2", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("永久措施", "LocationConfig_D5_K3", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("长期对策", "LocationConfig_D5_K4", "qmc-pqt-8dcore", new Object[0])
        ));
        // D5 has four patterns while D1, D2 and D8 have three; the pattern lists have no fixed
        // length.
        d5Config.setItemNumberPatterns(Arrays.asList(
            ResManager.loadKDString("第{X}条措施", "LocationConfig_D5_P1", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("措施{X}", "LocationConfig_D5_P2", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("第{X}点", "LocationConfig_D5_P3", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("第{X}项措施", "LocationConfig_D5_P4", "qmc-pqt-8dcore", new Object[0])
        ));
        CONFIG_MAP.put(DStep.D5, d5Config);
        
        // D6: 实施验证 - DETAIL
        DStepConfig d6Config = new DStepConfig();
        d6Config.setDStep(DStep.D6);
        d6Config.setType(LocationType.DETAIL);
        d6Config.setName(ResManager.loadKDString("实施验证", "LocationConfig_D6_Name", "qmc-pqt-8dcore", new Object[0]));
        d6Config.setItemType(ResManager.loadKDString("验证点", "LocationConfig_D6_ItemType", "qmc-pqt-8dcore", new Object[0]));
        d6Config.setKeywords(Arrays.asList(
            ResManager.loadKDString("验证结果", "LocationConfig_D6_K1", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("效果验证", "LocationConfig_D6_K2", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("措施验证", "LocationConfig_D6_K3", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("改善验证", "LocationConfig_D6_K4", "qmc-pqt-8dcore", new Object[0])
        ));
        // "第{X}项" also appears in D7 and D8, another pattern that more than one step uses.
        d6Config.setItemNumberPatterns(Arrays.asList(
            ResManager.loadKDString("第{X}个验证", "LocationConfig_D6_P1", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("验证{X}", "LocationConfig_D6_P2", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("第{X}项", "LocationConfig_D6_P3", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("第{X}条验证", "LocationConfig_D6_P4", "qmc-pqt-8dcore", new Object[0])
        ));
        CONFIG_MAP.put(DStep.D6, d6Config);
        
        // D7: 预防再发 - DETAIL
        DStepConfig d7Config = new DStepConfig();
        d7Config.setDStep(DStep.D7);
        d7Config.setType(LocationType.DETAIL);
        d7Config.setName(ResManager.loadKDString("预防再发", "LocationConfig_D7_Name", "qmc-pqt-8dcore", new Object[0]));
        d7Config.setItemType(ResManager.loadKDString("文件项", "LocationConfig_D7_ItemType", "qmc-pqt-8dcore", new Object[0]));
        d7Config.setKeywords(Arrays.asList(
            ResManager.loadKDString("预防再发", "LocationConfig_D7_K1", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("标准化", "LocationConfig_D7_K2", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("水平展开", "LocationConfig_D7_K3", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("文件更新", "LocationConfig_D7_K4", "qmc-pqt-8dcore", new Object[0])
        ));
        d7Config.setItemNumberPatterns(Arrays.asList(
            ResManager.loadKDString("第{X}个文件", "LocationConfig_D7_P1", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("文件{X}", "LocationConfig_D7_P2", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("第{X}份", "LocationConfig_D7_P3", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("第{X}项", "LocationConfig_D7_P4", "qmc-pqt-8dcore", new Object[0])
        ));
        CONFIG_MAP.put(DStep.D7, d7Config);
        
        // D8: 团队祝贺 - DETAIL
        DStepConfig d8Config = new DStepConfig();
        d8Config.setDStep(DStep.D8);
        d8Config.setType(LocationType.DETAIL);
        d8Config.setName(ResManager.loadKDString("团队祝贺", "LocationConfig_D8_Name", "qmc-pqt-8dcore", new Object[0]));
        d8Config.setItemType(ResManager.loadKDString("成果项", "LocationConfig_D8_ItemType", "qmc-pqt-8dcore", new Object[0]));
        d8Config.setKeywords(Arrays.asList(
            ResManager.loadKDString("团队祝贺", "LocationConfig_D8_K1", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("成果总结", "LocationConfig_D8_K2", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("结案报告", "LocationConfig_D8_K3", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("致谢", "LocationConfig_D8_K4", "qmc-pqt-8dcore", new Object[0])
        ));
        d8Config.setItemNumberPatterns(Arrays.asList(
            ResManager.loadKDString("第{X}个成果", "LocationConfig_D8_P1", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("成果{X}", "LocationConfig_D8_P2", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("第{X}项", "LocationConfig_D8_P3", "qmc-pqt-8dcore", new Object[0])
        ));
        // After this put all six DETAIL steps are present; because CONFIG_MAP is a HashMap,
        // iterating it does not promise this insertion order.
        CONFIG_MAP.put(DStep.D8, d8Config);
        
        // ========== PREDEFINED 类型 ==========
        
        // D3: 临时措施 - PREDEFINED
        DStepConfig d3Config = new DStepConfig();
        d3Config.setDStep(DStep.D3);
        // PREDEFINED steps set no item type and no item number patterns, so getItemNumberPatterns
        // returns an empty list for D3 and D4.
        d3Config.setType(LocationType.PREDEFINED);
        d3Config.setName(ResManager.loadKDString("临时措施", "LocationConfig_D3_Name", "qmc-pqt-8dcore", new Object[0]));
        d3Config.setKeywords(Arrays.asList(
            ResManager.loadKDString("临时措施", "LocationConfig_D3_K1", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("围堵", "LocationConfig_D3_K2", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("遏制", "LocationConfig_D3_K3", "qmc-pqt-8dcore", new Object[0])
        ));
        // List order decides matching priority: matchSubLocation returns the first sub-location
        // whose keywords hit, and matching is plain substring search. For example, text "PFMEA报告"
        // contains "FMEA" and therefore matches D3-04, even though "PFMEA" is a D4-01 keyword. The
        // codes D3-01 to D3-05 are what getSubLocationByCode compares against, exactly and
        // case-sensitively.
        d3Config.setSubLocations(Arrays.asList(
            new SubLocationConfig("D3-01", ResManager.loadKDString("生产记录", "LocationConfig_D3_S1_Name", "qmc-pqt-8dcore", new Object[0]),
                Arrays.asList(
                    ResManager.loadKDString("生产记录", "LocationConfig_D3_S1_K1", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("生产日志", "LocationConfig_D3_S1_K2", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("产量记录", "LocationConfig_D3_S1_K3", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("生产数据", "LocationConfig_D3_S1_K4", "qmc-pqt-8dcore", new Object[0])
                )
            ),
            new SubLocationConfig("D3-02", ResManager.loadKDString("维修记录", "LocationConfig_D3_S2_Name", "qmc-pqt-8dcore", new Object[0]),
                Arrays.asList(
                    ResManager.loadKDString("维修记录", "LocationConfig_D3_S2_K1", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("维修单", "LocationConfig_D3_S2_K2", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("修理记录", "LocationConfig_D3_S2_K3", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("维护记录", "LocationConfig_D3_S2_K4", "qmc-pqt-8dcore", new Object[0])
                )
            ),
            new SubLocationConfig("D3-03", ResManager.loadKDString("风险产品分布", "LocationConfig_D3_S3_Name", "qmc-pqt-8dcore", new Object[0]),
                Arrays.asList(
                    ResManager.loadKDString("风险产品分布", "LocationConfig_D3_S3_K1", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("分布图", "LocationConfig_D3_S3_K2", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("批次分布", "LocationConfig_D3_S3_K3", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("库存分布", "LocationConfig_D3_S3_K4", "qmc-pqt-8dcore", new Object[0])
                )
            ),
            new SubLocationConfig("D3-04", ResManager.loadKDString("风险等级评估", "LocationConfig_D3_S4_Name", "qmc-pqt-8dcore", new Object[0]),
                Arrays.asList(
                    ResManager.loadKDString("风险等级评估", "LocationConfig_D3_S4_K1", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("风险评估", "LocationConfig_D3_S4_K2", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("FMEA", "LocationConfig_D3_S4_K3", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("风险矩阵", "LocationConfig_D3_S4_K4", "qmc-pqt-8dcore", new Object[0])
                )
            ),
            new SubLocationConfig("D3-05", ResManager.loadKDString("临时围堵措施", "LocationConfig_D3_S5_Name", "qmc-pqt-8dcore", new Object[0]),
                Arrays.asList(
                    ResManager.loadKDString("临时围堵措施", "LocationConfig_D3_S5_K1", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("围堵措施", "LocationConfig_D3_S5_K2", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("筛选方案", "LocationConfig_D3_S5_K3", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("临时对策", "LocationConfig_D3_S5_K4", "qmc-pqt-8dcore", new Object[0])
                )
            )
        ));
        CONFIG_MAP.put(DStep.D3, d3Config);
        
        // D4: 根因分析 - PREDEFINED
        DStepConfig d4Config = new DStepConfig();
        d4Config.setDStep(DStep.D4);
        d4Config.setType(LocationType.PREDEFINED);
        d4Config.setName(ResManager.loadKDString("根因分析", "LocationConfig_D4_Name", "qmc-pqt-8dcore", new Object[0]));
        // "根本原因" is both a D4 step keyword and a D4-05 sub-location keyword, so the same text can
        // pass matchesKeyword and also select D4-05.
        d4Config.setKeywords(Arrays.asList(
            ResManager.loadKDString("根因", "LocationConfig_D4_K1", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("原因分析", "LocationConfig_D4_K2", "qmc-pqt-8dcore", new Object[0]),
            ResManager.loadKDString("根本原因", "LocationConfig_D4_K3", "qmc-pqt-8dcore", new Object[0])
        ));
        // Because D4-05 comes before D4-06, text "根本原因及验证数据" returns D4-05 from matchSubLocation,
        // although it also contains the D4-06 keyword "验证数据". Broad keywords such as "结论" in D4-05
        // widen what it catches, and reordering this list changes results.
        d4Config.setSubLocations(Arrays.asList(
            new SubLocationConfig("D4-01", ResManager.loadKDString("工艺路线风险工序分析", "LocationConfig_D4_S1_Name", "qmc-pqt-8dcore", new Object[0]),
                Arrays.asList(
                    ResManager.loadKDString("工艺路线", "LocationConfig_D4_S1_K1", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("风险工序", "LocationConfig_D4_S1_K2", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("制程分析", "LocationConfig_D4_S1_K3", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("PFMEA", "LocationConfig_D4_S1_K4", "qmc-pqt-8dcore", new Object[0])
                )
            ),
            new SubLocationConfig("D4-02", ResManager.loadKDString("5Why分析", "LocationConfig_D4_S2_Name", "qmc-pqt-8dcore", new Object[0]),
                Arrays.asList(
                    ResManager.loadKDString("5Why", "LocationConfig_D4_S2_K1", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("五个为什么", "LocationConfig_D4_S2_K2", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("层层分析", "LocationConfig_D4_S2_K3", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("Why-Why", "LocationConfig_D4_S2_K4", "qmc-pqt-8dcore", new Object[0])
                )
            ),
            new SubLocationConfig("D4-03", ResManager.loadKDString("鱼骨图分析", "LocationConfig_D4_S3_Name", "qmc-pqt-8dcore", new Object[0]),
                Arrays.asList(
                    ResManager.loadKDString("鱼骨图", "LocationConfig_D4_S3_K1", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("石川图", "LocationConfig_D4_S3_K2", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("人机料法环", "LocationConfig_D4_S3_K3", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("4M分析", "LocationConfig_D4_S3_K4", "qmc-pqt-8dcore", new Object[0])
                )
            ),
            new SubLocationConfig("D4-04", ResManager.loadKDString("FTA分析", "LocationConfig_D4_S4_Name", "qmc-pqt-8dcore", new Object[0]),
                Arrays.asList(
                    ResManager.loadKDString("FTA", "LocationConfig_D4_S4_K1", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("故障树", "LocationConfig_D4_S4_K2", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("故障树分析", "LocationConfig_D4_S4_K3", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("失效分析", "LocationConfig_D4_S4_K4", "qmc-pqt-8dcore", new Object[0])
                )
            ),
            new SubLocationConfig("D4-05", ResManager.loadKDString("根本原因总结", "LocationConfig_D4_S5_Name", "qmc-pqt-8dcore", new Object[0]),
                Arrays.asList(
                    ResManager.loadKDString("根因总结", "LocationConfig_D4_S5_K1", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("根本原因", "LocationConfig_D4_S5_K2", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("真因", "LocationConfig_D4_S5_K3", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("结论", "LocationConfig_D4_S5_K4", "qmc-pqt-8dcore", new Object[0])
                )
            ),
            new SubLocationConfig("D4-06", ResManager.loadKDString("验证数据", "LocationConfig_D4_S6_Name", "qmc-pqt-8dcore", new Object[0]),
                Arrays.asList(
                    ResManager.loadKDString("验证数据", "LocationConfig_D4_S6_K1", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("验证实验", "LocationConfig_D4_S6_K2", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("再现验证", "LocationConfig_D4_S6_K3", "qmc-pqt-8dcore", new Object[0]),
                    ResManager.loadKDString("实验数据", "LocationConfig_D4_S6_K4", "qmc-pqt-8dcore", new Object[0])
                )
            )
        ));
        // D3 and D4 complete the eight entries; any step not put here makes getConfig return null.
        CONFIG_MAP.put(DStep.D4, d4Config);
    }
    
    /**
     * 获取指定步骤的配置
     * 
     * @param dStep 8D步骤
     * @return 步骤配置，如果不存在返回 null
     */
    public static DStepConfig getConfig(DStep dStep) {
        // A null step returns null without a map lookup, and a step with no entry also yields null
        // from the lookup, so callers must handle null in both cases.
        return dStep == null ? null : CONFIG_MAP.get(dStep);
    }
    
    /**
     * 获取所有步骤配置
     * 
     * @return 所有步骤配置的映射（不可修改）
     */
    public static java.util.Map<DStep, DStepConfig> getAllConfigs() {
        // The wrapper is a read-only view of the static map, not a copy; the DStepConfig values
        // inside still have public setters, so changing them alters what every later getConfig
        // call sees.
        return Collections.unmodifiableMap(CONFIG_MAP);
    }
    
    /**
     * 子定位配置类
     * 
     * <p>用于 PREDEFINED 类型步骤的子定位配置
     */
    public static class SubLocationConfig {
        
        private String code;
        private String name;
        private List<String> keywords;
        
        /**
         * Leaves keywords null until setKeywords is called; getKeywords and matches both check for
         * that.
         */
        public SubLocationConfig() {
            // 默认构造函数
        }
        
        /**
         * Used for every sub-location built in initConfigs; keywords are copied, so a later change
         * to the caller's list does not affect this instance, and null becomes an empty list.
         */
        public SubLocationConfig(String code, String name, List<String> keywords) {
            this.code = code;
            this.name = name;
            this.keywords = keywords != null ? new ArrayList<>(keywords) : new ArrayList<>();
        }
        
        // Getters and Setters
        
        public String getCode() {
            return code;
        }
        
        public void setCode(String code) {
            this.code = code;
        }
        
        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        public List<String> getKeywords() {
            // Returns a read-only view of the internal copy, or an empty list while keywords is
            // still null, so callers never get null and cannot add keywords through the result.
            return keywords != null ? Collections.unmodifiableList(keywords) : Collections.emptyList();
        }
        
        public void setKeywords(List<String> keywords) {
            // Same copy-and-default rule as the constructor: after this call keywords is never
            // null.
            this.keywords = keywords != null ? new ArrayList<>(keywords) : new ArrayList<>();
        }
        
        /**
         * 检查段落内容是否匹配该子定位的关键词
         * 
         * @param text 段落内容
         * @return 是否匹配
         */
        public boolean matches(String text) {
            // Null or empty text never matches, and a null keyword list (default constructor
            // without setKeywords) returns false instead of failing.
            if (text == null || text.isEmpty() || keywords == null) {
                return false;
            }
            for (String keyword : keywords) {
                // A case-sensitive substring test that exits on the first hit, so keyword order
                // changes only speed, not the result. A null keyword element would make
                // String.contains throw NullPointerException, and an empty keyword would match any
                // non-empty text.
                if (text.contains(keyword)) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public String toString() {
            // Prints the keywords field directly, which shows null for an instance made by the
            // default constructor without setKeywords.
            return "SubLocationConfig{" +
                    "code='" + code + '\'' +
                    ", name='" + name + '\'' +
                    ", keywords=" + keywords +
                    '}';
        }
    }
    
    /**
     * 步骤配置类
     * 
     * <p>定义单个 8D 步骤的完整定位信息配置
     */
    public static class DStepConfig {
        
        /**
         * 8D 步骤
         */
        private DStep dStep;
        
        /**
         * 定位分类
         */
        private LocationType type;
        
        /**
         * 步骤名称
         */
        private String name;
        
        /**
         * 条目类型名（如"团队成员"、"问题点"等）
         */
        private String itemType;
        
        /**
         * 关键词列表
         */
        private List<String> keywords;
        
        /**
         * 子定位配置列表（仅 PREDEFINED 类型使用）
         */
        private List<SubLocationConfig> subLocations;
        
        /**
         * 条目序号模式列表（用于 DETAIL 类型匹配条目内部的序号）
         * <p>如 {@code ["第{X}人", "成员{X}", "序号{X}"]}
         */
        private List<String> itemNumberPatterns;
        
        /**
         * Leaves every field null; the config is only useful once type and keywords are set, as
         * initConfigs does for each step.
         */
        public DStepConfig() {
            // 默认构造函数
        }
        
        // Getters and Setters
        
        public DStep getDStep() {
            return dStep;
        }
        
        public void setDStep(DStep dStep) {
            this.dStep = dStep;
        }
        
        public LocationType getType() {
            return type;
        }
        
        public void setType(LocationType type) {
            this.type = type;
        }
        
        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        public String getItemType() {
            return itemType;
        }
        
        public void setItemType(String itemType) {
            this.itemType = itemType;
        }
        
        public List<String> getKeywords() {
            // The list getters all follow one rule: a read-only view of the internal list, or an
            // empty list when the field was never set, so callers never receive null.
            return keywords != null ? Collections.unmodifiableList(keywords) : Collections.emptyList();
        }
        
        public void setKeywords(List<String> keywords) {
            // The list setters copy the argument and turn null into an empty list; the copy is
            // shallow, so the elements are the same instances the caller passed.
            this.keywords = keywords != null ? new ArrayList<>(keywords) : new ArrayList<>();
        }
        
        public List<SubLocationConfig> getSubLocations() {
            // For DETAIL steps this is always an empty list, since initConfigs never sets
            // sub-locations for them.
            return subLocations != null ? Collections.unmodifiableList(subLocations) : Collections.emptyList();
        }
        
        public void setSubLocations(List<SubLocationConfig> subLocations) {
            this.subLocations = subLocations != null ? new ArrayList<>(subLocations) : new ArrayList<>();
        }
        
        public List<String> getItemNumberPatterns() {
            return itemNumberPatterns != null ? Collections.unmodifiableList(itemNumberPatterns) : Collections.emptyList();
        }
        
        public void setItemNumberPatterns(List<String> itemNumberPatterns) {
            // For PREDEFINED steps this setter is never called, which leaves the field null and
            // makes the getter return an empty list.
            this.itemNumberPatterns = itemNumberPatterns != null ? new ArrayList<>(itemNumberPatterns) : new ArrayList<>();
        }
        
        /**
         * 判断是否为 DETAIL 类型
         */
        public boolean isDetailType() {
            // Compared by identity; a config whose type was never set is neither DETAIL nor
            // PREDEFINED, so both checks return false.
            return type == LocationType.DETAIL;
        }
        
        /**
         * 判断是否为 PREDEFINED 类型
         */
        public boolean isPredefinedType() {
            return type == LocationType.PREDEFINED;
        }
        
        /**
         * 根据代码查找子定位配置
         * 
         * @param subLocationCode 子定位代码
         * @return 子定位配置，如果未找到返回 null
         */
        public SubLocationConfig getSubLocationByCode(String subLocationCode) {
            // Returns null for a null code, and also when subLocations was never set, which is the
            // case for every DETAIL step built here.
            if (subLocationCode == null || subLocations == null) {
                return null;
            }
            for (SubLocationConfig config : subLocations) {
                // Calls equals on the argument, so a sub-location with a null code is skipped
                // rather than throwing; the first entry with the code wins.
                if (subLocationCode.equals(config.getCode())) {
                    return config;
                }
            }
            return null;
        }
        
        /**
         * 根据内容匹配子定位
         * 
         * @param text 段落内容
         * @return 匹配的子定位配置，如果未匹配到返回 null
         */
        public SubLocationConfig matchSubLocation(String text) {
            // DETAIL configs never set subLocations, so this returns null for them without looking
            // at the text.
            if (text == null || text.isEmpty() || subLocations == null) {
                return null;
            }
            for (SubLocationConfig config : subLocations) {
                // Delegates to SubLocationConfig.matches and stops at the first hit, so the order
                // set in initConfigs decides which sub-location wins when several match.
                if (config.matches(text)) {
                    return config;
                }
            }
            return null;
        }
        
        /**
         * 检查段落内容是否匹配关键词
         * 
         * @param text 段落内容
         * @return 是否匹配
         */
        public boolean matchesKeyword(String text) {
            // Tests only the step-level keywords and never the sub-location keywords, so D3 text
            // such as "维修单" fails this check while still matching D3-02 through matchSubLocation.
            if (text == null || text.isEmpty() || keywords == null) {
                return false;
            }
            for (String keyword : keywords) {
                // Same substring rule as SubLocationConfig.matches: the first keyword contained in
                // the text returns true.
                if (text.contains(keyword)) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public String toString() {
            // Omits keywords, sub-locations and item number patterns, so two configs that differ
            // only in those lists print the same.
            return "DStepConfig{" +
                    "dStep=" + dStep +
                    ", type=" + type +
                    ", name='" + name + '\'' +
                    ", itemType='" + itemType + '\'' +
                    '}';
        }
    }
}
