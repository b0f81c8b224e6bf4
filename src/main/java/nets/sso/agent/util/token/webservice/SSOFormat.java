package nets.sso.agent.util.token.webservice;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import nets.sso.agent.web.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.DateUtil;
import nets.sso.agent.web.v2020.common.util.StrUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

abstract class SSOFormat
{
    private CryptEncType encType;
    
    private String encKey;

    private String id;

    private String responseTo;

    private String version;

    private Date time;

    private Date endTime;

    private String method;

    private String data;
    
    private String signature;
    
    SSOFormat(CryptEncType encType, String encKey)
    {
        this.encType = encType;
        this.encKey = encKey;

        initSend();
    }

    protected void initSend()
    {
        // 唯一识别号
        this.id = UUID.randomUUID().toString().toUpperCase().replaceAll("-", "");

        // 现在放日时间
        this.time = DateUtil.getUtcNow();

        // 失效时间（5分钟后）
        this.endTime = DateUtil.dateAdd(this.time, Calendar.MINUTE, 5);
    }

    SSOFormat(CryptEncType encType, String encKey, String encString) throws AgentException
    {
        this.encType = encType;
        this.encKey = encKey;
        
        initReceive(encString);
    }

    private void initReceive(String encString) throws AgentException
    {
    	String decString = SSOCrypt.getInstance().decrypt(this.encType, this.encKey, encString);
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
            throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, ex.getMessage());
        }
        
        Element root = doc.getDocumentElement();
        try
        {
            NamedNodeMap nodeMap = root.getAttributes();
            this.id = nodeMap.getNamedItem("id").getNodeValue();
            if ( root.getNodeName().equalsIgnoreCase("SSOResponse") )
            {
                this.responseTo = nodeMap.getNamedItem("responseTo").getNodeValue();
            }
            this.version = nodeMap.getNamedItem("version").getNodeValue();
            this.time = DateUtil.parse("yyyyMMddHHmmss", nodeMap.getNamedItem("time").getNodeValue());
            this.endTime = DateUtil.parse("yyyyMMddHHmmss", nodeMap.getNamedItem("endTime").getNodeValue());
            this.method = nodeMap.getNamedItem("method").getNodeValue();

            NodeList subNodes = root.getChildNodes();
            for (int j = 0; j < subNodes.getLength(); j++)
            {
                Node subNode = subNodes.item(j);
                if ( subNode.getNodeType() == Element.ELEMENT_NODE )
                {
                    if ( subNode.getNodeName().equalsIgnoreCase("data") )
                    {
                        this.data = SSOCrypt.getInstance().decrypt(this.encType, this.encKey, subNode.getChildNodes().item(0).getNodeValue());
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

    CryptEncType getEncType() {
        return encType;
    }

    void setEncType(CryptEncType encType) {
        this.encType = encType;
    }

    String getEncKey() {
        return encKey;
    }

    void setEncKey(String encKey) {
        this.encKey = encKey;
    }

    String getId() {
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

    void setVersion(String version) {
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

    String getMethod() {
        return method;
    }

    void setMethod(String method) {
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
