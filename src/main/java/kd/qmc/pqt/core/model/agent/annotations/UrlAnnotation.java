/*
 * Extends BaseAnnotation with two String fields, urlname and urlhref, each null until set; nothing
 * here checks that urlhref holds a well-formed link.
 */
package kd.qmc.pqt.core.model.agent.annotations;

import kd.qmc.pqt.core.model.agent.BaseAnnotation;

public class UrlAnnotation extends BaseAnnotation {

    private static final long serialVersionUID = 8343879406577864903L;

    private String urlname;

    private String urlhref;

    public String getUrlname() {
        return urlname;
    }

    public void setUrlname(String urlname) {
        this.urlname = urlname;
    }

    public String getUrlhref() {
        return urlhref;
    }

    public void setUrlhref(String urlhref) {
        this.urlhref = urlhref;
    }
}
