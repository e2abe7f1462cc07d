/*
 * Stand-in for the SSO product's build of this class, which is not to be had.
 * The common settings of the CAS filters, and the host-to-IP conversion that CASFilterProxy uses.
 */
package org.jasig.cas.client.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractCasFilter extends AbstractConfigurationFilter {

	public static final String CONST_CAS_ASSERTION = "_const_cas_assertion_";

	private String artifactParameterName;

	private String serviceParameterName;

	private boolean encodeServiceUrl;

	private String serverName;

	private String service;

	public final void init(final FilterConfig filterConfig) throws ServletException {
		artifactParameterName = getPropertyFromInitParams(filterConfig, "artifactParameterName", "ticket");
		serviceParameterName = getPropertyFromInitParams(filterConfig, "serviceParameterName", "service");
		encodeServiceUrl = parseBoolean(getPropertyFromInitParams(filterConfig, "encodeServiceUrl", "true"));
		serverName = getPropertyFromInitParams(filterConfig, "serverName", null);
		service = getPropertyFromInitParams(filterConfig, "service", null);
		initInternal(filterConfig);
		init();
	}

	protected void initInternal(final FilterConfig filterConfig) throws ServletException {
	}

	public void init() {
	}

	public void destroy() {
	}

	protected final String constructServiceUrl(final HttpServletRequest request, final HttpServletResponse response) {
		return CommonUtils.constructServiceUrl(request, response, service, serverName, artifactParameterName,
				encodeServiceUrl);
	}

	public final String getArtifactParameterName() {
		return artifactParameterName;
	}

	public final String getServiceParameterName() {
		return serviceParameterName;
	}

	/** The IP address of the host, or the host unchanged when it can't be resolved. */
	public static String convert2IpAddr(final String host) {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (final UnknownHostException e) {
			return host;
		}
	}
}
