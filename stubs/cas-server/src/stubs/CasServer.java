/*
 * Stand-in for the Callaria SSO server (a CAS server), which is not to be had. It serves only
 * what the SSO client calls, on 127.0.0.1:8081 under /ssoservice, for the users of
 * stubs/cas-server/users.properties, and the site RMI service on registry port 9107.
 */
package stubs;

import com.callaria.sso.cas.client.utils.RMIConnection;
import com.callaria.sso.cas.client.utils.SiteRemoteService;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.server.RMISocketFactory;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.remoting.rmi.RmiServiceExporter;

public class CasServer extends HttpServlet {

	public static final String BASE_URL = "http://127.0.0.1:8081";

	private static final String TGT_COOKIE = "CASTGC";

	private final Properties users = new Properties();

	// TGT id -> TGT
	private final Map<String, Tgt> tgts = new ConcurrentHashMap<String, Tgt>();

	// service ticket -> TGT that issued it; a ticket is gone once validated
	private final Map<String, Tgt> tickets = new ConcurrentHashMap<String, Tgt>();

	private static class Tgt {
		final String id = "TGT-" + UUID.randomUUID();
		final String sessionId = UUID.randomUUID().toString();
		final String user;
		// service ticket -> service it was issued for
		final Map<String, String> services = new ConcurrentHashMap<String, String>();

		Tgt(String user) {
			this.user = user;
		}
	}

	public static void main(String[] args) throws Exception {
		start().join();
	}

