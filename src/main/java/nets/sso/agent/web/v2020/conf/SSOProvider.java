/*
 * Holds an SSO agent's settings, filled in two stages: loadAgentConfig reads the local url,
 * timeout, code and ip, then asks the auth server for the SSO policy through AgentServiceProxy.
 * parseSsoPolicy then turns the returned policy XML into this object's fields, proxy map, site map
 * and AgentConf. Callers use the loaded state afterwards: getCurrentSSOSite and isExistSsoSite for
 * host lookup, getBaseUrl to build the provider's URL, and toXML to dump everything. Parsing also
 * writes the cookie prefix and suffix into static WebUtil fields and reloads ResourceConfig, so
 * its effects reach beyond this instance. getBaseUrl relies on portType and agentConf, which only
 * a policy parse sets.
 */
package nets.sso.agent.web.v2020.conf;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.web.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.enums.PortType;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.SysUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v2020.common.webservice.AgentServiceProxy;
import nets.sso.agent.web.v2020.common.webservice.ReceiveResponse;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.web.common.xml.XmlConf;
import nets.sso.agent.web.v2020.conf.proxy.SsoProxyProvider;

/**
 * The SsoProvider.
 */
public class SSOProvider {
    /** agent unique code */
    private String agentCode = "";
    /** agent ip */
    private String agentIp = "";
    /** ssoService page */
    private String ssoServicePage = "";
    /** loginService page */
    private String loginServicePage = "";
    /** loginService page for WA */
    private String loginWaServicePage = "";
    /** logoutService page */
    private String logoutServicePage = "";
    /** sso server url */
    private String serviceUrl = "";
    /** http connection timeout */
    private int connectTimeout = 5000;
    /** HTTPS validation */
    private boolean validateSecureChannel = false;

    /** ssoProvider fqdn */
    private String fqdn = "";
    /** crypto algorithm type */
    private CryptEncType cryptoType = CryptEncType.INVALID;
    /** crypto key */
    private String cryptoKey = "";

    /** MFA */
    private Mfa mfa;
    /** IP verification */
    private boolean ipCheckYn = false;
    /** Device DNA verification */
    private boolean deviceDnaYn = false;
    /** naYn policy flag */
    private boolean naYn = true;
    /** naSec policy value (seconds) */
    private int naSec = 0;
    /** context path */
    private String contextPath = "";

    /** idleMin */
    private int idleMin = 0;
    /** idleCheckMin */
    private int idleCheckMin = 0;

    /** token name */
    private String tokenName = "";

    /** portType */
    private PortType portType;
    /** http port */
    private String portHttp;
    /** https port */
    private String portHttps;

    /** duplicate login check */
    private boolean dupYn = false;
    /** duplicate login check interval (minutes) */
    private int dupCheckMin = 0;

    /** tokenHour */
    private int tokenHour = 0;

    /** policy version */
    private int policyVer = -1;
    /** config cookie name */
    private String configCookie;

    /** proxy list */
    private final Map<String, SsoProxyProvider> proxyMap = new ConcurrentHashMap<>();
    /** ssoSite list by fqdn */
    private final Map<String, SSOSite> siteMap = new ConcurrentHashMap<>();

    /**
     * ssoConfig is fixed at construction. agentConf is assigned only as the last step of
     * parseSsoPolicy, so it stays null until a parse gets past the agentConf node.
     */
    private final SSOConfig ssoConfig;
    private AgentConf agentConf;

    public SSOProvider(SSOConfig ssoConfig) {
        this.ssoConfig = ssoConfig;
    }

    public String getAgentCode() {
        return agentCode;
    }

    public String getAgentIp() {
        return agentIp;
    }

