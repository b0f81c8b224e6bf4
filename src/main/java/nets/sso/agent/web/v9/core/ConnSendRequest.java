/*
 * Turns an outgoing request into SSORequest XML. toXml flattens the data map into plain text,
 * signs that text with SHA-256 keyed by the id, and encrypts the same text with the configured
 * crypto type and key for the data element. The header attributes come from the values
 * ConnSendFormat set. The receiving side recomputes this hash over the decrypted data before it
 * accepts the message.
 */
package nets.sso.agent.web.v9.core;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.Xml;

public class ConnSendRequest extends ConnSendFormat {

    private static String formatXml =
        "<SSORequest id=\"%s\" version=\"%s\" time=\"%s\" endTime=\"%s\" method=\"%s\" agentCode=\"%s\" appCode=\"%s\" deviceIp=\"%s\" deviceId=\"%s\" >" + "<data>%s</data><signature>%s</signature>" +
            "</SSORequest>";

    public ConnSendRequest(ConnProxy connProxy, String appCode) {
        super(connProxy, appCode);
    }

    public String toXml() throws SSOException {

        // The version has no default, so toXml fails unless a caller has set it.
        if (StrUtil.isNullOrEmpty(getVersion())) {
            throw new SSOException(SSOExceptionCode.FAILED_CALL_SERVICE,
                    "The version of SSORequest is empty.");
        }

        // Data pairs are joined with "," and "=" as separators. This one string is what gets
        // logged, signed and encrypted.
        String plainData = StrUtil.join(getData(), ",", "=");
        
        SSOLogger.log(SSOLogger.LogLevel.DEBUG, "[nsso-agent:SendRequest:" + getMethod() + "]" + plainData, null);

        // The signature must be stored before String.format reads it back through getSignature.
        // With a 32-character id, the key is its last 26 characters.
        setSignature(SSOCrypto.getInstance().encrypt(CryptoType.SHA256, getId().substring(6), plainData));

        // The times are written as yyyyMMddHHmmss. Free-text attributes go through
        // Xml.toAttrValue, and the data element holds only ciphertext.
        return String.format(formatXml, getId(), getVersion(),
                                   DateUtil.format("yyyyMMddHHmmss", getTime()),
                                   DateUtil.format("yyyyMMddHHmmss", getEndTime()), getMethod(),
                                   Xml.toAttrValue(getAgentCode()), Xml.toAttrValue(getAppCode()),
                                   Xml.toAttrValue(getDeviceIP()), Xml.toAttrValue(getDeviceID()),
                                   SSOCrypto.getInstance().encrypt(getCryptoType(), getCryptoKey(),
                                                                   plainData),
                                   getSignature());
    }

}
