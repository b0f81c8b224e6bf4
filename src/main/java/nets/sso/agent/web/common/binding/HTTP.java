/*
 * Static helpers that carry SSO parameters over HTTP: HTML-escaping form values, reading request
 * parameters, parsing and building query strings, and sending redirects. Outgoing URLs pass
 * through createURL and then createQueryString. createQueryString first adds a non-repudiation
 * pair to the caller's map: nrkey, a random UUID, and nrval, an SHA256 value over returnURL plus
 * ssosite. decodeURL URL-decodes a target again and again before use, and checkNonRepudiation
 * hands the check to AuthnService.
 */
package nets.sso.agent.web.common.binding;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.UUID;
import nets.sso.agent.web.v9.core.AuthnService;

/** 기본 Http Parameter 변환 Class */
public class HTTP {

	/*
	 * Form 변수값을 HTML 엔티티로 인코딩
	 */
	public static String encodeFormVariable(String formVariable) {
		// Escapes the four characters that could break a double-quoted HTML attribute; single
		// quotes are left as they are.
		return StrUtil.replaceEach(formVariable, new String[] { "&", "\"", "<", ">" }, new String[] { "&amp;", "&quot;", "&lt;", "&gt;" });
	}

	/*
	 * Form 변수값을 HTML 엔티티에서 디코딩
	 */
	public static String decodeFormVariable(String formVariable) {
		return StrUtil.replaceEach(formVariable, new String[] { "&amp;", "&quot;", "&lt;", "&gt;" }, new String[] { "&", "\"", "<", ">" });
	}

	/*
	 * HTTP 요청(Request) Form 변수값을 얻고(URL 디코딩) 함
	 */
	public static String getDecodedFormVariableValue(HttpServletRequest httpRequest, String variableName) {
		// The servlet container has already URL-decoded the value; an empty value becomes null, so
		// callers need only one check.
		String variableValue = httpRequest.getParameter(variableName);

		if (variableValue != null && variableValue.length() != 0)
			return variableValue;

		return null;
	}

	/*
	 * HTTP 요청(Request) 쿼리스트링(GET) 변수값을 얻고(URL 디코딩) 함
	 */
	public static String getDecodedQueryStringValue(HttpServletRequest httpRequest, String queryName) {
		// getParameter reads query and body parameters alike, so this returns the same as
		// getDecodedFormVariableValue.
		String queryValue = httpRequest.getParameter(queryName);

		if (queryValue != null && queryValue.length() != 0)
			return queryValue;

		return null;
	}

	/*
	 * Query String으로 부터 파라미터를 파싱해서 Map형식으로 변환(응답메시지(GET방식,Redirect)처리시 사용)
	 * 
	 * @param url 쿼리 스트링을 포함한 URL @return 하나의 URL 파라미터가 해시테이블 형태로 들어있음
	 */
	public static Map<String, String> parseQueryString(String url) throws SSOException {
		return parseQueryString(url, true);
	}

	/*
	 * Query String으로 부터 파라미터를 파싱해서 Map형식으로 변환(응답메시지(GET방식,Redirect)처리시 사용)
	 * 
	 * @param url 쿼리 스트링을 포함한 URL @param decodeParameters QueryString의 각 Value 디코딩 여부 @return
	 * 하나의 URL 파라미터가 해시테이블 형태로 들어있음
	 */
	public static Map<String, String> parseQueryString(String url, boolean decodeParameters) throws SSOException {
		Map<String, String> queryStringParameters = new Hashtable<String, String>();
		String parameterName;
		String parameterValue;
		// Splits the text after the first '?' on '&' and skips empty parts. A name ends at the
		// first '='; a part with no '=' gets an empty, undecoded value. A later duplicate replaces
		// an earlier one: "p?x=1&y&x=2" gives {x=2, y=""}. A '?' at the very end gives an empty
		// map.
		int index = url.indexOf('?');

		if (index >= 0 && (index + 1) < url.length()) {
			for (String nameValue : url.substring(index + 1).split("&")) {
				if (nameValue.length() > 0) {
					index = nameValue.indexOf('=');
					parameterName = null;
					parameterValue = null;

					if (index >= 0) {
						parameterName = nameValue.substring(0, index);
						// Same as index + 1, so any further '=' stays in the value.
						parameterValue = nameValue.substring(parameterName.length() + 1);

						if (decodeParameters)
							parameterValue = decodeQueryStringValue(parameterValue);
					} else {
						parameterName = nameValue;
						parameterValue = "";
					}

					queryStringParameters.put(parameterName, parameterValue);
				}
			}
		}

		return queryStringParameters;
	}

