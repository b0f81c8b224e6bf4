/*
 * Holds the result of an artifact request: a login URL, an app ID, a user ID and a map of further
 * values, with named getters that read fixed keys from that map.
 */
package nets.sso.agent.web.v9;

import java.util.Map;

public class SSOReqeuestArtifact
{
    String appID;
    String loginUrl;
    String userID;
    Map <String, String> values;
    public SSOReqeuestArtifact(String loginUrl, String appID, String userID, Map <String, String> values)
    {
        this.loginUrl = loginUrl;
        this.appID = appID;
        this.userID = userID;
        this.values = values;
    }
    public String getLoginUrl()
    {
         return  loginUrl;
    }

    public String getAppID()
    {
         return  appID;
    }

    public String getUserID()
    {
        return  userID;
    }

    public Map <String, String> getValues()
    {
        return values;
    }
    
    /**
     * Looks the key up in the stored map, so a key the map lacks gives null; the named getters
     * below all go through here.
     */
    public String get(String key)
    {
        return  values.get(key);
    }
    
    public String getTargetType()
    {
        return  get("targetType");
    }
    
    public String getArtifactID()
    {
        return  get("artifactID");
    }

    public String getUriScheme()
    {
        return  get("uriScheme");
    }

    public String getESSOUrl()
    {
        return  get("essoUrl");
    }
}
