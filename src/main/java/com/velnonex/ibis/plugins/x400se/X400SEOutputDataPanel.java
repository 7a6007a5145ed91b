/*
 * Builds the output page of the X400 SE wizard from three group panes: input format, recipient and
 * attachment. Each pane reads, checks and writes its own module properties through its
 * loadSettings, validateSettings and saveSettings overrides. The input pane's format combo is the
 * one shared control. Its changes are passed to the recipient pane, which drops the required
 * recipient check for XML, and to the attachment pane, which is shown only for DATA or TXT. Values
 * are saved whether or not a control is enabled or visible.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

/**
 * Content editor wizard panel for X400 SE.
 *
 */
public class X400SEOutputDataPanel extends X400SEAbstractWizardPanel {

  public X400SEOutputDataPanel() {
    setTitle(getLangString("X400SEConnectorOutputTitle"));
    setDescription(getLangString("X400SEConnectorOutputInfo"));
  }

  @Override
  protected final void initializePanel() {

    InputPane inputPane;
    addGroupPane(inputPane = new InputPane());

    RecipientPane recPane;
    addGroupPane(recPane = new RecipientPane());

    AttachmentPane attachmentPane;
    addGroupPane(attachmentPane = new AttachmentPane());

    // Both panes listen to the same style combo, after the input pane's own listener that enables
    // or disables the encoding controls, so one format change updates all three panes.
    inputPane.addFormatListener(attachmentPane);
    inputPane.addFormatListener(recPane);

    // Called only after all three panes exist, so every pane is passed in one call.
    DialogPanel.normalizeDividerPosition(inputPane, recPane, attachmentPane);
  }

  /**
   * Panel for input format.
   *
   */
  private static class InputPane extends X400SEAbstractDialogGroupPanel {

    private final IBISJComboBox style;
    private final IBISJComboBox encoding;

    private final IBISJButton encodingDefaultButton;

