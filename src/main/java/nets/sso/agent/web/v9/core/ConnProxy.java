/*
 * Acts as the client side of the channel to the SSO agent service. Each operation builds a
 * ConnSendRequest with a method name and payload, encrypts its XML with the shared session cipher,
 * posts it over HTTP and parses the reply into a ConnReceiveResponse. getWebServiceKey obtains the
 * session key lazily through an RSA-protected handshake and stores the cipher type and key on this
 * object for later calls. callAgentService retries once with a fresh key on failure and records
 * the provider's reachability in SSOLive. The public key and service URL must be set before the
 * first handshake.
 */
package nets.sso.agent.web.v9.core;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nets.sso.agent.web.common.SSOLogger;
import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.crypto.RSA;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.ConvertUtil;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.SysUtil;
import nets.sso.agent.web.common.util.Xml;
import nets.sso.agent.web.common.webservice.CallHttp;

public class ConnProxy {
    private static final String agentVersion = "9.0.0";
    private static final String ssoKeystorePassword = "changeit";
    private static List<String> sslProtocols = new ArrayList<String>(Arrays.asList("TLSv1.3", "TLSv1.2", "TLSv1.1", "TLS1", "TLS", "SSLv3"));
    /**
     * Passed to every CallHttp request, both the key handshake and normal calls.
     */
    private boolean validateSecureChannel = false;
    /**
     * Handed unchanged to each CallHttp request.
     */
    private int timeout = 5000;
    /**
     * When false, checkLive() skips the LIVE_CHECK call and reports true.
     */
    private boolean checkLive = false;
    private CryptoType cryptoType = CryptoType.AES128;
    /**
     * An empty key signals callAgentService to run the getWebServiceKey handshake before sending.
     */
    private String cryptoKey = "";
    private String agentCode;
    private String agentIP;
    private String serviceUrl;
    private PublicKey publicKey;
    /**
     * Its FQDN keys the SSOLive status entries and fills the LIVE_CHECK payload. Its policy
     * version is compared against the server's in checkLive.
     */
    private SSOProvider ssoProvider;

    ConnProxy() {
    }

    public CryptoType getCryptoType() {
        return cryptoType;
    }

    public String getCryptoKey() {
        return cryptoKey;
    }

    //region Get/Set properties
    public String getAgentCode() { return agentCode; }
    ConnProxy setAgentCode(String agentCode) { this.agentCode = agentCode; return this; }

    public String getAgentIP() { return agentIP; }
    ConnProxy setAgentIP(String agentIP) { this.agentIP = agentIP; return this; }

    ConnProxy setSsoProvider(SSOProvider ssoProvider) { this.ssoProvider = ssoProvider; return this; }

    ConnProxy setValidateSecureChannel(boolean validateSecureChannel) { this.validateSecureChannel = validateSecureChannel; return this; }

    /**
     * Load the agent's public key from an X.509 certificate string.
     *
     * @param x509CertStr :Certificated string
     * @return ConnProxy object
     * @throws SSOException when the key cannot be loaded
     */
    ConnProxy setPublicKey(String x509CertStr) throws SSOException {
        // A certificate that yields no key is reported as MissingConfig here rather than failing
        // later in the handshake.
        this.publicKey = RSA.getPublicKey(x509CertStr);
        if (this.publicKey == null)
        {
            throw new SSOException(SSOExceptionCode.MissingConfig, "Failed to load agent's public key.");
        }
        return this;
    }

    ConnProxy setCheckLive(boolean checkLive) { this.checkLive = checkLive; return this; }

    ConnProxy setTimeout(int timeout) { this.timeout = timeout; return this; }

    ConnProxy setServiceUrl(String serviceUrl) { this.serviceUrl = serviceUrl; return this; }
    //endregion Get/Set properties

