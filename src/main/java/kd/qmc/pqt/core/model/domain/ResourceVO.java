/*
 * Holds upload limits as plain fields: a support flag, two size caps, a file-count cap and a
 * resources string; nothing checks them against each other or against real uploads.
 */
package kd.qmc.pqt.core.model.domain;

import java.io.Serializable;

public class ResourceVO implements Serializable {


    private static final long serialVersionUID = 8160713856034254237L;
    /**
     * Boxed, so it is null until setSupport is called; the accessor names make the bean property
     * support, not isSupport.
     */
    private Boolean isSupport;//允许上传
    /**
     * Unset int limits read as 0, which cannot be told apart from an explicit zero limit.
     */
    private int picMaxSize;//图片最大上传
    private int otherMaxSzie;//其他文件最大上传
    private int maxNumber;//最大上传文件数量
    private String resources;


    public Boolean getSupport() {
        return isSupport;
    }

    public void setSupport(Boolean support) {
        isSupport = support;
    }

    public int getPicMaxSize() {
        return picMaxSize;
    }

    public void setPicMaxSize(int picMaxSize) {
        this.picMaxSize = picMaxSize;
    }

    public int getOtherMaxSzie() {
        return otherMaxSzie;
    }

    public void setOtherMaxSzie(int otherMaxSzie) {
        this.otherMaxSzie = otherMaxSzie;
    }

    public int getMaxNumber() {
        return maxNumber;
    }

    public void setMaxNumber(int maxNumber) {
        this.maxNumber = maxNumber;
    }

    public String getResources() {
        return resources;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }
}
