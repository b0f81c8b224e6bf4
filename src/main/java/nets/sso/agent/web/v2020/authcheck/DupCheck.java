/*
 * Handles the user's answer to a duplicate-logon prompt. The constructor reads the prompt's fields
 * from the provider-encoded "ssoRequest" parameter. processLogon and processCancel then report
 * "Used" or "Canceled" to the SSO service through updateDuplication. They either answer a
 * single-page client with a JSON string or write an auto-submitting HTML form. On logon, the JSON
 * or form also carries an encrypted credential from getLogonCredential naming the duplication
 * request and both session ids.
 */
package nets.sso.agent.web.v2020.authcheck;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.common.bindings.HttpForm;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v2020.common.webservice.AgentServiceProxy;
import nets.sso.agent.web.v2020.common.webservice.ReceiveRequest;
import nets.sso.agent.web.v2020.common.webservice.ReceiveResponse;
import nets.sso.agent.web.v2020.common.webservice.SendRequest;

public class DupCheck {

    private HttpServletRequest request;
    private HttpServletResponse response;
    private AuthCheck authCheck;

    private String reqID;        // Duplicated logon request id
    private String dupTime;      // Logon duplication time
    private String dupIP;        // IP address of the duplicated logon
    private String dupUserID;    // Duplicated logon user id
    private String timeoutMinutes;  // Duplicated logon time out minutes

    private String prevSessionID;   // Previous user session id
    private String currSessionID;   // Current user session id

    private String ssoSite;      // SSO site passed on to the provider login
    private String returnUrl;    // URL to return to after logon or cancel

    public DupCheck(AuthCheck authCheck, HttpServletRequest request, HttpServletResponse response) throws AgentException {

        this.authCheck = authCheck;
        this.request = request;
        this.response = response;

        String encString = request.getParameter("ssoRequest");

        // Each field below is read by its key from this request, decoded with the same SSO
        // provider that later drives the service proxy and credential encryption.
        ReceiveRequest receiveRequest = new ReceiveRequest(authCheck.getSsoProvider(), encString);

        this.reqID = receiveRequest.getData("reqid");
        this.dupIP = receiveRequest.getData("dupIP");
        this.dupTime = receiveRequest.getData("dupTime");
        this.dupUserID = receiveRequest.getData("dupUserID");
        this.prevSessionID = receiveRequest.getData("prevSessionID");
        this.currSessionID = receiveRequest.getData("currSessionID");
        this.ssoSite = receiveRequest.getData("ssoSite");
        this.returnUrl = receiveRequest.getData("returnUrl");
        this.timeoutMinutes = receiveRequest.getData("timeoutMinutes");
    }

    public String getDupTime() {
        return dupTime;
    }

    public String getDupIP() {
        return dupIP;
    }

    public String getDupUserID() {
        return dupUserID;
    }

    public String getTimeoutMinutes() {
        return timeoutMinutes;
    }

    /**
     * Returns JSON only when the SSOAgent-Type header equals SPA, ignoring case. For any other
     * request it writes the form to the response and returns an empty string.
     */
    public String processLogon() throws AgentException {

        StringBuilder sb = new StringBuilder();

        String contentType = request.getHeader("SSOAgent-Type");
        if (StrUtil.isNotEmpty(contentType) && contentType.equalsIgnoreCase("SPA")) {
            sb.append("{");
            // In the SPA branch an AgentException from the status update or credential encryption
            // becomes result false with the exception's code and message. The credential is
            // requested only after the update succeeds.
            try {
                // Report the duplication status to the SSO service
                updateDuplication("Used");

                sb.append("\"result\": true,")
                        .append("\"errorCode\": 0,")
                        .append("\"errorMessage\": \"\",")
                        .append("\"credential\": \"" + getLogonCredential() + "\"");

            } catch (AgentException e) {
                sb.append("\"result\": false,")
                        .append("\"errorCode\": " + e.getExceptionCode().getValue() + ",")
                        .append("\"errorMessage\": \"" + e.getMessage() + "\"");
            }
            sb.append("}");
        } else {
            // Report the duplication status to the SSO service
            updateDuplication("Used");

            // Post the logon credential to the provider login page
            HttpForm httpForm = new HttpForm();
            // Outside SPA mode, exceptions from the update above propagate, so no form is written
            // when the service rejects the status. The form posts returnURL, credential, credType
            // DUPCHOICE and ssosite to the provider login URL and submits itself on load.
            httpForm.setActionURL(authCheck.getSsoSite().getProviderLoginUrl(request));
            httpForm.addHiddenControl("returnURL", returnUrl);
            httpForm.addHiddenControl("credential", getLogonCredential());
            httpForm.addHiddenControl("credType", "DUPCHOICE");
            httpForm.addHiddenControl("ssosite", ssoSite);
            httpForm.addOnLoadScript("document.forms.form.submit();");
            httpForm.write(request, response);
        }
        return sb.toString();
    }

