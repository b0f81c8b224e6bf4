package nets.sso.agent.web.common.xml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A new XPath evaluator is created on every call, so no evaluator state is shared between callers.
 */
public final class XPathUtil {

  private static final XPathFactory FACTORY = XPathFactory.newInstance();

  /**
   * Select single element.
   *
   * @param item Object
   * @param xpath String
   * @return Element
   * @throws javax.xml.xpath.XPathExpressionException Exception
   */
  public static Element selectSingleElement(Object item, String xpath)
    throws XPathExpressionException {
    // Throws ClassCastException when the match is not an Element, such as an attribute node.
    return (Element) FACTORY.newXPath().evaluate(xpath, item,
      XPathConstants.NODE);
  }

  public static Node selectSingleNode(Object item, String xpath)
    throws XPathExpressionException {
    // Returns null when nothing matches.
    return (Node) FACTORY.newXPath().evaluate(xpath, item,
      XPathConstants.NODE);
  }
  public static NodeList selectNodeList(Object item, String xpath)
    throws XPathExpressionException {
    return (NodeList) FACTORY.newXPath().evaluate(xpath, item,
      XPathConstants.NODESET);
  }

  /**
   * Select string.
   *
   * @param item Object
   * @param xpath String
   * @return String
   *
   * @throws javax.xml.xpath.XPathExpressionException Exception
   */
  public static String selectString(Object item, String xpath)
    throws XPathExpressionException {
    // Returns the string value of the match, which is an empty string, not null, when nothing
    // matches.
    return FACTORY.newXPath().evaluate(xpath, item);
  }


}
