/*
 * Runs a small XML-RPC web server that takes callback requests, unpacks them into input and
 * property streams, hands them to a plugin receiver, and packs the receiver's outputs into the
 * reply. The constructors only store the port and SAX driver. setReceiver should be called before
 * start(url). start creates the server, lets only the IP of the url's host connect, and registers
 * this object as handler "ThinClientCallback", through which requests reach execute. stop or
 * finalize shuts the server down; server and myCallBackObject are the state shared between these
 * calls.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Vector;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcHandler;

/**
 * this class enables the CallBack feature of the xmlrpc Thin client
 */
public class ThinClientCallback implements XmlRpcHandler {
    private final static IBISTracer TRACER = IBISTracer.getTracer(ThinClientCallback.class);
    private int port;
    private String driver;
    /**
     * Receiver of every callback; execute dereferences it without a check, so a request arriving
     * before setReceiver fails and is reported as the generic execute exception.
     */
    private I_IBISPluginInterface myCallBackObject;
    /**
     * Null until start creates it, and reset to null by stop.
     */
    private WebServer server;

    /**
     * creates a new listener
     * this constructor uses the default port: 8585.
     */
    public ThinClientCallback() {
        this(8585);
    }

    /**
     * creates a new listener on the specified port
     *
     * @param port the port to listen on.
     */
    public ThinClientCallback(final int port) {
        // The driver comes from the "sax.driver" system property and is null when that property is
        // unset.
        this(port, System.getProperty("sax.driver"));
    }

    /**
     * creates a new listener on the specified port and specified driver to use
     *
     * @param port   the port to listen
     * @param driver the sax driver used
     */
    public ThinClientCallback(final int port, final String driver) {
        TRACER.log("constructor: port=" + port);
        TRACER.log("constructor: driver=" + driver);
        this.port = port;
        this.driver = driver;
    }

    /**
     * sets the reciever to callback the execute method defined within the
     * I_IBISPluginInterface
     *
     * @param receiver the I_IBISPluginInterface to which the ThinClientCallback will call
     *      the execute method when a callback is recieved
     */
    public void setReceiver(final I_IBISPluginInterface receiver) {
        myCallBackObject = receiver;
    }

    /**
     * starts this listener. Only connections from the host of the given url are accepted.
     *
     * @param url the url of the server.
     */
    public void start(final String url) {
        try {
            TRACER.log("start");

            // XmlRpc.setDriver is a static setting, so the driver applies to all XML-RPC use in
            // the JVM, not just this server.
            XmlRpc.setDriver(driver);
            server = new WebServer(port);
            final String hostName = new URL(url).getHost();
            final InetAddress host = InetAddress.getByName(hostName);
            final String ip = host.getHostAddress();

            // Paranoid mode rejects every client by default, so after acceptClient only the single
            // resolved IP can connect.
            server.setParanoid(true);
            server.acceptClient(ip);

            TRACER.log("Server will accept connection only from: " + hostName + " (IP=" + ip + ")");

            server.addHandler("ThinClientCallback", this);

        } catch (final Exception ex) {
            TRACER.error("start:", ex);
        }
    }

    /**
     * stops the ThinClientCallback
     */
    public void stop() {
        if (server != null) {
            TRACER.log("stop");
            server.shutdown();
        }
        // Clearing the field makes repeated stop calls and a later finalize do nothing.
        server = null;
    }

    /** {@inheritDoc} */
    @Override
    protected void finalize() throws Throwable {
        TRACER.log("finalize");
        super.finalize();

        // Shuts the server down if stop was never called; errors are only logged because
        // finalization cannot report them.
        try {
            if (server != null) {
                server.shutdown();
            }
        } catch (final Exception ex) {
            TRACER.error("finalize", ex);
        }
    }

