/*
 * Checked exception for configuration, parsing and assertion failures in the SSO client,
 * optionally wrapping the cause.
 */
package small.danfer.sso;

public class SingleSignOnException extends Exception {

	public SingleSignOnException(String message) {

		super(message);

	}

	public SingleSignOnException(Throwable e) {

		super(e);

	}

	public SingleSignOnException(String message, Throwable e) {

		super(message, e);

	}

	private static final long serialVersionUID = 1L;

}
