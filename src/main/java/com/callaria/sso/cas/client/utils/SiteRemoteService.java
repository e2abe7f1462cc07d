package com.callaria.sso.cas.client.utils;

/**
 * 
 * 用于远程调用casserver站点所在服务器获取访问地址服务
 *
 */
public interface SiteRemoteService {
	
	/**
	 * 获取casserver的访问地址
	 * @param protocol
	 * @param server
	 * @param protocolport 协议端口
	 * @return
	 */
	public String getCasSiteUrl(final String protocol, final String server, final int protocolport);
}
