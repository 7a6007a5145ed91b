/*
 * Adapts XML-RPC calls to a set of business handlers: execute strips any dotted prefix from the
 * method name and picks the branch for that name. It then casts positional parameters out of the
 * Vector and calls the matching method on a dynamic proxy. The proxy, built in the constructor,
 * sends every I_IBISInterfaceHandler call to an IBISComplexWrapper that was given the same three
 * handler objects kept in the fields. setContext hands one user context to those three handlers.
 * Results go back as Vectors, values from toXmlRpc, plain strings, or compressed and encoded forms
 * of byte arrays.
 */
package com.velnonex.ibis.xmlrpc;

import com.velnonex.ibis.server.IBISComplexWrapper;
import com.velnonex.ibis.server.IBISContext;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.IBISMsgInterfaceHandler;
import com.velnonex.ibis.server.IBISSecInterfaceHandler;
import com.velnonex.ibis.server.I_IBISInterfaceHandler;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileEntity;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcHandler;

/**
 * Each instance creates its own three handlers and its own proxy over them; only the tracer is
 * static and shared by all instances.
 */
public class IBISXmlRpcHandler implements XmlRpcHandler
{
	/** tracer object */
	static IBISTracer Tracer = IBISTracer.getTracer(IBISXmlRpcHandler.class);
	/** holds the context of this user */
	private IBISContext myContext;
	/** holds the business object wrapper */
	private I_IBISInterfaceHandler myComplexHandler;
	/** holds the business object to adapt for XML-RPC calls */
	private IBISSecInterfaceHandler mySecHandler = new IBISSecInterfaceHandler();
	/** holds the business object to adapt  for XML-RPC calls */
	private IBISInterfaceHandler myIbisHandler = new IBISInterfaceHandler();
	/** holds the business object to adapt  for XML-RPC calls */
	private IBISMsgInterfaceHandler myMsgHandler = new IBISMsgInterfaceHandler();

	/**
	 * sets the user context for this handler
	 * @param context the user context for this user
	 */
	public void setContext(IBISContext context)
	{
		// The user name is read before anything is stored, so a null context throws
		// NullPointerException and leaves all fields unchanged.
		Tracer.log("IBISXmlRpcHandler::setContext ---> userName = " + context.getUserName());
		this.myContext = context;

		// The same context object goes to all three handlers, and the wrapper behind the proxy was
		// built with these same objects, so calls through execute reach handlers that already hold
		// this context.
		mySecHandler.setContext(context);
		myIbisHandler.setContext(context);
		myMsgHandler.setContext(context);
	}

	public IBISInterfaceHandler getIbisHandler()
	{
		// Returns the live instance that was also passed to the proxy's wrapper, so it is the same
		// object execute reaches.
		return myIbisHandler;
	}

	public IBISSecInterfaceHandler getSecIbisHandler()
	{
		return mySecHandler;
	}

	/**
	 * Constructor
	 */
	public IBISXmlRpcHandler()
	{

		// Field initializers run before this body, so the three handlers are already built when
		// the wrapper receives them.
		IBISComplexWrapper complexWrapper = new IBISComplexWrapper(mySecHandler, myIbisHandler, myMsgHandler);
		// The proxy implements only I_IBISInterfaceHandler and is defined in the current thread's
		// context class loader; a call to any interface method is forwarded to complexWrapper.
		myComplexHandler = (I_IBISInterfaceHandler)Proxy.newProxyInstance(
            Thread.currentThread().getContextClassLoader(),
            new Class[]{I_IBISInterfaceHandler.class}, complexWrapper);
	}

	/**
	 * Converts a Vector of IBISFileEntity-objects to a Vector of their XML-RPC representations
	 * @param fileList a Vector of IBISFileEntity-objects
	 * @return the converted Vector
	 */
	private Vector convertFileToXmlRpcList(Vector fileList) throws Exception
	{
		IBISFileEntity fileEntity;
		Vector returnFileList = new Vector();

		// Walks the list by index and casts each element, so a non-IBISFileEntity entry throws
		// ClassCastException; an empty list gives an empty Vector and a null list throws
		// NullPointerException.
		for (int cnt = 0; cnt < fileList.size(); cnt++)
		{
			fileEntity = (IBISFileEntity)fileList.elementAt(cnt);
			returnFileList.add(fileEntity.toXmlRpc());
		}
		return returnFileList;
	}
	
