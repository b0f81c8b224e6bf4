package nets.sso.agent.web.v9.core;

import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.ConvertUtil;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.v9.SSOUser;

/** SSO Active Session을 구현하였습니다. Idle 및 절대시간 세션 재검증 등을 담당합니다.*/
class SSOTimeout {

	////////////////////////////////////////////////////////////////////////////////////////////////

	/** Idle time 확인 */
	static void checkIdle(AuthnService authnService, SSOUser user, String tokenCookie) throws SSOException {
		SSOProvider ssoProvider = authnService.getSsoApp().getSsoProvider();

		int limitMinute = ssoProvider.getIdleMin();
		String personalPolicy = authnService.getPersonalPolicy("idl");	//개인 정책
		// A personal "idl" policy overrides the provider's idle minutes. A non-numeric value
		// becomes 0.
		if(StrUtil.isNotEmpty(personalPolicy)) {limitMinute = ConvertUtil.parseInt(personalPolicy, 0);}

    	//Idle time을 사용하지 않으면 확인 때 체크 하지 않는다
		if(ssoProvider.getIdleCheckMin() <= 0 && limitMinute <= 0) {return;}

		//아직 Idle 확인 전이면 error 처리 하지 않는다
		if (!DateUtil.isTimeOut(authnService.getWhenIdl(), ssoProvider.getIdleCheckMin(), ssoProvider.getSsoAgent().getTimeOffset())){
			return;
		}

    	//서버에 세션 유효성 검증 요청
    	ConnReceiveResponse receiveResponse = ssoProvider.getConnProxy().checkTimeout(authnService, tokenCookie);

		// The server's answer decides the outcome. Only the NO_EXCEPTION code renews the idle
		// timestamp. Any other code is rethrown, and a non-numeric code becomes 0.
		String errorCode = receiveResponse.getData("errorCode");	 //검증 실패, 타임아웃
		if(errorCode.equals(String.valueOf(SSOExceptionCode.NO_EXCEPTION.getValue()))) {
			// Renewing whenIdl postpones the next server check by another getIdleCheckMin minutes.
			// updateCookie later writes this value into the refreshed cookie.
			authnService.setWhenIdl(DateUtil.getUtcNow());    //검증성공 이면 갱신
    	} else {
	    	//서버 검증시 반환된 오류 전달.
			int eCode = ConvertUtil.parseInt(errorCode, 0);
			throw new SSOException(new SSOExceptionCode(eCode));
    	}
	}

	 /**인증 시간 만료 확인*/
	static void checkExpire(AuthnService authnService, SSOUser user) throws SSOException {
		SSOProvider ssoProvider = authnService.getSsoApp().getSsoProvider();

		// A provider token hour of 0 disables expiry, even when a personal policy exists, because
		// it is checked first.
		if(ssoProvider.getTokenHour() == 0) {return;}

		int limitHour = ssoProvider.getTokenHour();
		String personalPolicy = authnService.getPersonalPolicy("exp");	//개인 정책
		// A personal "exp" policy overrides the hours. A non-numeric value becomes 0, which
		// disables the check below.
		if(StrUtil.isNotEmpty(personalPolicy)) {limitHour = ConvertUtil.parseInt(personalPolicy, 0);}

		// The limit is passed in minutes, e.g. 8 hours gives 480.
		if(limitHour == 0) {return;}

		//실 사용시간 확인
		if (DateUtil.isTimeOut(user.getAuthnDate(), limitHour*60, ssoProvider.getSsoAgent().getTimeOffset())){
			throw new SSOException(SSOExceptionCode.EXPIRED);
		}
	}

}
