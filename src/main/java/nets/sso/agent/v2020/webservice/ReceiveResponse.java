package nets.sso.agent.v2020.webservice;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.conf.SSOProvider;

/**
 * SSO 서버의 SSOResponse. 웹서비스 키로 복호화하고 검사한다.
 */
public class ReceiveResponse extends SSOFormat {

	/**
	 * @param ssoProvider SSO 공급자(웹서비스 키)
	 * @param encString 암호화된 SSOResponse
	 * @param requestId 응답할 요청의 id
	 * @throws AgentException 복호화, 해석 또는 검사에 실패한 경우
	 */
	public ReceiveResponse(SSOProvider ssoProvider, String encString, String requestId) throws AgentException {
		super(ssoProvider, encString);
		validate(requestId);
	}
}
