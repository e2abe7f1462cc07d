/*
 * Builds and caches a Spring RMI proxy for the remote site service at a given host and port. On
 * its first call, getSiteRemoteService calls getRemoteService, which assembles the rmi URL and
 * picks the interface through getServiceInterface. Any failure is rethrown as a RuntimeException.
 */
package com.callaria.sso.cas.client.utils;

import org.springframework.remoting.rmi.RmiProxyFactoryBean;

/**
 * 
 * RMI远程接口方式调用客户端
 *
 */
public class RMIConnection  {
	
	public static final String DEFAULT_SERVICE_IP = "127.0.0.1";
	
	public static final int DEFAULT_SERVICE_PORT = 9107;
	
	public static final String DEFAULT_SITE_SERVICE = "Site.siteRemoteService";
	
	// acm服务器IP或域名
	private String serviceIp;
	
	// acm端口
	private int servicePort;
	
	/**
	 * Created lazily and reused for the lifetime of this instance.
	 */
	private SiteRemoteService siteRemoteService;
	
	public RMIConnection() {
		this.serviceIp = DEFAULT_SERVICE_IP;
		this.servicePort = DEFAULT_SERVICE_PORT;
	}
	
	public RMIConnection(final String serviceIp, final int servicePort) {
		this.serviceIp = serviceIp;
		this.servicePort = servicePort;
	}
	
	public SiteRemoteService getSiteRemoteService() throws RuntimeException {
		try {
			if (siteRemoteService == null) {
				siteRemoteService = (SiteRemoteService)getRemoteService(DEFAULT_SITE_SERVICE);
			}
			return siteRemoteService;
		} catch (Exception err) {
			throw new RuntimeException("Site远程服务RMI连接失败", err);
		}
	}
	
	private Object getRemoteService(String serviceType) {
		final String serviceUrl = ("rmi://" + this.serviceIp + ":" + this.servicePort) + "/" + serviceType;
		RmiProxyFactoryBean rmiProxyFactoryBean = new RmiProxyFactoryBean();
		rmiProxyFactoryBean.setServiceInterface(getServiceInterface(serviceType));
		rmiProxyFactoryBean.setServiceUrl(serviceUrl);
		// The stub is looked up on the first remote invocation rather than here, so an unreachable
		// server usually fails at the remote call, and a connect failure triggers a fresh lookup.
		rmiProxyFactoryBean.setLookupStubOnStartup(false);
		rmiProxyFactoryBean.setRefreshStubOnConnectFailure(true);
		rmiProxyFactoryBean.afterPropertiesSet();
		return rmiProxyFactoryBean.getObject();
	}
	
	private Class<?> getServiceInterface(String serviceType) {
		if (serviceType.equals(DEFAULT_SITE_SERVICE)) {
			return SiteRemoteService.class;
		}
		try {
			// Any other service name is treated as a fully qualified class name; an unknown class
			// yields null.
			return Class.forName(serviceType);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
	
	public String getServiceIp() {
		return serviceIp;
	}

	public int getServicePort() {
		return servicePort;
	}
}
