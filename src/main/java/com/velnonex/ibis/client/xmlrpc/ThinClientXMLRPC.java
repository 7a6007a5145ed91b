package com.velnonex.ibis.client.xmlrpc;

import com.velnonex.ibis.client.I_ThinClient;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ThinClientCallback;
import com.velnonex.ibis.xmlrpc.IBISXmlRpcClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** 
 * Supports only XMLRPC communication
 * 
 *
 */
public class ThinClientXMLRPC implements I_ThinClient
{
	/** our tracer instance */
	static IBISTracer Tracer = IBISTracer.getTracer( ThinClientXMLRPC.class );

	/**
	 * Null until connectXMLRPC succeeds, and null again after connectSOAP or connectEJB. While it
	 * is null, message calls throw MissingXMLRPCConnection and getObject returns an empty string.
	 */
	private IBISXmlRpcClient myIBISXmlRpcClient = null;
	
	/**
	 * Holds the email given to login, not the server's return value. While it is null, the send,
	 * receive and convert calls return without doing anything.
	 */
	private String myLoginName;
	
	/**
	 * Kept only so the callback server can be started with it. If startCallbackServer runs before
	 * connectXMLRPC, the server is started with null.
	 */
	private String urlString;
	
	/**
	 * At most one callback server exists at a time. It is non-null only between
	 * startCallbackServer and stopCallbackServer.
	 */
	private ThinClientCallback callbackServer;
	
	/**
	 * May be set before or after the callback server starts; either way it reaches the server.
	 */
	private I_IBISPluginInterface callbackObject;
	
	
	/** 
	 * empty contructor
	 */
	public ThinClientXMLRPC()
	{
		super();
	}
	
	/**
	 * SOAP connection
	 * 
	 * @param String urlString
	 * @param String trustStoreFile
	 * @throws VelnonexException
	 */
	public void connectSOAP( String urlString, String trustStoreFile ) throws VelnonexException
	{
		connectSOAP( urlString, trustStoreFile, null, null );
	}

	/**
	 * SOAP connection
	 * 
	 * @param String urlString
	 * @param String trustStoreFile
	 * @param String keyStoreFile
	 * @param String keyStorePassword
	 * @throws VelnonexException
	 */
	public void connectSOAP( String urlString, String trustStoreFile, String keyStoreFile, String keyStorePassword ) throws VelnonexException
	{
		// Drops the current client before failing, so later calls report a missing connection
		// until connectXMLRPC runs again. The login name is kept.
		myIBISXmlRpcClient = null;
		throw new VelnonexException( "IErrorIncludingMessage", "Can't use connectSOAP by ThinClientXMLRPC" );
	}
	
	/**
	 * XMLRPC connection
	 * 
	 * @param String urlString
	 * @param String trustStoreFile
	 * @throws VelnonexException
	 */
	public void connectXMLRPC( String urlString, String trustStoreFile ) throws VelnonexException
	{
		connectXMLRPC( urlString, trustStoreFile, null, null );
	}
	
	/**
	 * XMLRPC connection
	 * 
	 * @param String urlString
	 * @param String trustStoreFile
	 * @param String keyStoreFile
	 * @param String keyStorePassword
	 * @throws VelnonexException
	 */
	public void connectXMLRPC( String urlString, String trustStoreFile, String keyStoreFile, String keyStorePassword ) throws VelnonexException
	{
		// Neither the key store file nor its password is traced.
		Tracer.log( "ThinClient.connectXMLRPC --> url = " + urlString + " --- trustStoreFile = " + trustStoreFile );
		// Stored before the client is built, so a failing constructor still leaves this URL for a
		// later callback server start.
		this.urlString = urlString;
		// Replaces any earlier client without logging out. An existing login name is reused with
		// the new client.
		myIBISXmlRpcClient = new IBISXmlRpcClient( urlString, trustStoreFile, keyStoreFile, keyStorePassword );
	}
	
	/**
	 * EJB connection
	 * 
	 * @param Properties props - env for Context
	 * @throws VelnonexException
	 */
	public void connectEJB( java.util.Properties props ) throws VelnonexException
	{
		myIBISXmlRpcClient = null;
		throw new VelnonexException( "IErrorIncludingMessage", "Can't use connectEJB by ThinClientXMLRPC" );
	}		

