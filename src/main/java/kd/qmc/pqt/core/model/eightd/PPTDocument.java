/*
 * Root of the PPT report data: a title, the template address, the report date, number and user,
 * and the list of slides. The slide list starts empty and mutable, so pages can be appended with
 * getSlides().addAll at once.
 */
package kd.qmc.pqt.core.model.eightd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description PPT报告数据
 */
public class PPTDocument implements Serializable {
    private static final long serialVersionUID = -3510917700471100754L;
    private String title;//报告标题
    private String templateUrl;//模板地址
    private String date;//报告日期
    private String number;//报告编号
    private String user;//报告人
    private List<PPTPage> slides = new ArrayList<>();//页面列表

    public PPTDocument() {
    }

    public PPTDocument(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Returns the live list, not a copy; after setSlides(null) it returns null.
     */
    public List<PPTPage> getSlides() {
        return slides;
    }

    public void setSlides(List<PPTPage> slides) {
        this.slides = slides;
    }
}
