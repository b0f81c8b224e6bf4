/*
 * Holds one app's settings read from a Property tree and decides whether a request bypasses the
 * filter. The constructor reads the authentication level, reads the URL-change values only when
 * changeUrlYn is set and the login URL only when loginUrlYn is set, then reads an optional exclude
 * child. Its six comma-separated lists become index-keyed maps, which isExcludedFilter checks in a
 * fixed order, returning true at the first hit. toXML echoes the settings and any non-empty lists.
 */
package nets.sso.agent.web.v2020.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.v2020.common.enums.PortType;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.common.util.Xml;
import nets.sso.agent.web.common.xml.Property;

/**
 * <pre>
 * 개별 App 환경 설정 값 관리
 * </pre>
 */
public class AppConf {

    /**
     * Null if the configured level matches no code or name; the default "1" gives MEDIUM.
     */
    private AuthnLevel authnLevel;

    private boolean changeUrlYn;

    /**
     * Null unless changeUrlYn is set, in which case it falls back to BOTH.
     */
    private PortType changeScheme;

    private String changePort;

    private String changeSource;

    private String changeTarget;

    private boolean errorLogoutYn;

    private boolean naAccessYn;

    private boolean loginUrlYn;

    private String loginUrl;

    private String logoutUrl;

    private String aclDeniedUrl;

    /**
     * Each exclude map is keyed by position in its comma list; all six are null when there is no
     * exclude child and empty when a list is blank.
     */
    private Map<Integer, String> exPathMap;

    private Map<Integer, String> exExtentionMap;

    private Map<Integer, String> exFileNameMap;

    private Map<Integer, String> exIpMap;

    private Map<Integer, String> exUserAentMap;

    private Map<Integer, String> exMethodMap;

    private SSOSite ssoSite;

    public AppConf(SSOSite ssoSite, Property property) {

        this.ssoSite = ssoSite;
        setAuthnLevel(property.getString("authnLevel", "1"));
        changeUrlYn = property.getBoolean("changeUrlYn", false);
        // When disabled, the change fields stay null; toXML prints an empty changeScheme in that
        // case.
        if (changeUrlYn) {
            setChangeScheme(property.getString("changeScheme"));
            changePort = property.getString("changePort");
            changeSource = property.getString("changeSource");
            changeTarget = property.getString("changeTarget");
        }

        errorLogoutYn = property.getBoolean("errorLogoutYn");
        naAccessYn = property.getBoolean("naAccessYn");
        loginUrlYn = property.getBoolean("loginUrlYn");
        if (loginUrlYn) {
            loginUrl = property.getString("loginUrl");
        }
        logoutUrl = property.getString("logoutUrl");
        aclDeniedUrl = property.getString("aclDeniedUrl");

        // Without an exclude child all six maps stay null and isExcludedFilter skips every check.
        Property prop = property.childProperty("exclude");
        if (prop == null) {
            return;
        }

        exPathMap = splitAndPut(prop.getString("path", ""));
        exExtentionMap = splitAndPut(prop.getString("extention", ""));
        exFileNameMap = splitAndPut(prop.getString("filename", ""));
        exIpMap = splitAndPut(prop.getString("ip", ""));
        exUserAentMap = splitAndPut(prop.getString("userAgent", ""));
        exMethodMap = splitAndPut(prop.getString("method", ""));
    }

    /**
     * Keys are indexes from the original split, so "a,,b" gives {0:"a", 2:"b"}; entries are not
     * trimmed, so " b" keeps its space, and "" yields an empty map.
     */
    private static ConcurrentHashMap<Integer, String> splitAndPut(String input) {

        ConcurrentHashMap<Integer, String> resultMap = new ConcurrentHashMap<>();

        String[] values = input.split(","); // split 함수를 이용하여 ',' 를 기준으로 문자열을 쪼개줌

        for (int i = 0; i < values.length; i++) {
            // 빈 조건은 모든 요청과 일치하므로 제외
            if (values[i].isEmpty()) {
                continue;
            }
            resultMap.put(i, values[i]); // ConcurrentHashMap에 값을 넣어줌
        }

        return resultMap;
    }

