/*
 * Turns an outgoing response into SSOResponse XML. The responseTo attribute carries the id of the
 * request being answered. toXml signs the flattened data with a SHA-256 keyed by the id, encrypts
 * the same text with the configured crypto type and key, and fills the header fields set by
 * ConnSendFormat. ConnReceiveResponse on the other side checks expiry, responseTo and this
 * signature.
 */
package nets.sso.agent.web.v9.core;

import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.Xml;

public class ConnSendResponse extends ConnSendFormat {

    private static String formatXml =
        "<SSOResponse id=\"%s\" responseTo=\"%s\" version=\"%s\" time=\"%s\" endTime=\"%s\" method=\"%s\" agentCode=\"%s\" appCode=\"%s\" deviceIp=\"%s\" deviceId=\"%s\">" + "<data>%s</data><signature>%s</signature>" +
            "</SSOResponse>";

    /**
     * requestID becomes responseTo, which the receiver compares with the id of the request it
     * sent.
     */
    public ConnSendResponse(ConnProxy connProxy, String appCode, String requestID) {
        super(connProxy, appCode);

        setResponseTo(requestID);
    }

    public String toXml() throws SSOException {

        if (StrUtil.isNullOrEmpty(getVersion())) {
            throw new SSOException(SSOExceptionCode.FAILED_CALL_SERVICE,
                    "The version of SSOResponse is empty.");
        }

        // A response with null data is refused before any hashing or encryption.
        if (null == getData()) {
            throw new SSOException(SSOExceptionCode.FAILED_CALL_SERVICE,
                    "The data of SSOResponse is empty..");
        }

        String plainData = StrUtil.join(getData(), ",", "=");

        // The signature is set before the format call so that getSignature returns it. The key is
        // the id from its seventh character on.
        setSignature(SSOCrypto.getInstance().encrypt(CryptoType.SHA256, getId().substring(6), plainData));

        return String.format(formatXml, getId(), getResponseTo(), getVersion(),
                                   DateUtil.format("yyyyMMddHHmmss", getTime()),
                                   DateUtil.format("yyyyMMddHHmmss", getEndTime()), getMethod(),
                                   Xml.toAttrValue(getAgentCode()), Xml.toAttrValue(getAppCode()),
                                   Xml.toAttrValue(getDeviceIP()), Xml.toAttrValue(getDeviceID()),
                                   SSOCrypto.getInstance().encrypt(getCryptoType(), getCryptoKey(),
                                                                   plainData),
                                   getSignature());
    }

}
