/*
 * Swing panel that lists application profiles on the left of a split pane and edits the selected
 * one on the right. The constructor builds both sides, then reads the profiles into the list and
 * selects the first one. The list's detail callback goes to profileSelectionChanged, which writes
 * the form back into the old profile, switches fCurrentlySelectedProfile and reloads the form with
 * the change listeners removed. While the listeners are attached, a single ProfileChangeListener
 * copies every edit into that profile in memory. savePanel persists all list entries and the
 * divider position, and the test action saves, writes a temporary XML file and runs the selected
 * profile against it.
 */
package com.velnonex.ibis.configuration.profiles.application;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.GridBagConstraintsFactory;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.I_FileChangeListener;
import com.velnonex.ibis.configuration.ui.MenuButton;
import com.velnonex.ibis.configuration.ui.MenuButtonPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogTitlePanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.ApplicationProfileOptions;
import com.velnonex.ibis.plugins.execution.ExecutionVariablesPopupMenu;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * Panel to view, edit and test application profiles
 * 
 * @see ApplicationProfile
 * 
 */
public class ApplicationProfilePanel extends DialogPanel implements I_SupportsHelp {

  /**
   * One instance, created lazily by getProfileChangeListener, is attached to the two file fields,
   * the two parameter documents and the three checkboxes; every event it receives, of whatever
   * kind, copies the whole form into the current profile.
   */
  private class ProfileChangeListener implements I_FileChangeListener, DocumentListener, ItemListener {

    @Override
    public void changedUpdate(DocumentEvent e) {
      dataChanged();
    }

    /**
     * Document events arrive on every insert or removal, so this copy runs once per keystroke and
     * the profile in memory always mirrors the form.
     */
    private void dataChanged() {
      ApplicationProfilePanel.this.storeCurrentlySelectedProfile();
    }

    @Override
    public void fileChanged(File newFile) {
      dataChanged();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
      dataChanged();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
      dataChanged();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      dataChanged();
    }

  }

  /**
   * A single lazily created instance is shared by the list's context menu and the toolbar button,
   * so both run the same test on the current profile.
   */
  private class TestProfileAction extends AbstractToolsetAction {

    public TestProfileAction() {
      super(BasePanel.getLangString("ProfileTest"),
          ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_host_16.png"));
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
      testCurrentlySelectedProfile();
    }

    /**
     * Adds to the inherited check that a profile must be selected, so with an empty list or no
     * selection the action stays unavailable.
     */
    @Override
    public boolean canPerform() {
      return super.canPerform() && (getSelectedProfile() != null);
    }
  }

  private static final IBISTracer Tracer = IBISTracer.getTracer(ApplicationProfilePanel.class);

  /**
   * The group names and the field names derived below give components stable names; for example,
   * the server path field is named "ServerSettings.Path" and the local parameter area
   * "LocalSettings.Parameter".
   */
  private static final String NAME_SERVER_SETTINGS = "ServerSettings"; //$NON-NLS-1$

  private static final String NAME_LOCAL_SETTINGS = "LocalSettings"; //$NON-NLS-1$

  private static final String NAME_FILE_CHOOSE = ".Path"; //$NON-NLS-1$

  private static final String NAME_PARAMETER = ".Parameter"; //$NON-NLS-1$

  private static final String NAME_SERVER_SETTINGS_PATH = NAME_SERVER_SETTINGS + NAME_FILE_CHOOSE;

  private static final String NAME_LOCAL_SETTINGS_PATH = NAME_LOCAL_SETTINGS + NAME_FILE_CHOOSE;

  private static final String NAME_SERVER_SETTINGS_PARAMETER = NAME_SERVER_SETTINGS + NAME_PARAMETER;

  private static final String NAME_LOCAL_SETTINGS_PARAMETER = NAME_LOCAL_SETTINGS + NAME_PARAMETER;

  private FileField fGlobalFilePath;

  private IBISJTextArea fTxtGlobalParameter;

  private FileField fLocalFileaPath;

  private IBISJTextArea fTxtLocalParameter;

  private ProfileList fLstProfiles;

  private IBISJCheckBox fCkbUseData;

  private IBISJCheckBox fCkbUseModal;

  private IBISJCheckBox fCkbUseLocalSettings;

  private JSplitPane splitPane;

