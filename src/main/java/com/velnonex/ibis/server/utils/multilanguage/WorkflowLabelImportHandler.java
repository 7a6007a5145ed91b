/*
 * Imports translated diagram labels from an uploaded Excel workbook into the user's workflow XML
 * documents, and writes a report of the labels it could not apply. handleFileUpload waits until
 * the upload is finished. importLabels then parses the workbook through LabelExportImportHandler,
 * groups the labels by workflow name and module key, and walks each workflow document returned for
 * workflow_list. Per-module helpers overwrite the default text of module names, comments and
 * connection names, keep per-locale Property elements up to date, and return the keys of the
 * labels they applied. Each changed workflow is moved into a fresh IBISWorkflow document, which is
 * uploaded back according to its position in the list. Keys never applied go into an XML report in
 * the LableReport temp directory, which getImportReport returns once and then deletes.
 */
package com.velnonex.ibis.server.utils.multilanguage;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadHandler;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * handle the labels excel file upload
 */
public class WorkflowLabelImportHandler implements MultipartUploadHandler {

  private static final IBISTracer Tracer = IBISTracer.getTracer ( WorkflowLabelImportHandler.class );

  /**
   * @throws VelnonexException
   */
  @Override
  public void handleFileUpload ( final String suParentUserName, final String user, final MultipartTransferManager.MultipartUpload upload, final String fileName ) throws VelnonexException {
    Tracer.debug ( "import super user: " + suParentUserName + " user: " + user + "   file name: " + fileName );
    // Calls for an unfinished upload return without doing anything, so the import runs only once,
    // when the whole workbook is available.
    if ( !upload.isFinished() ) {
      return;
    }
    // The switch user group is read from the file name and then stripped off, so the report is
    // stored under the plain name that getImportReport is later asked for.
    String switchUserGroup = IBISController.getInstance().extractAndCheckSwitchUserGroup ( user, fileName );
    String reportFileName = IBISController.getInstance().stripSwitchUserGroupFromObjectName ( fileName );
    InputStream importXLS;

    try {
      importXLS = upload.getInputStream();
      importLabels ( importXLS, user, reportFileName, switchUserGroup );
    }
    catch ( Throwable t ) {
      Tracer.log ( t );
      throw new VelnonexException ( "IError", t );
    }
  }

