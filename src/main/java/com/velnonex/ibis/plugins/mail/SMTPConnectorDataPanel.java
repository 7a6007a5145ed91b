/*
 * Builds the wizard page where an SMTP connector's message input style is chosen, and maps its
 * controls to and from the module's properties. Three radio buttons pick XML, MIME or DATA. Only
 * DATA carries further settings: content type, transfer encoding, an optional attachment with a
 * file name, and an optional plain or HTML text body. Item listeners keep the attachment panel,
 * the text/HTML check boxes and the editability of the text area in step. setFields loads the
 * controls from the model when the page is shown, and savePanel writes them back.
 */
package com.velnonex.ibis.plugins.mail;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.RadioButtonGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

public class SMTPConnectorDataPanel extends ModuleEditorWizardBasePanel {
  /**
   * Offered content types; the combo box is editable, so other values can also be typed in and
   * saved.
   */
  private final String cTypes[] = new String[] {
    "text/plain; charset=\"UTF-8\"",
    "text/xml; charset=\"UTF-8\"",
    "text/html; charset=\"UTF-8\"",
    "image/gif",
    "image/jpeg",
    "application/pdf",
    "application/msword",
    "application/powerpoint",
    "application/octet-stream",
    "application/zip"
  };

  private IBISJRadioButton dataButton;
  private IBISJRadioButton xmlButton;
  private IBISJRadioButton mimeButton;

  private IBISJCheckBox attachmentButton;
  private IBISJCheckBox attachmentTextButton;
  private IBISJCheckBox attachmentTextHtmlButton;
  private IBISJTextField attachmentName;
  private IBISJComboBox mimeTypeBox;
  private IBISJTextArea attachmentText;

  private IBISJComboBox cteTypeBox;

  private CheckBoxedGroupPanel attachmentPanel;

  public SMTPConnectorDataPanel() {
    super();

    setTitle(getLangString("SMTPConnectorDialogDataTitle"));
  }

  public String getDescription() {
    return getLangString("SMTPConnectorDialogDataDesc");
  }

  public void initializePanel() {
    DialogGroupPanel wizardPanel = new DialogGroupPanel(
        getLangString("SMTPConnectorDialogDataBase"));
    wizardPanel.addAsRow(createMIMEFormatPanel());
    wizardPanel.addAsRow(createMIMEXmlPanel());
    wizardPanel.addAsRow(createDataPanel());

    // Must come after the three create* calls, since those calls assign the radio button fields.
    ComponentUtils.group(mimeButton, xmlButton, dataButton);
    addScrollable(wizardPanel);
  }

  private RadioButtonGroupPanel createMIMEFormatPanel() {
    RadioButtonGroupPanel panel = new RadioButtonGroupPanel(
        getLangString("SMTPConnectorDialogDataTypeMime"), false);

    mimeButton = panel.getRadioButton();
    panel.addAsRow(mimeButton);

    return panel;
  }

  private RadioButtonGroupPanel createMIMEXmlPanel() {
    RadioButtonGroupPanel panel = new RadioButtonGroupPanel(
        getLangString("SMTPConnectorDialogDataTypeXml"), false);

    xmlButton = panel.getRadioButton();
    panel.addAsRow(xmlButton);

    return panel;
  }