	/**
	 * executes a command for the given data and returns the result
	 * 
	 * @param methodName the name of the command to execute
	 * @param params the parameters
	 * @return result of method call
	 * @throws Exception something went wrong
	 */
	public Object execute(String methodName, Vector params) throws Exception
	{
		// The name is logged before the prefix is stripped, so the trace shows it exactly as
		// received.
		Tracer.log("IBISXmlRpcHandler::execute ---> methodName = " + methodName);

		try
		{
			// Parameters are positional. A missing index throws ArrayIndexOutOfBoundsException and
			// a wrong type throws ClassCastException. A null methodName throws
			// NullPointerException.
			// The server hands on the name as the client sends it, "IBISHandler.loginUser".
			methodName = methodName.substring(methodName.lastIndexOf('.') + 1);
			// Names match exactly and case-sensitively; both "loginUser" and
			// "IBISHandler.loginUser" reach this branch, and a name with no dot is kept whole
			// because lastIndexOf returns -1 and substring starts at 0.
			if (methodName.equals("loginUser"))
			{
				Tracer.log("IBISXmlRpcHandler::loginUser");
				// The result is narrowed with an int cast and boxed, since XML-RPC carries
				// integers as 32-bit i4 values.
				return new Integer((int)myComplexHandler.loginUser((String)params.get(0), (String)params.get(1)));
			}
			if (methodName.equals("loginUserWithVersion"))
			{
				Tracer.log("IBISXmlRpcHandler::loginUserWithVersion");
				return new Integer((int)myComplexHandler.loginUserWithVersion((String)params.get(0), (String)params.get(1), (String)params.get(2)));
			}
			else if (methodName.equals("logoutUser"))
			{
				myComplexHandler.logoutUser((String)params.get(0));
				// Calls with no result return an empty string, because the base XML-RPC types have
				// no null or void.
				return new String();
			}
			else if (methodName.equals("getUser"))
			{
				IBISUserEntity userEntity = myComplexHandler.getUser((String)params.get(0));
				// A missing user also yields an empty string instead of a structure, so the client
				// has to check the type of the reply.
				if(userEntity != null)
					return userEntity.toXmlRpc();

				return new String();
			}
			else if (methodName.equals("setUser"))
			{
				IBISUserEntity userEntity = new IBISUserEntity();
				// Parameter 0 must be a Hashtable, the XML-RPC struct form; fromXmlRpc fills the
				// fresh entity from it before setUser.
				userEntity.fromXmlRpc((Hashtable)params.get(0));
				myComplexHandler.setUser(userEntity);
				return new String();
			}
			else if (methodName.equals("setNewPassword"))
			{
				myComplexHandler.setNewPassword((String)params.get(0), (String)params.get(1), (String)params.get(2), (String)params.get(3));
				return new String();
			}
			else if (methodName.equals("setNewPasswordForOtherUser"))
			{
				myComplexHandler.setNewPasswordForOtherUser((String)params.get(0), (String)params.get(1), (String)params.get(2));
				return new String();
			}
			else if (methodName.equals("checkIfEmailExists"))
			{
				// The handler's result is returned as is, without conversion.
				return myComplexHandler.checkIfEmailExists((String)params.get(0));
			}
			else if (methodName.equals("getUserList"))
			{
				Vector userList = myComplexHandler.getUserList((String)params.get(0));
				Vector returnUserList = new Vector();

				// A null list throws NullPointerException here, at the size call in the log line.
				Tracer.log("Found users = " + userList.size());

				IBISUserEntity userEntity;
				for (int cnt = 0; cnt < userList.size(); cnt++)
				{
					userEntity = (IBISUserEntity)userList.elementAt(cnt);
					// Each IBISUserEntity is converted with toXmlRpc, so the reply is a Vector of
					// XML-RPC values.
					returnUserList.add(userEntity.toXmlRpc());
				}
				return returnUserList;

			}
			else if (methodName.equals("getInputMessageTypes"))
			{
				String[] stringArray = myComplexHandler.getInputMessageTypes((String)params.get(0), (String)params.get(1));
				// The String array is copied into a Vector presized to its length; a null array
				// throws NullPointerException.
				Vector stringV = new Vector(stringArray.length);
				for(int cnt = 0; cnt < stringArray.length; cnt++)
				{
					stringV.add(stringArray[cnt]);
				}
				return stringV;
			}
			else if (methodName.equals("getOutputMessageTypes"))
			{
				String[] stringArray = myComplexHandler.getOutputMessageTypes((String)params.get(0), (String)params.get(1));
				Vector stringV = new Vector(stringArray.length);
				for(int cnt = 0; cnt < stringArray.length; cnt++)
				{
					stringV.add(stringArray[cnt]);
				}
				return stringV;
			}
			else if (methodName.equals("processMessage"))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Parameter 3 holds the message data in the compressed, encoded form that
				// IBISFileCompressor reads; it is decoded and decompressed into baos.
				IBISFileCompressor.decodeWithDecompression((String)params.get(3), baos);
				byte[] inputMessages = baos.toByteArray();

				// All parameters are read into locals before params is cleared, since nothing
				// after that line may touch the Vector.
				String email = (String)params.get(0);
				String workflowName = (String)params.get(1);
				String connectorName = (String)params.get(2);
				params = null;//try to free memory
				// The fifth argument is null and the variables are an empty string, which is the
				// only difference from processMessageWithVariables.
				byte[] outputMessages = myComplexHandler.processMessage(email, workflowName, connectorName, inputMessages, null,"");

				Vector stringV = new Vector();
				// A null output gives an empty Vector; otherwise the Vector holds one compressed,
				// encoded string.
				if(outputMessages != null)
				{
					stringV.add(IBISFileCompressor.encodeWithCompression(outputMessages));
				}
				return stringV;
			}
			else if (methodName.equals("processMessageWithVariables"))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Same flow as processMessage, with the payload moved to index 4 so that index 3
				// can carry the variables string.
				IBISFileCompressor.decodeWithDecompression((String)params.get(4), baos);
				byte[] inputMessages = baos.toByteArray();

				String email = (String)params.get(0);
				String workflowName = (String)params.get(1);
				String connectorName = (String)params.get(2);
				String variablesAsString = (String)params.get(3);
				params = null;//try to free memory
				byte[] outputMessages = myComplexHandler.processMessage(email, workflowName, connectorName, inputMessages, null,variablesAsString);

				Vector stringV = new Vector();
				if(outputMessages != null)
				{
					stringV.add(IBISFileCompressor.encodeWithCompression(outputMessages));
				}
				
				return stringV;
				
			}
			else if (methodName.equals("convertMessage"))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Here the payload is at index 1 and only the email precedes it.
				IBISFileCompressor.decodeWithDecompression((String)params.get(1), baos);
				byte[] inputMessages = baos.toByteArray();