    public AuthnLevel getAuthnLevel() {
        return authnLevel;
    }

    /**
     * "0" or "basic" in any case gives BASIC; an unmatched value leaves the field unchanged.
     */
    private void setAuthnLevel(String authnLevel) {
        for (AuthnLevel type : AuthnLevel.values()) {
            if (type.getValue().equals(authnLevel) || type.name().equalsIgnoreCase(authnLevel)) {
                this.authnLevel = type;
                break;
            }
        }
    }

    public boolean getChangeUrlYn() {
        return changeUrlYn;
    }

    public PortType getChangeScheme() {
        return changeScheme;
    }

    /**
     * Starts from BOTH so that a missing or unknown value still selects a PortType; otherwise
     * matches toString() or the name in any case.
     */
    private void setChangeScheme(String portType) {

        changeScheme = PortType.BOTH;

        for (PortType type : PortType.values()) {
            if (type.toString().equals(portType) || type.name().equalsIgnoreCase(portType)) {
                changeScheme = type;
                break;
            }
        }
    }

    public String getChangePort() {
        return changePort;
    }

    public String getChangeSource() {
        return changeSource;
    }

    public String getChangeTarget() {
        return changeTarget;
    }

    public boolean getErrorLogoutYn() {
        return errorLogoutYn;
    }

    public boolean getNaAccessYn() {
        return naAccessYn;
    }

