/*
 * Represents one SSO provider entry. loadAgentConfig reads the provider's url, code and ip from
 * the local agent configuration, asks the auth server for the SSO policy through
 * AgentServiceProxy, and passes the returned XML to parseSsoPolicy. parseSsoPolicy fills the
 * session, MFA, port and service-page settings, then builds the proxy list, the site list and the
 * AgentConf from the same document. SSOConfig matches request host names against the site list
 * with isExistSsoSite and getCurrentSSOSite, and getBaseUrl joins the policy's fqdn, port settings
 * and context path into a base address.
 */
package nets.sso.agent.v2020.conf;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.enums.PortType;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.web.common.xml.XmlConf;
import nets.sso.agent.v2020.conf.proxy.SsoProxyProvider;
import nets.sso.agent.v2020.webservice.AgentServiceProxy;
import nets.sso.agent.v2020.webservice.ReceiveResponse;
import nets.sso.agent.web.v2020.conf.Mfa;

public class SSOProvider {
    private String agentCode = "";
    private String agentIp = "";

    private String ssoServicePage = Utility.EMPTY_STRING;
    private String loginServicePage = Utility.EMPTY_STRING;
    private String loginWaServicePage = Utility.EMPTY_STRING;
    private String logoutServicePage = Utility.EMPTY_STRING;

    private String serviceUrl = Utility.EMPTY_STRING;
    /**
     * Used until loadAgentConfig reads the 'timeout' value, which falls back to the same 5000 when
     * it is absent.
     */
    private int connectTimeout = 5000;
    private boolean validateSecureChannel = false;

    private String fqdn = Utility.EMPTY_STRING;
    /**
     * Stays INVALID unless setCryptoType is called; parseSsoPolicy does not set it.
     */
    private CryptEncType cryptoType = CryptEncType.INVALID;
    private String cryptoKey = Utility.EMPTY_STRING;
    private Mfa mfa;

    private boolean ipCheckYn = false;
    private boolean deviceDnaYn = false;
    private boolean naYn = true;
    /**
     * The field default is 0, but a parsed policy that omits naSec gives 3, so the value depends
     * on whether a policy has been loaded.
     */
    private int naSec = 0;

    private String contextPath = Utility.EMPTY_STRING;
    private int idleMin = 0;
    private int idleCheckMin = 0;
    private String tokenName = Utility.EMPTY_STRING;

    private PortType portType;
    private String portHttp;
    private String portHttps;

    private boolean dupYn = false;
    private int dupCheckMin = 0;

    private int tokenHour = 0;
    /**
     * Stays -1 until loadAgentConfig stores the policyVersion returned by the auth server.
     */
    private int policyVer = -1;

    private String configCookie;

    /**
     * Cleared and rebuilt on each policy parse, while proxyList is only appended to, with
     * duplicates skipped by addProxy.
     */
    private List<SSOSite> siteList = new ArrayList<SSOSite>();
    private List<SsoProxyProvider> proxyList = new ArrayList<SsoProxyProvider>();

    /**
     * Back-reference passed in by SSOConfig.load for the provider's owner.
     */
    private SSOConfig ssoConfig;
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

    public String getFqdn() {
        return fqdn;
    }

    public String getCryptoKey() { return cryptoKey; }

    public void setCryptoKey(String cryptoKey) { this.cryptoKey = cryptoKey; }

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

    public int getIdleCheckMin() { return idleCheckMin; }

