/*
 * Derives the set of URLs an application needs from its SSOApp configuration and the current
 * request. The constructor prefixes each provider page with the provider base URL, picks the
 * current URL, then setThisUrl builds full login, logout and Kerberos URLs that carry it as
 * returnURL together with the app code as ssosite. The remaining app and provider URLs are copied
 * in, and toMap and fromMap move every field to and from a map under matching keys.
 */
package nets.sso.agent.web.v9;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.binding.HTTP;
import nets.sso.agent.web.common.constant.LiteralConst;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.v9.core.SSOApp;
import nets.sso.agent.web.v9.core.SSOProvider;

/**
 * This class provides several useful urls to redirect and something like that.<br>
 * ex) loginUrl : The url you should redirect to get authenticated.
 */
public class SSOUrl
{
    private String thisUrl;
    private String loginUrl;
    /**
     * The three full URLs are never set directly by the constructor; setThisUrl rebuilds them from
     * the matching base URL each time it runs.
     */
    private String loginFullUrl;
    private String kerberosUrl;
    private String kerberosFullUrl;
    private String logoutUrl;
    private String logoutFullUrl;
    private String ssoUrl;
    private String errorUrl;
    private String failUrl;
    private String essoUrl;
    private String appUrl;
    private String appLoginPageUrl;
    private String appCode;

    public SSOUrl(SSOApp app, HttpServletRequest request, String thisUrl) {
        try {
            // appCode and the base URLs are set before setThisUrl runs, because it reads appCode,
            // loginUrl, logoutUrl and kerberosUrl to build the full URLs.
            this.appCode = app.getCode();

            String providerBaseUrl = app.getProviderBaseUrl(request);
            SSOProvider provider = app.getSsoProvider();

            // Plain concatenation with no separator added, so a base B and a page path P give BP.
            this.loginUrl = providerBaseUrl + provider.getPageLogin();
            this.kerberosUrl = providerBaseUrl + provider.getPageLoginWA();
            this.logoutUrl = providerBaseUrl + provider.getPageLogout();
            this.ssoUrl = providerBaseUrl + provider.getPageSSO();
            this.errorUrl = providerBaseUrl + provider.getPageError();

            // The NSSO-RETURN-URL attribute is set by the SSOAuthn methods that take a returnUrl;
            // when present and non-empty it replaces the thisUrl argument.
            String req_attr_return_url = (String)request.getAttribute("NSSO-RETURN-URL");
            this.setThisUrl(StrUtil.isNullOrEmpty(req_attr_return_url) ? thisUrl : req_attr_return_url);

            this.appUrl = app.getUrl();
            this.appLoginPageUrl = app.getLoginUrl(request);

            // The app's own fail URL wins when non-empty; otherwise the provider's fail URL is
            // used.
            this.failUrl = (StrUtil.isNotEmpty(app.getFailUrl()) ? app.getFailUrl() : provider.getFailUrl());

            this.essoUrl = provider.getEssoUrl();
        }
        finally {
            if (SSOLogger.isLoggable(SSOLogger.LogLevel.DEBUG)) {
                StringBuffer sb = new StringBuffer();
                sb.append(LiteralConst.NEW_LINE)
                        .append("thisUrl:").append(thisUrl).append(LiteralConst.NEW_LINE)
                        .append("loginUrl:").append(loginUrl).append(LiteralConst.NEW_LINE)
                        .append("logoutUrl:").append(logoutUrl).append(LiteralConst.NEW_LINE)
                        .append("kerberosUrl:").append(kerberosUrl).append(LiteralConst.NEW_LINE)
                        .append("ssoUrl:").append(ssoUrl).append(LiteralConst.NEW_LINE)
                        .append("errorUrl:").append(errorUrl).append(LiteralConst.NEW_LINE)
                        .append("failUrl:").append(failUrl).append(LiteralConst.NEW_LINE)
                        .append("appUrl:").append(appUrl).append(LiteralConst.NEW_LINE)
                        .append("essoUrl:").append(essoUrl);

                SSOLogger.log(SSOLogger.LogLevel.DEBUG, sb.toString(), request);
            }
        }
    }

    public String getThisUrl() {
        return thisUrl;
    }

    /**
     * Calling this again later also rebuilds loginFullUrl, logoutFullUrl and kerberosFullUrl, so
     * after each call they carry the new thisUrl and the current appCode.
     */
    public void setThisUrl(String thisUrl) {
        this.thisUrl = thisUrl;
        
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("returnURL", thisUrl);
        parameters.put("ssosite", this.appCode);
        
        this.loginFullUrl = HTTP.createURL(this.loginUrl, parameters);
        this.logoutFullUrl = HTTP.createURL(this.logoutUrl, parameters);
        this.kerberosFullUrl = HTTP.createURL(this.kerberosUrl, parameters);
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getLoginFullUrl() {
        return loginFullUrl;
    }

    public String getKerberosUrl() {
        return kerberosUrl;
    }

    public String getKerberosFullUrl() {
        return kerberosFullUrl;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public String getLogoutFullUrl() {
        return logoutFullUrl;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    public String getFailUrl() {
        return failUrl;
    }

    public String getEssoUrl() {
        return this.essoUrl;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getAppLoginPageUrl() {
        return appLoginPageUrl;
    }

    public String getAppCode() {
        return appCode;
    }

    /**
     * The keys here match those read by fromMap, so the two carry every field across.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("thisUrl", this.getThisUrl());
        data.put("loginUrl", this.getLoginUrl());
        data.put("loginFullUrl", this.getLoginFullUrl());
        data.put("kerberosUrl", this.getKerberosUrl());
        data.put("kerberosFullUrl", this.getKerberosFullUrl());
        data.put("logoutUrl", this.getLogoutUrl());
        data.put("logoutFullUrl", this.getLogoutFullUrl());
        data.put("ssoUrl", this.getSsoUrl());
        data.put("errorUrl", this.getErrorUrl());
        data.put("failUrl", this.getFailUrl());
        data.put("essoUrl", this.getEssoUrl());
        data.put("appUrl", this.getAppUrl());
        data.put("appLoginPageUrl", this.getAppLoginPageUrl());
        data.put("appCode", this.getAppCode());

        return data;
    }

    /**
     * Each missing key becomes an empty string. The full URLs are read back as stored rather than
     * rebuilt, so they stay as saved even if thisUrl differs.
     */
    public void fromMap(Map data) {
        this.thisUrl = StrUtil.fromMap(data, "thisUrl", "");
        this.loginUrl = StrUtil.fromMap(data, "loginUrl", "");
        this.loginFullUrl = StrUtil.fromMap(data, "loginFullUrl", "");
        this.kerberosUrl = StrUtil.fromMap(data, "kerberosUrl", "");
        this.kerberosFullUrl = StrUtil.fromMap(data, "kerberosFullUrl", "");
        this.logoutUrl = StrUtil.fromMap(data, "logoutUrl", "");
        this.logoutFullUrl = StrUtil.fromMap(data, "logoutFullUrl", "");
        this.ssoUrl = StrUtil.fromMap(data, "ssoUrl", "");
        this.errorUrl = StrUtil.fromMap(data, "errorUrl", "");
        this.failUrl = StrUtil.fromMap(data, "failUrl", "");
        this.essoUrl = StrUtil.fromMap(data, "essoUrl", "");
        this.appUrl = StrUtil.fromMap(data, "appUrl", "");
        this.appLoginPageUrl = StrUtil.fromMap(data, "appLoginPageUrl", "");
        this.appCode =    StrUtil.fromMap(data, "appCode", "");
    }

}
