/*
 * Returns the list of workflows visible to the login user as XML. getWorkflowList fetches the
 * object list through the IBIS client when login with it is possible, and otherwise through a
 * local IBISInterfaceHandler. The object name and type for that call are built from the request's
 * UserGroupName, TagName and complete flag. getWorkflowsFromList then either merges all workflows
 * and groups into one XML string or picks one entry of the list, and that string is parsed as
 * UTF-8 XML into the response.
 */
package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.plugins.configuration.processors.utils.WorkflowModuleUtil;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.utils.IBISWorkflowXMLWriter;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.util.List;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

/**
 * Processor to get Workflow List
 */
public class GetWorkflowListProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_GET_WORKFLOW_LIST = "getWorkflowList";


  @Override
  protected void doProcess() throws Exception {
    Vector<String> workflows = getWorkflowList();

    setWorkflowListToResponse(workflows);
  }

  @Override
  protected String getOperationName() {
    return OPERATION_GET_WORKFLOW_LIST;
  }

  private void setWorkflowListToResponse(List<String> workflows) throws VelnonexException {
    String workflowListAsString = getWorkflowsFromList(workflows);

    Document wfDocument = XmlUtil.getDocument( StringUtil.getBytesUTF8(workflowListAsString) );
    getResponse().addResponseContent( wfDocument );
  }

  private String getWorkflowsFromList(List<String> workflows) throws VelnonexException {
    final IBISUserEntity userName = IBISUserEngine.getInstance().getUser(getLoginUserName());

    // The merged form is used only for a complete request from a user whose role is System
    // Administrator, ignoring case; every other case returns one raw list entry.
    if (isComplete() && userName != null && "System Administrator".equalsIgnoreCase(userName.getRole())) {
      IBISWorkflowXMLWriter xmlWriter = new IBISWorkflowXMLWriter(IBISController.getInstance().getWorkflowEngine());

      try {
        return XmlW3CUtil.convertToString(xmlWriter.mergeAllWorkflowsandWorkflowGroups(workflows));
      } catch (TransformerException e) {
        // The wrapping exception keeps only the TransformerException's message.
        throw new VelnonexException(e.getMessage());
      }
    } else {
      // Entry 1 is used only when the list has more than one entry and a user group name is given;
      // otherwise entry 0 is used. The list must not be empty, or get(0) throws
      // IndexOutOfBoundsException.
      if(workflows.size() > 1){
        if (StringUtils.isBlank(getUserGroupName())){
          return workflows.get(0);
        } else{
          return workflows.get(1);
        }
      } else{
        return workflows.get(0);
      }
    }
  }

  private Vector getWorkflowList() throws VelnonexException {
    if(canLoginWithIBISClient()){
      I_IBISClientInterface client = getIBISClient();
      // Without a user group the compressed variant of the list call is used; with one, the plain
      // call is used.
      if (StringUtils.isBlank(getUserGroupName())){
        return client.getObjectListCompressed(getLoginUserName(), getObjectName(), getObjectType());
      }else{
        return client.getObjectList(getLoginUserName(), getObjectName(), getObjectType());
      }
    } else{
      IBISInterfaceHandler handler = new IBISInterfaceHandler();
      return handler.getObjectList(getLoginUserName(), getObjectName(), getObjectType());
    }
  }

  /**
   * A user group name replaces the generated name entirely; without one, the name is workflow_list
   * plus the tag prefix.
   */
  String getObjectName(){
    if(StringUtils.isNotBlank(getUserGroupName())){
      return getUserGroupName();
    } else{
      return "workflow_list" + getModifiedTagName();
    }
  }

  /**
   * A complete request leaves out the tag prefix: with no group its type is workflow_list followed
   * by the complete value, while an incomplete request inserts the tag prefix before the complete
   * value. A non-blank user group switches the base to workflow_list_configPlugin.
   */
  String getObjectType(){
    if(isComplete()){
      if (StringUtils.isNotBlank(getUserGroupName())){
        return "workflow_list_configPlugin" + getCompleteTagValue();
      } else{
        return "workflow_list" + getCompleteTagValue();
      }
    }
    if(StringUtils.isNotBlank(getUserGroupName())){
      return "workflow_list_configPlugin" + getModifiedTagName() + getCompleteTagValue();
    } else{
      return "workflow_list" + getModifiedTagName() + getCompleteTagValue();
    }
  }

  private String getModifiedTagName(){
    return WorkflowModuleUtil.getTagNameWithPrefixForGetObjectListCall(getTagName());
  }

  private String getCompleteTagValue(){
    return WorkflowModuleUtil.getCompleteValueWithPrefixForGetObjectListCall(isComplete());
  }

  String getUserGroupName(){
    return getTextFromChildElement("UserGroupName");
  }

  String getTagName(){
    return getTextFromChildElement("TagName");
  }

}
