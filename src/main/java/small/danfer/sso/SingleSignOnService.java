/*
 * Builds the browser URLs for login and logout at the SSO service and turns an incoming assertion
 * message into a LocalPrincipal. Each operation has an overload that takes a config and one that
 * reads SingleSignOnConfigHolder.getConfig(), which may reload the config file first. Assertions
 * go to the JSON or SAML consumer according to the configured format.
 */
package small.danfer.sso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import small.danfer.sso.assertion.JsonAssertionConsumer;
import small.danfer.sso.assertion.LocalPrincipal;
import small.danfer.sso.assertion.SamlAssertionConsumer;

public class SingleSignOnService {

	private static Logger log = LoggerFactory.getLogger(SingleSignOnService.class);

	private JsonAssertionConsumer jsonConsumer = new JsonAssertionConsumer();

	private SamlAssertionConsumer samlConsumer = new SamlAssertionConsumer();

	public String getSingleSignOnURL() {

		return getSingleSignOnURL(SingleSignOnConfigHolder.getConfig());

	}

	public String getSingleSignOnURL(SingleSignOnConfig config) {

		StringBuilder builder = new StringBuilder();

		builder.append(config.getSsoBaseURL());
		// Produces base + "/SSO?providerId=<identity>&time=<millis>", then the optional shire and
		// target parameters; the time value changes on each call.
		builder.append("/SSO");

		builder.append("?providerId=").append(config.getAppIdentity());

		builder.append("&time=").append(System.currentTimeMillis());

		try {

			if (config.getConsumerURL() != null) {

				// The consumer and target URLs are percent-encoded with ISO-8859-1 so that each
				// one stays a single query parameter value.
				builder.append("&shire=").append(URLEncoder.encode(config.getConsumerURL(), "iso-8859-1"));

			}

			if (config.getTargetURL() != null) {

				builder.append("&target=").append(URLEncoder.encode(config.getTargetURL(), "iso-8859-1"));

			}

		} catch (UnsupportedEncodingException e) {

			log.warn("URL encode Failed");

			log.warn(e.getMessage(), e);

		}

		return builder.toString();

	}

	public String getSingleSignOutURL() {

		return getSingleSignOutURL(SingleSignOnConfigHolder.getConfig());

	}

	public String getSingleSignOutURL(SingleSignOnConfig config) {

		StringBuilder builder = new StringBuilder();

		builder.append(config.getSsoBaseURL());
		// The logout URL carries only the identity and the timestamp, with no shire or target.
		builder.append("/SLO");

		builder.append("?providerId=").append(config.getAppIdentity());

		builder.append("&time=").append(System.currentTimeMillis());

		return builder.toString();

	}

	public LocalPrincipal singleSignOn(String message) throws SingleSignOnException {

		return singleSignOn(message, SingleSignOnConfigHolder.getConfig());

	}

	public LocalPrincipal singleSignOn(String message, SingleSignOnConfig config) throws SingleSignOnException {

		if (message == null) {

			throw new SingleSignOnException("Assertion message is null");

		}

		log.debug("message", message);

		// The format is compared case-insensitively; a null or unknown format falls through to the
		// exception.
		if (SingleSignOnConstants.ASSERTION_FORMAT_JSON.equalsIgnoreCase(config.getAssertionFormat())) {

			return jsonConsumer.consumeAuthAssertion(message, config);

		} else if (SingleSignOnConstants.ASSERTION_FORMAT_SAML.equalsIgnoreCase(config.getAssertionFormat())) {

			return samlConsumer.consumeAuthAssertion(message, config);

		} else {

			throw new SingleSignOnException(new StringBuilder("Unsupported assertion format [").append(config.getAssertionFormat()).append("]").toString());

		}

	}

}
