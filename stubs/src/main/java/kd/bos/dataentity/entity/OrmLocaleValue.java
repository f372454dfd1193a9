// Stand-in for the host platform's kd.bos.dataentity.entity.OrmLocaleValue: a multi-language text, here one text for every locale.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class OrmLocaleValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;

    /** Stand-in constructor: the text shown in every locale. */
    public OrmLocaleValue(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
