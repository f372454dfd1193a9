/*
 * Carries the settings a chat portal page needs at start-up: display flags, process numbers and
 * ids with their start parameters, assistant details, the user, the session and the system
 * arguments. Most members are plain accessors, but getId and getAvatarWelcome compute their value
 * on each call and write it back into the field, so the stored id and avatarWelcome are only
 * settled once those getters run. toString passes the object to fastjson, which reads properties
 * through getters, so serialising also runs both derivations.
 */
package kd.qmc.pqt.core.model.domain;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.qmc.pqt.core.model.agent.ChatUser;
import kd.qmc.pqt.core.model.eightd.ChatSessionInfo;
import kd.qmc.pqt.core.model.eightd.SystemArgument;
import kd.qmc.pqt.core.service.AssistantService;
import kd.qmc.pqt.core.service.PictureAvatarService;

/**
 * @Description 【GAI门户】请求开发配置项
 */
public class GaiInitConfig implements Serializable {
    private static final long serialVersionUID = 321581105943470805L;


    //生图通道
    private String slideEnv = "AI_CREATOR";

    //悬浮球图标
    private Boolean showIcon;

    //标识消息气泡内容是否居右展示
    private Boolean switchSide;

    //执行任务流程编号
    private String selectedProcessNumber;

    //启动编号
    private String startProcessNumber;

    //执行任务流程ID
    private String selectedProcessId;

    //启动ID
    private String startProcessId;

    //流程启动的参数
    private Map<String, String> startParams;

    private String chatSessionId;

    private String id;

    private Boolean newPortal; // 标记是否时新门户

    private String assistantId;

    private String assistantName;

    private String introduce;

    private String openingSpeech;

    private String avatar;

    private String avatarWelcome; // 欢迎语的头像

    /**
     * Primitive, so it defaults to false and can never be null, unlike the Boolean flags above.
     */
    private boolean userAgree;

    /**
     * Starts true under both constructors because it is initialised here, not in either
     * constructor body.
     */
    private boolean showAgreeIcon = true; // 是否显示协议勾选框

    private ChatUser chatUser; // 用户信息

    private String userInput = null;

    private String loginUrl; // 单点登录地址

    /**
     * Exposed through isDs and setDs, so bean tools such as fastjson see this property under the
     * name ds.
     */
    private boolean isDs; // 是否是达上云

    /**
     * Filled only by the four-argument constructor or its setter; chatSessionId is kept separately
     * and is never compared with the id inside this object.
     */
    private ChatSessionInfo chatSessionInfo;//会话信息

    private SystemArgument systemArgument;//系统参数

    public ChatSessionInfo getChatSessionInfo() {
        return chatSessionInfo;
    }

    public void setChatSessionInfo(ChatSessionInfo chatSessionInfo) {
        this.chatSessionInfo = chatSessionInfo;
    }

    public SystemArgument getSystemArgument() {
        return systemArgument;
    }

    public void setSystemArgument(SystemArgument systemArgument) {
        this.systemArgument = systemArgument;
    }

    /**
     * Unlike the no-arg constructor, it takes showIcon and switchSide as given, so either may be
     * null; newPortal is still forced to true, and slideEnv and showAgreeIcon keep their field
     * defaults.
     */
    public GaiInitConfig(Boolean showIcon, Boolean switchSide, String chatSessionId, ChatSessionInfo chatSessionInfo){
        this.showIcon = showIcon;
        this.switchSide = switchSide;
        this.chatSessionId = chatSessionId;
        this.newPortal = true;
        this.chatSessionInfo = chatSessionInfo;
    }

    /**
     * Sets only the three Boolean flags; all other fields keep their declared defaults, which are
     * null except slideEnv, showAgreeIcon and the false userAgree and isDs.
     */
    public GaiInitConfig(){
        //默认开启
        this.showIcon = true;
        this.switchSide = false;
        this.newPortal = true;
    }

    public String getSlideEnv() {
        return slideEnv;
    }

    public void setSlideEnv(String slideEnv) {
        this.slideEnv = slideEnv;
    }

    public String getStartProcessId() {
        return startProcessId;
    }

