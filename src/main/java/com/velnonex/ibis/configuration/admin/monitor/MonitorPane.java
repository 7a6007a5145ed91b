/*
 * Shows one monitor table in a panel, with a toolbar for picking, saving and removing named column
 * views and for moving between rows. Saved views are XML files in the view directory, named from
 * an underscore, the current user name, the monitor type and the view name. The constructor fills
 * the view combo, configures a MonitorTableModel through setters before calling initServerCalls,
 * and wraps it in a MonitorTable. It then reopens the view stored in WorkSpace under the monitor
 * type. A monitor type containing "alltables" uses per-table file naming and a listing that parses
 * each view file. The view combo's listeners are detached whenever the code changes the combo
 * itself, so those changes do not call openView.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.ProcessLogPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.server.log.VelnonexAuditTableDef;
import com.velnonex.ibis.server.log.VelnonexConnectionTableDef;
import com.velnonex.ibis.server.log.VelnonexEventsTableDef;
import com.velnonex.ibis.server.log.VelnonexKeyManagerTableDef;
import com.velnonex.ibis.server.log.VelnonexLogTableDef;
import com.velnonex.ibis.server.log.VelnonexQueueTableDef;
import com.velnonex.ibis.server.log.VelnonexSchedulerTableDef;
import com.velnonex.ibis.server.log.VelnonexSystemStatisticLogTableDef;
import com.velnonex.ibis.server.log.VelnonexWebserviceTableDef;
import com.velnonex.ibis.server.log.VelnonexWorkflowTableDef;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Response: Pooling and display of the monitor tables<br/>
 * 
 */
@SuppressWarnings("serial")
public class MonitorPane extends JPanel {

    /**
     * Every debug message below is guarded by isDebugEnabled, so its string is only built when
     * debug logging is on.
     */
    private static final IBISTracer Tracer = IBISTracer
            .getTracer(MonitorPane.class);
    /**
     * Zero margins, applied to every toolbar button so its icon fills the button.
     */
    private static final Insets INSETS = new Insets(0, 0, 0, 0);
    private static final String EMPTY = "";
    /**
     * Separator between the user, monitor type and view name parts of a view file name.
     */
    private static final String UNDERSCORE = "_";

    /**
     * default chain size
     */
    public static int CHAIN_SIZE = 400;

    /**
     * amount of chains in table
     */
    private static final int CHAIN_QUANTITY = 1000;

