package nets.sso.agent.v2020.authcheck;

import java.util.Map;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.util.Utility;

/**
 * TFA Server가 보낸 인증결과 값을 처리한다.
 */
public class TFAReceiver {
    private boolean enable;
    private String userID = "";
    private String tfaID = "";
    private boolean targetYN = true;
    private String device = "";
    private String code = "";
    private String returnUrl = "";
    private String method = "";
    private Map<String, String> miscellaneous;

    /**
     * 생성자.
     * @param auth 토큰정보
     * @throws AgentException 토큰정보를 체크하고 잘못된 경우 오류가 발생한다.
     */
    public TFAReceiver(AuthCheck auth) throws AgentException {

        // tfa 설정의 사용유무를 확인한다.
        enable = auth.getSsoProvider().getMfa().getEnable();

        // When TFA is disabled the fields keep their defaults: empty strings, targetYN true, and
        // miscellaneous null.
        if (!enable) {
            return;
        }

        // 파라미터의 존재 유무를 확인한다.
        String paramValue = auth.getRequest().getParameter("ntfa");
        // The checks run in a fixed order: ntfa present, decrypt, signature present, signature
        // match. Each failure has its own code.
        if (Utility.isNullOrEmpty(paramValue)) { throw new AgentException(AgentExceptionCode.tfaMissingTFA); }

        // 파라미터를 복호화한다.
        String decValue;
        try {
            decValue = auth.getSsoSite().getTokenConfig().decrypt(paramValue);
        } catch (Exception e) {
            throw new AgentException(AgentExceptionCode.FailedToDecrypt);
        }

        // 파라미터 서명 정보를 확인한다.
        String signValue = auth.getRequest().getParameter("signature");
        if (Utility.isNullOrEmpty(signValue)) { throw new AgentException(AgentExceptionCode.tfaMissingSignature); }

        // 서명값을 체크한다.
        Map<String, String> mapParam = Utility.toMap(decValue, ",", "=");
        String computed;
        try {
            // The signature covers the whole decrypted string, with the tfaID value as the other
            // input. Any change to the text fails the check.
            computed = SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, mapParam.get("tfaID"), decValue);
        } catch (Exception e) {
            throw new AgentException(AgentExceptionCode.FailedToEncrypt);
        }

        // Fields are assigned only after the signature matches.
        if (!signValue.equals(computed)) { throw new AgentException(AgentExceptionCode.tfaFailedValidateSignature); }

        // 파라미터 정보를 부여한다.
        this.userID = Utility.decodeUrl(mapParam.get("userID"), "UTF-8");
        this.tfaID = Utility.decodeUrl(mapParam.get("tfaID"), "UTF-8");
        // targetYN is true only for exactly "1".
        this.targetYN = Utility.decodeUrl(mapParam.get("targetYN"), "UTF-8").equals("1");
        this.device = Utility.decodeUrl(mapParam.get("device"), "UTF-8");
        this.code = Utility.decodeUrl(mapParam.get("code"), "UTF-8");
        this.returnUrl = Utility.decodeUrl(mapParam.get("returnURL"), "UTF-8");
        this.method = Utility.decodeUrl(mapParam.get("method"), "UTF-8");
        // misc is itself a comma/equals map after URL decoding. Its values are decoded once more
        // in getMiscellaneous.
        this.miscellaneous = Utility.toMap(Utility.decodeUrl(mapParam.get("misc"), "UTF-8"), ",", "=");
    }

    /**
     * tfa 옵션 사용 유무를 가져온다.
     * @return tfa 옵션 사용 유무
     */
    public boolean getEnable() {
        return enable;
    }

    /**
     * userID.
     * @return userID
     */
    public String getUserID() {
        return userID;
    }

    /**
     * tfaID.
     * @return tfaID
     */
    public String getTfaID() {
        return tfaID;
    }

    /**
     * 대상 디바이스 여부.
     * @return 대상 디바이스 여부
     */
    public boolean getTargetYN() {
        return targetYN;
    }

    /**
     * device.
     * @return device
     */
    public String getDevice() {
        return device;
    }

    /**
     * code.
     * @return code
     */
    public String getCode() {
        return code;
    }

    /**
     * returnUrl.
     * @return returnUrl
     */
    public String getReturnUrl() {
        return returnUrl;
    }

    /**
     * method.
     * @return method
     */
    public String getMethod() {
        return method;
    }

    /**
     * Miscellaneous lists.
     * @return Miscellaneous lists
     */
    public Map<String, String> getMiscellaneous() { return miscellaneous; }

    /**
     * Miscellaneous 에 해당값이 넘어오면 값을전달 해준다.
     * @param key miscellaneousKey
     * @return miscellaneousValue
     * @throws AgentException 값을 디코딩하지 못하면 오류가 발생할 수 있다.
     */
    public String getMiscellaneous(String key) throws AgentException {

        // Returns "" when TFA was disabled (map null) or misc had no entries.
        if (null != miscellaneous && miscellaneous.isEmpty() != true) {
            return Utility.decodeUrl(miscellaneous.get(key), "UTF-8");
        }
        return "";
    }
}
