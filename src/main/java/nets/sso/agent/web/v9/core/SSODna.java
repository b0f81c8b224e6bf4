/*
 * Ties a browser session to a cookie named after the SSO token name plus "DNA". issue stores
 * digests that SSOCrypto computes from the User-Agent header and the session ID; check recomputes
 * them and throws InvalidDeviceDNA on a mismatch or a missing cookie. Both do nothing unless the
 * provider and its agent both have device DNA enabled. disuse deletes the cookie using the same
 * path, domain and flags that issue sets.
 */
package nets.sso.agent.web.v9.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v9.SSOUser;

class SSODna {
	/**
	 * The headers whose values are joined to form the input for the digest.
	 */
	private static List<String> dnaHeaders = new ArrayList<String>(Arrays.asList("User-Agent"));
	/**
	 * When the header text contains this word, the digest is computed from this fixed word instead
	 * of the real header.
	 */
	private static String ieCompatible = "compatible";

	static void disuse(HttpServletResponse response, SSOApp ssoApp) {
		String cookieName = ssoApp.getSsoToken().getName() + "DNA";
		WebUtil.deleteCookie(response, cookieName, "/", ssoApp.getFqdn(), ssoApp.getSsoToken().getHttpOnly(), ssoApp.getSsoToken().getSecure());
	}
	
	static void issue(AuthnService authnService) throws SSOException {
		SSOApp ssoApp = authnService.getSsoApp();
		SSOProvider ssoProvider = ssoApp.getSsoProvider();
		if(ssoProvider.getDeviceDnaYn() && ssoProvider.getSsoAgent().getDeviceDnaYn()) {
			SSOToken ssoToken = authnService.getSsoApp().getSsoToken();
			String cookieName = ssoToken.getName()  + "DNA";
			
			String headerValue = SSODna.getHeaderValue(authnService.getRequest(), SSODna.dnaHeaders);
			String cookieValue;
			// A matching header gets a single digest. Any other header gets
			// "headerDigest|fixedDigest", so a later request whose header contains the word can
			// still match the second half.
			if(headerValue.contains(SSODna.ieCompatible)) {
				cookieValue = SSODna.digest(SSODna.ieCompatible, authnService.getSessionID());
			} else {
				cookieValue = SSODna.digest(headerValue, authnService.getSessionID()) + "|" +
							  SSODna.digest(SSODna.ieCompatible, authnService.getSessionID());
			}
			
			WebUtil.setCookie(authnService.getResponse(), cookieName, cookieValue, "/", authnService.getSsoApp().getFqdn(), ssoToken.getHttpOnly(), ssoToken.getSecure());
		}
	}
	
	static void check(AuthnService authnService, SSOUser user) throws SSOException {
		SSOApp ssoApp = authnService.getSsoApp();
		SSOProvider ssoProvider = ssoApp.getSsoProvider();
		if(ssoProvider.getDeviceDnaYn() && ssoProvider.getSsoAgent().getDeviceDnaYn()) {
			String cookieName = ssoApp.getSsoToken().getName() + "DNA";
			String cookieValue = authnService.getCookie(cookieName, "");
			if(StrUtil.isNullOrEmpty(cookieValue)) {
				throw new SSOException(SSOExceptionCode.InvalidDeviceDNA);
			}
			
			String headerValue = SSODna.getHeaderValue(authnService.getRequest(), SSODna.dnaHeaders);
			String digestValue = "";
			// Three cases. If the header contains the word, the fixed digest is compared with the
			// part after "|", or with the whole cookie when there is no "|". If not, and the
			// cookie has a "|", the part before it is compared with the header digest. Otherwise
			// the whole cookie is compared with the header digest.
			if(headerValue.contains(SSODna.ieCompatible)) {
				digestValue = SSODna.digest(SSODna.ieCompatible, authnService.getSessionID());
				if(cookieValue.contains("|")) {
					cookieValue = cookieValue.substring(cookieValue.indexOf("|") + 1);
				}
			} else if(cookieValue.contains("|")) {
				cookieValue = cookieValue.substring(0, cookieValue.indexOf("|"));
				digestValue = SSODna.digest(headerValue, authnService.getSessionID());
			} else  {
				digestValue = SSODna.digest(headerValue, authnService.getSessionID());
			}
			
			if(!cookieValue.equals(digestValue)) {
				throw new SSOException(SSOExceptionCode.InvalidDeviceDNA);
			}
		} else {
			return;
		}
	}
	
	/**
	 * Appends each header value followed by "::". A missing header adds "null::", because
	 * getHeader returns null and string concatenation prints it.
	 */
	private static String getHeaderValue(HttpServletRequest request, List<String> dnaHeaders) {
		String headerValue = "";
		for(String name : dnaHeaders) {
			headerValue += request.getHeader(name) + "::";
		}
		
		return headerValue;
	}
	
	private static String digest(String headerValue, String sessionId) throws SSOException {
		return SSOCrypto.getInstance().encrypt(CryptoType.SHA256, sessionId, headerValue, "UTF-8");
	}
}
