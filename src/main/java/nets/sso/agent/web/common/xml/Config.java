/*
 * Holds one process-wide parsed XML configuration and forwards XPath lookups to XmlConf. init
 * parses a file or stream and replaces the held instance. Until init succeeds, most getters return
 * null, zero, false or the given default instead of failing. Writers lock on Config.class, while
 * readers read the field without locking.
 */
package nets.sso.agent.web.common.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class Config {

  /**
   * Null until init returns. Assignment happens only after parsing succeeds, so a failed init
   * leaves the previous configuration in place.
   */
  private static XmlConf conf = null;

  private Config() {}

  public static void init(final String path)
    throws SAXException, IOException, ParserConfigurationException {
    synchronized (Config.class) {
      conf = XmlConf.init(path);
    }
  }

  public static void init(final InputStream input)
    throws SAXException, IOException, ParserConfigurationException {
    synchronized (Config.class) {
      conf = XmlConf.init(input);
    }
  }

  public static Property getProperty(final String xpath) {
    return conf == null ? null : conf.getProperty(xpath);
  }

  public static Property[] getProperties(final String xpath) {
    return conf == null ? null : conf.getProperties(xpath);
  }

  public static String[] getStrings(final String xpath) {
    return conf == null ? null : conf.getStrings(xpath);
  }

  /**
   * Before init this returns null rather than splitting defaultVaue, unlike getString with a
   * default.
   */
  public static String[] getStrings(final String xpath, final String defaultVaue) {
    return conf == null ? null : conf.getStrings(xpath, defaultVaue);
  }

  public static String[] getStrings(final String xpath, final String defaultVaue, final String delim) {
    return conf == null ? null : conf.getStrings(xpath, defaultVaue, delim);
  }

  public static String getString(final String xpath) {
    return conf == null ? null : conf.getString(xpath);
  }

  public static String getString(final String xpath, final String defaultValue) {
    return conf == null ? defaultValue : conf.getString(xpath, defaultValue);
  }

  /**
   * Integer getters return 0 before init, matching the default XmlConf itself uses.
   */
  public static int getInt(final String xpath) {
    return conf == null ? 0 : conf.getInt(xpath);
  }

  public static int getInt(final String xpath, final int defaultValue) {
    return conf == null ? defaultValue : conf.getInt(xpath, defaultValue);
  }

  public static long getLong(final String xpath) {
    return conf == null ? 0L : conf.getLong(xpath);
  }

  public static long getLong(final String xpath, final long defaultValue) {
    return conf == null ? defaultValue : conf.getLong(xpath, defaultValue);
  }

  public static boolean getBoolean(final String xpath) {
    return conf == null ? false : conf.getBoolean(xpath);
  }

  public static boolean getBoolean(final String xpath, final boolean defaultValue) {
    return conf == null ? defaultValue : conf.getBoolean(xpath, defaultValue);
  }

  /**
   * getValue reads the first child of the selected node, whereas getString uses the XPath string
   * value of the match.
   */
  public static String getValue(final String xpath) {
    return conf == null ? null : conf.getValue(xpath);
  }

  public static String getValue(final String xpath, final String defaultValue) {
    return conf == null ? defaultValue : conf.getValue(xpath, defaultValue);
  }

  public static int getValueAsInt(final String xpath) {
    return conf == null ? 0 : conf.getValueAsInt(xpath);
  }

  public static int getValueAsInt(final String xpath, final int defaultValue) {
    return conf == null ? defaultValue : conf.getValueAsInt(xpath, defaultValue);
  }

  public static long getValueAsLong(final String xpath) {
    return conf == null ? 0 : conf.getValueAsLong(xpath);
  }

  public static long getValueAsLong(final String xpath, final long defaultValue) {
    return conf == null ? defaultValue : conf.getValueAsLong(xpath, defaultValue);
  }

  public static boolean getValueAsBoolean(final String xpath) {
    return conf == null ? false : conf.getValueAsBoolean(xpath);
  }

  public static boolean getValueAsBoolean(final String xpath, final boolean defaultValue) {
    return conf == null ? defaultValue : conf.getValueAsBoolean(xpath, defaultValue);
  }

}
