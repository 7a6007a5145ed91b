/*
 * Configures proxies on a Jetty HttpClient from server configuration and does nothing unless the
 * SetProxy flag is on. applyProxySettings tries an HTTP proxy and an HTTPS proxy, each from its
 * own host and port properties, and adds a proxy only when both of its values are set. Each added
 * proxy gets the same exclusion list. When a user name and password are configured, each proxy
 * also gets a basic-auth entry scoped to its own URI.
 */
package com.velnonex.ibis.plugins.iguasu.websocket.handler;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.StringProperty;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.Origin;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.client.util.BasicAuthentication;

public class IGUASUProxyHandler {

    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUProxyHandler.class);
    private static final String HTTPS = "HTTPS";
    private static final String HTTP = "HTTP";

    public void applyProxySettings(HttpClient httpClient) {
        if (isProxySet()) {
            addProxy(ServerConfiguration.ProxyHost, ServerConfiguration.ProxyPort, httpClient, false);
            addProxy(ServerConfiguration.HttpsProxyHost, ServerConfiguration.HttpsProxyPort, httpClient, true);
        }
    }

    /**
     * isSecure selects the HTTPS path: it marks the created proxy as secure and gives the
     * credentials URI the HTTPS scheme.
     */
    private void addProxy(StringProperty proxyHostProperty, StringProperty proxyPortProperty,
            HttpClient httpClient, boolean isSecure) {
        String proxyHost = ServerConfiguration.getStringProperty(proxyHostProperty);
        String proxyPort = ServerConfiguration.getStringProperty(proxyPortProperty);
        if (StringUtil.isSet(proxyHost) && StringUtil.isSet(proxyPort)) {
            setProxy(proxyHost, proxyPort, httpClient, isSecure);
        }
    }

    private void setProxy(String httpProxyHost, String httpProxyPort, HttpClient httpClient, boolean isSecure) {
        ProxyConfiguration.Proxy proxy = createProxy(httpProxyHost, httpProxyPort, isSecure);
        setProxyExceptions(proxy);
        httpClient.getProxyConfiguration().addProxy(proxy);
        setProxyCredentials(httpProxyHost, httpProxyPort, httpClient, isSecure);
    }

    private void setProxyCredentials(String httpProxyHost, String httpProxyPort, HttpClient httpClient,
            boolean isSecure) {
        String userName = ServerConfiguration.getStringProperty(ServerConfiguration.ProxyUserName);
        String userPassword = ServerConfiguration.getStringProperty(ServerConfiguration.ProxyUserPassword);
        // The same user name and password serve both proxies; if either one is unset, no
        // authentication is added.
        if (StringUtil.isSet(userName) && StringUtil.isSet(userPassword)) {
            String scheme = isSecure ? HTTPS : HTTP;
            URI uri = UriBuilder.newInstance()
                    .scheme(scheme)
                    .host(httpProxyHost)
                    .port(Integer.parseInt(httpProxyPort))
                    .build();
            httpClient.getAuthenticationStore().addAuthentication(
                    new BasicAuthentication(uri, BasicAuthentication.ANY_REALM, userName, userPassword));
        }
    }

    private void setProxyExceptions(ProxyConfiguration.Proxy proxy) {
        String proxyExceptions =
                ServerConfiguration.getStringProperty(ServerConfiguration.ProxyExceptions);
        if (StringUtil.isSet(proxyExceptions)) {
            // Entries are separated by a pipe, escaped because split takes a regex, so
            // "hostA|hostB" yields two excluded addresses.
            List<String> excludedAddresses = Arrays.asList(proxyExceptions.split("\\|"));
            proxy.getExcludedAddresses().addAll(excludedAddresses);
        }
    }

    /**
     * A port that is not a number makes Integer.parseInt throw NumberFormatException, which
     * escapes applyProxySettings; createWebSocketClient wraps such failures in its catch.
     */
    private HttpProxy createProxy(String httpProxyHost, String httpProxyPort, boolean isSecure) {
        if (isSecure) {
            Origin.Address address = new Origin.Address(httpProxyHost, Integer.parseInt(httpProxyPort));
            return new HttpProxy(address, true);
        } else {
            return new HttpProxy(httpProxyHost, Integer.parseInt(httpProxyPort));
        }
    }

    private boolean isProxySet() {
        return ServerConfiguration.getBoolProperty(ServerConfiguration.SetProxy);
    }
}
