/*
 * Serialises an AuthToken into the cookie layout of one token generation, 3 through 8, encrypts it
 * with that generation's TokenConf and sets the cookie. Generations 3 and 4 are pipe-separated
 * fields with no session value. Generations 5 to 7 add the session value, keeping its first part
 * inside the ciphertext and appending its tail in clear text. Generation 8 uses key=value pairs
 * plus a version suffix that AuthToken.initialize reads back.
 */
package nets.sso.agent.v2020.authcheck;

import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.v2020.conf.TokenConf;

class CompatibleToken {
	// 세션 가변길이 대용:
	private static String token8 = 8 +"";

	/**
	 * A generation outside 3 to 8 leaves cookieValue empty, and the cookie is still set with that
	 * empty value.
	 */
	protected static void update(AuthToken authToken, String scheme, HttpServletResponse response, TokenConf tokenConfConfig, String cookiePath, String cookieDomain, String sessionPre, String sessionPost) throws AgentException {
		String cookieValue = ""; 
		
		if (tokenConfConfig.getGeneration() == 3) {
			cookieValue = getToken03(authToken, tokenConfConfig); 
		} else if (tokenConfConfig.getGeneration() == 4) {
			cookieValue = getToken04(authToken, tokenConfConfig); 
		} else if (tokenConfConfig.getGeneration() == 5) {
			cookieValue = getToken05(authToken, tokenConfConfig, sessionPre, sessionPost);
		} else if (tokenConfConfig.getGeneration() == 6) {
			cookieValue = getToken06(authToken, tokenConfConfig, sessionPre, sessionPost);
		} else if (tokenConfConfig.getGeneration() == 7) {
			cookieValue = getToken07(authToken, tokenConfConfig, sessionPre, sessionPost);
		} else if (tokenConfConfig.getGeneration() == 8) {
			cookieValue = getToken08(authToken, tokenConfConfig, sessionPre, sessionPost);
		}

		// The cookie name and the secure and HttpOnly flags come from the token config; path and
		// domain come from the caller.
		Utility.setCookie(scheme, response, tokenConfConfig.getName(), cookieValue, cookiePath, cookieDomain, tokenConfConfig.getSecure(), tokenConfConfig.getHttpOnly());
	}
	
	/**
	 * The idle time is the current time, not the token's whenIdl, so each rewrite restarts the
	 * idle stamp in this format.
	 */
	private static String getToken03(AuthToken authToken, TokenConf tokenConfConfig) throws AgentException {
		Date whenIdle = Utility.getUTCNow();
		Date whenDup = authToken.getWhenDup();
		
		// Any time setting other than UTC, in any letter case, converts the dates to local time
		// before they are formatted.
		if (false == tokenConfConfig.getTime().equalsIgnoreCase("UTC")) {
			whenIdle = Utility.convertLocalDateFromUtcDate(whenIdle);
			whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
		}

		String cookieValue = Utility.dateFormat("yyyyMMddHHmmss", whenIdle) + "|"
		+ authToken.getUserID() + "|"
		+ authToken.getUserIP() + "|"
		+ Utility.dateFormat("yyyyMMddHHmmss", whenDup);

		return  tokenConfConfig.encrypt(cookieValue);
	}
	
	/**
	 * Same as generation 3, with the SSO logon time appended as a fifth field.
	 */
	private static String getToken04(AuthToken authToken, TokenConf tokenConfConfig) throws AgentException {
		Date whenIdle = Utility.getUTCNow();
		Date whenDup = authToken.getWhenDup();
		Date whenSSO = authToken.getWhenSSO();

		if (false == tokenConfConfig.getTime().equalsIgnoreCase("UTC")) {
			whenIdle = Utility.convertLocalDateFromUtcDate(whenIdle);
			whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
			whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
		}

		String cookieValue = Utility.dateFormat("yyyyMMddHHmmss", whenIdle) + "|"
				+ authToken.getUserID() + "|"
				+ authToken.getUserIP() + "|"
				+ Utility.dateFormat("yyyyMMddHHmmss", whenDup) + "|" 
				+ Utility.dateFormat("yyyyMMddHHmmss", whenSSO);
		
		return  tokenConfConfig.encrypt(cookieValue);
	}

	/**
	 * Only sessionPre is encrypted. sessionPost is appended after the ciphertext, the same tail
	 * layout that AuthToken.initialize splits off before decrypting.
	 */
	private static String getToken05(AuthToken authToken, TokenConf tokenConfConfig, String sessionPre, String sessionPost) throws AgentException {
		Date whenIdle = authToken.getWhenIdl();
		Date whenDup = authToken.getWhenDup();
		Date whenSSO = authToken.getWhenSSO();
		
		if (false == tokenConfConfig.getTime().equalsIgnoreCase("UTC")) {
			whenIdle = Utility.convertLocalDateFromUtcDate(whenIdle);
			whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
			whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
		}

		String cookieValue = Utility.dateFormat("yyyyMMddHHmmss", whenIdle) + "|"
				+ authToken.getUserID() + "|"
				+ authToken.getUserIP() + "|"
				+ Utility.dateFormat("yyyyMMddHHmmss", whenDup) + "|" 
				+ Utility.dateFormat("yyyyMMddHHmmss", whenSSO)+ "|"
				+ sessionPre;
		
		cookieValue = tokenConfConfig.encrypt(cookieValue);

		// 세션 가변길이 대용
		cookieValue = cookieValue+sessionPost;

		return cookieValue;
	}

