/*
 * Drives HTTP single sign-on, sign-out and a private logout operation inside a servlet filter
 * chain. handleSingleSignOn reads an assertion from a request parameter chosen by the configured
 * format and turns it into a LocalPrincipal through singleSignOn(message, config). It stores that
 * principal in a new session, then either redirects to a local TARGET or continues the chain with
 * an HttpSingleSignOnReqWrapper that reports the principal. With no assertion and no stored
 * principal, the user is redirected to the sign-on URL. Sign-out removes the principal and can
 * wrap the response so that its first header-complete point becomes a redirect.
 */
package small.danfer.sso.http;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import small.danfer.sso.SingleSignOnConfig;
import small.danfer.sso.SingleSignOnConfigHolder;
import small.danfer.sso.SingleSignOnConstants;
import small.danfer.sso.SingleSignOnException;
import small.danfer.sso.SingleSignOnService;
import small.danfer.sso.assertion.LocalPrincipal;

public class HttpSingleSignOnService extends SingleSignOnService {
	private static Logger log = LoggerFactory.getLogger(HttpSingleSignOnService.class);

	public LocalPrincipal singleSignOn(HttpServletRequest request) throws SingleSignOnException {
		return singleSignOn(request, SingleSignOnConfigHolder.getConfig());
	}

	/**
	 * A missing parameter leaves message null, and it is still passed on; an unknown format
	 * throws.
	 */
	public LocalPrincipal singleSignOn(HttpServletRequest request, SingleSignOnConfig config) throws SingleSignOnException {
		String message = null;
		if(SingleSignOnConstants.ASSERTION_FORMAT_SAML.equalsIgnoreCase(config.getAssertionFormat())) {
			message = request.getParameter("SAMLResponse");
		} else if(SingleSignOnConstants.ASSERTION_FORMAT_JSON.equalsIgnoreCase(config.getAssertionFormat())) {
			message = request.getParameter("JSONResponse");
		} else {
			throw new SingleSignOnException(new StringBuilder("Unsupported assertion format [").append(config.getAssertionFormat()).append("]").toString());
		}

		return singleSignOn(message, config);
	}

	public void handleSingleSignOn(HttpServletRequest request, HttpServletResponse response, FilterChain chain, SingleSignOnConfig config) throws SingleSignOnException, IOException, ServletException {
		LocalPrincipal principal = null;

		String message = null;

		// Unlike singleSignOn(request, config), an unknown format isn't an error here: message
		// stays null and the request is handled as one without an assertion.
		if(SingleSignOnConstants.ASSERTION_FORMAT_SAML.equalsIgnoreCase(config.getAssertionFormat())) {
			message = request.getParameter("SAMLResponse");
		} else if(SingleSignOnConstants.ASSERTION_FORMAT_JSON.equalsIgnoreCase(config.getAssertionFormat())) {
			message = request.getParameter("JSONResponse");
		}

		if(message != null) {
			principal = singleSignOn(message, config);

			// Sign-on moves the session's attributes to a new session, so an id known before it
			// doesn't share the signed-on session.
			HttpSession session = request.getSession(false);
			HashMap<String, Object> attributes = new HashMap<String, Object>();
			if(session != null) {
				// The names are copied into a list before invalidate, because an invalidated
				// session's attributes can't be read.
				for(String name : Collections.list(session.getAttributeNames())) {
					attributes.put(name, session.getAttribute(name));
				}
				session.invalidate();
			}
			session = request.getSession(true);
			for(Map.Entry<String, Object> attribute : attributes.entrySet()) {
				session.setAttribute(attribute.getKey(), attribute.getValue());
			}

			session.setAttribute(SingleSignOnConstants.SSO_LOGON_PRINCIPLE, principal);

			if(log.isDebugEnabled()) {
				log.debug(new StringBuilder("User logoned succeed, logon user is [").append(principal.getName()).append("]").toString());
			}

			String target = request.getParameter("TARGET");

			if(config.isRedirectToTarget() && target != null && !target.trim().isEmpty()) {
				// getParameter has already decoded the value once; this decodes it a second time.
				String location = URLDecoder.decode(target, "iso-8859-1");
				// A target that fails the check is logged, and the chain continues instead of
				// redirecting.
				if(isLocalTarget(request, location)) {
					response.sendRedirect(location);
					return;
				}
				log.warn(new StringBuilder("Ignored redirect target outside current host [").append(location).append("]").toString());
			}

		} else {
			if(request.getSession().getAttribute(SingleSignOnConstants.SSO_LOGON_PRINCIPLE) == null) {
				response.sendRedirect(getSingleSignOnURL(config));
				return;
			} else {
				if(log.isDebugEnabled()) {
					// The principal is read only for the debug message; the chain's request
					// wrapper reads it from the session itself.
					principal = (LocalPrincipal) request.getSession().getAttribute(SingleSignOnConstants.SSO_LOGON_PRINCIPLE);
					log.debug(new StringBuilder("User has logoned , logon user is [").append(principal.getName()).append("]").toString());
				}
			}
		}

		if(chain != null) {
			chain.doFilter(new HttpSingleSignOnReqWrapper(request), response);
		}
	}

