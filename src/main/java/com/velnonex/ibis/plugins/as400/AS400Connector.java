/*
 * Runs a named program on an AS/400 host, with the call described by a PCML document, and gives
 * the plugin framework ways to identify and test the connection. execute reads the address,
 * credentials, debug flag and program name from the first property stream. Login and password come
 * either from a password-manager alias or straight from the properties. It writes the first input
 * stream to a .pcml file in the server temp directory and loads that file through a URL class
 * loader rooted there. It then calls the program and writes the XPCML result to the first output
 * stream, while finally blocks remove the file and disconnect the host. testConnection uses the
 * same credential choice but only pings and authenticates.
 */
package com.velnonex.ibis.plugins.as400;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400JPing;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.Trace;
import com.ibm.as400.data.PcmlException;
import com.ibm.as400.data.ProgramCallDocument;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

public class AS400Connector implements I_IBIS_SC_PluginInterface {

    private final static IBISTracer Tracer = IBISTracer.getTracer(AS400Connector.class);

    /**
     * Only index 0 of propertyMessages, inputMessages and outputMessages is used, and
     * propertyOutputMessages is never written. Every I/O, PCML or host-program failure reaches the
     * caller as a VelnonexException.
     */
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
        Tracer.debug("execute(inputMessages=..., propertyMessages=..., outputMessages=..., propertyOutputMessages=...)");
        IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler(propertyMessages[0]);

        String as400IP = ph.getProperty(AS400ConnectorOptions.AS400_ADDRESS);
        String as400Login = "";
        String as400Pwd = "";

        // The alias path needs both IsAliasSelected true and a non-empty Alias. If the flag is set
        // but the alias is empty, the static login properties are used instead.
        if (ph.getBoolProperty("IsAliasSelected") && StringUtil.isSet(ph.getProperty("Alias"))) {
            String alias = ph.getProperty("Alias", "");

            PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);