    public int getDupCheckMin() { return dupCheckMin; }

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
     * Falls back to BOTH when the value is null, empty or matches no constant. A constant matches
     * when its toString equals the value exactly or its name equals it ignoring case, so "both"
     * gives BOTH.
     */
    private void setPortType(String portType) {
    	// default value is BOTH
    	this.portType = PortType.BOTH;
    	
        for (PortType type : PortType.values()) {
            if (type.toString().equals(portType) || type.name().equalsIgnoreCase(portType)) {
                this.portType = type;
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

    public boolean getDupYn() { return dupYn; }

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
        return ssoServicePage;
    }

    public String getLoginServicePage() {
        return loginServicePage;
    }

    public String getLoginWaServicePage() {
        return loginWaServicePage;
    }
    
    public String getLogoutServicePage() {
        return logoutServicePage;
    }

    protected String getTokenName() {
        return tokenName;
    }

    public String getConfigCookie() {
        return configCookie;
    }

    protected SSOConfig getSsoConfig() {
        return ssoConfig;
    }

    public AgentConf getAgentConf() {
        return agentConf;
    }

    /**
     * sso proxy list를 반환한다.
     */
    public List<SsoProxyProvider> getProxyList() {
        return proxyList;
    }

    /**
     * The url, code and ip values are required, and a missing one raises MissingConfig before any
     * remote call is made. timeout defaults to 5000 and validateSecureChannel defaults to false.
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

        // Get Policy
        ReceiveResponse receiveResponse = new AgentServiceProxy(this, this.validateSecureChannel).populateConfig(this.agentCode, this.agentIp, Utility.getJavaFullVersion());
        String errorCode = receiveResponse.getData("errorCode");
        // Any code other than the text of NoException is treated as failure, and the server's code
        // and message are copied into a FailedToCallSSOService exception.
        if (!errorCode.equals(AgentExceptionCode.NoException.toString())) {
            throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Received error code ('" + errorCode + "') and error message ('" + receiveResponse.getData("errorMessage") + "') from auth server.");
        }

        // Integer.parseInt throws NumberFormatException, not AgentException, when policyVersion is
        // missing or not numeric.
        this.setPolicyVer(Integer.parseInt(receiveResponse.getData("policyVersion")));

        // The returned policy body gets a UTF-8 XML declaration so it parses as a complete
        // document, which matches the UTF-8 bytes that parseSsoPolicy feeds to the parser.
        String policyXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + receiveResponse.getData("policyXml");

        parseSsoPolicy(policyXml);
    }

    /**
     * Parses the policy and overwrites this provider's settings from its ssoPolicy/ssoProvider
     * node. It then adds proxies, rebuilds the sites and creates the AgentConf, in that order. Any
     * missing required node or value raises InvalidConfigFileFormat.
     */
    protected void parseSsoPolicy(String policyXml) throws AgentException {
        try {
            XmlConf xmlConfig = null;

            try {
                xmlConfig = XmlConf.init(new ByteArrayInputStream(policyXml.getBytes("UTF-8")));
            } catch (Exception ex) {
                throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, ex.getMessage());
            }

            // Runs on the whole policy before any checks below, so it takes effect even when this
            // policy is later rejected.
            ResourceConfig.reload(xmlConfig);

            Property property = xmlConfig.getProperty("/ssoPolicy/ssoProvider");
            if (property == null) {
                throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'ssoPolicy/ssoProvider' node in policyXML.");
            }
            
            // All values are assigned before fqdn, contextPath and configCookie are validated, so
            // a rejected policy leaves this provider partly overwritten.
            this.fqdn = property.getString("fqdn", "");
            this.idleMin = property.getInt("idleMin", 0);
            this.idleCheckMin = property.getInt("idleCheckMin", 5);
            this.contextPath = property.getString("contextPath", "");
            this.dupYn = property.getBoolean("dupLoginYn", false);
            this.dupCheckMin = property.getInt("dupCheckMin", 5);
            // When the policy omits the MFA settings, MFA is off, the cookie is empty, both steps
            // are enabled and the expiry is 0.
            this.mfa = new Mfa(property.getBoolean("mfaYn", false),
                    property.getString("mfaCookie", ""),
                    property.getBoolean("mfaOneStep", true),
                    property.getBoolean("mfaTwoStep", true),
                    property.getInt("mfaExpireMin", 0));
            this.tokenHour = property.getInt("tokenHour", 0);
            this.setPortType(property.getString("portType"));
            // Ports are kept as strings and used verbatim by getBaseUrl; the defaults are 8443 for
            // https and 8090 for http.
            this.portHttps = property.getString("portHttps", "8443");
            this.portHttp = property.getString("portHttp", "8090");
            this.configCookie = property.getString("configCookie", "");
            this.ipCheckYn = property.getBoolean("ipCheckYn", false);
            this.deviceDnaYn = property.getBoolean("deviceDnaYn", false);
            this.naYn = property.getBoolean("naYn", true);
            this.naSec = property.getInt("naSec", 3);
            this.ssoServicePage = property.getString("ssoService", "ssoService.do");
            this.loginServicePage = property.getString("loginService", "loginService.do");
            this.loginWaServicePage = property.getString("logonWaService", "wa/loginwa.do");
            this.logoutServicePage = property.getString("logoutService", "logoutService.do");

            if (StrUtil.isNullOrEmpty(this.fqdn)) {
                throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "The 'fqdn' value is missing from the SSO policy.");
            }
            if (StrUtil.isNullOrEmpty(this.contextPath)) {
                throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "The 'contextPath' value is missing from the SSO policy.");
            }
            if (StrUtil.isNullOrEmpty(this.configCookie)) {
                throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "The 'fqdn' configCookie is missing from the SSO policy.");
            }

