/*
 * Wizard page where the user picks the class whose members the reflection template will use.
 * createInputPane puts a SearchListPanel over a fresh ClassSearcher. prepareElementsForModeNew
 * then reads the classpath and hands it to a SwingWorker, which loads it into the searcher. It
 * also lists the classpath's jar entries as information and focuses the search field.
 * validatePanel stops that worker and then checks the input: when results are listed, one must be
 * selected; when the list is empty, the typed name is looked up on the server. savePanel stores
 * the resulting class name under PROPERTY_KEY_CLASSNAME, and setNextPanel routes to the summary
 * tree page.
 */
package com.velnonex.ibis.plugins.reflection.ui.wizards.template;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.plugins.reflection.ReflectionConnectorClient;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;
import com.velnonex.ibis.plugins.reflection.search.ClassSearcher;
import com.velnonex.ibis.plugins.reflection.search.interfaces.ISearch;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.search.SearchListPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ReflectionClassExplorerWizardPanel extends DefaultWizardBasePanel {

  /**
   * Model key for the chosen class name; ReflectionExplorerWizard.load branches on whether it is
   * set, and the intro panel's savePanel clears it.
   */
  public static final String PROPERTY_KEY_CLASSNAME = "java.reflection.classname";

  private static final IBISTracer TRACER =
    IBISTracer.getTracer(ReflectionClassExplorerWizardPanel.class);

  private ClassSearcher classSearcher = null;
  private SearchListPanel searchPanel = null;

  /**
   * The running classpath loader; only the latest is referenced, and stopWorker interrupts it and
   * sets the field back to null.
   */
  private SwingWorker worker;

  public ReflectionClassExplorerWizardPanel(String title){
    setTitle(title);
  }

  /**
   * Builds a new searcher and panel on each call and replaces the fields that getSearcher,
   * getSearchListPanel, savePanel and validatePanel read.
   */
  protected JPanel createInputPane(){
    classSearcher = new ClassSearcher();
    searchPanel = new SearchListPanel(classSearcher);
    searchPanel.setInformationDescription(ReflectionConnectorClient
        .getLangString("ReflectionTemplateWizardClassPanelInformation")
        + ":");
    searchPanel.setSearchPatternDescription(ReflectionConnectorClient
        .getLangString("ReflectionTemplateWizardClassPanelSearchDescription")
        + ":");

    return searchPanel;
  }

  protected String[] getClassPath(){
    return ReflectionServerUtil.getClassPath();
  }

  @Override
  public String getDescription(){
    return ReflectionConnectorClient
        .getLangString("ReflectionTemplateWizardClassPanelDescription");
  }

  @Override
  protected Component getFirstFocusComponent(){
    return searchPanel.getSearchPatternComponent();
  }

  protected String getInterface(){
    return "";
  }

  protected ISearch getSearcher(){
    return classSearcher;
  }

  public SearchListPanel getSearchListPanel(){
    return searchPanel;
  }

  @Override
  protected void initializePanel(){
    JPanel panel = createInputPane();
    addCentered(panel);
  }

  @Override
  public void prepareElementsForModeNew(){

    // Read once, so the worker and the jar information below use the same array.
    final String[] classPath = getClassPath();

    // This placeholder stays until the worker's finished step clears it and resets the list.
    getSearchListPanel().setSearchInformation(ReflectionConnectorClient
        .getLangString("ReflectionTemplateWizardBuildingClassFileList"));

    // The searcher's classpath is loaded by the worker, so the list may still be filling while the
    // jar details and focus are set below.
    startWorker(classPath);

    setInformationDetails(classPath);

    ComponentUtils.requestFocus(getFirstFocusComponent());
  }

  private void startWorker(final String[] classPath){
    // Interrupts any earlier load before the field is overwritten, so the previous worker is no
    // longer referenced.
    stopWorker();
    worker = new SwingWorker(false){
      @Override
      public Object construct(){
        ((ClassSearcher) getSearcher()).setClassPath(classPath, getInterface());
        return null;
      }

      @Override
      public void finished(){
        getSearchListPanel().setSearchInformation("");
        getSearchListPanel().reset();
      }
    };
    worker.start();
  }

  @Override
  protected void prepareComponents(){
  }

  @Override
  public void savePanel(){
    // write classname to model

    String className = "";
    // With nothing selected, the raw search text becomes the class name.
    if (searchPanel.getSelectedValue() == null) {
      className = searchPanel.getSearchPattern();
    } else {
      String classFile = (String)searchPanel.getSelectedValue();
      // A list entry such as "Map - java.util" splits into ["Map", "java.util"] and is stored as
      // "java.util.Map". An entry without " - " is kept whole, and three or more parts keep only
      // parts[0].
      String[] parts = classFile.split(" - ");
      if (parts.length == 2) {
        className = parts[1] + ".";
      }
      className += parts[0];
    }

    getModel().setProperty(PROPERTY_KEY_CLASSNAME, className);
  }

  /**
   * Keeps only entries ending exactly in ".jar", which is case-sensitive. An empty classpath
   * yields an empty array.
   */
  protected void setInformationDetails(String[] classPath){
    List<String> jarFileList = new ArrayList<String>();
    for (String classPathEntry : classPath ) {
      if (classPathEntry.endsWith(".jar")){
        jarFileList.add(classPathEntry);
      }
    }
    searchPanel.setInformation(jarFileList.toArray(new String[jarFileList.size()]));
  }

  @Override
  protected void setNextPanel(){
    // Both strings must match the panel keys registered in ReflectionExplorerWizard.
    String thisPanel = "ReflectionClassExplorerWizardPanel";
    getSequenceManager().setNext(thisPanel,
        "ReflectionSummaryTreeExplorerWizardPanel");
  }

  @Override
  public WizardErrors validatePanel(){
    // The background load is stopped before the list contents are inspected.
    stopWorker();
    WizardErrors error = new WizardErrors(this.getLangString("Error"));

    // Assumes list values are Strings; a non-String value would throw ClassCastException.
    String className = (String) getSearchListPanel().getSelectedValue();
    // With results listed, an empty or missing selection fails here; an empty list uses the search
    // field fallback below.
    if (StringUtil.isNotSet(className)
        && getSearchListPanel().getResultList().getModel().getSize() > 0){
      error
          .addError(ReflectionConnectorClient
              .getLangString("ClassSearchListDialog.Error.NoClassSelected"));
      return error;
    }

    // a user may enter a name in the searching textfield without pushing the
    // search button
    // so we assume, this is the used searchstring

    int listCount = getSearchListPanel().getResultList().getModel().getSize();
    if (listCount == 0) {
      // search input field
      className = searchPanel.getSearchPattern().trim();

      if (StringUtil.isNotSet(className)) {
        error.addError(IBISUtilsHandler.getErrorLangString("JRCErrorClassNotFound",
            className), searchPanel.getSearchPatternComponent());
        return error;
      }

      // check, if we got a valid class
      I_IBISClientInterface client = IBISClient
          .getBlockingInstanceIgnoreConnectionErrors();
      try {
        // Only the exception matters; the returned object is ignored. Any VelnonexException is
        // reported as "class not found".
        client.getObject(CurrentUser.getName(), className,
            "reflection_class_instance");
      } catch (VelnonexException e) {
        TRACER.error("validatePanel()", e);
        error.addError(IBISUtilsHandler.getErrorLangString("JRCErrorClassNotFound",
            className), searchPanel.getSearchPatternComponent());
        return error;
      }
    }

    // The index is checked as well: results listed with index -1 fail with a separate message from
    // the empty-value check above.
    if (listCount > 0 && getSearchListPanel().getSelectedItem() == -1) {
      // show message
      error.addError(ReflectionConnectorClient
          .getLangString("ClassSearchListDialog.Error.NoElementSelected"),
          getSearchListPanel().getResultList());
      return error;
    }

    // null tells the wizard that every check passed.
    return null;
  }

  /**
   * Does nothing when no worker is held. It is public because
   * ReflectionExplorerWizard.cancelWizard calls it.
   */
  public void stopWorker(){
    if (worker != null){
      worker.interrupt();
      worker = null;
    }
  }
}
