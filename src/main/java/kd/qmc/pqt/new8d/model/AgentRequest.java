/*
 * Carries one request to the agent: a report id, the user's message text, an action and a target
 * phase. It has only plain getters and setters, with no validation or defaults, so unset fields
 * stay null.
 */
package kd.qmc.pqt.new8d.model;

public class AgentRequest {
    private String reportId;
    private String userMessage;
    private String action;
    private String targetPhase;

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTargetPhase() {
        return targetPhase;
    }

    public void setTargetPhase(String targetPhase) {
        this.targetPhase = targetPhase;
    }
}
