/*
 * Holds the SSO server settings an agent works with and loads them in two steps. loadAgentConfig
 * reads the server URL, agent code, IP and certificate from the local configuration, builds a
 * ConnProxy and asks the auth server for the policy. parseSsoPolicy then turns the returned XML
 * into the scalar fields, the proxy and app maps, the agent settings and the error reaction.
 * Lookups such as getSSOApp, isExistSsoSite and getBaseUrl read that state afterwards; getBaseUrl
 * and toXML need parsing to have run, since port type, ports and the agent are set only there.
 * parseSsoPolicy adds to the two concurrent maps without clearing them, so a reparse merges into
 * what is already held, and it also sets the static cookie prefix and suffix on WebUtil, which
 * every user of those fields sees.
 */
package nets.sso.agent.web.v9.core;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.common.util.Xml;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.web.common.xml.XmlConf;

/**
 * SSO 제공자, SSO 서버 정보.
 */
public class SSOProvider {

    /**
     * Stays -1 until loadAgentConfig stores the version reported by the auth server.
     */
    private int policyVer = -1;

    private String fqdn = "";

    private PortType portType;

    private String portHttp;

    private String portHttps;

    private String contextPath = "";

    private String pageSSO = "";

    private String pageLogin = "";

    private String pageLoginWA = "";

    private String pageLogout = "";

    private String pageError = "";

    private String failUrl = "";

    private String essoUrl = "";

    /**
     * The policy parse does not set this; it stays null until setCryptoType is called, just as
     * cryptoKey stays empty until setCryptoKey is called.
     */
    private CryptoType cryptoType = null;

    private String cryptoKey = "";

    private boolean ipCheckYn = false;

    private boolean deviceDnaYn = false;

    /**
     * Defaults to true here, and parseSsoPolicy also falls back to true when the policy omits
     * naYn.
     */
    private boolean naYn = true;

    private int naSec = 0;

    private int idleMin = 0;

    /**
     * Starts at 0 here, but parseSsoPolicy fills 5 when the policy omits idleCheckMin; dupCheckMin
     * gets the same fallback, and naSec falls back to 3.
     */
    private int idleCheckMin = 0;

    private boolean dupYn = false;

    private int dupCheckMin = 0;

    private int tokenHour = 0;

    private boolean xssYn = false;

    private String xssMark = "";

    private String xssWord = "";

    private SSOMfa ssoMFA;

    /**
     * Keyed by each app's fqdn, so a later site with the same fqdn replaces the earlier one.
     */
    private final Map<String, SSOApp> ssoApps = new ConcurrentHashMap<String, SSOApp>();

    /**
     * Keyed by proxy id; addProxy keeps the first entry seen for an id.
     */
    private final Map<String, SSOProviderProxy> proxyMap = new ConcurrentHashMap<String, SSOProviderProxy>();

    private final SSOConf ssoConf;

    private SSOAgent ssoAgent;

    private SSOErrorReaction ssoErrorReaction;

    private ConnProxy connProxy;

    /**
     * Only the configuration link is set here; every policy value keeps its field default until
     * loadAgentConfig or parseSsoPolicy runs.
     */
    SSOProvider(SSOConf ssoConf) {
        this.ssoConf = ssoConf;
    }

    /**
     * SSO Provider's context path.
     *
     * @return String
     */
    String getContextPath() {
        return this.contextPath;
    }

    /**
     * Fully qualified domain name.
     *
     * @return String
     */
    public String getFqdn() {
        return this.fqdn;
    }

    String getCryptoKey() {
        return this.cryptoKey;
    }

    void setCryptoKey(String keyValue) {
        this.cryptoKey = keyValue;
    }

    /**
     * SSO Policy version.
     *
     * @return int
     */
    public int getPolicyVer() {
        return this.policyVer;
    }

    /**
     * SSO Policy version set.
     *
     */
    protected void setPolicyVer(int policyVer) {
        this.policyVer = policyVer;
    }

