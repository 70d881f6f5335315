/*
 * One Jetty server on a free port serves the example web app at "/", plus extra contexts that some
 * tests add, each with SingleSignOnFilter and its own init parameters. HttpURLConnection with
 * redirects off plays the browser, and a JVM-wide CookieManager carries the session cookie between
 * requests; it is cleared before each test. A sign-on fetches /idp/SSO with a user name, then
 * posts that page's hidden fields back to the consumer URL. The filter and the tests share the
 * static SingleSignOnConfigHolder, so before each test it is reset to the example's
 * sso-config.properties, pointed at this server.
 */
package small.danfer.sso.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.DispatcherType;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import small.danfer.sso.SingleSignOnConfigHolder;
import small.danfer.sso.SingleSignOnConfigLoader;
import small.danfer.sso.SingleSignOnConstants;

/**
 * Runs the example web application, with its stand-in sign-on server, in Jetty, and uses it as a
 * browser would.
 */
public class SingleSignOnFilterTest {

	/**
	 * Port 0 lets the system pick a free port; start() reads the actual port back into base.
	 */
	private static Server server = new Server(0);

	/**
	 * Contexts added to the collection after the server has started are started by context()
	 * itself.
	 */
	private static ContextHandlerCollection contexts = new ContextHandlerCollection();

	private static String base;

