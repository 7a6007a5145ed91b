package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.utils.IBISTracer;
import com.isode.x400api.Session;
import com.isode.x400api.X400ms;

/**
 * Class to equalize the connection data and describe the connection to the server.
 * The connection has to be opened through {@link #logon()} and closed through {@link #logoff()} in case that
 * there is no further need of connection.
 */

class X400SEConnection {

    private static final IBISTracer Tracer = IBISTracer.getTracer(X400SEConnection.class);

    private final X400SEConnectionData connectionData;
    private Session session;
    private long lastUsed;

    X400SEConnection(X400SEConnectionData connectionData) {
        // connectionData is never null, because equals, hashCode and logon all rely on it.
        if (connectionData == null) {
            throw new NullPointerException("connectionData");
        }
        this.connectionData = connectionData;
    }

    /**
     * Get the session for this connection to the server and mark the connection as used.
     *
     * @return the session
     * @throws X400SEException if there is no session, i.e. not logged on
     */
    public Session getSession() throws X400SEException {
        if (session == null) {
            throw new X400SEException("Session is null, maybe not logged on.");
        }
        // Every fetch of the session stamps the use time. getLastUsed therefore reflects the last
        // use and stays 0 until the first fetch after logon.
        lastUsed = System.currentTimeMillis();
        return session;
    }

    /**
     * Get the connection data which describe the connection to the server.
     *
     * @return the connection data
     */
    public X400SEConnectionData getConnectionData() {
        return connectionData;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    /**
     * Open the connection to the server which is specified in this instance.
     * @throws X400SEException in case of all known problems.
     */
    public void logon() throws X400SEException {
        try {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Logon ... " + this);
            }
            // Only one session per instance: logon while a session is held fails.
            if (session != null) {
                throw new X400SEException("Session maybe still active, try logoff first.");
            }
            Tracer.debug("Creating new session");
            session = new Session();
            session.SetSummarizeOnBind(false);
            X400ms.x400_ms_setconfigrequest(0);
            int status = X400ms.x400_ms_open(0,
                    connectionData.getORAddress().getORAddress(),
                    connectionData.getDN(),
                    connectionData.getPassword(),
                    connectionData.getPA(),
                    session);
            if (status != 0) {
                throw new X400SEException(status);
            }
            Tracer.debug("Logon finished.");
        } catch (X400SEException ex) {
            // Any failure clears the session reference so a later logon can start over. Unexpected
            // exceptions are wrapped in X400SEException.
            session = null;
            throw ex;
        } catch (Exception ex) {
            session = null;
            throw new X400SEException(ex);
        }
    }

    /**
     * Does not stamp lastUsed, so checking alone does not count as use.
     */
    public void checkConnection() throws X400SEException  {
        Tracer.debug("checkConnection...");
        if (session == null)
            throw new X400SEException("Session is invalid.");
        int status = X400ms.x400_ms_checkconnection(session);
        if (status != 0) {
            throw new X400SEException(status);
        }
        Tracer.debug("checkConnection finished.");
    }

    /**
     * Close this connection to the server.
     * @throws X400SEException in case of all known problems.
     */
    public void logoff() throws X400SEException {
        try {
            Tracer.debug("Logoff ...");
            // Calling logoff when not logged on is a no-op.
            if (session == null) {
                Tracer.debug("Was not logged in.");
                return;
            }
            int status = X400ms.x400_ms_close(session);
            if (status != 0) {
                throw new X400SEException(status);
            }
        } finally {
            // The session is dropped even if closing fails, so the instance always counts as
            // logged off afterwards.
            session = null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof X400SEConnection)) return false;

        X400SEConnection that = (X400SEConnection) obj;

        // Equality and hashCode include the session, so they change on logon and logoff. lastUsed
        // is not part of either.
        if (connectionData != null ? !connectionData.equals(that.connectionData) : that.connectionData != null)
            return false;
        //noinspection SimplifiableIfStatement
        if (session != null ? !session.equals(that.session) : that.session != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = connectionData != null ? connectionData.hashCode() : 0;
        result = 31 * result + (session != null ? session.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The password is not printed here, since the connection data's own text leaves it out.
        return "X400SEConnection{" +
                "connectionData=" + connectionData +
                ", session=" + session +
                ", lastUsed=" + lastUsed +
                '}';
    }

}
