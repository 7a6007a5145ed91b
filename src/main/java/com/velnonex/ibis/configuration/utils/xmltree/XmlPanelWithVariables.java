/*
 * Builds a Swing panel that splits an xml panel showing a data stream from a table of workflow
 * variables, with a toolbar above them. Toolbar buttons and the save-with-variables submenu send
 * command strings to actionPerformed. For save commands, actionPerformed turns the xml panel's
 * content into a stream and hands it, with the table's variables, to the file, repository or
 * test-results clipboard helpers. Variables can come from a watchpoint file, the old XML variables
 * format, the clipboard or a loaded DefaultDataContainer, but setVariables has effect only while
 * the variable panel is visible. The constructor order matters: both side panels are built before
 * the split pane that holds them, and the toolbar is built last.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileLoader;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileSaver;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.ruleeditor.LicenseUtil;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.WatchPointFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.WebServiceFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.XsdFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.XslFileFilter;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.GradientTitlePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISToolBarHelper;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboard;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboardFileLoader;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.EDIXmlPanel;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableInstanceTable;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableInstanceTableIOSupport;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.query.GUIDGenerator;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.dom4j.Document;

/**
 * xmlpanel + variableinstancetable (watchpointvariables)
 *
 */
public class XmlPanelWithVariables extends IBISJPanel implements ActionListener {

  private static final long serialVersionUID = 1L;

  /**
   * Used only in saveToClipboard, to log a failed clipboard save at debug level.
   */
  private static final IBISTracer TRACER = IBISTracer.getTracer(XmlPanelWithVariables.class);

  /**
   * Action commands for the repository button and menu items. The other commands are literal
   * strings ("Open", "Paste", "SaveAs", "Copy") that actionPerformed compares directly.
   */
  private static final String CMD_SAVETOREPOSITORY = "save_to_repository";
  private static final String CMD_OPENFROMREPOSITORY = "open_from_repository";

  /**
   * View key under which VariablesXmlPanel registers and removes its EDI view.
   */
  public static final String EDI_VIEW = "EDI";

  // default component size
  private static final int XML_PANEL_PREFERREDWIDTH = 3;
  private static final int XML_PANEL_PREFERREDHEIGHT = 3;
  /**
   * The variable panel's preferred size is 1 in the split direction and 3 across it (see
   * createVariablePanel), so it starts smaller than the 3x3 data stream panel. The split pane's
   * resize weight then spreads the real space. XML_PANEL_PREFERREDWIDTH is also reused as the
   * maximum width of toolbar separators.
   */
  private static final int VARIABLE_PANEL_PREFERREDWIDTH = 1;
  private static final int VARIABLE_PANEL_PREFERREDHEIGHT = 1;

  private static final String TOOLBAR_PASTE_ICON = IconConstants.TOOLBAR_PASTE;
  private static final String TOOLBAR_OPEN_ICON = IconConstants.CONTEXT_MENU_OPEN_22;
  private static final String TOOLBAR_COPY_ICON = IconConstants.TOOLBAR_COPY;
  private static final String TOOLBAR_SAVE_ICON = IconConstants.CONTEXT_MENU_SAVE_22;

  private static final String TOOLBAR_OPENREPOSITORY_ICON = "22x22/colored/context-menu_repository-open_22.png";
  private static final String TOOLBAR_SAVEREPOSITORY_ICON = "22x22/colored/context-menu_repository-save_22.png";

  /**
   * Name of the use right checked through CurrentUser.hasUseRight before any repository button or
   * menu item is created. Without it, only the file and clipboard actions appear.
   */
  private static final String REPOSITORY = "Repository";


  /**
   * defines whether or not to allow
   * editing of workflow variables / watchpointfile
   */
  private final boolean variableValuesEditable;

  /**
   * split orientation, see JSplitPane
   */
  private final int splitOrientation;


  /**
   * Variable side of the split: the container, its lazily created title, and the table. The
   * visibility of variablesPanel also decides setVariables, getVariablesURL, saveToRepository and
   * the repository tooltips.
   */
  private JPanel variablesPanel = null;
  private Component variableTitle = null;
  private VariableInstanceTable variableTable = null;

  /**
   * Data stream side of the split: the container, its lazily created title, and the xml panel
   * built in createDataStreamPanel.
   */
  private JPanel dataStreamPanel = null;
  private Component dataStreamTitle = null;
  private XmlPanel xmlPanel = null;

  /**
   * Popup submenu of the xml panel for saving with variables. It is shown only in compact mode
   * while the variable panel is visible.
   */
  private JMenu saveWithVariablesMenu;

  /**
   * Built once by prepareToolBar and hidden in compact mode.
   */
  private IBISJToolBar toolBar = null;
  private JSplitPane splitPane = null;
  /**
   * Holds the split pane divider while hideDataStreamPanel has taken it out, so the same divider
   * can be put back. It is null while the divider is attached.
   */
  private Component removedDivider = null;
  private String title = "";

  /**
   * Stays false until the first paint. Until then, showHideVariablesPanel returns at once, so
   * content changes during setup do not move the divider.
   */
  private boolean paintCalled = false;
  /**
   * In compact mode the toolbar and both titles are hidden and the save submenu takes over. The
   * table toolbar shows only while the data stream is hidden, and VariablesXmlPanel passes its
   * editability on to the table.
   */
  private boolean compactMode;



