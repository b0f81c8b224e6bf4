/*
 * Builds and parses DOM documents, turns values into XML text, and reads typed attribute and
 * child-element values from parsed elements. Parsing goes through loadDocument or
 * loadDocumentFromFile, which make a namespace-aware factory and switch off external entity and
 * DTD loading first. The typed attribute getters all come in two kinds: optional ones return the
 * caller's default when the attribute is absent or empty, and required ones throw. Both kinds pass
 * the text to toBoolean, toInteger or toDateTime. Child elements are looked up with XPath on local
 * name, through one XPath object per thread.
 */
package nets.sso.agent.web.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Xml {
    /**
     * XPath objects are not thread-safe, so each thread gets its own lazily created instance
     * instead of sharing one across callers.
     */
    private static final ThreadLocal<XPath> xPath = ThreadLocal.withInitial(() -> XPathFactory.newInstance().newXPath());
    private static final String False = "false";
    private static final String True = "true";

    public static Document createDocument() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The empty document is namespace-aware, like the parsed ones, so elements created from it
        // can later be checked with checkElementName.
        dbf.setNamespaceAware(true);
        DocumentBuilder builder;
        try
        {
             builder = dbf.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new Exception("Can not load instance of DocumentBuilder.", e);
        }

        return builder.newDocument();
    }

    // Keeps the parser from resolving external entities and DTDs.
    private static void disableExternalEntities(DocumentBuilderFactory dbf)
    {
        // General entities, parameter entities and the external DTD are each switched off
        // separately, so a parser that rejects one feature still gets the rest.
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features)
        {
            try
            {
                // A feature the parser does not recognise raises ParserConfigurationException; it
                // is skipped so the load does not fail on parsers without that feature.
                dbf.setFeature(feature, false);
            }
            catch (ParserConfigurationException e)
            {
                // the parser does not support this feature
            }
        }
    }

    public static Document loadDocument(String xmlText) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // The features must be set on the factory before newDocumentBuilder is called, because a
        // builder takes its settings from the factory at creation.
        disableExternalEntities(dbf);
        Document doc;
        try
        {
            doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xmlText)));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any parse failure is rewrapped with the whole input text in the message, so a large
            // payload ends up in full in the exception.
            throw new Exception(String.format("Can not parse to XML from String '%s'.", xmlText), e);
        }

        return doc;
    }

    public static Document loadDocumentFromFile(String fileName) throws Exception
    {
        Document doc;

        try
        {
            File file = new File(fileName);
            // The path is opened relative to the working directory when it is not absolute; a
            // missing file is reported through the same catch as a parse error.
            InputStream input = new FileInputStream(file);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            disableExternalEntities(dbf);
            doc = dbf.newDocumentBuilder().parse(input);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new Exception(String.format("Can not parse to XML from file '%s'.", fileName), e);
        }

        return doc;
    }

    public static String toBooleanString(boolean value) {
        return value ? True : False;
    }

    public static String toIntegerString(int value) {
        return String.valueOf(value);
    }

    /**
     * Uses the same yyyyMMddHHmmss pattern that toDateTime parses, so a value written here reads
     * back through the date getters.
     */
    public static String toDateTimeString(Date dateTime) {
        return DateUtil.format("yyyyMMddHHmmss", dateTime);
    }

    /**
     * Anything other than a byte array is turned into text with toString, so a null obj throws
     * NullPointerException; byte arrays are first given to Encode.base64.
     */
    public static String toXmlString(Object obj) throws Exception {
        if(!(obj instanceof byte[])) {
            return obj.toString();
        }

        try {
            return Encode.base64((byte[])obj);
        }
        catch (Exception ex) {
            // The fallback decodes the bytes with the platform default charset and keeps them only
            // if every resulting char passes isValidXmlCharacter.
            String text = new String((byte[])obj);
            if(isValidXmlString(text)) {
                return text;
            }

            throw new Exception("The byte array cannot be converted to a legal XML String.");
        }
    }

    /**
     * Checks one UTF-16 char at a time, so an empty string is valid and the first bad char stops
     * the scan.
     */
    public static boolean isValidXmlString(String text) {
        for (int i = 0; i < text.length(); i++)
        {
            if (!isValidXmlCharacter(text.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Accepts tab, LF and CR but no other control character below 0x20, and rejects 0xD800 to
     * 0xDFFF and 0xFFFE to 0xFFFF; for example 0x0 and 0xFFFF give false, 0x41 gives true.
     */
    public static boolean isValidXmlCharacter(int ch) {
        return ch == 0x9 || // == '\t' == 9
                ch == 0xA || // == '\n' == 10
                ch == 0xD || // == '\r' == 13
                (ch >= 0x20 && ch <= 0xD7FF) ||
                (ch >= 0xE000 && ch <= 0xFFFD) ||
                (ch >= 0x10000 && ch <= 0x10FFFF);
    }

    public static void checkElementName(Element xmlElement, String localName, String namespaceURI) throws Exception {
        // A missing namespace is read as the empty string, so passing "" for namespaceURI matches
        // an element that has no namespace.
        String elementNamespaceURI = xmlElement.getNamespaceURI() == null ? "" : xmlElement.getNamespaceURI();
        if(!elementNamespaceURI.equals(namespaceURI)) {
            throw new Exception(String.format("The XML element %s with namespace %s is invalid.",
                    xmlElement.getNodeName(),
                    xmlElement.getNamespaceURI()));
        }

        // getLocalName is null for nodes made by non-namespace DOM calls, so the full node name is
        // compared instead in that case.
        String elementLocalName = xmlElement.getLocalName() == null ? xmlElement.getNodeName() : xmlElement.getLocalName();
        if(!elementLocalName.equals(localName)) {
            throw new Exception(String.format("The XML element %s is invalid. The expected element name is %s",
                    xmlElement.getNodeName(),
                    localName));
        }
    }

    /**
     * Passing null as the default lets absent and empty attributes both fall through to
     * defaultValue here, rather than being parsed.
     */
    public static boolean getOptionalBoolAttribute(Element xmlElement, String attributeName,
                                                   boolean defaultValue) throws Exception {
        String attributeValue = getOptionalAttribute(xmlElement, attributeName, null);
        if((attributeValue != null) && (attributeValue.length() != 0)) {
            return toBoolean(attributeName, attributeValue);
        }

        return defaultValue;
    }

    public static String getOptionalAttribute(Element xmlElement, String attributeName, String defaultValue) {
        // DOM getAttribute returns an empty string, not null, when the attribute is missing, so
        // both cases are checked.
        String attributeValue = xmlElement.getAttribute(attributeName);

        if((attributeValue == null) || (attributeValue.length() == 0)) {
            attributeValue = defaultValue;
        }

        return attributeValue;
    }

    /**
     * "0" and "1" are mapped first; anything else goes to Boolean.parseBoolean, which is true only
     * for "true" in any letter case, so "TRUE" gives true and "yes" gives false.
     */
    public static boolean toBoolean(String attributeName, String attributeValue) throws Exception {
        boolean booleanValue = false;

        if(attributeValue.equals("0")) {
            return false;
        }

        if(attributeValue.equals("1")){
            return true;
        }

        try
        {
            booleanValue = Boolean.parseBoolean(attributeValue);
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new Exception(String.format("The integer XML attribute %s value %s is invalid.",
                    attributeName,
                    attributeValue));
        }

        return booleanValue;
    }

    public static boolean getRequiredBoolAttribute(Element xmlElement, String attributeName) throws Exception {
        String attributeValue = getRequiredAttribute(xmlElement, attributeName);
        return toBoolean(attributeName, attributeValue);
    }

    /**
     * An attribute that is present but empty counts as missing and throws.
     */
    public static String getRequiredAttribute(Element xmlElement, String attributeName) throws Exception{
        String attributeValue = xmlElement.getAttribute(attributeName);

        if((attributeValue == null) || (attributeValue.length() == 0)) {
            throw new Exception(String.format("The required XML attribute %s is missing.", attributeName));
        }

        return attributeValue;
    }

    public static int getOptionalIntAttribute(Element xmlElement, String attributeName, int defaultValue)
            throws Exception {
        String attributeValue = getOptionalAttribute(xmlElement, attributeName, null);
        if((attributeValue != null) && (attributeValue.length() != 0)) {
            return toInteger(attributeName, attributeValue);
        }

        return defaultValue;
    }

    /**
     * Integer.parseInt accepts an optional sign and decimal digits only, so "12" gives 12 while
     * "1.5" or a value beyond int range is rethrown with the attribute name.
     */
    public static int toInteger(String attributeName, String attributeValue) throws Exception {
        int intValue =0;
        try
        {
            intValue = Integer.parseInt(attributeValue);
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new Exception(String.format("The integer XML attribute %s value %s is invalid.",
                    attributeName,
                    attributeValue));
        }

        return intValue;
    }

    public static int getRequiredIntAttribute(Element xmlElement, String attributeName) throws Exception {
        String attributeValue = getRequiredAttribute(xmlElement, attributeName);
        return toInteger(attributeName, attributeValue);
    }

    public static Date getOptionalDateAttribute(Element xmlElement, String attributeName, Date defaultValue)
            throws Exception {
        String attributeValue = getOptionalAttribute(xmlElement, attributeName, null);

        if((attributeValue != null) && (attributeValue.length() != 0)) {
            return toDateTime(attributeName, attributeValue);
        }

        return defaultValue;
    }

    public static Date toDateTime(String attributeName, String attributeValue) throws Exception {
        Date dateTimeValue = new Date(0);
        try
        {
            // The value must follow yyyyMMddHHmmss, for example "20240131235900" as 31 January at
            // 23:59:00; any parse error is rethrown with the attribute name and value.
            dateTimeValue = DateUtil.parse("yyyyMMddHHmmss", attributeValue);
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new Exception(String.format("The date XML attribute %s value %s is invalid.",
                    attributeName,
                    attributeValue));
        }

        return dateTimeValue;
    }

    public static Date getRequiredDateAttribute(Element xmlElement, String attributeName) throws Exception {
        String attributeValue = getRequiredAttribute(xmlElement, attributeName);
        return toDateTime(attributeName, attributeValue);
    }

    public static String getOptionalChildElementText(Element xmlElement,
                                                     String localName,
                                                     String namespaceURI,
                                                     String defaultValue) throws Exception {

        // A missing child gives the default, but an existing child with no text gives an empty
        // string, not the default.
        Element childElement = getOptionalChildElement(xmlElement, localName, namespaceURI);
        if(childElement == null) {
            return defaultValue;
        }
        return getText(childElement);
    }

    /**
     * The XPath "*" step looks only at direct element children, compared by local name alone;
     * namespaceURI is not used in the expression, and the first match in document order is
     * returned, or null when none matches.
     */
    public static Element getOptionalChildElement(Element xmlElement, String localName, String namespaceURI)
            throws Exception {
        String expression = "";
        try
        {
            // The name is inserted between single quotes, so a localName holding a quote makes the
            // expression fail to compile and throws.
            expression = String.format("*[local-name(.) = '%s']", localName);
            return (Element)xPath.get().compile(expression).evaluate(xmlElement, XPathConstants.NODE);
        }
        catch(XPathExpressionException e) {
            e.printStackTrace();
            throw new Exception("Can not compile XPath '" + expression + "'");
        }
    }

    public static String getText(Element xmlElement) {
        return getText(xmlElement, true);
    }

    /**
     * Joins only direct text and CDATA children, skipping text inside nested elements: for <a> x
     * <b>y</b> z </a> the result is "x  z" after trimming.
     */
    public static String getText(Element xmlElement, boolean trimWhiteSpace) {
        StringBuilder stringBuilder = new StringBuilder();

        NodeList nodeList = xmlElement.getChildNodes();
        for(int i = 0; i < nodeList.getLength(); i++) {
            if((nodeList.item(i).getNodeType() == Node.TEXT_NODE) ||
                    (nodeList.item(i).getNodeType() == Node.CDATA_SECTION_NODE)) {
                stringBuilder.append(nodeList.item(i).getTextContent());
            }
        }

        String text = stringBuilder.toString();
        if(trimWhiteSpace) {
            text = text.trim();
        }

        return text;
    }

    public static String getRequiredChildElementText(Element xmlElement,
                                                     String localName,
                                                     String namespaceURI) throws Exception {
        Element childElement = getRequiredChildElement(xmlElement, localName, namespaceURI);
        return getText(childElement);
    }

    public static Element getRequiredChildElement(Element xmlElement, String localName, String namespaceURI)
            throws Exception {
        // Any failure to compile the lookup expression propagates from here, before the
        // missing-element check.
        Element childElement = getOptionalChildElement(xmlElement, localName, namespaceURI);
        if(childElement == null) {
            throw new Exception(String.format("The required XML element %s is missing.", localName));
        }

        return childElement;
    }

    /**
     * Returns an empty list when no child matches; each child's text is trimmed through getText.
     */
    public static List<String> getChildElementsText(Element xmlElement,
                                                    String localName,
                                                    String namespaceURI) throws Exception {
        List<String> textValues = new ArrayList<>();

        NodeList nodeList = getChildElements(xmlElement, localName, namespaceURI);
        for(int i = 0; i < nodeList.getLength(); i++) {
            textValues.add(getText((Element)nodeList.item(i)));
        }

        return textValues;
    }

    public static NodeList getChildElements(Element xmlElement, String localName, String namespaceURI)
            throws Exception {
        String expression = "";

        try
        {
            expression = String.format("*[local-name(.) = '%s']", localName);
            // Matches every direct child with that local name, in document order, under the same
            // rules as getOptionalChildElement.
            return (NodeList)xPath.get().compile(expression).evaluate(xmlElement, XPathConstants.NODESET);
        }
        catch(XPathExpressionException e) {
            e.printStackTrace();
            throw new Exception("Can not compile XPath '" + expression + "'");
        }
    }

    /**
     * 이스케이프 처리
     * @param value 문자열
     * @return 이스케이프 문자열
     */
    public static String toAttrValue(String value) {
        // Null and empty input both give an empty string.
        if(StrUtil.isNullOrEmpty(value)) return "";

        // The ampersand is replaced first so that the ampersands in entities added by the later
        // steps are not escaped a second time; for example "a<b" becomes "a&lt;b", not
        // "a&amp;lt;b".
        if (value.contains("&")) {
            value = StrUtil.replaceAll(value, "&", "&amp;");
        }
        if (value.contains("<")) {
            value = StrUtil.replaceAll(value, "<", "&lt;");
        }
        if (value.contains(">")) {
            value = StrUtil.replaceAll(value, ">", "&gt;");
        }
        if (value.contains("'")) {
            value = StrUtil.replaceAll(value, "'", "&apos;");
        }
        if (value.contains("\"")) {
            value = StrUtil.replaceAll(value, "\"", "&quot;");
        }

        return value;
    }
}
