/*
 * Turns an encrypted message from the SSO server into a populated ConnFormat. The whole document
 * is decrypted with the proxy's session cipher and parsed as XML, and its header attributes are
 * copied into the inherited fields. Its separately encrypted data element is decrypted and split
 * into key/value pairs. All of this runs in the constructor, so an instance exists only if every
 * step succeeded.
 */
package nets.sso.agent.web.v9.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.web.common.xml.XmlConf;

public class ConnReceiveFormat extends ConnFormat {
    /**
     * super must run first because initReceive decrypts with the crypto type and key that the base
     * constructor copied from the proxy.
     */
    public ConnReceiveFormat(ConnProxy connProxy, String encString) throws SSOException {
        super(connProxy);
        initReceive(encString);
    }

    /**
     * Init parse an encrypted XML from SSO server
     *
     * @param encString: The encrypted XML response from SSO server
     */
    private void initReceive(String encString) throws SSOException {
        // Get decrypted xml
        String decString = "";
        // Decryption failures are logged with the raw input at debug level and rethrown as
        // FAILED_DECRYPT.
        try {
            decString = SSOCrypto.getInstance()
                    .decrypt(super.getCryptoType(), super.getCryptoKey(), encString);
        } catch (SSOException e) {
            SSOLogger.log(SSOLogger.LogLevel.DEBUG, "[nsso-agent:SSOFormat:initReceive]" + encString, null);
            throw new SSOException(SSOExceptionCode.FAILED_DECRYPT, e);
        }

        // Text that does not start with < and end with > is treated as a failed decrypt rather
        // than a parse error.
        if (StrUtil.isNullOrEmpty(decString)
                || !(decString.startsWith("<")
                && decString.endsWith(">"))) {

            throw new SSOException(SSOExceptionCode.FAILED_DECRYPT);
        }

        //parse
        XmlConf xmlConf = null;
        try
        {
            // The text is read as UTF-8, and any parse failure becomes InvalidConfigFileFormat,
            // keeping it distinct from decrypt failures.
            InputStream inputStream = new ByteArrayInputStream(decString.getBytes("UTF-8"));
            xmlConf = new XmlConf(inputStream);
        }
        catch (Exception ex)
        {
             throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, ex.getMessage());
        }
        Property property;
        // The root may be SSOResponse or SSORequest. path keeps whichever matched so that the data
        // and signature children are read under it.
        String path = "/SSOResponse";
        property = xmlConf.getProperty(path);
        if (property == null) {
            path = "/SSORequest";
            property = xmlConf.getProperty(path);
        }
        if (property == null) {
            // neither an SSOResponse nor an SSORequest document
             throw new SSOException(SSOExceptionCode.FAILED_CALL_SERVICE);
        }

        try {
            // id
            super.setId(property.getString("id", ""));
            // responseTo
            super.setResponseTo(property.getString("responseTo",""));
            // version
            super.setVersion(property.getString("version",""));
            // time
            super.setTime(DateUtil.parse("yyyyMMddHHmmss",property.getString("time","")));
            // endtime
            super.setEndTime(DateUtil.parse("yyyyMMddHHmmss",property.getString("endTime","")));

            // data
            String encData = xmlConf.getProperty(path + "/data").getValue("");
            // The data element is encrypted a second time with the same session cipher. Its plain
            // text is split on commas and equals signs, so "errorCode=0,policyVersion=3" yields
            // two entries. Any exception in this block becomes FAILED_CALL_SERVICE.
            super.setPlainData(SSOCrypto.getInstance().decrypt(super.getCryptoType(),
                    super.getCryptoKey(), encData));
            super.setData(StrUtil.toMap(super.getPlainData(), ",", "="));
            // signature
            super.setSignature(xmlConf.getProperty(path + "/signature").getValue(""));
        } catch (Exception e) {
            throw new SSOException(SSOExceptionCode.FAILED_CALL_SERVICE, e);
        }
    }
}
