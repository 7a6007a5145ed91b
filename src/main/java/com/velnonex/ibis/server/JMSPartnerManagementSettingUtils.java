/*
 * Collects the JMS partner management settings stored in a communication cloud module's
 * "PartnerManagementSettings" property tree. For each entry named "Partner" in the "Partners"
 * list, it takes the "ReferencedTWF" entries whose protocol is JMS. It resolves each one's
 * referencableTWFId against the cloud's "ReferencableTWFs" list to find the workflow name and
 * module id, and copies format, protocol and the two settings maps into a
 * JMSPartnerManagementSetting. The listener-module variant gathers these settings from several
 * clouds and keeps only those matching a workflow name and the listener module's scope key.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class JMSPartnerManagementSettingUtils {

  private final static IBISTracer Tracer = IBISTracer.getTracer(JMSPartnerManagementSettingUtils.class.getName());
  private static final String REFERENCED_TWFS = "ReferencedTWFs";
  private static final String REFERENCED_TWF = "ReferencedTWF";

  public JMSPartnerManagementSettingUtils() {
    super();
  }

  /**
   * Gets all JMS Partner Management Settings of the given partner management cloud.
   * @param communicationCloudModuleData the data of the communication cloud module
   * @return a list of partner management settings for JMS referenced technical workflows
   * of this cloud.
   */
  public List<JMSPartnerManagementSetting> getAllJMSPartnerManagementSettings(final WorkflowModuleData communicationCloudModuleData) {
    List<JMSPartnerManagementSetting> result = new ArrayList<JMSPartnerManagementSetting>();

    //Get partner maps
    MapProperty managementSettings = getPartnerManagementSettings(communicationCloudModuleData);
    // May be null when the cloud has no settings; it is then never dereferenced, because
    // getAllPartners returns an empty list for null settings and the loop body does not run.
    ListProperty referencableTWFs = getReferencableTechnicalWorkflows(managementSettings);
    List<MapProperty> allPartners = getAllPartners(managementSettings);
    for (MapProperty partner : allPartners) {
      //Get all TWFs in all partners
      LinkedList<MapProperty> allRefWorkflows = getReferencedTechnicalWorkflows(partner);
      //Get all settings for all TWFs
      for (MapProperty refWorkflow : allRefWorkflows) {
        // The referencableTWFId attribute is the key that links a partner's entry to an element of
        // ReferencableTWFs, matched on that element's "id" attribute.
        String refId = getRefId(refWorkflow);

        //get info for all these TWFs
        JMSPartnerManagementSetting finding = new JMSPartnerManagementSetting();
        finding.setPartnerId(getPartnerId(partner));
        finding.setPartnerName(getPartnerName(partner));
        // The name and module id lookups each scan ReferencableTWFs separately. An id that matches
        // nothing therefore gives "" for both fields and logs the not-found error twice.
        finding.setRefWorkflowName(getReferencedWorkflowName(refId, referencableTWFs));
        finding.setRefPartnerManagementModuleId(getRefPartnerManagementModuleId(refId, referencableTWFs));
        finding.setFormat(getFormat(refWorkflow));
        finding.setProtocol(getProtocol(refWorkflow));
        // Both settings maps are stored as the result of copy(), not as the property objects held
        // in the cloud's tree.
        finding.setProtocolSettings(getProtocolSettings(refWorkflow));
        finding.setAdditionalParameterSettings(getAdditionalParameterSettings(refWorkflow));

        //add all infos
        result.add(finding);
      }
    }

    return result;
  }

  /**
   * Gets JMS Partner Management Settings for a JMS Listener by given input
   * - the jmsListenerModule
   * - the name of the subscribed listenerWF (which is installed the jmsListenerModule)
   * - all reachable partner management cloud modules (used for the search)
   *
   * @param jmsListenerModule a jms listener module, where all current deployments
   *          are searched for the given WF
   * @param workflowName the name of a workflow to search for as referenceWorkflow
   * @param cloudModules list of partner management cloud modules which are checked
   * @return all matching partner management settings which fit the given input
   * (name of workflow and partner management module id given by module data jmsListenerModule)
   */
  public List<JMSPartnerManagementSetting> getJMSPartnerManagementSettingsForListenerModule(final WorkflowModuleData jmsListenerModule,
      final String workflowName, final Set<WorkflowModuleData> cloudModules) {
    //  1. Gets all possible partner management settings (all senders)
    List<JMSPartnerManagementSetting> allFindings = new ArrayList<JMSPartnerManagementSetting>();
    // Every cloud is read in full before any filtering, so the cost grows with the total number of
    // JMS entries across all clouds.
    for (WorkflowModuleData cloudModule : cloudModules) {
      allFindings.addAll(getAllJMSPartnerManagementSettings(cloudModule));
    }

    // Check for empty workflow name
    if(StringUtils.isEmpty(workflowName)){
      // Only logs; execution continues. An empty name then matches settings whose workflow lookup
      // failed, since those carry "". A null name matches nothing, because equals(null) is false.
      Tracer.error("Unexpected empty value for workflow name.", new IllegalStateException("Unexpected empty workflow name!"));
    }

    //ID of the partner module the module connector is installed on
    String partnerManagementModuleId = jmsListenerModule.getScopeOutKey();

    //filter for reference TWF name and partner management module id
    List<JMSPartnerManagementSetting> result = new ArrayList<JMSPartnerManagementSetting>();
    for (JMSPartnerManagementSetting possibleFinding : allFindings) {
      // Both conditions must hold; for example, name "OrderTWF" with moduleId "M1" is kept only
      // for a listener whose scope-out key is "M1".
      if (possibleFinding.getRefWorkflowName().equals(workflowName)
          && possibleFinding.getRefPartnerManagementModuleId().equals(partnerManagementModuleId)) {
        result.add(possibleFinding);
      }
    }

    return result;
  }

  private String getRefId(MapProperty refWorkflow) {
    return refWorkflow.getAttribute("referencableTWFId");
  }

  protected String getFormat(MapProperty refWorkflow) {
    return refWorkflow.getAttribute("format");
  }

  protected String getProtocol(MapProperty refWorkflow) {
    return refWorkflow.getAttribute("protocol");
  }

  private MapProperty getProtocolSettings(MapProperty refWorkflow) {
    // partner management TWF protocol settings
    return (MapProperty) refWorkflow.get("ProtocolSettings").copy();
  }

  private MapProperty getAdditionalParameterSettings(MapProperty refWorkflow) {
    // partner management TWF additional parameter settings
    return (MapProperty) refWorkflow.get("AdditionalParameterSettings").copy();
  }

  private LinkedList<MapProperty> getReferencedTechnicalWorkflows(MapProperty partner) {
    LinkedList<MapProperty> result = new LinkedList<MapProperty>();

    // A partner without a ReferencedTWFs list contributes no settings rather than failing.
    ListProperty referencedTWFsList = (ListProperty) partner.get(REFERENCED_TWFS);
    if (referencedTWFsList == null) {
      return result;
    }

    for (IBISProperty listItem : referencedTWFsList.getListValue()) {
      MapProperty refWorkflow = (MapProperty) listItem;

      String referencedTWFsName = refWorkflow.getName();
      // Matching is case-insensitive, so "referencedtwf" also qualifies. Any other child name is
      // skipped before its protocol is read.
      if (!REFERENCED_TWF.equalsIgnoreCase(referencedTWFsName)) {
        continue;
      }

      //return only "JMS" TWFs
      String protocol = refWorkflow.getAttribute("protocol");
      // Case-insensitive, so "jms" qualifies; a missing protocol attribute yields null, which
      // never equals "JMS".
      if ("JMS".equalsIgnoreCase(protocol)) {
        result.add(refWorkflow);
      }
    }

    return result;
  }

  /**
   * @param settings partnerManagementSettings map property (extracted from the PTM-Cloud)
   * @return the list of referencable technical workflows or
   *    NULL if there are no settings.
   */
  private ListProperty getReferencableTechnicalWorkflows(MapProperty settings) {
    if (settings == null) {
      return null;
    }

    return (ListProperty) settings.get("ReferencableTWFs");
  }

  /**
   * @param settings partnerManagementSettings map property (extracted from the PTM-Cloud)
   * @return a List of all Partner from partner management settings
   */
  private List<MapProperty> getAllPartners(MapProperty settings) {
    if (settings == null) {
      return Collections.emptyList();
    }

    ListProperty partners = (ListProperty) settings.get("Partners");
    if (partners == null) {
      return Collections.emptyList();
    }

    List<MapProperty> result = new ArrayList<MapProperty>();
    List<IBISProperty> partnerPropertiesList = partners.getListValue();
    for (IBISProperty partner : partnerPropertiesList) {
      // Only children named "Partner" (case-insensitive) are kept, so the cast below applies only
      // to those entries.
      if (isPartnerProperty(partner)) {
        result.add((MapProperty) partner);

      }
    }

    return result;
  }

  /**
   * @param communicationCloudModuleData communication cloud module data object
   * @return partnerManagementSettings map property (extracted from the PTM-Cloud)
   */
  private MapProperty getPartnerManagementSettings(WorkflowModuleData communicationCloudModuleData) {
    MapProperty settings = null;

    // Without a property handler the method returns null, which downstream helpers treat as a
    // cloud with no partners.
    IBISPropertyHandler propertyHandler = communicationCloudModuleData.getWFModulePropertyHandler();
    if (propertyHandler != null) {
      settings = (MapProperty) propertyHandler.get("PartnerManagementSettings");
    }

    return settings;
  }

  protected String getRefPartnerManagementModuleId(String refId, ListProperty referencableTWFs) {
    IBISProperty property = getReferenceableDetails(refId, referencableTWFs);
    if (property != null) {
      return property.getAttribute("moduleId");
    }
    return "";
  }

  private IBISProperty getReferenceableDetails(String refId, ListProperty referenceableTWFs) {
    // Linear scan; when several entries share an id, the first one wins.
    LinkedList<IBISProperty> list = referenceableTWFs.getListValue();
    for (IBISProperty property : list) {
      String id = property.getAttribute("id");
      if (id.equals(refId)) {
        return property;
      }
    }
    Tracer.error("Could not find reference-able technical workflow with id " + refId + " in communication cloud settings.");
    return null;
  }

  protected String getReferencedWorkflowName(String refId, ListProperty referencableTWFs) {
    IBISProperty property = getReferenceableDetails(refId, referencableTWFs);
    if (property != null) {
      return property.getName();
    }
    return "";
  }

  protected String getPartnerId(MapProperty partnerMap) {
    MapProperty fieldsMap = (MapProperty) partnerMap.get("Fields");
    // Expects every partner to carry a "Fields" map with an "Id" child; the name getter below
    // reads "Name" from the same map.
    return fieldsMap.get("Id").getStringValue();
  }

  protected String getPartnerName(MapProperty partnerMap) {
    MapProperty fieldsMap = (MapProperty) partnerMap.get("Fields");
    return fieldsMap.get("Name").getStringValue();
  }

  private boolean isPartnerProperty(IBISProperty property) {
    String propertyName = property.getName();
    return "Partner".equalsIgnoreCase(propertyName);
  }

}
