/*
 * Decides for each request whether to run a configured set of CAS client filters or pass the
 * request straight on to the remaining filter chain. init reads an XML config file that names the
 * CAS filter classes, the ignore and logout rules, and a block of simple properties whose ${...}
 * placeholders are resolved before use. doFilter wraps the request and skips CAS in several cases:
 * SSO is disabled, the CAS server is unreachable, the URL or a key is ignored, or the
 * non-preferred-SSO rules apply. It redirects SSO-logged-on sessions to CAS logout on logout
 * requests. Otherwise the CAS filters run inside a ConfigurableFilterChain whose callback consumes
 * the SSO user once per session and records participation in a cookie and a session attribute.
 */
package com.callaria.sso.cas.client.filter;

import com.callaria.sso.cas.client.principal.PrincipalDetailResolver;
import com.callaria.sso.cas.client.principal.SSOPrincipalConsumer;
import com.callaria.sso.cas.client.principal.SSOUser;
import com.callaria.sso.cas.client.utils.CasServerUrlBuilder;
import com.callaria.sso.cas.client.utils.CasSimpleConfigParams;
import com.callaria.sso.cas.client.utils.TextUtil;
import com.callaria.sso.cas.client.utils.TimeoutableURLConnection;
import com.callaria.sso.cas.client.utils.XMLParserUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.session.SingleSignOutFilter;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.AbstractConfigurationFilter;

public class CASFilterProxy implements Filter {
	private static final Log logger = LogFactory.getLog(CASFilterProxy.class);

	/**
	 * Set in the session the first time the post-CAS callback runs, so the user is resolved and
	 * consumed at most once per session.
	 */
	public static final String FLAG_SSO_PRINCIPAL_CONSUMED = "_callaria_sso_consumed_flag_";
	/**
	 * Marks a session as logged on through SSO; a logout request is redirected to the CAS logout
	 * page only while this attribute is present.
	 */
	public static final String FLAG_SSO_LOGON = "_callaria_sso_logon_flag_";

	/**
	 * Name used both for the participation cookie and for a session attribute of the same name;
	 * the stored value is the string "true" or "false".
	 */
	protected static final String COOKIE_SSO_KEY = "callaria_participate_sso_flag";
	/**
	 * Appended as "=1" to the CAS login URL on a first visit when SSO is not preferred.
	 */
	private static final String PARAM_NO_PREFER_SSO_REQIRE_CONFIRM = "callaria_noPreferSSORequireConfirm";
	/**
	 * When this request parameter is present on such a first visit, the filter records "false"
	 * participation and serves the request locally instead of redirecting to login.
	 */
	private static final String PARAM_SSO_HASNOT_LOGIN = "callaria_ssoHasnotLogin";

	// 默认的请求编码方式
	protected String requestEncoding = "GBK";

	// CAS客户端Filter
	protected Filter[] casFilters = null;
	/**
	 * Loaded from the params.simples element with placeholders resolved; given to every
	 * AbstractConfigurationFilter among the CAS filters before its init, and the source of the
	 * server prefix, clientId, defAccount and consumer class.
	 */
	protected Properties filterParams = new Properties();

	// 不使用SSO(配置文件级)
	protected boolean noSSO = false;

	// SSO和Local应用间优化设置
	protected boolean preferSSO = true;

	// 基于请求进行判断是否启用SSO的URL
	protected Pattern[] noSSOUrlPtns = null;

	// 基于请求中的键值判断是否忽略SSO
	protected List noSSOWhenKeyMatches = null;

	// SSO缺省用户
	protected String defAccount = null;
	/**
	 * Passed with the inner CAS server URL to PrincipalDetailResolver when the post-CAS callback
	 * looks up the user.
	 */
	protected String clientId;

	// 用户登录成功后使用的用户创建器
	protected SSOPrincipalConsumer ssoPrincipalConsumer = null;

