package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.Validator;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.DocumentType;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.tree.DefaultDocumentType;
import org.xml.sax.InputSource;

/**
 * 
 * Creates and fills the preamble, service header, delivery header and receipt acknowledgment
 * of RosettaNet messages and validates the service content.
 *
 * */
public class RosettaNetMessage implements I_RosettaNetPropertyNames{

	private final static IBISTracer Tracer = IBISTracer.getTracer(RosettaNetMessage.class);

	/**
	 * Used as both the root element name and the DOCTYPE name of the receipt acknowledgment.
	 */
	public static final String REC_ACK_ROOT_TAG    = "ReceiptAcknowledgment";

	// set while creating or parsing the headers
	String _newInstanceId = "";
	/**
	 * Each header method overwrites these fields, so the getters return values from the most
	 * recent call on this instance.
	 */
	String messageTrackingID = "";
	String globalBusinessActionCode;
	
	/**
	 * A relative path, resolved from the document node, so it starts at the ServiceHeader root
	 * element.
	 */
	private static final String INSTANCE_IDENTIFIER_NODE = "ServiceHeader/ProcessControl/pipInstanceId/InstanceIdentifier";
	
	/**
	 * Template file names, looked up below getRosettaNetFolder().
	 */
	private static final String DEL_HEADER_XML_FILE = "DeliveryHeader.xml";
	private static final String SER_HEADER_XML_FILE = "ServiceHeader.xml";
	private static final String PREAMBLE_XML_FILE = "Preamble.xml";


	/**
	 * Creates the preamble for the nif message with the given {@link org.xml.sax.InputSource} as its DTD.
	 * This method uses the template 'Preamble.xml' to create an xml-document and adds the system id of the parameter <b>dtdName</b> as
	 * DOCTYPE, if missing the namespace will be set for this document.
	 * After setting the preamble DTD a validation will be executed using {@link com.velnonex.ibis.utils.xml.Validator#validate(org.dom4j.Document, java.io.Writer, org.xml.sax.InputSource, boolean)}.
	 * If the preamble is not valid an {@link com.velnonex.ibis.utils.VelnonexException VelnonexException} with the key <b>UnpPrmbValerr</b> will be thrown.
	 *
	 * @param dtdName The InputSource representing the Preamble DTD relativ to the DTD files.
	 * @return The serialized <b>Preamble.xml</b> document incl. the new DTD
	 * @throws VelnonexException if validation fails
	 */
	public String createPreamble(InputSource dtdName) throws VelnonexException {
		Tracer.debug("createPreamble() based upon " + dtdName.getSystemId());
		Document tmpDocument;
		// The DOCTYPE takes the template's root name and only the system id of dtdName, so the
		// validation below resolves the DTD through that id.
		tmpDocument = XmlUtil.getDocument(getRosettaNetFolder() + PREAMBLE_XML_FILE);
		Element root = tmpDocument.getRootElement();
		// info: name of root element also used as name of DOCTYPE
		tmpDocument.addDocType(root.getName(), null, dtdName.getSystemId());
		
		 // If no namespace is set, change namespace in the whole document
		 // to the RNIF namespace
		 if (Namespace.NO_NAMESPACE.equals(root.getNamespace())) {
			 // Only a template without a namespace is moved into the RNIF namespace; a template
			 // that declares its own namespace keeps it.
			 XmlUtil.changeNamespace(root, Namespace.NO_NAMESPACE,
					 "",
					 "http://www.rosettanet.org/RNIF/V02.00");
		 }
		
		//Check if we create a valid Preamble using the preamble dtd
		Tracer.debug("Validating created preamble against preamble dtd... ");
		StringWriter errors = new StringWriter();
		// Validation runs after the DOCTYPE and namespace are set, because both are part of what
		// the DTD checks.
		boolean validationSuccess = Validator.validate(tmpDocument, errors, dtdName, true);
		if(validationSuccess) {
			Tracer.debug("Validation successful");
			return XmlUtil.serializePretty(tmpDocument);
		} else {
			// The validator's error text is kept as the cause, so the caller sees why the preamble
			// was rejected.
			throw new VelnonexException("UnpPrmbValerr", new Exception(errors.toString()));
		}
	}


	/**
	 * Method which reads in the template deliveryHeader file, including setting the dtd-file which is specified in parameter dtdName
	 * @param dtdName The InputSource of the DeliveryHeader DTD.
	 * @param pipCode The number of the PIP (as String)
	 * @param isAck True, if an acknowledge Message should be created.
	 * @param propHandler The property handler.
	 * @return Document representing the DeliveryHeader.xml file in an correct format.
	 */
	public Document createDeliveryHeader(InputSource dtdName, String pipCode, boolean isAck, IBISPropertyHandler propHandler) {
		Tracer.debug("createDeliveryHeader()... dtdName:" + dtdName.getSystemId() + " isAck:" + String.valueOf(isAck));
		Document tmpDocument;
		// Only loads the template and sets the DOCTYPE; parseDeliveryHeader fills in the values
		// and validates.
		tmpDocument = XmlUtil.getDocument(getRosettaNetFolder() + DEL_HEADER_XML_FILE);
		
		Element root = tmpDocument.getRootElement();

		// info: name of root element also used as name of DOCTYPE
		tmpDocument.addDocType(root.getName(), null, dtdName.getSystemId());

		return tmpDocument;
	}


	/**
	 * Method which parses the template serviceHeader file. Sets all necessary tags for a correct service header.
	 * @param dtdName The InputSource (dtd which should be set in the document (DOCTYPE tag))
	 * @param pipCode The number of the PIP (as String) (needed to determine the right DTD.
	 * @param propHandler The propertyHandler which is used to read out the necessary properties from the corresponding property
	 * @return String representing the ServiceHeader.xml file in an correct format.
	 * @throws VelnonexException If the service header could not be filled or validation fails.
	 */
	public String createServiceHeaderString(InputSource dtdName, String pipCode, IBISPropertyHandler propHandler, IBISPropertyHandler wfv) throws VelnonexException {
		Tracer.debug("createServiceHeaderString()... dtdName:" + dtdName.getSystemId() + " propertyHandler");
		// Serializes the finished header document; validation has already happened inside
		// createServiceHeaderPipDoc.
		return XmlUtil.serializePretty(createServiceHeaderPipDoc (dtdName, pipCode, propHandler, wfv));
	}

	/**
	 * Method which parses the template serviceHeader file. Sets not all necessary tags for a correct service header. 
	 * @return Document representing the ServiceHeader.xml
	 */
	public Document createServiceHeaderDoc () {
		Tracer.debug("createServiceHeaderDoc()...");
		Document tmpDocument;
		// Returns the raw template, with no DOCTYPE, no values and no validation.
		tmpDocument = XmlUtil.getDocument(getRosettaNetFolder() + SER_HEADER_XML_FILE);
		return tmpDocument;
	}

