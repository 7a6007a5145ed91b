/*
 * Runs one HL7 step over TCP/IP, either as a client or as a listener. As a client it connects to
 * the configured host and port, sends the input message wrapped in start and stop bytes, and can
 * read back a framed reply. As a listener it shares one background Server thread per host and port
 * across all instances, through a static table. That thread accepts connections and queues the
 * sockets. execute takes one socket from the queue, reads a framed message, converts it to XML
 * with the EDI adapter, answers with an acknowledgement built from templates and XPath values, and
 * writes either the XML or the raw message to the first output stream. Settings are read once per
 * instance by initProperties and kept in fields; only Host and Port are re-read on each call.
 */
package com.velnonex.ibis.plugins.hl7tcpip;

import com.velnonex.ibis.plugins.edi.IBISEDIXMLAdapter;
import com.velnonex.ibis.plugins.edi.util.ExecutionHelper;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.concurrent.LinkedQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;

import org.dom4j.Document;

/**
 * One instance holds its own settings and its current listener connection, while listener threads
 * are shared through the static table. Those threads are keyed by host and port, so several
 * instances with the same settings all take connections from the same queue.
 */
public class HL7TCPIPConnectorImpl {

	/** Tracer object to trace errors */
	private static IBISTracer Tracer = IBISTracer
			.getTracer(HL7TCPIPConnectorImpl.class);

	/**
	 * Helper class to read workflow properties
	 */
	IBISPluginPropertyHandler properties = null;

	// ---- global constants -----

	// timeout of listener thread if no connections are waiting
	protected static final int DEFAULT_LISTENER_TIMEOUT = 1000;

	// ---- global variables -----

	// hashtable to store all server objects (listener) by key [host + port]

	private static Hashtable<String, Server> allTcpIpServers = new Hashtable<>();

	// ---- variables for connections -----

	// server object
	private Server server = null;
	// socket object
	private Socket socket = null;

	// ---- variables for effective workflow properties -----

	// configured host name and port number
	private String newHost = null;
	/**
	 * Stays 0 when no Port property is given. The listener then skips the port comparison with a
	 * running server, and a new server would bind port 0.
	 */
	private int newPort = 0;
	/**
	 * Like the other Boolean and template fields, a null value means "not read yet".
	 * initProperties fills only null fields, so the first property set an instance sees stays in
	 * force for later calls.
	 */
	private Boolean convertHL7toXML = null;
	private Boolean isInputConnector = null;
	private Boolean isOutputConnector = null;
	private Boolean isMediumConnector = null;
	private Boolean isListenerConnector = null;

	// hl7 properties
	String hl7PropsStr = null;
	String hl7MSHTempl = null;
	String hl7MSATempl = null;
	String hl7MsgIdXPath = null;
	String hl7SAXPath = null;
	String hl7SFXPath = null;
	String hl7RAXPath = null;
	String hl7RFXPath = null;
	String hl7RelXPath = null;
	/**
	 * Framing sequences parsed by getBytesFromString. Outgoing messages are wrapped in them, and
	 * readStreamByToken uses them to find where incoming messages start and end.
	 */
	byte[] startBytes = null;
	byte[] stopBytes = null;

	// REGEX utilities to substitute variables with values
	/** Param RegExpr : Variable with sending application */
	public static final String VARIABLE_SENDINGAPP = "s/\\$\\{SA\\}/";
	/** Param RegExpr : Variable with sending facility */
	public static final String VARIABLE_SENDINGFACIL = "s/\\$\\{SF\\}/";
	/** Param RegExpr : Variable with receiving application */
	public static final String VARIABLE_RECIEVINGAPP = "s/\\$\\{RA\\}/";
	/** Param RegExpr : Variable with receiving facility name */
	public static final String VARIABLE_RECIEVINGFACIL = "s/\\$\\{RF\\}/";
	/** Param RegExpr : Variable with message release */
	public static final String VARIABLE_RELEASE = "s/\\$\\{REL\\}/";
	/** Param RegExpr : Variable with message id */
	public static final String VARIABLE_MSGID = "s/\\$\\{MsgId\\}/";

	/**
	 * Workflow property names under which the EDI conversion settings, the acknowledgement
	 * templates and the XPaths for the header fields can be overridden.
	 */
	private static final String HL7PROPNAME_PROPNAME = "HL7-Props";
	private static final String HL7MSHTMPLNAME_PROPNAME = "HL7-ACK-Template.MSH";
	private static final String HL7MSATMPLNAME_PROPNAME = "HL7-ACK-Template.MSA";
	private static final String HL7MSGIDXPATH_PROPNAME = "HL7-MsgId-XPath";
	private static final String HL7SAXPATH_PROPNAME = "HL7-SendingAppl-XPath";
	private static final String HL7SFXPATH_PROPNAME = "HL7-SendingFacil-XPath";
	private static final String HL7RAXPATH_PROPNAME = "HL7-ReceivingAppl-XPath";
	private static final String HL7RFXPATH_PROPNAME = "HL7-ReceivingFacil-XPath";
	private static final String HL7RELXPATH_PROPNAME = "HL7-Release-XPath";

	// ---- Constructor -----

	/**
	 * Constructor
	 */
	public HL7TCPIPConnectorImpl() {
		Tracer.debug("TCPIPSocketConnector_impl create");
	}