  private CheckBoxedGroupPanel fLocalSettingsPanel;

  /**
   * The profile shown in the form and the target of every write-back; it stays null until the list
   * reports a selection, and storeCurrentlySelectedProfile does nothing while it is null.
   */
  private transient ApplicationProfile fCurrentlySelectedProfile;

  private DialogTitlePanel fTitlePanel;

  private transient ProfileChangeListener fProfileChangeListener;

  private TestProfileAction fTestProfileAction;

  /**
   * constructor
   * 
   */
  public ApplicationProfilePanel() {
    super(new BorderLayout(5, 5));
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("ApplicationProfilePanel()"); //$NON-NLS-1$
    }
    // The layout must exist before prepareComponents runs, because reading the list selects an
    // entry whose details fill these fields, and restoreSettings uses splitPane.
    initializePanel();

    prepareComponents();

  }

  /**
   * checks whether the current user may use application profiles
   * 
   * @return true if the current user has the use right
   */
  public static boolean canAdd() {
    // Static check that needs no panel instance, so callers can decide whether to offer
    // application profiles at all.
    return CurrentUser.hasUseRight("Application Profile");
  }

  /**
   * builds the split pane with the profile list and the profile details
   */
  private void initializePanel() {
    IBISJPanel profileOverview = createProfileListPanel();

    IBISJPanel profileDetails = createProfileDetailsPanel();

    splitPane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane( //
        profileOverview, profileDetails) //
        .withName("Split");

    // This initial divider position is replaced by the stored workspace value in restoreSettings,
    // which the constructor calls afterwards.
    splitPane.setDividerLocation(150);
    add(splitPane, BorderLayout.CENTER);

  }