    public String getContextPath() {
        return contextPath;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * Returns the ssoProvider fqdn.
     */
    public String getFqdn() {
        return fqdn;
    }

    public String getCryptoKey() {
        return cryptoKey;
    }

    public void setCryptoKey(String cryptoKey) {
        this.cryptoKey = cryptoKey;
    }

    public int getPolicyVer() {
        return policyVer;
    }

    protected void setPolicyVer(int policyVer) {
        this.policyVer = policyVer;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public boolean isValidateSecureChannel() {
        return validateSecureChannel;
    }

    public int getIdleMin() {
        return idleMin;
    }

    public int getIdleCheckMin() {
        return idleCheckMin;
    }

    public int getDupCheckMin() {
        return dupCheckMin;
    }

    public boolean getIpCheckYn() {
        return ipCheckYn;
    }

    public boolean getDeviceDnaYn() {
        return deviceDnaYn;
    }

    public boolean getNaYn() {
        return naYn;
    }

    public int getNaSec() {
        return naSec;
    }

    public PortType getPortType() {
        return portType;
    }

    /**
     * BOTH is assigned first as the fallback, so a null or unmatched string leaves BOTH. A value
     * matches either by exact toString() or by enum name ignoring case, and the first match wins.
     * For example, "http" picks HTTP through its name, while "xyz" or null stays BOTH, because
     * neither comparison is true for null.
     */
    private void setPortType(String portType) {
        this.portType = PortType.BOTH;
        for (PortType v : PortType.values()) {
            if (v.toString().equals(portType) || v.name().equalsIgnoreCase(portType)) {
                this.portType = v;
                break;
            }
        }
    }

    public String getPortHttp() {
        return portHttp;
    }

    public String getPortHttps() {
        return portHttps;
    }

    public boolean getDupYn() {
        return dupYn;
    }

    public Mfa getMfa() {
        return mfa;
    }

    public CryptEncType getCryptoType() {
        return cryptoType;
    }

    public void setCryptoType(CryptEncType cryptoType) {
        this.cryptoType = cryptoType;
    }

    public int getTokenHour() {
        return tokenHour;
    }

    public String getSsoServicePage() {
        return this.ssoServicePage;
    }

    public String getLoginServicePage() {
        return this.loginServicePage;
    }

    public String getLoginWaServicePage() {
        return this.loginWaServicePage;
    }

    public String getLogoutServicePage() {
        return this.logoutServicePage;
    }

    protected String getTokenName() {
        return this.tokenName;
    }

    public String getConfigCookie() {
        return configCookie;
    }

    protected SSOConfig getSsoConfig() {
        return ssoConfig;
    }

    public AgentConf getAgentConf() {
        return this.agentConf;
    }

    public Map<String, SsoProxyProvider> getProxyMap() {
        return this.proxyMap;
    }

    /**
     * The three required values are checked in the order url, code, ip, and the first one missing
     * throws MissingConfig before any call to the auth server. timeout and validateSecureChannel
     * fall back to 5000 and false.
     */
    protected void loadAgentConfig(Property property) throws AgentException {
        this.serviceUrl = property.getString("url", "");
        if (StrUtil.isNullOrEmpty(this.serviceUrl)) {
            throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider/url' node in agent-conf-file.");
        }

        this.connectTimeout = property.getInt("timeout", 5000);

        this.validateSecureChannel = property.getBoolean("validateSecureChannel", false);

        this.agentCode = property.getString("code");
        if (StrUtil.isNullOrEmpty(this.agentCode)) {
            throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider/code' node in agent-conf-file.");
        }

        this.agentIp = property.getString("ip");
        if (StrUtil.isNullOrEmpty(this.agentIp)) {
            throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider/ip' node in agent-conf-file.");
        }

        /** fetch the SSO policy from the auth server */
        ReceiveResponse recv = new AgentServiceProxy(this, this.validateSecureChannel).populateConfig(this.agentCode, this.agentIp, SysUtil.getJavaFullVersion());

        // The request above is built with this provider after url, timeout and the channel flag
        // have been assigned. Any errorCode other than NoException's string aborts loading before
        // the policy version or policy XML is read.
        String errorCode = recv.getData("errorCode");
        if (!errorCode.equals(AgentExceptionCode.NoException.toString())) {
            throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Received error code ('" + errorCode + "') and error message ('"
                                     + recv.getData("errorMessage") + "') from auth server.");
        }

        // The version is stored before the policy is parsed, so it keeps the new value even if
        // parseSsoPolicy later throws. A non-numeric value throws Integer.parseInt's
        // NumberFormatException rather than an AgentException.
        setPolicyVer(Integer.parseInt(recv.getData("policyVersion")));

        /** start parsing the ssoPolicy */
        String policyXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + recv.getData("policyXml");
        // The server's policy text gets a UTF-8 XML declaration in front of it, matching the UTF-8
        // bytes that parseSsoPolicy hands to XmlConf.
        parseSsoPolicy(policyXml);
    }

    /**
     * Parses the SSO Policy.
     *
     * @param policyXml The content of a XML file.
     * @throws AgentException If the policy is malformed or incomplete.
     */
    protected void parseSsoPolicy(String policyXml) throws AgentException {
        // The outer try/finally writes the whole policy XML to the log at SYSTEM level whether
        // parsing succeeds or throws.
        try {
            XmlConf xmlConfig = null;
            try {
                // Any failure while building the XML document is rethrown as
                // InvalidConfigFileFormat carrying only the original message.
                xmlConfig = XmlConf.init(new ByteArrayInputStream(policyXml.getBytes("UTF-8")));
            } catch (Exception e) {
                throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, e.getMessage());
            }

            // reload resource file
            ResourceConfig.reload(xmlConfig);

            /** load SSO Policy */
            Property property = xmlConfig.getProperty("/ssoPolicy/ssoProvider");
            // Without the ssoProvider node nothing below can be read, so parsing stops here, after
            // ResourceConfig has already been reloaded.
            if (null == property) {
                throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'ssoPolicy/ssoProvider' node in policyXML.");
            }

            // Fields are overwritten one by one before the required-value checks below, so a
            // failing check still leaves the earlier fields holding the new policy's values.
            // Several defaults differ from the field initializers: idleCheckMin 5, dupCheckMin 5
            // and naSec 3 against 0.
            this.fqdn = property.getString("fqdn", "");
            this.idleMin = property.getInt("idleMin", 0);
            this.idleCheckMin = property.getInt("idleCheckMin", 5);
            this.contextPath = property.getString("contextPath", "");
            this.dupYn = property.getBoolean("dupLoginYn", false);
            this.dupCheckMin = property.getInt("dupCheckMin", 5);
            // The MFA settings are rebuilt on every parse. If the policy gives no values, MFA is
            // off, both step flags are true, and the expiry and cookie are 0 and empty.
            this.mfa = new Mfa(property.getBoolean("mfaYn", false),
                               property.getString("mfaCookie", ""),
                               property.getBoolean("mfaOneStep", true),
                               property.getBoolean("mfaTwoStep", true),
                               property.getInt("mfaExpireMin", 0));
            this.tokenHour = property.getInt("tokenHour", 0);
            // A missing portType attribute reaches setPortType as whatever getString returns
            // without a default, and ends up as BOTH unless it matches a constant.
            setPortType(property.getString("portType"));
            this.portHttps = property.getString("portHttps", "8443");
            this.portHttp = property.getString("portHttp", "8090");
            this.configCookie = property.getString("configCookie", "");
            this.ipCheckYn = property.getBoolean("ipCheckYn", false);
            this.deviceDnaYn = property.getBoolean("deviceDnaYn", false);
            this.naYn = property.getBoolean("naYn", true);
            this.naSec = property.getInt("naSec", 3);
            // These are static fields, so the prefix and suffix apply to every WebUtil user in the
            // class loader, not just this provider.
            WebUtil.cookiePrefix = property.getString("cookiePrefix", "");
            WebUtil.cookieSuffix = property.getString("cookieSuffix", "");
            this.ssoServicePage = property.getString("ssoService", "ssoService.do");
            this.loginServicePage = property.getString("loginService", "loginService.do");
            // The policy key read here is "logonWaService", while the field and getter use
            // "login".
            this.loginWaServicePage = property.getString("logonWaService", "wa/loginwa.do");
            this.logoutServicePage = property.getString("logoutService", "logoutService.do");

            // Only fqdn, contextPath and configCookie are required, and they are checked after all
            // the assignments above.
            if (StrUtil.isNullOrEmpty(this.fqdn)) {
                throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "The 'fqdn' value is missing from the SSO policy.");
            }
            if (StrUtil.isNullOrEmpty(this.contextPath)) {
                throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "The 'contextPath' value is missing from the SSO policy.");
            }
            if (StrUtil.isNullOrEmpty(this.configCookie)) {
                throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "The 'fqdn' configCookie is missing from the SSO policy.");
            }

