/*
 * Reads, checks and rewrites the SSO token cookie according to token-config settings. The
 * constructor rejects a config missing name, generation, encType or encKey. authn uses the token
 * cookie and the NSSO-TOKEN header to choose between a first login, a header login or cookie
 * parsing. A parsed cookie goes through initToken, then the IP check and, outside mobile web
 * views, the timeout, duplicate, DNA and MFA checks, before updateCookie writes a fresh token.
 * initToken and updateCookie share one layout: ciphertext, a 24-character session suffix, the
 * version, then the version's length digit.
 */
package nets.sso.agent.web.v9.core;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nets.sso.agent.web.common.crypto.CryptoType;
import nets.sso.agent.web.common.crypto.SSOCrypto;
import nets.sso.agent.web.common.exception.SSOAuthnException;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.common.util.WebUtil;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.web.v9.SSOUser;

public class SSOToken {
    //token-config element 정보입니다.
    private String name;
    private int generation;
    private CryptoType cryptoType;
    private String encKey;
    private boolean secure;
    private boolean httpOnly;
    private String charset;
    private String time;

	/* ============================================================================================= */
    protected SSOToken(Property property) throws SSOException {
        this.name = property.getString("name", "");
        // 0 serves as the missing marker and is rejected below.
        this.generation = property.getInt("generation", 0);
        // The check below treats a null result as a missing encType.
        this.cryptoType = CryptoType.get(property.getString("encType", null));
        this.encKey = property.getString("encKey", "");
        this.secure = property.getBoolean("secure", false);
        // httpOnly defaults to true and secure to false; both are applied to the cookie written by
        // updateCookie.
        this.httpOnly = property.getBoolean("httpOnly", true);
        this.charset = property.getString("charset", "UTF-8");
        this.time = property.getString("time", "UTC");

        /* 설정 검증 */
		if (StrUtil.isNullOrEmpty(this.name))
		{
			throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, "The 'name' value is missing from the token-config.");
		}
		if(this.generation == 0)
		{
			throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, "The 'generation' value is missing from the token-config.");
		}
		if(this.cryptoType == null)
		{
			throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, "The 'encType' value is missing from the token-config.");
		}
		if(StrUtil.isNullOrEmpty(this.encKey))
		{
			throw new SSOException(SSOExceptionCode.InvalidConfigFileFormat, "The 'encKey' value is missing from the token-config.");
		}
	}


    /* ============================================================================================= */
	public String getName(){ return name; }

	public boolean getSecure(){ return secure; }

	public boolean getHttpOnly(){ return httpOnly; }

	String getCharset(){ return this.charset; }

	String getTime(){ return this.time; }



	/* ============================================================================================= */
    //토큰정보 복호화
	private String decrypt(String value) throws SSOException
	{
		return SSOCrypto.getInstance().decrypt(cryptoType, encKey, value);
	}

	//토큰정보 암호화
	private String encrypt(String value) throws SSOException
	{
		return SSOCrypto.getInstance().encrypt(cryptoType, encKey, value, charset);
	}

	/**
	 * Emits name, generation, secure, httpOnly, charset and time as one self-closing element; the
	 * crypto type and key are not written.
	 */
	String toXML() {
		StringBuilder sb = new StringBuilder();

		sb.append("<token_conf").append(" name=\"").append(name).append("\"")
		.append(" generation=\"").append(generation).append("\"")
		.append(" secure=\"").append(secure).append("\"")
		.append(" httpOnly=\"").append(httpOnly).append("\"")
		.append(" charset=\"").append(charset).append("\"")
		.append(" time=\"").append(time).append("\"")
		.append("/>");

		return sb.toString();
	}


	/**
	 * (v9) 토큰 데이터를 해독하여 유저 인스턴스를 반환합니다. 중복 확인, IP 확인 등의 작업을 진행합니다.
	 * @return SSOUser
	 */
	public SSOUser authn(AuthnService authnService) throws SSOException {
		HttpServletRequest request = authnService.getRequest();

		String tokenCookie = authnService.getCookie(name, "");

		// A header of "NULL" in any case counts as empty, which the branches below treat
		// differently from an absent (null) header.
		String tokenHeader = request.getHeader("NSSO-TOKEN");
		if(tokenHeader != null && tokenHeader.equalsIgnoreCase("NULL")){
			tokenHeader = "";
		}
		// Neither cookie nor header: SSO_FIRST is recorded and thrown so the caller can start a
		// first login.
		if( StrUtil.isNullOrEmpty(tokenCookie) && StrUtil.isNullOrEmpty(tokenHeader) ){		//인증정보가 아예 없을경우
			authnService.setLastStatus(AuthnStatus.SSO_FIRST);
			throw new SSOAuthnException(authnService.getLastStatus());
		}else if(StrUtil.isNotEmpty(tokenCookie) && tokenHeader != null && tokenHeader.length() == 0	){ //토큰 헤더가 없는데 쿠키를 어떻게든 사용한 후에 없는것일경우
			SSOAuthnProcessor.removeCookies(authnService);
			authnService.setLastStatus(AuthnStatus.SSO_FIRST);
			throw new SSOAuthnException(authnService.getLastStatus());
		}else if( StrUtil.isNullOrEmpty(tokenCookie) && StrUtil.isNotEmpty(tokenHeader) ) {	//토큰 헤더로 로그인 시도
			// Only the header carries a token, so none of the cookie checks below run.
			return SSOAuthnProcessor.loginTokenHeader(authnService, tokenHeader);
		}

		//쿠키파싱
		String newToken = "";	//(MobileWUA일 시 "" 로 그대로 반환)
		// The cookie is non-empty here, so initToken either returns a user or throws.
		SSOUser user = this.initToken(authnService, tokenCookie);

		checkIP(authnService, user);
		//WUA 환경에선 세션 체크하지 않음
		if( !authnService.getSsoApp().getSsoProvider().getSsoAgent().isMobileWebView(request) ){
			// Any of these checks throws to reject the request; the cookie is rewritten only after
			// all of them pass, so a rejected request keeps the old cookie.
			SSOTimeout.checkIdle(authnService, user, tokenCookie);
			SSODup.check(authnService, user, tokenCookie);
			SSOTimeout.checkExpire(authnService, user);
			SSODna.check(authnService, user);
			SSOMfa.check(authnService, user);
			//보안 기능 체크 이후 쿠키 갱신
			newToken = updateCookie(authnService, user);
		}

		// Rebuilds the user with the attributes fetched for this request and session ID.
		user = new SSOUser(user, authnService.getSsoApp().getSsoAttr().getAttrs(authnService.getRequest(), user.getSessionID()));

		// Stays empty for mobile web views, where no new cookie was written.
		authnService.setToken(newToken);
		authnService.setLastStatus(AuthnStatus.SSO_SUCCESS);	//토큰에 이상이 없음을 정상이라는 값으로 반환

		return user;
	}
	SSOUser initToken(AuthnService authnService, String cookieValue) throws SSOException {
		if(StrUtil.isNullOrEmpty(cookieValue)) {return null;}

		//토큰 끝부분: 세션값 + version + version 길이
        int versionSize;
        String version;
        try {
            // The last character is one digit giving the version's length; e.g. a cookie ending
            // "...81" gives versionSize 1 and version "8".
            versionSize = Integer.valueOf(cookieValue.substring(cookieValue.length() - 1));		//version 길이
            version = cookieValue.substring(cookieValue.length() - versionSize - 1, cookieValue.length() - 1);		//토큰 버전
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            throw new SSOException(SSOExceptionCode.InvalidTokenFormat, e);
        }

        // A zero length would leave version empty, so it is rejected here.
        if(versionSize == 0) {throw new SSOException(SSOExceptionCode.InvalidTokenFormat, "The value of version is invalid.");}

        // Drops the version and its length digit, leaving ciphertext followed by the 24-character
        // session suffix.
        String tokenEnc = cookieValue.substring(0, cookieValue.length() - (versionSize + 1));
		//세션값 추출부분(암호문 뒤 24자)
 		String sessionValue;
		try {
			// A tokenEnc shorter than 24 characters gives a negative index and substring throws;
			// the catch turns that and any decryption failure into InvalidTokenFormat.
			int sessionIndex = tokenEnc.length() - 24;
			sessionValue = tokenEnc.substring(sessionIndex);
			tokenEnc = StrUtil.remove(cookieValue, sessionIndex);
			cookieValue = decrypt(tokenEnc);
		} catch(Exception e) {throw new SSOException(SSOExceptionCode.InvalidTokenFormat, e); }



  		// The decrypted text is comma-separated key=value pairs, the same shape updateCookie
  		// formats.
  		Map<String, String> dicToken = StrUtil.toMap(cookieValue, ",", "=");

		// All eight fields must be present; acl and pp are optional.
		if(null == dicToken.get("ver") || null == dicToken.get("prv") || null == dicToken.get("idl") || null == dicToken.get("dup")
				|| null == dicToken.get("sso") || null == dicToken.get("id") || null == dicToken.get("ip") || null == dicToken.get("session")  ) {
			throw new SSOException(SSOExceptionCode.InvalidTokenFormat, "The required details of the token do not exist.");
		}

		// Only generation "8" is accepted, and the version in the suffix must match the ver field
		// inside the ciphertext.
		if(dicToken.get("ver").equals(version) && version.equals("8")) {
			try {
				// Idle and duplicate-check times are kept on authnService so the later checks
				// compare against them and updateCookie writes them back.
				authnService.setWhenIdl(DateUtil.parse("yyyyMMddHHmmss", dicToken.get("idl")))
						.setWhenDup(DateUtil.parse("yyyyMMddHHmmss", dicToken.get("dup")));
				if (dicToken.containsKey("pp")) {
					authnService.setPersonalPolicy(dicToken.get("pp"));
				}
				authnService.setSessionPrev(dicToken.get("session")).setSessionPost(sessionValue);

				// The full session ID is the decrypted session field followed by the clear
				// 24-character suffix.
				return new SSOUser(dicToken.get("id"), dicToken.get("ip"), dicToken.get("session") + sessionValue, DateUtil.parse("yyyyMMddHHmmss", dicToken.get("prv")), DateUtil.parse("yyyyMMddHHmmss", dicToken.get("sso")));
			} catch (ParseException e) {
				throw new SSOException(SSOExceptionCode.InvalidTokenFormat, "Invalid date format.");
			}
		}else
			throw new SSOException(SSOExceptionCode.InvalidTokenFormat, "The value of token-version is different.");
	}


	/* ============================================================================================= */
    //IP 체크
	private void checkIP(AuthnService authnService, SSOUser user) throws SSOException {
		SSOProvider ssoProvider = authnService.getSsoApp().getSsoProvider();
		// The client IP is compared only when the provider's IP check is enabled.
		if(ssoProvider.getIpCheckYn()) {
			if (!ssoProvider.getSsoAgent().isSameClientIp(authnService.getRequest(), user.getUserIP())){
				throw new SSOException(SSOExceptionCode.MISMATCH_IP);
			}
		}
	}

	/* ============================================================================================= */
	//토큰 업데이트
	/**authnService의 정보를 생성될 토큰에 반영합니다.*/
	private String updateCookie(AuthnService authnService, SSOUser user) throws SSOException {
		// prv is rewritten with the current UTC time, while idl, dup and sso carry values from the
		// parsed token or the checks that just ran.
		Date whenPrev = DateUtil.getUtcNow();
		String tokenGeneration = "8";

		String cookieValue = String.format("ver=%s,prv=%s,idl=%s,dup=%s,sso=%s,id=%s,ip=%s,session=%s,acl=%s",
				tokenGeneration,
				DateUtil.format("yyyyMMddHHmmss", whenPrev),		//prev
				DateUtil.format("yyyyMMddHHmmss", authnService.getWhenIdl()),
				DateUtil.format("yyyyMMddHHmmss", authnService.getWhenDup()),
				DateUtil.format("yyyyMMddHHmmss", user.getAuthnDate()),
				user.getUserID(),
				user.getUserIP(),
				authnService.getSessionPrev(),
				"");	//acl:임의로 정의한 것
		// Appended right after the empty acl value, with no separator added here.
		cookieValue += authnService.getPersonalPolicy();	//개인외 정책 (최종) 넣기

		// Builds the layout initToken parses: ciphertext, session suffix, "8", then "1" as the
		// length of "8".
		String tokenString = encrypt(cookieValue) + authnService.getSessionPost() + tokenGeneration + tokenGeneration.length();

		// authn stores this return value through setToken.
		WebUtil.setCookie(authnService.getResponse(), name, tokenString, authnService.getCookiePath(), authnService.getCookieDomain(), httpOnly, secure);

		return tokenString;
	}

}
