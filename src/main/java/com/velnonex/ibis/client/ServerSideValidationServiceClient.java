/*
 * Client for server-side validation. validate flattens the selected workflow tree nodes into
 * workflow names, bundles them with the requested validation types and a tag name, and passes the
 * request to invokeValidations. That method marshals the request to formatted XML with JAXB, sends
 * it through getObjectList under "ServerSideValidation", and unmarshals the first reply entry into
 * the response. A missing reply becomes a VelnonexException, and so do JAXB errors in either
 * direction.
 */
package com.velnonex.ibis.client;

import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.server.validation.ServerSideValidationService;
import com.velnonex.ibis.server.validation.ValidationJobType;
import com.velnonex.ibis.server.validation.impl.ServerSideValidationsRequestData;
import com.velnonex.ibis.server.validation.impl.ServerSideValidationsResponseData;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class ServerSideValidationServiceClient implements ServerSideValidationService {

  private final I_IBISClientInterface client;
  private final String user;

  public ServerSideValidationServiceClient(final I_IBISClientInterface client, final String user) {
    this.client = client;
    this.user = user;
  }

  public ServerSideValidationsResponseData validate(final List<WorkflowTreeNode> workflowTreeNodes,
              final List<ValidationJobType> validations, final String tagName) throws VelnonexException {
    return invokeValidations(new ServerSideValidationsRequestData(filterWorkflowsFromTree(workflowTreeNodes),
                validations, tagName), user);
  }

  @Override
  public ServerSideValidationsResponseData invokeValidations(
              final ServerSideValidationsRequestData dataContainer, final String user) throws VelnonexException {
    final String marshaledRequest = marshal(dataContainer);
    List<String> objectList =
                client.getObjectList(this.user, marshaledRequest, "ServerSideValidation");
    // A null list, an empty list or a null first entry all fail here; entries after the first are
    // ignored.
    if (objectList != null && !objectList.isEmpty() && objectList.get(0) != null) {
      return unmarshal(objectList.get(0));
    } else {
      throw new VelnonexException(getClass()
                  + ": invalid server response. Cannot proceed to unmarshal.");
    }
  }

  private String marshal(final ServerSideValidationsRequestData dataContainer) throws VelnonexException {
    try {
      final StringWriter sw = new StringWriter();
      // WorkflowName and ModuleName are listed beside the request class so JAXB knows them when
      // marshalling the request's contents. A new context is built on every call.
      final JAXBContext context =
                  JAXBContext.newInstance(ServerSideValidationsRequestData.class, WorkflowName.class, ModuleName.class);
      final Marshaller m = context.createMarshaller();
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
                  Boolean.TRUE);
      m.marshal(dataContainer, sw);
      return sw.toString();
    } catch (final JAXBException e) {
      throw new VelnonexException("cannot marshal request." , e);
    }
  }

  private ServerSideValidationsResponseData unmarshal(final String requestParameters) throws VelnonexException {
    try {
      // The context is built from the types the response class declares as serializable, so the
      // reply is read back with that same set of classes.
      final JAXBContext context = JAXBContext.newInstance(ServerSideValidationsResponseData.getSerializationTypes());
      final Unmarshaller um = context.createUnmarshaller();
      return (ServerSideValidationsResponseData) um.unmarshal(new StringReader(requestParameters));
    } catch (final JAXBException e) {
      throw new VelnonexException("Cannot unmarshall request." , e);
    }
  }


  /**
   * Starts a fresh list and fills it by a recursive depth-first walk, keeping tree order and
   * duplicates. For example, a group folder holding workflows A and B, followed by workflow C,
   * gives [A, B, C].
   */
  protected List<WorkflowName> filterWorkflowsFromTree(final List<WorkflowTreeNode> workflowTreeNodes) {
    final List<WorkflowName> result = new ArrayList<WorkflowName>();
    filterWorkflowsFromTree(result, workflowTreeNodes);
    return result;
  }

  private void filterWorkflowsFromTree(final List<WorkflowName> result,
              final List<WorkflowTreeNode> workflowTreeNodes) {
    // The checks run in this order and the first match wins. A workflow adds its name and its
    // children are not visited. Group folders, type folders and root user or user group folders
    // are descended into. Any other node is skipped together with its whole subtree.
    for (final WorkflowTreeNode node : workflowTreeNodes) {
      if (node.isWorkflow()) {
        result.add(new WorkflowName(node.getWorkflow().getName()));
        continue;
      }
      if (node.isWorkflowGroupFolder()) {
        filterWorkflowsFromTree(result, getChildNodesAsList(node));
        continue;
      }
      if (node.isWorkflowTypeFolder()) {
        filterWorkflowsFromTree(result, getChildNodesAsList(node));
        continue;
      }
      if (node.isRootUserOrUsergroupFolder()) {
        filterWorkflowsFromTree(result, getChildNodesAsList(node));
      }
    }
  }

  private List<WorkflowTreeNode> getChildNodesAsList(final WorkflowTreeNode node) {
    List<WorkflowTreeNode> workflowTreeNodes = new ArrayList<>();
    for (int i = 0; i < node.getChildCount(); i++) {
      // Every child must be a WorkflowTreeNode; any other child type throws ClassCastException.
      final WorkflowTreeNode workflowTreeNode = (WorkflowTreeNode) node.getChildAt(i);
      workflowTreeNodes.add(workflowTreeNode);
    }
    return workflowTreeNodes;
  }

}
