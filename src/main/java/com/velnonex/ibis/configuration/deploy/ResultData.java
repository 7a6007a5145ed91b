/*
 * Holds one result entry parsed from a deploy reply: an integer type, a description, the affected
 * workflow and module names, and two file names. getAffectedElement turns the workflow and module
 * names into a path used for navigation. isDeployed takes its answer from the type alone.
 */
package com.velnonex.ibis.configuration.deploy;

import com.velnonex.ibis.utils.protocol.WizardProtocolResultElementPath;

public class ResultData{

  /**
   * The fields are package-private, so classes in this package can read them directly.
   */
  int resultType;

  String description;

  String affectedWorkflowName;

  String affectedModuleName;

  String affectedFile;

  String modifiedFile;

  public ResultData(int resultType, String description, String affectedWorkflowName, String affectedModuleName,
        String affectedFile, String modifiedFile){
    this.resultType = resultType;
    this.description = description;
    this.affectedWorkflowName = affectedWorkflowName;
    this.affectedModuleName = affectedModuleName;
    this.affectedFile = affectedFile;
    this.modifiedFile = modifiedFile;
  }

  public int getResultType(){
    return resultType;
  }

  public void setResultType(int resultType){
    this.resultType = resultType;
  }

  public String getDescription(){
    return description;
  }

  public void setDescription(String description){
    this.description = description;
  }

  public String getAffectedWorkflowName(){
    return affectedWorkflowName;
  }

  public void setAffectedWorkflowName(String affectedWorkflowName){
    this.affectedWorkflowName = affectedWorkflowName;
  }

  public String getAffectedModuleName(){
    return affectedModuleName;
  }

  public void setAffectedModuleName(String affectedModuleName){
    this.affectedModuleName = affectedModuleName;
  }

  public String getAffectedFile(){
    return affectedFile;
  }

  public void setAffectedFile(String affectedFile){
    this.affectedFile = affectedFile;
  }

  public String getModifiedFile(){
    return modifiedFile;
  }

  public void setModifiedFile(String modifiedFile){
    this.modifiedFile = modifiedFile;
  }

  /**
   * Builds a new path object on each call from the current workflow and module names.
   */
  public WizardProtocolResultElementPath getAffectedElement(){
    return new WizardProtocolResultElementPath(getAffectedWorkflowName(), getAffectedModuleName());
  }

  /**
   * Only result type 1 counts as not deployed; for example, 0 and 2 both return true.
   */
  public boolean isDeployed(){
    int deployStatus = getResultType();
    return 1 != deployStatus;
  }

}