  /**
   * @return the panel showing the details of the selected profile
   */
  private IBISJPanel createProfileDetailsPanel() {

    IBISJPanel panel = new IBISJPanel(new PropertyLayout(5, 5));
    panel.setBorder(AbstractDialog.INPUT_PANE_BORDER);

    DialogGroupPanel serverSettingsPanel = new DialogGroupPanel(getLangString("ProfileServerSettings"), new GridBagLayout());
    serverSettingsPanel.setComponentName(NAME_SERVER_SETTINGS);
    fGlobalFilePath = new FileField("");
    fGlobalFilePath.setName(NAME_SERVER_SETTINGS_PATH);
    
    // Wrapping is turned off, so long command-line parameters stay on one line and scroll
    // horizontally.
    fTxtGlobalParameter = IBISComponentFactory.createTabTextArea(5)
        .withName(NAME_SERVER_SETTINGS_PARAMETER);
    fTxtGlobalParameter.setWrapStyleWord(false);
    fTxtGlobalParameter.setLineWrap(false);
    
    // The execution-variables menu lets the user insert variables into the parameter text; the
    // input, output, script and property items are disabled for profiles.
    ExecutionVariablesPopupMenu poupTxtServerParameter = new ExecutionVariablesPopupMenu(fTxtGlobalParameter);
    poupTxtServerParameter.setInputFileItemEnabled(false);
    poupTxtServerParameter.setOutputFileItemEnabled(false);
    poupTxtServerParameter.setScriptFileItemEnabled(false);
    poupTxtServerParameter.setPropertyItemEnabled(false);
    MenuButton globalParameterMenuButton = new MenuButton(poupTxtServerParameter);

    serverSettingsPanel.add(new JLabel(getLangString("ProfilePath")), GridBagConstraintsFactory.create(0, 0, GridBagConstraints.WEST));
    serverSettingsPanel.add(fGlobalFilePath, GridBagConstraintsFactory.create(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL,
        GridBagConstraints.CENTER, 5, 5));
    serverSettingsPanel.add(new JLabel(getLangString("ProfileParamter")), GridBagConstraintsFactory.create(1, 0,
        GridBagConstraints.NORTHWEST));

    serverSettingsPanel.add(new MenuButtonPanel(ScrollPaneFactory.createScrollPane(fTxtGlobalParameter), globalParameterMenuButton), //
        GridBagConstraintsFactory.create(1, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 5, 5));

    // The group's title checkbox doubles as the "use local settings" switch, and the anonymous
    // subclass fixes the component name to the local settings group name.
    fLocalSettingsPanel = new CheckBoxedGroupPanel(getLangString("ProfileLocalSettings"), new GridBagLayout()) {
      @Override
      public String getComponentName() {
        return NAME_LOCAL_SETTINGS;
      }
    };

    fCkbUseLocalSettings = fLocalSettingsPanel.getCheckBox();
    // This listener stays attached for the panel's lifetime, unlike the change listener, so the
    // local fields follow the checkbox even while showProfileDetails is loading a profile.
    fCkbUseLocalSettings.addItemListener(e -> setLocalSettingsEnabled(fCkbUseLocalSettings.isSelected()));

    fLocalFileaPath = new FileField("");
    fLocalFileaPath.setName(NAME_LOCAL_SETTINGS_PATH);

    fTxtLocalParameter = IBISComponentFactory.createTabTextArea(5) //
        .withName(NAME_LOCAL_SETTINGS_PARAMETER);
    fTxtLocalParameter.setWrapStyleWord(false);
    fTxtLocalParameter.setLineWrap(false);
    
    ExecutionVariablesPopupMenu popupTxtLocalParameter = new ExecutionVariablesPopupMenu(fTxtLocalParameter);
    popupTxtLocalParameter.setInputFileItemEnabled(false);
    popupTxtLocalParameter.setOutputFileItemEnabled(false);
    popupTxtLocalParameter.setScriptFileItemEnabled(false);
    popupTxtLocalParameter.setPropertyItemEnabled(false);
    MenuButton localParameterMenuButton = new MenuButton(popupTxtLocalParameter);

    fLocalSettingsPanel.add(new JLabel(getLangString("ProfilePath")), GridBagConstraintsFactory.create(0, 0, GridBagConstraints.WEST));
    fLocalSettingsPanel.add(fLocalFileaPath, GridBagConstraintsFactory.create(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL,
        GridBagConstraints.CENTER, 5, 5));
    fLocalSettingsPanel.add(new JLabel(getLangString("ProfileParamter")), GridBagConstraintsFactory.create(1, 0,
        GridBagConstraints.NORTHWEST));

    fLocalSettingsPanel.add(new MenuButtonPanel(ScrollPaneFactory.createScrollPane(fTxtLocalParameter), localParameterMenuButton), //
        GridBagConstraintsFactory.create(1, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 5, 5));

    // Starts with the local group disabled, which matches the unchecked box the form shows before
    // any profile is selected.
    setLocalSettingsEnabled(false);

    DialogGroupPanel additionalSettingsPanel = new DialogGroupPanel(getLangString("SapJCoConnectorDialogAdditionalSettings"));
    fCkbUseData = IBISComponentFactory.createCheckBox(getLangString("ProfileUseData")) //
        .withName("UseData");
    fCkbUseModal = IBISComponentFactory.createCheckBox(getLangString("ProfileModal")) //
        .withName("UseModal");
    additionalSettingsPanel.addAsRow(fCkbUseData);
    additionalSettingsPanel.addAsRow(fCkbUseModal);

    panel.add(serverSettingsPanel, "FullRow");
    panel.add(fLocalSettingsPanel, "FullRow");
    panel.add(additionalSettingsPanel, "FullRow");

    IBISJPanel detailsPanel = new IBISJPanel(new BorderLayout(5, 5));
    fTitlePanel = new DialogTitlePanel("", getLangString("ProfileDescription"));
    fTitlePanel.setMinimumSize(new Dimension(50, 50));
    detailsPanel.add(fTitlePanel, BorderLayout.NORTH);
    detailsPanel.add(ScrollPaneFactory.createStrippedScrollPane(panel), BorderLayout.CENTER);
    return detailsPanel;
  }