    public boolean getLoginUrlYn() {
        return loginUrlYn;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public String getAclDeniedUrl() {
        return aclDeniedUrl;
    }

    public Map<Integer, String> getExPathMap() {
        return exPathMap;
    }

    public Map<Integer, String> getExExtentionMap() {
        return exExtentionMap;
    }

    public Map<Integer, String> getExFileNameMap() {
        return exFileNameMap;
    }

    public Map<Integer, String> getExIpMap() {
        return exIpMap;
    }

    public Map<Integer, String> getExUserAentMap() {
        return exUserAentMap;
    }

    public Map<Integer, String> getExMethodMap() {
        return exMethodMap;
    }

    public SSOSite getSsoSite() {
        return ssoSite;
    }

    /**
     * Checks extension, path, IP, file name, User-Agent and method in that order and stops at the
     * first match.
     */
    public boolean isExcludedFilter(HttpServletRequest request) {

        int pos;
        // The request URI carries no query string, so the conditions below never see query
        // parameters.
        String url = request.getRequestURI().toString().trim();

        // 1. 제외대상 Extention 체크
        if (exExtentionMap != null) {

            for (Integer key : exExtentionMap.keySet()) {

                String condition = exExtentionMap.get(key);
                // Case-insensitive suffix match: ".css" excludes "/a/b.CSS".
                if (url.toUpperCase().endsWith(condition.toUpperCase())) {
                    return true;
                }
            }
        }

        // 2. 제외대상 경로 체크
        if (exPathMap != null) {

            // Uses the URI up to its last slash, e.g. "/app/img/x.png" gives "/app/img"; a file
            // directly under the root has its slash at 0 and is skipped.
            pos = url.lastIndexOf("/");
            if (url.lastIndexOf("/") > 0) {

                String path = url.substring(0, pos);
                for (Integer key : exPathMap.keySet()) {

                    String condition = exPathMap.get(key);
                    // A condition "app" becomes "/app" and is a plain prefix, so it matches
                    // "/app/img" and also "/application/x".
                    if (!condition.startsWith("/")) {
                        condition = "/" + condition;
                    }

                    if (path.startsWith(condition)) {
                        return true;
                    }
                }
            }
        }

        // 3. 제외대상 IP 체크
        if (exIpMap != null) {

            String clientIp = WebUtil.getClientIP(request);

            for (Integer key : exIpMap.keySet()) {

                String condition = exIpMap.get(key);
                // Exact string equality with the client IP from WebUtil, so no ranges or wildcards
                // apply.
                if (clientIp.equals(condition)) {
                    return true;
                }
            }
        }

        // 4. 제외대상 File이름 체크
        if (exFileNameMap != null) {

            for (Integer key : exFileNameMap.keySet()) {

                String condition = exFileNameMap.get(key);
                // Case-sensitive substring anywhere in the URI: "login" matches "/app/login.jsp"
                // and "/loginHelp/a".
                if (url.indexOf(condition) > -1) {
                    return true;
                }
            }
        }

        // 5. 제외대상 User-Agent 체크
        if (exUserAentMap != null) {

            // Header lookup is case-insensitive under the servlet API; a request without a
            // User-Agent skips this check.
            String userAgent = request.getHeader("USER-AGENT");
            if (userAgent != null) {
                userAgent = userAgent.toLowerCase();
                for (Integer key : exUserAentMap.keySet()) {

                    String condition = exUserAentMap.get(key);
                    if (userAgent.indexOf(condition.toLowerCase()) >= 0) {
                        return true;
                    }

                }
            }
        }

        // 6. 제외대상 Method 체크
        if (exMethodMap != null) {

            String method = request.getMethod();
            for (Integer key : exMethodMap.keySet()) {

                String condition = exMethodMap.get(key);
                // Method names compare case-insensitively, so "post" matches POST.
                if (method.equalsIgnoreCase(condition)) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * 설정 값을 xml 형태의 문자열로 반환
     *
     * @return String
     */
    public String toXML() {
        // URL and change values go through Xml.toAttrValue; each non-empty list is rejoined with
        // commas in the map's iteration order.
        StringBuilder sb = new StringBuilder();
        sb.append("<app_conf").append(" authnLevel=\"").append(authnLevel.name()).append("\"").append(" changeUrlYn=\"")
                .append(changeUrlYn).append("\"").append(" changeScheme=\"")
                .append(changeScheme == null ? "" : changeScheme.name()).append("\"").append(" changePort=\"")
                .append(Xml.toAttrValue(changePort)).append("\"").append(" changeSource=\"")
                .append(Xml.toAttrValue(changeSource)).append("\"").append(" changeTarget=\"")
                .append(Xml.toAttrValue(changeTarget)).append("\"").append(" errorLogoutYn=\"").append(errorLogoutYn)
                .append("\"").append(" naAccessYn=\"").append(naAccessYn).append("\"").append(" loginUrlYn=\"")
                .append(loginUrlYn).append("\"").append(" loginUrl=\"").append(Xml.toAttrValue(loginUrl)).append("\"")
                .append(" logoutUrl=\"").append(Xml.toAttrValue(logoutUrl)).append("\"").append(" aclDeniedUrl=\"")
                .append(Xml.toAttrValue(aclDeniedUrl)).append("\"");

        if (exPathMap != null && exPathMap.size() > 0) {
            sb.append(" exPathList=\"").append(Xml.toAttrValue(StrUtil.join(exPathMap.values(), ","))).append("\"");
        }

        if (exExtentionMap != null && exExtentionMap.size() > 0) {
            sb.append(" exExtentionList=\"").append(Xml.toAttrValue(StrUtil.join(exExtentionMap.values(), ","))).append("\"");
        }

        if (exFileNameMap != null && exFileNameMap.size() > 0) {
            sb.append(" exFileNameList=\"").append(Xml.toAttrValue(StrUtil.join(exFileNameMap.values(), ","))).append("\"");
        }

        if (exIpMap != null && exIpMap.size() > 0) {
            sb.append(" exIpList=\"").append(Xml.toAttrValue(StrUtil.join(exIpMap.values(), ","))).append("\"");
        }

        if (exUserAentMap != null && exUserAentMap.size() > 0) {
            sb.append(" exUserAentList=\"").append(Xml.toAttrValue(StrUtil.join(exUserAentMap.values(), ","))).append("\"");
        }

        if (exMethodMap != null && exMethodMap.size() > 0) {
            sb.append(" exMethodList=\"").append(Xml.toAttrValue(StrUtil.join(exMethodMap.values(), ","))).append("\"");
        }

        // Unlike AgentConf, this element is written self-closing.
        sb.append("/>");
        return sb.toString();
    }

    /**
     * 인증 수준
     */
    public enum AuthnLevel {
        /**
         * Codes matched by setAuthnLevel alongside the constant names.
         */
        BASIC("0"), MEDIUM("1");

        private final String value;

        AuthnLevel(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

}
