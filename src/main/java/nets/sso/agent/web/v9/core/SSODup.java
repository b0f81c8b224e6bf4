/*
 * Asks the SSO server whether the user's login is duplicated, at most once per configured
 * interval, then either records the server's check time or throws.
 */
package nets.sso.agent.web.v9.core;

import java.text.ParseException;

import nets.sso.agent.web.common.exception.SSODupException;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.exception.SSOExceptionCode;
import nets.sso.agent.web.common.util.ConvertUtil;
import nets.sso.agent.web.common.util.DateUtil;
import nets.sso.agent.web.common.util.StrUtil;
import nets.sso.agent.web.v9.SSOUser;

public class SSODup {
	/**
	 * 중복로그인처리
	 */
	static void check(AuthnService authnService, SSOUser user, String tokenCookie) throws SSOException {
		SSOProvider ssoProvider = authnService.getSsoApp().getSsoProvider();
		
		// 중복로그인 체크 여부 확인
		if(!ssoProvider.getDupYn()) {
			return;
		}
		
		// 개인 중복로그인여부 검사
		String personalPolicy = authnService.getPersonalPolicy("dup");
		// Only a personal policy of exactly "0" skips the check; an empty value or any other value
		// continues.
		if(StrUtil.isNotEmpty(personalPolicy) && personalPolicy.equals("0")) {
			return;
		}

		// 마지막으로 중복로그인 체크한 시간에서 설정된 timeOut 시간을 넘겼는지 확인
		if(!DateUtil.isTimeOut(authnService.getWhenDup(), ssoProvider.getDupCheckMin(), ssoProvider.getSsoAgent().getTimeOffset())) {
			return;
		}
		
		// SSO 서버에 중복로그인 체크 요청
		ConnReceiveResponse receiveResponse = ssoProvider.getConnProxy().checkDuplication(authnService, tokenCookie);
		
		// SSO 서버가 보내온 응답정보 추출
		String errorCode = receiveResponse.getData("errorCode");
		// The server's errorCode is numeric text, compared with the string form of each exception
		// code's value.
		if(errorCode.equals(String.valueOf(SSOExceptionCode.NO_EXCEPTION.getValue()))) {
			try {
				// checkTime must be in yyyyMMddHHmmss format. Storing it makes later calls skip
				// the server until the interval has passed again.
				String checkTime = receiveResponse.getData("checkTime");
				
				// 중복체크한 시간을 저장
				authnService.setWhenDup(DateUtil.parse("yyyyMMddHHmmss", checkTime));
				
				// 예외가 발생하지 않으면 정상이므로 넘어갑니다.
				return;
			} catch (ParseException e) {
				throw new SSOException(SSOExceptionCode.InvalidTokenFormat, "The check time value is invalid format from auth server.");
			}
		}
		else if(errorCode.equals(String.valueOf(SSOExceptionCode.DUPLICATION.getValue()))) {
			// The ip and time sent by the server are passed with the request into SSODupException.
			throw new SSODupException(authnService.getRequest(), receiveResponse.getData("ip"), receiveResponse.getData("time"));
		} else {
			// Any other code is thrown as its own SSOExceptionCode; text that cannot be parsed as
			// a number falls back to 0 through the default.
			int eCode = ConvertUtil.parseInt(errorCode, 0);
			throw new SSOException(new SSOExceptionCode(eCode));
		}
	}
}
