/*
 * Drives the v9 example application end to end through Browser, against one Start instance that
 * all tests share. Every site URL uses the same application port and differs only in host. The
 * helpers chain a GET, redirect-following and form posts to reach the login page, sign in, or read
 * an error code. Assertions then read named text fields, Set-Cookie values and redirect parameters
 * of the resulting pages. Each test signs in with its own user ID (erin, dave, hank, gina, ivy,
 * judy, kim) in fresh Browser objects.
 */
package nets.sso.agent.web.v9;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Browser;
import example.Start;

/**
 * The web.v9 calls to the SSO provider end to end: the example web application in Jetty, the provider stand-in, a
 * browser. The sites of the agent V9CHECKS (idle, duplicate and MFA checks) are at 127.0.0.21-24.
 */
class ProviderCallsTest {
    /**
     * Created once in start() and stopped in stop(), so provider and application state such as
     * open sessions persists from one test to the next.
     */
    private static Start start;
    private static String app;
    private static String checks;
    private static String artifacts;
    private static String mfa;
    private static String dup;

    @BeforeAll
    static void start() throws Exception {
        start = Start.start("v9", 0, 0);
        // All five base URLs end in '/', so paths like "artifact" or "keys?..." are appended
        // directly.
        app = "http://localhost:" + start.getAppPort() + "/";
        checks = "http://127.0.0.21:" + start.getAppPort() + "/";
        artifacts = "http://127.0.0.22:" + start.getAppPort() + "/";
        mfa = "http://127.0.0.23:" + start.getAppPort() + "/";
        dup = "http://127.0.0.24:" + start.getAppPort() + "/";
    }

    @AfterAll
    static void stop() throws Exception {
        start.stop();
    }

    /** First visit up to the login page. */
    private static Browser.Page toLoginPage(Browser browser, String site) throws Exception {
        // Follows exactly three redirects after the first GET; if a hop is added or dropped, this
        // lands on another page and the caller's submit posts the wrong form.
        return browser.follow(browser.follow(browser.follow(browser.get(site))));
    }

    /** Signs in and returns the provider's answer (before the agent takes it). */
    private static Browser.Page login(Browser browser, String site, String userId) throws Exception {
        // The password is always "secret"; the result is the provider's redirect, which callers
        // either follow or inspect, as signInByArtifact does with its location parameters.
        return browser.submit(toLoginPage(browser, site), Map.of("userID", userId, "password", "secret"));
    }

    private static Browser.Page signIn(Browser browser, String site, String userId) throws Exception {
        // Two more follows after the login answer reach the application page, whose "userID" text
        // the tests compare with the signed-in user.
        return browser.follow(browser.follow(login(browser, site, userId)));
    }

    /** The error code of the provider's error page the agent posts the page's error to. */
    private static String errorCode(Browser browser, Browser.Page page) throws Exception {
        // Submits the page's form with no extra fields and returns the error page's "errorCode"
        // text as a String, so callers compare against strings like "11030005".
        return browser.submit(page, Map.of()).text("errorCode");
    }

