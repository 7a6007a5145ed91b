package com.velnonex.ibis.configuration.webservice.endpointeditor;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.MenuButton;
import com.velnonex.ibis.configuration.ui.MenuButtonPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogTitlePanel;
import com.velnonex.ibis.configuration.ui.docking.ISToolWindowManager;
import com.velnonex.ibis.configuration.ui.filechooser.WsdlFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.XsdFileFilter;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.DeferredTextComponentUpdateNotifier;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.wsdltree.WSDLChangeListener;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelUtil;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WebServiceEditorPanel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;

/**
 * Editor panel for an endpoint this server provides: service and port name, the read-only service
 * address, the binding tree with its edit panel, and an optional template WSDL or XSD.
 */
public class ProvidedEndpointEditorPanel extends AbstractEndpointEditorPanel {

  private static final long serialVersionUID = 1L;

  private static final IBISTracer TRACER = IBISTracer.getTracer(ProvidedEndpointEditorPanel.class);

  private JPanel wsdlParsingErrorPanel;

  private IBISJTextField uriField;

  private IBISJTextField serviceNameField;
  private IBISJTextField portNameField;

  private EndpointBindingTree endpointBindingTree;
  private BindingEditPanel endpointBindingEditPanel;
  private XmlPanel templateXmlPanel;
  private ToolWindow templateToolWindow;

  /**
   * creates a new ProvidedEndpointEditorPanel
   * 
   * @param endpointEditor containing EndpointEditor
   */
  public ProvidedEndpointEditorPanel(EndpointEditor endpointEditor) {
    super(endpointEditor);
    init();
  }


  /**
   * Initialize this EndpointEditorPanel
   */
  protected final void init() {
    setLayout(new BorderLayout());
    add(createTopPanel(), BorderLayout.NORTH);
    add(createMainPanel(), BorderLayout.CENTER);
  }