    /**
     * Get cryptic key to send with WebService requests
     *
     * @throws SSOException
     */
    private void getWebServiceKey(ConnFormat connFormat) throws SSOException {
        // On IBM Java the hex-encoded public key is sent with the request as secret. If the server
        // echoes a secret, that value is used for decryption in place of the key object.
        boolean isIBM = SysUtil.isJavaIBM();
        // The handshake token is ip, agentcode and the time from DateUtil.getUtcNow formatted as
        // yyyyMMddHHmmss, comma-separated and RSA-encrypted with the configured public key. The
        // agent code is also sent in clear next to it.
        String ssoRequest = "ip=" + this.agentIP +
                ",agentcode=" + this.agentCode +
                ",time=" + DateUtil.format("yyyyMMddHHmmss",
                DateUtil.getUtcNow());
        ssoRequest = RSA.encrypt(ssoRequest, this.publicKey);
        String requestBody = "agentcode=" + this.agentCode +
                "&ssorequest=" + ssoRequest;
        if (isIBM) {
            requestBody += "&secret=" + Encode.hex(this.publicKey.getEncoded());
        }
        String ssoResponse = new CallHttp()
                .request(this.serviceUrl, "getWebServiceKey", requestBody, this.timeout, this.validateSecureChannel);
        if (SSOLogger.isLoggable(SSOLogger.LogLevel.DEBUG))
            SSOLogger.log(SSOLogger.LogLevel.DEBUG, "Response:" + ssoResponse, null);
        // The reply is comma-separated key=value pairs. R=T (case-insensitive) marks success, and
        // ssoresponse carries the encrypted payload.
        Map<String, String> mapResult = StrUtil.toMap(ssoResponse, ",", "=", true);

        //parse as success/failure
        boolean isSuccess = (mapResult.containsKey("R")
                && mapResult.get("R").equalsIgnoreCase("T"));
        if (SSOLogger.isLoggable(SSOLogger.LogLevel.DEBUG))
            SSOLogger.log(SSOLogger.LogLevel.DEBUG, "isSuccess:" + isSuccess, null);

        String encResponse = mapResult.containsKey("ssoresponse") ?
                mapResult.get("ssoresponse") : "";

        // A missing or empty ssoresponse is an INVALID_APP error whether or not R signalled
        // success.
        if (StrUtil.isNullOrEmpty(encResponse)) {
            throw new SSOException(SSOExceptionCode.INVALID_APP, "The (getWebServiceKey) method:: There is no ssoresponse data in the response received.");
        }

        String decrypted;
        // Successful replies are RSA-decrypted. A FAILED_DECRYPT here means the local key and the
        // server key do not pair, and it is reported as FAILED_INIT_CRYPT naming the agent code;
        // other exception codes propagate unchanged.
        if (isSuccess) {
            try {
                decrypted = (isIBM && mapResult.containsKey("secret")) ?
                        RSA.decrypt(encResponse, mapResult.get("secret"))
                        : RSA.decrypt(encResponse, this.publicKey);
            } catch (SSOException e) {
                if (e.getExceptionCode().equals(SSOExceptionCode.FAILED_DECRYPT)) {
                    throw new SSOException(SSOExceptionCode.FAILED_INIT_CRYPT,
                            "The public key set in agent '" + this.agentCode + "' does not pair with the key of the SSO server. Caused:" + e.getMessage());
                } else
                    throw e;
            }
        } else {
            // Failure replies are decoded through SSOCrypto.getDefaultConfigValue instead of RSA,
            // and any exception from that becomes FAILED_INIT_CRYPT.
            try {
                decrypted = SSOCrypto.getInstance().getDefaultConfigValue(false, encResponse);
            } catch (Exception e) {
                throw new SSOException(SSOExceptionCode.FAILED_INIT_CRYPT, e);
            }
        }

        // The decoded text is parsed the same way and must contain errorcode=0. Its type entry
        // picks the cipher, falling back to AES128 when CryptoType.get does not recognise it, and
        // its key entry becomes the session key.
        Map<String, String> dicResult = StrUtil.toMap(decrypted, ",", "=", true);
        if (dicResult.containsKey("errorcode")
                && dicResult.get("errorcode").equals("0")) {
            this.cryptoType = CryptoType.get(dicResult.get("type"), CryptoType.AES128);
            this.cryptoKey = dicResult.get("key");

            // connFormat is null when called from parseReceiveResponse. Otherwise the pending
            // request gets the new settings too, because ConnFormat copied the old ones when it
            // was built.
            if (connFormat != null) {
                connFormat.setCryptoType(this.cryptoType);
                connFormat.setCryptoKey(this.cryptoKey);
            }
        }
        else
        {
            // Any other errorcode, or none at all, fails with INVALID_APP and puts the whole
            // decoded map, joined back together, into the message.
            throw new SSOException(SSOExceptionCode.INVALID_APP, "The getWebServiceKey method received:" + StrUtil.join(dicResult, ",", "="));
        }
    }
   /**
     * Get AgentService Public Key
     *
     * @param authnService:service information
     * @return AgentService Key
     * @throws SSOException
     */
    ConnReceiveResponse getPublicKey(AuthnService authnService) throws SSOException
    {
        // Every request builder below follows the same shape: a ConnSendRequest bound to an app
        // code (null for agent-level calls), a method name that callWS also uses as the HTTP
        // operation name, the agent version and IP, and payload entries added through addData,
        // which URL-encodes them and stores null values as empty strings. Here the application's
        // FQDN is sent as misc.
        ConnSendRequest sendRequest = new ConnSendRequest(this, authnService.getSsoApp().getCode());
        sendRequest
                .setMethod("PUBLIC_KEY")
                .setVersion(ConnProxy.agentVersion)
                .setDeviceIP(getAgentIP())
                .addData("misc", authnService.getSsoApp().getFqdn());

        return callAgentService(sendRequest);
    }
    
