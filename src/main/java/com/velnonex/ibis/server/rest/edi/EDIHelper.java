/*
 * Deploys and deletes EDI rule files sent as multipart uploads through the REST layer.
 * deployEDIFile reads the ruleFileName, ruleFile and qualifierFile parts into instance fields and
 * then picks a path. When a qualifier part is present, both files are uploaded as sent. Otherwise
 * the rule is parsed, its schema is chosen from layout and standard, qualifier integrity and
 * schema validity are checked, and the rule plus a derived qualifier are uploaded. The fields and
 * resultMessage carry state between these private steps and are never reset, so one instance holds
 * the state of a single upload.
 */
package com.velnonex.ibis.server.rest.edi;

import com.velnonex.ibis.configuration.ruleeditor.validation.RuleFileValidator;
import com.velnonex.ibis.configuration.ruleeditor.validation.ValidatorWorkerThread;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.plugins.edi.util.QualifierIntegrityValidator;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.Representation;

public class EDIHelper {

	/**
	 * Tracer object for this class
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer(EDIHelper.class);

	public static final String EDI_RULES_FILES_DEPLOYED_SUCCESSFULLY = "EDI rule files deployed successfully";
	
	

	public static final String CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE = "Rule file content is empty";

	public static final String ERROR_PARSING_MESSAGE = "Error parsing multipart/form-data content";

	/**
	 * Starts empty, so a request without a ruleFileName part fails the mandatory check in
	 * deployEDIFile.
	 */
	private String ruleFileName = "";
		
	private String ruleFileContent = null;

	private String qualifierContent = null;

	/**
	 * Set by the mere presence of a qualifierFile part, even an empty one. It decides which deploy
	 * path runs.
	 */
	private boolean isQualifierPresent = false;
	
	/**
	 * Collects outcome text for the client: failures append to it, and success replaces it with
	 * EDI_RULES_FILES_DEPLOYED_SUCCESSFULLY.
	 */
	private StringBuilder resultMessage = new StringBuilder("EDI rule file is not deployed.");

