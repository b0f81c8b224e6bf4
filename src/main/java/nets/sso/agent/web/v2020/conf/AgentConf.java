/*
 * Holds the agent-wide settings, read once from a Property tree in the constructor, and answers
 * per-request questions from them. It decides whether a request comes from a mobile web view,
 * whether the client IP matches the IP stored in a token, which scheme to report behind a proxy,
 * and whether an nr value matches its digest. The constructor calls SsoLogger.setConfig as soon as
 * the log settings are read, before the mobile and proxy settings. Header rules are parsed from
 * JSON, and the raw JSON is kept so that toXML can echo it.
 */
package nets.sso.agent.web.v2020.conf;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.util.json.JsonParser;
import nets.sso.agent.web.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.common.util.Xml;
import nets.sso.agent.web.common.xml.Property;

/**
 * <pre>
 * Agent 환경 설정 값 관리 클래스
 * </pre>
 */
public class AgentConf {

    private static String ipv4Pattern = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";

    private String agentCode;

    /**
     * Stays null when the configured agentType matches no enum code or name.
     */
    private AgentType agentType;

    private String agentVer;

    private int timeout;

    private boolean validateCertYn;

    private boolean deviceDnaYn;

    private boolean nrYn;

    /**
     * Number of leading IPv4 octets that isSameClientIp compares; 0 disables the check, and 2
     * compares only the first two octets.
     */
    private int ipCheck;

    /**
     * True only when navMethod is "1", which is also the default.
     */
    private boolean navRedirectYn;

    /**
     * True only when windowPos is "0", which is also the default.
     */
    private boolean frameTopYn;

    private int timeOffset;

    private boolean checkLiveYn;

    private LogLevel logLevel;

    private String logPath;

    /**
     * Raw JSON is kept only for toXML; the parsed form below is what requests are checked against.
     */
    private String mobileDeviceHeaderJson;

    private String mobileWebViewHeaderJson;

    /**
     * Header name mapped to the substrings that mark a mobile device; null when no JSON is
     * configured.
     */
    private Map<String, Set<String>> mobileDeviceHeader;

    private Map<String, Set<String>> mobileWebViewHeader;

    private boolean checkMobileWebViewYn;

    private boolean proxyHttpsYn;

    private String proxyProtoHeader;

    /**
     * TOKEN remains when there is no sapNetweaver child or when idType matches nothing.
     */
    private SapIdType sapIdType = SapIdType.TOKEN;

    private String sapIdAttr = "";

    private SSOProvider ssoProvider;

    public AgentConf(SSOProvider ssoProvider, Property property) {
        this.ssoProvider = ssoProvider;
        agentCode = property.getString("agentCode");
        setAgentType(property.getString("agentType"));
        agentVer = property.getString("agentVer");
        timeout = property.getInt("timeout", 5000);
        validateCertYn = property.getBoolean("validateCertYn", false);
        deviceDnaYn = property.getBoolean("deviceDnaYn", false);
        nrYn = property.getBoolean("nrYn", false);
        ipCheck = property.getInt("ipCheck", 0);
        navRedirectYn = property.getString("navMethod", "1").equals("1");
        frameTopYn = property.getString("windowPos", "0").equals("0");
        timeOffset = property.getInt("timeOffset", 0);
        checkLiveYn = property.getBoolean("checkLiveYn", true);
        logLevel = LogLevel.get(property.getString("logLevel", LogLevel.OFF.getValue()));
        logPath = property.getString("logPath", "");

        // log 설정
        SsoLogger.setConfig(logLevel, logPath, agentCode);

        // mobile device 설정
        checkMobileWebViewYn = property.getBoolean("checkMobileWebViewYn", true);
        // A parse IOException is rethrown as RuntimeException, so bad header JSON aborts
        // construction.
        mobileDeviceHeaderJson = property.getString("mobileHeader", "");
        mobileDeviceHeader = getStringSetMap(mobileDeviceHeaderJson);
        mobileWebViewHeaderJson = property.getString("mobileWebViewHeader", "");
        mobileWebViewHeader = getStringSetMap(mobileWebViewHeaderJson);

        // proxy 설정
        proxyHttpsYn = property.getBoolean("proxyHttpsYn", false);
        proxyProtoHeader = property.getString("proxyProtoHeader", "X-Forwarded-Proto");

        // sap
        Property sapProp = property.childProperty("sapNetweaver");
        // Without a sapNetweaver child the SAP fields keep their initial values, TOKEN and "".
        if (sapProp == null) {
            return;
        }

        setSapIdType(sapProp.getString("idType"));
        sapIdAttr = sapProp.getString("idAttr", "");
    }