  /**
   * split is VERTICAL_SPLIT
   */
  public XmlPanelWithVariables(boolean variableValuesEditable) {
    this("", variableValuesEditable);
  }

  /**
   * split is VERTICAL_SPLIT
   */
  public XmlPanelWithVariables(String title, boolean variableValuesEditable) {
    this(title, variableValuesEditable, JSplitPane.VERTICAL_SPLIT);
  }

  /**
   * @param p_splitOrientation see JSplitPane
   */
  public XmlPanelWithVariables(String title, boolean variableValuesEditable, int p_splitOrientation) {
    super(false);
    this.title = title;
    this.variableValuesEditable = variableValuesEditable;
    splitOrientation = p_splitOrientation;
    // initPanel reads title, variableValuesEditable and splitOrientation, so these fields must be
    // set before it runs.
    initPanel();
  }

  /**
   * Marks whether the panel was already painted. The first paint adjusts
   * the divider of the split pane to the content of the variable table.
   *
   * @param paintCalled true if the panel counts as painted
   */
  public void setPaintCalled(boolean paintCalled) {
    // Setting true before the panel is painted lets table content change events move the divider
    // right away.
    this.paintCalled = paintCalled;
  }

  @Override
  public void actionPerformed(ActionEvent p_event) {
    // Commands come from toolbar buttons and submenu items, which all register this panel as their
    // listener. Commands that StringUtil.isNotSet rejects are ignored.
    String cmd = p_event.getActionCommand();
    if (StringUtil.isNotSet(cmd))
      return;

    if (cmd.equals("Paste")) {
      pasteFromClipboard();
      return;
    }

    if (cmd.equals("Open")) {
      openFromFile();
      return;
    }

    if (cmd.equals(CMD_OPENFROMREPOSITORY)) {
      openFromRepository();
      return;
    }

    // all other commands: save...
    InputStream is = getDataStreamContent();
    if (is == null) {
      IBISMessage.getInstance().showError(this, "Unable to save content");
      return;
    }
    if (cmd.equals("SaveAs")) {
      saveToFile(is, getVariables());
    }
    else if (cmd.equals(CMD_SAVETOREPOSITORY)) {
      saveToRepository(is, getVariables());
    }
    else if (cmd.equals("Copy")) {
      saveToClipboard(is, getVariables());
    }
  }

  /**
   * Called only when the xml panel reports text/plain as its mime type.
   */
  private String getXmlPanelContentAsText() {
    return getXmlPanel().getData("text/plain").toString();
  }

  /**
   * Current values from the variable table; these form the variables part of every save.
   */
  public IBISPropertyHandler getVariables() {
    return getVariableInstanceTable().getVariables();
  }

