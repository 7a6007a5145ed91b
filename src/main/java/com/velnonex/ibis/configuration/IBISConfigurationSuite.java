/*
 * Builds and runs the main desktop window of the client toolset. It loads localized texts,
 * restores the window geometry, shows the login dialogs, fetches the user's init data from the
 * server and fills a tabbed pane with one tab per client plugin that the user's profile allows,
 * plus a dockable global search window. createAndShowGUI prepares look and feel and the frame,
 * then initializeToolset starts BuildingGui. BuildingGui is a SwingWorker that does login and
 * teardown off the event thread, hands each Swing change to the event thread and waits on a
 * CountDownLatch, then calls doInitializeToolsetProcessing. Static fields hold process-wide state
 * read through static getters, and a RESTART_EVENT repeats the whole initialization. Exit goes
 * through exitCheck and doExit, which save workspace properties and end the JVM with one of the
 * named exit codes.
 */
package com.velnonex.ibis.configuration;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.MonitorPanel;
import com.velnonex.ibis.configuration.admin.logging.LoggingPanel;
import com.velnonex.ibis.configuration.fonts.FontManager;
import com.velnonex.ibis.configuration.global.keys.GlobalKeyStrokeEventListener;
import com.velnonex.ibis.configuration.login.AdvancedLoginDialog;
import com.velnonex.ibis.configuration.login.LoginEntry;
import com.velnonex.ibis.configuration.login.LoginProfilesHandler;
import com.velnonex.ibis.configuration.login.SimpleLoginDialog;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.repository.content.RepositoryValueObjectAccess;
import com.velnonex.ibis.configuration.search.SearchPanel;
import com.velnonex.ibis.configuration.ui.DebugEventListener;
import com.velnonex.ibis.configuration.ui.TablessTabbedPaneUI;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJProgressBar;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPaneSwitchable;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.IBISMainToolBarPanel;
import com.velnonex.ibis.configuration.ui.components.IBISNotificationBellButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogTitlePanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.DebugLookAndFeelKeysAction;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ClientProfileEngine;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMenuBarHelper;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISServerConnection;
import com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.LazyTabbedPanePanel;
import com.velnonex.ibis.configuration.utils.LongRunnerGlassPane;
import com.velnonex.ibis.configuration.utils.LongRunnerPanel;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.configuration.utils.ServerConfigurationHandler;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.actions.SetLanguageAction;
import com.velnonex.ibis.configuration.utils.actions.ShowAboutInformationDialogAction;
import com.velnonex.ibis.configuration.utils.actions.ShowCredentialsManagerAction;
import com.velnonex.ibis.configuration.utils.actions.ShowHelpInBrowserAction;
import com.velnonex.ibis.configuration.utils.actions.ShowXPathAssistentDialogAction;
import com.velnonex.ibis.configuration.utils.actions.ShowXmlEditorDialogAction;
import com.velnonex.ibis.configuration.utils.actions.ShowXsltEditorDialogAction;
import com.velnonex.ibis.configuration.utils.actions.WorkbenchExitAction;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.io.ClientSideURLHandlerFactory;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.SearchOptions;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.configuration.workflowtool.designer.animation.DrawElementPropertyInterpolators;
import com.velnonex.ibis.configuration.workflowtool.designer.animation.DrawSurfaceToolkitHandler;
import com.velnonex.ibis.font.IconProvider;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.AbstractProfileEngine;
import com.velnonex.ibis.utils.IBISClassPathManager;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.InaccessibleWorkingDirectoryException;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MissingWorkingDirectoryException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import de.virtimo.FontAwesomeIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.TabbedPaneUI;

import org.noos.xing.mydoggy.DockedTypeDescriptor;
import org.noos.xing.mydoggy.FloatingTypeDescriptor;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;
import org.noos.xing.mydoggy.ToolWindowType;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindowManager;
import org.pushingpixels.trident.TridentConfig;

/**
 * Main frame of the toolset, observing RESTART_EVENT through the observation manager and server
 * configuration property changes. Many members are static and the constructor installs a JVM-wide
 * URL handler factory, so the class works with a single instance per JVM.
 */
public class IBISConfigurationSuite extends JFrame implements ObservationObserver, PropertyChangeListener
{
  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = -4971131282926383093L;

  private static final IBISTracer TRACER = IBISTracer
      .getTracer(IBISConfigurationSuite.class);
  /**
   * The servlet context used for soap server access. Change this if the main
   * servlet is deployed elsewhere
   */
  public static final String DEFAULT_SOAP_SERVLET_CONTEXT = "/ibis/servlet/IBISSoapServlet";

  /**
   * Codes passed to System.exit. General failure ends BuildingGui on any VelnonexException.
   * Invalid version covers both a server version mismatch and a rejected client-server mode. No
   * tag list follows a failure of VersioningClient.initializeLocalContainers. The two
   * working-directory codes follow WorkSpace.initUser failures.
   */
  public static final int EXIT_CODE_GENERAL_FAILURE = -1;
  public static final int EXIT_CODE_INVALID_VERSION = -2;
  public static final int EXIT_CODE_NO_TAG_LIST = -4;
  public static final int EXIT_CODE_MISSING_WORKING_DIRECTORY = -5;
  public static final int EXIT_CODE_NO_ACCESS_WORKING_DIRECTORY = -6;
  private static final int EXIT_CODE_OK = 0;

  /**
   * Spanish and Portuguese locales, for which Locale offers no constants; handleLocales makes them
   * the default when the language string is "es" or "pt".
   */
  public static final Locale ES_Locale = new Locale("es", "ES");
  public static final Locale PT_Locale = new Locale("pt", "PT");

  /**
   * Server version and build details, filled from the init vector in
   * doInitializeToolsetProcessing. Branch and build time become null when the server sends too few
   * entries, while the version keeps its previous value when entry 4 is absent.
   */
  public static IBISVersion myServerVersion;
  public static String myClientBuildBranch;
  public static String myClientBuildTime;
  public static String myServerBuildBranch;
  public static String myServerBuildTime;

  /**
   * Server temp directory, taken from init vector entry 9; null when the vector has nine or fewer
   * entries.
   */
  private static String myIbisTempDirectory;

  /**
   * Taken from init vector entry 10 through Boolean.valueOf, so anything other than "true" in any
   * letter case gives false; also false when the entry is absent.
   */
  private static boolean isExternalIdentityProvider;

  /**
   * Single bundle whose keys carry a language prefix such as "de-" or "en-", so it serves every
   * language. It stays null until handleLocales runs, and until then every getLangString lookup
   * fails inside its try blocks and returns a single space.
   */
  private static ResourceBundle myRB;
  /**
   * Language code chosen by handleLocales, copied into IBISUtilsHandler and saved as
   * SystemLanguage by doExit.
   */
  public static String myLanguageString;

  public static String getLanguageString()
  {
    return myLanguageString;
  }

  /**
   * When true, longRunner returns at once, so neither the glass pane nor the busy indicator
   * changes.
   */
  public static boolean ToolsetInServerMode = false;

  private IBISJTabbedPane mainTabbedPane;
  private MyDoggyToolWindowManager myGlobalSearchManager;
  private ToolWindow myGlobalSearchWindow;
  private IBISFadingPanel backgroundPanel;
  private IBISMainToolBarPanel toolbarPanel;
  private BuildingGuiDialog progressDialog;

  /**
   * Plugins shown as main tabs, in tab order: tab i is added from entry i, and setMenuAndToolBar
   * relies on that match when it picks the plugin for the selected tab. Cleared on every
   * (re)initialization, and empty before the first one, which isWorkbenchStartup reports.
   */
  public final List<I_IBISClientPluginInterface> myMainPlugins = new ArrayList<I_IBISClientPluginInterface>();
  /**
   * True while doInitializeToolsetProcessing runs and reset at its normal end;
   * setMenuAndToolBar(String) ignores requests while it is set.
   */
  private boolean myInitIsRunning;

  /**
   * True only while the worker waits for the login dialogs; read through isLoginRunning.
   */
  private static boolean myLoginIsRunning;

  /**
   * Stays true until the first run of BuildingGui reaches its end. While true, doExit saves
   * nothing, event handling isn't disabled before login, and the end of a run touches the event
   * worker instance instead of re-enabling it.
   */
  private static boolean myFirstToolsetInitialization = true;

  /**
   * Set while the exit question is open, so a second close request returns at once instead of
   * stacking another dialog.
   */
  private static boolean myExitCheckIsAlreadyRunning;
  private static boolean myIsInstantiated;
  /**
   * Shared busy indicator; setToolBar moves it into each rebuilt toolbar, and it is static so
   * longRunner works without a frame reference.
   */
  private static LongRunnerPanel longRunner;
  /**
   * Glass pane of the frame, made visible by longRunner for tasks that run blocked.
   */
  private static JPanel myGlassPane;

  public static final String SHUTDOWN_EVENT = "TOOLSET_SHUTDOWN";
  // defines the event occuring when every tabbed pane will be destroyed.
  // at this time no bpel modules, workflows & so on exist anymore
  public static final String DESTRUCTOR_EVENT = "TOOLSET_DESTRUCTOR";
  public static final String RESTART_EVENT = "TOOLSET_RESTART";

  public static final String WORKBENCH_UPDATE = "WorkbenchUpdate";
  /**
   * Cleared after the login dialogs close; set from elsewhere through setIsReLogin.
   */
  private static boolean isReLogin = false;

  /**
   * Saved login profiles; entries are updated after a login through the dialog and when the server
   * changes its password-storing setting.
   */
  private final LoginProfilesHandler profilesHandler = LoginProfilesHandler
      .createLoginProfilesHandler();


  public static boolean isIsReLogin()
  {
    return isReLogin;
  }

  public static void setIsReLogin(boolean isReLogin)
  {
    IBISConfigurationSuite.isReLogin = isReLogin;
  }

  public static boolean isIsExternalIdentityProvider()
  {
    return isExternalIdentityProvider;
  }

  public static void setIsExternalIdentityProvider(
      boolean isExternalIdentityProvider)
  {
    IBISConfigurationSuite.isExternalIdentityProvider = isExternalIdentityProvider;
  }

  public static boolean isFirstToolsetInitialization()
  {
    return myFirstToolsetInitialization;
  }

  /**
   * initialize
   * 
   */
  public IBISConfigurationSuite()
  {
    // Set first so isInstantiated reports true while the rest of the constructor and the static
    // initializers it calls run.
    myIsInstantiated = true;

    BasePanel.initialize(this);
    IBISServerConnection.initialize(this);

    // The glass pane replaces the root pane's default, so the visibility changes done in
    // longRunner act on this panel.
    longRunner = new LongRunnerPanel();
    myGlassPane = new LongRunnerGlassPane();
    this.getRootPane().setGlassPane(myGlassPane);

    IBISSystemProperties.setIBISClientIsRunning(true);

    this.getRootPane().putClientProperty("defeatSystemEventQueueCheck",
        java.lang.Boolean.TRUE);

    // remember the last login
    String lastLoginName = WorkSpace
        .getProperty(SystemUserOptions.LastLogin).getStringValue();
    // Prefills the connection with the last saved user name and password; a non-empty password
    // lets BuildingGui skip the login dialog on start unless it is forced.
    if (lastLoginName != null)
    {
      CurrentUser.getConnectionData().setUserName(lastLoginName);
    }
    String lastLoginPassword = WorkSpace
        .getProperty(SystemUserOptions.LastPassword).getStringValue();
    if (lastLoginPassword != null)
    {
      CurrentUser.getConnectionData().setPassword(lastLoginPassword);
    }

    // The JVM accepts a URL stream handler factory only once and throws an Error on a second call,
    // so this constructor can complete only once per JVM.
    URL.setURLStreamHandlerFactory(new ClientSideURLHandlerFactory(true));
  }

