package com.velnonex.ibis.plugins.utils;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.webdav.URLEncoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Download utility to download content from a URL.
 */
public class DownloadUtil {

    private static final IBISTracer Tracer = IBISTracer.getTracer(DownloadUtil.class);

    /**
     * Shared by all instances and configured once in the static block below.
     */
    private static final URLEncoder urlEncoder = new URLEncoder();

    static {
        // URL strings are encoded before they are parsed, so characters that carry URL syntax are
        // registered as safe. These include separators, query and fragment marks, and the '%' of
        // existing escapes.
        urlEncoder.addSafeCharacter('-');
        urlEncoder.addSafeCharacter('_');
        urlEncoder.addSafeCharacter('.');
        urlEncoder.addSafeCharacter('*');
        urlEncoder.addSafeCharacter('/');
        urlEncoder.addSafeCharacter(':');
        urlEncoder.addSafeCharacter(';');
        urlEncoder.addSafeCharacter(',');
        urlEncoder.addSafeCharacter('%');
        urlEncoder.addSafeCharacter('#');
        urlEncoder.addSafeCharacter('!');
        urlEncoder.addSafeCharacter('?');
        urlEncoder.addSafeCharacter('\'');
        urlEncoder.addSafeCharacter('(');
        urlEncoder.addSafeCharacter(')');
        urlEncoder.addSafeCharacter('[');
        urlEncoder.addSafeCharacter(']');
        urlEncoder.addSafeCharacter('@');
        urlEncoder.addSafeCharacter('&');
        urlEncoder.addSafeCharacter('=');
        urlEncoder.addSafeCharacter('+');
        urlEncoder.addSafeCharacter('$');
        urlEncoder.addSafeCharacter('+');
        urlEncoder.addSafeCharacter('~');
    }

    private final URL url;
    private final HttpClient client;
    private CredentialsProvider credentialsProvider;
    private RequestConfig defaultRequestConfig = RequestConfig.DEFAULT;

    /**
     * Order matters: the URL must be set before the client is built, because the credential scope
     * takes its host and port. An invalid URL throws IllegalArgumentException before any client
     * exists.
     */
    public DownloadUtil(String urlString, String username, String password) {
        String encodedUrl = urlEncoder.encode(urlString);
        this.url = checkUrl(encodedUrl);
        this.client = initBasicClient(username, password);
    }

