/*
 * Reads the user-attribute cookie settings from the domain/userAttr policy node and decodes that
 * cookie for a session. The constructor requires a cookie name, a known encryption type and a key,
 * and registers each child node's name as an attribute. getAttrs takes the cookie from the
 * request, and getUserAttrs decrypts it and splits it into name=value pairs. The pairs are
 * returned only if the session ID embedded in the cookie equals the caller's.
 */
package nets.sso.agent.web.v9.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.common.util.Xml;
import nets.sso.agent.web.common.xml.Property;

/**
 * 도메인 Attribute
 */
public class SSOAttr {
	//--------------------------------------------------------------------------
	//private				Properties
	//--------------------------------------------------------------------------
	private String name;												// 사용자 속성 쿠키명
	private CryptoType cryptoType;											// 암호화 타입(사용자 속성 쿠키용)
	private String encKey;												// 암호화 키(사용자 속성 쿠키용)
	private boolean secure;
	private boolean httpOnly;

	/**
	 * Keyed and valued by the configured attribute names; within this class it is only joined into
	 * toXML, and getUserAttrs does not consult it.
	 */
	private Map<String, String> attrMap = new ConcurrentHashMap<String, String>();			// 속성집합

	//--------------------------------------------------------------------------
	//package				생성자, 초기화
	//--------------------------------------------------------------------------
	SSOAttr(Property property) throws SSOException {

		if (property == null) { throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, "Can not find the 'domain/userAttr' node in policyXML."); }

		name = property.getString("name", "");
		cryptoType = CryptoType.get(property.getString("encType", null));
		encKey = property.getString("encKey", "");
		secure = property.getBoolean("secure", false);
		// httpOnly defaults to true and secure to false when the attributes are absent.
		httpOnly = property.getBoolean("httpOnly", true);
		// Validation stops at the first missing value, checked in the order name, encType, encKey;
		// encType counts as missing whenever CryptoType.get yields null.
		if (StrUtil.isNullOrEmpty(name)) {
			throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, "The 'name' value is missing from the token-config.");
		} else if (cryptoType == null) {
			throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, "The 'encType' value is missing from the token-config.");
		} else if (StrUtil.isNullOrEmpty(encKey)) {
			throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, "The 'encKey' value is missing from the token-config.");
		}

		Property[] properties = property.childProperties();
		// A node without children leaves attrMap empty, which is accepted.
		if (properties == null || properties.length == 0) { return; }

		String attrName;
		for (int i = 0; i < properties.length; i++) {
			attrName = properties[i].getString("name");
			attrMap.put(attrName, attrName);
		}
	}

	//--------------------------------------------------------------------------
	//getter함수
	//--------------------------------------------------------------------------
	String getName() {
		return name;
	}

	boolean getSecure() {
		return secure;
	}

	boolean getHttpOnly() {
		return httpOnly;
	}

	Map<String, String> getAttrMap() {
		return attrMap;
	}

	//--------------------------------------------------------------------------
	//기타함수
	//--------------------------------------------------------------------------
	String toXML() {
		// encType and encKey are not written into this element.
		StringBuilder sb = new StringBuilder();
		sb.append("<attr_conf")
				.append(" name=\"").append(name).append("\"")
				.append(" secure=\"").append(secure).append("\"")
				.append(" httpOnly=\"").append(httpOnly).append("\"")
				.append(" attr=\"").append(Xml.toAttrValue(StrUtil.join(attrMap.keySet(), ","))).append("\"")
		;
		sb.append("/>");
		return sb.toString();
	}

	//--------------------------------------------------------------------------
	//public package		기타함수
	//--------------------------------------------------------------------------
	public Map<String, String> getAttrs(HttpServletRequest request, String sessionID) throws SSOException {
		String cookieValue = WebUtil.getCookie(request.getCookies(), name, "");
		return getUserAttrs(sessionID, cookieValue);
	}

	public Map<String, String> getUserAttrs(String sessionID, String cookieValue) throws SSOException {

		// Returns null, not an empty map, when there is no cookie or when decryption yields
		// nothing, so callers must check for null.
		if (StrUtil.isNullOrEmpty(cookieValue)) { return null; }

		String decUserAttr = SSOCrypto.getInstance().decrypt(cryptoType, encKey, cookieValue);
		if (StrUtil.isNullOrEmpty(decUserAttr)) { return null; }

		Map<String, String> map = new HashMap<String, String>();
		String[] attrs = StrUtil.split(decUserAttr, ",");
		String[] eachCookie;
		String attrSessionID = "";

		for (int i = 0; i < attrs.length; i++) {
			eachCookie = StrUtil.split(attrs[i], "=");
			// The sessionID pair is kept aside rather than returned; a bare name without "=" maps
			// to "", and other values are URL-decoded as UTF-8.
			if (eachCookie[0].equalsIgnoreCase("sessionID")) {
				attrSessionID = eachCookie[1];
			} else {
				if (eachCookie.length == 1) {
					map.put(eachCookie[0], "");
				} else {
					map.put(eachCookie[0], Decode.url(eachCookie[1], "UTF-8"));
				}
			}
		}

		// Example: decrypted "sessionID=abc,name=A%20B,dept" with sessionID "ABC" returns {name="A
		// B", dept=""}. With "xyz", or with no sessionID pair, CorruptedCookies is thrown.
		if (!StrUtil.isNullOrEmpty(attrSessionID) && attrSessionID.equalsIgnoreCase(sessionID)) {
			return map;
		} else {
			throw new SSOException(SSOExceptionCode.CorruptedCookies);
		}
	}
}
