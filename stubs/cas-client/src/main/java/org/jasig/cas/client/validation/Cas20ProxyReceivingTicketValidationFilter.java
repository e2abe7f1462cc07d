/*
 * Stand-in for the SSO product's build of this class, which is not to be had.
 * Validates service tickets against the CAS 2.0 serviceValidate of casServerUrlPrefix,
 * with an Assertion that carries the attributes of the validation response.
 */
package org.jasig.cas.client.validation;

import javax.servlet.FilterConfig;

public class Cas20ProxyReceivingTicketValidationFilter extends AbstractTicketValidationFilter {

	protected final TicketValidator getTicketValidator(final FilterConfig filterConfig) {
		return new Cas20ServiceTicketValidator(getPropertyFromInitParams(filterConfig, "casServerUrlPrefix", null)) {
			public Assertion validate(final String ticket, final String service) throws TicketValidationException {
				final Assertion assertion = super.validate(ticket, service);
				return new AssertionImpl(assertion.getPrincipal(), assertion.getPrincipal().getAttributes());
			}
		};
	}
}