	/** The application behind the filter; /app/request and /app/response use the wrappers as a caller would. */
	public static class ApplicationServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// The test expects "HELLO 201 a": the body, trimmed and upper-cased, then the status,
			// then the first of the two X-Note values. With ?late, onContentComplete appends "
			// late" after the servlet's own setContent.
			if ("/response".equals(request.getPathInfo())) {
				HttpSingleSignOnRepWrapper wrapper = new HttpSingleSignOnRepWrapper(response) {
					@Override
					protected void onContentComplete() {
						if (request.getParameter("late") != null) {
							setContent(getContent() + " late");
						}
					}
				};
				// Caching is turned on before anything is written, so the body is held and can be
				// read and replaced; responseWrapperRecordsAndReplacesTheCachedBody expects the
				// client to get only the replaced body.
				wrapper.setCacheContent();
				wrapper.setStatus(201);
				wrapper.addHeader("X-Note", "a");
				wrapper.addHeader("X-Note", "b");
				wrapper.addCookie(new Cookie("note", "c"));
				OutputStream out = wrapper.getOutputStream();
				if (request.getParameter("gzip") != null) {
					wrapper.setHeader("Content-Encoding", "gzip");
					out = new GZIPOutputStream(out);
				}
				out.write("hello".getBytes("ISO-8859-1"));
				// finish writes the rest of the compressed data and the gzip trailer without
				// closing the wrapper's stream, so getContent sees the whole body. The gzip test
				// expects that body to read back as text and to be sent compressed.
				if (out instanceof GZIPOutputStream) {
					((GZIPOutputStream) out).finish();
				}
				wrapper.setContent(wrapper.getContent().trim().toUpperCase() + " " + wrapper.getStatus() + " " + wrapper.getHeader("X-Note"));
				// Closing the stream ends the cached body, and onContentComplete still runs
				// afterwards: the late case expects 16 bytes, not 11.
				wrapper.getOutputStream().close();
			} else if ("/request".equals(request.getPathInfo())) {
				HttpSingleSignOnReqWrapper wrapped = new HttpSingleSignOnReqWrapper(request);
				// setParameter replaces "a" from the query, addParameter adds to the query's "b"
				// values, and "c" exists only in the wrapper.
				wrapped.setParameter("a", "set");
				wrapped.addParameter("b", "added");
				wrapped.addParameter("c", "new");
				Principal principal = wrapped.getUserPrincipal();
				// The names pass through a TreeSet so the printed order is fixed, whatever order
				// the wrapper returns them in. The user and principal come from the session set up
				// by a sign-on.
				response.getWriter().print(wrapped.getParameter("a") + " " + Arrays.toString(wrapped.getParameterValues("b")) + " "
						+ wrapped.getParameter("keep") + " " + new TreeSet<String>(Collections.list(wrapped.getParameterNames())) + " "
						+ wrapped.getParameterMap().size() + " " + wrapped.getRemoteUser() + " " + principal.getName());
			} else {
				PrintWriter writer = response.getWriter();
				// Prints "user=null" when no principal is set, so a response shows which user, if
				// any, the filter let through.
				writer.print("user=" + request.getRemoteUser());
				writer.flush();
			}
		}
	}

	@BeforeAll
	public static void start() throws Exception {
		// Path and config are both cleared, so nothing another test class left in the static
		// holder is used before useConfig runs.
		SingleSignOnConfigHolder.setConfigFilePath(null);
		SingleSignOnConfigHolder.setConfig(null);
		WebAppContext example = new WebAppContext("example", "/");
		// Parent-first class loading makes the web app use the test class path's
		// SingleSignOnConfigHolder, so configs loaded by the tests reach its filter.
		example.setParentLoaderPriority(true);
		example.addServlet(ApplicationServlet.class, "/logon");
		example.addServlet(ApplicationServlet.class, "/app/*");
		contexts.addHandler(example);
		server.setHandler(contexts);
		server.start();
		base = "http://localhost:" + server.getConnectors()[0].getLocalPort();
		// Set as the JVM default with ACCEPT_ALL, so every HttpURLConnection stores and resends
		// cookies, including the session cookie for localhost.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	@AfterAll
	public static void stop() throws Exception {
		server.stop();
	}

	@BeforeEach
	public void signedOutWithTheExampleConfig() throws Exception {
		((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		SingleSignOnConfigHolder.setConfigFilePath(null);
		useConfig();
	}

	/** The example's config, pointed at this server's port, with the given changes. */
	private static void useConfig(String... changes) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream("example/sso-config.properties")) {
			properties.load(in);
		}
		properties.setProperty("sso.base.url", base + "/idp");
		properties.setProperty("assertion.consumer.url", base + "/logon");
		for (int i = 0; i < changes.length; i += 2) {
			properties.setProperty(changes[i], changes[i + 1]);
		}
		new SingleSignOnConfigLoader().load(properties);
	}

	/**
	 * Adds a context with sessions under the given path, with the filter on every request and
	 * ApplicationServlet for all paths. A null init value is skipped, so the filter sees that
	 * parameter as absent.
	 */
	private static ServletContextHandler context(String path, String... initParams) throws Exception {
		ServletContextHandler context = new ServletContextHandler(contexts, path, ServletContextHandler.SESSIONS);
		FilterHolder filter = context.addFilter(SingleSignOnFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		for (int i = 0; i < initParams.length; i += 2) {
			if (initParams[i + 1] != null) {
				filter.setInitParameter(initParams[i], initParams[i + 1]);
			}
		}
		context.addServlet(ApplicationServlet.class, "/*");
		context.start();
		return context;
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static HttpURLConnection open(String url, String form) throws IOException {
		// A URL without "http" is taken as relative to base. Redirects are not followed, so a 302
		// and its Location can be checked.
		HttpURLConnection connection = (HttpURLConnection) new URL(url.startsWith("http") ? url : base + url).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes("UTF-8"));
			// setDoOutput makes this a POST. HttpURLConnection sends lazily, and asking for the
			// response code sends the form even when the caller then reads only headers.
			connection.getResponseCode(); // sends the form now
		}
		return connection;
	}

	private static String body(HttpURLConnection connection) throws IOException {
		// getInputStream throws for codes of 400 and above, so those bodies are read from
		// getErrorStream. The \A delimiter makes Scanner return the whole stream, and an empty
		// body gives "".
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	/** Posts the stand-in's form to its action, as the browser does. */
	private static HttpURLConnection submit(String page) throws IOException {
		// Posts each name="..." value="..." pair the page contains to the form's action. The user
		// input has no value attribute, so it is skipped. Only &amp; is turned back into &, and a
		// trailing & is left at the end of the form.
		Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
		assertTrue(action.find());
		StringBuilder form = new StringBuilder();
		Matcher input = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
		while (input.find()) {
			form.append(input.group(1)).append('=').append(encode(input.group(2).replace("&amp;", "&"))).append('&');
		}
		return open(action.group(1).replace("&amp;", "&"), form.toString());
	}

	private static HttpURLConnection signOn(String user, String shire, String target) throws IOException {
		// Giving user in the first request leads straight to the signed-on page, whose form is
		// posted to shire; the logon response comes back. The user name is not encoded, so it must
		// need no escaping.
		return submit(body(open("/idp/SSO?shire=" + encode(shire) + "&target=" + encode(target) + "&user=" + user, null)));
	}

	@Test
	public void redirectsUnsignedRequestsForBlackListedPathsOnly() throws Exception {
		HttpURLConnection secure = open("/secure/?a=1", null);
		assertEquals(302, secure.getResponseCode());
		// The example config is expected to protect /secure/ but not /index.html. The Location
		// carries the time as digits, the consumer URL as shire, and the whole requested URL,
		// query included, as target.
		assertTrue(secure.getHeaderField("Location").matches(Pattern.quote(base + "/idp/SSO?providerId=example&time=") + "\\d+"
				+ Pattern.quote("&shire=" + encode(base + "/logon") + "&target=" + encode(base + "/secure/?a=1"))));
		assertEquals(200, open("/index.html", null).getResponseCode());
	}

	@Test
	public void whiteListAloneCountsAndNamesThePathsThatPass() throws Exception {
		// Once whiteURI is given, only the paths it names pass; "/white/other" is on neither list
		// and is still redirected. The spaces around the comma are trimmed when the patterns are
		// split.
		context("/white", "blackURI", "/black/*", "whiteURI", "/public/*, *.css");
		assertEquals(200, open("/white/public/page", null).getResponseCode());
		assertEquals(200, open("/white/style.css", null).getResponseCode());
		assertEquals(302, open("/white/black/page", null).getResponseCode());
		assertEquals(302, open("/white/other", null).getResponseCode());
	}

	private static String cookies() {
		return ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().toString();
	}

	@Test
	public void signsOnThroughTheStandInAndFollowsTheTarget() throws Exception {
		String location = open("/secure/", null).getHeaderField("Location");
		String session = cookies();
		HttpURLConnection logon = submit(body(open(location + "&user=alice", null)));
		assertEquals(302, logon.getResponseCode());
		// A changed cookie list shows that signing on gave the browser a new session cookie.
		assertNotEquals(session, cookies());
		assertEquals(base + "/secure/", logon.getHeaderField("Location"));
		assertTrue(body(open("/secure/", null)).contains("Secure page"));
	}

	@Test
	public void logonGoesOnAsThePrincipalWhenTargetIsForeignOrMissing() throws Exception {
		useConfig("assertion.format", "JSON");
		// A target on another host is expected not to be followed, so the logon request goes on to
		// the servlet as bob.
		HttpURLConnection logon = signOn("bob", base + "/logon", "http://elsewhere.example/");
		assertEquals("user=bob", body(logon));

		// The session keeps bob signed on. After the cookies are cleared, the same path redirects
		// to sign-on again.
		assertEquals("user=bob", body(open("/logon", null)));
		((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		HttpURLConnection unsigned = open("/logon", null);
		assertEquals(302, unsigned.getResponseCode());
		assertTrue(unsigned.getHeaderField("Location").startsWith(base + "/idp/SSO?providerId=example&time="));

		// A JSONResponse that fails verification is expected to end in a 500, with no principal
		// left behind, as the redirect on the next line shows.
		assertEquals(500, open("/logon", "JSONResponse=" + encode("eyJhc3NlcnRpb24iOnt9fQ==")).getResponseCode());
		assertEquals(302, open("/secure/", null).getResponseCode());
	}

	@Test
	public void logoutRemovesThePrincipalAndSignsOutOfTheServer() throws Exception {
		signOn("alice", base + "/logon", base + "/secure/");
		// By default, logout redirects to the server's SLO address with the provider id and the
		// time.
		HttpURLConnection logout = open("/logout", null);
		assertEquals(302, logout.getResponseCode());
		assertTrue(logout.getHeaderField("Location").matches(Pattern.quote(base + "/idp/SLO?providerId=example&time=") + "\\d+"));
		assertTrue(body(open(logout.getHeaderField("Location"), null)).contains("signed out"));
		assertEquals(302, open("/secure/", null).getResponseCode());
	}

	@Test
	public void logoutRedirectsOrLetsTheResponseThrough() throws Exception {
		// REDIRECT sends the browser to the configured URL. NONE lets the request through to the
		// example app, which has nothing at /logout and answers 404; in both cases the principal
		// is gone.
		useConfig("sso.application.logout.behavior", "REDIRECT", "sso.application.logout.redirect.url", base + "/index.html");
		signOn("alice", base + "/logon", base + "/secure/");
		assertEquals(base + "/index.html", open("/logout", null).getHeaderField("Location"));
		assertEquals(302, open("/secure/", null).getResponseCode());

		useConfig("sso.application.logout.behavior", "NONE");
		signOn("alice", base + "/logon", base + "/secure/");
		assertEquals(404, open("/logout", null).getResponseCode());
		assertEquals(302, open("/secure/", null).getResponseCode());
	}

	@Test
	public void privateLogoutOperationInvalidatesTheSession() throws Exception {
		signOn("alice", base + "/logon", base + "/secure/");
		// The private logout operation answers 200 with an empty text/javascript body and
		// invalidates the session. Any other operation name gives 404.
		HttpURLConnection operation = open(SingleSignOnConstants.DEFAULT_PRIVATE_OPERATION_URI + "?operation=logout", null);
		assertEquals(200, operation.getResponseCode());
		assertTrue(operation.getContentType().startsWith("text/javascript"));
		assertEquals("", body(operation));
		assertEquals(302, open("/secure/", null).getResponseCode());
		assertEquals(404, open(SingleSignOnConstants.DEFAULT_PRIVATE_OPERATION_URI + "?operation=other", null).getResponseCode());
	}

	@Test
	public void logonAndLogoutSharingOnePathAreToldApartByParameters() throws Exception {
		// Logon and logout share /sso and are told apart only by the action parameter. The empty
		// target makes the logon request go on to the servlet, which prints the user.
		context("/same", "blackURI", "/secure/*", "logonURI", "/sso?action=in", "logoutURI", "/sso?action=out");
		assertEquals(302, open("/same/secure/page", null).getResponseCode());
		assertEquals("user=alice", body(signOn("alice", base + "/same/sso?action=in", "")));
		assertEquals(200, open("/same/secure/page", null).getResponseCode());
		assertEquals(302, open("/same/sso?action=out", null).getResponseCode());
		assertEquals(302, open("/same/secure/page", null).getResponseCode());
	}

	@Test
	public void withoutConfigEveryRequestPasses() throws Exception {
		// If the config file cannot be read, the filter has no config and lets every request
		// through.
		SingleSignOnConfigHolder.setConfigFilePath("example/missing.properties");
		assertEquals(200, open("/secure/", null).getResponseCode());
	}

	@Test
	public void autoReloadConfigFalseKeepsTheConfigReadAtStart(@TempDir Path dir) throws Exception {
		File file = dir.resolve("sso.properties").toFile();
		long time = System.currentTimeMillis();
		String[] expected = { "http://before", "http://after" };
		String[] autoReload = { "false", null };
		for (int i = 0; i < 2; i++) {
			write(file, "http://before", time += 10000);
			SingleSignOnConfigHolder.setConfig(null);
			context("/reload" + i, "sso-config-file-path", file.getPath(), "autoReloadConfig", autoReload[i], "blackURI", "/*");
			write(file, "http://after", time += 10000);
			assertTrue(open("/reload" + i + "/page", null).getHeaderField("Location").startsWith(expected[i] + "/SSO?"));
		}
	}

	private static void write(File file, String baseURL, long time) throws IOException {
		// The certificate line makes the written file a loadable config; only the base URL differs
		// between writes.
		Files.write(file.toPath(), ("sso.base.url=" + baseURL + "\nassertion.signature.cert=example/sso-server.pem\n").getBytes("UTF-8"));
		assertTrue(file.setLastModified(time));
	}

	@Test
	public void responseWrapperRecordsAndReplacesTheCachedBody() throws Exception {
		HttpURLConnection plain = open("/app/response", null);
		assertEquals(201, plain.getResponseCode());
		assertEquals(new TreeSet<String>(Arrays.asList("a", "b")), new TreeSet<String>(plain.getHeaderFields().get("X-Note")));
		assertTrue(plain.getHeaderField("Set-Cookie").startsWith("note=c"));
		assertEquals("HELLO 201 a", body(plain));
		// The Content-Length matches the replaced body: "HELLO 201 a" is 11 characters, and "HELLO
		// 201 a late" is 16.
		assertEquals(11, plain.getContentLength());
		HttpURLConnection late = open("/app/response?late", null);
		assertEquals(16, late.getContentLength());
		assertEquals("HELLO 201 a late", body(late));

		HttpURLConnection gzip = open("/app/response?gzip", null);
		// Exactly Content-Length bytes are read and then decompressed; the text must match the
		// plain case.
		byte[] compressed = new byte[gzip.getContentLength()];
		new java.io.DataInputStream(gzip.getInputStream()).readFully(compressed);
		Scanner scanner = new Scanner(new GZIPInputStream(new ByteArrayInputStream(compressed)), "ISO-8859-1").useDelimiter("\\A");
		assertEquals("HELLO 201 a", scanner.next());
	}

	@Test
	public void requestWrapperChangesParametersAndReadsTheSessionPrincipal() throws Exception {
		signOn("alice", base + "/logon", base + "/secure/");
		// Expected: "a" replaced by "set", the query's "2" followed by "added", "keep" unchanged,
		// the four names sorted, a map of 4 entries, and "alice" as both remote user and principal
		// name.
		assertEquals("set [2, added] 3 [a, b, c, keep] 4 alice alice", body(open("/app/request?a=1&b=2&keep=3", null)));
	}

}
