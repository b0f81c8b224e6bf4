package nets.sso.agent.v2020.webservice;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.ConvertUtil;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.v2020.conf.AgentConf;
import nets.sso.agent.v2020.conf.SSOConfig;
import nets.sso.agent.v2020.conf.SSOProvider;

/**
 * Client for the SSO agent service. Each call wraps a SendRequest, encrypts it with the provider's
 * current crypto type and key, and posts it as the ssorequest form field. The key itself comes
 * from getWebServiceKey.
 */
public class AgentServiceProxy {

	private static final String ssoKeystorePassword = "changeit";

	/**
	 * https 통신 시 지원하는 SSL(TLS) 버전.
	 */
	private static List<String> sslProtocols = new ArrayList<String> (Arrays.asList("TLSv1.3", "TLSv1.2", "TLSv1.1", "TLS1", "TLS", "SSLv3"));

	private SSOProvider ssoProvider;

	private boolean validateSecureChannel = false;

	/**
	 * Construction with the SSO provider.
	 * @param ssoProvider
	 * @param validateSecureChannel : if this value is true, Agent validates the server certificate set in TLS.
	 */
	public AgentServiceProxy(SSOProvider ssoProvider, boolean validateSecureChannel) {
		this.ssoProvider = ssoProvider;
		this.validateSecureChannel = validateSecureChannel;
	}

	/**
	 * Construction with the SSO provider; the server certificate is validated as the provider's validateSecureChannel says.
	 * @param ssoProvider
	 */
	public AgentServiceProxy(SSOProvider ssoProvider) {
		this.ssoProvider = ssoProvider;
		// The certificate check follows the provider's own setting.
		this.validateSecureChannel = ssoProvider.isValidateSecureChannel();
	}

