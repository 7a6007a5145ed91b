/*
 * Wizard page for the database object connector's configuration document, which is given either as
 * an external file location or as an XML document edited in place. prepareComponents prefers a
 * document already stored in the model. Otherwise it falls back to a path, or to a template path
 * chosen from the driver class, and loads it into the XML editor through getConfigFile. Loading
 * tries a URL stream first and a SAX reader second. savePanel writes back the path, the edited
 * document and the external/internal choice, and destruct releases the editor.
 */
package com.velnonex.ibis.plugins.dbobject;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.awt.BorderLayout;
import java.io.StringReader;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import org.dom4j.Document;

public class DBOConnectorConfigModuleWizardPanel extends ModuleEditorWizardBasePanel {

  private static final IBISTracer Tracer = IBISTracer.getTracer(DBOConnectorConfigModuleWizardPanel.class);

  /**
   * Tree editor holding the configuration document; savePanel and validatePanel read its document.
   */
  private XmlPanel fEditor = null;

  private IBISJTextField fTxtConfigFilePath = null;
  
  /**
   * The two options are exclusive through the ButtonGroup in initializePanel, and the external one
   * is persisted as the boolean useExternalConfigFile.
   */
  private IBISJRadioButton useExternalConfigFile = null;
  private IBISJRadioButton useInternalConfigFile = null;

  public DBOConnectorConfigModuleWizardPanel() {

    setTitle(getTitle());
    setDescription(getDescription());
  }

  @Override
  public String getTitle() {
    return getLangString("DBOConnectorConfigModuleWizardPanelTitle");
  }

  @Override
  public String getDescription() {
    return getLangString("DBOConnectorConfigModuleWizardPanelDescription");
  }

  @Override
  protected void initializePanel() {
    
    // Define configuration file options
    ButtonGroup groupLevel = new ButtonGroup();
    // Both buttons are created selected, but a ButtonGroup keeps only one selected, and
    // prepareComponents later sets the real state from the model.
    groupLevel.add(useExternalConfigFile = IBISComponentFactory.createRadioButton(
      getLangString("DBOConnectorConfigModuleWizardPanelConfigFileExtern"), true).withName("UseExternalConfigFile"));
    groupLevel.add(useInternalConfigFile = IBISComponentFactory.createRadioButton(
      getLangString("DBOConnectorConfigModuleWizardPanelConfigFileIntern"), true).withName("UseInternalConfigFile"));

    // create config file URL panel to load external file
    fTxtConfigFilePath = IBISComponentFactory.createTextField("").withName("ConfigFilePath");

    JPanel configFilePanel = new JPanel(new BorderLayout(5, 5));
    IBISJButton fBtnReloadConfigFile = IBISComponentFactory.createButton(
      getLangString("DBOConnectorConfigModuleWizardPanelLoad")).withName("ReloadConfigFile");
    // Reloads from whatever path is currently typed and replaces the editor content only on
    // success.
    fBtnReloadConfigFile.addActionListener(e -> loadConfigFile());

    configFilePanel.add(useExternalConfigFile, BorderLayout.WEST);
    configFilePanel.add(fTxtConfigFilePath, BorderLayout.CENTER);
    configFilePanel.add(fBtnReloadConfigFile, BorderLayout.EAST);    
    configFilePanel.add(useInternalConfigFile, BorderLayout.SOUTH);
    
    // init config to editor
    fEditor = new XmlPanel(
      "DBO Config");
    XmlPanelUtil.addRepositoryLoader(fEditor);
    // With the new and open items turned off, the editor's document is not replaced through the
    // editor's own menu.
    fEditor.setNeuItemEnable(false);
    fEditor.setOpenItemEnable(false);

    JPanel defaultConfigFilePanel = new JPanel(new BorderLayout(5, 5));

    IBISJButton btnLoadDefaultConfigFile = IBISComponentFactory.createButton(
      getLangString("DBConnectorConfigModuleWizardPanelLoadDefault")).withName("Default");
    btnLoadDefaultConfigFile.addActionListener(e -> loadDefaultConfigFile());
    defaultConfigFilePanel.add(btnLoadDefaultConfigFile, BorderLayout.EAST);
    
    JPanel contentPanel = new JPanel(new BorderLayout(5, 5));

    contentPanel.add(configFilePanel, BorderLayout.NORTH);
    contentPanel.add(fEditor, BorderLayout.CENTER);
    contentPanel.add(defaultConfigFilePanel, BorderLayout.SOUTH);
    addCentered(contentPanel);
  }

  /**
   * get config file document, first as URL stream, then through the SAX reader
   * 
   * @return the document, or null if it could not be read
   */
  public static Document getConfigFile(String configFile_uri) {
    // Example: a string that URL cannot parse or open throws in the first try and leaves configDoc
    // null, so the SAX reader then gets the same string as a system id.
    Document configDoc = null;
    Throwable firstTryException = null;
    try {
      configDoc = XmlUtil.getDocument(
    		  new URL(configFile_uri)
    		  .openStream());
    } catch (Exception t) {
    	firstTryException = t;
    }
    
    Throwable secondTryException = null;
    // Runs only when the first attempt threw or returned null; a successful stream read skips it.
    if (configDoc == null) {
      try {
		configDoc = XMLProcessorUtil.getSaxReader()
			      .read(configFile_uri);
	} catch (Exception t) {
		secondTryException = t;
	}
    }
    
    // Both causes are logged, and either may be null when that attempt returned null without
    // throwing.
    if (configDoc == null) {
    	Tracer.error("Error get DBO config file by uri:"+configFile_uri, firstTryException);
    	Tracer.error("Error get DBO config file by uri:"+configFile_uri, secondTryException);
    	return null;
    } else {
      return configDoc;
    }
  }