	/**
	 * Adds the ACL role between the SSO time and the session value; generation 7 below builds an
	 * identical layout.
	 */
	private static String getToken06(AuthToken authToken, TokenConf tokenConfConfig, String sessionPre, String sessionPost) throws AgentException {
		Date whenIdle = authToken.getWhenIdl();
		Date whenDup = authToken.getWhenDup();
		Date whenSSO = authToken.getWhenSSO();
		
		if (false == tokenConfConfig.getTime().equalsIgnoreCase("UTC")) {
			whenIdle = Utility.convertLocalDateFromUtcDate(whenIdle);
			whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
			whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
		}

		String cookieValue = Utility.dateFormat("yyyyMMddHHmmss", whenIdle) + "|"
				+ authToken.getUserID() + "|"
				+ authToken.getUserIP() + "|"
				+ Utility.dateFormat("yyyyMMddHHmmss", whenDup) + "|" 
				+ Utility.dateFormat("yyyyMMddHHmmss", whenSSO)+ "|" 
				+ authToken.getAclRole() + "|"
				+ sessionPre;
		
		cookieValue = tokenConfConfig.encrypt(cookieValue);
		
		// 세션 가변길이 대용
		cookieValue = cookieValue+sessionPost;

		return  cookieValue;
	}

	private static String getToken07(AuthToken authToken, TokenConf tokenConfConfig, String sessionPre, String sessionPost) throws AgentException {
		Date whenIdle = authToken.getWhenIdl();
		Date whenDup = authToken.getWhenDup();
		Date whenSSO = authToken.getWhenSSO();
		
		if (false == tokenConfConfig.getTime().equalsIgnoreCase("UTC")) {
			whenIdle = Utility.convertLocalDateFromUtcDate(whenIdle);
			whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
			whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
		}

		String cookieValue = Utility.dateFormat("yyyyMMddHHmmss", whenIdle) + "|"
				+ authToken.getUserID() + "|"
				+ authToken.getUserIP() + "|"
				+ Utility.dateFormat("yyyyMMddHHmmss", whenDup) + "|" 
				+ Utility.dateFormat("yyyyMMddHHmmss", whenSSO)+ "|" 
				+ authToken.getAclRole() + "|"
				+ sessionPre;

		cookieValue = tokenConfConfig.encrypt(cookieValue);
		
		// 세션 가변길이 대용
		cookieValue = cookieValue+sessionPost;
		
		return  cookieValue;
	}
	
	/**
	 * prv is set to the current time, while the other dates come from the token. Example result:
	 * encrypt("ver=8,prv=...,session=P,acl=R") followed by the 24-character tail, then "8", then
	 * "1", where the final 1 tells the reader the version string is one character long.
	 */
	private static String getToken08(AuthToken authToken, TokenConf tokenConfConfig, String sessionPrev, String sessionPost) throws AgentException {
		Date whenPrev = Utility.getUTCNow();
		Date whenIdle = authToken.getWhenIdl();
		Date whenDup = authToken.getWhenDup();
		Date whenSSO = authToken.getWhenSSO();

		if (false == tokenConfConfig.getTime().equalsIgnoreCase("UTC")) {
			whenPrev = Utility.convertLocalDateFromUtcDate(whenPrev);
			whenIdle = Utility.convertLocalDateFromUtcDate(whenIdle);
			whenDup = Utility.convertLocalDateFromUtcDate(whenDup);
			whenSSO = Utility.convertLocalDateFromUtcDate(whenSSO);
		}

		String cookieValue = String.format("ver=%s,prv=%s,idl=%s,dup=%s,sso=%s,id=%s,ip=%s,session=%s,acl=%s"
				, token8
				, Utility.dateFormat("yyyyMMddHHmmss", whenPrev)
				, Utility.dateFormat("yyyyMMddHHmmss", whenIdle)
				, Utility.dateFormat("yyyyMMddHHmmss", whenDup)
				, Utility.dateFormat("yyyyMMddHHmmss", whenSSO)
				, authToken.getUserID()
				, authToken.getUserIP()
				, sessionPrev
				, authToken.getAclRole()
				);
		
		// pp is appended only when a personal policy exists; its toString URL-encodes the value so
		// its separators do not split the outer pairs.
		if (null != authToken.getPersonalPolicy()) {
			cookieValue += ",pp=" + authToken.getPersonalPolicy().toString();
		}
				
		// 암호화 및 세션 가변길이 대용처리
		return tokenConfConfig.encrypt(cookieValue)
			+ sessionPost
			+ token8
			+ token8.length();
	}

}