            // An unknown alias leaves login and password as empty strings, and the host call still
            // goes ahead with them.
            if (pmData != null) {
                as400Login = pmData.getUserName();
                as400Pwd = PropertyHelper.decipherPassword(pmData.getPassword());
            }
        } else {
            as400Login = ph.getProperty(AS400ConnectorOptions.AS400_LOGIN);
            as400Pwd = ph.getProperty(AS400ConnectorOptions.AS400_PASSWORD);
        }

        String debug = ph.getProperty(AS400ConnectorOptions.AS400_DEBUG);
        String progName = ph.getProperty(AS400ConnectorOptions.AS400_PROGNAME);

        // These checks run after the properties are read, so a bad property stream fails before a
        // missing input or output is reported.
        if ((inputMessages == null) || (inputMessages.length == 0) || (inputMessages[0] == null)) {
            throw new VelnonexException("MissingInputMessage");
        }

        if ((outputMessages == null) || (outputMessages.length == 0) || (outputMessages[0] == null)) {
            throw new VelnonexException("MissingOutputMessage");
        }

        // Trace flags in the toolbox are static, so this choice applies to all toolbox use in the
        // JVM until another call changes it.
        if ("true".equalsIgnoreCase(debug)) {
            Trace.setTraceOn(true);
            Trace.setTraceAllOn(true);
        } else {
            Trace.setTraceOn(false);
            Trace.setTraceAllOn(false);
        }

        String tmpDirectory = IBISController.getIBISTempDirectory();

        // Only the bare file name, not the full path, is handed to ProgramCallDocument below,
        // which finds it as a resource through the class loader rooted at the temp directory.
        String xpcmlFile = Misc.guid() + ".pcml";
        String xpcmlFilePath = tmpDirectory + File.separator + xpcmlFile;
        Tracer.debug("Writing temporary file:" + xpcmlFilePath);

        // The outer finally deletes the PCML file on every exit from this point, including the
        // error paths. Errors raised before this point happen before any file is written.
        try {
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(xpcmlFilePath);
                IBISFileHandler.saveFile(inputMessages[0], fos);

            } catch (IOException ex) {
                throw new VelnonexException("IError", ex);
            } finally {
                // A failure to close is swallowed so that it cannot replace the outcome of the
                // save.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ex) {
                    }
                }
            }

            // setup class load so class responsible for executing remote pcml program can be
            // loaded in this environment
            URL[] urls = new URL[1];

            try {
                // The temp directory becomes the only search root of the extra class loader, which
                // is what makes xpcmlFile resolvable by its name alone.
                File file = new File(tmpDirectory + File.separator);
                // convert the file object to a URL
                URL fileURL = file.toURL();

                Tracer.debug("URL:" + fileURL);
                urls[0] = fileURL;

            } catch (IOException ex) {
                throw new VelnonexException("IError", ex);
            }

            // Creating the AS400 object before the inner try lets its finally disconnect all
            // services, whether the call succeeds or fails.
            AS400 as400System = new AS400(as400IP, as400Login, as400Pwd);

            try {

                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                // The context class loader is the parent, so toolbox and application classes still
                // resolve as before and only the temp directory is added.
                URLClassLoader urlClassLoader = new URLClassLoader(urls, classLoader);
                ProgramCallDocument pcml = new ProgramCallDocument(as400System, xpcmlFile, urlClassLoader);

                boolean resultCode = pcml.callProgram(progName);
                Tracer.debug("resultCode = " + resultCode);

                // A false result means the host program reported errors, while PCML parsing or
                // call problems arrive as PcmlException and are handled below.
                if (resultCode == false) {
                    Tracer.debug("Call to " + progName + " failed. The following messages have been received:");

                    // Each host message is folded into one text as "msgID: <id> - <text>", with
                    // each entry starting on a new line. For example, two messages give two such
                    // lines after a leading newline, and the text becomes the cause of the thrown
                    // exception.
                    AS400Message[] msgs = pcml.getMessageList(progName);
                    StringBuffer errorMessages = new StringBuffer();
                    for (int m = 0; m < msgs.length; m++) {
                        String msgId = msgs[m].getID();
                        String msgText = msgs[m].getText();

                        Tracer.debug("msgID: " + msgId + " - " + msgText);
                        errorMessages.append("\n").append("msgID: ").append(msgId).append(" - ").append(msgText);
                    }
                    throw new VelnonexException("IError", new Exception(errorMessages.toString()));
                } else {
                    Tracer.debug("Call to xpcml program " + progName + " succeeded. Writing the result to the output stream.");
                    try {
                        // On success the document's values are serialized as XPCML into the first
                        // output stream, and the stream is left open for the caller.
                        pcml.generateXPCML(outputMessages[0]);
                    } catch (Exception ex) {
                        throw new VelnonexException("IError", ex);
                    }
                }
            } catch (PcmlException ex) {
                // A PcmlException is wrapped under the same IError key as the other failures, and
                // the inner finally still disconnects first.
                throw new VelnonexException("IError", ex);
            } finally {
                as400System.disconnectAllServices();
            }
        } finally {
            IBISFileHandler.deleteFile(xpcmlFilePath);
        }
    }

    /**
     * returns the system connection identifier
     *
     * @return identifier for system connection
     * @throws VelnonexException
     */
    public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler) throws VelnonexException {

        String serverName = propertyHandler.getProperty(AS400ConnectorOptions.AS400_ADDRESS);

        // The identifier is AS400_ followed by the configured address, or by the module id when no
        // address is set. For example, address host1 gives AS400_host1, and no address with module
        // id m7 gives AS400_m7.
        StringBuffer scIdentifier = new StringBuffer("AS400_");

        if (StringUtil.isSet(serverName)) {
            scIdentifier.append(serverName);
        } else {
            scIdentifier.append(moduleId);
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getSystemConnectionIdentifier: return scIdentifier=" + scIdentifier);
        }

        return scIdentifier.toString();
    }

    /**
     * returns the server details of the system connection
     *
     * @return map containing the server address
     * @throws VelnonexException
     */
    public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {

        HashMap<String, String> serverDetails = new HashMap<String, String>();

        // The address is stored under serverUrl exactly as the handler returns it, with no
        // module-id fallback as in getSystemConnectionIdentifier.
        serverDetails.put("serverUrl", propertyHandler.getProperty(AS400ConnectorOptions.AS400_ADDRESS));

        return serverDetails;
    }

    /**
     * Reachability is checked before the credentials, so an unreachable host reports couldNotPing
     * rather than an authentication error. The alias or static credentials are chosen exactly as
     * in execute.
     */
    public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {

        Tracer.debug("testConnection(propertyHandler=...)");

        IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler(propertyHandler);
        String as400IP = ph.getProperty(AS400ConnectorOptions.AS400_ADDRESS);

        String as400Login = "";
        String as400Pwd = "";

        if (ph.getBoolProperty("IsAliasSelected") && StringUtil.isSet(ph.getProperty("Alias"))) {
            String alias = ph.getProperty("Alias", "");

            PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);

            if (pmData != null) {
                as400Login = pmData.getUserName();
                as400Pwd = PropertyHelper.decipherPassword(pmData.getPassword());
            }
        } else {
            as400Login = ph.getProperty(AS400ConnectorOptions.AS400_LOGIN);
            as400Pwd = ph.getProperty(AS400ConnectorOptions.AS400_PASSWORD);
        }

        Tracer.debug("Trying to ping the remote command service...");
        // service 2 is the remote command service
        AS400JPing as400JPing = new AS400JPing(as400IP, 2, false);

        boolean pingOK = as400JPing.ping();

        if (!pingOK) {
            throw new VelnonexException("as400.error.couldNotPing");
        }

        Tracer.debug("Trying to authenticate...");
        // This AS400 object holds only the host name, and the credentials are supplied to
        // authenticate instead.
        AS400 as400 = new AS400(as400IP);

        try {
            // A false result and an AS400SecurityException both map to couldNotAuthenticate, and
            // an IOException maps to a communication error key. None of the original exceptions is
            // attached as a cause.
            boolean authenticated = as400.authenticate(as400Login, as400Pwd);

            if (!authenticated) {
                throw new VelnonexException("as400.error.couldNotAuthenticate");
            }
        } catch (AS400SecurityException e) {
            throw new VelnonexException("as400.error.couldNotAuthenticate");
        } catch (IOException e) {
            throw new VelnonexException("as400-error.communication");
        } finally {
            as400.disconnectAllServices();
        }
    }
}
