/*
 * Builds the Swing controls of an XPDL conversion settings wizard page, fills them from an
 * XPDLConversionSettings, checks the scale input and writes the choices back into a new settings
 * object. Subclasses build the groups through the create methods and createCommonComponents, which
 * must run before prepareComponents, since it touches every control field. Choosing a template
 * reloads the radio buttons, the origin checkbox and the scale fields from that vendor's settings.
 * validatePanel checks the four scale factors only while scaling is enabled, and
 * saveConversionSettings then parses them with Double.parseDouble, which throws on text it cannot
 * parse.
 */
package com.velnonex.ibis.configuration.wizards.exports.xpdl;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSpacer;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.server.utils.xpdl.Vendor;
import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;

public abstract class XPDLSettingsBasePanel extends DefaultWizardBasePanel {
	private final static long serialVersionUID = -6752533479349054383L;
	
	/**
	 * Each control stays null until the create method that builds its group has run, so subclasses
	 * must build every group before the settings are applied or read.
	 */
	protected IBISJRadioButton rBtnElementPosRelative, rBtnElementPosAbsolute;
	protected IBISJComboBox cmbTemplate, cmbXPDLVersion;
	protected IBISJRadioButton rBtnLanesRelativeToPool, rBtnLanesAbsoluteToPool;
	protected IBISJTextField txtXScale, txtYScale, txtWidthScale, txtHeightScale;
	protected CheckBoxedGroupPanel scalePanel;
	protected IBISJRadioButton rBtnEachPoolProcess, rBtnOneOverallProcess;
	protected IBISJCheckBox ckbSetOriginBottomLeft;
	
	/**
	 * The same filter and warning text are set on all four scale fields in createScalePanel, so
	 * changing this pattern changes the input rules for every one of them.
	 */
	private static final String REGEX_EMPTY_OR_DECIMAL_NUMBERS_GREATER_ZERO = "/^[0-9][0-9.]*$/";
	
	@Override
	protected void prepareComponents() {
		// Starts from the settings stored in the wizard model, so reopening the page shows what
		// was saved last.
		XPDLConversionSettings settings = new XPDLConversionSettings(getModel());
		
		prepareComponents(settings);
	}
	
	protected void createCommonComponents(){
		ckbSetOriginBottomLeft = 
			IBISComponentFactory.createCheckBox(getLangString("ExportXPDLSettingsPanel.SettingsPanel.PointOfOrigin"))
				.withName("PointOfOrigin");
	}
	
	/**
	 * The first button of each pair is selected as the default and the other only when the setting
	 * asks for it; in the pairs held by a ButtonGroup, selecting the second button clears the
	 * first. The template and version combos are not touched here.
	 */
	protected void prepareComponents(XPDLConversionSettings settings) {
		//set components like settings says
		rBtnElementPosRelative.setSelected(true);
		if(settings.isElementPositionAbsolute())
			rBtnElementPosAbsolute.setSelected(true);		
		
		rBtnLanesAbsoluteToPool.setSelected(true);
		if(settings.isLanesRelativeToPool())
			rBtnLanesRelativeToPool.setSelected(true);
				
		rBtnEachPoolProcess.setSelected(true);
		if(settings.isOneProcess())
			rBtnOneOverallProcess.setSelected(true);

		ckbSetOriginBottomLeft.setSelected(settings.isOriginBottomLeft());
		
		scalePanel.setSelected(settings.isNeedsScaleConversion());
		// The scale values are shown as their String.valueOf text, which is the same text
		// validatePanel and saveConversionSettings read back.
		txtHeightScale.setText(String.valueOf(settings.getScaleHeight()));
		txtWidthScale.setText(String.valueOf(settings.getScaleWidth()));
		txtXScale.setText(String.valueOf(settings.getScaleX()));
		txtYScale.setText(String.valueOf(settings.getScaleY()));
		repaint();
	}
	
