package nets.sso.agent.web.common.exception;

import nets.sso.agent.web.v9.SSOStatus;

/**
 * 인증 정보(토큰)가 없어 SSO 인증이 필요함을 알리는 Exception Class
 */
public class SSOAuthnException extends SSOException {

	public SSOAuthnException(final SSOStatus status) {
		super(new SSOExceptionCode(status.getCode()));
	}
}