	/**
	 * Method which parses the template serviceHeader file. Sets all necessary tags for a correct service header of the specified pip.
	 * @param dtdName The InputSource (dtd which should be set in the document (DOCTYPE tag))
	 * @param pipCode The number of the PIP (as String) (needed to determine the right DTD.
	 * @param propHandler The propertyHandler which is used to read out the necessary properties from the corresponding property
	 * @return Document representing the ServiceHeader.xml file in an correct format.
	 * @throws VelnonexException If the service header could not be filled or validation fails.
	 */
	public Document createServiceHeaderPipDoc(InputSource dtdName, String pipCode, IBISPropertyHandler propHandler, IBISPropertyHandler wfv) throws VelnonexException {
		Tracer.debug("createServiceHeaderPipDoc()... dtdName:" + dtdName.getSystemId() + " propertyHandler");
		// A configured instance identifier is reused; if it is empty, setServiceHeaderValues
		// generates a new GUID.
		String pipInstanceIdentifier = propHandler.getProperty("RN.PIP.InstanceIdentifier", "");
		Tracer.debug("pipInstanceIdentifier: " + pipInstanceIdentifier);
		Document tmpDocument;
		tmpDocument = XmlUtil.getDocument(getRosettaNetFolder() + SER_HEADER_XML_FILE);

		tmpDocument = setPipServiceHeaderValues(tmpDocument, propHandler, pipCode, dtdName, pipInstanceIdentifier, wfv);

		// inReplyTo
		String inReplyToGlobalBusinessActionCode = propHandler.getProperty("RN.inReplyTo.GlobalBusinessActionCode", "");
		String inReplyToInstanceIdentifier = propHandler.getProperty("RN.inReplyTo.InstanceIdentifier", "");

		Tracer.debug("InReplyTo: " + inReplyToGlobalBusinessActionCode + " " + inReplyToInstanceIdentifier);
		// inReplyTo is only written when both the action code and the instance identifier are
		// non-empty; if either is missing, the header has no inReplyTo.
		if (StringUtil.isSet(inReplyToGlobalBusinessActionCode) && StringUtil.isSet(inReplyToInstanceIdentifier)){
			Tracer.debug("Creating inReplyTo...");

			Element inReply = DocumentHelper.createElement("inReplyTo");

				Element actionControl = DocumentHelper.createElement("ActionControl");
					Element actionIdentity = DocumentHelper.createElement("ActionIdentity");
					Element gba = createElement("GlobalBusinessActionCode", inReplyToGlobalBusinessActionCode);

					actionIdentity.add(gba);
				actionControl.add(actionIdentity);

				Element messageTrackingID = DocumentHelper.createElement("messageTrackingID");
					Element instanceIdentifier = DocumentHelper.createElement("InstanceIdentifier");
					instanceIdentifier.setText(inReplyToInstanceIdentifier);

				messageTrackingID.add(instanceIdentifier);

			actionControl.add(messageTrackingID);

			inReply.add(actionControl);

			String messageControl = "/ServiceHeader/ProcessControl/ActivityControl/MessageControl";
			Element messageControlNode = (Element)tmpDocument.selectSingleNode(messageControl);
			// elements() is a live list of the child elements, so inserting at index 2 places
			// inReplyTo after fromRole and fromService and before the manifest. MessageControl
			// must already exist and have at least two child elements.
			messageControlNode.elements().add(2, inReply);
		}

		//add namespace
		if (Namespace.NO_NAMESPACE.equals(tmpDocument.getRootElement().getNamespace())) {
			// setServiceHeaderValues has already applied the RNIF namespace to a template that had
			// none, so this check only matters if that step was skipped.
			XmlUtil.changeNamespace(tmpDocument.getRootElement(), Namespace.NO_NAMESPACE,
					 "",
					 "http://www.rosettanet.org/RNIF/V02.00");
		 }
		return tmpDocument;
	}


	/**
	 * Method which parses the template serviceHeader file. Sets all necessary tags for a correct service header.
	 * Notification of failure.
	 * @param serviceHeaderDoc The document representing the serviceHeader document template
	 * @param propHandler The propertyHandler which is used to read out the necessary properties from the corresponding property
	 * @param globalUsageCode The global usage code for pip (from PIP message xml)
	 * @param dtdName ...
	 * @return String representing the ServiceHeader.xml file in an correct format.
	 * @throws VelnonexException If the service header could not be filled or validation fails.
	 */
	public String setNofSerHeaderValues (Document serviceHeaderDoc, IBISPropertyHandler propHandler,
			String globalUsageCode, InputSource dtdName, String inReplyToGlobalBusinessActionCode, String inReplyToMessageTrackingID) throws VelnonexException {
		Tracer.debug("setNofSerHeaderValues()... Document, IBISPropertyHandler, globalUsageCode:" +
				globalUsageCode + " dtdName:" + dtdName.getSystemId());
		// Fixed values for a notification-of-failure header (0A1); only the usage code, partner
		// identity and inReplyTo come from the caller.
		String  businessActivityIdentifier = "Distribute Notification of Failure",
		fromGlobalPartnerRoleClassificationCode = "PIP Failure Notifier",
		fromGlobalBusinessServiceCode ="PIP Failure Notifier Service",
		globalBusinessActionCode = "Failure Notification Action",
		toGlobalPartnerRoleClassificationCode = "Failure Report Administrator",
		toGlobalBusinessServiceCode = "Failure Report Administrator Service",
		globalProcessIndicatorCode = "0A1",
		pipVersion ="V02.00",
		initiatingPartnerGlobalBusinessIdentifier = propHandler.getProperty("SenderDUNS", ""),
		initiatingPartnerLocationId = propHandler.getProperty("SenderLocation_ID", ""),
		workingDir =  propHandler.getProperty("WorkingDirectory", "") + File.separator;

		// If RN.initiatingPartner.GlobalBusinessIdentifier is set, both the identifier and the
		// location come from the RN.* properties. An unset RN.initiatingPartner.locationID then
		// removes locationID from the header.
		if (StringUtil.isSet(propHandler.getProperty("RN.initiatingPartner.GlobalBusinessIdentifier"))){
			initiatingPartnerGlobalBusinessIdentifier = propHandler.getProperty("RN.initiatingPartner.GlobalBusinessIdentifier");
			initiatingPartnerLocationId = propHandler.getProperty("RN.initiatingPartner.locationID");
		}

		// Null attachments give a manifest count of 0, and a null instance identifier makes
		// setServiceHeaderValues generate a new GUID.
		serviceHeaderDoc = setServiceHeaderValues (businessActivityIdentifier, fromGlobalPartnerRoleClassificationCode, fromGlobalBusinessServiceCode,
				globalBusinessActionCode, toGlobalPartnerRoleClassificationCode, toGlobalBusinessServiceCode, globalProcessIndicatorCode,
				globalUsageCode, pipVersion, initiatingPartnerGlobalBusinessIdentifier, initiatingPartnerLocationId,
				serviceHeaderDoc, workingDir, dtdName, null, null);

		// add inReplyTo
		String inReplyToInstanceIdentifier = inReplyToMessageTrackingID;
		// Only a null check: empty strings still produce an inReplyTo element with empty text.
		if (inReplyToGlobalBusinessActionCode != null && inReplyToMessageTrackingID != null){

			Tracer.debug("Creating inReplyTo...");

			Element inReply = DocumentHelper.createElement("inReplyTo");

				Element actionControl = DocumentHelper.createElement("ActionControl");
					Element actionIdentity = DocumentHelper.createElement("ActionIdentity");
					Element gba = createElement("GlobalBusinessActionCode", inReplyToGlobalBusinessActionCode);

					actionIdentity.add(gba);
				actionControl.add(actionIdentity);

				Element messageTrackingID = DocumentHelper.createElement("messageTrackingID");
					Element instanceIdentifier = DocumentHelper.createElement("InstanceIdentifier");
					instanceIdentifier.setText(inReplyToInstanceIdentifier);

				messageTrackingID.add(instanceIdentifier);

			actionControl.add(messageTrackingID);

			inReply.add(actionControl);

			String messageControl = "/ServiceHeader/ProcessControl/ActivityControl/MessageControl";
			Element messageControlNode = (Element)serviceHeaderDoc.selectSingleNode(messageControl);
			// Inserted at index 2, as in createServiceHeaderPipDoc, so inReplyTo follows fromRole
			// and fromService.
			messageControlNode.elements().add(2, inReply);
		}

		return XmlUtil.serializePretty (serviceHeaderDoc);
	}






