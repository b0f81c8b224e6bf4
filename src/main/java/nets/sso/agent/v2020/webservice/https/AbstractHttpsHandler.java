/*
 * Sends requests over https through web.common's handler. Each request call builds a fresh
 * anonymous subclass of that handler, hands it the protocol list set through setSslProtocols, and
 * turns any SSOException into an AgentException.
 */
package nets.sso.agent.v2020.webservice.https;

import java.util.List;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.exception.SSOException;

/**
 * https 로 SSO 서버에 요청한다. web.common 의 AbstractHttpsHandler 를 이 패키지의 예외로 감싼다.
 */
public abstract class AbstractHttpsHandler implements HttpsHandler {

	private List<String> sslProtocols;

	protected void setSslProtocols(List<String> sslProtocols) {
		this.sslProtocols = sslProtocols;
	}

	public String request(String requestUrl, String method, String requestBody, int timeout, boolean validateSecureChannel) throws AgentException {
		// The list is read into a final local, which the anonymous class's initializer passes to
		// the inner handler's own setSslProtocols before request runs.
		final List<String> protocols = this.sslProtocols;
		try {
			return new nets.sso.agent.web.common.webservice.https.AbstractHttpsHandler() {
				{
					setSslProtocols(protocols);
				}
			}.request(requestUrl, method, requestBody, timeout, validateSecureChannel);
		} catch (SSOException e) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, e);
		}
	}
}
