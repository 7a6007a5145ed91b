/*
 * Provides the wizard page for the enveloper's settings: the source and output encodings, the tag
 * name and the CDATA flag. `initializePanel` must run first, because `createBaseConfigPanel`
 * creates the fields that every other method uses. Each prepare method applies defaults. The view
 * and edit modes then load the stored properties over those defaults. `validatePanel` rejects a
 * blank tag, and `savePanel` writes the same property keys that `IBISXmlEnveloper.execute` reads.
 */
package com.velnonex.ibis.plugins.xmlenveloper;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.ServerConfiguration;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel for configuring the velnonex XmlEnveloper (Plugin)
 * 
 */
public class XmlEnveloperPanel extends ModuleEditorWizardBasePanel
{
  /**
   * These fields are null until createBaseConfigPanel assigns them.
   */
  private IBISJTextField myTagName;
  private IBISJComboBox myEncoding;
  private IBISJComboBox mySourceEncoding;
  private IBISJCheckBox myUseCdata;

  public XmlEnveloperPanel()
  {
    setTitle(getLangString("XmlEnveloperDialogTitle"));
    setDescription(getLangString("XmlEnveloperDialogDescription"));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void initializePanel()
  {
    JPanel wizardPanel = new JPanel(new RowLayout());
    wizardPanel.add(createBaseConfigPanel());
    addScrollable(wizardPanel);
  }

  /**
   * Creates the group panel with encodings, tag name and CDATA option.
   */
  public JComponent createBaseConfigPanel()
  {
    myEncoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("Encoding");
    mySourceEncoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("SourceEncoding");
    myTagName = IBISComponentFactory.createTextField().withName("TagName");
    // The pattern ends in an alternative that matches an empty string, so an empty field passes
    // this filter. An empty tag is caught only by validatePanel.
    myTagName.setFilter("/(^[\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF_:][\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF\\x30-\\x39\\xB7\\._:-]*$)|^$/", getLangString("LimitedIdentifierXML"), true);
    myTagName.setHint(getLangString("HintXmlEnveloperDialogTagMissing"));

    myUseCdata = IBISComponentFactory.createCheckBox(getLangString("XmlEnveloperDialogUseCDATA")).withName("UseCDATA");

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("XmlEnveloperDialogBaseConfig"));

    // Rows appear in this order: source encoding, output encoding, tag name, then the CDATA note
    // and checkbox below a separator.
    panel.addAsRow("XmlEnveloperDialogSourceEncoding", mySourceEncoding);
    panel.addAsRow("XmlEnveloperDialogEncoding", myEncoding);
    panel.addAsRow("XmlEnveloperDialogTagName", myTagName);

    panel.addRowSeparator();

    panel.addAsRow(new MultilineLabel(getLangString("XmlEnveloperDialogCDATAInfo")));
    panel.addAsRow(myUseCdata);

    return panel;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void prepareComponents()
  {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void prepareElementsForModeNew()
  {
    // A new module gets only the defaults. The CDATA checkbox is not set here, so it keeps its
    // initial state.
    setDefaults();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void prepareElementsForModeView()
  {
    // The defaults are applied first, then setFields overwrites every field. A stored module with
    // no tag property therefore shows an empty tag field rather than DATA.
    setDefaults();
    setFields();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void prepareElementsForModeEdit()
  {
    setDefaults();
    setFields();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public WizardErrors validatePanel()
  {
    WizardErrors result = new WizardErrors();

    // Trimming makes a whitespace-only tag count as missing. savePanel, however, stores the
    // untrimmed text.
    if (myTagName.getText().trim().length() == 0)
    {
      result.addError(getLangString("XmlEnveloperDialogTagMissing"), myTagName);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void savePanel()
  {
    // Saves whatever the combo boxes currently show, using the same keys that execute reads on the
    // server side.
    getModel().setProperty(IBISXmlEnveloper.OPTION_ENCODING, myEncoding.getSelectedItem().toString());
    getModel().setProperty(IBISXmlEnveloper.OPTION_SOURCEENCODING, mySourceEncoding.getSelectedItem().toString());
    getModel().setProperty(IBISXmlEnveloper.OPTION_TAG, myTagName.getText());
    getModel().setProperty(IBISXmlEnveloper.OPTION_CDATA, myUseCdata.isSelected());
  }

  private void setFields()
  {
    // An absent property is passed as an empty string, not as the server encoding.
    myEncoding.setSelectedItem(getModel().getProperty(IBISXmlEnveloper.OPTION_ENCODING, ""));
    mySourceEncoding.setSelectedItem(getModel().getProperty(IBISXmlEnveloper.OPTION_SOURCEENCODING, ""));
    myTagName.setText(getModel().getProperty(IBISXmlEnveloper.OPTION_TAG, ""));
    myUseCdata.setSelected(getModel().getBoolProperty(IBISXmlEnveloper.OPTION_CDATA));
  }

  private void setDefaults()
  {
    // Both encodings default to the server's encoding, not to the ISO-8859-1 fallback that execute
    // uses when the property is missing.
    myEncoding.setSelectedItem(ServerConfiguration.getServerEncoding());
    mySourceEncoding.setSelectedItem(ServerConfiguration.getServerEncoding());
    myTagName.setText(IBISXmlEnveloper.DEFAULT_TAG);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getComponentName()
  {
    return "XMLEnveloperSettings";
  }

}