  /**
   * @return the panel containing the profile list and its tool bar
   */
  private IBISJPanel createProfileListPanel() {
    IBISJPanel panel = new IBISJPanel(new BorderLayout());
    // The anonymous list routes its detail callback to profileSelectionChanged and appends the
    // shared test action, after a separator, to the inherited context menu.
    fLstProfiles = new ProfileList() {
      @Override
      public void showDetailsOfSelectedEntry(ApplicationProfile selectedEntry) {
        profileSelectionChanged(selectedEntry);
      }

      @Override
      protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
        super.appendOtherActionsToContextMenu(popupMenu);
        popupMenu.addSeparator();
        popupMenu.addActionMenuItem(getTestProfileAction());
      }
    };
    ListDecorator decorator = new ListDecorator(fLstProfiles) {
      @Override
      public void addActionsToToolBar(IBISJToolBar toolBar) {
        super.addActionsToToolBar(toolBar);
        // Inserts before the last existing toolbar component instead of appending; for example,
        // with four components idx starts at 3, the separator lands at 3, the test button at 4,
        // and the former last component moves to 5.
        int idx = toolBar.getComponentCount() - 1;
        addToolBarSeparator(toolBar, idx++);
        toolBar.add(ComponentUtils.createButton(getTestProfileAction(), "TestProfile"), idx++);
      }
    };
    panel.add(decorator, BorderLayout.CENTER);
    return panel;
  }

  /**
   * @return the testProfileAction
   */
  TestProfileAction getTestProfileAction() {
    if (fTestProfileAction == null) {
      fTestProfileAction = new TestProfileAction();
    }
    return fTestProfileAction;
  }

  /**
   * remove registered listeners from the gui components
   * 
   */
  private void deregisterModelChangeListeners() {

    // Removes the shared listener from the same seven components that registerModelChangeListeners
    // attaches it to; keep the two methods in step when adding a field.
    fGlobalFilePath.removeFileChangeListener(getProfileChangeListener());
    fLocalFileaPath.removeFileChangeListener(getProfileChangeListener());

    fTxtGlobalParameter.getDocument().removeDocumentListener(getProfileChangeListener());
    fTxtLocalParameter.getDocument().removeDocumentListener(getProfileChangeListener());
    fCkbUseData.removeItemListener(getProfileChangeListener());
    fCkbUseLocalSettings.removeItemListener(getProfileChangeListener());
    fCkbUseModal.removeItemListener(getProfileChangeListener());

  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.help.I_SupportsHelp#getHelpIdentifier()
   */
  @Override
  public String getHelpIdentifier() {
    return "Configuration.ApplicationProfiles";
  }

  /**
   * lazy initialization
   * 
   * @return the shared change listener
   */
  private ProfileChangeListener getProfileChangeListener() {
    if (fProfileChangeListener == null) {
      fProfileChangeListener = new ProfileChangeListener();
    }
    return fProfileChangeListener;
  }

  /**
   * @return the selected profile
   */
  ApplicationProfile getSelectedProfile() {
    return fLstProfiles.getSelectedEntry();
  }

  /**
   * reads the profile entries and restores the divider location
   * 
   */
  private void prepareComponents() {

    readProfileList();
    restoreSettings();

  }

  /**
   * called when the selection in the list changes - we'll store the values of the current panel in memory and display details of the newly selected
   * profile
   * 
   * @param selectedProfile
   */
  void profileSelectionChanged(ApplicationProfile selectedProfile) {
    // The order matters: the form still holds the old profile's values, so they must be stored
    // before the field is reassigned, or they would be written into the newly selected profile.
    storeCurrentlySelectedProfile();
    fCurrentlySelectedProfile = selectedProfile;

    // Loading clears and refills every field, and each change would otherwise trigger a write-back
    // into the new profile while the form was only half filled, erasing its stored values.
    deregisterModelChangeListeners();
    showProfileDetails();
    registerModelChangeListeners();

  }

  /**
   * read the application profiles and fill the list
   * 
   */
  private void readProfileList() {
    // Empties the list and the profile cache first, so each call rebuilds the list from freshly
    // read profiles and leaves no duplicates.
    fLstProfiles.getListModel().deleteAllEntries();
    ApplicationProfiles.getInstance().clearCache();
    Vector<String> profiles = ApplicationProfiles.getInstance().getProfileList();
    if (profiles.isEmpty()) {
      return;
    }
    for (String profile : profiles) {
      // Names whose profile cannot be loaded (null) are skipped and never appear in the list.
      ApplicationProfile appProfile = ApplicationProfileHelper.getProfile(profile);
      if (appProfile != null) {
        fLstProfiles.getListModel().appendEntry(appProfile);
      }
    }
    // Reached only when at least one name was read, so the list is never asked for index 0 of an
    // empty model.
    fLstProfiles.setSelectedIndex(0);
  }

  /**
   * register all listeners so we get a message as soon as data has changed and can store the changes temporarily
   * 
   */
  private void registerModelChangeListeners() {

    // Attached only after the form has been filled for a selected profile; before the first
    // selection no edit reaches a profile.
    fGlobalFilePath.addFileChangeListener(getProfileChangeListener());
    fLocalFileaPath.addFileChangeListener(getProfileChangeListener());

    fTxtGlobalParameter.getDocument().addDocumentListener(getProfileChangeListener());
    fTxtLocalParameter.getDocument().addDocumentListener(getProfileChangeListener());
    fCkbUseData.addItemListener(getProfileChangeListener());
    fCkbUseLocalSettings.addItemListener(getProfileChangeListener());
    fCkbUseModal.addItemListener(getProfileChangeListener());
  }

  /**
   * restore divider location
   * 
   */
  private void restoreSettings() {

    // Replaces the default of 150 set in initializePanel with the position saved by savePanel.
    splitPane.setDividerLocation(WorkSpace.getIntegerProperty(ApplicationProfileOptions.DividerLocation));

  }

  /**
   * stores all changes that haven't been stored yet and the current divider location
   * 
   */
  public void savePanel() {
    // Copies pending form edits into the current profile before every entry in the list is written
    // out.
    storeCurrentlySelectedProfile();

    saveAllProfiles();

    WorkSpace.setIntegerProperty(ApplicationProfileOptions.DividerLocation, splitPane.getDividerLocation());

  }

  /**
   * writes all profiles permanently
   * 
   */
  private void saveAllProfiles() {
    storeCurrentlySelectedProfile();
    // Writes every list entry, not only the selected one, so edits kept in memory for previously
    // selected profiles are persisted too.
    ApplicationProfileHelper.saveProfiles(fLstProfiles.getListModel().getAllEntries());
  }

  /**
   * Enable/Disable the "LocalSettings" GroupPanel
   */
  protected void setLocalSettingsEnabled(boolean enable) {
    // Enables or disables the whole local group and then enables the checkbox again, so that if
    // the group call reached the checkbox the user can still switch local settings back on.
    ComponentUtils.setEnableComponents(fLocalSettingsPanel, enable);
    fCkbUseLocalSettings.setEnabled(true);
  }

  /**
   * display UI data based on the currently selected profile
   * 
   */
  private void showProfileDetails() {
    try {
      // Every field is cleared first, so a null selection leaves a blank form instead of the
      // previous profile's values.
      fTitlePanel.setTitle("");
      fGlobalFilePath.setFilePath("");
      fTxtGlobalParameter.setText("");
      // Setting the box to false before setting the profile's value means the item listener on
      // this box fires when the profile uses local settings; for example, false then true enables
      // the local group.
      fCkbUseLocalSettings.setSelected(false);
      fLocalFileaPath.setFilePath("");
      fTxtLocalParameter.setText("");
      fCkbUseData.setSelected(false);
      fCkbUseModal.setSelected(false);

      if (fCurrentlySelectedProfile == null) {
        return;
      }

      fTitlePanel.setTitle(fCurrentlySelectedProfile.getName());
      fGlobalFilePath.setFilePath(fCurrentlySelectedProfile.getServerPath());
      fTxtGlobalParameter.setText(fCurrentlySelectedProfile.getServerParameter());
      fCkbUseLocalSettings.setSelected(fCurrentlySelectedProfile.getUseClient());
      fLocalFileaPath.setFilePath(fCurrentlySelectedProfile.getClientPath());
      fTxtLocalParameter.setText(fCurrentlySelectedProfile.getClientParameter());
      fCkbUseData.setSelected(fCurrentlySelectedProfile.getUseData());
      fCkbUseModal.setSelected(fCurrentlySelectedProfile.getUseModal());
    } finally {
      // Runs in finally, so the layout is refreshed even if reading a profile value throws.
      invalidate();
      revalidate();
      repaint();
    }

  }

  /**
   * stores the UI values in the current profile (in memory only)
   * 
   */
  protected void storeCurrentlySelectedProfile() {
    if (fCurrentlySelectedProfile == null) {
      return;
    }

    // Copies all seven form values; fields the user did not touch are written back unchanged,
    // which is harmless because the form was loaded from this profile.
    fCurrentlySelectedProfile.setUseClient(fCkbUseLocalSettings.isSelected());
    fCurrentlySelectedProfile.setClientParameter(fTxtLocalParameter.getText());
    fCurrentlySelectedProfile.setClientPath(fLocalFileaPath.getFile());
    fCurrentlySelectedProfile.setServerParameter(fTxtGlobalParameter.getText());
    fCurrentlySelectedProfile.setServerPath(fGlobalFilePath.getFile());
    fCurrentlySelectedProfile.setUseData(fCkbUseData.isSelected());
    fCurrentlySelectedProfile.setUseModal(fCkbUseModal.isSelected());
  }

  /**
   * tests the currently selected profile with a generated test file
   * 
   */
  protected void testCurrentlySelectedProfile() {
    // Saves before testing, so the profile that runs includes the unsaved edits from the form.
    saveAllProfiles();

    if (fCurrentlySelectedProfile == null) {
      return;
    }

    // The command string is built only for the emptiness check below; runProfile receives the
    // profile object itself and the test file path.
    String command = fCurrentlySelectedProfile.getServerPath() + " " + fCurrentlySelectedProfile.getServerParameter(); //$NON-NLS-1$

    // When local settings are used, the client path and parameter replace the server command
    // entirely rather than being added to it.
    if (fCurrentlySelectedProfile.getUseClient()) {
      command = fCurrentlySelectedProfile.getClientPath() + " " + fCurrentlySelectedProfile.getClientParameter(); //$NON-NLS-1$
    }

    if (StringUtil.isNotSet(command)) {
      IBISMessage.getInstance().showError(this, getLangString("ApplicationProfile.Test.Error.EmptyCommand"));
      return;
    }

    try {
      // Failures are logged and shown to the user in an error dialog instead of being passed on to
      // the action.
      ApplicationProfileHelper.runProfile(fCurrentlySelectedProfile, getTestFile().getAbsolutePath(), true);
    } catch (VelnonexException e) {
      Tracer.error("testCurrentlySelectedProfile()", e);
      IBISMessage.getInstance().showError(this, e);
    }

  }

  /**
   * @return a file that represents the test input data
   * @throws VelnonexException 
   */
  private File getTestFile() throws VelnonexException {
    // 1.) clear old file if exists
    File testXmlFile = new File(WorkSpace.getDirectoryUserTmp(), "ApplicationProfile_Test.xml"); //$NON-NLS-1$
    // A leftover file from an earlier test is deleted first; if it cannot be deleted, an exception
    // is thrown and the test is not run.
    if (testXmlFile.exists()) {
      boolean removed = testXmlFile.delete();
      if (!removed) {
        throw new VelnonexException("Test file exists but cannot be removed!");
      }
    }
    // 2.) write new file to tmp
    Element root = DocumentHelper.createElement("root");
    // The content is fixed: a root element with ten children, test1 to test10, each with name
    // "hello" and type "world", so every test run gets identical input.
    String hello = "hello";
    String world = "world";
    root.addElement("test1").addAttribute("name", hello).addAttribute("type", world);
    root.addElement("test2").addAttribute("name", hello).addAttribute("type", world);
    root.addElement("test3").addAttribute("name", hello).addAttribute("type", world);
    root.addElement("test4").addAttribute("name", hello).addAttribute("type", world);
    root.addElement("test5").addAttribute("name", hello).addAttribute("type", world);
    root.addElement("test6").addAttribute("name", hello).addAttribute("type", world);
    root.addElement("test7").addAttribute("name", hello).addAttribute("type", world);
    root.addElement("test8").addAttribute("name", hello).addAttribute("type", world);
    root.addElement("test9").addAttribute("name", hello).addAttribute("type", world);
    root.addElement("test10").addAttribute("name", hello).addAttribute("type", world);
    // The document is pretty-serialized and written in one step; a false return from the write
    // becomes an exception that testCurrentlySelectedProfile shows to the user.
    if (!FileUtil.writeToFile(testXmlFile, XmlUtil.serializePretty(DocumentHelper.createDocument(root)))) {
      throw new VelnonexException("Unable to create test file!");
    }
    // 3.) return file
    testXmlFile.deleteOnExit();
    return testXmlFile;

  }

  @Override
  public String getComponentName() {
    // Fixed name for the panel as a whole, separate from the group names used for the settings
    // sections.
    return "ApplicationProfiles";
  }

}
