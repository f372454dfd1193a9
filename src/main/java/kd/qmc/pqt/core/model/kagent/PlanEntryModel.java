/*
 * Describes one operation of a process plan: the plan and entry ids, the sequence and operation
 * number, the operation name, the work row id, and the names and numbers of the previous and next
 * operations. Unlike ProcRouteEntryModel, ids are Long and numbers Integer; neighbours are plain
 * values, not references, and stay null for the first and last operation.
 */
package kd.qmc.pqt.core.model.kagent;

import java.io.Serializable;

public class PlanEntryModel implements Serializable {
    private static final long serialVersionUID = -4780761362107315425L;
    private Long id;//工序计划id
    private Long entryId;//工序计划分录id
    private Integer sequence;//工序序列
    private Integer processNumber;//工序号
    private String processName;//工序名称
    private Long workRowId;//工作行id
    /**
     * The name and number of each neighbour are held separately and never cross-checked.
     */
    private String previousProcess;//前序工序
    private Integer previousProcessNo;//前序工序号
    private String nextProcess;//后序工序
    private Integer nextProcessNo;//后序工序号

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public Integer getProcessNumber() {
        return processNumber;
    }

    public void setProcessNumber(Integer processNumber) {
        this.processNumber = processNumber;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public Long getWorkRowId() {
        return workRowId;
    }

    public void setWorkRowId(Long workRowId) {
        this.workRowId = workRowId;
    }

    public String getPreviousProcess() {
        return previousProcess;
    }

    public void setPreviousProcess(String previousProcess) {
        this.previousProcess = previousProcess;
    }

    public Integer getPreviousProcessNo() {
        return previousProcessNo;
    }

    public void setPreviousProcessNo(Integer previousProcessNo) {
        this.previousProcessNo = previousProcessNo;
    }

    public String getNextProcess() {
        return nextProcess;
    }

    public void setNextProcess(String nextProcess) {
        this.nextProcess = nextProcess;
    }

    public Integer getNextProcessNo() {
        return nextProcessNo;
    }

    public void setNextProcessNo(Integer nextProcessNo) {
        this.nextProcessNo = nextProcessNo;
    }
}
