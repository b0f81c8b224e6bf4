/*
 * Base for messages exchanged with the SSO server, encrypted with the provider's crypto type and
 * key. One constructor prepares an outgoing message with a fresh id and a five-minute validity.
 * The other decrypts a received message and parses its XML root attributes and its data and
 * signature elements. Subclasses then call validate, which checks expiry, the responseTo link and
 * the signature, and fills the map read by getData. The provider is held and asked for its key at
 * each use.
 */
package nets.sso.agent.web.v2020.common.webservice;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import nets.sso.agent.web.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.v2020.conf.SSOProvider;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

abstract class SSOFormat
{
    private SSOProvider ssoProvider;

    private String id;

    private String responseTo;

    private String version;

    private Date time;

    private Date endTime;

    private String method;

    private String data;
    
    private String signature;

    private Map<String, String> dataMap;
    
    SSOFormat(SSOProvider ssoProvider)
    {
        this.ssoProvider = ssoProvider;

        initSend();
    }

    /**
     * The id is the random UUID in upper case without hyphens, 32 hex characters. For example, a
     * message created at 12:00:00 UTC ends at 12:05:00.
     */
    protected void initSend()
    {
        // 唯一识别号
        this.id = UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");

        // 现在放日时间
        this.time = DateUtil.getUtcNow();

        // 失效时间（5分钟后）
        this.endTime = DateUtil.dateAdd(this.time, Calendar.MINUTE, 5);
    }

    SSOFormat(SSOProvider ssoProvider, String encString) throws AgentException
    {
        this.ssoProvider = ssoProvider;
        
        initReceive(encString);
    }

    private void initReceive(String encString) throws AgentException
    {
    	// The whole message is decrypted before any XML parsing. A result that is empty or holds
    	// no '=' is treated as a decryption failure.
    	String decString = SSOCrypt.getInstance().decrypt(getEncType(), getEncKey(), encString);
    	if (StrUtil.isNullOrEmpty(decString) || !decString.contains("=") )
        {
            throw new AgentException(AgentExceptionCode.FailedToDecrypt);
        }
        
        Document doc = null;  
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations to block external entity expansion
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(decString)));
        }
        catch(Exception ex)
        {
            // Any parse failure, including a rejected DOCTYPE, is reported with the
            // InvalidConfigFileFormat code and the parser's message.
            throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, ex.getMessage());
        }
        
        Element root = doc.getDocumentElement();
        try
        {
            NamedNodeMap nodeMap = root.getAttributes();
            // If a required attribute is missing, getNamedItem returns null, and the resulting
            // NullPointerException is wrapped below as FailedToCallSSOService.
            this.id = nodeMap.getNamedItem("id").getNodeValue();
            // responseTo is read only when the root is named SSOResponse, ignoring case; for any
            // other root it stays null.
            if ( root.getNodeName().equalsIgnoreCase("SSOResponse") )
            {
                this.responseTo = nodeMap.getNamedItem("responseTo").getNodeValue();
            }
            this.version = nodeMap.getNamedItem("version").getNodeValue();
            // Both times are parsed with the pattern yyyyMMddHHmmss.
            this.time = DateUtil.parse("yyyyMMddHHmmss", nodeMap.getNamedItem("time").getNodeValue());
            this.endTime = DateUtil.parse("yyyyMMddHHmmss", nodeMap.getNamedItem("endTime").getNodeValue());
            this.method = nodeMap.getNamedItem("method").getNodeValue();

            NodeList subNodes = root.getChildNodes();
            // Only element children named data or signature, in any case, are used. Other children
            // are ignored, and a later duplicate replaces an earlier one.
            for (int j = 0; j < subNodes.getLength(); j++)
            {
                Node subNode = subNodes.item(j);
                if ( subNode.getNodeType() == Element.ELEMENT_NODE )
                {
                    if ( subNode.getNodeName().equalsIgnoreCase("data") )
                    {
                        // The data element's text is encrypted again inside the message and is
                        // decrypted with the same type and key. An element with no child node
                        // fails with the wrapped exception below.
                        this.data = SSOCrypt.getInstance().decrypt(getEncType(), getEncKey(), subNode.getChildNodes().item(0).getNodeValue());
                    }
                    else if (subNode.getNodeName().equalsIgnoreCase("signature"))
                    {
                        this.signature = subNode.getChildNodes().item(0).getNodeValue();
                    }
                }
            }
        }
        catch(Exception e)
        {
            throw new AgentException(AgentExceptionCode.FailedToCallSSOService, e);
        }
    }

    /**
     * Checks a received message (not expired, an answer to the request when its id is given, signed data)
     * and splits its data.
     * @param requestId id of the request the message answers, or empty
     * @throws AgentException when a check fails
     */
    protected void validate(String requestId) throws AgentException
    {
        // A message whose endTime lies before the current UTC time is rejected; its start time is
        // not checked.
        if ( this.endTime.before(DateUtil.getUtcNow()) )
        {
            throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The message was expired('" + this.method + "').");
        }
        // An empty requestId, which is what ReceiveRequest passes, skips the responseTo check.
        if ( StrUtil.isNotEmpty(requestId) && !requestId.equals(this.responseTo) )
        {
            throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The responseTo value is different from requestID.");
        }
        // The expected signature is SHA256, computed through SSOCrypt over the decrypted data and
        // keyed with the id from its seventh character on. The comparison ignores case, and an id
        // shorter than six characters throws StringIndexOutOfBoundsException.
        String hash = SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, this.id.substring(6), this.data);
        if ( !hash.equalsIgnoreCase(this.signature) )
        {
            throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "The sign value is different('" + this.method + "').");
        }
        // dataMap is set only after every check passes, so getData returns "" for every key until
        // validate succeeds. StrUtil.toMap receives ',' and '=' as its separators.
        this.dataMap = StrUtil.toMap(this.data, ",", "=");
    }

    /**
     * Returns a data value of a received message.
     * @param key key
     * @return the URL-decoded value, or "" when absent
     */
    public String getData(String key)
    {
        String value = (this.dataMap == null) ? null : this.dataMap.get(key);
        // Values are URL-decoded as UTF-8, so a stored "x%20y" or "x+y" returns "x y". Text that
        // cannot be decoded comes back unchanged.
        return (value == null) ? "" : Decode.url(value, "UTF-8");
    }

    // the web-service key is read when used: it may be fetched (WSKey) after the request was built
    CryptEncType getEncType() {
        return ssoProvider.getCryptoType();
    }

    String getEncKey() {
        return ssoProvider.getCryptoKey();
    }

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    String getResponseTo() {
        return responseTo;
    }

    void setResponseTo(String responseTo) {
        this.responseTo = responseTo;
    }

    String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    Date getTime() {
        return time;
    }

    void setTime(Date time) {
        this.time = time;
    }

    Date getEndTime() {
        return endTime;
    }

    void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    String getData() {
        return data;
    }

    void setData(String data) {
        this.data = data;
    }

    String getSignature()
    {
        return this.signature;
    }
    
    protected void setSignature(String signature)
    {
        this.signature = signature;
    }
}
