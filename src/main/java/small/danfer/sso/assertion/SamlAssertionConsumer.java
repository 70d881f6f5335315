/*
 * Turns a SAML response into a SimpleLocalPrincipal. The string entry point Base64-decodes with
 * the configured character encoding, the byte entry point parses directly, and both delegate to
 * the public SAMLResponse method. That method verifies either the whole response or, when the
 * response is unsigned, each assertion. It then folds every assertion into one shared principal
 * through resolveAuthAssertion, which checks validity dates and reads subject names and attributes
 * from the statements. SAML and encoding errors surface as SingleSignOnException.
 */
package small.danfer.sso.assertion;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.util.encoders.Base64;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLSubject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import small.danfer.sso.SingleSignOnConfig;
import small.danfer.sso.SingleSignOnException;

public class SamlAssertionConsumer extends AssertionConsumer {
	private static Logger log = LoggerFactory.getLogger(SamlAssertionConsumer.class);

	@Override
	public LocalPrincipal consumeAuthAssertion(String authResponse, SingleSignOnConfig singleSignOnConfig) throws SingleSignOnException {
		if (log.isDebugEnabled()) {
			// the response may carry login credentials, so only its size is logged
			log.debug(new StringBuilder("Saml response length : ").append(authResponse == null ? 0 : authResponse.length()).toString());
		}
		String responseText;
		try {
			// Decoding to text and re-encoding with the same configured charset hands OpenSAML
			// bytes in that charset; an unsupported charset name raises
			// UnsupportedEncodingException.
			responseText = new String(Base64.decode(authResponse), singleSignOnConfig.getCharacterEncoding());
			byte[] responseBytes = responseText.getBytes(singleSignOnConfig.getCharacterEncoding());
			SAMLResponse samlResponse = new SAMLResponse(new ByteArrayInputStream(responseBytes));
			return consumeAuthAssertion(samlResponse, singleSignOnConfig);
		} catch (SAMLException e) {
			log.info(e.getMessage(), e);
			throw new SingleSignOnException(e);
		} catch (UnsupportedEncodingException e) {
			log.info(e.getMessage(), e);
			throw new SingleSignOnException(e);
		}
	}

	@Override
	public LocalPrincipal consumeAuthAssertion(byte[] authResponse, SingleSignOnConfig singleSignOnConfig) throws SingleSignOnException {
		try {
			SAMLResponse samlResponse = new SAMLResponse(new ByteArrayInputStream(authResponse));
			return consumeAuthAssertion(samlResponse, singleSignOnConfig);
		} catch (SAMLException e) {
			log.info(e.getMessage(), e);
			throw new SingleSignOnException(e);
		}
	}

