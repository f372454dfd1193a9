/*
 * One 8D session as stored in pqt_new8d_session: ids, number and title, the capability it runs,
 * status flags, the current D phase, creator and modifier with the creator's display name, the
 * create, modify and last message times, and the MAAS key, scene session id and licence type.
 * The repository hands the MAAS key out decrypted, and whole records are serialised to the front
 * end by the history list, so the key is excluded from JSON and from Java serialisation; every
 * other property is a JSON key. No logic: every field stays null until set.
 */
package kd.qmc.pqt.new8d.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;

/**
 * 8D会话记录
 */
public class SessionRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 主键
     */
    private Long id;

    /**
     * 编码（即 chatSessionId）
     */
    private String number;

    /**
     * 会话标题
     */
    private String name;

    /**
     * 业务会话ID
     */
    private String chatSessionId;

    /**
     * 能力ID
     */
    private String capabilityId;

    /**
     * 能力类型
     */
    private String capabilityType;

    /**
     * 数据状态
     */
    private String status;

    /**
     * 是否可用
     */
    private String enable;

    /**
     * 会话状态（active / closed）
     */
    private String sessionStatus;

    /**
     * 当前D阶段（D0~D8）
     */
    private String currentDPhase;

    /**
     * 创建人ID
     */
    private Long creator;

    /**
     * 创建人姓名（不入库，查询时填充）
     */
    private String creatorName;

    /**
     * 修改人ID
     */
    private Long modifier;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 修改时间
     */
    private Date modifyTime;

    /**
     * 最后消息时间
     */
    private Date lastMessageTime;

    /**
     * 主数据内码
     */
    private Long masterId;

    /**
     * MAAS API Key（明文，仅供服务端使用）
     * Never written to JSON and not Java-serialised, so it cannot reach the front end or a cache
     * through this record; it is only available through the getter.
     */
    @JSONField(serialize = false)
    private transient String maasApiKey;

    /**
     * MAAS 场景会话ID
     */
    private String maasSceneSessionId;

    /**
     * 许可类型
     */
    private String licenseType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getCapabilityId() {
        return capabilityId;
    }

    public void setCapabilityId(String capabilityId) {
        this.capabilityId = capabilityId;
    }

    public String getCapabilityType() {
        return capabilityType;
    }

    public void setCapabilityType(String capabilityType) {
        this.capabilityType = capabilityType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public String getCurrentDPhase() {
        return currentDPhase;
    }

    public void setCurrentDPhase(String currentDPhase) {
        this.currentDPhase = currentDPhase;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Date getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(Date lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public String getMaasApiKey() {
        return maasApiKey;
    }

    public void setMaasApiKey(String maasApiKey) {
        this.maasApiKey = maasApiKey;
    }

    public String getMaasSceneSessionId() {
        return maasSceneSessionId;
    }

    public void setMaasSceneSessionId(String maasSceneSessionId) {
        this.maasSceneSessionId = maasSceneSessionId;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }
}