	// 判断是否为登出请求使用的配置
	protected Pattern logoutUrlPtn = null;
	/**
	 * Narrows logout detection: when configured, a URI matching the logout pattern counts as a
	 * logout only if at least one of these key checks also matches.
	 */
	protected List logoutKeys = null;

	/**
	 * Copied during init from the first AbstractCasFilter that reports a name; doFilter reads the
	 * CAS ticket under this parameter name.
	 */
	private String artifactParameterName = null;

	private String casServerUrlPrefix = null;

	/**
	 * Name under which the encoded service URL is placed in the CAS login and logout URLs, taken
	 * from the first AbstractCasFilter that reports one.
	 */
	private String serviceParameterName = null;

	/**
	 * Holds the casServer property as read, before the properties copy is passed through
	 * convertServerAddr; exposed to the application as the casServer request attribute.
	 */
	private String casServer = null;

	/**
	 * Value of site.rmi.enable, published as a request attribute that falls back to "false" when
	 * the property is unset.
	 */
	private String siteRmiEnable = null;

	/**
	 * Handed to ConfigurableFilterChain together with the CAS filters; it completes SSO logon for
	 * the session by resolving the user, passing it to the configured consumer and recording
	 * participation.
	 */
	private class CallbackAfterCASFilter implements Runnable {
		HttpServletRequest req = null;
		HttpServletResponse res = null;

		public CallbackAfterCASFilter(ServletRequest req, ServletResponse res) {
			this.req = (HttpServletRequest) req;
			this.res = (HttpServletResponse) res;
		}

		public void run() {
			// getSession(false) keeps the callback from creating a session; with no session
			// nothing is consumed or recorded.
			HttpSession session = req.getSession(false);
			if (session != null
					&& session.getAttribute(FLAG_SSO_PRINCIPAL_CONSUMED) == null) {
				// Both flags are set before the lookup, so a null user or a missing consumer is
				// not retried on later requests in the same session.
				session.setAttribute(FLAG_SSO_PRINCIPAL_CONSUMED, "true");
				session.setAttribute(FLAG_SSO_LOGON, "true");
				// The inner URL prefix is used for this server-side lookup, while URLs sent to the
				// browser are built from getCasServerUrlPrefix.
				String casServerURL = CasServerUrlBuilder.getCasServerInnerUrlPrefix(req,casServerUrlPrefix);
				SSOUser ssoUser = PrincipalDetailResolver.getPrincialDetail(
						casServerURL, clientId);
				if (ssoPrincipalConsumer != null && ssoUser != null) {
					ssoPrincipalConsumer.consumePrincipal(ssoUser, defAccount,
							req, res);
				}
				// Records "true" in both cookie and session, so whetherClientParticipatedSSO
				// returns "true" on later requests.
				writeSSOCookie(res, "true", req);
			}
		}
	}

	/**
	 * 根据参数列表判断参与SSO方式的KeyValue处理器
	 * 
	 */
	private class KeyValueExpector {
		/**
		 * Compared case-insensitively with session, request and param; any other scope leaves the
		 * looked-up value null, so matches always returns false.
		 */
		private String scope;
		private String key;
		private String value;

		public KeyValueExpector(String scope, String item) {
			this.scope = scope;
			// Splits at the first "=": "role=admin" gives key role and value admin, "a=b=c" gives
			// key a and value "b=c", and "debug" gives key debug with a null value meaning
			// presence alone.
			int p = item.indexOf("=");
			if (p == -1) {
				this.key = item;
			} else {
				this.key = item.substring(0, p);
				this.value = item.substring(p + 1, item.length());
			}
		}