  /**
   * The same label key, objectKey + componentType + owner, is built here and again in
   * uploadLabelsInModule. Keys returned from the workflow walk therefore remove exactly the
   * matching entries from the control map, and whatever remains at the end makes up the report.
   */
  private void importLabels ( final InputStream importXLS, final String user, final String reportFileName, final String switchUserGroup ) throws VelnonexException {
    LabelExportImportHandler handler = new LabelExportImportHandler();
    List<LabelDefinition> labels = handler.importLabelsFromExcel ( importXLS );

    Tracer.debug ( "importLabels() got import label count : " + labels.size() );

    //control map - contains all labels; the labels left over at the end were not used and go into the import report
    TreeMap<String, LabelDefinition> labelImportControlMap = new TreeMap<String, LabelDefinition> ();

    //workflow - module - labels *** wfName-moduleName-List<LabelDefinition> for each workflow module has labels
    HashMap<String, HashMap <String, List<LabelDefinition>>> wfModuleLabels = new HashMap<String, HashMap<String, List<LabelDefinition>>>();
    for ( LabelDefinition label : labels ) {
      String wfName = getWorkflowNameFromLabel ( label );
      String moduleName = getModuleNameFromLabel ( label );

      // Two labels with the same key keep only the later one in the control map, but both are
      // still added to the module lists below.
      labelImportControlMap.put ( label.getObjectKey() + label.getComponentType() + label.getOwner(), label );
      // The module type is the component type up to its first dot; for example "Task.Name" gives
      // "Task". Joined with the module name it must equal the moduleType.ModuleName key built in
      // updateLabelsInWorkflowNode.
      String moduleType = label.getComponentType().substring ( 0, label.getComponentType().indexOf ( "." ) );

      HashMap<String, List<LabelDefinition>> wfModules =  wfModuleLabels.get ( wfName );
      String moduleKey = moduleType + "." + moduleName;
      if ( wfModules != null ) {
        List<LabelDefinition> ld = wfModules.get ( moduleKey );
        if ( ld == null ) {
          ld = new ArrayList<LabelDefinition>();
          ld.add ( label );
          wfModules.put ( moduleKey, ld );
        }
        else {
          ld.add ( label );
        }
      }
      else {
        wfModules = new HashMap<String, List<LabelDefinition>>();
        List<LabelDefinition> ld = new ArrayList<LabelDefinition> ();
        ld.add ( label );
        wfModules.put ( moduleKey, ld );
        wfModuleLabels.put ( wfName, wfModules );
      }
    }
    // The number of distinct label keys is taken before any are removed, so the final debug line
    // can compare the totals before and after.
    int lablesToImport = labelImportControlMap.size();
    String objectName = "workflow_list";
    if ( switchUserGroup != null ) {
      objectName = IBISController.encodeSwitchUserGroup ( objectName, switchUserGroup );
    }
    // The position of each returned document decides where it is uploaded later: index 0 goes to
    // user_workflow, and index 1 or 2 goes to a group workflow.
    Vector<String> workflowXmls = IBISController.getInstance().getObjectList ( null, user, objectName, "workflow_list" );
    Tracer.debug ( "user: " + user + " wf count: " + workflowXmls.size() );
    for ( int i = 0; i < workflowXmls.size(); i++ ) {
      int wfIndex = i;
      boolean wfModified = false;
      String wfOwner = "";
      Document wf = null;
      String wfXML = null;
      try {
        wfXML = workflowXmls.get ( i );
        Tracer.debug ( "wf index: " + i + "    " );
        // A document that cannot be read or parsed is logged and skipped, because wf stays null.
        wf = IBISFileHandler.parseXMLFile ( new ByteArrayInputStream ( wfXML.getBytes ( ServerConfiguration.getServerEncoding() ) ) );
      }
      catch ( Exception e ) {
        Tracer.error ( "error reading pasring wf: " + wfXML, e );
      }
      if ( wf != null ) {
        // The updated document starts empty and receives only the workflows whose labels changed.
        // The version attribute is copied from the source document.
        Document updatedWf = XmlW3CUtil.createDocument ( "IBISWorkflow" );
        Element newWorkflows = XmlW3CUtil.addElement ( updatedWf.getDocumentElement(), "Workflows" );
        updatedWf.getDocumentElement().setAttribute ( "version", wf.getDocumentElement().getAttribute ( "version" ) );
        Element ibisWorkflow = wf.getDocumentElement();
        // A root other than IBISWorkflow leaves wfModified false, so nothing is uploaded for this
        // document.
        if ( ibisWorkflow.getNodeName().equals ( "IBISWorkflow" ) ) {
          Element workflows = XmlW3CUtil.getElementByName ( ibisWorkflow, "Workflows" );
          if ( workflows != null ) {
            List<Element> workflowGroups = XmlW3CUtil.getElementsByName ( workflows, "WorkflowGroup" );

            for ( Element group : workflowGroups ) {
              Element newWorkflowGroup = null;
              Element workflowGroup = group;
              Element workflowGroupNameE = XmlW3CUtil.getElementByName ( workflowGroup, "WorkflowGroupName" );
              if ( Tracer.isDebugEnabled() ) {
                Tracer.debug ( "importLabels() workflow group: " + workflowGroupNameE.getTextContent() );
              }

              List<Element> workflowList =  XmlW3CUtil.getElementsByName ( workflowGroup, "Workflow" );

              for ( Element workflowE : workflowList ) {
                Element workflowNameE = XmlW3CUtil.getElementByName ( workflowE, "WorkflowName" );
                String workflowName = workflowNameE.getTextContent();
                // Workflows that no imported label names are left untouched.
                if ( wfModuleLabels.keySet().contains ( workflowName ) ) {

                  // This call changes workflowE inside the parsed source document before the
                  // element is moved into the updated document.
                  List<String> usedLables =  updateLabelsInWorkflowNode ( workflowE, wfModuleLabels.get ( workflowName ) );
                  //only workflows with changed labels are copied into the updated document
                  if ( !usedLables.isEmpty() ) {

                    // Each group element is created lazily, so groups without a changed workflow
                    // do not appear in the upload.
                    if ( newWorkflowGroup == null ) {
                      newWorkflowGroup = XmlW3CUtil.addElement ( newWorkflows, "WorkflowGroup" );
                      XmlW3CUtil.addElement ( newWorkflowGroup, "WorkflowGroupName", workflowGroupNameE.getTextContent() );
                    }
                    // adoptNode moves the workflow element, with its changed labels, out of the
                    // source document into updatedWf so that it can be appended there.
                    Node updatedWFNode = updatedWf.adoptNode ( workflowE );
                    Element checkInCommentE = XmlW3CUtil.getElementByName ( updatedWFNode, "CheckinComment" );
                    if ( checkInCommentE == null ) {
                      XmlW3CUtil.addElement ( updatedWFNode, "CheckinComment", "ImportedDiagramText" );
                    }
                    else {
                      checkInCommentE.setTextContent ( "ImportedDiagramText" );
                    }
                    newWorkflowGroup.appendChild ( updatedWFNode );
                  }
                  // The owner is taken only once per document, from the first workflow that had
                  // labels applied. getCurrentOwner returns the owner of whichever module list the
                  // map yields first.
                  if ( !usedLables.isEmpty() && !wfModified ) {
                    wfModified = true;
                    wfOwner = getCurrentOwner ( wfModuleLabels.get ( workflowName ) );
                  }
                  // A key is removed once it is applied in any document, so the report lists only
                  // labels that no workflow used.
                  for ( String usedLable : usedLables ) {
                    labelImportControlMap.remove ( usedLable );
                  }
                  if ( Tracer.isDebugEnabled() ) {
                    Tracer.debug ( "importLabels() merge wf: " + workflowName + " used  lables: " + usedLables.size() );
                  }
                }
              }
            }
          }
        }


        if ( wfModified ) {
          Tracer.debug ( " current wf owner: " + wfOwner + "  wfIndex " + wfIndex );
          if ( wfIndex == 0 ) {
            try {
              IBISController.getInstance().uploadFile ( user, null, null, "workflow.xml",
                                                        "user_workflow", IBISFileHandler.writeXMLToStringUTF8 ( updatedWf, false ).getBytes ( "UTF-8" ) );
            }
            catch ( Exception e ) {
              throw new VelnonexException ( "User workflow can not be modified by text import: ", e );
            }
          }
          else if (  wfIndex == 1 || wfIndex == 2 ) {

            String group = null;
            // For an owner such as "group:sales", substring(6) drops the six-character prefix and
            // gives "sales", so the upload target becomes user_workflow_group_sales.
            if ( wfOwner.contains ( "group:" ) ) {
              group = wfOwner.substring ( 6 );
            }
            Tracer.debug ( "user group - " + group );
            // When the owner has no group prefix, no upload happens for index 1 or 2.
            if ( group != null ) {
              try {
                IBISController.getInstance().uploadFile ( user, null, null, "workflow.xml",
                                                          "user_workflow_group_" + group, IBISFileHandler.writeXMLToStringUTF8 ( updatedWf, false ).getBytes ( "UTF-8" ) );
              }
              catch ( Exception e ) {
                throw new VelnonexException ( "User group Workflow can not be modified by text import: ", e );
              }
            }
          }
          else {
            // Documents at index 3 or higher are logged and never uploaded, even when their labels
            // were changed.
            Tracer.debug ( "upload for this group index " + wfOwner + " not implemented yet !!!" );
          }
        }
      }
    }

    int lablesNotImported = labelImportControlMap.size();
    Tracer.debug ( "Total lables to import " + lablesToImport + " not imported lables count " + lablesNotImported );
    Tracer.debug ( "Not merged lables: " + labelImportControlMap.keySet() );

    //generate the import Report file
    org.dom4j.Document importReports =  DocumentHelper.createDocument ( DocumentHelper.createElement ( "importReports" ) );
    if ( !labelImportControlMap.isEmpty() ) {
      // A TreeSet gives each leftover workflow name once, in sorted order, so the report has one
      // importReport per diagram.
      TreeSet<String> wfs = new TreeSet<String>();

      for ( Object labelKey : labelImportControlMap.keySet() ) {
        String s = (String) labelKey;
        LabelDefinition ld = labelImportControlMap.get ( s );
        String wfName = getWorkflowNameFromLabel ( ld );
        wfs.add ( wfName );
      }

      for ( Object wfObj : wfs ) {
        String wf = ( String ) wfObj;
        int counter = 0;
        org.dom4j.Element importReportE =  DocumentHelper.createElement ( "importReport" );
        importReportE.addAttribute ( "diagram", wf );
        org.dom4j.Element unchangedLabelsE =  DocumentHelper.createElement ( "unchanged_labels" );
        importReportE.add ( unchangedLabelsE );
        // The TreeMap is scanned again for each diagram. For example, two leftover keys whose
        // labels name workflow "Flow1" produce two label elements and count="2" under the diagram
        // "Flow1".
        for ( Object keyLabel : labelImportControlMap.keySet() ) {
          String key = ( String )keyLabel;
          // The workflow name taken from the label groups it under its diagram.
          if ( wf.equals ( getWorkflowNameFromLabel ( labelImportControlMap.get ( key ) ) ) ) {
            counter++;
            org.dom4j.Element labelE =  DocumentHelper.createElement ( "label" );
            labelE.setText ( key );
            unchangedLabelsE.add ( labelE );
          }
        }
        unchangedLabelsE.addAttribute ( "count", "" + counter );
        importReports.getRootElement().add ( importReportE );
      }
    }
    //write import report to file
    String reportDir = IBISController.getIBISTempDirectory() + File.separator + "LableReport";
    // The directory is created on demand. The report is written even when nothing was left over,
    // in which case it holds an empty importReports root.
    if ( !new File ( reportDir ).exists() ) {

      new File ( reportDir ).mkdirs();
    }
    try {
      // A report name that would resolve outside the report directory raises an IOException. It is
      // logged here, so the import itself still completes.
      File reportFile = resolveReportFile ( reportDir, reportFileName );
      XmlUtil.documentToOutputStream ( importReports, new FileOutputStream ( reportFile ) );
    }
    catch ( IOException e ) {
      Tracer.error ( "Can not write Lable import report file", e );
    }

  }

