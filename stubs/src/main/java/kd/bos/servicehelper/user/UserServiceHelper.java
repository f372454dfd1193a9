// Stand-in for the host platform's kd.bos.servicehelper.user.UserServiceHelper: users from the RequestContext and an in-memory table.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.url.UrlService;

/**
 * The current user is the RequestContext's and is named after the context's user name; any other
 * user is named "user" + id. Every user has the default avatar.
 */
public class UserServiceHelper {

    private static final String AVATAR = "/images/avatar/default.png";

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
            avatars.put(id, fullPath ? UrlService.getDomainContextUrl() + AVATAR : AVATAR);
        }
        return avatars;
    }

    private static String nameOf(long id) {
        RequestContext ctx = RequestContext.get();
        return id == ctx.getCurrUserId() ? ctx.getUserName() : "user" + id;
    }
}
