/*
 * Holds one repair record as nine String fields: order, defective serial number, lot, product
 * model, material, defect type, repairman, repair time and repair process. Every field has a plain
 * getter and setter and is null until set; the time is text and is not parsed here.
 */
package kd.qmc.pqt.core.model.kagent;

import java.io.Serializable;

public class RepairRecord implements Serializable {
    private static final long serialVersionUID = -2310759119986775879L;
    private String mftOrder;//生产工单
    private String defectiveSn;//不良序列号
    private String lotNumber;//批号
    private String productModel;//产品型号
    private String material;//物料
    private String defectiveType;//不良类型
    private String repairman;//维修人
    private String repairTime;//维修时间
    private String repairProcess;//维修工序

    public String getMftOrder() {
        return mftOrder;
    }

    public void setMftOrder(String mftOrder) {
        this.mftOrder = mftOrder;
    }

    public String getDefectiveSn() {
        return defectiveSn;
    }

    public void setDefectiveSn(String defectiveSn) {
        this.defectiveSn = defectiveSn;
    }

    public String getLotNumber() {
        return lotNumber;
    }

    public void setLotNumber(String lotNumber) {
        this.lotNumber = lotNumber;
    }

    public String getProductModel() {
        return productModel;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getDefectiveType() {
        return defectiveType;
    }

    public void setDefectiveType(String defectiveType) {
        this.defectiveType = defectiveType;
    }

    public String getRepairman() {
        return repairman;
    }

    public void setRepairman(String repairman) {
        this.repairman = repairman;
    }

    public String getRepairTime() {
        return repairTime;
    }

    public void setRepairTime(String repairTime) {
        this.repairTime = repairTime;
    }

    public String getRepairProcess() {
        return repairProcess;
    }

    public void setRepairProcess(String repairProcess) {
        this.repairProcess = repairProcess;
    }
}
