// Stand-in for SPNEGO's SpnegoHttpURLConnection (net.sourceforge.spnego), which no package registry serves: an HTTP
// request authenticated with Kerberos (SPNEGO/Negotiate). It hands on to the JDK: a JAAS login with the given login
// module (from the JAAS configuration) and credentials, then the JDK's HttpURLConnection, which answers a Negotiate
// challenge with the credentials of the logged-in Subject.
package net.sourceforge.spnego;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class SpnegoHttpURLConnection {
    private final Subject subject;
    private final List<String[]> requestProperties = new ArrayList<>();

    public SpnegoHttpURLConnection(String loginModuleName, String username, String password) throws LoginException {
        LoginContext login = new LoginContext(loginModuleName, callbacks -> {
            for (javax.security.auth.callback.Callback c : callbacks) {
                if (c instanceof NameCallback) ((NameCallback) c).setName(username);
                else if (c instanceof PasswordCallback) ((PasswordCallback) c).setPassword(password == null ? new char[0] : password.toCharArray());
                else throw new UnsupportedCallbackException(c);
            }
        });
        login.login();
        this.subject = login.getSubject();
    }

    public void addRequestProperty(String key, String value) {
        requestProperties.add(new String[] {key, value});
    }

    /** Sends the request (a POST of the body when there is one, else a GET) as the logged-in Subject. */
    public HttpURLConnection connect(URL url, ByteArrayOutputStream body) throws IOException {
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");
        PrivilegedExceptionAction<HttpURLConnection> send = () -> {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            for (String[] p : requestProperties) connection.addRequestProperty(p[0], p[1]);
            if (body != null && body.size() > 0) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    body.writeTo(out);
                }
            }
            connection.getResponseCode();
            return connection;
        };
        try {
            return Subject.doAs(subject, send);
        } catch (java.security.PrivilegedActionException e) {
            Exception cause = e.getException();
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
        }
    }
}
