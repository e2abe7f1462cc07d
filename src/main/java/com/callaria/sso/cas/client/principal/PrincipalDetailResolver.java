/*
 * Fetches extra details for the user signed in on the current thread from the CAS server and
 * builds an SSOUser from them. The account name comes from the CAS assertion held by
 * AssertionHolder, so calls only work once an assertion has been stored for this thread. The
 * server's XML reply is read in full, turned into a name-to-content map, and combined with the
 * assertion's principal and session attribute.
 */
package com.callaria.sso.cas.client.principal;

import com.callaria.sso.cas.client.utils.XMLParserUtil;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.Assertion;

/**
 * 用户传入客户端，以获取SSOUser用户详细信息
 */
public abstract class PrincipalDetailResolver {

    private static final Log log = LogFactory.getLog(PrincipalDetailResolver.class);

    public static final String KEY_USER_NAME = "user.name";
    public static final String KEY_USER_ACCOUNT_MAPPING = "user.mappingAccount";
    public static final String KEY_USER_SESSIONID = "sessionId";

    /**
     * Any failure, such as a connection error, an HTTP error status, bad XML or a missing
     * assertion, is logged and yields null instead of an exception.
     */
    public static SSOUser getPrincialDetail(String casServerURL, String clientId) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) buildGetPrincipalInfoURL(casServerURL, clientId).openConnection();
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[1024];
            int len;
            while ((len = in.read(buf)) != -1)
                sb.append(buf, 0, len);
            return buildSSOUserFromAttrs(parseXml2Map(new StringReader(sb.toString())), clientId);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static SSOUser buildSSOUserFromAttrs(Map attrs, String clientId) {
        SSOUser user = new SSOUser();
        user.setAccount(AssertionHolder.getAssertion().getPrincipal().getName());
        user.setClientId(clientId);
        user.setName((String) attrs.get(KEY_USER_NAME));
        user.setClientAccount((String) attrs.get(KEY_USER_ACCOUNT_MAPPING));
        // The session id is read from the assertion's attributes, not from the server reply; it is
        // null when that attribute is absent.
        user.setSessionId((String) AssertionHolder.getAssertion().getAttributes().get(KEY_USER_SESSIONID));
        return user;
    }

    private static Map parseXml2Map(Reader xmlReader) throws Exception {
        XMLParserUtil xmlUtil = XMLParserUtil.parseXml(xmlReader, "/");
        List attrNodes = xmlUtil.getRootElements();
        Map attrs = new HashMap();
        final int n = attrNodes.size();
        for (int i = 0; i < n; i++) {
            XMLParserUtil.Node node = (XMLParserUtil.Node) attrNodes.get(i);
            // A repeated name keeps the content of its last node.
            attrs.put(node.namePath, node.content);
        }
        return attrs;
    }

    private static URL buildGetPrincipalInfoURL(String casServerURL, String clientId) throws MalformedURLException {
        StringBuffer url = new StringBuffer(casServerURL);
        url.append("/getPrincipalDetail?");
        Assertion assertion = AssertionHolder.getAssertion();
        // For server base S, account bob and client app1 this gives
        // S/getPrincipalDetail?account=bob&clientId=app1.
        url.append("account=").append(URLEncoder.encode(assertion.getPrincipal().getName(), StandardCharsets.UTF_8));
        // A null clientId is sent as the text "null".
        url.append("&clientId=").append(URLEncoder.encode(String.valueOf(clientId), StandardCharsets.UTF_8));
        return new URL(url.toString());
    }

}
