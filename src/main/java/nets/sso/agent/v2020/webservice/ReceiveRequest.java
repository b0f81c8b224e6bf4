package nets.sso.agent.v2020.webservice;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.conf.SSOProvider;

/**
 * 브라우저가 전달한 SSO 서버의 SSORequest. 웹서비스 키로 복호화하고 검사한다.
 */
public class ReceiveRequest extends SSOFormat {

	/**
	 * @param ssoProvider SSO 공급자(웹서비스 키)
	 * @param encString 암호화된 SSORequest
	 * @throws AgentException 복호화, 해석 또는 검사에 실패한 경우
	 */
	public ReceiveRequest(SSOProvider ssoProvider, String encString) throws AgentException {
		super(ssoProvider, encString);
		validate("");
	}
}
