/*
 * Stand-in for the SSO product's build of this class, which is not to be had.
 * Reads a filter's settings from the Properties that CASFilterProxy hands it,
 * then from the FilterConfig, then from the servlet context.
 */
package org.jasig.cas.client.util;

import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractConfigurationFilter implements Filter {

	protected final Log log = LogFactory.getLog(getClass());

	private Properties initParams;

	public void setInitParams(final Properties initParams) {
		this.initParams = initParams;
	}

	protected final String getPropertyFromInitParams(final FilterConfig filterConfig, final String propertyName,
			final String defaultValue) {
		String value = initParams == null ? null : initParams.getProperty(propertyName);
		if (CommonUtils.isBlank(value)) {
			value = filterConfig.getInitParameter(propertyName);
		}
		if (CommonUtils.isBlank(value)) {
			value = filterConfig.getServletContext().getInitParameter(propertyName);
		}
		return CommonUtils.isBlank(value) ? defaultValue : value;
	}

	protected final boolean parseBoolean(final String value) {
		return "true".equalsIgnoreCase(value);
	}

	/** The product's filters always read their settings as above. */
	protected final boolean isIgnoreInitConfiguration() {
		return false;
	}
}
