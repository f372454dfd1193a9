/*
 * Query filter passed to every data provider: serial, batch and material numbers, material name
 * and model, the organisation and a lightweight switch. The property names are fixed because the
 * filter arrives as JSON with the keys serialNumber, batchNumber and materialNumber. Every field
 * is optional; lightweight starts false.
 */
package kd.qmc.pqt.core.model.domain;

import java.io.Serializable;

/**
 * @Description 数据查询过滤条件
 */
public class FilterContext implements Serializable {
    private static final long serialVersionUID = -3020793390892443047L;

    //序列号
    private String serialNumber;

    //批次号
    private String batchNumber;

    //物料编码
    private String materialNumber;

    //物料名称
    private String materialName;

    //规格型号
    private String model;

    //组织id
    private Long orgId;

    //是否轻量查询
    private boolean lightweight;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getMaterialNumber() {
        return materialNumber;
    }

    public void setMaterialNumber(String materialNumber) {
        this.materialNumber = materialNumber;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isLightweight() {
        return lightweight;
    }

    public void setLightweight(boolean lightweight) {
        this.lightweight = lightweight;
    }
}
