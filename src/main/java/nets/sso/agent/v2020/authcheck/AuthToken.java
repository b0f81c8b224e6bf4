/*
 * Parses an SSO token cookie into its dates, user ID, IP, session value and ACL role, checks it
 * against provider and site policy, and can re-issue it in each configured token format. validate
 * must run first: it calls initialize, which fills the fields that every later check and update
 * read. The idle, duplicate-logon and ACL checks call the auth server through AgentServiceProxy
 * only when the locally stored check time has lapsed or no usable ACLCHK cookie exists. A
 * successful idle or duplicate check moves whenIdl or whenDup forward, and update then passes the
 * refreshed instance to CompatibleToken, which writes one cookie per token config.
 */
package nets.sso.agent.v2020.authcheck;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.logging.SsoLogger;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.v2020.conf.AgentConf;
import nets.sso.agent.v2020.conf.SSOProvider;
import nets.sso.agent.v2020.conf.SSOSite;
import nets.sso.agent.v2020.webservice.AgentServiceProxy;
import nets.sso.agent.v2020.webservice.ReceiveResponse;

class AuthToken {

  /**
   * The only token version initialize accepts; the cookie's clear-text version suffix and the
   * decrypted ver field must both equal it.
   */
  private static String tokenGeneration = "8";

  private SSOProvider ssoProvider;
  private SSOSite ssoSite;
  private String cookiePath;
  private String cookieDomain;

  /**
   * Token timestamps parsed from the prv, idl, dup and sso fields; isTimeOut measures check
   * intervals from them, and whenIdl and whenDup move forward when the server confirms an idle or
   * duplicate check.
   */
  private Date whenPrv;
  private Date whenIdl;
  private String userID = Utility.EMPTY_STRING;
  private String userIP = Utility.EMPTY_STRING;
  private Date whenDup;
  private Date whenSSO;
  /**
   * Set only when the decrypted token has a pp field; null means the provider-wide limits apply.
   */
  private PersonalPolicy personalPolicy;
  private String aclRole = Utility.EMPTY_STRING;

  // 세션 값 가변길이 대용
  private String sessionPrev = Utility.EMPTY_STRING;
  /**
   * sessionPrev comes from the encrypted session field, while sessionPost is the 24 characters
   * kept in clear text after the ciphertext; the session value is always the two joined.
   */
  private String sessionPost = Utility.EMPTY_STRING;

  // 세션 체크 오류 관련 변수
  private String duplicationIP = Utility.EMPTY_STRING;
  /**
   * Filled only when the duplicate-logon check reports SessionDuplicationCheckedLastPriority, just
   * before it throws, so a caller can read them after catching the exception.
   */
  private String duplicationTime = Utility.EMPTY_STRING;

  protected AuthToken(SSOProvider ssoProvider, SSOSite ssoSite, String cookiePath,
      String cookieDomain) {
    this.ssoProvider = ssoProvider;
    this.ssoSite = ssoSite;
    this.cookiePath = cookiePath;
    this.cookieDomain = cookieDomain;
  }

  protected PersonalPolicy getPersonalPolicy() {
    return this.personalPolicy;
  }

  protected Date getWhenPrv() {
    return this.whenPrv;
  }

  protected Date getWhenIdl() {
    return this.whenIdl;
  }

  protected String getUserID() {
    return this.userID;
  }

  protected String getUserIP() {
    return this.userIP;
  }

  protected Date getWhenDup() {
    return this.whenDup;
  }

  protected Date getWhenSSO() {
    return this.whenSSO;
  }

  protected String getAclRole() {
    return this.aclRole;
  }

  protected String getDuplicationIP() {
    return duplicationIP;
  }

  protected String getDuplicationTime() {
    return duplicationTime;
  }

  /**
   * The same joined value is compared with the ACLCHK cookie and passed to DeviceDna.
   */
  protected String getSessionValue() {
    return sessionPrev + sessionPost;
  }

  /**
   * Order matters: initialize must fill the fields before any check reads them. The IP check is
   * the only check a mobile web view request still goes through. Any failed check throws
   * AgentException and stops the remaining checks.
   */
  protected void validate(HttpServletRequest request, HttpServletResponse response,
      String tokenCookie, String tokenIp) throws AgentException {
    this.initialize(tokenCookie);
    this.checkIP(request, tokenIp);

    // Mobile web views skip the idle, duplicate, expiry, ACL and DeviceDNA checks.
    if (this.ssoProvider.getAgentConf().isMobileWebView(request)) {
      return;
    }

    this.checkIdleTime(tokenCookie);
    this.checkDuplicateLogon(tokenCookie);
    this.checkTokenExpired();
    this.checkAcl(request, response, tokenCookie);

    // DeviceDNA 검증
    if (this.ssoProvider.getDeviceDnaYn() && this.ssoProvider.getAgentConf().getDeviceDnaYn()) {
      // Runs only when both the provider and the agent configuration enable it.
      DeviceDna.verify(request, this.ssoSite.getDomainFqdn(), getSessionValue());
    }
  }

