/*
 * Returns the platform's domain context URL with one trailing slash removed, so callers can append
 * slash-led paths.
 */
package kd.qmc.pqt.core.service;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.url.UrlService;

public class PictureAvatarService {

	public static String getDomainContextUrl() {
		String host = UrlService.getDomainContextUrl();
		if (StringUtils.endsWithIgnoreCase(host, "/")) {
			host = host.substring(0, host.length() - 1);
		}
		return host;
	}

}
