/*
 * Drives the authcheck page helpers through the running example: status JSON, the idle and
 * duplicate checks, access denial, the duplicate sign-in page, the TFA page and MFA cookie,
 * artifacts between two sites, the NSSO-TOKEN header and the rest crypto page. Setup starts the
 * example once and derives base URLs for both sites and the provider stub, which one test also
 * drives directly to age a session. Each test signs in a user ID of its own with fresh Browsers,
 * which keeps per-user state in the shared stub apart between tests.
 */
package nets.sso.agent.web.v2020;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Browser;
import example.Start;
import nets.sso.agent.web.v2020.conf.SSOConfig;

/**
 * web.v2020 end to end: the page helpers of {@code authcheck} in the example web application (Jetty) and the checks
 * that call the provider stand-in. The policy checks idle time and duplicates on every signed-in request, access on
 * the first site, and asks for the MFA cookie; its second site (host 127.0.0.2) signs in by artifact and has a page
 * for a duplicate sign-in.
 */
class PageHelpersTest {
    /**
     * Shared across all tests; its provider stub keeps per-user sessions for the whole class run.
     */
    private static Start start;
    private static String app;
    private static String app2;
    private static String provider;

    @BeforeAll
    static void startExample() throws Exception {
        start = Start.start("web.v2020", 0, 0);
        app = "http://localhost:" + start.getAppPort();
        // The second site: the same port, reached through host 127.0.0.2.
        app2 = "http://127.0.0.2:" + start.getAppPort();
        // The stub's own port; the trailing "/sso/" lets paths such as "loginService.do" be
        // appended directly.
        provider = "http://localhost:" + start.getStub().getPort() + "/sso/";
    }

    @AfterAll
    static void stopExample() throws Exception {
        start.stop();
    }

    /** First visit to {@code site}, through the provider and the loginEp, to the login form page. */
    private static Browser.Page toLoginPage(Browser browser, String site) throws Exception {
        // The same three hops as a first visit: site to provider, provider to the site's loginEp,
        // loginEp to the login form.
        return browser.follow(browser.follow(browser.follow(browser.get(site + "/"))));
    }

    /** Signs in at {@code site} with the login form; returns the page the provider sends the browser to. */
    private static Browser.Page signIn(Browser browser, String site, String userId) throws Exception {
        // Callers follow the result once more to reach the signed-in page, or inspect it first for
        // the duplicate page or a redirect location.
        return browser.follow(browser.submit(toLoginPage(browser, site), Map.of("userID", userId, "password", "pw")));
    }

