/*
 * Serves repository URLs on the client by opening connections that read through the main
 * ClientSideRepositoryAccess instance, so downloads run as the current user. connect only checks
 * that a configuration suite or portal controller exists. getInputStream takes the file path from
 * the URL plus an optional "tag" query parameter and downloads that file.
 */
package com.velnonex.ibis.configuration.repository;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.portal.PortalController;
import com.velnonex.ibis.protocols.VelnonexURLHandler;
import com.velnonex.ibis.server.repository.AbstractRepositoryURLConnection;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ClientSideRepositoryURLHandler extends VelnonexURLHandler {

   private static final IBISTracer Tracer = IBISTracer.getTracer(ClientSideRepositoryURLHandler.class);

   /**
    * One shared handler; each openConnection still returns a new connection object.
    */
   private static final ClientSideRepositoryURLHandler instance = new ClientSideRepositoryURLHandler();

   public static ClientSideRepositoryURLHandler getInstance() {
      return instance;
   }

   @Override
   public URLConnection openConnection(URL u) throws IOException {
      return new ClientSideRepositoryURLConnection(u);
   }

   private static class ClientSideRepositoryURLConnection extends AbstractRepositoryURLConnection {

      protected ClientSideRepositoryURLConnection(URL url) {
         super(url);
      }

      @Override
      public void connect() throws IOException {
         // Throws IOException unless one of the two hosts is present, the same hosts that
         // ClientSideRepositoryAccess can build clients from.
         if (!IBISConfigurationSuite.isInstantiated() && !PortalController.isControllerCreated()) {
            throw new IOException("Illegal usage of ClientSideRepositoryURLHandler");
         }
      }

      @Override
      public InputStream getInputStream() throws IOException {
         String repositoryFilePath = com.velnonex.ibis.server.repository.RepositoryUtils.getRepositoryFilePath(this.url);

         // The tag, when given, is passed along to choose which tagged content to download; it is
         // only traced at debug level.
         String tag = UrlUtil.getURLParam(url.toString(), "tag");
         if (Tracer.isDebugEnabled() && tag != null) {
            Tracer.debug("getInputStream() using tag " + tag);
         }

         return ClientSideRepositoryAccess.getInstance().getInputStream(repositoryFilePath, tag);
      }
   }
}
