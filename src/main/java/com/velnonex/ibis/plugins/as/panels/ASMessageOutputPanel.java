/*
 * Collects the header settings for an outgoing message: From, To, Subject, encoding, content type,
 * file name, Accept and content-type folding. Each setting is stored as a module property under
 * its Options key. createPane builds the controls once, from initializePanel. New mode then
 * applies setDefaults, while edit and view modes load stored values through setFields.
 * validatePanel rejects a blank From, To or content type, and savePanel trims each text value
 * before writing it to the model.
 */
package com.velnonex.ibis.plugins.as.panels;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;

public class ASMessageOutputPanel extends ConnectorWizardBasePanel {

  /**Property keys of this panel.
   */
  public static final class Options {
      public static final String ASFROM     = "ASFrom";
      public static final String ASTO       = "ASTo";
      public static final String ASSUBJECT     = "ASSubject";
      public static final String ASCONTENTTYPE = "ASContentType";
      public static final String ASENCODING   = "ASEncoding";
      public static final String ASFILENAME    = "ASFileName";
      public static final String ASACCEPT    = "Accept";
      /**
       * Also serves as the checkbox's component name.
       */
      public static final String ASHEADERCONTENTTYPEFOLDING    = "EnableContentTypeFolding";
  }

  public static class PartnerManagementOptions
  {
    /**
     * The partner-prefixed form of the folding key, "ISPartnerProtocol.EnableContentTypeFolding";
     * this panel does not use it.
     */
    public static final String ASHEADERCONTENTTYPEFOLDING    = "ISPartnerProtocol." + Options.ASHEADERCONTENTTYPEFOLDING;
  }

  public static final class Defaults {
      /**
       * Present in myDefaultMimeTypes, so new mode and edit mode with no stored type select an
       * existing list entry.
       */
      public static final String ASCONTENTTYPE  = "application/xml";
      /**
       * Matches the last entry of myDefaultAcceptTypes, so the default is selected from the list
       * rather than typed.
       */
      public static final String ASACCEPT = "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2";
  }

  private static final IBISTracer Tracer = IBISTracer.getTracer(ASMessageOutputPanel.class);

  private IBISJTextField myASFrom;
  private IBISJTextField myASTo;
  private IBISJTextField myASSubject;
  private IBISJComboBox myMimeType;
  private IBISJTextField fileName;
  private IBISJComboBox myEncoding;
  private IBISJComboBox<String> accept;
  private IBISJCheckBox enableHeaderContentTypeFolding;

  /**
   * These are only suggestions, because the combo is made editable and the user may type any other
   * type.
   */
  private static final String[] myDefaultMimeTypes = new String[]{
    "application/edi-x12",
    "application/edifact",
    "application/edi-consent",

    "application/xml",
    "application/octet-stream",
  };

  private static final String[] myDefaultAcceptTypes = new String[]{
    "application/xml",
    "text/xml",
    "text/plain",
    "*/*",
    "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2",
  };
  /**
   * Title and description come from these overrides rather than from setters in a constructor.
   */
  public String getTitle() {
    return getLangString("ASMessageTitle");
  }

  public String getDescription() {
    return getLangString("ASMessageDesc");
  }

  public void initializePanel() {
    if(Tracer.isDebugEnabled()) Tracer.debug("initializePanel()");
    this.add(createPane());
  }


