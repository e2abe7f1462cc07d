/*
 * Stand-in for the SSO product's build of this class, which is not to be had.
 * Records which session a service ticket logged in, and ends that session when
 * the CAS server posts a sign-out request for the ticket; the work is 3.2.1's SingleSignOutHandler's.
 */
package org.jasig.cas.client.session;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.client.util.AbstractConfigurationFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.XmlUtils;

public final class SingleSignOutFilter extends AbstractConfigurationFilter {

	private static final String LOGOUT_PARAMETER_NAME = "logoutRequest";

	private static final SingleSignOutHandler handler = new SingleSignOutHandler();

	public void init(final FilterConfig filterConfig) throws ServletException {
		handler.setArtifactParameterName(getPropertyFromInitParams(filterConfig, "artifactParameterName", "ticket"));
		handler.setLogoutParameterName(LOGOUT_PARAMETER_NAME);
		handler.init();
	}

	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
			final FilterChain filterChain) throws IOException, ServletException {
		final HttpServletRequest request = (HttpServletRequest) servletRequest;
		if (handler.isTokenRequest(request)) {
			handler.recordSession(request);
		} else if (handler.isLogoutRequest(request)) {
			handler.destroySession(request);
			return;
		}
		filterChain.doFilter(servletRequest, servletResponse);
	}

	public void destroy() {
	}

	/** The SessionIndex of a CAS sign-out request, else null. */
	public static String getSessionIdentifier(final HttpServletRequest request) {
		if (!handler.isLogoutRequest(request)) {
			return null;
		}
		return XmlUtils.getTextForElement(CommonUtils.safeGetParameter(request, LOGOUT_PARAMETER_NAME), "SessionIndex");
	}

	protected static SingleSignOutHandler getSingleSignOutHandler() {
		return handler;
	}
}