  /**
   * The cookie layout is ciphertext, then a 24-character session tail, then the version string,
   * then one digit giving the version length. Example: for a cookie ending in <24 chars>81, the
   * last digit 1 gives versionSize 1 and version "8". The two suffix characters are cut off, the
   * last 24 characters of what remains become sessionValue, and the rest is decrypted.
   */
  protected void initialize(String cookieValue) throws AgentException {
    String tokenEnc;
    String sessionValue;

    // 토큰 끝자리는 버전 문자열의 길이, 그 앞은 버전 문자열
    int versionSize;
    String version;

    try {
      // 세션 가변길이 대응
      versionSize = Integer.valueOf(cookieValue.substring(cookieValue.length() - 1));
      version = cookieValue.substring(cookieValue.length() - versionSize - 1, cookieValue.length()
          - 1);
    } catch (NumberFormatException | IndexOutOfBoundsException e) {
      throw new AgentException(AgentExceptionCode.InvalidTokenFormat, e);
    }
    // Zero would mean an empty version string and no version suffix at all.
    if (versionSize == 0) {
      throw new AgentException(AgentExceptionCode.InvalidTokenFormat,
          "The value of version is invalid.");
    }

    tokenEnc = cookieValue.substring(0, cookieValue.length() - (versionSize + 1));
    try {
      // A body shorter than 24 characters makes this index negative, so substring throws and the
      // catch reports InvalidTokenFormat.
      int sessionIndex = (tokenEnc.length()) - 24;
      sessionValue = tokenEnc.substring(sessionIndex);

      tokenEnc = Utility.remove(cookieValue, sessionIndex);

      // Any failure in removal or decryption is reported as InvalidTokenFormat rather than as a
      // crypto error.
      cookieValue = this.ssoSite.getTokenConfig().decrypt(tokenEnc);

    } catch (Exception e) {
      throw new AgentException(AgentExceptionCode.InvalidTokenFormat, e);
    }

    // The decrypted payload is comma-separated key=value pairs. The eight keys tested below are
    // mandatory; acl and pp are optional.
    Map<String, String> dicToken = Utility.toMap(cookieValue, ",", "=");
    if ((null == dicToken.get("ver")) || (null == dicToken.get("prv"))
        || (null == dicToken.get("idl")) || (null == dicToken.get("dup"))
        || (null == dicToken.get("sso")) || (null == dicToken.get("id"))
        || (null == dicToken.get("ip")) || (null == dicToken.get("session"))) {

      throw new AgentException(AgentExceptionCode.InvalidTokenFormat,
          "The required details of the token do not exist.");
    }
    // Both the clear-text suffix and the encrypted ver field must read 8, so changing the suffix
    // alone gets the token rejected.
    if (!dicToken.get("ver").equals(version) || !version.equals(tokenGeneration)) {
      throw new AgentException(AgentExceptionCode.InvalidTokenFormat,
          "The value of token-version is different.");
    } else {
      try {
        this.whenPrv = Utility.dateParse("yyyyMMddHHmmss",
            dicToken.get("prv"));
        this.whenIdl = Utility.dateParse("yyyyMMddHHmmss",
            dicToken.get("idl"));
        this.whenDup = Utility.dateParse("yyyyMMddHHmmss",
            dicToken.get("dup"));
        this.whenSSO = Utility.dateParse("yyyyMMddHHmmss",
            dicToken.get("sso"));
      } catch (ParseException e) {
        throw new AgentException(AgentExceptionCode.InvalidTokenFormat, "Invalid date format.");
      }
      this.userID = dicToken.get("id");
      this.userIP = dicToken.get("ip");

      // 세션 가변길이 대응
      this.sessionPrev = dicToken.get("session");
      this.sessionPost = sessionValue;

      // May be null when the token has no acl field.
      this.aclRole = dicToken.get("acl");

      if (dicToken.containsKey("pp")) {
        this.personalPolicy = new PersonalPolicy(dicToken.get("pp"));
      }
    }
  }