  /**
   * @param wfModules
   * @return the owner of the first label of the workflow modules, or an empty string
   */
  private String getCurrentOwner ( final HashMap<String, List<LabelDefinition>> wfModules ) {
    // Any failure, such as an empty map, an empty first list or a null label, is logged and the
    // empty owner is returned.
    String owner = "";
    try {
      LabelDefinition ld = wfModules.values().iterator().next().get ( 0 );
      owner = ld.getOwner();
    }
    catch ( Exception e ) {
      Tracer.debug ( "getCurrentOwner() can not get owner: ", e );
    }
    return owner;
  }

  /**
   * @param wfE
   * @param wfModules
   * @return list of the keys of the labels used in the workflow
   */
  private List<String> updateLabelsInWorkflowNode ( final Element wfE, final HashMap<String, List<LabelDefinition>> wfModules ) {
    List<String> usedLabels = new ArrayList<String>();
    // Anything other than a Workflow element yields an empty list, which importLabels treats as
    // "no change".
    if ( wfE != null && wfE.getNodeName().equals ( "Workflow" ) ) {
      //update  : workflow module names
      List<Element> listM = XmlW3CUtil.getElementsByName ( wfE, "WorkflowModule" );

      for ( Element wfm : listM ) {
        String moduleName = "";
        String moduleType = "";

        Element mne = XmlW3CUtil.getElementByName ( wfm, "ModuleName" );
        if ( mne != null ) {
          moduleName = mne.getTextContent();
        }
        moduleType = wfm.getAttribute ( "moduleType" );
        // This key must match the moduleType.moduleName key built in importLabels. A module
        // without a ModuleName element gets a key ending in the bare dot.
        String moduleKey = moduleType + "." + moduleName;

        //update module w labels
        if ( !wfModules.keySet().contains ( moduleKey ) ) {
          continue;
        }
        List<LabelDefinition> labelsList = wfModules.get ( moduleKey );

        //labels of the component
        LabelDefinition label = getLabelByType ( labelsList, ".Name" );
        //ModuleName
        if ( mne != null ) {
          // The name label is applied and counted as used only when the module has a ModuleName
          // element. Otherwise it stays in the control map and shows up in the report.
          usedLabels = uploadLabelsInModule ( usedLabels, moduleKey, mne, wfm, label, "ModuleNames" );
        }

        label = getLabelByType ( labelsList, ".Comment" );
        //Comment
        Element mnc = XmlW3CUtil.getElementByName ( wfm, "Comment" );
        if ( mnc != null ) {
          usedLabels = uploadLabelsInModule ( usedLabels, moduleKey, mnc, wfm, label, "Comments" );
        }

        //connections
        List<Element> listConn = XmlW3CUtil.getElementsByName ( wfm, "Connection" );

        for ( Element conn : listConn ) {
          //ConnectionName
          Element cne = XmlW3CUtil.getElementByName ( conn, "ConnectionName" );
          // Connections without a ConnectionName element are skipped, so no label is looked up for
          // them.
          if ( cne == null ) {
            continue;
          }
          //ConnectionID
          Element connectionIde = XmlW3CUtil.getElementByName ( conn, "ConnectionId" );
          String connectionId = connectionIde.getTextContent();

          // The connection label is matched by a suffix that includes the id; for example,
          // connection id 7 selects the label whose component type ends with ".ConnectionName7".
          label = getLabelByType ( labelsList, ".ConnectionName" + connectionId );
          usedLabels = uploadLabelsInModule ( usedLabels, moduleKey, cne, conn, label, "ConnectionNames" );
        }
      }
    }
    return usedLabels;
  }