  /**
   * restoreLocationAndSize:
   */
  public void restoreLocationAndSize()
  {
    // Width and height are used as stored; only the position below is checked against the screen.
    int width = WorkSpace.getProperty(SystemUserOptions.Width)
        .integerValue();
    int height = WorkSpace.getProperty(SystemUserOptions.Height)
        .integerValue();

    // divided into getting dimension and checking it!
    int xpos = WorkSpace.getProperty(SystemUserOptions.XPos).integerValue();
    try
    {
      double maxXPos = Toolkit.getDefaultToolkit().getScreenSize().getWidth();

      // A coordinate outside the primary screen falls back to zero: a stored x of 2500 on a
      // 1920-pixel screen becomes 0, while 1200 stays. The same rule applies to y below.
      if (xpos < 0 || xpos >= maxXPos)
        xpos = 0;
    }
    catch (Exception ex)
    {
      // If the screen size can't be read, for example in a headless JVM, the stored coordinate is
      // used unchecked.
      TRACER.error("could not parse the xpos!", ex);
    }

    int ypos = WorkSpace.getProperty(SystemUserOptions.YPos).integerValue();
    try
    {
      double maxYPos = Toolkit.getDefaultToolkit().getScreenSize()
          .getHeight();

      if (ypos < 0 || ypos >= maxYPos)
        ypos = 0;
    }
    catch (Exception ex)
    {
      TRACER.error("could not parse the ypos!", ex);
    }

    this.setLocation(xpos, ypos);
    this.setSize(width, height);
  }

  public static boolean isInstantiated()
  {
    return myIsInstantiated;
  }

  public static void handleLocales()
  {
    Locale currentLocale = Locale.getDefault();
    // The bundle is loaded with the default locale in effect before this method changes it; the
    // language picked below only selects the key prefix used by getLangString.
    myRB = ResourceBundle.getBundle(
        "com.velnonex.ibis.utils.IBISTextResource", currentLocale);

    String systemLanguage = null;
    try
    {
      systemLanguage = WorkSpace.getProperty(SystemUserOptions.SystemLanguage).getStringValue();
    }
    catch (Exception ex)
    {
      // in case of setting the language during login it is not possible to receive a property
    }

    // A saved system language is taken as it is. Without one, the JVM language is used when it is
    // one of the six supported codes, else "en": a default locale of nl_NL gives "en", fr_CA gives
    // "fr".
    if (StringUtil.isSet(systemLanguage))
    {
      myLanguageString = systemLanguage;
    }
    else
    {
      myLanguageString = currentLocale.getLanguage();
      if (!"de".equals(myLanguageString) && !"en".equals(myLanguageString)
          && !"fr".equals(myLanguageString)
          && !"es".equals(myLanguageString)
          && !"it".equals(myLanguageString)
          && !"pt".equals(myLanguageString))
      {
        myLanguageString = "en";
      }
    }
    // Makes the JVM default locale match, which changes later default-locale formatting and bundle
    // lookups throughout the process.
    if ("de".equals(myLanguageString))
    {
      Locale.setDefault(Locale.GERMAN);
    }
    else if ("fr".equals(myLanguageString))
    {
      Locale.setDefault(Locale.FRENCH);
    }
    else if ("es".equals(myLanguageString))
    {
      Locale.setDefault(ES_Locale);
    }
    else if ("it".equals(myLanguageString))
    {
      Locale.setDefault(Locale.ITALIAN);
    }
    else if ("pt".equals(myLanguageString))
    {
      Locale.setDefault(PT_Locale);
    }
    else
    {
      Locale.setDefault(Locale.ENGLISH);
    }
    // set the language in static IBISUtilsHandler class
    IBISUtilsHandler.myLanguageString = myLanguageString;
    // Reload the Language Resource in the JLabels
    SetLanguageAction.reloadSwingLanguageResources();
  }

  /**
   * Lookup in the current language; see the private overload for the fallback order.
   */
  public static String getLangString(String keyString)
  {
    return getLangString(keyString, myLanguageString);
  }

  /**
   * Tries "<language>-<key>", then "en-<key>", and returns a single space when both fail. For key
   * "Question" with language "fr" it looks up "fr-Question", then "en-Question"; any exception,
   * including a null bundle, just moves to the next step.
   */
  private static String getLangString(String keyString, String language)
  {
    // the language depending entry (e.g. de-Saver) is tested first
    try
    {
      return myRB.getString(language + "-" + keyString);
    }
    catch (Exception ex)
    {
    }

    // either the language key doesn't exist or no language tag was found
    // -> use the English key-text as default string
    try
    {
      return myRB.getString("en" + "-" + keyString);
    }
    catch (Exception ex)
    {
    }

    // the key was not found for 'en' neither. Probably the property text is
    // missing
    // return " " instead of null.
    return " ";
  }

  /**
   * A null array returns the raw text; otherwise MessageFormat fills {0}, {1} and so on, and as
   * usual for MessageFormat single quotes in the text act as escapes and must be doubled to
   * appear.
   */
  public static String getLangString(String keyString, Object[] o)
  {
    String string = getLangString(keyString);
    if (o == null)
    {
      return string;
    }
    return MessageFormat.format(string, o);
  }

  /**
   * update the Title for the Client Toolset, taken from the ServerId and the URL
   * given in the Login Dialog
   */
  private void updateToolsetTitle()
  {
    // this String contains the ServerName from ServerProperties
    String currentServerId = ServerConfiguration.getServerID();
    // ConnectionData contains the ServerURL and other Connection related
    // Parameters such as username and usergroup
    ConnectionData connectionData = CurrentUser.getConnectionData();
    String[] url = connectionData.getServerURL().split(":");
    String port = "";
    // more than 2 means there is a : in the second token -> port number
    if (url.length > 2)
    {
      port = " : "
          + url[2].substring(0, url[2].indexOf("/"));
      // the toolset is speaking SSL with the server
      if (connectionData.isSSL())
        port += "(SSL)";
    }
    this.setTitle(currentServerId + port);
  }

  public BuildingGuiDialog getProgressDialog()
  {
    return progressDialog;
  }

  public void setMenuAndToolBar(String pluginClass)
  {
    if (TRACER.isDebugEnabled())
    {
      TRACER.debug("setMenuAndToolBar(pluginClass=" + pluginClass + ")");
    }
    // Requests arriving while the tabs are being rebuilt are dropped, since tab indices don't
    // match myMainPlugins then.
    if (myInitIsRunning)
      return;

    int oldSelectedTabbedPaneIndex = this.mainTabbedPane
        .getSelectedIndex();
    int newSelectedTabbedPaneIndex = getTabbedPaneIndexForMainPlugin(pluginClass);
    if (newSelectedTabbedPaneIndex == -1)
      return;

    // Selecting another tab fires TabbedPaneStateChangeListener, which already rebuilds the
    // toolbar; the call below also covers the tab that is already selected, so a switch rebuilds
    // the toolbar twice.
    if (oldSelectedTabbedPaneIndex != newSelectedTabbedPaneIndex)
      // a different TabbedPane is requested
      this.mainTabbedPane.setSelectedIndex(newSelectedTabbedPaneIndex);

    setMenuAndToolBar();
  }

  /*
   * true to show the MyDoggy tool window, false to hide it
   */
  public void showSearchWindow(boolean show)
  {
    // Works only after a completed initialization, since the search window is registered in
    // doInitializeToolsetProcessing.
    myGlobalSearchWindow.setVisible(show);
    myGlobalSearchWindow.setActive(show);
  }

  public int getTabbedPaneIndexForMainPlugin(String pluginClass)
  {
    if (StringUtil.isNotSet(pluginClass))
      return -1;

    // Matches the exact runtime class name of each tab component, so a subclass of the named class
    // doesn't match; the first match wins, and a blank name or no match gives -1.
    for (int i = 0; i < mainTabbedPane.getTabCount(); i++)
    {
      if (pluginClass.equals(mainTabbedPane.getComponentAt(i).getClass()
          .getName()))
        return i;
    }
    return -1;
  }

  /**
   * Matches the visible tab title exactly and returns the class name of that tab's component, or
   * null.
   */
  public String getMainTabbedPaneClientPluginClass(String tabName)
  {
    if (StringUtil.isNotSet(tabName))
      return null;

    for (int i = 0; i < mainTabbedPane.getTabCount(); i++)
    {
      if (tabName.equals(mainTabbedPane.getTitleAt(i)))
        return mainTabbedPane.getComponentAt(i).getClass().getName();
    }
    return null;
  }

  public boolean isTabbedPaneSelected(String mainPluginClass)
  {
    if (TRACER.isDebugEnabled())
      TRACER.debug("isTabbedPaneSelected(pluginClass=" + mainPluginClass
          + ")");

    int currentSelectedTabbedPaneIndex = mainTabbedPane
        .getSelectedIndex();
    int pluginTabbedPaneIndex = getTabbedPaneIndexForMainPlugin(mainPluginClass);
    // False when nothing is selected, when the class has no tab, or when another tab is selected.
    return ((currentSelectedTabbedPaneIndex != -1)
        && (pluginTabbedPaneIndex != -1) && (currentSelectedTabbedPaneIndex == pluginTabbedPaneIndex));
  }

  public IBISJToolBar getCurrentToolBar()
  {
    return this.toolbarPanel.getToolbar();
  }

  public IBISJTabbedPane getTabbedPane()
  {
    return mainTabbedPane;
  }

  public List<String> getMainPluginNames()
  {
    // Snapshot of the names in tab order; later changes to myMainPlugins aren't reflected.
    return myMainPlugins.stream().map(I_IBISClientPluginInterface::getPluginName)
        .collect(Collectors.toUnmodifiableList());
  }

  public void setMenuAndToolBar()
  {
    int selectedTabbedPane = mainTabbedPane.getSelectedIndex();
    if (TRACER.isDebugEnabled())
    {
      TRACER.debug("setMenuAndToolBar(): selectedTabbedPane="
          + selectedTabbedPane);
    }

    // Index -1 occurs while the tabbed pane is emptied during reinitialization, and returning here
    // keeps the lookup below from reading the list then.
    if (selectedTabbedPane == -1)
      return;

    // Relies on tab i holding myMainPlugins entry i, which holds because the tabs are added in
    // list order.
    I_IBISClientPluginInterface plugin = myMainPlugins
        .get(selectedTabbedPane);

    setToolBar(plugin);
  }

  private void setToolBar(I_IBISClientPluginInterface plugin)
  {
    // The toolbar is rebuilt from scratch on each tab change: the plugin adds its own items, then
    // the shared busy indicator is appended at the east and hidden until longRunner reports work.
    this.toolbarPanel.getToolbar().removeAll();
    plugin.initializeToolBar(toolbarPanel.getToolbar());

    IBISJPanel longRunnerPanel = new IBISJPanel(new BorderLayout());
    longRunnerPanel.setOpaque(false);

    // Adding a Swing component removes it from its previous parent, so the single static indicator
    // moves out of the previous toolbar content.
    longRunnerPanel.add(IBISConfigurationSuite.longRunner, BorderLayout.EAST);
    toolbarPanel.getToolbar().add(longRunnerPanel);
    IBISConfigurationSuite.longRunner.setVisible(false);

    toolbarPanel.showToolbar();
  }

