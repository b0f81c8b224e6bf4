package nets.sso.agent.v2020.authcheck;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.common.enums.AuthStatus;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.Ref;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.v2020.conf.AgentConf;
import nets.sso.agent.v2020.conf.AppConf;
import nets.sso.agent.v2020.conf.ResourceConfig;
import nets.sso.agent.v2020.conf.SSOConfig;
import nets.sso.agent.v2020.conf.SSOProvider;
import nets.sso.agent.v2020.conf.SSOSite;
import nets.sso.agent.v2020.conf.TokenConf;
import nets.sso.agent.v2020.webservice.AgentServiceProxy;
import nets.sso.agent.v2020.webservice.ReceiveResponse;

/**
 * AuthCheck 는 사용자의 인증여부를 체크하고 반환하는 역할을 하는 클래스입니다.
 */
public class AuthCheck {

	private String serverName;                                                      // 사용자가 입력해온 도메인명

	private String userID = Utility.EMPTY_STRING;                                   // 사용자 식별자
	private String duplicationIP = Utility.EMPTY_STRING;                            // 중복로그인 된 다른 사용자의 IP
	private String duplicationTime = Utility.EMPTY_STRING;                          // 중복로그인 된 다른 시스템의 시간
	private String sessionValue = Utility.EMPTY_STRING;                             // 세션 값
	/**
	 * Long.MIN_VALUE means no SSO time is known. Only token validation in checkMedium sets it.
	 */
	private Date whenSso = new Date(Long.MIN_VALUE);                                // SSO 인증시간

	private Ref<String> cookieDomain = new Ref<String>(Utility.EMPTY_STRING);       // 쿠키 도메인
	private Ref<String> cookiePath = new Ref<String>(Utility.EMPTY_STRING);         // 쿠키 경로
	private Ref<String> userIP = new Ref<String>(Utility.EMPTY_STRING);             // 사용자 IP

	private Ref<String> thisUrl = new Ref<String>(Utility.EMPTY_STRING);            // 인증을 거친 후에 리디렉션 되어질 URL 주소

	// map(발급된 사용자 속성정보 저장)
	private Map<String, String> userInfoCollection = new HashMap<>();

	private HttpServletRequest request;
	private HttpServletResponse response;

	private int errCode = AgentExceptionCode.NoException.getValue();                // 에러코드
	private SSOSite ssoSite;                                                        // 사이트 정보
	private SSOProvider ssoProvider;                                                // 싸이트를 포함하고 있는 공급자 정보

	/**
	 * AuthCheck 생성자
	 *
	 * @param request  -HttpServletRequest
	 * @param response -HttpServletResponse
	 */
	public AuthCheck(HttpServletRequest request, HttpServletResponse response) {

		try {
			this.request = request;
			this.response = response;

			// 요청 식별용 해시코드를 request 에 등록한다.
			if (this.request.getAttribute("NSSO-HASH-CODE") == null) {
				this.request.setAttribute("NSSO-HASH-CODE", UUID.randomUUID().toString());
			}
			SsoLogger.setLoggingEnv(request);

			/*----------------------------------------------------
			1.request 정보에서 인증체크가 진행될 도메인을 획득한다.
			------------------------------------------------------*/
			WebUtil.logHttpServletRequest(request);
			this.serverName = this.request.getServerName(); //URL인 request정보에서 서버명을 획득

			// default 설정
			this.cookiePath.set("/");


			/*-----------------------------
			2.SSO Provider (공급자) 정보 획득
			------------------------------*/
			try {
				this.ssoProvider = SSOConfig.getInstance().getCurrentSSOProvider(serverName);
			} catch (NullPointerException ignore) {
				throw new AgentException(AgentExceptionCode.FailedToCallSSOService,
						"No policy was received from the sso server. Please check the settings.");
			}

			if (this.ssoProvider == null) {
				throw new AgentException(AgentExceptionCode.MissingSSOSite,
						"Can't find configuration of SSO-PROVIDER. Check FQDN '" + serverName + "'.");
			}


			/*-----------------------------
			3.SSO Site(인증검문소) 정보 획득
			------------------------------*/
			this.ssoSite = this.ssoProvider.getCurrentSSOSite(this.serverName);
			if (this.ssoSite == null) {
				throw new AgentException(AgentExceptionCode.MissingSSOSite,
						"Can't find configuration of SSO-SITE. Check FQDN '" + serverName + "'.");
			}


			/*----------------------------------------------------------------
			4.SSO Provider의 Version과 인증 체크 과정에서 확인한 Version 비교
			------------------------------------------------------------------*/
			reloadPolicy();


			/*---------------------------------------------------------
			5.현재 request 기준으로 쿠키 도메인/경로, 사용자 IP, URL 정보 설정
			-----------------------------------------------------------*/
			this.ssoSite.setCurrentRequestInfo(this.request, this.cookieDomain, this.cookiePath, this.userIP, this.thisUrl);

		} catch (AgentException e) {
			// The constructor never throws an AgentException. The failure is kept in errCode and
			// acted on later. When the provider is missing, checkLogon turns these codes into
			// SSOUnAvailable. When only the site is missing, checkLogon throws MissingSSOSite.
			this.errCode = e.getExceptionCode().getValue();
			SsoLogger.log(AgentConf.LogLevel.WARNING, this.getErrMsg(), request);
		}
	}


