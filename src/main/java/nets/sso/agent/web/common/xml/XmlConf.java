/*
 * Parses an XML document once and answers XPath queries against it, returning Property wrappers or
 * converted values. Each instance gets a new non-validating DocumentBuilder with external entities
 * and DTD loading turned off where the parser supports it. Lookups swallow their failures and fall
 * back to a default, so a bad expression and a missing node look the same to callers. getString
 * uses the XPath string value of the match, while getValue reads only the first child of the first
 * matching node.
 */
package nets.sso.agent.web.common.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nets.sso.agent.web.common.util.ConvertUtil;
import nets.sso.agent.web.common.util.StrUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XmlConf {

  private static final String DEFAULT_DELIM = ",";

  private final transient Document doc;

  /**
   * Reachable only through init(String); the path is read as a local file.
   */
  private XmlConf(final String path)
    throws SAXException, IOException, ParserConfigurationException {
    this.doc = getDocumentBuilder().parse(new File(path));
  }

  public XmlConf(final InputStream input)
    throws SAXException, IOException, ParserConfigurationException {
    this.doc = getDocumentBuilder().parse(input);
  }

  public static XmlConf init(final String path)
    throws SAXException, IOException, ParserConfigurationException {
    return new XmlConf(path);
  }

  public static XmlConf init(final InputStream input)
    throws SAXException, IOException, ParserConfigurationException {
    return new XmlConf(input);
  }

  private DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {

    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(false);
    // Keep external entities and DTDs from being loaded.
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      // the parser does not support these features
    }
    return factory.newDocumentBuilder();
  }

  /**
   * Returns null both when nothing matches and when evaluation fails, so a non-null result always
   * has a node.
   */
  public Property getProperty(String xpath) {
    Property prop = null;
    try {
      prop = new Property(
        XPathUtil.selectSingleNode(this.doc, xpath));
      if (prop.getNode() != null) {
        return prop;
      }
      return null;
    } catch (Exception e) {
    }
    return prop;
  }

  /**
   * An empty array means no match; null means evaluation failed.
   */
  public Property[] getProperties(String xpath) {
    Property[] props = null;
    try {
      NodeList list = XPathUtil.selectNodeList(this.doc, xpath);
      props = new Property[list.getLength()];
      for (int i = 0, iend = props.length; i < iend; i++) {
        props[i] = new Property(list.item(i));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return props;
  }

  public String[] getStrings(String xpath) {
    return this.getStrings(xpath, DEFAULT_DELIM);
  }

  public String[] getStrings(String xpath, String defaultVaue) {
    return this.getStrings(xpath, defaultVaue, DEFAULT_DELIM);
  }

  public String[] getStrings(String xpath, String defaultValue, String delim) {
    return StrUtil.split(this.getString(xpath, defaultValue),
      delim);
  }

  /**
   * XPath string evaluation gives an empty string when nothing matches. A missing node, an empty
   * element and a failed expression therefore all give defaultValue.
   */
  public String getString(String xpath, String defaultValue) {
    String value = null;
    try {
      value = XPathUtil.selectString(this.doc, xpath);
    } catch (Exception e) {
    }
    return value == null || value.length() == 0 ? defaultValue : value;
  }

  public int getInt(String xpath) {
    return getInt(xpath, 0);
  }

  /**
   * Integer.parseInt rejects null and does not trim, so a missing node or a value such as " 5 "
   * gives defaultValue.
   */
  public int getInt(String xpath, int defaultValue) {
    int val = defaultValue;
    try {
      val = Integer.parseInt(getString(xpath));
    } catch (NumberFormatException e) {
    }
    return val;
  }

  public String getString(final String xpath) {
    return this.getString(xpath, null);
  }

  public long getLong(String xpath) {
    return this.getLong(xpath, 0L);
  }

  public long getLong(String xpath, long defaultValue) {
    long val = defaultValue;
    try {
      val = Long.parseLong(this.getString(xpath));
    } catch (NumberFormatException e) {
      e.getMessage();
    }
    return val;
  }

  public boolean getBoolean(final String xpath) {
    return this.getBoolean(xpath, false);
  }

  /**
   * Only a missing or empty value gives defaultValue. Any other text is false unless it equals
   * "true" ignoring case, so "yes" gives false.
   */
  public boolean getBoolean(final String xpath, final boolean defaultValue) {
    String val = this.getString(xpath);
    return val == null ? defaultValue : Boolean.parseBoolean(val);
  }

  public int getValueAsInt(String xpath) {
    return getValueAsInt(xpath, 0);
  }

  public int getValueAsInt(String xpath, int defaultValue) {
    return ConvertUtil.parseInt(getValue(xpath), defaultValue);
  }

  public String getValue(final String xpath) {
      return this.getValue(xpath, null);
  }

  /**
   * Reads the first child only: for "<a>x<b/>y</a>" the result is "x". A missing node ends in a
   * caught NullPointerException and gives defaultValue.
   */
  public String getValue(final String xpath, final String defaultValue) {

    String result = defaultValue;

	try {
      Node node = XPathUtil.selectSingleNode(this.doc, xpath);
      Node textNode = node.getFirstChild();
      if(textNode != null) {
	      String val = textNode.getNodeValue();
	      result = (val == null ? defaultValue : val);
      }
    } catch (Exception e) {
    }

	return result;
  }

  public long getValueAsLong(String xpath) {
    return getValueAsLong(xpath, 0);
  }

  public long getValueAsLong(String xpath, long defaultValue) {
    return ConvertUtil.parseLong(getValue(xpath), defaultValue);
  }

  public boolean getValueAsBoolean(final String xpath) {
    return getValueAsBoolean(xpath, false);
  }

  public boolean getValueAsBoolean(final String xpath, final boolean defaultValue) {
    return ConvertUtil.parseBoolean(getValue(xpath), defaultValue);
  }

}
