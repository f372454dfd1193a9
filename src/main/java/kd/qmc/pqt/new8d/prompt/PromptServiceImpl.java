/*
 * Loads prompt texts from enabled pqt_prompt records keyed by a PromptCode, through one shared
 * enum instance. getSystemPrompt and getUserPrompt differ only in the suffix they pass to
 * getPrompt. That method maps the suffix to a column, queries the newest enabled version, and for
 * non-Chinese locales appends an instruction to answer in the current language. Every failure path
 * returns an empty string, never null.
 */
package kd.qmc.pqt.new8d.prompt;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.pqt.new8d.utils.LocaleHelper;

/**
 * 提示词服务实现类 使用单例模式，保证全局唯一实例
 * 通过枚举实现，天然支持JVM单例保证和防反射攻击
 */
public enum PromptServiceImpl implements PromptService {
    INSTANCE;
    
    private static final Log LOGGER = LogFactory.getLog(PromptServiceImpl.class);
    
    /** 系统提示词后缀，用于区分系统提示词 */
    private static final String SYSTEM_PROMPT_SUFFIX = "_SYSTEM";
    
    /** 用户提示词后缀，用于区分用户提示词 */
    private static final String USER_PROMPT_SUFFIX = "_USER";

    /**
     * 获取单例实例
     * 
     * @return 提示词服务的单例实例
     */
    public static PromptService getInstance() {
        return INSTANCE;
    }

    /**
     * 根据提示词编码获取对应的系统提示词内容
     * 
     * @param promptCode 提示词枚举值
     * @return 系统提示词内容字符串
     */
    @Override
    public String getSystemPrompt(PromptCode promptCode) {
        return getPrompt(promptCode, SYSTEM_PROMPT_SUFFIX);
    }

    /**
     * 根据提示词编码获取对应的用户提示词内容
     * 
     * @param promptCode 提示词枚举值
     * @return 用户提示词内容字符串
     */
    @Override
    public String getUserPrompt(PromptCode promptCode) {
        return getPrompt(promptCode, USER_PROMPT_SUFFIX);
    }

    /**
     * The suffix is not part of the query key: the bare code matches number, and the suffix only
     * picks the column, with any value other than "_SYSTEM" reading user_prompt_tag.
     */
    private String getPrompt(PromptCode promptCode, String promptSuffix) {
        if (promptCode == null) {
            LOGGER.info("获取提示词时promptCode为null");
            return "";
        }

        String code = promptCode.getCode();
        if (code == null || code.trim().isEmpty()) {
            LOGGER.info("获取提示词时code为空");
            return "";
        }

        String promptField = SYSTEM_PROMPT_SUFFIX.equals(promptSuffix) ? "system_prompt_tag" : "user_prompt_tag";
        QFilter numberFilter = new QFilter("number", "=", code);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Ordering by version descending with a limit of 1 keeps only the highest enabled version;
        // if versions 1 and 3 are enabled, version 3 is read.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
            "pqt_prompt", promptField, new QFilter[] { numberFilter, enableFilter }, "version desc", 1);

        // Try-with-resources closes the DataSet even on the early return inside the loop.
        try (DataSet dataSet = ds) {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String prompt = row.getString(0);
                // A null column in that single row falls through to the not-found log and an empty
                // result.
                if (prompt != null) {
                    // 非中文环境下追加输出语言要求
                    if (!LocaleHelper.isChineseLocale()) {
                        String lang = LocaleHelper.getLanguageDisplayName();
                        prompt = prompt + "\n\nIMPORTANT: You must respond entirely in " + lang
                            + ". All output text — including JSON string values, enum values, category labels, and analysis conclusions — must be in " + lang
                            + ". Input data may contain Chinese; use it for understanding only, never copy Chinese text into output.";
                    }
                    return prompt;
                }
            }
        }

        LOGGER.info("未找到提示词配置：{}", code + promptSuffix);
        return "";
    }
}
