/*
 * Unchecked exception for failures while parsing AI output, which can also carry a shortened copy
 * of the raw response and a label for the parsing phase that failed. Only the three- and
 * four-argument constructors set these extras; the other two leave both null, and toString appends
 * each one only when it is present.
 */
package kd.qmc.pqt.new8d.exception;

/**
 * AI 数据解析异常
 */
public class AIDataParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 原始 AI 返回的数据（用于调试） */
    private final String rawData;

    /** 解析失败的阶段标识 */
    private final String parsePhase;

    public AIDataParseException(String message) {
        super(message);
        this.rawData = null;
        this.parsePhase = null;
    }

    public AIDataParseException(String message, Throwable cause) {
        super(message, cause);
        this.rawData = null;
        this.parsePhase = null;
    }

    public AIDataParseException(String message, Throwable cause, String rawData, String parsePhase) {
        super(message, cause);
        this.rawData = truncateRawData(rawData);
        this.parsePhase = parsePhase;
    }

    public AIDataParseException(String message, String rawData, String parsePhase) {
        super(message);
        this.rawData = truncateRawData(rawData);
        this.parsePhase = parsePhase;
    }

    public String getRawData() {
        return rawData;
    }

    public String getParsePhase() {
        return parsePhase;
    }

    /**
     * 截断过长的原始数据.
     */
    private static String truncateRawData(String data) {
        if (data == null) {
            return null;
        }
        // Longer input is cut here: a 620-character response keeps its first 500 characters plus
        // "...", 503 in all, so the text kept in the exception stays bounded.
        int maxLength = 500;
        if (data.length() <= maxLength) {
            return data;
        }
        return data.substring(0, maxLength) + "...";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Output reads "<class>: <message> [phase=X] [rawData=Y]", and each bracket is left out
        // when its field is null.
        sb.append(this.getClass().getName()).append(": ").append(this.getMessage());
        if (parsePhase != null) {
            sb.append(" [phase=").append(parsePhase).append("]");
        }
        if (rawData != null) {
            sb.append(" [rawData=").append(rawData).append("]");
        }
        return sb.toString();
    }
}