    /**
     * Get SSO Key on ESSO master system from SSO server.
     *
     * @param code: App code to get the application information.
     * @return the response carrying the ESSO key
     * @throws SSOException
     */
    ConnReceiveResponse getEssoKey(String code) throws SSOException
    {
        // Unlike the other app-bound calls, the app code is passed in directly and misc is the
        // fixed marker ESSO.
        ConnSendRequest sendRequest = new ConnSendRequest(this, code);
        sendRequest
                .setMethod("ESSO_KEY")
                .setVersion(ConnProxy.agentVersion)
                .setDeviceIP(getAgentIP())
                .addData("misc", "ESSO");
        return callAgentService(sendRequest);
    }

    ConnReceiveResponse checkDuplication(AuthnService authnService, String token) throws SSOException {
        // The token is the only payload. checkTimeout below differs only in its method name.
        ConnSendRequest sendRequest = new ConnSendRequest(this, authnService.getSsoApp().getCode());
        sendRequest
                .setMethod("DUP_CHECK")
                .setVersion(ConnProxy.agentVersion)
                .setDeviceIP(getAgentIP())
                .addData("token", token);

        return callAgentService(sendRequest);
    }

    ConnReceiveResponse checkTimeout(AuthnService authnService, String token) throws SSOException {
        ConnSendRequest sendRequest = new ConnSendRequest(this, authnService.getSsoApp().getCode());
        sendRequest
                .setMethod("TIMEOUT_CHECK")
                .setVersion(ConnProxy.agentVersion)
                .setDeviceIP(getAgentIP())
                .addData("token", token);

        return callAgentService(sendRequest);
    }

    boolean checkLive() throws SSOException {
        // Disabled live checking counts as live without any network call.
        if (!this.checkLive)
            return true;

        try {
            ConnSendRequest sendRequest = new ConnSendRequest(this, null);
            sendRequest.setMethod("LIVE_CHECK")
                    .setVersion(ConnProxy.agentVersion)
                    .setDeviceIP(getAgentIP())
                    .addData("providerFqdn", ssoProvider.getFqdn());

            ConnReceiveResponse receiveResponse = callAgentService(sendRequest);
            String errorCode = receiveResponse.getData("errorCode");

            // Any errorCode other than "0" reports the service as not live.
            if (!errorCode.equals("0"))
                return false;

            // A numeric policyVersion that differs from the provider's current one reloads
            // SSOConf; for example, 7 received while 6 is held triggers a reload. A value that
            // ConvertUtil.parseInt cannot read falls back to -1 and is ignored.
            String receivePolicyVersion = receiveResponse.getData("policyVersion");
            if (StrUtil.isNotEmpty(receivePolicyVersion)) {
                int receiveVersion = ConvertUtil.parseInt(receivePolicyVersion, -1);
                if (receiveVersion > -1) {
                    int currentVersion = ssoProvider.getPolicyVer();
                    if (receiveVersion != currentVersion) {
                        SSOConf.reLoad();
                    }
                }
            }
            return true;
        } catch (SSOException e) {
            // Only a failed service call maps to false. Decryption, configuration and other errors
            // still propagate to the caller.
            if (e.getExceptionCode() == SSOExceptionCode.FAILED_CALL_SERVICE)
                return false;
            else
                throw e;
        }
    }

