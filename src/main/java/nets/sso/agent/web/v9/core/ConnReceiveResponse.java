/*
 * Checks an incoming response as soon as it is built, so no instance exists unless every check
 * passes. The checks run in this order: the end time must not be in the past, responseTo must
 * equal the id of the request that was sent, and the SHA-256 signature must match. Each failure
 * throws SSOException with FAILED_CALL_SERVICE.
 */
package nets.sso.agent.web.v9.core;

import java.util.Map;

import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.StrUtil;

public class ConnReceiveResponse extends ConnReceiveFormat {

    private Map<String, String> dataMap = null;

    public ConnReceiveResponse(ConnProxy connProxy, String encString, String requestID)
            throws SSOException {
        super(connProxy, encString);
        validateData(requestID);
    }

    /**
     * requestID is optional. When it is null or empty, the responseTo link is skipped and only the
     * expiry and signature checks apply. For example, requestID "A1" against responseTo "A2"
     * throws, while an empty requestID accepts any responseTo.
     */
    private void validateData(String requestID) throws SSOException {

        if (getEndTime().before(DateUtil.getUtcNow())) {
            throw new SSOException(SSOExceptionCode.FAILED_CALL_SERVICE,
                    "The response was expired('" + getMethod() + "').");
        }

        if (StrUtil.isNotEmpty(requestID) && !requestID.equals(getResponseTo())) {
            throw new SSOException(SSOExceptionCode.FAILED_CALL_SERVICE,
                                   "The responseTo value is different from requestID.");
        }

        // The key is the id without its first six characters, the same key ConnSendResponse uses
        // when it signs.
        String hash = SSOCrypto.getInstance().encrypt(CryptoType.SHA256, getId().substring(6),
                                                      getPlainData());

        if (false == hash.equalsIgnoreCase(getSignature())) {
            throw new SSOException(SSOExceptionCode.FAILED_CALL_SERVICE,
                    "The sign value is different('" + getMethod() + "').");
        }

    }
}
