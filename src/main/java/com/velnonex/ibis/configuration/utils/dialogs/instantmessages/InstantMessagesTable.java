package com.velnonex.ibis.configuration.utils.dialogs.instantmessages;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.swing.table.TableCellRenderer;

/**
 * UI-Component (a table) used to display individual messages. This is the table
 * on the left side of the bottom half of the window.
 */
@SuppressWarnings("serial")
public class InstantMessagesTable extends BaseTable {

    private static final IBISTracer TRACER = IBISTracer.getTracer(InstantMessagesTable.class);
    private AppendRowsAction appendRowsAction;
    private DeleteRowsAction deleteRowsAction;
    private EditRowAction<ISMessage> editRowAction;
    private AbstractToolsetAction markAsUnreadAction;
    private AbstractToolsetAction refreshAction;
    private final InstantMessagingDialog messageDialog;

    /**
     * The model must be set before the column model is read. Column 2 is taken to be the date
     * column and gets the date renderer.
     */
    public InstantMessagesTable(InstantMessagingDialog messageDialog) {
        super(false, false);
        setModel(new InstantMessagesTableModel());
        this.messageDialog = messageDialog;

        // date renderer for modifiedDate column
        getColumnModel().getColumn(2).setCellRenderer(
                new InstantMessagesTableDateRenderer());
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
        // Any status other than "fetched" (case-insensitive), including null, is treated as unread
        // and drawn bold.
        Component comp = super.prepareRenderer(renderer, row, col);

        // set an appropriate renderer
        // first, get the current message:
        ISMessage currentMessage = ((InstantMessagesTableModel) getBaseTableModel()).getRow(row);
        // if not yet read, make the label bold
        if (!"fetched".equalsIgnoreCase(currentMessage.getStatus())) {
            // Both branches set the font because the renderer component is reused for every cell.
            // Without the plain branch, bold would carry over into read rows.
            comp.setFont(comp.getFont().deriveFont(Font.BOLD));
        } else {
            comp.setFont(comp.getFont().deriveFont(Font.PLAIN));
        }

        return comp;
    }

    @Override
    protected void appendOtherActionsToContextMenu(ISPopupMenu menu) {
        // add the refresh action
        menu.addSeparator();
        menu.addActionMenuItem(getRefreshAction());
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        if (appendRowsAction == null) {
            // Created once on first request and then reused for this table.
            appendRowsAction = new AppendRowsAction(BasePanel.getLangString("InstantMessaging.action.new.name")) {

                @Override
                public void appendTableRow() {
                    MessageDialog messageDialog = new MessageDialog(InstantMessagesTable.this);
                    messageDialog.pack();
                    messageDialog.setLocationRelativeToOwner();
                    messageDialog.setVisible(true);
                }
            };
        }
        return appendRowsAction;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        if (deleteRowsAction == null) {
            deleteRowsAction = new DeleteRowsAction(BasePanel.getLangString("InstantMessaging.action.delete.name")) {

                @Override
                protected String getDeleteQuestion() {
                    return this.getLangString("InstantMessaging.action.delete.question");
                }

                @Override
                protected void deleteRows(int[] index) throws VelnonexException {
                    try {
                        // Selected view indexes are converted to model indexes before the messages
                        // are looked up.
                        List<ISMessage> messages = ((InstantMessagesTableModel) getBaseTableModel()).getRows(convertRowIndexToModel(index));
                        for (ISMessage msg : messages) {
                            String id = msg.getMessageID();
                            // Toolset messages exist only locally and are removed from the dialog.
                            // All other messages are deleted on the server for the current user.
                            if (msg instanceof InstantMessagingDialog.ToolsetMessage)
                                InstantMessagingDialog.removeToolsetMessage((InstantMessagingDialog.ToolsetMessage) msg);
                            else {
                                IBISClient.getBlockingInstance().deleteObject(CurrentUser.getName(), id, "ISMessageUser");
                            }
                        }
                        // The selection is cleared only after every delete has succeeded.
                        clearSelection();
                    } catch (VelnonexException ex) {
                        //We may have failed to delete just one of our messages but we don't know in which way it failed
                        //So just reload the table and give a chance to edit it as we know changes are possible
                        messageDialog.reloadMessageList();
                        //Rethrow so the notification is also shown
                        throw ex;
                    } finally {
                        // Reset on every path, both success and failure.
                        InstantMessagingDialog.lastCallOfUnreadServerMessages = 0;
                    }
                }

                // Refreshes the notification button so its count reflects the deletions.
                @Override
                public void deletionDone(int[] index) {
                    // update message count on main tabbed pane
                    BasePanel.myIBISConfigurationSuite.updateNotificationButton();
                }

                @Override
                protected BaseTable getTable() {
                    return InstantMessagesTable.this;
                }
            };
        }
        return deleteRowsAction;
    }

