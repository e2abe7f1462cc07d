/*
 * Runs ConfigurableFilterChain with two recording filters on a request wrapped by
 * ParamExcludableRequestWrapper to hide its ticket parameter. The tests check that the filters run
 * in order and see no ticket, that the callback runs after the last filter and before the app, and
 * that the app gets the original request rather than the hiding wrapper. When the second filter
 * wraps the request in a CasHttpServletRequestWrapper, the app gets that wrapper rebuilt around
 * the original request, keeping its principal.
 */
package com.callaria.sso.cas.client.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.client.util.HttpServletRequestWrapperFilter.CasHttpServletRequestWrapper;
import org.junit.Test;

public class ConfigurableFilterChainTest {

	/**
	 * Entries in the order the filters and the callback ran.
	 */
	private final List<String> seen = new ArrayList<String>();

	// a request whose only parameter is ticket=ST-1
	private final HttpServletRequest original = (HttpServletRequest) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(proxy, method, args) -> method.getName().equals("getParameter") && "ticket".equals(args[0]) ? "ST-1" : null);

	/**
	 * The filter records the ticket it can see, then passes the request on, or wraps it first with
	 * a principal named alice.
	 */
	private Filter filter(final String name, final boolean wrap) {
		return new Filter() {
			public void init(FilterConfig config) {
			}

			public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws java.io.IOException,
					javax.servlet.ServletException {
				seen.add(name + " sees ticket " + req.getParameter("ticket"));
				chain.doFilter(wrap ? new CasHttpServletRequestWrapper((HttpServletRequest) req, () -> "alice") : req, res);
			}

			public void destroy() {
			}
		};
	}

	/** Runs a request that hides its ticket through two filters, the second one wrapping it if asked; the app's request. */
	private ServletRequest run(boolean wrap) throws Exception {
		// An array holder, because the lambda cannot assign a local variable.
		final ServletRequest[] app = new ServletRequest[1];
		// The response is null; the filters only pass it on.
		new ConfigurableFilterChain((req, res) -> app[0] = req,
				new Filter[] { filter("first", false), filter("second", wrap) }, () -> seen.add("callback"))
				.doFilter(new ParamExcludableRequestWrapper(original, new String[] { "ticket" }), null);
		return app[0];
	}

	@Test
	public void runsTheFiltersInOrderThenTheCallbackThenTheAppWithTheOriginalRequest() throws Exception {
		assertSame(original, run(false));
		assertEquals(Arrays.asList("first sees ticket null", "second sees ticket null", "callback"), seen);
	}

	@Test
	public void handsTheOriginalRequestInsideTheCasWrapper() throws Exception {
		CasHttpServletRequestWrapper app = (CasHttpServletRequestWrapper) run(true);
		assertSame(original, app.getRequest());
		assertEquals("alice", app.getRemoteUser());
	}
}
