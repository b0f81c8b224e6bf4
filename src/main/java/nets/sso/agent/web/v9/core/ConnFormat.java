/*
 * Holds the header fields and key/value payload of messages exchanged with the SSO agent service,
 * together with the cipher type and key that protect them. A ConnProxy seeds the crypto settings,
 * agent code and agent IP at construction. Subclasses fill the remaining fields through chained
 * setters that return this. Entries added through addData are stored URL-encoded, and getData(key)
 * decodes them on the way out.
 */
package nets.sso.agent.web.v9.core;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;

class ConnFormat {
    private CryptoType cryptoType;
    private String cryptoKey;
    private String id;
    private String responseTo;
    private String version;
    private Date time;
    private Date endTime;
    private String method;
    private String appCode;
    private String agentCode;
    private String deviceIP;
    private String deviceID;
    private String plainData;
    private Map<String, String> data;
    private String signature;

    /**
     * The crypto settings are copied from the proxy once, so a later key change on the proxy
     * reaches this object only through setCryptoType and setCryptoKey. deviceID starts empty and
     * has no setter.
     */
    ConnFormat(ConnProxy connProxy) {
        this.cryptoType = connProxy.getCryptoType();
        this.cryptoKey = connProxy.getCryptoKey();
        this.agentCode = connProxy.getAgentCode();
        this.deviceIP = connProxy.getAgentIP();
        this.deviceID = "";
    }

    protected CryptoType getCryptoType() { return cryptoType; }
    void setCryptoType(CryptoType cryptoType) { this.cryptoType = cryptoType; }

    protected String getCryptoKey() { return cryptoKey; }
    void setCryptoKey(String cryptoKey) { this.cryptoKey = cryptoKey; }

    String getId() { return id; }
    ConnFormat setId(String id) { this.id = id; return this; }

    String getResponseTo() { return responseTo; }
    ConnFormat setResponseTo(String responseTo) { this.responseTo = responseTo; return this; }

    String getVersion() { return version; }
    ConnFormat setVersion(String version) { this.version = version; return this; }

    Date getTime() { return time; }
    ConnFormat setTime(Date time) { this.time = time; return this; }

    Date getEndTime() { return endTime; }
    ConnFormat setEndTime(Date endTime) { this.endTime = endTime; return this; }

    String getMethod() { return method; }
    ConnFormat setMethod(String method) { this.method = method; return this; }

    /**
     * A null app code reads as an empty string.
     */
    String getAppCode() {
        if (appCode == null)
            return "";
        return this.appCode;
    }
    ConnFormat setAppCode(String appCode) { this.appCode = appCode; return this; }

    String getAgentCode() { return agentCode; }

    String getDeviceIP() { return deviceIP; }
    ConnFormat setDeviceIP(String deviceIP) { this.deviceIP = deviceIP; return this; }

    String getDeviceID() { return deviceID; }

    String getPlainData() { return plainData; }
    ConnFormat setPlainData(String plainData) { this.plainData = plainData; return this; }

    Map<String, String> getData() { return data; }
    ConnFormat setData(Map<String, String> dataMap) { this.data = dataMap; return this;}

    /**
     * Returns "" for a null or empty map or a missing key. Otherwise it URL-decodes the stored
     * value, undoing the encoding that addData applies.
     */
    public String getData(String key) {
        if (data == null || data.isEmpty())
            return "";
        if (!data.containsKey(key))
            return "";
        return Decode.url(data.get(key));
    }
    /**
     * The map is created before the key check, so an add with an empty key still leaves an empty
     * map behind. A null or empty value is stored as "", and a repeated key overwrites the earlier
     * value.
     */
    ConnFormat addData(String key, String value) {
        if (this.data == null) {
            this.data = new HashMap<>();
        }
        if (StrUtil.isNullOrEmpty(key)) {
            return this;
        }
        value = (StrUtil.isNullOrEmpty(value)) ? "" : Encode.url(value);
        this.data.put(key, value);
        return this;
    }

    String getSignature() { return signature; }
    ConnFormat setSignature(String signature) { this.signature = signature; return this; }
}
