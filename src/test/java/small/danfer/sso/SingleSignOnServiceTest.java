/*
 * Tests SingleSignOnService's building of sign-on and sign-out URLs, and its turning of a Base64
 * SAML response or JSON assertion into a LocalPrincipal. The tests sign assertions themselves,
 * either with the RSA key from test.p12, whose certificate test.pem every config here verifies
 * against, or with an HMAC key. Validity windows are set relative to the current time. Each
 * rejection test changes one thing (content after signing, a missing or wrong signature, an
 * expired or future window, an unknown format, no key) and expects SingleSignOnException.
 */
package small.danfer.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static small.danfer.sso.SingleSignOnConfigTest.properties;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.signature.XMLSignature;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLSubject;

import small.danfer.sso.assertion.LocalPrincipal;

public class SingleSignOnServiceTest {

	/**
	 * One minute in milliseconds; the validity windows below are built from it.
	 */
	private static final long MINUTE = 60000;

	private static PrivateKey privateKey;

	private SingleSignOnService service = new SingleSignOnService();

	@BeforeAll
	public static void readKey() throws Exception {
		// The key is read once for the whole class, because every signing helper needs it.
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = SingleSignOnServiceTest.class.getClassLoader().getResourceAsStream("test.p12")) {
			store.load(in, "changeit".toCharArray());
		}
		privateKey = (PrivateKey) store.getKey("test", "changeit".toCharArray());
	}

	private static SingleSignOnConfig config(String... keyValues) throws Exception {
		// Every config starts from test.pem, the certificate that matches privateKey; putAll then
		// lets the caller's pairs replace that key or add others.
		Properties all = properties("assertion.signature.cert", "test.pem");
		all.putAll(properties(keyValues));
		return new SingleSignOnConfigLoader().load(all);
	}

	@Test
	public void buildsSignOnAndSignOutUrls() throws Exception {
		SingleSignOnConfig config = config("sso.base.url", "http://localhost/idp/", "sso.application.identity", "app",
				"assertion.consumer.url", "http://localhost/app/logon?a=1");
		// The consumer URL goes in as shire, fully URL-encoded, so its own query "?a=1" becomes
		// %3Fa%3D1. The time is matched as any digits, so the check does not depend on the clock,
		// and the base URL's trailing slash is gone before "/SSO".
		assertTrue(service.getSingleSignOnURL(config).matches("http://localhost/idp/SSO\\?providerId=app&time=\\d+&shire=http%3A%2F%2Flocalhost%2Fapp%2Flogon%3Fa%3D1"));
		config.setTargetURL("http://localhost/app/home");
		// Once a target URL is set it is appended, also encoded, after shire.
		assertTrue(service.getSingleSignOnURL(config).endsWith("%3Fa%3D1&target=http%3A%2F%2Flocalhost%2Fapp%2Fhome"));
		assertTrue(service.getSingleSignOutURL(config).matches("http://localhost/idp/SLO\\?providerId=app&time=\\d+"));
	}

	/**
	 * Builds a SAML response whose subject has name identifier name with qualifier "home", and
	 * whose one attribute appLoginID holds "local-" + name; it is valid from validFrom for five
	 * minutes. The flags choose whether the assertion, the response, both or neither carry an
	 * RSA-SHA1 signature. The assertion is signed before it is wrapped, so a response signature
	 * also covers the assertion's signature.
	 */
	private static String saml(String name, long validFrom, boolean signResponse, boolean signAssertion) throws Exception {
		SAMLSubject subject = new SAMLSubject(new SAMLNameIdentifier(name, "home", null), Collections.singleton(SAMLSubject.CONF_BEARER), null, null);
		SAMLAttribute attribute = new SAMLAttribute("appLoginID", "urn:test", null, 0, Collections.singleton("local-" + name));
		SAMLAssertion assertion = new SAMLAssertion("idp", new Date(validFrom), new Date(validFrom + 5 * MINUTE), null, null,
				Collections.singleton(new SAMLAttributeStatement(subject, Collections.singleton(attribute))));
		if (signAssertion) {
			assertion.sign(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1, privateKey, null);
		}
		SAMLResponse response = new SAMLResponse(null, null, Collections.singleton(assertion), null);
		if (signResponse) {
			response.sign(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1, privateKey, null);
		}
		return Base64.toBase64String(response.toString().getBytes("UTF-8"));
	}

	@Test
	public void consumesSignedSamlResponse() throws Exception {
		SingleSignOnConfig config = config("assertion.mechanism.resolve.subject", "true");
		LocalPrincipal principal = service.singleSignOn(saml("alice@example.com", System.currentTimeMillis() - MINUTE, true, false), config);
		assertEquals("alice", principal.getUniformName());
		assertEquals("example.com", principal.getUniformDomain());
		assertEquals("local-alice@example.com", principal.getAttribute("appLoginID"));
		assertEquals("local-alice@example.com", principal.getName());

		// Only the assertion is signed here, and that is expected to be enough. A name with no @
		// takes its domain from the name qualifier "home".
		principal = service.singleSignOn(saml("bob", System.currentTimeMillis() - MINUTE, false, true), config);
		assertEquals("bob", principal.getUniformName());
		assertEquals("home", principal.getUniformDomain());
	}

	@Test
	public void rejectsTamperedUnsignedAndExpiredSaml() throws Exception {
		SingleSignOnConfig config = config();
		long now = System.currentTimeMillis();
		// The attribute value is changed after the response was signed, so its digest no longer
		// matches and verification must fail.
		String tampered = new String(Base64.decode(saml("alice", now - MINUTE, true, false)), "UTF-8").replace("local-alice", "local-mallory");
		assertThrows(SingleSignOnException.class, () -> service.singleSignOn(Base64.toBase64String(tampered.getBytes("UTF-8")), config));
		assertThrows(SingleSignOnException.class, () -> service.singleSignOn(saml("alice", now - MINUTE, false, false), config));
		// A window that starts ten minutes ago ended five minutes ago; the next window starts one
		// minute ahead, so it is not valid yet.
		assertThrows(SingleSignOnException.class, () -> service.singleSignOn(saml("alice", now - 10 * MINUTE, true, false), config));
		assertThrows(SingleSignOnException.class, () -> service.singleSignOn(saml("alice", now + MINUTE, true, false), config));
	}

	/**
	 * Signs the UTF-8 bytes of {"assertion":{...}} as serialized at that moment, then adds "sign"
	 * to the same object and Base64-encodes the whole message. Verification can only succeed over
	 * the bytes of the message without its sign member. A PrivateKey selects SHA1withRSA, and any
	 * other key HmacSHA1.
	 */
	private static String json(Key key, long validFrom) throws Exception {
		JSONObject assertion = new JSONObject().put("appLoginID", "bob").put("appLoginPass", "pw").put("uniformName", "Bob")
				.put("notBefore", validFrom).put("notAfter", validFrom + 5 * MINUTE);
		JSONObject message = new JSONObject().put("assertion", assertion);
		byte[] signed = message.toString().getBytes("UTF-8");
		byte[] sign;
		if (key instanceof PrivateKey) {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign((PrivateKey) key);
			signature.update(signed);
			sign = signature.sign();
		} else {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			sign = mac.doFinal(signed);
		}
		return Base64.toBase64String(message.put("sign", Base64.toBase64String(sign)).toString().getBytes("UTF-8"));
	}

	@Test
	public void consumesJsonAssertionSignedWithRsaOrHmac() throws Exception {
		long now = System.currentTimeMillis();
		// For JSON, the principal's name is expected from appLoginID, the local password from
		// appLoginPass and the uniform name from uniformName.
		LocalPrincipal principal = service.singleSignOn(json(privateKey, now - MINUTE), config("assertion.format", "JSON"));
		assertEquals("bob", principal.getName());
		assertEquals("pw", principal.getLocalPass());
		assertEquals("Bob", principal.getUniformName());

		// The format is given in lower case ("json") and is expected to be accepted like "JSON".
		SingleSignOnConfig hmac = config("assertion.format", "json", "assertion.signature.type", "HMAC", "assertion.signature.seed", "secret");
		assertEquals("bob", service.singleSignOn(json(new SecretKeySpec("secret".getBytes(), "HmacSHA1"), now - MINUTE), hmac).getName());
	}

	@Test
	public void rejectsBadJsonSignatureExpiryAndUnknownFormat() throws Exception {
		long now = System.currentTimeMillis();
		SingleSignOnConfig hmac = config("assertion.format", "JSON", "assertion.signature.type", "HMAC", "assertion.signature.seed", "secret");
		// Signed with the seed "other" and not "secret"; next comes an RSA signature checked
		// against an HMAC config, then an expired window, then the unknown format XML.
		assertThrows(SingleSignOnException.class, () -> service.singleSignOn(json(new SecretKeySpec("other".getBytes(), "HmacSHA1"), now - MINUTE), hmac));
		assertThrows(SingleSignOnException.class, () -> service.singleSignOn(json(privateKey, now - MINUTE), hmac));
		assertThrows(SingleSignOnException.class, () -> service.singleSignOn(json(new SecretKeySpec("secret".getBytes(), "HmacSHA1"), now - 10 * MINUTE), hmac));
		assertThrows(SingleSignOnException.class, () -> service.singleSignOn(json(privateKey, now - MINUTE), config("assertion.format", "XML")));
		SingleSignOnConfig noKey = config("assertion.format", "JSON");
		// Taking the verify key away after loading must make the service refuse the assertion
		// rather than skip the signature check.
		noKey.setVerifyKey(null);
		assertThrows(SingleSignOnException.class, () -> service.singleSignOn(json(privateKey, now - MINUTE), noKey));
	}

}
