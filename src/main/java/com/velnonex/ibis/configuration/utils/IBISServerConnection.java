/*
 * Wraps an I_IBISClientInterface, which is either the SOAP or the XML-RPC client, so that every
 * server call is traced and run through execute, and execute retries the call after a lost
 * connection has been dealt with together with the user. Each public method packs its one client
 * call into an Executor. Input streams are buffered in memory first so that every attempt can read
 * them again from the start, and download output goes into a new buffer on each attempt. When a
 * failure message is classed as a connection error, handleConnectionException saves local work and
 * shows a dialog on the Swing event thread. It then blocks the calling thread on a latch until the
 * user decides, and checks the server again until it answers or a re-login was chosen. Static
 * helpers mask password content in XML before object data is traced, and getServerPorts reads
 * Tomcat connector ports from an MBean server connection that all instances share.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.login.LoginEntryValidator;
import com.velnonex.ibis.configuration.login.errors.LoginEntryValidationError;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.xmlrpc.IBISXmlRpcClient;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wrapper for all connections to the iBIS server, handles both the Soap and
 * XmlRpc interfaces
 * 
 * 
 */
public class IBISServerConnection implements I_IBISClientInterface{
	   /**
	    * Language key for the worker name that validateConnection shows in its progress dialog
	    * while it checks the server.
	    */
	   public static final String CONNECTING_TO_PROCESS_ENGINE = "connectingToProcessEngine";

	  /**
	   * Shared by all instances. Every wrapper call logs its arguments here at debug level, and
	   * the login and password-change calls leave the password arguments out.
	   */
	  private static final IBISTracer TRACER = IBISTracer.getTracer( IBISServerConnection.class );
	
	/**
	 * When an objectName contains this marker, maskUserCredentialInWBTrace masks that name before
	 * tracing it.
	 */
	public static final String USER_CREDENTIALS = "<Password>";
	/**
	 * Serves two purposes: it is the text searched for in dataXMLString to decide whether the data
	 * gets masked, and it is the Name value that marks a password Attrib in
	 * maskPasswordAttributeValue, where it is compared ignoring case.
	 */
	public static final String IBIS_USER_PASSWORD = "Password";
	/**
	 * Tag of the child element of each Attrib whose text gives the attribute's name.
	 */
	public static final String IBIS_USER_NAME = "Name";
	/**
	 * Tag of the child element of each Attrib whose text is overwritten with asterisks when the
	 * attribute is the password.
	 */
	public static final String IBIS_USER_VALUE = "Value";
	
	
	/**
	 * Fragments joined into trace messages. Each one starts with a separator, so they chain after
	 * the method name and its first argument; the stream fragments close the message with ")".
	 */
	public static final String WORKFLOW_NAME = ", workflowName=";
	public static final String FILE_TYPE = ", fileType=";
	public static final String OBJECT_NAME = ", objectName=";
	public static final String OBJECT_TYPE = ", objectType=";
	public static final String USER = "(user=";
	public static final String FILE_NAME = ", fileName=";
	public static final String CONNECTOR_NAME = ", connectorName=";
	public static final String INPUT_MESSAGE_STREAM = ", inputMessageStream=...)";
	public static final String OUTPUT_MESSAGE_STREAM = ", outputMessageStream=...)";
	public static final String INPUT_MESSAGE_STREAMS_OUTPUT_MESSAGE_STREAMS = ", inputMessageStreams=..., outputMessageStreams=...)";
	
	/**
	 * One server call wrapped so that execute can run it again. Calls with no result return
	 * Boolean.TRUE only to fill the Object return, and execute does not look at that value.
	 */
	private interface Executor {
		Object execute() throws VelnonexException ;
	}
	
	/**
	 * The protocol client that every call is delegated to. execute also uses it as a lock, so
	 * calls from any wrappers that share the same client run one at a time.
	 */
	protected final I_IBISClientInterface ibisClient;

	
	/**
	 * Element names whose direct text content maskXMLCredentails replaces. The comparison is exact
	 * and case-sensitive.
	 */
	static final List<String> elementsToMask = Arrays.asList("Password");

	/**
	 * Set through initialize and shared by all instances. ReloginAction uses it to clear the main
	 * plugins and rebuild the toolset.
	 */
	public static IBISConfigurationSuite myIBISConfigurationSuite;
	
	/**
	 * Leaves the static mbConnection unchanged, so getServerPorts keeps using the platform MBean
	 * server or whatever connection the other constructor installed last.
	 */
	public IBISServerConnection(I_IBISClientInterface ibisClient)
    {
        this.ibisClient = ibisClient;

    }
	
   /**
    * Stores the suite globally. It must be called before a relogin can reach ReloginAction, which
    * dereferences this field.
    */
   public static void initialize( IBISConfigurationSuite configSuite ) {
      myIBISConfigurationSuite = configSuite;
   }
	
    /**
     * Static and shared by all instances. It starts as the JVM's platform MBean server, and the
     * two-argument constructor replaces it for every caller of getServerPorts.
     */
    private static MBeanServerConnection mbConnection = ManagementFactory.getPlatformMBeanServer();

