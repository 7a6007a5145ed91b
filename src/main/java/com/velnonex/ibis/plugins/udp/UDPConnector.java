/*
 * Sends each input message as a single UDP datagram to a host and port taken from module
 * properties, and also offers a connection check and identifiers for the target system. execute
 * checks the stream arrays, loads properties from the first property stream and buffers the first
 * input stream, then hands both to sendMessage. testConnection and sendMessage read host and port
 * under the same keys with the same checks, so both fail with the same error codes when either
 * value is missing.
 */
package com.velnonex.ibis.plugins.udp;

import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;

public class UDPConnector implements I_IBIS_SC_PluginInterface {
    private static final IBISTracer Tracer = IBISTracer.getTracer(UDPConnector.class);

    /**
     * Checks that host and port are set, that the host name resolves and that a datagram socket
     * can be connected to it. Connecting a DatagramSocket sends no packet, so no listener has to
     * be running at the target. Any failure after the property checks becomes
     * UDPConnector.TestConnectionFailure, with the cause attached.
     */
    @Override
    public void testConnection(IBISPluginPropertyHandler properties)
            throws VelnonexException {
        String server = properties.getProperty(UDPConnectorConstants.SERVER_NAME, "");
        if (StringUtil.isNotSet(server))
            throw new VelnonexException("UDPConnector.ServerNotSet");

        // A missing Port property yields the default 0 and is reported as PortNotSet. Other
        // out-of-range values pass this check and fail later, inside the try.
        int port = properties.getIntProperty(UDPConnectorConstants.PORT, 0);
        if (port == 0)
            throw new VelnonexException("UDPConnector.PortNotSet");

        DatagramSocket socket = null;
        try {
            InetAddress host = InetAddress.getByName(server);
            socket = new DatagramSocket();
            socket.connect(host, port);
        } catch (Exception e) {
            throw new VelnonexException("UDPConnector.TestConnectionFailure", e);
        } finally {
            // The socket stays null when host resolution throws, so the close is guarded;
            // otherwise it is closed on both success and failure.
            if (socket != null)
                socket.close();
        }
    }

    /**
     * Builds the identifier from the prefix UDP_ plus either the host name derived from the
     * ServerName property or, when that property is absent or empty, the module id. For example,
     * module id M7 with no ServerName gives UDP_M7.
     */
    @Override
    public String getSystemConnectionIdentifier(String moduleId,
            String moduleName, IBISPluginPropertyHandler propertyHandler)
            throws VelnonexException {

        String scIdentifier = "UDP_";
        String serverName = propertyHandler.getProperty("ServerName");
        if (serverName == null || serverName.equalsIgnoreCase("")) {
            scIdentifier = scIdentifier + moduleId;
        } else {
            scIdentifier = scIdentifier
                    + IBISBaseConnector.getHostName(serverName);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getSystemConnectionIdentifier: return scIdentifier="
                    + scIdentifier);
        }
        return scIdentifier;
    }

    /**
     * Returns an empty map when ServerName is absent or empty; otherwise the map holds a single
     * serverUrl entry with the raw property value.
     */
    @Override
    public HashMap<String, String> getSystemConnectionServerDetails(
            IBISPluginPropertyHandler propertyHandler) throws VelnonexException {

        HashMap<String, String> serverDetails = new HashMap<String, String>();
        String serverName = propertyHandler.getProperty("ServerName");
        if (serverName != null && !serverName.equalsIgnoreCase("")) {
            serverDetails.put("serverUrl", serverName);
        }
        return serverDetails;
    }

    /**
     * Requires at least one input stream and two non-null property streams, but reads only the
     * first input stream and the first property stream.
     */
    @Override
    public void execute(InputStream[] inputMessages,
            InputStream[] propertyMessages, OutputStream[] outputMessages,
            OutputStream[] propertyOutputMessages) throws VelnonexException {
        Tracer.debug("execute UDPConnector");

        if (inputMessages == null || inputMessages.length == 0
                || inputMessages[0] == null)
            throw new VelnonexException("MissingInputMessage");

        if (propertyMessages == null || (propertyMessages.length < 2)
                || propertyMessages[0] == null || propertyMessages[1] == null)
            throw new VelnonexException("MissingPropertyMessage");

        // The whole input is buffered in memory because it is sent as one datagram.
        ByteArrayOutputStream inputMessage = new ByteArrayOutputStream();
        IBISPluginPropertyHandler propertyHandler = new IBISPluginPropertyHandler();

        try {
            // read properties and input message
            propertyHandler.read(propertyMessages[0]);
            IBISPluginStreamUtils.readStream(inputMessages[0], inputMessage);

        } catch (Exception e) {
            // Failures while parsing the properties or reading the input surface under this
            // message, before any network work starts.
            throw new VelnonexException("Cannot configure UDP connector", e);
        }
        // Sending happens outside the try, so its own VelnonexException codes reach the caller
        // unwrapped.
        sendMessage(propertyHandler, inputMessage);
    }

    /**
     * Resolves the host on every call, opens a socket on any free local port and sends the
     * buffered bytes as exactly one datagram, without waiting for a reply. Unknown hosts, ports
     * the packet rejects and payloads too large for one datagram all throw inside the try and are
     * reported as UDPConnector.SendFailure.
     */
    private void sendMessage(IBISPluginPropertyHandler properties,
            ByteArrayOutputStream inputMessage) throws VelnonexException {
        String server = properties.getProperty(UDPConnectorConstants.SERVER_NAME, "");
        if (StringUtil.isNotSet(server))
            throw new VelnonexException("UDPConnector.ServerNotSet");

        int port = properties.getIntProperty(UDPConnectorConstants.PORT, 0);
        if (port == 0)
            throw new VelnonexException("UDPConnector.PortNotSet");

        DatagramSocket socket = null;
        try {
            InetAddress host = InetAddress.getByName(server);
            socket = new DatagramSocket();
            // An empty input still produces a zero-length datagram.
            byte[] data = inputMessage.toByteArray();
            DatagramPacket msg = new DatagramPacket(data, data.length,
                    host, port);
            socket.send(msg);
        } catch (Exception e) {
            throw new VelnonexException("UDPConnector.SendFailure", e);
        } finally {
            if (socket != null)
                socket.close();
        }
    }

}
