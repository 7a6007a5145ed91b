package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.Validator;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.xml.sax.InputSource;

/**
 * A Helper class containing xml validations errors
 * as documents from Rosetta Net
 * 
 * see also: RosettaNet  
 * Implementation Framework: Core Specification
 * 
 */
public class RosettaNetException implements I_RosettaNetPropertyNames {

	/**
	 * The Tracer 
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(RosettaNetException.class); 

	/**
	 * The error string value. This indicates that the incoming request trans-port message has missing 
	 * or invalid required attributes for a digital signature.
	 */
	public static final String UNP_MESG_SIGNERR = "UNP.MESG.SIGNERR";
	
	/**
	 * The error string value. This indicates that the incoming request transport message has a missing or invalid preamble.  
	 */
	private static final String UNP_PRMB_READERR = "UNP.PRMB.READERR";

	/**
	 * The error string value. This indicates that the incoming request transport message has an invalid preamble.  
	 */
	private static final String UNP_PRMB_VALERR = "UNP.PRMB.VALERR";
	
	/**
	 * The error string value.
	 */
	private static final String UNP_DHDR_READERR = "UNP.DHDR.READERR";

	/**
	 * The error string value.
	 */
	private static final String UNP_DHDR_VALERR = "UNP.DHDR.VALERR";

	/**
	 * The error string value. This indicates that the incoming request transport message has a missing or invalid servicehead 
	 */
	private static final String UNP_SHDR_READERR = "UNP.SHDR.READERR";

	/**
	 * The error string value. This indicates that the servicehead of the incoming message
	 * does not conform to the RosettaNet Message Service Definition in the 
	 * intended destination. 
	 */
	private static final String UNP_SHDR_VALERR = "UNP.SHDR.VALERR";
	
	/**
	 * The error string value. This indicates that the incoming message manifest does not conform
	 * to the RosettaNet Message Service Definition. 
	 */
	private static final String UNP_SHDR_MNFSTERR = "UNP.SHDR.MNFSTERR";

	/**
	 * The error string value. This indicates that the global usage code of the 
	 * incoming message conflicts with the message order range for a Service Transaction 
	 * in the Current Message Service Sequence. 
	 */
	public static final String UNP_MESG_SEQERR = "UNP.MESG.SEQERR";

	/**
	 * The error string value. The incoming message is a Receipt message, but the 
	 * Global Usage Code does not match the Global Usage Code of the request message
	 * in the Current Service Transaction. 
	 */
	private static final String UNP_MESG_RESPTYPERR = "UNP.MESG.RESPTYPERR";

	/**
	 * The error string value. This indicates that the service content could not be decrypted 
	 * correctly due to any failure. This can be caused when the encrypted service content is indecipherable.
	 */
	public static final String UNP_MESG_DCRYPTERR = "UNP.MESG.DCRYPTERR";

	/**
	 * The error string value. This indicates that the incoming service content has a missing or invalid service content. 
	 */
	private static final String UNP_SCON_READERR = "UNP.SCON.READERR";

	/**
	 * The error string value. This indicates that the incoming service content has an invalid service content.
	 */
	private static final String UNP_SCON_VALERR = "UNP.SCON.VALERR";

	/**
	 * The error string value. This indicates that the service content was incorrectly packaged,
	 * e.g. the incoming message does not have a well-formed multipart MIME structure 
	 */
	private static final String PKG_MESG_GENERR = "PKG.MESG.GENERR";

	/**
	 * The error string value.
	 */
	private static final String PRF_ACTN_GENERR = "PRF.ACTN.GENERR";

	/**
	 * The error string value. This indicates that the incoming service content
	 * does not conform to the RosettaNet PIP.
	 */
	private static final String PRF_DICT_VALERR = "PRF.DICT.VALERR";

	/**
	 * The error string value. This indicates that the incoming request message has missing 
     * or invalid required attributes or is not recognized by the RosettaNet Implementation.
	 */
	public static final String UNP_MESG_GENERR = "UNP.MESG.GENERR";
	
	
	/**
	 * entity name for preamble error message
	 */
	private static final String ENTITY_INSTANCE_PREAMBLE = "Preamble";
	
