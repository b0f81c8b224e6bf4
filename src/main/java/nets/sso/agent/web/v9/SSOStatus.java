/*
 * Carries an authentication status, a numeric code, an optional message and the request it came
 * from. getMessage fills in missing text from SSOResource by code, while toMap and fromMap move
 * the status, code and raw message to and from a map.
 */
package nets.sso.agent.web.v9;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.v9.core.AuthnStatus;
import nets.sso.agent.web.v9.core.SSOResource;

/**
 * this class provide status from exception processed by SSO
 */
public class SSOStatus
{
    private AuthnStatus status;
    private int code;
    private String message;

    /**
     * Used only by getMessage, to pick the message language when no language is passed.
     */
    private HttpServletRequest request;

    public SSOStatus(AuthnStatus status, int code, String message, HttpServletRequest request) {
        this.status = status;
        this.code = code;
        this.message = message;
        this.request = request;
    }

    public AuthnStatus getStatus() {
        return this.status;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return getMessage(null);
    }

    /**
     * An explicit message is returned as is. Without one, a NO_EXCEPTION code gives an empty
     * string, and any other code is looked up in SSOResource by lang, or by the request when lang
     * is empty; if no SSOResource instance exists, the code itself is returned, so code 5 gives
     * "5".
     */
    public String getMessage(String lang) {
        String msg = this.message;
        if (StrUtil.isNullOrEmpty(msg)) {
            if (this.code == SSOExceptionCode.NO_EXCEPTION.getValue()) {
                msg = "";
            }
            else if (SSOResource.getInstance() == null) {
                msg = String.valueOf(this.code);
            }
        }

        if (StrUtil.isNullOrEmpty(msg) && this.code != SSOExceptionCode.NO_EXCEPTION.getValue()) {
            if (StrUtil.isNullOrEmpty(lang)) {
                msg = SSOResource.getInstance().getResource(request, this.code);
            }
            else {
                msg = SSOResource.getInstance().getResource(lang, this.code);
            }
        }

        return msg;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> data = new HashMap<String, Object>();

        // A null status is stored as the SSO_SUCCESS value, and the message is stored unresolved
        // rather than through getMessage.
        data.put("status", this.status != null ? this.status.getValue() : AuthnStatus.SSO_SUCCESS.getValue());
        data.put("code", this.code);
        data.put("message", this.message);

        return data;
    }

    /**
     * Missing keys fall back to SSO_SUCCESS, NO_EXCEPTION and an empty message; a code that is not
     * an integer makes Integer.parseInt throw. The request field is left unchanged.
     */
    public void fromMap(Map data) {
        this.status = AuthnStatus.get(StrUtil.fromMap(data, "status", AuthnStatus.SSO_SUCCESS.getValue()));
        this.code = Integer.parseInt(StrUtil.fromMap(data, "code", SSOExceptionCode.NO_EXCEPTION.getValue() + ""));
        this.message = StrUtil.fromMap(data, "message", "");
    }
}
