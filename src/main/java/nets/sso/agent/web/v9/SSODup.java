/*
 * Collects the details of a duplicated login from the request's ssoRequest value. The constructor
 * does all the work: it resolves that value through ConnProxy.resolveDUP, copies the named fields
 * out of the result, then asks ConnProxy.getDupCred for a credential keyed by the request id and
 * the previous and current session ids. After that the object only hands back fixed values, and
 * toJson turns a subset of them into a JSON reply.
 */
package nets.sso.agent.web.v9;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v9.core.ConnProxy;
import nets.sso.agent.web.v9.core.ConnReceiveRequest;

public class SSODup
{
    private String dupID;
    private String dupUserID;
    private String dupIP;
    private String dupTime;
    private String dupReturnURL;

    private String dupTimeoutMin;
    private String dupCredential;

    private String loginUrl;
    private String appID;

    public SSODup(ConnProxy connProxy, HttpServletRequest request, String loginUrl, String appID) throws SSOException {
        String ssoRequest = WebUtil.getRequestValue(request, "ssoRequest", "");
        // A missing or empty ssoRequest stops construction with a MissingParam SSOException before
        // any call to connProxy is made.
        if (StrUtil.isNullOrEmpty(ssoRequest)) {
            throw new SSOException(SSOExceptionCode.MissingParam, "No data was passed to handle duplicated login.");
        }

        ConnReceiveRequest dupInfo = connProxy.resolveDUP(ssoRequest);
        this.dupID = dupInfo.getData("reqid");
        this.dupUserID = dupInfo.getData("dupUserID");
        this.dupIP = dupInfo.getData("dupIP");
        this.dupTime = dupInfo.getData("dupTime");
        this.dupReturnURL = dupInfo.getData("returnUrl");
        this.dupTimeoutMin = dupInfo.getData("timeoutMinutes");
        // The credential comes from a second connProxy call, so it is fetched only after
        // resolveDUP has returned.
        this.dupCredential = connProxy.getDupCred(dupInfo.getData("reqid"), dupInfo.getData("prevSessionID"), dupInfo.getData("currSessionID"));

        this.loginUrl = loginUrl;
        this.appID = appID;
    }

    public String getDupID() {
        return dupID;
    }

    public String getDupUserID() {
        return dupUserID;
    }

    public String getDupIP() {
        return dupIP;
    }

    public String getDupTime() {
        return dupTime;
    }

    public String getDupReturnURL() {
        return dupReturnURL;
    }

    public String getDupTimeoutMin() {
        return dupTimeoutMin;
    }

    public String getDupCredential() {
        return dupCredential;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getAppID() {
        return appID;
    }
    /**
     * Writes result true and errorCode 0 as constants. String values are escaped and quoted, but
     * timeoutMinutes is written bare, so "30" becomes 30 and an empty or null value becomes null.
     * dupID, the return URL, the login URL and the app ID are left out.
     */
    public String toJson()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{")
          .append("\"result\": true,")
          .append("\"errorCode\": 0,")
          .append("\"userID\": \""+Encode.escapeJson(getDupUserID())+"\",")
          .append("\"time\": \""+Encode.escapeJson(getDupTime())+"\",")
          .append("\"ip\": \""+Encode.escapeJson(getDupIP())+"\",")
          .append("\"timeoutMinutes\": "+(StrUtil.isNullOrEmpty(getDupTimeoutMin()) ? "null" : getDupTimeoutMin())+",")
          .append("\"credential\": \""+Encode.escapeJson(getDupCredential())+"\"")
          .append("}");

        return sb.toString();
    }

}