	public Component createTemplateSelectionPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("ExportXPDLSettingsPanel.TemplateSelectionPanel.Title"), new FlowLayout(FlowLayout.LEADING, 5, 0));
		
		// The combo lists the vendor labels, and saveConversionSettings turns the chosen label
		// back into a Vendor with Vendor.getByLabel.
		cmbTemplate = (IBISJComboBox) IBISComponentFactory.createComboBox(
				XPDLConversionSettings.getVendorList()).withName("Template");
		cmbTemplate.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// A change of selection also fires a DESELECTED event for the old item, so only
				// SELECTED is handled and each choice reloads the settings once.
				if (e.getStateChange() == ItemEvent.SELECTED)
					templateSelected((String) cmbTemplate.getSelectedItem());
			}
		});
		
		cmbXPDLVersion = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("XPDL_Version");
		// Copies the template combo's preferred size so that both combos in the row get the same
		// size.
		cmbXPDLVersion.setPreferredSize(cmbTemplate.getPreferredSize());
		
		cmbXPDLVersion.addItem("2.2");
		cmbXPDLVersion.addItem("2.1");

		// The listener is added after the items. The first addItem selects "2.2" without calling
		// setXpdlVersion, which matches the field's initial value of "2.2".
		cmbXPDLVersion.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED)
					setXpdlVersion((String) cmbXPDLVersion.getSelectedItem());
			}
		});	
		
		JLabel versionLable = new JLabel(getLangString("ExportXPDLSettingsPanel.TemplateSelectionPanel.XPDLVersion") + ":");
		// The parent must exist and have a name when this runs, or getName().contains throws a
		// NullPointerException. On an import page the version choice is hidden.
		if(getParent().getName().contains("ImportXPDL")) {
			cmbXPDLVersion.setVisible(false);
			versionLable.setVisible(false);
		}
		
		panel.add(new JLabel(getLangString("ExportXPDLSettingsPanel.TemplateSelectionPanel.Template")
				+ ":"));
		panel.addAsRow(cmbTemplate, new DlgCellSpacer(200), new DlgCellFixed(versionLable), new DlgCellFixed(cmbXPDLVersion));

		return panel;
	}
	
	public Component createElementPositionPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("ExportXPDLSettingsPanel.ElementPositionsPanel.Title"));

		rBtnElementPosRelative = IBISComponentFactory.createRadioButton(getLangString("ExportXPDLSettingsPanel.ElementPositionsPanel.RelativToLane")) 
			.withName("ElementPositionRelativeToLane");
		rBtnElementPosAbsolute = IBISComponentFactory.createRadioButton(getLangString("ExportXPDLSettingsPanel.ElementPositionsPanel.AbsoluteToLane"))
			.withName("ElementPositionAbsoluteToLane");
		
		// Because the two buttons share a ButtonGroup, at most one element position mode can be
		// selected.
		ButtonGroup group = new ButtonGroup();
		group.add(rBtnElementPosAbsolute);
		group.add(rBtnElementPosRelative);
		
		panel.addAsRow(rBtnElementPosRelative, rBtnElementPosAbsolute);
		return panel;
	}
	
	//TODO: Check if labels are correct
	public Component createLanePositionPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("ExportXPDLSettingsPanel.LanePositionsPanel.Title"));

		rBtnLanesRelativeToPool = IBISComponentFactory.createRadioButton(getLangString("ExportXPDLSettingsPanel.LanePositionsPanel.RelativToPool"))
			.withName("LaneRelativeToPool");
		rBtnLanesAbsoluteToPool = IBISComponentFactory.createRadioButton(getLangString("ExportXPDLSettingsPanel.LanePositionsPanel.AbsoluteToPool"))
			.withName("LaneAbsoluteToPool");
		
		// ComponentUtils.group is used here, while the other radio pairs build their own
		// ButtonGroup.
		ComponentUtils.group(rBtnLanesRelativeToPool, rBtnLanesAbsoluteToPool);		
		panel.addAsRow(rBtnLanesRelativeToPool, rBtnLanesAbsoluteToPool);		
		return panel;
	}

	public Component createNumberOfProcessesPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("ExportXPDLSettingsPanel.NumberOfProcessesPanel.Title"));
		
		rBtnEachPoolProcess = IBISComponentFactory.createRadioButton(getLangString("ExportXPDLSettingsPanel.NumberOfProcessesPanel.OnePoolOneProcess"))
			.withName("OnePoolOneProcess");
		rBtnOneOverallProcess = IBISComponentFactory.createRadioButton(getLangString("ExportXPDLSettingsPanel.NumberOfProcessesPanel.AllPoolsOneProcess"))
			.withName("AllPoolsOneProcess");
		
		// Because the two buttons share a ButtonGroup, the export uses either one process per pool
		// or one process for all pools.
		ButtonGroup group = new ButtonGroup();
		group.add(rBtnEachPoolProcess);
		group.add(rBtnOneOverallProcess);
		
		panel.addAsRow(rBtnEachPoolProcess, rBtnOneOverallProcess);
		return panel;
	}
	
	public Component createScalePanel() {
		// The anonymous subclass overrides getComponentName to give the group a fixed name. The
		// text fields below do the same with their own names.
		scalePanel = new CheckBoxedGroupPanel(getLangString("ExportXPDLSettingsPanel.ScalePanel.Title"))
		{
			@Override
			public String getComponentName() {
				return "ExportXPDLSettings";
			}
		};
		
		String warnMsg = getLangString("ExportXPDLSettingsPanel.ScalePanel.Error.ScaleFactor");
		txtXScale = new IBISJTextField("")
		{
			@Override
			public String getComponentName() {
				return "XScale";
			}			
		};
		txtXScale.setAllowWhitespaces(false);
		txtXScale.setFilter(REGEX_EMPTY_OR_DECIMAL_NUMBERS_GREATER_ZERO, warnMsg, true);
		// Every scale field starts disabled because the group's checkbox starts unchecked. The
		// checkbox listener below enables them together.
		txtXScale.setEnabled(false);
		
		txtYScale = new IBISJTextField("")
		{
			@Override
			public String getComponentName() {
				return "YScale";
			}			
		};
		txtYScale.setAllowWhitespaces(false);
		txtYScale.setFilter(REGEX_EMPTY_OR_DECIMAL_NUMBERS_GREATER_ZERO, warnMsg, true);
		txtYScale.setEnabled(false);
		
		txtWidthScale = new IBISJTextField("")
		{
			@Override
			public String getComponentName() {
				return "WidthScale";
			}			
		};
		txtWidthScale.setAllowWhitespaces(false);
		txtWidthScale.setFilter(REGEX_EMPTY_OR_DECIMAL_NUMBERS_GREATER_ZERO, warnMsg, true);
		txtWidthScale.setEnabled(false);
		
		txtHeightScale = new IBISJTextField("")
		{
			@Override
			public String getComponentName() {
				return "HeightScale";
			}			
		};
		txtHeightScale.setAllowWhitespaces(false);
		txtHeightScale.setFilter(REGEX_EMPTY_OR_DECIMAL_NUMBERS_GREATER_ZERO, warnMsg, true);
		txtHeightScale.setEnabled(false);
		
		final IBISJCheckBox ckb = scalePanel.getCheckBox();
		ckb.setSelected(false);
		// Enables or disables all four fields together on every change of the checkbox, so they
		// can only be edited while scaling is on.
		ckb.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				txtHeightScale.setEnabled(ckb.isSelected());
				txtWidthScale.setEnabled(ckb.isSelected());
				txtXScale.setEnabled(ckb.isSelected());
				txtYScale.setEnabled(ckb.isSelected());
			}
		});
		
		scalePanel.addAsRow(new JLabel(getLangString("ExportXPDLSettingsPanel.ScalePanel.XCoordinates")+":"), txtXScale);
		scalePanel.addAsRow(new JLabel(getLangString("ExportXPDLSettingsPanel.ScalePanel.YCoordinates")+":"), txtYScale);
		scalePanel.addAsRow(new JLabel(getLangString("ExportXPDLSettingsPanel.ScalePanel.Width")+":"), txtWidthScale);
		scalePanel.addAsRow(new JLabel(getLangString("ExportXPDLSettingsPanel.ScalePanel.Height")+":"), txtHeightScale);
		
		return scalePanel;
	}
	
	@Override
	public WizardErrors validatePanel() {
		// Errors are collected instead of returned on the first one, so the wizard can report
		// every bad scale field at once, in the order X, Y, height, width. If scaling is off the
		// list stays empty.
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
		
		//are all values filled out correctly?
		if(scalePanel.isSelected()) {
			// An empty field reports the missing-value message; any other text must parse as a
			// positive number. For example "0" gives 0, which is not greater than zero, so the
			// larger-than-zero error is added for this field.
			if(StringUtil.isNotSet(txtXScale.getText()))
				errors.addError(getLangString("ExportXPDLSettingsPanel.Error.XCoordinatesMissing"), 
						txtXScale);
			else
				if(!isGreaterZero(txtXScale.getText()))
					errors.addError(getLangString(
							"ExportXPDLSettingsPanel.ScalePanel.Error.ScaleFactorLargerZero",
							new String[] {getLangString("ExportXPDLSettingsPanel.ScalePanel.XCoordinates")}
					), txtXScale);
			
			if(StringUtil.isNotSet(txtYScale.getText()))
				errors.addError(getLangString("ExportXPDLSettingsPanel.Error.YCoordinatesMissing"), 
						txtYScale);
			else
				if(!isGreaterZero(txtYScale.getText()))
					errors.addError(getLangString(
							"ExportXPDLSettingsPanel.ScalePanel.Error.ScaleFactorLargerZero",
							new String[] {getLangString("ExportXPDLSettingsPanel.ScalePanel.YCoordinates")}
					), txtYScale);
			
			if(StringUtil.isNotSet(txtHeightScale.getText()))
				errors.addError(getLangString("ExportXPDLSettingsPanel.Error.HeightMissing"), 
						txtHeightScale);
			else
				if(!isGreaterZero(txtHeightScale.getText()))
					errors.addError(getLangString(
							"ExportXPDLSettingsPanel.ScalePanel.Error.ScaleFactorLargerZero",
							new String[] {getLangString("ExportXPDLSettingsPanel.ScalePanel.Height")}
					), txtHeightScale);
			
			if(StringUtil.isNotSet(txtWidthScale.getText()))
				errors.addError(getLangString("ExportXPDLSettingsPanel.Error.WidthMissing"), 
						txtWidthScale);
			else
				if(!isGreaterZero(txtWidthScale.getText()))
					errors.addError(getLangString(
							"ExportXPDLSettingsPanel.ScalePanel.Error.ScaleFactorLargerZero",
							new String[] {getLangString("ExportXPDLSettingsPanel.ScalePanel.Width")}
					), txtWidthScale);
		}
		
		return errors;
	}
	
	/**
	 * Parses the text as a float and tests it against zero. Text that cannot be parsed, such as
	 * "abc", throws NumberFormatException and counts as not greater than zero. "1.5" gives true,
	 * while "0" and "-2" give false.
	 */
	private static boolean isGreaterZero(String text) {
		try {
			return Float.parseFloat(text) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Loads the default settings of the chosen vendor and reapplies them to the controls, which
	 * overwrites any position, process, origin or scale values the user entered before.
	 */
	private void templateSelected(String vendorName) {
		XPDLConversionSettings settings = new XPDLConversionSettings(vendorName);
		
		prepareComponents(settings);
	}
	
	public XPDLConversionSettings saveConversionSettings(){
		// Starts from the model's settings, so any setting that this page has no control for keeps
		// its stored value.
		XPDLConversionSettings settings = new XPDLConversionSettings(getModel());
		
			settings.setVendor(Vendor.getByLabel((String)cmbTemplate.getSelectedItem()));
			// Reads the version straight from the combo rather than from the xpdlVersion field,
			// although the combo's listener keeps the two the same.
			settings.setXpdlVersion((String)cmbXPDLVersion.getSelectedItem());
			settings.setElementPositionAbsolute(rBtnElementPosAbsolute.isSelected());
			settings.setOneProcess(rBtnOneOverallProcess.isSelected());
			settings.setLanesRelativeToPool(rBtnLanesRelativeToPool.isSelected());			

			settings.setOriginBottomLeft(ckbSetOriginBottomLeft.isSelected());
			
			settings.setNeedsScaleConversion(scalePanel.isSelected());
			// The scale values are parsed only while scaling is enabled. Otherwise the model's
			// values stay as they were. Text that Double.parseDouble cannot read throws
			// NumberFormatException here, so validatePanel has to pass before saving.
			if(scalePanel.isSelected()) {
				settings.setScaleHeight(Double.parseDouble(txtHeightScale.getText()));
				settings.setScaleWidth(Double.parseDouble(txtWidthScale.getText()));
				settings.setScaleX(Double.parseDouble(txtXScale.getText()));
				settings.setScaleY(Double.parseDouble(txtYScale.getText()));
			}
		
		return settings;
	}
	
	/**
	 * Holds the version last chosen in the version combo through its listener. It starts at "2.2",
	 * which is the combo's first item.
	 */
	private String xpdlVersion = "2.2";
	
	public void setXpdlVersion(String xpdlVersion) {	    
      this.xpdlVersion = xpdlVersion;
  }
	
	public String getXpdlVersion() {
        return this.xpdlVersion;
    }
}
