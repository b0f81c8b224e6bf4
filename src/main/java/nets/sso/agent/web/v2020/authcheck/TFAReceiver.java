/*
 * Reads the result of a second-factor step from the request when the provider enables MFA. The
 * "ntfa" parameter is decrypted with the site's token config into comma-separated key=value pairs.
 * The "signature" parameter must equal a SHA256 digest built from the tfaID pair and that whole
 * text. Only then are the pairs URL-decoded into the fields the getters return.
 */
package nets.sso.agent.web.v2020.authcheck;

import java.util.Map;

import nets.sso.agent.web.v2020.common.crypto.CryptEncType;
import nets.sso.agent.web.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.common.util.Decode;
import nets.sso.agent.web.common.util.StrUtil;

public class TFAReceiver {
    
    /**
     * When MFA is disabled the constructor returns early, leaving these defaults: empty strings,
     * targetYN true and no miscellaneous map.
     */
    private boolean enable; 
    private String userID = "";
    private String tfaID = "";
    private boolean targetYN = true;
    private String device = "";
    private String code = "";
    private String returnUrl = "";
    private String method = "";
    private Map<String, String> miscellaneous;

    public TFAReceiver(AuthCheck auth) throws AgentException {
        enable = auth.getSsoProvider().getMfa().getEnable();

        if(!enable)
            return;

        String paramValue = auth.getRequest().getParameter("ntfa");
        if(StrUtil.isNullOrEmpty(paramValue)) {
            throw new AgentException(AgentExceptionCode.tfaMissingTFA);
        }

        String decValue;
        try {
            decValue = auth.getSsoSite().getTokenConfig().decrypt(paramValue);
        }
        catch (Exception e) {
            throw new AgentException(AgentExceptionCode.FailedToDecrypt);
        }
    
        String signValue = auth.getRequest().getParameter("signature");
        if(StrUtil.isNullOrEmpty(signValue)) {
            throw new AgentException(AgentExceptionCode.tfaMissingSignature);
        }

        // Example: decrypted "userID=u1,tfaID=t9,targetYN=1" yields those three keys, and the
        // signature must match the digest of t9 with the whole string. Altering any pair therefore
        // fails validation.
        Map<String, String> mapParam = StrUtil.toMap(decValue, ",", "=");

        String computed;
        try{
            computed = SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, mapParam.get("tfaID"), decValue);
        }
        catch (Exception e) {
            throw new AgentException(AgentExceptionCode.FailedToEncrypt);
        }
        if(!signValue.equals(computed)) {
            throw new AgentException(AgentExceptionCode.tfaFailedValidateSignature);
        }

        this.userID = Decode.url(mapParam.get("userID"), "UTF-8");
        this.tfaID = Decode.url(mapParam.get("tfaID"), "UTF-8");
        // Only the exact text "1" counts as true; anything else sets targetYN false.
        this.targetYN = Decode.url(mapParam.get("targetYN"), "UTF-8").equals("1");
        this.device = Decode.url(mapParam.get("device"), "UTF-8");
        this.code = Decode.url(mapParam.get("code"), "UTF-8");
        this.returnUrl = Decode.url(mapParam.get("returnURL"), "UTF-8");
        this.method = Decode.url(mapParam.get("method"), "UTF-8");

        // misc is itself a URL-encoded list of comma-separated key=value pairs. It is decoded once
        // here to split it, and each value is decoded again in getMiscellaneous(key).
        if(mapParam.containsKey("misc")) {
            this.miscellaneous = StrUtil.toMap(Decode.url(mapParam.get("misc"), "UTF-8"), ",", "=");
        }
    }

    public boolean getEnable() {
        return enable;
    }
    public String getUserID() {
        return userID;
    }
    public String getTfaID() {
        return tfaID;
    }
    public boolean getTargetYN() {
        return targetYN;
    }
    public String getDevice() {
        return device;
    }
    public String getCode() {
        return code;
    }
    public String getReturnUrl() {
        return returnUrl;
    }
    public String getMethod() {
        return method;
    }
    public Map<String, String> getMiscellaneous() {
        return miscellaneous;
    }
    /**
     * Returns "" when no misc pairs were received or the map is empty; otherwise URL-decodes the
     * value stored under the key.
     */
    public String getMiscellaneous(String key) throws AgentException {
        if(null != miscellaneous && !miscellaneous.isEmpty()){
            return Decode.url(miscellaneous.get(key), "UTF-8");
        }
        return "";
    }
}
