/*
 * Builds a SingleSignOnConfig from a properties source. The String and File overloads read the
 * properties and hand them to the Properties overload, which maps each key from
 * SingleSignOnConstants onto the config and applies defaults where a key is absent. The signing
 * key depends on the signature type: an X.509 certificate is loaded for CERT, or a seed is wrapped
 * for HMAC. Each successful load also installs its result in SingleSignOnConfigHolder as the
 * current config, and read or parse failures are logged and rethrown as SingleSignOnException.
 */
package small.danfer.sso;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleSignOnConfigLoader {

	private static Logger log = LoggerFactory.getLogger(SingleSignOnConfigLoader.class);

	public SingleSignOnConfig load(Properties properties) throws SingleSignOnException {

		SingleSignOnConfig config = new SingleSignOnConfig();

		// 重要信息
		config.setAppIdentity(properties.getProperty(SingleSignOnConstants.SSO_APPLICATION_IDENTITY));

		config.setSsoBaseURL(properties.getProperty(SingleSignOnConstants.SSO_BASE_URL));

		// 断言格式
		config.setAssertionFormat(properties.getProperty(SingleSignOnConstants.ASSERTION_FORMAT, SingleSignOnConstants.ASSERTION_FORMAT_SAML));

		// 验证密钥
		String signMethod = properties.getProperty(SingleSignOnConstants.ASSERTION_SIGNATURE_TYPE, SingleSignOnConstants.ASSERTION_SIGNATURE_TYPE_CERT);

		// The type defaults to CERT when absent and is matched case-insensitively, so "hmac"
		// selects the HMAC branch; any other value aborts the whole load.
		if (signMethod.equalsIgnoreCase(SingleSignOnConstants.ASSERTION_SIGNATURE_TYPE_CERT)) {

			log.debug("采用CERT签名方式");

			String certPath = properties.getProperty(SingleSignOnConstants.ASSERTION_SIGNATURE_CERT);

			X509Certificate certificate = parseCertificate(certPath);

			// Only the certificate's public key is kept, for verifying signatures.
			config.setVerifyKey(certificate.getPublicKey());

		} else if (signMethod.equalsIgnoreCase(SingleSignOnConstants.ASSERTION_SIGNATURE_TYPE_HMAC)) {

			log.debug("采用HMAC签名方式");

			String seed = properties.getProperty(SingleSignOnConstants.ASSERTION_SIGNATURE_SEED);

			// The bytes of the seed text are used directly as the key material, labelled with the
			// algorithm name HMAC.
			config.setVerifyKey(new SecretKeySpec(seed.getBytes(), "HMAC"));

		} else {

			throw new SingleSignOnException(new StringBuilder("不支持的签名方法[").append(signMethod).append("]").toString());

		}

		// 加密密钥
		String encryptSeed = properties.getProperty(SingleSignOnConstants.ASSERTION_ENCRYPTION_KEY);

		// Without this property no encryption key is set and encryptKey keeps its null value; the
		// algorithm name defaults to AES.
		if (encryptSeed != null) {

			String keyType = properties.getProperty(SingleSignOnConstants.ASSERTION_ENCRYPTION_ALG, "AES");

			config.setEncryptKey(new SecretKeySpec(encryptSeed.getBytes(), keyType));

		}

		// 应用相关配置
		config.setCharacterEncoding(properties.getProperty(SingleSignOnConstants.SSO_APPLICATION_CHARSET, "UTF-8"));

		// 认证断言验证方式
		config.setVerifyRecipient(toBoolean(properties.getProperty(SingleSignOnConstants.ASSERTION_VERIFY_MECHANISM_RECIPIENT, "true")));

		config.setVerifySignature(toBoolean(properties.getProperty(SingleSignOnConstants.ASSERTION_VERIFY_MECHANISM_SIGNATURE, "true")));

		config.setVerifyTimestamp(toBoolean(properties.getProperty(SingleSignOnConstants.ASSERTION_VERIFY_MECHANISM_TIMESTAMP, "true")));

		config.setResolveSubject(toBoolean(properties.getProperty(SingleSignOnConstants.ASSERTION_MECHANISM_RESOLVE_SUBJECT, "false")));

		config.setTargetURL(properties.getProperty(SingleSignOnConstants.ASSERTION_TARGET_URL));

		config.setConsumerURL(properties.getProperty(SingleSignOnConstants.ASSERTION_CONSUMER_URL));

		// 应用登出行为定义
		config.setLogoutBehavior(properties.getProperty(SingleSignOnConstants.SSO_APPLICATION_LOGOUT_BEHAVIOR));

		config.setLogoutRedirectURL(properties.getProperty(SingleSignOnConstants.SSO_APPLICATION_LOGOUT_REDIRECT_URL));

		// 是否重定向到目标URL
		config.setRedirectToTarget(toBoolean(properties.getProperty(SingleSignOnConstants.ASSERTION_REDIRECT_TO_TARGET, "false")));

		// Every overload ends here, so loading a file also replaces the holder's global config
		// before the config is returned.
		SingleSignOnConfigHolder.setConfig(config);

		return config;

	}

	public SingleSignOnConfig load(String file) throws SingleSignOnException {

		Properties properties = new Properties();

		try {
			// 首先尝试在classpath路径下查找config文件
			InputStream stream = SingleSignOnConfigLoader.class.getClassLoader().getResourceAsStream(file);
			// A classpath resource wins over a file system path with the same name. If neither
			// exists, FileInputStream throws FileNotFoundException, which is an IOException and so
			// becomes a SingleSignOnException.
			if (stream == null) {
				// 文件系统路径
				stream = new FileInputStream(new File(file));

			}
			try {
				properties.load(stream);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			log.warn(e.getMessage(), e);
			throw new SingleSignOnException("读取配置文件失败", e);
		}
		return load(properties);
	}

	public SingleSignOnConfig load(File file) throws SingleSignOnException {

		Properties properties = new Properties();

		try {

			InputStream stream = new FileInputStream(file);

			try {
				properties.load(stream);
			} finally {
				stream.close();
			}

		} catch (IOException e) {
			log.warn(e.getMessage(), e);
			throw new SingleSignOnException("读取配置文件失败", e);
		}

		return load(properties);

	}

	// 将字符串转换成boolean的方法
	private boolean toBoolean(String value) {

		// Boolean.valueOf is true only for "true" in any letter case; any other text, such as
		// "yes" or "1", gives false.
		return Boolean.valueOf(value);

	}

	private X509Certificate parseCertificate(String certPath) throws SingleSignOnException {

		X509Certificate certificate = null;

		try {

			CertificateFactory factory = CertificateFactory.getInstance("X.509");

			InputStream stream = null;

			try {

				// Looks on the classpath first and then on the file system, the same order as
				// load(String).
				stream = SingleSignOnConfigLoader.class.getClassLoader().getResourceAsStream(certPath);

				// 如果classpath中找不到，则从文件系统中找
				if (stream == null) {

					stream = new FileInputStream(new File(certPath));

				}

			} catch (Exception e) {

				// 文件系统路径
				stream = new FileInputStream(new File(certPath));
			}

			try {
				// Any failure here, such as an unreadable stream or a certificate that is not
				// X.509, is caught below and wrapped.
				certificate = (X509Certificate) factory.generateCertificate(stream);
			} finally {
				stream.close();
			}

		} catch (Exception e) {

			log.warn(e.getMessage(), e);

			throw new SingleSignOnException("解析验签证书失败", e);

		}

		return certificate;

	}

}
