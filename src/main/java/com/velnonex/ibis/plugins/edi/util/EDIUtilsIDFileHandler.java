package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/*
Generates consecutive IDs per message type (and partner), synchronized across all threads of the JVM.
It reads a file called ListOfGeneratedEDIIds.xml from the working directory:
- if the file can be read and contains an entry for the message type, the next ID is returned.
- if the file can't be read or contains no such entry, the entry is created and "1" is returned.
The updated document is written back to the file if requested.
 */
public class EDIUtilsIDFileHandler {
    private static final IBISTracer Tracer = IBISTracer.getTracer(EDIUtilsIDFileHandler.class);
	/**
	 * The file name is appended to the directory without a separator, so a non-empty directory
	 * must end with one.
	 */
	private String _workingDirectory = "";
	
	/**
	 * Static, so every instance in the JVM shares one lock, whatever its directory. Other
	 * processes are not covered.
	 */
	static Object lock = new Object();
	
	/**
	 * @param workingDirectory directory containing the id file
	 */
	public EDIUtilsIDFileHandler(String workingDirectory) {
		super();
		_workingDirectory = workingDirectory;
	}

	private final boolean _isDebugEnabled = Tracer.isDebugEnabled();
	
	/**
	 * reads or writes an xml with the following structure
	 * <IDs>
	 * 	<ListOfCreatedIDs>
	 * 		<MSGS>
	 * 			<MSG_...>
	 * 				<LastID>...</LastID>
	 * 			</MSG_...>
	 * 		</MSGS>
	 * 	</ListOfCreatedIDs>
	 * </IDs>
	 * 
	 * @param doRead read?
	 * @param doWrite write?
	 * @param myDoc document with ids
	 * @return the read document (null if it couldn't be read), otherwise a new empty document
	 * @throws VelnonexException
	 */
	private Document idFileHandler(boolean doRead, boolean doWrite, Document myDoc) throws VelnonexException {
		// Read takes precedence over write. Read returns the parsed file, or null. Write, or
		// neither flag, returns a new empty document.
		if (doRead) {
			File myFile = new File(_workingDirectory + "ListOfGeneratedEDIIds.xml");
			Document document = null;
			// A missing or unreadable file gives null. An unparsable one throws.
			if (myFile.exists() && myFile.canRead()) {
				try {
					document = XmlUtil.getDocumentThrowing(_workingDirectory 
							+ "ListOfGeneratedEDIIds.xml");
				} catch (Exception e) {
					throw new VelnonexException("Can't parse id file." + e.getMessage());
				}
			}

			return document;
		}
		else if (doWrite) {
			String xmlPathAndFileName = 
				_workingDirectory + "ListOfGeneratedEDIIds.xml";
			// Overwrites the whole file. Any failure becomes an VelnonexException.
			try (FileOutputStream fileOutputStream = new FileOutputStream(xmlPathAndFileName)) {
				XmlUtil.documentToOutputStream(
						myDoc, fileOutputStream, XmlUtil.createPrettyPrintFormat(myDoc, true));
			} catch (Exception ex) {
				throw new VelnonexException("Can't write id file." + ex.getMessage());
			}
		}
		return DocumentHelper.createDocument();
	}
	
	/**
	 * Returns the next ID for the given message type and partner.
	 *
	 * @return the new id
	 * @throws VelnonexException 
	 */
	public String getNewId(String parmMessageType, String parmPartner, boolean parmSave) throws VelnonexException {
		if (_isDebugEnabled) {
			Tracer.debug("getNewId()... parmMessageType:" + parmMessageType + ", parmPartner="+parmPartner+", parmSave="+parmSave);
		}
		
		// With partner "P", type "T" becomes key "T_P". With a null partner the key is "T" alone.
		String messageType = parmMessageType;
		if(parmPartner != null){
			messageType += "_" + parmPartner;
		}
		Document document = null;
		Node lastIDNode = null;
		String newID = "";
		String xpathLastID = "IDs/ListOfCreatedIDs/MSGS/MSG_" + messageType + "/LastID";
		String xpathCurrentPip = "IDs/ListOfCreatedIDs/MSGS/MSG_" + messageType;
		String xpathPips = "/IDs/ListOfCreatedIDs/MSGS";
		Tracer.debug("getNewId() waits for synchronization...");
		// The read, increment and write all happen under the lock, so concurrent callers in this
		// JVM never read the same LastID.
		synchronized (lock) {

			document = idFileHandler(true, false, null);
			if(document == null) {
				if (_isDebugEnabled) {
					Tracer.debug("Coudln't find instance id file in:" 
							+ _workingDirectory + "ListOfGeneratedEDIIds.xml" + 
							" Create new one.");
				}
				document = EDIUtilsIDHandler.createNewIdListDocument();
				newID = "1"; //new file   
			}
			// if pip key not found, create both pip and lastID elements
			if (document.selectSingleNode(xpathCurrentPip) == null) {
				if (_isDebugEnabled) {
					Tracer.debug("Found instance id file, "
							+ "but pip wasn't used yet. Created new entries");
				}
				Element pip = createElement("MSG_" + messageType);
				pip.addElement("LastID");
				
				// and add it
				Element tmp = (Element)document.selectSingleNode(xpathPips);
				// Requires the document to contain IDs/ListOfCreatedIDs/MSGS.
				tmp.add(pip);
				newID = "1";
			}
			else {
				if (_isDebugEnabled) {
					Tracer.debug("Found pip entry in instance id file...");
				}
				String lastIDStr =
					document.selectSingleNode(xpathLastID).getText();
				try {
					long lastID = Long.parseLong(lastIDStr);
					// IDs stay below Long.MAX_VALUE.
					if (lastID + 1 < Long.MAX_VALUE) {
						newID = String.valueOf(lastID + 1);
					}
					else {
						throw new VelnonexException(
							"The id counter for PIP " + messageType 
							+ " has reached the limit. "
							+ "Please remove old IDs from the id file.");
					}
				}
				catch (NumberFormatException nfe) {
					// A non-numeric LastID is only logged. newID stays "", so LastID is set to ""
					// and "" is returned.
					if (_isDebugEnabled) {
						Tracer.debug("Error parsing the following id: '"
								+ lastIDStr + "' of pip " + messageType
								+ ". It's not an int.");
					}
				}
			}
			lastIDNode = document.selectSingleNode(xpathLastID);
			if (lastIDNode == null) {
				throw new VelnonexException("LastID not node found.Abort.");
			}
			if (_isDebugEnabled) {
				Tracer.debug("Generated new ID: " + newID);
			}
			lastIDNode.setText(newID);
			// Saved only when parmSave is true. Otherwise the next call reads the same file and
			// returns the same ID.
			idFileHandler(false, parmSave, document);
		}
		Tracer.debug("getNewId() finished waiting for synchronization...");
		return newID;
	}

	/**
	 * creates a new element
	 *
	 * @param elementName name of the element
	 * @return the new element
	 */
	private Element createElement(String elementName) {
		return DocumentHelper.createElement(elementName);
	}		

}
