package com.callaria.sso.cas.client.filter;

import com.callaria.sso.cas.client.utils.CasServerUrlBuilder;
import com.callaria.sso.cas.client.utils.CasSimpleConfigParams;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.Assertion;

/**
 * 用于持续更新CAS服务器上TGT的状态，以避免TGT超时、缓存被清除的情况
 */
public class UpdateTicketGrantingTicketStateFilter extends AbstractCasFilter {

    private static final Log logger = LogFactory.getLog(UpdateTicketGrantingTicketStateFilter.class);

    // 用于更新TGT状态的URL
    private static final String UPDATE_TGT_STATE_URL = "/updateTGTState?tid=";
    
    /**
     * Holds a Long in milliseconds: the last successful update, or the time the session was first
     * seen.
     */
    private static final String SESSION_KEY_UPDATE_TIME =  "com.callaria.sso.tgt.lastUpdateTime";
    
    private String updateTGTStateUrl = null;

    // 两次更新TGT之间的最小间隔（毫秒）
    private long interval = 4 * 60 * 1000;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        HttpSession session = httpRequest.getSession(false);
        
        Assertion assertion = session != null
                ? (Assertion) session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION)
                : null;
        
        // With no session there is no login state to keep alive; pass through without creating
        // one.
        if (session == null) {
        	filterChain.doFilter(request, response);
        	
        	return;
        }
     
        long lastUpdateTime = 0L;
        
        // 通过session中记录的上次更新时间控制更新频率，
        // 避免同一session内短时间的多个请求重复更新TGT
        if (session.getAttribute(SESSION_KEY_UPDATE_TIME) != null)
        	lastUpdateTime = (Long)session.getAttribute(SESSION_KEY_UPDATE_TIME);
        else {
        	// The first request of a session only records the time, so the first update comes one
        	// interval later, not at once.
        	lastUpdateTime = System.currentTimeMillis();
        	
        	// 如果当前session中无该标识位，记录当前时间
        	session.setAttribute(SESSION_KEY_UPDATE_TIME, System.currentTimeMillis());
        }
        
        // With the default 240000 ms, a last update at time t skips every request before t +
        // 240000.
        if (System.currentTimeMillis() - lastUpdateTime < interval) {
        	// 本次时间小于允许同步的最小时间
            filterChain.doFilter(request, response);
            
            return;
        }

        // 不支持的请求，主要是noTGT参数、请求媒体类型
        if (!isSupport(httpRequest)) {
            filterChain.doFilter(request, response);
            
            return;
        }
        
        
        // Built from the first request that gets this far and reused for all later ones; not
        // synchronized, so concurrent first requests may each build it.
        if (updateTGTStateUrl == null) {
            updateTGTStateUrl = createUpdateTGTUrl(httpRequest, httpResponse);
        }
        String updateTgtUrl = updateTGTStateUrl;
        // The ticket is appended to the query without URL encoding.
        String tgt = assertion == null ? null : (String) assertion.getAttributes().get("tgt");
        
        // 更新TGT状态，避免TGT过期
        if (tgt == null) {
        	filterChain.doFilter(request, response);   	
        	return;
        }
        
        updateTgtUrl += tgt;
        long start = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(updateTgtUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Three-second limits bound the delay the update adds to the user's request.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // 读取返回结果，使得请求能恰当的被执行。
            connection.getInputStream();
            // 记录本次更新时间
            session.setAttribute(SESSION_KEY_UPDATE_TIME, System.currentTimeMillis());
        } catch (Exception e) {
            // The time is not stored on failure, so every eligible request retries until one
            // succeeds; the user's request still goes on.
            logger.warn("更新TGT状态失败：" + e.getMessage());
            logger.debug("堆栈", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("本次更新TGT状态共耗时：" + (System.currentTimeMillis() - start) + " ms");
        }
        filterChain.doFilter(request, response);
    }

    protected String createUpdateTGTUrl(HttpServletRequest request, HttpServletResponse response) {
        // 优先使用CasServerUrlBuilder获取前缀
        String urlPrefix = CasServerUrlBuilder.getCasServerInnerUrlPrefix(request, null);
        if (urlPrefix == null) {
            // CasServerUrlBuilder未配置，继续使用参数配置读取
            urlPrefix = CasSimpleConfigParams.getParams().getProperty("casServerUrlPrefix");
        }
        return urlPrefix + UPDATE_TGT_STATE_URL;
    }

    /**
     * 检测当次请求是否是需要设置到服务端的有效请求，必须满足以下所有条件：
     * <ul>
     * <li>不存在noTGT参数</li>
     * <li>该请求ContentType类型不为“image/”</li>
     * <li>该请求ContentType类型不为“text/css”</li>
     * <li>该请求ContentType类型不为“text/javascript”</li>
     * <li>该请求ContentType类型不为“audio/”</li>
     * <li>该请求ContentType类型不为“video/”</li>
     * </ul>
     * 
     * @param request
     * @return 判断结果，如果满足以上全部条件，则表示设置有效，否则返回无效
     */
    protected boolean isSupport(HttpServletRequest request) {
        // Checks the request's own Content-Type; a missing one, as on most GETs, counts as
        // supported.
        if (request.getParameterMap().containsKey("noTGT"))
            return false;

        String contentType = request.getContentType();
        if (contentType == null)
            return true;

        if (contentType.startsWith("image/"))
            return false;

        // These are exact matches, so a value carrying parameters such as a charset is not
        // excluded.
        if (contentType.equals("text/css"))
            return false;

        if (contentType.equals("text/javascript"))
            return false;

        if (contentType.startsWith("audio/"))
            return false;

        if (contentType.startsWith("video/"))
            return false;

        return true;
    }

	@Override
	protected void initInternal(FilterConfig filterConfig) throws ServletException {
		// Missing, empty or unparsable values keep the four-minute default; zero or negative
		// values make every eligible request update.
		String configInvertal = filterConfig.getInitParameter("interval");
		if (configInvertal == null || configInvertal.length() == 0)
			return;
		try {
			this.interval = Long.parseLong(configInvertal);
		} catch (NumberFormatException e) {
			logger.error(" 'interval' 的值必须为正整数。 ");
		}
	}

}
