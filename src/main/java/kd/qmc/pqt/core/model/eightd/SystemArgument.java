/*
 * Holds a single switch, showCheckRisk, which starts true and stays so until the setter turns it
 * off.
 */
package kd.qmc.pqt.core.model.eightd;

import java.io.Serializable;

public class SystemArgument implements Serializable {
    private static final long serialVersionUID = 2116144890856680993L;
    private boolean showCheckRisk = true; // 是否显示风险检测按钮

    public boolean getShowCheckRisk() {
        return showCheckRisk;
    }

    public void setShowCheckRisk(boolean checkRisk) {
        showCheckRisk = checkRisk;
    }
}
