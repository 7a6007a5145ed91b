/*
 * Builds the first page of a compare wizard, where the user enters a remote server's protocol,
 * host, port, credentials, optional SSL stores and either the set of compare types or a user
 * scope, then runs the comparison and fills a results panel with one tab per requested area. Edits
 * to the connection fields restart a one-second debounce timer; when it fires, a background worker
 * asks the server for the user's groups and rebuilds the scope combo box, writing any failure into
 * the shared errorString. validatePanel checks the same inputs and contacts the server once more
 * on the calling thread. doCompareAction saves the connection, fetches the compare response on a
 * worker thread behind a progress dialog, and hands the response to loadCompareResult, which cuts
 * it into sections and builds the tabs. The input data object is shared and rewritten by
 * prepareCompareInputData before each server call.
 */
package com.velnonex.ibis.configuration.compare.wizard.panel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnonex.ibis.configuration.compare.CompareConstants;
import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.CompareKeyManagerUtil;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.CompareResultTable;
import com.velnonex.ibis.configuration.compare.CompareResultTableModel;
import com.velnonex.ibis.configuration.compare.CompareResultUtil;
import com.velnonex.ibis.configuration.compare.CompareSchedulerManagerUtil;
import com.velnonex.ibis.configuration.compare.CompareServerConfigurationUtil;
import com.velnonex.ibis.configuration.compare.RemoteSystem;
import com.velnonex.ibis.configuration.compare.RemoteSystemSelectionDialog;
import com.velnonex.ibis.configuration.compare.UserDetailUtil;
import com.velnonex.ibis.configuration.compare.tree.ServerConfigComparePanel;
import com.velnonex.ibis.configuration.compare.tree.comparetype.CompareTypeTree;
import com.velnonex.ibis.configuration.compare.tree.diagrams.DiagramsComparePanel;
import com.velnonex.ibis.configuration.compare.tree.edi.EDIRuleComparePanel;
import com.velnonex.ibis.configuration.compare.tree.keymanager.KeyManagerComparePanel;
import com.velnonex.ibis.configuration.compare.tree.modules.ModulesComparePanel;
import com.velnonex.ibis.configuration.compare.tree.report.ReportComparePanel;
import com.velnonex.ibis.configuration.compare.tree.repository.RepositoryComparePanel;
import com.velnonex.ibis.configuration.compare.tree.schedulermanager.SchedulerManagerComparePanel;
import com.velnonex.ibis.configuration.compare.tree.systemconnection.SystemConnectionComparePanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchOptions;
import com.velnonex.ibis.configuration.wizards.deployments.DeploymentInEntry;
import com.velnonex.ibis.configuration.wizards.deployments.panels.DeploymentComponent;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.text.DefaultFormatter;

/**
 * Wizard panel that owns the connection form, the debounced scope lookup and the creation of
 * result tabs. The components must be built in createInputPane before any listener fires, because
 * every listener reads compareSystem and the text fields.
 */
public class CompareWizardPanel extends DefaultWizardBasePanel {

  private static final IBISTracer TRACER = IBISTracer.getTracer(CompareWizardPanel.class);

  public static final String HTTPS = "https";

  private IBISJTextField txtUrl;
  private IBISJSpinner txtPort;
  private IBISJTextField txtUsername;
  private IBISJPasswordField txtPassword;
  private IBISJComboBox<Object> cmbCompareScope;
  private CompareTypeTree compareTypeTree;
  /**
   * Raw response of the last compare call. It is null when the call threw, and loadCompareResult
   * cuts it into sections by type name.
   */
  private String remoteResult;
  private IBISJPanel errorMessagePanel;
  private IBISJLabel errorMessage;
  /**
   * Last lookup error. receiveGroupsOfUser writes it, and validatePanel and the worker's done step
   * read it to decide whether an error is shown; an empty string means the last lookup succeeded.
   */
  private String errorString;
  /**
   * Source tag sent with each compare request; prepareComponents replaces it with the wizard
   * model's selected tag, falling back to HEAD.
   */
  private String sourceTag = "HEAD";

  private static final String COMPARE_USER = "compareUser";
  private static final String COMPARE_SCOPE = "compareScope";

  private JComponent inputPane;
  /**
   * Snapshot of the connection fields used for validity checks; it is created in createInputPane
   * once the fields exist.
   */
  private transient CompareSystem compareSystem;
  /**
   * Default deployment groups, trimmed by both constructors to drop the last entry; they provide
   * the scope entries and the default scope texts.
   */
  private final transient List<DeploymentInEntry> compareScope = DeploymentComponent.getDefaultDeploymentGroups();
  /**
   * Debounces field edits so the scope lookup runs only once typing has paused.
   */
  private final AutomaticUpdater autoUpdater = new AutomaticUpdater();
  private final CompareResultContainerPanel compareResultsPanel = new CompareResultContainerPanel(this);

  private IBISJComboBox<Object> urlProtocol;
  private IBISJButton sslButton;
  private boolean serverAuth;
  private transient KeyStore trustStore;
  private boolean clientAuth;
  private transient KeyStore keyStore;
  /**
   * Client key store password, never null: it is reset to an empty string when the SSL dialog
   * returns none, and it is used both to store and to load the key store.
   */
  private String keyStorePassword = "";
  private String restEndPoint;

  private CompareInputData compareInputData;

  public String getProtocol() {
    return urlProtocol.getSelectedItemString();
  }

  public String getUrl() {
    return txtUrl.getText();
  }


  /**
   * Spinner values are Integers, so this yields the port as decimal text, for example "8000".
   */
  public String getPort() {
    return String.valueOf(txtPort.getValue());
  }

  public String getUsername() {
    return txtUsername.getText();
  }

  public String getPassword() {
    // Copies the password characters into a new String on each call.
    return String.valueOf(txtPassword.getPassword());
  }

  public String getRemoteResult() {
    return remoteResult;
  }

  /**
   * @return the compareResultPanel
   */
  public CompareResultContainerPanel getCompareResultsPanel() {
    return compareResultsPanel;
  }

  /**
   * Field initializers run first, so compareScope is already filled when its last entry is removed
   * here; a default list of n groups keeps n-1.
   */
  public CompareWizardPanel() {
    compareInputData = new CompareInputData();
    compareScope.remove(compareScope.size()-1);
    setTitle(getTitle());
  }

  /**
   * Same as the default constructor, but it reuses the caller's input data, whose compare type
   * decides the layout and the validation.
   */
  public CompareWizardPanel(CompareInputData inputData) {
    this.compareInputData = inputData;
    compareScope.remove(compareScope.size()-1);
    setTitle(getTitle());
  }

  @Override
  protected void initializePanel() {
    JPanel panel = new JPanel(new BorderLayout(5, 5));

    // Kept in a field because the progress dialog of compareAndGetResults is shown relative to
    // this pane.
    inputPane = createInputPane();

    panel.add(inputPane);

    addScrollable(panel);
  }

  @Override
  protected void prepareComponents() {
    // Reads the tag each time the page is prepared, so a tag picked on an earlier page applies to
    // the next compare.
    sourceTag = getModel().getProperty("selected_tag_name", "HEAD");
    // Only Cancel stays visible; the wizard moves to the results page through Next.
    getNavigator().getCancelButton().setVisible(true);
    getNavigator().getFinishButton().setVisible(false);
  }