	public LocalPrincipal consumeAuthAssertion(SAMLResponse samlResponse, SingleSignOnConfig singleSignOnConfig) throws SingleSignOnException {
		try {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("Response id is : [").append(samlResponse.getId()).append("]").toString());
			}
			// Set only when signatures must be checked but the response itself carries none; it
			// then obliges every assertion to be signed and verified individually.
			boolean verifyAssertions = false;
			if (singleSignOnConfig.isVerifySignature()) {
				if (samlResponse.isSigned()) {
					log.debug("开始验证断言签名");
					samlResponse.verify(singleSignOnConfig.getVerifyKey());
					log.debug("验证断言签名成功");
				} else {
					verifyAssertions = true;
				}
			}
			Iterator<?> assertions = samlResponse.getAssertions();
			if (assertions != null) {
				// One principal is threaded through all assertions, so attributes accumulate and a
				// later subject overwrites the uniform name and domain set by an earlier one; an
				// empty iterator returns null.
				SimpleLocalPrincipal principal = null;
				while (assertions.hasNext()) {
					SAMLAssertion assertion = (SAMLAssertion) assertions.next();
					if (verifyAssertions) {
						if (!assertion.isSigned()) {
							throw new SingleSignOnException("签名信息不存在,无法验证签名");
						}
						log.debug("开始验证断言签名");
						assertion.verify(singleSignOnConfig.getVerifyKey());
						log.debug("验证断言签名成功");
					}
					principal = resolveAuthAssertion(assertion, principal, singleSignOnConfig);
				}
				return principal;
			}
			// With no assertions, the response status is rethrown as an error when present;
			// otherwise the caller gets null.
			final SAMLException status = samlResponse.getStatus();
			if (status != null) {
				throw status;
			}
			return null;
		} catch (SAMLException e) {
			log.info(e.getMessage(), e);
			throw new SingleSignOnException(e);
		}
	}

	/**
	 * Timestamps are checked before any statement is read, so an out-of-date assertion contributes
	 * nothing. Attribute statements add attributes and, when subject resolution is on, set the
	 * uniform name; authentication statements only supply the subject; other statement types are
	 * ignored.
	 */
	protected SimpleLocalPrincipal resolveAuthAssertion(SAMLAssertion assertion, SimpleLocalPrincipal principal, SingleSignOnConfig singleSignOnConfig) throws SingleSignOnException {
		if (singleSignOnConfig.isVerifyTimestamp()) {
			verifyAssertionTimestamp(assertion);
		}
		if (principal == null) {
			principal = new SimpleLocalPrincipal();
		}
		Iterator<?> statements = assertion.getStatements();
		while (statements.hasNext()) {
			final Object statement = statements.next();
			if (statement instanceof SAMLAttributeStatement) {
				SAMLAttributeStatement attrStatement = (SAMLAttributeStatement) statement;
				if (singleSignOnConfig.isResolveSubject()) {
					resolveSubject(attrStatement.getSubject(), principal);
				}
				extractAttribute(attrStatement, principal);
			} else if (statement instanceof SAMLAuthenticationStatement) {
				SAMLAuthenticationStatement authStatement = (SAMLAuthenticationStatement) statement;
				if (singleSignOnConfig.isResolveSubject()) {
					resolveSubject(authStatement.getSubject(), principal);
				}
			}
		}
		return principal;
	}

	/**
	 * Both dates are required; the assertion is rejected only when the current time is strictly
	 * before notBefore or strictly after notOnOrAfter.
	 */
	private void verifyAssertionTimestamp(SAMLAssertion assertion) throws SingleSignOnException {
		Date now = new Date();
		Date notBefore = assertion.getNotBefore();
		Date notOnOrAfter = assertion.getNotOnOrAfter();
		if (notBefore == null || notOnOrAfter == null) {
			throw new SingleSignOnException(new StringBuilder("断言[").append(assertion.getId()).append("]没有有效期").toString());
		}
		if (log.isDebugEnabled()) {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			log.debug(new StringBuilder(format.format(notBefore)).append(" ~~ ").append(format.format(notOnOrAfter)).toString());
			log.debug(format.format(now));
		}
		if (now.before(notBefore) || now.after(notOnOrAfter)) {
			throw new SingleSignOnException(new StringBuilder("断言[").append(assertion.getId()).append("]未生效或者已过期").toString());
		}
	}

	protected void extractAttribute(SAMLAttributeStatement statement, SimpleLocalPrincipal principal) {
		Iterator<?> attributes = statement.getAttributes();
		while (attributes.hasNext()) {
			SAMLAttribute attribute = (SAMLAttribute) attributes.next();
			String name = attribute.getName();
			Iterator<?> values = attribute.getValues();
			// Attributes without a name or without any value are skipped, so no empty list is
			// created for them; the value iterator is then consumed by addAttribute.
			if (name != null && values != null && values.hasNext()) {
				principal.addAttribute(name, values);
			}
		}
	}

	protected void resolveSubject(SAMLSubject subject, SimpleLocalPrincipal principal) {
		SAMLNameIdentifier identifier = subject.getNameIdentifier();
		String name = identifier.getName();
		if (log.isDebugEnabled())
			log.debug(new StringBuilder("Current subject name:[").append(name).append("]").toString());
		String nameQualifier = identifier.getNameQualifier();
		// A name containing '@' is split on it, so "name@realm" gives uniform name "name" and
		// domain "realm" and the name qualifier is ignored; otherwise the qualifier becomes the
		// domain.
		if (name.contains("@")) {
			String[] names = name.split("@");
			principal.setUniformName(names[0]);
			principal.setUniformDomain(names[1]);
		} else {
			principal.setUniformName(name);
			principal.setUniformDomain(nameQualifier);
		}
	}
}