	/**
	 * GetWebServiceKey Method
	 * @throws AgentException
	 */
	public void getWebServiceKey() throws AgentException {

		// create request body
		String requestBody = "ip=" + ssoProvider.getAgentIp() + ",code=" + ssoProvider.getAgentCode();
		byte[] strByte;
		try {
			// This exchange runs before any key exists, so the body is only Base64-encoded, not
			// encrypted. The plain body has the form "ip=<agent ip>,code=<agent code>".
			strByte = requestBody.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AgentException(AgentExceptionCode.FailedToEncrypt, e);
		}

		requestBody = "ssorequest=" + Encode.base64(strByte);

        // The service URL is a format pattern whose placeholder takes the method name, here
        // "WSKey".
        String requestUrl = String.format(ssoProvider.getServiceUrl(), "WSKey");

		// do http request and response
		String result = new CallHttp().request(requestUrl, "getWebServiceKey", requestBody, ssoProvider.getConnectTimeout(), this.validateSecureChannel);

		// parse http result
		strByte = Decode.base64(result);
		try {
			result = new String(strByte, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AgentException(AgentExceptionCode.FailedToDecrypt, e);
		}

		// The decoded reply is a comma-separated list of key=value pairs, read here for result,
		// type, key and errorcode.
		Dictionary<String, String> dicResult = Utility.toDictionary(result, ",", "=", true);

		// Only an OK result replaces the provider's crypto type and key. Any other result leaves
		// them as they were and throws.
		if (dicResult.get("result").equalsIgnoreCase("OK")) {
			ssoProvider.setCryptoType(SSOCrypt.getCryptEncType(dicResult.get("type")));
			ssoProvider.setCryptoKey(dicResult.get("key"));

		} else {
			throw new AgentException(AgentExceptionCode.InvalidSSOSite, "The getWebServiceKey method received a '" + dicResult.get("errorcode") + "' error code from the server.");
			
		}
	}

	/**
	 * GenerateKey method
	 * @param siteCode
	 * @return
	 * @throws AgentException
	 */
	public ReceiveResponse generateKey(String siteCode) throws AgentException {
		// SendRequest 생성
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("GenerateKey");
		sendRequest.setVersion("1");
		sendRequest.addData("misc", siteCode);

		// Agent Service 호출하고 결과를 return
		return callAgentService(sendRequest);
	}

	/**
	 * RenewMfa method for MFA
	 * @param tfaId
	 * @param userId
	 * @return
	 * @throws AgentException
	 */
	public ReceiveResponse renewTfa(String tfaId, String userId) throws AgentException {
		// SendRequest 생성
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("RenewMfa");
		sendRequest.setVersion("1");
		sendRequest.addData("tfaID", tfaId);
		sendRequest.addData("userID", userId);

		// Agent Service 호출하고 결과를 return
		return callAgentService(sendRequest);
	}

	/**
	 * ChoiceDuplication method for session duplication control
	 * @param reqID
	 * @param status
	 * @param logonID
	 * @param userIP
	 * @return
	 * @throws AgentException
	 */
	public ReceiveResponse updateDuplication(String reqID, String status, String logonID, String userIP) throws AgentException {
		// SendRequest 생성
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("ChoiceDuplication");
		sendRequest.setVersion("3");
		sendRequest.addData("dupId", reqID);
		sendRequest.addData("status", status);
		// ..Extra parameter for ChoiceDuplication api
		sendRequest.addData("userId", logonID);
		sendRequest.addData("userIp", userIP);

		// Agent Service 호출하고 결과를 return
		return callAgentService(sendRequest);
	}

	/**
	 * Call SSO Service (CheckDuplication)
	 * @param token
	 * @param siteCode
	 * @return
	 * @throws AgentException
	 */
	public ReceiveResponse checkDuplication(String token, String siteCode) throws AgentException {
		// send request 생성
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("CheckDuplication");
		sendRequest.setVersion("1");
		sendRequest.addData("token", token);
		sendRequest.addData("code", siteCode);

		// Agent Service 호출하고 결과를 return
		return callAgentService(sendRequest);
	}

	/**
	 * Call SSO Service (CheckTimeout)
	 * @param token
	 * @param siteCode
	 * @return
	 * @throws AgentException
	 */
	public ReceiveResponse checkTimeout(String token, String siteCode) throws AgentException {
		// send request 생성
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("CheckTimeout");
		sendRequest.setVersion("1");
		sendRequest.addData("token", token);
		sendRequest.addData("code", siteCode);

		// Agent Service 호출하고 결과를 return
		return callAgentService(sendRequest);
	}

	/**
	 * Call SSO Service (CheckAcl)
	 * @param token
	 * @param siteCode
	 * @return
	 * @throws AgentException
	 */
	public ReceiveResponse checkAcl(String token, String siteCode) throws AgentException {
		// send request 생성
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("CheckAcl");
		sendRequest.setVersion("1");
		sendRequest.addData("token", token);
		sendRequest.addData("code", siteCode);
		callWS(sendRequest);

		// Agent Service 호출하고 결과를 return
		return callAgentService(sendRequest);
	}

	/**
	 * CheckLive method for WebService Key Status.
	 * @return
	 * @throws AgentException
	 */
	public boolean checkLive() throws AgentException {

		// With live checks turned off, the service is reported alive without any call.
		if (!ssoProvider.getAgentConf().getCheckLiveYn()) {
			return true;
		}

		// SendRequest 생성
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("CheckLive");
		sendRequest.setVersion("1");
		sendRequest.addData("providerFqdn", ssoProvider.getFqdn());

		// Agent Service 호출하고 결과를 return
		ReceiveResponse receiveResponse = callAgentService(sendRequest);

		// Check Agent Policy Version
		String receivePolicyVersion = receiveResponse.getData("policyVersion");
		if (StrUtil.isNotEmpty(receivePolicyVersion)) {
			// An unparseable version becomes -1 and never triggers a reload. Any other mismatch,
			// higher or lower, reloads the whole SSO configuration.
			int receiveVersion = ConvertUtil.parseInt(receivePolicyVersion, -1);
			if (receiveVersion > -1 && receiveVersion != ssoProvider.getPolicyVer()) {
				// reload SSO Config
				SSOConfig.getInstance().reLoad();
			}
		}

		// Alive means the returned errorCode equals the name of NoException, ignoring case.
		return receiveResponse.getData("errorCode").equalsIgnoreCase(AgentExceptionCode.NoException.toString());
	}

	/**
	 * Try Log Connect
	 *
	 * @param token
	 * @param siteCode
	 * @throws AgentException
	 */
	public void logConnect(String token, String siteCode) throws AgentException {
		// send request
		SendRequest sendRequest = new SendRequest(ssoProvider);
		// Set method name
		sendRequest.setMethod("LogConnect");
		// Log calls go through callWS directly, so the reply is neither parsed nor checked.
		sendRequest.setVersion("1");
		sendRequest.addData("token", token);
		sendRequest.addData("code", siteCode);

		// Agent Service 호출
		callWS(sendRequest);
	}

	/**
	 * do Populate Config of Agent Provider.
	 * @param agentCode
	 * @param ip
	 * @param environment
	 * @return
	 * @throws AgentException
	 */
	public ReceiveResponse populateConfig(String agentCode, String ip, String environment) throws AgentException {
		// SendRequest 생성
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("PopulateConfig");
		sendRequest.setVersion("2020");
		sendRequest.addData("code", agentCode);
		sendRequest.addData("ip", ip);
		sendRequest.addData("environment", environment);

		// Agent Service 호출하고 결과를 return
		return callAgentService(sendRequest);
	}

	/**
	 * Requests token for other device.
	 * @param userID
	 * @param sessionValue
	 * @param artifactParam
	 * @param sourceID
	 * @param targetID
	 * @return
	 * @throws AgentException
	 */
	public ReceiveResponse requestArtifact(String userID, String sessionValue, String artifactParam, String sourceID, String targetID) throws AgentException {

		// create a request for AgentService
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("RequestArtifact");
		sendRequest.setVersion("1");
		sendRequest.addData("userID", userID);
		// The session value is packed into a single field as "sessionValue=<value>".
		sendRequest.addData("artifactBody", "sessionValue" + "=" + sessionValue);
		sendRequest.addData("artifactParam", artifactParam);
		sendRequest.addData("sourceID", sourceID);
		sendRequest.addData("targetID", targetID);

		// do request and return a response
		return callAgentService(sendRequest);
	}

	/**
	 * Resolve another device token for access to web application.
	 * @param artifactId
	 * @param code
	 * @return
	 * @throws AgentException
	 */
	public ReceiveResponse resolveArtifact(String artifactId, String code) throws AgentException {

		// create a request for AgentService
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("ResolveArtifact");
		sendRequest.setVersion("1");
		sendRequest.addData("artifactID", artifactId);
		sendRequest.addData("targetID", code);

		// do request and return a response
		return callAgentService(sendRequest);
	}

	/**
	 * Perform request for Logon with device token
	 * @param deviceHeader
	 * @param code
	 * @return
	 * @throws AgentException
	 */
	public ReceiveResponse logonWebApplicationUsingDeviceHeader(String deviceHeader, String code) throws AgentException {

		// create a request for AgentService
		SendRequest sendRequest = new SendRequest(ssoProvider);
		sendRequest.setMethod("LogonWebApplicationUsingDeviceHeader");
		sendRequest.setVersion("1");
		sendRequest.addData("NSSO-TOKEN", deviceHeader);
		sendRequest.addData("code", code);

		// do request and return a response
		return callAgentService(sendRequest);
	}

	/**
	 * callAgentService
	 * @param sendRequest
	 * @return
	 * @throws AgentException
	 */
	private ReceiveResponse callAgentService(SendRequest sendRequest) throws AgentException {

		//validate webservice key
		if (ssoProvider.getCryptoType().equals(CryptEncType.INVALID) || StrUtil.isNullOrEmpty(ssoProvider.getCryptoKey())) {
			// The key is fetched lazily, before the first call or whenever the provider holds no
			// valid type or key.
			getWebServiceKey();
		}

		String result = callWS(sendRequest);

		// 최대 2회 호출
		ReceiveResponse receiveResponse = null;
		try
		{
			// Parsing uses the provider's key and this request's id. A failure here is treated as
			// a stale key: a new key is fetched and the request is sent once more. A second
			// failure propagates, and transport errors from callWS are not retried.
			receiveResponse = new ReceiveResponse(ssoProvider, result, sendRequest.getId());
		}
		catch(AgentException e) {
			// getWebServiceKey 재시도
			getWebServiceKey();
			// 재요청
			result = callWS(sendRequest);
			receiveResponse = new ReceiveResponse(ssoProvider, result, sendRequest.getId());
		}
		return receiveResponse;
	}

	/**
	 * Sends the encrypted request to the agent service and returns the raw result.
	 * @param sendRequest
	 * @return
	 * @throws AgentException
	 */
	private String callWS(SendRequest sendRequest) throws AgentException {
		String result = "";
		// Timing is logged in finally, so failed calls are logged with their duration too, at
		// DEBUG level and with no request attached.
		long start = System.currentTimeMillis();

		try {
			// request 생성
			String requestBody = "ssorequest=" + SSOCrypt.getInstance().encrypt(ssoProvider.getCryptoType(), ssoProvider.getCryptoKey(), sendRequest.toXml());

            // This uses the same URL pattern as the key request, filled with this request's method
            // name.
            String requestUrl = String.format(ssoProvider.getServiceUrl(), sendRequest.getMethod());

            // do http request
			result = new CallHttp().request(requestUrl, sendRequest.getMethod(), requestBody, ssoProvider.getConnectTimeout(), this.validateSecureChannel);

		} finally {
			long time = System.currentTimeMillis() - start;
			SsoLogger.log(AgentConf.LogLevel.DEBUG, String.format("[nsso-agent:callWS:%s] took %d ms.", sendRequest.getMethod(), time), null);
		}

		return result;
	}
}
