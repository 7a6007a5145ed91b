/*
 * Connects workflow modules to TCP/IP sockets in two ways. In non-listener mode, execute parses
 * the properties from the first property stream and opens a client socket to Host/Port; depending
 * on the connector kind, it sends the first input message, optionally wrapped in start/stop bytes,
 * and reads the reply into the first output stream. In listener mode, static methods build one
 * Server thread per module and register it in a shared map keyed by module name. Each accepted
 * connection goes to a ClientSocketWorker on a shared thread pool, which reads a message, runs the
 * module's workflow on it and writes the workflow output back on the same socket. The pool
 * (startWorkers/stopWorkers) and the servers (start/stop methods) are controlled by separate
 * static calls.
 */
package com.velnonex.ibis.plugins.tcpipsocketconnector;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISListenerEngine;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.concurrent.LinkedQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Connector implementatin to read from and or write to TCP/IP sockets
 * 
 */
public class TCPIPSocketConnector_impl{
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(TCPIPSocketConnector_impl.class);

	/**
	 * Null until initPropertyHandler or testConnection assigns it; execute and
	 * executeInNonListenerMode read it afterwards, so a null first property stream leaves the
	 * previous handler, or null, in place.
	 */
	private IBISPluginPropertyHandler properties = null;
	
	private static final int DEFAULT_LISTENER_TIMEOUT = 1000;
	
	/**
	 * Shared by all instances; startServerSocket and registerModuleInMaintenanceMode put entries,
	 * stopServerSocket removes them, and stopAllServerSockets keeps them so startAllServerSockets
	 * can rebuild each server from its stored settings.
	 */
	private static final ConcurrentHashMap<String, Server> moduleTcpIpServers = new ConcurrentHashMap<String, Server>();
	
	private Server server = null;
	
	private Socket socket = null;
	
	/**
	 * Set on each execute call; newPort keeps its previous value, 0 at first, when the properties
	 * carry no Port.
	 */
	private String newHost = null;

	private int newPort = 0;	
	
	private boolean isInputConnector;
	
	private boolean isOutputConnector;
	
	private boolean isMediumConnector;
	
	private boolean isListenerConnector;
	
	private boolean startStopBytesConfigured;
	
	/**
	 * initProperties fills these only while they are null, so once set on an instance they are not
	 * replaced by later property messages.
	 */
	byte[] startBytes = null;
	
	byte[] stopBytes = null;

	/**
	 * Set once in the static block from server configuration; both pool sizes are reused when
	 * startWorkers rebuilds the pool.
	 */
	private static int corePoolSize;
	
	private static int maxPoolSize = 30;
	
	private static final String COULD_NOT_CLOSE_SERVER_SOCKET = "CouldNotCloseServerSocket";
    private static final String COULD_NOT_CLOSE_SOCKET = "CouldNotCloseSocket";
    private static final String COULD_NOT_READ_FROM_INPUT_STREAM = "CouldNotReadFromInputStream";

	private static final String TIMEOUT = "Timeout";
	
	private static final String TIMEOUT_INTERVAL = "TimeoutInterval";

	/**
	 * The pool every Server thread hands accepted connections to; stopWorkers sets it to null and
	 * startWorkers creates a new one.
	 */
	private static ExecutorService executorService;
	

	static{
		if( ServerConfiguration.isInitialized() )
		{
			// A positive TCPCorePoolSize is used as is, for example 50 gives 50 core threads;
			// zero, a negative value or uninitialized configuration gives 30.
			corePoolSize = 0  < ServerConfiguration.getIntProperty(ServerConfiguration.TCPCorePoolSize) ? ServerConfiguration.getIntProperty(ServerConfiguration.TCPCorePoolSize) : 30;
		}
		else
		{
			corePoolSize = 30;
		}
	
		// Keeps the ThreadPoolExecutor precondition maxPoolSize >= corePoolSize; with a core size
		// of 50, maxPoolSize becomes 50 instead of 30.
		if( maxPoolSize < corePoolSize )
		{
			maxPoolSize = corePoolSize;
		}
	
		// The queue is unbounded, so ThreadPoolExecutor adds threads beyond corePoolSize only when
		// the queue rejects a task, which it does not; surplus connections wait in the queue. All
		// worker threads share one name.
		executorService = new ThreadPoolExecutor(corePoolSize,maxPoolSize,
				60L,TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(),
				r -> new Thread(r, "TCPIpConnectorWorkerThread"));
	}
	
	public TCPIPSocketConnector_impl() 
	{	
		Tracer.debug("TCPIPSocketConnector_impl create");
	}
	