	/**
	 * Method which parses the template serviceHeader file. Sets all necessary tags for a correct service header.
	 * The pipCode is used to determine which DTD is used in this service header.
	 * @param serviceHeaderDoc The document representing the serviceHeader document template
	 * @param propHandler The propertyHandler which is used to read out the necessary properties from the corresponding property
	 * @param pipCode The id of the pip from which information should be read out
	 * @param dtdName ...
 	 * @return Document representing the ServiceHeader.xml file in an correct format.
	 * @throws VelnonexException If the service header could not be filled or validation fails.
	 */
	private Document setPipServiceHeaderValues(Document serviceHeaderDoc,IBISPropertyHandler propHandler, String pipCode, InputSource dtdName, String pipInstanceIdentifier, IBISPropertyHandler wfv) throws VelnonexException{
		Tracer.debug("setPipServiceHeaderValues()...serviceHeaderDoc, propHandler, pipCode:" +
				pipCode + " dtdName:" + dtdName.getSystemId() +  " pipInstanceIdentifier:" + pipInstanceIdentifier);

		// All PIP-specific values are read from keys with the PIP code appended. For pipCode "0A1"
		// this gives "BusinessActivity.0A1", "PIP_Version.0A1" and so on. A missing key gives an
		// empty value.
		String
		businessActivityIdentifier = propHandler.getProperty("BusinessActivity." + pipCode, ""),
		fromGlobalPartnerRoleClassificationCode = propHandler.getProperty("FromRoleName." + pipCode, ""),
		fromGlobalBusinessServiceCode = propHandler.getProperty("FromServiceName." + pipCode, ""),
		globalBusinessActionCode = propHandler.getProperty("BusinessAction." + pipCode, ""),
		toGlobalPartnerRoleClassificationCode = propHandler.getProperty("ToRoleName." + pipCode, ""),
		toGlobalBusinessServiceCode = propHandler.getProperty("ToServiceName." + pipCode, ""),
		globalProcessIndicatorCode = pipCode,
		globalUsageCode = propHandler.getProperty("UsageCode." + pipCode, ""),
		pipVersion = propHandler.getProperty("PIP_Version." + pipCode, ""),
		initiatingPartnerGlobalBusinessIdentifier = propHandler.getProperty("SenderDUNS", ""),
		initiatingPartnerLocationId = propHandler.getProperty("SenderLocation_ID", ""),
		workingDir =  propHandler.getProperty("WorkingDirectory", "") + File.separator;

		// The RN.* partner override takes precedence over SenderDUNS and SenderLocation_ID, and it
		// replaces both values together.
		if (StringUtil.isSet(propHandler.getProperty("RN.initiatingPartner.GlobalBusinessIdentifier"))){
			initiatingPartnerGlobalBusinessIdentifier = propHandler.getProperty("RN.initiatingPartner.GlobalBusinessIdentifier");
			
			initiatingPartnerLocationId = propHandler.getProperty("RN.initiatingPartner.locationID");
		}
		
		Map<String, String> attachments = new HashMap<String, String>();
		Tracer.debug("Create attachment list for service header.");
		String attPropName = "RNAttachment.";
		// Attachments are found through property names with the prefix "RNAttachment.". For
		// "RNAttachment.doc1" the key is "doc1", which leads to "RNAttachmentContent-ID.doc1" and
		// "RNAttachmentContent-Type.doc1".
		for (String name : wfv.getPropertyNames()){
			if (name.startsWith(attPropName)){
				String attKey = name.substring(attPropName.length());
				Tracer.debug("Found attachment:" + attKey);
				String cid = wfv.getProperty("RNAttachmentContent-ID." + attKey);
				// An attachment without a Content-ID is left out of the manifest.
				if (StringUtil.isNotSet(cid)){
					continue;
				}
				String attContentType = wfv.getProperty("RNAttachmentContent-Type." + attKey);
				// A missing content type defaults to application/octet-stream.
				if (StringUtil.isNotSet(attContentType)){
					attContentType = "application/octet-stream";
				}
				// Keyed by Content-ID, so two attachments with the same Content-ID become one
				// manifest entry, and the last one read wins.
				attachments.put(cid, attContentType);
			}
		}
		
		// The returned document is the same object that was passed in, so serviceHeaderDoc is
		// returned directly.
		setServiceHeaderValues (businessActivityIdentifier, fromGlobalPartnerRoleClassificationCode, fromGlobalBusinessServiceCode,
				globalBusinessActionCode, toGlobalPartnerRoleClassificationCode, toGlobalBusinessServiceCode, globalProcessIndicatorCode,
				globalUsageCode, pipVersion, initiatingPartnerGlobalBusinessIdentifier, initiatingPartnerLocationId,
				serviceHeaderDoc, workingDir, dtdName, pipInstanceIdentifier,
				attachments);
		
		return serviceHeaderDoc;
	}


