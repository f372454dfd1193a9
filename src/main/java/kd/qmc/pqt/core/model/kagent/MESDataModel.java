/*
 * Holds one record as eleven String fields covering an order, a material and a serial number, the
 * current and previous process and workstation, a check result, an operator with a date, and a key
 * serial. Every field has a plain getter and setter and is null until set; nothing is validated,
 * parsed or derived. No equals or hashCode is defined, so two records with the same values still
 * compare unequal.
 */
package kd.qmc.pqt.core.model.kagent;

import java.io.Serializable;

public class MESDataModel implements Serializable {

    private static final long serialVersionUID = -3809006569624495096L;
    private String mftOrder;
    private String material;
    private String serialNumber;
    private String process;
    /**
     * Kept independent of process; nothing here links the two or checks that they differ.
     */
    private String previousProcess;
    private String workstation;
    private String previousWorkstation;
    /**
     * Free text; no set of allowed results is enforced.
     */
    private String resultCheck;
    private String operator;
    /**
     * Stored as text, so the date format is whatever the caller supplies and no parsing or
     * ordering happens here.
     */
    private String operatorDate;
    /**
     * A separate field from serialNumber; the class never copies one into the other.
     */
    private String keySerial;

    public String getMftOrder() {
        return mftOrder;
    }

    public void setMftOrder(String mftOrder) {
        this.mftOrder = mftOrder;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public String getPreviousProcess() {
        return previousProcess;
    }

    public void setPreviousProcess(String previousProcess) {
        this.previousProcess = previousProcess;
    }

    public String getWorkstation() {
        return workstation;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }

    public String getPreviousWorkstation() {
        return previousWorkstation;
    }

    public void setPreviousWorkstation(String previousWorkstation) {
        this.previousWorkstation = previousWorkstation;
    }

    public String getResultCheck() {
        return resultCheck;
    }

    public void setResultCheck(String resultCheck) {
        this.resultCheck = resultCheck;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperatorDate() {
        return operatorDate;
    }

    public void setOperatorDate(String operatorDate) {
        this.operatorDate = operatorDate;
    }

    public String getKeySerial() {
        return keySerial;
    }

    public void setKeySerial(String keySerial) {
        this.keySerial = keySerial;
    }
}
