/*
 * Provides the wizard panel that edits the settings of one RosettaNet PIP and stores them as
 * properties whose keys end in "." plus the PIP code, such as "Retries.X1". The constructor builds
 * every input component. preparePanel then hides the parts that do not apply to the connector's
 * direction, and setFields loads the stored values for the code the panel was opened with.
 * validatePanel lists empty mandatory inputs, and savePanel writes the values back, moving them to
 * new keys if the code was edited. The chosen schema file is stored by name, and its contents are
 * stored base64 encoded under the matching "_BASE64" key.
 */
package com.velnonex.ibis.plugins.rosettanet.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.SchemaFileFilter;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.rosettanet.I_RosettaNetPropertyNames;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.FileInputStream;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

public class RosettaNetConnectorPIPSpecificPanel
		extends DialogPanel
		implements I_RosettaNetConnectorPIPPanel, I_RosettaNetPropertyNames
	{
	/**
	 * These are the entries of the schema type combo box; the browse action selects one of them by
	 * the chosen file's extension.
	 */
	private static final String[] SCHEMA_TYPE_PIP = new String[] {"DTD", "XSD"};
  /**
   * Used both as the spinner's start value and as the fallback in setFields when no "Retries"
   * property exists for the code.
   */
  private static final int DEFAULT_RETRY_COUNT = 3;

  public static final String PROPERTY_EVENT_PIPCODECHANGED = "pip_code_changed";

	// input components for the rosettanet settings
	private IBISJTextField fTxtPipCode;
	private IBISJTextField fTxtPipVersion;
	private IBISJTextField fTxtPipSchema;
	private IBISJSpinner fSpnRetryCount;
	private IBISJCheckBox fCkbRepudiation;
	private IBISJComboBox fCmbPipSchemaType;

	private IBISJPanel usagePanel;
	private IBISJTextField fTxtFromRole;
	private IBISJTextField fTxtToRole;
  private IBISJTextField fTxtFromService;
  private IBISJTextField fTxtToService;
  private IBISJTextField fTxtActivity;
  private IBISJTextField fTxtAction;
  private IBISJRadioButton fRBtnUsageTest;
  private IBISJRadioButton fRBtnUsageProd;
	
	/**
	 * The PIP code the panel was opened with; setFields loads under this suffix, and savePanel
	 * compares it with the edited code to detect a rename.
	 */
	private String fPipCode = "";

  /**
   * Set only by the browse action and null until then; savePanel re-encodes the schema file only
   * when this holds a path.
   */
  private String pipSchemaFullPath;

	public RosettaNetConnectorPIPSpecificPanel(String pipCode)
		{
		fPipCode = pipCode;
    setBorder(new EmptyBorder(10, 10, 10, 10));


    // Every component field is created here, and preparePanel, setFields and validatePanel
    // dereference them, so they can only run after construction.
    initializePanel();
    }

  private void initializePanel() {
    IBISJPanel panel = createPIPPanel();
    addAsRow(panel);
  }

  private IBISJPanel createPIPPanel()
    {
    final DialogGroupPanel panel
			  = new DialogGroupPanel(getLangString("rn.pipConfiguration.pip.borderTitlePIPSettings"));
		// Starts with the code passed to the constructor, so getPipCode returns it until the user
		// edits the field.
		fTxtPipCode
			  = IBISComponentFactory.createTextField(fPipCode).withName("PipCode");
		fTxtPipCode.setMandatory(true);
		fTxtPipCode.setHint(getLangString("HintPIPCodeMissing"));

		fTxtPipVersion = IBISComponentFactory.createTextField(5).withName("PipVersion");
		fTxtPipVersion.setMandatory(true);
		fTxtPipVersion.setHint(getLangString("HintPIPVersionMissing"));

		final IBISJPanel pipDtdPanel = createPIPSchemaPanel();
		usagePanel = createUsagePanel();
		fCkbRepudiation = IBISComponentFactory
        .createCheckBox(getLangString("rn.pipConfiguration.pip.nonRepudiationAck"))
        .withName("RepudiationAcknowledge");
    // The retry count is limited to whole numbers from 1 to 100, with the default of 3.
    fSpnRetryCount = IBISComponentFactory.createSpinner(
        new SpinnerNumberModel(DEFAULT_RETRY_COUNT, 1, 100, 1)
    ).withName("RetryCount");
    panel.addAsRow("rn.pipConfiguration.pip.code", fTxtPipCode);
    panel.addAsRow("rn.pipConfiguration.pip.version", fTxtPipVersion);
    panel.addAsRow(pipDtdPanel);
    panel.addAsRow(usagePanel);
    panel.addAsRow(fCkbRepudiation);
    panel.addAsRow("rn.pipConfiguration.pip.retry", fSpnRetryCount);

    return panel;
    }

  private IBISJPanel createUsagePanel()
    {
    DialogPanel panel = new DialogPanel();
    fTxtFromRole = IBISComponentFactory.createTextField().withName("FromRole");
    fTxtFromRole.setMandatory(true);
    fTxtToRole = IBISComponentFactory.createTextField().withName("ToRole");
    fTxtToRole.setMandatory(true);
    fTxtFromService = IBISComponentFactory.createTextField().withName("FromService");
    fTxtFromService.setMandatory(true);
    fTxtToService = IBISComponentFactory.createTextField().withName("ToService");
    fTxtToService.setMandatory(true);
    fTxtActivity = IBISComponentFactory.createTextField().withName("Activity");
    fTxtActivity.setMandatory(true);
    fTxtAction = IBISComponentFactory.createTextField().withName("Action");
    fTxtAction.setMandatory(true);
    // These inputs only matter for an output connector; preparePanel shows or hides the whole
    // sub-panel, and validatePanel and savePanel check its visibility.
    IBISJPanel buttonPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
    fRBtnUsageTest = IBISComponentFactory.createRadioButton(getLangString("rn.pipConfiguration.pip.usageCode.test")).withName("TestMode");
    // Test is the preset choice, and ComponentUtils.group below makes the two buttons exclusive;
    // setMessageUsageCode overrides this on load.
    fRBtnUsageTest.setSelected(true);
    fRBtnUsageProd = IBISComponentFactory.createRadioButton(getLangString("rn.pipConfiguration.pip.usageCode.prod")).withName("ProductionMode");

    buttonPanel.add(fRBtnUsageTest);
    buttonPanel.add(fRBtnUsageProd);
    ComponentUtils.group(fRBtnUsageTest, fRBtnUsageProd);

    panel.addAsRow("rn.pipConfiguration.pip.roleNameSender", fTxtFromRole);
    panel.addAsRow("rn.pipConfiguration.pip.roleNameRecipient", fTxtToRole);
    panel.addAsRow("rn.pipConfiguration.pip.serviceNameSender", fTxtFromService);
    panel.addAsRow("rn.pipConfiguration.pip.serviceNameRecipient", fTxtToService);
    panel.addAsRow("rn.pipConfiguration.pip.activityName", fTxtActivity);
    panel.addAsRow("rn.pipConfiguration.pip.actionName", fTxtAction);
    panel.addAsRow("rn.pipConfiguration.pip.usageCode", buttonPanel);

    return panel;
    }

	private IBISJPanel createPIPSchemaPanel()
		{
			final IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
			fTxtPipSchema = IBISComponentFactory.createTextField().withName("PipSchema");
			fTxtPipSchema.setMandatory(true);
			fTxtPipSchema.setHint(getLangString("HintXMLSchemaFileNotSet"));
			// The browse action opens a new schema-filtered chooser; on approval it records the
			// file and presets the schema type, and on cancel it changes nothing.
			final BrowsableTextComponent browsePIPSchema = new BrowsableTextComponent(fTxtPipSchema, "", new AbstractToolsetAction()
			{
				@Override
				public void perform(ActionEvent event) throws VelnonexException {
					IBISFileChooser fileChooser = getFileChooser();
					fileChooser.setAcceptAllFileFilterUsed(false);
          fileChooser.addChoosableFileFilter(new SchemaFileFilter());
          int choice = fileChooser.showOpenDialog(RosettaNetConnectorPIPSpecificPanel.this);

					if (choice == JFileChooser.APPROVE_OPTION)
          {
            // The absolute path is kept for encoding at save time, but only the bare file name is
            // shown and later stored as the "PIP_DTD" property.
            pipSchemaFullPath = fileChooser.getSelectedFile().getAbsolutePath();
            fTxtPipSchema.setText(fileChooser.getSelectedFile().getName());
            // The check is case-sensitive: "a.dtd" selects DTD, while "a.DTD" or "a.xsd" selects
            // XSD.
            if (pipSchemaFullPath.endsWith(".dtd"))
            {
              fCmbPipSchemaType.setSelectedItem("DTD");
            } else
            {
              fCmbPipSchemaType.setSelectedItem("XSD");
            }
          }
				}
			});
			
			// The text can only come from the chooser or from setFields, so the shown name always
			// matches a browsed file or a stored property.
			browsePIPSchema.getTextComponent().setEditable(false);

			fCmbPipSchemaType = (IBISJComboBox)IBISComponentFactory.createComboBox(SCHEMA_TYPE_PIP).withName("PipSchemaType");

			panel.add(new JLabel(getLangString("rn.pipConfiguration.pip.dtd")), BorderLayout.WEST);
			panel.add(browsePIPSchema, BorderLayout.CENTER);
			panel.add(fCmbPipSchemaType, BorderLayout.EAST);

			return panel;
		}

  /**
   * Builds a new chooser on each call that accepts exactly one plain file; the browse action then
   * adds the schema filter.
   */
  IBISFileChooser getFileChooser()
    {
    IBISFileChooser fileChooser = new IBISFileChooser();
    fileChooser.setMultiSelectionEnabled(false);
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.setDialogTitle(getLangString("rn.dtdChooserTitle"));
    return fileChooser;
    }

  public String getComponentName()
		{
		return "PIP";
		}

	/**
	 * Collects every empty mandatory input rather than stopping at the first one, pairing each
	 * message with its component so the wizard can point at it.
	 */
	public WizardErrors validatePanel()
		{
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    if(StringUtil.isNotSet(fTxtPipCode.getText()))
      {
      errors.addError(getLangString("rn.validate.pipPanel.pipCode"), fTxtPipCode);
      }
    if(StringUtil.isNotSet(fTxtPipVersion.getText()))
      {
      errors.addError(getLangString("rn.validate.pipPanel.pipVersion"), fTxtPipVersion);
      }
    // The schema is checked through the shown file name, which is filled only by browsing or by
    // setFields.
    if(StringUtil.isNotSet(getPipSchemaName()))
      {
      errors.addError(getLangString("rn.validate.pipPanel.pipDtd"), fTxtPipSchema);
      }
    // The role, service, activity and action inputs are required only while the usage sub-panel is
    // shown, that is, for an output connector after preparePanel.
    if(usagePanel.isVisible())
      {
      if(StringUtil.isNotSet(fTxtFromRole.getText()))
        {
        errors.addError(getLangString("rn.validate.pipPanel.roleNameSender"), fTxtFromRole);
        }
      if(StringUtil.isNotSet(fTxtToRole.getText()))
        {
        errors.addError(getLangString("rn.validate.pipPanel.roleNameRecipient"), fTxtToRole);
        }
      if(StringUtil.isNotSet(fTxtFromService.getText()))
        {
        errors.addError(getLangString("rn.validate.pipPanel.roleNameRecipient"), fTxtFromService);
        }
      if(StringUtil.isNotSet(fTxtToService.getText()))
        {
        errors.addError(getLangString("rn.validate.pipPanel.roleNameRecipient"), fTxtToService);
        }
      if(StringUtil.isNotSet(fTxtActivity.getText()))
        {
        errors.addError(getLangString("rn.validate.pipPanel.businessActivity"), fTxtActivity);
        }
      if(StringUtil.isNotSet(fTxtAction.getText()))
        {
        errors.addError(getLangString("rn.validate.pipPanel.businessAction"), fTxtAction);
        }
      }
		return errors;
		}

  /**
   * restrict panel for input and/or output connector
   *
   * @param handler
   */
  public void preparePanel(ModulePropertyHandler handler)
    {
    // The usage sub-panel shows only for an output connector and the acknowledgement checkbox only
    // for an input connector; savePanel relies on this visibility to choose which keys to write.
    usagePanel.setVisible(handler.isOutputConnector());
    fCkbRepudiation.setVisible(handler.isInputConnector());
    }

  public void setNewDefaults()
    {
    // nothing to do here
    }

  public void setFields(ModulePropertyHandler handler)
		{
    // A panel opened with an empty code has nothing stored to load, so all inputs keep their
    // construction defaults (retry 3, Test, blank text).
    if(StringUtil.isNotSet(fPipCode))
      {
      return;
      }
    final String pipCode = fPipCode;
		fTxtPipCode.setText(fPipCode);
		fTxtPipVersion.setText(handler.getProperty("PIP_Version." + pipCode, ""));
		fTxtPipSchema.setText(handler.getProperty("PIP_DTD." + pipCode, ""));
    fCmbPipSchemaType.setSelectedItem(handler.getProperty("PIP_DTD_TYPE." + pipCode));
		fCkbRepudiation.setSelected(handler.getBoolProperty("NonRepudiationAcknowledge." + pipCode, false));
    fSpnRetryCount.setValue(handler.getIntProperty("Retries." + pipCode, DEFAULT_RETRY_COUNT));
    // Values that only an output connector uses are read only for that direction; a missing usage
    // code falls back to "Test".
    if(handler.isOutputConnector())
      {
      fTxtFromRole.setText(handler.getProperty("FromRoleName." + pipCode, ""));
      fTxtToRole.setText(handler.getProperty("ToRoleName." + pipCode, ""));
      fTxtFromService.setText(handler.getProperty("FromServiceName." + pipCode, ""));
      fTxtToService.setText(handler.getProperty("ToServiceName." + pipCode, ""));
      fTxtAction.setText(handler.getProperty("BusinessAction." + pipCode, ""));
      fTxtActivity.setText(handler.getProperty("BusinessActivity." + pipCode, ""));
      setMessageUsageCode(handler.getProperty("UsageCode." + pipCode, "Test"));
      }
		}

  public void savePanel(ModulePropertyHandler handler)
    {
    String oldSchemaBase64 = "";
    // The comparison ignores case, so changing "x1" to "X1" is not a rename; with no rename, the
    // old keys, including the stored schema contents, stay as they are and are overwritten below.
    if (!getPipCode().equalsIgnoreCase(fPipCode))
    {
      // The old encoded schema is read before deletePIPSettings removes it, so it can be carried
      // over to the new code when no file was browsed.
      oldSchemaBase64 = handler.getProperty("PIP_DTD." + fPipCode + "_BASE64", "");
      deletePIPSettings(handler, fPipCode);
    }

		// Holds "." plus the edited code, the suffix for every key written here; for code "X2" it
		// gives keys like "PIP_Version.X2".
		final String pipVersion = ("." + getPipCode());
		handler.setProperty("PIP_Code" + pipVersion, getPipCode());
		handler.setProperty("PIP_Version" + pipVersion, fTxtPipVersion.getText());
		handler.setProperty("PIP_DTD" + pipVersion, getPipSchemaName());
    handler.setProperty("PIP_DTD_TYPE" + pipVersion, fCmbPipSchemaType.getSelectedItemString());
    // The spinner model was built from int values, so its value is an Integer.
    handler.setProperty("Retries" + pipVersion, ((Integer)fSpnRetryCount.getValue()).intValue());

    // Usage keys are written only when the usage sub-panel is shown; otherwise the acknowledgement
    // flag is written, whether or not the checkbox is visible.
    if (usagePanel.isVisible())
      {
      handler.setProperty("FromRoleName" + pipVersion, fTxtFromRole.getText());
      handler.setProperty("ToRoleName" + pipVersion, fTxtToRole.getText());
      handler.setProperty("FromServiceName" + pipVersion, fTxtFromService.getText());
      handler.setProperty("ToServiceName" + pipVersion, fTxtToService.getText());
      handler.setProperty("BusinessAction" + pipVersion, fTxtAction.getText());
      handler.setProperty("BusinessActivity" + pipVersion, fTxtActivity.getText());
      handler.setProperty("UsageCode" + pipVersion, getMessageUsageCode());
      }
    else
      {
      handler.setProperty("NonRepudiationAcknowledge" + pipVersion, fCkbRepudiation.isSelected());
      }

    // store the selected schema file itself, base64 encoded
    if(StringUtil.isSet(getPipSchemaFullPath()))
      {
      saveDtdToProperties(getPipSchemaFullPath(), getPipSchemaName(), handler, "PIP_DTD" + pipVersion);
      }
    else if(StringUtil.isSet(oldSchemaBase64))
      {
      handler.setProperty("PIP_DTD" + pipVersion + "_BASE64", oldSchemaBase64);
      }
    }

  /**
   * Reads the whole file and encodes it. The name and encoded contents are set only after encoding
   * succeeds, so any failure leaves both properties unchanged and shows an error naming the path.
   */
  private void saveDtdToProperties(String dtdFullPath, String fileName, IBISPropertyHandler handler, String propName)
    {
    try
      {
      String dtdBase64 = new String(Encoder.encode(new FileInputStream(dtdFullPath)));
      handler.setProperty(propName, fileName);
      handler.setProperty(propName + "_BASE64", dtdBase64);
      }
    catch (Exception ex)
      {
      IBISMessage.getInstance().showErrorByKey(getLangString("rn.publish.dtd", new String[] { dtdFullPath }));
      }
    }

  /**
   * Maps the radio buttons to the stored usage code; any state other than Production selected
   * yields "Test".
   */
  private String getMessageUsageCode()
		{
			if(fRBtnUsageProd.isSelected())
			{
				return "Production";
			}
			return "Test";
		}

	private void setMessageUsageCode(String usageCode)
		{
		// Only the exact, case-sensitive value "Production" selects production; null, empty or any
		// other text selects test.
		if(StringUtil.isSet(usageCode)
        && usageCode.equals("Production"))
			{
			fRBtnUsageProd.setSelected(true);
			}
		else
			{
			fRBtnUsageTest.setSelected(true);
			}
		}

	/**
	 * Returns the edited code, which can differ from fPipCode until the panel is saved.
	 */
	public String getPipCode()
		{
		return fTxtPipCode.getText();
		}

	private String getPipSchemaName()
		{
		return fTxtPipSchema.getText();
		}

  private String getPipSchemaFullPath()
    {
    return pipSchemaFullPath;
    }

  /**
   * clears PIP settings from the properties
   * @param handler
   * @param pipCode  current pip code
   */
  public static void deletePIPSettings(ModulePropertyHandler handler, String pipCode)
    {
    // Removes every key savePanel can write for the code, covering both the input-only and the
    // output-only keys and the encoded schema.
    String pipVer = "." + pipCode;
    handler.removeProperty("PIP_Version" + pipVer);
    handler.removeProperty("PIP_Code" + pipVer);
    handler.removeProperty("PIP_DTD" + pipVer);
    handler.removeProperty("PIP_DTD_TYPE" + pipVer);
    handler.removeProperty("PIP_DTD" + pipVer + "_BASE64");
    handler.removeProperty("NonRepudiationAcknowledge" + pipVer);
    handler.removeProperty("Retries" + pipVer);
    handler.removeProperty("FromRoleName" + pipVer);
    handler.removeProperty("ToRoleName" + pipVer);
    handler.removeProperty("FromServiceName" + pipVer);
    handler.removeProperty("ToServiceName" + pipVer);
    handler.removeProperty("BusinessAction" + pipVer);
    handler.removeProperty("BusinessActivity" + pipVer);
    handler.removeProperty("UsageCode" + pipVer);
    }

  /**
   * get access to the pipCode field in order to fire action events etc
   * after value changed
   */
  public IBISJTextField getPipCodeField()
    {
    // The field itself is returned, so listeners attached to it see the user's edits of the code.
    return fTxtPipCode;
    }
}
