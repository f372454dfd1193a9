/*
 * Groups four stock quantities for a product, in transit, in stock, in process and held by
 * customers, with a single unit string.
 */
package kd.qmc.pqt.core.model.kagent;

import java.io.Serializable;
import java.math.BigDecimal;

public class RiskProductModel implements Serializable {
    private static final long serialVersionUID = 2310415076066303388L;

    /**
     * Each quantity is a BigDecimal that stays null until set, so summing them needs null
     * handling; no total is kept here.
     */
    private BigDecimal inTransitQty; // 在途量
    private BigDecimal inStockQty; //在仓量
    private BigDecimal inProcessQty; //在制量
    private BigDecimal customerInventoryQty; //客户库存
    /**
     * One unit for all four quantities; nothing converts them or checks that they share it.
     */
    private String unit;

    public BigDecimal getInTransitQty() {
        return inTransitQty;
    }

    public void setInTransitQty(BigDecimal inTransitQty) {
        this.inTransitQty = inTransitQty;
    }

    public BigDecimal getInStockQty() {
        return inStockQty;
    }

    public void setInStockQty(BigDecimal inStockQty) {
        this.inStockQty = inStockQty;
    }

    public BigDecimal getInProcessQty() {
        return inProcessQty;
    }

    public void setInProcessQty(BigDecimal inProcessQty) {
        this.inProcessQty = inProcessQty;
    }

    public BigDecimal getCustomerInventoryQty() {
        return customerInventoryQty;
    }

    public void setCustomerInventoryQty(BigDecimal customerInventoryQty) {
        this.customerInventoryQty = customerInventoryQty;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