    /**
     * method called by the server.
     * the callback module is only supported for the xmlrpc protocol.
     *
     * @param method The name of the method called by the server.
     *               for the callback the name is: "execute"
     * @param params the parameters of this request. The content of this vector
     *               varies for every different case of method
     * @return the vector from the value of thid request
     *      the values of the vector vary for every different case of method
     * @throws Exception if an exception somewhere occurs
     */
    public Object execute(final String method, final Vector params) throws Exception {
        // Only the exact name "execute" is served; any other name is logged and rejected below.
        if (method.equals("execute")) {
            try {
                TRACER.log("execute: params.size() = " + params.size());

                int paramIndex = 0;
                // Request layout is [n, n compressed byte[] inputs, m, m encoded property
                // strings], with counts as strings; ["2", b1, b2, "1", s1] yields two input
                // streams and one property stream, and params after the last property are ignored.
                int streamCount = Integer.parseInt(params.get(paramIndex++).toString());
                // Rejects a count that is negative or larger than the params left, before any
                // array is sized from it; a count of 5 with 3 params left throws.
                checkStreamCount(streamCount, params.size() - paramIndex);

                TRACER.debug("execute: inputStreams.length = " + streamCount);
                final ByteArrayInputStream[] inputStreams = new ByteArrayInputStream[streamCount];

                for (int index = 0; index < streamCount; index++) {
                    // inputstreams
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Each input param must be a byte[]; anything else raises ClassCastException,
                    // which the catch below turns into the generic error.
                    IBISFileCompressor.decodeWithDecompression((byte[]) params.get(paramIndex++), out);
                    inputStreams[index] = new ByteArrayInputStream(out.toByteArray());
                }

                streamCount = Integer.parseInt(params.get(paramIndex++).toString());
                // For ["2", b1, b2, "1", s1], paramIndex is 4 after reading "1", so one param
                // remains and a count of 1 passes.
                checkStreamCount(streamCount, params.size() - paramIndex);

                final ByteArrayInputStream[] propertyStreams = new ByteArrayInputStream[streamCount];
                TRACER.debug("execute: propertyStreams.length = " + streamCount);

                // Property params are taken via toString, converted to bytes in the server
                // encoding, then decoded by Encoder.
                for (int index = 0; index < streamCount; index++) {
                    // propertystreams
                    propertyStreams[index] =
                            new ByteArrayInputStream(Encoder.decode(params.get(paramIndex++).toString().getBytes(ServerConfiguration.getServerEncoding())));
                }

                // call model callback
                final ByteArrayOutputStream[] outputMessages = new ByteArrayOutputStream[inputStreams.length];

                // One empty output buffer per input stream is created here, so the receiver can
                // only fill buffers and cannot change how many outputs are returned.
                for (int outIndex = 0; outIndex < outputMessages.length; outIndex++) {
                    outputMessages[outIndex] = new ByteArrayOutputStream();
                }

                final ByteArrayOutputStream[] propertyOutputMessages = new ByteArrayOutputStream[propertyStreams.length];

                for (int outIndex = 0; outIndex < propertyOutputMessages.length; outIndex++) {
                    propertyOutputMessages[outIndex] = new ByteArrayOutputStream();
                }

                TRACER.debug("execute: before module execute ...");
                myCallBackObject.execute(inputStreams, propertyStreams, outputMessages, propertyOutputMessages);
                TRACER.debug("execute: after ...module execute");

                // convert result
                final Vector returnV = new Vector<>();
                // The reply mirrors the request layout: output count, compressed outputs, property
                // count, then encoded property strings.
                returnV.add(String.valueOf(outputMessages.length));

                for (int index = 0; index < outputMessages.length; index++) {
                    returnV.add(IBISFileCompressor.encodeWithCompressions(outputMessages[index].toByteArray()));
                }

                returnV.add(String.valueOf(propertyOutputMessages.length));

                for (int index = 0; index < propertyOutputMessages.length; index++) {
                    returnV.add(new String(Encoder.encode(propertyOutputMessages[index].toByteArray())));
                }

                return returnV;

            } catch (final Exception ex) {
                // The original cause is only logged; the caller receives a new exception with a
                // fixed message and no cause attached.
                TRACER.error("execute:", ex);
                throw new Exception("Some exception in execute ThinClientCallback");
            }
        }

        TRACER.error("execute: Unknow method");
        // method was not implemented
        throw new Exception("Unknow method");
    }

    /**
     * Each stream consumes exactly one param, so a count between zero and the params left keeps
     * the group's reads within the vector; zero is allowed and yields an empty array.
     */
    private static void checkStreamCount(final int streamCount, final int remainingParams) {
        if ((streamCount < 0) || (streamCount > remainingParams)) {
            throw new IllegalArgumentException("Invalid stream count: " + streamCount);
        }
    }
}