	/**
	 * Main processing method
	 * 
	 * @param inputMessages
	 *            Incoming messages.
	 * @param propertyMessages
	 *            Property of this connector.
	 * @param outputMessages
	 *            Outgoing messages.
	 * @param propertyOutputMessages
	 *            New properties for next connector.
	 * @throws com.velnonex.ibis.utils.VelnonexException
	 *             If a failure occurs during execution.
	 */
	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {

		// first get workflow properties
		initPropertyHandler(propertyMessages[0]);

		// isListenerConnector is only set by initPropertyHandler, so on a fresh instance the
		// property message must be non-null before these flags are dereferenced.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug((this.isListenerConnector.booleanValue() ? "(SERVER)"
					: "(CLIENT)")
					+ " TCPIPSocketConnector_impl.execute");
		}

		// Host and Port are read again on every call, unlike the settings cached by
		// initProperties. A running listener can therefore be moved by changing them; see the
		// restart checks below.
		newHost = properties.getProperty("Host", null);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug((this.isListenerConnector.booleanValue() ? "(SERVER)"
					: "(CLIENT)") + " TCPIPSocketConnector_impl.execute - Host:"
					+ newHost);
		}
		// Integer.parseInt throws NumberFormatException on a non-numeric Port. If Port is missing,
		// newPort keeps its previous value.
		if (properties.containsProperty("Port")) {
			newPort = Integer.parseInt(properties.getProperty("Port"));
		}

		// Every non-listener configuration takes the client path. A listener that is not also an
		// input connector does neither branch and only reaches the closeSocket call at the end.
		if (!this.isListenerConnector) {
			//
			// Client mode - sending data to socket
			//

			// create a new socket
			Socket client = new Socket();

			// check Timeout parameter
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("(CLIENT)");
				Tracer.debug("(CLIENT) starting in HL7 client mode");

			}
			// The interval is given in seconds and turned into milliseconds; the default of 600
			// gives 600000 ms. SO_TIMEOUT bounds blocking reads such as the acknowledgement read,
			// not the connect call.
			if (properties.getBoolProperty("Timeout")) {
				int timeoutSeconds = -1;

				try {
					timeoutSeconds = properties.getIntProperty(
							"TimeoutInterval", 600);
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("(CLIENT) Set client socket timeout to "
								+ timeoutSeconds + " seconds.");
					}
					client.setSoTimeout(timeoutSeconds * 1000);
				} catch (Exception ex) {
					Tracer.error("(CLIENT) ERROR at set client socket timeout to "
							+ timeoutSeconds + " seconds.", ex);
				}
			}

			// connect the client socket to the configured host and port
			try {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("(CLIENT) Connect to host:" + this.newHost
							+ " port:" + this.newPort);
				}

				// connect is called without a timeout argument, so how long it waits is left to
				// the platform.
				client.connect(new InetSocketAddress(this.newHost, this.newPort));
			} catch (IOException e) {
				Tracer.error(IBISUtilsHandler.getLangString("CouldNotOpenSocket",
						newHost, String.valueOf(newPort)), e);
				throw new VelnonexException("CouldNotOpenSocket", e, newHost,
						String.valueOf(newPort));
			}

			// ok now we can read our message from the inputStreams

			try {

				// check if we have an outputMessage that needs to be written to
				// the Socket
				if (this.isOutputConnector || this.isMediumConnector) {
					// write the outputstream to the socket
					OutputStream out;
					try {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("(CLIENT) get output stream for writing data");
						}
						out = client.getOutputStream();
					} catch (IOException e) {
						Tracer.error("(CLIENT) IO-ERROR at get output stream for writing data.",
								e);
						throw new VelnonexException(
								"IO-ERROR at get output stream for writing data.",
								e);
					}

					try {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("(CLIENT) write data to socket.");
						}
						// The frame is the start bytes, the input stream copied as it is, then the
						// stop bytes. With the default settings that is one leading byte, the
						// payload and two trailing bytes.
						out.write(this.startBytes);
						IBISPluginStreamUtils.readStream(inputMessages[0], out);
						out.write(this.stopBytes);
						out.flush();
					} catch (IOException e) {
						Tracer.error("(CLIENT) IO-ERROR at write data to socket.",
								e);
						throw new VelnonexException(
								"IO-ERROR at write data to socket.", e);
					}

				}

				// check if we have an input connector that needs to be read
				if (isInputConnector || isMediumConnector) {

					// Output and medium connectors write first. Input and medium connectors then
					// read a reply framed with the same start and stop bytes.
					InputStream in;
					try {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("(CLIENT) get input stream for reading data from socket.");
						}
						in = client.getInputStream();
					} catch (IOException e) {
						Tracer
								.error(
										"(CLIENT) IO-ERROR at get input stream for reading data from socket.",
										e);
						throw new VelnonexException(
								"IO-ERROR at get input stream for reading data from socket.",
								e);
					}

					//
					// read acknowledge data from port
					//

					// read stream, scanning for start/stop token
					long bytesRead = 0;
					ByteArrayOutputStream hl7Stream = new ByteArrayOutputStream();
					boolean readToken = false;
					try {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("(CLIENT) read HL7 data from socket");
						}
						// The bytesRead argument is passed by value, so the local counter here
						// stays 0. Only the boolean result and the bytes copied into hl7Stream
						// matter.
						readToken = readStreamByToken(in, hl7Stream,
								this.startBytes, this.stopBytes, bytesRead);
					} catch (IOException e) {
						// provide different error messages for medium and
						// input connector
						if (this.isMediumConnector) {
							Tracer
									.error(
											"(CLIENT) IO-ERROR at read HL7 acknowledge from input stream.",
											e);
							throw new VelnonexException(
									"IO-ERROR at read HL7 acknowledge from input stream.",
									e);
						} else {
							Tracer
									.error("(CLIENT) IO-ERROR at read from input stream.",
											e);
							throw new VelnonexException(
									"IO-ERROR at read from input stream.", e);
						}
					}

					// The reply is forwarded only if a start token was seen. Otherwise
					// outputMessages[0] is left untouched and the call ends normally.
					if (readToken) {
						Tracer.debug("(CLIENT) HL7-ACKLOWLEDGE received: "
								+ hl7Stream);
						IBISFileHandler.writeBytesToStream(outputMessages[0], hl7Stream.toByteArray());
					}
				} // if input-connector

			} catch (VelnonexException e) {
				// hand over to caller
				Tracer.error("ProblemTCPIPConnector", e);
				// The VelnonexExceptions raised above, which already carry the IO causes, are
				// wrapped once more under a single message key for the caller.
				throw new VelnonexException("ProblemTCPIPConnector", e);
			} finally {
				// close the socket
				try {
					// The finally block closes the client on every path. If close fails it throws,
					// and that exception takes the place of any exception already on its way out.
					client.close();

				} catch (IOException e) {

					Tracer.error("(CLIENT) "
							+ IBISUtilsHandler.getLangString(
									"CouldNotCloseSocket", newHost,
									String.valueOf(newPort)));
					throw new VelnonexException("CouldNotCloseSocket", e,
							newHost, String.valueOf(newPort));
				}
			}
		} else if (this.isInputConnector && this.isListenerConnector) {
			//
			// listener mode - get data and store to incoming message
			//
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("(SERVER) HL7 LISTENING");

			}
			// The listener is rebuilt when there is none, when its thread has died, when it is
			// shutting down, or when the configured host or port no longer matches it.
			boolean reInitServer = false;

			// now the server mode starts - first check if the same server like
			// requested is already running, otherwise start a new one
			server = allTcpIpServers.get(newHost + newPort);

			// the server does not exist - create it ...
			if (server == null) {
				reInitServer = true;
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("(SERVER) start tcp server first time.");
				}
			}

			// the server is dead - RESTART it
			if (server != null && !server.isAlive()) {
				// A Server thread that has ended, for example after its accept loop failed or was
				// interrupted, still sits in the table until it is replaced here.
				reInitServer = true;
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("(SERVER) tcp server not alive - RESTART");
				}
			}

			// some important parameter of the TCP/IP server have changed
			if (server != null) {
				// server is shutting down
				if (server.isShuttingDown) {
					// shutdown sets this flag before interrupting the thread, so a server that is
					// stopping but still alive is not reused.
					reInitServer = true;
				}
				// different port
				if (newPort != 0 && server.getPort() != newPort) {
					// A port of 0 means no Port property was given, and then any running port is
					// accepted.
					reInitServer = true;
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("(SERVER) tcp server - port change - RESTART SERVER");
					}
				}
				// different host
				if (newHost != null
						&& !newHost.equalsIgnoreCase(server.getHost())) {
					// Hosts are compared without regard to case. A null configured host never
					// forces a restart.
					reInitServer = true;
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("(SERVER) tcp server - host change - RESTART");
					}
				}
			}

			if (server != null && server.isAlive()) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("(SERVER) got server that is alive.");
				}
			}

			// restart server
			if (reInitServer) {
				// the old server must be removed from the list
				if (server != null) {
					if (Tracer.isDebugEnabled()) {
						Tracer
								.debug("(SERVER) tcp server RESTART - remove and interrupt old instance of host:"
										+ server.getHost()
										+ " and port:"
										+ server.getPort());
					}
					// The entry is removed under the old server's own host and port, because the
					// configured values may already differ from the key it was stored under.
					allTcpIpServers.remove(server.getHost() + server.getPort());

					// interrupt current server activity
					server.shutdown();
				}

				if (Tracer.isDebugEnabled()) {
					Tracer
							.debug("(SERVER) tcp server START new tcpip instance - host:"
									+ newHost + " port:" + newPort);
				}
				// The constructor binds the server socket at once, so a bind failure throws here,
				// after the old server was already removed and shut down.
				server = new Server(newPort, newHost);

				// The new server is registered before its thread starts, so later calls with the
				// same settings find it and reuse its queue.
				allTcpIpServers.put(server.getHost() + server.getPort(), server);

				// A freshly built thread is never alive, so this always starts it. run begins
				// accepting in the background.
				if (!server.isAlive()) {
					server.start();
				}

				if (Tracer.isDebugEnabled()) {
					Tracer.debug("(SERVER) tcp server started on processId:"
							+ server.getName());
				}
			}

			//
			// Message handling in a loop
			//
			boolean nothingRead = true;
			// nothingRead is never cleared. The loop ends through the break after a message is
			// stored, through the return on a missing socket, or through an exception. Connections
			// that carry no start token are closed and skipped.
			while (nothingRead) {
				if (Tracer.isDebugEnabled()) {
					Tracer
							.debug("(SERVER-MsgHandler) while(nothingRead) socket:"
									+ socket);
				}
				// closeSocket always resets the field to null, so after a skipped connection the
				// next iteration takes a fresh socket from the queue.
				if (socket == null) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("(SERVER-MsgHandler) poll queue ...");
					}
					try {
						// take blocks until the Server thread offers an accepted socket. If the
						// calling thread is interrupted while waiting, that is treated as a stop
						// signal.
						socket = (Socket) server.msgQueue.take();
					} catch (InterruptedException e) {
						// the listener is stopped
						socket = null;
					}
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("(SERVER-MsgHandler) got queue entry");
					}
					// Without a socket the shared server is shut down and execute returns without
					// writing any output message.
					if (socket == null) {
						// no socket available - shutdown server and return
						// without message processing.
						if (Tracer.isDebugEnabled()) {
							Tracer
									.debug("(SERVER-MsgHandler) interrupt server due null socket");
						}
						server.shutdown();
						if (Tracer.isDebugEnabled()) {
							Tracer
									.debug("(SERVER-MsgHandler) return to listener engine");
						}
						return;
					}
				}

				//
				// got connection to process ...
				//

				// create ByteArrayOutputStream to get input stream from socket
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("(SERVER-MsgHandler) CHECKING data for HL7:");
				}
				long bytesRead = 0;
				ByteArrayOutputStream hl7Stream = new ByteArrayOutputStream();
				boolean readToken = false;
				InputStream in = null;

				try {
					if (Tracer.isDebugEnabled()) {
						Tracer
								.debug("(SERVER-MsgHandler) get input stream from socket");
					}
					in = socket.getInputStream();
				} catch (IOException e) {
					Tracer.error(
							"(SERVER-MsgHandler) IO-ERROR get input stream from socket",
							e);
					throw new VelnonexException(
							"IO-ERROR get input stream from socket", e);
				}

				// Unlike the client, the timeout is applied per accepted connection. When it
				// expires the read fails with an IOException, which closes the socket and throws
				// below.
				if (properties.getBoolProperty("Timeout")) {
					try {
						socket.setSoTimeout(properties.getIntProperty(
								"TimeoutInterval", 600) * 1000);
					} catch (Exception ex) {
						Tracer.error("(SERVER-MsgHandler) ERROR at set socket timeout", ex);
					}
				}

				// read socket data
				try {
					if (Tracer.isDebugEnabled()) {
						Tracer
								.debug("(SERVER-MsgHandler) read socket input stream");
					}
					// The result is true once the start sequence has been seen. The bytes between
					// the start and stop sequences end up in hl7Stream.
					readToken = readStreamByToken(in, hl7Stream, this.startBytes,
							this.stopBytes, bytesRead);
				} catch (IOException e) {
					Tracer
							.error(
									"(SERVER-MsgHandler) IO-ERROR read socket input stream.",
									e);
					this.closeSocket();
					throw new VelnonexException(
							"IO-ERROR read socket input stream.", e);
				}

				// A connection that never sends the start sequence, such as one that is opened and
				// closed again with no data, is dropped without any acknowledgement.
				if (!readToken) {
					// this message is no HL7, so just close the socket and
					// prepare
					// processing of next data
					if (Tracer.isDebugEnabled()) {
						Tracer
								.debug("(SERVER-MsgHandler) Message IS NOT HL7 - no workflow processing ");
					}
					this.closeSocket();
					continue;
				}

				if (Tracer.isDebugEnabled()) {
					Tracer.debug("(SERVER-MsgHandler) Message IS HL7 - OK");
				}

				//
				// this message is HL7 and a little audience is waiting ...
				//

				IBISEDIXMLAdapter hl7Adapter = new IBISEDIXMLAdapter();

				ByteArrayOutputStream hl7OutXML = new ByteArrayOutputStream();

				byte[] hl7PropsByteA = new byte[] {};
				try {
					if (Tracer.isDebugEnabled()) {
						Tracer
								.debug("(SERVER-MsgHandler) get HL7 conversion properties");
					}
					// The EDI adapter settings are an XML property document held as a string. They
					// are turned into bytes with the same ISO-8859-1 charset used on the socket.
					hl7PropsByteA = hl7PropsStr.getBytes(CHARSET_NAME);
				} catch (UnsupportedEncodingException e) {
					Tracer
							.error(
									"(SERVER-MsgHandler) Encoding ERROR get HL7 conversion properties",
									e);
					this.closeSocket();
					throw new VelnonexException(
							"Encoding ERROR get HL7 conversion properties", e);
				}
				InputStream[] isArr = new InputStream[] {};

				// ExecutionHelper prepares the property streams for the adapter from the message
				// and the settings. Only the first of the five property slots is filled, and its
				// result becomes the adapter's property input.
				try {
					// convert all parameters infos available using
					// ExecutionHelper
					isArr = new ExecutionHelper(IBISController
							.getIBISRootDirectory()).prepareStreams(
							new InputStream[] { new ByteArrayInputStream(
									hl7Stream.toByteArray()) },
							new InputStream[] {
									new ByteArrayInputStream(hl7PropsByteA),
									null, null, null, null }, 0, null);
				} catch (VelnonexException e) {
					Tracer.error(
							"(SERVER-MsgHandler) ERROR prepare XML conversion",
							e);
					this.closeSocket();
					// The error message includes the full received HL7 text, decoded with the
					// platform default charset, to help diagnose the conversion failure.
					throw new VelnonexException(
							"ERROR prepare XML conversion.\n" + e.getMessage()
									+ "\n\nHL7:\n\n" + new String(hl7Stream.toByteArray()), e);
				}

				Document document;

				try {
					// convert HL7 to XML
					if (Tracer.isDebugEnabled()) {
						Tracer
								.debug("(SERVER-MsgHandler) execute EDI Adapter for HL7 XML with propertyString:"
										+ new String(hl7PropsByteA));
					}

					// The adapter writes its XML form of the message into hl7OutXML. That XML is
					// used both for the XPath lookups and, if enabled, as the workflow output.
					hl7Adapter
							.execute(
									new InputStream[] { new ByteArrayInputStream(
											hl7Stream.toByteArray()) }, isArr,
									new OutputStream[] { hl7OutXML }, null);

					document = null;

				} catch (VelnonexException e) {
					Tracer.error("(SERVER-MsgHandler) ERROR convert HL7 to XML.", e);
					this.closeSocket();
					throw new VelnonexException(
							"ERROR convert HL7 to XML.\n" + e.getMessage() + "\n\nHL7:\n\n" + new String(hl7Stream.toByteArray()), e);
				}

				try {
					byte[] xml = hl7OutXML.toByteArray();
					if (Tracer.isDebugEnabled()) {
						Tracer
						.debug("(SERVER-MsgHandler) XML returned by EDI Adapter:"
								+ new String(xml));
					}
					// The XML is parsed into a dom4j Document so that the configured XPaths can
					// pick the header fields needed for the acknowledgement.
					document = XmlUtil.getDocument(new ByteArrayInputStream(xml));
				} catch (Exception e) {
					Tracer.error(
							"(SERVER-MsgHandler) ERROR convert XML bytes to DOM.",
							e);
					this.closeSocket();
					throw new VelnonexException(
							"ERROR convert XML bytes to DOM.", e);
				}

				if (Tracer.isDebugEnabled()) {
					Tracer
							.debug("(SERVER-MsgHandler) determine main HL7 message fields.");
				}

				// read HL7 message header fields
				String hl7MsgId = document.valueOf(hl7MsgIdXPath);
				// Each configured XPath is evaluated as a string value against the converted
				// message. The defaults point into the MSH segment's elements.
				Tracer.debug("HL7-MsgID:" + hl7MsgId);
				String hl7SA = document.valueOf(hl7SAXPath);
				Tracer.debug("HL7-SA:" + hl7SA);
				String hl7SF = document.valueOf(hl7SFXPath);
				Tracer.debug("HL7-SF:" + hl7SF);
				String hl7RA = document.valueOf(hl7RAXPath);
				Tracer.debug("HL7-RA:" + hl7RA);
				String hl7RF = document.valueOf(hl7RFXPath);
				Tracer.debug("HL7-RF:" + hl7RF);
				String hl7Rel = document.valueOf(hl7RelXPath);
				Tracer.debug("HL7-Rel:" + hl7Rel);

				// sender and receiver are swapped for the acknowledge
				String hl7MSH = IBISRegExp.substitute(VARIABLE_MSGID
						+ hl7MsgId + "/", hl7MSHTempl);

				// Each step is an s/…/…/ expression built from a constant and a field value. ${RA}
				// and ${RF} take the incoming sending application and facility, and ${SA} and
				// ${SF} take the incoming receiving ones. With MsgId 123, the default "A${MsgId}"
				// becomes "A123".
				hl7MSH = IBISRegExp
						.substitute(VARIABLE_RECIEVINGAPP + hl7SA + "/", hl7MSH);
				hl7MSH = IBISRegExp.substitute(VARIABLE_RECIEVINGFACIL + hl7SF
						+ "/", hl7MSH);
				hl7MSH = IBISRegExp.substitute(VARIABLE_SENDINGAPP + hl7RA
						+ "/", hl7MSH);
				hl7MSH = IBISRegExp.substitute(VARIABLE_SENDINGFACIL + hl7RF
						+ "/", hl7MSH);
				hl7MSH = IBISRegExp.substitute(VARIABLE_RELEASE + hl7Rel + "/",
						hl7MSH);

				// The MSA segment only carries the message id. With the default template and MsgId
				// 123 it becomes "MSA|AA|123|".
				String hl7MSA = IBISRegExp.substitute(VARIABLE_MSGID
						+ hl7MsgId + "/", hl7MSATempl);

				OutputStream out = null;
				try {
					if (Tracer.isDebugEnabled()) {
						Tracer
								.debug("(SERVER-MsgHandler) get socket output stream");
					}
					out = socket.getOutputStream();

				} catch (IOException e) {
					Tracer.error(
							"(SERVER-MsgHandler) IO-ERROR get socket output stream",
							e);
					this.closeSocket();
					throw new VelnonexException(
							"IO-ERROR get socket output stream", e);
				}

				try {
					if (Tracer.isDebugEnabled()) {
						Tracer
								.debug("(SERVER-MsgHandler) write HL7-ACKNOWLEDGE to socket output stream");
					}

					// The acknowledgement is framed like a client message. Byte 13 separates the
					// MSH and MSA segments, and ISO-8859-1 keeps one byte per character.
					out.write(this.startBytes);
					out.write(hl7MSH.getBytes(CHARSET_NAME));
					out.write(13);
					out.write(hl7MSA.getBytes(CHARSET_NAME));
					out.write(this.stopBytes);
					out.flush();
				} catch (IOException e) {
					Tracer
							.error(
									"(SERVER-MsgHandler) IO-ERROR write HL7-ACKNOWLEDGE to socket output stream",
									e);
					this.closeSocket();
					throw new VelnonexException(
							"IO-ERROR write HL7-ACKNOWLEDGE to socket output stream",
							e);
				}

				// now store original HL7 message or converted XML to workflow
				// message properties
				if (this.convertHL7toXML) {
					if (Tracer.isDebugEnabled()) {
						Tracer
								.debug("(SERVER-MsgHandler) store HL7 XML message to workflow");
					}
					// The acknowledgement has already been sent at this point, so the peer
					// receives it even if storing the message to the workflow fails afterwards.
					IBISFileHandler.writeBytesToStream(outputMessages[0],
							hl7OutXML.toByteArray());
					break;
				} else {
					if (Tracer.isDebugEnabled()) {
						Tracer
								.debug("(SERVER-MsgHandler) store HL7 EDI message to workflow");
					}
					// Without conversion the stored bytes are the received message exactly as
					// framed between the start and stop sequences, with the framing bytes
					// themselves removed.
					IBISFileHandler.writeBytesToStream(outputMessages[0],
							hl7Stream.toByteArray());
					break;
				}

			}// while nothing read ...

		} // of listening connector

		// done

		this.closeSocket();
		// This releases the listener connection taken from the queue. In client mode the socket
		// field is never set, so this does nothing there.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug((server != null ? "(SERVER)" : "(CLIENT)")
					+ " TCPIPSocketConnector_impl.execute DONE. socket:"
					+ socket);

		}
	}

	/**
	 * Internal helper function with error handling
	 */
	private void closeSocket() {
		// Close failures are only logged, and the field is set to null either way, so error paths
		// can call this and still throw their own exception.
		if (this.socket != null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug((server != null ? "(SERVER)" : "(CLIENT)")
						+ " close socket");
			}
			try {
				this.socket.close();
			} catch (IOException e) {
				Tracer.error((server != null ? "(SERVER)" : "(CLIENT)")
						+ " IO ERROR close socket",e);
			}
			this.socket = null;
		}
	}

	/**
	 * Internal helper function - convert a string of four-character byte
	 * literals (e.g. "0x0b") to a byte array (for parameter)
	 * 
	 * @param strBytes
	 *            Input String
	 * @return byte[] Converted array
	 * @throws com.velnonex.ibis.utils.VelnonexException
	 *             If a failure occurs during execution.
	 */
	private static byte[] getBytesFromString(String strBytes)
			throws VelnonexException {

		// something was wrong ...
			if (strBytes.length()%4!=0) {
				// Each byte must be written as exactly four characters. "0x0b" has length 4 and
				// gives one byte, "0x1c0x0d" has length 8 and gives two, and a length of 7 is
				// rejected.
				throw new VelnonexException("");
			}
			
		int arrSize = strBytes.length()/4;

		byte[] arrBytes = new byte[arrSize];

		// convert to byte array
		for (int i = 0; i < arrSize; i++) {
			try {
				// Byte.decode accepts the 0x prefix but allows only the signed range -128 to 127,
				// so a chunk such as "0xff" throws NumberFormatException and is rethrown here.
				arrBytes[i] = Byte.decode(strBytes.substring(4 * i, 4 * (i + 1))).byteValue();
				} catch (NumberFormatException ex) {
					Tracer.error("",ex);
					throw new VelnonexException("", ex);
			}
		}

		return arrBytes;
	}

	
	
	/**
	 * Copies to out only the bytes between the first complete start sequence and the next complete
	 * stop sequence, leaving the stream just after the stop sequence. It returns true once the
	 * start sequence has been seen, even if the stream ends before any stop sequence. With start
	 * {S} and stop {A,B}, the input "xSxAyAB" writes "xAy" and returns true.
	 */
	public static boolean readStreamByToken(InputStream in,OutputStream out,byte[] startBytes,byte[] stopBytes,long bytesRead) throws java.io.IOException
    {
		Tracer.debug("readStreamByToken(..)");
        // i counts matched start bytes and j counts matched stop bytes. buffer holds a partial
        // stop match until it is either completed or written out as data.
        boolean reading=false; //true, if after the start token has been detected
        int i=0;
        int readByte=0;
        int startBL=startBytes.length;
        int stopBL=stopBytes.length;

        
        int j=0; //pos in stopToken
        byte[] buffer=new byte[stopBL]; //for checking the stop sequence
        boolean stopFoundStart=false; //true, once checking for the stop sequence has begun
        boolean found = false;
        
        boolean stopReading = false;
        
        // stopReading is checked before read, so nothing after the stop sequence is taken from the
        // stream.
        while (!stopReading && (readByte=in.read())!=-1) {
            //found start token (first byte)?
            if (!reading && (byte)readByte==startBytes[i]) {
                //yes, scan next byte
                i++;
                //end of start token?
                if (i==startBL) {
                    //yes
                    i=0;
                    reading=true;
                    found=true;
                    continue;
                }
                else
                    continue;
            }
            
            // On a mismatch the start match restarts, counting this byte if it equals the first
            // start byte. With start {a,b}, the input "aab" reaches i=1, stays at 1 on the second
            // a, and then matches b.
            if (!reading) {
                //no match: restart the start token, this byte may be its first
                i = ((byte)readByte==startBytes[0]) ? 1 : 0;
                continue;
            }
            
            //here reading=true
            
            //check for stop sequence
            if ((byte)readByte==stopBytes[j]) {
            	//possible start of the stop sequence
                stopFoundStart=true;
                // The stop sequence is matched in order, and the matched bytes are held back from
                // out until it is clear whether they were the stop sequence or data.
                buffer[j]=(byte)readByte;
                //all stopbytes already in stopToken?
                j++;
                // A complete stop sequence ends the read. The stop bytes themselves are never
                // written to out.
                if (j==stopBL) {
                    reading=false;
                    stopReading=true;
                }
                continue;
            }
            
            //the buffered bytes were not the stop sequence
            if (stopFoundStart) {
                //write buffer
                out.write(buffer,0,j);
                // A partial stop match followed by a different byte turns out to be data, so the
                // held-back bytes are written out before the current byte.
                bytesRead += j;
                //and reset Buffer and Flag (write actual byte still missing)
                stopFoundStart=false;
                j=0;
                //this byte may start the stop sequence again
                if ((byte)readByte==stopBytes[0]) {
                    // The byte that broke the partial match may start a new stop sequence, so it
                    // goes into the buffer instead of being written.
                    stopFoundStart=true;
                    buffer[j++]=(byte)readByte;
                    continue;
                }
            }

                // bytesRead is a parameter, so this count is not seen by the caller.
                out.write(readByte);
                bytesRead++;
            
        } //End while
        // Flushed so that a stream wrapping another one hands on the collected bytes before the
        // caller uses them.
        out.flush();
        return found;
    }
	
	
	
	
	
	/**
	 * Tests the configured connection: for a listener, binds a server socket to
	 * the configured host and port and waits for a connection; otherwise
	 * connects a client to the configured host and port.
	 */
	public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		this.properties = propertyHandler;
		initProperties();
		String host = properties.getProperty("Host",null);
		int port = 0;
		if (properties.containsProperty("Port"))
			port = Integer.parseInt(properties.getProperty("Port"));
		
		// Only a listener gets a ServerSocket. For a client the resource is null, which
		// try-with-resources allows and does not close. The server socket is bound with a backlog
		// of 10 to the configured host and port.
		try (ServerSocket serverSocket = this.isListenerConnector ? new ServerSocket(port, 10, InetAddress.getByName(host)) : null) {
			
				if (this.isListenerConnector) {
					if (propertyHandler.getBoolProperty("Timeout")) {
						try {
							int timeoutSeconds = propertyHandler.getIntProperty("TimeoutInterval", 600);
							serverSocket.setSoTimeout(timeoutSeconds * 1000);
						}
						catch (Exception ex) {
							Tracer.debug("Exception during timeout configuration ignored", ex);
						}
					}
					else {
						// Without a Timeout setting the test waits one second for a connection.
						serverSocket.setSoTimeout(1000);
					}
						
					
					try {
						// Binding has already succeeded by this point, so an accept timeout counts
						// as a passed test. Only other IOExceptions fail it.
						serverSocket.accept();
					}
					catch(SocketTimeoutException ex) {
						// simply ignore timeout, because it indicates that no exception occured while trying to accept
					}
					
				}
				else {
					Socket client = new Socket();
					if (properties.getBoolProperty("Timeout")) {
						try {
							client.setSoTimeout(properties.getIntProperty("TimeoutInterval", 600) * 1000);
						}
						catch (Exception ex) {
							Tracer.debug("Exception during timeout configuration ignored", ex);
						}
					}
					// A client passes the test if connect succeeds. The socket is then closed
					// without sending anything.
					client.connect(new InetSocketAddress(host, port));
					client.close();
				}
		} catch (IOException e) {
			Tracer.debug("ConnectionTestFailed", e);
			throw new VelnonexException("tcpip.ConnectionTestFailed", e);
		}
	}

	/**
	 * Builds the system connection identifier from the configured host, or
	 * from the module id if no host is configured.
	 */
	public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler) {
		// For example, Host " srv1 " gives "HL7TCPIP_srv1". A missing or blank Host gives
		// "HL7TCPIP_" followed by the module id.
		String scIdentifier = "HL7TCPIP_";
		String serverName = propertyHandler.getProperty("Host");
		if (serverName != null) {
			serverName = serverName.trim();
		}
		if (null == serverName || serverName.equalsIgnoreCase("")) {
			scIdentifier += moduleId;
		} else {
			scIdentifier += serverName;
		}
		if (Tracer.isDebugEnabled()) Tracer.debug("getSystemConnectionIdentifierk: return scIdentifier="+scIdentifier);
		return scIdentifier; 
	}

	/**
	 * Internal utility method used to get the property handler. Creates also the helper details, which are independent from some
	 * particular connector instance.
	 * @param propertyMessage
	 * 		The property Message. If null, nothing is initialized.
	 * @throws VelnonexException
	 * 		If the property information is not correct, an Exception is thrown
	 */
	private void initPropertyHandler(InputStream propertyMessage) throws VelnonexException {
		// A null property message keeps the handler from an earlier call. If there was none, the
		// fields that execute uses stay null.
		if (null != propertyMessage) {
			//Create the properties using the type of the IBIS Interface
			this.properties =  new  IBISPluginPropertyHandler (propertyMessage);
			initProperties();
		}
	}

	/**
	 * Internal utility method used to store and evaluate properties from the module
	 * @throws VelnonexException
	 * 		If the property information is not correct.
	 */
	private void initProperties() throws VelnonexException {
		// Every setting below is read only while its field is null. A second call with different
		// properties therefore keeps the values from the first call.
		if (null == this.isInputConnector) {
			this.isInputConnector = new Boolean(properties.isInputConnector());
		}
		
		if (null == this.isOutputConnector) {
			this.isOutputConnector = new Boolean(properties.isOutputConnector());
		}
		
		if (null == this.isMediumConnector) {
			this.isMediumConnector = new Boolean(properties.isMediumConnector());
		}
		
		if (null == this.isListenerConnector) {
			this.isListenerConnector = new Boolean(properties.isListenerConnector());
		}
		
		// A listener answers incoming connections, so one that also writes output messages is
		// rejected before any socket is opened.
		if (this.isOutputConnector && this.isListenerConnector) {
			throw new VelnonexException("OutputAndListenerNotAllowed");
		}
		
		if (null == this.convertHL7toXML) {
			// Conversion to XML is on unless HL7ToXml is set to false.
			this.convertHL7toXML = properties.getBoolProperty("HL7ToXml", true);
		}
		
		if (null == this.hl7PropsStr) {
			// The default EDI adapter settings detect the standard, keep parsing on errors, and
			// produce compact ISO-8859-1 XML without validation.
			this.hl7PropsStr = properties.getProperty(HL7PROPNAME_PROPNAME,
									"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" +
									"<IBISConnector version=\"1.0\"> " +
									"<PropertyList> " +
									"<Property> " +
									"<PropertyName>data.standard</PropertyName> " +
									"<PropertyValue>AUTODETECT</PropertyValue> " +
									"</Property> " +
									"<Property> " +
									"<PropertyName>continueParsingOnError</PropertyName> " +
									"<PropertyValue>true</PropertyValue> " +
									"</Property> " +
									"<Property> " +
									"<PropertyName>shortXMLOutputTags</PropertyName> " +
									"<PropertyValue>true</PropertyValue> " +
									"</Property> " +
									"<Property> " +
									"<PropertyName>compactOutputFormat</PropertyName> " +
									"<PropertyValue>true</PropertyValue> " +
									"</Property> " +
									"<Property> " +
									"<PropertyName>characterEncoding</PropertyName> " +
									"<PropertyValue>ISO-8859-1</PropertyValue> " +
									"</Property> " +
									"<Property> " +
									"<PropertyName>data.ruleFile.cache</PropertyName> " +
									"<PropertyValue>false</PropertyValue> " +
									"</Property> " +
									"<Property> " +
									"<PropertyName>data.validate</PropertyName> " +
									"<PropertyValue>false</PropertyValue> " +
									"</Property> " +
									"<Property> " +
									"<PropertyName>data.validate.generateSchema</PropertyName> " +
									"<PropertyValue>false</PropertyValue> " +
									"</Property> " +
									"</PropertyList> " +
									"</IBISConnector>");
		}
		
		if (null == this.hl7MSHTempl) {
			// The default acknowledgement header uses the placeholders that execute fills in
			// through the VARIABLE_* expressions.
			this.hl7MSHTempl = properties.getProperty(HL7MSHTMPLNAME_PROPNAME,
									"MSH|^~\\&|${RA}|${RF}|${SA}|${SF}|||ACK|A${MsgId}|P|${REL}|");
		}
		
		if (null == this.hl7MSATempl) {
			this.hl7MSATempl = properties.getProperty(HL7MSATMPLNAME_PROPNAME,
									"MSA|AA|${MsgId}|");
		}
		
		if (null == this.hl7MsgIdXPath) {
			// The default paths follow the element names the EDI adapter produces for the MSH
			// segment. They must match the adapter's output, or the acknowledgement fields will
			// not be filled.
			this.hl7MsgIdXPath = properties.getProperty(HL7MSGIDXPATH_PROPNAME,
									"/Interchange/Message/S_MSH/D_MSH.10");
		}
		
		if (null == this.hl7SAXPath) {
			this.hl7SAXPath = properties.getProperty(HL7SAXPATH_PROPNAME,
									"/Interchange/Message/S_MSH/C_MSH.3/D_HD.1");
		}
		
		if (null == this.hl7SFXPath) {
			this.hl7SFXPath = properties.getProperty(HL7SFXPATH_PROPNAME,
									"/Interchange/Message/S_MSH/C_MSH.4/D_HD.1");
		}
		
		if (null == this.hl7RAXPath) {
			this.hl7RAXPath = properties.getProperty(HL7RAXPATH_PROPNAME,
									"/Interchange/Message/S_MSH/C_MSH.5/D_HD.1");
		}
		
		if (null == this.hl7RFXPath) {
			this.hl7RFXPath = properties.getProperty(HL7RFXPATH_PROPNAME,
									"/Interchange/Message/S_MSH/C_MSH.6/D_HD.1");
		}
		
		if (null == this.hl7RelXPath) {
			this.hl7RelXPath = properties.getProperty(HL7RELXPATH_PROPNAME,
									"/Interchange/Message/S_MSH/C_MSH.12/D_VID.1");
		}
		
		if (null == this.startBytes) {
			// Both sequences are parsed once per instance. A bad value fails initProperties before
			// any socket is opened.
			this.startBytes = getBytesFromString(properties.getProperty("StartBytes", "0x0b"));
		}
		
		if (null == this.stopBytes) {
			this.stopBytes = getBytesFromString(properties.getProperty("StopBytes", "0x1c0x0d"));
		}	
	}

	//charset for parsing to byte array with TCPIP stream
	private static final String CHARSET_NAME = "ISO-8859-1";
	
	/**
	 * Removes the current TCP/IP server from the list, closes the socket,
	 * shuts the server down and throws an exception.
	 * 
	 * @param errMsg
	 *            Error message thrown as new VelnonexException
	 * @param e
	 *            Incoming original exception
	 * @throws com.velnonex.ibis.utils.VelnonexException
	 *             Always.
	 */
	private void interruptServer(String errMsg, Exception e) throws VelnonexException {
		// This requires a non-null server. It removes the table entry, closes the listener
		// connection, stops the thread, and always ends by throwing.
		allTcpIpServers.remove(server.getHost() + server.getPort());

		// interrupt current server activity
		try {
			closeSocket();
		} catch (Exception ex) {
			Tracer.error("Error close Socket", e);
		}
		try {
			server.shutdown();
		} catch (Exception ex) {
			Tracer.error("Error close Socket", e);
		}
		throw new VelnonexException(errMsg, e);

	}

	// ---- private class definition --------------------------------------
	
	/**
	 * Listener thread that accepts connections and puts the sockets into a queue for processing
	 */
	private class Server extends Thread {
		/**
		 * This is set by shutdown on the caller's thread. execute reads it to avoid reusing a
		 * stopping server, and run reads it to keep the expected close error out of the log.
		 */
		public boolean isShuttingDown = false;
		int port;
		String host;
		ServerSocket serverSocket = null;
		/**
		 * Accepted sockets are handed from this thread to execute through this queue. Each socket
		 * is taken by exactly one execute call, which then owns it and closes it.
		 */
		public LinkedQueue msgQueue = new LinkedQueue();
		

		/**
		 * The socket is bound here rather than in run, so bind errors reach the caller of execute
		 * as a VelnonexException.
		 */
		public Server(int port, String host) throws VelnonexException {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("(SERVER) create new TCP/IP Socket-Server with new own messageQueue");
			}
			this.port = port;
			this.host = host;

			try {
				this.serverSocket = new ServerSocket(port, 10, InetAddress
						.getByName(host));
			} catch (IOException e) {
				Tracer.error(
						"(SERVER) IO-ERROR at create new Server socket. host:"
								+ host + " port:" + String.valueOf(port), e);
				throw new VelnonexException("CouldNotCreateServerSocket", e,
						host, String.valueOf(port));
			}
		}

		/**
		 * Closing the server socket makes a blocked accept throw. The interrupt flag stops the
		 * loop after a timed-out accept. Both are needed because the thread may be in either
		 * state.
		 */
		public void shutdown() {
			this.isShuttingDown = true;
			try {
				serverSocket.close();
			} catch (IOException ex) {
				Tracer.error("(SERVER) IO-ERROR at close Server socket", ex);
			}

			// interrupt current server activity
			interrupt();
		}

		public int getPort() {
			return this.port;
		}

		public String getHost() {
			return this.host;
		}

		@Override
		public void run() {

			Socket socket = null;
			try {
				//
				// first check timeout for data reception
				// and update the server socket for all details

				if (properties.getBoolProperty("Timeout")) {
					try {
						int timeoutSeconds = properties.getIntProperty(
								"TimeoutInterval", 600);

						if (Tracer.isDebugEnabled()) {
							Tracer.debug("(SERVER) set server socket timeout to "
									+ timeoutSeconds + " seconds.");
						}
						// As an inner class, the thread reads the properties of the instance that
						// created it, even when other instances reuse it later.
						serverSocket.setSoTimeout(timeoutSeconds * 1000);
					} catch (Exception ex) {
						if (Tracer.isDebugEnabled()) {
							Tracer
									.debug(
											"(SERVER) Exception during timeout configuration ignored",
											ex);
						}
					}
				} else {
					// Without a Timeout setting, accept gives up every 1000 ms so the loop can
					// check the interrupt flag at least once a second.
					serverSocket.setSoTimeout(DEFAULT_LISTENER_TIMEOUT);
				}

				
				
				// Make accept interruptable
				while (true) {             

					// The outer loop runs once per accepted connection and ends only through an
					// interrupt or an IOException.
					if (isInterrupted()) {
						break;
					}

					boolean hasConnection = false;
					// Wait until a connection is established or a timeout
					// is reached
					
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("(SERVER) Waiting for new connections...");
					}


					// Each accept timeout is swallowed and the accept is retried, so this wait
					// lasts until a connection arrives or the thread is interrupted.
					while (!isInterrupted() && !hasConnection) {
						try {
							// returns after the socket timeout if no
							// connection was received
							socket = serverSocket.accept();
							
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("(SERVER)");
								Tracer.debug("(SERVER) Got new connection");
							}
							// we got a connection, can process the message!
							hasConnection = true;
						} catch (SocketTimeoutException ste) {

							// expected, accept timed out
						}
					}// while not Int and no connection ...

					if (isInterrupted()) {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("(SERVER) Server thread got interrupted");
						}
						break;
					}

					if (Tracer.isDebugEnabled()) {
						Tracer.debug("(SERVER) Put socket in queue...");
					}

					// The socket is queued without being read. Reading, the acknowledgement and
					// closing all happen in whichever execute call takes it.
					this.msgQueue.offer(socket);
				}// while not interrupted

			} catch (IOException e) {
				// After shutdown has closed the socket, the resulting exception is expected and is
				// not logged as an error.
				if (!isShuttingDown) {
					Tracer.error("(SERVER) IO Error on TCP/IP-Listener Connection :",
							e);
				}
			} finally {
				try {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("(SERVER) finally close the server socket ...");
					}
					// The finally block closes the server socket on every exit, so a stopped
					// thread does not keep the port bound.
					serverSocket.close();
				} catch (IOException e) {
					Tracer.error("(SERVER) IO-ERROR at close Server socket", e);
				}
			}

		} // run
	} // of server thread
} // of class HL7TCPIPConnectorImpl