    /** A value of checkLogonJson's answer. */
    private static String json(String body, String key) {
        // Matches the quoted key, a colon, optional spaces and an optional quote, then captures up
        // to the next quote, comma or brace, so both strings and bare true/false are read; in
        // {"result":true,"authStatus":"SSOFirstAccess"} result gives "true", and a missing key
        // gives null.
        Matcher m = Pattern.compile("\"" + key + "\":\\s*\"?([^\",}]*)").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static String tampered(String hex) {
        // Flips the first hex digit, e.g. "a3f" becomes "03f" and "0b1" becomes "1b1"; the length
        // and hex form stay the same.
        return (hex.charAt(0) == '0' ? "1" : "0") + hex.substring(1);
    }

    @Test
    void theStatusPageAnswersCheckLogonJson() throws Exception {
        Browser browser = new Browser();
        // Before any sign-in the page still answers result true, with authStatus SSOFirstAccess
        // and no userId.
        String before = browser.get(app + "/sso/status").body;
        assertEquals("true", json(before, "result"));
        assertEquals("SSOFirstAccess", json(before, "authStatus"));
        assertNull(json(before, "userId"));

        signIn(browser, app, "judy");
        String after = browser.get(app + "/sso/status").body;
        assertEquals("SSOSuccess", json(after, "authStatus"));
        assertEquals("judy", json(after, "userId"));
        // Attributes come as key/value objects; the single space after the comma is part of the
        // match.
        assertTrue(after.contains("{\"key\":\"userName\", \"value\":\"judy\"}"), after);
    }

    @Test
    void theStatusPageGivesTheCodeOfACheckThatFails() throws Exception {
        Browser other = new Browser();
        signIn(other, app, "olivia");
        Browser browser = new Browser();
        signIn(browser, app, "peggy");
        // Each cookie is genuine alone, but another user's attribute cookie next to this user's
        // token makes the pair fail, so status reports result false with the expected code.
        browser.setCookie("WEB2020_ATTR", other.cookie("WEB2020_ATTR"));

        String status = browser.get(app + "/sso/status").body;
        assertEquals("false", json(status, "result"));
        assertEquals("13040005", json(status, "errorCode"));
    }

    @Test
    void anIdleSessionFails() throws Exception {
        Browser browser = new Browser();
        assertEquals("T", browser.follow(signIn(browser, app, "erin")).text("auth"));

        // Ages erin's session in the stub; since the policy checks idle time on every signed-in
        // request, the next visit fails with the idle error code.
        start.getStub().idle("erin", 31);
        Browser.Page page = browser.get(app + "/");
        assertEquals("F", page.text("auth"));
        assertEquals("11030005", page.text("errorCode"));
    }

    @Test
    void aSecondSignInElsewhereIsADuplicate() throws Exception {
        Browser first = new Browser();
        assertEquals("T", first.follow(signIn(first, app, "frank")).text("auth"));
        Browser second = new Browser();
        assertEquals("T", second.follow(signIn(second, app, "frank")).text("auth"));

        // The later sign-in of frank in a second browser makes the first one the duplicate: the
        // first now fails with the duplicate code while the second stays signed in.
        Browser.Page page = first.get(app + "/");
        assertEquals("F", page.text("auth"));
        assertEquals("11060002", page.text("errorCode"));
        assertEquals("T", second.get(app + "/").text("auth"));
    }

    @Test
    void aUserTheProviderDeniesGetsAccessDenied() throws Exception {
        Browser browser = new Browser();
        // The stub denies this user; the sign-in still completes, and the status page reports
        // SSOAccessDenied with the denial code.
        signIn(browser, app, "mallory");
        String status = browser.get(app + "/sso/status").body;
        assertEquals("SSOAccessDenied", json(status, "authStatus"));
        assertEquals("11080002", json(status, "errorCode"));
    }

    @Test
    void theDupPageSignsInAnywayOrCancels() throws Exception {
        Browser first = new Browser();
        // grace's first sign-in at the second site lands straight back on its root.
        assertEquals(app2 + "/", signIn(first, app2, "grace").location);

        Browser second = new Browser();
        Browser.Page dup = signIn(second, app2, "grace");
        // A second sign-in of the same user gets the duplicate page, which shows the existing
        // session's user and IP.
        assertEquals("grace", dup.text("dupUserID"));
        assertEquals("127.0.0.1", dup.text("dupIP"));
        // Choosing "logon" gives a form posting to the provider's loginService.do; submitting it
        // with no fields finishes the sign-in.
        Browser.Page toProvider = second.submit(dup, Map.of("choice", "logon"));
        assertTrue(toProvider.body.contains("action=\"" + provider + "loginService.do\""), toProvider.body);
        Browser.Page logon = second.follow(second.submit(toProvider, Map.of()));
        assertEquals(app2 + "/", logon.location);
        assertEquals("grace", second.follow(logon).text("userID"));

        Browser third = new Browser();
        // Choosing "cancel" gives a form aimed back at the site root and sets no token cookie for
        // the second site.
        Browser.Page back = third.submit(signIn(third, app2, "grace"), Map.of("choice", "cancel"));
        assertTrue(back.body.contains("action=\"" + app2 + "/\""), back.body);
        assertNull(third.cookie("WEB2020_TOKEN2"));
    }

    @Test
    void theTfaPageReadsTheSecondFactorAndTheMfaCookieIsChecked() throws Exception {
        Browser browser = new Browser();
        browser.follow(signIn(browser, app, "heidi"));
        // Asks the provider's mfaService.do directly for the first site with its root as return
        // URL; following the redirect reaches the site's TFA page, whose values are checked below.
        Browser.Page step = browser.get(provider + "mfaService.do?ssosite=WEB2020SITE&returnURL="
                + URLEncoder.encode(app + "/", StandardCharsets.UTF_8));
        Browser.Page tfa = browser.follow(step);
        assertEquals("heidi", tfa.text("userID"));
        assertFalse(tfa.text("tfaID").isEmpty());
        assertEquals("true", tfa.text("targetYN"));
        assertEquals("OTP", tfa.text("method"));
        assertEquals("WEB2020SITE", tfa.text("code"));
        assertEquals("127.0.0.1", tfa.text("ip"));
        assertEquals(app + "/", tfa.text("returnURL"));

        String signature = step.locationParam("signature");
        // The same request with a tampered signature is refused with the signature error code.
        Browser.Page forged = browser.get(step.location.replace(signature, tampered(signature)));
        assertEquals("13100005", forged.text("errorCode"));

        assertEquals("T", browser.get(app + "/").text("auth"));
        // After a good visit, a tampered MFA cookie makes the next request fail with the MFA error
        // code.
        browser.setCookie("WEB2020_MFA", tampered(browser.cookie("WEB2020_MFA")));
        Browser.Page page = browser.get(app + "/");
        assertEquals("F", page.text("auth"));
        assertEquals("13100002", page.text("errorCode"));
    }

    @Test
    void artifactsSignInTheSecondSiteAndCarryTheUserToIt() throws Exception {
        Browser browser = new Browser();
        // At the second site the login post comes back with an artifactID and no ssoResponse, so
        // this site's sign-in is carried by artifact.
        Browser.Page toLoginEp = browser.submit(toLoginPage(browser, app2), Map.of("userID", "ivan", "password", "pw"));
        assertNotNull(toLoginEp.locationParam("artifactID"));
        assertNull(toLoginEp.locationParam("ssoResponse"));
        Browser.Page logon = browser.follow(toLoginEp);
        assertEquals(app2 + "/", logon.location);
        assertEquals("ivan", browser.follow(logon).text("userID"));

        // the provider session signs the same browser in at the first site; from there, an artifact for the second
        assertEquals("ivan", browser.follow(browser.follow(browser.follow(browser.get(app + "/")))).text("userID"));
        // Asks the first site for an artifact aimed at WEB2020SITE2; the param "order=42" is
        // URL-encoded as order%3D42.
        Browser.Page requested = browser.get(app + "/sso/artifact?targetID=WEB2020SITE2&param=order%3D42");
        assertEquals("true", requested.text("status"));
        // A new Browser with no cookies resolves the artifact, so the user is known only from it;
        // sourceID names the first site and the param comes back decoded.
        Browser.Page resolved = new Browser().get(app2 + "/sso/artifact?artifactID=" + requested.text("artifactID"));
        assertEquals("ivan", resolved.text("userID"));
        assertEquals("WEB2020SITE", resolved.text("sourceID"));
        assertEquals("order=42", resolved.text("artifactParam"));
        assertTrue(resolved.text("artifactBody").startsWith("sessionValue="), resolved.text("artifactBody"));
    }

    @Test
    void theNssoTokenHeaderSignsIn() throws Exception {
        Browser browser = new Browser();
        signIn(browser, app, "kim");

        Browser device = new Browser();
        // The stub's session cookie is sent as a header from a browser with no cookies; the agent
        // signs it in and issues its own token cookie.
        device.setHeader("NSSO-TOKEN", browser.cookie("NSSO_STUB_SESSION"));
        Browser.Page page = device.get(app + "/");
        assertEquals("T", page.text("auth"));
        assertEquals("kim", page.text("userID"));
        assertFalse(page.setCookies.get("WEB2020_TOKEN").isEmpty());
    }

    @Test
    void restValuesEssoAndKeysComeUnderTheNegotiatedKey() throws Exception {
        Browser browser = new Browser();
        // One request answers encrypted, esso and key texts for these parameters.
        Browser.Page page = browser.get(app + "/sso/rest?value=hello&appId=notepad&param=-n&key=1");
        String encrypted = page.text("encrypted");
        // The page's decrypt branch must give back the plain value.
        assertEquals("hello", browser.get(app + "/sso/rest?encrypted=" + encrypted).text("decrypted"));

        // AES128 under the web-service key of WSKey: key and IV are the key's first 16 bytes
        byte[] key = SSOConfig.getInstance().getCurrentSSOProvider("localhost").getCryptoKey()
                .substring(0, 16).getBytes(StandardCharsets.UTF_8);
        // Plain JCE decryption proves the format: hex of AES/CBC with PKCS#5 padding, key and IV
        // alike.
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        assertEquals("hello", new String(aes.doFinal(HexFormat.of().parseHex(encrypted)), StandardCharsets.UTF_8));

        String esso = browser.get(app + "/sso/rest?encrypted=" + page.text("esso")).text("decrypted");
        // The esso value decrypts to HTML-escaped XML with an autoexec element for the given appId
        // and param.
        assertTrue(esso.contains("&lt;autoexec id=&quot;notepad&quot; param=&quot;-n&quot; /&gt;"), esso);
        // The key text is 16 characters long.
        assertEquals(16, page.text("key").length());
    }

    @Test
    void restValuesEndingInAControlCharacterComeBackWhole() throws Exception {
        Browser browser = new Browser();
        // "hello\n" is 6 bytes and "0123456789abcde\t" exactly 16, one full AES block; both end in
        // a control character that decryption must keep rather than trim.
        for (String value : new String[] {"hello\n", "0123456789abcde\t"}) {
            // URL-encoding keeps the newline and tab intact in the query.
            String encrypted = browser.get(app + "/sso/rest?value=" + URLEncoder.encode(value, StandardCharsets.UTF_8))
                    .text("encrypted");
            assertEquals(value, browser.get(app + "/sso/rest?encrypted=" + encrypted).text("decrypted"));
        }
    }
}
