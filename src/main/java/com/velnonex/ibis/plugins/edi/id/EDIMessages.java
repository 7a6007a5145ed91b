package com.velnonex.ibis.plugins.edi.id;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Singleton that downloads the EDI messages with their last IDs from
 * the server and uploads changed IDs.
 */
public class EDIMessages implements ObservationObserver{
	private static IBISTracer Tracer 	= IBISTracer.getTracer(EDIMessages.class);
	/**
	 * Volatile so that the double-checked locking in getInstance never hands another thread a
	 * partly built instance.
	 */
	private static volatile EDIMessages INSTANCE = null;
	
	/**
	 * Holds the MSGS element from the latest getServerElement call. Messages sharing a key are
	 * grouped under their own root.
	 */
	private Element PreviousElement = null;
	public static EDIMessages getInstance(){
		if(INSTANCE == null) {
			synchronized (EDIMessages.class) {
				if(INSTANCE == null) {
					INSTANCE = new EDIMessages();
				}
			}
		}
		return INSTANCE;
	}
	
	private Vector<String> ediMessageList = null;

	
	private EDIMessages() {
		this.ediMessageList = null; 
		/*
		 * if the user destroys the toolset, delete the instance.
		 */
		ObservationManager.register("TOOLSET_DESTRUCTOR", this);
	}
	
	/**
	 * Queries the server for the EDI messages
	 * @return list of EDI messages, or null if the download failed
	 */
	public Vector<String> downloadEDIMessageList(){

		if(Tracer.isDebugEnabled()) Tracer.debug("downloadEDIMessageList()");  //$NON-NLS-1$
		
		Vector<String> vec = null;
		try {
			I_IBISClientInterface iface = IBISClient.getInstance();
			// With no client, the result is null. A failed download also returns null after the
			// error is reported.
			if(iface == null) return null;
			
			vec = iface.getObjectList(CurrentUser.getName(), "", "edi_messages");
				
		}
		catch (Exception e) {
			InstantMessagingDialog.addToolsetException("Download of the EDI Messages failed!",e);  //$NON-NLS-1$
		}
		return vec;
	}

	/**
	 * On occured Event the instance is set to null.
	 */
	@Override
	public void eventOccurred(String subject, Object object) {
		if("TOOLSET_DESTRUCTOR".equals(subject)) {
			// The next getInstance call creates and registers a fresh instance.
			EDIMessages.INSTANCE = null;
			return;
		}
	}
	
	/**
	 * Deletes the buffered EDI messages and forces a download
	 * the next time
	 */
	public void clearCache() {
		this.ediMessageList = null;
	}
	
	/**
	 * Returns the list of EDI messages.
	 * The messages are buffered.
	 * @return list of EDI messages
	 */
	public Vector<String> getEdiMessageList() {
		// An empty list counts as not loaded, so it is downloaded again on every call.
		if(this.ediMessageList == null || (this.ediMessageList != null && this.ediMessageList.isEmpty())) {
			this.ediMessageList = downloadEDIMessageList();
		}
		return this.ediMessageList;
	}
	
	/**
	 * Uploads the IDs of the given EDI messages to IBIS
	 * @param messageList
	 */
	public void uploadEDIMessages(EDIMessageList messageList) {
		if(messageList == null || (messageList != null && messageList.getListModel().isEmpty())) return;
		
		Document document;
		List<EDIMessage> messages = messageList.getListModel().getAllEntries();
		String separator = "";
		String key = "";
		String splitString = "";
		Map<String, Element> msgmap = new HashMap<String, Element>();
		for (EDIMessage ediMessage : messages)
		{
			/*
			 * the message path is separated by the file separator
			 */
			separator = Pattern.quote(System.getProperty("file.separator"));
			// This is the count of path segments, not of separators. Pattern.quote stops a '\'
			// separator from being read as a regex escape. For example, "a/b/Order" gives 3
			// segments and key "a/b"; "a/Order" gives 2 and key "a".
			int noOfSlashes = ediMessage.getEDIMessage().split(separator).length;
			key = "";
			/*
			 * key is the path without the last segment
			 */
			if(noOfSlashes > 2){
				splitString = ediMessage.getEDIMessage().split(separator)[noOfSlashes - 1];
				key = ediMessage.getEDIMessage().substring(0, ediMessage.getEDIMessage().lastIndexOf(splitString) - 1);
			}
			else{
				/*
				 * key is the first segment
				 */
				key = ediMessage.getEDIMessage().split(separator)[0];
			}

			// There is one document per key: the first message creates the IDs root, and later
			// ones add to it.
			if(msgmap.get(key) == null){
				msgmap.put(key, getServerElement(ediMessage));
			}
			else{
				msgmap.put(key, updateServerElement(msgmap.get(key), ediMessage));
			}
			
		}
		
		Iterator<Map.Entry<String, Element>> iterator = msgmap.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, Element> entry = iterator.next();
			document = DocumentHelper.createDocument(entry.getValue());
			
			I_IBISClientInterface iface = IBISClient.getInstance();
			if(iface == null) continue;
			try {
				String name = "update_edi_id";
				iface.uploadFile(CurrentUser.getName(), name, entry.getKey(), XmlUtil.documentToInputStream(document));
			} catch (VelnonexException ex) {
				InstantMessagingDialog.addToolsetException("Upload of EDI Messages has failed!", ex); //$NON-NLS-1$
			}
			finally{
				// Runs whether or not the upload succeeds, so the next read goes to the server.
				clearCache();
			}
			
		}
		
	}
	
	
	/**
	 * Builds IDs/ListOfCreatedIDs/MSGS/<last segment>/LastID with the message's ID as text. The
	 * path needs at least two segments, because index 1 is read otherwise.
	 */
	private Element getServerElement(EDIMessage message){
		Element idElement = DocumentHelper.createElement("IDs");
		Element listofIdElement = idElement.addElement("ListOfCreatedIDs");
		Element msgsElement = listofIdElement.addElement("MSGS");
		String separator = Pattern.quote(System.getProperty("file.separator"));
		int noOfSlashes = message.getEDIMessage().split(separator).length;
		String msgElement = "";
		/*
		 * the element is named after the last path segment
		 */
		if(noOfSlashes > 2){
			msgElement = message.getEDIMessage().split(separator)[noOfSlashes - 1];
		}
		else{
			msgElement = message.getEDIMessage().split(separator)[1];
		}
		Element ediElement = msgsElement.addElement(msgElement);
		Element lastID = ediElement.addElement("LastID");
		lastID.addText(message.getEDIId());
		PreviousElement = msgsElement;
		return idElement;
	}
	
	private Element updateServerElement(Element element, EDIMessage message){
		Element ediElement = null;
		/*
		 * adds the message to the MSGS element of the given root
		 */
		if(PreviousElement != null){
			String[] segments = message.getEDIMessage().split(Pattern.quote(System.getProperty("file.separator")));
			Element msgsElement = element.element("ListOfCreatedIDs").element("MSGS");
			ediElement = msgsElement.addElement(segments[segments.length - 1]);
			Element lastID = ediElement.addElement("LastID");
			lastID.addText(message.getEDIId());
		}

		// Returns the given root as passed. The new entry goes under the root's MSGS element and is
		// left out when PreviousElement is null.
		return element;
	}
	
}
