/*
 * Starts the example once for the class from a temporary directory holding a copy of the keystore
 * and of the v2020 policy with the error-logout attribute added, then checks that a tampered token
 * cookie sends the browser through the provider's logout service and back to the login page
 * carrying the error code. Working on a copy leaves the files under stubs unchanged.
 */
package nets.sso.agent.v2020;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Browser;
import example.Start;

/**
 * v2020 end to end with the site's {@code appConf@errorLogoutYn} on (the stand-in serves a copy of its policy so): a
 * failed check signs the browser out at the provider, which sends it to the login page with the error code.
 */
class ErrorLogoutTest {
    private static Start start;
    private static String app;

    @BeforeAll
    static void startExample() throws Exception {
        Path dir = Files.createTempDirectory("stubs");
        Files.copy(Paths.get("stubs/provider.p12"), dir.resolve("provider.p12"));
        Files.createDirectories(dir.resolve("policy/v2020"));
        String policy = Files.readString(Paths.get("stubs/policy/v2020/V2020AGENT.xml"));
        // String.replace adds the attribute to every "<appConf " in the policy, and to none if the
        // tag is written any other way.
        Files.writeString(dir.resolve("policy/v2020/V2020AGENT.xml"),
                policy.replace("<appConf ", "<appConf errorLogoutYn=\"true\" "));
        System.setProperty("sso.stub.dir", dir.toString());
        start = Start.start("v2020", 0, 0);
        app = "http://localhost:" + start.getAppPort();
    }

    @AfterAll
    static void stopExample() throws Exception {
        start.stop();
    }

    @Test
    void aChangedTokenSignsOutAtTheProviderAndLandsOnTheLoginPageWithTheCode() throws Exception {
        Browser browser = new Browser();
        Browser.Page login = browser.follow(browser.follow(browser.follow(browser.get(app + "/"))));
        browser.follow(browser.submit(login, Map.of("userID", "olga", "password", "pw")));
        String token = browser.cookie("V2020_TOKEN");
        // Flips the first character between '0' and '1' and keeps the rest, so the token changes
        // in one place: "0a9…" becomes "1a9…", "7c…" becomes "0c…".
        browser.setCookie("V2020_TOKEN", (token.charAt(0) == '0' ? "1" : "0") + token.substring(1));

        Browser.Page logout = browser.get(app + "/");
        assertTrue(logout.location.contains("/sso/logoutService.do?"), logout.location);
        Browser.Page back = browser.follow(logout);
        // An empty string means the provider's answer deleted the token cookie.
        assertEquals("", back.setCookies.get("V2020_TOKEN"));
        assertEquals(app + "/login?errorCode=13040001", back.location);
        // Three further hops lead from that redirect to the page that shows the code.
        Browser.Page page = browser.follow(browser.follow(browser.follow(back)));
        assertEquals("13040001", page.text("errorCode"));
    }
}
