/*
 * Builds a two-part form for the local side's and the partner's contact details. Each part holds
 * name, email, phone, fax, a classification picked from a fixed list, and an IT/EC industry
 * choice. The constructor creates every component. After that, setFields fills them from a
 * ModulePropertyHandler, savePanel writes them back under the same NOF_ keys, and validatePanel
 * reports required inputs that are empty.
 */
package com.velnonex.ibis.plugins.rosettanet.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.rosettanet.I_RosettaNetPropertyNames;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.FlowLayout;

import javax.swing.border.EmptyBorder;

public class RosettaNetConnectorPIPNoFPanel extends DialogPanel implements
		I_RosettaNetConnectorPIPPanel, I_RosettaNetPropertyNames {
	
    /**
     * Shared option list for both classification combo boxes. Each combo selects index 0 when it
     * is built, so a fresh panel starts with a classification chosen.
     */
    private static final String[] GLOBAL_PARTNER_CLASS_CODE =
        new String[] { "Carrier", "Distributor", "End User","End User Goverment","Financier","Manufacturer","Retailer","Shopper",
    									"Freight Forwarder","Broker","Customs Broker",
    									"Warehouser","Distribution Center","Contract Manufacturer",
    									"Reseller","Original Equipment Manufacturer","Service Provider"};
	
	/**
	 * Used only for the debug message in validatePanel.
	 */
	private final IBISTracer Tracer = IBISTracer.getTracer(RosettaNetConnectorPIPNoFPanel.class);

	/**
	 * Local-side components, assigned in createContactInformationPanel during construction, so
	 * later methods can use them without null checks.
	 */
	private IBISJTextField fTxtName;
	private IBISJTextField fTxtEmail;
	private IBISJTextField fTxtPhone;
	private IBISJTextField fTxtFax;
	private IBISJRadioButton fRBtnItIndustry;
	private IBISJRadioButton fRBtnEcIndustry;
	private IBISJComboBox fCmbGlobalPartnerCode;
	
	/**
	 * Partner components. None of them is marked mandatory, and validatePanel checks only the
	 * partner classification combo.
	 */
	private IBISJTextField fTxtPartnerName;
	private IBISJTextField fTxtPartnerEmail;
	private IBISJTextField fTxtPartnerPhone;
	private IBISJTextField fTxtPartnerFax;
	private IBISJRadioButton fRBtnPartnerItIndustry;
	private IBISJRadioButton fRBtnPartnerEcIndustry;
	private IBISJComboBox fCmbPartnerGlobalPartnerCode;
	
	/**
	 * All components are created here, before any call to setFields, savePanel or validatePanel,
	 * because those methods read the fields directly.
	 */
	public RosettaNetConnectorPIPNoFPanel() {
		setBorder(new EmptyBorder(10, 10, 10, 10));
		initializePanel();
	}

	/**
	 * The two group panels are stacked as rows of an inner DialogPanel, local side first. That
	 * inner panel is then added as a single row of this panel.
	 */
	private void initializePanel() {
		DialogPanel panel = new DialogPanel();
		
		IBISJPanel contactInformationPanel = createContactInformationPanel();
		IBISJPanel partnerContactInformationPanel = createPartnerContactInformationPanel();
		
		panel.addAsRow(contactInformationPanel);
		panel.addAsRow(partnerContactInformationPanel);
		
		addAsRow(panel);
	}
	
	/**
	 * Name, email and phone are flagged mandatory, and validatePanel checks the same three; fax is
	 * optional.
	 */
	private IBISJPanel createContactInformationPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("rn.pipConfiguration.NoF.MyContactInformation"));
		
		fTxtName = IBISComponentFactory.createTextField().withName("Name");
		fTxtName.setMandatory(true);
		
		fTxtEmail = IBISComponentFactory.createTextField().withName("EMail");
		fTxtEmail.setMandatory(true);
		
		fTxtPhone = IBISComponentFactory.createTextField().withName("Phone");
		fTxtPhone.setMandatory(true);
		
		fTxtFax = IBISComponentFactory.createTextField().withName("Fax");
		
		fRBtnItIndustry = IBISComponentFactory.createRadioButton(getLangString("rn.pipConfiguration.NoF.ItIndustry")).withName("ItIndustry");
		fRBtnEcIndustry = IBISComponentFactory.createRadioButton(getLangString("rn.pipConfiguration.NoF.EcIndustry")).withName("EcIndustry");
		fRBtnEcIndustry.setToolTipText(getLangString("rn.pipConfiguration.NoF.EcIndustry.Tooltip"));
		// Grouping makes the two buttons mutually exclusive, which is why savePanel can store the
		// choice as one boolean taken from the IT button.
		ComponentUtils.group(fRBtnItIndustry, fRBtnEcIndustry);
		
		// Leading alignment with a 5 px horizontal gap and no vertical gap keeps the radio buttons
		// compact on one line.
		IBISJPanel myIndustryPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
		myIndustryPanel.add(fRBtnItIndustry);
		myIndustryPanel.add(fRBtnEcIndustry);
		
	    fCmbGlobalPartnerCode = (IBISJComboBox) IBISComponentFactory.createComboBox(
		        GLOBAL_PARTNER_CLASS_CODE).withName("GlobalPartnerCode");
	    fCmbGlobalPartnerCode.setSelectedIndex(0);
	    
	    panel.addAsRow("rn.pipConfiguration.NoF.Name", fTxtName);
		panel.addAsRow("rn.pipConfiguration.NoF.Email", fTxtEmail);
		panel.addAsRow("rn.pipConfiguration.NoF.Telefon", fTxtPhone);
		panel.addAsRow("rn.pipConfiguration.NoF.Fax", fTxtFax);
		
		panel.addAsRow("rn.pipConfiguration.NoF.PartnerClassificationCode", fCmbGlobalPartnerCode);
		
		panel.addAsRow(myIndustryPanel);
		
		// IT is the default, so a panel saved without setFields or user input stores
		// NOF_MyItIndustry as true.
		fRBtnItIndustry.setSelected(true);
		
		return panel;
	}
	
	/**
	 * Mirrors createContactInformationPanel with partner-named components. The combo here is named
	 * GlobalPartnerClassCode, unlike the local one.
	 */
	private IBISJPanel createPartnerContactInformationPanel() {
		DialogGroupPanel partnerContactPanel = new DialogGroupPanel(getLangString("rn.pipConfiguration.NoF.PartnerContactInformation"));
		
		fTxtPartnerName = IBISComponentFactory.createTextField().withName("PartnerName");
		fTxtPartnerEmail = IBISComponentFactory.createTextField().withName("PartnerEMail");
		fTxtPartnerPhone = IBISComponentFactory.createTextField().withName("PartnerPhone");
		fTxtPartnerFax = IBISComponentFactory.createTextField().withName("PartnerFax");
		fRBtnPartnerItIndustry = IBISComponentFactory.createRadioButton(getLangString("rn.pipConfiguration.NoF.ItIndustry")).withName("ItIndustryPartner");
		fRBtnPartnerEcIndustry = IBISComponentFactory.createRadioButton(getLangString("rn.pipConfiguration.NoF.EcIndustry")).withName("EcIndustryPartner");
		fRBtnPartnerEcIndustry.setToolTipText(getLangString("rn.pipConfiguration.NoF.EcIndustry.Tooltip"));
		ComponentUtils.group(fRBtnPartnerItIndustry, fRBtnPartnerEcIndustry);
		
		IBISJPanel partnerIndustryPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
		partnerIndustryPanel.add(fRBtnPartnerItIndustry);
		partnerIndustryPanel.add(fRBtnPartnerEcIndustry);
		
	    fCmbPartnerGlobalPartnerCode = (IBISJComboBox) IBISComponentFactory.createComboBox(
		        GLOBAL_PARTNER_CLASS_CODE).withName("GlobalPartnerClassCode");
	    fCmbPartnerGlobalPartnerCode.setSelectedIndex(0);
	    
	    partnerContactPanel.addAsRow("rn.pipConfiguration.NoF.Name", fTxtPartnerName);
	    partnerContactPanel.addAsRow("rn.pipConfiguration.NoF.Email", fTxtPartnerEmail);
	    partnerContactPanel.addAsRow("rn.pipConfiguration.NoF.Telefon", fTxtPartnerPhone);
	    partnerContactPanel.addAsRow("rn.pipConfiguration.NoF.Fax", fTxtPartnerFax);
	    partnerContactPanel.addAsRow("rn.pipConfiguration.NoF.PartnerClassificationCode", fCmbPartnerGlobalPartnerCode);
		
	    partnerContactPanel.addAsRow(partnerIndustryPanel);
		
	    // Partner side also defaults to IT industry.
	    fRBtnPartnerItIndustry.setSelected(true);

		return partnerContactPanel;
	}
	
	@Override
	public WizardErrors validatePanel() {
		if (Tracer.isDebugEnabled())
			Tracer.debug("Validating NoF part of the TabbedPane");
		
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
		
		if (StringUtil.isNotSet(fTxtName.getText()))
			errors.addError(getLangString("rn.validate.nof.myInformation"), fTxtName);
		
		if (StringUtil.isNotSet(fTxtEmail.getText()))
			errors.addError(getLangString("rn.validate.nof.myInformation"), fTxtEmail);
		
		if (StringUtil.isNotSet(fTxtPhone.getText()))
			errors.addError(getLangString("rn.validate.nof.myInformation"), fTxtPhone);
		
		// The combo is checked through its selected item as a string, so this catches only the
		// case where no usable selection exists.
		if (StringUtil.isNotSet(fCmbGlobalPartnerCode.getSelectedItemString()))
			errors.addError(getLangString("rn.validate.nof.myInformation"), fCmbGlobalPartnerCode);
		
		if (StringUtil.isNotSet(fCmbPartnerGlobalPartnerCode.getSelectedItemString()))
			errors.addError(getLangString("rn.validate.nof.PartnerInformation"), fCmbPartnerGlobalPartnerCode);
		
		return errors;
	}
	  
	/**
	 * Nothing to prepare; all components already exist from construction.
	 */
	@Override
	public void preparePanel(ModulePropertyHandler handler) {
	}

	/**
	 * Intentionally empty; the defaults are the ones set while building the components.
	 */
	@Override
	public void setNewDefaults() {	
	}
	
	@Override
	public void setFields(ModulePropertyHandler handler) {
		//used to set the displayed fields in the panel
		
		fTxtName.setText(handler.getProperty("NOF_MyName", ""));
		fTxtPhone.setText(handler.getProperty("NOF_MyPhone", ""));
		fTxtFax.setText(handler.getProperty("NOF_MyFax", ""));
		fTxtEmail.setText(handler.getProperty("NOF_MyEmail", ""));
		fRBtnItIndustry.setSelected(handler.getBoolProperty("NOF_MyItIndustry",false));
		fRBtnEcIndustry.setSelected(!handler.getBoolProperty("NOF_MyItIndustry",false));
		// Read without a fallback value, unlike the text fields.
		fCmbGlobalPartnerCode.setSelectedItem(handler.getProperty("NOF_MyClassificationCode"));
		
		// Partner values load the same way, under NOF_Partner keys.
		fTxtPartnerName.setText(handler.getProperty("NOF_PartnerName", ""));
		fTxtPartnerPhone.setText(handler.getProperty("NOF_PartnerPhone", ""));
		fTxtPartnerFax.setText(handler.getProperty("NOF_PartnerFax", ""));
		fTxtPartnerEmail.setText(handler.getProperty("NOF_PartnerEmail", ""));
		fRBtnPartnerItIndustry.setSelected(handler.getBoolProperty("NOF_PartnerItIndustry",false));
		fRBtnPartnerEcIndustry.setSelected(!handler.getBoolProperty("NOF_PartnerItIndustry",false));
		fCmbPartnerGlobalPartnerCode.setSelectedItem(handler.getProperty("NOF_PartnerClassificationCode"));
	}

	@Override
	public void savePanel(ModulePropertyHandler handler) {
		// Keys match those read in setFields, so saving and then loading round-trips every field.
		handler.setProperty("NOF_MyName", fTxtName.getText());
		handler.setProperty("NOF_MyEmail", fTxtEmail.getText());
		handler.setProperty("NOF_MyPhone", fTxtPhone.getText());
		handler.setProperty("NOF_MyFax", fTxtFax.getText());
		// Stored as the selected item's string, which setFields passes back to setSelectedItem.
		handler.setProperty("NOF_MyClassificationCode", fCmbGlobalPartnerCode.getSelectedItemString());
		// Only the IT button's state is saved; false means EC, since the pair is grouped.
		handler.setProperty("NOF_MyItIndustry", fRBtnItIndustry.isSelected());
		
		handler.setProperty("NOF_PartnerName", fTxtPartnerName.getText());
		handler.setProperty("NOF_PartnerEmail", fTxtPartnerEmail.getText());
		handler.setProperty("NOF_PartnerPhone", fTxtPartnerPhone.getText());
		handler.setProperty("NOF_PartnerFax", fTxtPartnerFax.getText());
		handler.setProperty("NOF_PartnerClassificationCode", fCmbPartnerGlobalPartnerCode.getSelectedItemString());
		handler.setProperty("NOF_PartnerItIndustry", fRBtnPartnerItIndustry.isSelected());
	}

}
