/*
 * Carries the inputs of one intent recognition: the user's message, the uploaded file's type and
 * name, the current D step, an optional current item number and the item numbers that already
 * exist. Callers fill it through plain setters or through the chained with-methods, which change
 * this same instance and return it. The two list setters turn null into an empty list, so through
 * them existingItemNumbers never becomes null. A non-null list is stored by reference and the
 * getter returns that same list, so later changes by the caller show through here.
 */
package kd.qmc.pqt.new8d.attachment.intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.qmc.pqt.new8d.attachment.model.DStep;

/**
 * 意图识别上下文
 * <p>
 * 携带意图识别所需的上下文信息，包括用户消息、文件信息、当前阶段等。
 * </p>
 */
public class IntentRecognitionContext implements Serializable {

    /**
     * Fixed for Serializable; changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 用户消息文本
     */
    private String userMessage;

    /**
     * 文件类型（如 "png", "xlsx", "data" 等）
     */
    private String fileType;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 当前上下文的 D 阶段
     */
    private DStep currentStep;

    /**
     * 当前上下文的明细序号（可选）
     */
    private String currentItemNumber;

    /**
     * 已存在的明细序号列表（用于序号自动分配）
     */
    private List<String> existingItemNumbers = new ArrayList<>();

    /**
     * 默认构造函数
     */
    public IntentRecognitionContext() {
    }

    /**
     * 获取用户消息
     */
    public String getUserMessage() {
        return userMessage;
    }

    /**
     * 设置用户消息
     */
    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    /**
     * 获取文件类型
     */
    public String getFileType() {
        return fileType;
    }

    /**
     * 设置文件类型
     */
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * 获取文件名称
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * 设置文件名称
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 获取当前 D 阶段
     */
    public DStep getCurrentStep() {
        return currentStep;
    }

    /**
     * 设置当前 D 阶段
     */
    public void setCurrentStep(DStep currentStep) {
        this.currentStep = currentStep;
    }

    /**
     * 获取当前明细序号
     */
    public String getCurrentItemNumber() {
        return currentItemNumber;
    }

    /**
     * 设置当前明细序号
     */
    public void setCurrentItemNumber(String currentItemNumber) {
        this.currentItemNumber = currentItemNumber;
    }

    /**
     * 获取已存在的明细序号列表
     */
    public List<String> getExistingItemNumbers() {
        // Returns the held list itself, not a copy, so adding to it changes this context.
        return existingItemNumbers;
    }

    /**
     * 设置已存在的明细序号列表
     */
    public void setExistingItemNumbers(List<String> existingItemNumbers) {
        // Null becomes a fresh empty list, so the count and item number allocation never receive
        // null.
        this.existingItemNumbers = existingItemNumbers != null ? existingItemNumbers : new ArrayList<>();
    }

    /**
     * 链式设置用户消息
     */
    public IntentRecognitionContext withUserMessage(String userMessage) {
        this.userMessage = userMessage;
        // Returning this lets calls chain, e.g. new
        // IntentRecognitionContext().withUserMessage(m).withCurrentStep(s).
        return this;
    }

    /**
     * 链式设置文件类型
     */
    public IntentRecognitionContext withFileType(String fileType) {
        this.fileType = fileType;
        return this;
    }

    /**
     * 链式设置文件名称
     */
    public IntentRecognitionContext withFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /**
     * 链式设置当前 D 阶段
     */
    public IntentRecognitionContext withCurrentStep(DStep currentStep) {
        this.currentStep = currentStep;
        return this;
    }

    /**
     * 链式设置当前明细序号
     */
    public IntentRecognitionContext withCurrentItemNumber(String currentItemNumber) {
        this.currentItemNumber = currentItemNumber;
        return this;
    }

    /**
     * 链式设置已存在的明细序号列表
     */
    public IntentRecognitionContext withExistingItemNumbers(List<String> existingItemNumbers) {
        // Same null rule as setExistingItemNumbers.
        this.existingItemNumbers = existingItemNumbers != null ? existingItemNumbers : new ArrayList<>();
        return this;
    }

    /**
     * 获取已存在的明细序号数量
     *
     * @return 已存在的明细序号数量
     */
    public int getExistingItemCount() {
        // Null-guarded, although both list setters already keep the field non-null.
        return existingItemNumbers != null ? existingItemNumbers.size() : 0;
    }

    /**
     * 检查是否包含用户消息
     *
     * @return 是否有用户消息
     */
    public boolean hasUserMessage() {
        // A whitespace-only message counts as none: "  " trims to "" and gives false.
        return userMessage != null && !userMessage.trim().isEmpty();
    }

    @Override
    public String toString() {
        // Prints only the number of existing item numbers, not the numbers themselves, which keeps
        // the debug log of the context short.
        return "IntentRecognitionContext{" +
                "userMessage='" + userMessage + '\'' +
                ", fileType='" + fileType + '\'' +
                ", fileName='" + fileName + '\'' +
                ", currentStep=" + currentStep +
                ", currentItemNumber='" + currentItemNumber + '\'' +
                ", existingItemCount=" + getExistingItemCount() +
                '}';
    }
}