    /** icon of the save button */
    protected Icon _saveIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SAVE_16);

    /**
     * icon of the remove button
     */
    protected Icon _removeIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16);
    /**
     * Icons for the first-row and last-row buttons, loaded by relative path from the ImageServer.
     */
    protected Icon _firstIcon = ImageServer.getInstance().getImageIcon("14x14/colored/context-menu_leftend_14.png");
    protected Icon _lastIcon = ImageServer.getInstance().getImageIcon("14x14/colored/context-menu_rightend_14.png");

    /**
     * Built once in the constructor; every scroll, selection and view operation in this class
     * works on it.
     */
    private MonitorTable _monitorTable;
    private IBISJToolBar _toolBar;
    /**
     * Editable combo: the editor text is the view name that save and remove act on, and items are
     * view names with the file-name prefix cut off.
     */
    private IBISJComboBox<Object> view;
    /**
     * Shows the 1-based number of the first selected or top visible row; pressing Enter in it
     * jumps to the typed row.
     */
    private IBISJTextField _rowsTextField;
    /**
     * Read-only total row count, refreshed by a listener on the table model.
     */
    private IBISJTextField _maxRows;

    /** number of selected rows */
    private JLabel _selection;
    /**
     * Separator placed before _selection; the selection listener shows or hides both together.
     */
    private Component _selectionSeparator;

    /**
     * Each of these buttons is given an icon and no text, so its tooltip is its only label.
     */
    private RolloverButton _saveView;
    private RolloverButton _first;
    private RolloverButton _last;
    private RolloverButton _removeView;

    /** path to the view table files */
    private String _viewDirectory = EMPTY;

    /**
     * Kept in a field so the fill methods and openView can detach it and attach it again.
     */
    private ItemListener _viewItemListener;

    /**
     * Kept in a field for the same detach and reattach steps as the item listener.
     */
    private ActionListener _viewActionListener;

    /**
     * Key of the WorkSpace property that stores the open view and part of every view file name. A
     * value containing "alltables" switches to per-table mode, and a "~" in it separates the table
     * part.
     */
    private String _monitorType;

    private JScrollPane _scrollPane;

    /**
     * Passed to the table model so it reads from a separate logs database.
     */
    private boolean nonISLogsDB;

    /**
     * Row limit handed to the table model; the short constructors pass 0.
     */
    private Long rowsLimit;

    /**
     * Database property handler handed to the table model; null in the short constructors.
     */
    private IBISPropertyHandler dbPropertyHandler;

    /**
     * Table name handed to the table model; null in the short constructors.
     */
    private String table;

    /**
     * Uses the shared IBISClient instance and adds the detail-opening key and mouse handling of
     * the next constructor.
     */
    public MonitorPane(String monitorType, String viewDirectory, PollMonitorDetails detailsPoller) {
        this(monitorType, viewDirectory, detailsPoller, IBISClient.getInstance());
    }

    /**
     * Builds the pane with no logs database, then makes the table open details through the poller
     * on a double left click or on Enter or Space.
     */
    public MonitorPane(String monitorType, String viewDirectory, PollMonitorDetails detailsPoller,
            I_IBISClientInterface ibisClient) {
        // No logs database, no property handler, no table and a row limit of 0.
        this(monitorType, viewDirectory, ibisClient, false, null, null, 0l);
        // Only a double click with the left button opens the details; other clicks go to the
        // default handling.
        this._monitorTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // The event is consumed before the details are shown, so no other handler acts on
                // the same double click.
                if (SwingUtilities.isLeftMouseButton(e)
                        && e.getClickCount() == 2) {
                    e.consume();
                    detailsPoller.showDetails();
                } else {
                    super.mouseClicked(e);
                }
            }
        });
        // Enter and Space are consumed and open the details; every other key goes to the default
        // handling.
        this._monitorTable.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER
                        || e.getKeyCode() == KeyEvent.VK_SPACE) {
                    e.consume();
                    detailsPoller.showDetails();
                    if (e.getKeyCode() == KeyEvent.VK_F5) {
                        reload();
                    }
                } else {
                    super.keyPressed(e);
                }
            }
        });
    }

    /**
     * Plain pane for one monitor type, with no detail poller and no logs database.
     */
    public MonitorPane(String monitorType, String viewDirectory) {
        this(monitorType, viewDirectory, IBISClient.getInstance(), false, null, null, 0l);
    }

    /**
     * Pane over a table of a logs database, using the shared IBISClient instance.
     */
    public MonitorPane(String monitorType, String viewDirectory, boolean isLogsDB, IBISPropertyHandler dbPropHandler,
            String table, Long rowsLimit) {
        this(monitorType, viewDirectory, IBISClient.getInstance(), isLogsDB, dbPropHandler, table, rowsLimit);
    }

    /**
     * Steps run in a fixed order: combo and listeners, combo fill, table model, table and its
     * listeners, toolbar, then restore of the last view. The restore needs the table, and the fill
     * needs the listeners already stored in fields.
     */
    public MonitorPane(String monitorType, String viewDirectory,
            I_IBISClientInterface ibisClient, boolean nonISLogsDB, IBISPropertyHandler dbPropHandler,
            String selectedTable, Long rowsLimit) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("MonitorPane() -->begin");
            Tracer.debug("MonitorPane() -->viewDirectory =" + viewDirectory
                    + ", monitorType= " + monitorType);
        }
        // The toolbar goes to NORTH and the scrolling table to CENTER further down.
        this.setLayout(new BorderLayout());
        this._viewDirectory = viewDirectory;
        this._monitorType = monitorType;
        this.nonISLogsDB = nonISLogsDB;
        //disaggregate information about logs db
        dbPropertyHandler = dbPropHandler;
        this.table = selectedTable;
        this.rowsLimit = rowsLimit;
        // The cast is needed because the factory method returns a less specific type that has
        // withName.
        this.view = (IBISJComboBox) IBISComponentFactory.createComboBox()
                .withName("View");
        // The combo font is the default one at 80 percent of its size; the row fields and
        // selection label copy it.
        this.view.setFont(this.view.getFont().deriveFont(Font.PLAIN,
                this.view.getFont().getSize2D() * 0.8f));
        // Capping the maximum height at the preferred height keeps the toolbar from stretching the
        // combo vertically.
        this.view.setMaximumSize(new Dimension(this.view.getMaximumSize().width,
                this.view.getPreferredSize().height));
        this.view.setEditable(true);
        // Returns early when the editor text is empty and does nothing otherwise; opening a view
        // is left to the item listener.
        this._viewActionListener = event -> {
            if (MonitorPane.this.view.getEditor().getItem()
                    .equals(MonitorPane.EMPTY)) {
                return; // not interested in reset to <none>
            } // if
            // don't change view
        };
        // Only SELECTED events open a view, so changing the selection opens the new view once and
        // the DESELECTED event of the old item is ignored.
        this._viewItemListener = evt -> {
            final Object item = evt.getItem();
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                openView(item.toString());
            } // if
        };
        // In all-tables mode the list comes from parsing each view file; otherwise it is a plain
        // file-name prefix match.
        if (this._monitorType != null
                && this._monitorType.contains("alltables")) {
            fillPLFileList(this.view);
        } else {
            fillFileList(this.view);
        } // else

        // The row fields are 100 pixels wide and as tall as the combo.
        final Dimension rowsFieldSize = new Dimension(100,
                this.view.getPreferredSize().height);
        this._rowsTextField = IBISComponentFactory.createTextField()
                .withName("RowsText");
        this._rowsTextField.setFont(this.view.getFont());
        this._rowsTextField.setMaximumSize(rowsFieldSize);
        this._rowsTextField.setMinimumSize(rowsFieldSize);
        this._rowsTextField.setPreferredSize(rowsFieldSize);
        this._maxRows = IBISComponentFactory.createTextField()
                .withName("MaximumRows");
        // The typed number is 1-based and turned into a 0-based index: entering 5 scrolls to and
        // selects index 4. Text that is not a number makes parseInt throw NumberFormatException
        // inside the listener.
        this._rowsTextField.addActionListener(event -> {
            final int row = Integer.parseInt(MonitorPane.this._rowsTextField
                    .getText()) - 1;
            scrollTo(row);
            MonitorPane.this._monitorTable.getSelectionModel().setSelectionInterval(
                    row, row);
        });
        this._maxRows.setFont(this.view.getFont());
        this._maxRows.setMaximumSize(rowsFieldSize);
        this._maxRows.setEditable(false);

        // A single-thread executor whose thread is named after MonitorTableModel; the model
        // receives it as its first argument.
        final ExecutorService executorService = Executors.newSingleThreadExecutor(new NamedThreadFactory(
                MonitorTableModel.class));
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("executorService=" + executorService
                    + ", monitorType =" + monitorType + ",ibisClient ="
                    + ibisClient + ", CurrentUser.getName() ="
                    + CurrentUser.getName());
        }
        // Arguments: executor, monitor type, CHAIN_SIZE, 1000, client, current user name and
        // default locale.
        final MonitorTableModel monitorTableModel = new MonitorTableModel(
                executorService,
                monitorType, CHAIN_SIZE, 1000,
                ibisClient, CurrentUser.getName(), Locale.getDefault());
        // These setters run before initServerCalls, so the logs-database settings are in place
        // when it runs.
        monitorTableModel.setNonISLogsDB(this.nonISLogsDB);
        monitorTableModel.setDbPropertyHandler(dbPropHandler);
        monitorTableModel.setTable(this.table);
        monitorTableModel.setRowsLimit(this.rowsLimit);
        monitorTableModel.initServerCalls();

        // The table is built only after the model's server calls are initialised.
        this._monitorTable = new MonitorTable(monitorTableModel);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("monitorTable =" + this._monitorTable);
        }

        // The row count is set through invokeLater, so the label update runs on the event dispatch
        // thread whichever thread fires the model event.
        this._monitorTable.getMonitorTableModel().addTableModelListener(event -> {
            SwingUtilities.invokeLater(() -> MonitorPane.this._maxRows.setText(Integer.toString(MonitorPane.this._monitorTable.getRowCount())));
        });

        // The first selected row goes 1-based into the row field, and the count label appears only
        // for more than one row: selecting indexes 3, 4 and 7 shows 4 in the field and 3 in the
        // label. An empty selection hides the label and its separator.
        this._monitorTable.getSelectionModel().addListSelectionListener(event -> {
            final int[] rows = MonitorPane.this._monitorTable.getSelectedRows();
            if (rows.length > 0) {
                MonitorPane.this._rowsTextField.setText(Integer.toString(rows[0] + 1));
                if (rows.length > 1) {
                    MonitorPane.this._selection.setText(Integer.toString(rows.length));
                    MonitorPane.this._selectionSeparator.setVisible(true);
                    MonitorPane.this._selection.setVisible(true);
                } else {
                    MonitorPane.this._selectionSeparator.setVisible(false);
                    MonitorPane.this._selection.setVisible(false);
                }
            } else {
                MonitorPane.this._selectionSeparator.setVisible(false);
                MonitorPane.this._selection.setVisible(false);
            }
        });
        // Initial count, shown before any model event arrives.
        this._maxRows.setText(Integer.toString(this._monitorTable.getRowCount()));
        // The viewport background is set to the common background color, so the area below the
        // last row matches the rest of the UI.
        this._scrollPane = new JScrollPane(this._monitorTable);
        this._scrollPane.getViewport().setBackground(Colors.backgroundColor);
        // On every vertical scroll the row field shows the selected row or, with nothing selected,
        // the row at the top-left of the visible area. When rowAtPoint finds no row it returns -1,
        // which is shown as 0.
        this._scrollPane.getVerticalScrollBar().addAdjustmentListener(
                event -> {
                    int row = MonitorPane.this._monitorTable.getSelectedRow();
                    if (row < 0) {
                        row = MonitorPane.this._monitorTable.rowAtPoint(MonitorPane.this._monitorTable.getVisibleRect()
                                .getLocation());
                    } // if

                    MonitorPane.this._rowsTextField.setText(Integer.toString(row + 1));
                });
        // Each button wraps an AbstractAction with empty text and an icon; the last argument
        // passed to createButton is a name.
        this._saveView = ComponentUtils.createButton(new AbstractAction(MonitorPane.EMPTY,
                this._saveIcon) {

            public void actionPerformed(ActionEvent e) {
                saveView();
            }
        }, "Save");
        this._saveView.setToolTipText(BasePanel.getLangString("MonitorSaveView"));
        this._saveView.setMargin(INSETS);

        this._removeView = ComponentUtils.createButton(new AbstractAction(MonitorPane.EMPTY,
                this._removeIcon) {
            public void actionPerformed(ActionEvent e) {
                removeView();
            }
        }, "RemoveView");
        this._removeView.setToolTipText(BasePanel.getLangString("MonitorRemoveView"));
        this._removeView.setMargin(INSETS);

        this._first = ComponentUtils.createButton(new AbstractAction(MonitorPane.EMPTY,
                this._firstIcon) {

            public void actionPerformed(ActionEvent e) {
                scrollToFirst();
            }
        }, "ScrollToFirst");

        this._first.setToolTipText(BasePanel.getLangString("MonitorFirst"));
        this._first.setMargin(INSETS);
        this._last = ComponentUtils.createButton(new AbstractAction(MonitorPane.EMPTY,
                this._lastIcon) {

            public void actionPerformed(ActionEvent e) {
                scrollToLast();
            }
        }, "ScrollToLast");
        this._last.setToolTipText(BasePanel.getLangString("MonitorLast"));
        this._last.setMargin(INSETS);
        // The selection count label is drawn opaque, 30 steps darker than the panel background,
        // with a 3-pixel padding.
        this._selection = new JLabel();
        this._selection.setFont(this.view.getFont());
        this._selection
                .setBackground(GfxUtil.changeBrightness(getBackground(), -30));
        this._selection.setOpaque(true);
        this._selection
                .setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        this._selection.setVisible(false);
        this._toolBar = IBISComponentFactory.createToolBar().withName("Monitor");
        this._toolBar.setBorderPainted(false);
        this._toolBar.setFloatable(false);

        this._toolBar.add(new JLabel(BasePanel.getLangString("view") + ": "));
        this._toolBar.add(this.view);
        this._toolBar.add(this._saveView);
        this._toolBar.add(this._removeView);
        this._toolBar.addSeparator();
        this._toolBar.add(new JLabel(BasePanel.getLangString("row") + ": "));
        this._toolBar.add(this._rowsTextField);

        this._toolBar.add(new JLabel("/"));
        this._toolBar.add(this._maxRows);

        // add returns the component it placed, which is kept so the selection listener can show or
        // hide it.
        this._selectionSeparator = this._toolBar.add(new JToolBar.Separator());
        this._selectionSeparator.setVisible(false);
        this._toolBar.add(this._selection);
        this._toolBar.addSeparator();
        this._toolBar.add(this._first);
        this._toolBar.add(this._last);
        // Toolbar order: view label, combo, save, remove, separator, row label, row field, "/",
        // total, selection separator and label, separator, first, last.
        this.add(this._toolBar, BorderLayout.NORTH);
        this.add(this._scrollPane, BorderLayout.CENTER);



        // Outside all-tables mode the view saved under the monitor type is reopened; a missing or
        // blank property resets the table to its default view.
        if (this._monitorType == null
                || !this._monitorType.contains("alltables")) {
            // The property key is the monitor type, the same key openView writes when a view is
            // chosen.
            final String view = WorkSpace.getProperty(this._monitorType);
            // The true flag makes getViewName build the file name without the view-name part.
            openView(view, true);

        }
        // A server error recorded by the model during setup is shown to the user, except for
        // monitor types containing "alltables~".
        final VelnonexException e = this._monitorTable.getMonitorTableModel().getLastServerError();
        if (e != null && !this._monitorType.contains("alltables~")) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("MonitorPane() -->exception =" + e.getMessage());
            }
            IBISMessage.getInstance().showErrorByKey("MonitoringDBError", e);
        } // if
        // Runs after the view is opened, so it sets widths on the columns present at that point.
        setColumnWidth();
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("MonitorPane() -->end");
        }
    }

    /**
     * Sets the preferred widths of the time and duration columns
     */
    private void setColumnWidth() {

        // Headers are compared case-insensitively: "is_starttime" and "IS_STARTTIME" both get
        // width 100, and the duration column header gets 35.
        final Enumeration<TableColumn> columns = this._monitorTable.getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
            final TableColumn column = columns.nextElement();
            if (column.getHeaderValue() instanceof String
                    && (((String) column.getHeaderValue())
                            .equalsIgnoreCase("IS_STARTTIME") || ((String) column.getHeaderValue())
                            .equalsIgnoreCase("IS_ENDTIME"))) {
                column.setPreferredWidth(100);
            }
            if (column.getHeaderValue() instanceof String
                    && ((String) column.getHeaderValue())
                            .equalsIgnoreCase("(is_endTime)-(is_startTime)")) {
                column.setPreferredWidth(35);
            }
        }
    }

    /**
     * Central method to select/add views in view combo
     * 
     * @param comboBox JComboBox object
     */
    private void fillFileList(JComboBox comboBox) {

        // temporary remove listeners
        this.view.removeItemListener(this._viewItemListener);
        // Listeners are removed first, so clearing and refilling the combo does not trigger
        // openView.
        this.view.removeActionListener(this._viewActionListener);

        // Items are changed on the comboBox argument while listeners are changed on the view
        // field; every call in this class passes the view field.
        comboBox.removeAllItems();
        // File.list returns null when the path is not a readable directory; then the combo stays
        // empty, without even the blank entry.
        final File directory = new File(this._viewDirectory);
        final String[] files = directory.list();

        if (files != null) {
            // Sorting the names lists the views in alphabetical order.
            Arrays.sort(files);
            // The blank first entry stands for no view; selecting it resets the table in openView.
            comboBox.addItem(MonitorPane.EMPTY);

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    final String file = files[i];
                    // With empty directory and view name the prefix is the underscore, user and
                    // type part: user "admin" and type "SystemLog" give "_admin_SystemLog_", so
                    // the file "_admin_SystemLog_errors" is listed as "errors".
                    final String viewFilePrefix = getViewName(MonitorPane.EMPTY, MonitorPane.EMPTY);
                    if (file.startsWith(viewFilePrefix)) {
                        comboBox.addItem(file.substring(viewFilePrefix.length()));
                    } // if
                } // for
            } // if
        } // if

        // Done while the listeners are detached, so the table keeps its current view.
        this.view.setSelectedItem(MonitorPane.EMPTY);

        // re-add listeners
        this.view.addActionListener(this._viewActionListener);
        // Listeners are attached again so later user choices open views.
        this.view.addItemListener(this._viewItemListener);
    }

    /**
     * Fill PL view with all tables (with rows chooser)
     * 
     * @param comboBox JcomboBox
     */
    private void fillPLFileList(JComboBox comboBox) {

        // temporary remove listeners
        this.view.removeItemListener(this._viewItemListener);
        // Same detach and reattach steps as in fillFileList.
        this.view.removeActionListener(this._viewActionListener);

        comboBox.removeAllItems();
        final File directory = new File(this._viewDirectory);
        final String[] files = directory.list();

        // A null listing leaves the combo empty, as in fillFileList.
        if (files != null) {
            Arrays.sort(files);
            comboBox.addItem(MonitorPane.EMPTY);

            // Guards the server table-list fetch so it runs at most once per fill.
            boolean loaded = false;
            final List<String> tableNames = new ArrayList<String>();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Reset for every file, so a file that does not match the prefix is never
                    // treated as a parsed view.
                    Document viewDoc = null;
                    final String file = files[i];

                    //get names for 'ALL TABLES' form view
                    String viewFilePrefix = UNDERSCORE + CurrentUser.getName()
                            + "_alltables";
                    // Only files starting with "_", the user name and "_alltables" are parsed. The
                    // path is the view directory and file name joined directly, so the directory
                    // string must end with a separator.
                    if (file.startsWith(viewFilePrefix)) {
                        viewDoc = XmlUtil.getDocument(get_viewDirectory()
                                + file);
                    }
                    if (viewDoc != null) {
                        //check if view is for IS LOG db
                        final Element root = viewDoc.getRootElement();
                        // The database name is read from the root attribute whose name
                        // MonitorHelper gives.
                        final String viewDBName = root.attributeValue(MonitorHelper.getElementDatabase());
                        // A missing attribute or "IS Log Database" means an IS log view; any other
                        // database lists the text after the last underscore, so
                        // "_admin_alltablesX_daily" shows as "daily".
                        if (viewDBName == null
                                || "IS Log Database".equals(viewDBName)) {
                            // The table list is fetched from the server only when the first IS log
                            // view file is met.
                            if (!loaded) {
                                final Collection<String> tableCollection = getProcessDataTableList();
                                final Set<String> ibisLogTables = getIBISLogTableNames();
                                // Server tables that isNotInternalTable rejects, such as the
                                // system log tables, are left out of the list.
                                for (final String tb : tableCollection) {
                                    if (isNotInternalTable(tb, ibisLogTables)) {
                                        tableNames.add(tb);
                                    }
                                }
                                loaded = true;
                            } // if
                            //get names for each form table
                            for (final String tableName : tableNames) {
                                // For table ORDERS and user admin the prefix is
                                // "_admin_alltablesORDERS_", so the file
                                // "_admin_alltablesORDERS_daily" is listed as "daily".
                                viewFilePrefix = UNDERSCORE
                                        + CurrentUser.getName()
                                        + "_alltables" + tableName
                                        + UNDERSCORE;
                                if (file.startsWith(viewFilePrefix)) {
                                    comboBox.addItem(file.substring(viewFilePrefix.length()));
                                    // Stops at the first matching table, so a file is never added
                                    // twice.
                                    break;
                                }
                            }
                        } else {
                            //IS_LOG_DB mean logs db table from properties, add this one
                            comboBox.addItem(file.substring(file.lastIndexOf(UNDERSCORE) + 1));
                        }
                    }
                } // for
            } // if
        } // if
        // The blank entry is selected while the listeners are still detached, so no view is
        // opened.
        this.view.setSelectedItem(MonitorPane.EMPTY);
        // re-add listeners
        this.view.addActionListener(this._viewActionListener);
        // Listeners are attached again so later user choices open views.
        this.view.addItemListener(this._viewItemListener);

    }

    /**
     * Get the user defined table names and set view names 1 for each table
     * 
     * @return table samed names from user table list in settings properties
     */
    private Vector<String> getProcessDataTableList() {
        // Asks the client for the "log_tables_names_include_AS4" object list for the current user.
        try {
            final I_IBISClientInterface client = IBISClient.getInstance();
            // A null client or any exception while fetching yields an empty vector, so no IS log
            // table views are listed.
            if (client != null) {
                final Vector<String> tables = client.getObjectList(CurrentUser.getName(),
                        "", "log_tables_names_include_AS4");
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getProcessDataTableList(): get pdl tables from server=" + tables);
                }
                return tables;
            }
        }
        catch (final Exception e) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("getProcessDataTableList(): cannot get table names", e);
            }
        }
        return new Vector<String>();
    }

    /**
     * @return lc names of all ibis tables, that are not displyed in pl db views
     */
    private Set<String> getIBISLogTableNames() {
        // Names of ten system tables, lowercased so isIbisLogTable can compare them
        // case-insensitively.
        final HashSet<String> tables = new HashSet<String>();
        tables.add(VelnonexWorkflowTableDef.tableName().toLowerCase());
        tables.add(VelnonexLogTableDef.tableName().toLowerCase());
        tables.add(VelnonexWebserviceTableDef.tableName().toLowerCase());
        tables.add(VelnonexQueueTableDef.tableName().toLowerCase());
        tables.add(VelnonexSystemStatisticLogTableDef.tableName().toLowerCase());
        tables.add(VelnonexAuditTableDef.tableName().toLowerCase());
        tables.add(VelnonexConnectionTableDef.tableName().toLowerCase());
        tables.add(VelnonexSchedulerTableDef.tableName().toLowerCase());
        tables.add(VelnonexKeyManagerTableDef.tableName().toLowerCase());
        tables.add(VelnonexEventsTableDef.tableName().toLowerCase());
        return tables;
    }

    /**
     * Vehifys that exclude from user table list all tables, where table name
     * starts with prefixes, that are already in properties, that are defined at server side
     * and all IBIS system tables
     * 
     * @param table user defined table name from properties
     * @param ibisLogTables all internal tables defined by IBIS servver
     * @return true if table is not internal
     */
    private boolean isNotInternalTable(String table, Set<String> ibisLogTables) {
        // A table is rejected if any one check matches: cache, system log, binary store,
        // repository, or a "BIN$" prefix.
        if (isIbisCacheTable(table))
            return false;
        if (isIbisLogTable(table, ibisLogTables))
            return false;
        if (isIbisBinaryStoreTable(table))
            return false;
        if (isIbisRepositoryTable(table))
            return false;
        // This prefix check is case-sensitive, unlike the others, which lowercase the table name
        // first.
        if (table.startsWith("BIN$"))
            return false;
        return true;
    }

    /**
     * @param table user defined table name from properties
     * @return true if table is IBIS Repository
     */
    private boolean isIbisRepositoryTable(String table) {
        // The table name is lowercased before comparing it with the repository prefix from
        // ProcessLogPanel.
        return table.toLowerCase().startsWith(
                ProcessLogPanel.getRepositoryTablePrefix());
    }

    /**
     * @param table user defined table name from properties
     * @return true if table is IBIS cache table
     */
    private boolean isIbisCacheTable(String table) {
        // The table name is lowercased before comparing it with the cache prefix from
        // ProcessLogPanel.
        return table.toLowerCase().startsWith(
                ProcessLogPanel.getCacheTablePrefix());
    }

    /**
     * @param table user defined table name from properties
     * @return true if table is IBIS binary store table
     */
    private boolean isIbisBinaryStoreTable(String table) {
        // Binary store tables are rejected unless they also start with the AS4 prefix, so AS4
        // tables stay in the list.
        return table.toLowerCase().startsWith(
                ProcessLogPanel.getIbisBinaryStoreTablePrefix())
                && !table.toLowerCase().startsWith(
                        ProcessLogPanel.getIbisAs4TablePrefix());
    }

    /**
     * @param table user defined table name from properties
     * @param tbNames table names to exclude
     * @return true if table from properties is IBIS log table, that shall be excluded
     */
    private boolean isIbisLogTable(String table, Set<String> tbNames) {
        // The set holds lowercased names, so the table name is lowercased before the lookup.
        return tbNames.contains(table.toLowerCase());
    }

    /**
     * Scroll to last row
     */
    private void scrollToLast() {
        // The last index is the row count minus one; the row index is passed for both the row and
        // the column of getCellRect.
        final int row = this._monitorTable.getRowCount() - 1;
        final Rectangle rect = this._monitorTable.getCellRect(row, row, true);
        this._monitorTable.scrollRectToVisible(rect);
    }

    /**
     * Scroll to first row
     */
    private void scrollToFirst() {
        // Scrolls cell 0,0 into view.
        final Rectangle rect = this._monitorTable.getCellRect(0, 0, true);
        this._monitorTable.scrollRectToVisible(rect);
    }

    /**
     * Scroll to row
     * 
     * @param row index of row to scroll to
     */
    private void scrollTo(int row) {
        // The row is scrolled to only if it lies between 0 and the row count; the row field's
        // listener selects the row whether or not it scrolled.
        if (row <= this._monitorTable.getRowCount() && row >= 0) {
            final Rectangle rect = this._monitorTable.getCellRect(row, row, true);
            this._monitorTable.scrollRectToVisible(rect);
        }
    }

    /**
     * reloads the data into the table
     */
    public void reload() {
        // Nothing happens while MonitorCommunicator reports a call in progress; otherwise doReload
        // runs at once on the event dispatch thread or is posted to it.
        if (!MonitorCommunicator.isInCall()) {
            if (SwingUtilities.isEventDispatchThread()) {
                doReload();
            } else {
                SwingUtilities.invokeLater(this::doReload);
            }
        } // if
    }

    /**
     * Call to refresh table
     */
    private void doReload() {
        // Read before the model reloads; when the previous load had failed, the columns are
        // rebuilt from the model afterwards.
        final boolean afterError = this._monitorTable.getMonitorTableModel().getLastServerError() != null;
        // The selection is restored by index, so if rows move during the reload the same positions
        // are selected again, not the same records.
        final int[] selectedRows = this._monitorTable.getSelectedRows();
        this._monitorTable.getMonitorTableModel().reload();

        if (afterError) {
            // Rebuilds the column model from the reloaded table model.
            this._monitorTable.createDefaultColumnsFromModel();
        }

        this._monitorTable.repaint();
        // Each saved index is added as its own one-row interval.
        for (int i = 0; i < selectedRows.length; i++) {
            this._monitorTable.getSelectionModel().addSelectionInterval(
                    selectedRows[i], selectedRows[i]);
        }
        // The table only takes focus if this panel had it.
        if (hasFocus()) {
            this._monitorTable.ensureFocus();
        }
    }

    /**
     * Method returns View name (<b>user_monitorType_viewName </b>)
     * 
     * @param directory String object
     * @param viewName String object
     * @return String object which contains view name
     */
    private String getViewName(String directory, String viewName) {
        // In all-tables mode with a "~", the part after the first "~" is appended to "alltables":
        // type "alltablesX~ORDERS" and view "daily" give the directory followed by
        // "_admin_alltablesORDERS_daily".
        if (this._monitorType != null
                && this._monitorType.contains("alltables")
                && this._monitorType.contains("~")) {
            // Everything after the first "~" is taken as the table name.
            final String tbName = this._monitorType.substring(this._monitorType.indexOf("~") + 1);
            final String viewMonitorType = "alltables".concat(tbName);
            return directory + UNDERSCORE + CurrentUser.getName() + UNDERSCORE
                    + viewMonitorType + UNDERSCORE + viewName;
        }
        // Other types give the directory, "_", the user, "_", the type, "_" and the view name,
        // with no separator added after the directory.
        return directory + UNDERSCORE + CurrentUser.getName() + UNDERSCORE
                + this._monitorType + UNDERSCORE + viewName;
    }

    /**
     * Method returns View name (<b>user_monitorType_viewName </b>)
     * 
     * @param directory String object
     * @param viewName String object
     * @param isCurrentSession the key flag
     * @return String object which contains view name
     */
    private String getViewName(String directory, String viewName, boolean isCurrentSession) {
        // With the flag set the name ends after the monitor type and the view name argument is not
        // used.
        if (isCurrentSession)
            return directory + UNDERSCORE + CurrentUser.getName() + UNDERSCORE
                    + this._monitorType;
        return directory + UNDERSCORE + CurrentUser.getName() + UNDERSCORE
                + this._monitorType + UNDERSCORE + viewName;
    }

    /**
     * Returns the item listener that the fill methods and openView detach and attach.
     */
    public ItemListener get_viewItemListener() {
        return this._viewItemListener;
    }

    public ActionListener get_viewActionListener() {
        return this._viewActionListener;
    }

    /**
     * Only the field is replaced; a listener already on the combo stays attached, because later
     * detach steps remove only the field's current value.
     */
    public void set_viewItemListener(ItemListener _viewItemListener) {
        this._viewItemListener = _viewItemListener;
    }

    public void set_viewActionListener(ActionListener _viewActionListener) {
        this._viewActionListener = _viewActionListener;
    }

    /**
     * Changes the WorkSpace key and the file-name part used by every later view operation.
     */
    public void set_monitorType(String _monitorType) {
        this._monitorType = _monitorType;
    }

    /**
     * Saves the set of columns to the view list.
     */
    private void saveView() {
        // The view name comes from the editor text, so a newly typed name can be saved.
        final String view = this.view.getEditor().getItem().toString();
        final int count = this.view.getItemCount();
        boolean exists = false;

        // An empty name is refused with a beep, focus on the editor and a message.
        if (view.length() > 0) {
            // Check whether the view already exists
            for (int i = 0; i <= count; i++) {
                if (view.equals(this.view.getItemAt(i))) {
                    exists = true;
                } // if
            } // for

            if (exists) {
                IBISMessage.getInstance().showInformation(BasePanel.getLangString("MonitorViewAlreadyExists"));
                // Write file
            } else if (!this._monitorType.contains("alltables")) {
                XmlUtilUI.documentToFile(this._monitorTable.getView(),
                        getViewName(this._viewDirectory, view), true,
                        XmlUtil.createPrettyPrintFormatISO88591());
                fillFileList((JComboBox) this.view);
            } else {
                //get DB identifier for current view
                final String dbName = this._monitorType.substring("alltables".length(),
                        this._monitorType.indexOf("~"));
                // Writes the view as pretty-printed ISO-8859-1 XML, then relists the all-tables
                // views.
                XmlUtilUI.documentToFile(this._monitorTable.getView(dbName),
                        getViewName(this._viewDirectory, view), true,
                        XmlUtil.createPrettyPrintFormatISO88591());
                fillPLFileList((JComboBox) this.view);
            }
            // Runs after the refill has attached the listeners again, so selecting the new name
            // fires the item listener and opens the saved file.
            this.view.setSelectedItem(view);
        } else {
            Toolkit.getDefaultToolkit().beep();
            this.view.getEditor().getEditorComponent().requestFocus();
            IBISMessage.getInstance().showInformation(BasePanel.getLangString("MonitorViewNameEmpty"));
        }
    }

    /**
     * Delete current table view configuration
     */
    private void removeView() {
        // Removes the file for the name in the editor after a yes answer to a confirmation; an
        // empty name only beeps.
        final String view = this.view.getEditor().getItem().toString();

        if (view.length() > 0) {
            // Any answer other than yes leaves the file and the list unchanged.
            if (IBISMessage.getInstance().showQuestion(
                    BasePanel.getLangString("removeView", new String[] {view}), "Monitor") == JOptionPane.YES_OPTION) {
                final String viewFileName = getViewName(this._viewDirectory, view);
                IBISFileHandler.deleteFile(viewFileName);
                // The refill method is chosen from the file name: one containing the user and
                // "_alltables" uses the all-tables listing.
                if (viewFileName != null
                        && viewFileName.contains(CurrentUser.getName() + "_alltables")) {
                    fillPLFileList(this.view);
                } else {
                    fillFileList(this.view);
                }
            } // if
        } else {
            Toolkit.getDefaultToolkit().beep();
        } // else
    }

    /**
     * Opens view with the given name
     * 
     * @param view String the path to the view is not necessary
     */
    public void openView(String view) {
        // A blank name resets the table to its default view and stores an empty WorkSpace value,
        // so no view is reopened next time.
        if (StringUtils.isBlank(view)) {
            this._monitorTable.resetView();

            WorkSpace.setProperty(this._monitorType, MonitorPane.EMPTY);
        } else {
            // The view file is parsed from the name built by getViewName and applied to the table.
            this._monitorTable.setView(XmlUtil.getDocument(getViewName(
                    this._viewDirectory, view)));
            ItemListener listener = null;
            // In all-tables mode the listeners are detached around setSelectedItem, so selecting
            // the name does not call openView again.
            if (this._monitorType != null
                    && this._monitorType.contains("alltables")) {
                //save listener on view
                listener = get_viewItemListener();
                this.view.removeItemListener(get_viewItemListener());
                this.view.removeActionListener(get_viewActionListener());
            }
            // Outside all-tables mode the listeners stay attached; selecting the item that is
            // already selected fires no new SELECTED event.
            this.view.setSelectedItem(view);
            if (this._monitorType != null
                    && this._monitorType.contains("alltables")) {
                this.view.addActionListener(this._viewActionListener);
                this.view.addItemListener(listener);
            }
            // Storing the name under the monitor type lets the constructor reopen this view for
            // the next pane of the same type.
            WorkSpace.setProperty(this._monitorType, view);
        } // if
    }

    /**
     * Opens view with the given name
     * 
     * @param view String the path to the view is not necessary
     * @param isCurrentSession flag to detect view from previous session
     */
    private void openView(String view, boolean isCurrentSession) {
        // Used by the constructor to reopen the stored view; it does not select a combo item.
        if (StringUtils.isBlank(view)) {
            this._monitorTable.resetView();

            WorkSpace.setProperty(this._monitorType, MonitorPane.EMPTY);
        } else {
            // With the flag set the file name ends after the monitor type, without the view name.
            this._monitorTable.setView(XmlUtil.getDocument(getViewName(this._viewDirectory, view,
                    isCurrentSession)));
            // Outside all-tables mode only the editor text is set, so no combo event fires.
            if (this._monitorType != null
                    && !this._monitorType.contains("alltables")) {
                this.view.getEditor().setItem(view);
            }
            // The name is stored again under the monitor type.
            WorkSpace.setProperty(this._monitorType, view);
        } // if
    }

    /**
     * Returns the monitor table.
     * 
     * @return MonitorTable the monitor table
     */
    public MonitorTable getMonitorTable() {
        // Returns the table built in the constructor.
        return this._monitorTable;
    }

    /**
     * @return scroll pane
     */
    public JScrollPane getScrollPane() {
        return this._scrollPane;
    }

    public String get_viewDirectory() {
        return this._viewDirectory;
    }

    public String get_monitorType() {
        return this._monitorType;
    }

    public IBISJComboBox<Object> getview() {
        return this.view;
    }

    public static void main(String[] args) {
        // Stand-alone window showing a "SystemLog" pane with an empty view directory.
        MonitorPane pane = new MonitorPane("SystemLog", "");

        pane.getMonitorTable().setColorLevel(0, Color.pink);
        pane.getMonitorTable().setColorLevel(0, Color.yellow);
        JFrame frame = new JFrame();

        frame.getContentPane().add(pane);

        // Closing the window disposes the frame and ends the JVM.
        class WindowClosingListener extends WindowAdapter {
            public void windowClosing(WindowEvent evt) {
                frame.dispose();
                System.exit(0);
            }
        }
        frame.addWindowListener(new WindowClosingListener());
        frame.setSize(800, 600);
        frame.setVisible(true);

    }
}
