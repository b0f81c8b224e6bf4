/*
 * Obtains and resolves SSO artifacts through the provider's ConnProxy for the current application.
 * The request methods build a body from a session value or the app code and ask the provider for
 * an artifact for a target. They wrap the reply in an SSOReqeuestArtifact together with the login
 * URL, app code and user ID. resolve finds the artifact ID in the request and wraps the provider's
 * reply in an SSOResponseArtifact. Any reply whose status is not "true" becomes an SSOException.
 */
package nets.sso.agent.web.v9.core;

import java.util.HashMap;
import java.util.Map;

import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.ConvertUtil;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v9.SSOReqeuestArtifact;
import nets.sso.agent.web.v9.SSOResponseArtifact;

/**
 * SSOArtifact
 * 
 * AuthnService를 가지고 SSO 설정 정보 중 Artifact와 관련된 설정 정보를 가져와서 return 시켜준다.
 */
public class SSOArtifact {
	/**
	 * Uses the targetID and artifactParam request values plus the current session ID and user; a
	 * missing targetID fails before any provider call.
	 */
	public static SSOReqeuestArtifact request(AuthnService authnService) throws SSOException {

		String target = authnService.getRequestValue("targetID", "");
		String param = authnService.getRequestValue("artifactParam", "");
		if (StrUtil.isNullOrEmpty(target)) { throw new SSOException(SSOExceptionCode.ArtifactMissingTargetID); }

		String body = "sessionValue=" + authnService.getSessionID();
		ConnProxy connProxy = authnService.getSsoApp().getSsoProvider().getConnProxy();

		ConnReceiveResponse resp = connProxy.requestArtifact(authnService.getSsoApp().getCode(), authnService.getUser().getUserID(), body, param, target);
		if (!resp.getData("status").equalsIgnoreCase("true")) {
			// The provider's errorCode becomes the exception code, with 0 as the parse default.
			int errorCode = ConvertUtil.parseInt(resp.getData("errorCode"), 0);
			throw new SSOException(new SSOExceptionCode(errorCode));
		}

		return new SSOReqeuestArtifact(authnService.getUrl().getLoginUrl(), authnService.getAppCode(), authnService.getUser().getUserID(), values(resp));
	}

	public static SSOReqeuestArtifact request(AuthnService authnService, String userId, String sessionValue, String param, String target) throws SSOException {
		// With a session value the body is "sessionValue=..."; otherwise it is "sourceID=" plus
		// the app code, so an artifact can be requested for an explicit user without a session.
		String body = StrUtil.isNotEmpty(sessionValue) ? "sessionValue=" + sessionValue : "sourceID=" + authnService.getAppCode();
		ConnProxy connProxy = authnService.getSsoApp().getSsoProvider().getConnProxy();

		ConnReceiveResponse resp = connProxy.requestArtifact(authnService.getSsoApp().getCode(), userId, body, param, target);
		if (!resp.getData("status").equalsIgnoreCase("true")) {
			int errorCode = ConvertUtil.parseInt(resp.getData("errorCode"), 0);
			throw new SSOException(new SSOExceptionCode(errorCode));
		}

		return new SSOReqeuestArtifact(authnService.getUrl().getLoginUrl(), authnService.getAppCode(), userId, values(resp));
	}

	public static SSOResponseArtifact resolve(AuthnService authnService) throws SSOException {

		String artID = getArtifactID(authnService);
		if (StrUtil.isNullOrEmpty(artID)) { throw new SSOException(SSOExceptionCode.MissingParam, "The Aritfact value trying to resolve is not passed."); }

		ConnProxy connProxy = authnService.getSsoApp().getSsoProvider().getConnProxy();

		ConnReceiveResponse resp = connProxy.resolveArtifact(authnService.getSsoApp().getCode(), artID);
		if (!resp.getData("status").equalsIgnoreCase("true")) {
			int errorCode = ConvertUtil.parseInt(resp.getData("errorCode"), 0);
			throw new SSOException(new SSOExceptionCode(errorCode));
		}

		return new SSOResponseArtifact(values(resp));
	}

	// the response's values URL-decoded, as getData(key) gives them
	private static Map<String, String> values(ConnReceiveResponse resp) {
		Map<String, String> values = new HashMap<String, String>();
		for (String key : resp.getData().keySet()) values.put(key, resp.getData(key));
		return values;
	}

	/**
	 * ArtifactID를 얻기위한 함수
	 * 
	 * 요청 필드에 값이 없으면 QueryString(HTML 인코딩된 경우 디코딩)을 파싱하여 가져온다.
	 * 
	 * @param authnService
	 * @return artifactID
	 */
	private static String getArtifactID(AuthnService authnService) {
		// 기존 필드 그대로 명시되어 있는 것 가져오기 처리
		String val = authnService.getRequestValue("artifactID", "");
		// An explicit artifactID request value wins; the raw query string is parsed only as a
		// fallback.
		if (StrUtil.isNotEmpty(val)) { return val; }

		// Query String을 가져와서 처리
		String queryString = authnService.getRequest().getQueryString();

		if (StrUtil.isNullOrEmpty(queryString)) { return ""; }

		// The query string is decoded first so that the split on "&" and "=" below sees the real
		// separators.
		if (WebUtil.isHtmlEncoded(queryString)) {
			queryString = WebUtil.decodeIfHtmlEncoded(queryString);
		}

		Map<String, String> paramMap = StrUtil.toMap(queryString, "&", "=");
		return paramMap.containsKey("artifactID") ? paramMap.get("artifactID") : "";
	}

}