	/**
	 * entity name for service header error message
	 */
	private static final String ENTITY_INSTANCE_SERVICE_HEADER = "ServiceHeader";

	/**
	 * entity name for service content error message
	 */
	private static final String ENTITY_INSTANCE_SERVICE_CONTENT = "ServiceContent";

	/**
	 * exception type for general errors
	 */
	private static final String EXCEPTION_TYPE_GENERAL = "General Exception";

	/**
	 * Element for Exception.xml
	 */
	public static final String ROOT_TAG = "Exception";

	/**
	 * Element for Notification of Failure format
	 */
	public static final String NOF_ROOT_TAG = "Pip0A1FailureNotification";
	
	/**
	 * The name of the 0A1 xml file structure
	 */
	private static final String NOF_XML_FILE = "Pip0A1FailureNotification.xml";
	
	/**
	 * The name of the Exception xml file structure
	 */
	private static final String EXCEPTION_XML_FILE = "Exception.xml";
	
	/**
	 * The DTD source of the Exception xml structure
	 */
	private InputSource _dtdNameException;

	/**
	 * The DTD source of the 0A1 xml structure
	 */
	private InputSource _dtdNameNoF;

	/**
	 * Logging 
	 */
	private final boolean isDebugEnabled = Tracer.isDebugEnabled();