  private RadioButtonGroupPanel createDataPanel() {
    final RadioButtonGroupPanel panel = new RadioButtonGroupPanel(
        getLangString("SMTPConnectorDialogDataTypePlain"));

    dataButton = panel.getRadioButton();
    // Selected before the listener is added, so the listener does not fire for this default;
    // prepareComponents sets the initial editability instead.
    dataButton.setSelected(true); // select DATA as default
    // Toggling DATA re-evaluates both the DATA panel contents and the nested attachment panel.
    dataButton.addItemListener(e -> {
      panel.setContentEnabledOrDisabled();
      updateAttachmentPanel();
    });

    mimeTypeBox =
        (IBISJComboBox) IBISComponentFactory
            .createComboBox(cTypes)
            .withName("DataContentType");
    mimeTypeBox.setEditable(true);
    mimeTypeBox.setSelectedIndex(0);

    cteTypeBox =
        (IBISJComboBox) IBISComponentFactory
            .createComboBox(new String[] { "auto", "base64" })
            .withName("CTETypes");
    // Index 0 is "auto", which also matches the default setFields uses when no encoding is stored.
    cteTypeBox.setSelectedIndex(0); // auto

    panel.addAsRow("SMTPConnectorDialogDataContentType", mimeTypeBox);
    panel.addAsRow("SMTPConnectorDialogDataTransferEncoding", cteTypeBox);

    {
      attachmentPanel = new CheckBoxedGroupPanel(
          getLangString("SMTPConnectorDialogDataAsAttachment")) {
        public String getComponentName() {
          return "ComponentName";
        }
      };

      attachmentButton = attachmentPanel.getCheckBox();
      // As with DATA, this default is set before the listener exists, so no listener runs for it.
      attachmentButton.setSelected(true);
      // Unchecking the attachment clears both text boxes; their own listeners then fire and
      // recompute editability as well.
      attachmentButton.addItemListener(e -> {
        attachmentPanel.setContentEnabledOrDisabled();
        updateTypeSelection();
        updateAttachmentTextArea();
      });

      attachmentName = IBISComponentFactory
          .createTextField()
          .withName("AttachmentName");
      // Same default name that setFields falls back to when none is stored.
      attachmentName.setText("Data");

      attachmentTextButton =
          IBISComponentFactory
              .createCheckBox(getLangString("SMTPConnectorDialogDataText"))
              .withName("DataText");
      // The two text boxes exclude each other: checking this one clears HTML.
      attachmentTextButton.addItemListener(e -> {
        updatetextTypeSelection(attachmentTextButton, attachmentTextHtmlButton);
        updateAttachmentTextArea();
      });

      attachmentTextHtmlButton =
          IBISComponentFactory
              .createCheckBox(getLangString("SMTPConnectorDialogDataHtml"))
              .withName("EmailHtml");
      attachmentTextHtmlButton.addItemListener(e -> {
        updatetextTypeSelection(attachmentTextHtmlButton, attachmentTextButton);
        updateAttachmentTextArea();
      });

      attachmentText =
          IBISComponentFactory.createTabTextArea(15)
              .withName("SMTPConnectorData");
      attachmentText.setHint(getLangString("HintConnectionComment"));

      attachmentPanel.addAsRow(
          "SMTPConnectorDialogDataAttachmentName", attachmentName);
      attachmentPanel.addAsRow(attachmentTextButton, attachmentTextHtmlButton);
      attachmentPanel.addAsRow(ScrollPaneFactory.createScrollPane(attachmentText));
    }

    panel.addAsRow(attachmentPanel);

    return panel;
  }

  void updateAttachmentPanel() {
    attachmentPanel.setContentEnabledOrDisabled();

    updateAttachmentTextArea();
  }

  /**
   * The area is editable only if a text or HTML box is both enabled and selected, so a selected
   * but disabled box does not make it editable. With neither box selected, as at first build, the
   * area stays read-only.
   */
  void updateAttachmentTextArea() {
    boolean active =
        (attachmentTextButton.isEnabled() && attachmentTextButton.isSelected())
            || (attachmentTextHtmlButton.isEnabled() && attachmentTextHtmlButton
                .isSelected());

    attachmentText.setEditable(active);
  }

  private void updateTypeSelection() {
    if (!attachmentButton.isSelected()) {
      // no attachment ==> no text content
      attachmentTextButton.setSelected(false);
      attachmentTextHtmlButton.setSelected(false);
    }
  }

  /**
   * Only acts when checkBoxOne became selected. Example: with text checked, checking HTML clears
   * text; text's listener then sees itself unselected and does nothing more, so no loop arises.
   */
  private void updatetextTypeSelection(IBISJCheckBox checkBoxOne,
      IBISJCheckBox checkBoxTwo) {
    // both selected ==> select only the selected one
    if (checkBoxOne.isSelected()) {
      checkBoxTwo.setSelected(false);
    }
  }

  @Override
  public void prepareComponents() {
    // Sets the text area's editability once, because the default selections were made before any
    // listener was attached.
    updateAttachmentTextArea();
  }