    void logConnect(AuthnService authnService, String token) throws SSOException {
        ConnSendRequest sendRequest = new ConnSendRequest(this, authnService.getSsoApp().getCode());
        sendRequest
                .setMethod("LOG_AUTHN")
                .setVersion(ConnProxy.agentVersion)
                .setDeviceIP(getAgentIP())
                .addData("token", token);
        
        // Sent through callWS directly, so there is no lazy handshake, no retry on a stale key and
        // no SSOLive update, and the reply is discarded.
        callWS(sendRequest);
    }

    ConnReceiveResponse populateConfig() throws SSOException {
        ConnSendRequest sendRequest = new ConnSendRequest(this, null);
        // The environment entry packs the server name and full Java version into one value.
        sendRequest.setMethod("POLICY")
                .setVersion(ConnProxy.agentVersion)
                .setDeviceIP(getAgentIP())
                .addData("environment", "name=" + SysUtil.serverName()
                        + ",java=" + SysUtil.getJavaFullVersion());

        return callAgentService(sendRequest);
    }

    ConnReceiveResponse requestArtifact(String appCode, String userID, String artifactBody, String artifactParam, String targetID) throws SSOException {
        // Null or empty arguments reach the service as empty values rather than being left out.
        ConnSendRequest sendRequest = new ConnSendRequest(this, appCode);
        sendRequest.setMethod("ARTIFACT_REQUEST")
                .setVersion(ConnProxy.agentVersion)
                .setDeviceIP(getAgentIP())
                .addData("userID", userID)
                .addData("artifactBody", artifactBody)
                .addData("artifactParam", artifactParam)
                .addData("targetID", targetID);

        return callAgentService(sendRequest);
    }

    ConnReceiveResponse resolveArtifact(String appCode, String artifactId) throws SSOException {
        ConnSendRequest sendRequest = new ConnSendRequest(this, appCode);
        sendRequest.setMethod("ARTIFACT_RESOLVE")
                .setVersion(ConnProxy.agentVersion)
                .setDeviceIP(getAgentIP())
                .addData("artifactID", artifactId);

        return callAgentService(sendRequest);
    }

    ConnReceiveResponse login(AuthnService authnService, String artifactID) throws SSOException {
        ConnSendRequest sendRequest = new ConnSendRequest(this, authnService.getSsoApp().getCode());
        sendRequest
                .setMethod("LOGIN_WEBAPP")
                .setVersion(ConnProxy.agentVersion)
                .setDeviceIP(getAgentIP())
                .addData("artifactID", artifactID);

        return callAgentService(sendRequest);
    }

    ConnReceiveResponse loginDeviceHeader(AuthnService authnService, String deviceHeader) throws SSOException {
        ConnSendRequest sendRequest = new ConnSendRequest(this, authnService.getSsoApp().getCode());
        sendRequest
                .setMethod("LOGIN_HEADER")
                .setVersion(ConnProxy.agentVersion)
                .setDeviceIP(getAgentIP())
                .addData("NSSO-TOKEN", deviceHeader);

        return callAgentService(sendRequest);
    }

    public ConnReceiveResponse resolveMFA(String appCode, String mfaID) throws SSOException {
        ConnSendRequest sendRequest = new ConnSendRequest(this, appCode);
        sendRequest.setMethod("MFA_RESOLVE")
                .setVersion(ConnProxy.agentVersion)
                .setDeviceIP(getAgentIP())
                .addData("tfaID", mfaID);

        return callAgentService(sendRequest);
    }

    public ConnReceiveRequest resolveDUP(String ssoRequest) throws SSOException {
        // Parses an incoming encrypted request with the current session key, without the
        // key-refresh retry that parseReceiveResponse uses.
        return new ConnReceiveRequest(this, ssoRequest);
    }
    public String getDupCred(String dupID, String prevSession, String currSession) throws SSOException {
        // Nothing is sent here. The request XML is encrypted with the current session cipher and
        // returned for the caller to pass on, and no handshake runs even when the key is still
        // empty.
        ConnSendRequest sendRequest = new ConnSendRequest(this, null);
        sendRequest.setMethod("LOGIN")
                .setVersion(ConnProxy.agentVersion)
                .setDeviceIP(getAgentIP())
                .addData("dupId", dupID)
                .addData("prevId", prevSession)
                .addData("currId", currSession);

        return SSOCrypto.getInstance().encrypt(this.cryptoType, this.cryptoKey, sendRequest.toXml());
    }

