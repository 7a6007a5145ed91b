/*
 * Wizard that produces a Java reflection template document from three pages: an intro page, a
 * class-choice page and a summary-tree page. The pages pass state only through wizard model
 * properties. userInteraction clears those properties before showing the wizard, and cancelWizard
 * stops the class page's background loader. Once the wizard has finished, load returns a text/xml
 * DataContainer. If a class name was saved, it is built from the server-generated template for the
 * stored "reflection_tree" document. Otherwise it is built from the example file downloaded from
 * the repository, and an empty container is returned when neither yields data.
 */
package com.velnonex.ibis.plugins.reflection.ui.wizards.template;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.DataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.DefaultDataContainer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoader;
import com.velnonex.ibis.plugins.reflection.ReflectionConnectorClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URI;

import javax.swing.Icon;

public class ReflectionExplorerWizard extends DefaultWizard implements XmlPanelLoader {

  private static final IBISTracer Tracer = IBISTracer.getTracer(ReflectionExplorerWizard.class);

  private static final String TITLE = ReflectionConnectorClient.getLangString("ReflectionTemplateWizardTitle");
  /**
   * These three keys are the names the panels pass to the sequence manager's setNext and
   * setNextFinish calls.
   */
  public static final String CHOOSE_CLASS_PANEL = "ReflectionClassExplorerWizardPanel";
  public static final String SUMMARY_TREE_PANEL = "ReflectionSummaryTreeExplorerWizardPanel";
  public static final String INTRO_PANEL = "ReflectionExplorerWizardPanel";

  /**
   * Object type under which the server turns the tree document into the template model text.
   */
  public static final String OBJECT_TYPE_JRC_TEMPLATE_MODEL = "jrc_template_model";
  private static final String ICON_MENU = "16x16/colored/java-cup_16.png";

  private static final int DIALOG_WIDTH = 650;
  private static final int DIALOG_HEIGHT = 500;

  public ReflectionExplorerWizard(){
    super(WizardMode.NEW);
    // All three pages get the same wizard title.
    addPanel(ReflectionExplorerWizard.INTRO_PANEL, new ReflectionExplorerWizardPanel(ReflectionExplorerWizard.TITLE));
    addPanel(ReflectionExplorerWizard.CHOOSE_CLASS_PANEL, new ReflectionClassExplorerWizardPanel(ReflectionExplorerWizard.TITLE));
    addPanel(ReflectionExplorerWizard.SUMMARY_TREE_PANEL, new ReflectionTreeExplorerWizardPanel(ReflectionExplorerWizard.TITLE));
  }

  @Override
  public String getMenuEntry() {
    return ReflectionConnectorClient.getLangString("ReflectionTemplateWizardMenuEntry");
  }
  @Override
  public Icon getMenuIcon() {
    return ImageServer.getInstance().getImageIcon(ICON_MENU);
  }

  @Override
  public URI getLocationURI() {
    return null;
  }

  @Override
  public boolean isLicenced() {
    return CurrentUser.canUsePlugin("Java Reflection Connector");
  }

  @Override
  protected Dimension getWizardSize(){
    return new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT);
  }

  @Override
  protected String getWizardTitle(){
    return TITLE;
  }

  @Override
  public void userInteraction(){
    // Clears the previous run's example, tree and class name so stale values cannot decide what
    // load builds.
    resetModel();
    showWizard();
  }

  @Override
  public void userInteraction(Component parentComponent){
    resetModel();
    // The cast requires a Frame; any other Component throws ClassCastException.
    showWizard((Frame)parentComponent);
  }

  @Override
  protected void cancelWizard(){
    // The deck may return no component for the key, hence the null check before stopping the
    // worker.
    ReflectionClassExplorerWizardPanel panel = (ReflectionClassExplorerWizardPanel) getDeck().getComponent(CHOOSE_CLASS_PANEL);
    if (panel != null){
      panel.stopWorker();
    }
  }

  private void resetModel(){
    getModel().removeProperty(ReflectionExplorerWizardPanel.PROPERTY_KEY_EXAMPLE);
    // The tree document that getUserTreeModel reads for server generation.
    getModel().removeProperty("reflection_tree");
    getModel().removeProperty(ReflectionClassExplorerWizardPanel.PROPERTY_KEY_CLASSNAME);
  }

  @Override
  public DataContainer load() throws VelnonexException {
    // A saved class name takes precedence over the example. For example, choosing the class-method
    // route leaves the example path empty, and the class page then stores a name, so the
    // user-model branch runs.
    if (finished()){
      if (isGeneratedFromUserModel()){
        String userModel = generateFromUserModel();
        // An empty generated result falls through to the empty container; the example branch is
        // not tried.
        if (StringUtil.isSet(userModel)){
          DefaultDataContainer result = new DefaultDataContainer();
          result.setDataAsDocument(new StringReader(userModel));
          result.setActiveMimeType("text/xml");
          result.setLocation(getLocationURI());
          result.setDocumentName(getDocumentName());
          return result;
        }
      }else{
        byte[] exampleModel = generateFromExampleModel();
        // A zero-length download also ends in the empty container.
        if (exampleModel.length > 0){
          DefaultDataContainer result = new DefaultDataContainer();
          result.setDataAsDocument(new ByteArrayInputStream(exampleModel));
          result.setActiveMimeType("text/xml");
          result.setLocation(getLocationURI());
          result.setDocumentName(getDocumentName());
          return result;
        }
      }
    }
    return new DefaultDataContainer();
  }

  private String generateFromUserModel() throws VelnonexException{
    String treeDoc = getUserTreeModel();
    if (StringUtil.isSet(treeDoc)){
      try{
        // On failure the error is shown to the user, then rethrown wrapped with the menu entry
        // text as its message.
        return getIBISClient().getObject(CurrentUser.getName(), treeDoc, OBJECT_TYPE_JRC_TEMPLATE_MODEL);
      }catch (VelnonexException e) {
        IBISMessage.getInstance().showError(this, e);
        throw new VelnonexException(this.getMenuEntry(), e);
      }
    }
    return "";
  }

  private String getUserTreeModel(){
    if (isGeneratedFromUserModel()){
      // Yields "" whenever no class name is stored, so generateFromUserModel then skips the server
      // call.
      return getModel().getProperty("reflection_tree", "");
    }
    return "";
  }

  private boolean isGeneratedFromUserModel(){
    String className = getModel().getProperty(ReflectionClassExplorerWizardPanel.PROPERTY_KEY_CLASSNAME, "");
    return StringUtil.isSet(className);
  }

  private byte[] generateFromExampleModel() throws VelnonexException{
    String example = getModel().getProperty(ReflectionExplorerWizardPanel.PROPERTY_KEY_EXAMPLE, "");
    if (StringUtil.isSet(example)){
      try{
        RepositoryClient rc = new RepositoryClient(getIBISClient(), CurrentUser.getName(), CurrentUser.getClientUID(),
            CurrentUser.getUsedAdditionalUserGroup());
        // The example value is the repository path stored by the intro panel's savePanel.
        return rc.downloadData(example);
      }catch (VelnonexException e) {
        Tracer.error("load()", e);
        IBISMessage.getInstance().showError(this, e);
        throw new VelnonexException(this.getMenuEntry(), e);
      }
    }
    return new byte[0];
  }

  private I_IBISClientInterface getIBISClient(){
    // Uses the blocking client, whereas the class page uses the variant that ignores connection
    // errors.
    return IBISClient.getBlockingInstance();
  }

  @Override
  public String getDocumentName() {
    return this.getMenuEntry();
  }

  @Override
  public String getComponentName(){
    return "ReflectionExplorer";
  }

}
