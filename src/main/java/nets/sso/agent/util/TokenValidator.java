/*
 * Reads the NSSO-CODE and NSSO-TOKEN request headers, passes them with a new AuthToken to the
 * SsoConfig instance for verification, and returns the token as a map of strings. No exception
 * thrown in the verifying block reaches the caller. An AgentException becomes its code plus a
 * localized message, a NullPointerException becomes the MissingConfig code with a fixed message,
 * and any other throwable becomes the NotDefinedException code. The AuthToken starts with the
 * NoException code, so a successful verification leaves errCode at that value.
 */
package nets.sso.agent.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.util.token.conf.AuthToken;
import nets.sso.agent.util.token.conf.SsoConfig;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.StrUtil;

public class TokenValidator {

    private static final String HEADER_TOKEN = "NSSO-TOKEN";
    private static final String HEADER_CODE = "NSSO-CODE";

    public static Map<String,String> verifyToken(HttpServletRequest request){
        AuthToken authToken = new AuthToken();

        try {
            try{
                String headerCode = request.getHeader(HEADER_CODE);
                String headerToken = request.getHeader(HEADER_TOKEN);

                // The site code is checked before the token, so a request lacking both headers
                // reports MissingSSOSite.
                if(StrUtil.isNullOrEmpty(headerCode))
                    throw new AgentException(AgentExceptionCode.MissingSSOSite);

                if(StrUtil.isNullOrEmpty(headerToken))
                    throw new AgentException(AgentExceptionCode.InvalidCookieValue);

                SsoConfig.getInstance().verifyToken(authToken, headerCode, headerToken);
            } catch (AgentException e) {

                authToken.setErrCode(e.getExceptionCode().getValue());
                // The message lookup has its own catch so that a failure there keeps the error
                // code already set and leaves errMsg as it was.
                try {
                    authToken.setErrMsg(SsoConfig.getInstance().getResource(request, e.getExceptionCode().getValue()));
                } catch (Exception e1) {
                }

            } catch (NullPointerException e) {
                authToken.setErrCode(AgentExceptionCode.MissingConfig.getValue());
                authToken.setErrMsg("The policy is empty. Please check the settings.");
            }
        } catch (Throwable e) {
            authToken.setErrCode(AgentExceptionCode.NotDefinedException.getValue());
        }

        return authToken.toMap();

    }

}