	/**
	 * callback must to prepare for callback service
	 * 
	 * @param I_IBISPluginInterface
	 */
	public void setCallbackObject( I_IBISPluginInterface obj )
	{
		callbackObject = obj;
		// A running server gets the new receiver at once. Otherwise the receiver is applied when
		// the server starts.
		if ( callbackServer != null )
		{
			callbackServer.setReceiver( callbackObject );
		}
	}
	
	/**
	 * callback must to prepare for callback service
	 * 
	 * @return I_IBISPluginInterface
	 */
	public I_IBISPluginInterface getCallbackObject()
	{
		return callbackObject;
	}

	/**
	 * callback server start for callback service
	 */
	public void startCallbackServer( int port )
	{
		if ( callbackServer != null )
		{
			// An earlier server is stopped first, so starting again replaces it instead of leaving
			// it running.
			stopCallbackServer();
		}
		callbackServer = new ThinClientCallback( port );
		// The receiver is set before start. It is null if setCallbackObject has not been called
		// yet.
		callbackServer.setReceiver( callbackObject );
		callbackServer.start( urlString );
	}

	/**
	 * callback server start for callback service
	 */
	public void startCallbackServer( int port, String saxDriver )
	{
		if ( callbackServer != null )
		{
			stopCallbackServer();
		}
		// Same as the single-argument form, with the SAX driver passed to the callback server.
		callbackServer = new ThinClientCallback( port, saxDriver );
		callbackServer.setReceiver( callbackObject );
		callbackServer.start( urlString );
	}

	/**
	 * callback server stop
	 */
	public void stopCallbackServer( )
	{
		Tracer.log( "stopCallbackServer" );
		// Does nothing when no server is running. Clearing the field lets a later start create a
		// fresh server.
		if ( callbackServer != null )
		{
			callbackServer.stop();
			callbackServer = null;
		}
	}

	/**
	 * 
	 * @param email - email as loginName
	 * @param password - userpassword
	 * @return result of the server login
	 * @throws VelnonexException
	 */
	public String login( String email, String password ) throws VelnonexException
	{
		Tracer.log( "ThinClient.login ---> email =" + email );
		if ( myIBISXmlRpcClient != null ) 
		{
			String loginName = myIBISXmlRpcClient.loginUser( email,  password);
			// Set only after loginUser returns. The email, not the returned string, is what later
			// calls send as the user.
			myLoginName = email;
			return loginName;
		}
		else
		{
			throw new VelnonexException( "MissingXMLRPCConnection" );
		}
	}
	
	/**
	 * 
	 * @throws VelnonexException
	 */
	public void logout() throws VelnonexException
	{
		Tracer.log( "ThinClient.logout ---> email =" + myLoginName );
		if ( myIBISXmlRpcClient != null ) 
		{
			// Passes null to the server if no login has succeeded on this instance.
			myIBISXmlRpcClient.logoutUser( myLoginName );
			// Cleared only once logoutUser returns, so a failing logout leaves the name set.
			myLoginName = null;
		}
		else
		{
			throw new VelnonexException( "MissingXMLRPCConnection" );
	}
	}

	/**
	 * 
	 * @param fileName - filename of datastream
	 * @param inputMessageStream - datastream for message in original representation
	 * @throws VelnonexException
	 */
	public void sendMessage( String fileName, InputStream inputMessageStream ) throws VelnonexException
	{
		Tracer.log( "ThinClient.sendMessage" );
		if ( myIBISXmlRpcClient != null ) 
		{
			// Without a login, nothing is uploaded and no exception is raised. Only a missing
			// connection throws.
			if ( myLoginName != null )
			{
				// Uploads always go to "import". The caller's stream is not closed here.
				myIBISXmlRpcClient.uploadFile( myLoginName, fileName, "import", inputMessageStream );
			}
		}
		else
		{
			throw new VelnonexException( "MissingXMLRPCConnection" );
	}
	}

	/**
	 * 
	 * @param fileName - name of target file
	 * @param outputMessageStream - datastream for message in canonical representation
	 * @throws VelnonexException
	 */
	public void receiveMessage( String fileName, OutputStream outputMessageStream ) throws VelnonexException
	{
		Tracer.log( "ThinClient.receiveMessage" );
		if ( myIBISXmlRpcClient != null ) 
		{
			if ( myLoginName != null )
			{
				// Downloads always read from "export" into the caller's stream.
				myIBISXmlRpcClient.downloadFile( myLoginName, fileName, "export", outputMessageStream );
			}
		}
		else
		{
			throw new VelnonexException( "MissingXMLRPCConnection" );
	}
	}
	