  /**
   * Asks the auth server only when whenIdl is at least idleCheckMin minutes old, so most requests
   * are decided locally. Example with offset 0: if whenIdl is 10:00 and idleCheckMin is 5, no call
   * is made at 10:04. From 10:05 on the server is asked, and NoException resets whenIdl to now so
   * the next update writes the fresh time.
   */
  private void checkIdleTime(String encryptedToken) throws AgentException {
    int limitMinute = ssoProvider.getIdleMin();

    if (null != this.personalPolicy && null != this.personalPolicy.getPolicy("idl")) {
      // A non-numeric idl policy throws NumberFormatException out of validate.
      limitMinute = Integer.parseInt(this.personalPolicy.getPolicy("idl"));
    }

    // The check is skipped only when both the check interval and the idle limit are zero or
    // negative; limitMinute is read only by this test.
    if ((ssoProvider.getIdleCheckMin() <= 0) && (limitMinute <= 0)) {
      return;
    }

    if (!isTimeOut(this.whenIdl, this.ssoProvider.getIdleCheckMin())) {
      return;
    }

    AgentServiceProxy wsProxy = new AgentServiceProxy(this.ssoProvider, this.ssoProvider
        .isValidateSecureChannel());
    ReceiveResponse receiveResponse = wsProxy.checkTimeout(encryptedToken, this.ssoSite.getCode());
    String errorCode = receiveResponse.getData("errorCode");
    if (errorCode.equals(AgentExceptionCode.NoException.toString())) {
      whenIdl = Utility.getUTCNow();
    } else if (errorCode.equals(AgentExceptionCode.TokenIdleTimeout.toString())) {
      throw new AgentException(AgentExceptionCode.TokenIdleTimeout);
    } else if (errorCode.equals(AgentExceptionCode.TokenExpired.toString())) {
      throw new AgentException(AgentExceptionCode.TokenExpired);
    } else if (errorCode.equals(AgentExceptionCode.NoExistUserIDSessionValue.toString())) {
      throw new AgentException(AgentExceptionCode.NoExistUserIDSessionValue);
    } else if (errorCode.equals(AgentExceptionCode.NotAuthenticatedApp.toString())) {
      throw new AgentException(AgentExceptionCode.NotAuthenticatedApp);
    } else {
      // Any unrecognised code, including an empty one, is treated as a failed service call.
      throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Received error code ('"
          + errorCode + "') from auth server.");
    }
  }

  /**
   * Compares only when the provider enables IP checking; the comparison itself is done by
   * AgentConf.isSameClientIp with the IP passed in by the caller.
   */
  private void checkIP(HttpServletRequest request, String tokenIp) throws AgentException {
    if (this.ssoProvider.getIpCheckYn()
        && (!this.ssoProvider.getAgentConf().isSameClientIp(request, tokenIp))) {
      throw new AgentException(AgentExceptionCode.MismatchIP);
    }
  }

  /**
   * A personal dup policy other than "1" turns the check off for that user. A value of "1", or no
   * personal value, falls through to the provider interval.
   */
  private void checkDuplicateLogon(String encryptedToken) throws AgentException {
    if (!this.ssoProvider.getDupYn()) {
      return;
    }

    // 사용자별 세션 중복 정책을 따르는 경우
    if (null != this.personalPolicy && null != this.personalPolicy.getPolicy("dup")) {
      if (!this.personalPolicy.getPolicy("dup").equals("1")) {
        return;
      }
    }

    if (!isTimeOut(this.whenDup, this.ssoProvider.getDupCheckMin())) {
      return;
    }

    AgentServiceProxy wsProxy = new AgentServiceProxy(this.ssoProvider, this.ssoProvider
        .isValidateSecureChannel());
    ReceiveResponse receiveResponse = wsProxy.checkDuplication(encryptedToken,
        this.ssoSite.getCode());
    String errorCode = receiveResponse.getData("errorCode");
    if (!errorCode.equals(AgentExceptionCode.NoException.toString())) {
      if (errorCode.equals(AgentExceptionCode.SessionDuplicationCheckedLastPriority.toString())) {
        this.duplicationIP = receiveResponse.getData("duplicationIP");
        this.duplicationTime = receiveResponse.getData("duplicationTime");
        throw new AgentException(AgentExceptionCode.SessionDuplicationCheckedLastPriority);
      } else if (errorCode.equals(AgentExceptionCode.NoExistUserIDSessionValue.toString())) {
        throw new AgentException(AgentExceptionCode.NoExistUserIDSessionValue);
      } else if (errorCode.equals(AgentExceptionCode.NotAuthenticatedApp.toString())) {
        throw new AgentException(AgentExceptionCode.NotAuthenticatedApp);
      } else {
        throw new AgentException(AgentExceptionCode.FailedToCallSSOService,
            "Received error code ('" + errorCode + "') from auth server.");
      }
    }

    // On success whenDup becomes the server's checkTime rather than the local clock, which
    // restarts the dupCheckMin interval.
    try {
      this.whenDup = Utility.dateParse("yyyyMMddHHmmss", receiveResponse
          .getData("checkTime"));
    } catch (ParseException e) {
      throw new AgentException(AgentExceptionCode.FailedToCallSSOService,
          "The check time value is invalid format from auth server.");
    }
  }

