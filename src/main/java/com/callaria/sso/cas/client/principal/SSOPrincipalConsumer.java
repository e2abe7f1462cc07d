/*
 * Callback contract that receives a resolved SSOUser with its client id and the current request
 * and response.
 */
package com.callaria.sso.cas.client.principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 查询用户时，可指定该接口以消化SSOUser信息
 */
public interface SSOPrincipalConsumer {

	void consumePrincipal(SSOUser user, String clientId, HttpServletRequest request,
			HttpServletResponse response);
	
}
