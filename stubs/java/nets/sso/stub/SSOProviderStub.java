// Stand-in for the NETS SSO provider server, used by tests and the example (not part of the agent library).
package nets.sso.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the NETS SSO provider server, on the JDK's HTTP server at 127.0.0.1, for the tests and the example.
 * It serves the three agent families from the policies under {@code <dir>/policy/<family>/<agentCode>.xml}
 * ({@code dir} = system property {@code sso.stub.dir}, default {@code stubs}):
 * <ul>
 * <li>agent service: {@code POST /sso/agent/...} (v9: one URL, RSA key exchange with the key pair in
 * {@code <dir>/provider.p12}; web.v2020 / v2020: {@code /sso/agent/<Method>.do}, WSKey);</li>
 * <li>browser pages: {@code /sso/ssoService.do}, {@code loginService.do}, {@code logoutService.do},
 * {@code errorService.do}, {@code wa/loginwa.do} (no Windows session here: "not signed in").</li>
 * </ul>
 * Sessions, keys and artifacts are kept in memory. Any user ID made of letters, digits and {@code . _ @ -} logs in,
 * whatever the password.
 */
public class SSOProviderStub {
    public static final int DEFAULT_PORT = 9480;
    static final String SESSION_COOKIE = "NSSO_STUB_SESSION";
    /** The codes of the sites the browser was told "not signed in", '.'-joined. */
    static final String NOT_SIGNED_IN_COOKIE = "NSSO_STUB_NA";
    static final String KEY_TYPE = "AES128";

    // error codes of the provider as the agents know them
    static final String NO_SESSION = "11040007";
    static final String IDLE_TIMEOUT = "11030005";
    static final String EXPIRED = "11030006";
    static final String DUPLICATION = "11060002";
    static final String INVALID_SITE = "11010004";
    static final String MISSING_PARAM = "13000010";
    static final String INVALID_PARAM = "13000011";
    static final String FORGED_PARAM = "13000012";
    static final String MISSING_TFA = "13100003";

    /** The families' built-in default keys (AES128), used by the error page and the MFA cookie. */
    private static final Map<String, String> DEFAULT_KEYS = new LinkedHashMap<>();

    static {
        DEFAULT_KEYS.put(StubPolicy.V9, "PLACEHOLDER_KEY_");
        DEFAULT_KEYS.put(StubPolicy.WEB_V2020, "REPLACE_WITH_KEY");
        DEFAULT_KEYS.put(StubPolicy.V2020, "<DEFAULT_CONFIG_KEY>");
    }

    /** A provider session, opened by loginService.do. */
    static final class Session {
        final String cookieId = StubMessage.newId();
        final String value = StubMessage.newId();
        final String userId;
        final String ip;
        final LocalDateTime loginTime = StubMessage.now();
        volatile LocalDateTime lastAccess = loginTime;
        final Map<String, String> attrs;
        final Set<StubPolicy.Site> sites = ConcurrentHashMap.newKeySet();

        Session(String userId, String ip, Map<String, String> attrs) {
            this.userId = userId;
            this.ip = ip;
            this.attrs = attrs;
        }
    }

    /**
     * An artifact: a login waiting for LOGIN_WEBAPP/LogonWebApplication, one deposited by ARTIFACT_REQUEST, a
     * duplicate login waiting for the user's choice, or (v9) a login waiting for its second factor.
     */
    static final class Artifact {
        Session session;
        StubPolicy.Site site;
        Map<String, String> values = new LinkedHashMap<>();
    }

    private final int port;
    private final Path dir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final List<StubPolicy> policies;
    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    private KeyPair essoKeyPair;
    private final Map<StubPolicy, String> agentKeys = new ConcurrentHashMap<>();
    private final Map<String, Session> sessionsByCookie = new ConcurrentHashMap<>();
    private final Map<String, Session> sessionsByValue = new ConcurrentHashMap<>();
    private final Map<String, Session> latestByUser = new ConcurrentHashMap<>();
    private final Map<String, Artifact> artifacts = new ConcurrentHashMap<>();
    private final Map<String, Artifact> duplicates = new ConcurrentHashMap<>();
    private final Map<String, Artifact> secondFactors = new ConcurrentHashMap<>();

