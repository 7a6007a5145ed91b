/*
 * Keeps a process-wide queue of local toolset messages and merges it with the current user's
 * server messages into a sortable table whose selection drives a detail pane. Selecting a row
 * loads its full content (from the server unless it is a ToolsetMessage), marks it "fetched" and,
 * for toolset messages, refreshes the toolbar notification button. The unread count adds unfetched
 * toolset messages to a server count cached for fifteen seconds. Column widths and the divider
 * position are read from WorkSpace when the pane is built and written back on close.
 */
package com.velnonex.ibis.configuration.utils.dialogs.instantmessages;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.VelnonexExceptionParser;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.InstantMessagingOptions;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dom4j.Document;

/**
 * Dialog to show and send instant messages to other users. The dialog can also show local messages (from the toolset).
 *
 *@category GUI
 */
public class InstantMessagingDialog extends AbstractInfoDialog {

  private static final IBISTracer Tracer = IBISTracer.getTracer(InstantMessagingDialog.class);

  /**
   * Static and concurrent, so every dialog instance and the unread counter see the same messages,
   * whichever thread added them.
   */
  private static final ConcurrentLinkedDeque<ToolsetMessage> toolsetMessages = new ConcurrentLinkedDeque<ToolsetMessage>();

  private static final int FIFTEEN_SECONDS = 15; // used in getUnreadServerMessages
  /**
   * Resize weight 0.5 splits extra height equally between the message list and the details pane.
   */
  private static final double SPLIT_PANE_SEPARATOR = 0.5;

  /**
   * Milliseconds of the last server query; the initial -1 is below any threshold, so the first
   * count always goes to the server.
   */
  public static long lastCallOfUnreadServerMessages = -1;
  /**
   * Cached server count returned while a new query is not yet due.
   */
  private static int lastUnreadServerMessagesValue = 0;

  private JSplitPane messagesSplitter;
  private InstantMessagesTable messagesTable;
  private InstantMessageDetailsPane messageDetails;


  /**
   * Persisted bounds are applied before the dialog becomes visible.
   */
  public static void open() {
    InstantMessagingDialog dialog = new InstantMessagingDialog(BasePanel.myIBISConfigurationSuite);
    dialog.setPersistableDialogBounds(InstantMessagingOptions.Bounds);
    dialog.setVisible(true);
  }

  /**
   * Status "new" makes the message count as unread until it is selected in the table.
   */
  public static void addToolsetException(String subject, Throwable t) {
    String stack;
    // VelnonexException is shown as its parsed message plus details instead of a raw stack trace.
    if (t instanceof VelnonexException) {
      VelnonexExceptionParser parser = new VelnonexExceptionParser(t);
      stack = parser.getMsg() + parser.getDetailedMessage();
    } else {
      // Any other throwable is stored as its full printed stack trace.
      StringWriter sw = new StringWriter();
      PrintWriter out = new PrintWriter(sw);
      t.printStackTrace(out);
      stack = sw.toString();
    }
    ToolsetMessage exceptionMessage = new ToolsetMessage();
    exceptionMessage.setStatus("new");
    exceptionMessage.setDate(new Date());
    exceptionMessage.setSubject(subject);
    exceptionMessage.setMessageText(stack);
    exceptionMessage.setSender(BasePanel.getLangString("ToolsetTitle-velnonex"));
    exceptionMessage.setRecipient(CurrentUser.getName());
    exceptionMessage.setToolsetException(true);

    toolsetMessages.add(exceptionMessage);
    // Called after the message is queued, so a count read here already includes it.
    BasePanel.myIBISConfigurationSuite.updateNotificationButton();
  }
  
  public static void removeToolsetMessage(ToolsetMessage message) {
    // Removes the first queued element equal to message; nothing happens if it is absent.
    toolsetMessages.remove(message);
  }

  /**
   * checks the server for unread messages addressed to the current user
   *
   * @return the number of unread messages for the current user
   */
  public static int getUnreadMessages() {
    try {
      // The toolset part cannot throw, so the -1 failure value only arises when the server query
      // fails.
      return getUnreadToolsetMessages() + getUnreadServerMessages();
    } catch (Exception ex) {
      Tracer.error("Could not get the number of unread messages from the server.", ex);
      return -1;
    }
  }
  
  public static List<ToolsetMessage> getToolsetMessages() {
    // Returns an unmodifiable snapshot; messages added later are not reflected in it.
    return toolsetMessages.stream().collect(Collectors.toUnmodifiableList());
  }

  private static int getUnreadToolsetMessages() {
    int result = 0;
    for (ToolsetMessage toolsetMessage : toolsetMessages) {
      // Any status other than "fetched" (case-insensitive), including null, counts as unread.
      if (!"fetched".equalsIgnoreCase(toolsetMessage.getStatus())) {
        result++;
      }
    }
    return result;
  }