		public boolean matches(HttpServletRequest req) {
			Object val = null;
			if ("session".equalsIgnoreCase(scope)) {
				// getSession(false) avoids creating a session just to test an attribute.
				HttpSession session = req.getSession(false);
				if (session != null) {
					val = session.getAttribute(key);
				}
			} else if ("request".equalsIgnoreCase(scope)) {
				val = req.getAttribute(key);
			} else if ("param".equalsIgnoreCase(scope)) {
				// The encoding has to be set before the first parameter is read, otherwise it no
				// longer affects how parameters are decoded; a failure here is rethrown unchecked.
				if (req.getCharacterEncoding() == null) {
					try {
						req.setCharacterEncoding(requestEncoding);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				val = req.getParameter(key);
			}
			if (val == null) {
				return false;
			} else {
				// A null expected value accepts any present value; otherwise String.equals is
				// used, so a non-String attribute never matches.
				if (value == null) {
					return true;
				} else {
					return value.equals(val);
				}
			}
		}
	}

	public void init(FilterConfig config) throws ServletException {
		// Settings are applied in this order: request encoding, then the config file, which
		// creates the CAS filters, and finally the initialisation of those filters with the loaded
		// parameters.
		String encoding = config.getInitParameter("requestEncoding");
		if (encoding != null) {
			requestEncoding = encoding;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("requestEncoding=" + requestEncoding);
		}

		// 加载配置
		String configFile = config.getInitParameter("configFile");
		try {
			// The configFile init parameter is resolved through the servlet context's real path;
			// any read or parse error aborts init as a ServletException.
			configFile = config.getServletContext().getRealPath(configFile);
			File f = new File(configFile);
			parseConfigFile(f);
			if (logger.isDebugEnabled()) {
				logger.debug("成功加载SSO Client ConfigFile,URL=" + f.toURL());
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("加载SSO Client ConfigFile失败,MSG="
						+ e.getMessage());
			}
			throw new ServletException(e);
		}

		// 初始化各个CASFilter
		if (casFilters != null) {
			for (int i = 0; i < casFilters.length; i++) {
				// These filters receive filterParams before init, so the parameters are in place
				// when init runs; each filter's init is given this filter's own FilterConfig.
				if (casFilters[i] instanceof AbstractConfigurationFilter) {
					((AbstractConfigurationFilter) casFilters[i])
							.setInitParams(filterParams);
				}
				casFilters[i].init(config);

				// 记录参数名称
				if (casFilters[i] instanceof AbstractCasFilter) {
					// Only the first non-null name is kept, so later filters in the list cannot
					// replace it.
					if (artifactParameterName == null) {
						artifactParameterName = ((AbstractCasFilter) casFilters[i])
								.getArtifactParameterName();
					}

					if (serviceParameterName == null) {
						serviceParameterName = ((AbstractCasFilter) casFilters[i])
								.getServiceParameterName();
					}
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("成功初始化" + casFilters.length + "个Filter.");
			}
		}
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain fc) throws IOException, ServletException {

		// All later steps, the CAS filters and the application see this wrapper instead of the raw
		// request.
		HttpServletRequest hsr = new GetRealRemoteAddrRequestWrapper(
				(HttpServletRequest) req);

		// Both attributes are set before any early return, so the application sees them even when
		// SSO processing is skipped.
		hsr.setAttribute("siteRmiEnable", siteRmiEnable == null ? "false"
				: siteRmiEnable);
		hsr.setAttribute("casServer", casServer);

		// SSO 不配置不启用
		if (casFilters == null || noSSO) {
			// With no CAS filters configured, or noSSO set in the config file, nothing else runs,
			// not even the server reachability check.
			fc.doFilter(hsr, res);
			if (logger.isDebugEnabled()) {
				logger.debug("没有配置Filter或者不启用SSO.");
			}
			return;
		}

		// SSO服务不可用，放弃SSO处理
		boolean isCasServerAccessable = isCasServerExists(hsr,
				(HttpServletResponse) res);
		// isCasServerExists caches a successful probe's answer in the session, so an unreachable
		// server costs one probe per session and later requests pass straight through.
		if (!isCasServerAccessable) {
			fc.doFilter(hsr, res);
			if (logger.isDebugEnabled()) {
				logger.debug("SSO服务无法访问，放弃SSO处理.");
			}
			return;
		}

		// 是否忽略当前过滤器
		if (checkIgnoreThisFilter(hsr)) {
			// Ignored when the whole URI matches a configured pattern or when any configured key
			// check matches.
			fc.doFilter(hsr, res);
			if (logger.isDebugEnabled()) {
				logger.debug("当前请求的URL被SSO配置忽略,URL="
						+ hsr.getRequestURL());
			}
			return;
		}

		// 在IE浏览器设置Cookie，支持跨域
		addP3P((HttpServletResponse) res);

		// Set before the first getParameter call below, so parameters decode with the configured
		// encoding.
		if (hsr.getCharacterEncoding() == null) {
			hsr.setCharacterEncoding(requestEncoding);
		}

		// 读取登录信息相关配置
		// 用户是否参与会话SSO
		String whetherParticipatedSSO = whetherClientParticipatedSSO(hsr);
		// The flag is "true", "false", or null when neither cookie nor session holds a value;
		// reading it creates a session if none exists.
		if (logger.isDebugEnabled()) {
			logger.debug("SSO参与标志为:" + whetherParticipatedSSO);
		}

		String clientHasnotSSOLogin = hsr.getParameter(PARAM_SSO_HASNOT_LOGIN);
		if (logger.isDebugEnabled()) {
			logger.debug("SSO服务端发送的SSO未登录标志:" + clientHasnotSSOLogin);
		}

		// 当前登录返回的Ticket
		String casTicket = hsr.getParameter(artifactParameterName);

		// 自身是否可用先于SSO
		if (!preferSSO && "false".equals(whetherParticipatedSSO)) {
			// When SSO is not preferred and the client is recorded as not participating, the
			// request bypasses CAS entirely.
			fc.doFilter(hsr, res);
			if (logger.isDebugEnabled()) {
				logger.debug("SSO服务不可用或者非首选SSO,放弃SSO处理,URL=" + hsr.getRequestURL());
			}
			return;
		}

		// 是否是登出请求
		if (isLogoutRequest(hsr)) {
			// The condition reduces to: SSO preferred, or the client recorded as participating.
			if (preferSSO
					|| (!preferSSO && "true".equals(whetherParticipatedSSO))) {
				HttpSession session = hsr.getSession(false);
				// Only a session that logged on through SSO is redirected to CAS logout, with the
				// flag removed first; any other logout request continues through the checks below
				// and the CAS filters.
				if (session != null
						&& session.getAttribute(FLAG_SSO_LOGON) != null) {
					session.removeAttribute(FLAG_SSO_LOGON);
					((HttpServletResponse) res).sendRedirect(buildSSOLogoutUrl(hsr));
					if (logger.isDebugEnabled()) {
						logger.debug("进行登出请求，URL=" + hsr.getRequestURL());
					}
					return;
				}
			}
		}

		// 自身是否可用先于SSO
		if (!preferSSO && whetherParticipatedSSO == null && casTicket == null
				&& null == SingleSignOutFilter.getSessionIdentifier(hsr)
				&& hsr.getSession().getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION) == null) {
			// 首次访问
			if (null == clientHasnotSSOLogin) {
				// Reached on a first visit with SSO not preferred: no participation record, no
				// ticket, no single-sign-out session identifier and no CAS assertion in the
				// session. The browser is sent to CAS login with the confirm parameter appended.
				String redirectUrl = buildSSOLoginUrl(hsr,
						PARAM_NO_PREFER_SSO_REQIRE_CONFIRM + "=1");
				((HttpServletResponse) res).sendRedirect(redirectUrl);
				if (logger.isDebugEnabled()) {
					logger.debug("第一次访问，转向到SSO进行登录，转向URL=" + redirectUrl);
				}
				return;
			} else {// 不可参与SSO
				// When the request carries the not-logged-in parameter, "false" is recorded in
				// cookie and session, so later requests take the non-participation shortcut above.
				writeSSOCookie((HttpServletResponse) res, "false", hsr);
				fc.doFilter(hsr, res);
				if (logger.isDebugEnabled()) {
					logger.debug("根据登录验证信息和配置信息判断不再参数SSO,忽略SSO处理,URL="
							+ hsr.getRequestURL());
				}
				return;
			}
		}

		if (casTicket != null
				&& hsr.getSession().getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION) != null) {
		}

		// 进行SSO过滤
		FilterChain filterChain = new ConfigurableFilterChain(fc, casFilters,
				new CallbackAfterCASFilter(hsr, res));
		// The original chain, the CAS filters and the session callback are combined into one
		// chain, so on this path this filter does not call fc itself.
		filterChain.doFilter(hsr, res);

		if (logger.isDebugEnabled()) {
			logger.debug("成功进行SSO登录处理,=" + hsr.getRequestURL());
		}
	}

