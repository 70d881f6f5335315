/*
 * Lets code change request parameters while the rest of the request stays the wrapped one. On the
 * first change, the original parameters are copied once into a MultiMap. From then on, every
 * parameter getter reads that map instead of the wrapped request. The remote user and principal
 * come from the session attribute that sign-on stores, with the wrapped request's values as the
 * fallback.
 */
package small.danfer.sso.http;

import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import small.danfer.sso.SingleSignOnConstants;
import small.danfer.sso.util.MultiMap;

public class HttpSingleSignOnReqWrapper extends HttpServletRequestWrapper {

	private static String _user_identity_key = SingleSignOnConstants.SSO_LOGON_PRINCIPLE;

	private MultiMap< String > params = new MultiMap< String >();
	private boolean _paramsModified = false;
	private boolean _originalParamsMerged = false;

	public HttpSingleSignOnReqWrapper(HttpServletRequest request) {
		super(request);
	}

	public void setParameter(String name, String value) {
		// The flag switches the getters to params; the merge runs before the put so the copy of
		// the originals can't overwrite the new value.
		_paramsModified = true;

		mergeOriginalParameter();

		String[] values = new String[1];
		values[0] = value;
		params.put(name, values);
	}

	public void addParameter(String name, String value) {
		_paramsModified = true;

		mergeOriginalParameter();

		// Appends to the current values: with ["1"] stored, adding "2" gives ["1","2"], and a name
		// with no values gets a one-element array.
		String[] values = params.get(name);

		if(values == null) {
			values = new String[1];
		} else {
			String[] oldVals = values;
			values = new String[values.length + 1];
			System.arraycopy(oldVals, 0, values, 0, oldVals.length);
		}

		values[values.length - 1] = value;

		params.put(name, values);
	}

	public void setParameter(String name, String[] values) {
		_paramsModified = true;

		mergeOriginalParameter();

		params.put(name, values);
	}

	@Override
	public String getParameter(String name) {
		if(_paramsModified) {
			return params.getValue(name, 0);
		} else {
			return super.getParameter(name);
		}
	}

	@Override
	public Map< String, String[] > getParameterMap() {
		if(_paramsModified) {
			return Collections.unmodifiableMap(params.toStringArrayMap());
		} else {
			return super.getParameterMap();
		}
	}

	@Override
	public Enumeration< String > getParameterNames() {
		if(_paramsModified) {
			Map< String, String[] > parameters = params.toStringArrayMap();
			return Collections.enumeration(parameters.keySet());
		} else {
			return super.getParameterNames();
		}
	}

	@Override
	public String[] getParameterValues(String name) {
		if(_paramsModified) {
			// Reads through the unmodifiable map built from params.
			Map< String, String[] > parameters = getParameterMap();
			if(parameters != null) {
				return parameters.get(name);
			}
			return null;
		} else {
			return super.getParameterValues(name);
		}
	}

	@Override
	public String getRemoteUser() {
		// Calling getSession() creates a session if the request has none.
		Principal principal = (Principal) getSession().getAttribute(_user_identity_key);
		if(principal != null) {
			return principal.getName();
		}
		return super.getRemoteUser();
	}

	@Override
	public Principal getUserPrincipal() {
		Principal principal = (Principal) getSession().getAttribute(_user_identity_key);
		if(principal != null) {
			return principal;
		}
		return super.getUserPrincipal();
	}

	/**
	 * Uses the wrapped request's getters, since the overridden ones would read params itself. The
	 * flag is set first so the copy runs only once, and names whose values are null are skipped.
	 */
	private synchronized void mergeOriginalParameter() {

		if(_originalParamsMerged) {
			return;
		} else {
			_originalParamsMerged = true;
		}

		Enumeration< String > names = super.getParameterNames();
		if(names == null) {
			return;
		} else {
			while(names.hasMoreElements()) {
				String name = names.nextElement();
				String[] values = super.getParameterValues(name);
				if(values != null) {
					params.put(name, values);
				}
			}
		}
	}

}
