package com.velnonex.ibis.client.soap;

import com.velnonex.ibis.client.I_ThinClient;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** 
 * Supports only SOAP communication
 * 
 *
 */
public class ThinClientSOAP implements I_ThinClient
{
	/** our tracer instance */
	static IBISTracer Tracer = IBISTracer.getTracer( ThinClientSOAP.class );

	/**
	 * Null until connectSOAP succeeds, and null again after connectXMLRPC or connectEJB. Every
	 * message call checks it first and throws MissingSOAPConnection while it is null.
	 */
	private IBISSoapClient myIBISSoapClient = null;
	
	/**
	 * Holds the email given to login, not the value the server returns. While it is null, the
	 * send, receive and convert calls return without doing anything.
	 */
	private String myLoginName;
	
	/** 
	 * empty contructor
	 */
	public ThinClientSOAP()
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
		// Delegates with no key store file and no key store password.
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
		// Only the URL and file names are traced; the key store password is left out.
		Tracer.log( "ThinClient.connectSOAP --> url = " + urlString + " --- trustStoreFile = " + trustStoreFile + " --- keyStoreFile = " + keyStoreFile );
		// Replaces any earlier client without logging out. A login name from the previous
		// connection stays set and is sent with the new client.
		myIBISSoapClient = new IBISSoapClient( urlString, trustStoreFile, keyStoreFile, keyStorePassword );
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
		// Drops the current client before failing, so every later call reports
		// MissingSOAPConnection until connectSOAP runs again. The login name is kept.
		myIBISSoapClient = null;
		throw new VelnonexException( "IErrorIncludingMessage", "Can't use connectXMLRPC by ThinClientSOAP" );
	}
	
	/**
	 * EJB connection
	 * 
	 * @param Properties props - env for Context
	 * @throws VelnonexException
	 */
	public void connectEJB( java.util.Properties props ) throws VelnonexException
	{
		// As in connectXMLRPC, the existing client is discarded even though this call always
		// throws.
		myIBISSoapClient = null;
		throw new VelnonexException( "IErrorIncludingMessage", "Can't use connectEJB by ThinClientSOAP" );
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
		if ( myIBISSoapClient != null ) 
		{
			String loginName = myIBISSoapClient.loginUser( email,  password);
			// Set only after loginUser returns. If the server login throws, any earlier login name
			// stays in place.
			myLoginName = email;
			return loginName;
		}
		else
		{
			throw new VelnonexException( "MissingSOAPConnection" );
		}
	}
	
	/**
	 * 
	 * @throws VelnonexException
	 */
	public void logout() throws VelnonexException
	{
		Tracer.log( "ThinClient.logout ---> email =" + myLoginName );
		if ( myIBISSoapClient != null ) 
		{
			// Passes null to the server if no login has succeeded on this instance.
			myIBISSoapClient.logoutUser( myLoginName );
			// Cleared only once logoutUser returns, so a failing logout leaves the name set.
			myLoginName = null;
		}
		else
		{
			throw new VelnonexException( "MissingSOAPConnection" );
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
		if ( myIBISSoapClient != null ) 
		{
			// Without a login, nothing is uploaded and no exception is raised. Only a missing
			// connection throws.
			if ( myLoginName != null )
			{
				// Uploads always go to "import". The caller's stream is handed over and not closed
				// here.
				myIBISSoapClient.uploadFile( myLoginName, fileName, "import", inputMessageStream );
			}
		}
		else
		{
			throw new VelnonexException( "MissingSOAPConnection" );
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
		if ( myIBISSoapClient != null ) 
		{
			if ( myLoginName != null )
			{
				// Downloads always read from "export" and write into the caller's stream.
				myIBISSoapClient.downloadFile( myLoginName, fileName, "export", outputMessageStream );
			}
		}
		else
		{
			throw new VelnonexException( "MissingSOAPConnection" );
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
		if ( myIBISSoapClient != null ) 
		{
			if ( myLoginName != null )
			{
				myIBISSoapClient.convertMessage( myLoginName, inputMessageStreams, outputMessageStreams );
			}
		}
		else
		{
			throw new VelnonexException( "MissingSOAPConnection" );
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
		if ( myIBISSoapClient != null ) 
		{
			if ( myLoginName != null )
			{
				// Same as the two-argument form, with the variables passed through to the
				// conversion.
				myIBISSoapClient.convertMessage( myLoginName, inputMessageStreams, outputMessageStreams, variables );
			}
		}
		else
		{
			throw new VelnonexException( "MissingSOAPConnection" );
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
		if ( myIBISSoapClient != null ) 
		{
			if ( myLoginName != null )
			{
				myIBISSoapClient.uploadFileUncompressed( myLoginName, fileName, "import", inputMessageStream );
			}
		}
		else
		{
			throw new VelnonexException( "MissingSOAPConnection" );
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
		if ( myIBISSoapClient != null ) 
		{
			if ( myLoginName != null )
			{
				myIBISSoapClient.downloadFileUncompressed( myLoginName, fileName, "export", outputMessageStream );
			}
		}
		else
		{
			throw new VelnonexException( "MissingSOAPConnection" );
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
		if ( myIBISSoapClient != null ) 
		{
			if ( myLoginName != null )
			{
				myIBISSoapClient.convertMessageUncompressed( myLoginName, inputMessageStreams, outputMessageStreams );
			}
		}
		else
		{
			throw new VelnonexException( "MissingSOAPConnection" );
	}
	}
	
	/**
	 * fetches an object of the given type by name from the server
	 * 
	 * @param objectName
	 * @throws VelnonexException
	 * @return String
	 */
	public String getObject( String user, String objectName, String objectType ) throws VelnonexException
	{
		Tracer.log( "ThinClient.getObject" );
		// A login is required, but the server call uses the user argument, not the logged-in name.
		// A missing login throws the same MissingSOAPConnection as a missing client.
		if ( ( myIBISSoapClient != null ) && ( myLoginName != null ) )
		{
			return myIBISSoapClient.getObject( user, objectName , objectType );
		}
		else
		{
			throw new VelnonexException( "MissingSOAPConnection" );
	}
	}

	/**
	 * Sets the timeout of the SOAP client
	 * 
	 * @param timeout
	 */	
	public void setTimeout( int timeout ) {
		// Must follow connectSOAP. Before that the client is null and this throws
		// NullPointerException instead of VelnonexException.
		myIBISSoapClient.setTimeout( timeout );
	}
	
	/** Just a quick simple test
	 * 
	 * @param args - unused
	 */
    public static void main( String[] args ) 
    {
    	IBISTracer.setDefaultDebug();
    	try
    	{
			ThinClientSOAP thinClientSOAP = new ThinClientSOAP();
			
			// An empty string is passed as the trust store file.
			thinClientSOAP.connectSOAP( "http://localhost:8000/ibis/servlet/IBISSoapServlet", "" );

			thinClientSOAP.login( "testuser", "<password>" );
			
			// The text is turned into bytes with the server's configured encoding, not the
			// platform default.
			thinClientSOAP.sendMessageUncompressed( "", new ByteArrayInputStream("only test".getBytes(ServerConfiguration.getServerEncoding()) ) );

			thinClientSOAP.logout();
    	}
    	catch ( Exception ex )
    	{
    		// Any failure, including a failed login, is only traced, and the remaining steps are
    		// skipped.
    		Tracer.error( "main: ", ex );
    	}
    }
}