	/*
	####################################################################
		멤버변수 getter 모음
	####################################################################
	*/

	/**
	 * userID 를 반환한다.
	 *
	 * @return userID
	 */
	public String getUserID() {
		return this.userID;
	}

	/**
	 * 중복사용자 IP 를 반환한다.
	 *
	 * @return 중복사용자 IP
	 */
	public String getDuplicationIP() {
		return this.duplicationIP;
	}

	/**
	 * 중복로그인이 발생된 로컬시간을 반환한다.
	 *
	 * @return 중복로그인이 발생된 로컬시간
	 */
	public String getDuplicationTime() {
		return this.duplicationTime;
	}

	/**
	 * 생성된 세션 값을 반환한다.
	 *
	 * @return 생성된 세션 값
	 */
	public String getSessionValue() {
		return this.sessionValue;
	}

	/**
	 * SSO 최종 로그인시간을 반환한다.
	 *
	 * @return SSO 최종 로그인시간
	 */
	public Date getWhenSso() {
		return this.whenSso;
	}

	/**
	 * 현재 URL 을 반환한다.
	 *
	 * @return 현재 URL
	 */
	public String getThisUrl() {
		return this.thisUrl.get();
	}

	/**
	 * map에서 사용자 속성정보를 반환한다.
	 *
	 * @return 사용자 속성정보
	 */
	public Map<String, String> getUserInfoCollection() {
		return this.userInfoCollection;
	}

	/**
	 * HttpServletRequest 를 반환한다.
	 *
	 * @return HttpServletRequest
	 */
	public HttpServletRequest getRequest() {
		return this.request;
	}

	/**
	 * HttpServletResponse 를 반환한다.
	 *
	 * @return HttpServletResponse
	 */
	public HttpServletResponse getResponse() {
		return this.response;
	}

	/**
	 * 에러코드를 반환한다.
	 *
	 * @return 에러코드
	 */
	public int getErrCode() {
		return this.errCode;
	}

	/**
	 * 에러메시지를 반환한다.
	 *
	 * @return 에러메시지
	 */
	public String getErrMsg() {
		return getErrMsg("");
	}

	/**
	 * 파라미터로 입력된 언어코드에 맞는 로컬 언어로 작성된 에러메시지를 반환한다.
	 *
	 * @param languageCode -언어코드
	 * @return 파라미터로 입력된 언어코드에 맞는 로컬 언어로 작성된 에러메시지
	 */
	public String getErrMsg(String languageCode) {
		//에러가 없을 경우
		if (this.errCode == AgentExceptionCode.NoException.getValue()) return "";

		//에러가 있을 경우
		if (ResourceConfig.getInstance() == null) {
			return String.valueOf(this.errCode);
		}

		// An empty language code picks the message language from the request.
		if (StrUtil.isNullOrEmpty(languageCode)) {
			return ResourceConfig.getInstance().getResource(this.request, this.errCode);
		} else {
			return ResourceConfig.getInstance().getResource(languageCode, this.errCode);
		}
	}

	/**
	 * 현재 싸이트 정보를 반환한다.
	 *
	 * @return 현재 싸이트 정보
	 */
	public SSOSite getSsoSite() {
		return this.ssoSite;
	}

	/**
	 * 현재 SSO 공급자 정보를 반환한다.
	 *
	 * @return 현재 SSO 공급자 정보
	 */
	public SSOProvider getSsoProvider() {
		return this.ssoProvider;
	}


	/*
	####################################################################
	    인증정책에 따른 사용자 인증 체크 메소드
	####################################################################
	*/


	/**
	 * 파라미터로 입력된 Return URL을 설정하여 사용자의 인증여부를 체크한다.
	 *
	 * @param thisUrl Return URL
	 * @return 인증체크 결과값 반환
	 * @throws AgentException thrown
	 */
	public AuthStatus checkLogon(String thisUrl) throws AgentException {
		this.thisUrl.set(thisUrl);
		return checkLogon();
	}


