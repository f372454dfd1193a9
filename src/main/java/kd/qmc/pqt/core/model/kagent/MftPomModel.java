/*
 * Holds one order line's two ids, its number, four base-unit quantities, the base unit and a
 * tracking code, as a serializable bean with plain accessors.
 */
package kd.qmc.pqt.core.model.kagent;

import java.io.Serializable;
import java.math.BigDecimal;

public class MftPomModel implements Serializable {
    private static final long serialVersionUID = -971305044458635697L;
    /**
     * Primitive long, so an unset id reads as 0 and cannot be told apart from a real 0; entryId
     * behaves the same.
     */
    private long id;
    private long entryId;
    private String number;
    /**
     * BigDecimal fields stay null until set, so arithmetic on them needs a null check; no relation
     * among the total, qualified, scrapped and stored quantities is enforced.
     */
    private BigDecimal baseQty;
    private BigDecimal baseQuaQty;//合格品的数量
    private BigDecimal baseWastQty;//报废数量
    private BigDecimal baseInQty;//入库数量
    /**
     * One unit string for all four quantities; nothing converts between units here.
     */
    private String baseUnit;//生产单位基本单位
    private String trackNo;//跟踪码

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getBaseWastQty() {
        return baseWastQty;
    }

    public void setBaseWastQty(BigDecimal baseWastQty) {
        this.baseWastQty = baseWastQty;
    }

    public BigDecimal getBaseInQty() {
        return baseInQty;
    }

    public void setBaseInQty(BigDecimal baseInQty) {
        this.baseInQty = baseInQty;
    }

    public String getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(String baseUnit) {
        this.baseUnit = baseUnit;
    }

    public String getTrackNo() {
        return trackNo;
    }

    public void setTrackNo(String trackNo) {
        this.trackNo = trackNo;
    }

    /**
     * These accessors sit apart from the other quantity accessors but still map to the bean
     * property baseQuaQty.
     */
    public BigDecimal getBaseQuaQty() {
        return baseQuaQty;
    }

    public void setBaseQuaQty(BigDecimal baseQuaQty) {
        this.baseQuaQty = baseQuaQty;
    }
}
