/*
 * Holds the identity extracted from an assertion: uniform name and domain, local login name and
 * password, and multi-valued attributes keyed by name. The local name and password getters fall
 * back to attributes when unset and store the result, so the first read can change the field.
 */
package small.danfer.sso.assertion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimpleLocalPrincipal implements LocalPrincipal, Serializable {
	private static final long serialVersionUID = 1L;
	private String uniformName;
	private String uniformDomain;
	private String localName;
	private String localPass;
	/**
	 * Each name maps to its values in insertion order; getAttributes returns this live list, or
	 * null for an unknown name.
	 */
	private Map<String, ArrayList<String>> attributes = new HashMap<String, ArrayList<String>>();

	public SimpleLocalPrincipal() {
	}

	public SimpleLocalPrincipal(String uniformName, String localName, String localPass) {
		this.uniformName = uniformName;
		this.localName = localName;
		this.localPass = localPass;
	}

	public void setUniformName(String uniformName) {
		this.uniformName = uniformName;
	}

	@Override
	public String getUniformName() {
		return uniformName;
	}

	public void setUniformDomain(String uniformDomain) {
		this.uniformDomain = uniformDomain;
	}

	@Override
	public String getUniformDomain() {
		return uniformDomain;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	@Override
	public String getLocalName() {
		// Fallback order is the explicit value, then the appLoginID attribute, then the
		// appLoginName attribute, then the uniform name; an empty string counts as unset, and the
		// chosen value is kept in the field.
		if (localName == null || localName.equals("")) {
			localName = getAttribute(AssertionConsumer.LOCAL_USERNAME_KEY);
		}
		if (localName == null || localName.equals("")) {
			localName = getAttribute("appLoginName");
		}
		if (localName == null || localName.equals("")) {
			localName = uniformName;
		}
		return localName;
	}

	public void setLocalPass(String localPass) {
		this.localPass = localPass;
	}

	@Override
	public String getLocalPass() {
		if (localPass == null || localPass.equals("")) {
			localPass = getAttribute(AssertionConsumer.LOCAL_PASSWORD_KEY);
		}
		return localPass;
	}

	public void addAttribute(String attributeName, String attributeValue) {
		ArrayList<String> list = attributes.get(attributeName);
		if (list == null) {
			list = new ArrayList<String>();
			attributes.put(attributeName, list);
		}
		list.add(attributeValue);
	}

	/**
	 * Creates the entry even when the iterator is null or empty, leaving an empty list for which
	 * getAttribute returns null; values are stored through toString.
	 */
	public void addAttribute(String attributeName, Iterator<?> values) {
		ArrayList<String> list = attributes.get(attributeName);
		if (list == null) {
			list = new ArrayList<String>();
			attributes.put(attributeName, list);
		}
		while (values != null && values.hasNext()) {
			list.add(values.next().toString());
		}
	}

	@Override
	public String getAttribute(String attributeName) {
		ArrayList<String> list = attributes.get(attributeName);
		return list != null && list.size() > 0 ? list.get(0) : null;
	}

	@Override
	public List<String> getAttributes(String attributeName) {
		return attributes.get(attributeName);
	}

	@Override
	public String getName() {
		return getLocalName();
	}

}
