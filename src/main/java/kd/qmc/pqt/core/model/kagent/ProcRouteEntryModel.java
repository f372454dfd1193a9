/*
 * Describes one step of a process route as text: its id, number and name, the previous and next
 * steps by name and number, and the previous station. Links to neighbouring steps are plain
 * strings, not object references, so the class cannot check that a named previous or next step
 * exists.
 */
package kd.qmc.pqt.core.model.kagent;

import java.io.Serializable;

public class ProcRouteEntryModel implements Serializable {
    private static final long serialVersionUID = 4821937056103847291L;

    /**
     * A String here, unlike the long ids held in MftPomModel.
     */
    private String id;

    private String processNumber;

    private String processName;

    /**
     * The name and number of the previous step are held separately and never cross-checked; either
     * may be set without the other, and the same holds for the next step.
     */
    private String previousProcess;

    private String previousProcessNo;

    private String nextProcess;

    private String nextProcessNo;

    private String previousStation;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProcessNumber() {
        return processNumber;
    }

    public void setProcessNumber(String processNumber) {
        this.processNumber = processNumber;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getPreviousProcess() {
        return previousProcess;
    }

    public void setPreviousProcess(String previousProcess) {
        this.previousProcess = previousProcess;
    }

    public String getPreviousProcessNo() {
        return previousProcessNo;
    }

    public void setPreviousProcessNo(String previousProcessNo) {
        this.previousProcessNo = previousProcessNo;
    }

    public String getNextProcess() {
        return nextProcess;
    }

    public void setNextProcess(String nextProcess) {
        this.nextProcess = nextProcess;
    }

    public String getNextProcessNo() {
        return nextProcessNo;
    }

    public void setNextProcessNo(String nextProcessNo) {
        this.nextProcessNo = nextProcessNo;
    }

    public String getPreviousStation() {
        return previousStation;
    }

    public void setPreviousStation(String previousStation) {
        this.previousStation = previousStation;
    }

    @Override
    public String toString() {
        // Built by hand, so a new field must be added here too to appear in the output; null
        // fields print as the text null inside quotes, e.g. id='null', so a missing value looks
        // the same as the literal string null.
        return "ProcRouteEntryModel{" +
                "id='" + id + '\'' +
                ", processNumber='" + processNumber + '\'' +
                ", processName='" + processName + '\'' +
                ", previousProcess='" + previousProcess + '\'' +
                ", previousProcessNo='" + previousProcessNo + '\'' +
                ", nextProcess='" + nextProcess + '\'' +
                ", nextProcessNo='" + nextProcessNo + '\'' +
                ", previousStation='" + previousStation + '\'' +
                '}';
    }
}
