package nets.sso.agent.web.v2020.authcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import nets.sso.agent.web.common.xml.XmlConf;
import nets.sso.agent.web.v2020.conf.SSOProvider;
import nets.sso.agent.web.v2020.conf.SSOSite;

/**
 * A generation-8 token cookie made as the provider makes it is read back by AuthToken: hex of the token key's cipher of
 * "ver=8,prv=..,idl=..,dup=..,sso=..,id=..,ip=..,session=<session head>,acl=", then the session's last 24 characters,
 * the version "8" and the version's length "1".
 */
class AuthTokenGen8Test {

	/**
	 * Sixteen ASCII characters give 16 UTF-8 bytes, which is an AES-128 key; the same bytes are
	 * also used as the IV.
	 */
	private static final String KEY = "tokenKey01234567";

	private static final String SITE = "<site fqdn=\"localhost\" code=\"SITE01\" authnType=\"1\""
			+ " loginEp=\"http://localhost:8080/app/sso/logon.jsp\" logoutEp=\"http://localhost:8080/app/sso/logout.jsp\">"
			+ "<tokenList><token name=\"NSSO_TOKEN\" generation=\"8\" encType=\"AES128\" encKey=\"" + KEY + "\"/></tokenList>"
			+ "<userAttr name=\"NSSO_ATTR\" encType=\"AES128\" encKey=\"attrKey012345678\"/>"
			+ "<appConf/></site>";

	@Test
	void readsProviderMadeGeneration8Token() throws Exception {
		String plain = "ver=8,prv=20261210201645,idl=20261210201500,dup=20261210201400,sso=20261210200000,"
				+ "id=bob,ip=10.0.0.7,session=7F3A,acl=";
		// the provider: AES128, key = IV = the policy encKey, standard PKCS#7 (= the agent's AES for a non-aligned text)
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
		// The cookie is the hex cipher text, then 24 session characters, then the version "8",
		// then "1" as the length of "8".
		String cookie = HexFormat.of().formatHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)))
				+ "ABCDEFGHIJKLMNOPQRSTUVWX" + "8" + "1";

		SSOSite site = new SSOSite(new SSOProvider(null),
				XmlConf.init(new ByteArrayInputStream(SITE.getBytes(StandardCharsets.UTF_8))).getProperty("/site"));
		AuthToken token = new AuthToken(null, site, "/", "localhost");

		token.initialize(cookie);

		// Parsed in the default time zone, as the token's times are expected to be, so both sides
		// use the same zone.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		assertEquals("bob", token.getUserID());
		assertEquals("10.0.0.7", token.getUserIP());
		// The session value is the head from the plain text ("7F3A") followed by the 24 characters
		// after the hex.
		assertEquals("7F3AABCDEFGHIJKLMNOPQRSTUVWX", token.getSessionValue());
		assertEquals(f.parse("20261210201645"), token.getWhenPrv());
		assertEquals(f.parse("20261210201500"), token.getWhenIdl());
		assertEquals(f.parse("20261210201400"), token.getWhenDup());
		assertEquals(f.parse("20261210200000"), token.getWhenSSO());
	}
}