    public I_IBISClientInterface getIBISClient()
    {
        return ibisClient;
    }
    /**
     * The trace holds only the email. The password reaches the client inside the Executor and is
     * never logged.
     */
    public synchronized String loginUser( final String email, final String password ) throws VelnonexException {
        TRACER.debug("loginUser(email="+email);
        
       return (String) execute(new Executor() {

            @Override
            public Object execute() throws VelnonexException {
                return ibisClient.loginUser(email,password);
                
            }
            
            
        });
    }
    /**
     * Not declared synchronized, but execute is synchronized, so the client call still holds the
     * instance lock and the client lock.
     */
    public String loginUserCli( final String email, final String password ) throws VelnonexException {
      TRACER.debug("loginUserCli(email="+email);
      
     return (String) execute(new Executor() {

          @Override
          public Object execute() throws VelnonexException {
              return ibisClient.loginUserCli(email,password);
              
          }
          
          
      });
  }
    /**
     * Same as loginUser, with the client version passed through and traced.
     */
    public synchronized String loginUserWithVersion( final String email, final String password, final String version ) throws VelnonexException {
       TRACER.debug("loginUser(email="+email+", version="+version+")");
       
      return (String) execute(new Executor() {

           @Override
           public Object execute() throws VelnonexException {
               return ibisClient.loginUserWithVersion(email,password,version);
               
           }
           
           
       });
   }
    /**
     * Runs through execute as well, so a logout that fails with a connection error can bring up
     * the connection-lost dialog and be retried.
     */
    public synchronized void logoutUser( final String email ) throws VelnonexException  {
        
        TRACER.debug("logout(email="+email+")");
        execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                ibisClient.logoutUser(email);
                return Boolean.TRUE;
                
            }
            
            
        }); 
    }
    /**
     * The property value is written to the trace in plain text.
     */
    public synchronized void setIBISProperty( final String email,  final String propertyName,
            final String propertyValue )  throws VelnonexException{
        TRACER.debug("setIBISProperty(email="+email+", propertyName="+propertyName+", propertyValue="+propertyValue+")");
        execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                ibisClient.setIBISProperty(email, propertyName, propertyValue);
                return Boolean.TRUE;
                
            }
            
            
        }); 
    }
    /**
     * The cast holds because the delegated client call returns a String.
     */
    public synchronized String getIBISProperty( final String email,  final String propertyName )
            throws VelnonexException {
        TRACER.debug("getIBISProperty(email="+email+", propertyName="+propertyName+")");
        return (String)execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                return ibisClient.getIBISProperty(email, propertyName);
                
            }
            
            
        }); 
    }
    public synchronized void uploadFileToWorkflow( final String email,  final String workflowName,
            final String connectorName,  final String fileName,  final String fileType, 
            final InputStream inputMessageStream) throws VelnonexException {

        // The stream itself is never traced; INPUT_MESSAGE_STREAM writes only a placeholder.
        TRACER.debug("uploadFileToWorkflow(email="+email+WORKFLOW_NAME+workflowName+CONNECTOR_NAME+connectorName+FILE_NAME+fileName+FILE_TYPE+fileType+INPUT_MESSAGE_STREAM);
        
        // Reads the whole caller stream into memory before the first attempt. A retried attempt
        // could not read a consumed stream again, so every attempt works from this buffer. If the
        // read fails, the error is traced and the buffer is null.
        final ByteArrayOutputStream inputMessage = convertToBAOS(inputMessageStream);
        execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                // convertToIS wraps a new ByteArrayInputStream around a copy of the buffered
                // bytes, so every retry sends the complete file from its first byte.
                ibisClient.uploadFileToWorkflow(email, workflowName, connectorName, fileName, fileType, convertToIS(inputMessage));
                return Boolean.TRUE;
                
            }
            
            
        }); 
        
        
    }
    public synchronized void uploadFile( final String email,  final String fileName,
            final String fileType,  final InputStream inputMessageStream) throws VelnonexException {
        TRACER.debug("uploadFile(email="+email+FILE_NAME+fileName+FILE_TYPE+ fileType+INPUT_MESSAGE_STREAM);
        
        // Buffered up front for the same reason as in uploadFileToWorkflow: each retry needs the
        // full input again.
        final ByteArrayOutputStream inputMessage = convertToBAOS(inputMessageStream);
        
        execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                ibisClient.uploadFile(email, fileName, fileType, convertToIS(inputMessage));
                return Boolean.TRUE;
                
            }
            
            
        });
        
        
        
    }
    public synchronized void uploadFileUncompressed( final String email,  final String fileName,
            final String fileType,  final InputStream inputMessageStream) throws VelnonexException {
        TRACER.debug("uploadFileUncompressed(email="+email+FILE_NAME+fileName+FILE_TYPE+ fileType+INPUT_MESSAGE_STREAM);
        
        // Same buffering as uploadFile; only the client method, which sends the data uncompressed,
        // is different.
        final ByteArrayOutputStream inputMessage = convertToBAOS(inputMessageStream);
        
        execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                ibisClient.uploadFileUncompressed(email, fileName, fileType, convertToIS(inputMessage));
                return Boolean.TRUE;
                
            }
            
            
        });
    }
    
    /**
     * No stream is involved, so nothing is buffered and a retry simply repeats the same call.
     */
    public synchronized void rollbackLicenseFile( final String email,  final String fileName,
            final String fileType) throws VelnonexException {
        TRACER.debug("rollbackLicenseFile(email="+email+", fileName="+fileName+", fileType="+ fileType+" )");
        
        execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                ibisClient.rollbackLicenseFile(email, fileName, fileType);
                return Boolean.TRUE;
                
            }
            
            
        });
    }
    public synchronized void downloadFileFromWorkflow( final String email,
            final String workflowName,  final String connectorName,  final String fileName, 
            final String fileType,  final OutputStream outputMessageStream ) throws VelnonexException {
        TRACER.debug("downloadFileFromWorkflow(email="+email+WORKFLOW_NAME+workflowName+CONNECTOR_NAME+connectorName+FILE_NAME+fileName+FILE_TYPE+ fileType+", outputMessageStream=...)");
        
        
        // Each attempt writes into its own buffer, and only the buffer of the successful attempt
        // is copied into the caller stream.
        final ByteArrayOutputStream outputMessage = (ByteArrayOutputStream) execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                // This buffer is local to one attempt, so bytes that a failed attempt wrote partly
                // are dropped together with it.
                ByteArrayOutputStream attemptOutput = new ByteArrayOutputStream();
                ibisClient.downloadFileFromWorkflow(email, workflowName, connectorName, fileName, fileType, attemptOutput);
                return attemptOutput;
                
            }
            
            
        });
        // Reached only after execute has returned a result, so the caller's stream receives
        // exactly one complete download.
        writeTo(outputMessage, outputMessageStream);
    }
    public synchronized void downloadFile( final String email, 
            final String fileName,  final String fileType,  final OutputStream outputMessageStream ) throws VelnonexException {
        
        TRACER.debug("downloadFile(email="+email+FILE_NAME+fileName+FILE_TYPE+ fileType+", outputMessageStream=...)");
        
        // As in downloadFileFromWorkflow, only the buffer of the successful attempt reaches the
        // caller stream.
        final ByteArrayOutputStream outputMessage = (ByteArrayOutputStream) execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                // A new buffer for each attempt, as in downloadFileFromWorkflow.
                ByteArrayOutputStream attemptOutput = new ByteArrayOutputStream();
                ibisClient.downloadFile(email, fileName, fileType, attemptOutput);
                return attemptOutput;
                
            }
            
            
        });
        writeTo(outputMessage, outputMessageStream);
       
        
    }
    public synchronized void downloadFileUncompressed( final String email, 
            final String fileName,  final String fileType,  final OutputStream outputMessageStream ) throws VelnonexException {
        
        TRACER.debug("downloadFileUncompressed(email="+email+FILE_NAME+fileName+FILE_TYPE+ fileType+", outputMessageStream=...)");
        
        // As in downloadFileFromWorkflow, only the buffer of the successful attempt reaches the
        // caller stream.
        final ByteArrayOutputStream outputMessage = (ByteArrayOutputStream) execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                // A new buffer for each attempt, as in downloadFileFromWorkflow.
                ByteArrayOutputStream attemptOutput = new ByteArrayOutputStream();
                ibisClient.downloadFileUncompressed(email, fileName, fileType, attemptOutput);
                return attemptOutput;
                
            }
            
            
        });
        writeTo(outputMessage, outputMessageStream);
    }
    public synchronized void processMessage( final String email,  final String workflowName,
            final String connectorName, final InputStream[]  inputMessageStreams, 
            final OutputStream[]  outputMessageStreams, final IBISPluginPropertyHandler  variables)
            throws VelnonexException {
        TRACER.debug("processMessage(email="+email+WORKFLOW_NAME+workflowName+CONNECTOR_NAME+connectorName+", inputMessageStreams=..., outputMessageStreams=..., variables=...)");
        throw new VelnonexException("FunctionNotYetImplemented", "processMessage");
        
    }
    public synchronized void processMessage( final String email,  final String workflowName,
            final String connectorName, final InputStream[]  inputMessageStreams, 
            final OutputStream[]  outputMessageStreams) throws VelnonexException {
        TRACER.debug("processMessage(email="+email+WORKFLOW_NAME+workflowName+CONNECTOR_NAME+connectorName+INPUT_MESSAGE_STREAMS_OUTPUT_MESSAGE_STREAMS);
        
        // Each input stream is read into its own buffer. If one stream cannot be read, the error
        // is traced and its slot in the array stays null.
        final ByteArrayOutputStream inputMessages[] = convertToBAOS(inputMessageStreams);
        
        execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                // The inputs are rebuilt from the buffers on every attempt. The output streams are
                // the caller's own and are passed on as given.
                ibisClient.processMessage(email, workflowName, connectorName, convertToIS(inputMessages), outputMessageStreams);
                return Boolean.TRUE;
                
            }
            
            
        }); 
        
        
        
    }
    public synchronized void convertMessage( final String email,  final InputStream[] inputMessageStreams,
            final OutputStream[]  outputMessageStreams, final IBISPluginPropertyHandler  variables)
            throws VelnonexException {
        TRACER.debug("convertMessage --> email = "+email );
        throw new VelnonexException("FunctionNotYetImplemented", "convertMessage");
        
    }
    public synchronized void convertMessage( final String email,  final InputStream[] inputMessageStreams,
            final OutputStream[]  outputMessageStreams) throws VelnonexException {
        TRACER.debug("convertMessage(email="+email+INPUT_MESSAGE_STREAMS_OUTPUT_MESSAGE_STREAMS);
        
        // Inputs are buffered as in processMessage, so that each retry gets fresh streams.
        final ByteArrayOutputStream inputMessages[] = convertToBAOS(inputMessageStreams);
       
       execute(new Executor() {
           
           @Override
           public Object execute() throws VelnonexException {
               ibisClient.convertMessage(email, convertToIS(inputMessages), outputMessageStreams);
               return Boolean.TRUE;
               
           }
           
           
       }); 
    }
    public synchronized void convertMessageUncompressed( final String email,
            final InputStream[] inputMessageStreams,  final OutputStream[] outputMessageStreams )
            throws VelnonexException {
        // The email is not written to this trace, unlike the other conversion methods.
        TRACER.debug("convertMessageUncompressed(email=..., inputMessageStreams=..., outputMessageStreams=...)");
        
        final ByteArrayOutputStream inputMessages[] = convertToBAOS(inputMessageStreams);
        
        execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                ibisClient.convertMessageUncompressed(email, convertToIS(inputMessages), outputMessageStreams);
                return Boolean.TRUE;
                
            }
            
            
        }); 
       
    }
    
    public synchronized void convertMessage( final String email,  final String inputMessageType,
            final String outputMessageType,  final InputStream[] inputMessageStreams,
            final OutputStream[]  outputMessageStreams ) throws VelnonexException {
        TRACER.debug("convertMessage(email="+email+", inputMessageType="+ inputMessageType+", outputMessageType="+outputMessageType+INPUT_MESSAGE_STREAMS_OUTPUT_MESSAGE_STREAMS);
        
        
       
        
        // Buffers the inputs before the first attempt, as the other conversion methods do. The two
        // message types pass through unchanged.
        final ByteArrayOutputStream inputMessages[] = convertToBAOS(inputMessageStreams);
        
        execute(new Executor() {
           
           @Override
           public Object execute() throws VelnonexException {
               ibisClient.convertMessage(email,  inputMessageType,
                       outputMessageType, convertToIS(inputMessages), outputMessageStreams );
               return Boolean.TRUE;
               
           }
           
           
        }); 
        
        
    }
    public synchronized Vector testWorkflow( final String email,  final String worklfowName,
            final String workflowAsXMLString,  final InputStream inputMessageStream,  final IBISPropertyHandler variables )
            throws VelnonexException {
        
        TRACER.debug("testWorkflow(email="+email+", workflowName="+worklfowName+", workflowAsXMLString=..., inputMessageStream=..., variables=...)");

        
        // Uses the project's FastByteArrayOutputStream, and its getInputStream result is handed to
        // the client.
        final FastByteArrayOutputStream inputMessage = new FastByteArrayOutputStream();
        // Set to true only after readStream returns normally. A null stream or a failed read
        // leaves it false, and the test then runs with empty input instead of failing.
        boolean successfullyReadInput = false;
        if( inputMessageStream != null) {
            try {
                IBISPluginStreamUtils.readStream(inputMessageStream, inputMessage);
                successfullyReadInput = true;
            } catch (Exception ex) {
                TRACER.error(ex);
            }
        }
        // A final copy is needed because successfullyReadInput is assigned more than once, and the
        // anonymous Executor can capture only final or effectively final locals.
        final boolean hasInputMessage = successfullyReadInput;
        return (Vector) execute(new Executor() {
           
           @Override
           public Object execute() throws VelnonexException {
               InputStream stream = null;
               // Gets a new input stream from the buffer on each attempt, so a retry does not see
               // a stream that the failed attempt already consumed.
               if(hasInputMessage) {
                   stream = inputMessage.getInputStream();
               }
               else {
                   // An empty byte array stands in for a missing or unreadable input, so the
                   // client always receives a non-null stream.
                   stream = new FastByteArrayInputStream(new byte[0]);
               }
               return ibisClient.testWorkflow(email, worklfowName, workflowAsXMLString,stream, variables);
               
           }
           
           
        });
    }
    /**
     * The properties XML is kept out of the trace, which shows only a placeholder for it.
     */
    public synchronized void testConnection( final String email,
            final String pluginName,  final String propertiesAsXMLString ) throws VelnonexException {
        TRACER.debug("testConnection(email="+email+", pluginName="+pluginName+", propertiesAsXMLString=...)");
        
        execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                ibisClient.testConnection(email, pluginName, propertiesAsXMLString);
                return Boolean.TRUE;
                
            }
            
            
        });
    }
    public synchronized Vector getUserList( final String email ) throws VelnonexException {
        
        TRACER.debug("getUserList(email="+email+")");
        return (Vector)execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                return ibisClient.getUserList(email);
                
            }
            
            
        });
        
        
        
    }
    /**
     * The cast holds because the delegated client call returns an IBISUserEntity.
     */
    public synchronized IBISUserEntity getUser( final String email ) throws VelnonexException {
        TRACER.debug("getUser(email=" + email +")");
       return (IBISUserEntity)execute(new Executor() {
           
           @Override
           public Object execute() throws VelnonexException {
               return ibisClient.getUser(email);
               
           }
           
           
       });
        
    }
    public synchronized void setUser( final IBISUserEntity user ) throws VelnonexException {
        
        // The user entity is not printed, so its field values never reach the trace.
        TRACER.debug("setUser(user=.." +")");
        execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                ibisClient.setUser(user);
                return Boolean.TRUE;
                
            }
            
            
        });
        
        
    }
    /**
     * Only the email is traced. The old password and both copies of the new one go only to the
     * client, which receives them as entered.
     */
    public synchronized void setNewPassword( final String email,  final String oldPassword, 
            final String newPassword1,  final String newPassword2 ) 
            throws VelnonexException {
        
        TRACER.debug("setNewPassword(email="+email);
        execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                ibisClient.setNewPassword(email, oldPassword, newPassword1, newPassword2);
                return Boolean.TRUE;
                
            }
            
            
        });
        
        
    }
    
    /**
     * Not declared synchronized, but it still takes the instance lock and the client lock through
     * execute. The new password is kept out of the trace.
     */
    @Override
    public void setNewPasswordForOtherUser(final String executingUser, final String userName, final String newPassword)
            throws VelnonexException {
        TRACER.debug("setNewPasswordForOtherUser(executingUser=" + executingUser + ", userName=" + userName);
        execute(new Executor() {
            
            @Override
            public Object execute() throws VelnonexException {
                ibisClient.setNewPasswordForOtherUser(executingUser, userName, newPassword);
                return Boolean.TRUE;
                
            }
            
            
        });
        
        
    }
    
    public synchronized Vector getInputMessageTypes( final String email, final String filter ) throws VelnonexException {
        TRACER.debug("getInputMessageTypes(email="+email+", filter="+filter+")");

        return (Vector) execute(new Executor() {
           
           @Override
           public Object execute() throws VelnonexException {
               return ibisClient.getInputMessageTypes(email, filter);
               
           }
           
           
        });
    }
    public synchronized Vector getOutputMessageTypes( final String userName, final String filter )
            throws VelnonexException {
        
        // Traced under the label email, although the argument is named userName.
        TRACER.debug("getOutputMessageTypes(email="+userName+", filter="+filter+")");
        
        return (Vector) execute(new Executor() {
           
           @Override
           public Object execute() throws VelnonexException {
               return ibisClient.getOutputMessageTypes(userName, filter);
               
           }
           
           
        });
    }
    public synchronized void createObject( final String user,  final String objectName, 
            final String objectType, final String dataXMLString ) throws VelnonexException {
    	// Object data can contain credentials, so the trace goes through the masking helper rather
    	// than plain concatenation.
    	maskUserCredentialInWBTrace(user,objectName,objectType, "createObject", null,dataXMLString);
       
        execute(new Executor() {
           
           @Override
           public Object execute() throws VelnonexException {
               ibisClient.createObject(user,objectName,objectType,dataXMLString);
               return Boolean.TRUE;
               
           }
           
           
        });
    }
    public synchronized void deleteObject( final String user,  final String objectName, 
            final String objectType ) throws VelnonexException {
        // Deletion carries no data, so the plain trace is used and objectName is written unmasked.
        TRACER.debug("deleteObject(user="+user+OBJECT_NAME+objectName+OBJECT_TYPE+objectType+")");
        
        execute(new Executor() {
           
           @Override
           public Object execute() throws VelnonexException {
               ibisClient.deleteObject(user,objectName,objectType);
               return Boolean.TRUE;
               
           }
           
           
        });
    }
    public synchronized void modifyObject( final String user,  final String objectName, 
            final String objectType,  final String newObjectName,  
            final String dataXMLString ) throws VelnonexException {
    	
        
    	// Passes newObjectName as well, so that the masked trace shows the rename target next to
    	// the masked data.
    	maskUserCredentialInWBTrace(user,objectName,objectType, "modifyObject", newObjectName, dataXMLString);
        execute(new Executor() {
           
           @Override
           public Object execute() throws VelnonexException {
               ibisClient.modifyObject(user,objectName,objectType,newObjectName,dataXMLString);
               return Boolean.TRUE;
               
           }
           
           
        });
        
    }
    public synchronized String getObject( final String user, final String objectName,
            final String objectType) throws VelnonexException {
        
        // Only the request is traced. The returned object XML is not logged.
        TRACER.debug("getObject(user="+user+OBJECT_NAME+objectName+OBJECT_TYPE+objectType+")");
        
        
        return (String) execute(new Executor() {
           
           @Override
           public Object execute() throws VelnonexException {
               return ibisClient.getObject(user, objectName, objectType);
               
           }
           
           
        });
    }
    public synchronized Vector getObjectList( final String user, final String objectName,
            final String objectType) throws VelnonexException {
        
        TRACER.debug("getObjectList(user="+user+OBJECT_NAME+objectName+OBJECT_TYPE+objectType+")");
        
        
        return (Vector) execute(new Executor() {
           
           @Override
           public Object execute() throws VelnonexException {
               return ibisClient.getObjectList(user, objectName, objectType);
               
           }
           
           
        });
    }
    public synchronized Vector getObjectListCompressed( final String user, final String objectName,
            final String objectType) throws VelnonexException {
        
        
        // There is no data to pass here, so only an objectName carrying the marker can make this
        // trace masked.
        maskUserCredentialInWBTrace(user,objectName,objectType, "getObjectListCompressed", null,new String());
        return (Vector) execute(new Executor() {
           
           @Override
           public Object execute() throws VelnonexException {
               return ibisClient.getObjectListCompressed(user, objectName, objectType);
               
           }
           
           
        });
    }
    /**
     * Chooses what to trace. If objectName contains "<Password>", objectName is masked. Otherwise,
     * if dataXMLString contains "Password", the data is masked. Otherwise newObjectName and the
     * data are left out of the trace. When objectName is masked, the data is masked as well if it
     * contains "Password".
     */
    private void maskUserCredentialInWBTrace( final String user,  final String objectName,
            final String objectType , String methodRefName, String newObjectName,
            String dataXMLString) {
        
    	// Checked first, so when the name holds the marker, the masked name is traced together
    	// with newObjectName and the data, and the data is masked only if it contains Password.
    	if(StringUtil.isSet(objectName)&&objectName.contains(IBISServerConnection.USER_CREDENTIALS)){
    		String maskedObjectName = maskUserContentXML(objectName);
    		String maskedData = StringUtil.isSet(dataXMLString)&&dataXMLString.contains(IBISServerConnection.IBIS_USER_PASSWORD) ? maskUserContentXML(dataXMLString) : dataXMLString;
    		
    		TRACER.debug(methodRefName+USER+user+OBJECT_NAME+maskedObjectName+OBJECT_TYPE+objectType+ ", newObjectName="+newObjectName+", dataXMLString=" + maskedData+")");
    	}
    	else if(StringUtil.isSet(dataXMLString)&&dataXMLString.contains(IBISServerConnection.IBIS_USER_PASSWORD)){
    		// Despite its name, this local holds the masked data, not a masked object name.
    		String maskedObjectName = maskUserContentXML(dataXMLString);
    		TRACER.debug(methodRefName+USER+user+OBJECT_NAME+objectName+OBJECT_TYPE+objectType+", newObjectName="+newObjectName+", dataXMLString=" + maskedObjectName+")");
    	}
    	else{
    		// The fallback trace leaves out newObjectName and dataXMLString completely, so
    		// unmasked data is never written here.
    		TRACER.debug(methodRefName+USER+user+OBJECT_NAME+objectName+OBJECT_TYPE+objectType+ ")");
    	}
	}

	/**
	 * Parses the string, masks it in one of two ways and serializes it again. Any parse or
	 * transform failure is printed and the method returns null.
	 */
	public static String maskUserContentXML(String xmlAsString) {

		String modifiedXmlAsString=null;
		try {
			Document document = toXmlDocument(xmlAsString);
			// A raw text test on the whole input picks the strategy. Input that mentions IBISUser
			// anywhere gets Attrib-based masking; all other input gets masking by element name
			// from the root down.
			if(xmlAsString.contains("IBISUser")){
				maskPasswordAttributeValue(document);
			}
			else{
				maskXMLCredentails(document.getDocumentElement());	
			}
			modifiedXmlAsString = toXmlContentInString(document);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return modifiedXmlAsString;
	}

	private static Document toXmlDocument(String xmlAsString) throws ParserConfigurationException, SAXException, IOException {
		// Requests the builder through the project helper with argument false, and parses from a
		// StringReader so that no byte encoding step is involved.
		DocumentBuilder documentBuilder = XMLProcessorUtil.getDocumentBuilder(false);
		return documentBuilder.parse(new InputSource(new StringReader(xmlAsString)));
	}
	
	private static String toXmlContentInString(Document document) throws TransformerException {
		// The transformer's settings come from XMLProcessorUtil, so the exact layout of the output
		// is whatever that helper configures.
		Transformer transformFromSourceToTarget = XMLProcessorUtil.getTransformer();
		DOMSource sourceContent = new DOMSource(document);
		StringWriter strContentWriter = new StringWriter();
		StreamResult result = new StreamResult(strContentWriter);
		
		transformFromSourceToTarget.transform(sourceContent, result);
		// Returns the complete serialized document that the transformer wrote into the
		// StringWriter.
		return strContentWriter.getBuffer().toString();
	}

	private static void maskPasswordAttributeValue(Document doc) {
		// getElementsByTagName searches the whole document, so Attrib elements at any depth are
		// checked.
		NodeList ibisUserAttrib = doc.getElementsByTagName("Attrib");
		String password = null;
		for(int i = 0 ; i<ibisUserAttrib.getLength();i++){
			Element ibisAttrib = (Element) ibisUserAttrib.item(i);
			// The length and null checks protect the chain of calls. An Attrib without a Name
			// child, or with an empty Name child, does not change password on this pass.
			if(ibisAttrib.getElementsByTagName(IBIS_USER_NAME).getLength()>0 && ibisAttrib.getElementsByTagName(IBIS_USER_NAME).item(0) !=null && ibisAttrib.getElementsByTagName(IBIS_USER_NAME).item(0).getFirstChild()!=null)
				password = ibisAttrib.getElementsByTagName(IBIS_USER_NAME).item(0).getFirstChild().getNodeValue();
			// For example, an Attrib with a Name child holding password and a Value child holding
			// secret ends up with its Value text set to eight asterisks, because the comparison
			// ignores case.
			if(password!=null && password.equalsIgnoreCase(IBIS_USER_PASSWORD)){
				if(ibisAttrib.getElementsByTagName(IBIS_USER_VALUE).getLength()>0 && ibisAttrib.getElementsByTagName(IBIS_USER_VALUE).item(0) !=null && ibisAttrib.getElementsByTagName(IBIS_USER_VALUE).item(0).getFirstChild()!=null)
					ibisAttrib.getElementsByTagName(IBIS_USER_VALUE).item(0).getFirstChild().setNodeValue("********");
			}
		}
	}

	/**
	 * Walks the subtree depth first. Element children are visited recursively, and text nodes are
	 * checked against their parent's name, so only text that sits directly inside a listed element
	 * is replaced.
	 */
	public static void maskXMLCredentails(Node node) {
		NodeList nodeCredentialLists = node.getChildNodes();
		for(int i =0; i< nodeCredentialLists.getLength();i++){
			Node currentNode = nodeCredentialLists.item(i);
			if(currentNode.getNodeType() == Node.ELEMENT_NODE){
				maskXMLCredentails(currentNode);
			}
			else if(currentNode.getNodeType() == Node.TEXT_NODE){
				String name = currentNode.getParentNode().getNodeName();
				if(name != null && elementsToMask.contains(name)){
					// For example, a Password element containing abc becomes a Password element
					// containing eight asterisks, while a PasswordHint element is left as it is,
					// because the name must match exactly.
					currentNode.setTextContent("********");

				}
			}
		}
	}
    /**
     * Copies the buffer of a successful attempt into the caller stream. A failed write is reported
     * as the clients report one.
     */
    private static void writeTo(ByteArrayOutputStream outputMessage, OutputStream outputMessageStream) throws VelnonexException {
        try {
            outputMessage.writeTo(outputMessageStream);
        } catch (IOException e) {
            // The IOException is wrapped as the cause, so callers handle failures through
            // VelnonexException alone.
            throw new VelnonexException("", e);
        }
    }
    private static ByteArrayOutputStream convertToBAOS(InputStream inputMessageStream) {
		ByteArrayOutputStream result = null;
		try
		{
		   // Reads the whole stream into memory. If the read throws, the error is only traced and
		   // null is returned.
		   result = IBISUtilsHandler.readStream(inputMessageStream);
		}
		catch( Exception ex ) {
			TRACER.error(ex);
		}

		return result;
	}
    private static ByteArrayOutputStream[] convertToBAOS(InputStream[] inputMessageStreams) {
        // The result array has the same length as the input array, and index i always matches
        // input stream i.
        ByteArrayOutputStream[] result = new ByteArrayOutputStream[inputMessageStreams.length];
        for(int i=0;i<inputMessageStreams.length;i++) {
            try
            {
               // Each stream is read on its own, so a failure traces the error, leaves only that
               // slot null and does not stop the loop.
               result[i] = IBISUtilsHandler.readStream(inputMessageStreams[i]);
            }
            catch( Exception ex ) {
                TRACER.error(ex);
            }
        }

        return result;
    }
    private static InputStream convertToIS(ByteArrayOutputStream inputMessage) {
        // toByteArray copies the buffered bytes, so each call gives an independent stream that
        // starts at position zero.
        return new ByteArrayInputStream(inputMessage.toByteArray());
    }
    private static InputStream[] convertToIS(ByteArrayOutputStream[] inputMessages) {
        // Called once per attempt, so every retry gets new streams over the same bytes.
        InputStream[] result = new InputStream[inputMessages.length];
        for(int i=0;i<inputMessages.length;i++) {
            result[i] = new ByteArrayInputStream(inputMessages[i].toByteArray());
        }
        return result;
    }
    
    /**
     * Runs one server call and retries it for as long as handleConnectionException reports that a
     * lost connection was dealt with. Any other VelnonexException is rethrown unchanged. The loop
     * has no retry limit; it ends only on success, a rethrow or an interrupt. An interrupt while
     * waiting for the user's decision surfaces as a RuntimeException.
     */
    public synchronized Object execute(Executor executor) throws VelnonexException
    {
        // Stays null until the first attempt succeeds. The value of the successful attempt is the
        // one returned.
        Object result = null;
        boolean success = false;
        do
        {
        	try
        	{
        		// The client is locked only while the call runs. The catch block runs after this
        		// lock has been released, so the connection-lost dialog is shown without it, while
        		// the instance lock taken by the synchronized method is still held.
        		synchronized (ibisClient) {
        			result = executor.execute();
        			success = true;
				}
        	}
        	catch(VelnonexException ex)
        	{
        		success = false;
        		try {
        			// true means the connection was restored or a re-login was chosen, so the loop
        			// runs the same Executor again. false means the error is not a connection
        			// problem, or another mechanism owns it.
        			if (!handleConnectionException(ex)) {
        				throw ex;
        			}
                }
        		catch (InterruptedException e) {
                    // InterruptedException is not declared by this method, so it is wrapped
                    // unchecked.
                    throw new RuntimeException(e);
                }
        	}
        } 
        while (!success);

        return result;
    }

    private boolean handleConnectionException(VelnonexException ex) throws InterruptedException {
    	TRACER.debug("handleConnectionException(ex=..) "+ ex.getMessage());
    	
    	
    	// This check reads BasePanel's suite reference, not the field set by initialize. Without
    	// that suite no dialog can be shown, so the error goes back to the caller.
    	if ( BasePanel.myIBISConfigurationSuite == null ) {
    	   // IBIS Config Suite was not initialized. Can't handle error now.
    	   return false;
    	}
    	
        
        // Returning false while an exit check is running keeps the connection-lost dialog from
        // appearing on top of that check.
        if (IBISConfigurationSuite.isExitCheckAlreadyRunning()) 
        {
            // an exit check is already running, the error is not handled here
            return false;
        }

        // Once a re-login is in progress, later failures are passed on rather than opening the
        // dialog again.
        if (IBISConfigurationSuite.isIsReLogin())
        {
            //no need to handle this exception, the re-login handles it
            return false;
        }
        
        if (isConnectionException(ex)) {
            boolean isError = true;
            do {
                // Runs before every dialog, so the local work is saved before the user can choose
                // Exit, which starts the exit check.
                saveUsersLocalWork();
                // The calling thread waits on this latch until showConnectionLostDialog has
                // recorded the user's choice and counted it down.
                final CountDownLatch doProceedAfterUserDecision = new CountDownLatch(1); 

                boolean isDispatchThread = false;
                // On the event thread the dialog is opened directly, because posting it with
                // invokeLater and then waiting on the latch would block the very thread that has
                // to run it.
                if (EventQueue.isDispatchThread()) {
                	isDispatchThread = true;
                	JDialog progressDialog = BasePanel.myIBISConfigurationSuite.getProgressDialog();
                	if (progressDialog != null) {
                		progressDialog.setVisible(false);
                	}
                	showConnectionLostDialog(doProceedAfterUserDecision);
                } else {
                    // From a background thread the dialog is posted to the event thread, and this
                    // thread stays parked on the latch below until the user's choice has been
                    // recorded.
                    SwingUtilities.invokeLater(() -> {
                        JDialog progressDialog = BasePanel.myIBISConfigurationSuite.getProgressDialog();
                        if (progressDialog != null) {
                            progressDialog.setVisible(false);
                        }
                        showConnectionLostDialog(doProceedAfterUserDecision);
                    });
                }

                doProceedAfterUserDecision.await();
                
                // the user chose to try again: check the connection with the current credentials
                if (!IBISConfigurationSuite.isIsReLogin()) {
                    // Works on a copy, so the hijacker substitution below does not change the
                    // stored connection data of the current user.
                    ConnectionData connectionData = CurrentUser.getConnectionData().copy();
                    // When CurrentUser reports a hijacker, the connection check uses the
                    // hijacker's name and password in place of the session's credentials.
                    if (CurrentUser.isHijacker()) {
                        connectionData.setUserName(CurrentUser.getHijackerName());
                        connectionData.setPassword(CurrentUser.getHijackerPassword());
                    }

                    // The choice of how to validate follows the dialog: on the event thread the
                    // check runs directly, elsewhere it runs in validateConnection's worker
                    // dialog.
                    if (isDispatchThread) {
                        LoginEntryValidator validator = new LoginEntryValidator(connectionData.getUserName(),connectionData.getPassword(),connectionData.getServerURL(),
                                connectionData);
                        LoginEntryValidationError error = validator.validateConnection();
                        error.showErrorMessage( BasePanel.myIBISConfigurationSuite );
                        // Stays true while the server still fails the check, and then the loop
                        // saves work and shows the dialog again.
                        isError = error.isError();
                    } else {
                        isError = validateConnection(connectionData);
                    }
                    //showErrorMessage displays a message - if no error occurred it can be ignored
                } else {
                    // A re-login rebuilds the session itself, so the loop ends without checking
                    // the connection here.
                    isError = false;
                }

            } while (isError);
            // Reached only when the loop has ended, either because the server answered or because
            // a re-login was chosen, and execute then retries the call.
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Immediately check whether a server is reachable.
     * @param connectionData
     * @return true if an error occurred
     */
    private boolean validateConnection(ConnectionData connectionData) {
        // A one-element array lets the anonymous worker hand a value back, because it cannot
        // assign a captured local. Despite the name, the value stored is the error flag, where
        // true means the check failed.
        final boolean[] success = new boolean[1];
        IBISWorkerThread serverStatusThread = new IBISWorkerThread() {

            @Override
            public void run() {
                LoginEntryValidator validator = new LoginEntryValidator(connectionData.getUserName(), connectionData.getPassword(), connectionData.getServerURL(),
                        connectionData);
                LoginEntryValidationError error = validator.validateConnection();
                // The validation error's message is shown from inside the worker, and only its
                // error flag is handed back.
                error.showErrorMessage( BasePanel.myIBISConfigurationSuite );
                success[0] = error.isError();

            }
        };
        WorkerDialog progressDialog = new WorkerDialog( BasePanel.myIBISConfigurationSuite, serverStatusThread );
        progressDialog.setWorkerName(BasePanel.getLangString(CONNECTING_TO_PROCESS_ENGINE));
        progressDialog.setWorkerInfo(null);
        // The dialog cannot be cancelled, so the check always runs to the end.
        progressDialog.setCancelable(false);
        // The dialog's own error display is switched off, because the worker already showed the
        // validation result.
        progressDialog.setDisplayError(false);
        progressDialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
        progressDialog.show(BasePanel.myIBISConfigurationSuite);
        // Returns the flag that the worker stored, so true tells handleConnectionException to loop
        // once more.
        return success[0];
    }

    private void showConnectionLostDialog(CountDownLatch doProceedAfterUserDecision) {
        ConnectionErrorDialog errorDialog = new ConnectionErrorDialog(BasePanel.myIBISConfigurationSuite);
        errorDialog.pack();
        errorDialog.setLocationRelativeToOwner();
        errorDialog.setVisible(true);
        // Exit marks the dialog as cancelled and starts the application's exit check. The latch is
        // still counted down afterwards.
        if (errorDialog.isCanceled()) {
            BasePanel.myIBISConfigurationSuite.exitCheck();
        }

        // The choice is recorded in the global flag that handleConnectionException and later
        // failures check.
        if (errorDialog.isReloginSelected()) {
            IBISConfigurationSuite.setIsReLogin(true);
        }
        // Must stay last, so the waiting thread resumes only after the exit check and the relogin
        // flag have both been handled.
        doProceedAfterUserDecision.countDown();
    }
    
    private void saveUsersLocalWork() 
    {
        // Guarded so that the call skips building the message when debug tracing is off.
        if(TRACER.isDebugEnabled())
        {
            TRACER.debug("saveUsersLocalWork()");
        }
        
        WorkSpace.saveProperties();

        // Notifies observers of a toolset shutdown synchronously, so they can finish their own
        // saving before the dialog appears.
        ObservationManager.notifySync( "TOOLSET_SHUTDOWN" );
    } 
    
    private boolean isConnectionException(VelnonexException ex) {
    	// Classification works on message text alone, so a message worded differently from the
    	// patterns below is not treated as a lost connection.
    	String msg = ex.getMessage();
    	
    	boolean connectionException = false;

    	if (ibisClient instanceof IBISSoapClient ) {
    		// SOAP errors are matched by substring against socket exceptions and a few HTTP status
    		// lines. Only Connection reset has to match the whole message.
    		connectionException = msg.contains("java.net.ConnectException")
    				|| msg.contains("java.net.NoRouteToHostException")
    				|| msg.contains("java.net.SocketException")
    				|| msg.contains("HTTP/1.1 404 Not Found")
    				|| msg.contains("503 Service Temporarily Unavailable")
    				|| msg.contains("403 Forbidden")
    				|| msg.equals("Connection reset")
    				|| msg.contains("java.net.SocketTimeoutException");
    	} else if (ibisClient instanceof IBISXmlRpcClient ) {
    	    // XML-RPC errors count only when the whole message equals one of these two texts. For
    	    // any other client type connectionException stays false.
    	    connectionException = msg.equals("Connection refused")     // this is the message when communication cannot be established
                    || msg.equals("No route to host");  // this is the message when the host cannot be reached
    	   
    	}

    	if (connectionException) { // avoid false positives
    	    // A match is cancelled when the message comes from a database connector, a message
    	    // broker or the parenthesised 404 form. For example, a SOAP message containing
    	    // java.net.SocketException and DBConnectorConnectionFailed is not a connection error.
    	    if (msg.contains("DBConnectorConnectionFailed")
    	            || msg.contains("DBConnectorSqlExceptionParam")
    	            || msg.contains("(404)Not Found")
    	            || msg.contains("Could not connect to broker URL: ") // Connection to Messagebroker failed
    	    ) {
    	        connectionException = false;
            }
	    }
	        
		return connectionException;
	}
    
    /**
     * Dialog that allows the user to re-try (re-login) if the server has become available again.
     *
     */
    private class ConnectionErrorDialog extends AbstractDialog {

        /**
         * Set only by ReloginAction and read back through isReloginSelected once the dialog has
         * closed.
         */
        public boolean relogin = false;

        public ConnectionErrorDialog( Frame owner) {
            super(owner);
            buildDialog();
        }

        @Override
        protected JComponent createInputPane() {
            JPanel contentPanel = new JPanel(new BorderLayout());
            contentPanel.setBorder(INPUT_PANE_BORDER);
            // Read-only text that wraps at word boundaries over three rows, with the panel's
            // background, so it reads as a label rather than an input field.
            IBISJTextArea detailTextArea = IBISComponentFactory.createTextArea(getLangString("ConnectionErrorDetail")).withName("Details");
            detailTextArea.setEditable(false);
            detailTextArea.setBackground(contentPanel.getBackground());
            detailTextArea.setLineWrap(true);
            detailTextArea.setWrapStyleWord(true);
            detailTextArea.setRows(3);
            contentPanel.add(detailTextArea, BorderLayout.CENTER);
            return contentPanel;
        }

        @Override
        protected String getDialogDescription() {
            return getLangString("ConnectionErrorDescription");
        }

        @Override
        protected String getDialogTitle() {
            // When the server configuration is initialized, the title is prefixed with the default
            // server name, for example a server name followed by a dash and the localized title.
            if (ServerConfiguration.isInitialized()) {
                return ServerConfiguration.getStringProperty(ServerConfiguration.ServerNameDefault) + " - " + getLangString("ConnectionErrorTitle");
            } else {
                return getLangString("ConnectionErrorTitle");
            }
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            // Returning null requests no particular component to take the first focus.
            return null;
        }

        @Override
        protected String getOkButtonLabelKey() {
            // The OK button is labelled as Try again, so OK leaves the dialog neither cancelled
            // nor marked for relogin, and handleConnectionException checks the connection again.
            return "ConnectionErrorTryAgainButton";
        }

        @Override
        protected String getOkButtonLabelMnemonicKey() {
            return "ConnectionErrorTryAgainButton_MNEMONIC";
        }

        @Override
        protected List<AbstractButton> createLeftSideButtons() {
            // Stores the action and button in fields that the superclass declares.
            reloginAction = new ReloginAction();
            reloginButton = IBISComponentFactory.createButton(reloginAction).withName("Relogin");
            List<AbstractButton> buttons = super.createLeftSideButtons();
            // Index 1 places Relogin directly after the OK button in the superclass's list.
            buttons.add(1, reloginButton); // after OK button
            return buttons;
        }

        protected class ReloginAction extends AbstractToolsetAction 
        {
            public ReloginAction() 
            {
                super(BasePanel.getLangString(getReloginButtonLabelKey()));
            }

            @Override
            public void perform(ActionEvent e) 
            {
            	try {

            		// Set first, before the toolset is rebuilt.
            		relogin=true;

            		// Clears the main plugins before initializeToolset runs again with both flags
            		// true, so the rebuilt toolset does not keep plugins from the lost session.
            		IBISServerConnection.myIBISConfigurationSuite.myMainPlugins.clear();
            		IBISServerConnection.myIBISConfigurationSuite.initializeToolset(true, true);

            		closeDialog();
            		// Clearing the cancelled state ensures that showConnectionLostDialog does not
            		// start the exit check after a relogin.
            		setCanceled(false);
            	} catch (Exception ex) {
            		
            	}
            }
            
            
        }
        
        protected boolean isReloginSelected() {
            return relogin;
        }

        @Override
        protected String getReloginButtonLabelKey() {
            return "ConnectionErrorReloginButton";
        }

        @Override
        protected String getCancelButtonLabelKey() {
            // The cancel button is labelled as Exit program, which matches the exit check that
            // showConnectionLostDialog starts when the dialog is cancelled.
            return "ConnectionErrorExitProgramButton";
        }

        @Override
        protected String getCancelButtonLabelMnemonicKey() {
            return "ConnectionErrorExitProgramButton_MNEMONIC";
        }

        @Override
        protected boolean validateDialog() {
            // Always true, so the dialog never blocks the user's choice.
            return true;
        }

        @Override
        public String getComponentName() {
            return "ConnectionError";
        }
        
    }
    
    /**
     * Replaces the static MBean connection for every instance and for getServerPorts, not only for
     * this object.
     */
    public IBISServerConnection(I_IBISClientInterface ibisClient, MBeanServerConnection connection) {
        this.ibisClient = ibisClient;
        setMbConnection(connection);
    }

    private static void setMbConnection(MBeanServerConnection connection) {
        mbConnection = connection;
    }
    
    public static Set<Integer> getServerPorts() {
		try {
			// Queries all connector MBeans in the Catalina domain, whatever their other key
			// properties are.
			Set<ObjectName> connectionPorts = mbConnection.queryNames(
					new ObjectName("Catalina:type=Connector,*"), null);
			// Keeps only port key values made of digits. For example, a connector registered with
			// port 8080 gives 8080, while a connector without a port key, or with a non-numeric
			// one, is skipped.
			return connectionPorts.stream()
					.map(connectionPort -> connectionPort.getKeyProperty("port"))
					.filter(Objects::nonNull)
					.filter(port -> port.matches("\\d+"))
					.map(Integer::parseInt)
					.collect(Collectors.toUnmodifiableSet());
		} catch (MalformedObjectNameException e) {
			TRACER.error("Invalid ObjectName format for Catalina connectors", e);
		} catch (IOException e) {
			TRACER.error("I/O error while querying the MBean server", e);
		} catch (SecurityException e) {
			TRACER.error("Security manager blocked access to MBean server", e);
		}

		// Reached only after one of the caught errors has been traced, so callers get an empty set
		// rather than an exception.
		return Set.of();
	}
    
    
    

}
