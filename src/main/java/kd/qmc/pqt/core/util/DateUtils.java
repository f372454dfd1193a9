/*
 * Formats dates for display. One overload shows a localized relative time ("just now", minutes,
 * hours or days ago) for the past week, then a month-and-day pattern within the current year, and
 * a full date and time otherwise. The other overload prefers the user's own date pattern and falls
 * back to the relative form when none is available.
 */
package kd.qmc.pqt.core.util;

import java.util.Date;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;

import org.apache.commons.lang3.time.DateFormatUtils;

public class DateUtils {

    private static final long ONE_MINUTE = 60*1000L;
    private static final long ONE_HOUR = ONE_MINUTE * 60L;
    private static final long ONE_DAY = ONE_HOUR * 24L;

    /**
     * 格式化时间，一周内按相对时间显示，超过则显示日期
     *
     * @param date date
     * @return 相对时间、MM月dd日 或 yyyy-MM-dd HH:mm
     */
    public static String formatShow(Date date) {
        if (date == null) {
            return "";
        }
        long time =  KDDateUtils.now().getTime();
        long diff = time - date.getTime();
        // ageSeconds is the age of the date in whole seconds, measured from KDDateUtils.now().
        long ageSeconds = diff / 1000L;

        // Dates up to 60 seconds old, and dates in the future (negative ageSeconds), are shown as "just
        // now".
        if (ageSeconds <= 60L) {
            return ResManager.loadKDString("刚刚", "DateUtils_0",
                    "qmc-pqt-8dcore",new Object[0]) + "";
        } else if (ageSeconds > 60L && ageSeconds <= 3600L) {
            // Integer division rounds down: 150 seconds shows as 2 minutes, and exactly 3600
            // seconds shows as 60 minutes.
            return String.format(ResManager.loadKDString("%s分钟前", "DateUtils_1",
                    "qmc-pqt-8dcore",new Object[0]), ageSeconds / 60L);
        } else if (ageSeconds > 3600L && ageSeconds <= 86400L) {
            return String.format(ResManager.loadKDString("%s小时前", "DateUtils_2",
                    "qmc-pqt-8dcore",new Object[0]), ageSeconds / 3600L);
        } else if (ageSeconds > 86400L && ageSeconds <= 604800L) {
            return String.format(ResManager.loadKDString("%s天前", "DateUtils_3",
                    "qmc-pqt-8dcore",new Object[0]), ageSeconds / 86400L);
        } else {
            // Beyond 604,800 seconds (7 days), a date in the current calendar year uses the
            // localized MM月dd日 pattern; other years fall through to the full pattern below.
            if (StringUtils.equalsIgnoreCase(DateFormatUtils.format(KDDateUtils.now(), "yyyy"),
                    DateFormatUtils.format(date, "yyyy")))
                return DateFormatUtils.format(date,
                        ResManager.loadKDString("MM月dd日", "DateUtils_4", "qmc-pqt-8dcore", new Object[0]));
        }

        return DateFormatUtils.format(date, "yyyy-MM-dd HH:mm");
    }

    /**
     * 按用户个性化设置的日期格式格式化
     */
    public static String formatShow(Date date, long userId) {
        if (date == null) {
            return "";
        }
        String userDatePattern = null;
        try {
            // Any failure while reading the user's date format is ignored and treated as having no
            // pattern.
            userDatePattern = InteServiceHelper.getDateFormat(userId);
        } catch (Exception e) {
            // ignore
        }
        // 如果获取不到，就用原先的规则
        if (userDatePattern == null || userDatePattern.isEmpty()) {
            // Without a user pattern the relative rules of the single-argument overload apply.
            return formatShow(date);
        }
        Locale locale = Locale.getDefault();
        try {
            // The locale comes from the request language when one is available; otherwise the JVM
            // default locale is used.
            Lang lang = RequestContext.get().getLang();
            if (lang != null) {
                locale = lang.getLocale();
            }
        } catch (Exception e) {
            // ignore
        }

        return DateFormatUtils.format(date, userDatePattern, locale);
    }

}