	/**
	 * Only the non-listener path does socket work here; in listener mode the call only parses
	 * properties, because connections are served by the Server threads.
	 */
	public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("TCPIPSocketConnector_impl.execute");
		}
		
		initPropertyHandler(propertyMessages[0]);
		
		newHost = properties.getProperty("Host", null);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("TCPIPSocketConnector_impl.execute - Host:" + newHost);
		}
		// A non-numeric Port makes Integer.parseInt throw NumberFormatException, which is not
		// caught here.
		if (properties.containsProperty("Port")) {
			newPort = Integer.parseInt(properties.getProperty("Port"));
		}
		
		if (!isListenerConnector){
			executeInNonListenerMode(inputMessages,outputMessages);
		}
		Tracer.debug("TCPIPSocketConnector_impl.execute DONE.");
	}
	
    /**
     * Synchronized with stopWorkers so the pool field is not replaced while it is being shut down;
     * it creates a pool only when none exists.
     */
    public static synchronized void startWorkers(){
        if( executorService == null )
        {
            executorService = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    r -> new Thread(r, "TCPIpConnectorWorkerThread"));
        }
    }
     
     public static synchronized void stopWorkers(){
        if( executorService != null )
        {
            // shutdownNow interrupts running workers and drops queued connections that have not
            // started yet.
            executorService.shutdownNow();
            executorService = null;
        }
    }
	
	/**
	 * The copy constructor opens a new ServerSocket on the same host and port, so the old server's
	 * socket must already be closed, for example by stopAllServerSockets, or the bind fails; the
	 * VelnonexException is logged and the loop goes on to the next module.
	 */
	public static void startAllServerSockets() {
		Set<String> currServers = moduleTcpIpServers.keySet();
		for (String mName : currServers) {
			try {
				Server oldS = moduleTcpIpServers.get(mName);
				Server newS = null;
				
				newS = new Server(oldS);
				// replace swaps the entry only while the map still holds oldS; newS is started
				// either way.
				moduleTcpIpServers.replace(mName, oldS, newS);
				
				newS.start();
			} catch (VelnonexException e) {
				Tracer.error("startAllServerSockets", e);
			}
		}
	}
	
	/**
	 * Closes each listening socket but leaves every entry registered, so a later
	 * startAllServerSockets can recreate the servers.
	 */
	public static void stopAllServerSockets() {
		for (Server s : moduleTcpIpServers.values()) {
			try {
				s.stopServer();
			} catch (VelnonexException e) {
				Tracer.error("stopAllServerSockets", e);
			}
		}
	}
	

	/**
	 * Serves one accepted connection on a pool thread; the framing settings are copied in from the
	 * Server before the worker is queued.
	 */
	private static class ClientSocketWorker implements Runnable {

	    private final Socket socket;
		private final String workflowName;
		private final WorkflowModuleData module;
		
		private boolean startStopBytesConfigured;
		private byte[] startBytes;
		private byte[] stopBytes;

		public ClientSocketWorker(Socket socket, WorkflowModuleData module,String workflowName){
			this.socket = socket;
	        this.module = module;
			this.workflowName = workflowName;
		 }

		  /**
		   * Returns true only after a message has been written to outputMessage; a null socket, no
		   * detected token, end of stream before any byte, or a read error all return false, which
		   * makes run close the connection.
		   */
		  private boolean executeInListenerMode(Socket clientSocket,OutputStream outputMessage)
		    throws VelnonexException{
		      if (Tracer.isDebugEnabled()) {
		        Tracer.debug("isInputConnector=true; isListenerConnector=true");
		      }
		      
		      if (clientSocket == null) return false;
		      
		    //if startStopBytesConfigured=true-> buffer the messages and check
		    //before writing to output stream
		    //if startStopBytesConfigured=false-> write messages direct to output stream
		      if (startStopBytesConfigured){
		    	  if (Tracer.isDebugEnabled()) {
		    		  Tracer.debug("while(nothingRead)");
		    	  }
		    	  Tracer.debug("CHECKING for START STOP Bytes:");
				  ByteArrayOutputStream hl7Stream = new ByteArrayOutputStream();
				  
				  boolean readToken = false;
				  
		    	 //Read message from TCP Port
					InputStream in = null;
					try {
						in = clientSocket.getInputStream();
					} catch (IOException e) {
						Tracer.error("CouldNotGetServerSocketInputStream", e);
					}
					
					// check whether the start and stop bytes are configured in shown on incoming data stream
					// and write the stream to the internal buffer.
					try {
						// If getInputStream failed above, in is still null here; the token
						// reader's boolean result alone decides whether a message is accepted.
						readToken = com.velnonex.ibis.plugins.tcpipsocketconnector.InputStreamTokenReader.readStreamByToken(in, hl7Stream, startBytes, stopBytes);
						} catch (IOException e) {
					   Tracer.error("CouldNotReadFromInputStream", e);
					}
					
					if(!readToken){
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("No token could be detected - no workflow processing ");
						}
						return false;
					}
					
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("token detected with start stop bytes");
					}
					
					// Only the bytes the token reader buffered are passed on; nothing reaches the
					// workflow when no token was found.
					IBISFileHandler.writeBytesToStream(outputMessage, hl7Stream.toByteArray());
					
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("store start/stop-byte message to workflow DONE.");
					}

					return true;
		      }
		      
		      if (Tracer.isDebugEnabled()) {
		    	  Tracer.debug("Starting with no start stop bytes...");		  
		      }
		      
		      //If no start/stop bytes shown for incoming data stream then handle all of the data as a continuous stream
			  // and write it directly to the workflow.
		      InputStream in = null;
		      
		      try {
		    	  in = clientSocket.getInputStream();
		      } catch (IOException e) {
	    	   Tracer.error("CouldNotGetServerSocketInputStream", e);
	    	  return false;
		      }

		      int numberOfReadBytes = 0;
		      
		      byte readByte;
		      try {
		        // The first read blocks until a byte, end of stream or the socket timeout; after
		        // that the loop continues only while available() reports buffered bytes. For
		        // example, 10 bytes arriving together are read as one message, while bytes that
		        // arrive after a pause are not part of it. A read timeout throws
		        // SocketTimeoutException, handled below as a failed read.
		        while( numberOfReadBytes == 0 || in.available() > 0) {
		          int readValue = in.read();
		          // -1 means the peer closed its side; with nothing read yet there is no message
		          // for the workflow.
		          if (readValue < 0) {
		            if (numberOfReadBytes == 0) {
		              return false;
		            }
		            break;
		          }
		          readByte = (byte) readValue;
		          ++numberOfReadBytes;
		          outputMessage.write(readByte);
		        }
		        
		        outputMessage.flush();	        
		        if (Tracer.isDebugEnabled()) {
		        	Tracer.info("Got data.");
		        }
		        
		        return true;
		      } catch (IOException e) {
		        Tracer.error("CouldNotReadFromServerSocketInputStream", e);
		        return false;
		      }
		    }
		  
		  /**
		   * One request and one reply per pass; the loop repeats only when start/stop bytes are
		   * configured, so a framed connection can carry several messages, while an unframed one
		   * ends after the first reply. Every break leads to closing the socket.
		   */
		  @Override
		public void run(){
		    Tracer.debug("Starting work in ClientSocketWorker");
			do {
		    ByteArrayOutputStream socketBaos = new ByteArrayOutputStream(5000);
		    boolean dataAvailable = false;
		
		    try{
			dataAvailable = executeInListenerMode(socket, socketBaos);
			if(!dataAvailable){
				break;
			}
			
		    } catch (VelnonexException e) {
			Tracer.error("CouldNotReadFromServerSocketInputStream", e);
			break;
		    }
			ByteArrayOutputStream os = new ByteArrayOutputStream(5000);
			ByteArrayInputStream[] inputStreamArray = new ByteArrayInputStream[1];		
			// The whole received message is handed to the workflow as its single input stream, and
			// the workflow's output is collected in os.
			inputStreamArray[0] = new ByteArrayInputStream(socketBaos.toByteArray());
			IBISPropertyHandler wfsp = new IBISPropertyHandler();
			Tracer.debug("Starting workflow in ClientSocketWorker");
			IBISListenerEngine.startExecuteWorkflow(workflowName, module, inputStreamArray, os, null, false, null, wfsp, true);
		    if (Tracer.isDebugEnabled()) {
		        Tracer.debug("Got output " + os);
		      }
		    OutputStream socketOs;
			try {
			  socketOs = socket.getOutputStream();
				
			  // The reply is framed with the same start and stop bytes expected on incoming
			  // messages.
			  if( startStopBytesConfigured ) {
				  socketOs.write(this.startBytes);
			  }
			  
			  byte[] theWorkflowData = os.toByteArray();
			  int dataWritten = 0;
			  // Writes the body in chunks of at most 2048 bytes; for a 5000-byte output the writes
			  // are 2048, 2048 and 904 bytes.
			  final int blockSize = 2048;
			  if( theWorkflowData != null )
			  {
			      while( dataWritten < theWorkflowData.length )
			      {
			          int dataToWrite = Math.min( blockSize, theWorkflowData.length - dataWritten );
                      try {
                          socketOs.write(theWorkflowData, dataWritten, dataToWrite );
                          dataWritten += dataToWrite;
                          
                      } catch (IOException e) {
                        // A failed chunk stops the body, but the stop bytes and flush below are
                        // still attempted; if writing the stop bytes also fails, the outer catch
                        // ends the loop.
                        Tracer.error("CouldNotWriteToServerSocketOutputStream: wrote data " + dataWritten, e);
                        break;
                      }  
			      }
			  }
				   
			  if (startStopBytesConfigured) {
				  socketOs.write(this.stopBytes);
			  }
			  // A failed flush is ignored; the next pass or the close below reports any lasting
			  // socket error.
			  try
			  {
				  socketOs.flush();
			  }
			  catch (IOException e) {
			      //ignore
			  }
			} catch (IOException e) {
			  Tracer.error("CouldNotWriteToServerSocketOutputStream", e);
			  break;
		    }
			} while(startStopBytesConfigured);

		   try{ 
			  socket.close();
		   }catch (IOException e){
			 Tracer.error(COULD_NOT_CLOSE_SOCKET, e);
		   }    
			}


		public void setStartStopBytesConfigured(boolean startStopBytesConfigured)
		{
			this.startStopBytesConfigured = startStopBytesConfigured;
		}


		public boolean isStartStopBytesConfigured()
		{
			return startStopBytesConfigured;
		}


		/**
		 * The array is stored as given, so the worker and its Server hold the same array.
		 */
		public void setStartBytes(byte[] startBytes)
		{
			this.startBytes = startBytes;
		}


		public byte[] getStartBytes()
		{
			return startBytes;
		}


		public void setStopBytes(byte[] stopBytes)
		{
			this.stopBytes = stopBytes;
		}


		public byte[] getStopBytes()
		{
			return stopBytes;
		}
		
	}
		
	/**
	 * execute this connector in non-listener mode
	 * @throws VelnonexException
	 */
	private void executeInNonListenerMode(InputStream[] inputMessages,OutputStream[] outputMessages) throws VelnonexException {
		//Send Message To TCP Port
		OutputStream out = null;
		InputStream in = null;

		// Try-with-resources closes the client socket when the try block ends, before the catch
		// and finally below run.
		try (Socket client = new Socket()) {
			// With Timeout on, reads wait at most TimeoutInterval seconds; the default 600 gives
			// 600000 ms. If setting it fails, the socket keeps no read timeout.
			if( properties.getBoolProperty( TIMEOUT ) )
			{
				try
				{
					client.setSoTimeout( properties.getIntProperty( TIMEOUT_INTERVAL, 600 ) * 1000 );
				}
				catch (Exception ex)
				{
					Tracer.debug("Exception during timeout configuration ignored",ex);
				}
			}
		    try{
				// The read timeout does not apply to connect, which blocks until it connects or
				// fails.
				client.connect(new InetSocketAddress(newHost, newPort));
			} catch (IOException e) {
				Tracer.error(IBISUtilsHandler.getLangString(
						"CouldNotOpenSocket", newHost, String.valueOf(newPort)),
						e);
				throw new VelnonexException("CouldNotOpenSocket", e, newHost,
						String.valueOf(newPort));
			}
			
			// Output and medium connectors send; a medium connector then also reads the reply
			// below, so sending always happens first.
			if (isOutputConnector || isMediumConnector) {
				try {
					out = client.getOutputStream();
				} catch (IOException e) {
					Tracer.error("CouldNotGetSocketOutputStream", e);
					throw new VelnonexException("CouldNotGetSocketOutputStream");
				}

				try {
					//if startStopBytesConfigured=true-> write start bytes
					if (startStopBytesConfigured) {
						out.write(startBytes);
					}

					// The body between the frames comes from the first input message only.
					IBISPluginStreamUtils.readStream(inputMessages[0], out);

					//if startStopBytesConfigured=true-> write stop bytes
					if (startStopBytesConfigured) {
						out.write(stopBytes);
					}
					
					// Half-closing the output signals end of stream to the peer while the input
					// stays open, so the reply can still be read below.
					client.shutdownOutput();
					
				} catch (IOException e) {
					Tracer.error("CouldNotWriteToSocketOutputStream", e);
					throw new VelnonexException("CouldNotWriteToSocketOutputStream",
							e);
				}
			}

			if (isInputConnector || isMediumConnector) {
				//Read message from TCP Port
				try {
					in = client.getInputStream();
				} catch (IOException e) {
					Tracer.error("CouldNotGetSocketInputStream", e);
					throw new VelnonexException("CouldNotGetSocketInputStream", e);
				}

				if (startStopBytesConfigured) {
					try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
						// Only a complete token is written to the first output stream; when no
						// token is found, the output stays empty and no error is raised.
						boolean readToken = InputStreamTokenReader.readStreamByToken(in, byteArrayOutputStream, this.startBytes, this.stopBytes);
						
						if(readToken) {
							Tracer.debug("ACK received: " + byteArrayOutputStream);
							IBISFileHandler.writeBytesToStream(outputMessages[0], byteArrayOutputStream.toByteArray());
						}
					} catch (IOException e) {
						Tracer.error(COULD_NOT_READ_FROM_INPUT_STREAM, e);
						// interruptServer always throws, so a read failure here ends the call with
						// an exception.
						interruptServer(COULD_NOT_READ_FROM_INPUT_STREAM, e);
					}
				} else {
					try {
						IBISPluginStreamUtils.readStream(in, outputMessages[0]);
					} catch (IOException e) {
						Tracer.error(COULD_NOT_READ_FROM_INPUT_STREAM, e);
						throw new VelnonexException(COULD_NOT_READ_FROM_INPUT_STREAM, e);
					}
				}
			}
		
		} catch (VelnonexException | IOException e ) {
			// Every failure, including the VelnonexExceptions thrown above, is rethrown wrapped as
			// ProblemTCPIPConnector, with the original as its cause.
			Tracer.error("ProblemTCPIPConnector", e);
			throw new VelnonexException("ProblemTCPIPConnector", e);
		} finally {
			try {

				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}

			} catch (IOException e) {
				Tracer.error(IBISUtilsHandler.getLangString(COULD_NOT_CLOSE_SOCKET,
						server.getHost(), String.valueOf(server.getPort())));
			}
		}
	}
		
	/**
	 * Every byte takes exactly four characters parsed by Byte.decode. For example, "0x0b" gives
	 * one byte of 11, and "0x1c0x0d" (8 characters) gives two bytes, 28 and 13. A null string or a
	 * length that is not a multiple of 4 throws. A value outside -128..127, such as "0xff", fails
	 * Byte.decode and is rethrown as VelnonexException.
	 */
	public static byte[] getBytesFromString(String strBytes) throws VelnonexException {
		if (strBytes != null && (strBytes.length() % 4) == 0) {
			
			// calculate array size
			int arrSize = strBytes.length()/4;
			byte[] arrBytes = new byte[arrSize];
			for (int i=0; i < arrSize; i++) {
				try {
					// Each group of four characters is decoded on its own, so Byte.decode's
					// prefixes apply per group: "0012" starts with 0 and is read as octal, giving
					// 10.
					arrBytes[i] = Byte.decode(strBytes.substring(i*4, (i+1)*4));							
				} catch (NumberFormatException ex) {
					Tracer.error("",ex);
					throw new VelnonexException("", ex);
				}
			}
			return arrBytes;
		} else {
			// Both null and a wrong length end here; "0x0b0" has 5 characters and is rejected
			// before any decoding.
			throw new VelnonexException("Invalid byte sequence found : " + strBytes + " (not %4)");
		}
	}
	
	/**
	 * tests whether a client socket and conncetion can be established or a server socket can be created for a piece of functionality using the provided propertyhandler instance
	 * @param propertyHandler
	 */
	public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException{
		// Also replaces the handler execute would reuse, and refreshes the flags and framing bytes
		// from it.
		this.properties = propertyHandler;
		this.initProperties();
		String host = properties.getProperty("Host",null);
		int port = 0;
		if (properties.containsProperty("Port")) {
			port = Integer.parseInt(properties.getProperty("Port"));
		}
		
		try{
		if (this.isListenerConnector){
			// Binds a listening socket on Host and Port with a backlog of 10 and waits one second
			// for a connection; a timeout counts as success, while a bind error is an IOException
			// and fails the test.
			try (ServerSocket serverSocket = new ServerSocket(port, 10, InetAddress.getByName(host));)
			{
				//try to create Server with a timeout of 1 second
				//if this is not possible an exception will be thrown
				serverSocket.setSoTimeout(1000);
				serverSocket.accept();
			}
			catch(SocketTimeoutException ex)
			{
			    Tracer.debug("timeout");
			}
		}
		else
		{
			// Success means the connection was made; the socket is closed again at once by
			// try-with-resources.
			try (Socket client = new Socket() ){
				if( properties.getBoolProperty( TIMEOUT ) )
				{
					try
					{
						client.setSoTimeout( properties.getIntProperty( TIMEOUT_INTERVAL, 600 ) * 1000 );
					}
					catch (Exception ex)
					{
						Tracer.debug("Exception during timeout configuration ignored",ex);
					}
				}
			
				//try to create connection
				client.connect(new InetSocketAddress(host,port));
			}
		}		
		} catch(IOException e) {
			Tracer.debug("ConnectionTestFailed",e);
			throw new VelnonexException("tcpip.ConnectionTestFailed",e);
		}
	}
	

	
	/**
	 * returns an identifier for a connector module (may be a system connection), e.g. providing the type and the system connection identifier
	 * @param moduleId
	 * @param propertyHandler
	 * @return
	 */
	public String getSystemConnectionIdentifier(String moduleId, IBISPluginPropertyHandler propertyHandler){
		String scIdentifier = "TCPIP_";
		
		String serverName = propertyHandler.getProperty("Host");
		if (serverName != null) {
			serverName = serverName.trim();
		}
		// Host is trimmed before the check; for example Host " hostA " gives "TCPIP_hostA", while
		// a missing or blank Host gives "TCPIP_" followed by the module id.
		if (serverName != null && !serverName.equalsIgnoreCase("")){
			scIdentifier += serverName;
		} else{
			scIdentifier += moduleId;
		}
		
		if (Tracer.isDebugEnabled()) {
    		Tracer.debug("getSystemConnectionIdentifierk: return scIdentifier=" + scIdentifier);
		}
		return scIdentifier;
	}
	

	
	private void initPropertyHandler(InputStream propertyMessage) throws VelnonexException {
		// A null stream leaves the previous properties and flags unchanged.
		if (null != propertyMessage){
			this.properties = new IBISPluginPropertyHandler(propertyMessage);
			this.initProperties();
		}
	}
	
	private void initProperties() throws VelnonexException {
		isInputConnector = properties.isInputConnector();
		isOutputConnector = properties.isOutputConnector();
		isMediumConnector = properties.isMediumConnector();
		isListenerConnector = properties.isListenerConnector();
		// A listener only receives, so combining it with an output or medium role is rejected
		// before any framing is read.
		if ((isOutputConnector || isMediumConnector) && isListenerConnector){
			throw new VelnonexException("OutputAndListenerNotAllowed");
		}
		
		//read in start-stop-bytes
		if (!(isOutputConnector || isMediumConnector) || !isListenerConnector){
			// Framing is off unless StartStopBytesConfigured is set; with it on and no explicit
			// values, the defaults below give one start byte and two stop bytes.
			startStopBytesConfigured = properties.getBoolProperty("StartStopBytesConfigured",false);
			if (startStopBytesConfigured) {
				//used default start-stop-byte-values if no explicit defined by the创建人 of the module
				if (startBytes == null) {
					startBytes = getBytesFromString(properties.getProperty("StartBytes","0x0b"));
				}
				if (stopBytes == null) {
					stopBytes = getBytesFromString(properties.getProperty("StopBytes","0x1c0x0d"));
				}				
			}
		}
	}
	
	/**
	 * interrupts the server thread and closes the socket
	 * @param errMsg Message to uniquely describe the error
	 * @param e The exception to be thrown
	 * @throws VelnonexException
	 */
	private void interruptServer(String errMsg, Exception e) throws VelnonexException{
		// Always ends by throwing: either the close failure or a VelnonexException built from
		// errMsg and e. With no server and no socket it only throws.
		Tracer.debug("interruptServer - errorMSG:" + errMsg);
		if (server != null) {
			server.interrupt();
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e1) {
			Tracer.error(COULD_NOT_CLOSE_SOCKET, e1);
			throw new VelnonexException(COULD_NOT_CLOSE_SOCKET, e1);
		}
		
		Tracer.debug(errMsg, e);
		throw new VelnonexException(errMsg, e);
	}
		
	/**
	 * Starts the server socket for a module
	 * @param pHandler
	 * @param module the module
	 * @param workflowName
	 * @throws VelnonexException
	 */
	public static void startServerSocket(WorkflowModuleData module, IBISPropertyHandler pHandler, String workflowName) throws VelnonexException{
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("TCPIPSocketConnector_impl.startServerSocket" +
					" - module:"	+ module + ", workflowName:"+workflowName + ", pHandler="+pHandler);
		}
		// createServer binds the socket, so a bind failure throws before the module is registered.
		Server s = createServer(module, pHandler, workflowName);
				
		s.start();
		
		// put replaces any server already registered under the same module name without stopping
		// it.
		moduleTcpIpServers.put(module.getModuleName(), s);
	}
	
	public static void registerModuleInMaintenanceMode( WorkflowModuleData module, IBISPropertyHandler pHandler, String workflowName )
			throws VelnonexException {

		if( Tracer.isDebugEnabled() ) {
			Tracer.debug( "TCPIPSocketConnector_impl.registerModuleInMaintenanceMode" + " - module:"
					+ module + ", workflowName:" + workflowName + ", pHandler=" + pHandler );
		}
		// The socket is bound but the thread is not started; the entry is started later by
		// startAllServerSockets, which first builds a fresh copy.
		Server s = createServer( module, pHandler, workflowName );

		

		moduleTcpIpServers.put( module.getModuleName(), s );
	}

	/** This method is used by startServerSocket and registerModuleInMaintenanceMode */
	private static Server createServer( WorkflowModuleData module,
			IBISPropertyHandler pHandler, String workflowName ) throws VelnonexException {
		String host = pHandler.getProperty( "Host", null );
		// Without a Port the value stays -1, which the ServerSocket constructor rejects with
		// IllegalArgumentException, since valid ports are 0 to 65535.
		int port = -1;
		if( pHandler.containsProperty( "Port" ) )
		{
			port = Integer.parseInt( pHandler.getProperty( "Port" ) );
		}

		boolean startStopBytesConfigured = pHandler.getBoolProperty(
				"StartStopBytesConfigured", false );

		// Empty arrays instead of null when framing is off, so the Server and its workers never
		// get null frames from here.
		byte[] startBytes = new byte[0];
		byte[] stopBytes = new byte[0];

		if( startStopBytesConfigured )
		{
			startBytes = getBytesFromString( pHandler.getProperty( "StartBytes", "0x0b" ) );
			stopBytes = getBytesFromString( pHandler.getProperty( "StopBytes", "0x1c0x0d" ) );
		}

		boolean timeout = pHandler.getBoolProperty( TIMEOUT, false );
		int timeoutInterval = -1;
		if( timeout )
		{
			// For example, TimeoutInterval 30 gives 30000 ms; with Timeout off the -1 is not used,
			// because the Server then sets 1000 ms on each accepted socket.
			timeoutInterval = pHandler.getIntProperty( TIMEOUT_INTERVAL, 600 ) * 1000; // This property is in sec, setSoTimeout uses ms
		}

		Server s = new Server( port, host, module, workflowName );

		s.setStartStopBytesConfigured( startStopBytesConfigured );
		s.setStartBytes( startBytes );
		s.setStopBytes( stopBytes );
		s.setTimeout( timeout );
		s.setTimeoutInterval( timeoutInterval );

		return s;
	}

	/**
	 * Stops the server socket for the given module
	 * @param moduleName Name of the module
	 * @throws VelnonexException
	 */
	public static void stopServerSocket(String moduleName) throws VelnonexException{
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("TCPIPSocketConnector_impl.stopServerSocket" +
					" - moduleName:"	+ moduleName);
		}
		
		Server s = moduleTcpIpServers.remove(moduleName);
		
		if (s != null) {
			s.stopServer();
		}
	}
	
	/**
	 * Server-Class to be started if a module switches to ACTIVE-mode
	 *
	 */
	private static class Server extends Thread{
		private final String workflowName;
		private final WorkflowModuleData module;
		int port;
		String host;
		/**
		 * Set by stopServer and checked only after accept returns, so a connection accepted during
		 * shutdown is not handed to a worker.
		 */
		boolean shutdownInProgress=false;
		ServerSocket serverSocket = null;
	    /**
	     * Accepted sockets are queued here only when isInputListener is false.
	     */
	    public LinkedQueue msgQueue = new LinkedQueue();
	    private boolean startStopBytesConfigured;
	    private byte[] startBytes;
	    private byte[] stopBytes;
	    private boolean timeout;
	    
	    /**
	     * Both constructors set this to true, the copy constructor through this(...), so by
	     * default connections go to workers rather than to msgQueue.
	     */
	    private boolean isInputListener = false;
		
		private int timeoutInterval;

		/**
		 * New-Constructor
		 * @param port
		 * @param hostname
		 * @param module
		 * @param workflowName
		 * @throws VelnonexException
		 */
		public Server(int port, String hostname, WorkflowModuleData module, String workflowName)
				throws VelnonexException {
			Tracer.debug("create new TCP/IP Socket-Server with new own messageQueue");
			this.isInputListener = true;
			
			this.port = port;
			this.host = hostname;
			this.module = module;
			this.workflowName = workflowName;
			try {
				// Binding in the constructor makes a port conflict surface when the server is
				// created, before start is called.
				serverSocket = new ServerSocket(port, 10, InetAddress
						.getByName(hostname));
			} catch (IOException e) {
				Tracer.error(IBISUtilsHandler.getLangString(
						"CouldNotCreateServerSocket", hostname,
						String.valueOf(port)), e);
				throw new VelnonexException("CouldNotCreateServerSocket", e,
						hostname, String.valueOf(port));
			}
			
			this.setName("TCPIpServerSocket");
			
		}
		
	

		/**
		 * Copy-Constructor
		 * @param s Server from which the server is to be created
		 * @throws VelnonexException
		 */
		public Server(Server s) throws VelnonexException{
			// Copies the settings but opens its own new ServerSocket and gets a new empty
			// msgQueue.
			this(s.port, s.host, s.module, s.workflowName);
			this.setStartStopBytesConfigured(s.startStopBytesConfigured);
			setStartBytes(s.startBytes);
			setStopBytes(s.stopBytes);
			this.setTimeout(s.timeout);
			setTimeoutInterval(s.timeoutInterval);
			this.setName("TCPIpServerSocket");
		}
		

		/**
		 * Closing the server socket makes a blocked accept throw, which ends run; interrupting
		 * alone would not unblock accept.
		 */
		@Override
	    public void interrupt() {
	      Tracer.debug("socket thread got interrupt");
	      super.interrupt();
	      try {
	        serverSocket.close();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	    }

		public int getPort() {
			return port;
		}

		public String getHost() {
			return host;
		}

		@Override
		public void run() {
		    Socket socket = null;
					    
			try {
				// Only SocketTimeoutException restarts the accept loop; any other exception leaves
				// both loops and ends the thread.
				while (true) {
					// a socket timeout only ends the current accept cycle, the server keeps listening
					try {
						do {
							Tracer.debug("Starting serverSocket accept()");
							socket = serverSocket.accept();
							// The timeout set here governs the worker's reads: with the 1000 ms
							// default, a client that stays silent for one second, including
							// between framed messages, gets its connection closed.
							if( timeout )
							{
								try
								{
									socket.setSoTimeout( timeoutInterval );
								}
								catch (Exception ex)
								{
									Tracer.debug("Exception during timeout configuration ignored",ex);
								}
							}
							else
							{
								socket.setSoTimeout( 1000 );
							}
							
							if (shutdownInProgress) {
								if (Tracer.isDebugEnabled()) {
									Tracer.debug("Shutting down server socket for " + host +":" + port+ "...");
								}
								return;
							}
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("Got new connection... inputListener = " + isInputListener);
							}
							if (isInputListener) {
								final ClientSocketWorker csw = new ClientSocketWorker(socket,this.module,
										this.workflowName);
								csw.setStartStopBytesConfigured(this.startStopBytesConfigured);
								csw.setStartBytes(this.startBytes);
								csw.setStopBytes(this.stopBytes);						
								Tracer.debug("Before execute");

								// The server thread returns to accept right after queuing the
								// worker, so a slow workflow does not delay new connections.
								executorService.execute(csw);						
								Tracer.debug("After execute");
							}
							else{
								Tracer.debug("Put socket in queue...");
								msgQueue.offer(socket);
							}
							
						} while (true);

					}catch( SocketTimeoutException e){
						// Timeouts are logged only in queue mode; for input listeners they just
						// restart accept.
						if( !isInputListener )
						{
							Tracer.error("Got SocketTimeoutException",e);
						}
					}
				}
			}
			catch( Throwable e ){
				// Closing the socket through stopServer or interrupt makes accept throw a
				// non-timeout exception, which lands here and ends the thread.
				Tracer.error("XXX IO Error on TCP/IP-Listener Connection :", e);
			}
			finally {
				Tracer.debug("finally close the server socket ...");
				try {
					// Also runs after a shutdown that already closed the socket; closing a closed
					// ServerSocket has no effect.
					serverSocket.close();
				} catch (IOException e) {
					Tracer.debug(IBISUtilsHandler.getLangString(
							"CouldNotCloseServerSocket",
							serverSocket.getInetAddress().getHostName(), String
									.valueOf(serverSocket.getLocalPort())));
				}
				
			}
		}
		
		/**
		 * Sets the flag before closing so run can tell a shutdown from a new connection; it does
		 * not wait for the thread to end.
		 */
		public void stopServer() throws VelnonexException{
					
			try {
				shutdownInProgress = true;
				serverSocket.close();
			} catch (IOException e) {
				Tracer.error(IBISUtilsHandler.getLangString(
						"CouldNotCloseServerSocket", serverSocket
								.getInetAddress().getHostName(), String
								.valueOf(serverSocket.getLocalPort())));
				throw new VelnonexException("CouldNotCloseServerSocket", e);
			}
		}



		public void setStartStopBytesConfigured(boolean startStopBytesConfigured)
		{
			this.startStopBytesConfigured = startStopBytesConfigured;
		}



		public boolean isStartStopBytesConfigured()
		{
			return startStopBytesConfigured;
		}



		public void setStartBytes(byte[] startBytes)
		{
			this.startBytes = startBytes;
		}



		public byte[] getStartBytes()
		{
			return startBytes;
		}



		public void setStopBytes(byte[] stopBytes)
		{
			this.stopBytes = stopBytes;
		}



		public byte[] getStopBytes()
		{
			return stopBytes;
		}



		public void setTimeout(boolean timeout)
		{
			this.timeout = timeout;
		}



		public boolean isTimeout()
		{
			return timeout;
		}



		/**
		 * Milliseconds, as passed to setSoTimeout on each accepted socket; createServer converts
		 * from seconds.
		 */
		public void setTimeoutInterval(int timeoutInterval)
		{
			this.timeoutInterval = timeoutInterval;
		}



		public int getTimeoutInterval()
		{
			return timeoutInterval;
		}



		private boolean isInputListener()
		{
			return isInputListener;
		}



		private void setInputListener(boolean isInputListener)
		{
			this.isInputListener = isInputListener;
		}
	}
}
