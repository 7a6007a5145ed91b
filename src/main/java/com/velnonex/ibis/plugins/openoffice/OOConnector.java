/*
 * Runs the OpenOffice connector on the server. execute reads host and port from the first property
 * stream, opens a session through OOSessionFactory, passes the first input and output streams to
 * OOXMLProcessor, and ends the session in every case. testConnection reuses the same path by
 * setting the connection-test flag, which makes execute return right after the session opens. The
 * session is held in an instance field between opening and ending, and shutdown closes every
 * session the factory holds.
 */
package com.velnonex.ibis.plugins.openoffice;

import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.openoffice.api.OOSession;
import com.velnonex.ibis.plugins.openoffice.api.OOSessionFactory;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.utils.PluginExecutor;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class OOConnector implements I_IBIS_SC_PluginInterface, OOStatics{

    private static final IBISTracer Tracer = IBISTracer.getTracer(OOConnector.class);

    /**
     * Set by execute and passed to endSession in its finally block; each call to execute
     * overwrites it.
     */
    private OOSession session;


    @Override
    public void testConnection(IBISPluginPropertyHandler ph) throws VelnonexException {
        //open a test connection
        ph.setProperty(CONNECTION_TEST, true);
        // The connection-test flag set above goes with the property handler into the executor.
        PluginExecutor e = new PluginExecutor(this);
        e.setModulePropertyHandler(ph);
        e.execute();
    }

    @Override
    public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        // The identifier is "OO_" plus the host, e.g. host "srv1" gives "OO_srv1"; without a host
        // it is "OO_none".
        return "OO_"+propertyHandler.getProperty(HOST, "none");

    }

    @Override
    public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        HashMap<String, String> serverDetails = new HashMap<String, String>();
        serverDetails.put("serverUrl", propertyHandler.getProperty(HOST, "none"));
        return serverDetails;
    }

    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
        Tracer.debug("execute");
        // Only the first property stream is read.
        IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler(propertyMessages[0]);
        try {
            //setup starting params
            if (StringUtil.isNotSet(ph.getProperty(HOST))) {
                throw new VelnonexException("Missing host name.");
            }
            // The port must be positive, so 0 or a negative value is rejected.
            if (ph.getIntProperty(PORT) <= 0) {
                throw new VelnonexException("Missing or wrong port number.");
            }


            session = OOSessionFactory.getInstance().startSession(ph.getProperty(HOST), ph.getIntProperty(PORT));

            //check if we are running in test-mode only
            if (ph.getBoolProperty(CONNECTION_TEST)) {
                //session is already established
                return;
            }

            OOXMLProcessor processor = new OOXMLProcessor(session);
            processor.process(inputMessages[0], outputMessages[0]);

        } catch (Throwable ex) {
            Tracer.debug(ex);
            // Every failure, including the host and port checks above, reaches the caller wrapped
            // as "InternalPluginError" with the plugin name.
            throw new VelnonexException("InternalPluginError", ex, PLUGIN_NAME);
        } finally {
            // Runs on success, in test mode and on failure alike.
            OOSessionFactory.getInstance().endSession(session);
        }
        // Reached only after a full processing run; the test-mode return and any error skip this
        // trace.
        Tracer.debug("finished.");
    }

    public static void shutdown(){
        Tracer.debug("shutdown");
        OOSessionFactory.getInstance().closeSessions();
    }

}