  /**
   * @param usedLabels
   * @param moduleKey
   * @param currentElement
   * @param ownerElement
   * @param newLabel
   * @param component
   * @return list of the keys of the used labels, extended by the key of newLabel if it was applied
   */
  private List<String> uploadLabelsInModule ( final List<String> usedLabels, final String moduleKey, final Element currentElement,
      final Element ownerElement, final LabelDefinition newLabel, final String component ) {
    // PROPERTY names the per-locale child elements. LANGUAGE appears only in the debug messages of
    // the helpers.
    final String PROPERTY = "Property";
    final String LANGUAGE = "language";
    if ( newLabel != null ) {
      String newValue = newLabel.getDefaultLabelValue().getNewValue();
      // An empty or null default value leaves the element's current text in place, but the label
      // still counts as used below.
      if ( newValue != null && !newValue.equals ( "" ) ) {
        // the new value is set only if it is not empty
        currentElement.setTextContent ( newValue );
      }
      else {
        Tracer.debug ( "New" + component + " label for module: " + moduleKey + " not defined" );
      }

      //already has an additional language element
      Element additionalLangE = XmlW3CUtil.getElementByName ( ownerElement, component );
      if ( additionalLangE != null ) {
        // An existing container has its Property elements updated and any missing locales added.
        // Without a container, one is created only when the label defines at least one locale
        // value.
        updateLabelsForAdditionalLang ( moduleKey, newLabel, component, PROPERTY, LANGUAGE, additionalLangE );
      }
      else if ( !newLabel.getLableValues().keySet().isEmpty() ) {
        // has no additional language elements must be created for all defined languages
        createAdditionalLangE ( moduleKey, ownerElement, newLabel, component, PROPERTY, LANGUAGE );
      }
      //remember the processed label so it can be removed from the import set
      usedLabels.add ( newLabel.getObjectKey() + newLabel.getComponentType() + newLabel.getOwner() );
    }
    else {
      Tracer.debug ( component + "Label for module: " + moduleKey + " not found;" );
    }
    return usedLabels;
  }