    /**
     * Form encoding in UTF-8: "a=1,b=x y" becomes "a%3D1%2Cb%3Dx+y".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Test
    void idleAndDuplicateSessionsFail() throws Exception {
        Browser browser = new Browser();
        assertEquals("erin", signIn(browser, checks, "erin").text("userID"));
        // Marks erin's session idle on the provider with argument 2, after which the next visit to
        // the checks site ends on the error page with 11030005.
        start.getStub().idle("erin", 2);
        assertEquals("11030005", errorCode(browser, browser.get(checks)));

        // Two browsers sign in as dave; after the second sign-in, only the first browser's next
        // visit fails (11060002), while the second still sees dave.
        Browser first = new Browser();
        Browser second = new Browser();
        assertEquals("dave", signIn(first, checks, "dave").text("userID"));
        assertEquals("dave", signIn(second, checks, "dave").text("userID"));
        assertEquals("11060002", errorCode(first, first.get(checks)));
        assertEquals("dave", second.get(checks).text("userID"));
    }

    @Test
    void mfaPageAndCookie() throws Exception {
        Browser browser = new Browser();
        // On the MFA site the login answer leads to the MFA page instead of the application; its
        // texts carry the user, method, device and timeout in minutes.
        Browser.Page page = browser.follow(login(browser, mfa, "hank"));
        assertEquals("hank", page.text("mfaUserID"));
        assertEquals("OTP", page.text("mfaMethod"));
        assertEquals("stub", page.text("mfaDevice"));
        assertEquals("3", page.text("mfaTimeoutMin"));

        // Posting code 123456 sets a non-empty V9C_MFA cookie, and one more follow reaches the
        // application as hank.
        Browser.Page signedIn = browser.follow(browser.submit(page, Map.of("code", "123456")));
        assertFalse(signedIn.setCookies.get("V9C_MFA").isEmpty());
        assertEquals("hank", browser.follow(signedIn).text("userID"));

        // A forged V9C_MFA value and an unknown tfaID each end on the error page, with different
        // codes.
        browser.setCookie("V9C_MFA", "forged");
        assertEquals("13100002", errorCode(browser, browser.get(mfa)));
        assertEquals("13100003", errorCode(browser, browser.get(mfa + "mfa?tfaID=unknown")));
    }

    @Test
    void duplicateSignInPage() throws Exception {
        // A first session for gina in a throw-away browser turns the second sign-in into a
        // duplicate; the dup page shows user, client IP, a 14-digit time and a 5-minute timeout.
        signIn(new Browser(), dup, "gina");
        Browser browser = new Browser();
        Browser.Page page = browser.follow(login(browser, dup, "gina"));
        assertEquals("gina", page.text("dupUserID"));
        assertEquals("127.0.0.1", page.text("dupIP"));
        assertTrue(page.text("dupTime").matches("\\d{14}"), page.text("dupTime"));
        assertEquals("5", page.text("dupTimeoutMin"));

        // Submitting the dup page unchanged returns with op=LI, and two follows later the
        // application shows gina.
        Browser.Page back = browser.submit(page, Map.of());
        assertEquals("LI", back.locationParam("op"));
        assertEquals("gina", browser.follow(browser.follow(back)).text("userID"));
    }

    @Test
    void artifactRequestAndResolve() throws Exception {
        Browser browser = new Browser();
        signIn(browser, app, "ivy");
        // The artifact is requested on the app site and resolved on the artifacts host by its
        // artifactID; artifactParam comes back decoded exactly as sent.
        Browser.Page requested = browser.get(app + "artifact?targetID=V9ARTIFACT&artifactParam=" + encode("a=1,b=x y"));
        assertEquals("ivy", requested.text("userID"));
        assertEquals("WEB", requested.text("targetType"));
        assertEquals("http", requested.text("uriScheme"));

        Browser.Page resolved = browser.get(artifacts + "artifact?artifactID=" + requested.text("artifactID"));
        assertEquals("ivy", resolved.text("userID"));
        assertTrue(resolved.text("artifactBody").startsWith("sessionValue="), resolved.text("artifactBody"));
        assertEquals("a=1,b=x y", resolved.text("artifactParam"));
        assertEquals("V9SITE", resolved.text("sourceID"));

        // Without targetID the artifact page itself carries code 13110001 instead of redirecting.
        assertEquals("13110001", browser.get(app + "artifact").text("code"));
    }

    @Test
    void keysAndEsso() throws Exception {
        Browser browser = new Browser();
        // keys?value= encrypts to hex and keys?cipher= decrypts it; publicKey must equal the
        // trimmed stubs/provider-cert.txt, read relative to the working directory.
        String encrypted = browser.get(app + "keys?value=" + encode("hello, world")).text("encrypted");
        assertTrue(encrypted.matches("[0-9a-fA-F]+"), encrypted);
        Browser.Page decrypted = browser.get(app + "keys?cipher=" + encrypted);
        assertEquals("hello, world", decrypted.text("decrypted"));
        assertEquals(Files.readString(Paths.get("stubs/provider-cert.txt")).trim(), decrypted.text("publicKey"));

        String esso = browser.get(app + "keys?appid=NOTEPAD&param=" + encode("file=a.txt")).text("esso");
        // The decrypted script arrives HTML-escaped; &amp; is undone last so that a text like
        // "&amp;lt;" is not turned into "<".
        String script = browser.get(app + "keys?cipher=" + esso).text("decrypted")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        assertTrue(script.startsWith("<autoExecProcess id=\""), script);
        // 512 lowercase hex digits, that is a 256-byte signature.
        assertTrue(script.matches(".* signature=\"[0-9a-f]{512}\" .*"), script);
        assertTrue(script.contains("<autoexec id=\"NOTEPAD\" param=\"file=a.txt\" />"), script);
    }

    @Test
    void signInAndOutByHeader() throws Exception {
        // The device's NSSO_STUB_SESSION cookie, sent by another browser as the NSSO-TOKEN header,
        // signs that browser in as judy and sets V9_TOKEN.
        Browser device = new Browser();
        signIn(device, app, "judy");
        Browser browser = new Browser();
        browser.setHeader("NSSO-TOKEN", device.cookie("NSSO_STUB_SESSION"));
        Browser.Page page = browser.get(app);
        assertEquals("judy", page.text("userID"));
        assertFalse(page.setCookies.get("V9_TOKEN").isEmpty());

        // The header value "NULL" signs out: V9_TOKEN and V9_ATTR are set empty and the response
        // redirects to ssoService.do.
        browser.setHeader("NSSO-TOKEN", "NULL");
        Browser.Page out = browser.get(app);
        assertEquals("", out.setCookies.get("V9_TOKEN"));
        assertEquals("", out.setCookies.get("V9_ATTR"));
        assertTrue(out.location.contains("/sso/ssoService.do?"), out.location);
    }

    @Test
    void signInByArtifact() throws Exception {
        Browser browser = new Browser();
        // On the artifacts site the provider's answer carries an artifactID and no ssoResponse;
        // following it sets V9A_TOKEN.
        Browser.Page back = login(browser, artifacts, "kim");
        assertNull(back.locationParam("ssoResponse"));
        assertFalse(back.locationParam("artifactID").isEmpty());
        Browser.Page signedIn = browser.follow(back);
        assertFalse(signedIn.setCookies.get("V9A_TOKEN").isEmpty());
        assertEquals("kim", browser.follow(signedIn).text("userID"));
    }
}