	/**
	 * The two DTD sources are held for every later call. Their system ids become the doctype of
	 * each generated document, and each source is also what that document is validated against.
	 */
	public RosettaNetException(InputSource dtdNameException, InputSource dtdNameNoF) {
		_dtdNameException = dtdNameException;
		_dtdNameNoF = dtdNameNoF;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getUnpMesgSignerrStr (){
		// Instance accessors over the static codes. Several codes are private, so callers holding
		// an instance reach them only through these methods.
		return UNP_MESG_SIGNERR;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getUnpPrmbReaderrStr (){
		return UNP_PRMB_READERR;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getUnpPrmbValerrStr (){
		return UNP_PRMB_VALERR;
	}

	/**
	 * Provides the error string 
	 */
	public String getUnpDhdrReaderrStr (){
		return UNP_DHDR_READERR;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getUnpDhdrValerrStr (){
		return UNP_DHDR_VALERR;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getUnpShdrReaderrStr (){
		return UNP_SHDR_READERR;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getUnpShdrValerrStr (){
		return UNP_SHDR_VALERR;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getUnpShdrMnfsterrStr (){
		return UNP_SHDR_MNFSTERR;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getUnpMesgSeqerrStr (){
		return UNP_MESG_SEQERR;
	}

	/**
	 * Provides the error string 
	 */
	public String getUnpMesgResptyperrStr (){
		return UNP_MESG_RESPTYPERR;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getUnpMesgDcrypterrStr (){
		return UNP_MESG_DCRYPTERR;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getUnpSconReaderrStr (){
		return UNP_SCON_READERR;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getUnpSconValerrStr (){
		return UNP_SCON_VALERR;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getPkgMesgGenerrStr (){
		return PKG_MESG_GENERR;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getPrfActnGenerrStr (){
		return PRF_ACTN_GENERR;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getPrfDictValerrStr (){
		return PRF_DICT_VALERR;
	}
	
	/**
	 * Provides the error string 
	 */
	public String getUnpMesgGenerrStr (){
		return UNP_MESG_GENERR;
	}
	

	
	
	/**
	 * This Document is used for incoming requests that could not be
	 * handled BEYOND the rosettaNet service header (ITB stuff follows)
	 * 
	 * @param freeErrorText : A default text
	 * @return Document: The exception document
	 */
	public Document getPrfActnGenerrDoc(String freeErrorText){
		// Uses the debug flag read when this instance was created. A later change of trace level
		// does not affect this guard.
		if (isDebugEnabled)
			Tracer.log("getUnpShdrReaderrDoc() -> creating PRF.ACTN.GENERR exception, freeErrorText:"
				+ freeErrorText);
			// Reported against the service header component, with the general exception type, like
			// the other header-level errors.
			return buildExceptionDocument(
				PRF_ACTN_GENERR,
				freeErrorText,
				ENTITY_INSTANCE_SERVICE_HEADER,
				EXCEPTION_TYPE_GENERAL);
	}

	/**
	 * This Document is used for incoming requests that could not be
	 * handled on RosettaNet Level
	 * 
	 * @param freeErrorText : A default text
	 * @return Document: The exception document
	 */
	public Document getUnpMesgSignerrDoc(String freeErrorText){
		if (isDebugEnabled)
			Tracer.log("getUnpMegSignerrExcDoc() -> creating UNP_MESG_SIGNERR exception, freeErrorText:"
				+ freeErrorText);
			// Signature errors are attributed to the preamble component.
			return buildExceptionDocument(
				UNP_MESG_SIGNERR,
				freeErrorText,
				ENTITY_INSTANCE_PREAMBLE,
				EXCEPTION_TYPE_GENERAL);
	}
	
	
	/**
	 * This Document is used for failing decrypting of an incoming message.
	 * 
	 * @param freeErrorText : A default text
	 * @return Document: The exception document
	 */
	public Document getUnpMesgDcrypterrDoc(String freeErrorText){
		if (isDebugEnabled)
			Tracer.log("getUnpMesgDcrypterrDoc() -> creating UNP_MESG_SIGNERR exception, freeErrorText:"
				+ freeErrorText);
			// Decryption failures are attributed to the service content component.
			return buildExceptionDocument(
				UNP_MESG_DCRYPTERR,
				freeErrorText,
				ENTITY_INSTANCE_SERVICE_CONTENT,
				EXCEPTION_TYPE_GENERAL);
	}

	/**
	 * This Document is used for failing validation of service header manifest
	 * 
	 * @param freeErrorText : A default text
	 * @return Document: The exception document
	 */
	public Document getUnpShdrMnfsterrDoc(String freeErrorText){
		if (isDebugEnabled)
			Tracer.log("getUnpShdrMnfsterrDoc() -> creating UNP_MESG_SIGNERR exception, freeErrorText:"
				+ freeErrorText);
			// Manifest errors belong to the service header, not to the content they list.
			return buildExceptionDocument(
				UNP_SHDR_MNFSTERR,
				freeErrorText,
				ENTITY_INSTANCE_SERVICE_HEADER,
				EXCEPTION_TYPE_GENERAL);
	}

	
	/**
	 * This Document is used for incoming requests that could not be
	 * handled on RosettaNet Level
	 * 
	 * @param freeErrorText : A default text
	 * @return Document: The exception document
	 */
	public Document getUnpShdrReaderrDoc(String freeErrorText){
		if (isDebugEnabled)
			Tracer.log("getUnpShdrReaderrDoc() -> creating UNP_SHDR_READERR exception, freeErrorText:"
				+ freeErrorText);
			return buildExceptionDocument(
				UNP_SHDR_READERR,
				freeErrorText,
				ENTITY_INSTANCE_SERVICE_HEADER,
				EXCEPTION_TYPE_GENERAL);
	}
	
	/**
	 * This Document is used for incoming requests that could not be
	 * handled on RosettaNet Level
	 * 
	 * @param freeErrorText : A default text
	 * @return Document: The exception document
	 */
	public Document getUnpShdrValerrDoc(String freeErrorText){
		if (isDebugEnabled)
			Tracer.log("getUnpShdrValerrDoc() -> creating UNP_SHDR_VALERR exception, freeErrorText:"
				+ freeErrorText);
			return buildExceptionDocument(
				UNP_SHDR_VALERR,
				freeErrorText,
				ENTITY_INSTANCE_SERVICE_HEADER,
				EXCEPTION_TYPE_GENERAL);
	}
	
	/**
	 * This Document is used for incoming requests that could not be
	 * handled on RosettaNet Level
	 * 
	 * @param freeErrorText : A default text
	 * @return Document: The exception document
	 */
	public Document getUnpSconReaderrDoc(String freeErrorText){
		if (isDebugEnabled)
			Tracer.log("getUnpSconReaderrDoc() -> creating UNP_MESG_SIGNERR exception, freeErrorText:"
				+ freeErrorText);
			// Read errors of the service content use the service content component.
			return buildExceptionDocument(
				UNP_SCON_READERR,
				freeErrorText,
				ENTITY_INSTANCE_SERVICE_CONTENT,
				EXCEPTION_TYPE_GENERAL);
	}

	/**
	 * This Document is used for incoming requests that could not be
	 * handled on RosettaNet Level
	 * 
	 * @param freeErrorText : A default text
	 * @return Document: The exception document
	 */
	public Document getUnpSconValerrDoc(String freeErrorText){
		if (isDebugEnabled)
			Tracer.log("getUnpSconValerrDoc() -> creating UNP_MESG_SIGNERR exception, freeErrorText:"
				+ freeErrorText);
			// Validation errors of the service content use the same component as read errors and
			// differ only in the exception code.
			return buildExceptionDocument(
				UNP_SCON_VALERR,
				freeErrorText,
				ENTITY_INSTANCE_SERVICE_CONTENT,
				EXCEPTION_TYPE_GENERAL);
	}
	
	
	
	/**
	 * Builds an exception Document
	 * 
	 * @param globMessExcCode : Exception code 
	 * @param FREE_FORM_TEXT : A Free text with an further error message
	 * @param globMessCompCode : Specifies the component in which the error occurred (compare rosettaNet dictionary)
	 * @param globMessExcTypeCode : The exception type code
	 * @return The exception Document 
	 */
	private Document buildExceptionDocument(String globMessExcCode, String FREE_FORM_TEXT, 
			String globMessCompCode, String globMessExcTypeCode) {
			// Each call loads a fresh copy of the Exception template from the RosettaNet folder,
			// so filling in values never alters what later calls start from.
			Document document = XmlUtil.getDocument(RosettaNetMessage.getRosettaNetFolder() + EXCEPTION_XML_FILE);
			// values to set
			String globMesExcCode =
					"/"+ROOT_TAG+"/ExceptionDescription/errorClassification/GlobalMessageExceptionCode";
			String errorDescText ="/"+ROOT_TAG+"/ExceptionDescription/errorDescription/FreeFormText";
			String globMesCompCode =
					"/"+ROOT_TAG+"/ExceptionDescription/offendingMessageComponent/GlobalMessageComponentCode";
			String excTypeCode="/"+ROOT_TAG+"/GlobalExceptionTypeCode";
			
			// set values
			Node node = document.selectSingleNode(globMesExcCode);
			// A value is written only when the template node exists and is empty. Text already in
			// the template wins over the argument, and a path missing from the template is skipped
			// without an error.
			if(node != null && "".equals(node.getText()))
				node.setText(globMessExcCode);

			node = document.selectSingleNode(errorDescText);
			if(node != null && "".equals(node.getText()))
				node.setText(FREE_FORM_TEXT);

			node = document.selectSingleNode(globMesCompCode);
			if(node != null && "".equals(node.getText()))
				node.setText(globMessCompCode);

			
			node = document.selectSingleNode(excTypeCode);
			if(node != null && "".equals(node.getText()))
				node.setText(globMessExcTypeCode);
			
			// validate message against rosettaNet dtd
			Element root = document.getRootElement();
			// The doctype is attached before validation because the DTD check reads it. Its system
			// id comes from the InputSource given to the constructor, so that source must be set.
			document.addDocType(root.getName(), null, _dtdNameException.getSystemId());
			Tracer.debug("Validating exception against RosettaNet Exception dtd... " + _dtdNameException);
			// validate Exception against DTD
			boolean validationSuccess = false;
			// Validation here is advisory only. An VelnonexException is caught and logged, a false
			// result is simply not logged, and the document is returned either way.
			try {
				validationSuccess = Validator.validate(document, new StringWriter(), _dtdNameException, false);
			} catch (VelnonexException velnonexExc){
				Tracer.debug("Error validating the RosettaNet exception message!!!! Nevertheless the message will be send.");
			}
			if(validationSuccess) {
				Tracer.debug("Validation successful: " + validationSuccess);
			}
			// set the RosettaNet namespace if the root element has none
			if(Namespace.NO_NAMESPACE.equals(document.getRootElement().getNamespace())) {
				XmlUtil.changeNamespace(document.getRootElement(), Namespace.NO_NAMESPACE, "",
						"http://www.rosettanet.org/RNIF/V02.00");
			}
			return document;
	}
	
	
	/**
	 * Builds an Notification of Failure Document
	 * 
	 * @param propHandler : to determine Properties from
	 * @param pipGlobalProcessIndicatorCode
	 * @param pipGlobalBusinessActionCode
	 * @param pipVersionIdentifier
	 * @param pipInstanceIdentifier
	 * @param failedInitiatingDocumentDateTime
	 * @param failedInitiatingDocumentIdentifier
	 * @param originalMessageTrackingID
	 * @param thisDocumentIdentifier
	 * @param errorMessage
	 * @return The String representing the 0A1 document
	 * @throws VelnonexException
	 */
	public String buildNofDocument(IBISPropertyHandler propHandler, String pipGlobalProcessIndicatorCode 
			,String pipGlobalBusinessActionCode, String pipVersionIdentifier, String pipInstanceIdentifier,
			String failedInitiatingDocumentDateTime, String failedInitiatingDocumentIdentifier, String originalMessageTrackingID,
			String thisDocumentIdentifier, String errorMessage) throws VelnonexException{
		Tracer.debug("buildNofDocument()... pipGloBusActCode:" + pipGlobalBusinessActionCode +
				", instanceId:" + pipInstanceIdentifier + ", originalDateTime:" +
				failedInitiatingDocumentDateTime + ", docIdentifier:" + thisDocumentIdentifier +
				", pipCodeOriginalMessage:" + pipGlobalProcessIndicatorCode + ", versionIdentifier:" +
				pipVersionIdentifier + ", errorMessage" + errorMessage);
		
		// some constants 
		final String supplyChainCodeIT = "Information Technology";
		final String supplyChainCodeEC = "Electronic Components";
		// get my/partners DUNS number .....TODO use other ids, like postal addresses?
		// gather all values from properties
		final String fromContactName = propHandler.getProperty("NOF_MyName", "");
		final String fromEmailAddress = propHandler.getProperty("NOF_MyEmail", "");
		final String fromFax = propHandler.getProperty("NOF_MyFax", "");
		final String fromPhone = propHandler.getProperty("NOF_MyPhone", "");
		final String fromPartnerGlobalBusId = propHandler.getProperty("SenderDUNS", "");
		String fromGlobalSupplyChainCode = "";
		// The flag defaults to false, so a missing or false property yields the electronic
		// components code. There is no third option.
		if (propHandler.getBoolProperty("NOF_MyItIndustry", false) ) {
			fromGlobalSupplyChainCode = supplyChainCodeIT;
		} else fromGlobalSupplyChainCode = supplyChainCodeEC;
		final String fromPartnerRoleClasCode = propHandler.getProperty("NOF_MyClassificationCode", "");
		final String toContactName = propHandler.getProperty("NOF_PartnerName", "");
		final String toEmailAddress = propHandler.getProperty("NOF_PartnerEmail", "");
		final String toPhone = propHandler.getProperty("NOF_PartnerPhone", "");
		final String toFax = propHandler.getProperty("NOF_PartnerFax", "");
		final String toPartnerGlobalBusId = propHandler.getProperty("RecipientDUNS", "");
		String toGlobalSupplyChainCode = "";
		if (propHandler.getBoolProperty("NOF_PartnerItIndustry", false) ) {
			toGlobalSupplyChainCode = supplyChainCodeIT;
		} else toGlobalSupplyChainCode = supplyChainCodeEC;
		final String toPartnerRoleClasCode = propHandler.getProperty("NOF_PartnerClassificationCode", "");
		
		// build the 0A1 document
		Element nofElement = DocumentHelper.createElement(NOF_ROOT_TAG);
		Document nofDocument = DocumentHelper.createDocument(nofElement);
		
		
		
		Element actionControl =null;
		Element actionIdentity = null;
		Element processIdentity = null;
		Element fromRole = null;
		Element toRole = null;
		Element partnerRoleDescription = null;
		Element partnerDescription = null;
		Element businessDescription = null;
		Element contactInformation = null;
		/* 
		 * actionControl
		 *     - actionIdentity
		 *     - messageTrackingID
		 */
		actionControl = nofElement.addElement("ActionControl");
		actionIdentity = actionControl.addElement("ActionIdentity");
		actionIdentity.addElement("GlobalBusinessActionCode").setText(pipGlobalBusinessActionCode);
		actionControl.addElement("messageTrackingID").addElement("InstanceIdentifier").setText(originalMessageTrackingID);
		/*  
		 * failedInitiatingDocumentDateTime
		 * failedInitiatingDocumentIdentifier
		 */
		if (StringUtil.isSet(failedInitiatingDocumentDateTime))
			nofElement.addElement("failedInitiatingDocumentDateTime").addElement("DateTimeStamp")
				.setText(failedInitiatingDocumentDateTime);
		if (StringUtil.isSet(failedInitiatingDocumentIdentifier))
			nofElement.addElement("failedInitiatingDocumentIdentifier").addElement("ProprietaryDocumentIdentifier")
				.setText(failedInitiatingDocumentIdentifier);
		/* 
		 * fromRole
		 *     -PartnerRoleDescription
		 *     	-ContactInformation
		 *     	    -contactName
		 *     	    -EmailAddress
		 *     	    -facsimileNumber
		 *     	    -telephoneNumber
		 *     	-GlobalPartnerRoleClassificationCode
		 *     	-PartnerDescription
		 *     	    -BusinessDescription
		 *     	        -GlobalBusinessIdentifier
		 *     	        -GlobalSupplyChainCode
		 *     	    -GlobalPartnerClassificationCode
		 */
		fromRole = nofElement.addElement("fromRole");
		partnerRoleDescription= fromRole.addElement("PartnerRoleDescription");
		contactInformation= partnerRoleDescription.addElement("ContactInformation");
		contactInformation.addElement("contactName").addElement("FreeFormText").setText(fromContactName);
		contactInformation.addElement("EmailAddress").setText(fromEmailAddress);
		// Fax is the only optional sender contact field. Name, email and phone elements are always
		// written, even when their properties are empty.
		if (StringUtil.isSet(fromFax)) 
			contactInformation.addElement("facsimileNumber").addElement("CommunicationsNumber").setText(fromFax);
		contactInformation.addElement("telephoneNumber").addElement("CommunicationsNumber").setText(fromPhone);
		// The sender's role classification is a fixed literal, not a property. This document
		// always presents its sender as the failure notifier.
		partnerRoleDescription.addElement("GlobalPartnerRoleClassificationCode").setText("PIP Failure Notifier");
		partnerDescription = partnerRoleDescription.addElement("PartnerDescription");
		businessDescription = partnerDescription.addElement("BusinessDescription");
		businessDescription.addElement("GlobalBusinessIdentifier").setText(fromPartnerGlobalBusId);
		businessDescription.addElement("GlobalSupplyChainCode").setText(fromGlobalSupplyChainCode);
		partnerDescription.addElement("GlobalPartnerClassificationCode").setText(fromPartnerRoleClasCode);
		/* 
		 * GlobalDocumentFunctionCode
		 */
		nofElement.addElement("GlobalDocumentFunctionCode").setText("Request");
		/* 
		 * ProcessIdentity
		 *     		- GlobalProcessIndicatorCode
		 *     		- InstanceIdentifier
		 *     		- VersionIdentifier
		 */
		processIdentity = nofElement.addElement("ProcessIdentity");
		processIdentity.addElement("GlobalProcessIndicatorCode").setText(pipGlobalProcessIndicatorCode);
		processIdentity.addElement("InstanceIdentifier").setText(pipInstanceIdentifier);
		processIdentity.addElement("VersionIdentifier").setText(pipVersionIdentifier);
		
		/* 
		 * ErrorText/Exceptioncode
		 */
		nofElement.addElement("reason").addElement("FreeFormText").setText(errorMessage);
		/* 
		 * thisDocumentGenerationDateTime
		 */
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd'T'HHmmss.SSS'Z'");
		formatter.setTimeZone (TimeZone.getTimeZone("UTC"));
		nofElement.addElement("thisDocumentGenerationDateTime").addElement("DateTimeStamp")
			.setText(formatter.format(new Date()));
		/* 
		 * thisDocumentIdentifier
		 */
		nofElement.addElement("thisDocumentIdentifier").addElement("ProprietaryDocumentIdentifier")
				.setText(thisDocumentIdentifier);
		/* 
		 * toRole
		 *     -PartnerRoleDescription
		 *     	-ContactInformation
		 *     	    -contactName
		 *     	    -EmailAddress
		 *     	    -facsimileNumber
		 *     	    -telephoneNumber
		 *     	-GlobalPartnerRoleClassificationCode
		 *     	-PartnerDescription
		 *     	    -BusinessDescription
		 *     	        -GlobalBusinessIdentifier
		 *     	        -GlobalSupplyChainCode
		 *     	    -GlobalPartnerClassificationCode
		 */
		toRole = nofElement.addElement("toRole");
		partnerRoleDescription= toRole.addElement("PartnerRoleDescription");
		// The receiver's whole ContactInformation block depends on the contact name alone. With no
		// name set, email, phone and fax are dropped even if those properties have values.
		if (StringUtil.isSet(toContactName)) { // don't add contact name, phone, mail if not set
			contactInformation = partnerRoleDescription.addElement("ContactInformation");
			contactInformation.addElement("contactName").addElement("FreeFormText").setText(toContactName);
			contactInformation.addElement("EmailAddress").setText(toEmailAddress);
			if (StringUtil.isSet(toFax)) 
				contactInformation.addElement("facsimileNumber").addElement("CommunicationsNumber").setText(toFax);
			contactInformation.addElement("telephoneNumber").addElement("CommunicationsNumber").setText(toPhone);
		}
		// Fixed literal for the receiving role, paired with the sender's fixed role above.
		partnerRoleDescription.addElement("GlobalPartnerRoleClassificationCode").setText("Failure Report Administrator");
		partnerDescription = partnerRoleDescription.addElement("PartnerDescription");
		businessDescription = partnerDescription.addElement("BusinessDescription");
		businessDescription.addElement("GlobalBusinessIdentifier").setText(toPartnerGlobalBusId);
		businessDescription.addElement("GlobalSupplyChainCode").setText(toGlobalSupplyChainCode);
		partnerDescription.addElement("GlobalPartnerClassificationCode").setText(toPartnerRoleClasCode);
		
		
		
		// validate message against rosettaNet dtd
		nofDocument.addDocType(nofElement.getName(), null, _dtdNameNoF.getSystemId());
		Tracer.debug("Validating created NoF service content against Notification of Failure dtd... " + _dtdNameNoF);
		StringWriter errors = new StringWriter();
		boolean validationSuccess = Validator.validate(nofDocument, errors , _dtdNameNoF, false);
		Tracer.debug("Validation successful: " + validationSuccess);
		if(!validationSuccess){
			Tracer.debug(errors.toString());
			throw new VelnonexException("Validation of 0A1 service content failed.");
		}
		// The result is the serialized text, not the Document. The doctype added for validation
		// stays part of that output.
		return XmlUtil.serializePretty(nofDocument);
	}
	
	
	/**
	 * Set the partner role specific values in the 0A1 xml structure
	 * 
	 * @param doc
	 * @param contactName
	 * @param phone
	 * @param fax
	 * @param emailAddress
	 * @param partnerRoleClasCode
	 * @param partnerGlobalBusId
	 * @param globalSupplyChainCode
	 * @param fromRole Specifies if the partner role is the sender (<code>true</code>) or the receiver of the message
	 * @return
	 * @throws VelnonexException
	 */
	private Document setNoFRoleElementValues(Document doc, String contactName, String phone, String fax, String emailAddress,
			String partnerRoleClasCode, String partnerGlobalBusId, String globalSupplyChainCode, 
			String globalPartnerClassCode, boolean fromRole)
																	throws VelnonexException {
		Tracer.debug("setNoFRoleElementValues()...Document doc, contactName:" + contactName + " phone:" + phone + 
				" emailAddress:" + emailAddress + " partnerRoleClasCode:" + partnerRoleClasCode + 
				" partnerGlobalBusId:" + partnerGlobalBusId + " globalSupplyChainCode:" + globalSupplyChainCode +
				" globalPartnerClassCode" + globalPartnerClassCode+ " fromRole:" + fromRole);
		Document doc0A1 = doc;
		String nofRoot = "/Pip0A1FailureNotification/";
		String fromTo = "";
		// The flag picks which role subtree all the XPaths below point into.
		if (fromRole) fromTo = "fromRole/"; else fromTo = "toRole/";
		String contactNameXpath = nofRoot + fromTo + "PartnerRoleDescription/ContactInformation/contactName/FreeFormText";
		String emailAddressXpath = nofRoot + fromTo + "PartnerRoleDescription/ContactInformation/EmailAddress";
		String faxXpath = nofRoot + fromTo + "PartnerRoleDescription/ContactInformation/facsimileNumber/CommunicationsNumber";
		String phoneXpath = nofRoot + fromTo + "PartnerRoleDescription/ContactInformation/telephoneNumber/CommunicationsNumber";
		String partnerRoleClassXpath =  nofRoot + fromTo + "PartnerRoleDescription/GlobalPartnerRoleClassificationCode";
		String gloBusIdentifierXptah = nofRoot + fromTo + "PartnerRoleDescription/PartnerDescription/BusinessDescription/GlobalBusinessIdentifier"; 
		String globSupplyChainCodeXpath =  nofRoot + fromTo + "PartnerRoleDescription/PartnerDescription/BusinessDescription/GlobalSupplyChainCode";
		String globPartnerClassCodeXpath = nofRoot + fromTo + "PartnerRoleDescription/PartnerDescription/GlobalPartnerClassificationCode";
		
		// set partner role specific values
		doc0A1 = setNodeText(doc0A1, contactNameXpath, contactName);
		doc0A1 = setNodeText(doc0A1, emailAddressXpath, emailAddress);
		// Fax is optional -> only set it if it is defined
		if (!"".equalsIgnoreCase(fax))  {
			Node faxNode = doc0A1.selectSingleNode(faxXpath);
			if (faxNode != null) {
				doc0A1 = setNodeText(doc0A1, faxXpath, fax);
			}else faxNode.getParent().detach();
		}
		// As with every field here, setNodeText leaves a node alone when it already holds text.
		doc0A1 = setNodeText(doc0A1, phoneXpath, phone);
		doc0A1 = setNodeText(doc0A1, partnerRoleClassXpath, partnerRoleClasCode);
		doc0A1 = setNodeText(doc0A1, gloBusIdentifierXptah, partnerGlobalBusId);
		doc0A1 = setNodeText(doc0A1, globSupplyChainCodeXpath, globalSupplyChainCode);
		doc0A1 = setNodeText(doc0A1, globPartnerClassCodeXpath, globalPartnerClassCode);
		
			
		return doc0A1;
	}
	
	/**
	 * Sets the text of the node specified by a xpath
	 * @param doc
	 * @param nodeXPath The Xpath of the node
	 * @param nodeText The new node text
	 * @return The document with changed values
	 * @throws VelnonexException if the node specified by the xpath could not be found in the document 
	 */
	private Document setNodeText(Document doc, String nodeXPath, String nodeText) throws VelnonexException {
		if (isDebugEnabled)
			Tracer.debug("setNodeText()...Document doc, nodeXPath:" + nodeXPath +  " nodeText:" + nodeText); 
			
		Document _doc = doc;
		// XPath is evaluated from the document root, so callers must pass absolute paths like the
		// ones built above.
		Node node = _doc.selectSingleNode(nodeXPath);
		  if (node != null) {
			  // A null text or a non-empty node leaves the document unchanged. Only a missing node
			  // is treated as an error, reported with the code CreateNofErr and the XPath.
			  if (nodeText != null && "".equals(node.getText()))
				  node.setText(nodeText);
			  return _doc;
		  } else throw new VelnonexException("CreateNofErr", nodeXPath);
	}
}
