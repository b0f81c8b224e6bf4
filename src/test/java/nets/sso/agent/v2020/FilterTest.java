/*
 * Runs the v2020 example once for the whole class and drives it through Browser, which follows a
 * redirect only when asked. toLoginPage and signIn chain the hops of a first visit and of a
 * sign-in, and each test starts from a new Browser so its cookies are its own, while what the
 * server holds, such as who is signed in, carries over between tests.
 */
package nets.sso.agent.v2020;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Browser;
import example.Start;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.conf.SSOConfig;

/**
 * v2020 end to end: NETSWebSSOFilter in the example web application (Jetty) and the provider stand-in, which sets
 * the SSO cookies on the shared domain itself; the example pages calling the {@code authcheck} helpers. Each test
 * signs in its own user: the stand-in's v2020 site sends a second sign-in of a user to the duplicate-login page.
 */
class FilterTest {
    private static Start start;
    private static String app;

    @BeforeAll
    static void startExample() throws Exception {
        start = Start.start("v2020", 0, 0);
        app = "http://localhost:" + start.getAppPort();
    }

    @AfterAll
    static void stopExample() throws Exception {
        start.stop();
    }

    /** First visit, through the provider (no session), to the login form page. */
    private static Browser.Page toLoginPage(Browser browser) throws Exception {
        // Three hops: the app sends the browser to the provider, the provider back to the app, and
        // the app to the login page, as the first test checks hop by hop.
        return browser.follow(browser.follow(browser.follow(browser.get(app + "/"))));
    }

    /** Signs in with the login form; returns the provider's answer. */
    private static Browser.Page signIn(Browser browser, String userId) throws Exception {
        // The provider's answer is returned unfollowed, so callers can read the cookies it sets
        // before going back to the app.
        return browser.submit(toLoginPage(browser), Map.of("userID", userId, "password", "pw"));
    }

    // the filter: first visit, sign-in, what the page is told, sign-out

    @Test
    void firstVisitGoesToTheProviderThenTheLoginPage() throws Exception {
        Browser browser = new Browser();
        Browser.Page first = browser.get(app + "/");
        assertTrue(first.location.contains("/sso/ssoService.do?"), first.location);
        // returnURL names the page first asked for, the app root here.
        assertEquals(app + "/", first.locationParam("returnURL"));
        assertEquals("V2020SITE", first.locationParam("ssosite"));

        Browser.Page provider = browser.follow(first);
        assertEquals("T", provider.setCookies.get("AUTHCHK"));
        assertEquals(app + "/", provider.location);

        Browser.Page fail = browser.follow(provider);
        // Only the part before '?' is compared, since the rest carries the return URL; the
        // location must hold a '?' or substring throws.
        assertEquals(app + "/login", fail.location.substring(0, fail.location.indexOf('?')));
        assertEquals(app + "/", fail.locationParam("returnURL"));
        Browser.Page login = browser.follow(fail);
        assertTrue(login.body.contains("/sso/loginService.do?ssosite=V2020SITE"), login.body);
    }

    @Test
    void signInSetsTheCookiesAndThePageSeesTheUser() throws Exception {
        Browser browser = new Browser();
        Browser.Page provider = signIn(browser, "alice");
        assertFalse(provider.setCookies.get("V2020_TOKEN").isEmpty());
        assertFalse(provider.setCookies.get("V2020_ATTR").isEmpty());
        // An empty value here means the answer deleted AUTHCHK.
        assertEquals("", provider.setCookies.get("AUTHCHK"));
        assertEquals(app + "/", provider.location);

        Browser.Page page = browser.follow(provider);
        assertEquals("T", page.text("auth"));
        assertEquals("alice", page.text("userID"));
        assertEquals("alice", page.text("SSO-ATTR-USERNAME"));
        // The app's own answer sets the token cookie again.
        assertFalse(page.setCookies.get("V2020_TOKEN").isEmpty());
    }

    @Test
    void aPageOnAnExcludedPathIsExcluded() throws Exception {
        assertEquals("T", new Browser().get(app + "/public/info").text("exclude"));
    }

