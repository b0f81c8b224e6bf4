package nets.sso.agent.v2020.webservice;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.exception.SSOException;

/**
 * SSO 서버에 요청을 POST 한다. web.common 의 CallHttp 를 이 패키지의 예외로 감싼다.
 */
class CallHttp {

	/**
	 * 요청 본문(application/x-www-form-urlencoded)을 POST 하고 응답 문자열을 반환한다.
	 * @param requestUrl URL
	 * @param method 메소드 이름(로그용)
	 * @param requestBody 요청 본문
	 * @param timeout 제한 시간(ms)
	 * @param validateSecureChannel 서버 인증서 검증 여부
	 * @return 응답 문자열
	 * @throws AgentException 호출에 실패한 경우
	 */
	String request(String requestUrl, String method, String requestBody, int timeout, boolean validateSecureChannel) throws AgentException {
		try {
			return new nets.sso.agent.web.common.webservice.CallHttp().request(requestUrl, method, requestBody, timeout, validateSecureChannel);
		} catch (SSOException e) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, e);
		}
	}
}
