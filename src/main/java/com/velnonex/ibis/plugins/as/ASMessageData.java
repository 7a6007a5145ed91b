/*
 * Keeps the AS message properties of one exchange in a single property handler and moves them to
 * and from storage, keyed by message id. storeMessageProperties writes the AS subset from
 * getASProperties to a file named after the id under a directory, or to the server's execution
 * data cache when no path is set. readAndRemoveMessageProperties is the matching read: it loads
 * the stored set into this instance and then deletes the file or cache entry. Options lists the
 * property names and ContentProperties pairs content headers with property names. The static
 * helpers copy or remove the AS subset, or turn the MDN-To value into a URL.
 */
package com.velnonex.ibis.plugins.as;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class ASMessageData {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ASMessageData.class);

	/**
	 * The field is final, so read and setProperties fill this same handler, and callers of
	 * getProperties see whatever was loaded last.
	 */
	private final IBISPropertyHandler properties = new IBISPropertyHandler();

	public void read(String fileName) {
		properties.read(fileName);
	}

	/**
	 * Used only by the cache branch of readAndRemoveMessageProperties.
	 */
	private void setProperties(IBISPropertyHandler propertiesParam) {
		properties.setProperties(propertiesParam);
	}

	public IBISPropertyHandler getProperties() {
		return properties;
	}

	/**
	 * A set path selects file storage, and messageId becomes the file name. Before writing, the
	 * resolved file must lie under the directory: with path "/arch" and id "../etc/x", the name
	 * resolves to "/etc/x" and an IOException is thrown.
	 */
	public void storeMessageProperties(IBISPropertyHandler myWFSP, String path, String messageId) throws IOException, VelnonexException {
		if (StringUtil.isSet(path)) {
			File dir = new File(path);
			String fileName = dir.getPath() + File.separator + messageId;
			Tracer.debug("Archive file:" + fileName);
			if (!isInsideDirectory(dir, new File(fileName))) {
				throw new IOException("Archive file is outside of the archive directory: " + fileName);
			}
			try (FileOutputStream fos = new FileOutputStream(fileName)){
				// Only the AS subset is serialized into the file, and try-with-resources closes
				// the stream even when copying fails.
				IBISPluginStreamUtils.readStream(getASProperties(myWFSP).getInputStream(), fos);
			}
		} else {
			// The cache branch needs a controller that exists and is not shutting down; otherwise
			// it fails with the "ASMDNRemoteToCache" key.
			if (!IBISController.isControllerCreated() ||  IBISController.shutdownInProgress()) {
				throw new VelnonexException("ASMDNRemoteToCache");
			}
			ExecutionDataFacade edf = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
			edf.setAS2MessageProperties(messageId, ASMessageData.getASProperties(myWFSP));
		}
	}

	public void readAndRemoveMessageProperties(String path, String messageId) throws VelnonexException {
		if (StringUtil.isSet(path)) {
			File dir = new File(path);
			String fileName = dir.getPath() + File.separator + messageId;
			Tracer.debug("Archive file:" + fileName);
			File messageDataFile = new File(fileName);
			// An id that resolves outside the directory is reported the same way as a missing
			// file.
			if (!isInsideDirectory(dir, messageDataFile)) {
				throw new VelnonexException("ASMDNValidatorErrorMissingMessage", fileName);
			}
			if (!messageDataFile.exists()) {
				throw new VelnonexException("ASMDNValidatorErrorMissingMessage", fileName);
			}
			read(fileName);
			// A failed delete is only logged. The properties are already loaded, so the call still
			// succeeds, and the file stays behind and could be read again.
			boolean delete = messageDataFile.delete();
			if (!delete) {
				Tracer.error("Error during delete of file: " + fileName);
			}
		} else {
			if (!IBISController.isControllerCreated() ||  IBISController.shutdownInProgress()) {
				throw new VelnonexException("ASMDNRemoteToCache");
			}
			ExecutionDataFacade edf = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
			IBISPropertyHandler as2MessageProperties = edf.getAS2MessageProperties(messageId);
			// A null entry and an empty entry both count as a missing message.
			if (as2MessageProperties == null || as2MessageProperties.isEmpty()) {
				throw new VelnonexException("ASMDNValidatorErrorMissingMessage", messageId);
			}
			setProperties(as2MessageProperties);
			// As with files, a failed cache removal is only logged after the properties have been
			// loaded.
			boolean delete = edf.removeAS2MessageProperties(messageId);
			if (!delete) {
				Tracer.error("Error during delete of cache entry: " + messageId);
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. A separator is appended so
	 * that for base "/arch" the path "/arch2/x" does not match. The directory itself also fails,
	 * because it lacks the trailing separator. An IOException during resolution gives false.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalFile().getPath();
			String target = file.getCanonicalFile().getPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			Tracer.log(e);
			return false;
		}
	}

	public static final class Options {
		public static final String ID = "ASMessageID";
		public static final String To = "ASMessageTo";
		public static final String From = "ASMessageFrom";
		public static final String Error = "ASMessageError";
		public static final String ErrorMessage = "ASMessageErrorMessage";
		public static final String Failure = "ASMessageFailure";
		public static final String FailureMessage = "ASMessageFailureMessage";
		public static final String Warning = "ASMessageWarning";
		public static final String WarningMessage = "ASMessageWarningMessage";
		public static final String Date = "ASMessageDate";
		public static final String Subject = "ASMessageSubject";
		public static final String MDNOptions = "ASMessageMDNOptions";
		public static final String MDNTo = "ASMessageMDNTo";
		public static final String MIC = "ASMessageMIC";
		public static final String MICALG = "ASMessageMICALG";
		
		/**
		 * MESSAGE_REQUEST and MESSAGE_MDN_RESPONSE are neither copied by getASProperties nor
		 * removed by removeASProperties.
		 */
		public static final String MESSAGE_REQUEST = "ASMessageRequest";

		public static final String MESSAGE_MDN_RESPONSE = "ASMessageMDNResponse";
		
	}

	// Content header names and the property names under which their values are stored.
	public enum ContentProperties {
		Type("Content-Type", "ASMessageContentType"),
		Encoding("Content-Transfer-Encoding", "ASMessageContentTransferEncoding"),
		Disposition("Content-Disposition", "ASMessageContentDisposition");

		private final String headerName;
		private final String propertyName;

		private ContentProperties(String headerName, String propertyName) {
			this.headerName = headerName;
			this.propertyName = propertyName;
		}

		public String getHeaderName() {
			return headerName;
		}

		public String getPropertyName() {
			return propertyName;
		}
	}

	/**
	 * Returns null for a null argument or an unparseable value, such as "not a url". The parse
	 * exception is logged, not thrown, and the URL is logged only after it parses.
	 */
	public static URL getReceiptUrl(IBISProperty mdnTo) {
		if (mdnTo == null) {
			return null;
		}
		URL url;
		try {
			url = new URL(mdnTo.getStringValue());
			Tracer.debug("AS MDN URL: " + mdnTo.getStringValue());
			return url;
		} catch (Exception ex) {
			Tracer.warn("Invalid URL");
			Tracer.log(ex);
		}
		return null;
	}

	/**
	 * Removes exactly the fifteen keys that getASProperties copies, so the two lists must be
	 * changed together.
	 */
	public static void removeASProperties(IBISPropertyHandler ph) {
		ph.removeProperty(ASMessageData.Options.ID);
		ph.removeProperty(ASMessageData.Options.To);
		ph.removeProperty(ASMessageData.Options.From);
		ph.removeProperty(ASMessageData.Options.Error);
		ph.removeProperty(ASMessageData.Options.ErrorMessage);
		ph.removeProperty(ASMessageData.Options.Failure);
		ph.removeProperty(ASMessageData.Options.FailureMessage);
		ph.removeProperty(ASMessageData.Options.Warning);
		ph.removeProperty(ASMessageData.Options.WarningMessage);
		ph.removeProperty(ASMessageData.Options.Date);
		ph.removeProperty(ASMessageData.Options.Subject);
		ph.removeProperty(ASMessageData.Options.MDNOptions);
		ph.removeProperty(ASMessageData.Options.MDNTo);
		ph.removeProperty(ASMessageData.Options.MIC);
		ph.removeProperty(ASMessageData.Options.MICALG);
	}

	/**
	 * Builds a fresh handler from the fifteen AS keys of ph. Its serialized form is what
	 * storeMessageProperties writes to file or cache.
	 */
	public static IBISPropertyHandler getASProperties(IBISPropertyHandler ph) {
		IBISPropertyHandler asMsgData = new IBISPropertyHandler();
		asMsgData.setProperty(ph.get(ASMessageData.Options.ID));
		asMsgData.setProperty(ph.get(ASMessageData.Options.To));
		asMsgData.setProperty(ph.get(ASMessageData.Options.From));
		asMsgData.setProperty(ph.get(ASMessageData.Options.Error));
		asMsgData.setProperty(ph.get(ASMessageData.Options.ErrorMessage));
		asMsgData.setProperty(ph.get(ASMessageData.Options.Failure));
		asMsgData.setProperty(ph.get(ASMessageData.Options.FailureMessage));
		asMsgData.setProperty(ph.get(ASMessageData.Options.Warning));
		asMsgData.setProperty(ph.get(ASMessageData.Options.WarningMessage));
		asMsgData.setProperty(ph.get(ASMessageData.Options.Date));
		asMsgData.setProperty(ph.get(ASMessageData.Options.Subject));
		asMsgData.setProperty(ph.get(ASMessageData.Options.MDNOptions));
		asMsgData.setProperty(ph.get(ASMessageData.Options.MDNTo));
		asMsgData.setProperty(ph.get(ASMessageData.Options.MIC));
		asMsgData.setProperty(ph.get(ASMessageData.Options.MICALG));
		return asMsgData;
	}
}
