package nets.sso.agent.web.common.exception;

import javax.servlet.http.HttpServletRequest;

/**
 * 중복 로그인(DUP_CHECK 결과)을 알리는 Exception Class
 */
public class SSODupException extends SSOException {

	/**
	 * @param request HTTP request
	 * @param dupIP   IP of the other login
	 * @param dupTime time of the other login (UTC, yyyyMMddHHmmss)
	 */
	public SSODupException(final HttpServletRequest request, final String dupIP, final String dupTime) {
		super(SSOExceptionCode.DUPLICATION);
	}
}