    /**
     * Adds the preemptive-auth interceptor first in the chain. Credentials and 5000 ms socket and
     * connect timeouts are set only when both username and password are non-empty. The helpers
     * without credentials pass empty strings, so their clients get neither.
     */
    private HttpClient initBasicClient(String username, String password) {
        HttpClientBuilder httpClientBuilder = HttpClients.custom();
        // Add as the first request interceptor
        // It will first intercept the request and preemptively initialize the authentication scheme if there is not one
        httpClientBuilder.addInterceptorFirst(new PreemptiveAuthInterceptor());
        // Set login credentials if given
        if (StringUtil.isSet(username) && StringUtil.isSet(password)) {
            RequestConfig requestConfig = RequestConfig.custom()
                    .setSocketTimeout(5000)
                    .setConnectTimeout(5000)
                    .build();

            //Set login info
            Credentials cred = new UsernamePasswordCredentials(username, password);
            //Register the credentials for the URL's host and port
            credentialsProvider = new BasicCredentialsProvider();
            // getPort() is -1 when the URL has no explicit port, which gives a scope matching any
            // port on that host.
            credentialsProvider.setCredentials(new AuthScope(url
                    .getHost(), url
                    .getPort(), AuthScope.ANY_REALM, AuthScope.ANY_SCHEME), cred);
            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider).setDefaultRequestConfig(requestConfig);
            defaultRequestConfig = requestConfig;
        }
        CloseableHttpClient httpClient = httpClientBuilder.build();
        return httpClient;
    }

    /**
     * Struct for storing the response of a URL.
     */
    public static class Response {

        /**
         * Holds the given array itself, without copying.
         */
        byte[] data;
        int responseCode;
        String encoding;

        public Response(byte[] data, int responseCode, String encoding) {
            this.data = data;
            this.responseCode = responseCode;
            this.encoding = encoding;
        }

        public byte[] getData() {
            return data;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getEncoding() {
            return encoding;
        }
    }

    /**
     * Execute a GET method on the URL in a logged in session.
     *
     * @return Returns the data of the URL.
     * @throws IOException         If there occurred an IO exception in the method call.
     */
    public Response executeGetMethodOnUrl() throws IOException {
        // Each call builds a fresh request and auth context, while the client and credentials are
        // reused.
        HttpGet methodGetForUrl = null;
        Response response = null;

        try {
            methodGetForUrl = new HttpGet(url.toString());

            RequestConfig requestConfig = RequestConfig.copy(defaultRequestConfig)
                    .setAuthenticationEnabled(true)
                    .build();
            methodGetForUrl.setConfig(requestConfig);

            // Preemptively use BASIC authentication for the target host
            HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
            // Caching a BasicScheme for the target host makes the client send Basic credentials
            // with the first request instead of waiting for a 401 challenge. For a URL without a
            // port, -1 in the HttpHost stands for the scheme default.
            AuthCache authCache = new BasicAuthCache();
            authCache.put(targetHost, new BasicScheme());
            // Add AuthCache to the execution context
            HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(credentialsProvider);
            context.setAuthCache(authCache);

            // Execute the method.
            HttpResponse httpResponse = client.execute(methodGetForUrl, context);

            StatusLine statusLine = httpResponse.getStatusLine();
            int status = statusLine.getStatusCode();
            // BasicResponseHandler throws HttpResponseException, an IOException, for any status of
            // 300 or more, so a returned Response always carries a status below 300. The body
            // passes through a String, so data holds that text encoded in the platform default
            // charset.
            BasicResponseHandler handler = new BasicResponseHandler();
            // The encoding is that platform default charset, the one data is encoded in, whatever
            // charset the Content-Type declares, if any.
            response = new Response(handler.handleResponse(httpResponse).getBytes(), status,
                            Charset.defaultCharset().name());

        } catch (IllegalArgumentException ex) {
            // Malformed request input and I/O failures are logged and rethrown unchanged.
            Tracer.error("IllegalArgumentException in getResponseFromUrl() ", ex);
            throw ex;
        } catch (IOException ex) {
            Tracer.error("Exception in getResponseFromUrl() ", ex);
            throw ex;
        } finally {
            // Release the connection.
            if (methodGetForUrl != null) {
                // Runs on success and failure alike, handing the connection back to the client.
                methodGetForUrl.releaseConnection();
            }
        }

        return response;
    }

    /**
     * Turns the checked MalformedURLException into an IllegalArgumentException, so callers only
     * have to declare IOException.
     */
    public static URL checkUrl(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Given urlString '" + urlString + "' is not a valid URL.");
        }
    }

    /**
     * Get the data from a given URL.
     *
     * @param urlString    String that contains a valid URL.
     * @return Returns the data from the given URL.
     * @throws IOException If there occurred an URL connection problem.
     * @throws IllegalArgumentException If the given URL is malformed.
     */
    public static byte[] getResponseFromUrl(String urlString) throws IOException {
        // An empty username and password mean no credentials are registered for the request.
        return new DownloadUtil(urlString, "", "").executeGetMethodOnUrl().getData();
    }

    /**
     * Get the full response info from a given URL.
     *
     * @param urlString    String that contains a valid URL.
     * @return Returns the response from the given URL.
     * @throws IOException If there occurred an URL connection problem.
     * @throws IllegalArgumentException If the given URL is malformed.
     */
    public static Response getResponseFromUrlFullInfo(String urlString) throws IOException {
        return new DownloadUtil(urlString, "", "").executeGetMethodOnUrl();
    }

    /**
     * Get the String of the data from a given URL.
     *
     * @param urlString    String that contains a valid URL.
     * @return Returns the data from the given URL.
     * @throws IOException If there occurred an URL connection problem.
     * @throws IllegalArgumentException If the given URL is malformed or the encoding of the response is unknown.
     */
    public static String getResponseFromUrlAsString(String urlString) throws IOException {
        Response response = new DownloadUtil(urlString, "", "").executeGetMethodOnUrl();

        try {
            // Decodes with the charset the server declared; an unknown charset name becomes an
            // IllegalArgumentException.
            return new String(response.getData(), response.getEncoding());
        } catch (UnsupportedEncodingException ex) {
            final String message = "Unsupported encoding '" + response.getEncoding() + "'.";
            Tracer.error(message);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Get the data from a given URL.
     *
     * @param urlString    String that contains a valid URL.
     * @param username     Username.
     * @param password     Password.
     * @return Returns the data from the given URL.
     * @throws IOException If there occurred an URL connection problem.
     * @throws IllegalArgumentException If the given URL is malformed.
     */
    public static byte[] getResponseFromUrlWithBasicAuth(String urlString, String username, String password) throws IOException {
        return new DownloadUtil(urlString, username, password).executeGetMethodOnUrl().getData();
    }

    /**
     * Get the full response info from a given URL.
     *
     * @param urlString    String that contains a valid URL.
     * @param username     Username.
     * @param password     Password.
     * @return Returns the response from the given URL.
     * @throws IOException If there occurred an URL connection problem.
     * @throws IllegalArgumentException If the given URL is malformed.
     */
    public static Response getResponseFromUrlWithBasicAuthFullInfo(String urlString, String username, String password) throws IOException {
        return new DownloadUtil(urlString, username, password).executeGetMethodOnUrl();
    }

    /**
     * Get the String of the data from a given URL.
     *
     * @param urlString    String that contains a valid URL.
     * @param username     Username.
     * @param password     Password.
     * @return Returns the data from the given URL.
     * @throws IOException If there occurred an URL connection problem.
     * @throws IllegalArgumentException If the given URL is malformed or the encoding of the response is unknown.
     */
    public static String getResponseFromUrlWithBasicAuthAsString(String urlString, String username, String password) throws IOException {
        Response response = new DownloadUtil(urlString, username, password).executeGetMethodOnUrl();

        try {
            // Decodes with the charset the server declared; an unknown charset name becomes an
            // IllegalArgumentException.
            return new String(response.getData(), response.getEncoding());
        } catch (UnsupportedEncodingException ex) {
            final String message = "Unsupported encoding '" + response.getEncoding() + "'.";
            Tracer.error(message);
            throw new IllegalArgumentException(message);
        }
    }

}
