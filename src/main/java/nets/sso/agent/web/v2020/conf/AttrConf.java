/*
 * Holds the settings for the user-attribute cookie, read from a policy Property, and turns that
 * cookie into user attributes. The constructor validates name, encType and encKey, failing with
 * InvalidConfigFileFormat, then records the names of the child properties. At request time
 * setUserAttr finds the cookie by the configured name, decrypts it with encType and encKey, fills
 * the caller's map and checks the embedded session ID against the caller's value.
 */
package nets.sso.agent.web.v2020.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.common.xml.Property;

public class AttrConf {
	private String name;
	private CryptEncType encType;
	private String encKey;
	private boolean secure;
	private boolean httpOnly;
	/**
	 * Each configured attribute name maps to itself, so the map works as a set and a repeated name
	 * keeps one entry.
	 */
	private Map<String, String> attrMap = new ConcurrentHashMap<String, String>();

	public AttrConf(Property property) throws AgentException {
		if (property == null) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat,
					"Can not find the 'domain/userAttr' node in policyXML.");
		}

		this.name = property.getString("name", "");
		this.encType = SSOCrypt.getCryptEncType(property.getString("encType", ""));
		this.encKey = property.getString("encKey", "");
		this.secure = property.getBoolean("secure", false);
		// Unlike secure, httpOnly defaults to true when the attribute is absent.
		this.httpOnly = property.getBoolean("httpOnly", true);

		if (StrUtil.isNullOrEmpty(this.name)) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat,
					"The 'name' value is missing from the token-config.");
		}

		if (this.encType == CryptEncType.INVALID) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat,
					"The 'encType' value is missing from the token-config.");
		}

		if (StrUtil.isNullOrEmpty(this.encKey)) {
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat,
					"The 'encKey' value is missing from the token-config.");
		}

		// A config with no child properties is valid and leaves attrMap empty.
		Property[] properties = property.childProperties();
		if (properties == null || properties.length == 0) {
			return ;
		}

		for (int i = 0; i < properties.length; i++) {
			String attrName = properties[i].getString("name");
			this.attrMap.put(attrName, attrName);
		}
	}

	public String getName() {
		return this.name;
	}

	public boolean getSecure() {
		return this.secure;
	}

	public boolean getHttpOnly() {
		return this.httpOnly;
	}

	public Map<String, String> getAttrMap() {
		return this.attrMap;
	}

	public void setUserAttr(HttpServletRequest request, Map<String, String> attrMap, String sessionValue)
			throws AgentException {
		// A missing cookie yields "", which the overload below treats as nothing to do.
		String cookieValue = WebUtil.getCookieValue(request.getCookies(), this.name, "");

		setUserAttr(cookieValue, attrMap, sessionValue);
	}

	public void setUserAttr(String cookieValue, Map<String, String> attrMap, String sessionValue)
			throws AgentException {
		// An empty cookie or an empty decryption result returns without touching the map and
		// without the session check, so no exception is raised.
		if (StrUtil.isNullOrEmpty(cookieValue))
			return ;

		String decUserInfo = SSOCrypt.getInstance().decrypt(this.encType, this.encKey, cookieValue);
		if (StrUtil.isNullOrEmpty(decUserInfo))
			return ;

		// The decrypted text is comma-separated name=value pairs; for example
		// "sessionID=abc,dept=x,flag" passes "x" for dept through Decode.url, sets flag to "" and
		// keeps abc aside for the session check.
		String[] attrs = StrUtil.split(decUserInfo, ",");
		String sessionID = "";
		for (int i = 0; i < attrs.length; i++) {
			String[] eachCookie = StrUtil.split(attrs[i], "=");
			if (eachCookie[0].equalsIgnoreCase("sessionID")) {
				sessionID = eachCookie[1];
			} else if (eachCookie.length == 1) {
				attrMap.put(eachCookie[0], "");
			} else {
				attrMap.put(eachCookie[0], Decode.url(eachCookie[1], "UTF-8"));
			}
		}

		// Attributes are already in the caller's map when this throws, so a caller catching
		// CorruptedCookies must discard them; the match ignores case, so "ABC" equals "abc".
		if (StrUtil.isNullOrEmpty(sessionID) || !sessionID.equalsIgnoreCase(sessionValue)) {
			throw new AgentException(AgentExceptionCode.CorruptedCookies);
		}
	}



	/**
	 * Only name, secure, httpOnly and the attribute names are written; encType and encKey are left
	 * out.
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<attr_conf").append(" name=\"").append(this.name).append("\"").append(" secure=\"")
				.append(this.secure).append("\"").append(" httpOnly=\"").append(this.httpOnly).append("\"")
				.append(" attr=\"").append(StrUtil.join(this.attrMap.keySet(), ",")).append("\"");

		sb.append("/>");
		return sb.toString();
	}
}
