package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.admin.ConfigurationPanel;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.repository.RepositoryPanel;
import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.IBISNotificationBellButton;
import com.velnonex.ibis.configuration.ui.components.IBISTimeAndMemoryInfoButton;
import com.velnonex.ibis.configuration.ui.components.RolloverSplitButton;
import com.velnonex.ibis.configuration.ui.components.ToolbarButton;
import com.velnonex.ibis.configuration.ui.components.UserBurgerMenu;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.ZipFileFilter;
import com.velnonex.ibis.configuration.ui.util.KeyStrokeBinder;
import com.velnonex.ibis.configuration.user.ProcessRolesPanel;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.user.UserRolesPanel;
import com.velnonex.ibis.configuration.utils.actions.BurgerMenuOpenAction;
import com.velnonex.ibis.configuration.utils.actions.GlobalSearchAction;
import com.velnonex.ibis.configuration.utils.actions.ShowHelpInBrowserAction;
import com.velnonex.ibis.configuration.utils.options.WorkbenchOptions;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultsManagerDialog;
import com.velnonex.ibis.font.IconProvider;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import de.virtimo.Icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

/**
 * container for all global static contents and mutual
 */
public abstract class BasePanel extends IBISJPanel
                                implements ActionListener
{
  public static final String MENU_IMPORT = "WorkflowImportMenu.Top";
  public static final String MENU_EXPORT = "WorkflowExportMenu.Top";
  private static final String MENU_ITEM = "MenuItem:";



  // static:
  @SuppressWarnings({ "nls" })
  private final static IBISTracer myTracer = IBISTracer.getTracer(BasePanel.class);

  /**
   * This is static and shared by all panels. It is set by initialize() and must be set before any
   * of the panel lookups or toolbar helpers that use it are called.
   */
  public static IBISConfigurationSuite myIBISConfigurationSuite = null;
  private static WorkflowPanel myWorkflowPanel = null;
  /**
   * module (Modul) editor panel (TWF et al. XML files)
   */
  private static ModuleEditorPanel myModuleEditorPanel = null;
  private static UserConfigPanel myUserConfigPanel = null;
  private static UserRolesPanel myUserRolesPanel = null;
  private static ProcessRolesPanel myProcessRolesPanel = null;
  /**
   * Five pixels of empty space on every side is applied to each panel in its constructor.
   */
  public static final Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(5,5,5,5);
  public static ClientProfileEngine myProfileEngine;

  // constants used for menu handling
  public static final String CMD_CLOSE = "Close";
  public static final String CMD_COPY  = "Copy";
  public static final String CMD_CUT   = "Cut";
  public static final String CMD_DELETE = "Delete";
  public static final String CMD_NEW  = "New";
  public static final String CMD_OPEN = "Open";
  public static final String CMD_PASTE = "Paste";
  public static final String CMD_REDO = "Redo";
  public static final String CMD_REMOVE = "Remove";
  public static final String CMD_SAVE = "Save";
  public static final String CMD_SAVEAS = "SaveAs";
  public static final String CMD_SELECTALL = "SelectAll";
  public static final String CMD_UNDO  = "Undo";
  public static final String CMD_REFRESH = "Refresh";
  public static final String CMD_PUBLISH = "Publish";
  public static final String CMD_RELOAD = "Reload";
  /**
   * This has the same text as CMD_CLOSE, so a listener receives the same command from either
   * source.
   */
  public static final String CMD_CLOSEBUTTON = "Close";
  public static final String CMD_SEARCH = "Search";
  public static final String CMD_VIEW = "View";
  public static final String CMD_DOWNLOAD = "Download";
  public static final String CMD_SAVE_CONTENT = "SaveSelectedContent";
  public static final String CMD_SHOWSEARCHWINDOW = "SearchWindow";
  public static final String CMD_OPEN_EDITOR = "OpenEditor";
  public static final String CMD_OPEN_XSLTEDITOR = "OpenXSLTEditor";
  public static final String CMD_OPEN_XPATH_ASSISTANT = "OpenXPathAssistant";
  public static final String CMD_OPEN_REST_TESTER = "OpenRESTTester";
  public static final String CMD_HELPTOPICS = "HelpTopics";
  public static final String CMD_RENAMEMODULE = "RenameModule";
  private static final String GLOBAL_SEARCH = "globalSearch";

  /**
   * Auflistung der Offenen Workflows : Key=Dateipfad
   */
  private static final LinkedHashMap<String,StandardPanelsModuleEditorWizard> openLocalWizardMap = new LinkedHashMap<>();
  /**
   * Auflistung der Offenen Workflows : Key=Dateipfad
   */
  private static final LinkedHashMap<String,StandardPanelsModuleEditorWizard> openServerViewWizardMap = new LinkedHashMap<>();
  /**
   * Auflistung der Offenen Workflows : Key=Dateipfad
   */
  private static final LinkedHashMap<String,TestResultsManagerDialog> openWatchPointWizardMap = new LinkedHashMap<>();
  /**
   * Auflistung der App im Serverbearbeiten:
   * Key = Applikation_name (unique)
   */
  private static final LinkedHashMap<String,StandardPanelsModuleEditorWizard> openServerEditWizardMap = new LinkedHashMap<>();

  /**
   * Auflistung der neu anzulegenden App :
   * Key = Publisher := App
   */
  private static final LinkedHashMap<String,StandardPanelsModuleEditorWizard> openNewWizardMap = new LinkedHashMap<>();

  /**
   * keyMappingResources, used for key bindings
   */
  private static ResourceBundle keyMappingResources;

  /**
   * the undo-support
   */
  private final transient UndoableEditSupport myUndoSupport;

  /**
   * The undo menu item
   */
  private JMenuItem undoMenuItem;

  /**
   * The redo menu item
   */
  private JMenuItem redoMenuItem;


  /**
   * The undo button
   */
  private JButton undoButton;

  /**
   * The redo button
   */
  private JButton redoButton;

  private RolloverSplitButton refreshSplitButton;

  // initialise resource bundle
  static
  {
    // get the resource bundle
    final String strResource = "com.velnonex.ibis.utils.IBISKeyMap";
    // If the bundle is missing, the error is only logged and keyMappingResources stays null.
    // Anything that later looks up a key mapping, such as addSaveToolBar, will then fail with a
    // NullPointerException.
    try
    {
      keyMappingResources = ResourceBundle.getBundle(strResource);
    }
    catch(MissingResourceException ex)
    {
      myTracer.error("Missing resource bundle " + strResource);
    }  // catch(MissingResourceException ex)
  }


  /**
   * constructor
   */
  public BasePanel()
  {
    super();
    myTracer.debug("BasePanel()");

    this.setBorder(DEFAULT_BORDER);

    // for panel images (avoiding mouse-over gimmick/tiling)
    this.setBackground(Colors.transparentBackgroundColor);
    // The panel is not opaque, so the parent's background shows through.
    this.setOpaque(false);

    myUndoSupport = new UndoableEditSupport();

    // Pass every posted edit on to the undo manager and refresh the undo/redo controls.
    myUndoSupport.addUndoableEditListener(e -> {
        UndoManager undomanager = getUndoManager();
        if (undomanager != null)
        {
            undomanager.addEdit(e.getEdit());
            refreshUndoRedo();
        }
    });
  }


  /**
   * This returns the live shared map, not a copy. Changes made by callers are seen by every panel,
   * and insertion order is kept.
   */
  public static LinkedHashMap<String,StandardPanelsModuleEditorWizard> getOpenLocalWizardMap() {
    return openLocalWizardMap;
  }

  public static LinkedHashMap<String,StandardPanelsModuleEditorWizard> getOpenServerViewWizardMap() {
    return openServerViewWizardMap;
  }

  /**
   * This map is keyed by file path and is shared by every panel for as long as the class is
   * loaded.
   */
  public static LinkedHashMap<String,TestResultsManagerDialog> getOpenWatchPointWizardMap() {
    return openWatchPointWizardMap;
  }

  public static LinkedHashMap<String,StandardPanelsModuleEditorWizard> getOpenServerEditWizardMap() {
    return openServerEditWizardMap;
  }

  public static LinkedHashMap<String,StandardPanelsModuleEditorWizard> getOpenNewWizardMap() {
    return openNewWizardMap;
  }

  /**
   * to be initialized from implementing class
   */
  @Override
  public String getComponentName()
  {
    // This is the default name. Subclasses return their own.
    return "Base";
  }


  /**
   * Sets the configuration suite
   *
   * @param configSuite IBISConfigurationSuite
   */
  public static void initialize(final IBISConfigurationSuite configSuite)
  {
      myTracer.debug("initialize(...)");
      myIBISConfigurationSuite = configSuite;
  }

  public static ClientProfileEngine getProfileEngine(){
      return myProfileEngine;
  }

  /**
   * set the private/local workflow panel reference
   *
   * @param workflowPanel
   */
  public static void setWorkflowPanel(final WorkflowPanel workflowPanel)
  {
      myWorkflowPanel = workflowPanel;
  }


  /**
   * Getter
   *
   * @return WorkflowPanel
   */
  public static WorkflowPanel getWorkflowPanel()
  {
      return myWorkflowPanel;
  }


  /**
   * module (Modul) editor panel (TWF et al. XML files)
   *
   * @return ModuleEditorPanel
   */
  public static ModuleEditorPanel getModuleEditorPanel()
  {
    return myModuleEditorPanel;
  }


  /**
   * module (Modul) editor panel (TWF et al. XML files)
   *
   * @param moduleEditorPanel
   */
  public static void setModuleEditorPanel(ModuleEditorPanel moduleEditorPanel)
  {
    myModuleEditorPanel = moduleEditorPanel;
  }


  /**
   * @param userConfigPanel
   */
  public static void setUserPanel(final UserConfigPanel userConfigPanel)
  {
    myUserConfigPanel = userConfigPanel;
  }


  /**
   * @return UserConfigPanel
   */
  public static UserConfigPanel getUserPanel()
  {
    return  myUserConfigPanel;
  }


  /**
   * @param userRolesPanel
   */
  public static void setUserRolePanel(UserRolesPanel userRolesPanel)
  {
    myUserRolesPanel = userRolesPanel;
  }


  /**
   * @return UserRolesPanel
   */
  public static UserRolesPanel getUserRolePanel()
  {
    return myUserRolesPanel;
  }



  /**
   * @param processRolesPanel
   */
  public static void setProcessRolePanel(final ProcessRolesPanel processRolesPanel)
  {
    myProcessRolesPanel = processRolesPanel;
  }


  /**
   * @return ProcessRolesPanel
   */
  public static ProcessRolesPanel getProcessRolePanel()
  {
    return myProcessRolesPanel;
  }


  /**
   * @return RepositoryPanel
   */
  public static RepositoryPanel getRepositoryPanel()
  {
    // This requires initialize() to have been called, because a null suite throws here. -1 means
    // the plugin has no tab, and the caller then gets null.
    final int intPaneIndex =
        myIBISConfigurationSuite.getTabbedPaneIndexForMainPlugin(RepositoryPanel.class.getName());

    if (intPaneIndex != -1)
    {
      // The cast assumes the tab at this index holds a RepositoryPanel. Asking for the panel
      // forces its lazy constructor to run before it is returned.
      RepositoryPanel repositoryPanel =  (RepositoryPanel)myIBISConfigurationSuite.
              getTabbedPane().
              getComponentAt(intPaneIndex);

      // special treatment of lazy loading: (assumed, that only used by RepositoryPanel)
      if (repositoryPanel != null)
      {
        if (!repositoryPanel.isLazyConstructorCalled())
        {
          repositoryPanel.callLazyConstructor();
        }  // if (!repositoryPanel.isLazyConstructorCalled())
      } // if (repositoryPanel != null)
      return repositoryPanel;
    }  // if (intPaneIndex != -1)

    return null;
  }


  /**
   * Utility to avoid initializing lazily if accessed only for clearing up data.
   *
   * @return flag, if fired constructor
   */
  public static boolean isRepositoryPanelInitialized()
  {
    // This uses the same lookup as getRepositoryPanel but only reads the flag. Cleanup code can
    // therefore check the panel without building it.
    final int intPaneIndex =
            myIBISConfigurationSuite.getTabbedPaneIndexForMainPlugin(RepositoryPanel.class.getName());

    if (intPaneIndex != -1)
    {
      RepositoryPanel repositoryPanel =  (RepositoryPanel)myIBISConfigurationSuite.
              getTabbedPane().
              getComponentAt(intPaneIndex);

      if (repositoryPanel != null)
      {
        // This is false both when the tab is absent and when the panel exists but was never
        // constructed.
        return repositoryPanel.isLazyConstructorCalled();
      } // if (repositoryPanel != null)
    }  // if (intPaneIndex != -1)

    return false;
  }


  /**
   * @return StatistikPanel
   */
  public static StatistikPanel getStatistikPanel()
  {
    final int intPaneIndex =
        myIBISConfigurationSuite.getTabbedPaneIndexForMainPlugin(StatistikPanel.class.getName());

    if (intPaneIndex != -1)
    {
      // Fetching the statistics panel constructs it lazily on first access, as with the repository
      // panel.
      StatistikPanel statistikPanel = (StatistikPanel)myIBISConfigurationSuite.
              getTabbedPane().
              getComponentAt(intPaneIndex);

      // special treatment of lazy loading: (assumed, that only used by StatistikPanel)
      if (statistikPanel != null)
      {
        if (!statistikPanel.isLazyConstructorCalled())
        {
          statistikPanel.callLazyConstructor();
        }  // if (!statistikPanel.isLazyConstructorCalled())
      } // if (statistikPanel != null)
      return statistikPanel;
    }  // if (intPaneIndex != -1)

    return null;
  }


  /**
   * @return ConfigurationPanel
   */
  public static ConfigurationPanel getConfigurationPanel()
  {
    final int intPaneIndex =
        myIBISConfigurationSuite.getTabbedPaneIndexForMainPlugin(ConfigurationPanel.class.getName());

    if (intPaneIndex != -1)
    {
      // Fetching the configuration panel constructs it lazily on first access.
      final ConfigurationPanel configurationPanel =  (ConfigurationPanel)myIBISConfigurationSuite.
              getTabbedPane().
              getComponentAt(intPaneIndex);

      // special treatment of lazy loading: (assumed, that only used by ConfigurationPanel)
      if (configurationPanel != null)
      {
        if (!configurationPanel.isLazyConstructorCalled())
        {
          configurationPanel.callLazyConstructor();
        }  // if (!configurationPanel.isLazyConstructorCalled())
      } // if (configurationPanel != null)
      return configurationPanel;
    }  // if (intPaneIndex != -1)

    return null;
  }


  /**
   * calls method in configuration suite
   *
   * @param keyString desired name of label
   * @return label
   */
  public static String getLangString(String keyString)
  {
    return IBISConfigurationSuite.getLangString(keyString);
  }


  /**
   * calls method in configuration suite
   *
   * @param keyString desired name of label
   * @param params to be inserted into {nr} tags with nr of array index
   * @return message with parameters inserted into string
   */
  public static String getLangString(String keyString, Object... params)
  {
    return IBISConfigurationSuite.getLangString(keyString, params);
  }


  /**
   * calls method in configuration suite
   *
   * @param keyString desired name of label
   * @return number (mnemonic)
   */
  public static Integer getLangMnemonic(final String keyString)
  {
    try
    {
      String msg = getLangString(keyString);

      // The mnemonic is the character code of the translated label's first character. For example,
      // a label "Datei" gives 68 ('D'). An empty label or a missing key gives 0.
      return msg.length() > 0 ? (int)msg.charAt(0) : 0;
    } // try
    catch (java.util.MissingResourceException e)
    {
      return 0;
    } // catch (java.util.MissingResourceException e)
  }


  /**
   * @return ResourceBundle
   */
  public static ResourceBundle getKeyMappingResources()
  {
    return keyMappingResources;
  }


  /**
   * @param menu JMenu
   * @param menuName
   * @return flag if the action command of the menu equals the given name (ignoring case)
   */
  public static boolean isMenuWithName(JMenu menu, final String menuName)
  {
    if (menu != null)
    {
      String cmd = menu.getActionCommand();
      // A null menu or an unset command gives false. Otherwise the match ignores case, so "file"
      // matches "File".
      return StringUtil.isSet(cmd) && cmd.equalsIgnoreCase(menuName);
    }
    return false;
  }


  /**
   * @param actionCommand
   * @param enabled
   * @return registered Menu Item
   */
  protected IBISJMenuItem createAndRegisterMenuItem(String actionCommand, boolean enabled)
  {
    // The label is translated, while the name and command keep the raw key. For example, "Save"
    // becomes the name "MenuItem:Save" and the command "Save".
    final IBISJMenuItem menuItem = new IBISJMenuItem(getLangString(actionCommand));

    menuItem.setName(MENU_ITEM + actionCommand);

    // (re) set the command
    menuItem.setActionCommand(actionCommand);

    // This panel is the listener, so the item is routed through actionPerformed unless a subclass
    // overrides it.
    menuItem.addActionListener(this);
    menuItem.setEnabled(enabled);
    return menuItem;
  }  // protected IBISJMenuItem createAndRegisterMenuItem(String actionCommand) {


  /**
   * @param listener
   * @param menu JMenu
   * @param actionCommandName
   * @return Menu item added to the given menu
   */
  static public IBISJMenuItem addMenuCommand(ActionListener listener, final JMenu menu, String actionCommandName)
  {
    final IBISJMenuItem menuItem = createMenuItem(listener, menu, actionCommandName);

    menu.add(menuItem);

    return menuItem;
  }  // static public IBISJMenuItem addMenuCommand(... menuCommand)


  /**
   * @param listener
   * @param menu JMenu
   * @param actionCommandName
   * @return created Menu item
   */
  static public IBISJMenuItem createMenuItem(ActionListener listener, final JMenu menu, String actionCommandName)
  {
    final IBISJMenuItem menuItem = IBISMenuBarHelper.getInstance().
            getMenuItem(menu, listener, actionCommandName);

    // The "MenuItem:" prefix plus the command gives each item a stable component name that does
    // not change with the language.
    menuItem.setName(MENU_ITEM + actionCommandName);

    return menuItem;
  }  // static public IBISJMenuItem createMenuItem(... menuCommand)


  /**
   * @param listener
   * @param menu JMenu
   * @param strCmd
   * @param state initial selection state of the checkbox
   * @return checkbox menu item added to the given menu
   */
  static public JCheckBoxMenuItem addCheckBoxMenuItem(ActionListener listener, final JMenu menu, String strCmd,
                                                      boolean state)
  {
    // The helper receives the menu's visible text here rather than the menu itself.
    final JCheckBoxMenuItem checkMenuItem = IBISMenuBarHelper.getInstance()
                                            .getCheckBoxMenuItem(menu.getText(), listener, strCmd);

    checkMenuItem.setName(MENU_ITEM + strCmd);
    checkMenuItem.setState(state);

    menu.add(checkMenuItem);

    return checkMenuItem;
  }  // static public JCheckBoxMenuItem addCheckBoxMenuItem(...)


  /**
   * @param mainMenu Menü welches zu Erweitern ist
   * @param actionCommandName
   * @return Menu added to the given menu bar
   */
  static public ISMenu addMenu(final JMenuBar mainMenu, String actionCommandName)
  {
    final ISMenu menu = IBISMenuBarHelper.getInstance().getMenu(actionCommandName);

    // The component name is "Menu:" plus the command, for example "Menu:File".
    menu.setName("Menu:" + actionCommandName);

    mainMenu.add(menu);

    return menu;
  }  // static public ISMenu addMenu(final JMenuBar mainMenu, String actionCommandName)


  /**
   * Fügt das neue Sub-Menü in das übergebene hinzu.
   *
   * @param mainMenu
   * @param strCmd
   * @return das Sub-Menü
   */
  static public ISMenu addMenu(final JMenu mainMenu, String strCmd)
  {
    final ISMenu menu = IBISMenuBarHelper.getInstance().getMenu(strCmd);

    menu.setName("Menu:" + strCmd);

    mainMenu.add(menu);

    return menu;
  }  // static public ISMenu addMenu(final JMenu mainMenu, String strCmd)


  /**
   * Fügt das neue Sub-Menü in das übergebene hinzu.
   *
   * @param mainMenu
   * @param strCmd
   * @param isEnabled
   * @return das Sub-Menü
   */
  static public ISMenu addMenu(final JMenu mainMenu, String strCmd,
                               final boolean isEnabled)
  {
    // The delegate names the menu and adds it first, so the enabled state is applied to a menu
    // that is already attached.
    final ISMenu menu = addMenu(mainMenu, strCmd);

    // activate
    menu.setEnabled(isEnabled);

    return menu;
  }  // static public ISMenu addMenu(final JMenu mainMenu, String strCmd, ...)


  /**
   * Gets the currently visible toolbar (on the tabbed pane).
   * @see com.velnonex.ibis.configuration.IBISConfigurationSuite#getCurrentToolBar()
   *
   * @return the current toolbar
   */
  public IBISJToolBar getCurrentToolBar()
  {
    return myIBISConfigurationSuite.getCurrentToolBar();
  }  // public IBISJToolBar getCurrentToolBar()


  /**
   * Sets the status of the given toolbar to enabled or disabled.
   *
   * @param status if true, the buttons will be enabled if false, disabled.
   * @param toolBar the toolbar to find the buttons in.
   * @param ButtonNames the actioncommands of the buttons to activate or
   *        deactivate.
   */
  public static void setToolbarButtonEnabled(final boolean status, final IBISJToolBar toolBar,
                                             final String[] ButtonNames)
  {
    // A missing toolbar or an empty list of names leaves all buttons unchanged.
    if(toolBar == null || ButtonNames == null || ButtonNames.length == 0)
    {
      return;
    }  // if(toolBar == null || ButtonNames == null || ButtonNames.length == 0)

    final int numberOf = toolBar.getComponentCount();

    // number of components
    for(int cnt = 0; cnt < numberOf; cnt++)
    {
      final Component component = toolBar.getComponentAtIndex(cnt);

      // Only plain JButton components are considered. Separators and components of other types are
      // skipped even if their command matches.
      if(component instanceof JButton)
      {
        final JButton button = (JButton) component;
        if(StringUtil.isOneOf(button.getActionCommand(), ButtonNames))
        {
          button.setEnabled(status);
        }  // if(StringUtil.isOneOf(button.getActionCommand(), ButtonNames))
      }  // if(component instanceof JButton)
    }  // for(int cnt = 0; cnt < numberOf; cnt++)
  }  // public static void setToolbarButtonEnabled(...)


  /**
   * Add the button "save" to the given toolbar
   *
   * @param toolBar the toolbar to add the buttons to
   * @param listener the actionlistener to receive action events.
   * @param enabled the status for the button (enabled or disabled).
   */
  protected void addSaveToolBar(ActionListener listener, final IBISJToolBar toolBar , boolean enabled )
  {
    toolBar.addSeparator();
    // The key is looked up under CMD_SAVE in the key-map bundle. getString throws
    // MissingResourceException when the entry is absent, and an unparsable value gives a null
    // KeyStroke.
    registerKeyboardAction(listener, CMD_SAVE,
                            KeyStroke.getKeyStroke(getKeyMappingResources().getString(CMD_SAVE)),
                            JComponent.WHEN_IN_FOCUSED_WINDOW);

    IBISJButton saveButton = IBISToolBarHelper.getInstance()
                                              .getToolBarButton(IconConstants.TOOLBAR_SAVE,
                                              getLangString("Save"),
                                              CMD_SAVE,
                                              listener,
                                              enabled);


      // All three highlight states use the same orange save icon. orElse(null) leaves the state
      // without an icon if the provider has none.
      saveButton.setSelectedIcon(IconProvider.getIcon(de.virtimo.Icons.SAVE, 20, 20, VirtimoColors.PRIMARY_ORANGE).orElse(null));
      saveButton.setPressedIcon(IconProvider.getIcon(de.virtimo.Icons.SAVE, 20, 20, VirtimoColors.PRIMARY_ORANGE).orElse(null));
      saveButton.setRolloverIcon(IconProvider.getIcon(de.virtimo.Icons.SAVE, 20, 20, VirtimoColors.PRIMARY_ORANGE).orElse(null));


    toolBar.add(saveButton);
  }  // protected void addSaveToolBar(ActionListener listener, final JToolBar toolBar, enabled )


  /**
   * Add the 'Undo' and the 'Redo' toolbar button into the given toolbar.
   *
   * @param toolBar the toolbar to add the buttons to.
   * @param listener the listener <b>both</b> button will use.
   */
  protected void addUndoRedoToolBar(final ActionListener listener, JToolBar toolBar)
  {
    // Both buttons start disabled and become enabled only through refreshUndoRedo once an
    // UndoManager reports something to undo or redo.
    undoButton = IBISToolBarHelper.getInstance().getToolBarButton(IconConstants.TOOLBAR_UNDO,
                 getLangString("Undo"),  // tooltip ;-)
                 CMD_UNDO,
                 listener, false);
    redoButton = IBISToolBarHelper.getInstance().getToolBarButton(IconConstants.TOOLBAR_REDO,
                getLangString("Redo"),  // tooltip ;-)
                CMD_REDO,
                listener, false);

    // add seperator & buttons
    toolBar.addSeparator();
    toolBar.add(undoButton);
    toolBar.add(redoButton);
  }  // protected void addUndoRedoToolBar(final ActionListener listener, JToolBar toolBar)


  /**
   * Adds the (initially disabled) undo and redo buttons and the enabled
   * cut, copy and paste buttons to the given toolbar.
   *
   * @param listener the listener for the undo, redo, cut, copy and paste buttons.
   * @param toolBar the toolbar to add the buttons to.
   */
  protected void addEditToolBar(ActionListener listener, final JToolBar toolBar)
  {
    // The order matters: undo and redo come first, then cut, copy and paste. Each group is
    // preceded by a separator.
    this.addUndoRedoToolBar(listener, toolBar);
    this.addEditToolBar(listener, toolBar, true);
  }  // protected void addEditToolBar(ActionListener listener, final JToolBar toolBar)


  /**
   * Add the buttons "cut, copy and paste" the the given toolbar.
   *
   * @param listener the action listener to recive the events.
   * @param toolBar the toolbar to add the buttons to.
   * @param enabled the status for the button (enabled or disabled).
   */
  protected void addEditToolBar(ActionListener listener, JToolBar toolBar , boolean enabled)
  {
    toolBar.addSeparator();

    // cut & copy & paste
    toolBar.add(IBISToolBarHelper.getInstance().
                getToolBarButton(IconConstants.TOOLBAR_CUT, getLangString("Cut"),
                CMD_CUT,
                listener,enabled));
    toolBar.add(IBISToolBarHelper.getInstance().
                getToolBarButton(IconConstants.TOOLBAR_COPY, getLangString("Copy"),
                CMD_COPY,
                listener,enabled));
    toolBar.add(IBISToolBarHelper.getInstance().
                getToolBarButton(IconConstants.TOOLBAR_PASTE, getLangString("Paste"),
                CMD_PASTE,
                listener,enabled));
  }  // protected void addEditToolBar(ActionListener listener, JToolBar toolBar , boolean enabled)


  /**
   * Present time and memory info in toolbar
   *
   * @param toolBar the toolbar to add the buttons to.
   */
  protected void addTimeAndMemoryInfoToolBar(final JToolBar toolBar) {
    toolBar.addSeparator();

    // A new info button is created on every call, so calling this twice adds two of them.
    final IBISTimeAndMemoryInfoButton timeAndMemoryInfo = new IBISTimeAndMemoryInfoButton();

    toolBar.add(timeAndMemoryInfo);
  }  // protected void addTimeAndMemoryInfoToolBar(final JToolBar toolBar)


  /**
   * Add the button "refresh" to the given toolbar.
   *
   * @param toolBar the toolbar to add the buttons to
   * @param listener
   */
  protected void addRefreshToolBar(ActionListener listener, JToolBar toolBar)
  {
    toolBar.addSeparator();
    final JMenuItem autoRefreshOn = IBISToolBarHelper.getInstance().getJMenuItem(
            "16x16/autorefresh.png", getLangString("AutoRefreshOn"), getLangString("Refresh.AutoRefresh.On"), CMD_REFRESH, listener);

    // The split button exists only after this method runs. Until then getRefreshSplitButton
    // returns null.
    refreshSplitButton = IBISToolBarHelper.getInstance().getToolBarSplitButton("refreshSplitButton", true);
    refreshSplitButton.setFloatable(false);
    refreshSplitButton.addItem(autoRefreshOn);

    toolBar.add(refreshSplitButton);
  }


  /**
   * Getter.
   * @return refreshSplitButton
   */
  public RolloverSplitButton getRefreshSplitButton() {
    return refreshSplitButton;
  }

  /**
   * Utility to query the auto refresh state
   *
   * @return Auto Refresh refreshSplitButton state
   */
  public boolean isAutoRefreshEnabled() {
    // The base class reports auto refresh as always on. Panels with a real toggle override this
    // together with setAutoRefreshEnabled and isAutoRefreshSelectable.
    return true;
  }

  /**
   * Sets the auto refresh state; does nothing by default.
   *
   * @param flag desired state
   */
  public void setAutoRefreshEnabled(boolean flag) {
  }

  /**
   * Whether auto refresh can be selected; false by default.
   *
   * @return state
   */
  public boolean isAutoRefreshSelectable() {
    return false;
  }

  protected void addHelpToolBar(final IBISJToolBar toolBar) {

    ShowHelpInBrowserAction action = new ShowHelpInBrowserAction();
    // The name is blanked so the toolbar button shows only the icon. The translated help text is
    // used as the tooltip.
    action.putValue(Action.NAME, "");
    // Black is the normal icon and orange the highlighted one. A missing icon becomes null instead
    // of failing.
    ToolbarButton hilfButton = IBISComponentFactory.createToolbarButton(action,
            getLangString(CMD_HELPTOPICS), IconProvider.getIcon(Icons.HELP, 18, 18, Color.BLACK).orElse(null),
            IconProvider.getIcon(Icons.HELP, 18, 18, VirtimoColors.PRIMARY_ORANGE).orElse(null))
            .withName("Documentation");
    new KeyStrokeBinder().registerKeyBinding(this, 1, action);

    // Füge Help hilfButton hinzu:
    toolBar.addSeparator();
    toolBar.add(hilfButton);
  }

  protected void addGlobalSearchToolBar(final IBISJToolBar toolBar) {

    GlobalSearchAction action = new GlobalSearchAction();
    ToolbarButton hilfButton = IBISComponentFactory.createToolbarButton(action,
            getLangString("GlobalSearch"), IconProvider.getIcon(Icons.SEARCH, 18, 18, Color.BLACK).orElse(null),
            IconProvider.getIcon(Icons.SEARCH, 18, 18, VirtimoColors.PRIMARY_ORANGE).orElse(null))
            .withName("GlobalSearch");
    new KeyStrokeBinder().registerKeyBinding(this, 2, action);

    // Füge Suche hilfButton hinzu:
    toolBar.addSeparator();
    toolBar.add(hilfButton);
  }

    /**
     * Add the user burger menu, the notification bell button and the burger menu to the given toolbar
     *
     * @param toolBar the toolbar to add the buttons to
     */
    protected void addNotificationAndBurgerMenuToolBar(final IBISJToolBar toolBar) {

        // This fixed order places the user menu, then the notification bell, then the burger menu,
        // each after its own separator.
        toolBar.addSeparator();
        toolBar.add(createUserBurgerMenu());
        toolBar.addSeparator();
        toolBar.add(createNotificationBellButton());
        toolBar.addSeparator();
        toolBar.add(createBurgerMenu());

    }

    private IBISNotificationBellButton createNotificationBellButton() {
        final IBISNotificationBellButton button = new IBISNotificationBellButton();
        final Action action = button.getAction();
        // A keyboard shortcut is bound only when the button's action is an AbstractToolsetAction.
        // Otherwise the button is added without one.
        if (action instanceof AbstractToolsetAction) {
            new KeyStrokeBinder().registerKeyBinding(this, 2, (AbstractToolsetAction) action);
        }

        return button;
    }

    private Component createUserBurgerMenu() {
        final UserBurgerMenu button = new UserBurgerMenu( CurrentUser.getName() );
        final Action action = button.getAction();
        if (action instanceof AbstractToolsetAction) {
            new KeyStrokeBinder().registerKeyBinding(this, 2, (AbstractToolsetAction) action);
        }

        return button;
    }

    private ToolbarButton createBurgerMenu() {

        // The burger action receives this panel, and the same action is used both for the button
        // and for the key binding.
        BurgerMenuOpenAction action = new BurgerMenuOpenAction(this);
        ToolbarButton hilfButton =
                    IBISComponentFactory.createToolbarButton(action, "",
                            IconProvider.getIcon(Icons.BARS, 18, 18, Color.BLACK).orElse(null),
                            IconProvider.getIcon(Icons.BARS, 18, 18, VirtimoColors.PRIMARY_ORANGE).orElse(null)).withName("Burger");

        new KeyStrokeBinder().registerKeyBinding(this, 2, action);

        return hilfButton;
    }

    /**
   * Handle the userinput, e.g. which button was clicked or which menu-item
   * was choosen.
   *
   * @param e the actionevent which was fired.
   */
  @Override
  public void actionPerformed(final ActionEvent e) {
    myTracer.debug("actionPerformed(e=" + e + ")");
    final String sourceText = getSourceText(e);
    // Resolving the configuration panel here runs its lazy constructor on the first action of any
    // kind, not only for configuration commands. It also requires initialize() to have run first.
    final ConfigurationPanel configPanel = getConfigurationPanel();

    if (CMD_SHOWSEARCHWINDOW.equals(sourceText)) {
      // This cast assumes the command only ever comes from a checkbox menu item. A button or plain
      // item with this command would throw ClassCastException.
      final JCheckBoxMenuItem tmpItem = (JCheckBoxMenuItem)e.getSource();
      WorkSpace.setBooleanProperty(WorkbenchOptions.ShowSearchWindow,
          tmpItem.getState());
      // The state is read back from WorkSpace after it is stored, so the window follows the
      // persisted option rather than the item directly.
      myIBISConfigurationSuite.showSearchWindow(WorkSpace.getBooleanProperty(WorkbenchOptions.ShowSearchWindow));
    }
    else if ("showToolbar".equals(sourceText)) {
      final JCheckBoxMenuItem tmpItem = (JCheckBoxMenuItem)e.getSource();
      WorkSpace.setBooleanProperty(WorkbenchOptions.ShowToolbar,
          tmpItem.getState());
      myIBISConfigurationSuite.setMenuAndToolBar();
    }
    else if (myIBISConfigurationSuite.getMainTabbedPaneClientPluginClass(sourceText) != null) {
      final String mainPluginClassName = myIBISConfigurationSuite.getMainTabbedPaneClientPluginClass(sourceText);
      myIBISConfigurationSuite.setMenuAndToolBar(mainPluginClassName);
    }
    else if(configPanel != null &&
      configPanel.getConfigurationPanelTabNameClass(sourceText) != null) {
      // The value returned for the command is the class name of the sub-tab that is then selected.
      final String mainPluginClassName = configPanel.getConfigurationPanelTabNameClass(sourceText);
      // first we have to select the configuration entry (but before we have to assure
      // that the (sub) tabbed pane is visible):
      // Note that this is provided that the sub menu was clicked before the click on the menu entry,
      // but this is included above selecting the tab, so it does not matter:
      myIBISConfigurationSuite.setMenuAndToolBar(configPanel.getClass().getName());
      // finally select the appropriate tab:
      configPanel.setSelectedConfigurationTab(mainPluginClassName);
    }
    else if (isConfigEditCommand(sourceText)) {
      // Only the three command names accepted by isConfigEditCommand reach this dialog.
      ConfigurationXmlEditorDialog.openDialog(sourceText, this);
    }
    else if ("AutoLayoutDiagram".equals(sourceText)) {
      // This cast has the same checkbox-only rule as the other toggles. The workflow panel must
      // already be set through setWorkflowPanel.
      final JCheckBoxMenuItem tmpItem = (JCheckBoxMenuItem)e.getSource();
      WorkSpace.setBooleanProperty(WorkbenchOptions.ShowAutoLayouter,
              tmpItem.getState());
      getWorkflowPanel().updateGlobalToolbar();
    }
    else {
      // This is the fallback for any command no branch recognises, including the empty string
      // returned when the source has no text.
      myTracer.debug("\n\n" + sourceText + " BasePanel.actionPerformed not yet implemented\n\n");
      IBISMessage.getInstance().showInformation("TODO: Der Action Event ("+sourceText+
              ") wurde noch nicht implementiert. Bitte implementieren oder die Aufrufm\u00c3\u00b6glichkeit deaktivieren!");
    }
  }

  private boolean isConfigEditCommand (final String name) {
    // getSourceText never yields null, but this helper is also usable with other inputs, so null
    // is treated as "not a config command".
    if (name == null) {
      return (false);
    }
    return "OpenIbisDeploy".equals(name) || "OpenSystemdiagramConfig".equals(name)
        || "OpenPartnermanagementConfig".equals(name);
  }

  /**
   * @return UndoManager
   */
  public UndoManager getUndoManager()
  {
    // Subclasses that support undo must override this. Returning null disables recording,
    // refreshing and clearing of undo state.
    return null;
  }


  public UndoableEditSupport getUndoSupport()
  {
    return myUndoSupport;
  }  // public UndoableEditSupport getUndoSupport()


  /**
   * Refreshes the undomanager (gui only) and shows the states (enabled or
   * disabled) of the undo & redo actions.
   */
  public void refreshUndoRedo()
  {
    final UndoManager undoManager = getUndoManager();
    // Each control is checked on its own because a panel may build only the toolbar buttons, only
    // the menu items, or neither.
    if(undoManager != null)
    {
      // Update the menu items
      if(undoMenuItem != null)
      {
        undoMenuItem.setEnabled(undoManager.canUndo());
      }  // if(undoMenuItem != null)

      if(undoButton != null)
      {
        undoButton.setEnabled(undoManager.canUndo());
      }  // if(undoButton != null)

      if(redoMenuItem != null)
      {
        redoMenuItem.setEnabled(undoManager.canRedo());
      }  // if(redoMenuItem != null)

      if(redoButton != null)
      {
        redoButton.setEnabled(undoManager.canRedo());
      }  // if(redoButton != null)
    }  // if(undoManager != null)
  }  // public void refreshUndoRedo()


  /**
   * Sets the undo & redo buttons to false e.g. used after saving.
   */
  public void clearUndoRedoQueue()
  {
    final UndoManager myUndoManager = getUndoManager();
    if(myUndoManager != null)
    {
      // Edits are discarded before the refresh so both undo and redo end up disabled. This is used
      // after saving.
      myUndoManager.discardAllEdits();
      refreshUndoRedo();
    }  // if(myUndoManager != null)
  }  // public void clearUndoRedoQueue()


  /**
   * Returns the text of the source that fires the given actionevent.
   *
   * @param event the actionevent to ask for the sourcetext.
   * @return the source text.
   */
  public static String getSourceText(ActionEvent event)
  {
    myTracer.debug("getSourceText(event=...)");
    @SuppressWarnings("nls")
    final String actionCommand = event.getActionCommand();

    // The action command wins over the visible label. Menu items and buttons built here carry the
    // untranslated key as their command, so the branches compare keys rather than translated text.
    if(actionCommand != null)
    {
      return actionCommand;
    }  // if(actionCommand != null)

    final Object sourceObject = event.getSource();

    if(sourceObject instanceof JMenuItem)
    {
      return ((JMenuItem)sourceObject).getText();
    }  // if(sourceObject instanceof JMenuItem)
    else
    {
      if(sourceObject instanceof JButton)
      {
        return ((JButton)sourceObject).getText();
      }  // if(sourceObject instanceof JButton)
    }  // else
    // Sources that are neither menu items nor buttons yield an empty string, never null, so
    // callers can compare with equals without a null check.
    return ""; //$NON-NLS-1$
  }  // public static String getSourceText(ActionEvent event)


  public static File showExportDialog(final String dialogTitle,
                                      final String objectName,
                                      final String additionalExtension)
  {
    // The parameters are only concatenated into the message when debug output is active.
    if (myTracer.isDebugEnabled()) {
      myTracer.debug("showExportDialog(dialogTitle=" + dialogTitle +
                   ", objectName=" + objectName + ", additionalExtension=" +
                   additionalExtension + ")");
    }

    final IBISFileChooser fileChooser = new IBISFileChooser(dialogTitle);

    fileChooser.setFileFilter(new ZipFileFilter());
    // The proposed file is the chooser's current directory plus objectName, additionalExtension
    // and ".zip". For example, objectName "orders" with additionalExtension "_v" proposes
    // "orders_v.zip" there.
    fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory() +
      File.separator + objectName + additionalExtension + ".zip")); //$NON-NLS-1$
    File returnFile = null;

    // This is null when the dialog is cancelled or closed. The caller must handle a null return.
    if(fileChooser.showSaveDialog(myIBISConfigurationSuite) == JFileChooser.APPROVE_OPTION)
    {
      returnFile = fileChooser.getSelectedFile();
    }  // if(fileChooser.showSaveDialog(myIBISConfigurationSuite) == JFileChooser.APPROVE_OPTION)

    // the path chosen by the user, if any
    final String absoluteFileName = returnFile != null ? returnFile.getAbsolutePath() : null;
    // if the dialog was canceled returnFile is null
    if(returnFile != null)
    {
      // The suffix test ignores case, so a typed "backup.ZIP" is kept as it is. Any other name
      // gets the extra extension and ".zip" appended. For example, typing "backup" with
      // additionalExtension "_v" returns "backup_v.zip".
      if(!absoluteFileName.toLowerCase().endsWith(".zip")) //$NON-NLS-1$
      {
        final String newAbsoluteFileName = absoluteFileName + additionalExtension + ".zip"; //$NON-NLS-1$
        myTracer.debug("newAbsoluteFileName = " + newAbsoluteFileName); //$NON-NLS-1$
        returnFile = new File(newAbsoluteFileName);
      }
    }
    return returnFile;
  }
}
