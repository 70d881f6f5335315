/*
 * A stand-in for the single sign-on server, for trying the example and for the tests; it is not
 * the real server. GET /SSO asks for a user name, trusts whatever is typed, and posts a SAML 1.1
 * response and a JSON assertion for that user, both signed with the key in stubs/sso-server.p12,
 * to the application's "shire" URL. GET /SLO only says that the user is signed out.
 */
package idp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xml.security.signature.XMLSignature;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLSubject;

public class SingleSignOnServerStub extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final String KEYSTORE = "stubs/sso-server.p12";

	private static final char[] PASSWORD = "changeit".toCharArray();

	private static final long MINUTE = 60000;

	private PrivateKey key;

	@Override
	public void init() throws ServletException {
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, PASSWORD);
			key = (PrivateKey) store.getKey("sso-server", PASSWORD);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String user = request.getParameter("user");
		String shire = request.getParameter("shire");
		String target = request.getParameter("target");
		StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body>");
		if ("/SLO".equals(request.getPathInfo())) {
			page.append("<p>You are signed out of the single sign-on server.</p>");
		} else if (!"/SSO".equals(request.getPathInfo())) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		} else if (user == null || user.trim().isEmpty()) {
			page.append("<form method=\"get\" action=\"SSO\"><p>Single sign-on stand-in. User name: <input name=\"user\"></p>");
			hidden(page, "shire", shire);
			hidden(page, "target", target);
			page.append("<button>Sign on</button></form>");
		} else {
			page.append("<form method=\"post\" action=\"").append(escape(shire)).append("\"><p>Signed on as ").append(escape(user)).append("</p>");
			try {
				hidden(page, "SAMLResponse", saml(user.trim(), shire));
				hidden(page, "JSONResponse", json(user.trim()));
			} catch (Exception e) {
				throw new ServletException(e);
			}
			hidden(page, "TARGET", target);
			page.append("<button>Continue</button></form><script>document.forms[0].submit();</script>");
		}
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.print(page.append("</body></html>"));
	}

	private String saml(String user, String recipient) throws Exception {
		long now = System.currentTimeMillis();
		SAMLSubject subject = new SAMLSubject(new SAMLNameIdentifier(user, null, null), Collections.singleton(SAMLSubject.CONF_BEARER), null, null);
		SAMLAttribute attribute = new SAMLAttribute("appLoginID", "urn:sso:attributes", null, 0, Collections.singleton(user));
		SAMLAssertion assertion = new SAMLAssertion("sso-server-stand-in", new Date(now - MINUTE), new Date(now + 5 * MINUTE), null, null,
				Collections.singleton(new SAMLAttributeStatement(subject, Collections.singleton(attribute))));
		SAMLResponse response = new SAMLResponse(null, recipient, Collections.singleton(assertion), null);
		response.sign(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1, key, null);
		return Base64.toBase64String(response.toString().getBytes("UTF-8"));
	}

	// signs {"assertion":{...}} as the client serializes it again, then adds the "sign" member
	private String json(String user) throws Exception {
		long now = System.currentTimeMillis();
		JSONObject message = new JSONObject().put("assertion", new JSONObject().put("appLoginID", user).put("uniformName", user)
				.put("notBefore", now - MINUTE).put("notAfter", now + 5 * MINUTE));
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(message.toString().getBytes("UTF-8"));
		message.put("sign", Base64.toBase64String(signature.sign()));
		return Base64.toBase64String(message.toString().getBytes("UTF-8"));
	}

	private static void hidden(StringBuilder page, String name, String value) {
		if (value != null) {
			page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(value)).append("\">");
		}
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
