/*
 * Carries one recognition outcome for an uploaded file: the intent, a confidence value, the target
 * Location, free-text descriptions, extraction tasks and reasoning. All of these are filled
 * through setters with no validation. The helper methods only read the fields: needExtract and
 * needReport defer to IntentType, hasLocation checks the Location, and isConfidenceAbove compares
 * against the caller's threshold. An object that is never given a confidence holds 0.0, so it
 * passes only a threshold of 0.0 or below.
 */
package kd.qmc.pqt.new8d.attachment.model;

import java.io.Serializable;
import java.util.List;

/**
 * AI意图识别结果
 * AI识别上传文件的意图和位置后返回的结果
 * 
 * 
 */
public class IntentRecognitionResult implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * 识别的意图类型
     */
    private IntentType intent;
    
    /**
     * 置信度：0-1
     * 例如：0.95 表示95%的置信度
     */
    private double confidence;
    
    /**
     * 目标位置
     * AI识别的文件应该存放的位置
     */
    private Location targetLocation;
    
    /**
     * 详细描述
     * 对目标位置的描述
     * 例如："D5永久纠正措施 - ECN#005变更措施"
     */
    private String detailDescription;
    
    /**
     * 易读描述（用于展示给用户）
     * 例如："您的文件已添加到【D5永久纠正措施 - ECN#005变更措施】的末尾，等待报告"
     */
    private String description;
    
    /**
     * 待提取的内容列表
     * 例如：["产品图纸", "PFD流程图", "PFMEA"]
     */
    private List<String> extractTasks;
    
    /**
     * 推理过程
     */
    private String reasoning;
    
    // ==================== Getter和Setter方法 ====================
    
    public IntentType getIntent() {
        return intent;
    }
    
    public void setIntent(IntentType intent) {
        this.intent = intent;
    }
    
    public double getConfidence() {
        return confidence;
    }
    
    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }
    
    public Location getTargetLocation() {
        return targetLocation;
    }
    
    public void setTargetLocation(Location targetLocation) {
        this.targetLocation = targetLocation;
    }
    
    public String getDetailDescription() {
        return detailDescription;
    }
    
    public void setDetailDescription(String detailDescription) {
        this.detailDescription = detailDescription;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public List<String> getExtractTasks() {
        return extractTasks;
    }
    
    public void setExtractTasks(List<String> extractTasks) {
        // The list reference is stored as given, not copied, so later changes to the caller's list
        // show up here.
        this.extractTasks = extractTasks;
    }
    
    public String getReasoning() {
        return reasoning;
    }
    
    public void setReasoning(String reasoning) {
        this.reasoning = reasoning;
    }
    
    // ==================== 工具方法 ====================
    
    /**
     * 置信度是否达到阈值
     * 
     * @param threshold 阈值（如0.9）
     * @return true-置信度不低于阈值
     */
    public boolean isConfidenceAbove(double threshold) {
        // The compare is inclusive: a confidence of 0.9 against a threshold of 0.9 returns true,
        // and 0.89 returns false. Nothing keeps confidence inside 0 to 1.
        return this.confidence >= threshold;
    }
    
    /**
     * 是否需要提取
     * @return true-需要提取报告内容
     */
    public boolean needExtract() {
        // This is null-safe: with no intent set it is false, and REPORT_ONLY and ARCHIVE also give
        // false.
        return intent != null && intent.needExtract();
    }
    
    /**
     * 是否需要生成报告
     * @return true-需要生成报告
     */
    public boolean needReport() {
        // With no intent set this is false, and EXTRACT_ONLY and ARCHIVE also give false.
        return intent != null && intent.needReport();
    }
    
    /**
     * 是否有目标位置
     * @return true-有目标位置
     */
    public boolean hasLocation() {
        // A Location without a D step counts as no location, even when its other fields are set.
        return targetLocation != null && targetLocation.getDStep() != null;
    }
    
    @Override
    public String toString() {
        // Only intent, confidence and location are printed; the descriptions, extract tasks and
        // reasoning are left out.
        return "IntentRecognitionResult{" +
               "intent=" + intent +
               ", confidence=" + confidence +
               ", targetLocation=" + targetLocation +
               '}';
    }
}
