/*
 * Turns a stored picture reference into a full image URL and appends the current account id as a
 * "kdcdc" query parameter unless one is already present; a null picture is returned as null.
 */
package kd.qmc.pqt.core.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.url.UrlService;

public class AgentService {

	public static String assemblyPictureWebUrl(String picture) {
		if (StringUtils.isNotEmpty(picture)) {
			// The shared avatar path is matched case-insensitively and prefixed with the domain
			// context URL, while other relative paths go through UrlService, and values starting
			// with "http" are left as they are.
			if (StringUtils.equalsIgnoreCase(picture, GENERAL_AGENT_AVATAR)) {
				picture = PictureAvatarService.getDomainContextUrl() + GENERAL_AGENT_AVATAR;
			} else if (!picture.startsWith("http")) {
				picture = UrlService.getImageFullUrl(picture);
			}
		}
		// 未带kdcdc参数时拼接当前账号id
		if (picture != null && !picture.contains("kdcdc")) {
			RequestContext rc = RequestContext.get();
			picture = String.format("%s%s%s", picture, "?kdcdc=", rc.getAccountId());
		}
		return picture;
	}

	public static final String GENERAL_AGENT_AVATAR = "/kingdee/gai/images/pc/agent/avatar/common_agent.png";
}
