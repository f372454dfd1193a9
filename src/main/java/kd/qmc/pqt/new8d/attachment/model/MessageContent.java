/*
 * Holds a message's text and a list of AttachmentInfo, and turns it into a single string and back.
 * toJson writes fastjson output only when there are attachments and otherwise returns the bare
 * text. fromJson reverses this: it parses only input that starts with "{" after trimming, and
 * treats everything else, or anything that fails to parse, as plain text. The constructors and
 * setAttachments replace a null list with an empty one, though the other methods still check for
 * null.
 */
package kd.qmc.pqt.new8d.attachment.model;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 消息内容（支持附件信息）
 * 有附件时序列化为JSON，否则为纯文本
 * 
 */
public class MessageContent {
    
    private String text;                        // 文本内容
    private List<AttachmentInfo> attachments;   // 附件列表（包含位置信息）
    
    public MessageContent() {
        this.attachments = new ArrayList<>();
    }
    
    public MessageContent(String text) {
        this.text = text;
        this.attachments = new ArrayList<>();
    }
    
    public MessageContent(String text, List<AttachmentInfo> attachments) {
        this.text = text;
        // The given list is kept as is, not copied, so addAttachment and sortAttachmentsByPosition
        // also change the caller's list.
        this.attachments = attachments != null ? attachments : new ArrayList<>();
    }
    
    public String getText() {
        return text;
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    public List<AttachmentInfo> getAttachments() {
        return attachments;
    }
    
    public void setAttachments(List<AttachmentInfo> attachments) {
        this.attachments = attachments != null ? attachments : new ArrayList<>();
    }
    
    /**
     * 转换为JSON字符串
     * 
     * @return JSON字符串
     */
    public String toJson() {
        if (attachments != null && !attachments.isEmpty()) {
            return JSON.toJSONString(this);
        } else {
            // 如果没有附件，直接返回文本
            return text != null ? text : "";
        }
    }
    
    /**
     * 从JSON字符串解析
     * 如果不是JSON格式，当作纯文本处理
     * 
     * @param json JSON字符串或纯文本
     * @return MessageContent对象
     */
    public static MessageContent fromJson(String json) {
        if (StringUtils.isEmpty(json)) {
            // Null or empty input gives an instance with null text and an empty attachment list.
            return new MessageContent();
        }
        
        // 尝试解析为JSON
        if (json.trim().startsWith("{")) {
            // Any exception from parsing falls back to a plain-text instance that holds the
            // original, untrimmed input.
            try {
                return JSON.parseObject(json, MessageContent.class);
            } catch (Exception e) {
                // 解析失败，当作纯文本
                return new MessageContent(json);
            }
        } else {
            // 不是JSON格式，当作纯文本
            return new MessageContent(json);
        }
    }
    
    /**
     * 是否包含附件
     * 
     * @return true-包含附件
     */
    public boolean hasAttachments() {
        return attachments != null && !attachments.isEmpty();
    }
    
    /**
     * 获取附件数量
     * 
     * @return 附件数量
     */
    public int getAttachmentCount() {
        return attachments != null ? attachments.size() : 0;
    }
    
    /**
     * 获取附件ID列表
     * 
     * @return 附件ID列表
     */
    public List<Long> getAttachmentIds() {
        if (attachments == null || attachments.isEmpty()) {
            return new ArrayList<>();
        }
        
        // One id is mapped per attachment, so the list has the same order and length as the
        // attachments.
        return attachments.stream()
                .map(AttachmentInfo::getId)
                .collect(Collectors.toList());
    }
    
    /**
     * 获取附件类型列表（去重）
     * 
     * @return 附件类型列表，逗号分隔
     */
    public String getAttachmentTypes() {
        if (attachments == null || attachments.isEmpty()) {
            return "";
        }
        
        // Null and empty types are dropped, and a repeated type keeps its first position: the
        // types "pdf", null, "jpg", "pdf" give "pdf,jpg".
        return attachments.stream()
                .map(AttachmentInfo::getType)
                .filter(StringUtils::isNotEmpty)
                .distinct()
                .collect(Collectors.joining(","));
    }
    
    /**
     * 添加附件
     * 
     * @param attachment 附件信息
     */
    public void addAttachment(AttachmentInfo attachment) {
        if (this.attachments == null) {
            this.attachments = new ArrayList<>();
        }
        this.attachments.add(attachment);
    }
    
    /**
     * 按位置排序附件
     */
    public void sortAttachmentsByPosition() {
        if (attachments != null && attachments.size() > 1) {
            // A null position sorts as 0, so an attachment without one goes before any with
            // position 1. Example: positions 3, null, 1 sort to null, 1, 3. List.sort is stable,
            // so attachments with equal positions keep their current order.
            attachments.sort((a, b) -> {
                int posA = a.getPosition() != null ? a.getPosition() : 0;
                int posB = b.getPosition() != null ? b.getPosition() : 0;
                return Integer.compare(posA, posB);
            });
        }
    }
    
    @Override
    public String toString() {
        // Printing gives the same string as toJson, which is the plain text alone when there are
        // no attachments.
        return toJson();
    }
}