  public boolean isWorkbenchStartup()
  {
    // True until the first initialization has added at least one main plugin, and again briefly
    // while a reinitialization has cleared the list.
    return myMainPlugins.isEmpty();
  }

  private class TabbedPaneStateChangeListener implements ChangeListener
  {
    @Override
    public void stateChanged(ChangeEvent event)
    {
      // only react on changes of the tabbed pane itself
      if (event.getSource() instanceof IBISJTabbedPane)
      {
        if (TRACER.isDebugEnabled())
        {
          TRACER.debug("TabbedPaneStateChangeListener.stateChanged(event=...) "
              + "start (selected tab="
              + mainTabbedPane.getSelectedIndex() + ")");
        }

        // reset menu to show the current active tab
        setMenuAndToolBar();

        if (TRACER.isDebugEnabled())
        {
          TRACER.debug("TabbedPaneStateChangeListener.stateChanged(event=...) "
              + "finished");
        }
      }
    }

  }

  /**
   * Initialize the toolset in a background worker, showing a progress dialog.
   *
   * @param relogin true if this is a (re)login
   * @param forceLoginDialog true to always show the login dialog
   */
  public void initializeToolset(boolean relogin, boolean forceLoginDialog)
  {
    if (TRACER.isDebugEnabled())
    {
      TRACER.debug("initializeToolset(relogin=" + relogin
          + ", forceLoginDialog=" + forceLoginDialog + ") start");
    }

    String infoText = (relogin) ? getLangString("LoginProgressInfo")
        : getLangString("ReinitializationProgressInfo");

    // A new modal dialog for every run; BuildingGui disposes it in its finally block.
    progressDialog = new BuildingGuiDialog(this, infoText);
    progressDialog.pack();

    IBISConfigurationSuite.BuildingGui worker = new IBISConfigurationSuite.BuildingGui(
        progressDialog, relogin, forceLoginDialog);

    // Returns right after starting the worker; login, teardown and rebuilding run on the worker
    // thread, so callers can't rely on the new tabs once this returns.
    worker.execute();

    if (TRACER.isDebugEnabled())
    {
      TRACER.debug("initializeToolset() finished");
    }
  }

  /**
   * Modal progress window titled with the "please wait" text; its ProgressPanel receives step
   * texts and percentages from doInitializeToolsetProcessing.
   */
  private class BuildingGuiDialog extends JDialog
  {
    private final ProgressPanel progressPanel;

    public BuildingGuiDialog(JFrame parent, String infoText)
    {
      super(parent, getLangString("ProgressPleaseWait"), true);
      progressPanel = new ProgressPanel(infoText);
      getContentPane().add(progressPanel, BorderLayout.CENTER);
      // The window can't be closed by the user; only the worker's dispose ends it.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      setResizable(false);
    }

    public ProgressPanel getPanel()
    {
      return progressPanel;
    }
  }

  private class BuildingGui extends SwingWorker<Void, Void>
  {
    private final BuildingGuiDialog progressDialog;
    private final boolean relogin;
    /**
     * Not final because the invalid additional user group case sets it and retries the loop with
     * the login dialog forced.
     */
    private boolean forceLoginDialog;

    public BuildingGui(BuildingGuiDialog progressDialog, boolean relogin,
        boolean forceLoginDialog)
    {
      this.progressDialog = progressDialog;
      this.relogin = relogin;
      this.forceLoginDialog = forceLoginDialog;
    }

    @Override protected Void doInBackground() throws Exception
    {

      boolean doInit = true;
      // The loop normally runs once; the continue in the catch for an invalid additional user
      // group is the only path that goes round again.
      while (doInit == true)
      {
        try
        {
          // Event handling is switched off for a relogin and switched back on at the end of a
          // successful run or when the login is cancelled.
          if (!myFirstToolsetInitialization)
          {
            // disable event handling only, if this is a relogin
            IBISEventWorkerThread.getInstance().setEnabled(false);
          }
          String javaVersion = System.getProperty("java.version");
          if (!IBISVersion.isJREVersionSupported(javaVersion))
          {
            String javaHome = System.getProperty("java.home");
            // When the warning returns 0, doExit ends the process; any other answer carries on
            // with the unsupported JRE.
            if (IBISMessage.getInstance()
                .showIncompatibleJREWarning(javaVersion, javaHome) == 0)
            {
              doExit();
            }
          }

          // Before a relogin replaces the session, saveUsersLocalWork stores the selected tab,
          // saves properties and sends SHUTDOWN_EVENT, and the user list is marked for reload.
          if (relogin && (!myFirstToolsetInitialization))
          {
            saveUsersLocalWork();
            UserConfigPanel.forceUserListReload();
          }
          LoginEntry chosenLoginEntry = null;

          /*
           * force login dialog or there was no login with the user? Show login dialog
           */
          if ((forceLoginDialog) || (StringUtil.isNotSet(CurrentUser.getPassword())))
          {
            myLoginIsRunning = true;

            final SimpleLoginDialog loginDialog = new SimpleLoginDialog(getParentFrame());
            final AdvancedLoginDialog advancedLoginDialog = new AdvancedLoginDialog(getParentFrame());

            // The dialogs must be built and shown on the event thread, so this worker thread
            // blocks on the latch until the lambda has finished showing them.
            CountDownLatch doProceedLogin = new CountDownLatch(1);
            SwingUtilities.invokeLater(() -> {
              boolean showAdvancedDialog = WorkSpace.getBooleanProperty(
                  SystemUserOptions.ShowAdvancedLoginDialogOnStartup);

              if (!showAdvancedDialog)
              {
                loginDialog
                    .setLocationRelativeTo(IBISConfigurationSuite.this);
                loginDialog.setVisible(true);
                // The simple dialog can ask for the advanced one, which is then shown after it;
                // with ShowAdvancedLoginDialogOnStartup set, only the advanced dialog is shown.
                showAdvancedDialog = loginDialog.showAdvancedLoginDialog();
              }

              if (showAdvancedDialog)
              {
                loginDialog.setShowAdvancedDialog();
                advancedLoginDialog.setLocationRelativeToOwner();
                advancedLoginDialog.setVisible(true);

                doProceedLogin.countDown();
              }
              else
              {
                doProceedLogin.countDown();
              }
            });
            doProceedLogin.await();

            myLoginIsRunning = false;
            isReLogin = false;

            backgroundPanel.stopImageAnimation();

            // Counts as cancelled when the simple dialog was cancelled without asking for the
            // advanced one, or when the advanced one was requested and then cancelled.
            boolean loginCancelled = (loginDialog.isCanceled() && !loginDialog
                .showAdvancedLoginDialog())
                || (loginDialog.showAdvancedLoginDialog() && advancedLoginDialog
                .isCanceled());
            // On cancel the previous session stays as it was: event handling is re-enabled and the
            // worker returns without any teardown; the finally block still disposes the progress
            // dialog.
            if (loginCancelled)
            {
              IBISEventWorkerThread.getInstance().setEnabled(true);
              return null;
            }

            if (!myFirstToolsetInitialization
                && IBISEventWorkerThread.getInstance()
                .existsSubscription())
              IBISEventWorkerThread.getInstance().unsubscribeGUI();

            // get the login data !
            chosenLoginEntry = loginDialog.showAdvancedLoginDialog() ? advancedLoginDialog
                .getLoginEntry() : loginDialog.getLoginEntry();
            CurrentUser.setConnectionData(chosenLoginEntry
                .getConnectionData().copy());

            CurrentUser.killHijacker();
            // A login entry without a user group ends any additional user group switch carried
            // over from the previous session.
            if (StringUtil.isNotSet(chosenLoginEntry.getConnectionData()
                .getUserGroup()))
              CurrentUser.resetUsingAdditionalUserGroup();

            // Make sure we get a new client and reset the server configuration
            CurrentUser.clearPreviousServer();
            IBISClient.release();
            // The chosen server URL moves to the top of the URL list offered in the login dialog.
            addUrlToUrlList4Login(CurrentUser.getUrl());


            // The chosen language is stored and applied before any further text of this run is
            // looked up.
            WorkSpace.setProperty(SystemUserOptions.Language, chosenLoginEntry.getLanguage());
            handleLocales();
          }

          // unsubscribe only, if this is a relogin
          if (!myFirstToolsetInitialization)
          {
            if (IBISEventWorkerThread.getInstance().existsSubscription())
              IBISEventWorkerThread.getInstance().unsubscribeGUI();
          }

          // Teardown runs in order: shortcut processors and focus listeners are removed, then
          // DESTRUCTOR_EVENT goes out synchronously to the observers still registered so they drop
          // their old state, then the menu bar helper is cleared.
          Destructor.removeAllRegisteredMyDoggyShortcutProcessors();
          Destructor.removeAllRegisteredMyDoggyFocusOwnerListener();
          ObservationManager.notifySync(DESTRUCTOR_EVENT);
          IBISMenuBarHelper.getInstance().clear();

          // Unregistering comes after the notification so that observers still receive it, and
          // RESTART_EVENT is registered again because unregisterAll removed this frame as well.
          ObservationManager.unregisterAll();
          ObservationManager.register(RESTART_EVENT, IBISConfigurationSuite.this);

          try
          {
            WorkSpace.initUser(CurrentUser.getUrl(), CurrentUser.getName());
          }
          catch (MissingWorkingDirectoryException ex)
          {
            // Each working-directory failure shows a warning and ends the process with its own
            // exit code.
            IBISMessage.getInstance().showWarning(
                IBISConfigurationSuite.this,
                IBISConfigurationSuite.getLangString("MissingWorkingDirectory")
                    + " '" + ex.getWorkingDirectory() + "'. "
                    + IBISConfigurationSuite.getLangString("AccessHelp"),
                IBISConfigurationSuite.getLangString("ErrorMessage"));

            System.exit(EXIT_CODE_MISSING_WORKING_DIRECTORY);
          }
          catch (InaccessibleWorkingDirectoryException ex)
          {
            IBISMessage.getInstance().showWarning(
                IBISConfigurationSuite.this,
                IBISConfigurationSuite.getLangString("NoAccessTo")
                    + " '" + ex.getInaccessibleFilepath() + "'. "
                    + IBISConfigurationSuite.getLangString("AccessHelp"),
                IBISConfigurationSuite.getLangString("ErrorMessage"));

            System.exit(EXIT_CODE_NO_ACCESS_WORKING_DIRECTORY);
          }
          CountDownLatch doProceedAfterTabbedPaneUpdate = new CountDownLatch(1);
          SwingUtilities.invokeLater(() -> {
            // The first run creates the pane, adds it to the frame centre and attaches the change
            // listener; later runs reuse that pane.
            boolean needToCreateTabbedPane = IBISConfigurationSuite.this.mainTabbedPane == null;

            if (needToCreateTabbedPane)
            {
              IBISConfigurationSuite.this.mainTabbedPane = new IBISJTabbedPaneSwitchable(
                  SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
              IBISConfigurationSuite.this.mainTabbedPane.setComponentName("MainPlugins");
              IBISConfigurationSuite.this.mainTabbedPane.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
              getContentPane().add(IBISConfigurationSuite.this.mainTabbedPane, BorderLayout.CENTER);
              IBISConfigurationSuite.this.mainTabbedPane
                  .addChangeListener(new TabbedPaneStateChangeListener());
            }
            else
            {
              // Deselecting first makes the change listener see index -1, so setMenuAndToolBar
              // returns without reading plugins; removeAll then drops every old tab.
              IBISConfigurationSuite.this.mainTabbedPane.setSelectedIndex(-1);
              IBISConfigurationSuite.this.mainTabbedPane.removeAll();
            }
            if (IBISSystemProperties.isActivateUIDebugModeSet())
            {
              String actionMapKey = "DEBUG_LF_KEYS";
              // In UI debug mode Ctrl+Shift+U anywhere in the focused window opens
              // DebugLookAndFeelKeysAction for the tabbed pane.
              IBISConfigurationSuite.this.mainTabbedPane
                  .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                  .put(KeyStroke.getKeyStroke(KeyEvent.VK_U,
                      InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), actionMapKey);
              IBISConfigurationSuite.this.mainTabbedPane.getActionMap()
                  .put(actionMapKey,
                      new DebugLookAndFeelKeysAction(IBISConfigurationSuite.this.mainTabbedPane));
            }
            doProceedAfterTabbedPaneUpdate.countDown();
          });
          doProceedAfterTabbedPaneUpdate.await();


          CountDownLatch doProceedAfterGlobalSearchManagerUpdate = new CountDownLatch(1);
          SwingUtilities.invokeLater(() -> {
            // Init the MyDoggy
            // ToolWindowManager when not already initialized

            boolean needToCreateGlobalSearchManager = IBISConfigurationSuite.this.myGlobalSearchManager == null;
            if (needToCreateGlobalSearchManager)
            {
              IBISConfigurationSuite.this.myGlobalSearchManager = new MyDoggyToolWindowManager();
            }
            else
            {
              // unregister all tool windows
              if (IBISConfigurationSuite.this.myGlobalSearchWindow != null)
              {
                // Listeners from the previous search window registration are detached before all
                // tool windows are unregistered, so the window can be registered again later in
                // this run.
                for (PropertyChangeListener listener : (myGlobalSearchWindow.getPropertyChangeListeners()))
                {
                  myGlobalSearchWindow
                      .removePropertyChangeListener(listener);
                }
              }
              IBISConfigurationSuite.this.myGlobalSearchManager.unregisterAllToolWindow();
            }

            doProceedAfterGlobalSearchManagerUpdate.countDown();
          });
          doProceedAfterGlobalSearchManagerUpdate.await();
          // Static panel references from the previous session are cleared before plugins are
          // created again.
          BasePanel.setWorkflowPanel(null);
          BasePanel.setModuleEditorPanel(null);
          BasePanel.setUserPanel(null);
          BasePanel.setUserRolePanel(null);
          BasePanel.setProcessRolePanel(null);
          ModuleEditorWizard.clearCachedModulePlugins();

          IBISConfigurationSuite.this.myMainPlugins.clear();

          try
          {
            if (TRACER.isDebugEnabled())
            {
              TRACER.debug("initializeServerConfiguration()");
            }

            // Server configuration is reloaded on every run; login profiles are updated only when
            // a dialog login produced chosenLoginEntry.
            ServerConfiguration.initialize(new ServerConfigurationHandler());
            if (chosenLoginEntry != null){
              // update the login profiles depending on whether the server
              // allows saving the password
                boolean toolsetPasswordSavingPossible = ServerConfiguration.getProperty(ServerConfiguration.UserClientPasswordStoring).booleanValue();
                profilesHandler.updateEntries(chosenLoginEntry.getConnectionData().getServerURL(), toolsetPasswordSavingPossible);
            }
          }
          catch (Exception ex)
          {
            TRACER.error("initializeToolset()", ex);
            // Any failure here becomes GeneralConnectionProblem, which the outer catch turns into
            // EXIT_CODE_GENERAL_FAILURE.
            throw new VelnonexException("GeneralConnectionProblem", ex);
          }
          try
          {
            // A modal dialog shown on the event thread runs a nested event loop, so the
            // invokeLater and invokeAndWait calls made by doInitializeToolsetProcessing still run
            // while it is open.
            SwingUtilities.invokeLater(() -> {
              progressDialog.setLocationRelativeTo(IBISConfigurationSuite.this);
              progressDialog.setVisible(true);
            });

            IBISConfigurationSuite.this.doInitializeToolsetProcessing(progressDialog.getPanel());
          }
          catch (Exception e)
          {
            // Only a failure mentioning "AdditionalUserNotValidForUser" is handled here: an error
            // is shown and the login dialog is forced. Every other exception propagates as an
            // VelnonexException and ends the process below.
            if (e.getMessage() == null || !e.getMessage().contains("AdditionalUserNotValidForUser"))
            {
              if (e instanceof VelnonexException)
              {
                throw e;
              }
              else
              {
                throw new VelnonexException("GeneralConnectionProblem", e);
              }
            }
            else
            {
              // toolset was created with additional user, but user itself
              // not allowed to use additional user
              forceLoginDialog = true;
              IBISMessage.getInstance().showError(e);
              continue;
            }
          }
          // The first run only touches the event worker instance; later runs re-enable it below
          // instead.
          if (myFirstToolsetInitialization)
          {
            IBISEventWorkerThread.getInstance();
          }

          // Notification bell and repaint must happen on the event thread; the worker waits so the
          // flags below change only after the UI is updated.
          CountDownLatch doProceedAfterUiUpdate = new CountDownLatch(1);
          SwingUtilities.invokeLater(() -> {
            // Update the notification bell icon
            IBISConfigurationSuite.this.updateNotificationButton();

            // Update UI
            invalidate();
            repaint();
            doProceedAfterUiUpdate.countDown();
          });
          doProceedAfterUiUpdate.await();

          if (myFirstToolsetInitialization)
          {
            myFirstToolsetInitialization = false;
          }
          else
          {
            IBISEventWorkerThread.getInstance().setEnabled(true);
          }
        }
        catch (VelnonexException ex)
        {
          // Every VelnonexException, including the rethrown ones from above, shows an error and
          // ends the process.
          TRACER.error("Failed to initialize UI", ex);
          IBISMessage.getInstance().showError(ex);
          System.exit(EXIT_CODE_GENERAL_FAILURE);
        }
        finally
        {
          // Runs on every path, including the cancel return and the continue; Swing allows the
          // disposed dialog to be shown again on the next pass.
          CountDownLatch doProceed = new CountDownLatch(1);
          SwingUtilities.invokeLater(() -> {
            progressDialog.dispose();
            doProceed.countDown();
          });
          doProceed.await();
        }
        doInit = false;
      }
      // Ends the background animation with the default image after a completed run; a cancelled
      // login returns from inside the loop and doesn't reach this line.
      backgroundPanel.setDefaultBackgroundImage();

      return null;
    }
  }

