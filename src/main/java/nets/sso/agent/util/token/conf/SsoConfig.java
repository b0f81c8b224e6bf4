package nets.sso.agent.util.token.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;

import nets.sso.agent.util.token.schedule.NssoTimer;
import nets.sso.agent.web.v2020.common.exception.AgentException;
import nets.sso.agent.web.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.web.v2020.common.util.StrUtil;
import nets.sso.agent.web.v2020.common.xml.Property;
import nets.sso.agent.web.v2020.common.xml.XmlConfig;

/**
 * Config Object
 * <p/>
 */

@SuppressWarnings("unused")
public class SsoConfig {
  /**
   * Set only after load() succeeds, so a failed load leaves this null and the next getInstance
   * call tries to load again.
   */
  private static volatile SsoConfig instance = null;
  private SsoProvider[] providerList = null;
  private ResourceConfig resourceConfig;
  private SsoConfig() { resourceConfig = new ResourceConfig(); }

  /**
   * get SsoConfig Object
   * @return Config Object, or null if loading failed
   * @throws AgentException
   */
  public static SsoConfig getInstance() throws AgentException {
    // Anything load() throws is printed and swallowed here, so callers get null instead of an
    // exception.
    if (instance == null) {
      synchronized (SsoConfig.class) {
        //workaround for double checked locking
        SsoConfig inner = instance;
        if (inner == null) {
          synchronized (SsoConfig.class) {
            inner = new SsoConfig();
            try {
              inner.load();
              // Published only once loading is complete, so other threads never see a partly
              // loaded config.
              instance = inner;
            } catch (Throwable e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
    return instance;
  }

  private void load() throws AgentException {
    XmlConfig xmlConfig = null;
    try {

      String ssoConfigFilepath = "";
      try {
        // read agentconfig file path from system property
        ssoConfigFilepath  = System.getProperty("sso.config.file");
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      InputStream input = null;
      // An unset or empty sso.config.file property falls back to agentconfig.xml on the classpath.
      if (ssoConfigFilepath == null || ssoConfigFilepath.length() == 0) {
        // read agentconfig file from class resource
        input = getClass().getResourceAsStream("/agentconfig.xml");
      } else {
        // read agentconfig file from file
        input = new FileInputStream(new File(ssoConfigFilepath));
      }
      // parse agentconfig file
      xmlConfig = XmlConfig.getConfig(input);
    } catch (ParserConfigurationException ex) {
      throw new AgentException(AgentExceptionCode.InvalidConfigFileFormat, ex);
    } catch (Exception ex) {
      // Any other failure, such as a missing file, is reported as a wrong config path.
      throw new AgentException(AgentExceptionCode.IncorrectConfigFilePath, ex);
    }

    // internal timer task setting
    int repeatSec = 30;
    // If the schedule node or its repeatSec attribute is absent, the interval stays at 30 seconds.
    Property property = xmlConfig.getProperty("/agentConfig/schedule");
    if (property != null) {
      repeatSec = property.getInt("repeatSec", 30);
    }
    // This runs before the provider check, so the timer is requested even when loading then fails.
    NssoTimer.getInstance(repeatSec);

    // set provider from config
    providerList = null;
    Property[] pProvider = xmlConfig.getProperties("/agentConfig/ssoProvider");
    // At least one ssoProvider node is required; without one the whole load fails.
    if (pProvider == null || pProvider.length == 0) {
      throw new AgentException(AgentExceptionCode.MissingConfig,
              "Can not find the 'agentConfig/ssoProvider' node in agent-conf-file.");
    }

    // start to set provider
    providerList = new SsoProvider[pProvider.length];
    int arrayIndex = 0;
    for (int i = 0, len = pProvider.length; i < len; ++i) {
      // Each provider gets a reference back to this config.
      SsoProvider provider = new SsoProvider(this);
      provider.loadAgentConfig(pProvider[i]);
      providerList[arrayIndex] = provider;
      ++arrayIndex;
    }
  }

  public void reLoad() throws AgentException {
    // Until getInstance finishes, other callers see null; if loading fails, it stays null.
    SsoConfig.instance = null;
    getInstance();
  }

  /**
   * Loads the error message resources from the config.
   * @param xmlConfig parsed agent config
   */
  void loadResouce(XmlConfig xmlConfig) throws AgentException{
    resourceConfig.loadResource(xmlConfig);
  }

  /**
   * Returns the error resource for the request's language.
   * @param request client request
   * @param errorCode error code
   * @return URL
   */
  public String getResource(HttpServletRequest request, int errorCode) {
    return resourceConfig.getResource(request, errorCode);
  }

  /**
   * Returns the error resource for the given language.
   * @param languageCode language code
   * @param errorCode error code
   * @return URL
   */
  public String getResource(String languageCode, int errorCode) {
    return resourceConfig.getResource(languageCode, errorCode);
  }

  /**
   * token departure and validate.
   * @param authToken departed authToken
   * @param headerCode token-site code at nsso header
   * @param headerToken token string at nsso header
   * @throws AgentException
   */
  public void verifyToken(AuthToken authToken, String headerCode, String headerToken)
          throws AgentException {

    if (providerList == null || providerList.length == 0) {
      throw new AgentException(AgentExceptionCode.MissingConfig,
              "The SsoProvider policy is empty.");
    }

    // Providers are tried in file order, and the first one that fills in a user id wins. An
    // exception from any provider stops the search.
    for (SsoProvider ssoProvider : providerList) {
      ssoProvider.verifyToken(authToken, headerCode, headerToken);
      if (StrUtil.isNotEmpty(authToken.getUserId())) {
        return;
      }
    }

    // Reached when no provider filled in a user id.
    throw new AgentException(AgentExceptionCode.InvalidSSOSite,
            "There is no application that matches '" + (headerCode) + "'.");
  }


  public SsoProvider[] getProviderList() {
    return providerList;
  }
}
