/*
 * Builds the startup settings for an assistant chat panel from the assistant's stored record and
 * the current request's user. getAssGaiConfig sets the display flags, the assistant fields and the
 * chat user. getInitGaiConfig starts from that result and adds the chat session and the user's
 * agreement state. All user data is read from RequestContext, so these calls must run inside a
 * request that has a current user.
 */
package kd.qmc.pqt.core.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.qmc.pqt.core.model.agent.ChatUser;
import kd.qmc.pqt.core.model.domain.Assistant;
import kd.qmc.pqt.core.model.domain.GaiInitConfig;
import kd.qmc.pqt.core.model.eightd.ChatSessionInfo;
import kd.qmc.pqt.core.service.AgentService;
import kd.qmc.pqt.core.service.AssistantService;

public class GaiUtils {


    /**
     * An unknown assId still yields a config with the icon flags and chat user but no assistant
     * fields. The avatar is only set when the picture is non-empty, after AgentService turns it
     * into a web URL.
     */
    public static GaiInitConfig getAssGaiConfig(long assId){
        GaiInitConfig gaiInitConfig = new GaiInitConfig();
        gaiInitConfig.setShowIcon(true);
        gaiInitConfig.setSwitchSide(false);
        Assistant assistant = AssistantService.getOne(assId);
        if (null != assistant) {
            String picture = assistant.getPicture();
            if (StringUtils.isNotEmpty(picture)) {
                String avatar = AgentService.assemblyPictureWebUrl(picture);
                gaiInitConfig.setAvatar(avatar);
            }
            gaiInitConfig.setAssistantId(String.valueOf(assistant.getId()));
            gaiInitConfig.setAssistantName(assistant.getName());
            gaiInitConfig.setIntroduce(assistant.getIntroduce());
            gaiInitConfig.setOpeningSpeech(assistant.getOpeningSpeech());
        }
        ChatUser chatUser = getChatUser();
        gaiInitConfig.setChatUser(chatUser);
        return gaiInitConfig;
    }

    /**
     * The parameter holds the whole session info object. Both its id and the object itself are
     * stored, so it must not be null.
     */
    public static GaiInitConfig getInitGaiConfig(ChatSessionInfo chatSessionInfo,long assId) {
        GaiInitConfig gaiInitConfig = getAssGaiConfig(assId);
        gaiInitConfig.setChatSessionId(chatSessionInfo.getChatSessionId());
        gaiInitConfig.setChatSessionInfo(chatSessionInfo);
        Long userId = RequestContext.get().getCurrUserId();
        setUserAgree(gaiInitConfig,userId);
        Assistant assistant = AssistantService.getOne(assId);
        if (null != assistant) {
            String picture = assistant.getPicture();
            if (StringUtils.isNotEmpty(picture)) {
                String avatar = AgentService.assemblyPictureWebUrl(picture);
                gaiInitConfig.setAvatar(avatar);
            }
            gaiInitConfig.setAssistantId(String.valueOf(assistant.getId()));
            gaiInitConfig.setAssistantName(assistant.getName());
            gaiInitConfig.setIntroduce(assistant.getIntroduce());
            gaiInitConfig.setOpeningSpeech(assistant.getOpeningSpeech());
        }
        ChatUser chatUser = getChatUser();
        gaiInitConfig.setChatUser(chatUser);
        return gaiInitConfig;
    }

    /**
     * Returns null when the user lookup comes back empty. The "name" entry is cast to
     * OrmLocaleValue and read in the current locale.
     */
    public static ChatUser getChatUser() {
        long userId = RequestContext.get().getCurrUserId();
        Map<Long, String> userAvatarMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true);
        List<Map<String, Object>> list = UserServiceHelper.get(Collections.singletonList(userId));
        if (!list.isEmpty()) {
            Map<String, Object> map = list.get(0);
            ChatUser chatUser = new ChatUser();
            OrmLocaleValue name = (OrmLocaleValue)map.get("name");
            chatUser.setUserName(name.getLocaleValue());
            chatUser.setUserId(userId+"");
            RequestContext rc = RequestContext.get();
            // Appends the account id as a kdcdc query parameter, using "&" if the path already has
            // a query string. For example, "/img/a.png" becomes "/img/a.png?kdcdc=" plus the
            // account id, while "/img/a.png?s=1" gets "&kdcdc=". This assumes the avatar map holds
            // a path for this user.
            String avatar = String.format("%s%s%s", userAvatarMap.get(userId),
                    userAvatarMap.get(userId).contains("?")?"&kdcdc=":"?kdcdc=", rc.getAccountId());
            chatUser.setPicture(avatar);
            return chatUser;
        }
        return null;
    }

    /**
     * When the privacy agreement does not need signing, the user counts as having agreed and the
     * agree icon is hidden. Otherwise the stored agreement for userId decides, and the icon flag
     * is left untouched.
     */
    public static void setUserAgree(GaiInitConfig gaiInitConfig,Long userId){
        boolean privacyAgreementNotSign = AgentAppParamsUtils.privacyAgreementNotSign();
        if (privacyAgreementNotSign) {
            gaiInitConfig.setUserAgree(true);
            gaiInitConfig.setShowAgreeIcon(false);
        } else {
            gaiInitConfig.setUserAgree(AgentAppParamsUtils.isUserAgreeNew(userId));
        }
    }

}
