/*
 * Reads the user-attribute cookie settings (cookie name, encryption type and key, cookie flags,
 * attribute names) and rejects a missing node or missing values with AgentException. setUserAttr
 * takes that cookie, decrypts it with SSOCrypt and splits it into comma-separated name=value
 * pairs. It puts every pair except sessionID into the caller's map and then requires sessionID to
 * match the given session value.
 */
package nets.sso.agent.v2020.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.common.xml.Property;

public class AttrConf {

	private String name;
	private CryptEncType encType;
	private String encKey;

	private boolean secure;
	private boolean httpOnly;

    private List<String> attrList = new ArrayList<String>();

	/**
	 * Validation runs in this order: node present, name, encType, encKey. The first failure throws
	 * InvalidConfigFileFormat.
	 */
	public AttrConf(Property property) throws AgentException {

		if(property == null)
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'domain/userAttr' node in policyXML.");

		this.name = property.getString("name", "");
		this.encType = SSOCrypt.getCryptEncType(property.getString("encType", ""));
		this.encKey = property.getString("encKey", "");

		this.secure = property.getBoolean("secure", false);
		this.httpOnly = property.getBoolean("httpOnly", true);

		if(StrUtil.isNullOrEmpty(this.name))
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "The 'name' value is missing from the token-config.");

		if(this.encType == CryptEncType.INVALID)
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "The 'encType' value is missing from the token-config.");

		if(StrUtil.isNullOrEmpty(this.encKey))
			throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "The 'encKey' value is missing from the token-config.");

		// Each child contributes its name value. With no children attrList stays empty, not null.
		Property[] properties = property.childProperties();
		if (properties == null || properties.length == 0) {
			return ;
		}

		for (int i = 0; i < properties.length; i++)
			attrList.add(properties[i].getString("name"));
	}

	public String getName() {
		return name;
	}

	public boolean getSecure() {
		return secure;
	}

	public boolean getHttpOnly() {
		return httpOnly;
	}

	public List<String> getAttrList() {
		return attrList;
	}

	/**
	 * A missing cookie becomes the empty string, so the overload below returns without touching
	 * the map.
	 */
	public void setUserAttr(HttpServletRequest request, Map<String, String> attrMap, String sessionValue) throws AgentException {
		String cookieValue = Utility.getCookieValue(request.getCookies(), name, Utility.EMPTY_STRING);
		setUserAttr(cookieValue, attrMap, sessionValue);
	}

	public void setUserAttr(String cookieValue, Map<String, String> attrMap, String sessionValue) throws AgentException {

		if (Utility.isNullOrEmpty(cookieValue))
			return;

		String decUserInfo = SSOCrypt.getInstance().decrypt(encType, encKey, cookieValue);

		// An empty decryption result returns silently, without the session check and without an
		// exception.
		if (Utility.isNullOrEmpty(decUserInfo)) {
			return;
		}

        // For "sessionID=abc,dept=Sales%20Team", attrMap receives dept mapped to "Sales Team", and
        // "abc" is kept only for the comparison below.
        String[] attrs = Utility.split(decUserInfo, ",");
        String sessionID = "";

        for (int i = 0; i < attrs.length; i++) {
            String[] eachCookie = Utility.split(attrs[i], "=");

            if (eachCookie[0].equalsIgnoreCase("sessionID"))
                sessionID = eachCookie[1];
            else
                attrMap.put(eachCookie[0],	Utility.decodeUrl(eachCookie[1], "UTF-8"));
        }


		// Attributes are already in attrMap when this check runs, so a missing or mismatched
		// sessionID throws CorruptedCookies after the map has been filled. The match ignores case.
		if (!Utility.isNullOrEmpty(sessionID) && sessionID.equalsIgnoreCase(sessionValue))
			return;
		else
            throw new AgentException(AgentExceptionCode.CorruptedCookies);
    }

}
