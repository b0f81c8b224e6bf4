package nets.sso.agent.v2020.webservice;

import java.util.HashMap;
import java.util.Map;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.v2020.conf.SSOProvider;

/**
 * SSO 서버로 보내는 SSORequest.
 * data 는 "키=URL인코딩값" 을 ',' 로 이은 평문을 웹서비스 키로 암호화한 것이고,
 * signature 는 SHA256(salt = id 의 7번째 문자부터, 평문) 이다.
 */
public class SendRequest extends SSOFormat {

	private static final String FORMAT_XML = "<SSORequest id=\"%s\" version=\"%s\" time=\"%s\" endTime=\"%s\" method=\"%s\"><data>%s</data><signature>%s</signature></SSORequest>";

	private Map<String, String> dataMap = new HashMap<String, String>();

	public SendRequest(SSOProvider ssoProvider) {
		super(ssoProvider);
	}

	public void addData(String key, String value) throws AgentException {
		this.dataMap.put(key, Utility.encodeUrl(value, "UTF-8"));
	}

	/**
	 * 암호화된 data 와 서명을 담은 SSORequest XML 을 만든다.
	 * @return SSORequest XML
	 * @throws AgentException version, method 가 없거나 암호화에 실패한 경우
	 */
	public String toXml() throws AgentException {
		if (Utility.isNullOrEmpty(getVersion()) || Utility.isNullOrEmpty(getMethod())) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The version or method of SSORequest is empty.");
		}

		String plainData = Utility.join(this.dataMap, ",", "=");
		String signature = SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, getId().substring(6), plainData);
		String data = SSOCrypt.getInstance().encrypt(getCryptoType(), getCryptoKey(), plainData);

		return String.format(FORMAT_XML, getId(), getVersion(), Utility.dateFormat("yyyyMMddHHmmss", getTime()),
				Utility.dateFormat("yyyyMMddHHmmss", getEndTime()), getMethod(), data, signature);
	}
}
