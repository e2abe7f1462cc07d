/*
 * Runs a fixed array of filters one after another, then passes the request on to the wrapped
 * chain. Each filter gets this object as its chain, so its chain.doFilter call re-enters doFilter
 * and moves a shared position on. That position is never reset, so one instance serves one pass.
 */
package com.callaria.sso.cas.client.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;

/**
 * 可配置的过滤器链 <br>
 * 通过 {@link ConfigurableFilterChain#ConfigurableFilterChain(FilterChain, Filter[])} 将多个
 * {@linkplain Filter 过滤器} 构造成一个 {@linkplain FilterChain Filter链}
 * 
 */
public class ConfigurableFilterChain implements FilterChain {

	private FilterChain origFilterChain = null;

	private Filter[] innerFilters = null;

	private Runnable callback;

	private int curPos = 0;

	/**
	 * 
	 * @param orig
	 *            原始 FilterChain
	 * @param filters
	 *            子 Filter 数组
	 */
	public ConfigurableFilterChain(FilterChain orig, Filter[] filters) {
		this(orig, filters, null);
	}
	
	public ConfigurableFilterChain(FilterChain orig, Filter[] filters, Runnable callback) {
		this.origFilterChain = orig;
		this.innerFilters = filters;
		this.callback = callback;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response)
			throws IOException, ServletException {
		// Also true at once for an empty array, which goes straight to the callback and the
		// original chain.
		if (curPos == innerFilters.length) {
			if (callback != null)
				callback.run();
			
			// Only the parameter-excluding layer under the CAS wrapper is dropped. A new CAS
			// wrapper is built with the same principal, so later code sees every parameter and
			// keeps the user.
			if (request instanceof HttpServletRequestWrapperFilter.CasHttpServletRequestWrapper) {
				HttpServletRequestWrapperFilter.CasHttpServletRequestWrapper chsrw = (HttpServletRequestWrapperFilter.CasHttpServletRequestWrapper) request;
				HttpServletRequest hsr = (HttpServletRequest) chsrw.getRequest();
				if (hsr instanceof ParamExcludableRequestWrapper) {
					// 去掉参数排除包装器，用原始请求重新构造 CAS 包装器
					hsr = (HttpServletRequest) ((ParamExcludableRequestWrapper) hsr)
							.getRequest();
					request = new HttpServletRequestWrapperFilter.CasHttpServletRequestWrapper(
							hsr, chsrw.getUserPrincipal());
				}
			} else if (request instanceof ParamExcludableRequestWrapper) {
				// 需要返回原始的 HttpServletRequest
				ParamExcludableRequestWrapper perw = (ParamExcludableRequestWrapper) request;
				request = perw.getRequest();
			}
			
			origFilterChain.doFilter(request, response);
			
		} else {
			// A filter that never calls chain.doFilter ends the run here, and the original chain
			// is not reached.
			innerFilters[curPos++].doFilter(request, response, this);
		}
	}

}