	/**
	 * Removes the rule through IBISController as object type EDIRule. Any failure is logged and
	 * rethrown as a VelnonexException that keeps the cause.
	 */
	public String deleteEdiRuleFile(String userName, String filename) throws VelnonexException { 
		String objectTypeEdi= "EDIRule";
		try {
			IBISController.getInstance().deleteObject(null, userName, filename, objectTypeEdi);
			return "Deleted Rulefile " + filename + " Successfully";
		} catch (Exception e) {
			TRACER.error(ERROR_PARSING_MESSAGE, e);
			throw new VelnonexException("Error in deletion of EDI Rules", e);
		}
	}

	
	public StringBuilder deployEDIFile(Representation representation, String user) throws VelnonexException {
        RestletFileUpload restletFileUpload = new RestletFileUpload();
        try {
        	// Parts are matched by field name, ignoring case. Unknown fields are skipped, and a
        	// repeated field overwrites the earlier value.
        	FileItemIterator fileItemIterator = restletFileUpload.getItemIterator(representation);
        	while (fileItemIterator.hasNext()) {
                FileItemStream fileItemStream = fileItemIterator.next();
                if ("ruleFileName".equalsIgnoreCase(fileItemStream.getFieldName())) {
                	ruleFileName = IOUtils.toString(fileItemStream.openStream(), StandardCharsets.UTF_8);
                } else if ("ruleFile".equalsIgnoreCase(fileItemStream.getFieldName())) {
                	ruleFileContent = IOUtils.toString(fileItemStream.openStream(), StandardCharsets.UTF_8);
                } else if ("qualifierFile".equalsIgnoreCase(fileItemStream.getFieldName())) {
                	qualifierContent = IOUtils.toString(fileItemStream.openStream(), StandardCharsets.UTF_8);
                	isQualifierPresent = true;
                }
			}

        	//rule file name and rule file content are mandatory
        	if (StringUtil.isNotSet(ruleFileName) || StringUtil.isNotSet(ruleFileContent)) {
        		TRACER.error("Request does not meet the requirements.");
        		resultMessage.append("Parameters \"rule_filename\" and \"rule_file\" are mandatory.");
				throw new VelnonexException(CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
			}
        	
        	if (isQualifierPresent) {
        		TRACER.debug("Qualifier data is present and hence request is from UI.");
        		deployWithoutValidation(user);
        	} else {
        		TRACER.debug("Qualifier data is not present and hence request is from restclient.");
        		deployWithValidation(user);
        	}
        	resultMessage = new StringBuilder(EDI_RULES_FILES_DEPLOYED_SUCCESSFULLY);
        	TRACER.info("Request executed successfully");
		} catch (Exception e) {
        	TRACER.error(ERROR_PARSING_MESSAGE + "- FileUpload Exception");
        	resultMessage.append(ERROR_PARSING_MESSAGE);
        	throw new VelnonexException(ERROR_PARSING_MESSAGE, e);
		}
        // Reached only on success, when the builder holds just the success text.
        return resultMessage;
	}


	/**
	 * Uploads the raw bytes unchanged, encoded with the platform default charset. The qualifier is
	 * stored under the same name as the rule.
	 */
	private void deployWithoutValidation(String user) throws VelnonexException {
		if (ruleFileContent != null) {
			EDIUtils.uploadEDIRule(ruleFileName, ruleFileContent.getBytes(), user);
		}

		if (qualifierContent != null) {
			EDIUtils.uploadEDIQualifierRule(ruleFileName, qualifierContent.getBytes());
		}
	}

	/**
	 * Validates the uploaded rule file and deploys it if it is valid
	 * @param user User who is trying to post
	 * @throws VelnonexException
	 */
	private void deployWithValidation(String user)
			throws VelnonexException {
		// The rule text must parse as XML; any exception from parsing propagates and is wrapped by
		// deployEDIFile.
		Document doc = XmlUtil.getDocument(new StringReader(ruleFileContent));
		Element root = doc.getRootElement();
		String schemaFileName = null;
		Document qualifierDoc = null;

		if(root != null) {
			// Missing layout or standard attributes read as empty strings. An empty or unknown
			// layout makes getSchemaFileName throw.
			String layout = root.attributeValue("layout", "");
			String standard  = root.attributeValue("standard","");
			schemaFileName  = getSchemaFileName(layout, standard);
			// The qualifier is taken from inside the rule document, and an empty Qualifier root is
			// used when none is found. A compact qualifier is expanded to a list, so later
			// validation always sees the list shape.
			qualifierDoc = EDIUtils.getQualifierDocumentFromRule(doc);
			if(qualifierDoc == null) {
				 qualifierDoc = DocumentHelper.createDocument(DocumentHelper.createElement("Qualifier"));
			}
			if(EDIUtils.isCompactQualifier(qualifierDoc.getRootElement())) {
				qualifierDoc = DocumentHelper.createDocument(EDIUtils.convertCompact2QualifierList(qualifierDoc.getRootElement()));
			}
		}
		
		// If no schema name was found, the rule is neither validated nor uploaded, and no
		// exception is raised.
		if(StringUtil.isSet(schemaFileName)){
			String schemaPath = createRepositorySchemaPath(schemaFileName);
			boolean isValid = this.validateQualifierAndRuleDocument(doc, qualifierDoc, schemaPath);
			//deploy document only if its is valid
			if(isValid) {
				deploy(doc, qualifierDoc, user);
			} else {
				throw new VelnonexException("EDI rule file validation failed");
			}
		} 
	}
	
	
	/**
	 * Before upload, the qualifier list is folded back into compact form and added under the rule
	 * root, unless an element with that qualified name already exists. This way the stored rule
	 * carries its qualifier, while the expanded list is also stored separately under the same file
	 * name.
	 */
	private void deploy(Document doc, Document qualifierDoc, String user) throws VelnonexException {
		if(qualifierDoc != null) {
			Element compactQ = EDIUtils.convertQualifierList2Compact(qualifierDoc.getRootElement());
			if(compactQ !=null && doc.getRootElement().element(compactQ.getQName())==null){
				doc.getRootElement().add(compactQ);
			}
		}
		EDIUtils.uploadEDIRule(this.ruleFileName, XmlUtil.documentToByteArray(doc), user);
		EDIUtils.uploadEDIQualifierRule(this.ruleFileName, XmlUtil.documentToByteArray(qualifierDoc));
	}

	/*
	 * Gets the appropriate schema file name based on layout and standard from
	 * rule file
	 */
	private String getSchemaFileName(String layout, String standard) throws VelnonexException {
		// Layout matching is case-sensitive, while standard matching ignores case. Layout hwed
		// with standard hl7 gives rule_hwed_hl7.xsd, hwed with any other standard gives
		// rule_hwed.xsd, and layout HWED throws.
		String schemaFileHwed = "rule_hwed.xsd";
		String schemaFileHwedHl7 = "rule_hwed_hl7.xsd";
		String schemaFileHwfpe = "rule_hwfpe.xsd";
		String schemaFileHwfpeGdv = "rule_hwfpe_gdv.xsd";
		String schemaFileMswed = "rule_mswed.xsd";
		String schemaFileFlatfile = "flatfile.xsd";

		TRACER.debug("getSchemaFileName(): layout=" + layout + "\tstandard="
				+ standard);

		String schemaFileName = "";
		if (layout == null) {
			return schemaFileName;
		}

		if (layout.equals("hwed")) {
			schemaFileName = schemaFileHwed;
			if ("HL7".equalsIgnoreCase(standard)) {
				schemaFileName = schemaFileHwedHl7;
			}
		} else if (layout.equals("hwfpe")) {
			schemaFileName = schemaFileHwfpe;
			if ("GDV".equalsIgnoreCase(standard)) {
				schemaFileName = schemaFileHwfpeGdv;
			}
		} else if (layout.equals("mswed")) {
			schemaFileName = schemaFileMswed;
		} else if (layout.equals("flatfile")) {
			schemaFileName = schemaFileFlatfile;
		} else {
			TRACER.debug("getSchemaFileName(): There is no schema for layout ["
					+ layout + "]");
			resultMessage.append("There is no schema for layout [" + layout + "]");
			// The exception carries no message; the reason is kept only in resultMessage.
			throw new VelnonexException();
		}
		return schemaFileName;
	}

	/*
	 * Creates the repository schema path
	 */
	private String createRepositorySchemaPath(String schemaFileName) {
		// For rule_mswed.xsd this yields a repository URL ending in
		// /Global/System/Schemas/EDI/rule_mswed.xsd, with spaces in the directory encoded as %20,
		// which RepositoryUtils then turns into a file path.
		String ruleSchemaRepositoryDir = "/Global/System/Schemas/EDI";
		String templateURL = "inubitrepository://"
				+ Misc.replace(ruleSchemaRepositoryDir, " ", "%20") + "/"
				+ schemaFileName;
		return RepositoryUtils.getRepositoryFilePath(templateURL);
	}

	/*
	 * Does the qualifier and rule document validation
	 */
	protected boolean validateQualifierAndRuleDocument(Document ruleDocument, Document ruleQualifierDocument, String schemaPath) {
		// The checks run in order and stop at the first failure, each appending its reason to
		// resultMessage. First a null rule is rejected, then qualifier integrity is checked for
		// non-flatfile layouts, and finally XML schema validity.
		if (ruleDocument == null) {
			// only for debug: no rule set
			if (TRACER.isDebugEnabled()) {
				TRACER.debug("validateQualifierAndRuleDocument(): rule not set correct!");
			}
			TRACER.debug("Error by qualifier validation");
			resultMessage.append("Rule file content is empty");
			return false;
		}
		// validate qualifier for non-flatfile layouts
		else if (isEDIRuleDocument(ruleDocument)) {
			QualifierIntegrityValidator qualifierIntegrityValidator = null;
			try {
				qualifierIntegrityValidator = new QualifierIntegrityValidator(ruleDocument, ruleQualifierDocument);
				qualifierIntegrityValidator.validate();
			} catch (VelnonexException e) {
				TRACER.debug("Error by qualifier validation");
				resultMessage.append("Error during qualifier validation");
				return false;
			}
		}
		// finally validate rule document against schema
		return validateRuleDocument(ruleDocument, schemaPath);
	}

	/**
	 * The flatfile layout in any letter case returns false, and so does an unset layout, so both
	 * skip the qualifier integrity check.
	 */
	private boolean isEDIRuleDocument(Document ruleDocument) {
		String ruleLayout = getRuleLayout(ruleDocument);
		if (StringUtil.isSet(ruleLayout)) {
			return !ruleLayout.equalsIgnoreCase("flatfile");
		} else {
			return false;
		}
	}

	protected String getRuleLayout(Document ruleDocument) {
		if (ruleDocument != null) {
			Element rootElement = ruleDocument.getRootElement();
			if (rootElement != null) {
				return rootElement.attributeValue("layout", "");
			}

		}
		return "";
	}

	/*
	 * Validates rule file
	 */
	private boolean validateRuleDocument(Document ruleDocument, String schemaPath) {
		// On failure the validator's error message is appended to resultMessage, so the client
		// sees the schema error text.
		RuleFileValidator validator = new RuleFileValidator(ruleDocument, schemaPath);
		ValidatorWorkerThread validatorThread = validator.getValidationThread();
		if (!validatorThread.isValid()) {
			// collect error message
			TRACER.debug("RuleEditorPanel.validateAgainstSchema(): validation failed!");
			String errorMsg = validatorThread.getErrorMessage();
			resultMessage.append(errorMsg);
			return false;
		}
		TRACER.debug("RuleEditorPanel.validateAgainstSchema(): validation OK !!!");
		return true;
	}
	
	/**
	 * Returns the correct Audit log identifier based on info if the document
	 * already exists within the repository
	 * 
	 * @param ruleFileName name of the EDI rule file
	 */
	public static String getAuditLogIdentifier(String ruleFileName) {
		// Only the existence check in the EDI data facade decides between the update and add audit
		// identifiers.
		if (ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().existsRule(ruleFileName)) {
			return "AuditLogUpdateEDIRules";
		} else {
			return "AuditLogAddEDIRules";
		}
	}


}