    InputPane() {
      super("X400SEConnectorOutputInputFormat");

      // TXT is listed first, so it is the combo's starting selection until loadSettings picks the
      // stored style or DATA.
      String[] styles = new String[] {STYLE_TXT, STYLE_DATA, STYLE_XML };
      style = (IBISJComboBox) IBISComponentFactory.createComboBox(styles).withName("Style");
      encoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("Encoding");
      encoding.setSelectedItem("UTF-8");
      encodingDefaultButton = IBISComponentFactory.createButton(getLangString("x400.default")).withName("Default");

      // Both encoding controls are disabled first and then enabled again only for TXT, so DATA and
      // XML leave them greyed out. Swing sends a deselect and a select event for one change, and
      // both read the new selection, so the result is the same.
      style.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          encoding.setEnabled(false);
          encodingDefaultButton.setEnabled(false);
          if (STYLE_TXT.equals(style.getSelectedItem())) {
            encoding.setEnabled(true);
            encodingDefaultButton.setEnabled(true);
          }
        }
      });

      // Restores the same UTF-8 value that the constructor and loadSettings use as the default.
      encodingDefaultButton.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e) {
          encoding.setSelectedItem("UTF-8");
        }
      });

      addAsRow("x400.format", new DlgCellFixed(style));
      addAsRow("x400.encoding", new DlgCellFixed(encoding), new DlgCellSmallButton(encodingDefaultButton));
    }

    public void addFormatListener(ItemListener l) {
      style.addItemListener(l);
    }

    @Override
    void loadSettings(ModulePropertyHandler ph) {
      // With no stored style the pane starts on DATA. That change fires the format listeners, so
      // the recipient and attachment panes follow the loaded value.
      style.setSelectedItem(ph.getProperty(INPUT_STYLE, STYLE_DATA));
      encoding.setSelectedItem(ph.getProperty(INPUT_DATA_ENCODING, "UTF-8"));
    }

    @Override
    void saveSettings(ModulePropertyHandler ph) {
      ph.setProperty(INPUT_STYLE, (String) style.getSelectedItem());
      // The encoding is stored even when the style is not TXT and the combo is disabled.
      ph.setProperty(INPUT_DATA_ENCODING, (String) encoding.getSelectedItem());
    }

    @Override
    void validateSettings(WizardErrors errors) {
      // An encoding is needed only for TXT. The error is reported on the style combo, not on the
      // encoding combo.
      if (STYLE_TXT.equals(style.getSelectedItem()) && !StringUtil.isSet((String) encoding.getSelectedItem())) {
        errors.addError(getLangString("x400.missingEncoding"), style);
      }
    }
   }

  /**
   * Recipient panel.
   *
   */
  private static class RecipientPane extends X400SEAbstractDialogGroupPanel implements ItemListener {

    private final IBISJTextField subject;
    
    private final IBISJTextField to;
    private final IBISJCheckBox toIPN;
    private final IBISJCheckBox toTN;

    /**
     * Set by format change events: true for any format other than XML. It starts true to match the
     * initial TXT selection, and the empty recipient check is skipped while it is false.
     */
    boolean recipientRequired = true;

    RecipientPane() {
      super("X400SEConnectorOutputConfig");

      subject = IBISComponentFactory.createTextField().withName("Subject");
      subject.setHint(BasePanel.getLangString("smtp.hint.subject"));

      to = IBISComponentFactory.createTextField().withName("To");
      to.setHint(getLangString("Hint.X400ORAdress"));
      // Marks the field as mandatory, but validateSettings reports an empty address only while
      // recipientRequired is true.
      to.setMandatory(true);
      toIPN = IBISComponentFactory.createCheckBox(getLangString("X400SEConnectorOutputRequestIPN")).withName("ToIPN");
      toTN = IBISComponentFactory.createCheckBox(getLangString("X400SEConnectorOutputRequestTN")).withName("ToTN");

      addAsRow("X400SEConnectorOutputSubject", subject);
      addAsRow("X400SEConnectorOutputTo", to);
      addAsRow(toTN);
      addAsRow(toIPN);
    }

    @Override
    void loadSettings(ModulePropertyHandler ph) {
      to.setText(ph.getProperty(MESSAGE_TO, ""));
      // Moves the caret back to the start after setText, so a long address shows from its
      // beginning.
      to.setCaretPosition(0);
      // Any stored value above zero ticks the box, so both 3 and 1 load as checked.
      toIPN.setSelected(ph.getIntProperty(MESSAGE_TO_REQUEST_NOTIFICATION, 0) > 0);
      toTN.setSelected(ph.getIntProperty(MESSAGE_TO_REQUEST_REPORT, 0) > 0);
      subject.setText(ph.getProperty(MESSAGE_SUBJECT, ""));
    }

    @Override
    void validateSettings(WizardErrors errors) {
      if (recipientRequired && !StringUtil.isSet(to.getText())) {
        errors.addError(getLangString("X400SEConnectorMissingTo"), to);
      }
      // The limit counts Java chars. A subject of 129 characters is rejected and one of 128
      // passes.
      if (subject.getText().length() > 128) {
        errors.addError(getLangString("X400SEConnectorSubjectTooLong"), subject);
      }
    }

    @Override
    void saveSettings(ModulePropertyHandler ph) {
      ph.setProperty(MESSAGE_TO, to.getText());
      // A ticked notification box is stored as 3 and a ticked report box as 2. Both lie inside the
      // ranges that X400SERecipient keeps (1 to 7 and 1 to 2), so they are not reset to 0 there.
      ph.setProperty(new IntegerProperty(MESSAGE_TO_REQUEST_NOTIFICATION, toIPN.isSelected() ? 3 : 0));
      ph.setProperty(new IntegerProperty(MESSAGE_TO_REQUEST_REPORT, toTN.isSelected() ? 2 : 0));
      ph.setProperty(MESSAGE_SUBJECT, subject.getText());
    }

    public void itemStateChanged(ItemEvent e) {
      // The source is the input pane's style combo. Only the literal "XML" turns the requirement
      // off, so TXT and DATA both require a recipient.
      recipientRequired = !"XML".equals(((JComboBox) e.getSource()).getSelectedItem());
    }
  }

  /**
   * Attachment panel.
   *
   */
  private static class AttachmentPane extends X400SEAbstractDialogGroupPanel implements ItemListener {

    private final IBISJComboBox type;
    private final IBISJTextField name;

    AttachmentPane() {
      super("X400SEConnectorOutputDataConfig");

      String types[] = new String[] {"IA5", "ISO8859_1", "ISO8859_2", "BINARY", "FILE", "ISO8859_1_RAW" };
      type = (IBISJComboBox) IBISComponentFactory.createComboBox(types).withName("Type");
      // The listener reads the name field when an event fires. Name is assigned a few lines below,
      // before the pane is shown.
      type.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          name.setEnabled("FILE".equals(type.getSelectedItem()));
          name.setMandatory("FILE".equals(type.getSelectedItem()));
        }
      });
      name = IBISComponentFactory.createTextField().withName("Name");
      name.setHint(BasePanel.getLangString("HintFileNameEmpty"));
      // IA5 is the first item and so the starting selection, which makes this false and leaves the
      // field optional and disabled until FILE is chosen.
      name.setMandatory("FILE".equals(type.getSelectedItem()));
      name.setEnabled(false);

      addAsRow("X400SEConnectorOutputDataType", new DlgCellFixed(type));
      addAsRow("x400.fileName", name);
    }

    @Override
    void loadSettings(ModulePropertyHandler ph) {
      // Selecting the stored type, or ISO8859_1 by default, fires the listener above, so the name
      // field's enabled and mandatory state matches the loaded type.
      type.setSelectedItem(ph.getProperty(INPUT_DATA_TYPE, "ISO8859_1"));
      name.setText(ph.getProperty(INPUT_DATA_NAME, ""));
    }

    @Override
    void validateSettings(WizardErrors errors) {
      // A file name is checked only for FILE. For every other type an empty name passes and is
      // still saved.
      if ("FILE".equals(type.getSelectedItem()) && !StringUtil.isSet(name.getText())) {
        errors.addError(getLangString("x400.missingFileName"), name);
      }
    }

    @Override
    void saveSettings(ModulePropertyHandler ph) {
      ph.setProperty(INPUT_DATA_TYPE, (String) type.getSelectedItem());
      ph.setProperty(INPUT_DATA_NAME, name.getText());
    }

    public void itemStateChanged(ItemEvent e) {
      // The pane stays visible for DATA and TXT and is hidden for any other format, which is XML
      // here. Its values are still saved while it is hidden.
      if (!"DATA".equals(((JComboBox) e.getSource()).getSelectedItem()) &&
          !"TXT".equals(((JComboBox) e.getSource()).getSelectedItem())) {
         setVisible(false);
      }
      else {
         setVisible(true);
      }
    }
  }
}
