/*
 * Holds one inventory balance row: tracking code, inventory status, base quantity with its unit,
 * warehouse and material number and name. Apart from the BigDecimal quantity every field is a
 * String; all stay null until set.
 */
package kd.qmc.pqt.core.model.kagent;

import java.io.Serializable;
import java.math.BigDecimal;

public class InventoryModel implements Serializable {
    private static final long serialVersionUID = -3620065167046969302L;
    private String trackNo;//跟踪号
    /**
     * Balances are grouped by this text, so rows with a null status form their own group.
     */
    private String invStatus;//库存状态
    /**
     * Null until set, so summing needs a null check.
     */
    private BigDecimal baseQty;//基本数量
    private String baseUnit;//基本单位
    private String warehouse;//仓库
    private String materialNumber;//物料编码
    private String materialName;//物料名称

    public String getTrackNo() {
        return trackNo;
    }

    public void setTrackNo(String trackNo) {
        this.trackNo = trackNo;
    }

    public String getInvStatus() {
        return invStatus;
    }

    public void setInvStatus(String invStatus) {
        this.invStatus = invStatus;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public String getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(String baseUnit) {
        this.baseUnit = baseUnit;
    }

    public String getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(String warehouse) {
        this.warehouse = warehouse;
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
}
