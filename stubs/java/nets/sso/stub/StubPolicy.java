// Stand-in for the NETS SSO provider server, used by tests and the example (not part of the agent library).
package nets.sso.stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One agent's policy, read from {@code <dir>/<family>/<agentCode>.xml}: the XML handed to the agent and the few values
 * the stand-in itself needs (sites, cookie names and keys, provider settings). In the file, {@code ${sso.stub.port}}
 * stands for the stand-in's port and {@code ${sso.app.port}} for the application's (system property, default 8080).
 */
final class StubPolicy {
    static final String V9 = "v9";
    static final String WEB_V2020 = "web.v2020";
    static final String V2020 = "v2020";

    final String family;
    final String agentCode;
    final String xml;
    final int version = 1;
    final String fqdn;
    final int idleMin;
    final int tokenHour;
    final boolean naYn;
    final boolean mfaYn;
    final String mfaCookie;
    final String configCookie;
    final String essoUrl;
    final List<Site> sites = new ArrayList<>();

    /** A site (application) of the policy. */
    static final class Site {
        StubPolicy policy;
        String code;
        String fqdn;
        String cookieDomain;
        String url;
        String loginUrl;
        String loginEp;
        String dupUrl;
        String tfaUrl;
        List<String> aclDenied;
        String logoutEp;
        String authnType;
        String tokenName;
        String tokenType;
        String tokenKey;
        List<String> tokenNames = new ArrayList<>();
        String attrName;
        String attrType;
        String attrKey;
        List<String> attrNames = new ArrayList<>();

        /** The site code as the agent sends it in {@code ssosite}. */
        String ssoSite() {
            return policy.siteSuffix.isEmpty() ? code : code + "::" + policy.siteSuffix;
        }
    }

    private final String siteSuffix;

    StubPolicy(String family, Path file, int stubPort) throws Exception {
        this.family = family;
        String name = file.getFileName().toString();
        this.agentCode = name.substring(0, name.length() - ".xml".length());
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("${sso.stub.port}", String.valueOf(stubPort))
                .replace("${sso.app.port}", System.getProperty("sso.app.port", "8080"))
                .trim();
        if (text.startsWith("<?xml")) {
            text = text.substring(text.indexOf("?>") + 2).trim();
        }
        this.xml = text;

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        XPath xpath = XPathFactory.newInstance().newXPath();
        Element provider = (Element) xpath.evaluate("/ssoPolicy/ssoProvider", doc, XPathConstants.NODE);
        Element agentConf = (Element) xpath.evaluate("/ssoPolicy/agentConf", doc, XPathConstants.NODE);
        this.fqdn = provider.getAttribute("fqdn");
        this.idleMin = intAttr(provider, "idleMin");
        this.tokenHour = intAttr(provider, "tokenHour");
        this.naYn = !"false".equalsIgnoreCase(provider.getAttribute("naYn"));
        this.mfaYn = "true".equalsIgnoreCase(provider.getAttribute("mfaYn"));
        this.mfaCookie = provider.getAttribute("mfaCookie");
        this.configCookie = provider.getAttribute("configCookie");
        this.essoUrl = provider.getAttribute("essoUrl");
        this.siteSuffix = agentConf == null ? "" : agentConf.getAttribute("agentCode");

        if (V2020.equals(family)) {
            NodeList domains = (NodeList) xpath.evaluate("/ssoPolicy/ssoAppList/domain", doc, XPathConstants.NODESET);
            for (int i = 0; i < domains.getLength(); i++) {
                Element domain = (Element) domains.item(i);
                NodeList siteNodes = (NodeList) xpath.evaluate("site", domain, XPathConstants.NODESET);
                for (int j = 0; j < siteNodes.getLength(); j++) {
                    Element e = (Element) siteNodes.item(j);
                    Site site = readSite(xpath, e, domain);
                    site.cookieDomain = domain.getAttribute("fqdn");
                    if (site.url.isEmpty()) {
                        site.url = domain.getAttribute("url");
                    }
                    sites.add(site);
                }
            }
        } else {
            NodeList siteNodes = (NodeList) xpath.evaluate("/ssoPolicy/ssoAppList/site", doc, XPathConstants.NODESET);
            for (int i = 0; i < siteNodes.getLength(); i++) {
                Element e = (Element) siteNodes.item(i);
                Site site = readSite(xpath, e, e);
                site.cookieDomain = site.fqdn;
                sites.add(site);
            }
        }
    }

    /** Reads a site; {@code keys} is the element holding tokenList and userAttr (the site, or the v2020 domain). */
    private Site readSite(XPath xpath, Element e, Element keys) throws Exception {
        Site site = new Site();
        site.policy = this;
        site.code = e.getAttribute("code");
        site.fqdn = e.getAttribute("fqdn");
        site.url = e.getAttribute("url");
        site.loginUrl = e.getAttribute("loginUrl");
        site.loginEp = e.getAttribute("loginEp");
        site.logoutEp = e.getAttribute("logoutEp");
        site.dupUrl = e.getAttribute("dupUrl");
        site.tfaUrl = e.getAttribute("tfaUrl");
        // stand-in only: the users CheckAcl denies
        site.aclDenied = java.util.Arrays.asList(e.getAttribute("aclDenied").split(","));
        site.authnType = e.getAttribute("authnType").isEmpty() ? "1" : e.getAttribute("authnType");

        // v9 and web.v2020 use the last token; v2020 the one of the highest generation
        NodeList tokens = (NodeList) xpath.evaluate("tokenList/token", keys, XPathConstants.NODESET);
        int generation = Integer.MIN_VALUE;
        for (int i = 0; i < tokens.getLength(); i++) {
            Element token = (Element) tokens.item(i);
            site.tokenNames.add(token.getAttribute("name"));
            int g = intAttr(token, "generation");
            if (!V2020.equals(family) || g > generation) {
                generation = g;
                site.tokenName = token.getAttribute("name");
                site.tokenType = token.getAttribute("encType");
                site.tokenKey = token.getAttribute("encKey");
            }
        }
        Element attr = (Element) xpath.evaluate("userAttr", keys, XPathConstants.NODE);
        site.attrName = attr.getAttribute("name");
        site.attrType = attr.getAttribute("encType");
        site.attrKey = attr.getAttribute("encKey");
        NodeList names = (NodeList) xpath.evaluate("*[@name]", attr, XPathConstants.NODESET);
        for (int i = 0; i < names.getLength(); i++) {
            site.attrNames.add(((Element) names.item(i)).getAttribute("name"));
        }
        return site;
    }

    private static int intAttr(Element e, String name) {
        String value = e.getAttribute(name);
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /** Reads every {@code <dir>/<family>/*.xml}. */
    static List<StubPolicy> loadAll(Path dir, int stubPort) throws Exception {
        List<StubPolicy> all = new ArrayList<>();
        for (String family : new String[] {V9, WEB_V2020, V2020}) {
            Path familyDir = dir.resolve(family);
            if (!Files.isDirectory(familyDir)) {
                continue;
            }
            try (java.util.stream.Stream<Path> files = Files.list(familyDir)) {
                for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                    if (file.toString().endsWith(".xml")) {
                        all.add(new StubPolicy(family, file, stubPort));
                    }
                }
            } catch (IOException e) {
                throw new IOException("Cannot read " + familyDir, e);
            }
        }
        return all;
    }
}
