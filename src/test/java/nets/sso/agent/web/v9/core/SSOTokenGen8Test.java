package nets.sso.agent.web.v9.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import nets.sso.agent.web.common.xml.XmlConf;
import nets.sso.agent.web.v9.SSOUser;

/**
 * A generation-8 token cookie made as the provider makes it is read back by SSOToken: hex of the token key's cipher of
 * "ver=8,prv=..,idl=..,dup=..,sso=..,id=..,ip=..,session=<session head>,acl=", then the session's last 24 characters,
 * the version "8" and the version's length "1".
 */
class SSOTokenGen8Test {

	/**
	 * 16 bytes, so AES-128; the same bytes serve as the key and the IV.
	 */
	private static final String KEY = "0123456789ABCDEF";

	@Test
	void readsProviderMadeGeneration8Token() throws Exception {
		String plain = "ver=8,prv=20261210201645,idl=20261210201500,dup=20261210201400,sso=20261210200000,"
				+ "id=alice,ip=127.0.0.1,session=S1,acl=";
		// the provider: AES128, key = IV = the policy encKey, standard PKCS#7 (= the agent's AES for a non-aligned text)
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
		// The version field: "8", then the length of "8", which is 1.
		String cookie = HexFormat.of().formatHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)))
				+ "ABCDEFGHIJKLMNOPQRSTUVWX" + "8" + "1";

		String xml = "<token name=\"NSSOToken\" generation=\"8\" encType=\"AES128\" encKey=\"" + KEY + "\"/>";
		SSOToken token = new SSOToken(new XmlConf(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getProperty("/token"));
		// The request and response are only needed to build the service; the token's idl and dup
		// times land in it.
		AuthnService authnService = new AuthnService(stub(HttpServletRequest.class), stub(HttpServletResponse.class));

		SSOUser user = token.initToken(authnService, cookie);

		// Both sides parse in the JVM's default time zone, so the dates only match if the token is
		// read in that zone too.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		assertEquals("alice", user.getUserID());
		assertEquals("127.0.0.1", user.getUserIP());
		// The session's head from the encrypted text plus the 24 characters after the hex.
		assertEquals("S1ABCDEFGHIJKLMNOPQRSTUVWX", user.getSessionID());
		assertEquals(f.parse("20261210201645"), user.getLastCheckDate());
		assertEquals(f.parse("20261210200000"), user.getAuthnDate());
		assertEquals(f.parse("20261210201500"), authnService.getWhenIdl());
		assertEquals(f.parse("20261210201400"), authnService.getWhenDup());
	}

	/** a servlet object answering null (empty enumerations) to everything. */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type) {
		// Primitive return types need a non-null value, because a null from the handler throws
		// NullPointerException when it is unboxed.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getReturnType() == Enumeration.class ? Collections.emptyEnumeration()
						: method.getReturnType() == boolean.class ? Boolean.FALSE
						: method.getReturnType() == int.class ? Integer.valueOf(0) : null);
	}
}
