/*
 * Parses, checks and rewrites an SSO token cookie whose text is an encrypted comma-separated
 * key=value payload, followed by a 24-character trailing session part, the token version and one
 * digit giving the version's length. initialize must run first: it decodes the token into the date
 * and identity fields that every later check reads. validate runs the local checks in a fixed
 * order and calls the auth server through AgentServiceProxy only when a check interval has elapsed
 * or the ACL cookie cannot be used. Successful server checks advance whenIdl or whenDup, and
 * update then writes those fields back into a fresh token cookie.
 */
package nets.sso.agent.web.v2020.authcheck;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.Encode;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.v2020.common.webservice.AgentServiceProxy;
import nets.sso.agent.web.v2020.common.webservice.ReceiveResponse;
import nets.sso.agent.web.v2020.conf.AgentConf;
import nets.sso.agent.web.v2020.conf.SSOProvider;
import nets.sso.agent.web.v2020.conf.SSOSite;

class AuthToken {

    /**
     * Token version this agent both writes and accepts; initialize rejects any token whose
     * embedded version differs, and update appends it plus its length, so "8" produces the suffix
     * "81".
     */
    private static String tokenGeneration = "8";

    private SSOProvider ssoProvider;
    private SSOSite ssoSite;
    private String cookiePath;
    private String cookieDomain;
    private Date whenPrv;
    private Date whenIdl;
    private String userID = "";
    private String userIP = "";
    private Date whenDup;
    private Date whenSSO;
    private PersonalPolicy personalPolicy;
    private String aclRole = "";
    /**
     * sessionPrev comes from the decrypted payload and sessionPost from the 24 trailing characters
     * outside the ciphertext; their concatenation is the session value that the ACL cookie and
     * Device DNA compare against.
     */
    private String sessionPrev = "";
    private String sessionPost = "";
    /**
     * Set only when the server reports SessionDuplicationCheckedLastPriority, just before that
     * exception is thrown, so a caller catching it can read the other logon's IP and time.
     */
    private String duplicationIP = "";
    private String duplicationTime = "";

    protected AuthToken(
            SSOProvider ssoProvider,
            SSOSite ssoSite,
            String cookiePath,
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
        return whenPrv;
    }

    protected Date getWhenIdl() {
        return whenIdl;
    }

    protected String getUserID() {
        return userID;
    }

    protected String getUserIP() {
        return userIP;
    }

    protected Date getWhenDup() {
        return whenDup;
    }

    protected Date getWhenSSO() {
        return whenSSO;
    }

    protected String getAclRole() {
        return aclRole;
    }

    protected String getDuplicationIP() {
        return duplicationIP;
    }

    protected String getDuplicationTime() {
        return duplicationTime;
    }

    /**
     * Joins the two session parts in the same order used when the ACL cookie value is built.
     */
    protected String getSessionValue() {
        return sessionPrev + sessionPost;
    }

    /**
     * 토큰 값을 분석하여 자체 검사, 서버 검사를 진행한다.<br>
     * 주의! 유효한 세션 값만을 진행하므로, 세션 체크가 안된 경우 Exception이 발생한다.<br>
     * 즉, 사용자 토큰 체크시 무조건 valid는 sso_token, sso_ip 체크가 선행되어야 한다<br>
     */
    protected void validate(
            HttpServletRequest request,
            HttpServletResponse response,
            String tokenString,
            String clientIP) throws AgentException {

        // initialize must precede every check because they all read fields it fills; IP is checked
        // before the mobile web view shortcut, so even web view requests are IP-checked.
        initialize(tokenString);
        checkIP(request, clientIP);
        // For a mobile web view request, the idle, duplicate, expiry, ACL and Device DNA checks
        // are all skipped.
        if(ssoProvider.getAgentConf().isMobileWebView(request)) return;
        checkIdleTime(tokenString);
        checkDuplicateLogon(tokenString);
        checkTokenExpired();
        checkAcl(request, response, tokenString);

        // Device DNA 검사
        if (ssoProvider.getDeviceDnaYn() && ssoProvider.getAgentConf().getDeviceDnaYn()) {
            // Runs last, after the server-backed checks have passed, and uses the combined session
            // value as its input.
            DeviceDna.verifyDna(request, ssoSite.getTokenConfig(), this.getSessionValue());
        }
    }

