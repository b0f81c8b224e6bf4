package nets.sso.agent.web.v9;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import example.Browser;
import example.Start;
import nets.sso.agent.web.common.exception.SSOExceptionCode;

/**
 * The web.v9 pages around the sign-in, end to end: sign-out, the "not authenticated" state, the login-page helpers,
 * the URLs, status and JSON, the error reactions and the excluded paths of a FILTER agent.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionPagesTest {
    /**
     * Shared by all tests; the Order(1) test relies on no earlier request having gone through this
     * instance.
     */
    private static Start start;
    private static String app;
    private static String app2;

    @BeforeAll
    static void start() throws Exception {
        start = Start.start("v9", 0, 0);
        app = "http://localhost:" + start.getAppPort() + "/";
        // Second site of the same application, told apart by host; its cookies carry the suffix 2
        // (V9_TOKEN2, V9_ATTR2, V9_TOKEN2AUTHCHK).
        app2 = "http://127.0.0.2:" + start.getAppPort() + "/";
    }

    @AfterAll
    static void stop() throws Exception {
        start.stop();
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** First visit up to the login page: the provider has answered "not signed in" (AUTHCHK set). */
    private static Browser.Page toLoginPage(Browser browser) throws Exception {
        // Exactly three follows after the GET; a changed number of hops makes callers submit the
        // wrong form.
        return browser.follow(browser.follow(browser.follow(browser.get(app))));
    }

    private static void signIn(Browser browser, String userId) throws Exception {
        // The landing location after sign-in must be exactly app, so a wrong return address fails
        // here rather than in the caller.
        Browser.Page back = browser.submit(toLoginPage(browser), Map.of("userID", userId, "password", "secret"));
        assertEquals(app, browser.follow(back).location);
    }

    /** The provider's "not signed in" answer with its error code. */
    private static Browser.Page notSignedIn(Browser browser, String errorCode) throws Exception {
        // returnURL is app encoded and ssosite is V9SITE::V9AGENT with "::" written as %3A%3A, as
        // the provider would send them.
        return browser.get(app + "?op=NS&errorCode=" + errorCode + "&returnURL=" + enc(app)
                + "&ssosite=V9SITE%3A%3AV9AGENT");
    }

    /** Runs first: no request has loaded the agent's configuration yet. */
    @Test
    @Order(1)
    void providerDownAtTheFirstRequestGoesToTheFailUrl() throws Exception {
        // Kept so the finally block can restore it; the later tests need the real provider
        // address.
        String config = System.getProperty("sso.config.file");
        int deadPort;
        // Port 0 yields a free port, which is closed again when the try ends, so nothing listens
        // on it afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        Path down = Files.createTempFile("agentconfig", ".xml");
        // Every ":<digits>/sso/" in the configuration is pointed at that port, e.g.
        // "localhost:8123/sso/" becomes "localhost:" + deadPort + "/sso/".
        Files.writeString(down,
                Files.readString(Paths.get(config)).replaceAll(":\\d+/sso/", ":" + deadPort + "/sso/"));
        System.setProperty("sso.config.file", down.toString());
        try {
            // With the provider unreachable, the first request redirects to app's fail page with
            // errorCode equal to SSO_UNAVAILABLE's value.
            Browser.Page failed = new Browser().get(app);
            assertTrue(failed.location.startsWith(app + "fail?"), failed.location);
            assertEquals(String.valueOf(SSOExceptionCode.SSO_UNAVAILABLE.getValue()),
                    failed.locationParam("errorCode"));
        } finally {
            // Restored and the temporary file deleted even if an assertion fails; the check after
            // the block shows that the next request loads the configuration anew.
            System.setProperty("sso.config.file", config);
            Files.delete(down);
        }
        // the provider back: the next request loads the configuration
        assertTrue(new Browser().get(app).location.contains("/sso/ssoService.do?"));
    }

    @Test
    void signOutEndsBothApplicationsAndReturns() throws Exception {
        Browser browser = new Browser();
        signIn(browser, "carol");
        // Visiting app2 while signed in on app takes two follows and sets V9_TOKEN2, so both sites
        // hold a token before sign-out.
        Browser.Page second = browser.follow(browser.follow(browser.get(app2)));
        assertFalse(second.setCookies.get("V9_TOKEN2").isEmpty());
        Browser.Page page = browser.get(app);
        assertEquals("carol", page.text("userID"));

        // The logout URL is taken from the HTML, where "&" appears as &amp;; the provider answers
        // op=LO with a non-empty Urls parameter.
        Browser.Page provider = browser.get(page.text("url-logoutFullUrl").replace("&amp;", "&"));
        assertEquals("LO", provider.locationParam("op"));
        assertFalse(provider.locationParam("Urls").isEmpty());
        // The first site empties its four cookies, names the user in X-SSO-Logout and passes on to
        // app2 with op=LO. app2 empties its own cookies and returns to app, which then has no
        // token and sends the next visit to the provider.
        Browser.Page first = browser.follow(provider);
        assertEquals("", first.setCookies.get("V9_TOKEN"));
        assertEquals("", first.setCookies.get("V9_ATTR"));
        assertEquals("", first.setCookies.get("V9_TOKENAUTHCHK"));
        assertEquals("", first.setCookies.get("V9_TOKENAUTHERR"));
        assertEquals("carol", first.headers.firstValue("X-SSO-Logout").orElse(null));
        assertTrue(first.location.startsWith(app2 + "?"), first.location);
        assertEquals("LO", first.locationParam("op"));

        Browser.Page last = browser.follow(first);
        assertEquals("", last.setCookies.get("V9_TOKEN2"));
        assertEquals("", last.setCookies.get("V9_ATTR2"));
        assertEquals(app, last.location);
        assertNull(browser.cookie("V9_TOKEN"));
        assertTrue(browser.follow(last).location.contains("/sso/ssoService.do?"));
    }

    @Test
    void notAuthenticatedStateSkipsTheProviderUntilClearedBySigningInElsewhere() throws Exception {
        Browser browser = new Browser();
        // A visit to app2 without sign-in ends with V9_TOKEN2AUTHCHK = "F"; after reaching the
        // login page via app, the next visit to app goes straight to app's login page instead of
        // the provider.
        browser.follow(browser.follow(browser.get(app2)));
        assertEquals("F", browser.cookie("V9_TOKEN2AUTHCHK"));
        toLoginPage(browser);
        Browser.Page again = browser.get(app);
        assertTrue(again.location.startsWith(app + "login?"), again.location);

        // Signing in from that page returns op=NC; its handling empties app2's AUTHCHK and AUTHERR
        // cookies and redirects to app, after which app2 signs in as erin through the provider.
        Browser.Page back = browser.submit(browser.follow(again), Map.of("userID", "erin", "password", "secret"));
        assertEquals("NC", back.locationParam("op"));
        Browser.Page cleared = browser.follow(back);
        assertEquals("", cleared.setCookies.get("V9_TOKEN2AUTHCHK"));
        assertEquals("", cleared.setCookies.get("V9_TOKEN2AUTHERR"));
        assertEquals(app, browser.follow(cleared).location);
        assertEquals("erin", browser.follow(browser.follow(browser.follow(browser.get(app2)))).text("userID"));
    }

    @Test
    void loginPageHelpers() throws Exception {
        Browser browser = new Browser();
        Browser.Page login = toLoginPage(browser);
        // loginwa redirects to the provider's wa/loginwa.do with returnURL and ssosite, and three
        // follows on, a form posting to loginService.do appears.
        Browser.Page windows = browser.get(app + "loginwa");
        assertTrue(windows.location.contains("/sso/wa/loginwa.do?"), windows.location);
        assertEquals(app + "loginwa", windows.locationParam("returnURL"));
        assertEquals("V9SITE::V9AGENT", windows.locationParam("ssosite"));
        Browser.Page form = browser.follow(browser.follow(browser.follow(windows)));
        assertTrue(form.body.contains("/sso/loginService.do"), form.body);

        // The login page fetched before loginwa is still submitted. Once dave is signed in, signin
        // redirects straight to its returnURL, while login answers 200 and stays.
        Browser.Page back = browser.submit(login, Map.of("userID", "dave", "password", "secret"));
        browser.follow(browser.follow(back));
        Browser.Page onward = browser.get(app + "signin?returnURL=" + enc(app + "model"));
        assertEquals(app + "model", onward.location);
        Browser.Page stay = browser.get(app + "login?returnURL=" + enc(app + "model"));
        assertEquals(200, stay.status);
        // a returnURL off the policy's sites is refused
        Browser.Page elsewhere = browser.get(app + "signin?returnURL=" + enc("http://example.com/"));
        // The refused returnURL gets no redirect; submitting that page's form leads to the error
        // page with 13000011.
        assertNull(elsewhere.location);
        assertEquals("13000011", browser.submit(elsewhere, Map.of()).text("errorCode"));
    }

    @Test
    void urlsOfTheRequest() throws Exception {
        Browser browser = new Browser();
        signIn(browser, "erin");
        Browser.Page page = browser.get(app);
        // base is the provider's "/sso/" prefix taken from url-ssoUrl, so each provider URL below
        // is checked as base plus a fixed path.
        String base = page.text("url-ssoUrl").replace("ssoService.do", "");
        assertTrue(base.matches("http://localhost:\\d+/sso/"), base);
        assertEquals(app, page.text("url-thisUrl"));
        assertEquals(base + "loginService.do", page.text("url-loginUrl"));
        assertEquals(base + "logoutService.do", page.text("url-logoutUrl"));
        assertEquals(base + "wa/loginwa.do", page.text("url-kerberosUrl"));
        assertEquals(base + "errorService.do", page.text("url-errorUrl"));
        // Each Full URL must be its plain URL plus "?" and a query; e.g. loginFullUrl starts with
        // url-loginUrl + "?".
        for (String name : new String[] {"loginFullUrl", "logoutFullUrl", "kerberosFullUrl"}) {
            String full = page.text("url-" + name).replace("&amp;", "&");
            assertTrue(full.startsWith(page.text("url-" + name.replace("Full", "")) + "?"), full);
            Map<String, String> params = Browser.query(full.substring(full.indexOf('?') + 1));
            assertEquals(app, params.get("returnURL"));
            assertEquals("V9SITE::V9AGENT", params.get("ssosite"));
            // nrval must be the hex SHA-256 of the nrkey bytes followed by returnURL + ssosite,
            // compared without regard to case.
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(params.get("nrkey").getBytes(StandardCharsets.UTF_8));
            String nrval = HexFormat.of()
                    .formatHex(sha256.digest((app + "V9SITE::V9AGENT").getBytes(StandardCharsets.UTF_8)));
            assertTrue(nrval.equalsIgnoreCase(params.get("nrval")), name);
        }
        assertEquals(app, page.text("url-appUrl"));
        assertEquals(app + "login", page.text("url-appLoginPageUrl"));
        assertEquals(app + "fail", page.text("url-failUrl"));
        assertEquals(base + "esso.do", page.text("url-essoUrl"));
        assertEquals("V9SITE::V9AGENT", page.text("url-appCode"));
    }

    @Test
    void userAndConfigurationAsJson() throws Exception {
        Browser browser = new Browser();
        // With "SSOAgent-Type: SPA", api/user and api/conf answer JSON; the exact strings also fix
        // the spacing after each colon.
        browser.setHeader("SSOAgent-Type", "SPA");
        String user = browser.get(app + "api/user").body;
        assertEquals("{\"result\": false,\"authStatus\": \"SSO_FIRST\",\"errorCode\": 0,\"errorMessage\": \"\"}", user);
        String conf = browser.get(app + "api/conf").body;
        assertTrue(conf.startsWith("{\"result\": true,\"ssosite\": \"V9SITE::V9AGENT\",\"defaultUrl\": \""
                + app + "\","), conf);
        assertTrue(conf.matches(".*\"urlSSOLogoffService\": \"http://localhost:\\d+/sso/logoutService.do\"}"), conf);

        Browser signedIn = new Browser();
        signIn(signedIn, "frank");
        signedIn.setHeader("SSOAgent-Type", "SPA");
        user = signedIn.get(app + "api/user").body;
        // After sign-in the JSON carries userId and the V9_TOKEN cookie value as token, and
        // api/conf equals the unsigned answer exactly.
        assertTrue(user.startsWith("{\"result\": true,\"authStatus\": \"SSO_SUCCESS\",\"userId\": \"frank\","), user);
        assertTrue(user.contains("\"token\":\"" + signedIn.cookie("V9_TOKEN") + "\""), user);
        assertEquals(conf, signedIn.get(app + "api/conf").body);
    }

    @Test
    void userJsonEscapesQuotes() throws Exception {
        Browser browser = new Browser();
        // The double quotes in userName must come back backslash-escaped inside the attribute
        // list.
        Browser.Page back = browser.submit(toLoginPage(browser),
                Map.of("userID", "jo", "password", "secret", "userName", "Jo \"JJ\" Smith"));
        browser.follow(back);
        browser.setHeader("SSOAgent-Type", "SPA");
        String user = browser.get(app + "api/user").body;
        assertTrue(user.contains("[{\"key\":\"userName\", \"value\":\"Jo \\\"JJ\\\" Smith\"}]"), user);

        // a cookie that is no token: the error's text names it
        browser.setCookie("V9_TOKEN", "x");
        // A V9_TOKEN of "x" fails number parsing, and the exception's text, with its quotes
        // escaped, becomes errorMessage.
        user = browser.get(app + "api/user").body;
        assertTrue(user.endsWith("\"errorMessage\": \"java.lang.NumberFormatException: For input string: \\\"x\\\"\"}"),
                user);
    }

    @Test
    void providerErrorsFollowThePolicysErrorReaction() throws Exception {
        // normal: the page stays and shows the status, in the request's language
        Browser browser = new Browser();
        // Korean is preferred over English here, so the message for 13000010 comes in Korean while
        // the page stays with status 200.
        browser.setHeader("Accept-Language", "ko-KR,ko;q=0.9,en;q=0.5");
        notSignedIn(browser, "13000010");
        Browser.Page stay = browser.get(app);
        assertEquals(200, stay.status);
        assertEquals("SSO_FAIL", stay.text("status"));
        assertEquals("13000010", stay.text("code"));
        assertEquals("사용자 ID가 필요합니다.", stay.text("message"));

        // abnormal: the fail URL
        browser = new Browser();
        // 13000003 goes to app's fail page with the same errorCode passed on.
        notSignedIn(browser, "13000003");
        Browser.Page unavailable = browser.get(app);
        assertTrue(unavailable.location.startsWith(app + "fail?"), unavailable.location);
        assertEquals("13000003", unavailable.locationParam("errorCode"));

        // any other code: the provider's error page, with the encrypted error data
        browser = new Browser();
        // 11040007 leaves a page whose form posts to the provider's errorService.do, which shows
        // the same code.
        notSignedIn(browser, "11040007");
        Browser.Page error = browser.submit(browser.get(app), Map.of());
        assertTrue(error.uri.getPath().endsWith("/sso/errorService.do"), error.uri.toString());
        assertEquals("11040007", error.text("errorCode"));
    }

    @Test
    void excludedRequestsPassUntouched() throws Exception {
        Browser browser = new Browser();
        // Each of these paths answers 200 with the "Not signed in." page and no redirect to the
        // provider.
        for (String path : new String[] {"public/news.html", "site.css", "robots.txt"}) {
            Browser.Page page = browser.get(app + path);
            assertEquals(200, page.status, path);
            assertTrue(page.body.contains("Not signed in."), path);
        }
        // authnAndSet returns true
        Browser.Page options = browser.request("OPTIONS", app + "model");
        // OPTIONS passes through on model, loginwa and api/user (even with SPA), while a GET of
        // model still redirects to the provider.
        assertEquals(200, options.status);
        assertTrue(options.body.contains("Not signed in."), options.body);
        assertEquals(200, browser.request("OPTIONS", app + "loginwa").status);
        assertTrue(browser.get(app + "model").location.contains("/sso/ssoService.do?"));
        browser.setHeader("SSOAgent-Type", "SPA");
        assertEquals(200, browser.request("OPTIONS", app + "api/user").status);
    }
}