	/**
	 * Each filter is destroyed and its slot cleared; with no filters configured nothing happens.
	 */
	public void destroy() {
		if (casFilters != null) {
			for (int i = 0; i < casFilters.length; i++) {
				casFilters[i].destroy();
				casFilters[i] = null;
			}
		}
	}

	/**
	 * Probes the CAS login URL for this request through TimeoutableURLConnection with a timeout of
	 * 3000 and caches "true" or "false" under the session attribute cas_accessable, returning a
	 * cached value without probing. An IOException returns false without caching, so the next
	 * request probes again.
	 */
	public boolean isCasServerExists(HttpServletRequest req,
			HttpServletResponse res) {
		String attrName = "cas_accessable";
		String accessable = (String) req.getSession().getAttribute(attrName);
		if (logger.isDebugEnabled()) {
			logger.debug("SSO服务是否可访问标志：" + accessable);
		}
		if (accessable == null) {
			try {
				URLConnection urlc = new URL(buildSSOLoginUrl(req, null))
						.openConnection();
				boolean casServerExists = new TimeoutableURLConnection(urlc,
						3000).connect();
				req.getSession().setAttribute(attrName, String.valueOf(casServerExists));
				if (logger.isDebugEnabled()) {
					logger.debug("访问SSO登录URL"
							+ (casServerExists ? "成功" : "失败") + ",URL="
							+ urlc.getURL());
				}
				return casServerExists;
			} catch (IOException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("构建SSO登录URL连接错误，系统认为SSO不存在.", e);
				}
				return false;
			}
		} else {
			return "true".equals(accessable);
		}
	}

