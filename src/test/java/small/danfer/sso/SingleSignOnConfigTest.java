/*
 * Checks how SingleSignOnConfigLoader turns properties, given inline or read from a file, into a
 * SingleSignOnConfig, and how SingleSignOnConfigHolder keeps, reloads and drops the current
 * config. The holder's file path and auto-reload flag are static and outlive each test, so every
 * test that reads the holder sets its path first. The properties helper is also imported by
 * SingleSignOnServiceTest.
 */
package small.danfer.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SingleSignOnConfigTest {

	/**
	 * Takes keys and values in alternation: an odd count makes keyValues[i + 1] throw
	 * ArrayIndexOutOfBoundsException, a repeated key keeps its last value, and no arguments give
	 * an empty Properties.
	 */
	static Properties properties(String... keyValues) {
		Properties properties = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			properties.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return properties;
	}

	@Test
	public void loadsCertConfigWithDefaultsAndMakesItCurrent() throws Exception {
		// With no file path set, the holder is expected to hand back exactly the config that
		// load(Properties) has just made current, which the assertSame below checks.
		SingleSignOnConfigHolder.setConfigFilePath(null);
		SingleSignOnConfig config = new SingleSignOnConfigLoader().load(properties("sso.base.url", "http://localhost/idp/",
				"sso.application.identity", "app", "assertion.signature.cert", "test.pem"));
		assertSame(config, SingleSignOnConfigHolder.getConfig());
		try (InputStream pem = getClass().getClassLoader().getResourceAsStream("test.pem")) {
			assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(pem).getPublicKey(), config.getVerifyKey());
		}
		assertEquals("http://localhost/idp", config.getSsoBaseURL());
		assertEquals("SAML", config.getAssertionFormat());
		assertEquals("UTF-8", config.getCharacterEncoding());
		assertTrue(config.isVerifySignature() && config.isVerifyTimestamp() && config.isVerifyRecipient());
		assertFalse(config.isResolveSubject() || config.isRedirectToTarget());
		assertNull(config.getEncryptKey());
		assertNull(config.getLogoutBehavior());

		// the certificate may also be a file system path
		String certFile = new File("src/test/resources/test.pem").getAbsolutePath();
		// Naming the same certificate by an absolute file path, not a class-path resource name,
		// must give an equal public key.
		assertEquals(config.getVerifyKey(), new SingleSignOnConfigLoader().load(properties("assertion.signature.cert", certFile)).getVerifyKey());
	}

	@Test
	public void loadsHmacAndEncryptionKeysFromAFile(@TempDir Path dir) throws Exception {
		File file = dir.resolve("sso.properties").toFile();
		// The type is written in lower case ("hmac") where other tests use "HMAC", so the type is
		// expected to be matched without regard to case. The encryption key string is 16 ASCII
		// bytes, which makes a 128-bit AES key.
		Files.write(file.toPath(), ("assertion.signature.type=hmac\nassertion.signature.seed=secret\nassertion.encryption.key=0123456789abcdef\n"
				+ "assertion.redirect.to.target=true\nsso.application.logout.behavior=REDIRECT\nsso.application.charset=GBK\n").getBytes("UTF-8"));
		SingleSignOnConfig config = new SingleSignOnConfigLoader().load(file.getPath());
		// SecretKeySpec.equals compares the algorithm name ignoring case, and the key bytes, so
		// the loaded key must use the raw seed bytes under the name "HMAC".
		assertEquals(new SecretKeySpec("secret".getBytes(), "HMAC"), config.getVerifyKey());
		assertEquals(new SecretKeySpec("0123456789abcdef".getBytes(), "AES"), config.getEncryptKey());
		assertTrue(config.isRedirectToTarget());
		assertEquals("REDIRECT", config.getLogoutBehavior());
		assertEquals("GBK", config.getCharacterEncoding());
	}

	@Test
	public void rejectsUnknownSignatureTypeAndUnreadableCertificate() {
		SingleSignOnConfigLoader loader = new SingleSignOnConfigLoader();
		assertThrows(SingleSignOnException.class, () -> loader.load(properties("assertion.signature.type", "DSA")));
		assertThrows(SingleSignOnException.class, () -> loader.load(properties("assertion.signature.cert", "missing.pem")));
		// An empty property set is rejected as well, and so is a properties file path that does
		// not exist.
		assertThrows(SingleSignOnException.class, () -> loader.load(properties()));
		assertThrows(SingleSignOnException.class, () -> loader.load("missing.properties"));
	}

	@Test
	public void holderReloadsChangedFileKeepsLastGoodConfigAndForgetsMissingFile(@TempDir Path dir) throws Exception {
		File file = dir.resolve("sso.properties").toFile();
		// Auto-reload is on so that each getConfig below reflects the current state of the file;
		// the later steps rely on this.
		SingleSignOnConfigHolder.setAutoReload(true);
		SingleSignOnConfigHolder.setConfigFilePath(file.getPath());
		// The temporary file has not been written yet, so no config can be read from it.
		assertNull(SingleSignOnConfigHolder.getConfig());
		// A relative path that contains a space must still be found. Switching to the missing file
		// and back shows that each path change replaces the config with that file's, or with none.
		SingleSignOnConfigHolder.setConfigFilePath("config dir/sso-test.properties");
		assertEquals("http://spaced", SingleSignOnConfigHolder.getConfig().getSsoBaseURL());
		SingleSignOnConfigHolder.setConfigFilePath(file.getPath());
		assertNull(SingleSignOnConfigHolder.getConfig());
		SingleSignOnConfigHolder.setConfigFilePath("sso-test.properties");
		assertEquals("http://localhost/idp", SingleSignOnConfigHolder.getConfig().getSsoBaseURL());
		SingleSignOnConfigHolder.setConfigFilePath(file.getPath());

		// Modification times are set explicitly 10 seconds apart, so each rewrite counts as a
		// change even where two quick writes could share one stored timestamp.
		long now = System.currentTimeMillis();
		write(file, "sso.base.url=http://one\nassertion.signature.type=HMAC\nassertion.signature.seed=s\n", now);
		assertEquals("http://one", SingleSignOnConfigHolder.getConfig().getSsoBaseURL());
		write(file, "sso.base.url=http://two\nassertion.signature.type=HMAC\nassertion.signature.seed=s\n", now + 10000);
		assertEquals("http://two", SingleSignOnConfigHolder.getConfig().getSsoBaseURL());
		write(file, "sso.base.url=http://three\nassertion.signature.type=DSA\n", now + 20000);
		assertEquals("http://two", SingleSignOnConfigHolder.getConfig().getSsoBaseURL());

		// Once the file is gone, getConfig is expected to return null and not the last good
		// config.
		assertTrue(file.delete());
		assertNull(SingleSignOnConfigHolder.getConfig());
	}

	private static void write(File file, String text, long time) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		// setLastModified returns false when it fails; the assert stops a test from passing
		// against an unchanged timestamp.
		assertTrue(file.setLastModified(time));
	}

}
