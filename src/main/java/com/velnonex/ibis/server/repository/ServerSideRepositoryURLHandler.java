package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.protocols.VelnonexURLHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This URL handler enables ibis clients which use url streams to access
 * ibis repository objects. By this, the JCR interface is hidden from these
 * clients and the streams can be used like e.g. a "http" or "file" stream.
 *
 * The repository is accessed with the user set for the current thread;
 * an error is logged if no user is set.
 */
public class ServerSideRepositoryURLHandler extends VelnonexURLHandler {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ServerSideRepositoryURLHandler.class);

    /**
     * One shared handler serves every URL; each openConnection call builds a new connection, so
     * the handler itself keeps no per-URL state.
     */
    private static final ServerSideRepositoryURLHandler instance = new ServerSideRepositoryURLHandler();

    public static ServerSideRepositoryURLHandler getInstance() {
        return instance;
    }

    @Override
    public URLConnection openConnection(URL u) throws IOException {
        return new ServerSideRepositoryURLConnection(u);
    }

    private static class ServerSideRepositoryURLConnection extends AbstractRepositoryURLConnection {

        protected ServerSideRepositoryURLConnection(URL url) {
            super(url);

            Tracer.debug("ServerSideRepositoryURLConnection url: " + url.toString() );
        }

        @Override
        public void connect() throws IOException {
            // nothing to be done if a user is set for the current thread
            if( !IBISController.isControllerCreated() ) {
                // Without a controller the user of the current thread cannot be looked up, so the
                // connection is refused.
                throw new IOException("Illegal usage of ServerSideRepositoryURLHandler");
            }
            // Both the thread data and its user must be present; if either is missing, the
            // connection fails.
            if( IBISController.getInstance().getCurrentThreadThreadLocalData() == null
                || IBISController.getInstance().getCurrentThreadThreadLocalData().getUser() == null) {
                Tracer.error("connect(): No user name set");
                throw new IOException("Cannot access repository: no user name set");
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            String repositoryFilePath = RepositoryUtils.getRepositoryFilePath(url);

            String tag = UrlUtil.getURLParam(url.toString(), "tag");

            // A "tag" parameter in the URL wins. The thread's tag is used only when the URL has
            // none and the thread's tag is set and is not "head" in any letter case; otherwise tag
            // stays null.
            if( tag == null
                && StringUtil.isSet(IBISController.getInstance().getCurrentThreadThreadLocalData().getTag())
                && !IBISController.getInstance().getCurrentThreadThreadLocalData().getTag().equalsIgnoreCase("head") )
            {
                // url does not contain tag param and current thread has valid tag set
                tag = IBISController.getInstance().getCurrentThreadThreadLocalData().getTag();
            }

            // The debug check avoids building the message when debug output is off.
            if( Tracer.isDebugEnabled() && tag != null ) {
                Tracer.debug("getInputStream() using tag " + tag);
            }
            return ServerSideRepositoryAccess.getInstance().getInputStream(repositoryFilePath, tag);
        }

    }
}