    /**
     * Session IDLE minute.
     *
     * @return int
     */
    int getIdleMin() {
        return this.idleMin;
    }

    /**
     * IDLE checking interval minute.
     *
     * @return int
     */
    int getIdleCheckMin() {
        return this.idleCheckMin;
    }

    /**
     * Duplicate session checking interval minute.
     *
     * @return int
     */
    int getDupCheckMin() {
        return this.dupCheckMin;
    }

    /**
     * IP checking.
     *
     * @return boolean
     */
    boolean getIpCheckYn() {
        return this.ipCheckYn;
    }

    /**
     * Device DnA checking.
     *
     * @return boolean
     */
    boolean getDeviceDnaYn() {
        return this.deviceDnaYn;
    }

    /**
     * NA checking.
     *
     * @return boolean
     */
    boolean getNaYn() {
        return this.naYn;
    }

    /**
     * NA interval second.
     *
     * @return int
     */
    int getNaSec() {
        return this.naSec;
    }

    /**
     * Service port type.
     *
     * @return PortType
     */
    PortType getPortType() {
        return this.portType;
    }

    /**
     * Service HTTP port number.
     *
     * @return String
     */
    String getPortHttp() {
        return this.portHttp;
    }

    /**
     * Service HTTPS port number.
     *
     * @return String
     */
    String getPortHttps() {
        return this.portHttps;
    }

    /**
     * Duplicate session login checking.
     *
     * @return boolean
     */
    boolean getDupYn() {
        return this.dupYn;
    }

    /**
     * MFA.
     *
     * @return SSOMfa
     */
    SSOMfa getSsoMFA() {
        return this.ssoMFA;
    }

    /**
     * Crypto type.
     *
     * @return CryptoType
     */
    CryptoType getCryptoType() {
        return this.cryptoType;
    }

    void setCryptoType(CryptoType cryptoType) {
        this.cryptoType = cryptoType;
    }

    /**
     * Token timeout hour.
     *
     * @return int
     */
    int getTokenHour() {
        return this.tokenHour;
    }

    /**
     * XSS checking.
     *
     * @return boolean
     */
    public boolean getXssYn() {
        return this.xssYn;
    }

    /**
     * XSS mark.
     *
     * @return String
     */
    public String getXssMark() {
        return this.xssMark;
    }

    /**
     * XSS word.
     *
     * @return String
     */
    public String getXssWord() {
        return this.xssWord;
    }

    /**
     * SSO service page.
     *
     * @return String
     */
    public String getPageSSO() {
        return this.pageSSO;
    }

    /**
     * Login service page.
     *
     * @return String
     */
    public String getPageLogin() {
        return this.pageLogin;
    }

    /**
     * Login web agent service page.
     *
     * @return String
     */
    public String getPageLoginWA() {
        return this.pageLoginWA;
    }

    /**
     * Logout service page.
     *
     * @return String
     */
    public String getPageLogout() {
        return this.pageLogout;
    }

    /**
     * Error page.
     *
     * @return String
     */
    public String getPageError() {
        return this.pageError;
    }

    protected SSOConf getSsoConf() {
        return this.ssoConf;
    }

    SSOAgent getSsoAgent() {
        return this.ssoAgent;
    }

    public SSOErrorReaction getSsoErrorReaction() {
        return this.ssoErrorReaction;
    }

    public ConnProxy getConnProxy() {
        return this.connProxy;
    }

    /**
     * Returns the live map, not a copy, so package callers see and can change the provider's own
     * entries.
     */
    Map<String, SSOProviderProxy> getProxyMap() {
        return this.proxyMap;
    }

