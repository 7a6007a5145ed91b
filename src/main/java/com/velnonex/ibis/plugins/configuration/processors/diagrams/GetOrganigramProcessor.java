/*
 * Turns a workflow into an organigram in hierarchical form. doProcess loads the workflow named by
 * the Name element through the inherited setResponseAndReturnDiagramXml, which also places it in
 * the response. It then feeds that document to OrganigramConverter and appends the converted XML
 * as a second response content. The overrides select the workflow object type getWorkflowForUser,
 * leave the module name and type empty, and turn details off.
 */
package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.server.diagrams.organigram.OrganigramConverter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayOutputStream;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;

/**
 * Processes a getOrganigram() plugin request on the server to convert
 * the Workflow into an Organigram.
 *
 */
public class GetOrganigramProcessor extends AbstractWorkflowProcessor {

  private static final IBISTracer Tracer = IBISTracer.getTracer(GetOrganigramProcessor.class);

  public static final String OPERATION_GET_ORGANIGRAM = "getOrganigram";

  @Override
  protected void doProcess() throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      String diagramName = getDiagramName();
      //get the Workflow as document and write it to the response
      Document workflowDocument = setResponseAndReturnDiagramXml(diagramName);

      //get the Organigram and convert it into hierarchical form
      OrganigramConverter.convertOrganigramToHierarchicalForm(diagramName, XmlUtil.documentToInputStream(workflowDocument), baos);
      // The converter writes into the in-memory buffer, whose bytes are parsed here; the buffer is
      // closed in the finally block whether or not the conversion succeeds.
      getResponse().addResponseContent(XmlUtil.getDocument(baos.toByteArray()));
    } finally {
      IOUtils.closeQuietly(baos);
    }
  }

  @Override
  protected String getOperationName() {
    return OPERATION_GET_ORGANIGRAM;
  }

  @Override
  protected String getWorkflowObjectName(String workflowName) {
    return workflowName;
  }

  @Override
  protected String getWorkflowObjectType() {
    return "getWorkflowForUser";
  }

  @Override
  public boolean isShowDetails() {
    return false;
  }

  @Override
  protected String getModuleObjectName(String moduleName) {
    return "";
  }

  @Override
  protected String getModuleObjectType() {
    return "";
  }

  String getDiagramName(){
    return getTextFromChildElement("Name");
  }

}