				String email = (String)params.get(0);
				params = null;//try to free memory
				byte[] outputMessages = myComplexHandler.convertMessage(email, inputMessages,"");

				Vector stringV = new Vector();
				// There is no null check here, unlike processMessage, so the reply always has
				// exactly one element.
				stringV.add(IBISFileCompressor.encodeWithCompression(outputMessages));
				return stringV;
			}
			else if (methodName.equals("convertMessageWithVariables"))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Payload at index 2, variables at index 1.
				IBISFileCompressor.decodeWithDecompression((String)params.get(2), baos);
				byte[] inputMessages = baos.toByteArray();

				String email = (String)params.get(0);
				String variablesAsString = (String)params.get(1);
				params = null;//try to free memory
				byte[] outputMessages = myComplexHandler.convertMessage(email, inputMessages,variablesAsString);

				Vector stringV = new Vector();
				stringV.add(IBISFileCompressor.encodeWithCompression(outputMessages));
				return stringV;
				
			}
			else if (methodName.equals("convertMessageUncompressed"))
			{
				// No compression: the string becomes bytes through the server encoding, and the
				// output is turned back into a string with the same encoding, so client and server
				// must agree on it.
				byte[] inputMessages = ((String)params.get(1)).getBytes(ServerConfiguration.getServerEncoding());

				String email = (String)params.get(0);
				params = null;//try to free memory
				byte[] outputMessages = myComplexHandler.convertMessage(email, inputMessages,"");

				Vector stringV = new Vector();
				stringV.add(new String(outputMessages, ServerConfiguration.getServerEncoding()));
				return stringV;
			}
			else if (methodName.equals("testConnection"))
			{
				myComplexHandler.testConnection((String)params.get(0), (String)params.get(1), (String)params.get(2));
				return new String();
			}
			else if (methodName.equals("testWorkflow"))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Index 4 is read after the payload at index 3, so the order is strings at 0 to 2,
				// payload at 3, then one more string at 4.
				IBISFileCompressor.decodeWithDecompression((String)params.get(3), baos);
				Vector returnV = myComplexHandler.testWorkflow((String)params.get(0), (String)params.get(1), (String)params.get(2), baos.toByteArray(), (String)params.get(4));

				Vector resultVector = new Vector();
				for (int cnt=0; cnt<returnV.size(); cnt++)
				{
					// Every returned element must be a String; each is compressed and encoded on
					// its own.
					resultVector.add(IBISFileCompressor.encodeWithCompression((String)returnV.elementAt(cnt)));
				}
				return resultVector;
			}
			else if (methodName.equals("downloadFileFromWorkflow"))
			{
				byte[] outputMessage = myComplexHandler.downloadFile((String)params.get(0), (String)params.get(1), (String)params.get(2), (String)params.get(3), (String)params.get(4));
				// Returns a single encoded string, not a Vector as the message calls do.
				return IBISFileCompressor.encodeWithCompression(outputMessage);
			}
			else if (methodName.equals("downloadFile"))
			{
				// Passes null for the two workflow positions that downloadFileFromWorkflow fills
				// from parameters 1 and 2, so this call's last two parameters shift down to
				// indexes 1 and 2.
				byte[] outputMessage = myComplexHandler.downloadFile((String)params.get(0), null, null, (String)params.get(1), (String)params.get(2));
				return IBISFileCompressor.encodeWithCompression(outputMessage);
			}
			else if (methodName.equals("downloadFileUncompressed"))
			{
				// The bytes become a String through the server encoding, with no compression step.
				return new String(myComplexHandler.downloadFile((String)params.get(0), null, null, (String)params.get(1), (String)params.get(2)), ServerConfiguration.getServerEncoding());
			}
			else if (methodName.equals("uploadFileToWorkflow"))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The file data is the last parameter, index 5, after five strings.
				IBISFileCompressor.decodeWithDecompression((String)params.get(5), baos);
				myComplexHandler.uploadFile((String)params.get(0), (String)params.get(1), (String)params.get(2), (String)params.get(3), (String)params.get(4), baos.toByteArray());
				return new String();
			}
			else if (methodName.equals("uploadFile"))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				IBISFileCompressor.decodeWithDecompression((String)params.get(3), baos);
				// Nulls take the two workflow positions, as in downloadFile, and the data moves to
				// index 3.
				myComplexHandler.uploadFile((String)params.get(0), null, null, (String)params.get(1), (String)params.get(2), baos.toByteArray());
				return new String();
			}
			else if (methodName.equals("uploadFileUncompressed"))
			{
				// Parameter 3 is plain text, converted to bytes with the server encoding instead
				// of being decoded and decompressed.
				myComplexHandler.uploadFile((String)params.get(0), null, null, (String)params.get(1), (String)params.get(2), ((String)params.get(3)).getBytes(ServerConfiguration.getServerEncoding()));
				return new String();
			}
			else if (methodName.equals("setIBISProperty"))
			{
				myComplexHandler.setIBISProperty((String)params.get(0), (String)params.get(1), (String)params.get(2));
				return new String();
			}
			else if (methodName.equals("getIBISProperty"))
			{
				return myComplexHandler.getIBISProperty((String)params.get(0), (String)params.get(1));
			}
			else if (methodName.equals("createObject"))
			{
				myComplexHandler.createObject((String)params.get(0), (String)params.get(1), (String)params.get(2), (String)params.get(3));
				return new String();
			}
			else if (methodName.equals("deleteObject"))
			{
				myComplexHandler.deleteObject((String)params.get(0), (String)params.get(1), (String)params.get(2));
				return new String();
			}
			else if (methodName.equals("modifyObject"))
			{
				myComplexHandler.modifyObject((String)params.get(0), (String)params.get(1), (String)params.get(2), (String)params.get(3), (String)params.get(4));
				return new String();
			}
			else if (methodName.equals("getObject"))
			{
				return myComplexHandler.getObject((String)params.get(0), (String)params.get(1), (String)params.get(2));
			}
			else if (methodName.equals("getObjectList"))
			{
				// Elements come back uncompressed; getObjectListCompressed below makes the same
				// call and compresses each element.
				return myComplexHandler.getObjectList((String)params.get(0), (String)params.get(1), (String)params.get(2));
			}
			else if (methodName.equals("getObjectListCompressed")) {
				Vector returnV = myComplexHandler.getObjectList((String)params.get(0), (String)params.get(1), (String)params.get(2));
				Vector resultVector = new Vector();
				for (int cnt = 0; cnt < returnV.size(); cnt++) {
					// Each element must be a String, or the cast throws ClassCastException.
					resultVector.add(IBISFileCompressor.encodeWithCompression((String) returnV.elementAt(cnt)));
				}
				return resultVector;

			}
			else if (methodName.equals("rollbackLicenseFile"))
			{
				myComplexHandler.rollbackLicenseFile((String)params.get(0), (String)params.get(1), (String)params.get(2));
				return new String();
			}

			// Reached only when no branch matched the stripped name; for example
			// "IBISHandler.unknown" becomes "unknown" and ends here.
			Tracer.log("IBISXmlRpcHandler::execute ---> Error: Unknown method");
			throw new Exception("Unknown method");
		}
		catch (OutOfMemoryError ex)
		{
			// OutOfMemoryError is an Error, so it is rethrown as an VelnonexException and reaches
			// the caller as an ordinary failure. All other exceptions pass through unchanged.
			throw new VelnonexException("OutOfMemoryError");
		}

	}

}