    /**
     * Load agent configuration information of authServer.
     *
     * @param property
     *            Configuration File Property Object
     */
    protected void loadAgentConfig(final Property property) throws SSOException {
        // The url, code, ip and X509Certificate entries are all required; a missing or empty one
        // stops loading with MissingConfig before any connection is made.
        String serviceUrl = property.getString("url", "");
        if (StrUtil.isNullOrEmpty(serviceUrl)){
            throw new SSOException(SSOExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider/@url' attribute or empty in agent-conf-file.");
        }

        // Used when absent: a timeout of 5000 and secure-channel validation switched on.
        int connectTimeout = property.getInt("timeout", 5000);
        boolean validateSecureChannel = property.getBoolean("validateSecureChannel", true);

        String agentCode = property.getString("code");
        if (StrUtil.isNullOrEmpty(agentCode)){
            throw new SSOException(SSOExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider/@code' attribute or empty in agent-conf-file.");
        }

        String agentIp = property.getString("ip");
        if (StrUtil.isNullOrEmpty(agentIp)){
            throw new SSOException(SSOExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider/@ip' attribute or empty in agent-conf-file.");
        }

        String x509Cert = (String) property.getChildPropertyValue("X509Certificate", "");
        if (StrUtil.isNullOrEmpty(x509Cert)){
            throw new SSOException(SSOExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider/X509Certificate' node or empty in agent-conf-file.");
        }

        // Passes this provider to the connection along with the service URL, agent identity and
        // timeout; the certificate text is handed over as the public key.
        this.connProxy = new ConnProxy()
                .setSsoProvider(this)
                .setServiceUrl(serviceUrl)
                .setAgentCode(agentCode)
                .setAgentIP(agentIp)
                .setTimeout(connectTimeout)
                .setValidateSecureChannel(validateSecureChannel)
                .setPublicKey(x509Cert);

        // populateConfig performs the call to the auth server. An errorCode whose text differs
        // from the NO_EXCEPTION code turned into a string is raised as FAILED_CALL_SERVICE with
        // the server's message. The policy version that follows is read with Integer.parseInt, so
        // a non-numeric value ends loading with NumberFormatException rather than SSOException.
        ConnReceiveResponse receiveResponse = this.connProxy.populateConfig();
        String errorCode = receiveResponse.getData("errorCode");
        if (!errorCode.equals(String.valueOf(SSOExceptionCode.NO_EXCEPTION.getValue()))){
            throw new SSOException(SSOExceptionCode.FAILED_CALL_SERVICE, "Received error code ('" + errorCode +
                    "') and error message ('" + receiveResponse.getData("errorMessage") + "') from auth server.");
        }

        // set sso policy version.
        this.setPolicyVer(Integer.parseInt(receiveResponse.getData("policyVersion")));
        // Prepends a UTF-8 XML declaration to the policy body, which agrees with the UTF-8 bytes
        // parseSsoPolicy hands to the parser.
        String policyXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + receiveResponse.getData("policyXml");
        this.parseSsoPolicy(policyXml);

    }

    /**
     * Load SSO policy.
     *
     */
    protected void parseSsoPolicy(final String policyXml) throws SSOException {
        // The outer try exists for its finally, which logs the full policy XML at DEBUG whether
        // parsing succeeds or throws.
        try {
            XmlConf xmlConfig = null;
            try {
                // Any parser failure, including an encoding problem, is rethrown as
                // InvalidConfigFileFormat carrying only the original message.
                xmlConfig = XmlConf.init(new ByteArrayInputStream(policyXml.getBytes("UTF-8")));
            } catch (final Exception ex) {
                throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, ex.getMessage());
            }

            // Shared resources are reloaded from this document before any policy check below, so
            // they change even if a later check rejects the policy.
            SSOResource.reload(xmlConfig);

            // ssoProvider
            Property property = xmlConfig.getProperty("/ssoPolicy/ssoProvider");
            if (property == null) {
                throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat,
                        "Can not find the 'ssoPolicy/ssoProvider' node in policyXML.");
            }
            // Fields are assigned one after another before the fqdn and contextPath checks, so an
            // exception partway leaves this object holding a mix of new and old values.
            this.fqdn = property.getString("fqdn", "");
            this.idleMin = property.getInt("idleMin", 0);
            this.idleCheckMin = property.getInt("idleCheckMin", 5);
            this.contextPath = property.getString("contextPath", "");
            this.dupYn = property.getBoolean("dupLoginYn", false);
            this.dupCheckMin = property.getInt("dupCheckMin", 5);
            this.ssoMFA = new SSOMfa(property.getBoolean("mfaYn", false),
                    property.getString("mfaCookie", ""),
                    property.getBoolean("mfaOneStep", true),
                    property.getBoolean("mfaTwoStep", true),
                    property.getInt("mfaExpireMin", 0));
            this.tokenHour = property.getInt("tokenHour", 0);
            // An unknown or missing portType falls back to BOTH; the ports are kept as strings,
            // defaulting to 8443 and 8090.
            this.portType = PortType.get(property.getString("portType"), PortType.BOTH);
            this.portHttps = property.getString("portHttps", "8443");
            this.portHttp = property.getString("portHttp", "8090");
            this.ipCheckYn = property.getBoolean("ipCheckYn", false);
            this.deviceDnaYn = property.getBoolean("deviceDnaYn", false);
            this.naYn = property.getBoolean("naYn", true);
            this.naSec = property.getInt("naSec", 3);

            // These are static fields on WebUtil, so the last parsed policy sets the cookie prefix
            // and suffix for every user of that class.
            WebUtil.cookiePrefix = property.getString("cookiePrefix", "");
            WebUtil.cookieSuffix = property.getString("cookieSuffix", "");

            this.failUrl = property.getString("failUrl", "");
            this.essoUrl = property.getString("essoUrl", "");

            this.pageSSO = property.getString("ssoService", "ssoService.do");
            this.pageLogin = property.getString("logonService", "loginService.do");

            this.pageLoginWA = property.getString("logonWaService", "wa/loginwa.do");

            this.pageLogout = property.getString("logoffService", "logoutService.do");
            this.pageError = property.getString("errorService", "errorService.do");

            this.xssYn = property.getBoolean("xssYn", false);
            // The defaults, comma-separated, apply only when the attribute is absent from the
            // policy.
            this.xssMark = property.getString("xssMark", "<,>,(,)");
            this.xssWord = property.getString("xssWord", "script,onmouseover,onclick,src,href,style,iframe,embed,object,img,link,form,input");

            // An empty fqdn or contextPath rejects the policy; both are parts of the URL that
            // getBaseUrl builds.
            if (StrUtil.isNullOrEmpty(this.fqdn)) {
                throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat,
                        "The 'fqdn' value is missing from the SSO policy.");
            }
            if (StrUtil.isNullOrEmpty(this.contextPath)) {
                throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat,
                        "The 'contextPath' value is missing from the SSO policy.");
            }

            // Each proxyPdr child becomes a provider proxy; since addProxy ignores an id already
            // present, the first entry for an id wins, including one kept from an earlier parse.
            Property[] properties = property.childProperties("proxyList/proxyPdr");
            for (Property p : properties) {
                this.addProxy(new SSOProviderProxy(this, p));
            }

            // ssoApp
            Property[] pSites = xmlConfig.getProperties("/ssoPolicy/ssoAppList/site");
            // Only a missing site list is rejected; an empty list passes and leaves ssoApps as it
            // was.
            if (pSites == null) {
                throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat,
                        "Can not find the 'ssoPolicy/domain' node in policyXML.");
            }
            for (Property p : pSites) {
                SSOApp ssoApp = new SSOApp(this, p);
                // put replaces any app already stored under the same fqdn.
                this.ssoApps.put(ssoApp.getFqdn(), ssoApp);
            }

            // agentConf
            Property pSsoAgent = xmlConfig.getProperty("/ssoPolicy/agentConf");
            if (pSsoAgent == null) {
                throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat,
                        "Can not find the 'domain/site/agentConf' node in policyXML.");
            }
            // These agent settings are what getBaseUrl asks for the request scheme.
            this.ssoAgent = new SSOAgent(this, pSsoAgent);

