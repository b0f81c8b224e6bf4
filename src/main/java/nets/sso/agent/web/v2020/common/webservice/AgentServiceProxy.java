package nets.sso.agent.web.v2020.common.webservice;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nets.sso.agent.web.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.ConvertUtil;
import nets.sso.agent.web.common.util.Ref;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.v2020.conf.AgentConf;
import nets.sso.agent.web.v2020.conf.SSOConfig;
import nets.sso.agent.web.v2020.conf.SSOProvider;

/**
 * Each service method builds a SendRequest, obtains a key if none is held, encrypts the request
 * and posts it to the method's URL.
 */
public class AgentServiceProxy {
	private static final String ssoKeystorePassword = "changeit";

	private static List<String> sslProtocols = new ArrayList<String>(Arrays.asList("TLSv1.3", "TLSv1.2", 
			"TLSv1.1", "TLS1", "TLS", "SSLv3"));
	
	private SSOProvider ssoProvider;
	/**
	 * Passed to CallHttp on every request. The one-argument constructor leaves it false.
	 */
	private boolean validateSecureChannel = false;


	/**
	 * Constructs an AgentServiceProxy object.
	 * 
	 * @param ssoProvider SSO Provider object
	 */
	public AgentServiceProxy(SSOProvider ssoProvider) {
		this.ssoProvider = ssoProvider;
	}

	public AgentServiceProxy(SSOProvider ssoProvider, boolean validateSecureChannel) {
		this.ssoProvider = ssoProvider;
		this.validateSecureChannel = validateSecureChannel;
	}

	/**
	 * Get Webservice key from ACP Server.
	 * 
	 * @throws AgentException Agent Exception
	 */
	public void getWebServiceKey() throws AgentException {
		// This request is sent base64-encoded but not encrypted, because no key is held yet.
		String requestBody = "ip=" + ssoProvider.getAgentIp() + ",code=" + ssoProvider.getAgentCode();

		byte[] strByte;
		try {
			strByte = requestBody.getBytes("UTF-8");	
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this branch is not reached in
			// practice.
			throw new AgentException(AgentExceptionCode.FailedToEncrypt, e);
		}

		requestBody = "ssorequest=" + Encode.base64(strByte);

		// The service URL is a format string whose %s takes the method name, e.g. ".../%s" becomes
		// ".../WSKey".
		String requestUrl = String.format(ssoProvider.getServiceUrl(), "WSKey");

		String result = new CallHttp().request(requestUrl, "getWebServiceKey", requestBody, ssoProvider.getConnectTimeout(), validateSecureChannel);

		strByte = Decode.base64(result);
		try {
			result = new String(strByte, "UTF-8");	
		} catch (UnsupportedEncodingException e) {
			throw new AgentException(AgentExceptionCode.FailedToDecrypt, e);
		}
	
		Map<String, String> dicResult = StrUtil.toMap(result, ",", "=", true);	
		// Only a "result" value equal to "OK", ignoring case, counts as success. Any other value
		// is reported with the server's errorcode.
		if (dicResult.get("result").equalsIgnoreCase("OK")) { // succeeded
			// The provider keeps this type and key, and every later callWS on it encrypts with
			// them.
			ssoProvider.setCryptoType(SSOCrypt.getCryptEncType(dicResult.get("type")));
			ssoProvider.setCryptoKey(dicResult.get("key"));
		} else {
			throw new AgentException(AgentExceptionCode.InvalidSSOSite,
					"The getWebServiceKey method received a '" + dicResult.get("errorcode") + "' error code from the server.");
		}
	}

