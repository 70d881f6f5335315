/*
 * Holds the settings one application needs to talk to the SSO service: its identity, the base URL,
 * the assertion format, the keys, which checks to run on an assertion, and the login and logout
 * URLs. It is a plain mutable bean that SingleSignOnConfigLoader fills from properties and
 * SingleSignOnService reads to build URLs and choose an assertion consumer. The field initial
 * values are defaults only for instances built by hand, because the loader sets most fields itself
 * with its own defaults.
 */
package small.danfer.sso;

import java.security.Key;

/**
 * 单点登录服务的配置类
 */
public class SingleSignOnConfig {

	private String characterEncoding = "UTF-8"; // 数据编码默认为UTF-8

	private String appIdentity; // 应用注册到SSO时使用的名称

	private String ssoBaseURL; // SSO服务的根路径

	private String assertionFormat; // 认证断言的数据格式(JSON,SAML)

	/**
	 * Set by the loader to either the certificate's public key (CERT) or an HMAC SecretKeySpec
	 * built from the seed (HMAC).
	 */
	private Key verifyKey; // 签名验证密钥

	/**
	 * Stays null unless assertion.encryption.key is present in the loaded properties.
	 */
	private Key encryptKey; // 加密密钥

	private boolean verifySignature = true; // 是否验证签名

	private boolean verifyTimestamp = true; // 是否验证时戳

	private boolean verifyRecipient = true; // 是否验证接收者

	private boolean resolveSubject = false; // 是否解析Subject主体

	// ----------URL相关配置----------

	private String targetURL; // 登录成功后重定向的URL

	/**
	 * Sent URL-encoded as the shire parameter of the login URL when it is not null.
	 */
	private String consumerURL; // 认证断言发送的URL

	// ----------登出相关配置----------

	private String logoutBehavior; // 应用登出，即应用本地会话销毁后，客户端应该怎么做

	private String logoutRedirectURL; // 如果登出行为是跳转URL，那么这里就是URL

	// ----------其它配置----------

	// 是否跳转到目标URL,默认false
	private boolean redirectToTarget = false;

	public String getCharacterEncoding() {

		return characterEncoding;

	}

	public void setCharacterEncoding(String characterEncoding) {

		this.characterEncoding = characterEncoding;

	}

	public String getAppIdentity() {

		return appIdentity;

	}

	public void setAppIdentity(String appIdentity) {

		this.appIdentity = appIdentity;

	}

	public String getSsoBaseURL() {

		return ssoBaseURL;

	}

	public void setSsoBaseURL(String ssoBaseURL) {

		// Drops one trailing slash so SingleSignOnService can append "/SSO" or "/SLO" without
		// doubling it: "host/sso/" becomes "host/sso". Only one slash is removed, so "x//" becomes
		// "x/", and null passes through unchanged.
		if (ssoBaseURL != null && ssoBaseURL.endsWith("/")) {

			ssoBaseURL = ssoBaseURL.substring(0, ssoBaseURL.length() - 1);

		}

		this.ssoBaseURL = ssoBaseURL;

	}

	public String getAssertionFormat() {

		return assertionFormat;

	}

	public void setAssertionFormat(String assertionFormat) {

		this.assertionFormat = assertionFormat;

	}

	public Key getVerifyKey() {

		return verifyKey;

	}

	public void setVerifyKey(Key verifyKey) {

		this.verifyKey = verifyKey;

	}

	public Key getEncryptKey() {

		return encryptKey;

	}

	public void setEncryptKey(Key encryptKey) {

		this.encryptKey = encryptKey;

	}

	public boolean isVerifyRecipient() {

		return verifyRecipient;

	}

	public void setVerifyRecipient(boolean verifyRecipient) {

		this.verifyRecipient = verifyRecipient;

	}

	public boolean isVerifySignature() {

		return verifySignature;

	}

	public void setVerifySignature(boolean verifySignature) {

		this.verifySignature = verifySignature;

	}

	public boolean isVerifyTimestamp() {

		return verifyTimestamp;

	}

	public void setVerifyTimestamp(boolean verifyTimestamp) {

		this.verifyTimestamp = verifyTimestamp;

	}

	public boolean isResolveSubject() {

		return resolveSubject;

	}

	public void setResolveSubject(boolean resolveSubject) {

		this.resolveSubject = resolveSubject;

	}

	public String getLogoutBehavior() {

		return logoutBehavior;

	}

	public void setLogoutBehavior(String logoutBehavior) {

		this.logoutBehavior = logoutBehavior;

	}

	public String getLogoutRedirectURL() {

		return logoutRedirectURL;

	}

	public void setLogoutRedirectURL(String logoutRedirectURL) {

		this.logoutRedirectURL = logoutRedirectURL;

	}

	public String getTargetURL() {

		return targetURL;

	}

	public void setTargetURL(String targetURL) {

		this.targetURL = targetURL;

	}

	public String getConsumerURL() {

		return consumerURL;

	}

	public void setConsumerURL(String consumerURL) {

		this.consumerURL = consumerURL;

	}

	public boolean isRedirectToTarget() {

		return redirectToTarget;

	}

	public void setRedirectToTarget(boolean redirectToTarget) {

		this.redirectToTarget = redirectToTarget;

	}

}