  /**
   * Checks host, user name and password in that order, then, for tree based compares, that at
   * least one type is ticked; the first failure is returned alone. After that it queries the
   * server for the user's groups on the calling thread, so bad credentials or an unreachable host
   * surface as the page's error.
   */
  @Override
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors(getLangString("ModuleWizardMissingOrWrongInput"));
    String serverIp = txtUrl.getText();
    String userName = txtUsername.getText();
    String password = String.valueOf(txtPassword.getPassword());

    if (StringUtil.isNotSet(serverIp)) {
      return errors.addError(getLangString("MissingServerIPInRemoteSystems"));
    } else if (StringUtil.isNotSet(userName)) {
      return errors.addError(getLangString("MissingUserNameInRemoteSystems"));
    } else if (StringUtil.isNotSet(password)) {
      return errors.addError(getLangString("MissingPasswordInRemoteSystems"));
    } else if (!isIndividualCompare() && !isValidInputForCompare()) {
      return errors.addError(getLangString("MissingCompareFeatureSelection"));
    }
    // Called only for its side effect on errorString; the returned groups are discarded here.
    receiveGroupsOfUser();
    if (StringUtil.isSet(errorString)) {
      return errors.addError(errorString);
    }

    return errors;
  }

  @Override
  public void savePanel() {
    // nothing to save
  }

  @Override
  public String getDescription() {
    return getLangString("SystemConnection.description");
  }

  @Override
  public String getTitle() {
    return getLangString("SystemConnection.title");
  }

  @Override
  protected void setNextPanel() {
    // Routes Next from this page to the results container panel, identified by that panel's
    // component name.
    getSequenceManager().setNext("CompareWizardPanel", getCompareResultsPanel().getComponentName());
  }

  /**
   * These four compare types compare one area chosen by user scope; they show the scope combo box
   * instead of the type tree and require a non-default scope in CompareSystem.isValidInput.
   */
  private boolean isIndividualCompare() {
    String compareType = compareInputData.getCompareType();

    return "report".equals(compareType)
        || "diagramsinfo".equals(compareType)
        || "repositoryinfo".equals(compareType)
        || "modulesinfo".equals(compareType);
  }

  private DialogGroupPanel createServerDetailsPanel() {
    DialogPanel panel = new DialogPanel();
    // Must run before setSSLButtonStatus below, which reads the protocol combo box.
    createUrlProtocolType();

    IBISJPanel urlPanel = new IBISJPanel();
    txtUrl = IBISComponentFactory.createTextField("localhost", 25).withName("CompareIpAddress");
    txtUrl.setHint("Please enter IP-Adresse/DNS-Name");
    txtUrl.setToolTipText("Please enter IP address or DNS name of the VELNONEX Process Engine.");
    // Text changes feed the debounce timer, while the key listener below triggers an immediate
    // refresh once all fields are filled.
    txtUrl.getDocument().addDocumentListener(createDocumentListener());
    txtUrl.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        if (compareSystem.isValidInputWithoutScope()) {
          updateTargetComboBox();
        }
      }
    });
    // Wraps the host field with a browse button whose action fills the whole form from a saved
    // remote system.
    BrowsableTextComponent compareUrlField = new BrowsableTextComponent(txtUrl,
        BasePanel.getLangString("remote.system.chooseDialog.title"),
        new RemoteSystemSelectAction(this));

    IBISJLabel portLabel = IBISComponentFactory.createLabel(BasePanel.getLangString("URLTextComponentPort"))
        .withName("CompareURL.PortLabel");

    txtPort = IBISComponentFactory.createPortSpinner(8000).withName("ComparePort") ;
    // The spinner fires this on each committed value change, including programmatic ones from
    // setLastUsedConnection and the remote system selection, so compareSystem must already exist
    // by then.
    txtPort.addChangeListener(e -> {
      if (compareSystem.isValidInputWithoutScope()) {
        updateTargetComboBox();
      }
    });

    sslButton = IBISComponentFactory.createButton(getLangString("ConnectionManagerSSLConfiguration")).withName("SSL");
    // Starts disabled unless the protocol is https.
    setSSLButtonStatus();
    sslButton.addActionListener(e -> showSSLConfig());

    GridBagConstraints c = new GridBagConstraints();
    urlPanel.setLayout(new GridBagLayout());
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 0;
    // Only the host field takes extra width; the port label, spinner and SSL button keep their
    // preferred sizes.
    c.weightx = 1.0;
    urlPanel.add(compareUrlField, c);

    c.weightx = 0;
    c.gridx = 1;
    c.insets = new Insets(0,4,0,0);
    urlPanel.add(portLabel, c);

    c.gridx = 2;
    urlPanel.add(txtPort, c);

    c.gridx = 3;
    urlPanel.add(sslButton, c);

    panel.addAsRow(urlProtocol, urlPanel);

    DialogGroupPanel groupPanel = new DialogGroupPanel(getLangString("compare.server.details"));
    groupPanel.addAsRow("POP3ConnectorDialogHost", panel);

    return groupPanel;
  }

  private DialogGroupPanel createAuthPanel() {
    txtUsername = IBISComponentFactory.createTextField(15).withName("CompareUsername");
    // Changes to user name and password restart the debounce timer like the host field does, and a
    // key release refreshes at once when the input is complete.
    txtUsername.getDocument().addDocumentListener(createDocumentListener());

    txtUsername.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        if (compareSystem.isValidInputWithoutScope()) {
          updateTargetComboBox();
        }
      }
    });

    txtPassword = IBISComponentFactory.createPasswordField(15).withName("ComparePassword");
    txtPassword.getDocument().addDocumentListener(createDocumentListener());

    txtPassword.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        if (compareSystem.isValidInputWithoutScope()) {
          updateTargetComboBox();
        }
      }
    });

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("HttpConnectorDialogAuth"));
    panel.addAsRow("UserName", txtUsername);
    panel.addAsRow("ISPassword", txtPassword);

    return panel;
  }

  private DialogGroupPanel createUserScopePanel() {
    // The combo box starts with the placeholder entry only, since no groups have been fetched yet.
    cmbCompareScope = createCompareScopeComboBox();

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("compare.scope.heading"));
    panel.addAsRow("compare.scope", cmbCompareScope);

    return panel;
  }

  /**
   * Create Input Pane
   * @return JComponent which contains scope and type of result
   */
  public JComponent createInputPane() {
    DialogPanel comparePanel = new DialogPanel();
    comparePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    DialogGroupPanel serverDetailsPanel = createServerDetailsPanel();
    DialogGroupPanel authPanel = createAuthPanel();
    DialogGroupPanel userScopePanel = createUserScopePanel();
    DialogGroupPanel compareCheckBoxPanel = createCompareCheckBoxPanel();
    // Aligns the label column of all four groups, even though only three of them are added below.
    DialogPanel.normalizeDividerPosition(serverDetailsPanel, authPanel, userScopePanel,compareCheckBoxPanel);

  //Saving the default values
    compareSystem = new CompareSystem();

    createErrorMessagePanel();

    IBISJPanel dummyPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("dummy");
    // Restores the saved fields first; setSpinnerForPort then adds the spinner's text listener, so
    // this restore starts no timer through the port field.
    setLastUsedConnection();
    setSpinnerForPort();

    // Tree based compares show the type tree; the four individual types show the scope selector
    // instead.
    if (!isIndividualCompare()) {
      comparePanel.addAsRow(serverDetailsPanel);
      comparePanel.addAsRow(authPanel);
      comparePanel.addAsRow(compareCheckBoxPanel);
    } else {
      comparePanel.addAsRow(serverDetailsPanel);
      comparePanel.addAsRow(authPanel);
      comparePanel.addAsRow(userScopePanel);
    }
    comparePanel.setVisible(true);

    // Hidden until a background lookup reports an error.
    comparePanel.addAsRow(errorMessagePanel);

    IBISJPanel mainPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("mainComparePanel");
    mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    mainPanel.add(comparePanel, BorderLayout.NORTH);
    // Empty filler at the bottom of the border layout, so the form stays at the top.
    mainPanel.add(dummyPanel, BorderLayout.SOUTH);
    return mainPanel;
  }

  private void setSpinnerForPort() {
    // Assumes the spinner uses a default editor whose first child is a formatted text field.
    JTextField portField = ((JSpinner.DefaultEditor)txtPort.getEditor()).getTextField();
    // Typing in the port field restarts the debounce timer just like the other text fields.
    portField.getDocument().addDocumentListener(createDocumentListener());
    JComponent comp = txtPort.getEditor();
    JFormattedTextField field = (JFormattedTextField)comp.getComponent(0);
    DefaultFormatter formatter = (DefaultFormatter)field.getFormatter();
    // Commits each valid keystroke to the spinner value, so getValue and the change listener see
    // the typed port at once rather than after focus leaves.
    formatter.setCommitsOnValidEdit(true);
  }

  private void setLastUsedConnection() {
    try {
      String lastUsedConnection = WorkSpace.getStringProperty(WorkbenchOptions.LastUsedCompareConnection);
      if (StringUtil.isSet(lastUsedConnection)) {
        // Two stored formats: an older one of three parts joined by @@@, such as
        // host@@@8000@@@admin, giving host, port and user, and a JSON object written by
        // saveLastUsedConnectionInWorkspace.
        if (lastUsedConnection.contains("@@@")) {
          List<String> parts = StringUtil.explode("@@@", lastUsedConnection);
          // Any other number of parts leaves the fields at their defaults.
          if (parts.size() == 3) {
            txtUrl.setText(parts.get(0));
            txtPort.setValue(Integer.valueOf(parts.get(1)));
            txtUsername.setText(parts.get(2));
          }
        } else {
          // Fields load in order. A missing key reads as an empty string, so a missing port makes
          // parseInt throw; the catch below logs it, and the fields set before it keep their new
          // values while the SSL settings stay unloaded.
          JsonObject lasUsedConnection = new JsonParser().parse(lastUsedConnection).getAsJsonObject();
          urlProtocol.setSelectedItem(getValueFromJsonObject(lasUsedConnection, "protocol"));
          txtUrl.setText(getValueFromJsonObject(lasUsedConnection, "serverName"));
          txtPort.setValue(Integer.parseInt(getValueFromJsonObject(lasUsedConnection, "port")));
          txtUsername.setText(getValueFromJsonObject(lasUsedConnection, "userName"));
          // The password itself is never stored, so the user must type it again after a restore.
          serverAuth = Boolean.parseBoolean(getValueFromJsonObject(lasUsedConnection, "serverAuth"));
          clientAuth = Boolean.parseBoolean(getValueFromJsonObject(lasUsedConnection, "clientAuth"));
          keyStorePassword = getKeyStorePassword(lasUsedConnection);
          trustStore = loadKeyStore(getValueFromJsonObject(lasUsedConnection, "trustStore"), null);
          // The key store is loaded with the decoded password, so that password must be restored
          // first.
          keyStore = loadKeyStore(getValueFromJsonObject(lasUsedConnection, "keyStore"), keyStorePassword.toCharArray());
        }
      }
    } catch (Exception ex) {
      TRACER.error("Error while loading last used connection in compare functionality", ex);
    }
  }

  /**
   * The saved password is Encoder-encoded; if the named charset is unsupported, the error is
   * logged and an empty password is used.
   */
  private String getKeyStorePassword(JsonObject lasUsedConnection) {
    try {
      return Encoder.decodeToString(getValueFromJsonObject(lasUsedConnection, "keyStorePassword"), StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException ex) {
      TRACER.error("Error while decoding keyStorePassword of last used connection in compare functionality", ex);
      return "";
    }
  }

  /**
   * Decodes the Encoder text into bytes and loads them as a JKS store. It returns null when the
   * text is not set or loading fails; a null password loads a store without an integrity check.
   */
  private KeyStore loadKeyStore(String keyStore, char[] password) {
    KeyStore ks = null;
    try {
      if (StringUtil.isSet(keyStore)) {
        ks = KeyStore.getInstance("jks");
        ks.load(new ByteArrayInputStream(Encoder.decode(keyStore)), password);
      }
    } catch (Exception e) {
      TRACER.error("Error while loading key store of last used connection in compare functionality", e);
    }
    return ks;
  }

  /**
   * Missing keys yield an empty string rather than null, so callers can parse or set the value
   * directly.
   */
  private String getValueFromJsonObject(JsonObject lasUsedConnection, String key) {
    String value = "";
    if (lasUsedConnection.has(key)) {
      value = lasUsedConnection.get(key).getAsString();
    }
    return value;
  }

  private void createErrorMessagePanel() {
    // Holds an error icon and a red label at fixed positions 0 and 1; updateTargetComboBox changes
    // the label text and the panel's visibility.
    errorMessagePanel = IBISComponentFactory.createPanel(new FlowLayout(FlowLayout.LEFT, 3, 8)).withName("ErrorMessagePanel");
    errorMessage = new IBISJLabel("");
    errorMessage.setForeground(Color.RED);
    JLabel errorIcon = new JLabel();
    errorIcon.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/message-type_error_16.png"));
    errorMessagePanel.add(errorIcon, 0);
    errorMessagePanel.add(errorMessage, 1);
    errorMessagePanel.setVisible(false);
  }

  private DialogGroupPanel createCompareCheckBoxPanel() {
    compareTypeTree = new CompareTypeTree();

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("compare.type"));
    panel.addAsRow(compareTypeTree);
    panel.addLineSeparator();

    // Loads the tree after it is placed in the group panel; isValidInputForCompare later reads the
    // ticked types from it.
    compareTypeTree.loadTree();
    return panel;
  }

  private DocumentListener createDocumentListener() {
    return new DocumentListener() {
      // setUpdateNeeded runs before the enable flag is set, so the first change only arms the
      // updater and restarts happen from the next change on. Restoring the last connection counts
      // as that first change.
      public void updateAction() {
        autoUpdater.setUpdateNeeded();
        autoUpdater.setTimerEnabled(true);
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        updateAction();
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        updateAction();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        updateAction();
      }
    };
  }

  /**
   * The unchecked cast is needed because the factory returns a raw combo box.
   */
  private IBISJComboBox<Object> createCompareScopeComboBox() {
    @SuppressWarnings("unchecked")
    IBISJComboBox<Object> compareScopeComboBox = IBISComponentFactory.createWideComboBox().withName("CompareScope");
    // An empty map yields the single placeholder entry, so the combo box is never empty.
    List<Object> objList = getAdditionalGroupsAndSuperGroups(new HashMap<>());
    compareScopeComboBox.setModel(new DefaultComboBoxModel<>(objList.toArray(new Object[0])));
    // The grouped renderer shows entries that have a parent group as nested below it.
    compareScopeComboBox.setRenderer(new DeploymentComponent.GroupedCBRenderer());
    compareScopeComboBox.setEditable(false);

    return compareScopeComboBox;
  }

  /**
   * Refreshes the scope list asynchronously. The worker thread fetches the groups and done, on the
   * event thread, rebuilds the model, selects the last entry and shows or hides the error line
   * based on errorString.
   */
  public void updateTargetComboBox() {
    // The current size is reapplied to the one-line loading model so the row does not shrink while
    // the lookup runs.
    Dimension size = cmbCompareScope.getSize();

    cmbCompareScope.setModel(new DefaultComboBoxModel<>(new String[] { BasePanel.getLangString("AbstractDeploymentWizardPanel.loading") }));
    cmbCompareScope.setPreferredSize(size);

    SwingWorker<Map<String, List<String>>, Void> sw = new SwingWorker<Map<String, List<String>>, Void>() {
      @Override
      protected Map<String, List<String>> doInBackground() {
        try {
          return receiveGroupsOfUser();
        } catch (Exception ex) {
          TRACER.warn("updateTargetComboBox: An exception occurred", ex);
          // Any failure becomes an empty map, which done turns into the placeholder list.
          return new HashMap<>();
        }
      }
      @Override
      protected void done() {
        try {
          List<Object> objList = getAdditionalGroupsAndSuperGroups(get());
          cmbCompareScope.setModel(new DefaultComboBoxModel<>(objList.toArray(new Object[0])));
          // Selects the last entry, which is the only entry when the lookup failed and produced
          // the placeholder list.
          cmbCompareScope.setSelectedIndex(objList.size()-1);
          if (StringUtil.isSet(errorString)) {
            errorMessage.setText(errorString);
            errorMessagePanel.setVisible(true);
          } else {
            errorMessage.setText("");
            errorMessagePanel.setVisible(false);
          }
        } catch (Exception e) {
          TRACER.warn("updateTargetComboBox: An exception occurred", e);
        }
      }
    };
    sw.execute();
  }

  /**
   * Sends the connection fields without the compare type list and maps each known error reply to a
   * localized message in errorString, returning an empty map. A reply starting with "Error:" is
   * used as the message verbatim, and any other non-empty reply clears errorString and is parsed
   * into the groups map. An empty or null reply returns an empty map and leaves errorString
   * unchanged.
   */
  private Map<String, List<String>> receiveGroupsOfUser() {

    Map<String, List<String>> resultMap = new HashMap<>();
    try {
      final String response = UserDetailUtil.getUserDetails(prepareCompareInputData(false));
      if ("Unauthorized".equals(response) || "UserIsNotRegistered".equals(response)) {
        errorString = getLangString("CompareProcessEngine.unauthorized");
        return resultMap;
      }
      if ("Communication Error".equals(response)) {
        errorString = getLangString("CompareProcessEngine.communicationError");
        return resultMap;
      }
      if ("SSL Error".equals(response)) {
        errorString = getLangString("CompareProcessEngine.sslError");
        return resultMap;
      }
      if ("UnknownHost Error".equals(response)) {
        errorString = getLangString("CompareProcessEngine.UnknownHostError");
        return resultMap;
      }
      if ("URISyntax Error".equals(response)) {
        errorString = getLangString("CompareProcessEngine.URISyntaxError");
        return resultMap;
      }
      if (StringUtil.isSet(response) && response.startsWith("Error:")) {
        errorString = response;
        return resultMap;
      }

      if (StringUtil.isSet(response)) {
        errorString = "";
        // Overload that turns the raw reply into a map from scope keys to value lists, read by
        // getAdditionalGroupsAndSuperGroups.
        return UserDetailUtil.getUserDetails(response);
      }

     return resultMap;

    } catch (VelnonexException e) {
      TRACER.error("Unable to fetch user / user-group detail for Scope from Target System :" + e);
      errorString = e.getMessage();

      return resultMap;
    }
  }

  /**
   * For each default group, adds an entry whose shown value is the first value under that group's
   * key, if present, and adds the extra user groups as children right after the "group" entry.
   * Example: with {"group": ["dev"], "additionalUserGroup": ["qa", "ops"]}, the group entry shows
   * dev and is followed by child entries qa and ops.
   */
  private List<Object> getAdditionalGroupsAndSuperGroups(Map<String, List<String>> userAndGroupMap) {
    if (userAndGroupMap.isEmpty()) {
      return getDefaultDeploymentGroups();
    }

    List<Object> objList = new ArrayList<>();
    for (DeploymentInEntry entry : compareScope) {
      // A fresh entry is built on each call, so the display values set here never change the
      // shared compareScope list.
      DeploymentInEntry deploymentInEntry = new DeploymentInEntry(entry.getValue(), entry.getI18Key(), null);
      if (userAndGroupMap.get(entry.getValue()) != null) {
        deploymentInEntry.setDisplayValue(userAndGroupMap.get(entry.getValue()).get(0));
      }
      objList.add(deploymentInEntry);

      if ("group".equals(entry.getValue()) && userAndGroupMap.get("additionalUserGroup") != null) {
        for (String subGroup : userAndGroupMap.get("additionalUserGroup")) {
          objList.add(new DeploymentInEntry(subGroup, null, entry));
        }
      }
    }
    return objList;
  }

  /**
   * provide the default compare scopes for the empty case
   *
   * @return the group list
   */
  public List<Object> getDefaultDeploymentGroups() {
    // A single placeholder entry used whenever no user groups are known.
    ArrayList<Object> deploymentGroupList = new ArrayList<>();
    deploymentGroupList.add(new DeploymentInEntry("", ""));
    return deploymentGroupList;
  }


  public void setRestEndPoint(String restEndPoint) {
    this.restEndPoint = restEndPoint;
  }


  public String getRestEndPoint() {
    return restEndPoint;
  }

  /**
   *
   * Calls Process Engine REST API.Sends Source tag, target ip, port ,user name,
   * password, user scope and compare request to engine. Fetches the compare
   * result and prepares the tab based on compare request received in compare
   * result
   */
  public void doCompareAction() {
    String compareType = compareInputData.getCompareType();
    if (txtUrl.getText().isEmpty() || txtUsername.getText().isEmpty() || txtPassword.getPassword().length == 0) {
      return;
    }

    // Saves the connection before the call, so it is stored even if the compare fails.
    saveLasUsedConnection();
    compareAndGetResults();

    // Null here also means the worker thread threw, so any transport failure is reported as server
    // not started.
    if (StringUtil.isNotSet(remoteResult)) {
      IBISMessage.getInstance().showErrorByKey("LoginFailed",getLangString("ServerNotStarted"));
      compareResultsPanel.removeAllTab();
      return;
    } else if (remoteResult.contains("do not have access to read")) {
      IBISMessage.getInstance().showErrorByKey("CompareNotHasAccess");
      compareResultsPanel.removeAllTab();
      return;
    } else if (remoteResult.contains("Unauthorized")) {
      IBISMessage.getInstance().showWarning(getLangString("CompareProcessEngine.unauthorized"), 
          getLangString("ModuleWizardMissingOrWrongInput"));
      compareResultsPanel.removeAllTab();
      return;
    }

    //load compare result
    loadCompareResult(compareType);
    // After the checks above this is always true, so the radio buttons are enabled once tabs are
    // built.
    if (!remoteResult.isEmpty()) {
      compareResultsPanel.enableRadioButtons(true);
    }
  }

  /**
   * Clears old tabs, then adds one tab per requested section in a fixed order. Tree types are
   * looked up in the request list, and the four individual types by compareType. Any exception
   * stops the remaining sections, logs only at debug level and leaves the tabbed pane's visibility
   * unchanged.
   */
  @SuppressWarnings("unchecked")
  private void loadCompareResult(String compareType) {
    try {
      compareResultsPanel.removeAllTab();
      if (compareInputData.getCompareRequestList().contains("license")) {
        // Extracts the named section from the combined response before it is parsed by the type
        // specific helper.
        String result = CompareResultUtil.getResultFromResponseByType(remoteResult,"license");
        List<CompareResult> listCompareResult = CompareResultUtil.licenseCompareResult(result);
        // License, library, server configuration, key, EDI rule and report results are also stored
        // on the result container's data object; schedulers, system connections, diagrams, modules
        // and repository are only shown as tabs.
        compareResultsPanel.getCompareResultDO().setLicenseCompareResults(listCompareResult);
        addTab(listCompareResult, BasePanel.getLangString("Deploy.License"));
      }
      if (compareInputData.getCompareRequestList().contains("libraries")) {
        String result = CompareResultUtil.getResultFromResponseByType(remoteResult,"libraries");
        List<CompareResult> listCompareResult = CompareResultUtil.libraryCompareResult(result);
        compareResultsPanel.getCompareResultDO().setLibraryCompareResults(listCompareResult);
        addTab(listCompareResult, BasePanel.getLangString("Deploy.Library"));
      }
      if (compareInputData.getCompareRequestList().contains("configurations")) {
        String result = CompareResultUtil.getResultFromResponseByType(remoteResult,"configurations");
        Map<String, Map<String, List<CompareResult>>> serverConf = CompareServerConfigurationUtil.getServerConfInfo(result);
        compareResultsPanel.getCompareResultDO().setServerConfCompareResults(serverConf);
        addServerConfigTab(serverConf);
      }
      if (compareInputData.getCompareRequestList().contains("keys")) {
        String result = CompareResultUtil.getResultFromResponseByType(remoteResult,"keys");
        Map<String, Map<String, List<CompareResult>>> keyManager =  CompareKeyManagerUtil.getKeyManagerInfo(result);
        compareResultsPanel.getCompareResultDO().setKeyManagerCompareResults(keyManager);
        addKeyManagerTab(keyManager);
      }
      if (compareInputData.getCompareRequestList().contains("edirules")) {
        String result = CompareResultUtil.getResultFromResponseByType(remoteResult,"edirules");
        // The section is an XStream payload, and the cast assumes it deserializes to this map
        // shape; a different shape fails later with a ClassCastException, which the generic catch
        // logs.
        Map<String, List<CompareResult>> ediRuleInfo = (Map<String, List<CompareResult>>) XStreamUtil.getDeserializedObjectWithStaxDriver(result);
        compareResultsPanel.getCompareResultDO().setEdiRuleCompareResults(ediRuleInfo);
        addEDIRuleTab(ediRuleInfo);
      }
      if (compareInputData.getCompareRequestList().contains("schedulers")) {
        String result = CompareResultUtil.getResultFromResponseByType(remoteResult,"schedulers");
        Map<String, List<List<CompareResult>>>  scheduleManagerInfo =  CompareSchedulerManagerUtil.getSchedulerManagerInfo(result);
        addSchedulerManagerTab(scheduleManagerInfo);
      }
      if (compareInputData.getCompareRequestList().contains("systemconnectioninfo")) {
        String result = CompareResultUtil.getResultFromResponseByType(remoteResult,"systemconnectioninfo");
        Map<String, Map<String, List<CompareResult>>> systemConnectionManager = (Map<String, Map<String, List<CompareResult>>>) XStreamUtil.getDeserializedObjectWithStaxDriver(result);
        addSystemConnectionTab(systemConnectionManager);
      }
      if ("diagramsinfo".equals(compareType)) {
        String result = CompareResultUtil.getResultFromResponseByType(remoteResult,"diagramsinfo");
        Map<String, Map<String, List<List<CompareResult>>>> diagramsConf = (Map<String, Map<String, List<List<CompareResult>>>>) XStreamUtil.getDeserializedObjectWithStaxDriver(result);
        addDiagramsTab(diagramsConf);
      }

      if ("modulesinfo".equals(compareType)) {
        String result = CompareResultUtil.getResultFromResponseByType(remoteResult,"modulesinfo");
        Map<String, Map<String, List<List<CompareResult>>>> moduleInfo = (Map<String, Map<String, List<List<CompareResult>>>>) XStreamUtil.getDeserializedObjectWithStaxDriver(result);
        addModulesTab(moduleInfo);
      }

      if ("repositoryinfo".equals(compareType)) {
        String result = CompareResultUtil.getResultFromResponseByType(remoteResult,"repositoryinfo");
        // The repository section is passed on as raw text and parsed by the repository panel.
        addRepositoryTab(result);
      }

      if ("report".equals(compareType)) {
        String result = CompareResultUtil.getResultFromResponseByType(remoteResult,"report");
        List<List<CompareResult>> reportData = (List<List<CompareResult>>) XStreamUtil.getDeserializedObjectWithStaxDriver(result);
        compareResultsPanel.getCompareResultDO().setReportCompareResults(reportData);
        compareResultsPanel.getCompareResultDO().setCompareUser(compareInputData.getCompareUser());
        // Stores the raw combo text, including any label before a colon, unlike the request's
        // scope, which goes through getCompareScope.
        compareResultsPanel.getCompareResultDO().setScope(cmbCompareScope != null ? cmbCompareScope.getSelectedItemString() : "");
        addReportTab(reportData, compareResultsPanel);
      }
      compareResultsPanel.getTabbedPane().setVisible(true);
    } catch (VelnonexException ie) {
      TRACER.debug("Exception while fetching result", ie);
    } catch (Exception e) {
      TRACER.debug("Exception while fetching result :" + e.getMessage());
    }
  }

  /**
   * Runs the compare on a worker thread while a cancelable progress dialog is shown over the input
   * pane. The result lands in remoteResult, and after the dialog returns a pressed Cancel
   * interrupts the thread.
   */
  private void compareAndGetResults() {
    IBISWorkerThread searchThread = new IBISWorkerThread() {
      @Override
      public void run() {
        try {
          // Passes true so the ticked compare types are sent along with the connection data.
          remoteResult = CompareResultUtil.compareAndGetResults(prepareCompareInputData(true));
        } catch (Exception ex) {
          remoteResult = null;
          TRACER.debug("Exception while getting compare results", ex);
        }
      }
    };

    WorkerDialog progressDialog = new WorkerDialog(ComponentUtils.getTopParentFrame(this), searchThread);
    progressDialog.setWorkerName(getLangString("CompareProcessEngine.fetch.info"));
    progressDialog.setWorkerInfo(null);
    progressDialog.setCancelable(true);
    progressDialog.setDisplayError(true);
    progressDialog.show(inputPane);

    if (progressDialog.isCancelButtonPressed()) {
      searchThread.interrupt();
    }
  }

  @SuppressWarnings("unchecked")
  private void saveLasUsedConnection() {
    saveLastUsedConnectionInWorkspace();
    RemoteSystem remoteSystems = new RemoteSystem(urlProtocol.getSelectedItemString(),txtUrl.getText(),
        String.valueOf(txtPort.getValue()),txtUsername.getText());
    final String path = WorkSpace.getDirectoryUser().getPath()+ File.separator + "remoteSystems.json";
    File remoteSystemFile =  new File(path);

    Map<String, RemoteSystem> remoteSystemsMap;
    try {
      //creates the file if it does not exist yet
      remoteSystemFile.createNewFile();

      if (remoteSystemFile.length() == 0) {
        remoteSystemsMap = new HashMap<>();
      } else {
        remoteSystemsMap = new ObjectMapper().readValue(remoteSystemFile, Map.class);
      }

      if (remoteSystemsMap != null && !remoteSystemsMap.containsKey(remoteSystems.getKey())) {
        remoteSystemsMap.put(remoteSystems.getKey(), remoteSystems);

        // Rewrites the whole file with the merged map; any read or write failure is logged and the
        // save is skipped.
        try (FileWriter fileWriter = new FileWriter(remoteSystemFile)) {
          fileWriter.write(new ObjectMapper().writeValueAsString(remoteSystemsMap));
        }
      }
    } catch (IOException e) {
      TRACER.error(e.getMessage());
    }
  }

  /**
   * Writes the same keys that setLastUsedConnection reads back, excluding the login password. The
   * stores are saved as Encoder text, empty when their auth flag is off, and the key store
   * password as Encoder-encoded UTF-8 bytes.
   */
  private void saveLastUsedConnectionInWorkspace() {
    try {
      JsonObject lasUsedConnection = new JsonObject();
      lasUsedConnection.addProperty("protocol", urlProtocol.getSelectedItemString());
      lasUsedConnection.addProperty("serverName", txtUrl.getText());
      lasUsedConnection.addProperty("port", String.valueOf(txtPort.getValue()));
      lasUsedConnection.addProperty("userName", txtUsername.getText());
      lasUsedConnection.addProperty("serverAuth", serverAuth);
      lasUsedConnection.addProperty("clientAuth", clientAuth);
      lasUsedConnection.addProperty("trustStore", getTrustStore());
      lasUsedConnection.addProperty("keyStore", getKeyStore());
      lasUsedConnection.addProperty("keyStorePassword", new String(Encoder.encode(keyStorePassword.getBytes(StandardCharsets.UTF_8))));
      WorkSpace.setProperty(WorkbenchOptions.LastUsedCompareConnection, lasUsedConnection.toString());
    } catch (Exception ex) {
      TRACER.error("Error while saving last used connection", ex);
    }
  }

  private CompareInputData prepareCompareInputData(boolean includeCompareRequestList) {
    String baseURL = urlProtocol.getSelectedItemString()+"://" + txtUrl.getText()+":" + txtPort.getValue() + "/ibis/rest";
    compareInputData.setBaseUrl(baseURL);
    compareInputData.setServerName(txtUrl.getText());
    compareInputData.setUserName(txtUsername.getText());
    compareInputData.setPassword(new String(txtPassword.getPassword()));
    // Requires the scope combo box to be created, which createInputPane does for both layouts.
    compareInputData.setCompareScope(getCompareScope(cmbCompareScope.getSelectedItemString()));
    compareInputData.setSelectedTagName(sourceTag);
    compareInputData.setServerAuth(serverAuth);
    compareInputData.setClientAuth(clientAuth);
    compareInputData.setTrustStore(getTrustStore());
    compareInputData.setKeyStore(getKeyStore());
    compareInputData.setKeyStorePassword(keyStorePassword);

    // The group lookup passes false, leaving whatever request list the object already holds.
    if (includeCompareRequestList) {
      Set<String> compareTypes = compareTypeTree.getCompareTypes();

      // Individual compare types are added to the ticked tree types, so loadCompareResult sees
      // them in the request list as well.
      if (StringUtil.isSet(compareInputData.getCompareType())) {
        compareTypes.add(compareInputData.getCompareType());
      }
      compareInputData.setCompareRequestList(compareTypes);
    }
    return compareInputData;
  }

  /**
   * Keeps only the text after the first colon, trimmed, so "Group: admins" becomes "admins"; text
   * without a colon is only trimmed. Parts after a second colon are dropped.
   */
  private String getCompareScope(String userScope) {
    if (userScope.contains(":")) {
      String[] userScopeTextArray = userScope.split(":");
      userScope = userScopeTextArray[1].trim();
    } else {
      userScope = userScope.trim();
    }
    return userScope;
  }

  /**
   * Serializes the client key store with its password and returns it as Encoder text, only when
   * client auth is on. Otherwise it returns an empty string, and on failure it logs, shows an
   * error dialog and also returns an empty string.
   */
  private String getKeyStore() {
    String keyStoreEncodedString = "";
    if (clientAuth) {
      try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
        keyStore.store(os,keyStorePassword.toCharArray());
        keyStoreEncodedString = new String(Encoder.encode(os.getInputStream()));
      } catch (Exception ex) {
        TRACER.error("Error while saving key store", ex);
        IBISMessage.getInstance().showError(this, ex);
      }
    }
    return keyStoreEncodedString;
  }

  /**
   * Same as getKeyStore for the server trust store, gated by serverAuth and stored under a fixed
   * password literal instead of a user password.
   */
  private String getTrustStore() {
    String trustStoreEncodedString = "";
    if (serverAuth) {
      try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
        trustStore.store(os,"velnonex".toCharArray());
        trustStoreEncodedString = new String(Encoder.encode(os.getInputStream()));
      } catch (Exception ex) {
        TRACER.error("Error while saving trust store", ex);
        IBISMessage.getInstance().showError(this, ex);
      }
    }
    return trustStoreEncodedString;
  }

  /**
   * Builds a sortable table tab, but only for the license and library titles; for other titles it
   * only makes the tab area visible.
   */
  protected void addTab(List<CompareResult> listCompareResult, String tabName) {
    // COLUMNS is keyed by the sections' language keys; tabName is the shown name of one of them
    final String colName = BasePanel.getLangString(CompareConstants.COLUMNS.keySet().stream()
        .filter(key -> BasePanel.getLangString(key).equals(tabName)).findFirst().map(CompareConstants.COLUMNS::get).orElse(null));
    // Set before the title check, so the tab area is shown even when no table is added.
    compareResultsPanel.setTabVisible(true);

    if (BasePanel.getLangString("Deploy.License").equals(tabName)
        || BasePanel.getLangString("Deploy.Library").equals(tabName)) {
      // Three columns: the localized item column found above, the source side and the target host
      // as typed in the form.
      CompareResultTableModel compareResultTableModel =  new CompareResultTableModel(new String[] { colName, "Source", txtUrl.getText() });

      compareResultTableModel.appendRows(listCompareResult);
      IBISJPanel tablePanel = IBISComponentFactory.createPanel(new BorderLayout()).withName(tabName);
      CompareResultTable compareResultTable = new CompareResultTable();
      compareResultTable.setCompareInputData(compareInputData);
      compareResultTable.setModel(compareResultTableModel);
      TableRowSorter<TableModel> sorter = new TableRowSorter<>(compareResultTableModel);
      compareResultTable.setRowSorter(sorter);
      TableDecorator tableDecorator = new TableDecorator(compareResultTable);
      // The decorator is limited to 19 visible rows; longer results scroll.
      tableDecorator.setMaxRows(19);
      tablePanel.add(tableDecorator);
      compareResultsPanel.addTabToTabbedPane(tabName, tablePanel);
      compareResultsPanel.setTabVisible(true);
    }
  }

  /**
   * Each of these helpers wraps one parsed section in its compare panel, adds it under a localized
   * title and shows the tab area. Most pass the target host so the panel can label the remote
   * side.
   */
  protected void addServerConfigTab(Map<String, Map<String, List<CompareResult>>> serverConf) {
    ServerConfigComparePanel mainPanel = new ServerConfigComparePanel(serverConf, txtUrl.getText(), true, compareResultsPanel);
    compareResultsPanel.addTabToTabbedPane(BasePanel.getLangString("ServerConfiguration"), mainPanel);
    compareResultsPanel.setTabVisible(true);
  }

  protected void addKeyManagerTab(Map<String, Map<String, List<CompareResult>>> keyManager) {
    KeyManagerComparePanel mainPanel = new KeyManagerComparePanel(keyManager, txtUrl.getText(), true, compareResultsPanel);
    compareResultsPanel.addTabToTabbedPane(BasePanel.getLangString("KeyManager"), mainPanel);
    compareResultsPanel.setTabVisible(true);
  }

  protected void addEDIRuleTab(Map<String, List<CompareResult>> ediRule) {
    EDIRuleComparePanel mainPanel = new EDIRuleComparePanel(ediRule,true, compareResultsPanel,compareInputData);
    compareResultsPanel.addTabToTabbedPane(BasePanel.getLangString("Deploy.EDIRules"), mainPanel);
    compareResultsPanel.setTabVisible(true);
  }

  /**
   * Takes the container as a parameter, which shadows the field of the same name;
   * loadCompareResult passes that same field.
   */
  protected void addReportTab(List<List<CompareResult>> reportData, CompareResultContainerPanel compareResultsPanel) {
    Map<String, String> compareDetails = new HashMap<>();
    compareDetails.put(COMPARE_USER, compareInputData.getCompareUser());
    compareDetails.put(COMPARE_SCOPE,cmbCompareScope.getSelectedItemString());

    ReportComparePanel mainPanel = new ReportComparePanel(reportData, compareDetails, true, compareResultsPanel,compareInputData);
    compareResultsPanel.addTabToTabbedPane(BasePanel.getLangString("GlobalSearch.Reports"), mainPanel);
    compareResultsPanel.setTabVisible(true);
  }

  protected void addSchedulerManagerTab(Map<String, List<List<CompareResult>>> schedulerManager) {
    SchedulerManagerComparePanel mainPanel = new SchedulerManagerComparePanel(schedulerManager, txtUrl.getText(), compareResultsPanel);
    compareResultsPanel.addTabToTabbedPane(BasePanel.getLangString("SchedulerManager"), mainPanel);
    compareResultsPanel.setTabVisible(true);
  }

  protected void addSystemConnectionTab(Map<String, Map<String, List<CompareResult>>> systemConnectionManager) {
    SystemConnectionComparePanel mainPanel = new SystemConnectionComparePanel(systemConnectionManager, txtUrl.getText(), compareResultsPanel);
    compareResultsPanel.addTabToTabbedPane(BasePanel.getLangString("SystemConnections"), mainPanel);
    compareResultsPanel.setTabVisible(true);
  }

  protected void addDiagramsTab(Map<String,Map<String,List<List<CompareResult>>>> diagramsConf) {
    DiagramsComparePanel diagramsMainPanel = new DiagramsComparePanel(diagramsConf, compareResultsPanel,compareInputData);
    compareResultsPanel.addTabToTabbedPane(BasePanel.getLangString("GlobalSearch.Designer"),diagramsMainPanel);
    compareResultsPanel.setTabVisible(true);
  }
  protected void addRepositoryTab(String repositoryData) {
    RepositoryComparePanel repositoryMainPanel = new RepositoryComparePanel(repositoryData, compareResultsPanel,compareInputData);
    // The only tab whose title is a literal rather than a localized text.
    compareResultsPanel.addTabToTabbedPane("Repository", repositoryMainPanel);
    compareResultsPanel.setTabVisible(true);
  }
  protected void addModulesTab(Map<String,Map<String,List<List<CompareResult>>>> moduleInfo) {
    ModulesComparePanel modulesComparePanel = new ModulesComparePanel(moduleInfo, compareResultsPanel, compareInputData);
    compareResultsPanel.addTabToTabbedPane(BasePanel.getLangString("Designer.ModulesWindow"), modulesComparePanel);
    compareResultsPanel.setTabVisible(true);
  }

  /**
   * Used by validatePanel only for tree based compares: at least one ticked type and complete
   * connection fields.
   */
  private boolean isValidInputForCompare() {
    return !compareTypeTree.getCompareTypes().isEmpty() && compareSystem.isValidInput();
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    // Null leaves the first focus to the wizard base panel.
    return null;
  }

  @Override
  public String getComponentName() {
    return "CompareProcessEngine";
  }

  /**
   * Snapshot of the form values used for validity checks. Each check first calls update, so it
   * always judges the current field contents.
   */
  private class CompareSystem {
    private String url;
    private Integer port;
    private String username;
    private String password;
    private String userScope;
    /**
     * Text forms of the default groups; a selected scope equal to one of them counts as not
     * chosen.
     */
    private final List<String> defaultScope;


    public CompareSystem() {
      this.url = txtUrl.getText();
      // The spinner value is an Integer, so this cast holds for the port spinner.
      this.port =  (Integer) txtPort.getValue();
      this.username = txtUsername.getText();
      this.password = String.valueOf(txtPassword.getPassword());
      this.userScope = "";
      this.defaultScope = getDefaultScope();
    }

    private List<String> getDefaultScope() {
      List<String> defaultScopeList = new ArrayList<>();
      for (DeploymentInEntry entry : compareScope) {
        defaultScopeList.add(entry.toString());
      }
      return defaultScopeList;
    }

    public void update() {
      this.url = txtUrl.getText();
      this.port = (Integer)txtPort.getValue();
      this.username = txtUsername.getText();
      this.password = String.valueOf(txtPassword.getPassword());
      // Guarded for a null combo box; when it exists, the selected item's text becomes the scope.
      this.userScope = (cmbCompareScope != null) ? cmbCompareScope.getSelectedItemString() : "";
    }

    public boolean isSame() {
      return url.equals(txtUrl.getText()) &&
             port.equals(txtPort.getValue()) &&
             username.equals(txtUsername.getText()) &&
             password.equals(String.valueOf(txtPassword.getPassword()));
    }

    /**
     * True when host, user name and password are set and the port is positive; this gates every
     * automatic scope refresh.
     */
    public boolean isValidInputWithoutScope() {
      update();
      return !(
              StringUtil.isNotSet(url) ||
              port <= 0 ||
              StringUtil.isNotSet(username) ||
              StringUtil.isNotSet(password));
    }

    /**
     * Adds the scope rule on top of isValidInputWithoutScope: for the four individual compare
     * types, a scope must be selected and must not equal a default group's text.
     */
    public boolean isValidInput() {
      update();
      return !(
              StringUtil.isNotSet(url) ||
              port <= 0 ||
              StringUtil.isNotSet(username) ||
              StringUtil.isNotSet(password) ||
              (isIndividualCompare() && (StringUtil.isNotSet(userScope) || isDefaultValue())));
    }

    public boolean isDefaultValue() {
      return defaultScope.contains(userScope);
    }
  }

  /**
   * Debounce helper: a non-repeating one-second Swing timer that is restarted on each field
   * change, so it fires one second after the last edit.
   */
  private class AutomaticUpdater implements Serializable {
    private final Timer timer;
    private boolean timerEnabled = false;

    public AutomaticUpdater() {
      final int delay = 1000; //milliseconds
      // Runs on the event thread: it refreshes the scope list when the input is complete and
      // otherwise resets it to the placeholder entry.
      ActionListener taskPerformer = evt -> {
        if (compareSystem.isValidInputWithoutScope()) {
          updateTargetComboBox();
        } else {
         setEmptyScope();
        }
      };

      timer = new Timer(delay, taskPerformer);
      // Single shot, so a pause in typing triggers exactly one refresh.
      timer.setRepeats(false);
    }

    private void setEmptyScope() {
      List<Object> objList = getAdditionalGroupsAndSuperGroups(new HashMap<>());
      cmbCompareScope.setModel(new DefaultComboBoxModel<>(objList.toArray(new Object[0])));
    }

    /**
     * Disabling also stops a pending run; enabling alone does not start the timer.
     */
    public void setTimerEnabled(boolean enabled) {
      if (!enabled) {
        timer.stop();
      }
      this.timerEnabled = enabled;
    }

    /**
     * Does nothing until the updater has been enabled; otherwise it restarts the countdown from a
     * full second.
     */
    public void setUpdateNeeded() {
      if (timerEnabled) {
        timer.restart();
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void createUrlProtocolType() {
    Object[] protocolArr = new Object[]{"http", HTTPS};
    urlProtocol = IBISComponentFactory.createComboBox(protocolArr).withName("ProtocolType");
    // Set before the listener is attached, so the initial selection triggers no refresh.
    urlProtocol.setSelectedItem("http");
    urlProtocol.setMandatory(true);
    urlProtocol.addItemListener(e -> {
      // Item listeners also fire for deselection; reacting only to SELECTED avoids a second
      // refresh per switch.
      if (e.getStateChange() == ItemEvent.SELECTED) {
        setSSLButtonStatus();
        if (compareSystem.isValidInputWithoutScope()) {
          updateTargetComboBox();
        }
      }
    });
  }

  /**
   * Opens the SSL dialog filled from the current fields, read-only in view mode. On OK it copies
   * the auth flags and the key store password, takes the stores only when the dialog returns SSL
   * connection data, and refreshes the scope list if the input is complete.
   */
  void showSSLConfig() {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("showSSLConfig()");
    }

    SSLConfigDialog configDialog = SSLConfigDialog.buildDialog(this, getSSLConnectionData(), false);

    if (isModeView()) {
      configDialog.setReadOnly();
    }
    configDialog.setVisible(true);

    if (!configDialog.isCanceled()) {
      ConnectionData newConnectionData = configDialog.getConnectionData();

      serverAuth = newConnectionData.isServerAuth();
      clientAuth = newConnectionData.isClientAuth();
      // A missing password becomes an empty string, since getKeyStore and the saved connection
      // call methods on it.
      keyStorePassword = null != newConnectionData.getClientKeyStorePassword() ? newConnectionData.getClientKeyStorePassword() : "";
      if (newConnectionData instanceof SSLConnectionData) {
        trustStore = ((SSLConnectionData) newConnectionData).getServerTrustStore();
        keyStore = ((SSLConnectionData) newConnectionData).getClientKeyStore();
      }
      if (compareSystem.isValidInputWithoutScope()) {
        updateTargetComboBox();
      }
    }
  }

  private SSLConnectionData getSSLConnectionData() {
    SSLConnectionData connectionData = new SSLConnectionData();
    connectionData.setServerAuth(serverAuth);
    connectionData.setServerTrustStore(trustStore);
    connectionData.setClientAuth(clientAuth);
    connectionData.setClientKeyStore(keyStore);
    connectionData.setClientKeyStorePassword(keyStorePassword);

    return connectionData;
  }

  /**
   * The SSL button is usable only when the protocol is https, compared case-insensitively.
   */
  private void setSSLButtonStatus() {
    sslButton.setEnabled(urlProtocol.getSelectedItemString().equalsIgnoreCase(HTTPS));
  }

  /**
   * Browse action of the host field: it lets the user pick a saved remote system and copies its
   * protocol, host, port and user into the form.
   */
  private class RemoteSystemSelectAction extends AbstractToolsetAction {

    private final JComponent owner;

    public RemoteSystemSelectAction(JComponent owner) {
      this.owner = owner;
    }

    @Override
    public void perform(ActionEvent event) {
      RemoteSystemSelectionDialog dialog = new RemoteSystemSelectionDialog(owner);
      dialog.pack();

      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);

      if (dialog.isCanceled()) {
        return;
      }

      RemoteSystem selectedRemoteSystem = dialog.getSelectedRemoteSystem();

      if (selectedRemoteSystem != null) {
        // Any protocol other than https, in any case, falls back to http, so the combo box always
        // gets one of its two items.
        if (HTTPS.equalsIgnoreCase(selectedRemoteSystem.getProtocol())) {
          urlProtocol.setSelectedItem(HTTPS);
        } else {
          urlProtocol.setSelectedItem("http");
        }
        txtUrl.setText(selectedRemoteSystem.getUrl());
        // The saved port must be numeric text; setting it fires the spinner listener and may start
        // a scope refresh.
        txtPort.setValue(Integer.valueOf(selectedRemoteSystem.getPort()));
        txtUsername.setText(selectedRemoteSystem.getUserName());
        // Saved systems carry no password, so the field is cleared and must be typed again.
        txtPassword.setText("");
      }
    }
  }
}