	/**
	 * Method which parses the template serviceHeader file. Sets all necessary tags for a correct service header.
	 * @param businessActivityIdentifier id of the business activity
	 * @param fromGlobalPartnerRoleClassificationCode id of the from PartnerRole
	 * @param fromGlobalBusinessServiceCode id of the from Service
	 * @param globalBusinessActionCode id of the business action
	 * @param toGlobalPartnerRoleClassificationCode id of the to Partner Role
	 * @param toGlobalBusinessServiceCode id of the to service
	 * @param globalProcessIndicatorCode the pip
	 * @param globalUsageCode usage code
	 * @param pipVersion 	version of the Pip
	 * @param initiatingPartnerGlobalBusinessIdentifier duns of the partner (external)
	 * @param myLocationId 	if this param is not set the location-node will be removed
	 * @param serviceHeaderDoc The document representing the serviceHeader document
	 * @param workingDir the working directory (from property sheet or ibis.xml)
	 * @param dtdName
	 * @param attachments attachments (content id to content type) to add to the manifest
	 * @return Document representing the ServiceHeader.xml file in an correct format.
	 * @throws VelnonexException If a node could not be set or validation fails.
	 */
	private Document setServiceHeaderValues(String businessActivityIdentifier, String fromGlobalPartnerRoleClassificationCode, String fromGlobalBusinessServiceCode,
			String globalBusinessActionCode, String toGlobalPartnerRoleClassificationCode, String toGlobalBusinessServiceCode, String globalProcessIndicatorCode,
			String globalUsageCode, String pipVersion, String initiatingPartnerGlobalBusinessIdentifier, String myLocationId,
			Document serviceHeaderDoc, String workingDir, InputSource dtdName, String pipInstanceIdentifier, Map<String, String> attachments) throws VelnonexException
			{
		Tracer.debug("setServiceHeaderValues() - Parameters:" +
				"businessActivityIdentifier:" + businessActivityIdentifier +
				" ,fromGlobalPartnerRoleClassificationCode:" + fromGlobalPartnerRoleClassificationCode +
				" ,fromGlobalBusinessServiceCode:" + fromGlobalBusinessServiceCode +
				" ,globalBusinessActionCode:" + globalBusinessActionCode +
				" ,toGlobalPartnerRoleClassificationCode:" + toGlobalPartnerRoleClassificationCode +
				" ,toGlobalBusinessServiceCode:" + toGlobalBusinessServiceCode +
				" ,globalProcessIndicatorCode:" + globalProcessIndicatorCode +
				" ,globalProcessIndicatorCode:" + globalProcessIndicatorCode +
				"  ,globalUsageCode:" +  globalUsageCode +
				"  ,pipVersion:" + pipVersion +
				" myGlobalBusinessIdentifier:" + initiatingPartnerGlobalBusinessIdentifier +
				" ,myLocationId:" + myLocationId +
				" ,document ,workingDir:" + workingDir +
				" ,dtdName:" + dtdName.getSystemId() +  " ,pipInstanceIdentifier:" + pipInstanceIdentifier);
		
		// nextXpath holds the path being set. It is the only detail passed on in SerHeaderExc if
		// something in the try block fails.
		String nextXpath = "";
		String busActIdent = "/ServiceHeader/ProcessControl/ActivityControl/BusinessActivityIdentifier",
		fromGloPartRoleClassCode = "/ServiceHeader/ProcessControl/ActivityControl/MessageControl/fromRole/GlobalPartnerRoleClassificationCode",
		fromGlobBusSerCode = "/ServiceHeader/ProcessControl/ActivityControl/MessageControl/fromService/GlobalBusinessServiceCode",
		toGloPartRoleClassCode = "/ServiceHeader/ProcessControl/ActivityControl/MessageControl/toRole/GlobalPartnerRoleClassificationCode",
		toGlobBusSerCode = "/ServiceHeader/ProcessControl/ActivityControl/MessageControl/toService/GlobalBusinessServiceCode",
		globProcessIndiCode = "/ServiceHeader/ProcessControl/pipCode/GlobalProcessIndicatorCode",
		manifest = "/ServiceHeader/ProcessControl/ActivityControl/MessageControl/Manifest",
		globUsageCode = "/ServiceHeader/ProcessControl/GlobalUsageCode",
		pipVers = "/ServiceHeader/ProcessControl/pipVersion/VersionIdentifier",
		myGlobBusinessIdent  = "/ServiceHeader/ProcessControl/KnownInitiatingPartner/PartnerIdentification/GlobalBusinessIdentifier";

		try {
			// nextXpath names the node in the error if setting it fails
			nextXpath = busActIdent;
			serviceHeaderDoc.selectSingleNode(busActIdent).setText(businessActivityIdentifier);

			nextXpath = fromGloPartRoleClassCode;
			serviceHeaderDoc.selectSingleNode(fromGloPartRoleClassCode).setText(fromGlobalPartnerRoleClassificationCode);

			nextXpath = fromGlobBusSerCode;
			serviceHeaderDoc.selectSingleNode(fromGlobBusSerCode).setText(fromGlobalBusinessServiceCode);


			nextXpath = toGloPartRoleClassCode;
			serviceHeaderDoc.selectSingleNode(toGloPartRoleClassCode).setText(toGlobalPartnerRoleClassificationCode);

			nextXpath = toGlobBusSerCode;
			serviceHeaderDoc.selectSingleNode(toGlobBusSerCode).setText(toGlobalBusinessServiceCode);

			nextXpath = globProcessIndiCode;
			serviceHeaderDoc.selectSingleNode(globProcessIndiCode).setText(globalProcessIndicatorCode);
			
			// manifest
			nextXpath = manifest;
			Element manifestElement = (Element) serviceHeaderDoc.selectSingleNode(manifest);
			// The template's manifest children are removed and the manifest is rebuilt, so
			// repeated calls do not pile up entries.
			for (Object child : manifestElement.elements()){
				((Element) child).detach();
			}
			// The children are added in the order attachments, numberOfAttachments,
			// ServiceContentControl. The DTD validation below checks this order.
			if (attachments != null){
				// HashMap iteration order is not defined, so the order of the Attachment elements
				// may change from run to run.
				for (Map.Entry<String, String> entry : attachments.entrySet()){
					Element attachmentElement = manifestElement.addElement("Attachment");
					attachmentElement.addElement("GlobalMimeTypeQualifierCode").setText(entry.getValue());
					attachmentElement.addElement("UniversalResourceIdentifier").setText(entry.getKey());
				}
				// The count is the number of distinct Content-IDs, which always matches the
				// Attachment elements just added.
				manifestElement.addElement("numberOfAttachments").addElement("CountableAmount").setText(String.valueOf(attachments.size()));
			}else{
				manifestElement.addElement("numberOfAttachments").addElement("CountableAmount").setText("0");
			}
				Element actionIdentityElement = manifestElement.addElement("ServiceContentControl").addElement("ActionIdentity");
				actionIdentityElement.addElement("GlobalBusinessActionCode").setText(globalBusinessActionCode);
				this.globalBusinessActionCode = globalBusinessActionCode;
				actionIdentityElement.addElement("standardVersion").addElement("VersionIdentifier").setText(pipVersion);

			nextXpath = globUsageCode;
			serviceHeaderDoc.selectSingleNode(globUsageCode).setText(globalUsageCode);

			nextXpath = pipVers;
			serviceHeaderDoc.selectSingleNode(pipVers).setText(pipVersion);

			nextXpath = myGlobBusinessIdent;
			serviceHeaderDoc.selectSingleNode(myGlobBusinessIdent).setText(initiatingPartnerGlobalBusinessIdentifier);

			//locationID
			Element partnerIdentNode = (Element) serviceHeaderDoc.selectSingleNode("/ServiceHeader/ProcessControl/KnownInitiatingPartner/PartnerIdentification");
			Element locationIDElement = partnerIdentNode.element("locationID");
			// A non-empty location id creates locationID/Value when the template lacks it. An
			// empty one removes locationID entirely.
			if (StringUtil.isSet(myLocationId)){
				if (locationIDElement == null){
					locationIDElement = partnerIdentNode.addElement("locationID");
				}
				Element LocationIDValue = locationIDElement.element("Value");
				if (LocationIDValue == null)
				{
					LocationIDValue = locationIDElement.addElement("Value");
				}
				LocationIDValue.setText(myLocationId);
			}else{
				if (locationIDElement != null){
					locationIDElement.detach();
				}
			}

			// initiate the client pipInstanceIdentifier
			if (StringUtil.isSet(pipInstanceIdentifier)){
				// The given instance identifier is reused as is; otherwise each call creates a new
				// GUID. getCurrentInstanceId returns it afterwards.
				_newInstanceId = pipInstanceIdentifier;
			}else{
				_newInstanceId = Misc.guid();
			}

			serviceHeaderDoc.selectSingleNode(INSTANCE_IDENTIFIER_NODE).setText(_newInstanceId);
		}catch (Exception ex){
			// Any failure in the try block, such as an XPath that finds no node in the template,
			// ends up here.
			throw new VelnonexException("SerHeaderExc", nextXpath);
		}

		// Validate the document according to the selected service header dtd
		Element root = serviceHeaderDoc.getRootElement();
		// info: name of root element also used as name of DOCTYPE
		serviceHeaderDoc.addDocType(root.getName(), null, dtdName.getSystemId());

		 // If no namespace is set, change namespace in the whole document
		 // to the RNIF namespace
		 if (Namespace.NO_NAMESPACE.equals(root.getNamespace())) {
			 XmlUtil.changeNamespace(root, Namespace.NO_NAMESPACE,
					 "",
					 "http://www.rosettanet.org/RNIF/V02.00");
		 }

		// Check if we create a valid ServiceHeader using Validator.validate(...)
		Tracer.debug("Validating parsed service header against service header dtd... ");
		StringWriter errors = new StringWriter();
		// The document has a DOCTYPE and namespace at this point; validation fails with ShdrValErr
		// and the validator's error text.
		boolean validationSuccess = Validator.validate(serviceHeaderDoc, errors ,dtdName, true);
		if (validationSuccess){
			Tracer.debug("Validation successful");
			
			Set<String> excludePrefixes = new HashSet<String>();
			excludePrefixes.add("xml");
			// Declared namespaces are stripped only after validation succeeds. The reserved xml
			// prefix is excluded from removal.
			XmlUtil.removeAllDeclaratedNamespaces(serviceHeaderDoc.getRootElement(), excludePrefixes);
			
			return serviceHeaderDoc;
		}
		else{
			throw new VelnonexException("ShdrValErr", new Exception(errors.toString()));
		}


	}

	
	/**
	 * Method which parses the template deliveryHeader file. Sets all necessary tags for a correct delivery header.
	 * Accepts a dtd from the dtdPath which is given to this method.
	 * @param document the document to parse
	 * @param dtdName ...
	 * @param pipCode code of the pip
	 * @param isAck ...
	 * @param propertyHandler properties
	 * @return ...
	 * @throws VelnonexException if something couldn't be found
	 */
	public String parseDeliveryHeader(Document document, InputSource dtdName, String pipCode, boolean isAck, IBISPropertyHandler propertyHandler) throws VelnonexException {
		Tracer.debug("parseDeliveryHeader()... dtdName:" + dtdName.getSystemId() + " pipCode:" +
				pipCode + " isAck:" + isAck);

		String secureTransportRequXpath = "/DeliveryHeader/isSecureTransportRequired/AffirmationIndicator",
		partnerGlobBusIdentXpath = "/DeliveryHeader/messageReceiverIdentification/PartnerIdentification/GlobalBusinessIdentifier",
		recLocIdXpath = "/DeliveryHeader/messageReceiverIdentification/PartnerIdentification/locationID/Value",
		myGlobBusIdentXpath = "/DeliveryHeader/messageSenderIdentification/PartnerIdentification/GlobalBusinessIdentifier",
		myLocIdXpath = "/DeliveryHeader/messageSenderIdentification/PartnerIdentification/locationID/Value",
		dateTimeXpath = "/DeliveryHeader/messageDateTime/DateTimeStamp",
		instIdentXpath = "/DeliveryHeader/messageTrackingID/InstanceIdentifier";

		try{
			// Missing mandatory-looking nodes are only traced, not rejected; the DTD validation at
			// the end decides whether the header is acceptable.
			Node recipientDunsNode = document.selectSingleNode(partnerGlobBusIdentXpath);
	
			if (recipientDunsNode != null){
				recipientDunsNode.setText(propertyHandler.getProperty("RecipientDUNS", ""));
			}
			else{
				Tracer.debug("The following node doesn't exists:" + partnerGlobBusIdentXpath);
			}
	
			Node recipientLocationId = document.selectSingleNode(recLocIdXpath);
			if (recipientLocationId != null){
				// An empty RecipLocation_ID removes the whole locationID element (the parent of
				// Value), not just its text.
				String recLocID = propertyHandler.getProperty("RecipLocation_ID", "");
				if (!"".equalsIgnoreCase(recLocID)){
	
					recipientLocationId.setText(recLocID);
				}else{
					recipientLocationId.getParent().detach();
				}
			}else{
				Tracer.debug("The following node doesn't exists:" + recLocIdXpath + " This node is optional.");
			}
	
			Node senderDunsNode = document.selectSingleNode(myGlobBusIdentXpath);
	
			if (senderDunsNode != null){
				senderDunsNode.setText(propertyHandler.getProperty("SenderDUNS", ""));
			}
			else{
				Tracer.debug("The following node doesn't exists:" + myGlobBusIdentXpath);
			}
	
			Node senderLocationId = document.selectSingleNode(myLocIdXpath);
			if (senderLocationId != null){
				String sendLocId = propertyHandler.getProperty("SenderLocation_ID", "");
				// An empty SenderLocation_ID removes the whole sender locationID element.
				if (!"".equalsIgnoreCase(sendLocId)){
					senderLocationId.setText(propertyHandler.getProperty("SenderLocation_ID", ""));
				}else{
					senderLocationId.getParent().detach();
				}
			}else{
				Tracer.debug("The following node doesn't exists:" + myLocIdXpath + " This node is optional.");
			}
	
			Node msgTime = document.selectSingleNode(dateTimeXpath);
	
			if (msgTime!= null) {
				// A timestamp already in the template is kept. Only an empty one is filled with
				// the current time.
				if ("".equalsIgnoreCase(msgTime.getText())){
					// The pattern writes Z as literal text, so the formatter must be set to UTC
					// for that suffix to be true. The result is an 8-digit date, T, a 6-digit
					// time, then milliseconds.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");
					formatter.setTimeZone(TimeZone.getTimeZone("UTC")); // timestamp is written in UTC
					msgTime.setText(formatter.format(new Date()));
				}
			}else{
				Tracer.debug("The following node doesn't exists:" + dateTimeXpath);
			}
	
			// Acknowledgments leave isSecureTransportRequired as it is. Other messages get "Yes"
			// only if the template value is empty.
			if (!isAck){
				Node secureTransportRequNode = document.selectSingleNode(secureTransportRequXpath);
				if (secureTransportRequNode != null){
					if ("".equalsIgnoreCase(secureTransportRequNode.getText())){
						secureTransportRequNode.setText("Yes");
					}
				}else{
					Tracer.debug("The following node doesn't exists:" + secureTransportRequXpath);
				}
			}
	
			//new messageID set:
			String workingDir = propertyHandler.getProperty("WorkingDirectory", "") + File.separator;
			// An unset WorkingDirectory gives just File.separator as the directory.
			RosettaNetIDHandler rnId = new RosettaNetIDHandler(workingDir);
			// A new tracking id is drawn on every call and stored in the field even when the
			// template has no InstanceIdentifier node.
			messageTrackingID = rnId.getNewMessageID(pipCode, true);
	
			Node instanceIdentifier = document.selectSingleNode(instIdentXpath);
			if (instanceIdentifier != null){
				instanceIdentifier.setText(messageTrackingID);
			}else{
				Tracer.debug("The following node doesn't exists:" + instIdentXpath);
			}
		}catch (NullPointerException npExc){
			// Only NullPointerExceptions from the node handling above are turned into
			// DhdrParseErr.
			throw new VelnonexException("DhdrParseErr");
		}
		
		// Validate the document according to the selected delivery header dtd
		Element root = document.getRootElement();
		// info: name of root element also used as name of DOCTYPE
		document.addDocType(root.getName(), null, dtdName.getSystemId());
		
		 // If no namespace is set, change namespace in the whole document
		 // to the RNIF namespace
		 if (Namespace.NO_NAMESPACE.equals(root.getNamespace())) {
			 XmlUtil.changeNamespace(root, Namespace.NO_NAMESPACE,
					 "",
					 "http://www.rosettanet.org/RNIF/V02.00");
		 }
				
		Tracer.debug("Validating parsed delivery header against delivery header dtd... ");
		StringWriter errors = new StringWriter();
		// The DOCTYPE and namespace are set before validation because the DTD checks both.
		boolean validationSuccess = Validator.validate(document, errors, dtdName, true);
		if(validationSuccess){
			Tracer.debug("Validation successful");
			return XmlUtil.serializePretty(document);
		}
		else{
			Tracer.debug(document.asXML());
			throw new VelnonexException("DelhdrValErr", new Exception(errors.toString()));
		}
	}


