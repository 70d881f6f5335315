/*
 * Parses a JSON single sign-on response into a SimpleLocalPrincipal. The string entry point
 * Base64-decodes and reads UTF-8, the byte entry point reads UTF-8 directly, and both hand the
 * parsed object to one private method. That method optionally checks a signature over the
 * "assertion" member with RSA or HMAC, chosen by the configured key type. It then optionally
 * checks a millisecond validity window and copies the local name, local password and uniform name
 * out of the assertion.
 */
package small.danfer.sso.assertion;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import small.danfer.sso.SingleSignOnConfig;
import small.danfer.sso.SingleSignOnException;

/**
 * rsa 都使用rsa_v15
 */
public class JsonAssertionConsumer extends AssertionConsumer {
	private static Logger log = LoggerFactory.getLogger(JsonAssertionConsumer.class);
	private static final String ASSERTION_KEY = "assertion";
	private static final String SIGNATURE_KEY = "sign";
	private static final String UNIFORM_USERNAME_KEY = "uniformName";

	@Override
	public LocalPrincipal consumeAuthAssertion(String authResponse, SingleSignOnConfig singleSignOnConfig) throws SingleSignOnException {
		if (log.isDebugEnabled()) {
			// the response carries login credentials, so only its size is logged
			log.debug(new StringBuilder("Json response length:").append(authResponse == null ? 0 : authResponse.length()).toString());
		}
		String responseText;
		try {
			responseText = new String(Base64.decode(authResponse), __UTF8);
			JSONObject json = new JSONObject(responseText);
			return consumeAuthAssertion(json, singleSignOnConfig);
		} catch (UnsupportedEncodingException e) {
			log.info(e.getMessage(), e);
			throw new SingleSignOnException(e);
		} catch (JSONException e) {
			log.info(e.getMessage(), e);
			throw new SingleSignOnException(e);
		}
	}

	@Override
	public LocalPrincipal consumeAuthAssertion(byte[] authResponse, SingleSignOnConfig singleSignOnConfig) throws SingleSignOnException {
		String responseText;
		try {
			responseText = new String(authResponse, __UTF8);
			JSONObject json = new JSONObject(responseText);
			return consumeAuthAssertion(json, singleSignOnConfig);
		} catch (UnsupportedEncodingException e) {
			log.info(e.getMessage(), e);
			throw new SingleSignOnException(e);
		} catch (JSONException e) {
			log.info(e.getMessage(), e);
			throw new SingleSignOnException(e);
		}
	}

	private LocalPrincipal consumeAuthAssertion(JSONObject authResponse, SingleSignOnConfig singleSignOnConfig) throws SingleSignOnException {
		try {
			// getJSONObject and getString throw JSONException when the member is absent, and the
			// catch below wraps that, so a missing assertion or signature fails here.
			JSONObject assertion = authResponse.getJSONObject(ASSERTION_KEY);
			if (singleSignOnConfig.isVerifySignature()) {
				log.debug("开始验证断言签名");
				String signatureMessage = authResponse.getString(SIGNATURE_KEY);
				if (assertion == null || signatureMessage == null) {
					throw new SingleSignOnException("签名信息或者原文不存在,无法验证签名");
				}
				// The signed text is rebuilt as an object holding only the assertion and
				// serialized by org.json, so the signer must produce the identical serialization;
				// other response members are not covered by the signature.
				JSONObject signedObject = new JSONObject();
				signedObject.put(ASSERTION_KEY, assertion);

				Key verifyKey = singleSignOnConfig.getVerifyKey();
				if (verifyKey instanceof RSAPublicKey) {
					Signature signature = Signature.getInstance("SHA1withRSA");
					signature.initVerify((PublicKey) verifyKey);
					signature.update(signedObject.toString().getBytes(__UTF8));
					if (!signature.verify(Base64.decode(signatureMessage))) {
						throw new SingleSignOnException("验证断言签名失败,断言可能已被篡改或破坏");
					}
				} else if (verifyKey instanceof SecretKey) {
					Mac mac = Mac.getInstance("HmacSHA1");
					mac.init(verifyKey);
					mac.update(signedObject.toString().getBytes(__UTF8));
					// The MAC is compared as Base64 text, so the sign value must match Bouncy
					// Castle's padded standard encoding exactly, not merely decode to the same
					// bytes.
					String confirmMessage = new String(Base64.encode(mac.doFinal()), __UTF8);
					if (!signatureMessage.equals(confirmMessage)) {
						throw new SingleSignOnException("验证断言签名失败,断言可能已被篡改或破坏");
					}
				} else {
					throw new SingleSignOnException("验证密钥既不是RSA公钥也不是HMAC密钥,无法验证签名");
				}
				log.debug("验证断言签名成功");
			}
			if (singleSignOnConfig.isVerifyTimestamp()) {
				// Bounds are epoch milliseconds and inclusive: with notBefore 1000 and notAfter
				// 2000, a current time of 2000 passes while 2001 fails; getLong throws if either
				// key is missing.
				long notBefore = assertion.getLong("notBefore");
				long notAfter = assertion.getLong("notAfter");
				long currentTime = System.currentTimeMillis();
				if ((currentTime < notBefore) || (currentTime > notAfter)) {
					throw new SingleSignOnException("断言未生效或者已过期");
				}
			}
			return resolveAuthAssertion(assertion, null);
		} catch (Exception e) {
			log.info(e.getMessage(), e);
			throw new SingleSignOnException(e);
		}
	}

	/**
	 * Fills the given principal, or a new one when null, from the assertion's optional members;
	 * absent keys yield null, and a non-string value raises ClassCastException, which the caller
	 * wraps.
	 */
	protected SimpleLocalPrincipal resolveAuthAssertion(JSONObject assertion, SimpleLocalPrincipal principal) {
		if (principal == null) {
			principal = new SimpleLocalPrincipal();
		}
		principal.setLocalName((String) assertion.opt(LOCAL_USERNAME_KEY));
		principal.setLocalPass((String) assertion.opt(LOCAL_PASSWORD_KEY));
		principal.setUniformName((String) assertion.opt(UNIFORM_USERNAME_KEY));
		return principal;
	}
}
