/*
 * Reports the X-Real-IP header as the client address when the connection comes from 127.0.0.1.
 */
package com.callaria.sso.cas.client.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class GetRealRemoteAddrRequestWrapper extends HttpServletRequestWrapper {

    public GetRealRemoteAddrRequestWrapper(HttpServletRequest request) {
        super(request);
    }
    
    @Override
    public String getRemoteAddr() {
        String _remoteAddr = super.getRemoteAddr();
        // Only this exact IPv4 loopback text is matched; otherwise the container's own address is
        // returned.
        if ("127.0.0.1".equals(_remoteAddr) && super.getHeader("X-Real-IP") != null) {
            return super.getHeader("X-Real-IP");
        }
        return super.getRemoteAddr();
    }

}
