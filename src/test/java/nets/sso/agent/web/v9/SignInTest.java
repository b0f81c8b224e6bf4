/*
 * Runs the v9 sign-in against one shared server set, started once for the whole class and stopped
 * after the last test, with a fresh Browser in each test so no cookies carry over between tests.
 * Each test follows the redirect chain hop by hop: the app sends the browser to the provider, the
 * provider answers back to the app, and the app sets its cookies or shows the login page. The two
 * helpers replay the first hops, so the later tests can start from the login form or from a
 * signed-in browser.
 */
package nets.sso.agent.web.v9;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Browser;
import example.Start;

/** The web.v9 sign-in end to end: the example web application in Jetty, the provider stand-in, a browser. */
class SignInTest {
    private static Start start;
    private static String app;

    @BeforeAll
    static void start() throws Exception {
        start = Start.start("v9", 0, 0);
        // The trailing slash matters: the tests compare this string exactly with returnURL and
        // with the Location after sign-in.
        app = "http://localhost:" + start.getAppPort() + "/";
    }

    @AfterAll
    static void stop() throws Exception {
        start.stop();
    }

    /** First visit up to the login page. */
    private static Browser.Page toLoginPage(Browser browser) throws Exception {
        // The three hops, as the first test checks them one by one: the app's 302 to
        // ssoService.do, the provider's op=NS answer back to the app, and the app's redirect to
        // its login page; the result is the login form page.
        return browser.follow(browser.follow(browser.follow(browser.get(app))));
    }

    private static Browser.Page signIn(Browser browser, String userId) throws Exception {
        // Only the user ID decides the outcome here; the provider's loginService reads the
        // password but never checks it.
        Browser.Page back = browser.submit(toLoginPage(browser), Map.of("userID", userId, "password", "secret"));
        // The first hop is the provider's op=LI answer, on which the app sets V9_TOKEN and V9_ATTR
        // and redirects to the app root; the second loads that page.
        return browser.follow(browser.follow(back));
    }

    @Test
    void firstVisitGoesToTheProviderThenToTheLoginPage() throws Exception {
        Browser browser = new Browser();
        Browser.Page first = browser.get(app);
        assertEquals(302, first.status);
        assertTrue(first.location.contains("/sso/ssoService.do?"), first.location);
        assertEquals(app, first.locationParam("returnURL"));
        assertEquals("V9SITE::V9AGENT", first.locationParam("ssosite"));
        assertFalse(first.locationParam("nrkey").isEmpty());
        assertFalse(first.locationParam("nrval").isEmpty());

        Browser.Page notSignedIn = browser.follow(first);
        assertEquals("NS", notSignedIn.locationParam("op"));
        Browser.Page toLogin = browser.follow(notSignedIn);
        // On the way to the login page the app records the "not signed in" result in these two
        // cookies, with no error ("0").
        assertEquals("F", toLogin.setCookies.get("V9_TOKENAUTHCHK"));
        assertEquals("0", toLogin.setCookies.get("V9_TOKENAUTHERR"));
        assertTrue(toLogin.location.startsWith(app + "login?returnURL="), toLogin.location);
        assertTrue(browser.follow(toLogin).body.contains("loginService.do"));
    }

    @Test
    void signInSetsTheCookiesAndThePageShowsTheUser() throws Exception {
        Browser browser = new Browser();
        Browser.Page back = browser.submit(toLoginPage(browser), Map.of("userID", "alice", "password", "secret"));
        assertEquals("LI", back.locationParam("op"));
        assertFalse(back.locationParam("ssoResponse").isEmpty());

        Browser.Page signedIn = browser.follow(back);
        assertFalse(signedIn.setCookies.get("V9_TOKEN").isEmpty());
        assertFalse(signedIn.setCookies.get("V9_ATTR").isEmpty());
        assertEquals(app, signedIn.location);

        Browser.Page page = browser.follow(signedIn);
        assertEquals("alice", page.text("userID"));
        assertTrue(page.body.contains("<li>userName=alice</li>"), page.body);
        assertEquals("SSO_SUCCESS", page.text("status"));
        assertEquals("", page.text("message"));

        // authnAndSet and SpringAuthn.setModel
        Browser.Page model = browser.get(app + "model");
        assertEquals("alice", model.text("userID"));
        assertTrue(model.body.contains("<li>userName=alice</li>"), model.body);
    }

    @Test
    void signedInRequestPassesAndATamperedTokenFails() throws Exception {
        Browser browser = new Browser();
        signIn(browser, "bob");
        Browser.Page page = browser.get(app);
        assertEquals("bob", page.text("userID"));
        assertFalse(page.setCookies.get("V9_TOKEN").isEmpty());

        String token = browser.cookie("V9_TOKEN");
        // Flips the character at index 10 between '0' and '1', and turns any other character into
        // '0'. For example, "…9a3…" with '9' at index 10 becomes "…0a3…". The hex no longer
        // matches what the provider made, so the app rejects the token.
        browser.setCookie("V9_TOKEN", token.substring(0, 10) + (token.charAt(10) == '0' ? '1' : '0') + token.substring(11));
        Browser.Page failed = browser.get(app);
        assertNull(failed.text("userID"));
        // The failed page is a form; submitting it with no fields leads to the app's error page.
        Browser.Page error = browser.submit(failed, Map.of());
        assertEquals("13040001", error.text("errorCode"));
    }

    @Test
    void providerAndSiteErrorsAreShown() throws Exception {
        Browser browser = new Browser();
        // An empty user ID fails the provider's user-ID pattern, so the provider answers the site
        // with errorCode 13000010 instead of a session. The two follows reach the login page that
        // shows it.
        Browser.Page back = browser.submit(toLoginPage(browser), Map.of("userID", "", "password", "secret"));
        Browser.Page login = browser.follow(browser.follow(back));
        assertEquals("13000010", login.text("code"));
        assertEquals("A user ID is required.", login.text("message"));

        Browser.Page unknownHost = browser.get("http://127.0.0.1:" + start.getAppPort() + "/");
        Browser.Page error = browser.submit(unknownHost, Map.of());
        assertEquals("13020003", error.text("errorCode"));
    }
}
