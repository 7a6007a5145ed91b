package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.twf.PartnerManagementConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

/**
 * This class describes a possible referenceable workflow for a {@link Partner#referencedWorkflowsSettings}
 * <p>
 * <b>Example:</b>
 * </p>
 *
 * <pre>
 * &lt;Property key="Example Workflow" type="String"&gt;
 * &lt;!-- id and module of the referenced workflow will be saved in the attributes --&gt;
 * &lt;Attribute key="id" type="String"&gt;1&lt;/Attribute&gt;
 * &lt;Attribute key="moduleId" type="String"&gt;36&lt;/Attribute&gt;
 * &lt;/Property&gt;
 * </pre>
 * <p>
 * Explanation:
 * </p>
 * <ul>
 * <li>The key is the workflow name, the id and the module id are saved in the attributes of the string
 * properties.</li>
 * </ul>
 *
 * @see ReferencableWorkflows
 * @see ReferencedWorkflows
 */
public class ReferencableWorkflow {

  /**
   * each TWF must hav an id which is always unique within this partner management settings
   */
  private final int id;

  /** holds the link data of the referenceable TWF */
  private LinkData linkData;

  /**
   * The id is fixed once created; only the link data can be replaced later.
   */
  public ReferencableWorkflow(int id, LinkData linkData) {
    this.id = id;
    this.linkData = linkData;
  }

  public int getId() {
    return id;
  }

  public LinkData getLinkData() {
    return linkData;
  }

  public void setLinkData(LinkData linkData) {
    this.linkData = linkData;
  }

  /**
   * Returns the {@link PartnerManagementConfiguration} of the referenced {@link LinkData}
   * 
   * @return the {@link PartnerManagementConfiguration}, or null if the {@link LinkData} is undefined or there is no
   *         configuration
   */
  public PartnerManagementConfiguration getCorrespondingPartnerManagementConfiguration() {
    if (linkData != null) {
      // look for the target workflow
      I_Workflow twf = ServerWorkflows.getInstance().getWorkflow(linkData.getTargetWorkflowName());
      if (twf != null) {
        // look for the target module
        I_WorkflowModule twfPartnerManagementModule = twf.getModuleById(linkData.getTargetModuleId());
        // Returns null when the workflow is missing or its module holds no partner management
        // configuration.
        if (PartnerManagementConfiguration.existsConfiguration(twfPartnerManagementModule)) {
          return new PartnerManagementConfiguration(twfPartnerManagementModule);
        }
      }
    }
    return null;
  }

  /**
   * Returns the type of the referenced workflow, which can be IN or OUTBOUND.
   * 
   * @return the type of the referenced workflow, which can be IN or OUTBOUND.
   */
  public String getTypeOfReferencedPartnerManagementModule() {
    // Resolved anew on each call, so the result follows the current state of the target workflow.
    PartnerManagementConfiguration correspondingPartnerManagementConfiguration = getCorrespondingPartnerManagementConfiguration();
    if (correspondingPartnerManagementConfiguration != null) {
      // Inbound is checked first. A configuration that is neither inbound nor outbound falls
      // through to "[???]".
      if (correspondingPartnerManagementConfiguration.isInbound()) {
        return BasePanel.getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.table.col.type.inbound");
      } else if (correspondingPartnerManagementConfiguration.isOutbound()) {
        return BasePanel.getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.table.col.type.outbound");
      }
    }
    return "[???]";
  }

  /**
   * @return the name of the {@link I_Workflow}, which should be referenced. If the workflow is undefined it returns
   *         "[???]"
   */
  public String getDisplayableTargetWorkflowName() {
    if (linkData != null) {
      return linkData.getTargetWorkflowName();
    }
    return "[???]";
  }

  /**
   * @return the name of the {@link I_WorkflowModule}, which should be referenced. If the module is undefined it
   *         returns "[???]"
   */
  public String getDisplayableTargetModuleName() {
    if (linkData != null) {
      String targetModuleName = linkData.getTargetModuleName();
      // Uses the module id when no module name is set.
      return StringUtil.isSet(targetModuleName) ? targetModuleName : linkData.getTargetModuleId();
    }
    return "[???]";
  }

  @Override
  public String toString() {
    // Uses "[No Name]" here, while the display getters use "[???]" for the same missing link data.
    if (linkData == null) {
      return "[No Name]";
    }
    return DiagramPopupHelper.getLabel(linkData);
  }
}
