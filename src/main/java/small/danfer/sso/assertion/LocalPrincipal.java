/*
 * Principal exposing a uniform identity and domain, local login credentials, and named attributes
 * with single- or multi-value access.
 */
package small.danfer.sso.assertion;

import java.security.Principal;
import java.util.List;

public interface LocalPrincipal extends Principal {

	public String getUniformName();

	public String getUniformDomain();

	public String getLocalName();

	public String getLocalPass();

	public String getAttribute(String name);

	public List<String> getAttributes(String name);

}
