package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.server.utils.deployment.DeploymentResponseBuilder;
import com.velnonex.ibis.server.utils.deployment.DeploymentResponseParser;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.assignments.AssignmentsFactory;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.xsltext.Misc;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class IBISWorkflowEngineHelper2
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineHelper2.class);

  /**
   * Searches for fixed (literal), masked string assignments in the given module 
   * and prepares the data for deployment.
   * In addition to the system-independent value it searches for and stores all system-dependant values, i.e. values from system properties,
   * from remote workflow documents.
   *  
   * @param moduleNode
   * @param workflowName
   * @param remoteSystemList
   * @param remoteSystemLoginList
   * @param workingDirectory
   * @param remoteWFDocsContainer
   * @param moduleName
   * @param moduleId
   * @param propertyDeployList
   * @throws Exception
   */
  private static void preprocessVariableForDeployment(String userName, Element moduleNode, String workflowName, List<String> remoteSystemList, String workingDirectory, RemoteSystemWorkflowXMLDocumentsContainer remoteWFDocsContainer, String moduleName, String moduleId, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployList, List<String> remoteSystemLoginList) throws Exception//NOPMD method length
  {
    if (Tracer.isDebugEnabled())
      Tracer.debug("preprocessVariableForDeployment(...)");
    Element assignmentsElement = moduleNode.element("Assignments");
    if (assignmentsElement != null)
    {
      // Literal assignments are processed before the system properties below. If a system property
      // later yields the same variable name, its "wfsp@@@" entry replaces the one put here.
      Map<String, ModuleVariableDeploymentData> staticValueAssignments = getStaticValueVariableAssignments(assignmentsElement);
      for (String toVariableName : staticValueAssignments.keySet())
      {
        ModuleVariableDeploymentData fromLiteralText = staticValueAssignments.get(toVariableName);
        if (Tracer.isDebugEnabled())
          Tracer.debug(workflowName + ".) Found assignment with source value:'" + fromLiteralText + "', target variable:'" + toVariableName + "'");

        Hashtable<String, ModuleVariableDeploymentData> propertyList = new Hashtable<String, ModuleVariableDeploymentData>();
        propertyList.put("local", fromLiteralText);

        //For every remote system:
        for (int y = 0; y < remoteSystemList.size(); y++)
        {
          String remoteSystemName = remoteSystemList.get(y);
          String remoteUserOrUsergroupName = (remoteSystemLoginList.get(y));

          // The internal import marker is filed under the key "import". Its lookup directory is
          // also derived from "import", not from the marker.
          if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment"))
            remoteSystemName = "import";

          // The "local" entry is already filled from this module's own value, so a "local" entry
          // in the remote list is skipped and never overwrites it.
          if (!remoteSystemName.equalsIgnoreCase("local"))
          {
            String remoteSystemNameFileDir = IBISWorkflowEngineHelper2.convertRemoteSystemNameToDirectoryName(remoteSystemName);
            //search for a corresponding WFSP value

            ModuleVariableDeploymentData remoteWfspValue = searchStaticValueVarMappingInRemoteWorkflow(userName, remoteSystemNameFileDir, workingDirectory, remoteWFDocsContainer, workflowName, moduleName, moduleId, toVariableName, remoteUserOrUsergroupName);
            // A remote system with no matching value gets no entry at all. Callers must treat a
            // missing key as "no remote value", not as an empty value.
            if (remoteWfspValue != null)
            {
              propertyList.put(remoteSystemName, remoteWfspValue);
              if (Tracer.isDebugEnabled())
                Tracer.debug(y + ".) preprocessVariableForDeployment: remoteSystemName=" + remoteSystemName + ", remoteWfspValue=" + remoteWfspValue);
            }
            else
            {
              if (Tracer.isDebugEnabled())
                Tracer.debug(remoteSystemName + ": No WFSP properties found for " + toVariableName);
            }
          }
        }
        // The key is the variable name with the "wfsp@@@" prefix, e.g. variable "Url" becomes
        // "wfsp@@@Url". A later module or property with the same variable name overwrites this
        // entry.
        propertyDeployList.put("wfsp@@@" + toVariableName, propertyList);
      }
    }

    Element wfspListNode = moduleNode.element("SystemProperties");

    if (wfspListNode != null)
    {
      Iterator<?> wfspIterator = wfspListNode.elementIterator();
      while (wfspIterator.hasNext())
      {
        Element propertyElement = (Element) wfspIterator.next();
        if (propertyElement.getName().equalsIgnoreCase("Property"))
        {
          String modulePropertyName = propertyElement.attributeValue("name");

          Element wfspNameNode = propertyElement.element("Variable");
          Element wfspValueNode = propertyElement.element("Value");
          // Only values of type "M" are taken, and only from properties named "ISModuleInput" or
          // starting with "DefaultHiddenWSPName". All other system properties are left out of the
          // deployment list.
          if (wfspNameNode != null && wfspValueNode != null && "M".equals(wfspValueNode.attributeValue("type")) && ((modulePropertyName.startsWith("DefaultHiddenWSPName")) || modulePropertyName.equals("ISModuleInput")))
          {
            String wfspName = wfspNameNode.getText();
            String wfspValue = wfspValueNode.getText();

            if (Tracer.isDebugEnabled())
              Tracer.debug(workflowName + ".) Found WF-SP wfspName=" + wfspName + ", wfspValue=" + wfspValue + " for deployment");
            Hashtable<String, ModuleVariableDeploymentData> propertyList = new Hashtable<String, ModuleVariableDeploymentData>();
            // The local value from a system property is always stored as not masked. Only literal
            // assignments carry the masked flag from their source.
            propertyList.put("local", new ModuleVariableDeploymentData(wfspValue, false));

            for (int y = 0; y < remoteSystemList.size(); y++)
            {
              String remoteSystemName = remoteSystemList.get(y);
              String remoteUserOrUsergroupName = (remoteSystemLoginList.get(y));

              if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment"))
                remoteSystemName = "import";

              if (!remoteSystemName.equalsIgnoreCase("local"))
              {
                String remoteSystemNameFileDir = IBISWorkflowEngineHelper2.convertRemoteSystemNameToDirectoryName(remoteSystemName);
                //search for a corresponding WFSP value
                ModuleVariableDeploymentData remoteWfspValue = searchStaticValueVarMappingInRemoteWorkflow(userName, remoteSystemNameFileDir, workingDirectory, remoteWFDocsContainer, workflowName, moduleName, moduleId, wfspName, remoteUserOrUsergroupName);
                if (remoteWfspValue != null)
                {
                  propertyList.put(remoteSystemName, remoteWfspValue);
                  if (Tracer.isDebugEnabled())
                    Tracer.debug(y + ".) preprocessVariableForDeployment: remoteSystemName=" + remoteSystemName + ", remoteWfspValue=" + remoteWfspValue);
                }
                else
                {
                  if (Tracer.isDebugEnabled())
                    Tracer.debug(remoteSystemName + ": No WFSP properties found for " + wfspName);
                }
              }
            }
            propertyDeployList.put("wfsp@@@" + wfspName, propertyList);
          }
        }
      }
    }
  }

  private static Map<String, ModuleVariableDeploymentData> getStaticValueVariableAssignments(Element assignmentsElement)
  {
    Map<String, ModuleVariableDeploymentData> mappings = new HashMap<String, ModuleVariableDeploymentData>();
    Set<String> staticToVarMappingsVariableNames = new HashSet<String>();

    I_Assignments assignments = AssignmentsFactory.newInstance(assignmentsElement);
    for (I_SingleAssignment assignment : assignments.getAssignmentList())
    {
      // collect static value to variable assignments
      if (assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE && assignment.getFromType() == I_SingleAssignment.From.Type.STATIC_VALUE)
      {
        ToVariable toVariable = (ToVariable) assignment.getTo();
        FromStaticValue fromSV = (FromStaticValue) assignment.getFrom();
        String variableName = toVariable.getName();
        // A target variable assigned more than once is dropped entirely. The set still holds the
        // name after removal, so a third assignment is also ignored. For example, "A" assigned
        // twice or three times ends up absent, while "B" assigned once is kept.
        if (staticToVarMappingsVariableNames.contains(variableName))
        {
          //ambiguous definition ==> ignore this (redundant) definition
          mappings.remove(variableName);
        }
        else
        {
          staticToVarMappingsVariableNames.add(variableName);
          Document staticXmlStructure = fromSV.getElementValue();
          // A structured static value is stored as serialized XML. Otherwise the plain text value
          // is stored. Both keep the password/masked flag of the source.
          if (null != staticXmlStructure)
          {
            String stringFromDoc = XmlUtil.serialize(staticXmlStructure);
            ModuleVariableDeploymentData variableData = new ModuleVariableDeploymentData(stringFromDoc, fromSV.isPasswordOrMaskedString());
            mappings.put(variableName, variableData);
          }
          else
          {
            ModuleVariableDeploymentData variableData = new ModuleVariableDeploymentData(fromSV.getTextValue(), fromSV.isPasswordOrMaskedString());
            mappings.put(variableName, variableData);
          }
        }
      }
    }
    return mappings;
  }

  /**
   * This is called when an exception in remote system login is caught.
   * Check whether it is possible to ignore an invalid patch version. If not, then throw our standard 
   * @wrapped@ exception.   
   */
  public void checkVersionIgnorePatchLevel(Exception e, String remoteSystemURL) throws VelnonexException
  {
    boolean throwException = true;
    if (e instanceof VelnonexException)
    {
      VelnonexException ex = (VelnonexException) e;
      if (ex.getMessage().contains("@WrongClientPatchVersion@"))
      {
        if (Tracer.isDebugEnabled())
          Tracer.debug("checkVersionIgnorePatchLevel(): ignore WrongClientPatchVersion exception");
        throwException = false;

      }
      else if (ex.getMessage().contains("@@@Method 'loginUserWithVersion' is not supported.@End"))
      {
        if (Tracer.isDebugEnabled())
          Tracer.debug("checkVersionIgnorePatchLevel(): method 'loginUserWithVersion' is not supported...");
        // The unsupported-login case reports "WrongISServerVersion" instead of the caught
        // exception, so the original cause is not kept.
        throw new VelnonexException("InternalErrorWorkflowDeployLogin", new VelnonexException("WrongISServerVersion"), remoteSystemURL);
      }
    }
    if (throwException)
      throw new VelnonexException("InternalErrorWorkflowDeployLogin", e, remoteSystemURL);
  }

  /**
   * Compares two deployment property export files and merges the data into one file.
   * The first (source) file is used as base and the latest changed property values from the second (target) file are merged into the result file.
   * The result file will store the merged date with the corresponding remote system name.
   *   
   * @param sourceDeploymentProperties - first deployment properties information
   * @param targetDeploymentProperties - second deployment properties information
   * @param mergedProperties - result property information
   * @param remoteSystemName - name of remote system of the property information
   * @throws Exception
   */
  public static void mergeDeploymentProperties(InputStream sourceDeploymentProperties, InputStream targetDeploymentProperties, OutputStream mergedProperties, String remoteSystemName) throws Exception//NOPMD method length
  {
    if (Tracer.isDebugEnabled())
      Tracer.debug("mergeDeploymentProperties(...)");

    Document sDocument = XmlUtil.getDocument(sourceDeploymentProperties);
    Document tDocument = XmlUtil.getDocument(targetDeploymentProperties);

    Document mDocument = DocumentHelper.createDocument();

    Element rootNode = mDocument.addElement("Deploy");
    Element rootNodeDeploy = rootNode.addElement("DeployList");

    List<? extends Node> sWorkflowList = (sDocument.createXPath("/Deploy/DeployList/Workflow")).selectNodes(sDocument);

    for (Node wfnode : sWorkflowList)
    {
      Element sWorkflowNode = (Element) wfnode;
      String sWorkflowName = sWorkflowNode.element("Name").getText();
      Element workflowNode = rootNodeDeploy.addElement("Workflow");
      workflowNode.addElement("Name").addText(sWorkflowName);

      if (Tracer.isDebugEnabled())
        Tracer.debug("mergeDeploymentProperties: process sWorkflowName=" + sWorkflowName);

      Iterator<?> sModuleIterator = sWorkflowNode.elementIterator();
      while (sModuleIterator.hasNext())
      {
        Element moduleElement = (Element) sModuleIterator.next();
        if (moduleElement.getName().equalsIgnoreCase("Module"))
        {
          String sModuleName = moduleElement.element("Name").getText();
          Element moduleNode = workflowNode.addElement("Module");
          moduleNode.addElement("Name").addText(sModuleName);

          Iterator<?> pModuleIterator = moduleElement.elementIterator();
          while (pModuleIterator.hasNext())
          {
            Element propertyElement = (Element) pModuleIterator.next();
            if (propertyElement.getName().equalsIgnoreCase("Property"))
            {
              String sPropertyName = propertyElement.element("Name").getText();
              Element sSystemNode = propertyElement.element("System");
              String sPropertyValue = sSystemNode.element("Property").getText();

              Element propertyNode = moduleNode.addElement("Property");
              propertyNode.addElement("Name").addText(sPropertyName);
              // The "Text" element is filled with the property name, the same as "Name".
              propertyNode.addElement("Text").addText(sPropertyName);

              if (Tracer.isDebugEnabled())
                Tracer.debug("mergeDeploymentProperties: process sModuleName=" + sModuleName + ", sPropertyName=" + sPropertyName);

              //Look up the corresponding target property value
              String tPropertyValue = null;

              // The compiled XPath does not depend on the document it was created from, so
              // selecting with it on tDocument reads the target's workflows.
              List<? extends Node> tWorkflowList = (sDocument.createXPath("/Deploy/DeployList/Workflow")).selectNodes(tDocument);
              for (Node tnWorkflowNode : tWorkflowList)
              {
                Element tWorkflowNode = (Element) tnWorkflowNode;
                String tWorkflowName = tWorkflowNode.element("Name").getText();
                if (tWorkflowName.equalsIgnoreCase(sWorkflowName))
                {
                  Iterator<?> tModuleIterator = tWorkflowNode.elementIterator();
                  while (tModuleIterator.hasNext())
                  {
                    Element tModuleElement = (Element) tModuleIterator.next();
                    if (tModuleElement.getName().equalsIgnoreCase("Module"))
                    {
                      String tModuleName = tModuleElement.element("Name").getText();
                      Iterator<?> tPropertyIterator = tModuleElement.elementIterator();
                      while (tPropertyIterator.hasNext())
                      {
                        Element tPropertyElement = (Element) tPropertyIterator.next();
                        if (tPropertyElement.getName().equalsIgnoreCase("Property"))
                        {
                          String tPropertyName = tPropertyElement.element("Name").getText();
                          if (tModuleName.equalsIgnoreCase(sModuleName) && tPropertyName.equalsIgnoreCase(sPropertyName))
                          {
                            Element tSystemNode = tPropertyElement.element("System");
                            tPropertyValue = tSystemNode.element("Property").getText();
                            // The break only leaves the property loop of the current module. Later
                            // matching modules or workflows in the target can still overwrite
                            // tPropertyValue, so the last match wins.
                            break;
                          }
                        }
                      }
                    }
                  }
                }
              }
              Element systemNode = propertyNode.addElement("System");
              // The output always names the given remoteSystemName, whatever system name the
              // source or target files carried.
              systemNode.addElement("Name").addText(remoteSystemName);

              // A target value, even an empty one, takes priority. The source value is used only
              // when no matching target property exists.
              if (tPropertyValue != null)
              {
                systemNode.addElement("Property").addText(tPropertyValue);
                if (Tracer.isDebugEnabled())
                  Tracer.debug("mergeDeploymentProperties: tPropertyValue=" + tPropertyValue);
              }
              else
              {
                systemNode.addElement("Property").addText(sPropertyValue);
                if (Tracer.isDebugEnabled())
                  Tracer.debug("mergeDeploymentProperties: sPropertyValue=" + sPropertyValue);
              }
            }
          }
        }
      }
    }
    XmlUtil.documentToOutputStream(mDocument, mergedProperties);
  }

  /**
   * Reimports the merged deployment properties info of additional (exported) remote systems into the main remote system workflow xml.
   * The target system will get the changed deploy properties and the initial export archive will be rebuild with these changed data.
   * 
   * @param exportArchive - export file of the target remote system 
   * @param exportDeploymentProperties - merged deployment properties file
   * @param mergedExportArchive - final result export archive with merged data
   * @param tmpDirectory - working directory
   * @param remoteSystemName - name of the remote system
   * @throws VelnonexException
   */

  public static void importDeploymentProperties(InputStream exportArchive, InputStream exportDeploymentProperties, OutputStream mergedExportArchive, String tmpDirectory, String remoteSystemName) throws VelnonexException
  {
    if (Tracer.isDebugEnabled())
      Tracer.debug("importDeploymentProperties(...)");
    // A fresh GUID directory per call keeps concurrent imports in the same tmpDirectory from
    // mixing their files.
    String uniqueWorkingDirectory = tmpDirectory + File.separator + Misc.guid();
    try
    {
      // The archive is unpacked under the remote system's name, and exactly that subdirectory is
      // repacked below.
      IBISFileCompressor.decompressDirectory(uniqueWorkingDirectory + File.separator + remoteSystemName, exportArchive);

      DeploymentResponseParser parser = new DeploymentResponseParser();
      String processingResponseXml = IBISFileHandler.readStreamAsStringUTF8(exportDeploymentProperties);
      parser.parseResponseXml(processingResponseXml);
      Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList = parser.getWorkflowDeployList();

      mergeChangedModulePropertiesBeforeDeploy(workflowDeployList, uniqueWorkingDirectory);

      // Repacking happens only after the merge has finished. Any exception before this point
      // leaves mergedExportArchive unwritten by this step.
      IBISFileCompressor.compressDirectory(new File(uniqueWorkingDirectory + File.separator + remoteSystemName), mergedExportArchive, true);
    }
    catch (Exception ex)
    {
      if (Tracer.isDebugEnabled())
        Tracer.debug("importDeploymentProperties: exception caught ...", ex);
      throw new VelnonexException("InternalErrorWorkflowDeploy", ex);
    }
    finally
    {
      try
      {
        // Cleanup runs on success and on failure. Its own errors are only traced, so they never
        // replace the wrapped exception or a successful result.
        IBISFileHandler.deleteDirectoryRecursive(uniqueWorkingDirectory);
      }
      catch (Exception ex)
      {
        if (Tracer.isDebugEnabled())
          Tracer.debug("importDeploymentProperties: exception ignored in finally ... ", ex);
      }
    }
  }

  /**
   * Exports from a given workflow export xml the deployment data of system specific options and returns an xml file with this data.
   * For all module variables and workflow variables with WFSP values, which are marked as well as for workflow with deployment tasks,
   * the structure of data which is required in such workflow is extracted and written into 
   * the result deployment xml file. 
   * 
   * @param exportArchive - exported workflow archive for local system
   * @param exportDeploymentProperties - deployment properties of remote system
   * @param remoteSystemName - name of the remote system
   * @param tmpDirectory - working directory
   * @param ibisDeployFileDirName - path of the ibis_deploy.xml file
   * @throws VelnonexException
   */
  public static void exportDeploymentProperties(InputStream exportArchive, OutputStream exportDeploymentProperties, String remoteSystemName, String tmpDirectory, String ibisDeployFileDirName) throws VelnonexException
  {
    if (Tracer.isDebugEnabled())
      Tracer.debug("exportDeploymentProperties(...)");
    // The deploy file is checked before any working directory is created. A missing file therefore
    // fails without leaving temporary files behind.
    if (!new File(ibisDeployFileDirName).exists())
      throw new VelnonexException("Missing ibis_deploy.xml file " + ibisDeployFileDirName);

    String uniqueWorkingDirectory = tmpDirectory + File.separator + Misc.guid();
    try
    {
      // The local export is unpacked under "local", and the working directory is passed as the
      // root to prepareWorkflowDeployList.
      IBISFileCompressor.decompressDirectory(uniqueWorkingDirectory + File.separator + "local", exportArchive);

      // No user and empty remote system and login collections are passed, so the list is built
      // from the unpacked export and the deploy file alone.
      Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList = prepareWorkflowDeployList(null, uniqueWorkingDirectory, new Vector<>(), new Hashtable<>(), ibisDeployFileDirName, new Hashtable<>(),
          new Vector<>());

      DeploymentResponseBuilder builder = new DeploymentResponseBuilder();
      builder.setWorkflowDeployList(workflowDeployList);
      // Every system entry in the resulting XML is written under the given remote system name.
      builder.setFixedRemoteSystemName(remoteSystemName);
      IBISFileHandler.writeStringToStreamUTF8(exportDeploymentProperties, builder.buildResponseXml());
    }
    catch (Exception ex)
    {
      if (Tracer.isDebugEnabled())
        Tracer.debug("exportDeploymentProperties: exception caught ...", ex);
      throw new VelnonexException("InternalErrorWorkflowDeploy", ex);
    }
    finally
    {
      // As with the import, cleanup errors are ignored so that they cannot hide the export result
      // or its exception.
      try
      {
        IBISFileHandler.deleteDirectoryRecursive(uniqueWorkingDirectory);
      }
      catch (Exception ex)
      {
        if (Tracer.isDebugEnabled())
          Tracer.debug("exportDeploymentProperties: exception ignored in finally ... ", ex);
      }
    }
  }

  /**
   * Caches the workflow XML documents of remote systems by file name.
   */
  private static class RemoteSystemWorkflowXMLDocumentsContainer
  {
    private final Map<String, RemoteSystemWorkflowXMLDocument> docsByFileNameMap = new HashMap<String, RemoteSystemWorkflowXMLDocument>();

    /**
     * This returns null when the file does not exist. Such names are not cached, so the file is
     * checked again on every call.
     */
    public RemoteSystemWorkflowXMLDocument getWorkflowXMLDocument(String workflowXMLFileName)
    {
      RemoteSystemWorkflowXMLDocument workflowXMLDocument = docsByFileNameMap.get(workflowXMLFileName);
      // only existing files are cached
      if (workflowXMLDocument == null && new File(workflowXMLFileName).exists())
      {
        workflowXMLDocument = new RemoteSystemWorkflowXMLDocument(workflowXMLFileName);
        docsByFileNameMap.put(workflowXMLFileName, workflowXMLDocument);
      }
      return workflowXMLDocument;
    }

    /**
     * This is a live view of the cache map, so documents added later also appear in it.
     */
    public Collection<RemoteSystemWorkflowXMLDocument> getAllWorkflowXMLDocuments()
    {
      return docsByFileNameMap.values();
    }
  }

  /**
   * A lazily loaded workflow XML document that is written back only when it has changed.
   */
  private static class RemoteSystemWorkflowXMLDocument
  {
    private Document workflowDocument;
    private final String workflowXMLFileName;
    private boolean documentChanged;

    /**
     * Nothing is read here. The file is parsed on the first call to getWorkflowDocument.
     */
    private RemoteSystemWorkflowXMLDocument(String workflowXMLFileName)
    {
      this.workflowXMLFileName = workflowXMLFileName;
    }

    public Document getWorkflowDocument() throws VelnonexException
    {
      if (workflowDocument == null)
        workflowDocument = XmlUtil.getDocumentThrowing(workflowXMLFileName);
      return workflowDocument;
    }

    /**
     * Set this only after the document has been loaded and changed through getWorkflowDocument,
     * because saving writes the loaded document.
     */
    public void setDocumentChanged(boolean documentChanged)
    {
      this.documentChanged = documentChanged;
    }

    public void saveDocumentIfNeeded()
    {
      if (documentChanged)
      {
        IBISWorkflowEngineHelper2.writeWorkflowXML(workflowDocument, workflowXMLFileName);
        // The flag is reset after writing, so repeated calls write each change only once.
        documentChanged = false;
      }
    }
  }

}