	/**
	 * request정보 내의 Return URL로 사용자의 인증여부를 체크한다.
	 *
	 * @return 인증체크 결과값 반환
	 * @throws AgentException thrown
	 */
	public AuthStatus checkLogon() throws AgentException {

		long start = System.currentTimeMillis();    // 실행 시 시간 체크용 (호출--> 결과반환까지의 소요시간)
		AuthStatus status = AuthStatus.SSOFail;

		try {
            /*
            같은 request 내에서 checkLogon 이 중복 호출될 경우 인증 로직을 다시 수행하지 않도록
            이전 결과를 "NSSO-AUTH-STATUS" 속성에서 확인한다. 첫 호출 시에는 null 이다.
           */

			Object checkLogonStatus = request.getAttribute("NSSO-AUTH-STATUS");
			// A repeat call in the same request does not run the level check again. A cached
			// SSOSuccess only decrypts the token cookie through checkBasic, even for non-BASIC
			// sites, so it makes no server validation call. A cached SSOFail rechecks AUTHERR. Any
			// other cached status is returned as it is.
			if (checkLogonStatus != null) {
				status = (AuthStatus) checkLogonStatus;

				//인증이 성공하였다면
				if (status == AuthStatus.SSOSuccess) {
					return checkBasic();

				//인증이 실패하였다면
				} else if (status == AuthStatus.SSOFail){
					return doSsoFail();
				}

				return status;
			}

			// 로컬 캐쉬를 사용하지 않도록 하는 기능을 추가하여 보안성을 향상시킨다.
			this.response.addHeader("Cache-Control", "no-cache=\"Set-Cookie\"");

			if (this.ssoProvider == null) {
				//생성자에서 이미 체크된 에러인 경우 SSOUnAvailable 반환
				if (this.errCode == AgentExceptionCode.FailedToCallSSOService.getValue() ||
						this.errCode == AgentExceptionCode.MissingSSOSite.getValue()) {
					status = AuthStatus.SSOUnAvailable;
					return status;
				}

				//기타 Exception 처리
				throw new AgentException(AgentExceptionCode.MissingSSOSite,
						"Can't find configuration of SSO-PROVIDER. Check FQDN '" + this.serverName + "'.");
			}

			if (this.ssoSite == null) {
				throw new AgentException(AgentExceptionCode.MissingSSOSite,
						"Can't find configuration of SSO-SITE. Check FQDN '" + this.serverName + "'.");
			}


			// 공급자의 FQDN 이 설정되지 않은 경우 지원하지 않는 접근 방식으로 실패 처리
			if (Utility.isNullOrEmpty(this.ssoProvider.getFqdn())) {
				// Returns SSOFail directly, bypassing doSsoFail, so the AUTHERR cookie is not
				// read.
				this.errCode = AgentExceptionCode.NotSupportAccessDNSType.getValue();
				status = AuthStatus.SSOFail;
				return status;
			}

			// 사이트 인증레벨에 따른 인증체크
			if (this.ssoSite.getAppConf().getAuthnLevel() == AppConf.AuthnLevel.BASIC) {
				// BASIC only decrypts the token cookie locally. Every other level validates the
				// token and runs the two-factor check.
				status = checkBasic();
			} else {
				status = checkMedium();
			}

			//인증체크 결과에 따른 처리
			if (status == AuthStatus.SSOFirstAccess) {
				status = doSsoFirstAccess();
			} else if (status == AuthStatus.SSOFail) {
				status = doSsoFail();
			} else if (status == AuthStatus.SSOSuccess) {
				// The access log is written only on SSOSuccess.
				doSsoSuccess();
				// 접속 로그 수집
				doAccessLog();
			}

			return status;

		} finally {
			// This runs even when an exception escapes. Since status starts as SSOFail, a thrown
			// check is recorded as SSOFail, and a later call in the same request goes to
			// doSsoFail. On the cached path the stored value stays the earlier status, whatever
			// that path returns.
			request.setAttribute("NSSO-AUTH-STATUS", status);

			// 실행 시 시간 체크용 (호출--> 결과반환까지의 소요시간)
			long time = System.currentTimeMillis() - start;
			SsoLogger.log(AgentConf.LogLevel.DEBUG, String.format("[nsso-agent:checkLogon] took %d ms.", time), request);
		}
	}


	/**
	 * 파라미터로 입력된 Return URL과 현재 위치한 사이트 정보로 SSO 서버에 리다이렉트 시킨다.
	 *
	 * @param thisUrl Return URL
	 * @throws AgentException thrown
	 */
	public void trySSO(String thisUrl) throws AgentException {
		this.thisUrl.set(thisUrl);
		trySSO();
	}