    private SSOProviderStub(int port) throws Exception {
        this.dir = Paths.get(System.getProperty("sso.stub.dir", "stubs"));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("provider.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        this.privateKey = (PrivateKey) keyStore.getKey("provider", "changeit".toCharArray());
        this.publicKey = keyStore.getCertificate("provider").getPublicKey();
        String keystore = System.getProperty("sso.stub.keystore");
        this.server = keystore == null ? HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
                : https(new InetSocketAddress("127.0.0.1", port), Paths.get(keystore));
        this.port = server.getAddress().getPort();
        this.policies = StubPolicy.loadAll(dir.resolve("policy"), this.port);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** An https server with the key and certificate of a PKCS12 file (password changeit). */
    private static HttpsServer https(InetSocketAddress address, Path keystore) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    /**
     * Starts a stand-in on 127.0.0.1:{@code port} (0 = any free port); over https when the system property
     * {@code sso.stub.keystore} names a PKCS12 file (password changeit) with the server's key and certificate.
     */
    public static SSOProviderStub start(int port) throws Exception {
        SSOProviderStub stub = new SSOProviderStub(port);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return port;
    }

    public boolean isHttps() {
        return server instanceof HttpsServer;
    }

    /** Lets {@code minutes} pass for the sessions of {@code userId}, as if the user had done nothing meanwhile. */
    public void idle(String userId, int minutes) {
        for (Session session : sessionsByValue.values()) {
            if (session.userId.equals(userId)) {
                session.lastAccess = session.lastAccess.minusMinutes(minutes);
            }
        }
    }

    /** Runs the stand-in until the process ends; the port is the first argument, else {@value #DEFAULT_PORT}. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        SSOProviderStub stub = start(port);
        System.out.println("SSO provider stand-in on http://127.0.0.1:" + stub.getPort() + "/sso/ with "
                + stub.policies.size() + " policies from " + stub.dir.resolve("policy").toAbsolutePath());
    }

    //region HTTP
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            if (path.startsWith("/sso/agent/")) {
                agentService(exchange, path, params);
            } else if (path.endsWith("/ssoService.do")) {
                ssoService(exchange, params, null, "");
            } else if (path.endsWith("/loginService.do")) {
                loginService(exchange, params);
            } else if (path.endsWith("/logoutService.do")) {
                logoutService(exchange, params);
            } else if (path.endsWith("/mfaService.do")) {
                mfaService(exchange, params);
            } else if (path.endsWith("/errorService.do")) {
                errorService(exchange, params);
            } else if (path.endsWith("/wa/loginwa.do")) {
                ssoService(exchange, params, null, "0");
            } else {
                send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    /** Query and form parameters; the raw body is kept under "" for WSKey (its Base64 is not URL-encoded). */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            String body = out.toString("UTF-8");
            params.put("", body);
            parseForm(body, params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(StubMessage.urlDecode(pair.substring(0, eq)), StubMessage.urlDecode(pair.substring(eq + 1)));
            }
        }
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                    return pair.substring(eq + 1).trim();
                }
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void redirect(HttpExchange exchange, String url, Map<String, String> params) throws IOException {
        exchange.getResponseHeaders().set("Location", url(url, params));
        exchange.sendResponseHeaders(302, -1);
    }

