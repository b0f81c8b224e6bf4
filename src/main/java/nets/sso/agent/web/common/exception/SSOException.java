/*
 * Checked exception that carries an SSOExceptionCode alongside the usual message and cause. Every
 * constructor stores the code, and getExceptionCode returns it, so callers can branch on the code
 * instead of parsing the message.
 */
package nets.sso.agent.web.common.exception;

/**
 * SSO Agent 의 예외 정보를 나타내는 Exception Class
 */
public class SSOException extends Exception {
	/** 예외 코드 */
	private final SSOExceptionCode exceptionCode;

	public SSOException(final SSOExceptionCode exceptionCode) {
		this.exceptionCode = exceptionCode;
	}

	public SSOException(final SSOExceptionCode exceptionCode, final String msg) {
		super(msg);
		this.exceptionCode = exceptionCode;
	}

	public SSOException(final SSOExceptionCode exceptionCode, final Throwable t) {
		super(t);
		this.exceptionCode = exceptionCode;
	}

	public SSOExceptionCode getExceptionCode() {
		return this.exceptionCode;
	}
}
