package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;

/**
 * Util class that generates the names of the files that are used for
 * storing
 * - the values of the process variables before the callback is invoked
 * - the content of the callback message and response messages (internally or received)
 *
 */
public class WSConnectorCallbackUtil {

	private static final IBISTracer Tracer = IBISTracer.getTracer(WSConnectorCallbackUtil.class);

	/**
	 * All suffixes start with "@", the same delimiter used between process ID and module name.
	 * Changing a suffix renames the files, so files written under the old name will no longer be
	 * found by these methods.
	 */
	public static final String SUFFIX_BEFORE_CALLBACK_WFSP = "@beforeCallback.wfsp";
	
	public static final String SUFFIX_RECEIVER_WFSP = "@receiver.wfsp";
	
	public static final String SUFFIX_SOAP_REQUEST_XML = "@soapRequest.xml";
	
	public static final String SUFFIX_REQUEST_ERROR = "@request.error";

	/**
	 * Returns the file name for storing before callback values of process variables
	 * @param workflowDirectory
	 * @param workflowProcessID
	 * @return the file name for storing before callback values of process variables
	 * in the correlation directory
	 */
	public static String getFilePathForVariablesStorageBeforeCallback(final String workflowDirectory, 
			final String workflowProcessID) {
		// Produces "<workflowDirectory>/correlation/<workflowProcessID>@beforeCallback.wfsp".
		// There is no module part, so there is one such file per process.
		final String filePath = getFilePathInCorrelationDir(workflowDirectory, 
				workflowProcessID+SUFFIX_BEFORE_CALLBACK_WFSP);
		Tracer.debug("getFileNameForVariablesStorageBeforeCallback: filePath = "+filePath);
		return filePath;
	}
	
	/**
	 * Returns the file name for storing the message that is received as the error response of a callback
	 * @param workflowDirectory
	 * @param workflowProcessID
	 * @param moduleNameAndId
	 * @return the string
	 */
	public static String getFilePathForReceivedErrorCallback(final String workflowDirectory, 
			final String workflowProcessID, final String moduleNameAndId) {
		final String fileName = getFilePathInCorrelationDir(workflowDirectory, 
				workflowProcessID+"@"+moduleNameAndId+SUFFIX_REQUEST_ERROR);
		Tracer.debug("getFileNameForReceivedErrorCallback: filePath = "+fileName);
		return fileName;
	}

	/**
	 * Returns the file name for storing content of the callback message
	 * @param workflowDirectory
	 * @param workflowProcessID
	 * @param moduleNameAndId
	 * @return the filePath
	 */
	public static String getFilePathForReceivedCallback(final String workflowDirectory, 
			final String workflowProcessID, final String moduleNameAndId) {
		final String fileName = getFilePathInCorrelationDir(workflowDirectory, 
				workflowProcessID+"@"+moduleNameAndId+SUFFIX_SOAP_REQUEST_XML);
		Tracer.debug("getFileNameForReceivedCallback: filePath = "+fileName);
		return fileName;
	}
	
	/**
	 * Returns the file name for storing values of process variables in the receiving module <br>
	 * (i.e. the module that receives the callback). 
	 * @param workflowDirectory
	 * @param workflowProcessID
	 * @param moduleNameAndId
	 * @return the filePath
	 */
	public static String getFilePathForReceivedCallbackVariables(final String workflowDirectory, 
			final String workflowProcessID, final String moduleNameAndId) {
		final String filePath = getFilePathInCorrelationDir(workflowDirectory, 
				workflowProcessID+"@"+moduleNameAndId+SUFFIX_RECEIVER_WFSP);
		Tracer.debug("getFileNameForReceivedCallbackVariables: filePath = "+filePath);
		return filePath;
	}
	
   /**
    * Returns the full filename (including path) for a potential callback file.
    * The returned file might exist or not. The file does not exist if there was no
    * callback request or the values were already read.
    * @param workflowDirectory to use
    * @param fileName file name without path
    * @return full filename
    */
   private static String getFilePathInCorrelationDir(final String workflowDirectory, final String fileName) {
      // This is plain string concatenation with no normalisation. A null argument becomes the text
      // "null", and a trailing separator on workflowDirectory is kept as is.
      return (workflowDirectory + File.separator + "correlation" + File.separator + fileName);
   }
   
	/**
	 * Is the plugin relevant for retrieving of correlation information?
	 * @param pluginName
	 * @return true if relevant, false otherwise
	 */
	public static boolean isCallbackRelatedPlugin(final String pluginName) {
		// Exact, case-sensitive match. A null name yields false because equals is called on the
		// literal.
		return "Pick".equals(pluginName)  || "Receive".equals(pluginName)
				|| "Web Services Connector".equals(pluginName);
	}
}
