/*
 * Holds the agent's process-wide SSO configuration as a lazily built singleton. getInstance
 * creates an instance, runs load, and publishes it only after loading succeeds. load reads an XML
 * file named by the sso.config.file system property, or the classpath resource /agentconfig.xml
 * when that property is unset or empty. It builds one SSOProvider per agentConfig/ssoProvider
 * node, and each provider fetches its own policy from the auth server. Host-name lookups then scan
 * these providers in file order and stop at the first one whose sites include the name.
 */
package nets.sso.agent.v2020.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.common.xml.Property;
import nets.sso.agent.web.common.xml.XmlConf;

public class SSOConfig {
    /**
     * Volatile so that an instance fully loaded and published by one thread is seen by threads
     * reading it outside the lock; null means it is not loaded yet or the last load failed.
     */
    private static volatile SSOConfig instance = null;

    /**
     * Filled by load in configuration-file order; the lookup methods return the first match, so
     * this order decides which provider wins when a host appears in more than one.
     */
    private SSOProvider[] providerList = null;

    private ResourceConfig resourceConfig = new ResourceConfig();

    private SSOConfig() {
    }

    /**
     * Returns null instead of throwing when loading fails; the failure is only logged at ERROR,
     * and because instance stays null the next call tries again.
     */
    public static SSOConfig getInstance() throws AgentException {
        SSOConfig innerConfig = instance; // 한 번 읽은 값을 돌려준다 (다른 스레드의 reLoad 가 instance 를 비울 수 있다).
        if (innerConfig == null) {
            synchronized (SSOConfig.class) {
                innerConfig = instance;
                if (innerConfig == null) {
                    synchronized (SSOConfig.class) {
                        innerConfig = new SSOConfig();
                        try {
                            // Loading can make a remote policy call per provider, and it runs
                            // while the class lock is held, so concurrent first callers wait for
                            // it.
                            innerConfig.load();
                            instance = innerConfig; // 로딩을 마친 뒤에 공개한다.
                        } catch (Throwable e) {
                            instance = innerConfig = null; // 예외를 던졌으면, 인스턴스를 없애준다. (나중에 null 체크해서 또 시도하기 위해서)
                            // 로딩 실패시에 예외를 던지지 않고 오류만 기록한다.
                            SsoLogger.log(AgentConf.LogLevel.ERROR, e.toString(), null);
                        }
                    }
                }
            }
        }
        return innerConfig;
    }

    /**
     * Failures while opening or parsing the file are wrapped: a ParserConfigurationException
     * becomes InvalidConfigFileFormat, and any other exception becomes IncorrectConfigFilePath.
     */
    public void load() throws AgentException {
        XmlConf xmlConfig = null;

        try {
            String ssoConfigFilepath = "";
            try {
                ssoConfigFilepath = System.getProperty("sso.config.file");
            } catch (Exception e) {
                SsoLogger.log(AgentConf.LogLevel.DEBUG, e.toString(), null);
            }

            InputStream input = null;
            if (ssoConfigFilepath == null || ssoConfigFilepath.length() == 0) {
                input = getClass().getResourceAsStream("/agentconfig.xml");
            } else {
                input = new FileInputStream(new File(ssoConfigFilepath));
            }
            xmlConfig = XmlConf.init(input);
        } catch (ParserConfigurationException ex) {
            throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, ex.getMessage());
        } catch (Exception ex) {
            throw new AgentException(AgentExceptionCode.IncorrectConfigFilePath, ex.getMessage());
        }

        // Cleared before the nodes are checked, so a missing ssoProvider node leaves this object
        // with no providers; if a provider throws while loading, its slot and every later slot
        // stay null.
        providerList = null;

        Property[] pProvider = xmlConfig.getProperties("/agentConfig/ssoProvider");
        if ((pProvider == null) || (pProvider.length == 0))
            throw new AgentException(AgentExceptionCode.MissingConfig, "Can not find the 'agentConfig/ssoProvider' node in agent-conf-file.");
        providerList = new SSOProvider[pProvider.length];
        int arrayIndex = 0;
        for (int i = 0; i < pProvider.length; i++) {
            SSOProvider provider = new SSOProvider(this);
            provider.loadAgentConfig(pProvider[i]);
            providerList[arrayIndex ] = provider;
            arrayIndex++;
        }

    }

    /**
     * Drops the shared instance and builds a new one through getInstance; this object's own
     * providerList is not changed, and a failed rebuild is only logged.
     */
    public void reLoad() throws AgentException {
        instance = null;
        getInstance();
    }

    /**
     * Returns the first provider whose site list holds fqdn, compared ignoring case, or null. If
     * the first scan throws NullPointerException, load rebuilds this object's providers and the
     * scan runs once more; the outcome is logged at DEBUG in either case.
     */
    public SSOProvider getCurrentSSOProvider(String fqdn) throws AgentException {
        SSOProvider ssoProvider = null;
        try {
            SsoLogger.log(AgentConf.LogLevel.DEBUG, "serverName:" + fqdn, null);
            try {
                if ((this.providerList != null) && (this.providerList.length > 0)) {
                    for (int i = 0; i < this.providerList.length; i++) {
                        if (this.providerList[i] == null) {
                            reLoad();
                        }
                        if (this.providerList[i].isExistSsoSite(fqdn)) {
                            ssoProvider = this.providerList[i];
                            return ssoProvider;
                        }
                    }
                }
            } catch (NullPointerException e) {
                load();
            }
            if ((this.providerList != null) && (this.providerList.length > 0)) {
                for (int i = 0; i < this.providerList.length; i++) {
                    if (this.providerList[i] == null) {
                        reLoad();
                    }
                    if (this.providerList[i].isExistSsoSite(fqdn)) {
                        ssoProvider = this.providerList[i];
                        return ssoProvider;
                    }
                }
            }
            return ssoProvider;
        } finally {
            if (ssoProvider == null) {
                SsoLogger.log(AgentConf.LogLevel.DEBUG, fqdn + " was not found in the SSO policy.", null);
            } else {
                SsoLogger.log(AgentConf.LogLevel.DEBUG, fqdn + " was found in the SSO policy.", null);
            }
        }
    }

    /**
     * Returns null when no provider claims the host. Otherwise it asks each provider in order and
     * returns the first SSOSite whose fqdn matches, ignoring case.
     */
    public SSOSite getCurrentSSOSite(String siteDNS) throws AgentException {
        if (getCurrentSSOProvider(siteDNS) == null) {
            return null;
        }

        if (providerList.length > 0) {
            for (int i = 0; i < providerList.length; i++) {
                SSOSite ssoSite = providerList[i].getCurrentSSOSite(siteDNS);
                if (ssoSite != null) {
                    return ssoSite;
                }
            }
        }
        return null;
    }
}
