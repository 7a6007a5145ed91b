/*
 * Handles a form submission in one of two modes, chosen by whether the workflow properties carry
 * ISWidgetData. In widget mode the request stream is parked as a property and the stored original
 * form and input are written back to their wait streams, with no conversion. Otherwise the request
 * input is saved under formularName plus "@@@.input", and an XSLT conversion turns it into the
 * form document under formularName. The conversion uses module properties that are temporarily
 * remapped and restored afterwards. An Ajax group result may then be merged into the original
 * form, the task may be registered as running, and the saved input may be echoed to the caller.
 */
package com.velnonex.ibis.server.task.generatetask;

import com.velnonex.ibis.plugins.xslt.IBISXMLXMLConverter;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class ProcessFormRequest {

  private static final IBISTracer Tracer = IBISTracer
          .getTracer(ProcessFormRequest.class);

  /**
   * Suffix that keeps the request input's wait stream apart from the form output, which is stored
   * under the bare formularName.
   */
  private static final String INPUT_DIRECTIVE = "@@@.input";

  /**
   * Errors in the preparation block are only logged, so the converter can still run with array
   * slots left null.
   */
  public void processRequest(String currentRunningProcessId, String formularName, InputStream inputStream,
                             OutputStream outputStream, boolean stopWorkflowExecution, boolean isTestMode,
                             boolean ignoreInput, IBISPropertyHandler workflowSystemProperties,
                             IBISPropertyHandler moduleProperties, String actionName,
                             boolean isTaskJump, String roleName, boolean isSynchronousExecMode) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("processFormRequest(formularName=" + formularName
              + ", stopWorkflowExecution=" + stopWorkflowExecution
              + ", isTestMode=" + isTestMode + ", ignoreInput=" + ignoreInput
              + ", actionName=" + actionName + ", ...)");
    }
    // Converter arguments: isa holds the input, psa the parameter streams, osa the output. Only
    // psa slots 0 and 1 are filled, and slots 2 and 3 stay null.
    InputStream[] isa = new InputStream[1];
    InputStream[] psa = new InputStream[4];
    OutputStream[] osa = new OutputStream[1];

    // These hold the split input/output keys and their original values so updateModuleProperties
    // can put them back. They stay null in widget mode, where the converter block is skipped.
    String nameOutputName = null;
    String nameInputName = null;
    String valueOutputName = null;
    String valueInputName = null;
    String nameOutputTransformer = null;
    String nameInputTransformer = null;
    String valueOutputTransformer = null;
    String valueInputTransformer = null;

    // Read once before writeStreamToProperty removes the property, so the local value still
    // selects the branch at the later checks.
    String isWidgetData = workflowSystemProperties.getProperty("ISWidgetData");

    try {
      if (isWidgetData != null) {
        writeStreamToProperty(inputStream, workflowSystemProperties);
        // Unless this is a task jump, the stored original form goes back to the formularName
        // stream and the stored input to the input stream. Either way the property is then
        // dropped.
        writeDocumentToStream("ISWidgetDataOrginalForm", formularName,
                workflowSystemProperties, isTaskJump, isSynchronousExecMode);
        writeDocumentToStream("ISWidgetDataOrginalFormInput", formularName + INPUT_DIRECTIVE,
                workflowSystemProperties, isTaskJump, isSynchronousExecMode);
        if (workflowSystemProperties.get("ISWidgetDataOrginalFormInput") != null) {
          if (!isTaskJump) {
            Document originalFormInput = XmlUtil.getDocument(
                    ((InternalDocumentProperty) workflowSystemProperties.
                            get("ISWidgetDataOrginalFormInput")).getInputStream());
            //write formInput to be able to restore input below
            XmlUtil.documentToOutputStream(originalFormInput,
                    IBISCore.getAACExecutionDataFacade().getWaitOutputStream(formularName
                    + INPUT_DIRECTIVE, null, isSynchronousExecMode));
            Tracer.debug("Save ISWidgetDataOrginalFormInput ...");
          }
          workflowSystemProperties.removeProperty("ISWidgetDataOrginalFormInput");
        }
      } else {
        // Clears widget data left from an earlier widget-mode submit.
        workflowSystemProperties.removeProperty("ISWidgetDataForm");
        if (!ignoreInput) {
          // write the input document into a file.
          IBISFileHandler.saveFile(inputStream, IBISCore.getAACExecutionDataFacade().
                          getWaitOutputStream(formularName + INPUT_DIRECTIVE, null, isSynchronousExecMode));
        } else {
          // input is ignored: write an empty request document instead
          String xmlString = "<?xml version='1.0' encoding='" + ServerConfiguration.getServerEncoding() + "'?>" +
                  "<FormEmptyRequest/>";
          // A <FormEmptyRequest/> document stands in for the input, so the converter and the later
          // echo always find a stream under the input key.
          IBISFileHandler.writeStringToStreamUTF8(IBISCore.getAACExecutionDataFacade().
                  getWaitOutputStream(formularName + INPUT_DIRECTIVE, null, isSynchronousExecMode), xmlString);
        }
        // Reads back the input that was just written under the same key.
        isa[0] = IBISCore.getAACExecutionDataFacade().
                        getWaitInputStream(formularName + INPUT_DIRECTIVE);
        osa[0] = IBISCore.getAACExecutionDataFacade().
                getWaitOutputStream(formularName, null, isSynchronousExecMode);

        // Workflow properties are passed to the converter as the second parameter stream.
        psa[1] = workflowSystemProperties.getInputStream();
        psa[2] = null;

        nameOutputTransformer = "xslt.transformer.output";
        nameInputTransformer = "xslt.transformer.input";

        // The split input/output values are taken out and the input one is exposed under the
        // generic key. For example, xslt.transformer.input=X makes xslt.transformer=X during the
        // conversion.
        valueOutputTransformer = moduleProperties.removeProperty(nameOutputTransformer);
        valueInputTransformer = moduleProperties.removeProperty(nameInputTransformer);
        moduleProperties.setProperty("xslt.transformer", valueInputTransformer);

        nameOutputName = "xslt.cacheTransformer.output";
        nameInputName = "xslt.cacheTransformer.input";
        valueOutputName = moduleProperties.removeProperty(nameOutputName);
        valueInputName = moduleProperties.removeProperty(nameInputName);
        moduleProperties.setProperty("xslt.cacheTransformer",
                valueInputName);

        // Must run before the module properties are serialised below so that xslt.stylesheet is
        // included.
        setIsAjaxGroup(workflowSystemProperties, moduleProperties);

        // Taken last so the stream reflects every temporary key set above.
        psa[0] = moduleProperties.getInputStream();
      }
    } catch (Exception ex) {
      // Preparation failures are logged and not rethrown.
      Tracer.error("1.) processFormRequest", ex);
    }

    if (isWidgetData == null) {
      IBISXMLXMLConverter xsltConverter = new IBISXMLXMLConverter();
      try {
        // The result is written to the formularName wait stream. The finally block restores the
        // module properties even if execute throws.
        xsltConverter.execute(isa, psa, osa, null);
      } finally {
        updateModuleProperties(moduleProperties, nameOutputName, nameInputName, valueOutputName,
                valueInputName, nameOutputTransformer, nameInputTransformer, valueOutputTransformer,
                valueInputTransformer);
      }

      // Runs after conversion because it reads the converted result from the formularName stream.
      handleAjaxGroupSubmit(formularName, workflowSystemProperties, isSynchronousExecMode);
    }
    // When stopWorkflowExecution is true, actionName must be non-null.
    if (stopWorkflowExecution && actionName.equalsIgnoreCase("WebApp")) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("processFormRequest: put " + currentRunningProcessId + "-"
                + roleName + File.separator + formularName + " to myRunningTaskRequests");
      }
      // Keyed by process id. On a "/" separator system, role "clerk" and form "Order" give
      // "clerk/Order".
      IBISCore.myRunningTaskRequests.put(currentRunningProcessId, roleName + File.separator + formularName);
    }
    try {
      // The stored input is copied to the caller only when the workflow continues and this is not
      // test mode.
      if (!stopWorkflowExecution) {
        // don't execute response in test mode from here.
        if (!isTestMode) {
          IBISFileHandler.saveFile(IBISCore.getAACExecutionDataFacade().
                  getWaitInputStream(formularName + INPUT_DIRECTIVE), outputStream);
        }
      }
    } catch (Exception ex) {
      Tracer.error("2.) processFormRequest", ex);
    }
  }

  /**
   * Does nothing when the property is absent. On a task jump nothing is written, but the property
   * is still removed.
   */
  private void writeDocumentToStream(String propertyName, String formularName,
                                     IBISPropertyHandler workflowSystemProperties,
                                     boolean isTaskJump, boolean isSynchronousExecMode) throws VelnonexException, IOException {
    if (workflowSystemProperties.get(propertyName) != null) {
      if (!isTaskJump) {
        Document document = XmlUtil.getDocument(
                ((InternalDocumentProperty) workflowSystemProperties.
                        get(propertyName)).getInputStream());
        //Remember original widget data
        XmlUtil.documentToOutputStream(document,
                IBISCore.getAACExecutionDataFacade().getWaitOutputStream(formularName,
                null, isSynchronousExecMode));
        Tracer.debug(propertyName + " ...");
      }
      workflowSystemProperties.removeProperty(propertyName);
    }
  }

  /**
   * Reverses processRequest's swaps: it drops the generic keys, restores the four split keys with
   * their saved values and removes the stylesheet set by setIsAjaxGroup.
   */
  private void updateModuleProperties(IBISPropertyHandler moduleProperties, String nameOutputName,
                                      String nameInputName, String valueOutputName,
                                      String valueInputName, String nameOutputTransformer,
                                      String nameInputTransformer, String valueOutputTransformer,
                                      String valueInputTransformer) {
    moduleProperties.removeProperty("xslt.transformer");
    moduleProperties.removeProperty("xslt.cacheTransformer");

    moduleProperties.setProperty(nameOutputTransformer, valueOutputTransformer);
    moduleProperties.setProperty(nameInputTransformer, valueInputTransformer);
    moduleProperties.setProperty(nameOutputName, valueOutputName);
    moduleProperties.setProperty(nameInputName, valueInputName);

    moduleProperties.removeProperty("xslt.stylesheet");
  }

  /**
   * Picks the group's own stylesheet when ISAjaxGroup is set, else the one under "xsl.input". For
   * example, group "address" reads property "address.xslt".
   */
  private void setIsAjaxGroup(IBISPropertyHandler workflowSystemProperties,
                              IBISPropertyHandler moduleProperties) {
    String isAjaxGroup = workflowSystemProperties.getProperty("ISAjaxGroup");
    if (isAjaxGroup != null) {
      moduleProperties.setProperty("xslt.stylesheet", moduleProperties.
              getProperty(isAjaxGroup + ".xslt"));
    } else {
      moduleProperties.setProperty("xslt.stylesheet", moduleProperties.
              getProperty("xsl.input"));
    }
  }

  /**
   * Wraps the stream, unread, as ISWidgetDataForm and removes the ISWidgetData marker.
   */
  private void writeStreamToProperty(InputStream inputStream, IBISPropertyHandler
          workflowSystemProperties) {
    InternalDocumentProperty widgetDataProperty = new InternalDocumentProperty("ISWidgetDataForm",
            inputStream);
    workflowSystemProperties.setProperty(widgetDataProperty);

    workflowSystemProperties.removeProperty("ISWidgetData");

    Tracer.debug("processFormRequest: write widgetData and return ...");
  }

  /**
   * Without an Ajax group this only clears a stale ISAjaxGroupForm. With one, the converter's
   * group result is published and spliced into the original form.
   */
  private void handleAjaxGroupSubmit(String formularName, IBISPropertyHandler workflowSystemProperties,
                                     boolean isSynchronousExecMode) throws VelnonexException {
    String ajaxGroup = workflowSystemProperties.getProperty("ISAjaxGroup");
    if (ajaxGroup != null) {
      Document groupResult;
      try {
        // Parses the converter output written under formularName.
        groupResult =
                XmlUtil.getDocument(IBISCore.getAACExecutionDataFacade().getWaitInputStream(formularName));
      } catch (Exception ex) {
        Tracer.debug("error parsing group result", ex);
        throw new VelnonexException("Error parsing group result", ex);
      }
      // The group-only result is kept as ISAjaxGroupForm, separate from the merged form written
      // below.
      InternalDocumentProperty groupOutputProperty = new InternalDocumentProperty("ISAjaxGroupForm",
              XmlUtil.documentToInputStream(groupResult));
      workflowSystemProperties.setProperty(groupOutputProperty);

      Document originalForm =
              XmlUtil.getDocument(((InternalDocumentProperty) workflowSystemProperties.
                      get("ISAjaxGroupOrginalForm")).getInputStream());
      if (originalForm != null) {
        // find the first Group element with the given name without building the XPath from the group id
        Element group = null;
        // Takes the first Group element whose name attribute equals the group id. If none matches,
        // the original form is left unwritten.
        for (Object node : originalForm.selectNodes("//Group")) {
          if (node instanceof Element && ajaxGroup.equals(((Element) node).attributeValue("name"))) {
            group = (Element) node;
            break;
          }
        }
        if (group != null) {
          // Replaces the old group at the same position in its parent's element list. The root is
          // detached first because it still belongs to groupResult's document.
          List childElements = group.getParent().elements();
          int idx = childElements.indexOf(group);
          childElements.remove(group);
          childElements.add(idx, groupResult.getRootElement().detach());

          try {
            // Overwrites the formularName stream, replacing the group-only result with the full
            // merged form.
            XmlUtil.documentToOutputStream(originalForm, IBISCore.getAACExecutionDataFacade().
                    getWaitOutputStream(formularName, null, isSynchronousExecMode));
          } catch (IOException e) {
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("Ajax group merging error: ", e);
            }
            throw new VelnonexException("Ajax group merging error: ", e);
          }
        }
      }

      // Both group markers are cleared so the next request starts without group state.
      workflowSystemProperties.removeProperty("ISAjaxGroup");
      workflowSystemProperties.removeProperty("ISAjaxGroupOrginalForm");
    } else {
      // No group was requested, so any group form from a previous request is discarded.
      workflowSystemProperties.removeProperty("ISAjaxGroupForm");
    }
  }

}
