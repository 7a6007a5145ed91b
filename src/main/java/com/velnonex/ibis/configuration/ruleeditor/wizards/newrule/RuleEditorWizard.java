/*
 * Builds a wizard that yields a new rule document from one of several sources: an imported rule
 * file, a server download chosen through the blank-rule or EDIFACT, X12 and HL7 import panels, or
 * an IDoc schema. The constructor registers the method selector and blank panels, then loads each
 * standard's content.xml from the repository and detaches the parts each import panel needs. A
 * standard whose content fails to load gets no panel. Panels write their choices into the shared
 * model, and finishWizard reads those keys to build resultDocument, which getDocument returns
 * afterwards.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.newrule;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.ruleeditor.EDIRuleDownloader;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.xpath.XPathUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RuleEditorWizard
 * 
 *  This Wizard allows to create a Rule for an EDI Template
 *	Therefore you can choose to load a existing Rule, create a blank Rule or 
 *	import a EDI-Template
 */
public class RuleEditorWizard extends DefaultWizard {

	private final Logger logger = LoggerFactory.getLogger( RuleEditorWizard.class );

	/**
	 * Panel keys passed to addPanel; X12ImportPanel refers to PANEL_X12 when naming itself the
	 * finish panel.
	 */
	static final String PANEL_METHOD_SELECTION = "MethodSelectorPanel";
	static final String PANEL_BLANK = "BlankRulePanel";

	static final String PANEL_X12 = "X12ImportPanel";
	static final String PANEL_EDIFACT = "EDIFACTImportPanel";
	static final String PANEL_HL7 = "HL7ImportPanel";

	/**
	 * Holds the result built by finishWizard and stays null until a branch there assigns it;
	 * transient keeps it out of Java serialization.
	 */
	private transient Document resultDocument = null;

	public RuleEditorWizard(int type) {
		super( WizardMode.NEW );
		addPanel( PANEL_METHOD_SELECTION, new MethodSelectorPanel() );
		// The type argument is used only by the blank-rule panel.
		addPanel( PANEL_BLANK, new BlankRulePanel( type ) );

		maybeAddAdditionalPanels();
	}

	/**
	 * Adds the import panels and warns if any EDI specification content is missing.
	 */
	private void maybeAddAdditionalPanels() {

		// The non-short-circuit &= makes all three loaders run even after one fails, so one
		// missing standard does not stop the others from being added, and a single warning covers
		// any failure.
		boolean r = addEDIFactImportPanel();
		r &= addX12ImportPanel();
		r &= addHL7ImportPanel();

		if ( !r ) {
			IBISMessage.getInstance().showWarning( this,
					BasePanel.getLangString( "REErrorIGMLNotFound" ), BasePanel.getLangString( "Warning" ) );
		}
	}

	private boolean addHL7ImportPanel() {

		try {
			Document content = getEDISpecificationContentFromRepository( "HL7" );
			List<Node> hl7Nodes = XPathUtil.evaluateXPathAsNodeList(content, "//HL7");
			// Only the first HL7 element is used; detaching it removes it from the loaded document
			// so the panel holds it on its own.
			addHL7ImportPanel( (Element) hl7Nodes.get( 0 ).detach() );

			return true;

		} catch (VelnonexException e) {
			logger.error( "HL7 content file not found on the server!" );
			return false;
		}
	}

	private boolean addX12ImportPanel() {

		try {
			Document content = getEDISpecificationContentFromRepository( "X12" );
			// InfoTexts is detached before the standard element is looked up, and that same
			// element goes to the panel together with the X12 part of the same document.
			List<Node> infoTextsNodes = XPathUtil.evaluateXPathAsNodeList(content, "//Content/InfoTexts" );
			Element infoTextsElement = (Element) infoTextsNodes.get( 0 ).detach();

			addX12ImportPanel( content, infoTextsElement );

			return true;

		} catch (VelnonexException e) {
			logger.error( "X12 content file not found on the server!" );
			return false;
		}
	}

	private boolean addEDIFactImportPanel() {

		try {
			Document content = getEDISpecificationContentFromRepository( "EDIFACT" );
			// Same steps as the X12 loader, but with the EDIFACT standard element.
			List<Node> infoTextsNodes = XPathUtil.evaluateXPathAsNodeList(content, "//Content/InfoTexts" );
			Element infoTextsElement = (Element) infoTextsNodes.get( 0 ).detach();

			addEDIFACTImportPanel( content, infoTextsElement );

			return true;

		} catch (VelnonexException e) {
			logger.error( "EDIFACT content file not found on the server!" );
			return false;
		}
	}

	private void addEDIFACTImportPanel(Document content, Element infoTextsElement) throws VelnonexException {
		List<Node> edifactNodes = XPathUtil.evaluateXPathAsNodeList(content, "//Content/Standards/EDIFACT");
		EDIFACTImportPanel importPanel = new EDIFACTImportPanel( 
				(Element) edifactNodes.get( 0 ).detach(), infoTextsElement );

		addPanel( PANEL_EDIFACT, importPanel );
	}

	private void addX12ImportPanel(Document content, Element infoTextsElement) throws VelnonexException {
		List<Node> x12Nodes = XPathUtil.evaluateXPathAsNodeList(content, "//Content/Standards/X12");
		X12ImportPanel importPanel = new X12ImportPanel( (Element) x12Nodes.get( 0 ).detach(), infoTextsElement );

		addPanel( PANEL_X12, importPanel );
	}