    private ConnReceiveResponse callAgentService(ConnSendRequest sendRequest) throws SSOException {
        // This is the lazy handshake: when no session key is held yet, it is fetched before
        // anything is encrypted.
        if (StrUtil.isNullOrEmpty(this.cryptoKey))
            getWebServiceKey(sendRequest);
        String result = "";
        ConnReceiveResponse receiveResponse = null;
        try
        {
            // Any SSOException from sending, or from decrypting and parsing the reply, triggers
            // one re-handshake and a second send, since a key changed on the server makes the
            // reply unreadable with the old one.
            result = callWS(sendRequest);
            receiveResponse = new ConnReceiveResponse(this, result, sendRequest.getId());
        }
        catch (SSOException e)
        {
            //maybe cryptic key is changed
            getWebServiceKey(sendRequest);
            try
            {
                result = callWS(sendRequest);
            }
            catch (SSOException ex)
            {
                // Only a FAILED_CALL_SERVICE on the second send marks the provider down before
                // rethrowing. An exception from the re-handshake itself, or from parsing the
                // second reply below, propagates without touching SSOLive.
                if (ex.getExceptionCode() == SSOExceptionCode.FAILED_CALL_SERVICE)
                    SSOLive.getInstance().setLive(this.ssoProvider.getFqdn(), false);
                throw ex;
            }
            receiveResponse = new ConnReceiveResponse(this, result, sendRequest.getId());
        }
        // Reaching this point means a reply was parsed, so the provider is recorded as live.
        SSOLive.getInstance().setLive(this.ssoProvider.getFqdn(), true);
        return receiveResponse;
    }

    private String callWS(ConnSendRequest sendRequest) throws SSOException {
        // Encrypts with this proxy's current cipher fields, and logs the elapsed time in finally
        // so that failed calls are timed as well.
        long start = System.currentTimeMillis();
        try {
            String requestBody = "ssorequest=" +
                    SSOCrypto.getInstance().encrypt(this.cryptoType, this.cryptoKey, sendRequest.toXml());
            return new CallHttp()
                    .request(this.serviceUrl, sendRequest.getMethod(), requestBody, this.timeout, this.validateSecureChannel);
        } finally {
            long time = System.currentTimeMillis() - start;
            SSOLogger.log(SSOLogger.LogLevel.DEBUG, String.format("[nsso-agent:callWS:%s] took %d ms.",
                    sendRequest.getMethod(), time), null);    
        }
    }

    ConnReceiveResponse parseReceiveResponse(String ssoResponse) throws SSOException {
        // Handles responses that arrive without a pending request here, so an empty request id is
        // passed. A FAILED_DECRYPT or InvalidConfigFileFormat failure refreshes the session key
        // once and parses again, and a second failure propagates.
        try {
            return new ConnReceiveResponse(this, ssoResponse, "");
        } catch (SSOException e) {
            SSOExceptionCode exceptionCode = e.getExceptionCode();
            if (exceptionCode.equals(SSOExceptionCode.FAILED_DECRYPT) ||
                    exceptionCode.equals(SSOExceptionCode.InvalidConfigFileFormat)) {
                getWebServiceKey(null);
                return new ConnReceiveResponse(this, ssoResponse, "");
            }
            throw e;
        }
    }

    String toXML() {
        // Writes only the connection settings. The session key, cipher type and public key are not
        // serialised.
        StringBuilder sb = new StringBuilder();
        sb.append("<agent-proxy")
                .append(" url=\"").append(Xml.toAttrValue(this.serviceUrl)).append("\"")
                .append(" validateSecureChannel=\"").append(this.validateSecureChannel).append("\"")
                .append(" timeout=\"").append(this.timeout).append("\"")
                .append(" checkLive=\"").append(this.checkLive).append("\"")
                .append(" agentCode=\"").append(this.agentCode).append("\"")
                .append(" agentIP=\"").append(this.agentIP).append("\"")
                .append("/>");
        return sb.toString();
    }

    public String encrypt(String value) throws SSOException {
        // The live check runs first and may reload SSOConf or throw. Encryption then uses the
        // session cipher currently held, with no handshake.
        this.checkLive();
        return SSOCrypto.getInstance().encrypt(this.cryptoType, this.cryptoKey, value);
    }

    public String decrypt(String value) throws SSOException {
        // Mirrors encrypt: live check first, then the current session cipher.
        this.checkLive();
        return SSOCrypto.getInstance().decrypt(this.cryptoType, this.cryptoKey, value);
    }
}