    /**
     * Throws InvalidTokenFormat for any structural problem, so a caller sees a single code for a
     * malformed, truncated or wrong-version token.
     */
    protected void initialize(String tokenString) throws AgentException {

        int versionSize;
        String version;

        // 1. 버전 확인
        try {
            // The final character is read as the version length; a non-digit such as "-" makes
            // Integer.valueOf throw and is reported as a format error.
            versionSize = Integer.valueOf(tokenString.substring(tokenString.length() - 1));
            // Example: for a token ending in "…81", versionSize is 1 and version is "8", the
            // single character before the length digit.
            version = tokenString.substring(tokenString.length() - versionSize - 1, tokenString.length() - 1);
        }
        catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new AgentException(AgentExceptionCode.InvalidTokenFormat, e);
        }

        // A zero length would leave an empty version, so it is rejected explicitly rather than
        // left to the later version comparison.
        if (versionSize == 0) {
            throw new AgentException(
                    AgentExceptionCode.InvalidTokenFormat,
                    "The value of version is invalid.");
        }

        // 2. 토큰 복호화
        String tokenEnc = tokenString.substring(0, tokenString.length() - (versionSize + 1));
        String tokenDec = "";
        String tokenTrailingSession = "";

        try {

            // 세션 값
            int sessionIndex = tokenEnc.length() - 24;
            // The last 24 characters before the version become the trailing session; a token
            // shorter than that gives a negative index, and the exception is caught below as a
            // format error.
            tokenTrailingSession = tokenEnc.substring(sessionIndex);

            //  세션 값이 제거 된 토큰 값
            tokenEnc = StrUtil.remove(tokenString, sessionIndex);

            // 복호화
            tokenDec = ssoSite.getTokenConfig().decrypt(tokenEnc);

        }
        catch (Exception ex) {
            throw new AgentException(AgentExceptionCode.InvalidTokenFormat, ex);
        }

        // Splitting on "," and "=" is why the personal policy value is URL-encoded by
        // PersonalPolicy.toString, since raw commas inside it would break this outer map.
        Map<String, String> dicToken = StrUtil.toMap(tokenDec, ",", "=");

        // acl and pp are the only keys read that are not required; when acl is absent, aclRole
        // becomes null.
        if (null == dicToken.get("ver") ||
                null == dicToken.get("prv") ||
                null == dicToken.get("idl") ||
                null == dicToken.get("dup") ||
                null == dicToken.get("sso") ||
                null == dicToken.get("id") ||
                null == dicToken.get("ip") ||
                null == dicToken.get("session")) {

            throw new AgentException(
                    AgentExceptionCode.InvalidTokenFormat,
                    "The required details of the token do not exist.");
        }

        // 버전이 동일 하지 않거나, SSO Agent 버전과 Token의 버전이 동일하지 않은 경우 에러
        if (!(dicToken.get("ver").equals(version) && version.equals(tokenGeneration))) {
            // Both conditions must hold: the payload's ver must equal the suffix version, and the
            // suffix version must equal tokenGeneration.
            throw new AgentException(
                    AgentExceptionCode.InvalidTokenFormat,
                    "The value of token-version is different.");
        }

        try {
            // All four timestamps use the same 14-digit pattern that update writes, so a token
            // from update parses here unchanged.
            whenPrv = DateUtil.parse("yyyyMMddHHmmss", dicToken.get("prv"));
            whenIdl = DateUtil.parse("yyyyMMddHHmmss", dicToken.get("idl"));
            whenDup = DateUtil.parse("yyyyMMddHHmmss", dicToken.get("dup"));
            whenSSO = DateUtil.parse("yyyyMMddHHmmss", dicToken.get("sso"));
        }
        catch (ParseException ex) {
            throw new AgentException(
                    AgentExceptionCode.InvalidTokenFormat,
                    "Invalid date format.");
        }

        this.userID = dicToken.get("id");
        this.userIP = dicToken.get("ip");
        this.sessionPrev = dicToken.get("session");
        this.sessionPost = tokenTrailingSession;
        this.aclRole = dicToken.get("acl");

