// Stand-in for the host platform's kd.bos.lang.Lang: the user's language.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN;

    public Locale getLocale() {
        return Locale.forLanguageTag(name().replace('_', '-'));
    }
}
