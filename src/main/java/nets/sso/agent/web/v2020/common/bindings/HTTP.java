/*
 * Static helpers that build, parse and send the SSO agent's HTTP redirects and query strings.
 * redirect gets its target from createURL, which appends a query string from createQueryString.
 * That overload first calls addNonRepudiation, which changes the caller's map in place by adding
 * an nrkey/nrval pair derived from returnURL and ssosite. The request-taking createURL also stores
 * the final URL in the request attribute NSSO-MOVE-URL. Depending on AgentConf, the redirect goes
 * out either as a sendRedirect or as a small script page that sets the document location.
 */
package nets.sso.agent.web.v2020.common.bindings;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.UUID;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v2020.conf.AgentConf;

public class HTTP {

	/**
	 * Script page prefix that navigates the top-level window, chosen when getFrameTopYn is true;
	 * htmlRedirectHeaderSelf navigates only the current document.
	 */
	private static String htmlRedirectHeaderTop = "<html><head><script language='javascript' type='text/javascript'>"
			+ "function OnSubmit(){top.document.location='";
	private static String htmlRedirectHeaderSelf = "<html><head><script language='javascript' type='text/javascript'>"
			+ "function OnSubmit(){document.location='";

	private static String htmlRedirectBody = "';}</script></script></head>" + "<body onload='OnSubmit();'></body></html>";

	/**
	 * Escapes &, ", < and > for use inside attribute values, so a<"b" becomes a&lt;&quot;b&quot;.
	 * decodeFormVariable maps the same four entities back.
	 */
	public static String encodeFormVariable(String formVariable) {
		return StrUtil.replaceEach(formVariable, new String[] { "&", "\"", "<", ">" },
				new String[] { "&amp;", "&quot;", "&lt;", "&gt;" });
	}

	public static String decodeFormVariable(String formVariable) {
		return StrUtil.replaceEach(formVariable, new String[] { "&amp;", "&quot;", "&lt;", "&gt;" },
				new String[] { "&", "\"", "<", ">" });
	}

	/**
	 * No decoding is done here. The value comes from the request parameter, or from a session
	 * attribute of the same name when that parameter is missing or empty. getSession(true) creates
	 * a session if none exists, and an empty result is returned as null.
	 */
	public static String getDecodedFormVariableValue(HttpServletRequest httpRequest, String variableName) {
		String variableValue = httpRequest.getParameter(variableName);

		if (variableValue == null || variableValue.length() == 0) {
			variableValue = (String) httpRequest.getSession(true).getAttribute(variableName);
		}

		if (variableValue == null || variableValue.length() == 0) {
			return null;
		}

		return variableValue;
	}

	/**
	 * Same lookup as getDecodedFormVariableValue: request parameter first, then the session
	 * attribute, with empty treated as null.
	 */
	public static String getDecodedQueryStringValue(HttpServletRequest request, String queryName) {
		String queryValue = request.getParameter(queryName);

		if (queryValue == null || queryValue.length() == 0) {
			queryValue = (String) request.getSession(true).getAttribute((queryName));
		}

		if (queryValue == null || queryValue.length() == 0) {
			return null;
		}

		return queryValue;
	}

	public static Map<String, String> parseQueryString(String url) throws AgentException {
		return parseQueryString(url, true);
	}

