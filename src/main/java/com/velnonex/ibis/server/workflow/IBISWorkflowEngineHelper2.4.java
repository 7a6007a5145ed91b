package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.utils.deployment.DeploymentResponseBuilder;
import com.velnonex.ibis.server.utils.deployment.DeploymentResponseParser;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Helper for workflow deployment. It collects the local export and the exports of each target
 * system into one working directory, then calls prepareWorkflowDeployList on it.
 */
public class IBISWorkflowEngineHelper2 {
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineHelper2.class);
  private IBISWorkflowEngine myEngine;

  /**
   * This method downloads the workflow in the given format for the given systems.
   */
  private Vector<String> deployWorkflowPreProcessing(String userName, String deployPreProcessing, String objectType, boolean deployWorkflowForAAC) throws Exception {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Start of deployWorkflowPreProcessing");
      Tracer.debug("deployWorkflowPreProcessing(userName=" + userName + ", ...)");
    }

    // Takes everything from the first "temp" to the end, so "op###x/temp1" gives "temp1". If
    // "temp" is absent, indexOf returns -1 and substring throws before the try block.
    String tempFolder = objectType.substring(objectType.indexOf("temp"), objectType.length());
    ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(objectType);
    String clientUIDString;
    if (clientUID.isUndefined()) {
      clientUIDString = "";
    } else {
      clientUIDString = clientUID.getUID();
    }
    Hashtable<String, String> modulePluginList = new Hashtable<String, String>();
    //Hier wird die WorkflowStruktur der Gruppen eingetragen
    Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList = null;
    Hashtable<String, String> resourcePropertiesList = new Hashtable<String, String>();
    //Key = Workflow, Value = typ des workflows
    Hashtable<String, String> workflowTypeList = new Hashtable<String, String>();

    try {
      // The operation name is the text before the first "###". A missing "###" throws here, and
      // that is rethrown as VelnonexException.
      String operationName = objectType.substring(0, objectType.indexOf("###"));

      //basic folder for deploymentType
      String workingDirectory = getDeployWorkingDirectory(userName, true, tempFolder);

      String localWorkingDirectory = workingDirectory + File.separator + "local";

      DeploymentResponseParser parser = new DeploymentResponseParser();
      parser.parseResponseXml(deployPreProcessing);
      String workflowName = parser.getWorkflowName();
      String exportType = parser.getDeploymentType();
      String importFileStream = parser.getImportStream();
      List<String> remoteSystemNameList = parser.getRemoteSystemNameList();
      List<String> remoteSystemURLList = parser.getRemoteSystemURLList();
      List<String> remoteSystemLoginList = parser.getRemoteSystemLoginList();
      List<String> remoteSystemPasswordList = parser.getRemoteSystemPasswordList();
      List<String> selectedUserOrGroupList = parser.getRemoteSystemUserOrGroupList();

      byte originalWorkflowZip[] = "".getBytes();
      boolean isImportWithDeployment = false;
      if (workflowName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
        isImportWithDeployment = true;
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("deployWorkflowPreProcessing: isImportWithDeployment ...");
        }
        myEngine.createWorkingDirectory(workingDirectory + File.separator, "local");
        //uncompress workflow to be deployed
        IBISFileCompressor.decompressDirectory(workingDirectory + File.separator + "local", new ByteArrayInputStream(Encoder.decode(importFileStream)));
        String wfImportFileName = workingDirectory + File.separator + "local" + File.separator + "workflow" + File.separator + "workflow.xml";
        if ((new File(wfImportFileName)).exists()) {
          SAXReader reader = XMLProcessorUtil.getSaxReader();
          FileInputStream wfFis = new FileInputStream(wfImportFileName);
          Document wfDocument = reader.read(wfFis);
          wfFis.close();
          boolean isWorkflowList = false;
          List wfList = wfDocument.createXPath("/IBISWorkflow/Workflows/WorkflowGroup/Workflow").selectNodes(wfDocument);
          for (Iterator it = wfList.iterator(); it.hasNext();) {
            Element workflowNode = (Element) it.next();
            Element workflowNameNode = workflowNode.element("WorkflowName");
            // The first workflow sets the name and "workflow_export". Each later one is appended
            // after "@@@" and switches to "workflow_export_list", so A and B give "A@@@B". Any
            // selection other than "user" forces "workflow_group_export".
            if (!isWorkflowList) {
              workflowName = workflowNameNode.getText();
            } else {
              workflowName = workflowName + "@@@" + workflowNameNode.getText();
            }
            // Always reads the first selection, and throws if the list is empty.
            String selectedUserOrGroup = selectedUserOrGroupList.get(0);
            if (!isWorkflowList) {
              exportType = "workflow_export";
            } else {
              exportType = "workflow_export_list";
            }
            if (selectedUserOrGroup != null) {
              if (!"user".equalsIgnoreCase(selectedUserOrGroup)) {
                exportType = "workflow_group_export";
              }
            }
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("Set new workflowName for import to " + workflowName + ", exportType=" + exportType);
            }
            isWorkflowList = true;
          }
        }
        myEngine.createWorkingDirectory(workingDirectory + File.separator, "import");

        // workflow does not exists on local system ...
        if (myEngine.getWorkflowData(workflowName) == null && !workflowName.contains("@@@")) {
          IBISFileCompressor.decompressDirectory(workingDirectory + File.separator + "import", new ByteArrayInputStream(Encoder.decode(importFileStream)));
        } else {
          // download workflow for next systems
          originalWorkflowZip = IBISController.getInstance().downloadFile(userName, null, null, workflowName + "###" + clientUIDString + "@@@" + operationName + "$" + tempFolder, exportType);
          //uncompress workflow to be deployed
          IBISFileCompressor.decompressDirectory(workingDirectory + File.separator + "import", new ByteArrayInputStream(originalWorkflowZip));
        }
      } else {
        // download workflow for next steps ...
        originalWorkflowZip = IBISController.getInstance().downloadFile(userName, null, null, workflowName + "###" + clientUIDString + "@@@" + operationName + "$" + tempFolder, exportType);

        myEngine.createWorkingDirectory(workingDirectory + File.separator, "local");
        //uncompress workflow to be deployed
        IBISFileCompressor.decompressDirectory(localWorkingDirectory, new ByteArrayInputStream(originalWorkflowZip));
      }

      // Removes the repository flags before the export type is reused for the remote systems.
      exportType = StringUtil.replace(exportType, "@@@EXPORT_REPOSITORY", "");
      exportType = StringUtil.replace(exportType, "@@@EXPORT_UNITTESTS_REPOSITORY", "");

      //Für alle Systeme in der Liste soll ausgeführt werden
      for (int x = 0; x < remoteSystemNameList.size(); x++) {
        String remoteSystemName = remoteSystemNameList.get(x);
        // The lists are index-aligned per system, so login, password, URL and selection lists must
        // be at least as long as the name list. "local" and the import pseudo-system are skipped.
        if (!remoteSystemName.equalsIgnoreCase("local") && !remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
          String remoteSystemURL = remoteSystemURLList.get(x);

          String remoteUserName = remoteSystemLoginList.get(x);
          String remotePassword = remoteSystemPasswordList.get(x);
          String selectedUserOrGroup = selectedUserOrGroupList.get(x);
          I_IBISClientInterface remoteClient = new IBISSoapClient(remoteSystemURL, getTrustStoreFile());

          // A failed login goes to checkVersionIgnorePatchLevel. The download continues only if
          // that call returns normally.
          try {
            loginOnRemoteSystem(remoteClient, remoteUserName, remotePassword);
          } catch (VelnonexException e) {
            checkVersionIgnorePatchLevel(e, remoteSystemURL);
          }

          String remoteExportType = exportType;
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("deployWorkflowPreProcessing: userName=" + userName + ", remoteUserName=" + remoteUserName + ", remoteExportType=" + remoteExportType + ", selectedUserOrGroup=" + selectedUserOrGroup);
          }
          int index2 = remoteExportType.indexOf("@@@");
          int index3 = remoteExportType.indexOf("@@@", index2 + 3);
          if (index2 != -1 && index3 != -1) {
            String remoteUserOrGroupName;
            if (selectedUserOrGroup.equalsIgnoreCase("user")) {
              remoteUserOrGroupName = remoteUserName;
            } else {
              remoteUserOrGroupName = getUserGroupNameForSelectedUserGroup(selectedUserOrGroup, remoteUserName, remoteClient);
            }
            // Replaces only the text between the first and second "@@@" with the remote user or
            // group name, so "a@@@bob@@@c" becomes "a@@@ann@@@c" for remote user "ann". The "+ 3"
            // skips the marker itself. With fewer than two markers the export type is sent
            // unchanged.
            remoteExportType = exportType.substring(0, index2 + 3) + remoteUserOrGroupName + exportType.substring(index3, exportType.length());
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("deployWorkflowPreProcessing: remoteUserOrGroupName=" + remoteUserOrGroupName + ", remoteExportType for userGroup =" + remoteExportType);
            }
          } else {
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("deployWorkflowPreProcessing: index2/index3 == -1");
            }
          }
          // Removes the "@@@EXPORT_TAG" segment up to the next "@@@", or up to the end if none
          // follows. "x@@@EXPORT_TAGv1@@@y" becomes "x@@@y".
          String exportTagString = "@@@EXPORT_TAG";
          int tagIndex = remoteExportType.indexOf(exportTagString);
          if (tagIndex != -1) {
            int tagEndIndex = remoteExportType.indexOf("@@@", tagIndex + exportTagString.length());
            if (tagEndIndex != -1) {
              remoteExportType = remoteExportType.substring(0, tagIndex) + remoteExportType.substring(tagEndIndex, remoteExportType.length());
            } else {
              remoteExportType = remoteExportType.substring(0, tagIndex);
            }
          }

          ByteArrayOutputStream remoteBaos = new ByteArrayOutputStream();
          String rawFileName = workflowName + "###" + clientUIDString + "@@@" + operationName + "$" + tempFolder;
          remoteClient.downloadFile(remoteUserName, rawFileName, remoteExportType, remoteBaos);
          remoteClient.logoutUser(remoteUserName);

          String remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);
          String remoteWorkingDirectory = workingDirectory + File.separator + remoteSystemNameFileDir;
          myEngine.createWorkingDirectory(workingDirectory + File.separator, remoteSystemNameFileDir);
          IBISFileCompressor.decompressDirectory(remoteWorkingDirectory, new ByteArrayInputStream(remoteBaos.toByteArray()));
        }
      }

      // Passes null for the deployment password list.
      workflowDeployList = prepareWorkflowDeployList(userName, workingDirectory, remoteSystemNameList, modulePluginList, null /* deploymentPasswordList */, workflowTypeList, remoteSystemLoginList);

      // Swaps the "import" and "local" directories through the temporary name "import.IS". The
      // three renames must run in this order, or one directory would overwrite the other's name.
      // Rename results are only traced and never stop the method.
      if (isImportWithDeployment) {
        File importFileDir = new File(workingDirectory + File.separator + "import");
        boolean renameOK = importFileDir.renameTo(new File(workingDirectory + File.separator + "import.IS"));
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("1-renameOK=" + renameOK);
        }
        File localFileDir = new File(workingDirectory + File.separator + "local");
        renameOK = localFileDir.renameTo(new File(workingDirectory + File.separator + "import"));
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("2-renameOK=" + renameOK);
        }
        File importFileDirTemp = new File(workingDirectory + File.separator + "import.IS");
        renameOK = importFileDirTemp.renameTo(new File(workingDirectory + File.separator + "local"));
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("3-renameOK=" + renameOK);
        }
      }
      // Runs after prepareWorkflowDeployList has read the remote downloads. Each remote directory
      // is then emptied and refilled from originalWorkflowZip.
      for (int x = 0; x < remoteSystemNameList.size(); x++) {
        String remoteSystemName = remoteSystemNameList.get(x);
        if (!remoteSystemName.equalsIgnoreCase("local") && !remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
          String remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);
          String remoteWorkingDirectory = workingDirectory + File.separator + remoteSystemNameFileDir;
          try {
            IBISFileHandler.deleteDirectoryRecursive(remoteWorkingDirectory);
          } catch (Exception ex) {
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("Exc. ignored in removeDirectoryRecursively ...", ex);
            }
          }
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("deployWorkflowPreProcessing: " + x + ".) update remoteSystemName=" + remoteSystemNameFileDir + " in " + workingDirectory);
          }
          myEngine.createWorkingDirectory(workingDirectory + File.separator, remoteSystemNameFileDir);
          IBISFileCompressor.decompressDirectory(remoteWorkingDirectory, new ByteArrayInputStream(originalWorkflowZip));
        }
      }

    } catch (Exception ex) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("deployWorkflowPreProcessing: exception caught ...", ex);
      }
      // Every failure inside the try block reaches the caller as this single error code, with the
      // cause attached.
      throw new VelnonexException("InternalErrorWorkflowDeploy", ex);
    } finally {
      // Runs on success and on failure alike, except in the AAC variant.
      if (!deployWorkflowForAAC) {
        deployWorkflowCancel(userName, objectType);
      }
    }
    Vector<String> returnVector = new Vector<String>();

    // In the AAC variant the vector is returned empty.
    if (!deployWorkflowForAAC) { // main deployWorkflow

      DeploymentResponseBuilder builder = new DeploymentResponseBuilder();
      builder.setWorkflowDeployList(workflowDeployList);
      builder.setModulePluginList(modulePluginList);
      builder.setResourcePropertiesList(resourcePropertiesList);
      builder.setWorkflowTypeList(workflowTypeList);

      returnVector.add(builder.buildResponseXml());
    }
    Tracer.debug("End of deployWorkflowPreProcessing");
    return returnVector;
  }

  /**
   * Returns "" when the truststore file is missing, and that value goes straight to the SOAP
   * client.
   */
  private String getTrustStoreFile() {
    String trustStoreFile = IBISController.getIBISRootDirectory() + File.separator + "conf" + File.separator + "ibis_deploy_truststore";
    if (new File(trustStoreFile).exists()) {
      return trustStoreFile;
    }
    return "";
  }

  public String getRemoteUserGroups(String url, String userName, String password) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getRemoteUserGroups(...)");
    }
    // Any failure, including the login, yields "". If getObject throws, the logout is skipped.
    String returnString = "";
    try {
      I_IBISClientInterface remoteClient = new IBISSoapClient(url, getTrustStoreFile());
      loginOnRemoteSystem(remoteClient, userName, password);
      returnString = remoteClient.getObject(userName, userName, "getRemoteUserGroupsRequest");
      remoteClient.logoutUser(userName);
    } catch (Exception ex) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Exception during getRemoteUserGroups ignored ", ex);
      }
    }
    return returnString;
  }

  /**
   * Builds XML with the user, the user's group, its super group and the sorted additional groups.
   * It returns "" if the user is unknown.
   */
  public String getRemoteUserGroupsRequest(String userName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getRemoteUserGroupsRequest(...)");
    }
    Document document = DocumentHelper.createDocument();
    Element rootNode = document.addElement("UserGroups");
    IBISUserEntity userEntity = IBISUserEngine.getInstance().getUser(userName);
    if (userEntity == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getRemoteUserGroupsRequest ... internal error, userEntity for " + userName + " not found");
      }
      return "";
    }
    rootNode.addElement("User").addText(userEntity.getUserName());
    rootNode.addElement("Group").addText(userEntity.getUserGroup());
    rootNode.addElement("SuperGroup").addText(IBISUserEngine.getInstance().getUserGroup(userEntity.getUserGroup()).getUserGroup());
    Element additionalUserGroups = rootNode.addElement("AdditionalUserGroups");
    Vector<String> additionalUserGroupList = userEntity.getAdditionalUserGroups();
    // Sorting fixes the order of the AdditionalUserGroup elements in the response.
    Collections.sort(additionalUserGroupList);
    for (String additionalUserGroupName : additionalUserGroupList) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getRemoteUserGroupsRequest: found userGroupName=" + additionalUserGroupName);
      }
      additionalUserGroups.addElement("AdditionalUserGroup").addText(additionalUserGroupName);
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    XmlUtil.documentToOutputStream(document, baos);
    try {
      // Decoded with the configured server encoding. On failure the method falls through and
      // returns "".
      return new String(baos.toByteArray(), ServerConfiguration.getServerEncoding());
    } catch (Exception ex) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Exception during getRemoteUserGroupsRequest ignored ", ex);
      }
    }
    return "";
  }

  public void testLoginOnRemoteSystem(String url, String userName, String password) throws VelnonexException {
    testLoginOnRemoteSystem(url, userName, password, getTrustStoreFile());
  }

  /**
   * Throws on login failure. The logout runs only after a successful login.
   */
  public void testLoginOnRemoteSystem(String url, String userName, String password, String trustStoreFile) throws VelnonexException {
    I_IBISClientInterface remoteClient = new IBISSoapClient(url, trustStoreFile);
    loginOnRemoteSystem(remoteClient, userName, password);
    remoteClient.logoutUser(userName);
  }

  private void loginOnRemoteSystem(I_IBISClientInterface remoteClient, String userName, String password) throws VelnonexException {
    remoteClient.loginUserWithVersion(userName, password, IBISVersion.getActualVersion().toString());
  }

  private String getUserGroupNameForSelectedUserGroup(String selectedUserOrGroup, String remoteUserName, I_IBISClientInterface remoteClient) throws VelnonexException {
    String remoteUserOrGroupName;
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getUserGroupNameForSelectedUserGroup: selectedUserOrGroup=" + selectedUserOrGroup);
    }
    // "group" takes the first entry of the admin group list. "superGroup" takes the second and
    // falls back to the first when only one exists. An empty list throws. Any other value is used
    // as the group name itself.
    if (selectedUserOrGroup.equalsIgnoreCase("group") || selectedUserOrGroup.equalsIgnoreCase("superGroup")) {
      Vector groups = remoteClient.getObjectList(remoteUserName, "", "groups_for_user_to_admin");
      remoteUserOrGroupName = (String) groups.get(0);
      if (selectedUserOrGroup.equalsIgnoreCase("superGroup")) {
        if (groups.size() > 1) {
          remoteUserOrGroupName = (String) groups.get(1);
        }
      }
    } else { // AdditionalUserGroup
      remoteUserOrGroupName = selectedUserOrGroup;
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getUserGroupNameForSelectedUserGroup: set userGroup to selected additional userGroup=" + remoteUserOrGroupName);
      }
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getUserGroupNameForSelectedUserGroup: remoteUserOrGroupName=" + remoteUserOrGroupName);
    }
    return remoteUserOrGroupName;
  }
}