	/**
	 * 현재 Return URL과 현재 위치한 사이트 정보로 SSO 서버에 리다이렉트 시킨다.
	 *
	 * @throws AgentException thrown
	 */
	public void trySSO() throws AgentException {

		// SSO 서버의 인증로직 컨트롤러 URL 을 획득한다.
		String authCheckUrl = this.ssoSite.getSSOServiceUrl(this.request);

		// SSO 서비스 URL에 return URL과 사이트 코드를 붙인다.
		authCheckUrl = String.format("%s?%s=%s&%s=%s", authCheckUrl, "returnURL", Utility.encodeUrl(this.thisUrl.get(), "UTF-8"), "ssosite", this.ssoSite.getCode());
		// Needs ssoSite and ssoProvider set by a successful constructor. Only the return URL is
		// URL-encoded, as UTF-8, and the site code is appended as it is.
		Utility.submitNextUrl(this.request, this.response, authCheckUrl, this.ssoProvider.getAgentConf().getNavRedirectYn(), this.ssoProvider.getAgentConf().getFrameTopYn());
	}

	/**
	 * 파라미터로 입력된 Return URL의 SSO URL을 만들어 반환한다.(세션유무 체크하지 않음, 에러 페이지 등에서 사용)
	 *
	 * @param thisUrl Return URL
	 * @return SSO URL
	 * @throws AgentException thrown
	 */
	public String getTrySSOUrl(String thisUrl) throws AgentException {
		this.thisUrl.set(thisUrl);
		return getTrySSOUrl();
	}

	/**
	 * 현재 Return URL의 SSO URL을 만들어 반환한다.(세션유무 체크하지 않음, 에러 페이지 등에서 사용)
	 *
	 * @return SSO URL
	 * @throws AgentException thrown
	 */
	public String getTrySSOUrl() throws AgentException {
		// SSO 서버의 인증로직 컨트롤러 URL 을 획득한다.
		String authCheckUrl = this.ssoSite.getSSOServiceUrl(this.request);

		// SSO 서비스 URL에 return URL과 사이트 코드를 붙인다.
		authCheckUrl = String.format("%s?%s=%s&%s=%s", authCheckUrl, "returnURL", Utility.encodeUrl(this.thisUrl.get(), "UTF-8"), "ssosite", this.ssoSite.getCode());

		// No session check is made. The URL has the same form as the one trySSO redirects to.
		return authCheckUrl;
	}

	/**
	 * 사용자 속성정보를 얻는다.
	 *
	 * @param infoName 사용자 속성코드명
	 * @return 파라미터로 입력된 사용자 속성코드명에 해당하는 사용자 속성값을 반환한다.
	 * @throws AgentException thrown
	 */
	public String getUserInfo(String infoName) throws AgentException {

		// An empty map gives the empty string. A non-empty map without the name gives null from
		// HashMap.get rather than the empty string.
		if (this.userInfoCollection != null && this.userInfoCollection.size() > 0) {

			try {
				return this.userInfoCollection.get(infoName);
			} catch (Exception e) {
				throw new AgentException(AgentExceptionCode.NoSupplyUserInfoName,
						"There is no user-info named'" + infoName + "' at this site.");
			}
		}

		return Utility.EMPTY_STRING;
	}


	/*
	####################################################################
		checkLogon 내부 처리 메소드 모음
	####################################################################
	*/

	/**
	 * SSO 서버 생존유무 확인 + 사용자 인증설정값(최초접근시 N Access Seconds or N Access Enable) 사용시 해당 값 체크
	 * - SSO 서버 생존유무 체크 및 사용자 최초접근 N초내의 인증실패에 대한 체크 (call doSsoFail())
	 *
	 * @return AuthStatus (SSOUnAvailable, SSOFirstAccess)
	 * @throws AgentException thrown
	 */
	private AuthStatus doSsoFirstAccess() throws AgentException {

		// SSO 가용성 체크 : Agent -> AuthServer 간의 통신체크
		AuthStatus status = checkSsoAlive();
		if (status.equals(AuthStatus.SSOUnAvailable)) {
			return status;
		}

		// N Access 체크용 AUTHCHK 쿠키
		String naCookie = Utility.getCookieValue(this.request.getCookies(), "AUTHCHK", Utility.EMPTY_STRING);

		//N Access 사용시 AUTHCHK 쿠키가 있으면 실패 처리
		if (this.ssoProvider.getNaYn()) {
			// When N Access is on, any AUTHCHK value fails, whatever its age.
			if (StrUtil.isNotEmpty(naCookie)) {
				return doSsoFail();
			}
		} else {
			if (StrUtil.isNotEmpty(naCookie)) {
				try {
					Date whenPrv = DateUtil.parse("yyyyMMddHHmmss", naCookie);
					// AUTHCHK holds a timestamp in yyyyMMddHHmmss format, compared against UTC
					// now, so it must be written in UTC. The check uses the absolute difference.
					// For example, with getNaSec() of 5, a stamp 3 seconds old fails, while one 20
					// seconds old is deleted and the request counts as a first access.
					if (Math.abs(DateUtil.getDateDiff(whenPrv, DateUtil.getUtcNow(), Calendar.SECOND)) <= this.ssoProvider.getNaSec()) {
						//최근기록된 AUTHCHK가 유효하다면
						return doSsoFail();
					}
				} catch (ParseException ignore) {
				}

				//최근기록된 AUTHCHK가 유효하지 않다면 초기화
				WebUtil.deleteCookie(this.response, "AUTHCHK", this.cookiePath.get(), this.cookieDomain.get());
			}
		}

		return AuthStatus.SSOFirstAccess;
	}