  /**
   * A provider token hour of 0 turns expiry off even when the user has an exp policy; otherwise
   * exp overrides the provider hours. Example: exp 8 and whenSSO 09:00 give limitHour*60 = 480
   * minutes and a deadline of 17:00, so a request at 17:00 or later throws TokenExpired.
   */
  private void checkTokenExpired() throws AgentException {
    int limitHour;

    // 인증 유효시간을 사용하지 않는 경우
    if (this.ssoProvider.getTokenHour() == 0) {
      return;
    }

    // 사용자별 인증 만료시간을 사용할 경우
    if (null != this.personalPolicy && null != this.personalPolicy.getPolicy("exp")) {
      limitHour = Integer.parseInt(this.personalPolicy.getPolicy("exp"));
    } else {
      limitHour = this.ssoProvider.getTokenHour();
    }

    // 인증 유효시간을 사용하지 않는 경우
    if (limitHour == 0) {
      return;
    }

    if (isTimeOut(this.whenSSO, limitHour * 60)) {
      throw new AgentException(AgentExceptionCode.TokenExpired);
    }
  }

  /**
   * Uses the ACLCHK cookie as a cache of the server's decision. Once decrypted it must read
   * result|session, and the session part must match this token's session ignoring case. A missing,
   * undecryptable, malformed or mismatched cookie falls back to checkAclServer, which also
   * rewrites the cookie. A cached D denies access, and any other cached result lets the request
   * through.
   */
  private void checkAcl(HttpServletRequest request, HttpServletResponse response, String tokenString)
      throws AgentException {
    if (!this.ssoSite.getAclYn()) {
      return;
    }

    String aclCookie = Utility.getCookieValue(request.getCookies(), "ACLCHK",
        Utility.EMPTY_STRING);
    if (Utility.isNullOrEmpty(aclCookie)) {
      checkAclServer(request, response, tokenString);

      return;
    }

    // 쿠키 복호화
    String decCookie = Utility.EMPTY_STRING;
    try {
      decCookie = SSOCrypt.getInstance().getDefaultConfigValue(false, aclCookie);
    } catch (Exception ex) {
      checkAclServer(request, response, tokenString);

      return;
    }

    String[] arrAclDecCookieValue = Utility.split(decCookie, "|");
    if (arrAclDecCookieValue.length != 2) { // 인자 개수 및 형식이 잘못되었다면 서버에서 가져온다.
      checkAclServer(request, response, tokenString);

      return;
    }

    if (!arrAclDecCookieValue[1].equalsIgnoreCase(sessionPrev + sessionPost)) { // 세션값이 잘못되었다면 서버에서 가져온다.
      checkAclServer(request, response, tokenString);

      return;
    }

    if (arrAclDecCookieValue[0].equalsIgnoreCase("D")) {
      throw new AgentException(AgentExceptionCode.UserAccessDenied);
    }
  }

  /**
   * The server result must be A or D. The cookie is written before a D throws, so later requests
   * with the same session are denied from the cookie without another server call. The cookie is
   * scoped to request.getServerName(), not to cookieDomain.
   */
  private void checkAclServer(HttpServletRequest request, HttpServletResponse response,
      String encryptedToken) throws AgentException {
    AgentServiceProxy wsProxy = new AgentServiceProxy(this.ssoProvider);
    ReceiveResponse receiveResponse = wsProxy.checkAcl(encryptedToken, this.ssoSite.getCode());
    if (!receiveResponse.getData("errorCode").equals(AgentExceptionCode.NoException.toString())) {
      throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Received error code ('"
          + receiveResponse.getData("errorCode") + "') from auth server.");
    }

    String result = receiveResponse.getData("result");
    if (!result.equalsIgnoreCase("A")
        && !result.equalsIgnoreCase("D")) {
      throw new AgentException(AgentExceptionCode.FailedToCallSSOService, "Invalid ACL response data");
    }

    String cookieValue;
    try {
      cookieValue = result.toUpperCase() + "|" + sessionPrev + sessionPost;
      cookieValue = SSOCrypt.getInstance().getDefaultConfigValue(true, cookieValue);
    } catch (Exception ex) {
      throw new AgentException(AgentExceptionCode.FailedToEncrypt,
          "Failed to encrypt acl cookie value");
    }
    Utility.setCookie(this.ssoProvider.getAgentConf().getScheme(request), response,
        "ACLCHK", cookieValue, this.cookiePath, request.getServerName(),
        this.ssoSite.getTokenConfig().getSecure(), this.ssoSite.getTokenConfig().getHttpOnly());

    if (result.equalsIgnoreCase("D")) {
      throw new AgentException(AgentExceptionCode.UserAccessDenied);
    }
  }