	/**
	 * 
	 * @param inputMessageStreams - datastreams for message in original representation
	 * @param outputMessageStreams - datastreams for converted message
	 * @throws VelnonexException
	 */
	public void convertMessage( InputStream[] inputMessageStreams, OutputStream[] outputMessageStreams ) throws VelnonexException
	{
		Tracer.log( "ThinClient.convertMessage" );
		if ( myIBISXmlRpcClient != null ) 
		{
			if ( myLoginName != null )
			{
				myIBISXmlRpcClient.convertMessage( myLoginName, inputMessageStreams, outputMessageStreams );
			}
		}
		else
		{
			throw new VelnonexException( "MissingXMLRPCConnection" );
	}
	}

	/**
	 * 
	 * @param inputMessageStreams - datastreams for message in original representation
	 * @param outputMessageStreams - datastreams for converted message
	 * @param variables - variables passed to the conversion
	 * @throws VelnonexException
	 */
	public void convertMessage( InputStream[] inputMessageStreams, OutputStream[] outputMessageStreams, IBISPluginPropertyHandler variables ) throws VelnonexException
	{
		Tracer.log( "ThinClient.convertMessage" );
		if ( myIBISXmlRpcClient != null ) 
		{
			if ( myLoginName != null )
			{
				// Same as the two-argument form, with the variables passed through to the
				// conversion.
				myIBISXmlRpcClient.convertMessage( myLoginName, inputMessageStreams, outputMessageStreams, variables );
			}
		}
		else
		{
			throw new VelnonexException( "MissingXMLRPCConnection" );
	}
	}

	/**
	 * 
	 * @param fileName - filename of datastream
	 * @param inputMessageStream - uncompressed datastream for message in original representation
	 * @throws VelnonexException
	 */
	public void sendMessageUncompressed( String fileName, InputStream inputMessageStream ) throws VelnonexException
	{
		Tracer.log( "ThinClient.sendMessageUncompressed" );
		if ( myIBISXmlRpcClient != null ) 
		{
			if ( myLoginName != null )
			{
				myIBISXmlRpcClient.uploadFileUncompressed( myLoginName, fileName, "import", inputMessageStream );
			}
		}
		else
		{
			throw new VelnonexException( "MissingXMLRPCConnection" );
	}
	}

	/**
	 * 
	 * @param fileName - name of target file
	 * @param outputMessageStream - uncompressed datastream for message in canonical representation
	 * @throws VelnonexException
	 */
	public void receiveMessageUncompressed( String fileName, OutputStream outputMessageStream ) throws VelnonexException
	{
		Tracer.log( "ThinClient.receiveMessageUncompressed" );
		if ( myIBISXmlRpcClient != null ) 
		{
			if ( myLoginName != null )
			{
				myIBISXmlRpcClient.downloadFileUncompressed( myLoginName, fileName, "export", outputMessageStream );
			}
		}
		else
		{
			throw new VelnonexException( "MissingXMLRPCConnection" );
	}
	}
	
	/**
	 *
	 * @param inputMessageStreams - uncompressed datastream for message in original representation
	 * @param outputMessageStreams - datastream for message in canonical representation
	 * @throws VelnonexException
	 */
	public void convertMessageUncompressed( InputStream[] inputMessageStreams, OutputStream[] outputMessageStreams ) throws VelnonexException
	{
		Tracer.log( "ThinClient.convertMessageUncompressed" );
		if ( myIBISXmlRpcClient != null ) 
		{
			if ( myLoginName != null )
			{
				myIBISXmlRpcClient.convertMessageUncompressed( myLoginName, inputMessageStreams, outputMessageStreams );
			}
		}
		else
		{
			throw new VelnonexException( "MissingXMLRPCConnection" );
	}
	}
	
	/**
	 * fetches an object of the given type by name from the server
	 * 
	 * @param objectName
	 * @throws VelnonexException
	 * @return String - empty if not connected or not logged in
	 */
	public String getObject( String user, String objectName, String objectType ) throws VelnonexException
	{
		Tracer.log( "ThinClient.getObject" );
		// Unlike every other call here, a missing connection or login yields a value instead of an
		// exception, so callers must check the state themselves. The server call uses the user
		// argument, not the logged-in name.
		if ( ( myIBISXmlRpcClient != null ) && ( myLoginName != null ) )
		{
			return myIBISXmlRpcClient.getObject( user, objectName , objectType );
		}
		else
		{
			return "";
	}
	}

}