            /** add proxy list */
            Property[] list = property.childProperties("proxyList/proxyPdr");
            // addProxy keeps the first proxy for each proxy id and ignores later duplicates.
            // proxyMap is never cleared, so proxies from an earlier parse stay in it.
            for (Property p : list) {
                addProxy(new SsoProxyProvider(this, p));
            }

            /** parses the SSO sites */
            Property[] pSites = xmlConfig.getProperties("/ssoPolicy/ssoAppList/site");
            // A null result stops parsing. Sites are keyed by their exact fqdn, so a later site
            // with the same fqdn replaces an earlier one, and sites from a previous parse are
            // kept.
            if (null == pSites) {
                throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'ssoPolicy/domain' node in policyXML.");
            }
            for (Property p : pSites) {
                SSOSite ssoSite = new SSOSite(this, p);
                siteMap.put(ssoSite.getFqdn(), ssoSite);
            }

            // AgentConf is built last, after the proxies and sites are loaded, and its missing
            // node is the final check.
            Property pAgentConf = xmlConfig.getProperty("/ssoPolicy/agentConf");
            if (null == pAgentConf) {
                throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'domain/site/agentConf' node in policyXML.");
            }
            this.agentConf = new AgentConf(this, pAgentConf);

        } finally {
            SsoLogger.log(AgentConf.LogLevel.SYSTEM, "[ssoPolicy]" + System.getProperty("line.separator") + policyXml, null);
        }
    }

    /**
     * Checks if the site is registered.
     *
     * @param fqdn The host name to look up.
     * @return True if the site is registered; false otherwise.
     */
    protected boolean isExistSsoSite(String fqdn) {
        // The trace built in sb is logged at DEBUG in the finally block on every return path,
        // including the empty-map case.
        StringBuffer sb = new StringBuffer();
        try {
            if (this.siteMap.isEmpty()) {
                sb.append("Site policy does not exist in SSO policy.");
                return false;
            }

            sb.append("ssoProvider(").append(this.fqdn).append(")").append(LiteralConst.NEW_LINE);
            // Keys are compared ignoring case against each site's own fqdn, so "Host.A" finds a
            // site stored under "host.a". For that reason this is a linear scan rather than a map
            // lookup.
            for (Iterator iterator = siteMap.keySet().iterator(); iterator.hasNext();) {
                String key = (String) iterator.next();
                SSOSite ssoSite = siteMap.get(key);

                sb.append("ssoSite(").append(ssoSite.getFqdn()).append(").(").append(fqdn).append(")").append(LiteralConst.NEW_LINE);

                if (ssoSite.getFqdn().equalsIgnoreCase(fqdn)) {
                    return true;
                }
            }
            return false;
        } finally {
            SsoLogger.log(AgentConf.LogLevel.DEBUG, sb.toString(), null);
        }
    }

    /**
     * Returns the first site whose fqdn equals serverName ignoring case, or null when there are no
     * sites or no match. Map keys keep their original case, which is why siteMap.get is not used.
     */
    public SSOSite getCurrentSSOSite(String serverName) {
        if (this.siteMap.isEmpty()) {
            return null;
        }

        for (String key : siteMap.keySet()) {
            SSOSite ssoSite = siteMap.get(key);
            if (ssoSite.getFqdn().equalsIgnoreCase(serverName)) {
                return ssoSite;
            }
        }
        return null;
    }

    public String getBaseUrl(HttpServletRequest request) throws AgentException {
        String schemeStr;
        String strnPort;

        if (portType == PortType.BOTH) {
            if ("http".equalsIgnoreCase(agentConf.getScheme(request))) {
                schemeStr = "http://";
                strnPort = this.portHttp;
            } else {
                schemeStr = "https://";
                strnPort = this.portHttps;
            }
        } else if (portType == PortType.HTTP) {
            schemeStr = "http://";
            strnPort = this.portHttp;
        } else {
            schemeStr = "https://";
            strnPort = this.portHttps;
        }

        // contextPath is inserted as stored with a "/" appended, so a contextPath that already
        // ends in "/" produces "//".
        return String.format("%s%s%s%s%s", schemeStr, fqdn, (strnPort.equals("80") || strnPort.equals("443") ? "" : ":" + strnPort), this.contextPath, "/");
    }

    /**
     * The first provider registered under an id wins, and later ones with the same id are dropped.
     */
    private void addProxy(SsoProxyProvider proxyProvider) {
        if (this.proxyMap.containsKey(proxyProvider.getProxyId())) {
            return;
        }
        this.proxyMap.put(proxyProvider.getProxyId(), proxyProvider);
    }

    /**
     * Converts to XML String.
     *
     * @return XML string.
     */
    public String toXML() {
        /** add ssoProvider */
        StringBuilder sb = new StringBuilder();

        // The attributes come from the fields as currently loaded. portType.name() needs portType
        // to be set, which happens during a policy parse. cryptoType and cryptoKey are not
        // written.
        sb.append("<sso_provider");
        sb.append(" policyVer=\"").append(this.policyVer).append("\"");
        sb.append(" fqdn=\"").append(this.fqdn).append("\"");
        sb.append(" agentCode=\"").append(this.agentCode).append("\"");
        sb.append(" agentIp=\"").append(this.agentIp).append("\"");
        sb.append(" connectTimeout=\"").append(this.connectTimeout).append("\"");
        sb.append(" validateSecureChannel=\"").append(this.validateSecureChannel).append("\"");
        sb.append(" portType=\"").append(this.portType.name()).append("\"");
        sb.append(" portHttp=\"").append(this.portHttp).append("\"");
        sb.append(" portHttps=\"").append(this.portHttps).append("\"");
        sb.append(" contextPath=\"").append(this.contextPath).append("\"");
        sb.append(" ssoServicePage=\"").append(this.ssoServicePage).append("\"");
        sb.append(" loginServicePage=\"").append(this.loginServicePage).append("\"");
        sb.append(" loginWaServicePage=\"").append(loginWaServicePage).append("\"");
        sb.append(" logoutServicePage=\"").append(this.logoutServicePage).append("\"");
        sb.append(" ipCheckYn=\"").append(this.ipCheckYn).append("\"");
        sb.append(" deviceDnaYn=\"").append(this.deviceDnaYn).append("\"");
        sb.append(" naYn=\"").append(this.naYn).append("\"");
        sb.append(" naSec=\"").append(this.naSec).append("\"");
        sb.append(" idleMin=\"").append(this.idleMin).append("\"");
        sb.append(" idleCheckMin=\"").append(this.idleCheckMin).append("\"");
        sb.append(" dupYn=\"").append(this.dupYn).append("\"");
        sb.append(" dupCheckMin=\"").append(this.dupCheckMin).append("\"");
        sb.append(" tokenHour=\"").append(this.tokenHour).append("\"");
        sb.append(" configCookie=\"").append(this.configCookie).append("\"");
        sb.append(">");
        // Child elements follow in a fixed order: mfa, agentConf, proxy_list, sso_site_list. Each
        // is omitted when null or empty.
        if (null != this.mfa) {
            sb.append(this.mfa.toXML());
        }

        if (this.agentConf != null) {
            sb.append(this.agentConf.toXML());
        }

        if (!this.proxyMap.isEmpty()) {
            sb.append("<proxy_list>");
            // Proxies and sites are written in the iteration order of their ConcurrentHashMap,
            // which does not follow insertion order.
            for (SsoProxyProvider proxyProvider : this.proxyMap.values()) {
                sb.append(proxyProvider.toXML());
            }
            sb.append("</proxy_list>");
        }

        if (!siteMap.isEmpty()) {
            sb.append("<sso_site_list>");
            for (SSOSite ssoSite : siteMap.values()) {
                sb.append(ssoSite.toXML());
            }
            sb.append("</sso_site_list>");
        }
        sb.append("</sso_provider>");

        return sb.toString();
    }

}