    /**
     * Builds a DuplicationLogon version 3 request holding the duplication id and the previous and
     * current session ids. It serialises the request to XML and encrypts it with the provider's
     * crypto type and key; the result is the credential the provider login receives.
     */
    private String getLogonCredential() throws AgentException {

        SendRequest sendRequest = new SendRequest(authCheck.getSsoProvider());
        sendRequest.setMethod("DuplicationLogon");
        sendRequest.setVersion("3");
        sendRequest.addData("dupId", this.reqID); // Duplication id
        sendRequest.addData("prevId", this.prevSessionID);  // Previous session id
        sendRequest.addData("currId", this.currSessionID);  // Current session id

        return SSOCrypt.getInstance().encrypt(authCheck.getSsoProvider().getCryptoType(),
                authCheck.getSsoProvider().getCryptoKey(),
                sendRequest.toXml());
    }

    /**
     * Sends the status with the request id, duplicated user id and client IP, checking the secure
     * channel when the provider requires it. Any error code other than NoException's text becomes
     * FailedToCallSSOService, quoting the returned code.
     */
    private void updateDuplication(String status) throws AgentException {

        AgentServiceProxy agentServiceProxy
                = new AgentServiceProxy(authCheck.getSsoProvider(), authCheck.getSsoProvider().isValidateSecureChannel());
        ReceiveResponse receiveResponse
                = agentServiceProxy.updateDuplication(reqID, status, dupUserID, WebUtil.getClientIP(request));

        if (!receiveResponse.getData("errorCode").equals(AgentExceptionCode.NoException.toString())) {
            throw new AgentException(AgentExceptionCode.FailedToCallSSOService,
                    "Failed call 'updateDuplication'. Server returns error code '"
                            + receiveResponse.getData("errorCode") + "'.");
        }
    }

    /**
     * Mirrors processLogon with status Canceled. SPA clients get JSON without a credential, and
     * others are sent back to returnUrl by a self-submitting form with no hidden fields.
     */
    public String processCancel() throws AgentException {

        StringBuilder sb = new StringBuilder();

        String contentType = request.getHeader("SSOAgent-Type");
        if (StrUtil.isNotEmpty(contentType) && contentType.equalsIgnoreCase("SPA")) {
            sb.append("{");
            try {
                // Report the duplication status to the SSO service
                updateDuplication("Canceled");

                sb.append("\"result\": true,")
                        .append("\"errorCode\": 0,")
                        .append("\"errorMessage\": \"\"");

            } catch (AgentException e) {
                sb.append("\"result\": false,")
                        .append("\"errorCode\": " + e.getExceptionCode().getValue() + ",")
                        .append("\"errorMessage\": \"" + e.getMessage() + "\"");
            }
            sb.append("}");
        } else {
            // Report the duplication status to the SSO service
            updateDuplication("Canceled");

            // Go back to the return URL
            HttpForm httpForm = new HttpForm();
            httpForm.setActionURL(returnUrl);
            httpForm.addOnLoadScript("document.forms.form.submit();");
            httpForm.write(request, response);
        }
        return sb.toString();
    }
}
