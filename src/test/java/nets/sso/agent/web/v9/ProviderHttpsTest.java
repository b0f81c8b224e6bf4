package nets.sso.agent.web.v9;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.Browser;
import example.Start;
import nets.sso.agent.web.common.exception.SSOException;
import nets.sso.agent.web.common.webservice.https.DefaultHttpsHandler;

/**
 * The provider over https with {@code validateSecureChannel}: the stand-in serves https with a certificate made here,
 * and the agent keeps the certificates it trusts in {@code ${user.home}/ssocacerts} (user.home = a temporary folder).
 */
class ProviderHttpsTest {
    @TempDir
    static Path home;
    private static Path keystore;
    private static Start start;

    @BeforeAll
    static void start() throws Exception {
        keystore = home.resolve("provider-https.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "https", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "1", "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // Set before Start.start so the agent creates ssocacerts in the temporary folder and not
        // in the real home.
        System.setProperty("user.home", home.toString());
        System.setProperty("sso.stub.keystore", keystore.toString());
        start = Start.start("v9", 0, 0);
    }

    @AfterAll
    static void stop() throws Exception {
        start.stop();
        System.clearProperty("sso.stub.keystore");
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, "changeit".toCharArray());
        }
        return store;
    }

    @Test
    void firstCallInstallsTheProviderCertificateLaterCallsTrustIt() throws Exception {
        Path ssocacerts = home.resolve("ssocacerts");
        // The store must not exist yet, so that the first request is the one that installs the
        // certificate.
        assertFalse(Files.exists(ssocacerts));
        String site = "http://127.0.0.21:" + start.getAppPort() + "/";

        // the first request loads the agent's configuration: key exchange and POLICY over https
        Browser browser = new Browser();
        Browser.Page first = browser.get(site);
        assertTrue(first.location.contains("/sso/ssoService.do?"), first.location);
        assertEquals(load(keystore).getCertificate("https"), load(ssocacerts).getCertificate("127.0.0.1-1"));

        // later calls (LIVE_CHECK, PUBLIC_KEY) check the provider against ssocacerts, which stays as installed
        byte[] installed = Files.readAllBytes(ssocacerts);
        Browser.Page keys = browser.get(site + "keys?value=x");
        assertTrue(keys.text("encrypted").matches("[0-9a-fA-F]+"), keys.body);
        assertFalse(keys.text("publicKey").isEmpty());
        // Byte equality shows the later calls left the store as it was installed.
        assertArrayEquals(installed, Files.readAllBytes(ssocacerts));

        // the trusted certificate names 127.0.0.1 only: the same provider called as localhost is refused
        String other = "https://localhost:" + start.getStub().getPort() + "/sso/agent/service.do";
        // localhost is not among the certificate's names, so the call fails even though the
        // certificate is trusted.
        assertThrows(SSOException.class,
                () -> new DefaultHttpsHandler().request(other, "LIVE_CHECK", "ssorequest=00", 5000, true));
    }
}
