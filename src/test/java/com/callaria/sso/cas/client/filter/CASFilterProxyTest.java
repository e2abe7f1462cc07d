/*
 * Runs the web app of src/main/webapp in Jetty against the SSO server from stubs and checks the
 * filter's behaviour end to end. startApp copies the app's files into a temporary folder, applies
 * text edits to them to vary the setup, and returns the live CASFilterProxy so a test can read its
 * fields. Two HTTP clients share one cookie store: one follows redirects like a browser, and the
 * other stops at each 302 so the Location header can be read. Everything printed to System.out is
 * also kept in a buffer, so a test can check what the principal consumer printed after a mark.
 * Each test must call startApp, because stopApp stops the server without checking for null.
 */
package com.callaria.sso.cas.client.filter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CasServer;
import test.ConsumeSSOPrincipal;

/**
 * The filter's jobs, with the web app of src/main/webapp in Jetty and the stand-in SSO server.
 */
public class CASFilterProxyTest {

	/**
	 * Host and port match the address that startApp binds.
	 */
	private static final String APP = "http://127.0.0.1:8080";
	private static final String SSO = CasServer.BASE_URL + "/ssoservice";
	/**
	 * Copy of everything printed since startSsoServer, kept for the whole class; tests read the
	 * part after a size taken as a mark.
	 */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/**
	 * Both clients use this store, so a session cookie set through one is sent by the other; the
	 * null store argument gives the default in-memory store.
	 */
	private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	private final HttpClient browser = client(HttpClient.Redirect.NORMAL);
	private final HttpClient noRedirect = client(HttpClient.Redirect.NEVER);
	/**
	 * Server of the current test; startApp replaces it.
	 */
	private Server app;