	/**
	 * 인증 실패 사유 확인 (SSO 서버에서 생성한 실패쿠키 "AUTHERR" 확인)
	 *
	 * @return AuthStatus(SSOAccessDenied, SSOFail)
	 * @throws AgentException thrown
	 */
	private AuthStatus doSsoFail() throws AgentException {

		// 이미 에러코드가 설정된 경우 그대로 실패 처리
		if (this.errCode != AgentExceptionCode.NoException.getValue())
			return AuthStatus.SSOFail;

		// 1) 실패 쿠키 값 가져오기(SSO 서버에서 인증실패 쿠키를 생성한다)
		String errCookie = Utility.getCookieValue(this.request.getCookies(), "AUTHERR", Utility.EMPTY_STRING);
		if (Utility.isNullOrEmpty(errCookie)) {
			this.errCode = AgentExceptionCode.NoException.getValue();
			return AuthStatus.SSOFail;
		}

		// 2) 인증 실패 코드가 접근권한없음인 경우, 접근권한없음 처리 (다른 에러처리는 모두 fail로 처리한다.)
		try {
			// AUTHERR is deleted before it is parsed, so it affects at most one check. If the
			// value is not numeric, errCode stays NoException and the result is SSOFail.
			Utility.delCookie(this.request, this.response, "AUTHERR", this.cookiePath.get(), this.cookieDomain.get());

			this.errCode = Integer.parseInt(errCookie);
			// Only the access-denied code gets its own status. Every other code becomes SSOFail.
			if (this.errCode == AgentExceptionCode.UserAccessDenied.getValue()) {
				return AuthStatus.SSOAccessDenied;
			}
		} catch (NumberFormatException ignore) {
		}

		return AuthStatus.SSOFail;
	}

	/**
	 * 사용자 속성이 등록된 쿠키를 호출하여 속성정보를 분석한다. (call checkBasic() call checkMedium())
	 *
	 * @throws AgentException thrown
	 */
	private void doSsoSuccess() throws AgentException {

		//사용자 속성 주입
		this.ssoSite.getAttrConfig().setUserAttr(this.request, this.userInfoCollection, this.sessionValue);
	}

	/**
	 * ACSLOG 쿠키의 세션값이 현재 세션값과 다를 경우 AgentService 의 logConnect() 를 호출하여 접속을 기록한다.
	 *
	 * @throws AgentException thrown
	 */
	private void doAccessLog() throws AgentException {

		//sessionValue와 ACSLOG에 담긴 값이 같다면 회신
		String logStatus = Utility.getCookieValue(this.request.getCookies(), "ACSLOG", Utility.EMPTY_STRING);
		// The connect log is sent once per session value. ACSLOG is compared without regard to
		// case. ACSLOG is rewritten even when logConnect fails, so a failed log is not retried for
		// that session. The cookie domain used here is the site FQDN, not cookieDomain.
		if (logStatus.equalsIgnoreCase(this.sessionValue))
			return;

		//토큰쿠키 값을 획득
		String token = Utility.getCookieValue(this.request.getCookies(), this.ssoSite.getTokenConfig().getName(), Utility.EMPTY_STRING);

		//서버에서 발급설정된 세션값과 현재 브라우저 쿠키에 위치한 세션값이 다를 경우에
		//서버에 새로운 접속이 발생했음을 알린다.
		try {
			new AgentServiceProxy(this.ssoProvider).logConnect(token, this.ssoSite.getCode());
		} catch (AgentException e) {
			SsoLogger.log(AgentConf.LogLevel.ERROR, "Fail to call log-ssoSiteConnect. [Caused]" + e.getMessage(), this.request);
		}

		//최종 반영된 세션값을 ACSLOG 에 저장한다.
		Utility.setCookie(this.ssoProvider.getAgentConf().getScheme(this.request), this.response, "ACSLOG", this.sessionValue, this.cookiePath.get(), this.ssoSite.getSiteFqdn(), this.ssoSite.getTokenConfig().getSecure(), this.ssoSite.getTokenConfig().getHttpOnly());
	}