    private static String url(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(StubMessage.urlEncode(e.getKey())).append('=')
                    .append(StubMessage.urlEncode(e.getValue()));
        }
        return sb.toString();
    }

    /** Sets (or deletes) a cookie on path /, for the given domain (as the agents write theirs) or host-only. */
    private static void setCookie(HttpExchange exchange, String name, String value, String domain, boolean delete) {
        exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/"
                + (domain == null || domain.isEmpty() ? "" : "; Domain=" + domain)
                + (delete ? "; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT" : "") + "; HttpOnly");
    }

    private static String clientIp(HttpExchange exchange) {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
    //endregion HTTP

    //region Policies, sessions and cookie values
    private StubPolicy policy(String family, String agentCode) {
        for (StubPolicy policy : policies) {
            if (policy.agentCode.equals(agentCode) && (family == null || family.equals(policy.family))) {
                return policy;
            }
        }
        return null;
    }

    /** The site of an {@code ssosite} value ({@code code} or {@code code::agentCode}), in any policy. */
    private StubPolicy.Site site(String ssoSite) {
        String code = ssoSite.contains("::") ? ssoSite.substring(0, ssoSite.indexOf("::")) : ssoSite;
        for (StubPolicy policy : policies) {
            for (StubPolicy.Site site : policy.sites) {
                if (site.code.equals(code)) {
                    return site;
                }
            }
        }
        return null;
    }

    private static StubPolicy.Site site(StubPolicy policy, String ssoSite) {
        String code = ssoSite.contains("::") ? ssoSite.substring(0, ssoSite.indexOf("::")) : ssoSite;
        for (StubPolicy.Site site : policy.sites) {
            if (site.code.equals(code)) {
                return site;
            }
        }
        return null;
    }

    private Session browserSession(HttpExchange exchange) {
        return sessionsByCookie.get(cookie(exchange, SESSION_COOKIE));
    }

    private void endSession(Session session) {
        sessionsByCookie.remove(session.cookieId);
        sessionsByValue.remove(session.value);
        latestByUser.remove(session.userId, session);
    }

    /** Generation-8 token: hex(E(ver=8,prv,idl,dup,sso,id,ip,session=prev,acl=)) + the session's last 24 chars + "81". */
    private static String token(StubPolicy.Site site, Session session) {
        String now = StubMessage.now().format(StubMessage.TIME);
        String prev = session.value.substring(0, session.value.length() - 24);
        String post = session.value.substring(session.value.length() - 24);
        String plain = "ver=8,prv=" + now + ",idl=" + now + ",dup=" + now
                + ",sso=" + session.loginTime.format(StubMessage.TIME) + ",id=" + session.userId
                + ",ip=" + session.ip + ",session=" + prev + ",acl=";
        return StubCrypto.encrypt(site.tokenType, site.tokenKey, plain) + post + "81";
    }

    /** Attribute cookie: E(sessionID=<session>,name=urlencoded(value),...) for the policy's attributes. */
    private static String attribute(StubPolicy.Site site, Session session) {
        StringBuilder plain = new StringBuilder("sessionID=").append(session.value);
        for (String name : site.attrNames) {
            String value = session.attrs.get(name);
            if (value != null && !value.isEmpty()) {
                plain.append(',').append(name).append('=').append(StubMessage.urlEncode(value));
            }
        }
        return StubCrypto.encrypt(site.attrType, site.attrKey, plain.toString());
    }

    /** MFA cookie: hex(SHA-256(salt = user, hex(AES128(the family's default key, session)))). */
    private static String mfaCookie(StubPolicy.Site site, Session session) {
        return StubCrypto.sha256(session.userId,
                StubCrypto.encrypt(KEY_TYPE, DEFAULT_KEYS.get(site.policy.family), session.value));
    }

    /** The session a token cookie of the site names, or null (bad token, unknown or other user's session). */
    private Session sessionOfToken(StubPolicy.Site site, String token) {
        try {
            int versionLength = token.charAt(token.length() - 1) - '0';
            String body = token.substring(0, token.length() - versionLength - 1);
            String post = body.substring(body.length() - 24);
            Map<String, String> values = StubMessage.toMap(
                    StubCrypto.decrypt(site.tokenType, site.tokenKey, body.substring(0, body.length() - 24)));
            Session session = sessionsByValue.get(values.get("session") + post);
            return session != null && session.userId.equals(values.get("id")) ? session : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Login reply data for a site: status, token and attribute cookie values [, MFA cookie]. */
    private Map<String, String> loginData(StubPolicy.Site site, Session session) {
        session.sites.add(site);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("status", "true");
        data.put("errorCode", "0");
        data.put("authToken", token(site, session));
        data.put("attribute", attribute(site, session));
        if (site.policy.mfaYn) {
            data.put("tfaCookie", mfaCookie(site, session));
        }
        return data;
    }

    private static Map<String, String> failure(String errorCode, String message) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("status", "false");
        data.put("errorCode", errorCode);
        data.put("errorMessage", message);
        return data;
    }
    //endregion

    //region Agent service
    private void agentService(HttpExchange exchange, String path, Map<String, String> params) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.do$", "");
        if (name.equals("WSKey")) {
            webServiceKey(exchange, params.getOrDefault("", ""));
        } else if (params.containsKey("agentcode")) {
            keyExchange(exchange, params.get("agentcode"), params.getOrDefault("ssorequest", ""));
        } else {
            String hex = params.getOrDefault("ssorequest", "");
            for (Map.Entry<StubPolicy, String> entry : agentKeys.entrySet()) {
                StubMessage message;
                try {
                    message = StubMessage.parseRequest(KEY_TYPE, entry.getValue(), hex);
                } catch (Exception notThisKey) {
                    continue;
                }
                StubPolicy policy = entry.getKey();
                if (!message.agentCode.isEmpty() && !message.agentCode.equals(policy.agentCode)) {
                    continue;
                }
                Map<String, String> data = call(policy, message);
                send(exchange, 200, "text/plain", StubMessage.response(KEY_TYPE, entry.getValue(), message.id,
                        message.version, message.method, data));
                return;
            }
            // no session key fits: an empty answer makes the agent exchange keys again and retry
            send(exchange, 200, "text/plain", "");
        }
    }

    /** v9 key exchange: RSA-decrypt "ip=..,agentcode=..,time=..", answer a new session key signed with the private key. */
    private void keyExchange(HttpExchange exchange, String agentCode, String hex) throws IOException {
        StubPolicy policy = policy(StubPolicy.V9, agentCode);
        String errorCode = INVALID_SITE;
        try {
            Map<String, String> request = StubMessage.toMap(StubCrypto.rsaDecrypt(privateKey, hex));
            LocalDateTime time = LocalDateTime.parse(request.getOrDefault("time", ""), StubMessage.TIME);
            if (policy != null && agentCode.equals(request.get("agentcode"))
                    && Math.abs(ChronoUnit.MINUTES.between(time, StubMessage.now())) <= 5) {
                String key = StubCrypto.randomText(16);
                agentKeys.put(policy, key);
                send(exchange, 200, "text/plain", "R=T,ssoresponse="
                        + StubCrypto.rsaEncrypt(privateKey, "errorcode=0,type=" + KEY_TYPE + ",key=" + key));
                return;
            }
        } catch (Exception e) {
            errorCode = INVALID_PARAM;
        }
        send(exchange, 200, "text/plain", "R=F,ssoresponse="
                + StubCrypto.encrypt(KEY_TYPE, DEFAULT_KEYS.get(StubPolicy.V9), "errorcode=" + errorCode));
    }

    /** web.v2020 / v2020 WSKey: Base64 "ip=..,code=.." in, Base64 "result=OK,type=..,key=.." out. */
    private void webServiceKey(HttpExchange exchange, String body) throws IOException {
        String value = body.startsWith("ssorequest=") ? body.substring("ssorequest=".length()) : body;
        if (value.contains("%")) {
            value = StubMessage.urlDecode(value.replace("+", "%2B"));
        }
        String answer = "result=FAIL,errorcode=" + INVALID_SITE;
        try {
            Map<String, String> request = StubMessage.toMap(
                    new String(Base64.getDecoder().decode(value.replace(' ', '+').trim()), StandardCharsets.UTF_8));
            String code = request.getOrDefault("code", "");
            StubPolicy policy = policy(StubPolicy.WEB_V2020, code);
            policy = policy != null ? policy : policy(StubPolicy.V2020, code);
            if (policy != null) {
                String key = StubCrypto.randomText(16);
                agentKeys.put(policy, key);
                answer = "result=OK,type=" + KEY_TYPE + ",key=" + key;
            }
        } catch (IllegalArgumentException e) {
            answer = "result=FAIL,errorcode=" + INVALID_PARAM;
        }
        send(exchange, 200, "text/plain",
                Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8)));
    }

    /** Answers one agent-service method (v9 names and web.v2020 / v2020 names). */
    private Map<String, String> call(StubPolicy policy, StubMessage message) throws Exception {
        Map<String, String> data = new LinkedHashMap<>();
        // the site: v9 names it in appCode, the others in the data
        String siteCode = !message.appCode.isEmpty() ? message.appCode
                : !message.get("code").isEmpty() ? message.get("code") : message.get("targetID");
        StubPolicy.Site site = site(policy, siteCode);
        switch (message.method) {
            case "POLICY":
            case "PopulateConfig":
                if (message.method.equals("PopulateConfig") && !policy.agentCode.equals(message.get("code"))) {
                    data.put("errorCode", INVALID_SITE);
                    data.put("errorMessage", "No policy for agent " + message.get("code"));
                    break;
                }
                data.put("errorCode", "0");
                data.put("policyVersion", String.valueOf(policy.version));
                data.put("policyXml", policy.xml);
                break;
            case "LIVE_CHECK":
            case "CheckLive":
                // alive for the provider the policy names
                data.put("errorCode", policy.fqdn.equalsIgnoreCase(message.get("providerFqdn")) ? "0" : INVALID_SITE);
                data.put("policyVersion", String.valueOf(policy.version));
                break;
            case "TIMEOUT_CHECK":
            case "CheckTimeout":
                data.put("errorCode", checkTimeout(site, message.get("token")));
                break;
            case "DUP_CHECK":
            case "CheckDuplication":
                checkDuplication(site, message.get("token"), message.method.equals("DUP_CHECK"), data);
                break;
            case "CheckAcl": {
                Session session = site == null ? null : sessionOfToken(site, message.get("token"));
                data.put("errorCode", session == null ? NO_SESSION : "0");
                data.put("result", session == null || site.aclDenied.contains(session.userId) ? "D" : "A");
                break;
            }
            case "LOG_AUTHN":
            case "LogConnect": {
                Session session = site == null ? null : sessionOfToken(site, message.get("token"));
                data.put("errorCode", session == null ? NO_SESSION : "0");
                break;
            }
            case "LOGIN_WEBAPP":
            case "LogonWebApplication": {
                Artifact artifact = artifacts.remove(message.get("artifactID"));
                if (artifact == null || artifact.session == null || artifact.site != site
                        || !sessionsByValue.containsKey(artifact.session.value)) {
                    return failure(NO_SESSION, "No login for this artifact.");
                }
                return loginData(site, artifact.session);
            }
            case "LOGIN_HEADER":
            case "LogonWebApplicationUsingDeviceHeader": {
                Session session = sessionsByCookie.get(message.get("NSSO-TOKEN"));
                if (session == null || site == null) {
                    return failure(NO_SESSION, "No session for this device token.");
                }
                data = loginData(site, session);
                if (policy.family.equals(StubPolicy.V2020)) {
                    data.put("authToken", site.tokenName + "=" + data.get("authToken"));
                    data.put("attribute", site.attrName + "=" + data.get("attribute"));
                }
                return data;
            }
            case "ARTIFACT_REQUEST":
            case "RequestArtifact":
                return requestArtifact(policy, message);
            case "ARTIFACT_RESOLVE":
            case "ResolveArtifact": {
                Artifact artifact = artifacts.get(message.get("artifactID"));
                String target = site == null ? "" : site.code;
                if (artifact == null || artifact.session != null
                        || !target.equals(artifact.values.get("targetID").split("::")[0])) {
                    return failure(INVALID_PARAM, "Unknown artifact.");
                }
                artifacts.remove(message.get("artifactID"));
                data.put("status", "true");
                data.put("errorCode", "0");
                data.putAll(artifact.values);
                break;
            }
            case "PUBLIC_KEY":
                if (site == null || !site.fqdn.equalsIgnoreCase(message.get("misc"))) {
                    return failure(INVALID_SITE, "Unknown site.");
                }
                data.put("errorCode", "0");
                data.put("keyBox", Base64.getEncoder().encodeToString(publicKey.getEncoded()));
                break;
            case "ESSO_KEY":
                data.put("errorCode", "0");
                data.put("key", Base64.getEncoder().encodeToString(essoKeyPair().getPrivate().getEncoded()));
                break;
            case "GenerateKey":
                if (site(policy, message.get("misc")) == null) {
                    return failure(INVALID_SITE, "Unknown site.");
                }
                data.put("errorCode", "0");
                data.put("key", StubCrypto.randomText(16));
                break;
            case "MFA_RESOLVE":
            case "RenewMfa": {
                // a v9 sign-in waiting for its second factor (see secondFactor)
                Artifact pending = secondFactors.get(message.get("tfaID"));
                if (pending == null) {
                    return failure(MISSING_TFA, "Unknown tfaID.");
                }
                data.put("status", "true");
                data.put("errorCode", "0");
                data.putAll(pending.values);
                break;
            }
            case "ChoiceDuplication": {
                // a choice the duplicate-login page (site@dupUrl) was sent: Used waits for the DUPCHOICE login
                Artifact choice = duplicates.get(message.get("dupId"));
                if (choice == null || !choice.session.userId.equals(message.get("userId"))) {
                    data.put("errorCode", INVALID_PARAM);
                    data.put("errorMessage", "Unknown dupId.");
                    break;
                }
                if (message.get("status").equals("Used")) {
                    choice.values.put("status", "Used");
                } else {
                    duplicates.remove(message.get("dupId"));
                }
                data.put("errorCode", "0");
                break;
            }
            default:
                data.put("errorCode", INVALID_PARAM);
                data.put("errorMessage", "Method not served: " + message.method);
        }
        return data;
    }

    /** 0 (idle time refreshed), or the idle-timeout / expired / no-session code. */
    private String checkTimeout(StubPolicy.Site site, String token) {
        Session session = site == null ? null : sessionOfToken(site, token);
        if (session == null) {
            return NO_SESSION;
        }
        LocalDateTime now = StubMessage.now();
        StubPolicy policy = site.policy;
        if (policy.tokenHour > 0 && session.loginTime.plusHours(policy.tokenHour).isBefore(now)) {
            endSession(session);
            return EXPIRED;
        }
        if (policy.idleMin > 0 && session.lastAccess.plusMinutes(policy.idleMin).isBefore(now)) {
            endSession(session);
            return IDLE_TIMEOUT;
        }
        session.lastAccess = now;
        return "0";
    }

    /** 0 + checkTime, or the duplicate-login code with the newer login's IP and time (v9: ip/time). */
    private void checkDuplication(StubPolicy.Site site, String token, boolean v9, Map<String, String> data) {
        Session session = site == null ? null : sessionOfToken(site, token);
        if (session == null) {
            data.put("errorCode", NO_SESSION);
            return;
        }
        Session latest = latestByUser.get(session.userId);
        if (latest != null && latest != session) {
            data.put("errorCode", DUPLICATION);
            data.put(v9 ? "ip" : "duplicationIP", latest.ip);
            data.put(v9 ? "time" : "duplicationTime", latest.loginTime.format(StubMessage.TIME));
            return;
        }
        data.put("errorCode", "0");
        data.put("checkTime", StubMessage.now().format(StubMessage.TIME));
    }

    /** Deposits userID/artifactBody/artifactParam for the target; the body names a live session or a source site. */
    private Map<String, String> requestArtifact(StubPolicy policy, StubMessage message) {
        Map<String, String> body = StubMessage.toMap(message.get("artifactBody"));
        if (body.containsKey("sessionValue")) {
            Session session = sessionsByValue.get(body.get("sessionValue"));
            if (session == null || !session.userId.equals(message.get("userID"))) {
                return failure(NO_SESSION, "No session for the user.");
            }
        } else if (message.get("userID").isEmpty()) {
            return failure(MISSING_PARAM, "Missing userID.");
        }
        Artifact artifact = new Artifact();
        artifact.values.put("userID", message.get("userID"));
        artifact.values.put("artifactBody", message.get("artifactBody"));
        artifact.values.put("artifactParam", message.get("artifactParam"));
        artifact.values.put("sourceID", message.appCode.isEmpty() ? message.get("sourceID") : message.appCode);
        artifact.values.put("targetID", message.get("targetID"));
        String id = StubMessage.newId();
        artifacts.put(id, artifact);

        StubPolicy.Site target = site(message.get("targetID"));
        Map<String, String> data = new LinkedHashMap<>();
        data.put("status", "true");
        data.put("errorCode", "0");
        data.put("artifactID", id);
        data.put("targetType", target == null ? "ESSO" : "WEB");
        data.put("uriScheme", target == null ? "" : target.url.replaceFirst(":.*", ""));
        data.put("essoUrl", policy.essoUrl);
        return data;
    }

    private synchronized KeyPair essoKeyPair() throws Exception {
        if (essoKeyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            essoKeyPair = generator.generateKeyPair();
        }
        return essoKeyPair;
    }
    //endregion Agent service

    //region Browser pages
    /**
     * ssoService.do (and the end of loginService.do): answers the site of {@code ssosite} with the browser's session
     * or, without one, with "not authenticated" ({@code errorCode}, 0 unless given).
     */
    private void ssoService(HttpExchange exchange, Map<String, String> params, Session session, String errorCode)
            throws Exception {
        String ssoSite = params.getOrDefault("ssosite", "");
        StubPolicy.Site site = site(ssoSite);
        if (site == null) {
            errorPage(exchange, 400, INVALID_SITE, "Unknown ssosite '" + ssoSite + "'.", "");
            return;
        }
        String returnUrl = params.getOrDefault("returnURL", "");
        returnUrl = returnUrl.isEmpty() ? site.url : returnUrl;
        String nrKey = params.getOrDefault("nrkey", "");
        if (!nrKey.isEmpty() && !StubCrypto.sha256(nrKey, returnUrl + ssoSite).equalsIgnoreCase(params.get("nrval"))) {
            errorPage(exchange, 400, FORGED_PARAM, "The nrval does not match.", returnUrl);
            return;
        }
        if (session == null && errorCode.isEmpty()) {
            session = browserSession(exchange);
        }
        StubPolicy policy = site.policy;
        if (policy.family.equals(StubPolicy.V2020)) {
            setDomainCookies(exchange, site, session, errorCode);
            redirect(exchange, returnUrl, new LinkedHashMap<>());
            return;
        }

        Map<String, String> answer = new LinkedHashMap<>();
        String target = returnUrl;
        if (policy.family.equals(StubPolicy.V9)) {
            answer.put("op", session == null ? "NS" : "LI");
        } else {
            target = site.loginEp;
        }
        answer.put("returnURL", returnUrl);
        answer.put("ssosite", ssoSite);
        if (session == null) {
            answer.put("errorCode", errorCode.isEmpty() ? "0" : errorCode);
        } else if (site.authnType.equals("2")) {
            Artifact artifact = new Artifact();
            artifact.session = session;
            artifact.site = site;
            String id = StubMessage.newId();
            artifacts.put(id, artifact);
            answer.put("artifactID", id);
        } else {
            String key = agentKeys.get(policy);
            if (key == null) {
                errorPage(exchange, 503, INVALID_SITE, "Agent " + policy.agentCode + " has not exchanged keys.", returnUrl);
                return;
            }
            answer.put("ssoResponse", StubMessage.response(KEY_TYPE, key, StubMessage.newId(),
                    policy.family.equals(StubPolicy.V9) ? "9.0.0" : "1", "ssoService", loginData(site, session)));
        }
        // the sites of the family told "not signed in" before the browser signed in are cleared on the way
        Set<StubPolicy.Site> told = new LinkedHashSet<>();
        for (String code : cookie(exchange, NOT_SIGNED_IN_COOKIE).split("\\.")) {
            if (site(code) != null) {
                told.add(site(code));
            }
        }
        List<StubPolicy.Site> clear = new ArrayList<>();
        if (session == null) {
            told.add(site);
        } else {
            told.remove(site);
            for (StubPolicy.Site other : told) {
                if (other.policy.family.equals(policy.family)) {
                    clear.add(other);
                }
            }
            told.removeAll(clear);
        }
        StringBuilder codes = new StringBuilder();
        for (StubPolicy.Site other : told) {
            codes.append(codes.length() == 0 ? "" : ".").append(other.code);
        }
        setCookie(exchange, NOT_SIGNED_IN_COOKIE, codes.toString(), null, told.isEmpty());
        if (clear.isEmpty()) {
            redirect(exchange, target, answer);
        } else {
            clearNotSignedIn(exchange, clear, site, target, answer);
        }
    }

    /**
     * Sends a browser that has signed in through the clear of the {@code clear} sites before the answer: v9
     * {@code op=NC} at each site's url, the answer being the last one's returnURL; web.v2020 {@code mode=clear} at each
     * loginEp, which hands the answer's parameters on to the answered site's loginEp (LOGON_WEBAPP) at the end.
     */
    private void clearNotSignedIn(HttpExchange exchange, List<StubPolicy.Site> clear, StubPolicy.Site site,
                                  String target, Map<String, String> answer) throws IOException {
        boolean v9 = site.policy.family.equals(StubPolicy.V9);
        StringBuilder urls = new StringBuilder();
        for (StubPolicy.Site other : clear.subList(1, clear.size())) {
            urls.append(urls.length() == 0 ? "" : "|").append(moveUrl(v9 ? other.url : other.loginEp, other, "1"));
        }
        Map<String, String> params = new LinkedHashMap<>();
        if (v9) {
            params.put("op", "NC");
            params.put("naRemoved", "T");
            params.put("returnURL", url(target, answer));
        } else {
            urls.append(urls.length() == 0 ? "" : "|").append(moveUrl(target, site, "4"));
            params.putAll(answer);
            params.put("mode", "clear");
        }
        StubPolicy.Site first = clear.get(0);
        params.put("ssosite", first.ssoSite());
        params.put("Urls", urls.toString());
        redirect(exchange, v9 ? first.url : first.loginEp, params);
    }

    /** v2020: the provider itself sets the token and attribute cookies (or AUTHCHK/AUTHERR) on the shared domain. */
    private void setDomainCookies(HttpExchange exchange, StubPolicy.Site site, Session session, String errorCode) {
        StubPolicy policy = site.policy;
        String domain = site.cookieDomain;
        if (session != null) {
            Map<String, String> data = loginData(site, session);
            setCookie(exchange, site.tokenName, data.get("authToken"), domain, false);
            setCookie(exchange, site.attrName, data.get("attribute"), domain, false);
            if (policy.mfaYn && !policy.mfaCookie.isEmpty()) {
                setCookie(exchange, policy.mfaCookie, data.get("tfaCookie"), domain, false);
            }
            setCookie(exchange, "AUTHCHK", "", domain, true);
            setCookie(exchange, "AUTHERR", "", domain, true);
        } else {
            setCookie(exchange, "AUTHCHK", policy.naYn ? "T" : StubMessage.now().format(StubMessage.TIME), domain, false);
            if (!errorCode.isEmpty() && !errorCode.equals("0")) {
                setCookie(exchange, "AUTHERR", errorCode, domain, false);
            }
        }
        if (!policy.configCookie.isEmpty()) {
            setCookie(exchange, policy.configCookie, String.valueOf(policy.version), domain, false);
        }
    }

    /** loginService.do: the app's login form (userID, password, returnURL, ssosite) opens a provider session. */
    private void loginService(HttpExchange exchange, Map<String, String> params) throws Exception {
        if ("DUPCHOICE".equals(params.get("credType"))) {
            duplicateLogon(exchange, params);
            return;
        }
        if (params.containsKey("tfaID")) {
            secondFactorLogon(exchange, params);
            return;
        }
        String userId = params.getOrDefault("userID", "").trim();
        if (!userId.matches("[A-Za-z0-9._@-]+")) {
            ssoService(exchange, params, null, MISSING_PARAM);
            return;
        }
        Session old = browserSession(exchange);
        if (old != null) {
            endSession(old);
        }
        StubPolicy.Site site = site(params.getOrDefault("ssosite", ""));
        Map<String, String> attrs = new LinkedHashMap<>();
        if (site != null) {
            for (String name : site.attrNames) {
                attrs.put(name, params.getOrDefault(name, userId));
            }
        }
        Session session = new Session(userId, clientIp(exchange), attrs);
        Session other = latestByUser.get(userId);
        if (site != null && !site.dupUrl.isEmpty() && other != null) {
            duplicateChoice(exchange, params, site, session, other);
            return;
        }
        if (site != null && site.policy.family.equals(StubPolicy.V9) && site.policy.mfaYn && !site.tfaUrl.isEmpty()) {
            secondFactor(exchange, params, site, session);
            return;
        }
        openSession(exchange, params, session);
    }

    private void openSession(HttpExchange exchange, Map<String, String> params, Session session) throws Exception {
        sessionsByCookie.put(session.cookieId, session);
        sessionsByValue.put(session.value, session);
        latestByUser.put(session.userId, session);
        setCookie(exchange, SESSION_COOKIE, session.cookieId, null, false);
        ssoService(exchange, params, session, "");
    }

    /**
     * A login of a user with a session elsewhere, at a site with a dupUrl: sends the browser there with an
     * {@code ssoRequest} (encrypted with the agent's session key) for the agent's DupCheck.
     */
    private void duplicateChoice(HttpExchange exchange, Map<String, String> params, StubPolicy.Site site,
                                 Session session, Session other) throws IOException {
        String key = agentKeys.get(site.policy);
        if (key == null) {
            errorPage(exchange, 503, INVALID_SITE, "Agent " + site.policy.agentCode + " has not exchanged keys.", "");
            return;
        }
        String returnUrl = params.getOrDefault("returnURL", "");
        Artifact choice = new Artifact();
        choice.session = session;
        choice.site = site;
        String id = StubMessage.newId();
        choice.values.put("reqid", id);
        choice.values.put("dupIP", other.ip);
        choice.values.put("dupTime", other.loginTime.format(StubMessage.TIME));
        choice.values.put("dupUserID", session.userId);
        choice.values.put("prevSessionID", other.value);
        choice.values.put("currSessionID", session.value);
        choice.values.put("ssoSite", params.getOrDefault("ssosite", ""));
        choice.values.put("returnUrl", returnUrl.isEmpty() ? site.url : returnUrl);
        choice.values.put("timeoutMinutes", "5");
        duplicates.put(id, choice);
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("ssoRequest", StubMessage.response(KEY_TYPE, key, "", "3", "DuplicationChoice", choice.values));
        redirect(exchange, site.dupUrl, answer);
    }

    /** loginService.do with credType=DUPCHOICE: the credential DupCheck.processLogon made for a choice Used. */
    private void duplicateLogon(HttpExchange exchange, Map<String, String> params) throws Exception {
        StubPolicy.Site site = site(params.getOrDefault("ssosite", ""));
        StubMessage credential;
        try {
            credential = StubMessage.parseRequest(KEY_TYPE, agentKeys.get(site.policy), params.get("credential"));
        } catch (Exception e) { // no site, key or credential
            credential = null;
        }
        Artifact choice = credential == null ? null : duplicates.get(credential.get("dupId"));
        // v9 sends no ChoiceDuplication: its credential is the choice
        if (choice == null || !("Used".equals(choice.values.get("status"))
                || choice.site.policy.family.equals(StubPolicy.V9))
                || !choice.session.value.equals(credential.get("currId"))) {
            ssoService(exchange, params, null, INVALID_PARAM);
            return;
        }
        duplicates.remove(credential.get("dupId"));
        Session old = browserSession(exchange);
        if (old != null) {
            endSession(old);
        }
        openSession(exchange, params, choice.session);
    }

    /**
     * A v9 login at a site with a tfaUrl under a policy with mfaYn: sends the browser there with a {@code tfaID} (the
     * agent's MFA_RESOLVE tells the page the user, method, device and timeout) and {@code returnURL}, {@code ssosite}.
     */
    private void secondFactor(HttpExchange exchange, Map<String, String> params, StubPolicy.Site site,
                              Session session) throws IOException {
        Artifact pending = new Artifact();
        pending.session = session;
        pending.site = site;
        pending.values.put("userID", session.userId);
        pending.values.put("method", "OTP");
        pending.values.put("device", "stub");
        pending.values.put("timeout", "3");
        String id = StubMessage.newId();
        secondFactors.put(id, pending);
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("tfaID", id);
        answer.put("returnURL", params.getOrDefault("returnURL", ""));
        answer.put("ssosite", params.getOrDefault("ssosite", ""));
        redirect(exchange, site.tfaUrl, answer);
    }

    /** loginService.do with tfaID (and any code): the second factor of a v9 login, which opens its session. */
    private void secondFactorLogon(HttpExchange exchange, Map<String, String> params) throws Exception {
        Artifact pending = secondFactors.remove(params.get("tfaID"));
        if (pending == null) {
            ssoService(exchange, params, null, MISSING_TFA);
            return;
        }
        openSession(exchange, params, pending.session);
    }

    /**
     * mfaService.do: the second factor, passed at once for the browser's session: sends the browser to the site's
     * tfaUrl with {@code ntfa} (userID, tfaID, ... under the site's token cipher) and {@code signature}
     * (hex(SHA-256(tfaID, the ntfa plain text))), as the agent's TFAReceiver reads them.
     */
    private void mfaService(HttpExchange exchange, Map<String, String> params) throws IOException {
        StubPolicy.Site site = site(params.getOrDefault("ssosite", ""));
        Session session = browserSession(exchange);
        if (site == null || site.tfaUrl.isEmpty() || session == null) {
            errorPage(exchange, 400, MISSING_TFA, "No session, or no tfaUrl for the site.", "");
            return;
        }
        String returnUrl = params.getOrDefault("returnURL", "");
        Map<String, String> values = new LinkedHashMap<>();
        String tfaId = StubMessage.newId();
        values.put("userID", session.userId);
        values.put("tfaID", tfaId);
        values.put("targetYN", "1");
        values.put("device", "stub");
        values.put("code", site.code);
        values.put("returnURL", returnUrl.isEmpty() ? site.url : returnUrl);
        values.put("method", "OTP");
        values.put("misc", "ip=" + session.ip);
        String plain = StubMessage.join(values);
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("ntfa", StubCrypto.encrypt(site.tokenType, site.tokenKey, plain));
        answer.put("signature", StubCrypto.sha256(tfaId, plain));
        redirect(exchange, site.tfaUrl, answer);
    }

    /**
     * logoutService.do: ends the browser's session, deletes the v2020 cookies, and sends the browser along the
     * logout endpoints of the v9 / web.v2020 sites it logged in to ({@code op=LO}, the rest in {@code Urls}).
     */
    private void logoutService(HttpExchange exchange, Map<String, String> params) throws IOException {
        String ssoSite = params.getOrDefault("ssosite", "");
        StubPolicy.Site requester = ssoSite.isEmpty() ? null : site(ssoSite);
        Set<StubPolicy.Site> sites = new LinkedHashSet<>();
        if (requester != null) {
            sites.add(requester);
        }
        Session session = browserSession(exchange);
        if (session != null) {
            sites.addAll(session.sites);
            endSession(session);
        }
        setCookie(exchange, SESSION_COOKIE, "", null, true);

        List<StubPolicy.Site> agents = new ArrayList<>();
        for (StubPolicy policy : policies) {
            for (StubPolicy.Site site : policy.sites) {
                if (policy.family.equals(StubPolicy.V2020) && (sites.contains(site) || requester == null)) {
                    for (String name : site.tokenNames) {
                        setCookie(exchange, name, "", site.cookieDomain, true);
                    }
                    for (String name : new String[] {site.attrName, "AUTHCHK", "AUTHERR", "ACSLOG", "ACLCHK",
                            site.cookieDomain.replace(".", "") + "DNA", policy.mfaCookie}) {
                        if (!name.isEmpty()) {
                            setCookie(exchange, name, "", site.cookieDomain, true);
                        }
                    }
                } else if (sites.contains(site) && !policy.family.equals(StubPolicy.V2020)) {
                    agents.add(site);
                }
            }
        }
        // http before https, as the agents order the chain
        agents.sort((a, b) -> Boolean.compare(logoutUrl(a).startsWith("https"), logoutUrl(b).startsWith("https")));

        String returnUrl = params.getOrDefault("returnURL", "");
        if (returnUrl.startsWith("/") && requester != null) {
            returnUrl = new URL(new URL(requester.url), returnUrl).toString();
        }
        if (returnUrl.isEmpty()) {
            returnUrl = requester != null ? requester.url : sites.isEmpty() ? "" : sites.iterator().next().url;
        }
        if (agents.isEmpty()) {
            if (returnUrl.isEmpty()) {
                send(exchange, 200, "text/html", "<html><body><p>Logged out.</p></body></html>");
            } else {
                redirect(exchange, returnUrl, new LinkedHashMap<>());
            }
            return;
        }
        StringBuilder urls = new StringBuilder();
        for (StubPolicy.Site site : agents.subList(1, agents.size())) {
            urls.append(urls.length() == 0 ? "" : "|").append(moveUrl(logoutUrl(site), site, "5"));
        }
        StubPolicy.Site first = agents.get(0);
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("op", "LO");
        answer.put("returnURL", returnUrl);
        answer.put("ssosite", first.ssoSite());
        answer.put("Urls", urls.toString());
        redirect(exchange, logoutUrl(first), answer);
    }

    /** An entry of {@code Urls}: hex("url|ssosite|type|1"), type 1 NA_CLEAR, 4 LOGON_WEBAPP, 5 LOGOUT; 1 = GET (v9). */
    private static String moveUrl(String url, StubPolicy.Site site, String type) {
        return StubCrypto.hex((url + "|" + site.ssoSite() + "|" + type + "|1").getBytes(StandardCharsets.UTF_8));
    }

    /** Where a v9 / web.v2020 agent takes op=LO: the site's logoutEp, else (v9) its url. */
    private static String logoutUrl(StubPolicy.Site site) {
        return site.logoutEp.isEmpty() ? site.url : site.logoutEp;
    }

    /** errorService.do: shows the error a v9 agent posts (data = AES128 with the v9 default key). */
    private void errorService(HttpExchange exchange, Map<String, String> params) throws IOException {
        Map<String, String> data;
        try {
            data = StubMessage.toMap(StubCrypto.decrypt(KEY_TYPE, DEFAULT_KEYS.get(StubPolicy.V9),
                    params.getOrDefault("data", "")));
        } catch (Exception e) {
            errorPage(exchange, 400, INVALID_PARAM, "The error data cannot be read.", "");
            return;
        }
        errorPage(exchange, 200, data.getOrDefault("errorCode", ""), data.getOrDefault("errorMessage", ""),
                data.getOrDefault("returnURL", ""));
    }

    private static void errorPage(HttpExchange exchange, int status, String code, String message, String returnUrl)
            throws IOException {
        send(exchange, status, "text/html", "<html><head><title>SSO error</title></head><body>"
                + "<h1>SSO error</h1><p>Error code: <span id=\"errorCode\">" + html(code) + "</span></p>"
                + "<p>Error message: <span id=\"errorMessage\">" + html(message) + "</span></p>"
                + (returnUrl.isEmpty() ? "" : "<p><a href=\"" + html(returnUrl) + "\">Back</a></p>")
                + "</body></html>");
    }
    //endregion Browser pages
}