  /**
   * @param moduleKey
   * @param ownerElement
   * @param newLabel
   * @param component
   * @param prop
   * @param language
   */
  private void createAdditionalLangE ( final String moduleKey, final Element ownerElement, final LabelDefinition newLabel, final String component,
                                       final String prop, final String language ) {
    // The container is created in the owner element's document so that it can be appended there
    // without adoption.
    Element additionalLangE =  ownerElement.getOwnerDocument().createElement ( component );
    for ( String locale :  newLabel.getLableValues().keySet() ) {
      LabelValue val = newLabel.getLabelValue ( locale );
      if ( val != null ) {
        String newValue = val.getNewValue();
        // Only locales with a non-empty new value get a Property. For example, de → "Start" and fr
        // → "" produce a single Property with name="de". The container is appended even if it ends
        // up without children.
        if ( newValue != null && !newValue.equals ( "" ) ) {

          Element property =  additionalLangE.getOwnerDocument().createElement ( prop );
          property.setAttribute ( "name", locale );
          property.setTextContent ( newValue );
          additionalLangE.appendChild ( property );
          Tracer.debug ( "New" + component + "label added for module: " + moduleKey + language + locale );
        }
      }
    }
    ownerElement.appendChild ( additionalLangE );
  }

  /**
   * updates the element values fron list of lables
   * @param moduleKey
   * @param newLabel
   * @param component
   * @param prop
   * @param language
   * @param additionalLangE
   */
  private void updateLabelsForAdditionalLang ( final String moduleKey, final LabelDefinition newLabel, final String component,
      final String prop, final String language, final Element additionalLangE ) {
    // Existing Property elements are updated first. updatedLocales collects each locale for which
    // the label has a value, and addNewLanguages uses it to avoid adding duplicates.
    List<Element> listP = XmlW3CUtil.getElementsByName ( additionalLangE, prop );
    TreeSet<String> updatedLocales = new TreeSet<String>();
    for ( Element localeLabelE : listP ) {
      updateForEachLanguage ( moduleKey, newLabel, component, language, updatedLocales, localeLabelE );
    }
    // For example, an existing container with only "de", and a label defining "de" and "fr", gets
    // "de" updated and then a new "fr" Property appended.
    if ( !updatedLocales.containsAll ( newLabel.getLableValues().keySet() ) ) {
      addNewLanguages ( moduleKey, newLabel, component, prop, language, additionalLangE, updatedLocales );
    }
  }

