/*
 * Sets up a blank rule as a root "Message" element whose layout attribute is "hwed" and whose
 * other attributes are empty, and shows it for editing in a PropertiesPanel set to the message
 * layout. The wizard must call initializePanel before validatePanel or savePanel, because the
 * element and the panel stay null until then. Saving wraps the element in a new document and
 * stores it in the wizard model under PROPERTY_KEY_RULE.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.newrule;

import com.velnonex.ibis.configuration.ruleeditor.PropertiesPanel;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import javax.swing.JComponent;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * IBIS Rule Creation Wizard for blank new rules: creates the properties dialog for
 * it.
 * 
 *
 */
public class BlankRulePanel extends DefaultWizardBasePanel
{
	private final IBISTracer Tracer = IBISTracer.getTracer( BlankRulePanel.class );
	
	/**
	 * Newly created rule. Save model under this key.
	 */
	public static final String PROPERTY_KEY_RULE = "NewRuleRoot";
	
	/**
	 * The type passed in at construction, handed unchanged to the PropertiesPanel.
	 */
	private final int fType;
	/**
	 * Built in initializePanel, shown by the properties panel, and saved as the document root by
	 * savePanel.
	 */
	private Element rootElement = null;
	
	private PropertiesPanel panel = null;
	
	
	public BlankRulePanel(int type)
	{
		super();
		fType = type;
		
		setTitle(getTitle());
	}
	
	
	@Override
	public void prepareComponents()
	{
	}

	@Override
	public String getTitle()
	{
		return getLangString("REWizardBlank");
	}

	@Override
	public String getDescription()
	{
		return getLangString ("REWizardBlankDescription");
	}
	
	@Override
	public void initializePanel()
	{
		rootElement = DocumentHelper.createElement("Message");
		rootElement.addAttribute("standard", "");
		rootElement.addAttribute("layout", "hwed");
		rootElement.addAttribute("name", "");
		rootElement.addAttribute("type", "");
		rootElement.addAttribute("release", "");
		rootElement.addAttribute("version", "");
		rootElement.addAttribute("agency", "");
		
		panel = new PropertiesPanel(getLangString("REPropTitleMessage"), fType);
		panel.initMessageLayout();
		panel.setValues(rootElement);
		
		addScrollable(panel);
	}
	
	@Override
	public WizardErrors validatePanel()
	{
		WizardErrors error = new WizardErrors(getLangString("Error"));
		
		// The result holds the message at index 0 and the component to highlight at index 1; only
		// this first pair is turned into an error.
		Object[] errorParams = panel.validatePanel(1);
		if(errorParams != null && errorParams.length > 0)
		{
			if (Tracer.isDebugEnabled())
	        {
	          Tracer.debug("validate(): " + errorParams.length);
	          Tracer.debug("validate(): param0:" + errorParams[0]);
	        }
	        error.addError((String) errorParams[0], (JComponent) errorParams[1]);
		}
		// Always returns a WizardErrors object, which stays empty when the panel reported nothing.
		return error;
	}
	
	@Override
	public void savePanel()
	{
		// The saved document is built from rootElement itself, the same element the properties
		// panel was given in initializePanel.
		getModel().setProperty(new XMLDocumentProperty(PROPERTY_KEY_RULE, DocumentHelper.createDocument(rootElement)));
	}
}
