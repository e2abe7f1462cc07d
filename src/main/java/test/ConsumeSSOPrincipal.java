/*
 * Stores the SSO login name in the HTTP session under "ssoUser", then prints the SSOUser object to
 * standard output.
 */
package test;

import com.callaria.sso.cas.client.principal.SSOPrincipalConsumer;
import com.callaria.sso.cas.client.principal.SSOUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConsumeSSOPrincipal implements SSOPrincipalConsumer {
	public void consumePrincipal(SSOUser user, String userName,
			HttpServletRequest request, HttpServletResponse response) {
		// getSession() creates a session when none exists, and the attribute holds the userName
		// string rather than the SSOUser object.
		request.getSession().setAttribute("ssoUser", userName);
		System.out.println("设置ssoUser对象：" + user);
	}
}
