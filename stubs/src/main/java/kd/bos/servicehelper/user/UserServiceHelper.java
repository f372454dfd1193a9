// Stand-in for the host platform's kd.bos.servicehelper.user.UserServiceHelper: users from the RequestContext and an in-memory table.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.url.UrlService;

/**
 * The current user is the RequestContext's. Names and avatars come from {@link #setUser}; a user
 * not set there is named after the context's user name (current user) or "user" + id, and gets
 * a default avatar URL.
 */
public class UserServiceHelper {

    private record User(String name, String avatar) {
    }

    private static final Map<Long, User> USERS = new ConcurrentHashMap<>();

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** {"id": current user id}; only "id" is ever asked for. */
    public static Map<String, Object> getCurrentUser(String selectFields) {
        Map<String, Object> user = new HashMap<>();
        user.put("id", getCurrentUserId());
        return user;
    }

    /** One map per id: "id" (Long), "name" (OrmLocaleValue). */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>();
        if (userIds == null) {
            return users;
        }
        for (Long id : userIds) {
            if (id == null) {
                continue;
            }
            Map<String, Object> user = new HashMap<>();
            user.put("id", id);
            user.put("name", new OrmLocaleValue(nameOf(id)));
            users.add(user);
        }
        return users;
    }

    /** userId to avatar URL (relative to the context URL unless fullPath); never a null value. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        Map<Long, String> avatars = new HashMap<>();
        if (userIds == null) {
            return avatars;
        }
        for (Long id : userIds) {
            if (id == null) {
                continue;
            }
            User user = USERS.get(id);
            String avatar = user != null && user.avatar() != null ? user.avatar() : "/images/avatar/default.png";
            if (fullPath && !avatar.startsWith("http")) {
                avatar = UrlService.getDomainContextUrl() + (avatar.startsWith("/") ? "" : "/") + avatar;
            }
            avatars.put(id, avatar);
        }
        return avatars;
    }

    /** Stand-in only: sets a user's display name and avatar path or URL (either may be null). */
    public static void setUser(long userId, String name, String avatarPath) {
        USERS.put(userId, new User(name, avatarPath));
    }

    private static String nameOf(long id) {
        User user = USERS.get(id);
        if (user != null && user.name() != null) {
            return user.name();
        }
        RequestContext ctx = RequestContext.get();
        if (id == ctx.getCurrUserId() && ctx.getUserName() != null) {
            return ctx.getUserName();
        }
        return "user" + id;
    }
}
