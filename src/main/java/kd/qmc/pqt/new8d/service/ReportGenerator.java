package kd.qmc.pqt.new8d.service;

import java.io.InputStream;
import java.util.List;

import kd.qmc.pqt.new8d.enums.ReportFormatEnum;

/**
 * 报告生成器接口
 * 所有格式的生成器都需要实现此接口
 */
public interface ReportGenerator {

    /**
     * 生成报告（不带sessionId）
     * @param stepDataList 8D步骤数据
     * @param templateInputStream 模板文件流
     * @return 生成的报告文件字节数组
     */
    byte[] generateReport(List<String> stepDataList,
                          InputStream templateInputStream) throws Exception;

    /**
     * 生成报告（带sessionId，用于需要查询额外数据的场景）
     * @param stepDataList 8D步骤数据
     * @param templateInputStream 模板文件流
     * @param sessionId session ID
     * @return 生成的报告文件字节数组
     */
    default byte[] generateReport(List<String> stepDataList,
                                   InputStream templateInputStream,
                                   Long sessionId) throws Exception {
        // 默认实现调用不带sessionId的方法
        return generateReport(stepDataList, templateInputStream);
    }

    /**
     * 获取支持的格式
     */
    ReportFormatEnum getSupportedFormat();

    /**
     * 是否支持自定义模板
     */
    default boolean supportCustomTemplate() { return true; }

    /**
     * 获取默认模板路径
     */
    String getDefaultTemplatePath();
}