	/*
	 * URL 디코딩 METHOD
	 */
	public static String decodeQueryStringValue(String queryValue) throws SSOException {
		return Decode.url(queryValue, "UTF-8");
	}

	/*
	 * URL을 이동함 Redirect URL + Query String
	 */
	public static void redirect(HttpServletResponse httpResponse, String redirectURL, Map<String, String> queryString) {
		// A null request only means the warning line carries no hash prefix.
		redirect(null, httpResponse, redirectURL, queryString);
	}

	public static void redirect(HttpServletRequest request, HttpServletResponse httpResponse, String redirectURL, Map<String, String> queryString) {
		String url = createURL(redirectURL, queryString);

		// A committed response can no longer be redirected, since sendRedirect would throw
		// IllegalStateException; it logs and returns instead.
		if (httpResponse.isCommitted()) {
			SSOLogger.log(SSOLogger.LogLevel.WARNING, "Unable to move to page '" + url + "' because Response has been committed.", request);
			return;
		}

		try {
			httpResponse.sendRedirect(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * redirect URL
	 */
	public static String createURL(String baseURL, Map<String, String> queryString) {
		// The separator depends on whether the decoded base already has a '?'. createQueryString
		// changes the caller's map.
		baseURL = decodeURL(baseURL);

		if (queryString == null || queryString.size() == 0)
			return baseURL;

		String separator = null;

		if (baseURL.contains("?"))
			separator = "&";
		else
			separator = "?";

		return String.format("%s%s%s", baseURL, separator, createQueryString(queryString));
	}

	/*
	 * URL 디코딩 METHOD
	 */
	public static String decodeURL(String url) {
		if (StrUtil.isNullOrEmpty(url))
			return url;
		
		while (!url.startsWith("http://") && !url.startsWith("https://") && !url.equals(Decode.url(url)))
			url = Decode.url(url);
		
		return url;
	}

	/*
	 * QueryString 생성
	 */
	public static String createQueryString(Map<String, String> queryString) {
		// Changes the passed map in place, so the caller's map afterwards holds nrkey and nrval.
		addNonRepudiation(queryString);

		return createQueryString(queryString, true);
	}

	/*
	 * QueryString 
	 */
	public static String createQueryString(Map<String, String> queryString, boolean encodeParameters) {
		StringBuilder stringBuilder = new StringBuilder();

		String separator = null;
		// Only values are URL-encoded; keys are written as they are. The separator stays null
		// until after the first entry, so there is no leading '&'.
		for (Map.Entry<String, String> ent : queryString.entrySet()) {
			if (separator != null && separator.length() > 0)
				stringBuilder.append(separator);

			String parameterValue = ent.getValue();
			if (encodeParameters)
				parameterValue = Encode.url(parameterValue, "UTF-8");

			stringBuilder.append(String.format("%s=%s", ent.getKey(), parameterValue));
			separator = "&";
		}

		return stringBuilder.toString();
	}
	
	public static void addNonRepudiation(Map<String, String> map) {
		try {
			// The plain text is returnURL followed by ssosite; when both are missing or empty, the
			// map is left as it is.
			String nr_plain = map.containsKey("returnURL") ? map.get("returnURL") : "";
			nr_plain += map.containsKey("ssosite") ? map.get("ssosite") : "";
			
			if (StrUtil.isNullOrEmpty(nr_plain)) return;
			
			String nr_key = UUID.randomUUID().toString();
			String nr_value = SSOCrypto.getInstance().encrypt(CryptoType.SHA256, nr_key, nr_plain);
			
			// Building a LinkedHashMap puts nrkey and nrval first. putAll would bring back any old
			// values for those keys, so the two puts restore the fresh pair. The order holds only
			// if the caller's map keeps insertion order.
			Map<String, String> newMap = new LinkedHashMap<String, String>();
			newMap.put("nrkey", nr_key);
			newMap.put("nrval", nr_value);
			newMap.putAll(map);
			if (map.containsKey("nrkey")) newMap.put("nrkey", nr_key);
			if (map.containsKey("nrval")) newMap.put("nrval", nr_value);
			map.clear();
			map.putAll(newMap);
		} catch (Exception e) {
		}
	}
	
	public static void checkNonRepudiation(AuthnService authnService) throws SSOException {
		authnService.checkNr();
	}
}
