/*
 * Starts the example web application once for the class and drives it with a Browser that follows
 * each redirect by hand, so every hop's Location, query parameters and Set-Cookie values can be
 * checked. The shared Start is made before any test and stopped after all of them. Each test makes
 * its own Browser, so cookies do not carry from one test to the next. One test checks AppConf
 * directly with a proxy request and needs no server.
 */
package nets.sso.agent.web.v2020;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Browser;
import example.Start;
import nets.sso.agent.web.common.xml.XmlConf;
import nets.sso.agent.web.v2020.conf.AppConf;

/**
 * web.v2020 end to end: NETSWebSSOFilter in the example web application (Jetty), the provider stand-in, the
 * loginEp / logoutEp pages calling {@code authcheck.AuthCheck.logon(true)} / {@code logoff()}.
 */
class FilterSignInTest {
    /**
     * Shared by all tests: BeforeAll fills it and AfterAll stops it, so no test may stop or
     * restart it.
     */
    private static Start start;
    private static String app;

    @BeforeAll
    static void startExample() throws Exception {
        // The app's port is read back from start afterwards rather than fixed here.
        start = Start.start("web.v2020", 0, 0);
        app = "http://localhost:" + start.getAppPort();
    }

    @AfterAll
    static void stopExample() throws Exception {
        start.stop();
    }

    /** First visit, through the provider (no session) and the loginEp, to the login form page. */
    private static Browser.Page toLoginPage(Browser browser) throws Exception {
        // Three hops: the app redirects to the provider, the provider to the loginEp at
        // /sso/logon, and the loginEp to /login, the same chain the first-visit test checks hop by
        // hop.
        return browser.follow(browser.follow(browser.follow(browser.get(app + "/"))));
    }

    /** Signs in with the login form; returns the loginEp's answer. */
    private static Browser.Page signIn(Browser browser, String userId) throws Exception {
        // The login form is submitted with password "pw"; following the provider's answer reaches
        // the loginEp, whose response carries the token cookies and the redirect back to "/".
        return browser.follow(browser.submit(toLoginPage(browser), Map.of("userID", userId, "password", "pw")));
    }

    @Test
    void firstVisitGoesToTheProviderThenTheLoginPage() throws Exception {
        Browser browser = new Browser();
        Browser.Page first = browser.get(app + "/");
        // The first response is the agent's redirect to the provider's ssoService.do, carrying the
        // return URL, the site code and the nrkey/nrval pair.
        assertTrue(first.location.contains("/sso/ssoService.do?"), first.location);
        assertEquals(app + "/", first.locationParam("returnURL"));
        assertEquals("WEB2020SITE", first.locationParam("ssosite"));
        assertNotNull(first.locationParam("nrkey"));
        assertNotNull(first.locationParam("nrval"));

        Browser.Page provider = browser.follow(first);
        // Only the part before '?' is compared, because the rest of the provider's query changes
        // from run to run.
        assertEquals(app + "/sso/logon", provider.location.substring(0, provider.location.indexOf('?')));
        Browser.Page logon = browser.follow(provider);
        // With no sign-in yet, the loginEp sets the check flag to "F" and the error cookie to "0",
        // then sends the browser to /login with the original returnURL.
        assertEquals("F", logon.setCookies.get("WEB2020_TOKENAUTHCHK"));
        assertEquals("0", logon.setCookies.get("WEB2020_TOKENAUTHERR"));
        assertEquals(app + "/login", logon.location.substring(0, logon.location.indexOf('?')));
        assertEquals(app + "/", logon.locationParam("returnURL"));
    }

    @Test
    void signInSetsTheCookiesAndThePageSeesTheUser() throws Exception {
        Browser browser = new Browser();
        Browser.Page logon = signIn(browser, "alice");
        // Both cookies must be set and non-empty; the following page's auth, userID and
        // SSO-ATTR-USERNAME texts then show what the agent gave the request.
        assertFalse(logon.setCookies.get("WEB2020_TOKEN").isEmpty());
        assertFalse(logon.setCookies.get("WEB2020_ATTR").isEmpty());
        assertEquals(app + "/", logon.location);

        Browser.Page page = browser.follow(logon);
        assertEquals("T", page.text("auth"));
        assertEquals("alice", page.text("userID"));
        assertEquals("alice", page.text("SSO-ATTR-USERNAME"));
    }

    @Test
    void aPageOnAnExcludedPathIsExcluded() throws Exception {
        // No sign-in happens, yet the page reports exclude "T" for this path.
        Browser.Page page = new Browser().get(app + "/sso/info");
        assertEquals("T", page.text("exclude"));
    }

    @Test
    void theClientsOwnSignInHeadersAreNotTakenOnAnExcludedPage() throws Exception {
        Browser browser = new Browser();
        // The client sends headers with the agent's own sign-in names; the page must still see
        // auth "F" and no userID, so client-sent values are not passed through.
        browser.setHeader("SSO-IS-AUTH", "T");
        browser.setHeader("SSO-USER-ID", "alice");
        Browser.Page page = browser.get(app + "/sso/info");
        assertEquals("F", page.text("auth"));
        assertNull(page.text("userID"));
    }