	private void addP3P(HttpServletResponse res) {
		res
				.addHeader(
						"P3P",
						"CP=\"NON DSP COR CURa ADMa DEVa TAIa PSAa PSDa IVAa IVDa CONa HISa TELa OTPa OUR UNRa IND UNI COM NAV INT DEM CNT PRE LOC\"");
	}

	/**
	 * Example: with prefix P and service parameter name service, a confirm request yields
	 * P/login?service=<encoded service URL>&callaria_noPreferSSORequireConfirm=1; with null
	 * extParams nothing follows the service value.
	 */
	private String buildSSOLoginUrl(HttpServletRequest req, String extParams) {
		StringBuffer redirectUrl = new StringBuffer(
				CasServerUrlBuilder.getCasServerUrlPrefix(req,casServerUrlPrefix));
		redirectUrl.append("/login?").append(serviceParameterName).append("=");
		String srvUrl = buildServiceUrl(req);

		if (logger.isDebugEnabled()) {
			logger.debug("登录请求，当前URL:" + srvUrl);
		}
		redirectUrl.append(srvUrl);
		if (extParams != null) {
			redirectUrl.append("&").append(extParams);
		}
		return redirectUrl.toString();
	}

	/**
	 * Same shape as the login URL but with /logout and never any extra parameters.
	 */
	private String buildSSOLogoutUrl(HttpServletRequest req) {
		StringBuffer redirectUrl = new StringBuffer(
				CasServerUrlBuilder.getCasServerUrlPrefix(req,casServerUrlPrefix));
		redirectUrl.append("/logout?").append(serviceParameterName)
				.append("=");
		String srvUrl = buildServiceUrl(req);

		if (logger.isDebugEnabled()) {
			logger.debug("登出请求，当前URL:" + srvUrl);
		}
		redirectUrl.append(srvUrl);
		return redirectUrl.toString();
	}