  private static int getUnreadServerMessages() throws Exception {
    // Example: last query at 100000 ms and now 110000 gives a threshold of 95000, so the cached
    // value is returned; at 116000 the threshold is 101000 and the server is queried. The
    // timestamp is set before the request, so a failed request also holds off retries for 15
    // seconds while the old cached value is kept.
    if (lastCallOfUnreadServerMessages < (System.currentTimeMillis() - FIFTEEN_SECONDS * 1000L)) {
      lastCallOfUnreadServerMessages = System.currentTimeMillis();

      String messages = IBISClient.getInstance().getObject(CurrentUser.getName(), "",
          "ISMessageStatsUser");

      // Expects a root element with an "Unread" child whose text is an integer; a missing element
      // or non-numeric text throws.
      Document doc = XmlUtil.getDocument(messages.getBytes(ServerConfiguration.getServerEncoding()));

      lastUnreadServerMessagesValue = Integer.parseInt(
          doc.getRootElement().element("Unread").getText());
    }
    return lastUnreadServerMessagesValue;
  }

  /**
   * Creates a new instance of InstantMessagingDialog
   *
   *@param parent
   */
  public InstantMessagingDialog(Component parent) {
    super(parent);
    // buildDialog runs first because reloadMessageList reads messagesTable, which only
    // createInputPane assigns.
    buildDialog();
    setTitle(getLangString("InstantMessaging"));
    reloadMessageList();
  }

  @Override
  public String getHelpIdentifier() {
    return "InstantNachrichten";
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("InstantMessaging.dialog.title");
  }

  @Override
  protected String getDialogDescription() {
    return getLangString("InstantMessaging.dialog.description");
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return null;
  }

  @Override
  protected boolean validateDialog() {
    // Nothing to check: the dialog has no input fields.
    return true;
  }

