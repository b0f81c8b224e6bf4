package nets.sso.agent.v2020.authcheck;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.common.bindings.HttpForm;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.v2020.webservice.AgentServiceProxy;
import nets.sso.agent.v2020.webservice.ReceiveRequest;
import nets.sso.agent.v2020.webservice.ReceiveResponse;
import nets.sso.agent.v2020.webservice.SendRequest;

/**
 * 중복로그인 정보를 처리해주는 클래스.
 */
public class DupCheck {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private AuthCheck authCheck;

    private String reqID;
    private String dupTime;
    private String dupIP;
    private String dupUserID;
    private String timeoutMinutes;

    private String prevSessionID;
    private String currSessionID;
    private String ssoSite;
    private String returnUrl;

    /**
     * 생성자.
     * 
     * @param authCheck AuthCheck
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws AgentException 입력받은 ssoRequest 값을 읽을 수 없을 때 오류가 발생한다.
     */
    public DupCheck(AuthCheck authCheck, HttpServletRequest request, HttpServletResponse response) throws AgentException {

        this.authCheck = authCheck;
        this.request = request;
        this.response = response;

        // All fields below come from this one payload. ReceiveRequest throws AgentException when
        // the payload cannot be read.
        String encString = request.getParameter("ssoRequest");

        ReceiveRequest receiveRequest = new ReceiveRequest(authCheck.getSsoProvider(), encString);
        // The keys must match the payload exactly. "reqid" is lower case, unlike the other keys.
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

    /**
     * 중복 로그인시도한 시간.
     * 
     * @return 로그인시도한 시간
     */
    public String getDupTime() {
        return this.dupTime;
    }

    /**
     * 중복 로그인시도한 IP.
     * 
     * @return 중복 로그인시도한 IP
     */
    public String getDupIP() {
        return this.dupIP;
    }

    /**
     * 중복 로그인 시도한 상대 로그인 아이디.
     * 
     * @return 중복 로그인 시도한 상대 로그인 아이디
     */
    public String getDupUserID() {
        return this.dupUserID;
    }

    /**
     * 유저가 선택한 로그인 유무에 상관없이 업데이트 되는 중복로그인 예외시간.
     * 
     * @return 중복로그인 예외시간
     */
    public String getTimeoutMinutes() {
        return this.timeoutMinutes;
    }

    /**
     * 중복 로그인을 선택시, 새로운 sso 로그인을 시도한다.
     * 
     * @return 로그인 credential
     * @throws AgentException DuplicationLogon api failure를 발생시킬 수 있다.
     */
    public String processLogon() throws AgentException {

        // The choice is recorded on the server as Used before the credential is built. If the
        // update fails, no credential is produced.
        this.updateDuplication("Used");

        String logonCredential;

        SendRequest sendRequest = new SendRequest(authCheck.getSsoProvider());
        sendRequest.setMethod("DuplicationLogon"); // Method
        // The DuplicationLogon request uses API version 3 and carries the duplication id plus the
        // previous and current session ids.
        sendRequest.setVersion("3"); // API Version
        sendRequest.addData("dupId", this.reqID);
        sendRequest.addData("prevId", this.prevSessionID);
        sendRequest.addData("currId", this.currSessionID);

        // Create Logon Credential
        logonCredential = SSOCrypt.getInstance().encrypt(authCheck.getSsoProvider().getCryptoType(), authCheck.getSsoProvider().getCryptoKey(),
            sendRequest.toXml());

        // SPA 방식 여부를 판단한다.
        String agentType = request.getHeader("SSOAgent-Type");

        // SPA clients get the credential string back and submit it themselves. Nothing is written
        // to the response.
        if (!Utility.isNullOrEmpty(agentType) && agentType.equalsIgnoreCase("SPA")) {
            return logonCredential;
        }

        // Submit Logon Credential
        HttpForm httpForm = new HttpForm();

        // Other clients get an auto-submitting form posting the credential to the site's logon URL
        // with credType DUPCHOICE.
        httpForm.setActionURL(authCheck.getSsoSite().getLogonUrl(this.request));

        httpForm.addHiddenControl("returnURL", this.returnUrl);
        httpForm.addHiddenControl("credential", logonCredential);
        httpForm.addHiddenControl("credType", "DUPCHOICE");
        httpForm.addHiddenControl("ssosite", this.ssoSite);
        httpForm.addOnLoadScript("document.forms.form.submit();");

        httpForm.write(request, response);
        // An empty return means the form has already been written to the response.
        return Utility.EMPTY_STRING;
    }

    private void updateDuplication(String status) throws AgentException {

        AgentServiceProxy agentServiceProxy = new AgentServiceProxy(this.authCheck.getSsoProvider(),
            this.authCheck.getSsoProvider().isValidateSecureChannel());

        // 선택된 결과를 업데이트(Used or Canceled)한다.
        ReceiveResponse receiveResponse = agentServiceProxy.updateDuplication(this.reqID, status, this.dupUserID, Utility.getClientIP(request));

        // Any error code other than NoException becomes FailedToCallSSOService, with the server
        // code in the message.
        if (!receiveResponse.getData("errorCode").equals(AgentExceptionCode.NoException.toString())) {
            throw new AgentException(AgentExceptionCode.FailedToCallSSOService,
                "Failed call 'updateDuplication'. Server returns error code '" + receiveResponse.getData("errorCode") + "'.");
        }
    }

    /**
     * 중복 로그인을 취소하고 returnURL로 이동한다.
     */
    public void processCancel() throws AgentException {

        // The cancellation is recorded first. An update failure throws before anything is written.
        this.updateDuplication("Canceled");

        // SPA 방식 여부를 판단한다.
        String agentType = request.getHeader("SSOAgent-Type");

        if (!Utility.isNullOrEmpty(agentType) && agentType.equalsIgnoreCase("SPA")) {
            return;
        }

        // Submit form to returnURL
        HttpForm httpForm = new HttpForm();

        // Non-SPA clients are sent back to the returnUrl taken from the ssoRequest payload.
        httpForm.setActionURL(this.returnUrl);

        httpForm.addOnLoadScript("document.forms.form.submit();");

        httpForm.write(request, response);
    }
}
