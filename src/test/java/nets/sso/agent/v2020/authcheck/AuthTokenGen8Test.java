package nets.sso.agent.v2020.authcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import nets.sso.agent.v2020.common.crypto.CryptEncType;
import nets.sso.agent.v2020.common.crypto.SSOCrypt;
import nets.sso.agent.v2020.common.exception.AgentException;
import nets.sso.agent.v2020.common.exception.AgentExceptionCode;
import nets.sso.agent.v2020.conf.SSOProvider;
import nets.sso.agent.v2020.conf.SSOSite;
import nets.sso.agent.web.common.xml.XmlConf;

/**
 * A generation-8 token cookie made as the provider makes it is read back by AuthToken: hex of the token key's cipher of
 * "ver=8,prv=..,idl=..,dup=..,sso=..,id=..,ip=..,session=<session head>,acl=", then the session's last 24 characters,
 * the version "8" and the version's length "1".
 */
class AuthTokenGen8Test {

	/**
	 * The key is 16 ASCII characters, which is 16 bytes. That is the AES-128 key size, and the
	 * same bytes serve as the IV.
	 */
	private static final String KEY = "0123456789ABCDEF";

	/**
	 * The token cookie and the attribute cookie use different keys. The site APP01 is on
	 * localhost.
	 */
	private static final String DOMAIN = "<domain fqdn=\"localhost\" url=\"http://localhost:8080/app/\">"
			+ "<tokenList><token name=\"NSSO_TOKEN\" generation=\"8\" encType=\"AES128\" encKey=\"" + KEY + "\"/></tokenList>"
			+ "<userAttr name=\"NSSO_ATTR\" encType=\"AES128\" encKey=\"FEDCBA9876543210\"/>"
			+ "<site code=\"APP01\" fqdn=\"localhost\"><appConf authnLevel=\"1\"/></site></domain>";

	@Test
	void readsProviderMadeGeneration8Token() throws Exception {
		// The timestamps are in yyyyMMddHHmmss form. The session field carries only the session
		// head, "S1".
		String plain = "ver=8,prv=20261210201645,idl=20261210201500,dup=20261210201400,sso=20261210200000,"
				+ "id=alice,ip=127.0.0.1,session=S1,acl=";
		// the provider: AES128, key = IV = the policy encKey, standard PKCS#7 (= the agent's AES for a non-aligned text)
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
		// The cookie is the hex ciphertext, then the 24-character session tail, then the version
		// "8", then "1", the length of "8". At 328 this makes "S1" + "ABCDEFGHIJKLMNOPQRSTUVWX".
		String cookie = HexFormat.of().formatHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)))
				+ "ABCDEFGHIJKLMNOPQRSTUVWX" + "8" + "1";

		SSOSite site = new SSOSite(new SSOProvider(null),
				XmlConf.init(new ByteArrayInputStream(DOMAIN.getBytes(StandardCharsets.UTF_8))).getProperty("/domain"));
		AuthToken token = new AuthToken(null, site, "/", "localhost");

		// The token is read from the whole cookie string, tail and version included.
		token.initialize(cookie);

		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		assertEquals("alice", token.getUserID());
		assertEquals("127.0.0.1", token.getUserIP());
		assertEquals("S1ABCDEFGHIJKLMNOPQRSTUVWX", token.getSessionValue());
		assertEquals(f.parse("20261210201645"), token.getWhenPrv());
		assertEquals(f.parse("20261210201500"), token.getWhenIdl());
		assertEquals(f.parse("20261210201400"), token.getWhenDup());
		assertEquals(f.parse("20261210200000"), token.getWhenSSO());
	}

	/** The DNA cookie a browser got ("<its digest>|<the IE digest>") is its own; cut to the IE part, it is no other's. */
	@Test
	void aDnaCookieCutToItsIePartIsRefusedFromAnotherBrowser() throws Exception {
		// Each digest is SHA-256 of the session "S1" under a browser-specific string. The IE
		// digest uses "compatible".
		String ie = SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, "S1", "compatible", "UTF-8");
		String firefox = SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, "S1", "Firefox::", "UTF-8");

		// A Firefox request whose cookie has its own digest before the '|' is accepted.
		DeviceDna.verify(request("Firefox", firefox + "|" + ie), "localhost", "S1");
		// A Chrome request carrying only the IE part is refused with InvalidDeviceDNA.
		AgentException e = assertThrows(AgentException.class, () -> DeviceDna.verify(request("Chrome", ie), "localhost", "S1"));
		assertEquals(AgentExceptionCode.InvalidDeviceDNA, e.getExceptionCode());
	}

	/** A request with this User-Agent and DNA cookie. */
	private static HttpServletRequest request(String userAgent, String dna) {
		// The cookie is named after the host plus "DNA". getHeader returns the User-Agent for
		// every header name, and every other method returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(AuthTokenGen8Test.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getCookies")
						? new Cookie[] {new Cookie("localhostDNA", dna)} : method.getName().equals("getHeader") ? userAgent : null);
	}
}
