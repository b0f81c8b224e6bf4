/*
 * Writes the token cookie in the version-8 layout built from an AuthToken's fields. update builds
 * the value with getToken08 and stores it under the token config's cookie name, path, domain and
 * flags.
 */
package nets.sso.agent.web.v2020.authcheck;

import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v2020.conf.TokenConf;

class CompatibleToken {
	/**
	 * The same "8" marks the version inside the encrypted fields and, with its length, ends the
	 * cookie value.
	 */
	private static String token8 = "8";

	protected static void update(AuthToken authToken, HttpServletResponse response, TokenConf tokenConfig, String cookiePath, String cookieDomain, String sessionPre, String sessionPost) throws AgentException {
		String cookieValue = getToken08(authToken, tokenConfig, sessionPre, sessionPost);
		WebUtil.setCookie(response, tokenConfig.getName(), cookieValue, cookiePath, cookieDomain, tokenConfig.getHttpOnly(), tokenConfig.getSecure());
	}

	/**
	 * Builds a version-8 token: the encrypted token fields, followed by the session suffix, the version and the version's length.
	 * @param authToken
	 * @param tokenConfig
	 * @param sessionPrev
	 * @param sessionPost
	 * @return the token string
	 * @throws AgentException
	 */
	private static String getToken08(AuthToken authToken, TokenConf tokenConfig, String sessionPrev, String sessionPost) throws AgentException {
		Date whenPrev = DateUtil.getUtcNow();
		Date whenIdle = authToken.getWhenIdl();
		Date whenDup = authToken.getWhenDup();
		Date whenSSO = authToken.getWhenSSO();

		// Unless the token config's time is "UTC", all four dates are shifted to local time before
		// formatting, so they stay in a single zone.
		if (!tokenConfig.getTime().equalsIgnoreCase("UTC")) {
			whenPrev = DateUtil.getLocalDateFromUtcDate(whenPrev);
			whenIdle = DateUtil.getLocalDateFromUtcDate(whenIdle);
			whenDup = DateUtil.getLocalDateFromUtcDate(whenDup);
			whenSSO = DateUtil.getLocalDateFromUtcDate(whenSSO);
		}

		// The fields hold the issue time and the idle, dup and SSO times as yyyyMMddHHmmss, then
		// user ID, IP, the sessionPre value and the ACL role; "pp" is added only when a personal
		// policy exists.
		String cookieValue = String.format("ver=%s,prv=%s,idl=%s,dup=%s,sso=%s,id=%s,ip=%s,session=%s,acl=%s", token8, DateUtil.format("yyyyMMddHHmmss", whenPrev), DateUtil.format("yyyyMMddHHmmss", whenIdle), DateUtil.format("yyyyMMddHHmmss", whenDup), DateUtil.format("yyyyMMddHHmmss", whenSSO), authToken.getUserID(), authToken.getUserIP(), sessionPrev, authToken.getAclRole());
		if (null != authToken.getPersonalPolicy()) {
			cookieValue += ",pp=" + authToken.getPersonalPolicy().toString();
		}
		// sessionPost is appended outside the encryption; with "8" the value ends in "81": version
		// "8" followed by its length 1.
		return tokenConfig.encrypt(cookieValue) + sessionPost + token8 + token8.length();
	}
}
