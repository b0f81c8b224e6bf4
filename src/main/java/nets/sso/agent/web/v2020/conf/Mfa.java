/*
 * Holds the multi-factor settings (enable flag, cookie name, oneStep and twoStep flags and an
 * expireMin value), set only in the constructor and exposed through getters and a single-element
 * XML rendering.
 */
package nets.sso.agent.web.v2020.conf;

public class Mfa {

	private boolean enable;
	private String cookieName;
	private boolean oneStep;
	private boolean twoStep;
	private int expireMin;

	public Mfa(boolean mfaYn, String mfaCookie, boolean mfaOneStep, boolean mfaTwoStep, int mfaExpireMin) {
		this.enable = mfaYn;
		this.cookieName = mfaCookie;
		this.oneStep = mfaOneStep;
		this.twoStep = mfaTwoStep;
		this.expireMin = mfaExpireMin;
	}

	public boolean getEnable() {
		return enable;
	}

	public String getCookieName() {
		return cookieName;
	}

	public boolean getOneStep() {
		return oneStep;
	}

	public boolean getTwoStep() {
		return twoStep;
	}

	public int getExpireMin() {
		return expireMin;
	}

	/**
	 * Values are appended as they are, so a null cookieName renders as cookieName="null".
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<mfa").append(" enable=\"").append(this.enable).append("\"").append(" cookieName=\"")
				.append(this.cookieName).append("\"").append(" oneStep=\"").append(this.oneStep).append("\"")
				.append(" twoStep=\"").append(this.twoStep).append("\"").append(" expireMin=\"").append(this.expireMin)
				.append("\"").append("/>");

		return sb.toString();
	}
}
