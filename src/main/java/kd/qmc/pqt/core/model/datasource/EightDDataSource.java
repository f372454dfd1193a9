/*
 * One configured data-source entry: the full name of the provider interface it serves, the full
 * name of the class that implements it, a remark and an enable switch. The switch is boxed and may
 * be null, which readers treat as off. Nothing here checks that the class names resolve.
 */
package kd.qmc.pqt.core.model.datasource;

import java.io.Serializable;

/**
 * @Description 8D数据源配置
 */
public class EightDDataSource implements Serializable {
    private static final long serialVersionUID = 7951171109320905296L;

    private String interfaceClass;//查询接口（全类名）

    private String implClass;//实现类（全类名）

    private String remark;//备注

    private Boolean enable;//是否启用

    public String getInterfaceClass() {
        return interfaceClass;
    }

    public void setInterfaceClass(String interfaceClass) {
        this.interfaceClass = interfaceClass;
    }

    public String getImplClass() {
        return implClass;
    }

    public void setImplClass(String implClass) {
        this.implClass = implClass;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }
}
