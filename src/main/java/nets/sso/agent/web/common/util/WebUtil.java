/*
 * Static helpers for the servlet request and response: reading parameters and cookies with a
 * fallback, adding and deleting cookies, writing an HTML page, logging a request, and checking or
 * joining URLs. Every cookie goes out through newCookie, so all setCookie and deleteCookie
 * overloads apply path, domain, HttpOnly and Secure the same way. The request log is built from
 * getCurrentUrl, getHeaders and getParameters.
 */
package nets.sso.agent.web.common.util;

import java.io.IOException;
import java.net.URI;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.binding.HTTP;
import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;

/** Servlet(요청, 응답, 쿠키) Utility */
public class WebUtil {
	/** 정책(ssoProvider@cookiePrefix)에서 설정. */
	public static String cookiePrefix = "";
	/** 정책(ssoProvider@cookieSuffix)에서 설정. */
	public static String cookieSuffix = "";

	/** 요청 파라미터 값, 없으면 기본값. */
	public static String getRequestValue(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		// Whatever StrUtil.isNullOrEmpty accepts, a missing parameter included, gives the default,
		// so a caller cannot tell an absent parameter from an empty one.
		return StrUtil.isNullOrEmpty(value) ? defaultValue : value;
	}

	/** 쿠키 값, 없으면 기본값. */
	public static String getCookie(Cookie[] cookies, String name, String defaultValue) {
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// Names compare case-sensitively and the first match wins; a same-named cookie
				// whose value is null is passed over, so a later one can still be returned.
				if (cookie.getName().equals(name) && cookie.getValue() != null)
					return cookie.getValue();
			}
		}
		return defaultValue;
	}

	/** 쿠키 값, 없으면 기본값 (getCookie). */
	public static String getCookieValue(Cookie[] cookies, String name, String defaultValue) {
		return getCookie(cookies, name, defaultValue);
	}

	public static void setCookie(HttpServletResponse response, String name, String value, String path, String domain,
			boolean httpOnly, boolean secure) {
		response.addCookie(newCookie(name, value, path, domain, httpOnly, secure));
	}

	public static void deleteCookie(HttpServletResponse response, String name, String path, String domain,
			boolean httpOnly, boolean secure) {
		// A cookie is matched by name, path and domain, so these must equal the ones it was set
		// with or the browser keeps the original; an empty value with max-age 0 makes it drop the
		// match at once.
		Cookie cookie = newCookie(name, "", path, domain, httpOnly, secure);
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}

	/** 쿠키 설정 (v2020): scheme 이 https 가 아니면 secure 를 붙이지 않는다. */
	public static void setCookie(String scheme, HttpServletResponse response, String name, String value, String path,
			String domain, boolean secure, boolean httpOnly) {
		// This overload takes secure before httpOnly and passes them on in the other order,
		// keeping Secure only over https: scheme "http" with secure true sends no Secure flag,
		// while "HTTPS" keeps it.
		setCookie(response, name, value, path, domain, httpOnly, secure && "https".equalsIgnoreCase(scheme));
	}

	/** 쿠키 삭제 (v2020). */
	public static void deleteCookie(HttpServletResponse response, String name, String path, String domain) {
		deleteCookie(response, name, path, domain, false, false);
	}

	private static Cookie newCookie(String name, String value, String path, String domain, boolean httpOnly, boolean secure) {
		Cookie cookie = new Cookie(name, value);
		// A null or empty path or domain leaves the attribute unset, so the browser scopes the
		// cookie to the request's own path and host.
		if (StrUtil.isNotEmpty(path))
			cookie.setPath(path);
		if (StrUtil.isNotEmpty(domain))
			cookie.setDomain(domain);
		cookie.setHttpOnly(httpOnly);
		cookie.setSecure(secure);
		return cookie;
	}

	public static String getClientIP(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	public static String getQueryString(HttpServletRequest request) {
		return request.getQueryString();
	}

	/** 요청 URL (+ query string). */
	public static String getCurrentUrl(HttpServletRequest request) {
		String queryString = request.getQueryString();
		return request.getRequestURL() + (StrUtil.isNotEmpty(queryString) ? "?" + queryString : "");
	}

	/** 로그용 헤더 목록 "[name=value],..." */
	public static String getHeaders(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		Enumeration<String> names = request.getHeaderNames();
		// getHeaderNames may return null when the container does not allow header access, which
		// yields an empty string.
		while (names != null && names.hasMoreElements()) {
			String name = names.nextElement();
			if (sb.length() > 0)
				sb.append(",");
			sb.append("[").append(name).append("=").append(request.getHeader(name)).append("]");
		}
		return sb.toString();
	}

	/** 로그용 파라미터 목록 "[name=value],..." */
	public static String getParameters(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			if (sb.length() > 0)
				sb.append(",");
			sb.append("[").append(name).append("=").append(request.getParameter(name)).append("]");
		}
		return sb.toString();
	}

	/** 요청 정보 로깅 (DEBUG). */
	public static void logHttpServletRequest(HttpServletRequest request) {
		// Returns before any header or parameter is read, so nothing is built when DEBUG is off.
		if (!SSOLogger.isLoggable(SSOLogger.LogLevel.DEBUG))
			return;

		SSOLogger.log(SSOLogger.LogLevel.DEBUG, request.getMethod() + " " + getCurrentUrl(request) + LiteralConst.NEW_LINE
				+ "headers:" + getHeaders(request) + LiteralConst.NEW_LINE + "params:" + getParameters(request), request);
	}

	/** HTML 응답 쓰기. */
	public static void write(HttpServletRequest request, HttpServletResponse response, String html) {
		// Once committed, the content type and body can no longer be set, so the page is dropped
		// with a warning instead of an exception.
		if (response.isCommitted()) {
			SSOLogger.log(SSOLogger.LogLevel.WARNING, "Unable to write the page because Response has been committed.", request);
			return;
		}

		try {
			response.setContentType("text/html; charset=UTF-8");
			response.getWriter().write(html);
			response.getWriter().flush();
		} catch (IOException e) {
			SSOLogger.log(SSOLogger.LogLevel.ERROR, e, request);
		}
	}

	/** 이동할 URL 검사 (http/https 또는 상대 경로, 줄바꿈 불가). */
	public static void checkUrl(String url) throws SSOException {
		try {
			// CR and LF are refused before parsing, so the URL cannot break into a new line of a
			// header such as Location.
			if (url.indexOf('\r') >= 0 || url.indexOf('\n') >= 0)
				throw new IllegalArgumentException("CR/LF");
			String scheme = new URI(url.trim()).getScheme();
			if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
				throw new IllegalArgumentException("scheme " + scheme);
		} catch (Exception e) {
			// Every failure maps to one InvalidParam error, a URISyntaxException included, as does
			// a null url, whose NullPointerException is caught here and shown as an empty URL in
			// the message.
			throw new SSOException(SSOExceptionCode.InvalidParam, "The URL ('" + Encode.url(url) + "') is not valid.");
		}
	}

	/** scheme, host, port 가 같은지 확인. */
	public static boolean isSameSystem(String url1, String url2) {
		try {
			URI u1 = new URI(url1);
			URI u2 = new URI(url2);
			return u1.getScheme().equalsIgnoreCase(u2.getScheme()) && u1.getHost().equalsIgnoreCase(u2.getHost())
					&& (u1.getPort() < 0 ? u1.toURL().getDefaultPort() : u1.getPort())
					== (u2.getPort() < 0 ? u2.toURL().getDefaultPort() : u2.getPort());
		} catch (Exception e) {
			return false;
		}
	}

	/** URL 에 파라미터 추가. */
	public static String addQueryParam(String url, String name, String value) {
		// Only the value is URL-encoded: addQueryParam("/a?x=1", "r", "b c") gives "/a?x=1&r=b+c",
		// and "/a" gives "/a?r=b+c".
		return url + (url.contains("?") ? "&" : "?") + name + "=" + Encode.url(value);
	}

	/** HTML 엔티티로 인코딩되어 있는지 확인. */
	public static boolean isHtmlEncoded(String value) {
		return value != null && value.contains("&amp;");
	}

	/** HTML 엔티티로 인코딩되어 있으면 디코딩. */
	public static String decodeIfHtmlEncoded(String value) {
		return isHtmlEncoded(value) ? HTTP.decodeFormVariable(value) : value;
	}
}
