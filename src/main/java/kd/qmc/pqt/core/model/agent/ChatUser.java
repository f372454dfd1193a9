/*
 * Serializable description of the current chat user for the portal: the user id as text, the
 * display name and the avatar address. Plain accessors only.
 */
package kd.qmc.pqt.core.model.agent;

import java.io.Serializable;

/**
 * @Description 聊天用户信息
 */
public class ChatUser implements Serializable {
    /**
     * 序列ID
     */
    private static final long serialVersionUID = 4828988132230789427L;
    private String userId;//用户id
    private String userName;//用户名称
    private String picture;//用户头像

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