	/**
	 * Method which parses the template serviceHeader file. Sets all necessary tags for a correct service header.
	 * Accepts a dtd from the dtdPath which is given to this method.
	 * the Document should be serialized for sending it.
	 * @param document document to parse
	 * @param dtdSource dtd to check
	 * @param pipCode the pip code
	 * @param isAck is this an ack?
	 * @param isException exception occured?
	 * @param propertyHandler properties
	 * @param inReplyMessageID 	this param will only be looked at if we create a receiptacknowledge or exception message!
	 * 							(there the globalBusinessActionCode has to be in Reply to another message)
	 * @return a xml document with the service header as string (receiptAcknowledge if we create one)
	 * @throws VelnonexException if validation fails
	 */
	public String parseServiceHeader(Document document, InputSource dtdSource, String pipCode, boolean isAck, boolean isException, IBISPropertyHandler propertyHandler, String inReplyMessageID) throws VelnonexException {
		Tracer.debug("parseServiceHeader()... dtdName:" + dtdSource.getSystemId() + " pipCode:" +
				pipCode + " isAck:" + isAck + " isException:" + isException + " inReplyMessageTrackingID:"+inReplyMessageID);

		// Prefixed with a dot so that the keys match those in setPipServiceHeaderValues. For
		// pipCode "0A1", "BusinessActivity" + pipCodeProp gives "BusinessActivity.0A1".
		String pipCodeProp = "." + pipCode,
		fromRolePartnerRoleClassCode = "/ServiceHeader/ProcessControl/ActivityControl/MessageControl/fromRole/GlobalPartnerRoleClassificationCode",
		fromServiceBusinessServiceCode = "/ServiceHeader/ProcessControl/ActivityControl/MessageControl/fromService/GlobalBusinessServiceCode",
		toRolePartnerRoleClassCode = "/ServiceHeader/ProcessControl/ActivityControl/MessageControl/toRole/GlobalPartnerRoleClassificationCode",
		toServiceBusinessServiceCode = "/ServiceHeader/ProcessControl/ActivityControl/MessageControl/toService/GlobalBusinessServiceCode";

		try{
			// Business messages get their empty fields filled in. Acknowledgments and exceptions
			// instead turn the received header into a reply signal header.
			if ((!isAck)&&(!isException)){

				String businessActivityIdent = "/ServiceHeader/ProcessControl/ActivityControl/BusinessActivityIdentifier",
				businessActionIdent = "/ServiceHeader/ProcessControl/ActivityControl/MessageControl/Manifest/ServiceContentControl/ActionIdentity/GlobalBusinessActionCode",
				usageCode = "/ServiceHeader/ProcessControl/GlobalUsageCode";

				//new instanceID
				_newInstanceId = Misc.guid();
				// A business message always gets a new GUID here, whatever the template holds. The
				// path is relative to the document node.
				document.selectSingleNode("ServiceHeader/ProcessControl/pipInstanceId/InstanceIdentifier").setText(_newInstanceId);

				// These fields are only filled when present and empty, so values already in the
				// document win over the properties.
				if (document.selectSingleNode(businessActivityIdent) != null){
					if ("".equalsIgnoreCase(document.selectSingleNode(businessActivityIdent).getText())){
						document.selectSingleNode(businessActivityIdent).setText(propertyHandler.getProperty("BusinessActivity" + pipCodeProp, ""));
					}
				}

				if (document.selectSingleNode(fromRolePartnerRoleClassCode) != null){
					if ("".equalsIgnoreCase(document.selectSingleNode(fromRolePartnerRoleClassCode).getText())){
						document.selectSingleNode(fromRolePartnerRoleClassCode).setText(propertyHandler.getProperty("FromRoleName" + pipCodeProp, ""));
					}
				}

				if (document.selectSingleNode(fromServiceBusinessServiceCode) != null){
					if ("".equalsIgnoreCase(document.selectSingleNode(fromServiceBusinessServiceCode).getText())){
						document.selectSingleNode(fromServiceBusinessServiceCode).setText(propertyHandler.getProperty("FromServiceName" + pipCodeProp, ""));
					}
				}

				if (document.selectSingleNode(businessActionIdent) != null){
					if ("".equalsIgnoreCase(document.selectSingleNode(businessActionIdent).getText())){
						document.selectSingleNode(businessActionIdent).setText(propertyHandler.getProperty("BusinessAction" + pipCodeProp, ""));
					}
					this.globalBusinessActionCode = document.selectSingleNode(businessActionIdent).getText();
				}

				if (document.selectSingleNode(toRolePartnerRoleClassCode) != null){
					if ("".equalsIgnoreCase(document.selectSingleNode(toRolePartnerRoleClassCode).getText())){
						document.selectSingleNode(toRolePartnerRoleClassCode).setText(propertyHandler.getProperty("ToRoleName" + pipCodeProp, ""));
					}
				}

				if (document.selectSingleNode(toServiceBusinessServiceCode) != null){
					if ("".equalsIgnoreCase(document.selectSingleNode(toServiceBusinessServiceCode).getText())){
						document.selectSingleNode(toServiceBusinessServiceCode).setText(propertyHandler.getProperty("ToServiceName" + pipCodeProp, ""));
					}
				}

				if (document.selectSingleNode(usageCode) != null){
					if ("".equalsIgnoreCase(document.selectSingleNode(usageCode).getText())){
						document.selectSingleNode(usageCode).setText(propertyHandler.getProperty("UsageCode" + pipCodeProp, ""));
					}
				}

				// Unlike the fields above, the standard version is always overwritten when the
				// node exists.
				if (document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/Manifest/ServiceContentControl/ActionIdentity/standardVersion/VersionIdentifier") != null){
					document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/Manifest/ServiceContentControl/ActionIdentity/standardVersion/VersionIdentifier").setText(propertyHandler.getProperty("PIP_Version" + pipCodeProp, ""));
				}

				// The PIP code, initiator and PIP version are always set. If one of these nodes is
				// missing, the NullPointerException is turned into an VelnonexException.
				Node node = document.selectSingleNode("/ServiceHeader/ProcessControl/pipCode/GlobalProcessIndicatorCode");
				node.setText(pipCode);
				
				String initiator = propertyHandler.getProperty("SenderDUNS", "");
				document.selectSingleNode("/ServiceHeader/ProcessControl/KnownInitiatingPartner/PartnerIdentification/GlobalBusinessIdentifier").setText(initiator);

				

				node = document.selectSingleNode("/ServiceHeader/ProcessControl/pipVersion/VersionIdentifier");
				node.setText(propertyHandler.getProperty("PIP_Version" + pipCodeProp, ""));

			}else{
				// swap the from and to roles/services for the reply signal
				Node fromRoleNode = document.selectSingleNode(fromRolePartnerRoleClassCode);
				Node fromServiceNode = document.selectSingleNode(fromServiceBusinessServiceCode);
				Node toRoleNode = document.selectSingleNode(toRolePartnerRoleClassCode);
				Node toServiceNode = document.selectSingleNode(toServiceBusinessServiceCode);

				// All four texts are read before any is written. Otherwise the second assignment
				// of each pair would copy the value just overwritten.
				String fromRoleTmp = fromRoleNode.getText();
				String fromServiceTmp = fromServiceNode.getText();
				String toRoleTmp = toRoleNode.getText();
				String toServiceTmp = toServiceNode.getText();

				fromRoleNode.setText(toRoleTmp);
				fromServiceNode.setText(toServiceTmp);

				toRoleNode.setText(fromRoleTmp);
				toServiceNode.setText(fromServiceTmp);
				
				Tracer.debug(document.asXML());
				// The business action code is read before ActionIdentity is detached, because it
				// becomes the action code inside inReplyTo.
				String replyAction = document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/Manifest/ServiceContentControl/ActionIdentity/GlobalBusinessActionCode").getText();
				
				document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/Manifest/ServiceContentControl/ActionIdentity").detach();
				
				Element serContContr = (Element) document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/Manifest/ServiceContentControl");
					// SignalIdentity takes the place of the detached ActionIdentity. Its code is
					// "Exception" or "Receipt Acknowledgment", depending on isException.
					Element signalIdentity = createElement("SignalIdentity");
				if (isException){
					signalIdentity.addElement("GlobalBusinessSignalCode").setText("Exception");
				}else{
					signalIdentity.addElement("GlobalBusinessSignalCode").setText("Receipt Acknowledgment");
				}
				signalIdentity.addElement("VersionIdentifier").setText("V02.00");
				
				
				serContContr.add(signalIdentity);
				

				// inReplyTo is created only when the received header has none. Otherwise just its
				// tracking id is replaced further down.
				if (document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/inReplyTo/ActionControl") == null){
					// inReply doesn't exist
					Tracer.debug("inReplyTo not found in Service Header. Creating Elements.");
					
					String messageControl = "/ServiceHeader/ProcessControl/ActivityControl/MessageControl";
					Element inReply = DocumentHelper.createElement("inReplyTo");

						Element actionControl = DocumentHelper.createElement("ActionControl");
							Element actionIdentity = DocumentHelper.createElement("ActionIdentity");
							Element gba = createElement("GlobalBusinessActionCode", replyAction);
				
							actionIdentity.add(gba);
						actionControl.add(actionIdentity);
				
						Element messageTrackingID = DocumentHelper.createElement("messageTrackingID");
							Element instanceIdentifier = DocumentHelper.createElement("InstanceIdentifier");
							instanceIdentifier.setText(inReplyMessageID);
				
						messageTrackingID.add(instanceIdentifier);

					actionControl.add(messageTrackingID);

					inReply.add(actionControl);
					
					// re-append the children so that inReplyTo comes before the manifest
					fromRoleNode = document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/fromRole").detach();
					fromServiceNode = document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/fromService").detach();
					Node manifest = document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/Manifest").detach();
					toRoleNode = document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/toRole").detach();
					toServiceNode = document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/toService").detach();
					
					Element messageControlNode = (Element)document.selectSingleNode(messageControl);
					// add() appends, so after the detach calls these six children end up last in
					// this order. Any other children of MessageControl stay in front of them.
					messageControlNode.add(fromRoleNode);
					messageControlNode.add(fromServiceNode);
					messageControlNode.add(inReply);
					messageControlNode.add(manifest);
					messageControlNode.add(toRoleNode);
					messageControlNode.add(toServiceNode);
					
					// A signal message carries no attachments, so the count is reset to 0.
					document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/Manifest/numberOfAttachments/CountableAmount").setText("0");
					
				}else{
					Tracer.debug("InReplyTo found in ServiceHeader. Modifying elements");
					// An existing inReplyTo keeps its action code; only the tracking id changes to
					// inReplyMessageID.
					document.selectSingleNode("/ServiceHeader/ProcessControl/ActivityControl/MessageControl/inReplyTo/ActionControl/messageTrackingID/InstanceIdentifier").setText(inReplyMessageID);
				}

			}
		}catch (NullPointerException npExc){
			Tracer.log(npExc);
			// A missing node in either branch surfaces here as a NullPointerException.
			throw new VelnonexException(npExc.getMessage());
		}

		// Validate the document according to the selected service header dtd
		Element root = document.getRootElement();
		// info: name of root element also used as name of DOCTYPE
		document.addDocType(root.getName(), null, dtdSource.getSystemId());

		 // If no namespace is set, change namespace in the whole document
		 // to the RNIF namespace
		 if (Namespace.NO_NAMESPACE.equals(root.getNamespace())) {
			 XmlUtil.changeNamespace(root, Namespace.NO_NAMESPACE,
					 "",
					 "http://www.rosettanet.org/RNIF/V02.00");
		 }
		Tracer.debug("Validating parsed service header against service header dtd... ");
		StringWriter errors = new StringWriter();
		boolean validationSuccess = Validator.validate(document, errors, dtdSource, true);
		if(validationSuccess){
			Tracer.debug("Validation successful.");
			return XmlUtil.serializePretty(document);
		}
		else{
			Tracer.debug(document.asXML());
			throw new VelnonexException("ShdrValErr", new Exception(errors.toString()));
		}
	}