  /**
   * sets element value from the list of labels
   * @param moduleKey
   * @param newLabel
   * @param component
   * @param language
   * @param updatedLocales
   * @param localeLabelE
   */
  private void updateForEachLanguage ( final String moduleKey, final LabelDefinition newLabel, final String component, final String language,
                                       final TreeSet<String> updatedLocales, final Element localeLabelE ) {
    // The locale comes from the Property's name attribute. Locales the label does not define keep
    // their text and are not recorded.
    String locale = localeLabelE.getAttribute ( "name" );
    LabelValue val = newLabel.getLabelValue ( locale );
    if ( val != null ) {
      String newValue = val.getNewValue();
      if ( newValue != null && !newValue.equals ( "" ) ) {
        localeLabelE.setTextContent ( newValue );
        if ( Tracer.isDebugEnabled() ) {
          Tracer.debug ( "Set New " + component + "label : " + newValue + language + locale );
        }
      }
      else {

        if ( Tracer.isDebugEnabled() ) {
          Tracer.debug ( "New " + component + "Label for module: " + moduleKey + language + locale + "not defined" );
        }
      }
      // The locale is recorded even when its new value is empty, so addNewLanguages will not add a
      // second Property for it.
      updatedLocales.add ( locale );
    }
  }

  /**
   * @param moduleKey
   * @param newLabel
   * @param component
   * @param prop
   * @param language
   * @param additionalLangE
   * @param updatedLocales
   */
  private void addNewLanguages ( final String moduleKey, final LabelDefinition newLabel, final String component, final String prop, final String language,
                                 final Element additionalLangE, final TreeSet<String> updatedLocales ) {
    for ( String locale :  newLabel.getLableValues().keySet() ) {
      LabelValue val = newLabel.getLabelValue ( locale );
      if ( val != null ) {
        String newValue = val.getNewValue();
        // Locales already present, and locales with an empty or null value, are skipped, so only
        // new non-empty translations are appended.
        if ( newValue != null && !newValue.equals ( "" ) && !updatedLocales.contains ( locale ) ) {

          Element property =  additionalLangE.getOwnerDocument().createElement ( prop );
          property.setAttribute ( "name", locale );
          property.setTextContent ( newValue );
          additionalLangE.appendChild ( property );
          Tracer.debug ( "New" + component + "label added for module: " + moduleKey + language + locale );
        }
      }
    }
  }

  /**
   * returns the first label whose component type ends with the given type, or null
   */
  private LabelDefinition getLabelByType ( final List<LabelDefinition>  labels, final String type ) {
    LabelDefinition def = null;
    // The loop stops at the first label with a matching suffix. If none matches, def is left
    // holding the last label, which the check below clears.
    for ( LabelDefinition label : labels ) {
      def = label;
      if ( def.getComponentType().endsWith ( type ) ) {
        break;
      }
    }
    // An empty list leaves def null, and a list without a match is reset to null, so callers
    // receive either a matching label or null.
    if ( def != null && !def.getComponentType().endsWith ( type ) ) {
      def = null;
    }
    return def;
  }

