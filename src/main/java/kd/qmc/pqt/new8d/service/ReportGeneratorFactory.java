/*
 * Maps each report format to a single generator instance. The static block fills the map once with
 * the PPT and Word generators, and EightDReportGenerationService reads it through getGenerator.
 */
package kd.qmc.pqt.new8d.service;

import java.util.HashMap;
import java.util.Map;

import kd.qmc.pqt.new8d.enums.ReportFormatEnum;

/**
 * 报告生成器工厂
 * 支持注册和管理多种格式的生成器
 */
public class ReportGeneratorFactory {

    private static final Map<ReportFormatEnum, ReportGenerator> GENERATOR_MAP = new HashMap<>();

    static {
        // 注册支持的生成器
        registerGenerator(new PptReportGenerator());
        registerGenerator(new WordReportGenerator());
    }

    /**
     * 注册生成器
     */
    public static void registerGenerator(ReportGenerator generator) {
        // Keyed by the generator's own getSupportedFormat, so registering a second generator for
        // the same format replaces the first.
        GENERATOR_MAP.put(generator.getSupportedFormat(), generator);
    }

    /**
     * 获取生成器
     */
    public static ReportGenerator getGenerator(ReportFormatEnum format) {
        return GENERATOR_MAP.get(format);
    }

    /**
     * 是否支持指定格式
     */
    public static boolean isSupported(ReportFormatEnum format) {
        return GENERATOR_MAP.containsKey(format);
    }

    /**
     * 获取所有支持的格式
     */
    public static ReportFormatEnum[] getSupportedFormats() {
        // Order follows HashMap iteration, not the order of registration.
        return GENERATOR_MAP.keySet().toArray(new ReportFormatEnum[0]);
    }
}