	/**
	 * SSO 서버 가용성 확인
	 *
	 * @return 인증체크 결과(SSOFirstAccess:정상, SSOUnAvailable:불가용)
	 */
	private AuthStatus checkSsoAlive() {

		// Agent ---> 웹서비스 --> SSO 서버 LIVE 확인 (호출 실패시 불가용 처리)
		boolean bLive = false;
		try {
			// Any exception from the live check, not just a false result, counts as unavailable.
			bLive = new AgentServiceProxy(this.ssoProvider, this.ssoProvider.getAgentConf().getValidateCertYn()).checkLive();
		} catch (Exception ignored) {
		}

		if (!bLive) {
			return AuthStatus.SSOUnAvailable;
		}

		return AuthStatus.SSOFirstAccess;
	}


	/**
	 * checkLogon 타입이 BASIC(토큰복호화 사용인 경우) 사용자의 인증여부를 체크한다.
	 *
	 * @return 인증결과(SSOSuccess, SSOFirstAccess)
	 */
	private AuthStatus checkBasic() throws AgentException {

		// 사용자 토큰 쿠키 획득
		String tokenString = Utility.getCookieValue(this.request.getCookies(), this.ssoSite.getTokenConfig().getName(), Utility.EMPTY_STRING);

		// 0) 사용자 토큰이 존재하지 않는경우
		if (Utility.isNullOrEmpty(tokenString)) {
			return AuthStatus.SSOFirstAccess;
		}

		// 1) 사용자 토큰 특정 정보 복호화
		AuthToken token = new AuthToken(this.ssoProvider, this.ssoSite, this.cookiePath.toString(), this.cookieDomain.toString());

		token.initialize(tokenString);
		this.sessionValue = token.getSessionValue();
		this.userID = token.getUserID();

		// 2)사용자 속성정보 분석
		doSsoSuccess();

		return AuthStatus.SSOSuccess;
	}


	/**
	 * checkLogon 타입이 BASIC 이 아닌(토큰검증 사용인 경우) 사용자의 인증여부를 체크한다.
	 *
	 * @return AuthStatus
	 */
	private AuthStatus checkMedium() throws AgentException {

		// 1) 토큰쿠키와 인증토큰 획득
		String tokenCookie = Utility.getCookieValue(this.request.getCookies(), this.ssoSite.getTokenConfig().getName(), Utility.EMPTY_STRING);

		String tokenHeader = this.request.getHeader("NSSO-TOKEN");
		// A literal "NULL" header, in any case, counts as an empty header rather than an absent
		// one.
		if (tokenHeader != null && tokenHeader.equalsIgnoreCase("NULL")) {
			tokenHeader = Utility.EMPTY_STRING;
		}

		if (Utility.isNullOrEmpty(tokenCookie) && Utility.isNullOrEmpty(tokenHeader)) {
			return AuthStatus.SSOFirstAccess;
		}

		// A token cookie with a header that is present but empty, or that was "NULL", clears every
		// authentication cookie and starts over. An absent header (null) falls through to cookie
		// validation. When both cookie and header are set, the cookie wins.
		if (Utility.isNotEmpty(tokenCookie) && tokenHeader != null && tokenHeader.length() == 0) {
			clearAuthnCookies();
			return AuthStatus.SSOFirstAccess;
		}

		if (Utility.isNullOrEmpty(tokenCookie) && Utility.isNotEmpty(tokenHeader)) {
			return logonTokenHeader(tokenHeader);
		}

		// 2) 사용자 토큰 쿠키 검증
		AuthToken token = new AuthToken(this.ssoProvider, this.ssoSite, this.cookiePath.toString(), this.cookieDomain.toString());
		AuthStatus status = AuthStatus.SSOSuccess;

		try {
			/*========================
					SSO token 체크
			========================*/
			token.validate(this.request, this.response, tokenCookie, this.userIP.toString());
			this.userID = token.getUserID();
			this.sessionValue = token.getSessionValue();
			this.whenSso = token.getWhenSSO();

			// 사용자 토큰 쿠키 갱신
			token.update(this.ssoProvider.getAgentConf().getScheme(this.request), this.response);

		} catch (AgentException aex) {
			//에러코드 설정
			this.errCode = aex.getExceptionCode().getValue();

			// Only UserAccessDenied and FailedToCallSSOService get their own status. Every other
			// validation error becomes SSOFail.
			if (this.errCode == AgentExceptionCode.UserAccessDenied.getValue()) {
				status = AuthStatus.SSOAccessDenied;
			}
			//SSO 서비스 호출에 실패한 경우
			else if (this.errCode == AgentExceptionCode.FailedToCallSSOService.getValue()) {
				status = AuthStatus.SSOUnAvailable;
			} else {
				status = AuthStatus.SSOFail;
			}

			// Only a last-priority duplicate session fills duplicationIP and duplicationTime. The
			// server time arrives as UTC and is stored as local time in yyyyMMddHHmmss format.
			// This error still yields SSOFail.
			if (this.errCode == AgentExceptionCode.SessionDuplicationCheckedLastPriority.getValue()) {
				this.duplicationIP = token.getDuplicationIP();

				Date localTime = Utility.convertLocalDateFromUtcString(token.getDuplicationTime());
				this.duplicationTime = Utility.dateFormat("yyyyMMddHHmmss", localTime);
			}

			//에러로그 기록
			SsoLogger.log(AgentConf.LogLevel.ERROR, aex.getMessage(), this.request);

			return status;
		}

		try {
			/*========================
				2단계 인증 체크
			========================*/
			TFACheck tfaCheck = new TFACheck(this.ssoProvider, this.ssoSite, token, this.request);
			tfaCheck.validate();
		} catch (AgentException e) {
			this.errCode = e.getExceptionCode().getValue();
			status = AuthStatus.SSOFail;
		}

		return status;
	}