  /**
   * objectID is the report file name, the same stripped file name that the upload used.
   */
  public String getImportReport ( final String objectID ) {
    Tracer.debug ( "getImportReport() " + objectID );
    String reportDir = IBISController.getIBISTempDirectory() + File.separator + "LableReport";
    if ( !new File ( reportDir ).exists() ) {
      new File ( reportDir ).mkdirs();
    }
    String report;
    try {
      // The report is read and then deleted, so each report can be fetched only once. Failing to
      // delete the file is logged, and the content is still returned.
      File reportFile = resolveReportFile ( reportDir, objectID );
      report = IBISFileHandler.readFileAsStringSystem ( reportFile.getPath() );
      boolean isDeleted = reportFile.delete();
      if ( !isDeleted ) {
        Tracer.error ( "Unable to delete reportFile : " + reportFile );
      }
    }
    catch ( Exception e ) {
      Tracer.error ( "Can not read Lable import report file:" + objectID, e );
      // On any failure, including a missing file or a rejected name, an empty importReports
      // document is returned instead of an error.
      org.dom4j.Document importReports =  DocumentHelper.createDocument ( DocumentHelper.createElement ( "importReports" ) );
      report = importReports.asXML();
    }
    return report;
  }

  /**
   * returns the report file with the given name inside the report directory
   */
  private File resolveReportFile ( final String reportDir, final String name ) throws IOException {
    // Both paths are made canonical, so ".." segments and symbolic links are resolved before the
    // containment check.
    File base = new File ( reportDir ).getCanonicalFile();
    File file = new File ( reportDir + File.separator + name );
    File canonical = file.getCanonicalFile();
    // A name that resolves to the directory itself, such as ".", or to a path outside it, such as
    // "../r.xml", is rejected. Names like "r.xml" are accepted, and the non-canonical path is
    // returned.
    if ( canonical.equals ( base ) || !canonical.toPath().startsWith ( base.toPath() ) ) {
      throw new IOException ( "Invalid report file name: " + name );
    }
    return file;
  }

  /**
   * returns the workflow name from the label
   * @param label
   * @return
   */
  private String getWorkflowNameFromLabel ( final LabelDefinition label ) {
    String objKey = label.getObjectKey();
    // In the new format the workflow name ends at the first "@?@"; otherwise it ends at the first
    // dot. For example, "Flow1.ModA" gives "Flow1".
    if ( objectKeyHasNewFormat ( label ) ) {
      return objKey.substring ( 0, objKey.indexOf ( "@?@" ) );
    }
    return objKey.substring ( 0, objKey.indexOf ( "." ) );
  }

  /**
   * returns the module name from the label
   * @param label
   * @return
   */
  private String getModuleNameFromLabel ( final LabelDefinition label ) {
    String objKey = label.getObjectKey();
    if ( objectKeyHasNewFormat ( label ) ) {
      // Skipping the three separator characters, "Flow1@?@Mod.A" gives "Mod.A", so module names in
      // the new format may contain dots.
      return objKey.substring ( objKey.indexOf ( "@?@" ) + 3 );
    }
    return objKey.substring ( objKey.indexOf ( "." ) + 1 );
  }

  /**
   * the new format has more "@?@" separators in the object key than in the old name value
   * @param label
   * @return true if the object key uses the new format
   */
  private boolean objectKeyHasNewFormat ( final LabelDefinition label ) {
    String objKey = label.getObjectKey();
    // The separators are counted in the key and also in the label's old default value, so a label
    // text that itself contains "@?@" is not taken as a sign of the new format.
    String oldLabel = label.getDefaultLabelValue().getOldValue();
    int occurrencesInKey = 0;
    int occurrencesInOldLabel = 0;

    // Each search resumes three characters after the last match, so non-overlapping occurrences
    // are counted.
    for ( int index = objKey.indexOf ( "@?@", 0 ); index != -1; index = objKey.indexOf ( "@?@", index + 3 ) ) {
      occurrencesInKey += 1;
    }

    for ( int index = oldLabel.indexOf ( "@?@", 0 ); index != -1; index = oldLabel.indexOf ( "@?@", index + 3 ) ) {
      occurrencesInOldLabel += 1;

    }

    // For example, key "Flow1@?@ModA" (one separator) with old value "Start" (none) returns true.
    // Equal counts return false, and the key is then split at the dot.
    return ( occurrencesInKey > occurrencesInOldLabel );

  }
}
