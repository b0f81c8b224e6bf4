package nets.sso.agent.v2020.common.util;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.SysUtil;
import nets.sso.agent.web.common.util.WebUtil;

/**
 * Agent 공통 Utility 클래스.
 * 문자열, 날짜, URL 인코딩, 쿠키, 요청/응답 처리를 web.common 의 Utility 에 맡기고 이 패키지의 예외로 알린다.
 */
public class Utility {

    public static final String EMPTY_STRING = StrUtil.EMPTY_STRING;

    /*
    ####################################################################
        문자열
    ####################################################################
    */

    public static boolean isNullOrEmpty(String str) {
        return StrUtil.isNullOrEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return StrUtil.isNotEmpty(str);
    }

    /**
     * 정수로 변환할 수 있는지 확인.
     *
     * @param str 문자열
     * @return Integer.parseInt 가 성공하면 true
     */
    public static boolean isIntegerParseInt(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 구분자(정규식 아님)로 나눈다. 각 값은 trim 되고 빈 값은 버린다.
     */
    public static String[] split(String str, String delim) {
        return StrUtil.split(str, delim);
    }

    /**
     * "k1=v1,k2=v2" 형식의 문자열을 Map 으로 만든다.
     */
    public static Map<String, String> toMap(String keyValues, String delim1, String delim2) {
        return StrUtil.toMap(keyValues, delim1, delim2);
    }

    /**
     * "k1=v1,k2=v2" 형식의 문자열을 Dictionary 로 만든다.
     *
     * @param splitFirst true 이면 값은 첫 delim2 뒤의 나머지 전부
     */
    public static Dictionary<String, String> toDictionary(String keyValues, String delim1, String delim2, boolean splitFirst) {
        return new Hashtable<String, String>(StrUtil.toMap(keyValues, delim1, delim2, splitFirst));
    }

    public static String join(Map<String, String> map, String delim1, String delim2) {
        return StrUtil.join(map, delim1, delim2);
    }

    /**
     * pos 위치부터 끝까지 잘라낸다.
     *
     * @param s   문자열
     * @param pos 잘라낼 위치
     * @return s 의 앞 pos 문자
     */
    public static String remove(String s, int pos) {
        return StrUtil.remove(s, pos);
    }

    /**
     * 정규식을 쓰지 않는 문자열 치환.
     */
    public static String replaceAll(String source, String toReplace, String replacement) {
        return StrUtil.replaceAll(source, toReplace, replacement);
    }

    /*
    ####################################################################
        날짜
    ####################################################################
    */

    /** 현재 UTC 시간 (UTC 시각을 로컬 Date 로 나타낸 값). */
    public static Date getUTCNow() {
        return DateUtil.getUtcNow();
    }

    public static Date convertLocalDateFromUtcDate(Date utcDate) {
        return DateUtil.getLocalDateFromUtcDate(utcDate);
    }

    /** yyyyMMddHHmmss 또는 yyyyMMdd 형식의 UTC 시간을 로컬 시간으로. */
    public static Date convertLocalDateFromUtcString(String utcString) {
        return DateUtil.getLocalDateFromUtcString(utcString);
    }

    public static String dateFormat(String format, Date date) {
        return DateUtil.format(format, date);
    }

    /** 빈 문자열이면 null. */
    public static Date dateParse(String format, String dateString) throws ParseException {
        return DateUtil.parse(format, dateString);
    }

    public static Date dateAdd(Date date, int field, int amount) {
        return DateUtil.dateAdd(date, field, amount);
    }

    /*
    ####################################################################
        URL 인코딩
    ####################################################################
    */

    /** URL 인코딩, null 이면 "". */
    public static String encodeUrl(String value, String charset) throws AgentException {
        try {
            return Encode.url(value, charset);
        } catch (IllegalArgumentException e) {
            throw new AgentException(AgentExceptionCode.InvalidParam, e);
        }
    }

    /** URL 디코딩, null 이면 null, 디코딩할 수 없으면 그대로. */
    public static String decodeUrl(String value, String charset) {
        return Decode.url(value, charset);
    }

    /*
    ####################################################################
        요청, 응답, 쿠키
    ####################################################################
    */

    /** 쿠키 값, 없으면 기본값. */
    public static String getCookieValue(Cookie[] cookies, String name, String defaultValue) throws AgentException {
        return WebUtil.getCookieValue(cookies, name, defaultValue);
    }

    /**
     * 쿠키를 설정한다.
     *
     * @param scheme   브라우저가 사용하는 scheme, https 가 아니면 secure 를 붙이지 않는다
     * @param secure   secure 속성
     * @param httpOnly httpOnly 속성
     */
    public static void setCookie(String scheme, HttpServletResponse response, String name, String value, String path,
            String domain, boolean secure, boolean httpOnly) {
        WebUtil.setCookie(scheme, response, name, value, path, domain, secure, httpOnly);
    }

    /** 쿠키를 지운다 (Max-Age 0). */
    public static void delCookie(HttpServletRequest request, HttpServletResponse response, String name, String path,
            String domain) {
        WebUtil.deleteCookie(response, name, path, domain);
    }

    public static String getClientIP(HttpServletRequest request) {
        return WebUtil.getClientIP(request);
    }

    public static String getQueryString(HttpServletRequest request) {
        return WebUtil.getQueryString(request);
    }

    /**
     * 다음 URL 로 이동한다. 같은 요청에서 한 번만 응답한다.
     *
     * @param navRedirectYn true 이면 302 redirect, false 이면 스크립트로 이동하는 페이지
     * @param frameTopYn    스크립트로 이동할 때 최상위 프레임(top)을 이동
     */
    public static void submitNextUrl(HttpServletRequest request, HttpServletResponse response, String url,
            boolean navRedirectYn, boolean frameTopYn) throws AgentException {
        if (request.getAttribute("NSSO-RESPONDED") != null) {
            return;
        }
        request.setAttribute("NSSO-RESPONDED", true);

        if (navRedirectYn) {
            try {
                response.sendRedirect(url);
            } catch (IOException e) {
                throw new AgentException(AgentExceptionCode.FailedBindingHttp, e);
            }
            return;
        }

        StringBuilder script = new StringBuilder();
        for (char c : url.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20
                    || c == '\u2028' || c == '\u2029') {
                script.append(String.format("\\u%04X", (int) c));
            } else {
                script.append(c);
            }
        }
        write(request, response, "<html><head><script language='javascript' type='text/javascript'>"
                + "function OnSubmit(){" + (frameTopYn ? "top." : "") + "document.location='" + script + "';}"
                + "</script></head><body onload='OnSubmit();'></body></html>");
    }

    /** HTML 응답을 쓴다 (text/html; charset=UTF-8). */
    public static void write(HttpServletRequest request, HttpServletResponse response, String html) {
        WebUtil.write(request, response, html);
    }

    /*
    ####################################################################
        시스템
    ####################################################################
    */

    /** Java 버전 (8, 11, 17, ...). */
    public static int getJavaVersion() {
        return SysUtil.getJavaVersion();
    }

    public static String getJavaFullVersion() {
        return SysUtil.getJavaFullVersion();
    }
}
