/*
 * Deletes a whole diagram or one of its versions by uploading the diagram's current workflow XML
 * together with a delete-type string that selects which deletion is performed. Both delete methods
 * look the diagram up by name and derive the delete type from whether the login user owns it and,
 * if not, whether the owner is a group. They then fetch the workflow the user sees, parse it with
 * the workflows reader, serialize it again with the writer and pass those bytes to uploadFile. The
 * outcome text is stored with setResultMessage, and the REST caller reads it back through
 * getResultMessage.
 */
package com.velnonex.ibis.server.rest.diagram;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.rest.DeployHelper;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagramDeletionHelper extends DeployHelper {

  private final Logger logger = LoggerFactory.getLogger(DiagramDeletionHelper.class);

  /**
   * Delete a diagram.
   *
   * @param diagramName
   * @param loginUser
   * @throws VelnonexException
   */
  protected void deleteDiagram(String diagramName, String loginUser) throws VelnonexException {
    // A null result means there is no diagram of that name, which leads to the "does not exist"
    // error instead of an upload.
    WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(diagramName);
    if (workflowData != null) {
      // The owner recorded on the workflow data, not the caller, decides which delete type is
      // used.
      String deleteType = getDeleteType(workflowData.getUser(), loginUser);
      try {
        IBISController.getInstance().uploadFile(loginUser, loginUser, null, null, "workflow.xml", deleteType,
            getWorkflowDataContent(diagramName, loginUser));
        setResultMessage("Deleted the diagram: " + diagramName);
        logger.info("Diagram {} deleted by user {}", diagramName, loginUser);
      } catch (VelnonexException exception) {
        logger.error("Exception {} in deleting diagram {}", exception.getShortMessage(), diagramName);
        // Only the short message of the caught exception is kept, wrapped in a new plain
        // exception.
        throwError("Exception in deleting diagram ", new Exception(exception.getShortMessage()));
      }
    } else {
      throwError("Diagram with name " + diagramName + " does not exist");
    }
  }

  /**
   * Delete a specific diagram version.
   *
   * @param diagramName
   * @param diagramVersion
   * @param loginUser
   * @throws VelnonexException
   */
  protected void deleteDiagramVersion(String diagramName, String diagramVersion, String loginUser)
      throws VelnonexException {
    WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(diagramName);
    if (workflowData != null) {
      // The version goes only into the delete type; the uploaded content is the same full workflow
      // that deleteDiagram sends.
      String deleteType = getDeleteTypeForVersion(workflowData.getUser(), diagramVersion, loginUser);
      try {
        IBISController.getInstance().uploadFile(loginUser, loginUser, null, null, "workflow.xml", deleteType,
            getWorkflowDataContent(diagramName, loginUser));
        setResultMessage("Deleted the diagram's " + diagramName + " version " + diagramVersion);
        logger.info("Diagram's {} version {} deleted by user {}", diagramName, diagramVersion, loginUser);
      } catch (VelnonexException exception) {
        logger.error("Exception {} in deleting diagram's {} version {}", exception.getShortMessage(), diagramName,
            diagramVersion);
        // Prefers the nested exception's short message. With no nested exception of that type
        // the generic text is used.
        String errorMessage = Optional.ofNullable(exception.getNestedException())
            .filter(VelnonexException.class::isInstance)
            .map(VelnonexException.class::cast)
            .map(VelnonexException::getShortMessage)
            .orElse("Diagram version deletion failed");
        throwError(errorMessage);
      }
    } else {
      throwError("Diagram with name " + diagramName + " does not exist");
    }
  }

  /**
   * The login user's own diagram and one owned by another single user both give
   * "delete_user_workflow_withModules_", while a group owner gives the group prefix plus the
   * group's name, e.g. owner "team" yields "delete_user_workflow_group_withModules_team".
   * workflowOwner must not be null, since equals is called on it.
   */
  private String getDeleteType(String workflowOwner, String loginUser) {
    String deleteType;
    if (!workflowOwner.equals(loginUser)) {
      IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(workflowOwner);
      deleteType = userEntity.isGroup() ? ("delete_user_workflow_group_withModules_" + workflowOwner)
          : ("delete_user_workflow_withModules_");
    } else {
      deleteType = "delete_user_workflow_withModules_";
    }
    return deleteType;
  }

  private String getDeleteTypeForVersion(String workflowOwner, String diagramVersion, String loginUser) {
    // For version "3" this suffix ends in "_versionDeletionValue_3_"; it is appended after the
    // user or group part of the delete type.
    String deleteVersionKey = "_versionDeletionKey_deleteGivenVersion_versionDeletionValue_" + diagramVersion + "_";
    String deleteType;
    if (!workflowOwner.equals(loginUser)) {
      IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(workflowOwner);
      deleteType = userEntity.isGroup()
          ? ("delete_user_workflow_group_versions_withModules_" + workflowOwner + deleteVersionKey)
          : ("delete_user_workflow_versions_withModules_" + deleteVersionKey);
    } else {
      deleteType = "delete_user_workflow_versions_withModules_" + deleteVersionKey;
    }
    return deleteType;
  }

  /**
   * Reads the workflow XML that the login user sees for the diagram name, parses it into the
   * workflows model and writes it back out, returning the serialized bytes that the upload
   * receives. An IOException is passed to throwError together with its cause.
   */
  byte[] getWorkflowDataContent(final String diagramName, final String loginUser) throws VelnonexException {
    try {
      String workflowData = IBISController.getInstance().getObject(loginUser, loginUser, diagramName,
          "getWorkflowForUser");
      DefaultWorkflowsReader reader = new DefaultWorkflowsReader();
      StringReader workflowXMLStringReader = new StringReader(workflowData);
      I_Workflows wfs = reader.read(workflowXMLStringReader);
      // try-with-resources closes the stream after its bytes have been read.
      try (FastByteArrayOutputStream bos = new FastByteArrayOutputStream()) {
        DefaultWorkflowsWriter writer = new DefaultWorkflowsWriter();
        writer.write(wfs, bos);
        return bos.getInputStream().readAllBytes();
      }
    } catch (IOException exception) {
      throwError("Exception in getWorkflowData ", exception);
    }
    return new byte[] {};
  }

}
