/*
 * Stand-in for the SSO product's build of this class, which is not to be had.
 * Hands the application a request whose user is the principal of the session's CAS assertion.
 */
package org.jasig.cas.client.util;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.validation.Assertion;

public final class HttpServletRequestWrapperFilter implements Filter {

	public void init(final FilterConfig filterConfig) {
	}

	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
			final FilterChain filterChain) throws IOException, ServletException {
		final HttpServletRequest request = (HttpServletRequest) servletRequest;
		// Without a session, this stub gives a null principal; the Jasig CAS client then reads the
		// assertion from a request attribute instead.
		final HttpSession session = request.getSession(false);
		final Assertion assertion = session == null ? null
				: (Assertion) session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION);
		filterChain.doFilter(new CasHttpServletRequestWrapper(request,
				assertion == null ? null : assertion.getPrincipal()), servletResponse);
	}

	public void destroy() {
	}

	public static final class CasHttpServletRequestWrapper extends HttpServletRequestWrapper {

		private final Principal principal;

		public CasHttpServletRequestWrapper(final HttpServletRequest request, final Principal principal) {
			super(request);
			this.principal = principal;
		}

		public Principal getUserPrincipal() {
			return principal;
		}

		public String getRemoteUser() {
			return principal == null ? null : principal.getName();
		}
	}
}
