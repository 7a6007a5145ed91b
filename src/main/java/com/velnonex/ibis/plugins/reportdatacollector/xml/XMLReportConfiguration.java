/*
 * Holds the settings for one XML report run: the workflows to report on, the report and diagram
 * languages, title, introduction text, module owner, flags for which module lists and images to
 * add, and maps of generated images, draw models and parsed workflows. Every field is final and
 * set once in the constructor, and each getter returns its field unchanged. An instance is built
 * first and then handed to the report code; MetaDataElement, for example, reads the diagram
 * language from it.
 */
package com.velnonex.ibis.plugins.reportdatacollector.xml;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.workflow.I_Workflows;

import java.util.Hashtable;
import java.util.List;

/**
 * Encapsulates report configuration parameters.
 *
 */
public class XMLReportConfiguration {
  
  /**
   * Keeps the caller's list reference; the constructor makes no copy, so later changes to that
   * list show through getWorkflows.
   */
  private final List<WorkflowData> workflows;
  private final String reportLanguage;
  /**
   * Final only fixes the reference here and in the other Hashtable fields; the contents of each
   * map can still change.
   */
  private final Hashtable<String, String> generatedImagesMap;
  private final String moduleOwner;
  private final boolean addTechnicalModuleImages;
  private final String introductionText;
  private final String documentTitle;
  private final boolean addBusinessModuleList;
  private final boolean addTechnicalModuleList;
  private final Hashtable<String, DrawModel> drawModels;
  /**
   * Separate from reportLanguage: MetaDataElement uses this one to choose the property names,
   * translated values and module or workflow names it writes into metadata attributes.
   */
  private final String diagramLanguage;
  private final Hashtable<String, I_Workflows> parsedIWorkflows;
  
  /**
   * @param workflows
   * @param reportLanguage
   * @param generatedImagesMap
   * @param moduleOwner
   * @param addTechnicalModuleImages
   * @param introductionText
   * @param documentTitle
   * @param addBusinessModuleList
   * @param addTechnicalModuleList
   * @param drawModels
   * @param diagramLanguage
   * @param parsedIWorkflows
   */
  public XMLReportConfiguration(List<WorkflowData> workflows,
      String reportLanguage, Hashtable<String, String> generatedImagesMap,
      String moduleOwner, boolean addTechnicalModuleImages,
      String introductionText, String documentTitle,
      boolean addBusinessModuleList, boolean addTechnicalModuleList,
      Hashtable<String, DrawModel> drawModels, String diagramLanguage,
      Hashtable<String, I_Workflows> parsedIWorkflows) {
    super();
    // No argument is checked, so a null passed here is simply returned later by its getter.
    this.workflows = workflows;
    this.reportLanguage = reportLanguage;
    this.generatedImagesMap = generatedImagesMap;
    this.moduleOwner = moduleOwner;
    this.addTechnicalModuleImages = addTechnicalModuleImages;
    this.introductionText = introductionText;
    this.documentTitle = documentTitle;
    this.addBusinessModuleList = addBusinessModuleList;
    this.addTechnicalModuleList = addTechnicalModuleList;
    this.drawModels = drawModels;
    this.diagramLanguage = diagramLanguage;
    this.parsedIWorkflows = parsedIWorkflows;
  }
  /**
   * @return the parsedIWorkflows
   */
  public Hashtable<String, I_Workflows> getParsedIWorkflows() {
    // Returns the stored Hashtable itself, not a copy, so entries a caller adds or removes are
    // seen by every other user of this configuration.
    return parsedIWorkflows;
  }
  /**
   * @return the workflows
   */
  public List<WorkflowData> getWorkflows() {
    return workflows;
  }
  /**
   * @return the reportLanguage
   */
  public String getReportLanguage() {
    return reportLanguage;
  }
  /**
   * @return the generatedImagesMap
   */
  public Hashtable<String, String> getGeneratedImagesMap() {
    return generatedImagesMap;
  }
  /**
   * @return the moduleOwner
   */
  public String getModuleOwner() {
    return moduleOwner;
  }
  /**
   * @return the addTechnicalModuleImages
   */
  public boolean isAddTechnicalModuleImages() {
    return addTechnicalModuleImages;
  }
  /**
   * @return the introductionText
   */
  public String getIntroductionText() {
    return introductionText;
  }
  /**
   * @return the documentTitle
   */
  public String getDocumentTitle() {
    return documentTitle;
  }
  /**
   * @return the addBusinessModuleList
   */
  public boolean isAddBusinessModuleList() {
    return addBusinessModuleList;
  }
  /**
   * @return the addTechnicalModuleList
   */
  public boolean isAddTechnicalModuleList() {
    return addTechnicalModuleList;
  }
  /**
   * @return the drawModels
   */
  public Hashtable<String, DrawModel> getDrawModels() {
    return drawModels;
  }
  /**
   * @return the diagramLanguage
   */
  public String getDiagramLanguage() {
    return diagramLanguage;
  }
  
  
  
}