  private DialogGroupPanel createPane() {
    if(Tracer.isDebugEnabled()) Tracer.debug("createPane()");
    // Header Panel
    myASFrom = IBISComponentFactory.createTextField(30).withName(Options.ASFROM);
    // The hint and mandatory flag only mark the field in the UI; the actual blank check is done in
    // validatePanel.
    myASFrom.setHint(getLangString("HintASMessageMissingFrom"));
    myASFrom.setMandatory(true);

    myASTo = IBISComponentFactory.createTextField(30).withName(Options.ASTO);
    myASTo.setHint(getLangString("HintASMessageMissingTo"));
    myASTo.setMandatory(true);

    myASSubject = IBISComponentFactory.createTextField(30).withName(Options.ASSUBJECT);
    myASSubject.setHint(getLangString("smtp.hint.subject"));

    myEncoding = (IBISJComboBox)IBISComponentFactory.createEncodingComboBox().withName(Options.ASENCODING);
    // Adds an empty item so that "no encoding" can be selected; setFields falls back to "" when
    // the property is missing, which selects this item.
    myEncoding.addItem("");

    myMimeType = (IBISJComboBox)IBISComponentFactory.createComboBox(myDefaultMimeTypes).withName(Options.ASCONTENTTYPE);
    myMimeType.setEditable(true);
    myMimeType.setMandatory(true);

    this.fileName = IBISComponentFactory.createTextField(30).withName(Options.ASFILENAME);

    this.accept = (IBISJComboBox) IBISComponentFactory.createComboBox(myDefaultAcceptTypes).withName(Options.ASACCEPT);
    this.accept.setEditable(true);
    this.accept.setMandatory(false);

    this.enableHeaderContentTypeFolding = IBISComponentFactory
      .createCheckBox()
      .withName(Options.ASHEADERCONTENTTYPEFOLDING);

    // The checkbox starts checked, but setDefaults clears it in new mode and setFields replaces it
    // in edit and view, so the user never sees this initial value.
    this.enableHeaderContentTypeFolding.setSelected(true);
    this.enableHeaderContentTypeFolding.setEnabled(true);
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("ASHeaders"));
    // Rows are added top to bottom in this order, and each control is wrapped so that it keeps its
    // preferred size.
    panel.addAsRow("ASASFrom", DialogPanel.createKeepPreferredSizePane(myASFrom));
    panel.addAsRow("ASASTo", DialogPanel.createKeepPreferredSizePane(myASTo));
    panel.addAsRow("ASSubject", DialogPanel.createKeepPreferredSizePane(myASSubject));
    panel.addAsRow("ASEncoding", DialogPanel.createKeepPreferredSizePane(myEncoding));
    panel.addAsRow("ASContentType", DialogPanel.createKeepPreferredSizePane(myMimeType));
    panel.addAsRow("ASFileName", DialogPanel.createKeepPreferredSizePane(this.fileName));
    panel.addAsRow("ASAccept", DialogPanel.createKeepPreferredSizePane(this.accept));
    panel.addAsRow("ASHeaderContentTypeFolding", DialogPanel.createKeepPreferredSizePane(this.enableHeaderContentTypeFolding));
    return panel;
  }

  public void prepareComponents() {
  }

  public void prepareElementsForModeNew() {
    if(Tracer.isDebugEnabled()) Tracer.debug("prepareElementsForModeNew()");
    setDefaults();
  }

  public void prepareElementsForModeEdit() {
    if(Tracer.isDebugEnabled()) Tracer.debug("prepareElementsForModeEdit()");
    setFields();
  }

  public void prepareElementsForModeView() {
    if(Tracer.isDebugEnabled()) Tracer.debug("prepareElementsForModeView()");
    setFields();
  }

  public WizardErrors validatePanel() {
    if(Tracer.isDebugEnabled()) Tracer.debug("validatePanel()");

    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

    // Trimming makes whitespace-only input count as missing; for example "   " trims to length 0
    // and adds the From error tied to that field.
    if(myASFrom.getText().trim().length() == 0) {
      errors.addError(getLangString("ASMessageErrorMissingFrom"), myASFrom);
    }

    if(myASTo.getText().trim().length() == 0) {
      errors.addError(getLangString("ASMessageErrorMissingTo"), myASTo);
    }

    // Reads the selected item because the combo is editable, so typed text is checked as well as
    // list choices.
    if(((String)myMimeType.getSelectedItem()).trim().length() == 0) {
      errors.addError(getLangString("ASMessageErrorMissingContentType"), myMimeType);
    }

    return errors;
  }


  public void savePanel() {
    if(Tracer.isDebugEnabled()) Tracer.debug("savePanel()");
    savePanel(getModel());
  }

  private void setDefaults() {
    if(Tracer.isDebugEnabled()) Tracer.debug("setDefaults()");
    // New mode preselects UTF-8, application/xml and the default Accept value and turns folding
    // off; From and To stay empty, so validation fails until both are entered.
    myEncoding.setSelectedItem("UTF-8");
    myMimeType.setSelectedItem(Defaults.ASCONTENTTYPE);
    this.accept.setSelectedItem(Defaults.ASACCEPT);
    this.enableHeaderContentTypeFolding.setSelected(false);
  }

  /**
   *  Sets field values.
   *
   */
  private void setFields() {

    if(Tracer.isDebugEnabled()) Tracer.debug("setFields()");
    ModulePropertyHandler model = getModel();

    // Each read supplies its own fallback: an empty string for free-text fields and the Defaults
    // values for content type and Accept.
    myEncoding.setSelectedItem(model.getProperty(Options.ASENCODING, ""));
    myMimeType.setSelectedItem(model.getProperty(Options.ASCONTENTTYPE, Defaults.ASCONTENTTYPE));
    myASFrom.setText(model.getProperty(Options.ASFROM, ""));
    myASTo.setText(model.getProperty(Options.ASTO, ""));
    myASSubject.setText(model.getProperty(Options.ASSUBJECT, ""));
    this.fileName.setText(model.getProperty(Options.ASFILENAME, ""));
    this.accept.setSelectedItem(model.getProperty(Options.ASACCEPT, Defaults.ASACCEPT));
    // A missing folding property shows the box unchecked.
    this.enableHeaderContentTypeFolding.setSelected(model.getBoolProperty(Options.ASHEADERCONTENTTYPEFOLDING, false));
  }

  /**
   *  Saves fields Values.
   *
   *  @param  model   module attribute
   */
  private void savePanel(ModulePropertyHandler model) {
    // Values are trimmed before storing, so " a@b " is saved as "a@b", which keeps the saved data
    // in step with the blank checks in validatePanel.
    model.setProperty(Options.ASENCODING, ((String)myEncoding.getSelectedItem()).trim());
    model.setProperty(Options.ASCONTENTTYPE, ((String)myMimeType.getSelectedItem()).trim());
    model.setProperty(Options.ASFROM, myASFrom.getText().trim());
    model.setProperty(Options.ASTO, myASTo.getText().trim());
    model.setProperty(Options.ASSUBJECT, myASSubject.getText().trim());
    model.setProperty(Options.ASFILENAME, this.fileName.getText().trim());
    model.setProperty(Options.ASACCEPT, this.accept.getSelectedItem().trim());
    // Stored as a boolean, matching the getBoolProperty read in setFields.
    model.setProperty(Options.ASHEADERCONTENTTYPEFOLDING, this.enableHeaderContentTypeFolding.isSelected());

  }

}