  @Override
  protected JComponent createInputPane() {
    messagesTable = new InstantMessagesTable(this);
    // Indices 0, 1 and 2 match COL_SUBJECT, COL_FROM and COL_DATE in the table model.
    messagesTable.getColumnModel().getColumn(0).setPreferredWidth(
        WorkSpace.getIntegerProperty(InstantMessagingOptions.ColWidthSubject));
    messagesTable.getColumnModel().getColumn(1).setPreferredWidth(
        WorkSpace.getIntegerProperty(InstantMessagingOptions.ColWidthFrom));
    messagesTable.getColumnModel().getColumn(2).setPreferredWidth(
        WorkSpace.getIntegerProperty(InstantMessagingOptions.ColWidthDate));

    messagesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Ignores intermediate events while a selection is still being dragged.
        if (!e.getValueIsAdjusting()) {
          int selectedRowIdx = messagesTable.getSelectedRow();
          if (selectedRowIdx != -1) {
            InstantMessagesTableModel tableModel =
                (InstantMessagesTableModel) messagesTable.getBaseTableModel();
            ISMessage message = tableModel.getRow(selectedRowIdx);
            showMessageDetails(message);

            // Computed before the status is overwritten; only a toolset message that was unread
            // triggers the button refresh, server messages never do.
            boolean updateIndicator = (message instanceof ToolsetMessage) && !"fetched".equalsIgnoreCase(message.getStatus());

            // The row object is the same instance held in the toolset queue, so this also stops it
            // from counting as unread there.
            message.setStatus("fetched");
            tableModel.fireTableRowsUpdated(selectedRowIdx, selectedRowIdx);

            if (updateIndicator) {
              // reset the event bell in the toolbar
              BasePanel.myIBISConfigurationSuite.updateNotificationButton();
            }
          } else {
            // A cleared selection empties the details pane.
            showMessageDetails(null);
          }
        }
      }
    });
    TableSorter.applyTo(messagesTable);

    TableDecorator decorator = new TableDecorator(messagesTable) {

      @Override
      public void addActionsToToolBar(IBISJToolBar toolBar) {
        super.addActionsToToolBar(toolBar);
        // Inserts the refresh button at toolbar position 3, after the decorator's default actions.
        toolBar.add(ComponentUtils.createButton(messagesTable.getRefreshAction(), "Refresh"), 3);
      }
    };


    messageDetails = new InstantMessageDetailsPane();


    messagesSplitter = (JSplitPane) IBISComponentFactory.createVerticalSplitPane(decorator, messageDetails).withName(
        "Messages");
    // Restores the saved divider position; the resize weight then governs how later size changes
    // are shared.
    messagesSplitter.setDividerLocation(
        WorkSpace.getIntegerProperty(InstantMessagingOptions.ListAndDetailsDividerLocation));
    messagesSplitter.setResizeWeight(SPLIT_PANE_SEPARATOR);

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(INPUT_PANE_BORDER);
    panel.add(messagesSplitter, BorderLayout.CENTER);

    return panel;
  }

  @Override
  protected void closeDialog() {
    // Saves actual column widths rather than preferred ones, so reopening restores the user's
    // layout; the base close runs last.
    WorkSpace.setIntegerProperty(InstantMessagingOptions.ListAndDetailsDividerLocation,
        messagesSplitter.getDividerLocation());
    WorkSpace.setIntegerProperty(InstantMessagingOptions.ColWidthSubject,
        messagesTable.getColumnModel().getColumn(0).getWidth());
    WorkSpace.setIntegerProperty(InstantMessagingOptions.ColWidthFrom,
        messagesTable.getColumnModel().getColumn(1).getWidth());
    WorkSpace.setIntegerProperty(InstantMessagingOptions.ColWidthDate,
        messagesTable.getColumnModel().getColumn(2).getWidth());

    super.closeDialog();
  }

  @Override
  public String getComponentName() {
    return "InstantMessaging";
  }


  public void reloadMessageList() {

    InstantMessagesTableModel tableModel =
        (InstantMessagesTableModel) messagesTable.getBaseTableModel();
    // Clearing first makes a reload replace the list; with no messages the table stays empty and
    // no row is selected.
    tableModel.deleteAllRows();

    List<ISMessage> isMessages = getAllISMessages();
    if (!isMessages.isEmpty()) {
      for(ISMessage message : isMessages){
        tableModel.appendRow(message);
      }
      // Resorting after appending applies the current sort order before the first row is selected.
      tableModel.resort();
      messagesTable.setTableActionsEnabled();
      messagesTable.setSelectedRow(0, true);
    }
  }

  /**
   * Server XML is parsed into a ListProperty whose entries are each cast to MapProperty and
   * wrapped in an ISMessage. A null server response skips that part but still adds the toolset
   * messages; an exception shows a stack-trace dialog and returns what was collected, which then
   * lacks the toolset messages because their addAll lies inside the same try.
   */
  public static List<ISMessage> getAllISMessages() {
    ArrayList<ISMessage> isMessages = new ArrayList<ISMessage>();
    try {
      String messages = IBISClient.getInstance().getObject(CurrentUser.getName(), "",
          "ISMessagesUser");
      if(null != messages){

        Document doc = XmlUtil.getDocument(messages.getBytes(ServerConfiguration.getServerEncoding()));

        ListProperty list = (ListProperty)PropertyHelper.fromElement(doc.getRootElement());

        for(IBISProperty prop : list.getListValue()){
          ISMessage msg = new ISMessage((MapProperty)prop);
          isMessages.add(msg);
        }
      }

      // lets add the messages from the toolset, -- they are not recorded by the server
	  isMessages.addAll(toolsetMessages);
    } catch (Exception e) {
      IBISMessage.getInstance().showErrorStackTrace(e);
    }

    return isMessages;
  }


  void showMessageDetails(ISMessage message) {
    // Clearing first means a failed download leaves the pane empty instead of showing the previous
    // message.
    messageDetails.clear();
    if (message != null) {
      try {
        ISMessage msg = message;
        // messages from the toolset are not stored on the server so we don't have to send a request for more information
        if(!(message instanceof ToolsetMessage)){
          msg = downloadMessageFromServer(message.getMessageID());
        }

        messageDetails.setMessage(msg);
      } catch (VelnonexException e) {
        Vector<ExceptionInfoStruct> details = VelnonexException.parseExceptionMessage(e.getMessage());
        if (!details.isEmpty()) {
          // Uses the error key of the first parsed detail; without any detail, the raw stack trace
          // is shown.
          IBISMessage.getInstance().showErrorByKey(details.get(0).errorKey, e);
        } else {
          IBISMessage.getInstance().showErrorStackTrace(e);
        }
      } catch (UnsupportedEncodingException e) {
        IBISMessage.getInstance().showErrorStackTrace(e);
      }
    }
  }

  /**
   * Fetches one message by ID for the current user; failures propagate to the caller instead of
   * being shown.
   */
  public static ISMessage downloadMessageFromServer(String messageId)
      throws VelnonexException, UnsupportedEncodingException {
    String message = IBISClient.getInstance().getObject(CurrentUser.getName(), messageId,
        "ISMessageUser");

    Document doc = XmlUtil.getDocument(message.getBytes(ServerConfiguration.getServerEncoding()));

    final MapProperty msgProperty = (MapProperty) PropertyHelper.fromElement(doc.getRootElement());
    return new ISMessage(msgProperty);
  }
  
  public static class ToolsetMessage extends ISMessage {
    /**
     * Set to true only by addToolsetException; other toolset messages keep the default false.
     */
    private boolean isToolsetException = false;

    public boolean isToolsetException() {
      return isToolsetException;
    }

    public void setToolsetException(boolean toolsetException) {
      isToolsetException = toolsetException;
    }
  }
}
