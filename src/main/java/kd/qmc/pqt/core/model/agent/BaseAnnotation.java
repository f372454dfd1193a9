/*
 * Serializable holder for one gaitag string; ChatMessage keeps a list of these as its annotations.
 */
package kd.qmc.pqt.core.model.agent;

import java.io.Serializable;

public class BaseAnnotation implements Serializable {
    /**
     * 序列ID
     */
    private static final long serialVersionUID = -6691676947433434192L;
    private String gaitag;

    public String getGaitag() {
        return gaitag;
    }

    public void setGaitag(String gaitag) {
        this.gaitag = gaitag;
    }
}
