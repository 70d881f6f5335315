/*
 * Defines the contract for turning a single sign-on response, given as text or raw bytes, into a
 * LocalPrincipal using the supplied configuration, plus the assertion keys that carry local login
 * credentials.
 */
package small.danfer.sso.assertion;

import small.danfer.sso.SingleSignOnConfig;
import small.danfer.sso.SingleSignOnException;

public abstract class AssertionConsumer {
	public static final String LOCAL_USERNAME_KEY = "appLoginID";
	public static final String LOCAL_PASSWORD_KEY = "appLoginPass";
	public static final String __UTF8 = "UTF-8";

	public abstract LocalPrincipal consumeAuthAssertion(String authResponse, SingleSignOnConfig singleSignOnConfig) throws SingleSignOnException;

	public abstract LocalPrincipal consumeAuthAssertion(byte[] authResponse, SingleSignOnConfig singleSignOnConfig) throws SingleSignOnException;
}
