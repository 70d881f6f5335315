/*
 * Collects the property keys read by SingleSignOnConfigLoader, the allowed values for assertion
 * format, signature type and logout behavior, and a few other shared names. Keys are matched
 * exactly by Properties lookup, while the format and signature-type values are compared
 * case-insensitively by the code that reads them. The logout behavior values exist both as an enum
 * and as String constants with the same spellings.
 */
package small.danfer.sso;

// SSO配置
public class SingleSignOnConstants {

	// 登录标志
	public static final String SSO_LOGON_FLAG = "SSO_LOGON_FLAG";

	// 用户在本地认证的结果
	public static final String SSO_LOGON_RESULT = "SSO_LOGON_RESULT";

	// 认证主体信息
	public static final String SSO_LOGON_PRINCIPLE = "SSO_LOGON_PRINCIPLE";

	// 配置名称
	public static final String SSO_CONFIG_NAME = "sso.config";

	// SSO默认组名
	public static final String SSO_DEFAULT_GROUP = "sso.default.group";

	// 应用授权类
	public static final String SSO_AUTHORITY_CALLBACK = "sso.authority.callback";

	// ----------应用相关配置----------

	// 应用注册到SSO时使用的名字
	public static final String SSO_APPLICATION_IDENTITY = "sso.application.identity";

	/**
	 * Charset stored in the config's characterEncoding; the loader uses UTF-8 when this key is
	 * absent.
	 */
	public static final String SSO_APPLICATION_CHARSET = "sso.application.charset";

	// SSO服务的根路径
	public static final String SSO_BASE_URL = "sso.base.url";

	// -----------数据格式相关配置----------

	/**
	 * 认证断言的数据格式
	 * 
	 * 可选值：SAML,JSON
	 */
	public static final String ASSERTION_FORMAT = "assertion.format";

	/**
	 * Also the loader's default format when assertion.format is missing.
	 */
	public static final String ASSERTION_FORMAT_SAML = "SAML";

	/**
	 * Selects JsonAssertionConsumer in SingleSignOnService; any format other than these two is
	 * rejected there.
	 */
	public static final String ASSERTION_FORMAT_JSON = "JSON";

	// ----------密钥管理相关配置----------

	// 签名验签方式
	public static final String ASSERTION_SIGNATURE_TYPE = "assertion.signature.type";

	/**
	 * Also the default signature type when the key is absent.
	 */
	public static final String ASSERTION_SIGNATURE_TYPE_CERT = "CERT";

	public static final String ASSERTION_SIGNATURE_TYPE_HMAC = "HMAC";

	// 证书
	public static final String ASSERTION_SIGNATURE_CERT = "assertion.signature.cert";

	// 签名密钥(对称密钥)
	public static final String ASSERTION_SIGNATURE_SEED = "assertion.signature.seed";

	// 加密密钥
	public static final String ASSERTION_ENCRYPTION_KEY = "assertion.encryption.key";

	// 加密算法标识
	public static final String ASSERTION_ENCRYPTION_ALG = "assertion.encryption.alg";

	// ----------URL相关配置----------

	// 认证消息(断言)发送的URL
	public static final String ASSERTION_CONSUMER_URL = "assertion.consumer.url";

	// 登录成功后重定向的URL
	public static final String ASSERTION_TARGET_URL = "assertion.target.url";

	// 是否跳转到目标URL,默认false
	public static final String ASSERTION_REDIRECT_TO_TARGET = "assertion.redirect.to.target";

	// ----------登出相关配置----------

	// 应用登出，即应用本地会话销毁后，客户端应该怎么做
	public static final String SSO_APPLICATION_LOGOUT_BEHAVIOR = "sso.application.logout.behavior";

	// 如果登出行为是跳转URL，那么这里就是URL
	public static final String SSO_APPLICATION_LOGOUT_REDIRECT_URL = "sso.application.logout.redirect.url";
	
	// 登出行为
	public enum APP_LOGOUT_BEHAVIOR{
		
		/**
		 * The constant names match the String values of the SSO_APPLICATION_LOGOUT_* constants
		 * below, so valueOf on those strings maps to these.
		 */
		NONE,

		SINGLE_SIGN_OUT,

		REDIRECT;
	}
	
	/**
	 * Same text as APP_LOGOUT_BEHAVIOR.NONE.name(), so the two must be kept in step if either
	 * changes.
	 */
	public static final String SSO_APPLICATION_LOGOUT_NONE = "NONE";

	public static final String SSO_APPLICATION_LOGOUT_REDIRECT = "REDIRECT";

	public static final String SSO_APPLICATION_LOGOUT_SSOUT = "SINGLE_SIGN_OUT";

	// ----------认证断言(消息)验证方式----------

	// 是否验证签名，默认 true
	public static final String ASSERTION_VERIFY_MECHANISM_SIGNATURE = "assertion.verify.mechanism.signature";

	// 是否验证时戳，默认 true
	public static final String ASSERTION_VERIFY_MECHANISM_TIMESTAMP = "assertion.verify.mechanism.timestamp";

	// 是否验证接收者，默认 true
	public static final String ASSERTION_VERIFY_MECHANISM_RECIPIENT = "assertion.verify.mechanism.recipient";

	// 是否解析Subject主体，默认 false
	public static final String ASSERTION_MECHANISM_RESOLVE_SUBJECT = "assertion.mechanism.resolve.subject";

	// URI列表
	public enum URI_TYPE {

		// 认证web地址
		LOGON_URI,

		// 登出页面
		LOGOUT_URI,

		// 黑名单
		BLACK_URI,

		// 白名单
		WHITE_URI,

		// 内部操作处理URI
		OPERATION_HANDLE_URI

	};

	// 内部默认保留操作URI地址
	public static final String DEFAULT_PRIVATE_OPERATION_URI = "/vendorSsoPrivateOperation";

}