  public void updateNotificationButton()
  {
    // Only direct children of the toolbar are checked, so a bell button nested in a sub-panel
    // isn't refreshed.
    Component[] toolBarComponents = this.getCurrentToolBar().getComponents();
    for (Component toolBarComponent : toolBarComponents)
    {
      if (toolBarComponent instanceof IBISNotificationBellButton)
      {
        ((IBISNotificationBellButton) toolBarComponent).refresh();
      }
    }
  }

  private static class ProgressPanel extends IBISJPanel
  {
    private static final long serialVersionUID = 1872237902179553084L;

    /**
     * Bar range matching the percentages used by doInitializeToolsetProcessing.
     */
    private static final int MINIMUM = 0;
    private static final int MAXIMUM = 100;

    private final JLabel progressStatusField;
    private final IBISJProgressBar progressBar;

    ProgressPanel(String infoText)
    {
      final DialogTitlePanel infoPanel = new DialogTitlePanel(infoText, "");

      final IBISJPanel progressPanel = new IBISJPanel(new PropertyLayout(10,
          20));
      progressPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 10));

      final JLabel actionLabel = new JLabel(getLangString("LoginProgressAction"));
      progressStatusField = new JLabel("");
      progressPanel.add(actionLabel);
      progressPanel.add(progressStatusField);

      final JLabel progressLabel = new JLabel(getLangString("LoginProgressProgress"));
      progressBar = IBISComponentFactory
          .createHorizontalProgressBar(MINIMUM, MAXIMUM)
          .withName("Initialization");

      progressPanel.add(progressLabel);
      progressPanel.add(progressBar);

      /* Build GUI */
      setLayout(new BorderLayout(6, 6));
      setPreferredSize(new Dimension(350, 130));
      add(infoPanel, BorderLayout.NORTH);
      add(progressPanel, BorderLayout.CENTER);
    }

    /**
     * Called from the worker thread; the text and value changes are queued to the event thread, so
     * they show up in call order.
     */
    public synchronized void setActionNote(String note)
    {
      SwingUtilities.invokeLater(() -> progressStatusField.setText(note));
    }

