/*
 * Imports a workflow archive sent in the request into the server. The Message element is decoded
 * into the archive bytes, and uploadToServer receives them together with a file name and a file
 * type. The file name carries an optional check-in comment, and the file type names the import
 * mode, the target user or group and a fresh client UID.
 */
package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Processor to import Workflow into a IS Runtime Server
 *
 */
public class ImportWorkflowProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_IMPORT_WORKFLOW = "importWorkflow";


  @Override
  protected void doProcess() throws Exception {

    // Only VelnonexException is handled here. Reports are not turned into an error response, and all
    // other exceptions propagate.
    try {
      final String fileType = getFileType();
      String fileName = getFileName();

      uploadToServer(fileName, fileType, getImportWorkflowData());
    } catch(VelnonexException ex){
      if (!WizardProtocol.isReport( ex )){
        getResponse().setError(ex);
      }
    }
  }

  @Override
  protected String getOperationName() {
    return OPERATION_IMPORT_WORKFLOW;
  }

  String getFileType() {
    String importUserOrGroupName = getImportUserOrGroupName();
    if (isActivate()){
      // For example, activation requested for group G gives
      // workflow_import_activateAll@@@G###<uid>, while without activation the prefix is
      // workflow_import. A new client UID is created on each call.
      return "workflow_import_activateAll" + "@@@" + importUserOrGroupName + "###" + CurrentUser.createClientUID();
    } else{
      return "workflow_import" + "@@@" + importUserOrGroupName + "###" + CurrentUser.createClientUID();
    }
  }

  String getFileName(){
    // With the comment first draft the name becomes workflow.zip###CheckinComment###first draft,
    // and a blank comment leaves workflow.zip.
    return "workflow.zip" + getCheckInComment();
  }

  String getCheckInComment(){
    String checkInComment = getVersionCheckinComment();
    if (StringUtils.isNotBlank(checkInComment)){
      return "###CheckinComment###" + checkInComment;
    }
    return "";
  }

  byte[] getImportWorkflowData() throws VelnonexException {
    try {
      String message = getMessage();
      // The text is turned into bytes with the server encoding before Encoder.decode reads it; an
      // IOException is rethrown as a VelnonexException with an empty message and the cause kept.
      byte[] messageBytes = message.getBytes(ServerConfiguration.getServerEncoding());
      ByteArrayInputStream inputStream = new ByteArrayInputStream(messageBytes);
      return Encoder.decode(inputStream);
    }
    catch (IOException e) {
      throw new VelnonexException("", e);
    }
  }

  /**
   * The inherited user-or-group name wins if it is not blank, then ImportUserOrGroupName from the
   * message, then the login user. The message value is tested with isEmpty, so a whitespace-only
   * value is returned as it is rather than replaced.
   */
  String getImportUserOrGroupName() {
    String userOrGroupName = getUserOrGroupName();
    if (StringUtils.isNotBlank(userOrGroupName)){
      return getUserOrGroupName();
    }

    String importUserOrGroupName = getImportUserOrGroupNameFromMessage();
    if(StringUtils.isEmpty(importUserOrGroupName)){
      return getLoginUserName();
    } else{
      return importUserOrGroupName;
    }
  }

  String getImportUserOrGroupNameFromMessage(){
    return getTextFromChildElement("ImportUserOrGroupName");
  }

  String getMessage(){
    return getTextFromChildElement("Message");
  }

  boolean isActivate(){
    String activate = getTextFromChildElement("Activate");
    // Boolean.parseBoolean yields true only for the text true in any case, so yes or 1 mean no
    // activation.
    if(StringUtils.isNotBlank(activate)){
      return Boolean.parseBoolean(activate);
    } else{
      return false;
    }
  }

  String getVersionCheckinComment(){
    return getTextFromChildElement("VersionCheckinComment");
  }

}
