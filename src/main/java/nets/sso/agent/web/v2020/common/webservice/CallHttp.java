package nets.sso.agent.web.v2020.common.webservice;

import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;

/**
 * Posts a request to the SSO server through web.common's CallHttp, with this family's exception.
 */
class CallHttp {

	/**
	 * Posts the body (application/x-www-form-urlencoded) and returns the response text.
	 *
	 * @param requestUrl URL
	 * @param method method name (for the log)
	 * @param requestBody request body
	 * @param timeout timeout (ms)
	 * @param validateSecureChannel validate the server certificate
	 * @return response text
	 * @throws AgentException when the call fails
	 */
	String request(String requestUrl, String method, String requestBody, int timeout,
			boolean validateSecureChannel) throws AgentException {
		try {
			return new nets.sso.agent.web.common.webservice.CallHttp()
					.request(requestUrl, method, requestBody, timeout, validateSecureChannel);
		} catch (SSOException e) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, e);
		}
	}
}