    @Test
    void headersTheClientSendsUnderTheFiltersNamesAreNotTakenForTheFilters() throws Exception {
        Browser browser = new Browser();
        // Both headers are sent to an excluded path, and the page must still report no sign-in and
        // no user ID.
        browser.setHeader("SSO-IS-AUTH", "T");
        browser.setHeader("SSO-USER-ID", "eve");
        Browser.Page page = browser.get(app + "/public/info");
        assertEquals("T", page.text("exclude"));
        assertEquals("F", page.text("auth"));
        assertNull(page.text("userID"));
    }

    @Test
    void aTamperedTokenIsNotSignedIn() throws Exception {
        Browser browser = new Browser();
        browser.follow(signIn(browser, "bob"));
        String token = browser.cookie("V2020_TOKEN");
        // Same one-character flip as in ErrorLogoutTest; the token keeps its length but is
        // changed.
        browser.setCookie("V2020_TOKEN", (token.charAt(0) == '0' ? "1" : "0") + token.substring(1));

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
    void anEmptyUserIdComesBackAsTheProvidersErrorCode() throws Exception {
        Browser browser = new Browser();
        // Signs in with an empty user ID; the provider's refusal reaches the page as its code and
        // message.
        Browser.Page page = browser.follow(signIn(browser, ""));
        assertEquals("F", page.text("auth"));
        assertEquals("13000010", page.text("errorCode"));
        assertEquals("A user ID is required.", page.text("errorMessage"));
    }

    @Test
    void signOutDeletesTheCookiesAndTheNextVisitIsAFirstVisit() throws Exception {
        Browser browser = new Browser();
        Browser.Page page = browser.follow(signIn(browser, "alan"));

        // The page shows the sign-out URL as the text of its logoff element.
        Browser.Page logout = browser.get(page.text("logoff"));
        assertEquals("", logout.setCookies.get("V2020_TOKEN"));
        assertEquals("", logout.setCookies.get("V2020_ATTR"));
        assertEquals(app + "/", logout.location);
        // Without the deleted cookies the app root again redirects to the provider's ssoService.
        assertTrue(browser.follow(logout).location.contains("/sso/ssoService.do?"));
    }

    @Test
    void aPolicyReloadLeavesTheConfigurationWholeForRequestsMeanwhile() throws Exception {
        // A second thread reloads the configuration 30 times while this one keeps asking for the
        // provider of "localhost", which must never be null during a reload.
        Thread reloads = new Thread(() -> {
            try {
                for (int i = 0; i < 30; i++) {
                    SSOConfig.getInstance().reLoad();
                }
            } catch (AgentException e) {
                throw new IllegalStateException(e);
            }
        });
        reloads.start();
        // The loop runs only while the reloading thread lives; join then waits for it to end
        // before the test returns.
        while (reloads.isAlive()) {
            assertNotNull(SSOConfig.getInstance().getCurrentSSOProvider("localhost"));
        }
        reloads.join();
    }

    // the provider's checks: idle time, duplicate login, access

    @Test
    void theIdleCheckRefusesASessionIdleTooLong() throws Exception {
        Browser browser = new Browser();
        browser.follow(signIn(browser, "carol"));
        // Calls the provider's idle hook for this user, so the next visit finds the session idle
        // too long.
        start.getStub().idle("carol", 31);

        Browser.Page page = browser.get(app + "/");
        assertEquals("F", page.text("auth"));
        assertEquals("11030005", page.text("errorCode"));
    }

    @Test
    void aSecondSignInChosenAtTheDuplicatePageFailsTheEarlierOnesDuplicateCheck() throws Exception {
        Browser first = new Browser();
        first.follow(signIn(first, "dave"));
        Browser second = new Browser();
        // The same user signed in from a second browser lands on the duplicate-login page, which
        // shows the user ID and the client IP.
        Browser.Page choice = second.follow(signIn(second, "dave"));
        assertEquals("dave", choice.text("dupUserID"));
        assertEquals("127.0.0.1", choice.text("dupIP"));

        // The inner submit sends the choice; the outer one sends the form that answer returns,
        // unchanged, to reach the provider's redirect.
        Browser.Page provider = second.submit(second.submit(choice, Map.of("choice", "logon")), Map.of());
        assertEquals(app + "/", provider.location);
        assertEquals("T", second.follow(provider).text("auth"));

        Browser.Page page = first.get(app + "/");
        assertEquals("F", page.text("auth"));
        // The first browser's session is now refused with the duplicate-check code.
        assertEquals("11060002", page.text("errorCode"));
    }

    @Test
    void cancellingAtTheDuplicatePageKeepsTheEarlierSignIn() throws Exception {
        Browser first = new Browser();
        first.follow(signIn(first, "hank"));
        Browser second = new Browser();
        Browser.Page choice = second.follow(signIn(second, "hank"));

        // Choosing cancel sends the second browser back to the login page, and the first one stays
        // signed in.
        Browser.Page back = second.submit(second.submit(choice, Map.of("choice", "cancel")), Map.of());
        assertTrue(back.location.startsWith(app + "/login?"), back.location);
        assertEquals("T", first.get(app + "/").text("auth"));
    }

    @Test
    void aUserTheAccessCheckDeniesIsNotSignedIn() throws Exception {
        Browser browser = new Browser();
        Browser.Page page = browser.follow(signIn(browser, "mallory"));
        assertEquals("F", page.text("auth"));
        // The refused user gets an ACLCHK cookie with a value instead of a session.
        assertFalse(page.setCookies.get("ACLCHK").isEmpty());
    }

    // the page helpers

    @Test
    void theTfaPageReadsTheProvidersSecondFactorAnswer() throws Exception {
        Browser browser = new Browser();
        Browser.Page page = browser.follow(signIn(browser, "ivan"));
        // Builds the provider's mfaService URL from the logoff URL by swapping the service name,
        // then adds the site and the return URL.
        Browser.Page provider = browser.get(page.text("logoff").replace("logoutService.do", "mfaService.do")
                + "?ssosite=V2020SITE&returnURL=" + URLEncoder.encode(app + "/", StandardCharsets.UTF_8));

        Browser.Page tfa = browser.follow(provider);
        assertEquals("ivan", tfa.text("userID"));
        assertEquals("OTP", tfa.text("method"));
        assertEquals("127.0.0.1", tfa.text("ip"));
        // Changes the signature's first character to 'x': "signature=ab12" becomes
        // "signature=xb12", and the page must refuse it.
        String forged = provider.location.replaceFirst("signature=.", "signature=x");
        assertEquals("13100005", browser.get(forged).text("errorCode"));
    }

    @Test
    void anArtifactRequestedForTheUserResolvesToTheUser() throws Exception {
        Browser browser = new Browser();
        browser.follow(signIn(browser, "frank"));
        // Asks for an artifact for this site with a parameter, then resolves the returned
        // artifactID in a second call, which must give back the user and the parameter.
        Browser.Page requested = browser.get(app + "/artifact?targetID=V2020SITE&artifactParam=p1");
        assertEquals("true", requested.text("status"));

        Browser.Page resolved = browser.get(app + "/artifact?artifactID=" + requested.text("artifactID"));
        assertEquals("frank", resolved.text("userID"));
        assertEquals("p1", resolved.text("artifactParam"));
    }

    @Test
    void theNssoTokenHeaderSignsIn() throws Exception {
        Browser device = new Browser();
        device.follow(signIn(device, "erin"));
        Browser browser = new Browser();
        // A browser with no cookies sends the first browser's NSSO_STUB_SESSION value as the
        // NSSO-TOKEN header, and the app signs it in and sets its own token cookie.
        browser.setHeader("NSSO-TOKEN", device.cookie("NSSO_STUB_SESSION"));

        Browser.Page page = browser.get(app + "/");
        assertEquals("T", page.text("auth"));
        assertEquals("erin", page.text("userID"));
        assertFalse(page.setCookies.get("V2020_TOKEN").isEmpty());
    }

    @Test
    void encryptRestAndDecryptRestRoundTrip() throws Exception {
        Browser browser = new Browser();
        browser.follow(signIn(browser, "gina"));
        String encrypted = browser.get(app + "/rest?encrypt=gina").text("value");
        // The encrypted value must be 32 lowercase hex characters, and decrypting it must give the
        // input back.
        assertTrue(encrypted.matches("[0-9a-f]{32}"), encrypted);
        assertEquals("gina", browser.get(app + "/rest?decrypt=" + encrypted).text("value"));
    }
}