	/**
	 * Generates keys for duplication. <br />
	 * Creating a key for the user authentication through ACP server.
	 * 
	 * @param siteCode Site Code
	 * @return Receive object
	 * @throws AgentException Agent Exception
	 */
	public ReceiveResponse generateKey(String siteCode) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);

		sendRequest.setMethod("GenerateKey");
		sendRequest.setVersion("1");
		sendRequest.addData("misc", siteCode);

		return callAgentService(sendRequest);
	}
	
	/**
	 * Sets duplication status on the session.
	 *  
	 * @param reqID DuplicationID
	 * @param status Duplication status
	 * @param logonID User ID
	 * @param userIP User IP
	 * @return Receive object
	 * @throws AgentException Agent Exception
	 */
	public ReceiveResponse updateDuplication(String reqID, String status, String logonID, String userIP) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);

		sendRequest.setMethod("ChoiceDuplication");
		sendRequest.setVersion("3");
		sendRequest.addData("dupId", reqID);
		sendRequest.addData("status", status);
		sendRequest.addData("userId", logonID);
		sendRequest.addData("userIp", userIP);

		return callAgentService(sendRequest);
	}

	/**
	 * Checks duplicate login.
	 * 
	 * @param token Token
	 * @param siteCode Site Code
	 * @return Receive object
	 * @throws AgentException Agent Exception
	 */
	public ReceiveResponse checkDuplication(String token, String siteCode) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);

		sendRequest.setMethod("CheckDuplication");
		sendRequest.setVersion("1");
		sendRequest.addData("token", token);
		sendRequest.addData("code", siteCode);

		return callAgentService(sendRequest);
	}
	
	/**
	 * Checks session expiration.
	 *  
	 * @param token Token
	 * @param siteCode Site Code
	 * @return Receive object
	 * @throws AgentException Agent Exception
	 */
	public ReceiveResponse checkTimeout(String token, String siteCode) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);

		sendRequest.setMethod("CheckTimeout");
		sendRequest.setVersion("1");
		sendRequest.addData("token", token);
		sendRequest.addData("code", siteCode);

		return callAgentService(sendRequest);
	}

	
	/**
	 * Returns ACLs of a user.
	 * 
	 * @param token Token
	 * @param siteCode Site Code
	 * @return Receive object
	 * @throws AgentException Agent Exception
	 */
	public ReceiveResponse checkAcl(String token, String siteCode) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);

		sendRequest.setMethod("CheckAcl");
		sendRequest.setVersion("1");
		sendRequest.addData("token", token);
		sendRequest.addData("code", siteCode);

		callWS(sendRequest);
		
		return callAgentService(sendRequest);
	}

	
	/**
	 * Checks SSO Agent's status (alive or dead).
	 * 
	 * @param refReload set to true when the configuration was reloaded
	 * @return alive or dead
	 * @throws AgentException agent exception
	 */
	public boolean checkLive(Ref<Boolean> refReload) throws AgentException {
		// When live checking is disabled, the agent is reported alive without contacting the
		// server.
		if (!ssoProvider.getAgentConf().getCheckLiveYn()) {
			return true;
		}

		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("CheckLive");
		sendRequest.setVersion("1");
		sendRequest.addData("providerFqdn", ssoProvider.getFqdn());
		ReceiveResponse receiveResponse = callAgentService(sendRequest);
		
		String receivePolicyVersion = receiveResponse.getData("policyVersion");
		if (StrUtil.isNotEmpty(receivePolicyVersion)) {
			// A version that does not parse becomes -1 and is ignored.
			int receiveVersion = ConvertUtil.parseInt(receivePolicyVersion, -1);
			// The configuration is reloaded only when the server's policy version differs.
			// refReload is set only then and is never reset to false here.
			if (receiveVersion > -1 && receiveVersion != ssoProvider.getPolicyVer()) {

				// policy version changed: reload the configuration
				SSOConfig.reLoad();
				refReload.set(true);
			}
		}
		
		// Alive only when the server's errorCode matches NoException, ignoring case.
		return (receiveResponse.getData("errorCode").equalsIgnoreCase(AgentExceptionCode.NoException.toString()));
	}
	
	/**
	 * VerStat service API for logging SSO connection logs.
	 * 
	 * @param token Token
	 * @param siteCode Site Code
	 * @throws AgentException Agent Exception
	 */
	public void logConnect(String token, String siteCode) throws AgentException {	
		SendRequest sendRequest = new SendRequest(ssoProvider);
					
		sendRequest.setMethod("LogConnect");
		sendRequest.setVersion("1");
		sendRequest.addData("token", token);
		sendRequest.addData("code", siteCode);
		
		// Calls callWS directly, so the response is never decoded and no key is fetched or
		// refreshed. A key must already be held on the provider.
		callWS(sendRequest);
		return;
	}

	/**
	 * A method for request of session configuration setting information from the server.
	 * 
	 * @param agentCode Agent Code
	 * @param ip IP
	 * @param environment Environment
	 * @return Receive object
	 * @throws AgentException Agent Exception
	 */
	public ReceiveResponse populateConfig(String agentCode, String ip, String environment) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);

		sendRequest.setMethod("PopulateConfig");
		sendRequest.setVersion("2020");
		sendRequest.addData("code", agentCode);
		sendRequest.addData("ip", ip);
		sendRequest.addData("environment", environment);

		return callAgentService(sendRequest);
	}

	/**
	 * A method for requesting issuing artifact.
	 * 
	 * @param userID User ID
	 * @param sessionValue Session Value
	 * @param artifactParam artifact parameters
	 * @param sourceID sourceID
	 * @param targetID targetID
	 * @return Receive object
	 * @throws AgentException Agent Exception
	 */
	public ReceiveResponse requestArtifact(String userID, String sessionValue,
										   String artifactParam, String sourceID, String targetID) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);

		sendRequest.setMethod("RequestArtifact");
		sendRequest.setVersion("1");
		sendRequest.addData("userID", userID);
		sendRequest.addData("artifactBody", "sessionValue=" + sessionValue);
		sendRequest.addData("artifactParam", artifactParam);
		sendRequest.addData("sourceID", sourceID);
		sendRequest.addData("targetID", targetID);

		return callAgentService(sendRequest);
	}

	/**
	 * A method for requesting resolving artifact.
	 * @param artifactId artifactId
	 * @param code code
	 * @return Receive object
	 * @throws AgentException Agent Exception
	 */
	public ReceiveResponse resolveArtifact(String artifactId, String code) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);

		sendRequest.setMethod("ResolveArtifact");
		sendRequest.setVersion("1");
		sendRequest.addData("artifactID", artifactId);
		sendRequest.addData("targetID", code);

		return callAgentService(sendRequest);
	}

	/**
	 * A method for requesting logon web application.
	 * 
	 * @param artifactID Artifact ID
	 * @param code code
	 * @return Receive object
	 * @throws AgentException Agent Exception
	 */
	public ReceiveResponse logonWebApplication(String artifactID, String code) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);

		sendRequest.setMethod("LogonWebApplication");
		sendRequest.setVersion("1");
		sendRequest.addData("artifactID", artifactID);
		sendRequest.addData("code", code);

		return callAgentService(sendRequest);
	}

	/**
	 * A method for requesting to logon web application using deviceHeader.
	 * @param deviceHeader deviceHeader
	 * @param code code
	 * @return Receive object
	 * @throws AgentException Agent Exception
	 */
	public ReceiveResponse logonWebApplicationUsingDeviceHeader(String deviceHeader, String code) throws AgentException {
		SendRequest sendRequest = new SendRequest(ssoProvider);

		sendRequest.setMethod("LogonWebApplicationUsingDeviceHeader");
		sendRequest.setVersion("1");
		sendRequest.addData("NSSO-TOKEN", deviceHeader);
		sendRequest.addData("code", code);

		return callAgentService(sendRequest);
	}

	/**
	 * Calls the request. If calling fails, get Web Service Key again and try again.
	 * 
	 * @param sendRequest SendRequest object
	 * @return ReceiveResponse object
	 * @throws AgentException Agent Exception
	 */
	private ReceiveResponse callAgentService(SendRequest sendRequest) throws AgentException {
		
		// A key is fetched lazily on the first call, or whenever the held type or key is unusable.
		if (ssoProvider.getCryptoType().equals(CryptEncType.INVALID) || 
				StrUtil.isNullOrEmpty(ssoProvider.getCryptoKey())) {
			getWebServiceKey();
		}
		
		// A failure of this first HTTP call propagates without a retry.
		String result = callWS(sendRequest);

		ReceiveResponse receiveResponse = null;
		// Any AgentException while building the response is handled by refreshing the key and
		// re-sending the same request once. A second failure propagates to the caller.
		try {
			receiveResponse = new ReceiveResponse(ssoProvider, result, sendRequest.getId());
		} catch (AgentException e) {
			getWebServiceKey();
			result = callWS(sendRequest);
			receiveResponse = new ReceiveResponse(ssoProvider, result, sendRequest.getId());
		}
		return receiveResponse;
	}

	/**
	 * Calls the server with the encrypted request and logs the elapsed time.
	 * 
	 * @param sendRequest request
	 * @return API call result
	 * @throws AgentException Agent Exception
	 */
	private String callWS(SendRequest sendRequest) throws AgentException {
		String result;

		//for debug
		long start = System.currentTimeMillis();
		try {
			// The body is encrypted with the key held at call time, so the retry after
			// getWebServiceKey uses the new key.
			String requestBody = "ssorequest=" + SSOCrypt.getInstance()
					.encrypt(ssoProvider.getCryptoType(), ssoProvider.getCryptoKey(), sendRequest.toXml());

	 		String requestUrl = String.format(ssoProvider.getServiceUrl(), sendRequest.getMethod());

			result = new CallHttp().request(requestUrl, sendRequest.getMethod(), requestBody, ssoProvider.getConnectTimeout(), validateSecureChannel);
		} finally {
			long time = (System.currentTimeMillis() - start);
			SsoLogger.log(AgentConf.LogLevel.DEBUG, String.format("[nsso-agent:callWS:%s] took %d ms.", sendRequest.getMethod(), time), null);
		}
		return result;
	}

}
