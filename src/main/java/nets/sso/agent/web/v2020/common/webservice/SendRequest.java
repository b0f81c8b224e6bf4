/*
 * Builds an SSORequest XML string. Callers add pairs with addData, then call toXml, which joins
 * the pairs into one plain string, stores a SHA256 signature and an encrypted copy of it through
 * the inherited setters, and fills the template with the inherited fields. Version, method and at
 * least one addData call are required, or toXml throws AgentException.
 */
package nets.sso.agent.web.v2020.common.webservice;

import java.util.HashMap;
import java.util.Map;

import nets.sso.agent.web.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.v2020.conf.SSOProvider;

public class SendRequest extends SSOFormat
{
    /**
     * Seven %s slots, filled in this order by toXml: id, version, time, endTime, method, data,
     * signature.
     */
    private static String formatXml = "<SSORequest id=\"%s\" version=\"%s\" time=\"%s\" endTime=\"%s\" method=\"%s\"><data>%s</data><signature>%s</signature></SSORequest>";
    private Map<String, String> dataMap = null;

    public SendRequest(SSOProvider ssoProvider)
    {
        super(ssoProvider);
    }

    public void addData(String key, String value) throws AgentException
    {
        if ( null == this.dataMap )
        {
            this.dataMap = new HashMap<>();
        }
        // A repeated key replaces the earlier value.
        this.dataMap.put(key, Encode.url(value, "UTF-8"));
    }

    public String toXml() throws AgentException
    {
        if ( StrUtil.isNullOrEmpty(getVersion()) )
        {
            throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The version of SSORequest is empty.");
        }
        if ( StrUtil.isNullOrEmpty(getMethod()) )
        {
            throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The method of SSORequest is empty.");
        }
        if ( null == this.dataMap )
        {
            throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The data of SSORequest is empty.");
        }

        // Pairs come out in HashMap order, not insertion order; the signature and the data both
        // use this same string.
        String plainData = StrUtil.join(dataMap, ",", "=");
        
        // The key is the id from index 6 on; an id shorter than six characters makes substring
        // throw.
        this.setSignature(SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, getId().substring(6), plainData));
        this.setData(SSOCrypt.getInstance().encrypt(getEncType(), getEncKey(), plainData));

        return String.format(formatXml, getId(), getVersion(), DateUtil.format("yyyyMMddHHmmss", getTime()),
                DateUtil.format("yyyyMMddHHmmss", getEndTime()), getMethod(), getData(), getSignature());
    }
}
