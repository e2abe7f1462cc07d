/*
 * Resolves the CAS server URL prefix for a request, falling back to a caller-supplied default.
 * getCasSiteUrl reads the request attributes "siteRmiEnable" and "casServer". It then connects
 * over RMI to the casServer host on the default port and asks the remote site service for the URL
 * matching this request's protocol and server address.
 */
package com.callaria.sso.cas.client.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.util.AbstractCasFilter;

/**
 * 获取cas登录地址,包括内部与外部访问地址.
 * <ol>
 * 	<li> 优化内部地址与外部地址不由人为进行配置, 基于RMI协议让sso-casclient能够找到casserver站点所在的服务器,会向对应的服务器发送查询请求,
 *       获取位于该服务器上的casserver的内外地址 </li>
 *  <li> RMI实现采用轻量级的远程接口实现
 * </ol>
 *
 */
public class CasServerUrlBuilder {

	private static final Log logger = LogFactory.getLog(CasServerUrlBuilder.class);

	/**
	 * Returns exactly what getCasServerUrlPrefix returns, because both come from the same lookup.
	 */
	public static String getCasServerInnerUrlPrefix(HttpServletRequest req, String defRet) {
		return getCasServerUrlPrefix(req, defRet);
	}
	
	public static String getCasServerUrlPrefix(HttpServletRequest req, String defRet) {
		
		final String url = CasServerUrlBuilder.getCasSiteUrl(req);
		// defRet is used whenever the lookup yields null: RMI is not enabled, there is no
		// casServer attribute, or the remote service answers null.
		return url != null ? url : defRet;
	}
	
	private static String getCasSiteUrl(HttpServletRequest req){
		
		// 判断应用是否需要实现远程调用
		final boolean siteRmiEnable = "true".equals(req.getAttribute("siteRmiEnable"));
		if (!siteRmiEnable) {
			// 不支持,返回null,外层根据返回值进行默认操作
			return null;
		}
		
		// 进行远程访问操作
		if(logger.isDebugEnabled()){
			logger.debug("通过远程调用获取casserver访问地址");
		}
		
		final String remoteCossServer = (String) req.getAttribute("casServer");
		if(remoteCossServer == null){
			logger.debug("COSS访问地址没有配置，默认采用内部地址跳转");
			return null;
		}
		
		// A new connection and proxy are built on every call, so nothing is reused between
		// requests, and an RMI failure propagates as a runtime exception instead of falling back
		// to defRet.
		final SiteRemoteService siteRemoteService = new RMIConnection(
				AbstractCasFilter.convert2IpAddr(remoteCossServer), 
				RMIConnection.DEFAULT_SERVICE_PORT)
		.getSiteRemoteService();
		final String address = AbstractCasFilter.convert2IpAddr(req.getServerName());
		final String casSiteUrl = siteRemoteService.getCasSiteUrl(req.getProtocol(), address, -1);
		// A non-null answer B becomes B + "/ssoservice".
		return casSiteUrl != null ? casSiteUrl + "/ssoservice" : null;
	}
}
