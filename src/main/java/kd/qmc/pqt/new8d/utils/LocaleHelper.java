/*
 * Reports the current request's language as a code, as an English display name, or as a Chinese
 * check, with zh_CN as the fallback whenever the context yields no language.
 */
package kd.qmc.pqt.new8d.utils;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 多语言工具类
 * 用于获取当前请求的语言环境
 */
public class LocaleHelper {

    private static final Log logger = LogFactory.getLog(LocaleHelper.class);
    private static final String DEFAULT_LOCALE = "zh_CN";

    private LocaleHelper() {
    }

    /**
     * 获取当前请求的语言环境
     *
     * @return 语言代码，如 zh_CN, en_US 等
     */
    public static String getCurrentLocale() {
        // A missing language and any exception while reading the context both yield zh_CN, so
        // callers always receive a non-null code.
        try {
            Lang lang = RequestContext.get().getLang();
            return lang != null ? lang.name() : DEFAULT_LOCALE;
        } catch (Exception e) {
            logger.error("Failed to get locale from RequestContext", e);
            return DEFAULT_LOCALE;
        }
    }

    /**
     * 获取语言显示名称
     *
     * @return 语言显示名称，如 "Chinese", "English" 等
     */
    public static String getLanguageDisplayName() {
        String locale = getCurrentLocale();
        // Matching is by prefix only; zh and every language not listed here map to Chinese.
        if (locale.startsWith("en")) {
            return "English";
        } else if (locale.startsWith("ja")) {
            return "Japanese";
        } else if (locale.startsWith("ko")) {
            return "Korean";
        } else if (locale.startsWith("fr")) {
            return "French";
        } else if (locale.startsWith("de")) {
            return "German";
        } else if (locale.startsWith("es")) {
            return "Spanish";
        } else {
            return "Chinese";
        }
    }

    /**
     * 判断当前语言是否为中文
     *
     * @return true 如果是中文，否则 false
     */
    public static boolean isChineseLocale() {
        return getCurrentLocale().startsWith("zh");
    }
}