	/**
	 * 장치식별자 헤더에 의해 로그인하는 경우의 로직
	 *
	 * @param tokenHeader tokenHeader
	 * @return 로그인 결과에 대한 상태값 반환
	 * @throws AgentException thrown
	 */
	private AuthStatus logonTokenHeader(String tokenHeader) throws AgentException {

		AgentServiceProxy service = new AgentServiceProxy(this.ssoProvider, this.ssoProvider.isValidateSecureChannel());
		ReceiveResponse receiveResponse = service.logonWebApplicationUsingDeviceHeader(tokenHeader, this.ssoSite.getCode());

		if (!receiveResponse.getData("status").equalsIgnoreCase("true")) {
			// On failure, errorCode must be numeric. Otherwise Integer.parseInt throws
			// NumberFormatException out of checkLogon.
			this.errCode = Integer.parseInt(receiveResponse.getData("errorCode"));
			return AuthStatus.SSOFail;
		} else {
			String tokenString = receiveResponse.getData("authToken");
			String attributeString = receiveResponse.getData("attribute");
			String domainAddCookie = receiveResponse.getData("domainAddCookie");
			String tfaCookie = receiveResponse.getData("tfaCookie");

			Ref<String> mainToken = new Ref<>("");
			Ref<String> mainAttr = new Ref<>("");
			this.ssoSite.setLoginCookies(this.request, this.response, this.cookiePath.get(), this.cookieDomain.get(), tokenString, attributeString, domainAddCookie, tfaCookie, mainToken, mainAttr);

			// 사용자 토큰 정보 조회 및 초기화
			AuthToken authToken = new AuthToken(this.ssoProvider, this.ssoSite, this.cookiePath.toString(), this.cookieDomain.toString());
			// mainToken and mainAttr are Ref holders handed to setLoginCookies and read only after
			// that call.
			authToken.initialize(mainToken.get());
			this.sessionValue = authToken.getSessionValue();
			this.userID = authToken.getUserID();

			// 사용자 속성정보 파싱 및 저장
			this.ssoSite.getAttrConfig().setUserAttr(mainAttr.get(), this.userInfoCollection, this.sessionValue);

			/*==================================================
			// 디바이스 식별자 발급 - 디바이스바인딩 설정에 따라서
			==================================================*/
			if (this.ssoProvider.getDeviceDnaYn()) {
				// A device identifier is issued only when both the provider flag and the agent
				// flag are on.
				if (this.ssoProvider.getAgentConf().getDeviceDnaYn()) {
					DeviceDna.issue(this);
				}
			}
			return AuthStatus.SSOSuccess;
		}
	}

	/**
	 * 클라이언트 인증 쿠키 정리
	 *
	 * @throws AgentException e
	 */
	private void clearAuthnCookies() throws AgentException {
		// clear sso authn cookies
		for (int j = 0; j < this.ssoSite.getTokenConfConfigList().size(); j++) {
			TokenConf tokenConf = this.ssoSite.getTokenConfConfigList().get(j);
			Utility.delCookie(this.request, this.response, tokenConf.getName(), this.cookiePath.toString(), this.cookieDomain.toString());
		}
		Utility.delCookie(this.request, this.response, this.ssoSite.getAttrConfig().getName(), this.cookiePath.toString(), this.cookieDomain.toString());
		Utility.delCookie(this.request, this.response, "AUTHCHK", this.cookiePath.toString(), this.cookieDomain.toString());
	}

