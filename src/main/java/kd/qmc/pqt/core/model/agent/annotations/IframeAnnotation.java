/*
 * Extends BaseAnnotation with one String field, url, the address to show in an iframe; it stays
 * null until set and nothing here checks that it is a well-formed link.
 */
package kd.qmc.pqt.core.model.agent.annotations;

import kd.qmc.pqt.core.model.agent.BaseAnnotation;

public class IframeAnnotation extends BaseAnnotation {

    private static final long serialVersionUID = 7344725462288777033L;

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
