package nets.sso.agent.util.token.conf;

import java.util.HashMap;
import java.util.Map;

import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;

/**
 * AuthToken
 * 
 */
public class AuthToken {

    /** version */
    private String version = "";
    /** userId */
    private String userId = "";
    /** userIp */
    private String userIp = "";
    /** whenSso */
    private String whenSso = "";
    /** whenPrv */
    private String whenPrv = "";
    /** whenIdl */
    private String whenIdl = "";
    /** whenDup */
    private String whenDup = "";
    /** Session id */
    private String sessionId = "";
    /** Error code */
    private String errCode = "";
    /** Error message */
    private String errMsg = "";

    /**
     * AuthToken Constructor
     */
    public AuthToken()
    {
        // Every token starts with the no-exception code. errCode is only ever replaced, never left
        // empty.
        setErrCode(AgentExceptionCode.NoException.getValue());
    }
    
    /**
     * To get userId from AuthToken.
     * 
     * @return The instance of userId.
     */
    public String getUserId() {
        // userId is the only field readable outside this package.
        return this.userId;
    }
    
    /**
     * To get userIp from AuthToken.
     * 
     * @return The instance of userIp.
     */
    String getUserIp() {
        return this.userIp;
    }
    
    /**
     * To get whenSso from AuthToken.
     * 
     * @return The instance of whenSso.
     */
    String getWhenSso() {
        return this.whenSso;
    }
    
    /**
     * To get whenPrv from AuthToken.
     * 
     * @return The instance of whenPrv.
     */
    String getWhenPrv() {
        return this.whenPrv;
    }
    
    /**
     * To get whenIdl from AuthToken.
     * 
     * @return The instance of whenIdl.
     */
    String getWhenIdl() {
        return this.whenIdl;
    }
    
    /**
     * To get whenDup from AuthToken.
     * 
     * @return The instance of whenDup.
     */
    String getWhenDup() {
        return this.whenDup;
    }
    
    
    /**
     * To get error code from AuthToken.
     * 
     * @return The instance of error code.
     */
    String getErrCode() {
        return this.errCode;
    }
    
    /**
     * To get error message from AuthToken.
     * 
     * @return The instance of error message.
     */
    String getErrMsg() {
        return this.errMsg;
    }
    
    
    /**
     * To set version to AuthToken.
     * 
     * @param version Version
     */
    void setVersion(String version) {
        // Apart from errCode and errMsg, all fields can be set only within this package. version
        // is held here but not exported by toMap.
        this.version = version;
    }
    
    /**
     * To set user id to AuthToken.
     * 
     * @param userId User Id
     */
    void setUserId(String userId) {
        this.userId = userId;
    }
    /**
     * To set user IP to AuthToken.
     * 
     * @param userIp User IP
     */
    void setUserIp(String userIp) {
        this.userIp = userIp;
    }
    /**
     * To set whenSso to AuthToken.
     * 
     * @param whenSso when SSO.
     */
    void setWhenSso(String whenSso) {
        this.whenSso = whenSso;
    }
    /**
     * To set whenPrv to AuthToken.
     * 
     * @param whenPrv whenPrv value.
     */
    void setWhenPrv(String whenPrv) {
        this.whenPrv = whenPrv;
    }
    /**
     * To set whenIdl to AuthToken.
     * 
     * @param whenIdl whenIdl value.
     */
    void setWhenIdl(String whenIdl) {
        this.whenIdl = whenIdl;
    }
    /**
     * To set whenDup to AuthToken.
     * 
     * @param whenDup whenDup value.
     */
    void setWhenDup(String whenDup) {
        this.whenDup = whenDup;
    }
    
    
    
    /**
     * To set error code to AuthToken.
     * 
     * @param errCode Error code
     */
    public void setErrCode(int errCode) {
        // Stored as decimal text, e.g. 1234 -> "1234", so toMap holds strings only.
        this.errCode = String.valueOf(errCode);
    }
    /**
     * To set error message to AuthToken.
     * 
     * @param errMsg Error message
     */
    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
    
    
    /**
     * To set sessionId to AuthToken.
     * 
     * @param sessionId Session id
     */
    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    /**
     * To get sessionId from AuthToken.
     * 
     * @return The instance of sessionId.
     */
    String getSessionId() {
        return this.sessionId;
    }
    
    
    /**
     * Convert instance of authToken to Map.
     * 
     * @return Map of authToken
     */
    public Map<String, String> toMap() {
        // Fields never set appear as "" instead of being left out. version and sessionId are not
        // included.
        Map<String, String> retMap = new HashMap<String, String>();
        retMap.put("userId", this.userId);
        retMap.put("userIp", this.userIp);
        retMap.put("whenSso", this.whenSso);
        retMap.put("whenPrv", this.whenPrv);
        retMap.put("whenIdl", this.whenIdl);
        retMap.put("whenDup", this.whenDup);
        retMap.put("errCode", this.errCode);
        retMap.put("errMsg", this.errMsg);
        return retMap;
    }
}
