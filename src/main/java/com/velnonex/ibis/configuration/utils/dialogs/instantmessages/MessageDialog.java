/*
 * Composes a message to another user from an editable, autocompleting recipient box filled with
 * known user names, a subject field and a text area. Sending happens inside validateDialog: once
 * recipient and subject are both set, the message is serialized and sent through a blocking client
 * call, and validation succeeds only if that call does not throw. The four-argument constructor
 * fills in the fields after the one-argument constructor has built them.
 */
package com.velnonex.ibis.configuration.utils.dialogs.instantmessages;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog to create a new instant message.
 *
 *@category Dialog
 */
public class MessageDialog extends AbstractDialog {

  /**
   * The three input fields are assigned in createInputPane and are null before buildDialog has
   * run.
   */
  private IBISJComboBox recipient;
  private IBISJTextField subject;
  private IBISJTextArea messageText;

  public MessageDialog(Component owner) {
    super(owner);
    buildDialog();
  }

  public MessageDialog(Component owner, String recipient, String subject, String messageText) {
    this(owner);
    this.recipient.setSelectedItem(recipient);
    this.subject.setText(subject);
    // Only set text is applied; the caret goes to 0 so a long prefilled text is shown from its
    // start.
    if (StringUtil.isSet(messageText)) {
      this.messageText.setText(messageText);
      this.messageText.setCaretPosition(0);
    }
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("InstantMessaging.dialog.new.title");
  }

  @Override
  protected String getDialogDescription() {
    return getLangString("InstantMessaging.dialog.new.description");
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return recipient;
  }

  @Override
  protected boolean validateDialog() {
    // Checks run in order: the first missing field gets the error, and no send is attempted.
    if(StringUtil.isNotSet(getRecipient())){
      return showError(recipient, "InstantMessaging.dialog.new.noRecipient");

    }else if(StringUtil.isNotSet(getSubject())){

      return showError(subject, "InstantMessaging.dialog.new.noSubject");

    }else {
      try{
        ISMessage message = new ISMessage();
        message.setRecipient(getRecipient());
        message.setSubject(getSubject());
        message.setMessageText(getMessageText());

        // Only recipient, subject and text are set; the sender is conveyed by passing the current
        // user name to createObject.
        IBISPropertyHandler ph = new IBISPropertyHandler(message.toMapProperty(false));

        IBISClient.getBlockingInstance().createObject(CurrentUser.getName(), "", "ISMessageUser",
            ph.saveToString());
      }catch(Exception ex){
        // Any failure is reported to the user and returns false, so validation fails.
        IBISMessage.getInstance().showError(ex);
        return false;
      }
      return true;
    }
  }

  @Override
  protected JComponent createInputPane() {

    // The box is editable so names outside the list can be typed; autocomplete highlights when the
    // typed text matches no entry.
    recipient = (IBISJComboBox) IBISComponentFactory.createComboBox(getExistingRecipientNames()).withName("Recipient");
    recipient.setAutoCompleteWithHighlightWhenNotFound(true);
    recipient.setEditable(true);
    // Selecting the editor text lets the first keystroke replace it.
    recipient.getEditor().selectAll();
    // Fixes the width at 300 pixels and keeps the combo box's own preferred height.
    recipient.setPreferredSize(
        new Dimension(300, (int) recipient.getPreferredSize().getHeight()));

    subject = IBISComponentFactory.createTextField().withName("Subject");
    messageText = IBISComponentFactory.createTabTextArea(8, 40).withName("Message");

    JPanel infoPanel = new JPanel(new PropertyLayout());
    infoPanel.add(new JLabel(getLangString("InstantMessaging.dialog.new.recipient")));
    infoPanel.add(recipient);
    infoPanel.add(new JLabel(getLangString("InstantMessaging.dialog.new.subject")));
    infoPanel.add(subject);

    JPanel panel = new JPanel(new RowLayout());
    panel.setBorder(INPUT_PANE_BORDER);
    panel.add(infoPanel);
    // The "fill" constraint lets the message area take the remaining space.
    panel.add(ScrollPaneFactory.createScrollPane(messageText), "fill");
    return panel;
  }

  public String getRecipient() {
    return (String) recipient.getSelectedItem();
  }

  public String getSubject() {
    // Trimmed, so surrounding whitespace is neither checked nor sent; getMessageText does the
    // same.
    return subject.getText().trim();
  }

  public String getMessageText() {
    return messageText.getText().trim();
  }

  public static String[] getExistingRecipientNames(){

    // A null or empty user list yields an empty array. Otherwise the names are sorted
    // case-insensitively, e.g. "bob", "Alice", "carl" becomes "Alice", "bob", "carl".
    List<IBISUserEntity> users = UserConfigPanel.getUserList();
    if(users != null && !users.isEmpty()){

      ArrayList<String> recipientNames = new ArrayList<String>();

      // Iterates over an array copy of the list rather than the list itself.
      IBISUserEntity[] userEntities = users.toArray(new IBISUserEntity[users.size()]);
      for(IBISUserEntity userEntitie : userEntities){

        String userName = userEntitie.getUserName();
        recipientNames.add(userName);
      }

      if(!recipientNames.isEmpty()){
        Collections.sort(recipientNames, String.CASE_INSENSITIVE_ORDER);
        return recipientNames.toArray(new String[recipientNames.size()]);
      }
    }
    return new String[0];
  }


  @Override
  public String getComponentName() {
    return "Message";
  }

}