	/**
	 * Method which creates a receipt acknowledgment and sets all necessary tags for a correct receipt acknowledge message.
	 * Creates the ReceiptAcknowledge with the <b>OriginalMessageDigest</b> element
	 * The created document will be validated using the provided dtd name.
	 * <br><br>
	 * @param originalMessageDigest The original messageDigest (used for the answer)
	 * @param dtdName
	 * @return The serialized document representing the ReceiptAcknowledge xml incl. the new DTD
	 * @throws VelnonexException If validation fails.
	 */
	public String createReceiptAcknowledge(String originalMessageDigest, InputSource dtdName) throws VelnonexException{
		Tracer.info("createReceiptAcknowledge()... originalMessageDigest:" + originalMessageDigest + " dtdName:"+dtdName.getSystemId());

		Document document = DocumentHelper.createDocument();
		// The root is created without a namespace, so the namespace step below always applies
		// here.
		Element root = document.addElement(REC_ACK_ROOT_TAG);

		// An empty digest leaves out NonRepudiationInformation, so the acknowledgment has only the
		// root element.
		if (!"".equalsIgnoreCase(originalMessageDigest)){

			Element nonRepudiation = createElement("NonRepudiationInformation");
			nonRepudiation.add(createElement("OriginalMessageDigest",originalMessageDigest));

			root.add(nonRepudiation);
		}
		
		// info: name of root element also used as name of DOCTYPE			
		document.addDocType(root.getName(), null, dtdName.getSystemId());
		
		 // If no namespace is set, change namespace in the whole document
		 // to the RNIF namespace
		if (Namespace.NO_NAMESPACE.equals(root.getNamespace())) {
		   // Moves the root and any NonRepudiationInformation into the RNIF namespace before
		   // validation.
		   XmlUtil.changeNamespace(root, Namespace.NO_NAMESPACE,
					 "", "http://www.rosettanet.org/RNIF/V02.00");
		}
		
		//Check if we create a valid ReceiptAcknowledge using Validator.validate(...) with the given dtd
		Tracer.debug("Validating created ReceiptAcknowledge against ReceiptAcknowledge dtd... ");
		StringWriter errors = new StringWriter();
		// Validation fails with RecAckValErr, carrying the validator's error text.
		boolean validationSuccess = Validator.validate(document, errors, dtdName, true);
		if(validationSuccess){
			Tracer.debug("Validation successful");
			return XmlUtil.serializePretty(document);
		}
		else{
			throw new VelnonexException("RecAckValErr", new Exception(errors.toString()));
		}
	}