    /**
     * Returns null for empty input, which containsHeader treats as having no rules.
     */
    protected Map<String, Set<String>> getStringSetMap(String json) {
        if (!StrUtil.isNotEmpty(json)) {
            return null;
        }

        try {

            // The parsed JSON object is turned into header-name to value-set entries.
            return new JsonParser(new StringReader(json)).parse(false).toStringSetMap();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getAgentCode() {
        return agentCode;
    }

    public AgentType getAgentType() {
        return agentType;
    }

    /**
     * Accepts either the numeric code, e.g. "1105", or the constant name in any case, e.g.
     * "servlet_filter"; the first match wins and no match leaves the field unchanged.
     */
    private void setAgentType(String agentType) {
        for (AgentType type : AgentType.values()) {
            if (type.getValue().equals(agentType) || type.name().equalsIgnoreCase(agentType)) {
                this.agentType = type;
                break;
            }
        }
    }

    public String getAgentVer() {
        return agentVer;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean getValidateCertYn() {
        return validateCertYn;
    }

    public boolean getDeviceDnaYn() {
        return deviceDnaYn;
    }

    public boolean getNrYn() {
        return nrYn;
    }

    public boolean getNavRedirectYn() {
        return navRedirectYn;
    }

    public boolean getFrameTopYn() {
        return frameTopYn;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public boolean getCheckLiveYn() {
        return checkLiveYn;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public String getLogPath() {
        return logPath;
    }

    public SapIdType getSapIdType() {
        return sapIdType;
    }

    /**
     * Same lookup as setAgentType: "1" or "attr" selects ATTR, anything else keeps the current
     * value.
     */
    private void setSapIdType(String sapIdType) {
        for (SapIdType type : SapIdType.values()) {
            if (type.getValue().equals(sapIdType) || type.name().equalsIgnoreCase(sapIdType)) {
                this.sapIdType = type;
                break;
            }
        }
    }

    public String getSapIdAttr() {
        return sapIdAttr;
    }

    public SSOProvider getSsoProvider() {
        return ssoProvider;
    }

    /**
     * Only mobileWebViewHeader is consulted here; with checkMobileWebViewYn off, every request is
     * reported as not a web view.
     */
    public boolean isMobileWebView(HttpServletRequest request) {

        if (!checkMobileWebViewYn) {
            return false;
        }

        if (containsHeader(request, mobileWebViewHeader)) {
            return true;
        }

        return false;
    }

    /**
     * 토큰에 포함되어 있는 접속 IP 정보와 현재 접속 IP를 비교하여 동일한지 여부 반환
     *
     * @param request
     * @param tokenIp
     * @return boolean
     */
    public boolean isSameClientIp(HttpServletRequest request, String tokenIp) {

        // A zero ipCheck treats every token IP as matching.
        if (ipCheck == 0) {
            return true;
        }

        // IPv4 형식이 아닌 경우 IP 비교까지 평가하지 않음
        if (!Pattern.matches(ipv4Pattern, tokenIp)) {
            return true;
        }

        String clientIp = WebUtil.getClientIP(request);
        // A client address that is not IPv4, e.g. IPv6, also skips the comparison.
        if (!Pattern.matches(ipv4Pattern, clientIp)) {
            return true;
        }

        // Requests carrying a configured mobile device header are exempt, as their IP may differ
        // from the one in the token.
        if (containsHeader(request, mobileDeviceHeader)) {
            return true;
        }

        String[] clientIps = StrUtil.split(clientIp, ".");
        String[] tokenIps = StrUtil.split(tokenIp, ".");
        int startIndex = 0;
        while (startIndex < ipCheck) {
            if (!clientIps[startIndex].equals(tokenIps[startIndex])) {
                return false;
            }

            ++startIndex;
        }

        return true;
    }

    /**
     * For each configured header that is present and non-empty on the request, returns true if its
     * value contains any configured substring (case-sensitive); a null map yields false.
     */
    protected boolean containsHeader(HttpServletRequest request, Map<String, Set<String>> map) {

        if (map == null) {
            return false;
        }

        for (Map.Entry<String, Set<String>> e : map.entrySet()) {

            String header = request.getHeader(e.getKey());
            if (!StrUtil.isNotEmpty(header)) {
                continue;
            }

            Iterator<String> keys = e.getValue().iterator();
            while (keys.hasNext()) {

                String key = keys.next();
                if (header.contains(key)) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * With proxyHttpsYn on, the raw value of proxyProtoHeader (default X-Forwarded-Proto), e.g.
     * "https", wins; an empty header name or a missing header falls back to the request's own
     * scheme.
     */
    public String getScheme(HttpServletRequest request) {

        if (!proxyHttpsYn) {
            return request.getScheme();
        }

        if (StrUtil.isNotEmpty(proxyProtoHeader)) {
            String protoHeader = request.getHeader(proxyProtoHeader);
            if (StrUtil.isNotEmpty(protoHeader)) {
                return protoHeader;
            }
        }

        return request.getScheme();
    }

    /**
     * 설정 값을 xml 형태의 문자열로 반환
     *
     * @return String
     */
    public String toXML() {
        // Only the two header JSON strings go through Xml.toAttrValue; agentType and logLevel
        // print their enum names.
        StringBuilder sb = new StringBuilder();
        sb.append("<agent_conf").append(" agentCode=\"").append(agentCode).append("\"").append(" agentType=\"")
                .append(agentType).append("\"").append(" agentVer=\"").append(agentVer).append("\"")
                .append(" timeout=\"").append(timeout).append("\"").append(" validateCertYn=\"").append(validateCertYn)
                .append("\"").append(" deviceDnaYn=\"").append(deviceDnaYn).append("\"").append(" nrYn=\"").append(nrYn)
                .append("\"").append(" ipCheck=\"").append(ipCheck).append("\"").append(" navRedirectYn=\"")
                .append(navRedirectYn).append("\"").append(" frameTopYn=\"").append(frameTopYn).append("\"")
                .append(" timeOffset=\"").append(timeOffset).append("\"").append(" checkLiveYn=\"").append(checkLiveYn)
                .append("\"").append(" logLevel=\"").append(logLevel).append("\"").append(" logPath=\"").append(logPath)
                .append("\"").append(" mobileDeviceHeader=\"").append(Xml.toAttrValue(mobileDeviceHeaderJson))
                .append("\"").append(" mobileWebViewHeader=\"").append(Xml.toAttrValue(mobileWebViewHeaderJson))
                .append("\"").append(" checkMobileWebViewYn=\"").append(checkMobileWebViewYn).append("\"")
                .append(" proxyHttpsYn=\"").append(proxyHttpsYn).append("\"").append(" proxyProtoHeader=\"")
                .append(proxyProtoHeader).append("\"");

        // SAP attributes are written only when an idAttr was configured.
        if (StrUtil.isNotEmpty(sapIdAttr)) {
            sb.append(" sapIdType=\"").append(sapIdType.name()).append("\"").append(" sapIdAttr=\"").append(sapIdAttr)
                    .append("\"");
        }

        // Written as an open and close tag pair with no content between them.
        sb.append(">");

        sb.append("</agent_conf>");
        return sb.toString();
    }

    /**
     * Agent Type
     */
    public enum AgentType {
        /**
         * Codes matched by setAgentType alongside the constant names.
         */
        JAVA("1104"), SERVLET_FILTER("1105"), IP_JAVA("1112"), SAP("1202");

        private final String value;

        AgentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * SAP ID Type
     */
    public enum SapIdType {
        TOKEN("0"), ATTR("1");

        private final String value;

        SapIdType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * LOG Level
     */
    public enum LogLevel {
        DEBUG("0"), WARNING("1"), ERROR("2"), SYSTEM("3"), OFF("4");

        private final String value;

        LogLevel(String value) {
            this.value = value;
        }

        /**
         * Unrecognised or missing values fall back to OFF.
         */
        public static LogLevel get(String value) {
            return get(value, OFF);
        }

        /**
         * Matches the numeric code or the name in any case, e.g. "2" or "error" gives ERROR;
         * otherwise returns defaultType.
         */
        public static LogLevel get(String value, LogLevel defaultType) {
            for (LogLevel type : values()) {
                if (type.getValue().equals(value) || type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }

            return defaultType;

        }

        public String getValue() {
            return value;
        }
    }

    /**
     * nr 값과 returnUrl, site_id 로 계산한 digest 를 비교하여 위변조 여부 검사
     *
     * @param nr_key
     * @param nr_val
     * @param returnUrl
     * @param site_id
     * @throws AgentException
     */
    public void checkNr(String nr_key, String nr_val, String returnUrl, String site_id) throws AgentException {
        // When nr checking is off, every parameter set passes.
        if (!nrYn) {
            return;
        }

        // The literal string "null" is treated as empty, for both key and value.
        if ("null".equals(nr_key)) {
            nr_key = "";
        }

        if ("null".equals(nr_val)) {
            nr_val = "";
        }

        // When both key and value are absent, the check passes without computing a digest.
        if (StrUtil.isNullOrEmpty(nr_key) && StrUtil.isNullOrEmpty(nr_val)) {
            return;
        }

        // Digest is SHA256 via SSOCrypt with nr_key over returnUrl followed directly by site_id;
        // it is compared case-insensitively, and a mismatch throws ForgedParam.
        String digest = SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, nr_key, returnUrl + site_id);

        if (!nr_val.equalsIgnoreCase(digest)) {
            throw new AgentException(AgentExceptionCode.ForgedParam);
        }

    }
}