  private Document loadConfigFile() {
    Document configDoc = getConfigFile(fTxtConfigFilePath.getText()
      .trim());
    // On failure the editor keeps its previous document, the user sees an error naming the trimmed
    // path, and focus goes back to the path field.
    if (configDoc == null) {
      IBISMessage.getInstance()
        .showError(
          this,
          getLangString("DBOConnectorConfigModuleWizardPanelConfFileNotFound", new String[] { fTxtConfigFilePath.getText()
            .trim() }));
      ComponentUtils.requestFocus(fTxtConfigFilePath);

      return null;
    }
    fEditor.setDocument(configDoc);

    fEditor.getTreeComponent()
      .expandAll();
    return configDoc;
  }

  /**
   * The template depends only on whether the upper-cased driver class contains the checked
   * substring, and an unset driver class selects the second template. The path is put into the
   * text field first because loadConfigFile reads it from there.
   */
  private void loadDefaultConfigFile() {
    Tracer.debug(getModel());
    String driverClass = getModel().getProperty("driverClass");
    if (StringUtil.isSet(driverClass) && driverClass
      .toUpperCase()
      .contains("MYSQL")) {
      fTxtConfigFilePath
        .setText("inubitrepository:///Global" + "/System" + "/Mapping Templates"
          + "/Database Object Connector" + "/Configuration Templates"
          + "/DBO_config_template_MySQL5.1.xml");
    } else {
      fTxtConfigFilePath
        .setText("inubitrepository:///Global" + "/System" + "/Mapping Templates"
          + "/Database Object Connector" + "/Configuration Templates"
          + "/DBO_config_template_Oracle.xml");
    }
    loadConfigFile();
  }

  @Override
  protected void prepareComponents() {
    Document configDoc = null;

    String configFile = getModel().getProperty("config", "");

    fTxtConfigFilePath.setText(configFile);
    
    // Both buttons read the same flag with the same default, so exactly one ends up selected, and
    // a model without the flag starts on the internal option.
    useExternalConfigFile.setSelected(getModel().getBoolProperty("useExternalConfigFile", false));
    useInternalConfigFile.setSelected(!getModel().getBoolProperty("useExternalConfigFile", false));    

    String doc = getModel().getProperty(
      "internalConfigDocument", "");

    // A stored internal document takes precedence: it is parsed directly and no file is loaded. A
    // parse error is only traced and leaves configDoc null, which leads to the error message
    // below.
    if (StringUtil.isSet(doc)) {
      try {
        configDoc = XmlUtil.getDocument(new StringReader(doc));
      } catch (VelnonexException e) {
        Tracer.error("prepareComponents()", e);
      }
    } else {
      // if configuration file not set, try built in config file
      if (StringUtil.isNotSet(configFile)) {
    	  
    	String prop = getModel().getProperty("driverClass");
        if (StringUtil.isSet(prop) && prop.toUpperCase()
          .contains("MYSQL")) {
          configFile = "inubitrepository:///Global" + "/System" + "/Mapping Templates"
            + "/Database Object Connector" + "/Configuration Templates"
            + "/DBO_config_template_MySQL5.1.xml";
        } else {
          configFile = "inubitrepository:///Global" + "/System" + "/Mapping Templates"
            + "/Database Object Connector" + "/Configuration Templates"
            + "/DBO_config_template_Oracle.xml";
        }
      }

      fTxtConfigFilePath.setText(configFile);

      // loadConfigFile reports its own error on failure and sets the editor on success; its null
      // result also reaches the check below.
      configDoc = loadConfigFile();
    }

    // After the fallback above, the message names the template path rather than the empty model
    // value.
    if (configDoc == null || configDoc.getRootElement() == null) {
      IBISMessage.getInstance()
        .showError(this, getLangString("DBOConnectorConfigModuleWizardPanelConfFileNotFound", new String[] { configFile }));
    } else {
      fEditor.setDocument(configDoc);

      fEditor.getTreeComponent()
        .expandAll();

      if (null != configFile) {
        fTxtConfigFilePath.setText(configFile);
      }
    }

  }

  @Override
  public void savePanel() {
    // The path is saved even when the internal document is in use, so both sources stay in the
    // model.
    getModel().setProperty("config", fTxtConfigFilePath.getText().trim());
    // With no document in the editor the stored copy is removed, so the next prepareComponents
    // loads from the path instead.
    if (fEditor.getDocument() == null) {
      getModel().removeProperty("internalConfigDocument");
    } else {
    	getModel().setProperty(new XMLDocumentProperty("internalConfigDocument", fEditor.getDocument()));
    }
    getModel().setProperty("useExternalConfigFile", useExternalConfigFile.isSelected());
  }

  /**
   * destruct
   */
  @Override
  protected void destruct() {
    // The null check together with clearing the field lets destruct run more than once.
    if (fEditor != null) {
      fEditor.destruct();
      fEditor = null;
    }
  }

  @Override
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors(getLangString("Error"));

    // An error is raised only when the trimmed path is blank and the editor also holds no
    // document; either one alone passes, and then null is returned instead of an error set.
    if (StringUtil.isNotSet(fTxtConfigFilePath.getText()
      .trim())
      && fEditor.getDocument() == null) {
      errors.addError(getLangString("DBOConnectorConfigModuleWizardPanelConfFileNotSet"));
      return errors;
    }
    return null;
  }

}