    public synchronized void setProgress(int current)
    {
      SwingUtilities.invokeLater(() -> progressBar.setValue(current));
    }
  }

  void doInitializeToolsetProcessing(ProgressPanel frame) throws Exception
  {
    // Fills CurrentUser from the server's init vector, loads plugin and profile data, checks
    // versions, instantiates the allowed client plugins, adds them as tabs, registers the search
    // window and restores saved state, moving the bar from 1 to 100 along the way.
    myInitIsRunning = true;

    frame.setActionNote(getLangString("LoginProgressStepInitialize"));
    frame.setProgress(1);
    frame.setProgress(4);

    frame.setActionNote(getLangString("LoginProgressStepUserData"));

    // Stays empty when no client instance is available; that leaves myMainPlugins empty, and the
    // method ends with WrongUserConfiguration.
    List<String> userClientPluginClasses = Collections.emptyList();
    CurrentUser.clearPluginData();

    I_IBISClientInterface client = IBISClient.getInstance();
    if (client != null)
    {
      // get user configuration data
      IBISUserEntity user = client.getUser(CurrentUser.getName());
      // The connection's user name is replaced by the name stored on the server.
      CurrentUser.getConnectionData().setUserName(user.getUserName());

      String objectName = CurrentUser.getClientUID();
      // With an additional user group in use the requested object becomes "<client
      // UID>@@@SwitchUserGroup<group>", so the server answers for the switched group.
      if (CurrentUser.isUsingAdditionalUserGroup()
          || CurrentUser.isLoginAdditionalUserGroupSet())
      {
        objectName += "@@@SwitchUserGroup"
            + CurrentUser.getUsedAdditionalUserGroup();
      }

      // Positional vector: 0 user entity XML, 1 user group entity XML, 2 plugin XML, 3 profiles
      // XML, 4 server version, 5 server IP, 6 client-server mode, 7 build branch, 8 build time, 9
      // temp directory, 10 external identity provider flag; entries 0 to 3 are read without a size
      // check.
      List<String> initVector = client.getObjectList(
          CurrentUser.getName(), objectName, "toolset_init");
      frame.setProgress(15);
      String userEntityString = initVector.get(0);

      // LoginUser? -> Set information also for the local user
      IBISUserEntity loginUserEntity = new IBISUserEntity();
      loginUserEntity.fromXMLString(userEntityString);

      CurrentUser.setAdditionalGroups(loginUserEntity
          .getAdditionalUserGroups());

      CurrentUser.setRole(loginUserEntity.getRole());
      CurrentUser.setProcessRoles(loginUserEntity.getProcessRoles());
      // A user counts as LDAP when the stored DN is not the empty string.
      CurrentUser.setIsLDAPUser(!"".equals(loginUserEntity
          .getWholeUserDN()));

      CurrentUser.setEmail(loginUserEntity.getEmail());

      // the user is special if an additional user group is used and
      // the server extends the visibility
      CurrentUser
          .setIsSpecialUser(CurrentUser.isUsingAdditionalUserGroup()
              && ServerConfiguration.getProperty(
              ServerConfiguration.UserExtendVisibilty)
              .copy().getBoolean());

      // keep the primary user group unless an additional one is used
      // without being set at login
      if (!CurrentUser.isUsingAdditionalUserGroup()
          || CurrentUser.isLoginAdditionalUserGroupSet())
      {
        CurrentUser.setPrimaryUserGroup(loginUserEntity.getUserGroup());
      }

      if (TRACER.isDebugEnabled())
      {
        TRACER.debug("Found loginRole=" + CurrentUser.getRole()
            + ", userGroup=" + CurrentUser.getGroup());
      }

      String userGroupEntityString = initVector.get(1);

      // LoginUserGroup? -> Set information also for the local user group
      IBISUserEntity loginUserGroupEntity = new IBISUserEntity();
      loginUserGroupEntity.fromXMLString(userGroupEntityString);
      // The group entity stores the group's own name as its user name and its parent group as its
      // user group.
      CurrentUser.setGroup(loginUserGroupEntity.getUserName());
      CurrentUser.setSuperGroup(loginUserGroupEntity.getUserGroup());
      if (TRACER.isDebugEnabled())
      {
        TRACER.debug("Found userGroup="
            + loginUserGroupEntity.getUserName() + ", superUserGroup="
            + CurrentUser.getSuperGroup());
      }

      CurrentUser.setColumnList(loginUserEntity.getColumnList());
      CurrentUser.setFilterList(loginUserEntity.getFilterList());

      // sets up the class path for the installed plugins
      new IBISClassPathManager(WorkSpace.getDirectoyInstallPlugins());

      String pluginXMLString = initVector.get(2);

      // The plugin XML is turned back into bytes with the server encoding before PluginManager
      // parses it.
      ByteArrayInputStream XMlPluginStream = new ByteArrayInputStream(
          pluginXMLString.getBytes(ServerConfiguration
              .getServerEncoding()));
      PluginManager.getInstance().initialize(XMlPluginStream);
      ImageServer.getInstance().preloadPluginImages(
          PluginManager.getInstance().getPlugins());

      String profileXMLString = initVector.get(3);
      // A new profile engine replaces the one from the previous session.
      BasePanel.myProfileEngine = new ClientProfileEngine();
      BasePanel.myProfileEngine.setProfilesFromXMLString(profileXMLString);

      // Only initialize such plugins, which are allowed by profile. Server plugin
      // data of these plugins is kept for the current user.
      Set<String> userUseRights = BasePanel.getProfileEngine().getUseRights(CurrentUser.getRole());
      Map<String, PluginData> pluginsByPluginName = new HashMap<>();
      // Use rights that aren't plugin names give null from getPluginData and are dropped, so the
      // map holds only plugins the role may use.
      for (final String useRightOrPluginName : userUseRights)
      {
        PluginData pData = PluginManager.getInstance().getPluginData(useRightOrPluginName);
        if (pData != null)
        {
          pluginsByPluginName.put(useRightOrPluginName, pData);
        }
      }

      userClientPluginClasses = getUserClientPluginClasses(pluginsByPluginName);

      // Each allowed plugin with a server class is recorded in CurrentUser by group and name.
      for (PluginData pData : pluginsByPluginName.values())
      {
        String javaServerClass = pData.getServerJavaClass();
        if (StringUtil.isSet(javaServerClass))
        {
          CurrentUser.keepServerPluginData(pData.getPluginGroup(), pData.getPluginName(), javaServerClass);
        }
      }


      if (initVector.size() > 4)
      {
        try
        {
          // An unparsable version is logged and replaced by 3.0.0; when entry 4 is absent the
          // version from a previous run is kept.
          myServerVersion = IBISVersion.valueOf(initVector.get(4));
        }
        catch (Exception ex)
        {
          TRACER.error("doInitializeToolsetProcessing()", ex);
          myServerVersion = IBISVersion.valueOf("3.0.0");
        }
      }
      if (TRACER.isDebugEnabled())
      {
        TRACER.debug("myServerVersion=" + myServerVersion);
      }

      // BuildBranch and BuildTime of the server
      // *** be careful with changing the order ***
      if (initVector.size() > 7)
        myServerBuildBranch = initVector.get(7);
      else
        myServerBuildBranch = null;

      if (initVector.size() > 8)
        myServerBuildTime = initVector.get(8);
      else
        myServerBuildTime = null;

      if (initVector.size() > 9)
        myIbisTempDirectory = initVector.get(9);
      else
        myIbisTempDirectory = null;

      if (initVector.size() > 10)
        setIsExternalIdentityProvider(Boolean.valueOf(initVector.get(10)));
      else
        setIsExternalIdentityProvider(false);

      if (TRACER.isDebugEnabled())
      {
        TRACER.debug("myServerBuildBranch=" + myServerBuildBranch
            + ", myServerBuildTime=" + myServerBuildTime);
      }

      boolean serverVersionIsInvalid = checkServerVersion();

      boolean clientServerModeIsInvalid = false;
      // the toolset is not allowed to run outside the server machine
      // if the server is not running in client-server mode
      if (initVector.size() > 6)
      {
        try
        {
          String serverIPAddress = initVector.get(5);
          String clientServerMode = initVector.get(6);
          if (TRACER.isDebugEnabled())
          {
            TRACER.debug("serverIPAddress=" + serverIPAddress
                + ", clientServerMode=" + clientServerMode);
          }

          if ("false".equalsIgnoreCase(clientServerMode))
          {
            String toolsetIPAddress = "127.0.0.1";
            if (IBISUtilsHandler.getHostAddresses().length > 0)
            {
              toolsetIPAddress = IBISUtilsHandler.getHostAddresses()[0]
                  .getHostAddress();
            }

            if (TRACER.isDebugEnabled())
            {
              TRACER.debug("toolsetIPAddress=" + toolsetIPAddress);
            }

            if (!serverIPAddress.equals(toolsetIPAddress))
            {
              // toolset is not running on the server
              // *and* the server is not in client-server mode
              clientServerModeIsInvalid = true;
            }
          }
          else
          {
            if (TRACER.isDebugEnabled())
            {
              TRACER.debug("clientServerMode is not active");
            }
          }
        }
        catch (Exception ex)
        {
          // clientServerMode handling
          if (TRACER.isDebugEnabled())
          {
            TRACER.debug(
                "Exception clientServerMode handling ignored ...", ex);
          }
        }
      }

      // A version mismatch shows its warning in preference to the mode warning, and both cases end
      // the process with EXIT_CODE_INVALID_VERSION.
      if (serverVersionIsInvalid || clientServerModeIsInvalid)
      {
        // Server version does not match with client version
        if (serverVersionIsInvalid)
        {
          VelnonexException tmpException = new VelnonexException(
              "WrongServerVersion",
              IBISVersion.getActualVersion().toString(),
              myServerVersion.toString());
          IBISMessage
              .getInstance()
              .showWarning(
                  tmpException.getFormattedMessageForLog(),
                  getLangString("WrongServerVersionTitle"));
        }
        else
        {
          // clientServerMode is invalid
          VelnonexException tmpException = new VelnonexException(
              "WrongClientServerMode");
          IBISMessage
              .getInstance()
              .showWarning(
                  tmpException.getFormattedMessageForLog(),
                  getLangString("WrongClientServerModeTitle"));
        }

        TRACER.error("Invalid server version or invalid client server mode, exit :-(");

        // cancel initialization
        System.exit(IBISConfigurationSuite.EXIT_CODE_INVALID_VERSION);
      }
    }

    try
    {
      // Local versioning containers must be ready before modules load; a failure shows the stack
      // trace and exits with EXIT_CODE_NO_TAG_LIST.
      VersioningClient.initializeLocalContainers();
    }
    catch (Exception ex)
    {
      TRACER.error(ex.getMessage(), ex);
      IBISMessage.getInstance().showErrorStackTrace(this,
          getLangString("InternalError"), ex);

      System.exit(EXIT_CODE_NO_TAG_LIST);
    }

    // First delete the existing server modules
    ServerModules.getInstance().eventOccurred(
        IBISConfigurationSuite.DESTRUCTOR_EVENT, null);
    // Next reload the modules for the actual login user
    ServerModules.getInstance().loadModules();
    // delete also local modules
    LocalModules.getInstance().eventOccurred(
        IBISConfigurationSuite.DESTRUCTOR_EVENT, null);
    // Load all local modules
    LocalModules.getInstance().loadModules();

    frame.setProgress(30);
    frame.setActionNote(getLangString("LoginProgressStepMainPanels"));
    // update the caption after leaving this initializing run
    SwingUtilities.invokeLater(this::updateToolsetTitle);

    // tell the user about the mismatched versions between server and
    // client
    SwingUtilities.invokeLater(this::workbenchUpdatePopupIfVersionMismatch);

    myMainPlugins.clear();

    int size = userClientPluginClasses.size();
    // Progress runs from 30 toward 80: with 5 classes, class 3 gives 30 + (150 + 1) / 5 = 60. With
    // no classes the loop is skipped, so the division never sees zero.
    for (int cnt = 0; cnt < size; cnt++)
    {
      frame.setProgress(30 + ((50 * cnt + 1) / size));
      String pluginClientClass = null;

      try
      {
        // get client plugin tab class and instantiate it!
        pluginClientClass = userClientPluginClasses.get(cnt);

        if (TRACER.isDebugEnabled())
        {
          TRACER.debug("Looking for pluginClientClass:"
              + pluginClientClass);
        }

        // Plugin client classes are loaded by name, so each name must resolve through the class
        // loader at this point.
        Class<?> pClass = Class.forName(pluginClientClass);

        if (TRACER.isDebugEnabled())
        {
          TRACER.debug("Instantiate pluginClientClass="
              + pluginClientClass);
        }

        final I_IBISClientPluginInterface pluginObject = (I_IBISClientPluginInterface) pClass
            .getDeclaredConstructor().newInstance();

        // Module editor plugins are instantiated but never added as tabs, and a plugin that isn't
        // a BasePanel only produces a warning, because addPluginAsTab casts to BasePanel.
        if (!pluginObject.isModuleEditorPlugin())
        {
          if (!(pluginObject instanceof BasePanel))
          {
            IBISMessage.getInstance()
                .showWarning(getLangString("ClientPluginBasePanel"),
                    getLangString("WrongClientPluginImplementation"));
          }
          else
          {
            // everything seemed to work fine, the plugin is
            // instantiated,
            // initialized and can be added to the toolset
            SwingUtilities.invokeAndWait(() -> {
              // A lazy panel that would add no tab panes is skipped, so no empty main tab appears.
              boolean validMainPlugin = (!(pluginObject instanceof LazyTabbedPanePanel) ||
                  ((LazyTabbedPanePanel) pluginObject).willTabPanesBeAdded());
              if (validMainPlugin)
              {

                // add initialized plugin to list of
                // initialized main plugins
                frame.setActionNote(getLangString("LoginProgressStepMainPlugins.PluginName.Add",
                    new String[] { pluginObject.getPluginName()}));
                pluginObject.initialize();
                myMainPlugins.add(pluginObject);
                // When the plugin is accepted as a monitoring tab, a LoggingPanel follows it as a
                // further main plugin if that panel would show tabs.
                if (isMonitoringTab(pluginObject))
                {
                  if (new LoggingPanel().willTabPanesBeAdded())
                  {
                    myMainPlugins.add(new LoggingPanel());
                  }
                }

              }
            });
          }
        }
      }
      catch (NoClassDefFoundError | ClassNotFoundException ex)
      {
        // Per-plugin failures are logged and listed for the user through InstantMessagingDialog;
        // the loop carries on with the next class, and NoClassDefFoundError is an Error, which is
        // why it is caught by name.
        TRACER.info("Exception ignored: " + ex.getMessage(), ex);

        InstantMessagingDialog.addToolsetException(
            getLangString("ClientPluginClassNotFoundWithException"), ex);
      }
      catch (InstantiationException ex)
      {
        TRACER.info("Exception ignored: " + ex.getMessage(), ex);

        InstantMessagingDialog
            .addToolsetException(
                getLangString("ClientPluginClassInstantiationProblemWithException"),
                ex);
      }
      catch (Exception ex)
      {
        TRACER.info("Exception ignored: " + ex.getMessage(), ex);

        InstantMessagingDialog.addToolsetException(getLangString(
            "ClientPluginBasePanelWithException",
            new String[]
                {pluginClientClass}), ex);
      }
    }
    // check if only one plugin has to be added
    Class<?> currentTabbedPaneUI = mainTabbedPane.getUI().getClass();
    // Exactly one plugin gets the tabless UI, hiding the tab strip; zero or several get the look
    // and feel's own tabbed pane UI, unless the current UI class already fits.
    if (myMainPlugins.size() == 1)
    {
      // remove tabbed pane
      if (!currentTabbedPaneUI
          .isAssignableFrom(TablessTabbedPaneUI.class))
      {
        mainTabbedPane.setUI(new TablessTabbedPaneUI());
      }
    }
    else
    {
      // set the default java tabbed pane
      Class<? extends ComponentUI> defaultTabbedPaneUI = UIManager
          .getLookAndFeelDefaults()
          .getUIClass("TabbedPaneUI");
      if (defaultTabbedPaneUI != null
          && !currentTabbedPaneUI
          .isAssignableFrom(defaultTabbedPaneUI))
      {
        try
        {
          // The default UI is built through its first declared constructor with no arguments; a
          // failure only logs and keeps the current UI.
          mainTabbedPane
              .setUI((TabbedPaneUI) defaultTabbedPaneUI
                  .getDeclaredConstructors()[0].newInstance());
        }
        catch (Exception e)
        {
          TRACER.error(
              "Could not set the default tabbed pane ui: "
                  + defaultTabbedPaneUI
                  .getCanonicalName(), e);
        }
      }
    }

    frame.setActionNote(getLangString("LoginProgressStepMainPlugins"));
    frame.setProgress(80);

    mainTabbedPane.setVisible(true);

    size = myMainPlugins.size();
    // Progress runs from 80 toward 85: with 4 plugins, plugin 2 gives 80 + (10 + 1) / 4 = 82.
    for (int cnt = 0; cnt < size; cnt++)
    {
      frame.setProgress(80 + ((5 * cnt + 1) / size));
      try
      {
        final I_IBISClientPluginInterface pluginObject = myMainPlugins
            .get(cnt);
        final String pluginName = pluginObject.getPluginName();

        if (TRACER.isDebugEnabled())
        {
          TRACER
              .debug("adding main panel tab for pluginName = "
                  + pluginName + " ("
                  + pluginObject.getClass().getName() + ")");
        }
        // Each tab is added on the event thread; a failing plugin is logged and the rest are still
        // added.
        SwingUtilities.invokeAndWait(() -> {
          BasePanel basePanel = (BasePanel) pluginObject;
          basePanel.setComponentName(pluginName);
         basePanel.setToolTipText(pluginName);
          basePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5,
              5));
          addPluginAsTab(pluginName, basePanel);
      });
      }
      catch (Exception e)
      {
        // If a main plugin could not be added, do not
        // break the login process. Just try adding
        // all other main plugins

        TRACER.error(
            "Initialization exception ignored---> " + e.getMessage(), e);
      }
    }

    // Global search window
    frame.setActionNote(getLangString("LoginProgressStepSearchWindow"));
    frame.setProgress(83);
    // The search window is registered at the right anchor, using the same localized text as its id
    // and title, with no icon.
    myGlobalSearchWindow = myGlobalSearchManager.registerToolWindow(
        getLangString("Search.SearchPanel.WindowHeader"),
        getLangString("Search.SearchPanel.WindowHeader"), null,
        new SearchPanel(), ToolWindowAnchor.RIGHT);
    // Sizes derived from the search panel's preferred size: 300 by 600 gives a width of 305 and a
    // height of min(620, 500) = 500.
    final int preferredWindowWidth = (int) myGlobalSearchWindow
        .getComponent().getPreferredSize()
        .getWidth() + 5;
    final int preferredWindowHeight = Math.min(
        (int) myGlobalSearchWindow.getComponent().getPreferredSize()
            .getHeight() + 20, 500);

    // Type and anchor changes are stored and saved at once, so the next session restores them.
    myGlobalSearchWindow.addPropertyChangeListener(evt -> {
      if (evt.getPropertyName().equals("type"))
      {
        WorkSpace.setStringProperty(SearchOptions.WindowType,
            evt.getNewValue().toString());
        WorkSpace.saveProperties();
      }

      if (evt.getPropertyName().equals("anchor"))
      {
        WorkSpace.setStringProperty(SearchOptions.WindowAnchor,
            evt.getNewValue().toString());
        WorkSpace.saveProperties();

        // Don't want to keep window dimension switches when changing from a vertical
        // window orientation to a horizontal and vice versa
        if ((evt.getOldValue().equals(ToolWindowAnchor.TOP) || evt.getOldValue().equals(ToolWindowAnchor.BOTTOM))
            && (evt.getNewValue().equals(ToolWindowAnchor.LEFT) || evt.getNewValue().equals(ToolWindowAnchor.RIGHT)))
        {
          DockedTypeDescriptor desc = (DockedTypeDescriptor) myGlobalSearchWindow
              .getTypeDescriptor(ToolWindowType.DOCKED);
          desc.setDockLength(preferredWindowWidth);
        }
        if ((evt.getOldValue().equals(ToolWindowAnchor.LEFT) || evt.getOldValue().equals(ToolWindowAnchor.RIGHT))
            && (evt.getNewValue().equals(ToolWindowAnchor.TOP) || evt.getNewValue().equals(ToolWindowAnchor.BOTTOM)))
        {
          DockedTypeDescriptor desc = (DockedTypeDescriptor) myGlobalSearchWindow
              .getTypeDescriptor(ToolWindowType.DOCKED);
          desc.setDockLength(preferredWindowHeight);
        }
      }

      // abort a running search when the search window gets hidden
      if (evt.getPropertyName().equals("visible")
          && evt.getOldValue().toString().equals("true")
          && evt.getNewValue().toString().equals("false"))
      {
        try
        {
          SearchPanel sPanel = ((SearchPanel) ((ToolWindow) evt.getSource()).getComponent());
          if (sPanel.getSearchPerforming())
          {
            sPanel.abortSearch();
          }
        }
        catch (java.lang.ClassCastException ce)
        {
          // If the ToolWindow isn't a SearchPanel then don't do
          // anything.
          TRACER.debug("Exception. Unable to abort search.");
        }

      }
    });

    // The window is available, but no representative anchor button is shown for it.
    myGlobalSearchWindow.setAvailable(true);

    myGlobalSearchWindow.getRepresentativeAnchorDescriptor().setVisible(
        false);
    DockedTypeDescriptor dockedDesc = (DockedTypeDescriptor) myGlobalSearchWindow
        .getTypeDescriptor(ToolWindowType.DOCKED);
    dockedDesc.setIdVisibleOnTitleBar(false);
    dockedDesc.setDockLength(preferredWindowWidth);
    // A user-set dock length is stored only when it differs from both the preferred size and the
    // stored value: docked right with preferred 305 and stored 0, a drag to 400 stores 400, while
    // a reset to 305 stores nothing.
    dockedDesc.addPropertyChangeListener(evt -> {
      if (evt.getPropertyName().equals("dockLength"))
      {
        int newValue = (Integer) evt.getNewValue();

        if ((myGlobalSearchWindow.getAnchor() == ToolWindowAnchor.LEFT || myGlobalSearchWindow
            .getAnchor() == ToolWindowAnchor.RIGHT)
            && newValue != preferredWindowWidth
            && newValue != WorkSpace.getIntegerProperty(SearchOptions.DockLength))
        {
          WorkSpace.setIntegerProperty(SearchOptions.DockLength,
              newValue);
          WorkSpace.saveProperties();
        }

        if ((myGlobalSearchWindow.getAnchor() == ToolWindowAnchor.TOP || myGlobalSearchWindow
            .getAnchor() == ToolWindowAnchor.BOTTOM)
            && newValue != preferredWindowHeight
            && newValue != WorkSpace.getIntegerProperty(SearchOptions.DockLength))
        {
          WorkSpace.setIntegerProperty(SearchOptions.DockLength,
              newValue);
          WorkSpace.saveProperties();
        }
      }
    });

    FloatingTypeDescriptor floatDesc = (FloatingTypeDescriptor) myGlobalSearchWindow
        .getTypeDescriptor(ToolWindowType.FLOATING);

    // Set initial window size, limiting the height to 2/3 of the toolset's current height
    int height = (int) (this.getSize().getHeight() * 0.66);
    floatDesc.setSize(preferredWindowWidth, Math.min(
        preferredWindowHeight, height));
    // Floating size is recorded only while the window floats, location on every move; unlike the
    // type and anchor changes, saveProperties isn't called here.
    floatDesc.addPropertyChangeListener(evt -> {
      if (evt.getPropertyName().equals("size")
          && myGlobalSearchWindow.getType() == ToolWindowType.FLOATING)
      {
        Dimension dim = (Dimension) evt.getNewValue();
        WorkSpace.setIntegerProperty(SearchOptions.WindowHeight,
            (int) dim.getHeight());
        WorkSpace
            .setIntegerProperty(SearchOptions.WindowWidth, (int) dim
                .getWidth());
      }
      if (evt.getPropertyName().equals("location"))
      {
        Point point = (Point) evt.getNewValue();
        WorkSpace.setIntegerProperty(
            SearchOptions.WindowCoordinateX, (int) point.getX());
        WorkSpace.setIntegerProperty(
            SearchOptions.WindowCoordinateY, (int) point.getY());
      }
    });

    frame.setActionNote(getLangString("LoginProgressStepMainPlugins"));
    frame.setProgress(85);

    final int usePluginsAmount = myMainPlugins.size();
    for (int cnt = 0; cnt < usePluginsAmount; cnt++)
    {
      // Progress runs from 85 toward 100: with 3 plugins, plugin 2 gives 85 + (30 + 1) / 3 = 95.
      frame.setProgress(85 + ((15 * cnt + 1) / usePluginsAmount));

      try
      {
        final I_IBISClientPluginInterface pluginObject = myMainPlugins
            .get(cnt);
        if (TRACER.isDebugEnabled())
        {
          TRACER.debug("Restore Workspace main panel for pluginName = "
              + pluginObject.getPluginName());
        }

        // Each plugin restores its saved state on the event thread; a failure shows its stack
        // trace and the remaining plugins are still restored.
        SwingUtilities.invokeAndWait(pluginObject::restoreWorkSpace);
      }
      catch (Exception e)
      {
        // If a main plugin could not be restored, do not
        // break the login process. Just try restoring
        // all other main plugins

        TRACER.error(
            "Initialization exception ignored---> " + e.getMessage(), e);
        IBISMessage.getInstance().showErrorStackTrace(e);
      }
    }

    frame.setProgress(100);

    // after workspace was set check if login possible
    if (myMainPlugins.isEmpty())
      throw new VelnonexException("WrongUserConfiguration");

    // Selects the tab whose class name saveUsersLocalWork stored as LastMainPlugin; an unknown or
    // absent name leaves the selection alone.
    SwingUtilities.invokeLater(() -> {
      // and select the last main plugin suite plugin from last session
      String lastMainPlugin = WorkSpace.getProperty("LastMainPlugin");
      int tabbedPaneIndex = getTabbedPaneIndexForMainPlugin(lastMainPlugin);
      if (tabbedPaneIndex != -1)
      {
        // there is a previous selected tabbed pane and it is not the same
        // as the selected one
        if (tabbedPaneIndex != mainTabbedPane.getSelectedIndex())
          mainTabbedPane.setSelectedIndex(tabbedPaneIndex);
      }
    });

    // event triggered on server configuration modification (f.e. when admin is
    // changing server name)
    ServerConfiguration.addPropertyChangeListener(this);

    // Now we restore the window and splitpane positions of the current
    // workflow
    SwingUtilities.invokeLater(() -> {
      // Runs after the tab selection queued above, since the event thread works in queue order.
      if (BasePanel.getWorkflowPanel() != null)
      {
        BasePanel.getWorkflowPanel()
            .restoreDiagramWorkspaceSettings();
      }
    });

    // restore window behaviour and tool window anchor position of the global
    // search window
    SwingUtilities.invokeLater(() -> {
      // Stored anchor strings are compared with the anchor names; an unknown value keeps RIGHT,
      // and a type other than FLOATING means DOCKED.
      ToolWindowAnchor anchor = ToolWindowAnchor.RIGHT;
      if (WorkSpace.getProperty(SearchOptions.WindowAnchor)
          .getValue().equals(ToolWindowAnchor.LEFT.toString()))
      {
        anchor = ToolWindowAnchor.LEFT;
      }
      if (WorkSpace.getProperty(SearchOptions.WindowAnchor)
          .getValue().equals(ToolWindowAnchor.TOP.toString()))
      {
        anchor = ToolWindowAnchor.TOP;
      }
      if (WorkSpace.getProperty(SearchOptions.WindowAnchor)
          .getValue().equals(ToolWindowAnchor.BOTTOM.toString()))
      {
        anchor = ToolWindowAnchor.BOTTOM;
      }
      myGlobalSearchWindow.setAnchor(anchor);

      ToolWindowType type = ToolWindowType.DOCKED;
      if (WorkSpace.getProperty(SearchOptions.WindowType)
          .getValue().equals(ToolWindowType.FLOATING.toString()))
      {
        type = ToolWindowType.FLOATING;
      }
      myGlobalSearchWindow.setType(type);

      // restore dimensions of the search window
      // for dock
      if (WorkSpace.getIntegerProperty(SearchOptions.DockLength) > 0)
      {
        DockedTypeDescriptor desc = (DockedTypeDescriptor) myGlobalSearchWindow
            .getTypeDescriptor(ToolWindowType.DOCKED);
        desc.setDockLength(WorkSpace
            .getIntegerProperty(SearchOptions.DockLength));
      }
      // for floating window
      if (WorkSpace.getIntegerProperty(SearchOptions.WindowHeight) > 0
          && WorkSpace.getIntegerProperty(SearchOptions.WindowWidth) > 0)
      {
        FloatingTypeDescriptor desc = (FloatingTypeDescriptor) myGlobalSearchWindow
            .getTypeDescriptor(ToolWindowType.FLOATING);
        desc.setSize(WorkSpace
                .getIntegerProperty(SearchOptions.WindowWidth),
            WorkSpace.getIntegerProperty(SearchOptions.WindowHeight));
      }

      Dimension windowDim = ((FloatingTypeDescriptor) myGlobalSearchWindow
          .getTypeDescriptor(ToolWindowType.FLOATING)).getSize();
      Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
      // set window location
      if (WorkSpace.getIntegerProperty(SearchOptions.WindowCoordinateX) > 0
          && WorkSpace
          .getIntegerProperty(SearchOptions.WindowCoordinateX) <= screenDim
          .getWidth()
          - windowDim.getWidth()
          && WorkSpace.getIntegerProperty(SearchOptions.WindowCoordinateY) > 0
          && WorkSpace
          .getIntegerProperty(SearchOptions.WindowCoordinateY) <= screenDim
          .getHeight()
          - windowDim.getHeight())
      {
        FloatingTypeDescriptor desc = (FloatingTypeDescriptor) myGlobalSearchWindow
            .getTypeDescriptor(ToolWindowType.FLOATING);
        desc.setLocation(WorkSpace
                .getIntegerProperty(SearchOptions.WindowCoordinateX),
            WorkSpace
                .getIntegerProperty(SearchOptions.WindowCoordinateY));
      }
    });

    // Registers the client cache with the observation manager, which unregisterAll had emptied
    // earlier in this run.
    RepositoryValueObjectAccess.ClientCacheManager.getInstance().registerInObservationManager();

    // unset initializing flag
    myInitIsRunning = false;
  }

  private boolean isMonitoringTab(I_IBISClientPluginInterface pluginObject) {
    return pluginObject.getClass().isAssignableFrom(MonitorPanel.class);
  }

  private void addPluginAsTab(String pluginName, BasePanel basePanel) {
    // The title is still set on the tab so getMainTabbedPaneClientPluginClass can match it, while
    // the tab component below draws it with an icon.
    mainTabbedPane.addTab(pluginName, null, basePanel, pluginName);

    // The label uses a plain font sized by FontManager.getLargerFontSize(2).
    int fontSize = new FontManager().getLargerFontSize(2);
    IBISJLabel tabTitleLabel = new IBISJLabel(pluginName);
    tabTitleLabel.setIcon(loadTabIcon(basePanel));
    tabTitleLabel.setFont(tabTitleLabel.getFont().deriveFont(Font.PLAIN, fontSize));

    // The newly added tab is the last one, so its index is tab count minus one.
    this.mainTabbedPane.setTabComponentAt(this.mainTabbedPane.getTabCount() - 1, tabTitleLabel);
  }

  private Icon loadTabIcon(BasePanel basePanel) {
    // Panels implementing TabWithIcon get a black glyph icon at their own dimension; when the
    // provider yields nothing, or the panel isn't a TabWithIcon, the tab has no icon.
    if (basePanel instanceof TabWithIcon) {
      Character iconFileName = ((TabWithIcon) basePanel).getTabIconFileName();
      Dimension dimension = ((TabWithIcon) basePanel).getTabIconDimension();
      return IconProvider.getIcon(new FontAwesomeIcon(iconFileName), dimension.width, dimension.height, Color.BLACK).orElse(null);
    }
    return null;
  }

  private List<String> getUserClientPluginClasses(Map<String, PluginData> pluginsByPluginName)
  {
    if (pluginsByPluginName.isEmpty())
      return Collections.emptyList();

    // Classes of plugins named in TOOLSET_TABS come first in that fixed order, then all other
    // allowed plugin classes. With TOOLSET_TABS [A, B] and allowed plugins B and C, the result is
    // B's class, then C's; distinct() drops the repeat of B.
    List<String> tabClassNames = Arrays.stream(AbstractProfileEngine.UserProfileRights.TOOLSET_TABS)
        .map(pluginsByPluginName::get).filter(Objects::nonNull)
        .map(PluginData::getClientJavaClass).filter(StringUtil::isSet)
        .collect(Collectors.toUnmodifiableList());

    // These follow HashMap iteration order, which carries no ordering guarantee.
    List<String> pluginClassNames = pluginsByPluginName.values().stream()
        .map(PluginData::getClientJavaClass).filter(StringUtil::isSet).collect(Collectors.toUnmodifiableList());

    return Stream.concat(tabClassNames.stream(), pluginClassNames.stream()).distinct()
        .collect(Collectors.toUnmodifiableList());

  }

  /**
   * Check the server version.
   *
   * @return true - server version is invalid (not equal to client version)
   * false else
   */
  private static boolean checkServerVersion()
  {
    TRACER.debug("Server version: " + myServerVersion);
    TRACER.debug("Client version: " + IBISVersion.getActualVersion());

    // True means a mismatch; the check uses equalsIgnorePatchlevel on the client's version and
    // myServerVersion.
    return !IBISVersion.getActualVersion().equalsIgnorePatchlevel(
        myServerVersion);
  }

  private void workbenchUpdatePopupIfVersionMismatch()
  {
    // check if installation is up to date
    if (ServerConfiguration.getServerVersion().compareTo(IBISVersion.getActualVersion()) > 0)
    {
      IBISMessage.getInstance().showWarningWithNotAgain(
          getLangString(WORKBENCH_UPDATE), "PE Update");

      Throwable t = new VelnonexException(
          BasePanel.getLangString(WORKBENCH_UPDATE));
      InstantMessagingDialog.addToolsetException(
          BasePanel.getLangString(WORKBENCH_UPDATE), t);
    }

    // show maintenance warning (if necessary and warning was not disabled)
    boolean isMaintenanceModeOn = ServerConfiguration.getProperty(ServerConfiguration.ServerMaintenanceMode).booleanValue();
    // The maintenance warning appears only while the server's maintenance mode is on and the user
    // hasn't turned this warning off.
    if (isMaintenanceModeOn && !IBISMessage.isWarningMaintenanceMode())
    {
      IBISMessage.getInstance().showWarningWithNotAgain(
          getLangString("WarningServerInMaintenance"), "Maintenance");
    }
  }

  public static boolean isLoginRunning()
  {
    return myLoginIsRunning;
  }

  /**
   * @return Returns the screen position of the main tabbed pane, or of the window while no login has made the tabs.
   */
  public java.awt.Point getMainPosition()
  {
    return this.mainTabbedPane != null ? this.mainTabbedPane.getLocationOnScreen() : getLocationOnScreen();
  }

  public JFrame getParentFrame()
  {
    return this;
  }

  /**
   * This method adds an url to a list, which is shown in the login dialog. If the url already exists the entry will be
   * moved in the list to the top, because this will be the most recently used entry.
   *
   * @param url URL of the Server, which is added to the list.
   */
  public static void addUrlToUrlList4Login(String url)
  {
    if (StringUtil.isNotSet(url))
      return;

    // Moves the URL to the front as most recently used: with list [b, a], adding a gives [a, b],
    // and a new URL c gives [c, a, b].
    ListProperty list = (ListProperty)WorkSpace
        .getProperty(SystemUserOptions.ServerURLs);
    IBISProperty prop = list.getProperty(url);
    if (prop != null)
      list.removeProperty(prop);

    list.addProperty(0, new StringProperty(url, ""));
  }

  public static List<String> getServerURLS()
  {
    // Entry names are the URLs, since addUrlToUrlList4Login creates each entry with the URL as its
    // name.
    IBISProperty[] serverUrls = ((ListProperty)WorkSpace.getProperty(SystemUserOptions.ServerURLs))
        .getPropertyArray();
    return Arrays.stream(serverUrls).map(IBISProperty::getName).collect(Collectors.toUnmodifiableList());
  }

  private void doExit()
  {
    // Before the first completed initialization nothing is saved; both paths end with exit code 0.
    if (!myFirstToolsetInitialization)
    {
      saveUsersLocalWork();
      WorkSpace.saveProperties();

      JFrame mainFrame = BasePanel.myIBISConfigurationSuite
          .getParentFrame();

      // main frame position
      WorkSpace.getProperty(SystemUserOptions.XPos).setValue(
          mainFrame.getLocationOnScreen().getX());
      WorkSpace.getProperty(SystemUserOptions.YPos).setValue(
          mainFrame.getLocationOnScreen().getY());
      WorkSpace.getProperty(SystemUserOptions.Width).setValue(
          mainFrame.getWidth());
      WorkSpace.getProperty(SystemUserOptions.Height).setValue(
          mainFrame.getHeight());
      // System Language
      WorkSpace.getProperty(SystemUserOptions.SystemLanguage).setValue(
          myLanguageString);
      WorkSpace.getProperty(SystemUserOptions.LastLogin).setValue(
          CurrentUser.getName());

      // cut things which have to much entries
      int rememberServerUrls = ((IntegerProperty) WorkSpace
          .getProperty(SystemUserOptions.RememberServerURLs))
          .getIntegerValue();
      ListProperty urlList = (ListProperty)WorkSpace
          .getProperty(SystemUserOptions.ServerURLs);
      // Keeps only the configured number of recent URLs: 7 entries with a limit of 5 drops the
      // last 2, which are the least recently used.
      while (urlList.size() > rememberServerUrls)
      {
        urlList.removeLast();
      }
      WorkSpace.saveRootProperties();
      IBISEventWorkerThread.getInstance().unsubscribeGUI();
    }

    System.exit(EXIT_CODE_OK);
  }

  public void exitCheck()
  {
    TRACER.debug("exitCheck()");
    // Guard against a second close request while the question dialog is open.
    if (myExitCheckIsAlreadyRunning)
    {
      TRACER.info("Exit check is already running.");
      return;
    }
    myExitCheckIsAlreadyRunning = true;
    // first find out the server name
    String serverName = getLangString("Question");

    // The server name becomes the dialog title once server configuration is loaded; before that
    // the generic question text is used.
    if (ServerConfiguration.isInitialized()==true)
    {
      serverName = ServerConfiguration
          .getStringProperty(ServerConfiguration.ServerNameDefault);

    }
   if (IBISMessage.getInstance().showQuestion(
        getLangString("QuestionExitSave"), serverName,

          JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
    {
      // doExit ends the JVM, so the reset in finally matters only when doExit throws.
      try
      {
        doExit();
      }
      finally
      {
        myExitCheckIsAlreadyRunning = false;
      }
    }
    // After a No answer the flag is cleared so the next close request asks again.
    myExitCheckIsAlreadyRunning = false;
  }

  private void saveUsersLocalWork()
  {
    if (TRACER.isDebugEnabled())
    {
      TRACER.debug("saveUsersLocalWork()");
    }
    // The selected tab's class name is read back in doInitializeToolsetProcessing to select the
    // same tab next time.
    if (mainTabbedPane != null && mainTabbedPane.getSelectedComponent() != null)
    {
      WorkSpace.setProperty("LastMainPlugin",
          mainTabbedPane.getSelectedComponent().getClass().getName());
    }

    WorkSpace.saveProperties();

    // Sent after properties are saved, so observers run their shutdown handling with the workspace
    // already written.
    ObservationManager.notifySync(SHUTDOWN_EVENT);
  }

  public static void longRunner(boolean running, boolean blocked)
  {
    if (TRACER.isDebugEnabled())
    {
      TRACER.debug("longRunner(running=" + running + ", blocked=" + blocked
          + ")");
    }

    if (IBISConfigurationSuite.ToolsetInServerMode)
      return;

    // A blocked call also shows or hides the glass pane, so each blocked start needs a later call
    // with running false and blocked true to hide it again.
    if (blocked == true)
    {
      // the visible-property of the glass pane must only be changed on the
      // EventDispatcher-thread
      if (SwingUtilities.isEventDispatchThread())
      {
        myGlassPane.setVisible(running);
      }
      else
      {
        // Off the event thread the visibility change is queued, so the pane may show after this
        // method returns.
        SwingUtilities.invokeLater(() -> myGlassPane.setVisible(running));
      }
    }
    longRunner.setRunning(running);
  }

  public static boolean isExitCheckAlreadyRunning()
  {
    return myExitCheckIsAlreadyRunning;
  }


  @Override
  public void eventOccurred(String subject, Object object)
  {
    // On restart, current work is saved and the server configuration listener removed, then the
    // toolset is reinitialized without forcing a login.
    if (RESTART_EVENT.equals(subject))
    {
      saveUsersLocalWork();
      // unregister temporarily, the listener is added again during initialization
      ServerConfiguration.removePropertyChangeListener(this);
      // toolset-init has to be executed again
      initializeToolset(false, false);

      // reset menu to show a specific tab
      if (object instanceof Class)
      {
        setMenuAndToolBar(((Class<?>) object).getName());
      }
    }
  }

  @Override public void propertyChange(PropertyChangeEvent evt)
  {
    if (evt == null)
    {
      return;
    }
    // A server id change updates the window title; a password-storing change updates the saved
    // profiles for the current server URL.
    if (ServerConfiguration.ServerIDDefault.getName().equals(evt.getPropertyName()))
    {
      updateToolsetTitle();
    }

    if (ServerConfiguration.UserClientPasswordStoring.getName().equals(evt.getPropertyName()))
    {
      Object newValueObject = evt.getNewValue();
      if (newValueObject instanceof IBISProperty)
      {
        // allow/deny password saving possibility
        // update the currently selected profile
        boolean toolsetPasswordSavingPossible = ((IBISProperty) newValueObject).booleanValue();
        profilesHandler.updateEntries(CurrentUser.getUrl(), toolsetPasswordSavingPossible);
      }
    }
  }

  /**
   * Create the GUI and show it.  For thread safety,
   * this method should be invoked from the
   * event dispatch thread.
   */
  void createAndShowGUI(String toolsetTitle)
  {
    // Set the look and feel.
    initializeLookAndFeel();
    // Look and feel and font are set before any component of the frame is built, so every
    // component picks them up.
    initializeFont();

    // all popup windows of the application are rendered as heavyweight windows
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);

    /*
     *  installs/restores String values on the UIManager for UI elements of the Workbench
     */
    new WorkbenchUIDefaults().apply();

    IBISSystemProperties.setSunAWTNoEraseBackground(true);

    setTitle(toolsetTitle);
    // Restore location and size
    restoreLocationAndSize();

    // Background panel holding the toolbar at the top; the worker adds the main tabbed pane at the
    // centre later.
    backgroundPanel = new IBISFadingPanel();
    toolbarPanel = new IBISMainToolBarPanel();
    backgroundPanel.add(toolbarPanel, BorderLayout.NORTH);

    setContentPane(backgroundPanel);

    // Closing goes through exitCheck, which asks before doExit ends the JVM.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      @Override public void windowClosing(WindowEvent e)
      {
        if (TRACER.isDebugEnabled())
        {
          TRACER.debug("windowClosing event called");
        }
        exitCheck();
      }
    });

    addAppIconImages();

    // The EDT-checking repaint manager is loaded by class name only when requested; a failure is
    // logged and start-up goes on.
    if (IBISSystemProperties.isShowEDTViolationsSet())
    {
      // Activate the repaintmanager, which checks for EDT violations
      try
      {
        RepaintManager.setCurrentManager((RepaintManager) Class
            .forName(
                "com.velnonex.ibis.configuration.ui.CheckAndLogRepaintManager")
            .getDeclaredConstructors()[0].newInstance());
      }
      catch (Exception e)
      {
        TRACER.error(
            "EDT violations could not be shown, because required class is not available!",
            e);
      }
    }

    // Activate the Debug listener
    if (IBISSystemProperties.isActivateUIDebugModeSet())
      DebugEventListener.install();

    IBISSystemProperties
        .setSunAWTExceptionHandler(UncaughtExceptionHandler.class.getName());

    // One handler for uncaught exceptions on every thread, also named to AWT through a system
    // property.
    Thread
        .setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());

    TridentConfig.getInstance().addPropertyInterpolatorSource(new DrawElementPropertyInterpolators());
    TridentConfig.getInstance().addUIToolkitHandler(new DrawSurfaceToolkitHandler());

    // Global shortcuts for help, credentials, XSLT, XML and XPath tools, about and exit are
    // dispatched for any focused window.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
        new GlobalKeyStrokeEventListener(List.of(
            new ShowHelpInBrowserAction(),
            new ShowCredentialsManagerAction(),
            new ShowXsltEditorDialogAction(),
            new ShowXmlEditorDialogAction(),
            new ShowXPathAssistentDialogAction(),
            new ShowAboutInformationDialogAction(),
            new WorkbenchExitAction()
        )));


    // The frame and its animated background show before login; BuildingGui stops the animation
    // once the login dialogs close.
    this.setVisible(true);

    backgroundPanel.startImageAnimation();

    // First start counts as a login without forcing the dialog, so it appears only when no
    // password was saved.
    initializeToolset(true, false);
  }

  private void initializeFont()
  {
    new FontManager().applyDefaultFont();
  }

  private void addAppIconImages()
  {
    String[] imageNames = new String[]
        {
            "16x16/legacy/workbench_16.png", // Legacy (Default Java Look and Feel)
            "32x32/colored/velnonex-BPM_32.png",
            "128x128/colored/velnonex-BPM_128.png"
        };

    List<Image> imgList = new ArrayList<>();
    for (String imageName : imageNames)
    {
      // Icons that the system class loader can't find are skipped, so the list may hold fewer than
      // three images.
      URL iconURL = ClassLoader.getSystemResource("icons/" + imageName);
      if (iconURL != null)
      {
        ImageIcon ibisIcon = new ImageIcon(iconURL, imageName);
        imgList.add(ibisIcon.getImage());
      }
    }
    setIconImages(imgList);
  }

  private void initializeLookAndFeel()
  {
    try
    {
      String lookAndFeel = getConfiguredLookAndFeel();
      System.out.println("Try to set Look&Feel to " + lookAndFeel);
      UIManager.setLookAndFeel(lookAndFeel);
    }
    catch (Exception e)
    {
      TRACER.error(e);
    }
  }

  /**
   * @return class name of the look and feel to use for UI rendering
   */
  private String getConfiguredLookAndFeel()
  {
    // The system look and feel is the default; stored GTK and Motif choices are replaced by Metal.
    String lookAndFeel = WorkSpace.getProperty(SystemUserOptions.LookAndFeel.getName(), UIManager.getSystemLookAndFeelClassName());


    // Use metal look and feel instead of gtk and motif look and feel
    if ("com.sun.java.swing.plaf.gtk.GTKLookAndFeel".equals(lookAndFeel) || "com.sun.java.swing.plaf.motif.MotifLookAndFeel".equals(lookAndFeel))
    {
      return "javax.swing.plaf.metal.MetalLookAndFeel";
    }

    return lookAndFeel;
  }

  /**
   * Handle OOM by running the garbage collector and informing the user
   */
  public static void handleOOM()
  {
    try
    {
      // Runs the collector twice with pauses before telling the user; any failure while waiting is
      // ignored.
      Runtime.getRuntime().gc();
      Thread.sleep(500);
    }
    catch (Throwable e)
    {
      Runtime.getRuntime().gc();
      try
      {
        Thread.sleep(500);
      } catch (Throwable e1)
      {
        // ignored
      }
    }
    Runtime.getRuntime().gc();
    IBISMessage.getInstance().showError(null, BasePanel.getLangString("Workbench.message.oom"));
  }

  public static String getIBISTempDirectory()
  {
    // Null until an initialization has read init vector entry 9, and null when the server doesn't
    // send it.
    return myIbisTempDirectory;
  }
}