    public void setStartProcessId(String startProcessId) {
        this.startProcessId = startProcessId;
    }

    public Boolean getShowIcon() {
        return showIcon;
    }

    public void setShowIcon(Boolean showIcon) {
        this.showIcon = showIcon;
    }

    public String getSelectedProcessNumber() {
        return selectedProcessNumber;
    }

    public void setSelectedProcessNumber(String selectedProcessNumber) {
        this.selectedProcessNumber = selectedProcessNumber;
    }

    public String getStartProcessNumber() {
        return startProcessNumber;
    }

    public void setStartProcessNumber(String startProcessNumber) {
        this.startProcessNumber = startProcessNumber;
    }

    public Boolean getSwitchSide() {
        return switchSide;
    }

    public void setSwitchSide(Boolean switchSide) {
        this.switchSide = switchSide;
    }

    public String getSelectedProcessId() {
        return selectedProcessId;
    }

    public void setSelectedProcessId(String selectedProcessId) {
        this.selectedProcessId = selectedProcessId;
    }
    @Override
    public String toString() {
        // Because fastjson reads getters rather than fields, the JSON shows id and avatarWelcome
        // as derived, not as last set.
        return JSONObject.toJSONString(this);
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Map<String, String> getStartParams() {
        return startParams;
    }

    public void setStartParams(Map<String, String> startParams) {
        this.startParams = startParams;
    }

    public Boolean getNewPortal() {
        return newPortal;
    }

    public void setNewPortal(Boolean newPortal) {
        this.newPortal = newPortal;
    }

    public String getAssistantName() {
        return assistantName;
    }

    public void setAssistantName(String assistantName) {
        this.assistantName = assistantName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * The avatar check ignores letter case. Example: an avatar ending in "/COSMIC_48_48.PNG" gives
     * the domain context URL, then the 84x84 icon path, then "?kdcdc=" and the current account id.
     */
    public String getAvatarWelcome() {
        // 默认头像或默认助手时使用大尺寸默认图标，否则沿用助手头像
        if (StringUtils.containsIgnoreCase(getAvatar(), "Cosmic_48_48.png") || Arrays.asList(AssistantService.DEFAULT_ASSISTANT_NAME_ARR).contains(getAssistantName())) {
            // Needs a current RequestContext for the account id, and the URL is rebuilt on every
            // call, so it follows whichever domain and account are active at that moment.
            this.avatarWelcome = PictureAvatarService.getDomainContextUrl() + "/kingdee/gai/images/pc/icon/Cosmic_84_84.png" + "?kdcdc=" + RequestContext.get().getAccountId();
        } else {
            this.avatarWelcome = getAvatar();
        }

        return avatarWelcome;
    }

    /**
     * Has no lasting effect on what getAvatarWelcome returns, since that getter always overwrites
     * the field before returning it.
     */
    public void setAvatarWelcome(String avatarWelcome) {
        this.avatarWelcome = avatarWelcome;
    }

    public boolean isUserAgree() {
        return userAgree;
    }

    public void setUserAgree(boolean userAgree) {
        this.userAgree = userAgree;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getOpeningSpeech() {
        return openingSpeech;
    }

    public void setOpeningSpeech(String openingSpeech) {
        this.openingSpeech = openingSpeech;
    }

    public ChatUser getChatUser() {
        return chatUser;
    }

    public void setChatUser(ChatUser chatUser) {
        this.chatUser = chatUser;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    /**
     * Returns the session id when it is non-empty and also stores it in id; otherwise returns
     * whatever setId last stored, possibly null. Example: setId("a") with chatSessionId "s1"
     * yields "s1", and id stays "s1" even if the session id is later cleared.
     */
    public String getId() {
        if (StringUtils.isNotEmpty(this.getChatSessionId())) {
            this.id = this.getChatSessionId();
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public boolean isDs() {
        return isDs;
    }

    public void setDs(boolean ds) {
        isDs = ds;
    }

    public boolean isShowAgreeIcon() {
        return showAgreeIcon;
    }

    public void setShowAgreeIcon(boolean showAgreeIcon) {
        this.showAgreeIcon = showAgreeIcon;
    }
}