            // errorReaction.
            Property pErrorReaction = xmlConfig.getProperty("/ssoPolicy/errorReaction");
            if (pErrorReaction == null) {
                throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat,
                        "Can not find the 'domain/site/agentConf' node in policyXML.");
            }
            this.ssoErrorReaction = new SSOErrorReaction(this, pErrorReaction);

        } finally {
            SSOLogger.log(SSOLogger.LogLevel.DEBUG, "[ssoPolicy]" + System.getProperty("line.separator") + policyXml, null);
        }
    }

    /**
     * Failure URL.
     *
     * @return String
     */
    public String getFailUrl() {
        return this.failUrl;
    }

    /**
     * ESSO URL.
     *
     * @return String
     */
    public String getEssoUrl() {
        return this.essoUrl;
    }

    /**
     * check sso site.
     *
     * @param fqdn
     *            FQDN string
     * @return boolean
     */
    protected boolean isExistSsoSite(String fqdn) {
        // The buffer collects a trace of every comparison and is written at DEBUG in the finally
        // block, on the empty, match and no-match exits alike.
        StringBuffer sb = new StringBuffer();
        try {
            if (this.ssoApps.isEmpty()) {
                sb.append("Site policy does not exist in SSO policy.");
                return false;
            }

            sb.append("ssoProvider(").append(this.fqdn).append(")")
                    .append(LiteralConst.NEW_LINE);
            SSOApp ssoSite;
            // Walks the values instead of calling get because keys keep their original case while
            // the match ignores case; e.g. an app stored as "Sso.Example.com" matches
            // "sso.example.com".
            for (String key : ssoApps.keySet()) {
                ssoSite = ssoApps.get(key);

                sb.append("ssoSite(").append(ssoSite.getFqdn()).append(").(").append(fqdn)
                        .append(")").append(LiteralConst.NEW_LINE);

                if (ssoSite.getFqdn().equalsIgnoreCase(fqdn)) {
                    return true;
                }
            }

            return false;
        } finally {
            SSOLogger.log(SSOLogger.LogLevel.DEBUG, sb.toString(), null);
        }
    }

    /**
     * Find the SSO app by server name, otherwise by a matching proxy of the request.
     *
     * @param serverName
     *            FQDN
     * @param request
     *            HttpServletRequest
     * @return SSOApp
     */
    SSOApp getSSOApp(String serverName, HttpServletRequest request) {
        // With no apps, returns null without looking at the request.
        if (ssoApps.isEmpty()) {
            return null;
        }

        // First pass: a case-insensitive host-name match wins over any proxy match.
        for (String key : ssoApps.keySet()) {
            SSOApp ssoApp = ssoApps.get(key);
            if (ssoApp.getFqdn().equalsIgnoreCase(serverName)) {
                return ssoApp;
            }
        }

        // Second pass: returns an app whose getProxy finds a proxy for the request; map iteration
        // order is not fixed, so when several apps match, which one is returned is not determined.
        for (String key : ssoApps.keySet()) {
            SSOApp ssoApp = ssoApps.get(key);
            if (ssoApp.getProxy(request) != null) {
                return ssoApp;
            }
        }

        return null;
    }

    Map<String, SSOApp> getSsoApps() {
        return this.ssoApps;
    }

    /**
     * Agent base URL.
     *
     * @param request
     *            HttpServletRequest
     * @return String
     */
    public String getBaseUrl(final HttpServletRequest request) {
        String scheme;
        String port;
        // With BOTH the scheme follows what the agent settings report for the request, and any
        // value other than "http" (ignoring case) selects HTTPS. A null portType also falls
        // through to the HTTPS branch.
        if (this.portType == PortType.BOTH) {
            if ("http".equalsIgnoreCase(this.ssoAgent.getScheme(request))) {
                scheme = "http://";
                port = this.portHttp;
            } else {
                scheme = "https://";
                port = this.portHttps;
            }
        } else if (this.portType == PortType.HTTP) {
            scheme = "http://";
            port = this.portHttp;
        } else {
            scheme = "https://";
            port = this.portHttps;
        }

        return String.format("%s%s%s%s%s", scheme, this.fqdn,
                (port.equals("80") || port.equals("443")) ? "" : (":" + port),
                this.contextPath, "/");
    }

    /**
     * An id already in the map keeps its existing proxy, and the new one is dropped silently.
     */
    private void addProxy(SSOProviderProxy proxy) {
        if (this.proxyMap.containsKey(proxy.getProxyId())) {
            return;
        }

        this.proxyMap.put(proxy.getProxyId(), proxy);
    }

    String toXML() {
        StringBuilder sb = new StringBuilder();
        // Attribute values go in as they are, except xssMark, which passes through Xml.toAttrValue
        // because its default contains < and >; portType.name() needs parseSsoPolicy to have set
        // portType.
        sb.append("<sso_provider").append(" policyVer=\"").append(this.policyVer).append("\"")
                .append(" fqdn=\"").append(this.fqdn).append("\"")
                .append(" portType=\"").append(this.portType.name()).append("\"")
                .append(" portHttp=\"").append(this.portHttp).append("\"")
                .append(" portHttps=\"").append(this.portHttps).append("\"")
                .append(" contextPath=\"").append(this.contextPath).append("\"")
                .append(" pageSSO=\"").append(this.pageSSO).append("\"")
                .append(" pageLogin=\"").append(this.pageLogin).append("\"")
                .append(" pageWA=\"").append(this.pageLoginWA).append("\"")
                .append(" pageLogout=\"").append(this.pageLogout).append("\"")
                .append(" pageError=\"").append(this.pageError).append("\"")
                .append(" urlFail=\"").append(this.failUrl).append("\"")
                .append(" urlESSO=\"").append(this.essoUrl).append("\"")
                .append(" ipCheckYn=\"").append(this.ipCheckYn).append("\"")
                .append(" deviceDnaYn=\"").append(this.deviceDnaYn).append("\"")
                .append(" naYn=\"").append(this.naYn).append("\"")
                .append(" naSec=\"").append(this.naSec).append("\"")
                .append(" idleMin=\"").append(this.idleMin).append("\"")
                .append(" idleCheckMin=\"").append(this.idleCheckMin).append("\"")
                .append(" dupYn=\"").append(this.dupYn).append("\"")
                .append(" dupCheckMin=\"").append(this.dupCheckMin).append("\"")
                .append(" tokenHour=\"").append(this.tokenHour).append("\"")
                .append(" xssYn=\"").append(this.xssYn).append("\"")
                .append(" xssMark=\"").append(Xml.toAttrValue(this.xssMark)).append("\"")
                .append(" xssWord=\"").append(this.xssWord).append("\"")
                .append(">");
        // Child elements follow in a fixed order, each skipped while it is still unset.
        if (this.ssoMFA != null) {
            sb.append(this.ssoMFA.toXML());
        }
        if (this.ssoAgent != null) {
            sb.append(this.ssoAgent.toXML());
        }
        if (this.ssoErrorReaction != null) {
            sb.append(this.ssoErrorReaction.toXML());
        }
        if (this.connProxy != null) {
            sb.append(this.connProxy.toXML());
        }

        // Each list appears only when non-empty, in the map's iteration order.
        if (!this.proxyMap.isEmpty()) {
            sb.append("<proxy_list>");
            for (String key : this.proxyMap.keySet()) {
                sb.append(this.proxyMap.get(key).toXML());
            }
            sb.append("</proxy_list>");
        }
        if (!this.ssoApps.isEmpty()) {
            sb.append("<sso_app_list>");
            for (String key : this.ssoApps.keySet()) {
                sb.append(this.ssoApps.get(key).toXML());
            }
            sb.append("</sso_app_list>");
        }
        sb.append("</sso_provider>");
        return sb.toString();
    }
}
