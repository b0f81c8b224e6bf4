package nets.sso.agent.util.token.conf;

import java.util.ArrayList;
import java.util.List;

import nets.sso.agent.web.v2020.common.xml.Property;

/**
 * SSO Agent
 * 
 */
class SsoAgent 
{
    /** Agent ID */
    private String agentId;
    /** SSO SITE Code */
    private String code;
    /** List of SSO Application */
    private List<SsoApp> ssoAppList = new ArrayList<>();

    /**
     * SsoAgent Constructor
     * 
     * @param ssoApp  SsoApp
     * @param property  Property
     */
    SsoAgent(SsoApp ssoApp, Property property) 
    {
        // Both attributes fall back to "" when absent.
        this.agentId = property.getString("agentId", "");
        this.code = property.getString("code", "");
        addSsoApp(ssoApp);
    }

    /**
     * To get agent id.
     * 
     * @return agentId
     */
    String getAgentId() {
        return this.agentId;
    }

    /**
     * To get SSO SITE Code.
     * 
     * @return SSO SITE Code
     */
    String getCode() {
        return this.code;
    }

    /**
     * To add SSO application.
     * 
     * @param ssoApp  SsoApp
     */
    void addSsoApp(SsoApp ssoApp) {
        // Uses SsoApp.equals, so an app already listed is not added twice. Insertion order is
        // kept.
        for (SsoApp app : ssoAppList) {
            if (app.equals(ssoApp)) {
                return;
            }
        }
        ssoAppList.add(ssoApp);
    }

    /**
     * To get a list of SSO Application.
     * 
     * @return List of SSO Application
     */
    List<SsoApp> getSsoAppList() {
        // Returns the list held by this agent, so changes made by callers affect it.
        return this.ssoAppList;
    }
    
    /**
     * Agents are equal when their agent ids are equal.
     * 
     * @return true if equal
     */
    @Override
    public boolean equals(Object object) {
        // Only agentId decides equality; agents with the same id are equal even when code or apps
        // differ.
        if (this == object) {
            return true;
        }
        if (null == object) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        SsoAgent other = (SsoAgent) object;
        return agentId.equals(other.getAgentId());
    }
}
