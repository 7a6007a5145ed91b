/*
 * Wizard page that renders a XUL form document and spreads its named panels across the wizard
 * deck. initializePanel builds the form and adds every panel except the active one to the deck as
 * a wrapper page. Each wrapper page forwards prepare, validate and save to this object. It then
 * chains the panels in the sequence manager, using this class's name for the active panel. Form
 * values are loaded from the module property handler once, on the first prepareComponents, and are
 * written back only when the current page is the last in its sequence group.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardDeckPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.dom4j.Document;
import org.dom4j.Node;

public class XulWizardPanel extends ModuleEditorWizardBasePanel {

	/**
	 * Empty key given to setNext for the panel with no successor, the first entry of the panel
	 * map.
	 */
	public static final String NOTHING_NEXT = "";
	private Form _form = new Form();
	private final Document _xulDocument;
	/**
	 * Set by the first prepareComponents, so the handler's values are loaded into the form only
	 * once. Later calls, including those from wrapper pages, leave the user's edits in place.
	 */
	private boolean _isInitialized = false;
	
	public XulWizardPanel(Document document) {
		_xulDocument = document;
		_form = new Form();
	}	
	
	/**
	 * Gives you access to the components to retrieve or set their
	 * values.
	 * 
	 * @param name name of the component
	 * @return the component with the given name
	 */
	public Component getByName(String name) {
		return _form.getByName(name);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel#initializePanel()
	 */
	@Override
	protected void initializePanel() {
		JPanel root = new JPanel();
		_form.showForm(root, _xulDocument);
		this.add(root);
		WizardDeckPanel deck = getWizard().getDeck();
		// The order of this array follows the iteration order of the map from getPanels, and it
		// decides the order of the wizard pages.
		Map.Entry[] panels = (Map.Entry[]) _form.getPanels().entrySet().toArray(new Map.Entry[0]);

		for (int i = panels.length - 1; i >= 0; i--) {
			Map.Entry panel = panels[i];
			String name = (String) panel.getKey();
			String next = NOTHING_NEXT;
			if (i > 0) {
				next = (String) panels[i - 1].getKey();
			}
			JPanel panelData = (JPanel) panel.getValue();
			// The active panel already sits on this page, so only its title, description and icon
			// are applied to this page. Every other panel gets its own deck page.
			if(panelData!=_form.getActivePanel()){
				// Wrapper pages keep no state of their own. Preparing, validating and saving all
				// act on the single form held by the outer panel.
				WizardBasePanel wrapperPanel = new WizardBasePanel() {					
					@Override
					protected void initializePanel() {
					}
					
					/* (non-Javadoc)
					 * @see com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel#prepareComponents()
					 */
					@Override
					protected void prepareComponents() {
						XulWizardPanel.this.prepareComponents();
					}
					
					/*
					 * (non-Javadoc)
					 * 
					 * @see com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel#validatePanel()
					 */
					@Override
					public WizardErrors validatePanel() {
						return XulWizardPanel.this.validatePanel();
					}
					
					/**
					 * Ensures the incoming and outgoing values are transformed and
					 * stored again.
					 */
					@Override
					public void savePanel() {
						XulWizardPanel.this.savePanel();
					}
				};
				
				deck.addPanel(name, wrapperPanel);
				
				wrapperPanel.addCentered(panelData);
				wrapperPanel.setTitle(getTitle(name));
				wrapperPanel.setDescription(getDescription(name));
				wrapperPanel.setImageIcon(getImageIcon());
				

			}
			else{
				this.setTitle(getTitle(name));
				this.setDescription(getDescription(name));
				this.setImageIcon(getImageIcon());
			}

			
		}
		// Registers the chain from last entry to first. For entries A, B, C this sets C to B, B to
		// A, and A to NOTHING_NEXT. The active panel is keyed by this class's name, the others by
		// their deck names.
		for (int i = panels.length - 1; i >= 0; i--) {
			Map.Entry panel = panels[i];
			JPanel p = (JPanel) panel.getValue();
			String name = (String) panel.getKey();
			String next = NOTHING_NEXT;
			if (i > 0) {
				next = (String) panels[i - 1].getKey();
			}
			if(p!=_form.getActivePanel()){
				this.getSequenceManager().setNext(name, next);
			}
			else{
				this.getSequenceManager().setNext(getClass().getName(), next);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel#validatePanel()
	 */
	@Override
	public WizardErrors validatePanel() {
		// Wrapper pages delegate here, so every page reports the errors of the same shared form.
		return _form.getWrongInput();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel#setNextPanel()
	 */
	@Override
	protected void setNextPanel() {
		// Runs each time a toggle button registered through addNextPanelItemListener changes
		// state, and makes every form panel visible again.
		for (Iterator iter = _form.getPanels().values().iterator(); iter.hasNext();) {
			JPanel panel = (JPanel) iter.next();
			panel.setVisible(true);
		}
	}

	private String getTitle(String name) {
		// Looks first for the attribute suffixed with the default locale's language code, for
		// example wizardTitle.de. It falls back to plain wizardTitle, then to an empty string. If
		// the root's translator attribute names IBISTextResource, the text found is used as a key
		// for getLangString.
		Node node = _xulDocument.selectSingleNode("/Form/Request/Panel[@name='" + name + "']/@wizardTitle."
				+ Locale.getDefault().getLanguage());
		if (node == null) {
			node = _xulDocument.selectSingleNode("/Form/Request/Panel[@name='" + name + "']/@wizardTitle");
		}
		final String value = (node != null) ? node.getText() : "";
		if ("com.velnonex.ibis.utils.IBISTextResource".equals(_xulDocument.getRootElement()
				.attributeValue("translator"))) {
			return BasePanel.getLangString(value);
		} else {
			return value;
		}
	}

	private String getDescription(String name) {
		// Same lookup and translation as getTitle, applied to the wizardDescription attribute.
		Node node = _xulDocument.selectSingleNode("/Form/Request/Panel[@name='" + name + "']/@wizardDescription."
				+ Locale.getDefault().getLanguage());
		if (node == null) {
			node = _xulDocument.selectSingleNode("/Form/Request/Panel[@name='" + name + "']/@wizardDescription");
		}
		final String value = (node != null) ? node.getText() : "";
		if ("com.velnonex.ibis.utils.IBISTextResource".equals(_xulDocument.getRootElement()
				.attributeValue("translator"))) {
			return BasePanel.getLangString(value);
		} else {
			return value;
		}
	}

	public void addNextPanelItemListener(JToggleButton component) {
		component.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				setNextPanel();
			}
		});
	}

	/**
	 * Ensures the incoming and outgoing values are transformed and stored
	 * again.
	 */
	@Override
	public void savePanel() {
		// Wrapper pages call this too, so values reach the model once, when the current page ends
		// its sequence group, rather than on every page.
		if(this.getSequenceManager().isLastInSequenceGroup(this.getSequenceManager().getCurrent())){
			save();
		}
	}

	@Override
	protected void prepareComponents() {
		if(!_isInitialized){
			_isInitialized = true;
			prepare();
		}
	}	
	
	/**
	 * Transfer form values to the {@link ModulePropertyHandler}
	 */	
	protected void save(){
		
		ModulePropertyHandler handler = getModel();
		
		// Each key and value is stored in the handler as its toString form.
		for (Map.Entry<Object, Object> entry : _form.getResponseAsProperties().entrySet()) {
			handler.setProperty(entry.getKey().toString(), entry.getValue().toString());
		}		
	}
	
	/**
	 * Transfer values from the {@link ModulePropertyHandler} to the form
	 */	
	protected void prepare() {
		ModulePropertyHandler handler = getModel();
		
		// Loads the handler's properties into the form. Only the first prepareComponents calls
		// this.
		_form.setContentFromProperties(handler.toProperties());
	}	
}