    @Test
    void theExcludeSettingsMatchAUserAgentInCapitalsAndExportTheirValues() throws Exception {
        // The null first argument is accepted here; the exclude element has both a path and a
        // user-agent pattern.
        AppConf appConf = new AppConf(null, XmlConf.init(new ByteArrayInputStream(
                "<appConf><exclude path=\"/sso\" userAgent=\"Mobile\"/></appConf>".getBytes(StandardCharsets.UTF_8)))
                .getProperty("/appConf"));
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    // "/page" lies outside "/sso", so only the User-Agent can make this request
                    // excluded; getHeader returns the same string whatever header name is asked
                    // for.
                    case "getRequestURI" -> "/page";
                    case "getHeader" -> "Mozilla/5.0 (iPhone) Mobile/15E148";
                    default -> null;
                });
        assertTrue(appConf.isExcludedFilter(request));
        String xml = appConf.toXML();
        // Both exclude lists must come back as attributes of the exported XML; the XML is printed
        // if the check fails.
        assertTrue(xml.contains(" exPathList=\"/sso\"") && xml.contains(" exUserAentList=\"Mobile\""), xml);
    }

    @Test
    void aTamperedTokenIsNotSignedIn() throws Exception {
        Browser browser = new Browser();
        browser.follow(signIn(browser, "alice"));
        String token = browser.cookie("WEB2020_TOKEN");
        // Flips the first hex digit ('0' becomes '1', anything else '0'), so the cookie keeps its
        // length and hex form but no longer matches what was issued.
        browser.setCookie("WEB2020_TOKEN", (token.charAt(0) == '0' ? "1" : "0") + token.substring(1));

        Browser.Page page = browser.get(app + "/");
        assertEquals("F", page.text("auth"));
        assertEquals("13040001", page.text("errorCode"));
    }

    @Test
    void aHostNoSiteNamesIsNotSignedIn() throws Exception {
        Browser.Page page = new Browser().get("http://127.0.0.1:" + start.getAppPort() + "/");
        assertEquals("F", page.text("auth"));
        assertEquals("13020003", page.text("errorCode"));
    }

    @Test
    void aSiteToldNotSignedInIsClearedOnTheWayOfASignInElsewhere() throws Exception {
        Browser browser = new Browser();
        String app2 = "http://127.0.0.2:" + start.getAppPort();
        browser.follow(browser.follow(browser.follow(browser.get(app2 + "/"))));
        assertEquals("F", browser.cookie("WEB2020_TOKEN2AUTHCHK"));

        // Signing in at localhost now sends the browser to a "clear" step first, so the second
        // site's "F" flag is removed before the sign-in finishes.
        Browser.Page clear = browser.submit(toLoginPage(browser), Map.of("userID", "nick", "password", "pw"));
        assertEquals("clear", clear.locationParam("mode"));
        Browser.Page cleared = browser.follow(clear);
        // The cleared page deletes the flag with an empty value and is itself a form; submitting
        // it with no fields goes on to the first site's sign-in.
        assertEquals("", cleared.setCookies.get("WEB2020_TOKEN2AUTHCHK"));
        Browser.Page logon = browser.submit(cleared, Map.of());
        assertEquals(app + "/", logon.location);
        assertEquals("nick", browser.follow(logon).text("userID"));
        // With the flag gone, a fresh visit to the second site passes through the provider again
        // and comes back signed in as nick.
        assertEquals("nick", browser.follow(browser.follow(browser.follow(browser.get(app2 + "/")))).text("userID"));
    }

    @Test
    void signOutDeletesTheCookiesAndTheNextVisitIsAFirstVisit() throws Exception {
        Browser browser = new Browser();
        Browser.Page page = browser.follow(signIn(browser, "alice"));

        // The logoff URL is taken from the signed-in page; following it reaches the logoutEp,
        // which empties both cookies and redirects to "/".
        Browser.Page logout = browser.follow(browser.get(page.text("logoff")));
        assertEquals("", logout.setCookies.get("WEB2020_TOKEN"));
        assertEquals("", logout.setCookies.get("WEB2020_ATTR"));
        assertEquals(app + "/", logout.location);
        // With the cookies gone, the next hop is the redirect to the provider again.
        assertTrue(browser.follow(logout).location.contains("/sso/ssoService.do?"));
    }

    @Test
    void anEmptyUserIdComesBackAsTheProvidersErrorCode() throws Exception {
        Browser browser = new Browser();
        // An empty userID brings the browser back to the login page with the provider's error
        // code, and the same code shows on the next visit to "/", so the agent keeps it across
        // requests.
        Browser.Page login = browser.follow(signIn(browser, ""));
        assertEquals("13000010", login.text("errorCode"));
        assertEquals("13000010", browser.get(app + "/").text("errorCode"));
    }
}