    @Override
    public EditRowAction<ISMessage> getEditSelectedRowAction() {
        if (editRowAction == null) {
            editRowAction = new EditRowAction<ISMessage>(BasePanel.getLangString("InstantMessaging.action.reply.name")) {

                @Override
                public void editRow(ISMessage message) {
                    try {
                        // Builds the reply from a fresh server copy of the message, not from the
                        // table row. The subject always gets a "Re: " prefix, so replying to "Re:
                        // X" gives "Re: Re: X".
                        message = InstantMessagingDialog.downloadMessageFromServer(message.getMessageID());
                        // pre-fill the recipient, subject and body of the reply...
                        // recipient is obvious, just take the sender of the
                        // message to be responded to...
                        String recipient = message.getSender();

                        // the subject is enhanced by a "Re: " statement...
                        String subject = "Re: " + message.getSubject();

                        // body text just needs to be put in...
                        String body = message.getMessageText();

                        // create the new and pre-filled message dialog
                        // show it
                        MessageDialog messageDialog = new MessageDialog(InstantMessagesTable.this, recipient, subject, body);
                        messageDialog.pack();
                        messageDialog.setLocationRelativeToOwner();
                        messageDialog.setVisible(true);
                    } catch (VelnonexException | UnsupportedEncodingException e) {
                        // Errors are shown to the user and not rethrown, so no dialog opens.
                        IBISMessage.getInstance().showErrorStackTrace(e);
                    }
                }

                @Override
                public boolean canPerform() {
                    // Replying is blocked only for Toolset messages flagged as exceptions. Every
                    // other selected message can be replied to.
                    if (super.canPerform()) {
                        InstantMessagesTableModel model = (InstantMessagesTableModel) getBaseTableModel();
                        ISMessage msg = model.getRow(getSelectedRow());
                        if (msg instanceof InstantMessagingDialog.ToolsetMessage) {
                            // Cannot reply to Toolset messages that are marked as exceptions
                            return !((InstantMessagingDialog.ToolsetMessage) msg).isToolsetException();
                        } else {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public BaseTable getTable() {
                    return InstantMessagesTable.this;
                }
            };
        }
        return editRowAction;
    }

    /**
     * Replaces each selected row with a freshly downloaded copy so its status matches the server.
     * An encoding error on one row is only logged and the loop carries on. An VelnonexException
     * stops the loop.
     */
    private AbstractToolsetAction getMarkAsRead() {
        if (markAsUnreadAction == null) {
            markAsUnreadAction = new AbstractToolsetAction(BasePanel.getLangString("InstantMessaging.Action.MarkAsRead.Name")) {

                @Override
                public void perform(ActionEvent event) throws VelnonexException {
                    int[] rows = getSelectedRows();
                    for (int row : rows) {
                        try {
                            InstantMessagesTableModel model = (InstantMessagesTableModel) getBaseTableModel();
                            ISMessage msg = model.getRow(row);
                            // replace old message with freshly downloaded one to have the current status...
                            msg = InstantMessagingDialog.downloadMessageFromServer(msg.getMessageID());
                            model.updateRow(msg, row);
                        } catch (UnsupportedEncodingException encodingException) {
                            TRACER.warn("MarkAsRead()", encodingException);
                        }
                    }
                }

                @Override
                public boolean canPerform() {
                    // Enabled only when at least one row is selected.
                    if (super.canPerform()) {
                        // return true if we have at least one selected instant message
                        return getSelectedRowCount() > 0;
                    } else {
                        return false;
                    }
                }
            };
        }
        return markAsUnreadAction;
    }

    /**
     * Reloads the whole list through the dialog. The context menu adds this action after a
     * separator.
     */
    public AbstractToolsetAction getRefreshAction() {
        if (refreshAction == null) {
            refreshAction = new AbstractToolsetAction(BasePanel.getLangString("InstantMessaging.action.refresh.name"),
                    ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_REFRESH)) {

                @Override
                public void perform(ActionEvent e) {
                    messageDialog.reloadMessageList();
                }
            };
        }
        return refreshAction;
    }

    @Override
    public String getComponentName() {
        return "InstantMessages";
    }
}
