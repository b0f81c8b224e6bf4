// Stand-in for the NETS SSO provider server, used by tests and the example (not part of the agent library).
package nets.sso.stub;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The SSORequest / SSOResponse messages: an XML document encrypted with the agent's session key, whose {@code <data>}
 * ({@code k=urlencoded(v),...}) is encrypted again and signed with hex(SHA-256(id.substring(6), data)).
 */
final class StubMessage {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    final String id;
    final String method;
    final String version;
    final String agentCode;
    final String appCode;
    final Map<String, String> data;

    private StubMessage(Element root, Map<String, String> data) {
        this.id = root.getAttribute("id");
        this.method = root.getAttribute("method");
        this.version = root.getAttribute("version");
        this.agentCode = root.getAttribute("agentCode");
        this.appCode = root.getAttribute("appCode");
        this.data = data;
    }

    /** A data value, "" when absent. */
    String get(String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }

    /**
     * Decrypts and checks an SSORequest made by an agent: the root element, the end time (not passed) and the
     * signature; throws when one of them fails (also when the key is not the one it was made with).
     */
    static StubMessage parseRequest(String type, String key, String hex) throws Exception {
        String xml = StubCrypto.decrypt(type, key, hex);
        if (!xml.startsWith("<SSORequest") || !xml.endsWith(">")) {
            throw new IllegalArgumentException("not an SSORequest");
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element root = doc.getDocumentElement();
        String id = root.getAttribute("id");
        if (id.length() < 6) {
            throw new IllegalArgumentException("The SSORequest id is too short.");
        }
        if (LocalDateTime.parse(root.getAttribute("endTime"), TIME).isBefore(now())) {
            throw new IllegalArgumentException("The SSORequest has expired.");
        }
        String plain = StubCrypto.decrypt(type, key, text(root, "data"));
        if (!StubCrypto.sha256(id.substring(6), plain).equalsIgnoreCase(text(root, "signature"))) {
            throw new IllegalArgumentException("The SSORequest signature does not match.");
        }
        return new StubMessage(root, toMap(plain));
    }

    /** Builds an encrypted SSOResponse (hex) answering {@code requestId}. */
    static String response(String type, String key, String requestId, String version, String method,
                           Map<String, String> data) {
        String id = newId();
        String plain = join(data);
        LocalDateTime now = now();
        String xml = "<SSOResponse id=\"" + id + "\" responseTo=\"" + requestId + "\" version=\"" + version
                + "\" time=\"" + now.format(TIME) + "\" endTime=\"" + now.plusMinutes(5).format(TIME)
                + "\" method=\"" + method + "\"><data>" + StubCrypto.encrypt(type, key, plain)
                + "</data><signature>" + StubCrypto.sha256(id.substring(6), plain) + "</signature></SSOResponse>";
        return StubCrypto.encrypt(type, key, xml);
    }

    /** UTC wall-clock time, as the agents compare it. */
    static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /** {@code k=urlencoded(v),...} */
    static String join(Map<String, String> data) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : data.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e.getKey()).append('=').append(urlEncode(e.getValue()));
        }
        return sb.toString();
    }

    /** Splits {@code k=v,...} (empty items dropped) and URL-decodes the values. */
    static Map<String, String> toMap(String plain) {
        Map<String, String> map = new LinkedHashMap<>();
        StringTokenizer items = new StringTokenizer(plain, ",");
        while (items.hasMoreTokens()) {
            String item = items.nextToken();
            int eq = item.indexOf('=');
            if (eq < 0) {
                map.put(item, "");
            } else {
                map.put(item.substring(0, eq), urlDecode(item.substring(eq + 1)));
            }
        }
        return map;
    }

    static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Element root, String child) {
        return root.getElementsByTagName(child).getLength() == 0 ? ""
                : root.getElementsByTagName(child).item(0).getTextContent().trim();
    }
}