        //개인정책이 있는 경우
        if (dicToken.containsKey("pp")) {
            // Only the pp key creates a PersonalPolicy; without it the field stays null and each
            // check falls back to the provider settings.
            personalPolicy = new PersonalPolicy(dicToken.get("pp"));
        }
    }

    /**
     * The personal "idl" minutes, if present, replace the provider idle minutes, but that limit is
     * used only to decide whether to skip; the elapsed test itself uses the provider's idle check
     * interval, and the server makes the actual idle decision.
     */
    private void checkIdleTime(String tokenString) throws AgentException {

        // 기본 정책 적용
        int limitMinute = ssoProvider.getIdleMin();

        // 개인 정책 적용
        if (null != personalPolicy && null != personalPolicy.getPolicy("idl")) {
            limitMinute = Integer.parseInt(personalPolicy.getPolicy("idl"));
        }

        // 시간 검사가 필요 없는 경우 처리
        // 1. TOKEN_IDLE_CHECKMIN 설정값과 유휴시간 설정값이 모두 0 이하인 경우
        if (!(ssoProvider.getIdleCheckMin() > 0 || limitMinute > 0)) {
            // Skips only when both the check interval and the idle limit are zero or negative.
            return;
        }

        // 시간 경과 여부 확인하고 서버 검사 필요 시간 경과 검사
        if (isTimeOut(whenIdl, ssoProvider.getIdleCheckMin())) {

            // 서버 유휴시간 검사
            AgentServiceProxy asProxy =
                    new AgentServiceProxy(ssoProvider, ssoProvider.isValidateSecureChannel());

            // The whole original token is sent, not the decoded fields, and the server's errorCode
            // determines the outcome.
            ReceiveResponse recvBuff = asProxy.checkTimeout(tokenString, ssoSite.getCode());

            String errorCode = recvBuff.getData("errorCode");

            // 서버 테스트 성공 시, 시간 갱신
            if (errorCode.equals(AgentExceptionCode.NoException.toString())) {
                // Advancing whenIdl to now means the next server idle call waits a full check
                // interval, provided update writes the token back to the cookie.
                whenIdl = DateUtil.getUtcNow();
            }
            else if (errorCode.equals(AgentExceptionCode.TokenIdleTimeout.toString())) {
                throw new AgentException(AgentExceptionCode.TokenIdleTimeout);
            }
            else if (errorCode.equals(AgentExceptionCode.TokenExpired.toString())) {
                throw new AgentException(AgentExceptionCode.TokenExpired);
            }
            else if (errorCode.equals(AgentExceptionCode.NoExistUserIDSessionValue.toString())) {
                throw new AgentException(AgentExceptionCode.NoExistUserIDSessionValue);
            }
            else if (errorCode.equals(AgentExceptionCode.NotAuthenticatedApp.toString())) {
                throw new AgentException(AgentExceptionCode.NotAuthenticatedApp);
            }
            else {
                // Any code not handled above is reported as a failed service call, with the
                // received code kept in the message.
                throw new AgentException(
                        AgentExceptionCode.FailedToCallSSOService,
                        "Received error code ('" + errorCode + "') from auth server.");
            }
        }
    }

    /**
     * isSameClientIp on the agent configuration decides the match from the request and the
     * supplied client IP; the IP stored in the token is not compared here.
     */
    private void checkIP(HttpServletRequest request, String clientIP) throws AgentException {

        // IP 체크 설정을 하지 않았을 경우, 체크 생략
        if (!ssoProvider.getIpCheckYn()) return;

        if (!ssoProvider.getAgentConf().isSameClientIp(request, clientIP)) {
            throw new AgentException(AgentExceptionCode.MismatchIP);
        }

    }

    /**
     * Runs only when the provider enables duplicate-logon checks; a personal "dup" policy set to
     * any value other than "1" exempts the user, and an absent policy keeps the check.
     */
    private void checkDuplicateLogon(String tokenString) throws AgentException {

        // PROVIDER 중복로그인 정책이 적용 되지 않은 경우
        if (!ssoProvider.getDupYn()) return;

        // 개인 정책이 적용되지 않은 사용자
        if (null != personalPolicy && null != personalPolicy.getPolicy("dup") && !personalPolicy.getPolicy("dup").equals("1")) {
            return;
        }

        // The server is asked only once dupCheckMin minutes have passed since whenDup, so requests
        // in between pass without a call.
        if (isTimeOut(whenDup, ssoProvider.getDupCheckMin())) {

            AgentServiceProxy asProxy =
                    new AgentServiceProxy(ssoProvider, ssoProvider.isValidateSecureChannel());

            ReceiveResponse recvBuff = asProxy.checkDuplication(tokenString, ssoSite.getCode());

            String errorCode = recvBuff.getData("errorCode");

            // 서버 테스트 성공 시 시간 업데이트
            if (!errorCode.equals(AgentExceptionCode.NoException.toString())) {

                if (errorCode.equals(AgentExceptionCode.SessionDuplicationCheckedLastPriority.toString())) {
                    // These values are stored before throwing so they survive as readable state on
                    // this instance.
                    duplicationIP = recvBuff.getData("duplicationIP");
                    duplicationTime = recvBuff.getData("duplicationTime");

                    throw new AgentException(AgentExceptionCode.SessionDuplicationCheckedLastPriority);
                }
                else if (errorCode.equals(AgentExceptionCode.NoExistUserIDSessionValue.toString())) {
                    throw new AgentException(AgentExceptionCode.NoExistUserIDSessionValue);
                }
                else if (errorCode.equals(AgentExceptionCode.NotAuthenticatedApp.toString())) {
                    throw new AgentException(AgentExceptionCode.NotAuthenticatedApp);
                }
                else {
                    throw new AgentException(
                            AgentExceptionCode.FailedToCallSSOService,
                            "Received error code ('" + errorCode + "') from auth server.");
                }
            }

            try {
                // On success the server's checkTime, not the local clock, becomes the next
                // reference point; an unparseable value fails the request.
                whenDup = DateUtil.parse("yyyyMMddHHmmss", recvBuff.getData("checkTime"));
            }
            catch (ParseException ex) {
                throw new AgentException(
                        AgentExceptionCode.FailedToCallSSOService,
                        "The check time value is invalid format from auth server.");
            }
        }
    }

    /**
     * A provider tokenHour of 0 disables expiry even if a personal "exp" policy exists, because
     * that test runs before the policy is read.
     */
    private void checkTokenExpired() throws AgentException {

        // PROVIDER가 토큰 시간 만료 설정을 하지 않는 경우 처리
        if (ssoProvider.getTokenHour() == 0) {
            return;
        }

        int limitHour;

        // 개인 정책 적용
        if (null != personalPolicy && null != personalPolicy.getPolicy("exp")) {
            // Personal "exp" is in hours; a value of 0 turns expiry off for that user as well.
            limitHour = Integer.parseInt(personalPolicy.getPolicy("exp"));
        }
        else {
            limitHour = ssoProvider.getTokenHour();
        }

        // 만료시간이 0 인 경우는 만료 기능 사용 안함
        if (limitHour == 0) {
            return;
        }

        // Hours are converted to minutes for isTimeOut; for example 8 hours gives 480, so a token
        // issued at 09:00 UTC expires at 17:00 after the time offset is applied.
        if (isTimeOut(whenSSO, limitHour * 60)) {
            throw new AgentException(AgentExceptionCode.TokenExpired);
        }
    }

    /**
     * Uses an encrypted "<A|D>|<session>" cookie to avoid server calls; every unusable cookie
     * state falls through to checkAclServer, which also rewrites the cookie.
     */
    private void checkAcl(
            HttpServletRequest request,
            HttpServletResponse response,
            String tokenString) throws AgentException {

        // ACL 체크 설정을 하지 않았을 경우, 체크 생략
        if (!ssoSite.getAclYn()) return;

        // ACL 체크 설정을 했을 경우
        String aclCookie = WebUtil.getCookieValue(request.getCookies(), ssoSite.getTokenConfig().getName() + "ACLCHK", "");

        // ACL 처리용 쿠키가 없거나 쿠키 값이 존재하나 비어있을 경우, 서버 요청
        if (StrUtil.isNullOrEmpty(aclCookie)) {
            checkAclServer(request, response, tokenString);
            return;
        }

        String decCookie = "";

        // ACL 쿠키 복호화
        try {
            decCookie = SSOCrypt.getInstance().getDefaultConfigValue(false, aclCookie);
        }
        catch (Exception ex) {
            // 복호화 에러 시 서버 체크 처리
            checkAclServer(request, response, tokenString);
            return;
        }

        // Anything other than exactly two fields, such as a value without "|", is handed to the
        // server.
        String[] arrAclDecCookieValue = StrUtil.split(decCookie, "|");
        // ACL 쿠키 값이 A|Session 이 아닐 경우, 서버 요청
        if (arrAclDecCookieValue.length != 2) {
            checkAclServer(request, response, tokenString);
            return;
        }

        // 현재 세션과 쿠키에 저장되어 있는 세션 값이 다를 경우 서버 요청
        if (!arrAclDecCookieValue[1].equalsIgnoreCase(this.sessionPrev + this.sessionPost)) {
            // A cookie left over from another session is not trusted, even though the comparison
            // ignores case.
            checkAclServer(request, response, tokenString);
            return;
        }

        // Only "D" denies; any other first field passes with no server call.
        if (arrAclDecCookieValue[0].equalsIgnoreCase("D")) {
            throw new AgentException(AgentExceptionCode.UserAccessDenied);
        }
    }

    // 서버로 체크 후, ACL 처리용 쿠키가 없다면, 새로 만들어 준다.
    private void checkAclServer(
            HttpServletRequest request,
            HttpServletResponse response,
            String tokenString) throws AgentException {

        // This proxy takes the agent's certificate validation flag, while the idle and duplicate
        // checks pass the provider's secure channel flag.
        AgentServiceProxy asProxy =
                new AgentServiceProxy(ssoProvider, ssoProvider.getAgentConf().getValidateCertYn());

        ReceiveResponse recvBuff = asProxy.checkAcl(tokenString, ssoSite.getCode());

        String errorCode = recvBuff.getData("errorCode");
        if (!errorCode.equals(AgentExceptionCode.NoException.toString())) {
            throw new AgentException(
                    AgentExceptionCode.FailedToCallSSOService,
                    "Received error code ('" + errorCode + "') from auth server.");
        }

        // Only "A" or "D" (any case) is accepted, because the cookie format and the denial rule
        // depend on those two values.
        String result = recvBuff.getData("result");
        if (!(result.equalsIgnoreCase("A") || result.equalsIgnoreCase("D"))) {
            throw new AgentException(
                    AgentExceptionCode.FailedToCallSSOService,
                    "Invalid ACL response data");
        }

        String cookieValue;

        // The cookie stores the upper-cased result with the current combined session, so checkAcl
        // can match it on later requests until the session changes.
        try {
            // ACL 처리용 쿠키 값을 생성
            cookieValue = result.toUpperCase();
            cookieValue += "|";
            cookieValue += this.sessionPrev + this.sessionPost;

            // 쿠키 암호화
            cookieValue = SSOCrypt.getInstance().getDefaultConfigValue(true, cookieValue);
        }
        catch (Exception ex) {
            throw new AgentException(AgentExceptionCode.FailedToEncrypt, "Failed to encrypt acl cookie value");
        }

        // The cookie is written before a denial is thrown, so a "D" result is cached and later
        // requests are refused locally; its domain is the request's server name, not cookieDomain.
        WebUtil.setCookie(
                response,
                ssoSite.getTokenConfig().getName() + "ACLCHK",
                cookieValue,
                this.cookiePath,
                request.getServerName(),
                ssoSite.getTokenConfig().getHttpOnly(),
                ssoSite.getTokenConfig().getSecure());

        // Denial is raised only after the cookie is set, keeping the cached value in step with the
        // server answer.
        if (result.equalsIgnoreCase("D")) {
            throw new AgentException(AgentExceptionCode.UserAccessDenied);
        }
    }

    /**
     * Returns true when now (UTC shifted by the agent's time offset in minutes) is at or past
     * checkedTime plus addAmount minutes; for example 10:00 plus 5 is timed out at 10:05 but not
     * at 10:04.
     */
    private boolean isTimeOut(Date checkedTime, int addAmount) {

        try {
            checkedTime = DateUtil.dateAdd(checkedTime, Calendar.MINUTE, addAmount);

            Date dtNow = DateUtil.dateAdd(DateUtil.getUtcNow(), Calendar.MINUTE, ssoProvider.getAgentConf().getTimeOffset());

            if (!dtNow.before(checkedTime)) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception ex) {
            // Any failure, such as a null date, is logged and treated as timed out, which forces a
            // server check or, for expiry, a TokenExpired error.
            SsoLogger.log(AgentConf.LogLevel.WARNING, ex.toString(), null);

            return true;
        }
    }

    /**
     * Rebuilds the token in the layout initialize expects, with prv set to the current UTC time
     * and idl, dup and sso taken from the fields, which the checks above may have advanced; it
     * then encrypts it and appends sessionPost, the version and its length before writing the
     * cookie under the token's name and the configured path and domain.
     */
    protected void update(HttpServletResponse response) throws AgentException {

        /* UTC 시간으로 변경 */
        Date whenPrev = DateUtil.getUtcNow();

        // unencrypted value #1
        String cookieValue =
                String.format("ver=%s,prv=%s,idl=%s,dup=%s,sso=%s,id=%s,ip=%s,session=%s,acl=%s",
                        tokenGeneration,
                        DateUtil.format("yyyyMMddHHmmss", whenPrev),
                        DateUtil.format("yyyyMMddHHmmss", whenIdl),
                        DateUtil.format("yyyyMMddHHmmss", whenDup),
                        DateUtil.format("yyyyMMddHHmmss", whenSSO),
                        userID,
                        userIP,
                        sessionPrev,
                        aclRole
                );

        // Personal 정책이 적용된 경우
        if (null != personalPolicy) {
            // The policy map is appended as one URL-encoded value so its own separators stay
            // inside a single pp entry.
            cookieValue += ",pp=" + personalPolicy.toString();
        }

        // 토큰 값 암호화
        String tokenString = ssoSite.getTokenConfig().encrypt(cookieValue);

        // Trailing Session ID
        tokenString += sessionPost;

        // Token Version
        tokenString += tokenGeneration;

        // Token Version Size를 추가 해준다.
        tokenString += tokenGeneration.length();

        // 쿠키 저장
        WebUtil.setCookie(
                response,
                ssoSite.getTokenConfig().getName(),
                tokenString,
                cookiePath,
                cookieDomain,
                ssoSite.getTokenConfig().getHttpOnly(),
                ssoSite.getTokenConfig().getSecure());
    }

    /**
     * Holds per-user overrides keyed by name; the checks read "idl" as minutes, "dup" as an on/off
     * flag where "1" means enforce, and "exp" as hours.
     */
    static class PersonalPolicy {

        private Map<String, String> policies = null;

        public PersonalPolicy(String tokenString) throws AgentException {
            // The pp value is URL-decoded as UTF-8 and then split into pairs with the same
            // separators as the outer payload.
            policies = StrUtil.toMap(Decode.url(tokenString, "UTF-8"), ",", "=");
        }

        /**
         * Returns null both when no map exists and when the key is absent, and each check treats
         * null as "use the provider setting".
         */
        public String getPolicy(String policyName) {
            if (null == policies) return null;

            if (!policies.containsKey(policyName)) {
                return null;
            }

            return policies.get(policyName);
        }

        /**
         * Creates the map on first use, so a policy built from nothing still serializes its
         * entries.
         */
        public void setPolicy(String policyName, String policyValue) {
            if (null == policies) {
                policies = new HashMap<>();
            }

            policies.put(policyName, policyValue);
        }

        @Override
        public String toString() {
            if (null == policies) {
                return "";
            }

            // Encoding mirrors the decoding in the constructor, so a policy parsed from a token
            // and written back by update keeps the same entries.
            return Encode.url(StrUtil.join(policies, ",", "="), "UTF-8");
        }
    }
}
