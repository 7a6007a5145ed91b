/*
 * Provides a wizard menu entry that turns a chosen rule into a template document. After the wizard
 * finishes, load reads the rule from the wizard's model and removes its qualifiers. It adds an
 * envelope rule downloaded for the rule's format when one is obtained and passes every wizard
 * property to the generator as a parameter. It returns the generated template in a text/xml
 * container. isLicenced reports true when the current user may use either the XML-EDI or the
 * XML-Flat adapter plugin.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.explorer;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ruleeditor.EDIRuleDownloader;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.DataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.DefaultDataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoader;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.xml.Rule2Template;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.net.URI;

import javax.swing.Icon;

import org.dom4j.Document;

/** Wizard-based rule file explorer that generates a template from the selected rule.
 */
public class RuleFileExplorer extends DefaultWizard implements XmlPanelLoader{
	
	private static final IBISTracer Tracer = IBISTracer.getTracer( RuleFileExplorer.class );

	public RuleFileExplorer(){
		// Opens in NEW mode with a single panel registered under the key RuleExplorerPanel.
		super( WizardMode.NEW );
		
		this.addPanel("RuleExplorerPanel", new RuleFileExplorerPanel());
	}
	
	
	private Document getEnvelope(String format) {
		// A null format yields no envelope, and load then generates the template from the rule
		// alone.
		if (format == null) {
			return null;
		}
		
		Document _doc = null;
		String fileExtension = "-ENVELOPER.xml";
		String filePrefix = "edi_enveloper_file@";

		String fileName = "";
		String title = "";

		// Formats map onto one of three envelope file names. For example, EDIFACT and EDIGAS are
		// both passed to StringUtil.equalsIgnoreCase, and that branch requests
		// edi_enveloper_file@EDIFACT-ENVELOPER.xml. Any other format leaves the name and title
		// empty, yet the download below is still attempted.
		if (StringUtil.equalsIgnoreCase( format, "EDIFACT", "EDIGAS" ) ) {
			fileName = filePrefix + "EDIFACT" + fileExtension;
			title = BasePanel.getLangString("REDownloadFile") + " EDIFACT"
			+ fileExtension;
		} else if (format.equalsIgnoreCase("X12")) {
			fileName = filePrefix + "X12" + fileExtension;
			title = BasePanel.getLangString("REDownloadFile") + " X12"
			+ fileExtension;
		} else if (format.equalsIgnoreCase("DATANORM")) {
			fileName = filePrefix + "DATANORM" + fileExtension;
			title = BasePanel.getLangString("REDownloadFile") + " DATANORM"
			+ fileExtension;
		}

		// download envelope rule file
		EDIRuleDownloader downloader = new EDIRuleDownloader();
		// The wizard itself is passed as the downloader's first argument, and the result is
		// returned unchanged, so a null from the downloader means load adds no envelope.
		_doc = downloader.downloadEDIRuleFromServer(this, fileName, title);

		return _doc;
	}

	
	@Override
	public String getMenuEntry() {
		if( Tracer.isInfoEnabled() ){
			Tracer.info("getMenuEntry()");
		}
		
		return BasePanel.getLangString("RuleFileExplorerMenuEntry");
	}

	@Override
	public Icon getMenuIcon() {
		if( Tracer.isInfoEnabled() ){
			Tracer.info("getMenuIcon()");
		}
		
		return ImageServer.getInstance().getImageIcon( "16x16/colored/icon_rules_16.png" );
	}

	@Override
	public URI getLocationURI() {
		if( Tracer.isInfoEnabled() ){
			Tracer.info("getLocationURI()");
		}
		
		// No location is given, so the container built by load also gets a null location.
		return null;
	}

	@Override
	public boolean isLicenced() {
		if( Tracer.isInfoEnabled() ){
			Tracer.info("isLicenced()");
		}
		
		boolean isLicensed = this.canUserEDIOrFlatAdapter();
		
		
		if( Tracer.isInfoEnabled() ){
			Tracer.info("isLicenced(): licensed=" + isLicensed );
		}
		
		return isLicensed;
	}

	
	private boolean canUserEDIOrFlatAdapter(){
		return CurrentUser.canUsePlugin("XML-EDI Adapter") || CurrentUser.canUsePlugin("XML-Flat Adapter");
	}
	
	@Override
	protected Dimension getWizardSize() {
		return new Dimension( 650, 500 );
	}
	
	
	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString("RuleFileExplorerTitle" );
	}

	
	@Override
	public void userInteraction() {
		this.showWizard();
	}
	
	
	@Override
	public void userInteraction(Component parentComponent) {
		// The parent must be a Frame, or the cast throws ClassCastException.
		this.showWizard( ( Frame ) parentComponent );
	}
	
	
	@Override
	public DataContainer load() throws VelnonexException {
		// Before the wizard has finished, an empty container is returned instead of a template.
		if (finished()) {
			if( Tracer.isInfoEnabled() ){
				Tracer.info("load()");
			}
			
			try {
				EDIModel model = new EDIModel( this.getModel() );
				Document ruleTree = model.getRuleDocument();
				// Qualifiers are stripped from the rule before it reaches the generator.
				EDIUtils.removeQualifiers(ruleTree);
				Rule2Template generator = new Rule2Template();
				generator.setRule(ruleTree);
				
				String format = model.getFormat().getFormat();
				
				Document _doc = this.getEnvelope( format );
				
				if (_doc != null) {
					generator.setEnvRule(_doc);
				}
				IBISProperty[] props = this.getModel().getPropertyArray();
				// Each wizard property becomes a named generator parameter, set before
				// generateTemplate runs.
				for (IBISProperty prop : props) {
					generator.addParam(prop.getName(), prop.getStringValue());
				}
				generator.generateTemplate();
				
				DefaultDataContainer result = new DefaultDataContainer();
				result.setActiveMimeType("text/xml");
				result.setLocation(this.getLocationURI());
				result.setDocumentName( this.getDocumentName() );
				result.setDataAsDocument( generator.getDOM4JTemplate() );
				
				return result;
			}catch (Exception ex) {
				// Any failure is rethrown with the menu entry text as its message, so the caller
				// sees which tool failed.
				throw new VelnonexException( this.getMenuEntry(), ex);
			}
		}else{
			return new DefaultDataContainer();		//return empty DataContainer
		}
	}
 
	
	@Override
	public String getDocumentName() {
		// The document is named after the localized menu entry.
		return this.getMenuEntry();
	}


	@Override
	public String getComponentName() {
		return "RuleFileExplorer";
	}

}
