/*
 * Checks an incoming request right after the base constructor has taken in the encoded string.
 * Because the constructor runs the checks at once, a ConnReceiveRequest exists only if it has not
 * expired and its signature matches. Any failure throws SSOException with FAILED_CALL_SERVICE and
 * the method name.
 */
package nets.sso.agent.web.v9.core;

import java.util.Map;

import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.DateUtil;

public class ConnReceiveRequest extends ConnReceiveFormat {

    private Map<String, String> dataMap = null;

    public ConnReceiveRequest(ConnProxy connProxy, String encString) throws SSOException {
        super(connProxy, encString);
        validateData();
    }

    /**
     * The hash is keyed with the message id from its seventh character on and taken over the plain
     * data, as the send side signs it. A difference only in hex letter case is not treated as a
     * mismatch.
     */
    private void validateData() throws SSOException {
        if (getEndTime().before(DateUtil.getUtcNow())) {
            throw new SSOException(SSOExceptionCode.FAILED_CALL_SERVICE,
                    "The request was expired('" + getMethod() + "').");
        }

        String hash = SSOCrypto.getInstance().encrypt(CryptoType.SHA256, getId().substring(6),
                                                      getPlainData());

        if(false == hash.equalsIgnoreCase(getSignature())) {
            throw new SSOException(SSOExceptionCode.FAILED_CALL_SERVICE,
                    "The sign value is different('" + getMethod() + "').");
        }

    }  
    
}