	/**
	 * The RosettaNet document has an payload attached. This method validates the attached document.
	 * @param document the document to validate
	 * @param dtdName the input source
	 * @param dtdType 'xsd' for xml schema. Else handled as dtd
	 * @param withValidation if set to false, no validation is executed
	 * @return Serialized, validated version of the payload document.
	 * @throws VelnonexException If validation failed.
	 */
	public String parseServiceContent (Document document, InputSource dtdName, String dtdType, boolean withValidation) throws VelnonexException{
		Tracer.debug("parseServiceContent()... dtdPath:" + dtdName.getSystemId() + " dtdType: " +dtdType);

		// With validation off, the payload is serialized unchanged and no DOCTYPE is added.
		if (withValidation){
			try {
				// Check type of payload dtd (xsd or dtd)
				if ("XSD".equalsIgnoreCase(dtdType)){
					// A schema source is passed directly to the validator and the document's
					// DOCTYPE is left alone.
					Tracer.debug("Validating parsed service content against service content schema... ");
					StringWriter errors = new StringWriter();
					boolean res = Validator.validate(document, errors, dtdName, true);
					if (!res){
						throw new VelnonexException("SerConValErr", new Exception(errors.toString()));
					}
				}else{ // dtd
					// Validate the document according to the selected service content dtd, which is set as DOCTYPE.

					Tracer.debug("Validating parsed service content against service content dtd... ");
					// Any existing DOCTYPE is replaced by one built from the root element name and
					// dtdName's system id, so the DTD check uses the given DTD.
					DocumentType docType = new DefaultDocumentType(document.getRootElement().getName(), dtdName.getSystemId());
					document.setDocType(docType);
					StringWriter errors = new StringWriter();
					boolean res = Validator.validate(document, errors, dtdName, true);
					if (!res){
						Tracer.debug(document.asXML());
						throw new VelnonexException("SerConValErr", new Exception(errors.toString()));
					}
				}
				Tracer.debug("Validation successful.");
				// Only the XSD branch can reach this without a DOCTYPE, since the DTD branch has
				// just set one.
				if (document.getDocType() == null){
					Tracer.debug("Add missing doctype");
					document.addDocType(document.getRootElement().getName(), null, dtdName.getSystemId());
				}
			}
			catch (Exception ex) {
				// The SerConValErr thrown above is also caught here. The validator's error text
				// then survives only in the trace, and the rethrown exception carries just the
				// key.
				Tracer.log(ex);
				throw new VelnonexException("SerConValErr");
			}
		}
		
		return XmlUtil.serializePretty(document);
	}