	/**
	 * SSO 서버에 아티팩트 발급을 요청한다.
	 *
	 * @param targetID      - artifact 파라미터의 targetID 값
	 * @param artifactParam - artifact 파라미터
	 * @return 아티팩트 발급 결과
	 * @throws AgentException 아티팩트 발급과정에서의 예외처리
	 */
	public ReceiveResponse requestArtifact(String targetID, String artifactParam) throws AgentException {

		AgentServiceProxy service = new AgentServiceProxy(this.ssoProvider, this.ssoProvider.isValidateSecureChannel());
		// userID and sessionValue stay empty until checkLogon has read a token, so call this only
		// after a successful check.
		return service.requestArtifact(this.userID, this.sessionValue, artifactParam, this.ssoSite.getCode(), targetID);
	}

	/**
	 * artifact 값을 받도록 설정된 서비스에서 아티팩트 값을 풀어 리턴시켜주는 서비스 (Artifact Server)
	 *
	 * @param artifactId 아티팩트 값
	 * @return Artifact 서비스 처리 결과(결과에 따라서 이후 서비스 처리방안 다름)
	 * @throws AgentException AgentException
	 */
	public ReceiveResponse resoliveArtifact(String artifactId) throws AgentException {

		AgentServiceProxy service = new AgentServiceProxy(this.ssoProvider, this.ssoProvider.isValidateSecureChannel());
		return service.resolveArtifact(artifactId, this.ssoSite.getCode());
	}


	/*
	####################################################################
		AuthCheck 외부 제공 메소드(필요시)
	####################################################################
	*/

	/**
	 * SSO 서버에 정의된 정책의 버전을 Agent 쿠키에 담겨있는 값과 비교하여 정책을 있을시 업데이트한다.
	 *
	 * @throws AgentException thrown
	 */
	private void reloadPolicy() throws AgentException {
		// 정책 변경여부는 콘피그 캐시 유지를 위한 후처리 로직 -> 리로딩 한다.

		String cookieValue = Utility.getCookieValue(this.request.getCookies(), this.ssoProvider.getConfigCookie(), "0");
		// The cookie defaults to "0" when absent, so only an empty value skips the version check.
		if (Utility.isNullOrEmpty(cookieValue)) return;

		if (!Utility.isIntegerParseInt(cookieValue)) {
			throw new AgentException(AgentExceptionCode.InvalidSSOPolicyVerFormat, "'" + cookieValue + "' is invalid policy version format.");
		}

		// The cookie version triggers a reload only when it is strictly higher than the loaded
		// one. A cookie of 12 against a loaded 11 reloads, while 11 against 11 does not. An absent
		// cookie defaults to "0". A non-numeric value throws, and the constructor catches it.
		int iVersion = Integer.parseInt(cookieValue);
		if (iVersion > this.ssoProvider.getPolicyVer()) {
			// After the reload, the provider and site are looked up again so this instance uses
			// the new configuration.
			SSOConfig.getInstance().reLoad();

			// Provider(서비스제공자) 묶음을 취득
			this.ssoProvider = SSOConfig.getInstance().getCurrentSSOProvider(this.serverName);

			// Site(인증검문소) 정보 획득
			this.ssoSite = this.ssoProvider.getCurrentSSOSite(this.serverName);
		}
	}

	/**
	 * 파라미터로 전달된 문자열을 REST용으로 암호화하여 반환한다. (사용자 ID, 회사코드 등의 암호화 용도로 사용)
	 *
	 * @param value String value
	 * @return 암호화된 문자열
	 * @throws AgentException AgentException
	 */
	public String encryptREST(String value) throws AgentException {
		checkSsoAlive();
		return SSOCrypt.getInstance().encrypt(this.ssoProvider.getCryptoType(), this.ssoProvider.getCryptoKey(), value);
	}

	/**
	 * 파라미터로 전달된 문자열을 REST용으로 복호화한다. (사용자 ID, 회사코드 등의 암호화 용도로 사용)
	 *
	 * @param value 복호화 문자열
	 * @return 복호화 문자열
	 * @throws AgentException AgentException
	 */
	public String decryptREST(String value) throws AgentException {
		checkSsoAlive();
		return SSOCrypt.getInstance().decrypt(this.ssoProvider.getCryptoType(), this.ssoProvider.getCryptoKey(), value);
	}

}
