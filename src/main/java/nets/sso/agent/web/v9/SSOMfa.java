package nets.sso.agent.web.v9;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.ConvertUtil;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v9.core.ConnProxy;
import nets.sso.agent.web.v9.core.ConnReceiveResponse;

/**
 * This class handles multi-factor authentication.
 * If multi-factor authentication enters the 2nd stage, an object of this class is generated.
 */
public class SSOMfa
{

    private String mfaID;
    private String mfaUserID;
    private String mfaMethod;
    private String mfaDevice;
    private String mfaTimeoutMin;

    private String loginFullUrl;
    private String returnURL;

    public SSOMfa(ConnProxy connProxy, HttpServletRequest request, String loginFullUrl, String appCode) throws SSOException {
        // The ID comes from the "tfaID" request value. When it is empty, construction fails with
        // MissingParam and no proxy call is made.
        String mfaID = WebUtil.getRequestValue(request, "tfaID", "");
        if (StrUtil.isNullOrEmpty(mfaID)) {
            throw new SSOException(SSOExceptionCode.MissingParam, "ID value for multi-factor authentication was not passed.");
        }

        ConnReceiveResponse mfaInfo = connProxy.resolveMFA(appCode, mfaID);
        // A status of "false", in any letter case, ends construction with the server's own error
        // code and message.
        if (mfaInfo.getData("status").equalsIgnoreCase("false")) {
            // A missing or non-numeric errorCode falls back to NOT_DEFINED, so an error is still
            // raised.
            int errorCode = ConvertUtil.parseInt(mfaInfo.getData("errorCode"), SSOExceptionCode.NOT_DEFINED.getValue());
            String errorMessage = mfaInfo.getData("errorMessage");
            throw new SSOException(new SSOExceptionCode(errorCode), errorMessage);
        }

        // Fields are only set after the status check passes. A failed response therefore never
        // yields a partly filled object.
        this.mfaID = mfaID;
        this.mfaUserID = mfaInfo.getData("userID");
        this.mfaMethod = mfaInfo.getData("method");
        this.mfaDevice = mfaInfo.getData("device");
        this.mfaTimeoutMin = mfaInfo.getData("timeout");

        this.loginFullUrl = loginFullUrl;
        // The return URL is read from the "returnURL" request value and is empty when absent. It
        // is not taken from the MFA response.
        this.returnURL = WebUtil.getRequestValue(request, "returnURL", "");
    }

    /**
     * 다중 인증 ID값을 반환한다.
     * @return
     */
    public String getMfaID() {
        return mfaID;
    }

    /**
     * 다중 인증 사용자 ID값을 반환한다.
     * @return
     */
    public String getMfaUserID() {
        return mfaUserID;
    }

    /**
     * 다중 인증 방법을 반환한다.
     * @return
     */
    public String getMfaMethod() {
        return mfaMethod;
    }

    /**
     * 다중 인증 기기 정보를 반환한다.
     * @return
     */
    public String getMfaDevice() {
        return mfaDevice;
    }

    /**
     * 다중 인증용 정보의 유효 시간(분)을 반환한다.
     * @return
     */
    public String getMfaTimeoutMin() {
        return mfaTimeoutMin;
    }

    /**
     * 로그인 화면 URL을 반환한다.
     * @return
     */
    public String getLoginFullUrl() {
        return loginFullUrl;
    }

    /**
     * 최초 인증을 요청한 화면 URL을 반환한다.
     * @return
     */
    public String getReturnURL() {
        return returnURL;
    }
}