	/**
	 * Relative references with no scheme or authority pass unless they start with "//", which
	 * browsers treat as naming a host. Absolute ones must be http or https and name the request's
	 * server, with the port ignored. For example, "/app/home" passes and "mailto:x" fails.
	 */
	private static boolean isLocalTarget(HttpServletRequest request, String target) {
		try {
			URI uri = new URI(target);
			if(uri.getScheme() == null && uri.getRawAuthority() == null) {
				return !target.startsWith("//");
			}
			String scheme = uri.getScheme();
			if(!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
				return false;
			}
			return uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch(URISyntaxException e) {
			return false;
		}
	}

	public void handleSingleSignOut(HttpServletRequest request, HttpServletResponse response, FilterChain chain, SingleSignOnConfig config) throws SingleSignOnException, IOException, ServletException {

		ServletResponse outResponse = response;

		// Calling getSession() creates a session if none exists.
		request.getSession().removeAttribute(SingleSignOnConstants.SSO_LOGON_PRINCIPLE);

		final String behavior = config.getLogoutBehavior();

		if(!SingleSignOnConstants.SSO_APPLICATION_LOGOUT_NONE.equalsIgnoreCase(behavior)) {
			final String redirectURL = config.getLogoutRedirectURL();

			// The redirect runs when downstream first writes body bytes, flushes, sends an error
			// or redirects; a downstream that does none of these gets no redirect. If downstream
			// calls sendRedirect, the hook's redirect commits first and the downstream one is
			// skipped, because the wrapper checks isCommitted after the hook.
			outResponse = new HttpSingleSignOnRepWrapper(response) {

				@Override
				protected void onHeaderComplete() {
					super.onHeaderComplete();

					try {
						String url = null;
						if(SingleSignOnConstants.SSO_APPLICATION_LOGOUT_REDIRECT.equalsIgnoreCase(behavior)) {
							url = redirectURL;
						} else if(SingleSignOnConstants.SSO_APPLICATION_LOGOUT_SSOUT.equalsIgnoreCase(behavior)) {
							url = getSingleSignOutURL();
						}

						if(log.isDebugEnabled()) {
							log.debug(new StringBuilder("Redirect to [").append(url).append("]").toString());
						}
						// This is the wrapper's own sendRedirect; the header flag is already set,
						// so it doesn't re-enter this hook.
						sendRedirect(url);
					} catch(IOException e) {
						log.debug(e.getMessage(), e);
					}
				}
			};
		}

		if(chain != null) {
			chain.doFilter(request, outResponse);
		}
	}

	public void handlePrivateOperation(HttpServletRequest request, HttpServletResponse response, FilterChain chain, SingleSignOnConfig config) throws SingleSignOnException, IOException, ServletException {

		String operation = request.getParameter("operation");

		if("logout".equalsIgnoreCase(operation)) {

			// getSession(true) makes sure there is a session to invalidate.
			request.getSession(true).invalidate();

			response.setStatus(HttpServletResponse.SC_OK);

			// Answers with an empty text/javascript body and Content-Length 0, and doesn't call
			// the chain.
			byte[] content = new byte[] {};

			response.setContentType("text/javascript");
			response.setCharacterEncoding("UTF-8");
			response.setContentLength(content.length);
			response.getOutputStream().write(content);

			log.debug("do logout operation, invalidate current session");

		} else {
			if(chain != null) {
				chain.doFilter(request, response);
			}
		}
	}
}
