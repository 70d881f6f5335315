/*
 * Declares a single-method contract that maps a principal to its group names.
 */
package small.danfer.sso.weblogic;

import java.security.Principal;

public interface AuthorityCallbackHandler {
	public String[] getGroups(Principal user);
}
