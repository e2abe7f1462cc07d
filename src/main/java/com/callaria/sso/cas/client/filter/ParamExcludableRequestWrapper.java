/*
 * Hides selected request parameters from the code below it: each parameter lookup checks the name
 * against an exclusion list and acts as if an excluded name was never sent. The list can be given
 * to the constructor or set later, and with no list nothing is hidden.
 */
package com.callaria.sso.cas.client.filter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 构造一个允许排除 request parameter 的 request 包装器
 */
public class ParamExcludableRequestWrapper extends HttpServletRequestWrapper {

    private String[] excludeParams;

    /**
     * Casts without a check, so a non-HTTP request fails here with ClassCastException.
     */
    public ParamExcludableRequestWrapper(ServletRequest req) {
        this((HttpServletRequest) req);
    }

    public ParamExcludableRequestWrapper(HttpServletRequest req) {
        super(req);
    }

    public ParamExcludableRequestWrapper(HttpServletRequest req, String[] excludeParams) {
        super(req);
        this.excludeParams = excludeParams;
    }

    protected HttpServletRequest getHsr() {
        return (HttpServletRequest) super.getRequest();
    }

    public void setExcludeParams(String[] excludeParams) {
        this.excludeParams = excludeParams;
    }

    @Override
    public String getParameter(String name) {
        if (isExcluded(name)) {
            return null;
        }

        return getHsr().getParameter(name);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map getParameterMap() {
        // A null or empty map from the wrapped request is returned as it is; otherwise a new map
        // holds only the names not excluded, with their original values.
        Map ps = getHsr().getParameterMap();
        if (ps == null || ps.size() == 0)
            return ps;
        Map params = new HashMap();
        Iterator i = ps.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String name = (String) e.getKey();
            if (!isExcluded(name))
                params.put(name, e.getValue());
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Enumeration getParameterNames() {
        // Names come from the filtered map, so excluded names are left out here too.
        return Collections.enumeration(getParameterMap().keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        if (isExcluded(name)) {
            return null;
        }

        return getHsr().getParameterValues(name);
    }


    protected boolean isExcluded(String paramName) {
        if (excludeParams != null && excludeParams.length > 0) {
            for (int i = 0; i < excludeParams.length; i++) {
                // Exact, case-sensitive match; null entries in the list are skipped.
                if (excludeParams[i] != null && excludeParams[i].equals(paramName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