  /**
   * Plain text content is encoded as UTF-8 bytes; otherwise the panel's XML document is serialized
   * through XmlUtil. Returns null when neither is available, which actionPerformed reports as an
   * error.
   */
  protected InputStream getDataStreamContent() {
    // is text mime type?
    if (getXmlPanel().getDataMimeType().equals("text/plain")) {
      // plain data in the panel?
      String txt = getXmlPanelContentAsText();
      return new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8));

    }
    Document doc = (Document) getXmlPanel().getData("text/xml");
    if (doc != null) {
      return XmlUtil.documentToInputStream(doc);
    }

    return null;
  }

  /**
   * open repository for testresults
   */
  private void openFromRepository() {
    // Loads into the data stream side through the xml panel's loader flow, unlike
    // openOnlyVariablesFromRepository, which fills only the table.
    xmlPanel.loadFrom(new RepositoryFileLoader());
  }


  /**
   * opens a datasource file for testresults
   */
  private void openFromFile() {
    // The chooser starts in the last used directory with the watchpoint filter. The chosen path
    // opens in the xml panel; an unset path leaves the panel unchanged.
    XmlFileChooser fc = new XmlFileChooser(IBISFileChooser.getLastDirectory().getAbsolutePath(), this, new WatchPointFileFilter());
    String path = fc.openXml();
    if (StringUtil.isSet(path)) {
      xmlPanel.open(path);
    }
  }

  protected void openOnlyVariablesFromFile() {
    XmlFileChooser fc = new XmlFileChooser(IBISFileChooser.getLastDirectory().getAbsolutePath(), this, new WatchPointFileFilter());
    String path = fc.openXml();
    // A cancelled chooser, or a path with no existing file, ends here without a message.
    if (path == null)
      return;
    File file = new File(path);
    if (!file.exists())
      return;

    // Only files that WatchPointRepositoryUtil recognizes as watchpoint files are accepted, and
    // only the table is filled. Load errors and other file types are shown as errors, and the data
    // stream side is never touched.
    if (WatchPointRepositoryUtil.isWatchPointFile(file)) {
      try {
        setVariablesFromURL(file.toURI().toURL());
      }
      catch (Exception anyEx) {
        IBISMessage.getInstance().showError(anyEx);
      }
    }
    else {
      IBISMessage.getInstance().showError(
          this,
          BasePanel.getLangString("WatchPointEditDialog.Error.NotAWatchPointFile"));
    }
  }

  protected void openOnlyVariablesFromRepository() {
    // After the dialog closes, a cancel ends here. A chosen object must have a watchpoint
    // extension, and its repository URI is then loaded into the table only.
    RepositoryFileBrowserDialog dlg = new RepositoryFileBrowserDialog(this, new WatchPointRepositoryObjectsPanel(false), RepositoryFileBrowserDialog.TYPE_OPEN);
    dlg.setVisible(true);

    if (dlg.isCanceled())
      return;
    RepositoryObject ro = dlg.getSelectedRepositoryObject();
    if (WatchPointRepositoryUtil.isWatchPointFileExtension(ro)) {
      try {
        setVariablesFromURL(RepositoryUtils.getRepositoryURI(ro).toURL());
      }
      catch (Exception anyEx) {
        IBISMessage.getInstance().showError(anyEx);
      }
    }
    else {
      IBISMessage.getInstance().showError(
          this,
          BasePanel.getLangString("WatchPointEditDialog.Error.NotAWatchPointFile"));
    }
  }

  protected Component createDataStreamPanel() {
    dataStreamPanel = new JPanel(new BorderLayout());
    // dataStreamPanel must exist before hideDataStreamTitle runs, because it removes and adds the
    // title on that panel; false puts the title at the top.
    hideDataStreamTitle(false);

    // create and initialize xml panel
    xmlPanel = createXmlPanel(title);
    xmlPanel.setBorder(null);
    applyDefaultSettingsOnXmlPanel();
    // Must come after the xml panel is created, because the submenu is placed relative to the xml
    // panel's saver menu.
    initSaveWithVariablesMenu();

    // build gui
    dataStreamPanel.add(xmlPanel, BorderLayout.CENTER);
    dataStreamPanel.setPreferredSize(new Dimension(XML_PANEL_PREFERREDWIDTH, XML_PANEL_PREFERREDHEIGHT));
    return dataStreamPanel;
  }

  protected void applyDefaultSettingsOnXmlPanel() {
      // Adds the repository loader plus a clipboard loader. Besides loading the data stream, the
      // clipboard loader schedules clipboard variables to load as well.
      XmlPanelUtil.addRepositoryLoader(xmlPanel);
      xmlPanel.addLoader(new TestResultsClipboardFileLoader() {
        @Override
        public DataContainer load() throws VelnonexException {
          // invokeLater runs loadVariablesFromClipboard later on the Swing thread, after load has
          // returned, which that method requires.
          SwingUtilities.invokeLater(() -> loadVariablesFromClipboard());
          return super.load();
        }
      });
      xmlPanel.getTreeComponent().getTreeModel().setDistinct(false);

      xmlPanel.getTreeComponent().getTreeModel().setValuesAsRows(true);
      xmlPanel.getTreeComponent().getTreeModel().setAttributesAsRows(true);
      xmlPanel.getTreeComponent().setDrag(false);

      xmlPanel.setSaveItemEnable(true);
      xmlPanel.setSaveAsItemEnable(true);

      xmlPanel.setOpenItemEnable(true);
      xmlPanel.setEditableItemEnable(true);

      xmlPanel.setGenerateSchemaTemplateItemEnable(true);
      xmlPanel.setXPathSearchItemEnable(true);

      // The chooser's filters are replaced by exactly these five.
      xmlPanel.getFileChooser().resetChoosableFileFilters();
      xmlPanel.getFileChooser().addChoosableFileFilter(new XslFileFilter());
      xmlPanel.getFileChooser().addChoosableFileFilter(new XsdFileFilter());
      xmlPanel.getFileChooser().addChoosableFileFilter(new WebServiceFileFilter());
      xmlPanel.getFileChooser().addChoosableFileFilter(new WatchPointFileFilter());
      xmlPanel.getFileChooser().addChoosableFileFilter(new XmlFileFilter());
  }

  private void initSaveWithVariablesMenu() {
    ImageIcon icon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SAVE_16);
    saveWithVariablesMenu = new ISMenu(BasePanel.getLangString("XmlPanelWithVariables.SaveWithVariables"));
    // Hidden until setCompactMode or hideVariablePanel shows it, in compact mode with the variable
    // panel visible.
    saveWithVariablesMenu.setVisible(false);
    saveWithVariablesMenu.setIcon(icon);

    // first item: save as (ohne repository)
    JMenuItem ci = new IBISJMenuItem(BasePanel.getLangString("XmlPanelSaveAs"), icon);
    // These items reuse the toolbar's command strings, so actionPerformed handles both sources the
    // same way.
    ci.setActionCommand("SaveAs");
    ci.addActionListener(this);
    saveWithVariablesMenu.add(ci);

    // second item: save to repository (nur wenn repository)
    if (CurrentUser.hasUseRight(REPOSITORY)) {
      ci = new IBISJMenuItem(BasePanel.getLangString("Repository.Loader.menu"), icon);
      ci.setActionCommand(CMD_SAVETOREPOSITORY);
      ci.addActionListener(this);
      saveWithVariablesMenu.add(ci);
    }
    // option auf "Copy" (Save to clipboard) für alle
    ci = new IBISJMenuItem(BasePanel.getLangString("SaveToClipboard"),
        ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png"));
    ci.setActionCommand("Copy");
    ci.addActionListener(this);
    saveWithVariablesMenu.add(ci);

    // the menu should be displayed after the save item
    int saveItemIndex = xmlPanel.getIndexOfPopup(xmlPanel.getSaverMenu());
    if (saveItemIndex >= 0) {
      xmlPanel.addPopup(saveWithVariablesMenu, saveItemIndex + 1);
    }
    else {
      xmlPanel.addPopup(saveWithVariablesMenu);
    }
  }

  /**
   * Uses the source tree colors; subclasses can override either overload.
   */
  protected VariablesXmlPanel createXmlPanel(String title) {
    return createXmlPanel(title, Colors.SOURCE_TREE, Colors.backgroundColor, Colors.SOURCE_TREE_BACKGROUND);
  }


  protected VariablesXmlPanel createXmlPanel(String title, Color foreground, Color backgroundColor,
      Color secondBackground) {
    return new VariablesXmlPanel(title, foreground, backgroundColor, secondBackground);
  }

  /**
   * Hook for subclasses; when it returns false, VariablesXmlPanel never adds the EDI view.
   */
  protected boolean shouldAddEDIView() {
    return true;
  }

  /**
   * The guard means the toolbar is built only once, so later calls through updateToolBar keep the
   * existing buttons and their tooltips. With every create method returning a button and the
   * repository right granted, the order is: open, open from repository, separator, save, save to
   * repository, separator, copy, paste.
   */
  private void prepareToolBar() {
    if (toolBar != null)
      return;
    toolBar = new IBISJToolBar();
    toolBar.setAlignmentX(0f);

    // Records whether an open button was added, so the separator before the save group appears
    // only when something comes before it.
    boolean setSeparator = false;
    JButton file = createButtonOpenFromFile();
    if (file != null) {
      toolBar.add(file);
      setSeparator = true;
    }

    // Repository
    setSeparator = prepareOpenFromRepoButton(toolBar, setSeparator);

    if (setSeparator) {
      toolBar.add(createDefaultSeparator());
    }

    file = createButtonSaveToFile();
    if (file != null) {
      toolBar.add(file);
    }

    // Repository
    prepareSaveToRepoButton(toolBar);


    // The copy button gets a leading separator when the toolbar already has components. The paste
    // button adds one only when there is no copy button, because it then starts the clipboard
    // group itself.
    JButton saveToClipboardButton = createButtonSaveToClipboard();
    if (saveToClipboardButton != null) {
      if (toolBar.getComponentCount() > 0)
        toolBar.add(createDefaultSeparator());
      toolBar.add(saveToClipboardButton);
    }

    file = createButtonPasteFromClipboard();
    if (file != null) {
      if (saveToClipboardButton == null && toolBar.getComponentCount() > 0) {
        toolBar.add(createDefaultSeparator());
      }
      toolBar.add(file);
    }
  }

  private void prepareSaveToRepoButton(IBISJToolBar toolBar) {
    // nur wenn Repository-Berechtigung
    if (CurrentUser.hasUseRight(REPOSITORY)) {
      JButton file = createButtonSaveToRepository();
      if (file != null) {
        toolBar.add(file);
      }
    }
  }

  /**
   * Passes the separator flag through: returns true if it was already true or if a repository open
   * button was added.
   */
  private boolean prepareOpenFromRepoButton(IBISJToolBar toolBar, boolean setSeparator) {
    // nur wenn Repository-Berechtigung
    if (CurrentUser.hasUseRight(REPOSITORY)) {
      JButton file = createButtonOpenFromRepository();
      if (file != null) {
        toolBar.add(file);
        setSeparator = true;
      }
    }
    return setSeparator;
  }

  /**
   * Vertical separator capped at 3 pixels wide and 20 high, so the toolbar layout does not stretch
   * it.
   */
  protected JSeparator createDefaultSeparator() {
    JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
    sep.setMaximumSize(new Dimension(XML_PANEL_PREFERREDWIDTH, 20));
    return sep;
  }

  /**
   * The create methods are overridable; returning null from any of them drops that button, and
   * prepareToolBar adjusts the separators to match.
   */
  protected JButton createButtonPasteFromClipboard() {
    String tooltip = getLangString("PasteFromClipboard");
    return IBISToolBarHelper.getInstance()
        .getToolBarButtonNoCache(TOOLBAR_PASTE_ICON, tooltip, "Paste", this, true);
  }

  protected JButton createButtonOpenFromFile() {
    String tooltip = getLangString("LoadResultVariablesFromFile");
    return IBISToolBarHelper.getInstance()
        .getToolBarButtonNoCache(TOOLBAR_OPEN_ICON, tooltip, "Open", this, true);
  }

  protected JButton createButtonOpenFromRepository() {
    // The tooltip depends on the variable panel's visibility when the toolbar is built: with
    // variables visible it names result variables; otherwise it uses the generic repository loader
    // title.
    String tooltip = getLangString("Repository.Loader.title") + "...";
    if ((variablesPanel != null) && (variablesPanel.isVisible())) {
      tooltip = getLangString("LoadResultVariablesFromRepository");
    }
    return IBISToolBarHelper.getInstance()
        .getToolBarButtonNoCache(TOOLBAR_OPENREPOSITORY_ICON, tooltip, CMD_OPENFROMREPOSITORY, this, true);
  }

  protected JButton createButtonSaveToClipboard() {
    String tooltip = getLangString("CopyToClipboard");
    return IBISToolBarHelper.getInstance()
        .getToolBarButtonNoCache(TOOLBAR_COPY_ICON, tooltip, "Copy", this, true);
  }

  protected JButton createButtonSaveToRepository() {
    // Same visibility rule as the open tooltip, matching saveToRepository, which saves with
    // variables only while the panel is visible.
    String tooltip = getLangString("Repository.Saver.title") + "...";
    if ((variablesPanel != null) && (variablesPanel.isVisible())) {
      tooltip = getLangString("SaveResultVariablesToRepository");
    }
    return IBISToolBarHelper.getInstance()
        .getToolBarButtonNoCache(TOOLBAR_SAVEREPOSITORY_ICON, tooltip, CMD_SAVETOREPOSITORY, this, true);
  }

  protected JButton createButtonSaveToFile() {
    String tooltip = getLangString("SaveResultVariablesToFile");
    return IBISToolBarHelper.getInstance()
        .getToolBarButtonNoCache(TOOLBAR_SAVE_ICON, tooltip, "SaveAs", this, true);
  }

  private Component createVariablePanel() {
    variablesPanel = new JPanel(new BorderLayout());
    // The container must exist first, because hideVariableTitle removes and adds the title on it.
    hideVariableTitle(false);

    // create and initialize table
    variableTable = new VariableInstanceTable(new VariablesIOSupport(), true);
    variableTable.setEditable(variableValuesEditable);
    // The table's own toolbar first follows editability; setCompactMode and hideDataStreamPanel
    // later set its visibility again.
    variableTable.getToolBar().setVisible(variableValuesEditable);
    // On every content change, the divider may be moved to open or collapse the variable side (see
    // showHideVariablesPanel).
    variableTable.addPropertyChangeListener("variable_instance_table_content_changed",
        e -> showHideVariablesPanel()
    );

    JPanel variablesTableAndToolBarPanel = new IBISJPanel(new BorderLayout());
    variablesTableAndToolBarPanel.add(variableTable.getToolBar(), BorderLayout.NORTH);
    variablesTableAndToolBarPanel.add(variableTable.getScrollPane(), BorderLayout.CENTER);

    variablesPanel.add(variablesTableAndToolBarPanel, BorderLayout.CENTER);

    // In a horizontal split the panel is narrow (1) and tall (3); in a vertical split it is wide
    // (3) and short (1).
    if (isHorizontalSplit())
      variablesPanel.setPreferredSize(new Dimension(VARIABLE_PANEL_PREFERREDWIDTH, XML_PANEL_PREFERREDHEIGHT));
    else
      variablesPanel.setPreferredSize(new Dimension(XML_PANEL_PREFERREDWIDTH, VARIABLE_PANEL_PREFERREDHEIGHT));
    return variablesPanel;
  }

  private boolean isHorizontalSplit() {
    return getSplitOrientation() == JSplitPane.HORIZONTAL_SPLIT;
  }

  /**
   * Created lazily and cached, so hideDataStreamTitle removes and re-adds the same component
   * instance.
   */
  private Component getDataStreamTitleComponent() {
    if (dataStreamTitle == null) {
      dataStreamTitle = createDataStreamTitleComponent();
    }
    return dataStreamTitle;
  }

  protected Component createDataStreamTitleComponent() {
    GradientTitlePanel dataStreamTitle =
        new GradientTitlePanel(
            BasePanel.getLangString("ModuleDataAssignments.TestModePanel.DataStreamContent")) {

              @Override
              public String getComponentName() {
                return "MessageContent";
              }
        };
    return dataStreamTitle;
  }

  /**
   * Overridable lookup used for the toolbar tooltips; it goes through BasePanel.
   */
  protected String getLangString(String i18nKey) {
    return BasePanel.getLangString(i18nKey);
  }

  public VariableInstanceTable getVariableInstanceTable() {
    return variableTable;
  }

  private Component getVariableTitleComponent() {
    if (variableTitle == null) {
      variableTitle = createVariableTitleComponent();
    }
    return variableTitle;
  }

  protected Component createVariableTitleComponent() {
    GradientTitlePanel variableTitle =
        new GradientTitlePanel(BasePanel.getLangString("XmlPanelWithVariables.WorkflowVariables")) {

          @Override
          public String getComponentName() {
            return "Variables";
          }
        };
    return variableTitle;
  }

  public XmlPanel getXmlPanel() {
    return xmlPanel;
  }

  public void hideDataStreamTitle(boolean p_hide) {
    // Removing first means repeated calls never add the title twice. Hiding puts a gray line
    // border in its place.
    dataStreamPanel.remove(getDataStreamTitleComponent()); // remove title first
    if (p_hide) {
      dataStreamPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    }
    else {
      dataStreamPanel.add(getDataStreamTitleComponent(), BorderLayout.NORTH);
    }
  }

  /**
   * Hiding takes the divider out of the split pane and keeps it in removedDivider; showing puts
   * that same divider back. The removedDivider checks make repeated hide or show calls leave the
   * divider alone.
   */
  public void hideDataStreamPanel(boolean hide) {
    dataStreamPanel.setVisible(!hide);
    if (hide && removedDivider == null) {
      removedDivider = ((BasicSplitPaneUI) splitPane.getUI()).getDivider();
      splitPane.remove(removedDivider);
    }
    else {
      if (!hide && removedDivider != null) {
        splitPane.add(removedDivider, JSplitPane.DIVIDER);
        removedDivider = null;
      }
    }
    // The table toolbar is hidden only in compact mode while the data stream is visible; for
    // example, compact mode with the data stream hidden shows it.
    variableTable.getToolBar().setVisible(!(compactMode && dataStreamPanel.isVisible()));
    variableTable.getToolBar().invalidate(); // or validate() might not be enough...
    // The split pane is invalidated, revalidated and repainted so it lays out again after the
    // divider has been removed or re-added.
    splitPane.invalidate();
    splitPane.revalidate();
    splitPane.repaint();
  }

  /**
   * Unlike hideDataStreamPanel, the divider stays in the split pane and is only made invisible.
   */
  public void hideVariablePanel(boolean hide) {
    variablesPanel.setVisible(!hide);
    ((BasicSplitPaneUI) splitPane.getUI()).getDivider().setVisible(!hide);
    splitPane.validate();
    splitPane.invalidate();
    splitPane.revalidate();
    splitPane.repaint();
    // prepareToolBar does not rebuild an existing toolbar, so the repository tooltips keep their
    // construction-time text.
    updateToolBar();
    saveWithVariablesMenu.setVisible(compactMode && variablesPanel.isVisible());
  }

  private void updateToolBar() {
    prepareToolBar();
  }

  public void hideVariableTitle(boolean p_hide) {
    variablesPanel.remove(getVariableTitleComponent()); // remove title first
    if (p_hide) {
      variablesPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    }
    else {
      variablesPanel.add(getVariableTitleComponent(), BorderLayout.NORTH);
    }
  }

  /**
   * Needs a fully constructed panel, since the toolbar, titles, submenu and table are all used.
   * Compact mode hides the toolbar and both titles (gray borders replace the titles) and shows the
   * save submenu when variables are visible.
   */
  public void setCompactMode(boolean compactMode) {
    this.compactMode = compactMode;

    toolBar.setVisible(!this.compactMode);
    hideDataStreamTitle(this.compactMode);
    hideVariableTitle(this.compactMode);

    saveWithVariablesMenu.setVisible(this.compactMode && variablesPanel.isVisible());

    // This overrides the editability-based visibility from createVariablePanel: with compact mode
    // off, !(false && ...) is true, so the table toolbar shows even for read-only variables.
    variableTable.getToolBar().setVisible(!(this.compactMode && dataStreamPanel.isVisible()));
  }

  private void initPanel() {
    Component dataStreamsPanel = createDataStreamPanel();
    Component variablePanel = createVariablePanel();

    splitPane = new IBISJSplitPane(getSplitOrientation(), dataStreamsPanel, variablePanel);
    splitPane.setBorder(null);
    // The data stream side takes 60% of any extra or lost space; resetToPreferredSizes places the
    // divider from the small preferred sizes.
    splitPane.setResizeWeight(0.6);
    splitPane.resetToPreferredSizes();

    // build ui

    prepareToolBar();
    this.setLayout(new BorderLayout(0, 0));

    this.add(toolBar, BorderLayout.NORTH);
    this.add(splitPane, BorderLayout.CENTER);
  }

  private int getSplitOrientation() {
    return splitOrientation;
  }

  public boolean isVariablesAvailable() {
    return getVariableInstanceTable().isInitialized();
  }

  /**
   * call this only from swingthread!
   */
  protected void loadVariablesFromClipboard() {
      // Nothing happens when the clipboard holds no workflow variables.
      if (!TestResultsClipboard.existsTestResultWorkflowVariables())
          return;

    try {
      // first copy clipboard variables to a temp-file...
      File recoverFile = new File(WorkSpace.getDirectoryUserTmp() + GUIDGenerator.createGUIDUnformatted());
      IBISFileHandler.copyFile(TestResultsClipboard.getTestResultWorkflowVariablesFile(), recoverFile);

      setVariablesFromURL(recoverFile.toURI().toURL());
    }
    catch (Exception e) {
      // variables could not be loaded from the clipboard; ignored
    }
  }

  /**
   * Load the data stream from the testresults clipboard directly into the xml panel.
   */
  protected void loadDataStreamFromClipboard() {
    // With no test result file, the user gets an information message and the xml panel is not
    // changed.
    if (!TestResultsClipboard.existsTestResultFile()) {
      IBISMessage.getInstance().showInformation(BasePanel.getLangString("TestResultsClipboard.loader.empty"));
      return;
    }
    File testResultFile = TestResultsClipboard.getTestResultFile();
    // setDataStreamFile sets the title to the file path; the next line replaces it with the
    // clipboard menu entry text.
    setDataStreamFile(testResultFile);
    xmlPanel.setTitle(BasePanel.getLangString("TestResultsClipboard.loader.menuEntry"));
  }

  private void setDataStreamFile(File dataStreamFile) {
    // A null file is ignored.
    if (dataStreamFile == null)
      return;
    xmlPanel.open(dataStreamFile.getAbsolutePath());
    xmlPanel.setTitle(dataStreamFile.getAbsolutePath());
  }

  public void pasteFromClipboard() {
    // Variables load first, so an empty data stream clipboard still leaves any loaded variables in
    // place.
    loadVariablesFromClipboard();
    loadDataStreamFromClipboard();
  }

  public void saveToClipboard(InputStream dataStream, IBISPropertyHandler variables) {
    try {
      // A VelnonexException is only logged at debug level; the user sees no error.
      TestResultsClipboard.keep(dataStream, variables);
      IBISMessage.getInstance().showInformationOrNotAgain(this,
          null,
          null,
          BasePanel.getLangString("CopyToClipboard.done"),
          "HideInformationDialog.TestResults.CopyToClipBoard.Done");
    }
    catch (VelnonexException iEx) {
      TRACER.debug("error saving to clipboard", iEx);
    }
  }

  public void saveToFile(InputStream dataStream, IBISPropertyHandler variables) {
    WatchPointRepositoryUtil.saveToFile(this, dataStream, variables);
  }

  /**
   * @param variablesURL is a file which contains variables in the "old" xml - format
   * OR a watchpointfile
   */
  public void saveToFile(URL variablesURL, InputStream dataStream, IBISPropertyHandler variables) {
    // Only URLs whose text starts with "file" are written in place, such as a table loaded from a
    // local watchpoint file. A null URL or any other URL falls back to the save-as flow.
    if (variablesURL != null && variablesURL.toString().startsWith("file")) {
      // save to filesystem...
      try {
        // Errors from converting the URL or saving the file are shown to the user.
        File f = new File(variablesURL.toURI());
        WatchPointRepositoryUtil.saveToFile(this, f.getAbsolutePath(), dataStream, variables);
      }
      catch (Exception anyEx) {
        IBISMessage.getInstance().showError(anyEx);
      }

    }
    else {
      // no local file known: save as...
      saveToFile(dataStream, variables);
    }
  }

  public void saveToRepository(InputStream dataStream, IBISPropertyHandler variables) {
    // With variables visible, the stream and variables are saved together through a commit dialog.
    // Otherwise only the xml panel's content is saved, and the passed stream and variables are not
    // used.
    if ((variablesPanel != null) && (variablesPanel.isVisible())) {
      WatchPointRepositoryUtil.saveToRepositoryWithCommitDialog(this, dataStream, variables);
    }
    else {
      saveFileToRepository();
    }
  }

  private void saveFileToRepository() {
    xmlPanel.saveTo(new RepositoryFileSaver());
  }

  public JSplitPane getSplitPane() {
    return splitPane;
  }

  public JToolBar getToolBar() {
    return toolBar;
  }

  public void setVariables(CombinedScopeVariableDefinitions vars, I_Workflow workflow, boolean isLocal,
      IBISPropertyHandler variableValues) {

    // Ignored while the variable panel is missing or hidden, like the other variable setters.
    if ((variablesPanel != null) && (variablesPanel.isVisible())) {
      getVariableInstanceTable().initialize(vars, workflow, isLocal, variableValues, false);
    }
  }

  public void setVariablesFromURL(URL variablesURL) throws VelnonexException {
    WatchPointFile wpFile = null;
    try {
      // The URL's extension decides the format. Watchpoint files supply variables through
      // WatchPointFile; anything else is parsed as the old XML variables format.
      if (WatchPointRepositoryUtil.isWatchPointFileExtension(variablesURL.toString())) {
        wpFile = WatchPointRepositoryUtil.getWatchPointFile(variablesURL);
        setVariables(wpFile.getVariables());
      }
      else {
        // variables in the old xml format
        Document doc = XmlUtil.getDocument(variablesURL.openStream());
        setVariables(new IBISPropertyHandler(doc));
      }
      // set file for instance table
      getVariableInstanceTable().setVariablesURL(variablesURL);
    }
    catch (IOException iEx) {
      // IOExceptions become a VelnonexException naming the URL; other exceptions propagate
      // unchanged.
      throw new VelnonexException("error loading url " + variablesURL);
    }
    finally {
      // The watchpoint file, once obtained, is closed even if reading its variables failed.
      if (wpFile != null)
        wpFile.close();
    }
  }

  public void setVariables(IBISPropertyHandler ibisPropertyHandler) {
    if ((variablesPanel != null) && (variablesPanel.isVisible())) {
      getVariableInstanceTable().initialize(ibisPropertyHandler);
    }
  }

  public URL getVariablesURL() {
    // Returns null while the variable panel is hidden, which makes VariablesIOSupport.save fall
    // back to save-as.
    if ((variablesPanel != null) && (variablesPanel.isVisible())) {
      return getVariableInstanceTable().getVariablesURL();
    }
    return null;
  }

  private void showHideVariablesPanel() {
    // Skipped before the panel is painted, when there is no split pane, or while the divider
    // location is exactly 1.
    if (!paintCalled ||
        getSplitPane() == null ||
        getSplitPane().getDividerLocation() == 1)
      return;

    boolean tableIsEmpty = getVariableInstanceTable() == null ||
        getVariableInstanceTable().isEmpty();
    // Uses the split pane's button: false when the table has content but its side is collapsed,
    // true when the table is empty but its side is open; otherwise the divider stays where it is.
    if (!tableIsEmpty && isVariableInstanceTableCurrentlyClosed())
      ComponentUtils.clickSplitPaneButton(getSplitPane(), false);
    else if (tableIsEmpty && !isVariableInstanceTableCurrentlyClosed())
      ComponentUtils.clickSplitPaneButton(getSplitPane(), true);
  }

  /**
   * Collapsed means the divider is at or beyond its maximum location; for example, with a maximum
   * of 400, location 400 counts as closed and 399 as open.
   */
  private boolean isVariableInstanceTableCurrentlyClosed() {
    int divLoc = getSplitPane().getDividerLocation();
    int maxDivLoc = getSplitPane().getMaximumDividerLocation();
    return divLoc >= maxDivLoc;
  }

  @Override
  public void paint(Graphics g) {
    super.paint(g);
    // Only the first paint calls showHideVariablesPanel before paintCalled is set; later paints
    // leave divider changes to content change events.
    if (!paintCalled)
      showHideVariablesPanel();
    paintCalled = true;
  }

  @Override
  public String getComponentName() {
    return "XmlPanelWithVariables";
  }

  /*
   * internal VariablesIOSupport
   */
  class VariablesIOSupport extends VariableInstanceTableIOSupport {

    /**
     * Table-only saves pass an empty stream as the data content, so only the variables are
     * written. save targets the URL the variables were loaded from when it is a file URL.
     */
    @Override
    protected void save() {
      // in case we load the variables from a file, we want to save
      // changed values of the variables to this file
      saveToFile(getVariablesURL(), getEmptyInputStream(), getVariables());
    }

    @Override
    protected void saveAs() {
      saveToFile(getEmptyInputStream(), getVariables());
    }

    @Override
    protected void saveToClipboard() {
      // The outer class must be named because this inner class's own saveToClipboard hides the
      // outer method of the same name.
      XmlPanelWithVariables.this.saveToClipboard(getEmptyInputStream(), getVariables());
    }

    @Override
    protected void saveToRepository() {
      // Qualified for the same reason: the inner saveToRepository hides the outer one.
      XmlPanelWithVariables.this.saveToRepository(getEmptyInputStream(), getVariables());
    }

    /**
     * The open actions load only variables, from a file, the clipboard or the repository, and
     * leave the data stream as it is.
     */
    @Override
    protected void open() {
      openOnlyVariablesFromFile();
    }

    @Override
    protected void openFromClipboard() {
      loadVariablesFromClipboard();
    }

    @Override
    protected void openFromRepository() {
      openOnlyVariablesFromRepository();
    }

    private InputStream getEmptyInputStream() {
      // A new empty stream for each call, standing in for the data content.
      return new ByteArrayInputStream(new byte[0]);
    }

  }

  /*
   * internal XmlPanel
   */
  public class VariablesXmlPanel extends XmlPanel {

    private static final long serialVersionUID = 1L;

    public VariablesXmlPanel(String title, Color foreground, Color background, Color secondBackground) {
      super(title, foreground, background, secondBackground);
    }

    @Override
    public void setEditable(boolean editable) {
      // The EDI view is removed on every call and re-added only for read-only content with EDI
      // allowed, so it never appears twice and is absent while editing. In compact mode the
      // variable table follows the same editability.
      super.setEditable(editable);
      if (getComponent(EDI_VIEW) != null) {
        removeView(EDI_VIEW);
      }
      if (!editable && canAddEDIView()) {
        EDIXmlPanel edip = new EDIXmlPanel();
        edip.setForeground(_foreground);
        addView(EDI_VIEW, edip, EDIXmlPanel.getIcon(), EDIXmlPanel.getTooltipText());
      }
      if (getVariableInstanceTable() != null && compactMode) {
        getVariableInstanceTable().setEditable(editable);
      }
    }

    protected boolean canAddEDIView() {
      // The EDI view needs both the outer panel's shouldAddEDIView and at least one licensed EDI
      // format.
      if (shouldAddEDIView()) {
        return !LicenseUtil.getLicensedEDIFormats().isEmpty();
      }
      return false;
    }

    /**
     * This implementation additionally checks if a {@link DefaultDataContainer} was loaded
     * and has watchpoint variables
     */
    @Override
    protected void loadFromDataContainer(DataContainer p_data) {
      super.loadFromDataContainer(p_data);

      // if a DefaultDataContainer was loaded, check if variables are saved there
      if (p_data instanceof DefaultDataContainer) {
        // The variables take effect only while the variable panel is visible, via setVariables;
        // containers of other types leave the table unchanged.
        DefaultDataContainer dc = (DefaultDataContainer) p_data;
        if (dc.getWatchPointVariables() != null) {
          setVariables(dc.getWatchPointVariables());
        }
      }
    }

  }

}