	/**
	 * We need the HL7 element only. This is the content the Import-Panel requires
	 * We have not to use the infotext-Element here.
	 */
	private void addHL7ImportPanel(Element hl7Element) {
		HL7ImportPanel importPanel = new HL7ImportPanel( hl7Element );

		addPanel( PANEL_HL7, importPanel );
	}

	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString( "REWizard" );
	}

	@Override
	protected void finishWizard() {
		// Branches are checked in order: an imported rule document wins, then a download needs
		// both NewRuleFile and NewRuleMsg set, then an IDoc schema path; if none matches,
		// resultDocument keeps its previous value.
		Object root = getModel().get( "NewRuleRoot" );
		String ruleFile = getModel().getProperty( "NewRuleFile", "" );
		String ruleMsg = getModel().getProperty( "NewRuleMsg", "" );
		String standard = getModel().getProperty( "NewRuleStandard", "" );
		String idocRuleFile = getModel().getProperty( "IDOCSchemaFile" );

		if(root instanceof XMLDocumentProperty) {
			// this is the case when the user has chosen to import an existing rule file.
			XMLDocumentProperty documentProperty = (XMLDocumentProperty)root;
			resultDocument = documentProperty.documentValue();
		} else if ( StringUtil.isSet( ruleFile ) && StringUtil.isSet( ruleMsg ) ) {
			//Generate a new Rule
			String title = BasePanel.getLangString( "REDocGenerate" ) + " " + ruleMsg;
			// The request name sent to the server comes from getFileName, and the title names the
			// message being generated.
			String fileName = getFileName( ruleFile, ruleMsg, standard );
			EDIRuleDownloader downloader = new EDIRuleDownloader();
			resultDocument = downloader.downloadEDIRuleFromServer( this, fileName, title );
		} else if (StringUtil.isSet(idocRuleFile)) {
			try {
				SAPXMLSchema2Rule converter = new SAPXMLSchema2Rule(idocRuleFile);
				resultDocument = converter.convert();
				// A null from convert gets an error message here; an exception from reading or
				// converting the schema is logged and shown instead, leaving resultDocument
				// unassigned.
				if(resultDocument == null) {
					IBISMessage.getInstance().showErrorByKey( this, "REWizardIDocSchemaImportFailed" );					
				}
			} catch (Exception e) {
				logger.warn( "loadWizard()", e );
				IBISMessage.getInstance().showErrorByKey( this, "", "REWizardIDocSchemaImportFailed", e );
			}
		}
		
	}
	
	/**
	 * GenerateFileName 
	 */
	private String getFileName(String ruleFile, String ruleMsg, String standard) {
		// A rule file starting with "v" takes the HL7 form and omits the standard: ruleFile "v25"
		// with ruleMsg "ADT_A01" gives "edi_rule_hl7_generate@ADT_A01@v25", while ruleFile
		// "004010", ruleMsg "850" and standard "X12" give "edi_rule_generate@850@004010@X12".
		if( ruleFile.startsWith( "v" ) ) {
			return "edi_rule_hl7_generate@" + ruleMsg + "@" + ruleFile;
		} else {
			return "edi_rule_generate@" + ruleMsg + "@" + ruleFile + "@" + standard;
		}
	}

	/**
	 * Throws VelnonexException both for an unknown format and for a read failure. Callers treat
	 * either as missing content.
	 */
	private Document getEDISpecificationContentFromRepository(String format) throws VelnonexException {

		String contextURL = getEDIRepositoryURL( format );

		if( contextURL != null ) {
			try {
				String repositoryPath = RepositoryUtils.getRepositoryFilePath( contextURL );

				//Get the "EDI-Specification/content.xml" InputStream from server
				InputStream is = GenericRepositoryAccess.getInstance().getInputStream( repositoryPath, null );

				//Get the Document from the "content.xml" InputStream
				return XmlUtil.getDocument( is );
			} catch (IOException e) {
				// An IOException raised while resolving or reading the file is logged and wrapped,
				// so callers only need to catch VelnonexException.
				logger.error( "Can not read EDI specification content from repository!", e );
				throw new VelnonexException("IError", e);
			}
		} else {
			throw new VelnonexException("Can not read EDI specification content from repository!");
		}
	}

	private String getEDIRepositoryURL(String format) {

		String protocol = "inubitrepository://";
		// For EDIFACT the result is the protocol, the base path after Misc.replace swaps spaces
		// for %20, and /EDIFACT/content.xml; X12 and HL7 follow the same pattern, and any other
		// format gives null.
		String path = Misc.replace( "/Global/System/EDI Specification", " ", "%20" );

		if("EDIFACT".equals( format ) ) {
			return protocol + path + "/EDIFACT/content.xml";
		} else if("X12".equals( format ) ) {
			return protocol + path + "/X12/content.xml";
		} else if("HL7".equals( format ) ) {
			return protocol + path + "/HL7/content.xml";
		} else {
			return null;
		}
	}

	/**
	 * Meant to be read after the wizard finishes; it returns null when no branch of finishWizard
	 * assigned a document.
	 */
	public Document getDocument() {
		return resultDocument;
	}

	@Override
	public String getComponentName() {
		return "NewEDIRule";
	}

}