  public void prepareElementsForModeEdit() {
    // Edit mode runs the base handling first and then fills the fields; view mode below fills them
    // before the base handling.
    super.prepareElementsForModeEdit();
    setFields();
  }

  public void prepareElementsForModeView() {
    setFields();
    super.prepareElementsForModeView();
  }

  private void setFields() {
    ModulePropertyHandler model = getModel();

    // Only one style applies. XML and MIME select their button and leave the DATA controls as they
    // were. Any other or absent value falls through to DATA.
    if (model.isProperty("InputStyle", "XML")) {
      xmlButton.setSelected(true);
    } else if (model.isProperty("InputStyle", "MIME")) {
      mimeButton.setSelected(true);
    } else {
      dataButton.setSelected(true);

      if (model.containsProperty("messageContentType")) {
        mimeTypeBox.setSelectedItem(model
            .getProperty("messageContentType"));
      }

      if (model.getBoolProperty("sendAsAttachment")) {
        attachmentButton.setSelected(true);

        // The file name is read only when sendAsAttachment is true, otherwise the field keeps its
        // current text.
        attachmentName.setText(model
            .getProperty("attachmentFileName", "Data"));
      } else {
        attachmentButton.setSelected(false);
      }

      attachmentTextButton.setSelected(model
          .getBoolProperty("messageTextEnabled"));
      attachmentTextHtmlButton.setSelected(model
          .getBoolProperty("messageHtmlEnabled"));
      attachmentText
          .setText(model.getProperty("messageText", ""));
      // Scrolls a long loaded text back to its beginning.
      attachmentText.setCaretPosition(0);
    }

    // Loaded for every style, not only DATA, with "auto" when nothing is stored.
    cteTypeBox.setSelectedItem(model.getProperty(
        "messageContentTransferEncoding", "auto"));
  }

  public void savePanel() {
    ModulePropertyHandler model = getModel();

    // Clearing these first means that switching from DATA to XML or MIME leaves no stale content
    // type, encoding or attachment settings behind.
    model.setProperty("InputStyle", null);
    model.setProperty("messageContentType", null);
    model.setProperty("messageContentTransferEncoding", null);
    model.setProperty("sendAsAttachment", null);
    model.setProperty("attachmentFileName", null);

    if (xmlButton.isSelected()) {
      model.setProperty("InputStyle", "XML");
    } else if (mimeButton.isSelected()) {
      model.setProperty("InputStyle", "MIME");
    } else {
      // dataButton
      model.setProperty("InputStyle", "DATA");
      model.setProperty(
          "messageContentType", mimeTypeBox.getSelectedItemString());
      model.setProperty(
          "messageContentTransferEncoding", cteTypeBox.getSelectedItemString());

      if (attachmentButton.isSelected()) {
        model.setProperty(new BooleanProperty("sendAsAttachment", Boolean.TRUE));
        // The file name is written only for attachments; otherwise it stays null from the clearing
        // above.
        model.setProperty("attachmentFileName", attachmentName.getText());
      } else {
        model.setProperty(new BooleanProperty("sendAsAttachment", Boolean.FALSE));
      }

      model.setProperty(new BooleanProperty(
          "messageTextEnabled", Boolean.valueOf(attachmentTextButton.isSelected())));
      model.setProperty(new BooleanProperty(
          "messageHtmlEnabled", Boolean.valueOf(attachmentTextHtmlButton.isSelected())));
      model.setProperty(new TextProperty(
          "messageText", attachmentText.getText()));
      // Written as an empty string on each save in DATA mode.
      model.setProperty("messageId", "");
    }
  }

  @Override
  protected void setNextPanel() {
    // Links this page to the base panel and the base panel to the S/MIME encryption panel in the
    // wizard sequence.
    getSequenceManager().setNext(
        this.getClass().getName(), SMTPConnectorBasePanel.class.getName());

    getSequenceManager().setNext(
        SMTPConnectorBasePanel.class.getName(), SMIMEEncryptPanel.class.getName());
  }

  @Override
  public WizardErrors validatePanel() {
    // No checks are made; null is returned.
    return null;
  }

  @Override
  public String getComponentName() {
    return "SMTPConnectorDataSettings";
  }
}
