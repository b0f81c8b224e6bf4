/*
 * Holds the shared fields of the XML messages exchanged with the SSO server and handles the
 * receiving side. One constructor stamps an outgoing message with a fresh id, the current UTC time
 * and an end time five minutes later. The other decrypts an incoming string with the provider's
 * key, reads the root's attributes, and decrypts its data child. getData yields only empty strings
 * until validate has run, because validate is what fills dataMap. The cipher type and key are read
 * from the provider at each use rather than stored.
 */
package nets.sso.agent.v2020.webservice;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.v2020.conf.SSOProvider;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * SSO 서버와 주고받는 SSORequest / SSOResponse 메시지의 공통 부분.
 * 메시지는 공급자의 웹서비스 키로 암호화되며, 키는 사용할 때 읽는다(요청을 만든 뒤 WSKey 로 받을 수 있다).
 */
abstract class SSOFormat {

	private SSOProvider ssoProvider;

	private String id;
	private String responseTo;
	private String version;
	private Date time;
	private Date endTime;
	private String method;
	private String plainData;
	private String signature;

	private Map<String, String> dataMap;

	/**
	 * 보낼 메시지: 새 id, 현재(UTC) 시간, 5분 뒤 만료.
	 */
	SSOFormat(SSOProvider ssoProvider) {
		this.ssoProvider = ssoProvider;
		// This is a random UUID without hyphens, upper-cased, giving 32 hex characters, so the
		// signature salt id.substring(6) is 26 characters long.
		this.id = UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");
		this.time = Utility.getUTCNow();
		this.endTime = Utility.dateAdd(this.time, Calendar.MINUTE, 5);
	}

	/**
	 * 받은 메시지: 복호화하고 속성, data, signature 를 읽는다.
	 */
	SSOFormat(SSOProvider ssoProvider, String encString) throws AgentException {
		this.ssoProvider = ssoProvider;

		// The envelope and the data element are both decrypted with the same provider type and
		// key.
		String xml = SSOCrypt.getInstance().decrypt(getCryptoType(), getCryptoKey(), encString);
		// Anything that does not start with '<' and end with '>' is rejected before parsing, as
		// the product of a wrong key or damaged input.
		if (Utility.isNullOrEmpty(xml) || !(xml.startsWith("<") && xml.endsWith(">"))) {
			throw new AgentException(AgentExceptionCode.FailedToDecrypt, "The message is not a decrypted XML.");
		}

		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// DOCTYPE 을 거부하여 외부 엔티티를 막는다.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, e);
		}

		try {
			this.id = root.getAttribute("id");
			this.responseTo = root.getAttribute("responseTo");
			this.version = root.getAttribute("version");
			// dateParse returns null for an empty attribute, and validate then treats a null
			// endTime as expired.
			this.time = Utility.dateParse("yyyyMMddHHmmss", root.getAttribute("time"));
			this.endTime = Utility.dateParse("yyyyMMddHHmmss", root.getAttribute("endTime"));
			this.method = root.getAttribute("method");

			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Only direct children are examined, and names match case-insensitively; if an
				// element repeats, the last one wins.
				if (node.getNodeName().equalsIgnoreCase("data")) {
					this.plainData = SSOCrypt.getInstance().decrypt(getCryptoType(), getCryptoKey(), node.getTextContent());
				} else if (node.getNodeName().equalsIgnoreCase("signature")) {
					this.signature = node.getTextContent();
				}
			}
		} catch (Exception e) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, e);
		}
	}

	/**
	 * 받은 메시지를 검사한다: 만료되지 않았고, requestId 가 주어지면 그 요청의 응답이며, 서명이 맞아야 한다.
	 * @param requestId 응답할 요청의 id, 없으면 ""
	 * @throws AgentException 검사에 실패한 경우
	 */
	protected void validate(String requestId) throws AgentException {
		// Expiry is checked against the current UTC time with no allowance for clock difference.
		if (this.endTime == null || this.endTime.before(Utility.getUTCNow())) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The message was expired('" + this.method + "').");
		}
		// An empty requestId, as ReceiveRequest passes, skips this check.
		if (Utility.isNotEmpty(requestId) && !requestId.equals(this.responseTo)) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The responseTo value is different from requestID.");
		}
		// The signature is SHA256 of plainData, salted with the id from its seventh character, and
		// compared case-insensitively; for example, id ABCDEF123 gives salt 123. An id shorter
		// than six characters is rejected before substring is reached.
		if (this.id.length() < 6 || this.plainData == null
				|| !SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, this.id.substring(6), this.plainData).equalsIgnoreCase(this.signature)) {
			throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The sign value is different('" + this.method + "').");
		}
		// The data is split on ',' into pairs on '='; values stay URL-encoded until getData
		// decodes them.
		this.dataMap = Utility.toMap(this.plainData, ",", "=");
	}

	/**
	 * 받은 메시지의 data 값.
	 * @param key 키
	 * @return URL 디코딩한 값, 없으면 ""
	 */
	public String getData(String key) {
		String value = (this.dataMap == null) ? null : this.dataMap.get(key);
		return (value == null) ? Utility.EMPTY_STRING : Utility.decodeUrl(value, "UTF-8");
	}

	CryptEncType getCryptoType() {
		return this.ssoProvider.getCryptoType();
	}

	String getCryptoKey() {
		return this.ssoProvider.getCryptoKey();
	}

	public String getId() {
		return this.id;
	}

	Date getTime() {
		return this.time;
	}

	Date getEndTime() {
		return this.endTime;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMethod() {
		return this.method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
}
