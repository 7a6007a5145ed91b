/*
 * Builds a wizard page that lets the user pick an EDI or flat-file conversion module and choose
 * which details an exported rule-file view should show. prepareComponents fills the module combo
 * box with modules from three plugin lists that pass isValidModule. Selecting an entry wraps that
 * module's properties in an EDIModel. That model picks one of two option cards: fixed-position for
 * flat or HWFPE layouts, EDI otherwise. savePanel then writes the format, the rule document and
 * the visible card's checkbox states into the wizard model, using the card recorded in
 * fCurrentCard.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.explorer;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

import org.dom4j.Document;

public class RuleFileExplorerPanel extends DefaultWizardBasePanel
{
	/**
	 * Card keys under which the two option panels are registered in the CardLayout of
	 * fSettingsPanel; showCard(String) switches between them by these keys.
	 */
	private static final String CARD_EDI_FORMAT = "card_edi_format";
	private static final String CARD_FIXED_FORMAT = "card_fixed_format";

	private IBISJComboBox fCmbModules;
	private DialogGroupPanel fSettingsPanel;
	private EDIFormatPanel fEDIFormatPanel;
	private FixedFormatPanel fFixedFormatPanel;
	
	/**
	 * Holds the options common to both cards plus the format and rule document captured from the
	 * last prepared module, so savePanel can write them back without looking the module up again.
	 */
	private static class FormatPanel extends JPanel
	{
		// The nested panels are static, so they cannot use the wizard panel's own getLangString.
		protected static String getLangString(String key) {
			return BasePanel.getLangString(key);
		}

		private IBISJRadioButton fRBtnShortTag;
		private IBISJRadioButton fRBtnXMLTag;
		private IBISJCheckBox fCkbCondition;
		private IBISJCheckBox fCkbType;
		private IBISJCheckBox fCkbRepetition;
		private IBISJCheckBox fCkbDescription;
		private Document fRuleFile;
		/**
		 * Starts empty so that savePanel still has a non-null name if prepareComponent never
		 * received a model.
		 */
		private String fRuleFileName = "";
		private EDIFormat fFormat;
		
		/**
		 * Subclass constructors implicitly run this first, so the shared controls are added before
		 * the subclass's own; init is private, so each class's init runs exactly once.
		 */
		public FormatPanel()
		{
			super(new RowLayout(5));
			
			init();
		}

		private void init()
		{
			// The short and long tag radio buttons are grouped, so only one can be selected; short
			// tags are the default.
			fRBtnShortTag = IBISComponentFactory.createRadioButton(getLangString("REExportOptionShortTagName")).withName("ShortTags");
			fRBtnShortTag.setSelected(true);
			
			fRBtnXMLTag = IBISComponentFactory.createRadioButton(getLangString("REExportOptionLongTagName")).withName("LongTags");
			
			ComponentUtils.group(fRBtnShortTag, fRBtnXMLTag);
			
			fCkbCondition = IBISComponentFactory.createCheckBox(getLangString("REExportOptionShowElementCondition")).withName("Condition");
			fCkbType = IBISComponentFactory.createCheckBox(getLangString("REExportOptionShowElementType")).withName("Type");
			
			fCkbRepetition = IBISComponentFactory.createCheckBox(getLangString("REExportOptionShowElementRepetition")).withName("Repetition");
			fCkbDescription = IBISComponentFactory.createCheckBox(getLangString("REExportOptionShowElementDescription")).withName("Description");
			
			add(fRBtnShortTag);
			add(fRBtnXMLTag);
			
			add(fCkbCondition);
			add(fCkbType);
			
			add(fCkbDescription);
			add(fCkbRepetition);
			
		}

		/**
		 * Captures what savePanel will need and clears the display checkboxes, so options chosen
		 * for one module don't carry over to the next. A null model returns at once and leaves the
		 * previous module's format and document in place.
		 */
		public void prepareComponent(EDIModel moduleModel)
		{
			if(moduleModel == null)
			{
				return;
			}
			fFormat = moduleModel.getFormat();
			
			fRuleFile = moduleModel.getRuleDocument();
			fRuleFileName = moduleModel.getRuleFileName();
			fCkbCondition.setSelected(false);
			fCkbDescription.setSelected(false);
			fCkbRepetition.setSelected(false);
			fCkbType.setSelected(false);

		}
		
		/**
		 * Wraps the wizard's property handler in an EDIModel so that format and rule document are
		 * stored through it. The flags go directly as properties; for example, "xmlTag" is true
		 * only when the long-tag radio button is chosen.
		 */
		public void savePanel(IBISPropertyHandler model)
		{
			EDIModel ediModel = new EDIModel(model);
			ediModel.setEDIFormat(fFormat);
			ediModel.setRuleDocument(fRuleFile,fRuleFileName);
			ediModel.setRuleFileName(fRuleFileName);
			
			model.setProperty("xmlTag", fRBtnXMLTag.isSelected()); //$NON-NLS-1$
			model.setProperty("required", fCkbCondition.isSelected()); //$NON-NLS-1$
			model.setProperty("type", fCkbType.isSelected()); //$NON-NLS-1$
			model.setProperty("loop", fCkbRepetition.isSelected()); //$NON-NLS-1$
			model.setProperty("name", fCkbDescription.isSelected()); //$NON-NLS-1$
		}
	}
	
	
	/**
	 * Adds length options and an interchange header/trailer option to the shared controls.
	 */
	private static class EDIFormatPanel extends FormatPanel
	{
		private IBISJCheckBox fCkbMinLength;
		private IBISJCheckBox fCkbMaxLength;
		private IBISJCheckBox fCkbHeader;

		public EDIFormatPanel()
		{	
			init();
		}

		private void init()
		{
			fCkbMinLength = IBISComponentFactory.createCheckBox(getLangString("REExportOptionShowMinElementLength")).withName("MinLength");
			fCkbMaxLength = IBISComponentFactory.createCheckBox(getLangString("REExportOptionShowMaxElementLength")).withName("MaxLength");
			fCkbHeader = IBISComponentFactory.createCheckBox(getLangString("REExportOptionExchangeHeaderTrailer")).withName("Header");
			add(fCkbMinLength);
			add(fCkbMaxLength);
			add(fCkbHeader);
		}

		@Override
		public void prepareComponent(EDIModel moduleModel)
		{
			// Checked before calling super, so a null model leaves these checkboxes untouched too.
			if(moduleModel == null)
			{
				return;
			}
			
			super.prepareComponent(moduleModel);
			
			fCkbMaxLength.setSelected(false);
			fCkbMinLength.setSelected(false);
			fCkbHeader.setSelected(false);
			// The header option stays hidden unless the format below is one of the four that has
			// an interchange envelope.
			fCkbHeader.setVisible(false);
			
			
			EDIFormat ediFormat = moduleModel.getFormat();
			if(ediFormat.isEDIFACT() || ediFormat.isEDIGAS() || ediFormat.isX12() || ediFormat.isDATANORM())
			{
				// Each of those formats gets its own label. EDIFACT and EDIGAS share one, so for
				// an X12 module the box reads the X12 text and starts checked.
				String lblCkbHeader = "";
				if(ediFormat.isEDIFACT() || ediFormat.isEDIGAS())
				{
					lblCkbHeader = getLangString("REExportOptionExchangeEDIFACTHeaderTrailer");
				}
				else if(ediFormat.isX12())
				{
					lblCkbHeader = getLangString("REExportOptionExchangeX12HeaderTrailer");
				}
				else if(ediFormat.isDATANORM())
				{
					lblCkbHeader = getLangString("REExportOptionExchangeDATANORMHeaderTrailer");
				}
				fCkbHeader.setText(lblCkbHeader);
				fCkbHeader.setSelected(true);
				fCkbHeader.setVisible(true);
			}
		}
		
		@Override
		public void savePanel(IBISPropertyHandler model)
		{
			super.savePanel(model);

			model.setProperty("minLength", fCkbMinLength.isSelected()); //$NON-NLS-1$
			model.setProperty("maxLength", fCkbMaxLength.isSelected()); //$NON-NLS-1$
			model.setProperty("InterchangeHeader", fCkbHeader.isSelected()); //$NON-NLS-1$
		}
	}
	
	/**
	 * Adds start and end position options used for fixed-position layouts.
	 */
	private static class FixedFormatPanel extends FormatPanel
	{
		private IBISJCheckBox fCkbStartPos;
		private IBISJCheckBox fCkbEndPos;

		public FixedFormatPanel()
		{	
			init();
		}

		private void init()
		{
			fCkbStartPos = IBISComponentFactory.createCheckBox(getLangString("REExportOptionShowElementStartPos")).withName("StartPos");
			fCkbEndPos = IBISComponentFactory.createCheckBox(getLangString("REExportOptionShowElementEndPos")).withName("EndPos");
			add(fCkbStartPos);
			add(fCkbEndPos);
		}


		@Override
		public void prepareComponent(EDIModel moduleModel)
		{
			// Unlike the EDI card, the position boxes are cleared even when the model is null,
			// because only the super call checks for null.
			super.prepareComponent(moduleModel);
			fCkbEndPos.setSelected(false);
			fCkbStartPos.setSelected(false);
		}
		
		@Override
		public void savePanel(IBISPropertyHandler model)
		{
			super.savePanel(model);
			
			model.setProperty("posStart", fCkbStartPos.isSelected()); //$NON-NLS-1$
			model.setProperty("posEnd", fCkbEndPos.isSelected()); //$NON-NLS-1$
		}
	}
	
	/**
	 * Records which card is visible so that savePanel asks the matching panel to save; it starts
	 * on the EDI card until a selection changes it.
	 */
	private String fCurrentCard = CARD_EDI_FORMAT;
	/**
	 * False when no usable module was found; savePanel then writes nothing and the controls are
	 * disabled.
	 */
	private boolean fSaveProperties = true;

	public RuleFileExplorerPanel()
	{
		setTitle(getLangString("RuleFileExplorerPanelDescription"));
	}

	@Override
	protected void initializePanel()
	{
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(createModulesPanel(), BorderLayout.NORTH);
		panel.add(createSettingsPanel(), BorderLayout.CENTER);
		
		addCentered(panel);
	}

	private Component createModulesPanel()
	{
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("RuleFileExplorerPanelTitle"));
		
		fCmbModules = (IBISJComboBox)IBISComponentFactory.createComboBox().withName("Modules");
		// The combo fires a DESELECTED event for the old item and a SELECTED event for the new
		// one. Only SELECTED is handled, so each change prepares and shows a card once.
		fCmbModules.addItemListener( new ItemListener()
		{	
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(e.getStateChange() == ItemEvent.DESELECTED)
				{
					return;
				}
				if(e.getStateChange() == ItemEvent.SELECTED)
				{
					String moduleName = fCmbModules.getSelectedItemString();
					EDIModel moduleModel = getEDIModuleModel(moduleName);
					showCard(moduleModel);
				}
			}
			
			// Returns null when the name has no tree node or no property handler, as for the "no
			// module found" entry; showCard then falls back to the EDI card.
			private EDIModel getEDIModuleModel(String moduleName)
			{
				ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree().findModuleTreeNode(moduleName);
				if(moduleTreeNode != null)
				{
					ModulePropertyHandler moduleProperties = ServerModules.getInstance().getModulePropertyHandler(moduleTreeNode);
					if(moduleProperties != null)
					{
						return new EDIModel(moduleProperties); 
					}
				}
				return null;
			}
		});
		panel.addAsRow(fCmbModules);
		return panel;
	}

	private Component createSettingsPanel()
	{
		fSettingsPanel = new DialogGroupPanel(getLangString("RuleFileExplorerPanelOptionGroup"), new CardLayout(5, 5));
		fEDIFormatPanel = new EDIFormatPanel();
		fFixedFormatPanel = new FixedFormatPanel();
		
		fSettingsPanel.add(fEDIFormatPanel, CARD_EDI_FORMAT);
		fSettingsPanel.add(fFixedFormatPanel, CARD_FIXED_FORMAT);
		
		return fSettingsPanel;
	}
	
	/**
	 * Package-private entry from the combo listener. The fixed card is chosen only for flat or
	 * HWFPE layouts; a null model counts as not fixed.
	 */
	void showCard(EDIModel moduleModel)
	{
		if(isFixedFormat(moduleModel))
		{
			showFixedFormatCard(moduleModel);
		}
		else
		{
			showEDIFormatCard(moduleModel);
		}
	}

	private boolean isFixedFormat(EDIModel moduleModel)
	{
		if(moduleModel != null)
		{
			EDILayout layout = moduleModel.getLayout();
			return layout.isFlatLayout() || layout.isHWFPELayout();
		}
		return false;
	}

	/**
	 * The panel is prepared before the card is shown and fCurrentCard is updated, so the visible
	 * card and the one savePanel uses always agree.
	 */
	private void showEDIFormatCard(EDIModel moduleModel)
	{
		fEDIFormatPanel.prepareComponent(moduleModel);
		fCurrentCard = CARD_EDI_FORMAT;
		showCard(fCurrentCard);
	}

	private void showFixedFormatCard(EDIModel moduleModel)
	{
		fFixedFormatPanel.prepareComponent(moduleModel);
		fCurrentCard = CARD_FIXED_FORMAT;
		showCard(fCurrentCard);
	}
	
	private void showCard(String card)
	{
		CardLayout cl = (CardLayout)(fSettingsPanel.getLayout());
		cl.show(fSettingsPanel, card);	
	}
	
	@Override
	protected void prepareComponents()
	{
		fCmbModules.removeAllItems();
		addXMLEDIModules(fCmbModules);
		addEDIXMLModules(fCmbModules);
		addXMLFlatModulesToComboBox(fCmbModules);
		// With no valid module, a localized error text becomes the sole item so the combo is not
		// empty, and saving is switched off.
		if(fCmbModules.getItemCount() == 0)
		{
			fCmbModules.addItem(getErrorLangString("RuleFileExplorerNoModuleFound"));
			fSaveProperties = false;
		}
		else
		{
			fSaveProperties = true;
		}
		// Selecting the first item drives the item listener, which prepares the matching card for
		// the initial choice.
		fCmbModules.setSelectedIndex(0);
		setEnableComponents(this, fSaveProperties);
	}
	
	private void addXMLEDIModules(IBISJComboBox comboBox)
	{
		for(String ediModule : BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleNamesOfPlugin("XML-EDI Adapter"))
		{
			if(isValidModule(ediModule))
				comboBox.addItem(ediModule);
		}
	}
	
	private void addXMLFlatModulesToComboBox(IBISJComboBox comboBox)
	{
		for(String flatModule : BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleNamesOfPlugin("XML-Flat Adapter"))
		{
			if(isValidModule(flatModule))
				comboBox.addItem(flatModule);
		}
	}
	
	private void addEDIXMLModules(IBISJComboBox comboBox)
	{
		for(String ediModule : BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleNamesOfPlugin("EDI-XML Adapter"))
		{
			if(isValidModule(ediModule))
				comboBox.addItem(ediModule);
		}
	}
	
	/**
	 * A module qualifies only if it resolves to a node and property handler and its format is not
	 * AUTODETECT. An EDI layout also requires the current user to be allowed the XML-EDI plugin,
	 * and a flat layout the XML-Flat plugin. Any other layout, or missing permission, yields
	 * false, whichever plugin list the name came from.
	 */
	private boolean isValidModule(String moduleName)
	{
		ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree().findModuleTreeNode(moduleName);
		if(moduleTreeNode != null)
		{
			ModulePropertyHandler moduleProperties = ServerModules.getInstance().getModulePropertyHandler(moduleTreeNode);
			if(moduleProperties != null)
			{
				EDIModel model = new EDIModel(moduleProperties);
				if(model.getFormat().isAUTODETECT())
				{
					return false;
				}
				
				EDILayout layout = model.getLayout();
				if(layout.isEDILayout() && CurrentUser.canUsePlugin("XML-EDI Adapter"))
				{
					return true;
				}
				else if(layout.isFlatLayout() && CurrentUser.canUsePlugin("XML-Flat Adapter"))
				{
					return true;
				}
			}
		}
		return false;
	}


	@Override
	public void savePanel()
	{
		// Skipped when only the error entry was listed; there is no module to store settings for.
		if(!fSaveProperties)
			return;
		if(isEDIFormatCardShown())
		{
			fEDIFormatPanel.savePanel(getModel());
		}
		else
		{
			fFixedFormatPanel.savePanel(getModel());
		}
	}

	private boolean isEDIFormatCardShown()
	{
		return CARD_EDI_FORMAT.equals(fCurrentCard);
	}

	@Override
	public WizardErrors validatePanel()
	{
		return null;
	}

}