	//	------------------ HELPER METHODS ------------------------------------------------------------------------------------

	/**
	 * @return the pip instance identifier set by the last service header creation or parsing. If this String is empty, a ServiceHeader creation hasn't been called yet.
	 */
	public String getCurrentInstanceId(){
		// Empty until a service header has been created or parsed as a business message on this
		// instance.
		return _newInstanceId;
	}
	
	
	/**
	 * Set by parseDeliveryHeader; empty until that has run on this instance.
	 */
	public String getCurrentMessageTrackingID(){
		return messageTrackingID;
	}

	/**
	 * @return The GlobalBusinessActionCode which was set for this RosettaNetMesssage Object
	 */
	public String getGlobalBusinessActionCode(){
		return globalBusinessActionCode;
	}


	/**
	 * Method which creates a new {@link org.dom4j.Element Element} object, with the given <b>elementName</b> as its tag name
	 * and the <b>elementValue</b> as the text in this Element.
	 * @param elementName The name of the element (=tag name)
	 * @param elementValue The value (=text) of the element.
	 * @return The new Element object - representing an xml-tag - with the given elementName and elementValue set.
	 */
	private Element createElement(String elementName, String elementValue){

		Element tmp = DocumentHelper.createElement(elementName);
		tmp.setText(elementValue);
		return tmp;
	}
	
	
	private Element createElement(String elementName){

		return DocumentHelper.createElement(elementName);
	}


	/**
	 * Method that returns the path to the rosettanet directory below the conf folder of the IBIS root directory
	 *
	 * @return The rosettanet dir.
	 */
	public static String getRosettaNetFolder() {
		String seperator = File.separator;
		String rnDir = seperator +"conf" + seperator + "rosettanet" + seperator;
		String ibisRootDir = IBISController.getIBISRootDirectory();
		// With a root directory "/opt/ibis" this returns "/opt/ibis/conf/rosettanet/" on Unix. The
		// trailing separator lets template names be appended directly.
		return ibisRootDir + rnDir;
	}
}