	/** Shows the app the remote address that the filter hands it. */
	public static class RemoteAddrServlet extends HttpServlet {
		/**
		 * Lets a test read the address the app sees; startApp mounts it at /remoteAddr.
		 */
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			res.getWriter().print(req.getRemoteAddr());
		}
	}

	/**
	 * System.out is wrapped before the SSO server starts so that its output, and the app's, is
	 * captured too.
	 */
	@BeforeClass
	public static void startSsoServer() throws Exception {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				// ByteArrayOutputStream.write is synchronized on the buffer, which printedSince
				// also locks to get a consistent size and byte array.
				printed.write(b);
			}
		}, true, "UTF-8"));
		CasServer.start();
	}

	@After
	public void stopApp() throws Exception {
		app.stop();
	}

	/** Starts the web app of src/main/webapp, each (text, replacement) pair of edits applied to its files. */
	private CASFilterProxy startApp(String... edits) throws Exception {
		// Stopping the previous server frees port 8080 so one test can restart the app with other
		// edits.
		if (app != null)
			app.stop();
		Path dir = Files.createTempDirectory("webapp");
		// Only these three files are copied, so any other path, such as /logo.png, answers 404
		// once the filter lets it through.
		for (String name : new String[] { "WEB-INF/web.xml", "WEB-INF/sso-client.xml", "index.html" }) {
			String text = new String(Files.readAllBytes(Paths.get("src/main/webapp", name)), UTF_8);
			// Edits are (text, replacement) pairs applied in order to all three files, each
			// replacing every match; for example ("a", "b", "b", "c") turns "a" into "c". Text
			// that is not found leaves a file unchanged.
			for (int i = 0; i < edits.length; i += 2)
				text = text.replace(edits[i], edits[i + 1]);
			Files.createDirectories(dir.resolve(name).getParent());
			Files.write(dir.resolve(name), text.getBytes(UTF_8));
		}
		WebAppContext context = new WebAppContext(dir.toString(), "/");
		// Makes the app load CASFilterProxy from the test classpath, so the cast when returning
		// the filter below works.
		context.setParentLoaderPriority(true);
		// Makes a filter init failure throw from app.start, which loadsTheConfigFile relies on.
		context.setThrowUnavailableOnStartupException(true);
		context.addServlet(RemoteAddrServlet.class, "/remoteAddr");
		app = new Server(new InetSocketAddress("127.0.0.1", 8080));
		app.setHandler(context);
		app.start();
		// Filter name as declared in web.xml.
		return (CASFilterProxy) context.getServletHandler().getFilter("CASFilterProxy").getFilter();
	}

	private HttpClient client(HttpClient.Redirect redirect) {
		return HttpClient.newBuilder().cookieHandler(cookies).followRedirects(redirect)
				.version(HttpClient.Version.HTTP_1_1).build();
	}

	private static HttpResponse<String> get(HttpClient client, String url, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		if (headers.length > 0)
			request.headers(headers);
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Posts fixed credentials as a urlencoded form.
	 */
	private static HttpResponse<String> postLogin(HttpClient client, URI form) throws Exception {
		return client.send(HttpRequest.newBuilder(form).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=alice&password=secret")).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** Visits url, which leads to the SSO server's login form, and logs in there. */
	private HttpResponse<String> logIn(String url) throws Exception {
		HttpResponse<String> form = get(browser, url);
		assertTrue(form.body(), form.body().contains("<form"));
		// form.uri() is the login page's final URI after redirects, query included, so the POST
		// returns to the same page.
		return postLogin(browser, form.uri());
	}

	/**
	 * First cookie with the name for any domain, or null.
	 */
	private String cookie(String name) {
		for (HttpCookie cookie : cookies.getCookieStore().getCookies())
			if (cookie.getName().equals(name))
				return cookie.getValue();
		return null;
	}

	private static String location(HttpResponse<String> response) {
		return response.headers().firstValue("Location").orElse(null);
	}

	/**
	 * Decodes the bytes printed after mark, which was taken from printed.size() before the
	 * requests.
	 */
	private static String printedSince(int mark) {
		synchronized (printed) {
			return new String(printed.toByteArray(), mark, printed.size() - mark, UTF_8);
		}
	}

	@Test
	public void logsInAtTheSsoServerAndHandsTheUserToTheConsumer() throws Exception {
		startApp();
		int mark = printed.size();
		HttpResponse<String> page = logIn(APP + "/index.html");
		assertEquals(APP + "/index.html", page.uri().toString());
		assertTrue(page.body().contains("You have reached the application."));
		assertEquals("true", cookie("callaria_participate_sso_flag"));
		String consumed = printedSince(mark);
		assertTrue(consumed, consumed.contains("name=Alice Liu") && consumed.contains("clientAccount=alice01"));
	}

	@Test
	public void loadsTheConfigFile() throws Exception {
		// Adds a loginPage line after site.rmi.enable=false, checking that known placeholders are
		// filled in and an unknown one is kept verbatim.
		CASFilterProxy proxy = startApp("site.rmi.enable=false",
				"site.rmi.enable=false\n\t\t\tloginPage=${casServerLoginUrl}?client=${clientId}/${unknown}");
		assertEquals("127.0.0.1", proxy.filterParams.getProperty("casServer"));
		assertEquals("http://127.0.0.1:8081/ssoservice/login?client=demo/${unknown}",
				proxy.filterParams.getProperty("loginPage"));
		assertTrue(proxy.ssoPrincipalConsumer instanceof ConsumeSSOPrincipal);
		try {
			// Points web.xml at a config file that does not exist.
			startApp("/WEB-INF/sso-client.xml", "/WEB-INF/missing.xml");
			fail("init passed without its config file");
		} catch (ServletException e) {
			assertTrue(e.getRootCause() instanceof java.io.FileNotFoundException);
		}
	}

	@Test
	public void passesRequestsToTheAppWithoutSso() throws Exception {
		startApp("<noSSO>false</noSSO>", "<noSSO>true</noSSO>");
		assertEquals(200, get(noRedirect, APP + "/index.html").statusCode());
		// Changes the SSO port from 8081 to 1.
		startApp("8081/ssoservice", "1/ssoservice"); // no SSO server answers there
		assertEquals(200, get(noRedirect, APP + "/index.html").statusCode());
		startApp();
		// A cas_accessable=false cookie still gets redirected to log in.
		assertEquals(302, get(noRedirect, APP + "/index.html", "Cookie", "cas_accessable=false").statusCode());
		assertEquals(404, get(noRedirect, APP + "/logo.png").statusCode()); // ignoreSSO urlPattern
		assertEquals(200, get(noRedirect, APP + "/index.html?noSSO").statusCode());
		assertEquals(200, get(noRedirect, APP + "/index.html?sso=false").statusCode());
		assertEquals(302, get(noRedirect, APP + "/index.html?sso=true").statusCode());
	}

	@Test
	public void withoutPreferSsoAsksTheSsoServerWhetherTheUserIsLoggedIn() throws Exception {
		// Without preferSSO, a first visit asks the SSO server with a confirm flag; if nobody is
		// logged in there, the server sends the user back with callaria_ssoHasnotLogin=true, and
		// the app then stores a false flag cookie and stops redirecting.
		startApp("<preferSSO>true</preferSSO>", "<preferSSO>false</preferSSO>");
		HttpResponse<String> first = get(noRedirect, APP + "/index.html");
		assertEquals(SSO + "/login?service=" + URLEncoder.encode(APP + "/index.html", UTF_8)
				+ "&callaria_noPreferSSORequireConfirm=1", location(first));
		HttpResponse<String> page = get(browser, location(first));
		assertEquals(APP + "/index.html?callaria_ssoHasnotLogin=true", page.uri().toString());
		assertEquals(200, page.statusCode());
		assertEquals("false", cookie("callaria_participate_sso_flag"));
		assertEquals(200, get(noRedirect, APP + "/index.html").statusCode());

		cookies.getCookieStore().removeAll();
		// Logs in at the SSO server for another page without following its redirect, so only the
		// SSO session cookie is set and the app has no session yet.
		postLogin(noRedirect, URI.create(SSO + "/login?service=" + APP + "/other.html"));
		int mark = printed.size();
		page = get(browser, APP + "/index.html");
		assertEquals(APP + "/index.html", page.uri().toString());
		assertEquals("true", cookie("callaria_participate_sso_flag"));
		assertTrue(printedSince(mark).contains("name=Alice Liu"));
	}

	@Test
	public void logsOutAtTheSsoServerWhichSignsTheAppSessionOut() throws Exception {
		startApp("<preferSSO>true</preferSSO>", "<preferSSO>false</preferSSO>", "<urlPattern>/logout</urlPattern>",
				"<urlPattern>/logout</urlPattern><keys scope=\"param\">confirm</keys>");
		postLogin(noRedirect, URI.create(SSO + "/login?service=" + APP + "/other.html"));
		assertEquals(APP + "/index.html", get(browser, APP + "/index.html").uri().toString());
		// Without the key, the request passes to the app, which has no /logout file.
		assertEquals(404, get(noRedirect, APP + "/logout").statusCode()); // not without the key
		HttpResponse<String> logout = get(noRedirect, APP + "/logout?confirm");
		assertEquals(SSO + "/logout?service=" + URLEncoder.encode(APP + "/logout", UTF_8), location(logout));
		get(browser, location(logout));
		assertTrue(get(browser, APP + "/index.html").uri().toString().startsWith(SSO + "/login?"));
	}

	@Test
	public void keepsTheTgtAliveOnceTheIntervalHasPassed() throws Exception {
		String interval = "</filter-class><init-param><param-name>interval</param-name><param-value>";
		// A non-numeric interval leaves the default of 4 minutes (240000 ms).
		CASFilterProxy proxy = startApp("</filter-class>", interval + "soon</param-value></init-param>");
		Field field = UpdateTicketGrantingTicketStateFilter.class.getDeclaredField("interval");
		field.setAccessible(true);
		// The interval is read from the sixth of the proxy's inner filters.
		assertEquals(4 * 60 * 1000L, field.get(proxy.casFilters[5]));

		proxy = startApp("</filter-class>", interval + "2000</param-value></init-param>");
		logIn(APP + "/index.html");
		int mark = printed.size();
		get(browser, APP + "/index.html");
		// Waits past the 2000 ms interval; the requests with noTGT or a text/css Content-Type must
		// not trigger an update, but the plain request after them must.
		Thread.sleep(2100);
		get(browser, APP + "/index.html?noTGT");
		get(browser, APP + "/index.html", "Content-Type", "text/css");
		assertFalse(printedSince(mark).contains("updated"));
		get(browser, APP + "/index.html");
		// (?s) lets .* span line breaks in the printed output.
		assertTrue(printedSince(mark).matches("(?s).*TGT TGT-\\S+ updated.*"));

		Thread.sleep(2100);
		// Port 0 picks a free port; connections to it queue, but nothing ever answers them.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Field url = UpdateTicketGrantingTicketStateFilter.class.getDeclaredField("updateTGTStateUrl");
			url.setAccessible(true);
			url.set(proxy.casFilters[5], "http://127.0.0.1:" + silent.getLocalPort() + "/ssoservice/updateTGTState?tid=");
			HttpRequest request = HttpRequest.newBuilder(URI.create(APP + "/index.html")).timeout(Duration.ofSeconds(10)).build();
			// The page must still be served within the 10 s client timeout while the TGT update
			// goes to a server that never replies.
			assertEquals(200, browser.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
		}
	}

	@Test
	public void asksTheSiteServiceOverRmiWhereTheSsoServerIs() throws Exception {
		// Makes the config name the SSO host as localhost and enables the RMI site service.
		startApp("http://${casServer}:8081", "http://localhost:8081", "site.rmi.enable=false", "site.rmi.enable=true");
		int mark = printed.size();
		logIn(APP + "/index.html");
		assertTrue(printedSince(mark).contains("name=Alice Liu"));
		assertTrue(location(get(noRedirect, APP + "/logout")).startsWith(SSO + "/logout?"));
	}

	@Test
	public void theAppSeesTheAddressThatTheProxySends() throws Exception {
		startApp();
		// The app sees the X-Real-IP header's value as the remote address, and without the header
		// it sees the socket's address; noSSO keeps the login flow out of the way.
		assertEquals("192.0.2.7", get(noRedirect, APP + "/remoteAddr?noSSO", "X-Real-IP", "192.0.2.7").body());
		assertEquals("127.0.0.1", get(noRedirect, APP + "/remoteAddr?noSSO").body());
	}
}