	/**
	 * Splits the text after the first '?' on '&', and splits each pair at its first '=', so k=a=b
	 * yields the value a=b. For example, x?a=1&b&&a=2 gives a→2, because a later duplicate wins,
	 * and b→"", while the empty pair is skipped. A URL with no '?', or one ending in '?', yields
	 * an empty map, and the Hashtable keeps no order.
	 */
	public static Map<String, String> parseQueryString(String url, boolean decodeParameters) throws AgentException {
		Map<String, String> queryStringParameters = new Hashtable<String, String>();

		int index = url.indexOf('?');

		if ((index >= 0) && (index + 1 < url.length())) {
			String[] nameValues = url.substring(index + 1).split("\\&");
			for (String nameValue : nameValues) {
				if (nameValue.length() > 0) {
					index = nameValue.indexOf('=');

					String parameterName = null;
					String parameterValue = null;
					if (index >= 0) {
						parameterName = nameValue.substring(0, index);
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

	public static String decodeQueryStringValue(String queryValue) throws AgentException {
		return Decode.url(queryValue, "UTF-8");
	}

	/**
	 * IOException is printed and rethrown as FailedBindingHttp.
	 */
	public static void redirect(HttpServletRequest request, HttpServletResponse httpResponse, String redirectURL,
			Map<String, String> queryString) throws AgentException {

		String url = createURL(request, redirectURL, queryString);
		try {
			httpResponse.sendRedirect(url);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AgentException(AgentExceptionCode.FailedBindingHttp, e);
		}
	}

	public static void redirect(HttpServletRequest request, HttpServletResponse httpResponse, String redirectURL,
			Map<String, String> queryString, AgentConf agentConf) throws AgentException {

		String url = createURL(request, redirectURL, queryString);

		// navRedirect selects a server-side sendRedirect; otherwise the URL is embedded in a
		// script page, so the browser navigates on its own.
		if (agentConf.getNavRedirectYn()) {
			try {

				if (request != null) {
					Object responded = request.getAttribute("NSSO-RESPONDED");

					// a response was already sent for this request
					if (responded != null) {
						return;
					}

					// Marks the request so that a second call for the same request returns without
					// touching the response; this guard applies only to this branch.
					request.setAttribute("NSSO-RESPONDED", true);
				}

				httpResponse.sendRedirect(url);
			} catch (IOException e) {
				e.printStackTrace();
				throw new AgentException(AgentExceptionCode.FailedBindingHttp, e);
			}
		} else {

			String html = null;
			// The URL is escaped as a JavaScript string literal before it is placed between the
			// quotes of the location assignment.
			String scriptUrl = Encode.escapeScriptString(url);
			html = agentConf.getFrameTopYn() ? htmlRedirectHeaderTop + scriptUrl + htmlRedirectBody
					: htmlRedirectHeaderSelf + scriptUrl + htmlRedirectBody;

			WebUtil.write(request, httpResponse, html);
		}
	}

	public static String createURL(String baseURL, Map<String, String> queryString) throws AgentException {
		if (queryString == null || queryString.size() == 0)
			return baseURL;

		String separator = null;

		if (baseURL.contains("?"))
			separator = "&";
		else
			separator = "?";

		return String.format("%s%s%s", baseURL, separator, createQueryString(queryString));
	}

	/**
	 * Works like the two-argument form, but the finally block stores the result in NSSO-MOVE-URL
	 * even when building the query string throws, and then the stored value is the empty string.
	 */
	public static String createURL(HttpServletRequest request, String baseURL, Map<String, String> queryString) throws AgentException{

		String url = "";
		try{
			if (queryString == null || queryString.size() == 0){
				url = baseURL;
				return url;
			}

			String separator = null;

			if (baseURL.contains("?"))
				separator = "&";
			else
				separator = "?";

			url = String.format("%s%s%s", baseURL, separator, createQueryString(queryString));
			return url;
		}finally{
			request.setAttribute("NSSO-MOVE-URL", url);
		}
	}

	/**
	 * Adds the nrkey/nrval pair to the caller's map before encoding, so the map passed to
	 * createURL or redirect comes back changed.
	 */
	public static String createQueryString(Map<String, String> queryString) throws AgentException {
		addNonRepudiation(queryString);
		return createQueryString(queryString, true);
	}

	/**
	 * Only values are percent-encoded; keys are written as given. Entries are joined with '&' in
	 * the map's iteration order, so {a=1, b=2} gives a=1&b=2.
	 */
	public static String createQueryString(Map<String, String> queryString, boolean encodeParameters)
			throws AgentException {

		StringBuilder stringBuilder = new StringBuilder();

		String separator = null;

		for (Map.Entry<String, String> ent : queryString.entrySet()) {

			if (separator != null && separator.length() > 0) {
				stringBuilder.append(separator);
			}

			String parameterValue = ent.getValue();
			if (encodeParameters) {
				parameterValue = encodeQueryStringValue(parameterValue);
			}

			stringBuilder.append(String.format("%s=%s", ent.getKey(), parameterValue));

			separator = "&";
		}

		return stringBuilder.toString();
	}

	public static String encodeQueryStringValue(String queryValue) throws AgentException {

		// After encoding, each '%' and the two characters after it are uppercased, so %2f becomes
		// %2F while all other characters keep their case.
		String encodedQueryValue = Encode.url(queryValue, "UTF-8");
		Pattern p = Pattern.compile("%.{2}");
		Matcher m = p.matcher(encodedQueryValue);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, m.group().toUpperCase());
		}
		m.appendTail(sb);
		return sb.toString();

	}

	/**
	 * Builds a pair from returnURL followed by ssosite: nrkey is a random UUID, and nrval is
	 * SSOCrypt's SHA256-type result for that key and text. Nothing is added when both entries are
	 * absent or empty.
	 */
	public static void addNonRepudiation(Map<String, String> map) {
		try {
			String nr_plain = map.containsKey("returnURL") ? map.get("returnURL") : "";
			nr_plain += map.containsKey("ssosite") ? map.get("ssosite") : "";
			if (StrUtil.isNullOrEmpty(nr_plain)) {
				return;
			}
			String nr_key = UUID.randomUUID().toString();
			String nr_value = SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, nr_key, nr_plain);

			// The pair goes in first, so in an order-keeping map such as LinkedHashMap it leads
			// the other entries. putAll then overwrites it with any old nrkey/nrval the map
			// already held, so the fresh values are put back; re-putting a key keeps its first
			// position.
			Map<String, String> newMap = new LinkedHashMap<String, String>();

			newMap.put("nrkey", nr_key);
			newMap.put("nrval", nr_value);
			newMap.putAll(map);

			if (map.containsKey("nrkey"))
				newMap.put("nrkey", nr_key);
			if (map.containsKey("nrval"))
				newMap.put("nrval", nr_value);

			// Rewriting the caller's map in place is how the pair reaches the caller, since
			// nothing is returned.
			map.clear();
			map.putAll(newMap);

		} catch (Exception ignore) {

		}
	}

}
