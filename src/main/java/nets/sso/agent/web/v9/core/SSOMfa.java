/*
 * Holds a provider's settings for an extra cookie check and checks that cookie for each request.
 * When the check is enabled, the named cookie must equal a SHA256 value that SSOCrypto computes
 * from the user ID and a value derived from the session ID; otherwise tfaFailedValidate is thrown.
 * The settings are set once in the constructor, and toXML echoes them.
 */
package nets.sso.agent.web.v9.core;

import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.v9.SSOUser;

public class SSOMfa {
	private boolean enable;
	private String cookieName;
	private boolean oneStep;
	private boolean twoStep;
	private int expireMin;

	SSOMfa(boolean mfaYn, String mfaCookie, boolean mfaOneStep, boolean mfaTwoStep, int mfaExpireMin) {
		this.enable = mfaYn;
		this.cookieName = mfaCookie;
		this.oneStep = mfaOneStep;
		this.twoStep = mfaTwoStep;
		this.expireMin = mfaExpireMin;
	}

	/**
	 * Reads its settings from the request's provider, so no SSOMfa object is needed to call it. A
	 * missing cookie is read as "" and compared like any other value.
	 */
	static void check(AuthnService authnService, SSOUser user) throws SSOException {
		SSOProvider ssoProvider = authnService.getSsoApp().getSsoProvider();

		if(!ssoProvider.getSsoMFA().getEnable()) {
			return;
		}

		String cookie = authnService.getCookie(ssoProvider.getSsoMFA().getCookieName(), "");
		String computed = "";
		SSOCrypto crypto = SSOCrypto.getInstance();
		try {
			computed = crypto.encrypt(CryptoType.SHA256, user.getUserID(), SSOCrypto.getInstance().getDefaultConfigValue(true, authnService.getSessionID()));
		} catch(Exception e) {
			throw new SSOException(SSOExceptionCode.FAILED_ENCRYPT);
		}

		if(!cookie.equals(computed)) {
			throw new SSOException(SSOExceptionCode.tfaFailedValidate);
		}
		else {
			return;
		}
	}

	boolean getEnable() {
		return this.enable;
	}
	
	String getCookieName() {
		return this.cookieName;
	}

	boolean getOneStep() {
		return this.oneStep;
	}

	boolean getTwoStep() {
		return this.twoStep;
	}

	int getExpireMin() {
		return this.expireMin;
	}

	/**
	 * Writes each setting with its string form, e.g. enable="true" expireMin="30".
	 */
	String toXML() {
		StringBuilder sb = new StringBuilder();
		sb
			.append("<mfa")
			.append(" enable=\"").append(this.enable).append("\"")
			.append(" cookieName=\"").append(this.cookieName).append("\"")
			.append(" oneStep=\"").append(this.oneStep).append("\"")
			.append(" twoStep=\"").append(this.twoStep).append("\"")
			.append(" expireMin=\"").append(this.expireMin).append("\"")
			.append("/>")
		;

		return sb.toString();
	}
}
