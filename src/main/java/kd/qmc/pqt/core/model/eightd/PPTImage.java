/*
 * One image of a report page: the address of the file and its name, both kept as given.
 */
package kd.qmc.pqt.core.model.eightd;

import java.io.Serializable;

/**
 * @Description PPT图片
 */
public class PPTImage implements Serializable {
    private static final long serialVersionUID = 6027447865839773221L;
    private String url;//图片地址
    private String name;//图片名称

    public PPTImage() {
    }

    public PPTImage(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
