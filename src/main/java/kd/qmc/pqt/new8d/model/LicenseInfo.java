/*
 * Counts formal and trial licenses, total and remaining, for one license group type. It derives
 * combined totals and simple checks from those four counters. The counters start at zero until
 * set.
 */
package kd.qmc.pqt.new8d.model;

import kd.qmc.pqt.new8d.utils.LicenseGroupType;

public class LicenseInfo {
    private LicenseGroupType groupType;
    private int formalTotal;
    private int formalRemain;
    private int trialTotal;
    private int trialRemain;

    public LicenseInfo(LicenseGroupType groupType) {
        this.groupType = groupType;
    }

    public LicenseGroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(LicenseGroupType groupType) {
        this.groupType = groupType;
    }

    public int getFormalTotal() {
        return formalTotal;
    }

    public void setFormalTotal(int formalTotal) {
        this.formalTotal = formalTotal;
    }

    public int getFormalRemain() {
        return formalRemain;
    }

    public void setFormalRemain(int formalRemain) {
        this.formalRemain = formalRemain;
    }

    public int getTrialTotal() {
        return trialTotal;
    }

    public void setTrialTotal(int trialTotal) {
        this.trialTotal = trialTotal;
    }

    public int getTrialRemain() {
        return trialRemain;
    }

    public void setTrialRemain(int trialRemain) {
        this.trialRemain = trialRemain;
    }

    /**
     * Sums both pools. For example, formal 3 remaining plus trial 2 remaining gives 5.
     */
    public int getTotalRemain() {
        return formalRemain + trialRemain;
    }

    public int getTotalCount() {
        return formalTotal + trialTotal;
    }

    /**
     * True when either pool has anything left. With formal 0 and trial 1 it returns true.
     */
    public boolean hasLicense() {
        return getTotalRemain() > 0;
    }

    /**
     * True only when the formal pool is used up and trial licenses remain. Formal 0 with trial 2
     * gives true. Formal 1 with trial 2 gives false.
     */
    public boolean isTrial() {
        return formalRemain <= 0 && trialRemain > 0;
    }

    @Override
    public String toString() {
        // Prints each pool as remaining/total. Formal 3 left of 10 shows as formal=3/10.
        return String.format("LicenseInfo{groupType=%s, formal=%d/%d, trial=%d/%d}",
            groupType, formalRemain, formalTotal, trialRemain, trialTotal);
    }
}
