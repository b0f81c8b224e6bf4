/*
 * Wraps one DOM node of the configuration and reads its attributes, text and element children with
 * fallbacks. An attribute lookup that finds nothing falls back to an optional default Property,
 * which may have its own default, so lookups can walk a chain. Text lookups do not use that
 * fallback. Typed getters convert through ConvertUtil, using a caller-supplied default or
 * zero/false.
 */
package nets.sso.agent.web.common.xml;

import javax.xml.xpath.XPathExpressionException;

import nets.sso.agent.web.common.util.ConvertUtil;
import nets.sso.agent.web.common.util.StrUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 設定XMLのコレクションを扱うクラス。
 *
 */
public class Property {

  /** 設定値コレクション。 */
  private final transient Node node;

  /**
   * Consulted only by getString(key), and the getters built on it, when this node lacks the
   * attribute.
   */
  private transient Property defaultProperty;

  /**
   * コンストラクタ。
   * @param node ノード
   */
  public Property(final Node node) {
    this.node = node;
  }

  public Node getNode() {
    return this.node;
  }

  public void setDefault(final Property defaultProperty) {
    this.defaultProperty = defaultProperty;
  }

  /**
   * When nothing matches, the result is a Property with a null node. Null is returned only when
   * the expression fails to evaluate.
   */
  public Property childProperty(final String xpath) {
    try {
      return new Property(XPathUtil.selectSingleNode(node, xpath));
    } catch (XPathExpressionException e) {
    }
    return null;
  }

  /**
   * Returns null on any failure and an empty array when nothing matches.
   */
  public Property[] childProperties(String xpath) {
    try {
      NodeList list = XPathUtil.selectNodeList(this.node, xpath);
      Property[] props = new Property[list.getLength()];
      for (int i = 0, iend = props.length; i < iend; i++) {
        props[i] = new Property(list.item(i));
      }
      return props;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Uses the first element child whose name equals nodeName, ignoring case. A value that
   * StrUtil.isNotEmpty rejects gives defaultValue, and so does finding no match.
   */
  public Object getChildPropertyValue(String nodeName, Object defaultValue) {
    Property[] childProps = childProperties();
    if(childProps == null || childProps.length == 0) {
      return defaultValue;
    }

    for(int i = 0; i < childProps.length; i++) {
      if(childProps[i].getName().equalsIgnoreCase(nodeName)) {
        String value = childProps[i].getValue();
        return StrUtil.isNotEmpty(value) ? value : defaultValue;
      }
    }

    return defaultValue;
  }

  /**
   * Element children are counted first so the array is sized exactly; text, comment and other node
   * types are skipped.
   */
  public Property[] childProperties() {
    NodeList list = this.node.getChildNodes();
    int size = 0;
    for (int i = 0, iend = list.getLength(); i < iend; i++) {
      if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
        size++;
      }
    }
    Property[] props = new Property[size];
    int j = 0;
    for (int i = 0, iend = list.getLength(); i < iend; i++) {
      if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
        props[j++] = new Property(list.item(i));
      }
    }
    return props;
  }

  public String getName() {
    return node.getNodeName();
  }

  public String getString(String key) {
    String value = null;
    if (this.node != null) {
      NamedNodeMap map = this.node.getAttributes();
      if (map != null) {
        Node node = map.getNamedItem(key);
        if (node != null) {
          value = node.getNodeValue();
        }
      }
    }
    if (value == null && this.defaultProperty != null) {
      value = this.defaultProperty.getString(key);
    }
    return value;
  }

  /**
   * A whitespace-only value counts as absent, but a value that is kept is returned untrimmed.
   */
  public String getString(String key, String defaultValue) {
    String str = this.getString(key);
    return str != null && StrUtil.trim(str).length() > 0 ? str : defaultValue;
  }

  public int getInt(String key) {
    return this.getInt(key, 0);
  }

  public int getInt(String key, int defaultValue) {
    return ConvertUtil.parseInt(this.getString(key), defaultValue);
  }

  public long getLong(String key) {
    return this.getLong(key, 0);
  }

  public long getLong(String key, long defaultValue) {
    return ConvertUtil.parseLong(this.getString(key), defaultValue);
  }

  public boolean getBoolean(String key) {
    return this.getBoolean(key, false);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return ConvertUtil.parseBoolean(this.getString(key), defaultValue);
  }

  public String getValue(String defaultValue) {
    String str = this.getValue();
    return str != null && StrUtil.trim(str).length() > 0 ? str : defaultValue;
  }

  /**
   * Joins the values of all direct children but drops any value that starts with a newline. For
   * "<a>\n  <b/>\n</a>", both text nodes are skipped and the element adds nothing, which gives an
   * empty string.
   */
  public String getValue() {

    if (this.node == null) {
      return null;
    }

    Node node = this.node.getFirstChild();
    if (node == null) {
      return null;
    }

    StringBuilder buff = new StringBuilder();
    do {
      String value = node.getNodeValue();
      if (value != null && !value.startsWith("\n")) {
        buff.append(value);
      }
      node = node.getNextSibling();
    } while (node != null);

    return buff.toString();
  }

  public int getValueAsInt() {
    return getValueAsInt(0);
  }

  /**
   * Values that StrUtil.isNullOrEmpty flags return defaultValue without parsing.
   */
  public int getValueAsInt(int defaultValue) {
    String value = getValue();
    if(StrUtil.isNullOrEmpty(value)) {
      return defaultValue;
    }
    return ConvertUtil.parseInt(value, defaultValue);
  }

  public long getValueAsLong() {
    return getValueAsLong(0);
  }

  public long getValueAsLong(long defaultValue) {
    return ConvertUtil.parseLong(getValue(), defaultValue);
  }

  public boolean getValueAsBoolean() {
	    return getValueAsBoolean(false);
	  }

	  public boolean getValueAsBoolean(boolean defaultValue) {
	    return ConvertUtil.parseBoolean(getValue(), defaultValue);
	  }
}