	private String buildServiceUrl(HttpServletRequest req) {
		// 构建请求的URL
		StringBuffer sb = new StringBuffer(req.isSecure() ? "https://"
				: "http://");
		sb.append(convertServerAddr(req.getServerName()));
		sb.append(":").append(req.getServerPort());
		sb.append(req.getRequestURI());

		String srvUrl = "";
		try {
			srvUrl = URLEncoder.encode(sb.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("编码不支持：" + srvUrl);
			e.printStackTrace();
		}
		return srvUrl;
	}

	private String buildEncodedCurrentRequestUrl(HttpServletRequest r,
			String[] excludePrarams) {
		// 构建请求的URL
		StringBuffer sb = new StringBuffer(r.isSecure() ? "https://"
				: "http://");
		sb.append(r.getServerName()).append(":").append(r.getServerPort());

		// 构建参数
		Map params = r.getParameterMap();
		if (params != null && logger.isDebugEnabled()) {
			logger.debug("当前请求参数个数:" + params.size());
			StringBuffer logBuf = new StringBuffer();
			logBuf
					.append("---------------------------------------------------\n");
			for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				String name = (String) e.getKey();
				if (e.getValue() != null) {
					String val = "";
					if (e.getValue() instanceof String[]) {
						val = ((String[]) e.getValue())[0];
					} else {
						val = e.getValue().toString();
					}
					logBuf.append(name).append("=").append(val).append("\n");
				}
			}

			logger.debug(logBuf.toString());
			logger.debug("---------------------------------------------------");
		}
		if (params != null) {
			sb.append(sb.indexOf("?") == -1 ? "?" : "&");
			for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				String name = (String) e.getKey();
				if (excludePrarams != null && excludePrarams.length > 0) {
					boolean skip = false;
					for (int j = 0; j < excludePrarams.length; j++) {
						if (name.equals(excludePrarams[j])) {
							skip = true;
						}
					}
					if (skip) {
						continue;
					}
				}
				if (e.getValue() != null) {
					String val = "";
					if (e.getValue() instanceof String[]) {
						val = ((String[]) e.getValue())[0];
					} else {
						val = e.getValue().toString();
					}
					sb.append(name).append("=").append(val).append("&");
				}
			}
		}
		char endChar = sb.charAt(sb.length() - 1);
		if (endChar == '&' || endChar == '?') {
			sb.setLength(sb.length() - 1);
		}
		try {
			return URLEncoder.encode(sb.toString(),"UTF-8");
		} catch (Exception e) {
			return sb.toString();
		}
	}

	/**
	 * Filter classes are created by reflection in document order, so they need public no-argument
	 * constructors; a class that cannot be loaded or created aborts init.
	 */
	private void parseConfigFile(File config) throws Exception {
		XMLParserUtil xpu = XMLParserUtil.parseXml(config);
		List l = xpu.getElements("cas-filters.filter");
		if (l != null) {
			casFilters = new Filter[l.size()];
			for (int i = 0; i < casFilters.length; i++) {
				XMLParserUtil.Node node = (XMLParserUtil.Node) l.get(i);
				Class clz = Class.forName(node.getAttr("class"));
				casFilters[i] = (Filter) clz.newInstance();
			}
		}

		// Each pattern must match the whole request URI, since checkIgnoreThisFilter uses
		// matches().
		l = xpu.getElements("params.SSOPolicy.ignoreSSO.whenAnyUrlMatches.urlPattern");
		if (l != null) {
			noSSOUrlPtns = new Pattern[l.size()];
			for (int i = 0; i < l.size(); i++) {
				XMLParserUtil.Node node = (XMLParserUtil.Node) l.get(i);
				noSSOUrlPtns[i] = Pattern.compile(node.content);
			}
		}

		l = xpu.getElements("params.SSOPolicy.ignoreSSO.whenAnyKeyMatches.keys");
		if (l != null) {
			noSSOWhenKeyMatches = new ArrayList();
			for (int i = 0; i < l.size(); i++) {
				XMLParserUtil.Node node = (XMLParserUtil.Node) l.get(i);
				// Each keys element holds comma-separated entries that share the element's scope
				// attribute; scope param with "from=portal,debug" yields two separate checks.
				String[] kvs = node.content.split(",");
				for (int kvIndex = 0; kvIndex < kvs.length; kvIndex++) {
					noSSOWhenKeyMatches.add(new KeyValueExpector(node
							.getAttr("scope"), kvs[kvIndex]));
				}
			}
		}

		l = xpu.getElements("params.SSOPolicy.logoutFeature.urlPattern");
		if (l != null) {
			// Only the first logout urlPattern element is compiled.
			logoutUrlPtn = Pattern
					.compile(((XMLParserUtil.Node) l.get(0)).content);
		}

		l = xpu.getElements("params.SSOPolicy.logoutFeature.keys");
		if (l != null) {
			logoutKeys = new ArrayList();
			for (int i = 0; i < l.size(); i++) {
				XMLParserUtil.Node node = (XMLParserUtil.Node) l.get(i);
				String[] kvs = node.content.split(",");
				for (int kvIndex = 0; kvIndex < kvs.length; kvIndex++) {
					logoutKeys.add(new KeyValueExpector(node.getAttr("scope"),
							kvs[kvIndex]));
				}
			}
		}

		String simpleProps = xpu.getElementText("params.simples", 0);
		filterParams.load(new ByteArrayInputStream(simpleProps.getBytes("GBK")));
		// Placeholders are resolved before any property is read below, so values such as
		// casServerUrlPrefix may refer to other keys.
		replacePlaceHolder(filterParams);
		
		this.siteRmiEnable = filterParams.getProperty("site.rmi.enable");

		CasSimpleConfigParams.saveParams(filterParams);

		casServerUrlPrefix = filterParams.getProperty("casServerUrlPrefix");
		clientId = filterParams.getProperty("clientId");
		defAccount = filterParams.getProperty("defAccount");
		// noSSO defaults to false and preferSSO to true when the elements are absent;
		// Boolean.valueOf treats anything but "true", ignoring case, as false.
		noSSO = Boolean.valueOf(
				xpu.getElementText("params.SSOPolicy.noSSO", 0, "false"))
				.booleanValue();

		preferSSO = Boolean.valueOf(
				xpu.getElementText("params.SSOPolicy.preferSSO", 0, "true"))
				.booleanValue();

		// Optional; when unset, the callback still sets the session flags and participation cookie
		// but hands the user to no one.
		String consumer = filterParams.getProperty("ssoPrincipalConsumer");
		if (consumer != null) {
			this.ssoPrincipalConsumer = (SSOPrincipalConsumer) Class.forName(
					consumer).newInstance();
		}
	}

	/**
	 * casServer is kept raw in a field, its property is replaced by the convertServerAddr form,
	 * then every value has ${key} references resolved against the same properties.
	 */
	private void replacePlaceHolder(final Properties prop) {
		this.casServer = prop.getProperty("casServer");
		prop.setProperty("casServer",convertServerAddr(casServer));
		Enumeration it = prop.keys();
		while (it.hasMoreElements()) {
			String key = (String) it.nextElement();
			String value = resolvePlaceHolder(prop, prop.getProperty(key));
			prop.setProperty(key, value);
		}
	}

	/**
	 * Recursively replaces each ${name} with the resolved value of property name and leaves
	 * unknown names as ${name}; with a=x and b=${a}/y, b resolves to x/y.
	 */
	private static String resolvePlaceHolder(final Properties p, String val) {
		final String h_s = "${";
		final String h_e = "}";
		return TextUtil.replaceHolder(val, h_s, h_e, new TextUtil.HolderHandler() {
			public String dealHolder(String holder) {
				String val = p.getProperty(holder);
				if (val == null)
					return h_s + holder + h_e;
				else
					return resolvePlaceHolder(p, val);
			}
		});
	}

	/**
	 * With no logout pattern configured no request is a logout; a matching URI also needs one
	 * matching logout key when keys are configured.
	 */
	private boolean isLogoutRequest(HttpServletRequest request) {
		boolean logoutRequest = false;
		if (logoutUrlPtn != null) {
			logoutRequest = logoutUrlPtn.matcher(request.getRequestURI())
					.matches();
		}
		if (logoutRequest && logoutKeys != null) {
			for (Iterator it = logoutKeys.iterator(); it.hasNext();) {
				KeyValueExpector kve = (KeyValueExpector) it.next();
				if (kve.matches(request))
					return true;
			}
			return false;
		}
		return logoutRequest;
	}

	/**
	 * Returns true on the first URL pattern matching the whole URI, else on the first matching key
	 * check; false when neither list is configured.
	 */
	private boolean checkIgnoreThisFilter(HttpServletRequest request) {
		if (noSSOUrlPtns != null) {
			String reqUri = request.getRequestURI();
			for (int i = 0; i < noSSOUrlPtns.length; i++) {
				if (noSSOUrlPtns[i].matcher(reqUri).matches()) {
					return true;
				}
			}
		}

		if (noSSOWhenKeyMatches != null) {
			for (Iterator it = noSSOWhenKeyMatches.iterator(); it.hasNext();) {
				KeyValueExpector kve = (KeyValueExpector) it.next();
				if (kve.matches(request)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The cookie takes precedence over the session attribute; getSession() creates a session if
	 * none exists.
	 */
	public static String whetherClientParticipatedSSO(HttpServletRequest req) {
		String whetherParticipatedSSO = readCookie(req, COOKIE_SSO_KEY);
		if (whetherParticipatedSSO == null) {
			whetherParticipatedSSO = (String) req.getSession().getAttribute(
					COOKIE_SSO_KEY);
		}
		return whetherParticipatedSSO;
	}

	/**
	 * Stored twice, so the value is still found in the session when the browser does not send the
	 * cookie back.
	 */
	private static void writeSSOCookie(HttpServletResponse res,
			String participate, HttpServletRequest req) {
		writeCookie(res, COOKIE_SSO_KEY, participate, req);
		req.getSession().setAttribute(COOKIE_SSO_KEY, participate);
	}

	private static void writeCookie(HttpServletResponse res, String name,
			String value, HttpServletRequest req) {
		Cookie cookie = new Cookie(name, value);
		// Max age -1 makes it a browser-session cookie, and path / sends it to every path on the
		// host.
		cookie.setMaxAge(-1);
		cookie.setPath("/");
		res.addCookie(cookie);
	}

	/**
	 * The first cookie with the exact name wins; null when there are no cookies or none matches.
	 */
	private static String readCookie(HttpServletRequest req, String name) {
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (name.equals(cookies[i].getName())) {
					return cookies[i].getValue();
				}
			}
		}
		return null;
	}

	private static String convertServerAddr(String serverName) {
		return AbstractCasFilter.convert2IpAddr(serverName);
	}
}