            // The list is not cleared first, so parsing again keeps earlier proxies and relies on
            // addProxy to skip equal ones.
            Property[] properties = property.childProperties("proxyList/proxyPdr");
            for (Property p : properties) {
                addProxy(new SsoProxyProvider(this, p));
            }
            
            Property[] pDomains = xmlConfig.getProperties("/ssoPolicy/ssoAppList/domain");
            // A missing domain node set is an error, but an empty array is accepted and leaves
            // siteList empty.
            if (pDomains == null) {
                throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'ssoPolicy/domain' node in policyXML.");
            } else {
                siteList.clear();
                for (Property p : pDomains) {
                	siteList.add(new SSOSite(this, p));
                }
            }

            Property pAgentConf = xmlConfig.getProperty("/ssoPolicy/agentConf");
            if (pAgentConf == null) {
                throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, "Can not find the 'domain/site/agentConf' node in policyXML.");
            } else {
                agentConf = new AgentConf(this, pAgentConf);
            }
        } finally {
            // The full policy XML is logged at SYSTEM level whether parsing succeeded or threw.
            SsoLogger.log(AgentConf.LogLevel.SYSTEM, "[ssoPolicy]" + System.getProperty("line.separator") + policyXml, null);
        }
    }

    /**
     * Compares fqdn with each site's fqdn ignoring case and returns true at the first match; an
     * empty site list gives false. The trace of each compared pair is logged at DEBUG in the
     * finally block, so it is written on an early return as well.
     */
    protected boolean isExistSsoSite(String fqdn) {
        StringBuffer sb = new StringBuffer();
        try {
            if ((siteList == null) || (siteList.size() == 0)) {
                sb.append("Site policy does not exist in SSO policy.");
            } else {
                sb.append("ssoProvider(").append(this.fqdn).append(")").append(LiteralConst.NEW_LINE);
                for (SSOSite ssoSite : siteList) {
                    sb.append("ssoSite(").append(ssoSite.getSiteFqdn()).append(").(").append(fqdn).append(")").append(LiteralConst.NEW_LINE);
                    if (ssoSite.getSiteFqdn().equalsIgnoreCase(fqdn))
                        return true;
                }
            }
            return false;
        } finally {
            SsoLogger.log(AgentConf.LogLevel.DEBUG, sb.toString(), null);
        }

    }

    /**
     * Uses the same case-insensitive match as isExistSsoSite but without logging, and returns the
     * matching site itself.
     */
    public SSOSite getCurrentSSOSite(String serverName) {
        if ((siteList == null) || (siteList.size() == 0))
            return null;
        for (SSOSite ssoSite : siteList) {
            if (ssoSite.getSiteFqdn().equalsIgnoreCase(serverName))
                return ssoSite;
        }
        return null;
    }

    /**
     * Builds the address from a scheme, fqdn, an optional port, contextPath and a trailing slash.
     * HTTP type always uses http and portHttp, and BOTH follows the request's scheme. Any other
     * type uses https and portHttps.
     */
    public String getBaseUrl(HttpServletRequest request) throws AgentException {
        String scheme;
        String port;

        // 포트 타입이 both라면, 현재 페이지의 프로토콜에 맞춰서 사용한다. 
        if (this.portType == PortType.BOTH) {
            // Any scheme other than "http" in any case selects https. This path reads agentConf,
            // so a policy must already have been parsed.
            if ("http".equalsIgnoreCase(this.agentConf.getScheme(request))) {
                scheme = "http://";
                port = this.portHttp;
            } else {
                scheme = "https://";
                port = this.portHttps;
            }
        }
        // 포트 타입이 HTTP일 경우에는 HTTP 프로토콜과 포트를 사용하고, 
        else if (this.portType == PortType.HTTP) {
            scheme = "http://";
            port = this.portHttp;
        }
        // 그 외의 경우에는 HTTPS 프로토콜과 포트를 사용한다.
        else {
            scheme = "https://";
            port = this.portHttps;
        }

        return String.format("%s%s%s%s%s", scheme, this.fqdn, ((port.equals("80") || port.equals("443")) ? "" : ":" + port), this.contextPath, "/");
    }
    
    /**
     * Duplicates are detected with List.contains, which relies on SsoProxyProvider's equals, and a
     * repeat is dropped silently.
     */
    private void addProxy(SsoProxyProvider proxyProvider) {
        if (proxyList.contains(proxyProvider)) {
            return;
        }
        
        proxyList.add(proxyProvider);
    }
}
