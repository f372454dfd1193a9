/*
 * Pairs a serial number with the shipped quantity of its batch. The quantity is a BigDecimal that
 * stays null until set.
 */
package kd.qmc.pqt.core.model.kagent;

import java.io.Serializable;
import java.math.BigDecimal;

public class SameBatchShipmentRecord implements Serializable {
    private static final long serialVersionUID = -7661209375062144581L;
    private String serialNumber;//序列号
    private BigDecimal quantity;//同批次发货数量

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }
}