	public static Server start() throws Exception {
		// RMI listens on, and its stubs point at, this machine only
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RMISocketFactory.setSocketFactory(new RMISocketFactory() {
			public Socket createSocket(String host, int port) throws IOException {
				return new Socket(host, port);
			}

			public ServerSocket createServerSocket(int port) throws IOException {
				return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
			}
		});
		RmiServiceExporter site = new RmiServiceExporter();
		site.setServiceName(RMIConnection.DEFAULT_SITE_SERVICE);
		site.setServiceInterface(SiteRemoteService.class);
		site.setService((SiteRemoteService) (protocol, server, port) ->
				protocol.substring(0, protocol.indexOf('/')).toLowerCase() + BASE_URL.substring(BASE_URL.indexOf(':')));
		site.setRegistryPort(RMIConnection.DEFAULT_SERVICE_PORT);
		site.afterPropertiesSet();

		CasServer cas = new CasServer();
		try (FileReader in = new FileReader("stubs/cas-server/users.properties")) {
			cas.users.load(in);
		}
		Server server = new Server(new InetSocketAddress("127.0.0.1", 8081));
		new ServletContextHandler(server, "/ssoservice").addServlet(new ServletHolder(cas), "/*");
		server.start();
		return server;
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String path = req.getPathInfo();
		if ("/login".equals(path))
			login(req, res);
		else if ("/serviceValidate".equals(path))
			serviceValidate(req, res);
		else if ("/getPrincipalDetail".equals(path))
			principalDetail(req, res);
		else if ("/updateTGTState".equals(path))
			updateTgtState(req, res);
		else if ("/logout".equals(path))
			logout(req, res);
		else
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	private void login(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// The CAS protocol's renew and gateway parameters are not read: a GET from a browser with
		// a live TGT always gets a ticket, and only callaria_noPreferSSORequireConfirm sends a
		// browser without one back to the service with no ticket.
		String service = req.getParameter("service");
		Tgt tgt = liveTgt(req);
		if ("POST".equals(req.getMethod())) {
			String user = req.getParameter("username");
			String password = users.getProperty(user + ".password");
			if (password == null || !password.equals(req.getParameter("password"))) {
				loginForm(res, "Wrong user name or password.");
				return;
			}
			tgt = new Tgt(user);
			tgts.put(tgt.id, tgt);
			res.addCookie(tgtCookie(tgt.id, -1));
		} else if (tgt == null) {
			if (req.getParameter("callaria_noPreferSSORequireConfirm") != null)
				res.sendRedirect(withParam(service, "callaria_ssoHasnotLogin=true"));
			else
				loginForm(res, "");
			return;
		}
		String ticket = "ST-" + UUID.randomUUID();
		// A ticket stays valid until it is validated or its TGT is logged out, with no expiry,
		// whereas the CAS protocol has a server expire unvalidated service tickets after a short
		// time.
		tickets.put(ticket, tgt);
		tgt.services.put(ticket, service);
		res.sendRedirect(withParam(service, "ticket=" + ticket));
	}

	private static String withParam(String url, String param) {
		return url + (url.contains("?") ? "&" : "?") + param;
	}

	private void loginForm(HttpServletResponse res, String message) throws IOException {
		res.setContentType("text/html;charset=UTF-8");
		res.getWriter().print("<html><body><h1>Callaria SSO (stand-in)</h1><p>" + message + "</p>"
				+ "<form method=\"post\">User <input name=\"username\"> Password <input type=\"password\" name=\"password\">"
				+ " <input type=\"submit\" value=\"Log in\"></form></body></html>");
	}

	private void serviceValidate(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String ticket = req.getParameter("ticket");
		Tgt tgt = ticket == null ? null : tickets.remove(ticket);
		res.setContentType("text/xml;charset=UTF-8");
		PrintWriter out = res.getWriter();
		out.println("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">");
		// A ticket issued for another service, or a missing service or ticket, gets INVALID_TICKET
		// here, where the CAS protocol answers INVALID_SERVICE or INVALID_REQUEST.
		if (tgt == null || !tgts.containsKey(tgt.id) || !tgt.services.get(ticket).equals(req.getParameter("service"))) {
			out.println("<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket " + ticket
					+ " not recognized</cas:authenticationFailure>");
		} else {
			out.println("<cas:authenticationSuccess><cas:user>" + tgt.user + "</cas:user><cas:attributes>");
			out.println("<cas:tgt>" + tgt.id + "</cas:tgt>");
			out.println("<cas:sessionId>" + tgt.sessionId + "</cas:sessionId>");
			out.println("</cas:attributes></cas:authenticationSuccess>");
		}
		out.println("</cas:serviceResponse>");
	}

	private void principalDetail(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String account = req.getParameter("account");
		res.setContentType("text/xml;charset=UTF-8");
		res.getWriter().print("<principal><user.name>" + users.getProperty(account + ".name", "")
				+ "</user.name><user.mappingAccount>"
				+ users.getProperty(account + ".account." + req.getParameter("clientId"), "")
				+ "</user.mappingAccount></principal>");
	}

	private void updateTgtState(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String tid = req.getParameter("tid");
		boolean live = tid != null && tgts.containsKey(tid);
		if (live)
			System.out.println("SSO stand-in: TGT " + tid + " updated");
		res.getWriter().print(live);
	}

	private void logout(HttpServletRequest req, HttpServletResponse res) throws IOException {
		Tgt tgt = liveTgt(req);
		res.addCookie(tgtCookie("", 0));
		if (tgt != null) {
			tgts.remove(tgt.id);
			for (Map.Entry<String, String> e : tgt.services.entrySet())
				postLogoutRequest(e.getValue(), e.getKey());
		}
		res.sendRedirect(req.getParameter("service"));
	}

	private void postLogoutRequest(String service, String ticket) {
		// The message has no IssueInstant attribute or NameID element, both of which a CAS
		// server's SAML sign-out message carries.
		String message = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"LR-"
				+ UUID.randomUUID() + "\" Version=\"2.0\"><samlp:SessionIndex>" + ticket
				+ "</samlp:SessionIndex></samlp:LogoutRequest>";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(service).openConnection();
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(("logoutRequest=" + URLEncoder.encode(message, "UTF-8")).getBytes("UTF-8"));
			}
			conn.getResponseCode();
			conn.disconnect();
		} catch (IOException e) {
			System.out.println("SSO stand-in: sign-out of " + service + " failed: " + e);
		}
	}

	private Tgt liveTgt(HttpServletRequest req) {
		Cookie[] cookies = req.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			if (TGT_COOKIE.equals(cookies[i].getName()))
				return tgts.get(cookies[i].getValue());
		}
		return null;
	}

	private static Cookie tgtCookie(String value, int maxAge) {
		Cookie cookie = new Cookie(TGT_COOKIE, value);
		cookie.setPath("/ssoservice");
		cookie.setMaxAge(maxAge);
		return cookie;
	}
}