  /**
   * Returns true when now, shifted by the agent's time offset in minutes, is not before
   * checkedTime plus addAmount minutes, so reaching the deadline exactly counts as timed out.
   * Example with offset 0: for checkedTime 12:00 and addAmount 30, 12:29 gives false and 12:30
   * gives true.
   */
  private boolean isTimeOut(Date checkedTime, int addAmount) {
    try {
      // Reassigning the parameter leaves the caller's field reference unchanged.
      checkedTime = Utility.dateAdd(checkedTime, Calendar.MINUTE, addAmount);

      Date dtNow = Utility.dateAdd(Utility.getUTCNow(), Calendar.MINUTE,
          ssoProvider.getAgentConf().getTimeOffset());

      if (dtNow.before(checkedTime)) {
        return false;
      } else {
        return true;
      }
    } catch (Exception e) {
      SsoLogger.log(AgentConf.LogLevel.WARNING, e.toString(), null);

      // 문제가 발생하였을 경우 무조건 해당 시간을 초과한 것으로 판단한다.
      return true;
    }
  }

  /**
   * Must follow initialize, since it reuses sessionPrev, sessionPost and the timestamps read or
   * refreshed by validate. Writes one cookie per configured token generation; with no list,
   * nothing is written.
   */
  protected void update(String scheme, HttpServletResponse response) throws AgentException {
    if ((null == this.ssoSite.getTokenConfConfigList())
        || (this.ssoSite.getTokenConfConfigList().size() == 0)) {
      return;
    }

    for (int i = 0; i < this.ssoSite.getTokenConfConfigList().size(); i++) {
      CompatibleToken.update(this, scheme, response, this.ssoSite
          .getTokenConfConfigList().get(i), this.cookiePath, this.cookieDomain, sessionPrev,
          sessionPost);
    }
  }

  /**
   * 개인화된 정책을 가지고 있는 클래스
   * 
   */
  public class PersonalPolicy {
    /**
     * Stays null until the constructor or setPolicy fills it; getPolicy and toString treat null as
     * having no policies.
     */
    private Map<String, String> policies = null;

    /***
     * 문자열 데이터를 가공하여 Map으로 변환한다.
     * 
     * @param tokenString
     *          검증정책 문자열 데이터
     * @throws AgentException
     */
    public PersonalPolicy(String tokenString) throws AgentException {
      // Decoded before splitting because toString URL-encodes the joined pairs, which stops their
      // commas and equals signs from breaking the outer token's key=value parsing.
      policies = Utility.toMap(Utility.decodeUrl(tokenString, "UTF-8"), ",", "=");
    }

    /***
     * 개인화된 정책중 일부부만을 확인하기 위한 getter를 정의한다.
     * 
     * @param policyName
     *          정책항목명
     * @return 정책항목명에 해당하는 정책값
     */
    public String getPolicy(String policyName) {
      if (null == policies) {
        return null;
      }

      if (!policies.containsKey(policyName)) {
        return null;
      }

      return policies.get(policyName);
    }

    /***
     * 개인화된 정책 설정하기 위한 setter를 정의한다.
     * 
     * @param policyName
     *          정책항목명
     * @param policyValue
     *          정책값
     */
    public void setPolicy(String policyName, String policyValue) {
      if (null == policies) {
        policies = new HashMap<String, String>();
      }

      policies.put(policyName, policyValue);
    }

    /***
     * 개인화된 정책 문자열 데이터를 반환한다.
     * 
     * @return 개인화된 문자열 데이터
     */
    public String toString() {
      if (null == policies) {
        return Utility.EMPTY_STRING;
      }

      try {
        return Utility.encodeUrl(Utility.join(policies, ",", "="), "UTF-8");
      } catch (AgentException e) {
        // An encoding failure turns the pp content into an empty string instead of failing the
        // token write.
        return "";
      }
    }
  }
}
