/*
 * Resolves module URLs on the server by reading one property of a module's configuration.
 * openConnection gives each URL its own connection. Its connect() requires the server controller
 * and a user in the current thread's data. Its getInputStream() takes the URL host as the module
 * name, loads that module's property handler for the thread's user and tag, and picks the property
 * named by the URL path. The property's value comes back as UTF-8 bytes.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.protocols.VelnonexURLHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ServerSideModuleURLHandler extends VelnonexURLHandler {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(ServerSideModuleURLHandler.class);

    /**
     * One shared instance, created when the class loads and returned by getInstance.
     */
    private static final ServerSideModuleURLHandler instance = new ServerSideModuleURLHandler();
    
    public static ServerSideModuleURLHandler getInstance() {
        return instance;
    }

    @Override
    public URLConnection openConnection(URL u) throws IOException {
        return new ServerSideModuleURLConnection(u);
    }

    private static class ServerSideModuleURLConnection extends AbstractModuleURLConnection {
        
        protected ServerSideModuleURLConnection(URL url) {
            super(url);
            Tracer.debug("ServerSideModuleURLConnection url: " + url.toString());
        }

        @Override
        public void connect() throws IOException {
            if (!IBISController.isControllerCreated()) {
                throw new IOException("Illegal usage of ServerSide URL Handler");
            }
            if (IBISController.getInstance().getCurrentThreadThreadLocalData() != null
                    && IBISController.getInstance().getCurrentThreadThreadLocalData().getUser() != null) {
                return;
            }
            Tracer.error("connect(): No user name set");
            throw new IOException("Cannot access module data: no user name set");
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (StringUtil.isNotSet(url.getHost())) {
                throw new IOException("Error loading '" + url + "': Invalid format. Use 'inubitmodule://modulename'.");
            }
            // Only the %20 escape is decoded, e.g. host "my%20module" names "my module".
            String moduleName = url.getHost().replace("%20", " ");
            IBISPropertyHandler properties;
            try {
                // Any VelnonexException from the lookup becomes an IOException that names the URL
                // and the module.
                properties = IBISController.getInstance()
                        .getPropertyHandlerForModule(moduleName,
                        IBISController.getInstance().getCurrentThreadThreadLocalData().getUser(),
                        IBISController.getInstance().getCurrentThreadThreadLocalData().getTag());
            } catch (VelnonexException e) {
                throw new IOException("Error loading '" + url + "': Missing module or module configuration: '"
                        + moduleName + "'");
            }
            // A path that names no property gives null here, which is reported as an IOException.
            String propertyValue = properties.getProperty(getPropertyName(url, properties));
            if (propertyValue == null) {
                throw new IOException("Error loading '" + url + "': Module '" + moduleName
                        + "' does not contain data that can be loaded");
            }
            return new ByteArrayInputStream(propertyValue.getBytes("UTF-8"));
        }

    }

    /**
     * Returns the property name addressed by the URL path; with an empty path the stylesheet
     * or WSDL data property is used, if present.
     */
    public static String getPropertyName(URL url, IBISPropertyHandler properties) {
        // Example: path "/WsdlData" gives "WsdlData" by dropping the leading slash; an empty path
        // gives "xslt.stylesheet" if present, else "WsdlData" if present, else stays empty.
        String path = url.getPath();
        if (path.length() == 0) {
            if (properties.containsProperty("xslt.stylesheet")) {
                path = "xslt.stylesheet";
            } else if (properties.containsProperty("WsdlData")) {
                path = "WsdlData";
            }
        } else {
            path = path.substring(1);
        }
        return path;
    }
    
}