  private JPanel createTopPanel() {

    IBISJPanel topPanel = new IBISJPanel(new PropertyLayout());
    topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));

    wsdlParsingErrorPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEFT));
    wsdlParsingErrorPanel.setVisible(false); // (will be only visible if a WSDL parsing error occurs)
    // The message variant is chosen once, from isReadOnly() at construction time. A later change
    // of the read-only state does not switch the text.
    wsdlParsingErrorPanel.add(new JLabel("<html><font color='red'>" +
                                         (isReadOnly() ? BasePanel.getLangString("EndpointEditor.ProvidedEndpoint.WSDLParsingError")
                                                      : BasePanel.getLangString("EndpointEditor.ProvidedEndpoint.WSDLParsingErrorCorrectIt"))
                                         + "</font></html>"));
    topPanel.add(wsdlParsingErrorPanel, "FullRow");

    // ServiceName: text field
    serviceNameField = IBISComponentFactory.createTextField()
		    .withName("ServiceName");
    DeferredTextComponentUpdateNotifier.installListener(serviceNameField, e -> {
	    // Listener events also fire when the fields are filled programmatically, e.g. in showData.
	    // Warnings and focus requests are therefore limited to edits made while focus is inside
	    // this panel.
	    boolean interactive = isFocusOwnerInThisPanel();
	    updateServiceName(interactive);
	    // Runs after updateServiceName, because an invalid name is first reset to the stored value
	    // and the warning colour must reflect the text that remains.
	    detectInvalidAxis2ServiceName();
    });

    // Port Name: textfield
    portNameField = IBISComponentFactory.createTextField()
		    .withName("PortName");
    DeferredTextComponentUpdateNotifier.installListener(portNameField, e -> {
	    boolean interactive = isFocusOwnerInThisPanel();
	    updatePortName(interactive);
    });

    // panel containing servicename and portname 
    IBISJPanel serviceAndPortPanel = new IBISJPanel(new ListLayout(ListLayout.FILL, ListLayout.FIX, ListLayout.FILL));
    serviceAndPortPanel.add(serviceNameField);
    serviceAndPortPanel.add(new JLabel(BasePanel.getLangString("WebServiceConnectorPortName")));
    serviceAndPortPanel.add(portNameField);
    topPanel.add(new IBISJLabel(BasePanel.getLangString("WebServiceConnectorServiceName")));
    topPanel.add(serviceAndPortPanel);

    // Web service address (read-only)
    uriField = IBISComponentFactory.createTextField()
		    .withName("Uri");
    uriField.setEditable(false);
    topPanel.add(new IBISJLabel(BasePanel.getLangString("WebServiceConnectorWSAddress")));

    ISPopupMenu uriOptionsMenu = new ISPopupMenu();

    AbstractAction copyUriAction = new AbstractAction(BasePanel.getLangString("EndpointEditor.CopyAddress"),
                                                      ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png")) {

      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        StringSelection stringSelection = new StringSelection(getDefaultServiceURL());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);

      }
    };
    IBISJMenuItem copyUriMenuItem = new IBISJMenuItem(copyUriAction);
    uriOptionsMenu.add(copyUriMenuItem);

    AbstractAction copyWSDLUriAction = new AbstractAction(BasePanel.getLangString("EndpointEditor.CopyWSDLAddress"),
                                                          ImageServer.getInstance()
                                                                     .getImageIcon("16x16/colored/context-menu_mini-copy_16.png")) {

      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        // The WSDL address is the service address with "?wsdl" appended, e.g. address A becomes
        // "A?wsdl".
        StringSelection stringSelection = new StringSelection(getDefaultServiceURL() + "?wsdl");
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
      }
    };
    IBISJMenuItem copyWSDLUriMenuItem = new IBISJMenuItem(copyWSDLUriAction);
    uriOptionsMenu.add(copyWSDLUriMenuItem);

    AbstractAction showDeployedServicesAction = new AbstractAction(BasePanel.getLangString("EndpointEditor.ShowDeployedServices")) {

      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent event) {
	try {
	  // Any failure, whether a malformed server URL or a browser launch error, is reported to the
	  // user as a missing internet connection.
	  URL url = new URL(EndpointWSDLDefinition.getServerUrl() + "/ibis/listServices");
	  ApplicationProfileHelper.runProfileUI("Browser", url, true);

	} catch (Exception e) {
	  TRACER.warn("actionPerformed()", e);
	  IBISMessage.getInstance()
	      .showErrorByKey("MissingInternetConnection", e);
	}
      }
    };
    IBISJMenuItem showDeployedServicesMenuItem = new IBISJMenuItem(showDeployedServicesAction);
    uriOptionsMenu.add(showDeployedServicesMenuItem);


    MenuButton uriOptionsMenuButton = new MenuButton(uriOptionsMenu);

    JPanel uriPanel = new MenuButtonPanel(uriField, uriOptionsMenuButton);
    topPanel.add(uriPanel);

    return topPanel;
  }

  private JSplitPane createMainPanel() {
    ISToolWindowManager leftPanel = new ISToolWindowManager("ws_connector_tree.xml");

    // main tree for binding configuration
    endpointBindingTree = new EndpointBindingTree();
    // Listeners are copied from the editor once, at construction. Listeners added to the editor
    // later do not reach the tree.
    for (WSDLChangeListener wsdlChangeListener : getEndpointEditor().getWsdlChangeListenerList()) {
      endpointBindingTree.addWSDLChangeListener(wsdlChangeListener);
    }
    leftPanel.setContent("EndpointBindingTree", new JScrollPane(endpointBindingTree));

    // Template WSDL (for "Use Template" mode)
    IBISJPanel templatePanel = new IBISJPanel(new BorderLayout());

    JPanel templateWsdlDescrPanel = new DialogTitlePanel(BasePanel.getLangString("EndpointEditor.ProvidedEndpoint.UseTemplate"),
                                                         BasePanel.getLangString("EndpointEditor.ProvidedEndpoint.UseTemplate.Description"));
    templatePanel.add(templateWsdlDescrPanel, BorderLayout.NORTH);

    templateXmlPanel = new XmlPanel("");
    XmlPanelUtil.addRepositoryLoader(templateXmlPanel);
    XmlPanelUtil.addClipboardLoader(templateXmlPanel);
    templateXmlPanel.getLoaderMenu().addSeparator();
    XmlPanelUtil.addURLLoader(templateXmlPanel);

    // Resets the chooser's filters so that only WSDL and XSD are offered, with WSDL preselected.
    templateXmlPanel.getFileChooser().resetChoosableFileFilters();
    WsdlFileFilter wsdlFileFilter = new WsdlFileFilter();
    templateXmlPanel.getFileChooser().addChoosableFileFilter(wsdlFileFilter);
    templateXmlPanel.getFileChooser().addChoosableFileFilter(new XsdFileFilter());
    templateXmlPanel.getFileChooser().setFileFilter(wsdlFileFilter);
    templatePanel.add(templateXmlPanel, BorderLayout.CENTER);

    templateToolWindow = leftPanel.addToolWindow(
		    "EndpointEditor.ProvidedEndpoint.BindingTree.TabName.TemplateWsdlPanel", null, templatePanel, ToolWindowAnchor.BOTTOM);

    // edit panel for current selected endpoint binding (on right side)
    endpointBindingEditPanel = new BindingEditPanel(endpointBindingTree);
    // The edit panel receives the same listener list as the tree, so WSDL changes from either side
    // reach the same listeners.
    for (WSDLChangeListener wsdlChangeListener : getEndpointEditor().getWsdlChangeListenerList()) {
      endpointBindingEditPanel.addWSDLChangeListener(wsdlChangeListener);
    }

    JSplitPane mainSplitPane = (JSplitPane)IBISComponentFactory.createHorizontalSplitPane(leftPanel, endpointBindingEditPanel)
		    .withName("Main");
    // Initial width of the left tree area, in pixels.
    mainSplitPane.setDividerLocation(210);

    return mainSplitPane;
  }


  @Override
  public void clear() {
    serviceNameField.setText("");
    // Undoes the red marking from detectInvalidAxis2ServiceName. The port name field's colour
    // serves as the default because that field is never recoloured.
    serviceNameField.setForeground(portNameField.getForeground()); // (set to default foreground color)
    serviceNameField.setToolTipText(null);

    portNameField.setText("");

    endpointBindingTree.clear();

    templateXmlPanel.clear();
    templateXmlPanel.setFileName(null);
    endpointBindingEditPanel.clear();
  }


  @Override
  public void saveData() {
    // Non-interactive: invalid names are reset silently, without a warning or focus change.
    saveData(false);
  }

  @Override
  public void saveDataInteractive() {
    saveData(true);
  }

  /**
   * Saves the current data into the data model (i.e. the EndpointProperties).<br>
   * Service- and port-name are updated in the linked WSDL definition if they were changed.
   *
   * @param interactive whether warnings about invalid input are shown to the user
   */
  public void saveData(boolean interactive) {

    if (getEndpointProperties() != null) {
      // Save service name (as it might not have been modified since fields have been filled at startUp):
      if (getEndpointProperties().getServiceName() != null
	  && !getEndpointProperties().getServiceName().getLocalPart().equals(serviceNameField.getText())) {
        updateServiceName(interactive);
      }
      // Save port name (as it might not have been modified since fields have been filled at startUp):
      if (getEndpointProperties().getPortName() != null
	  && !getEndpointProperties().getPortName().getLocalPart().equals(portNameField.getText())) {
        updatePortName(interactive);
      }

      endpointBindingEditPanel.save(interactive);

      // Template file/URI
      String templateFileNameOrURL;
      // A file location is stored as its file name, any other URI as its full string, and no
      // location as "". showData treats "" as no template.
      if (templateXmlPanel.getLocationURI() != null) {
        if (UrlUtil.isFileURI(templateXmlPanel.getLocationURI())) {
          templateFileNameOrURL = templateXmlPanel.getFileName();
        } else {
          templateFileNameOrURL = templateXmlPanel.getLocationURI().toString();
        }
      } else {
        templateFileNameOrURL = "";
      }
      IBISPropertyHandler propertyHandler = getEndpointProperties().getEndpointPropertyHandler();
      propertyHandler.setProperty("TemplateFile", templateFileNameOrURL);
    }
  }


  @Override
  public void showData() {

    if (getEndpointProperties() == null) {
      clear();
      return;
    }

    // Cleared before the new binding tree is set, so edits shown for a previously selected binding
    // do not remain.
    endpointBindingEditPanel.clear();

    // Service name and port name:
    serviceNameField.setText(getEndpointProperties().getServiceName().getLocalPart());
    detectInvalidAxis2ServiceName();
    portNameField.setText(getEndpointProperties().getPortName().getLocalPart());
    updateURIField();

    // Main binding tree structure:
    endpointBindingTree.setEndpointWSDLDefinition(getEndpointProperties().getWSDLDefinition());

    // Template WSDL / template XSD:
    IBISPropertyHandler propertyHandler = getEndpointProperties().getEndpointPropertyHandler();
    String templateFilePathOrURI = propertyHandler.getProperty("TemplateFile"); // file path or URI
    if (templateFilePathOrURI != null && templateFilePathOrURI.length() > 0) {
      if (StringUtil.isFileLocation(templateFilePathOrURI)) {
        File file = new File(templateFilePathOrURI);
        // A stored path whose file is gone is dropped, and the stored property is emptied as well.
        // The template view is then not reopened on later loads.
        if (file.exists()) {
          // Expands the root so the first level of the template is visible after loading.
          templateXmlPanel.open(file.getAbsolutePath());
          templateXmlPanel.setTitle(BasePanel.getLangString("EndpointEditor.ProvidedEndpoint.Template") + ": " + file.getAbsolutePath());
          templateXmlPanel.getTreeComponent().expandRow(0);
          templateToolWindow.setVisible(true);
        } else { // Referenced file does not exist anymore:
          templateXmlPanel.setFileName(null);
          templateXmlPanel.setTitle(BasePanel.getLangString("EndpointEditor.ProvidedEndpoint.Template")); // (remove file information from title as well)
          propertyHandler.setProperty("TemplateFile", ""); // (remove stored location)
        }
      } else {
        // Anything that is not a file location is opened as a URI without an existence check.
        templateXmlPanel.openURI(templateFilePathOrURI);
        templateXmlPanel.setTitle(BasePanel.getLangString("EndpointEditor.ProvidedEndpoint.Template") + ": " + templateFilePathOrURI);
        templateXmlPanel.getTreeComponent().expandRow(0);
        templateToolWindow.setVisible(true);
      }
    }

    // Error label which informs the user that the linked WSDL cannot be parsed:
    wsdlParsingErrorPanel.setVisible(getWSDLDefinition() == null);
  }


  @Override
  protected void disableFields() {
   // The address field is absent here and in enableFields because it is never editable.
   serviceNameField.setEditable(false);
   portNameField.setEditable(false);

   endpointBindingTree.setEditable(false);
   endpointBindingEditPanel.setEditable(false);
  }

  @Override
  protected void enableFields() {
    serviceNameField.setEditable(true);
    portNameField.setEditable(true);

    endpointBindingTree.setEditable(true);
    endpointBindingEditPanel.setEditable(true);
  }


  /**
   * Validates the service name set in the service name text field of this panel and sets it
   * as the new service name of the linked WSDL definition. An invalid name is reset to the old value.
   *
   * @param interactive Whether the user shall be warned about an invalid name
   */
  private void updateServiceName(boolean interactive) {
    if (getEndpointProperties() != null) {
      // Only an XML NMTOKEN is accepted. Anything else, including an empty field, is replaced by
      // the stored local part.
      if (XmlUtil.isNmtoken(serviceNameField.getText())) {
        if (getWSDLDefinition() != null) {
          getWSDLDefinition().updateServiceName(serviceNameField.getText());
        }
        // The displayed address depends on the service name, so it is refreshed after every
        // accepted change.
        updateURIField();

      } else { // the user input does not represent a valid NMTOKEN, give the user some information on that fact:
        if (interactive) {
          IBISMessage.getInstance().showWarning(BasePanel.getLangString("WebServiceConnectorServiceName.InvalidName"));
        }
        serviceNameField.setText(getEndpointProperties().getServiceName().getLocalPart()); // (reset to the old value)
        if (interactive) {
          serviceNameField.requestFocus();
        }
      }
   }
  }


  /**
   * Unless Metro is used, checks whether the entered service name matches the module name
   * (without spaces) and marks the service name field with a warning otherwise.
   */
  private void detectInvalidAxis2ServiceName() {

    // Reset ToolTip and foreground color to default:
    serviceNameField.setForeground(portNameField.getForeground());
    serviceNameField.setToolTipText(null);

    // The module name rule is skipped when "useMetro" is true. A missing property counts as false,
    // so the check applies.
    if (getEndpointProperties() != null && !(getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("useMetro", false))) {

      // Get module name and, if this case is detected, show warning:
      String moduleName = null;
      // The module name comes from an enclosing module wizard first, otherwise from the current
      // module node of an enclosing web service editor. If neither is found, no warning is shown.
      ModuleEditorWizardBasePanel moduleEditorWizardBasePanel = ComponentUtils.getParentComponent(this, ModuleEditorWizardBasePanel.class);
      if (moduleEditorWizardBasePanel != null) {
        moduleName = moduleEditorWizardBasePanel.getModuleName();
      } else {
        WebServiceEditorPanel webServiceEditorPanel = ComponentUtils.getParentComponent(this, WebServiceEditorPanel.class);
        if (webServiceEditorPanel != null && webServiceEditorPanel.getCurrentModuleTreeNode() != null) {
          moduleName = webServiceEditorPanel.getCurrentModuleTreeNode().getModuleData().getModuleName();
        }
      }
      // Spaces are removed before comparing, e.g. module "Order Service" requires service name
      // "OrderService". The comparison is case-sensitive.
      if (moduleName != null && !IBISUtilsHandler.replaceChars(moduleName, " ", "").equals(serviceNameField.getText())) {

        serviceNameField.setForeground(Color.RED);
        serviceNameField.setToolTipText(BasePanel.getLangString("WebServiceConnectorServiceName.Axis2.MustMatchModuleName"));
      }
    }
  }


  /**
   * Validates the port name set in the port name text field of this panel and sets it
   * as the new port name of the linked WSDL definition. An invalid name is reset to the old value.
   *
   * @param interactive Whether the user shall be warned about an invalid name
   */
  private void updatePortName(boolean interactive) {
    if (getEndpointProperties() != null) {
      if (XmlUtil.isNmtoken(portNameField.getText())) {
        // The address is not refreshed here, because updateURIField is only called for service
        // name changes.
        if (getWSDLDefinition() != null) {
          getWSDLDefinition().updatePortName(portNameField.getText());
        }
      } else { // the user input does not represent a valid NMTOKEN, give the user some information on that fact:
        if (interactive) {
          IBISMessage.getInstance().showWarning(BasePanel.getLangString("WebServiceConnectorPortName.InvalidName"));
        }
        portNameField.setText(getEndpointProperties().getPortName().getLocalPart()); // (reset to the old value)
        if (interactive) {
          portNameField.requestFocus();
        }
      }
    }
  }


  /**
   * Requires non-null endpoint properties. Both callers only reach this point after that check.
   */
  private void updateURIField() {
    String endpointAddress = getEndpointProperties().getEndpointAddressDisplayText();
    uriField.setText(endpointAddress);
  }

  /**
   * Used by the copy actions, which have no null check of their own.
   */
  private String getDefaultServiceURL() {
    return getEndpointProperties().getWSDLDefinition().getDefaultListenerServiceAddress();
  }

}
