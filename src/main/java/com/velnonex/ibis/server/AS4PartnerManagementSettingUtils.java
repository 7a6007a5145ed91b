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

/**
 * Class in charge of gathering data from the AS4PartnerManagement module in order to provide the necessary
 * AS4PartnerManagementSetting objects.
 *
 */
public class AS4PartnerManagementSettingUtils {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AS4PartnerManagementSettingUtils.class.getName());
	
	/**
	 * Finds all partner management settings for a given AS4 Communication Cloud Connector module.
	 * 
	 * @param communicationCloudModuleData the communication cloud module
	 * @return all found settings
	 */
	public List<AS4PartnerManagementSetting> getAllAS4PartnerManagementSettings(WorkflowModuleData communicationCloudModuleData) {
		List<AS4PartnerManagementSetting> result = new ArrayList<AS4PartnerManagementSetting>();
		
		// Null when the module has no property handler. getAllPartners then yields an empty list,
		// so the loops are skipped and an empty list is returned.
		MapProperty managementSettings = getPartnerManagementSettings(communicationCloudModuleData);
		
		// used to look up names and module ids of the technical workflows
		ListProperty referencableTWFs = getReferencableTechnicalWorkflows(managementSettings);
		
		List<MapProperty> allPartners = getAllPartners(managementSettings);		
		for(MapProperty partner : allPartners) {
			// Only ReferencedTWF entries whose protocol is AS4, ignoring case, are returned. A
			// partner without ReferencedTWFs adds no settings.
			LinkedList<MapProperty> allRefWorkflows = getReferencedTechnicalWorkflows(partner);
			for(MapProperty refWorkflow : allRefWorkflows ) {
				/*
				 * Every referenced technical workflow leads to one AS4PartnerManagementSetting object.
				 */
				
				String refId = getRefId(refWorkflow);
				
				AS4PartnerManagementSetting finding = new AS4PartnerManagementSetting();
				finding.setPartnerId(getPartnerId(partner));
				// Both lookups search referencableTWFs for refId. When it is absent, each logs an
				// error and returns an empty string, and the setting is still added with an empty
				// name and module id.
				finding.setRefWorkflowName(getReferencedWorkflowName(refId, referencableTWFs));
				finding.setRefPartnerManagementModuleId(getRefPartnerManagementModuleId(refId, referencableTWFs));
				finding.setFormat(getFormat(refWorkflow));
				finding.setProtocol(getProtocol(refWorkflow));
				// A copy of this entry's own ProtocolSettings.
				finding.setModuleProperties(getOverwrittenModuleProperties(refWorkflow));

				result.add(finding);
			}			
		}
		
		return result; 

	}
	
	/**
	 * Finds matching partner management settings for a given listener module among the settings
	 * of the given communication cloud modules.
	 * 
	 * @param as4ListenerModule the listener
	 * @param refWorkflowName the name of the referenced workflow
	 * @param communicationCloudModules the communication cloud modules
	 * @return a list of fitting AS4 partner management settings 
	 */
	public List<AS4PartnerManagementSetting> getAS4PartnerManagementSettingsForListenerModule(WorkflowModuleData as4ListenerModule, String refWorkflowName, Set<WorkflowModuleData> communicationCloudModules) {
		List<AS4PartnerManagementSetting> allFindings = new ArrayList<AS4PartnerManagementSetting>();
		// Settings of all cloud modules are gathered before filtering, so the same partner can
		// appear once per cloud module.
		for(WorkflowModuleData cloudModule : communicationCloudModules) {
			allFindings.addAll(getAllAS4PartnerManagementSettings(cloudModule));
		}
		
		// An empty name is only logged. The filter below still runs and compares against it.
		if(StringUtils.isEmpty(refWorkflowName)) {
			Tracer.error("Unexpected empty value for workflow name.", new IllegalStateException("Unexpected empty workflow name!"));
		}

		// retrieve the module ID which refers to the PartnerManagementModule
		String partnerManagementModuleId = as4ListenerModule.getScopeOutKey();

		List<AS4PartnerManagementSetting> result = new ArrayList<AS4PartnerManagementSetting>();
		for(AS4PartnerManagementSetting possibleFinding : allFindings) {
			// A setting matches only when both its workflow name and its module id equal the
			// requested ones. The listener's scope-out key identifies the partner management
			// module.
			if(possibleFinding.getRefWorkflowName().equals(refWorkflowName) && possibleFinding.getRefPartnerManagementModuleId().equals(partnerManagementModuleId)) {
				result.add(possibleFinding);
			}
		}

		
		return result;
	}
	
	private String getRefId(MapProperty refWorkflow) {
		return refWorkflow.getAttribute("referencableTWFId");
	}


	/**
	 * @param refWorkflow
	 * @return the supported message format in the given settings
	 */
	protected String getFormat(MapProperty refWorkflow) {
		return refWorkflow.getAttribute("format");
	}


	/**
	 * @param refWorkflow
	 * @return the supported message protocol in the given settings
	 */
	protected String getProtocol(MapProperty refWorkflow) {
		return refWorkflow.getAttribute("protocol");
	}


	/**
	 * refWorkflow must contain a ProtocolSettings map.
	 */
	private MapProperty getOverwrittenModuleProperties(MapProperty refWorkflow) {
		return (MapProperty) refWorkflow.get("ProtocolSettings").copy();
	}
	
	/**
	 * Never returns null. Every ReferencedTWFs item is cast to MapProperty, so the list must hold
	 * only maps. Items not named ReferencedTWF are skipped.
	 */
	private LinkedList<MapProperty> getReferencedTechnicalWorkflows(MapProperty partner) {
		LinkedList<MapProperty> result = new LinkedList<MapProperty>();
		ListProperty referencedTWFsList = (ListProperty) partner.get("ReferencedTWFs");
		if(referencedTWFsList == null) {
			return result;
		}

		for(IBISProperty listItem : referencedTWFsList.getListValue()) {
			MapProperty refWorkflow = (MapProperty) listItem;
			String referencedTWFsName = refWorkflow.getName();
			if("ReferencedTWF".equalsIgnoreCase(referencedTWFsName)) {
				String protocol = refWorkflow.getAttribute("protocol");
				if("AS4".equalsIgnoreCase(protocol)) {
					result.add(refWorkflow);
				}
			}
		}
		return result;
	}


	/**
	 * Returns null when the module has no settings. The result is used only inside the partner
	 * loop, which is empty in that case.
	 */
	private ListProperty getReferencableTechnicalWorkflows(MapProperty settings) {
		if(settings == null) {
			return null;
		}
		
		return (ListProperty) settings.get("ReferencableTWFs");
	}
	
	
	/**
	 * Only items named Partner, ignoring case, are kept. Missing settings or a missing Partners
	 * list give an empty, unmodifiable list.
	 */
	private List<MapProperty> getAllPartners(MapProperty settings) {
		if(settings == null) {
			return Collections.emptyList();
		}
		ListProperty partners = (ListProperty) settings.get("Partners");
		if(partners == null) {
			return Collections.emptyList();
		}
		List<MapProperty> result = new ArrayList<MapProperty>();
		for(IBISProperty partner : partners.getListValue()) {
			if(isPartnerProperty(partner)) {
				result.add((MapProperty) partner);
			}
		}
		return result;
		
	}

	
	private MapProperty getPartnerManagementSettings(WorkflowModuleData communicationCloudModuleData) {
		MapProperty settings = null;
		IBISPropertyHandler propertyHandler = communicationCloudModuleData.getWFModulePropertyHandler();
		if(propertyHandler != null) {
			settings = (MapProperty) propertyHandler.get("PartnerManagementSettings");
		}
		
		return settings;
	}

	/**
	 * Retrieves the ID of the Partner Management Module which defines
	 * the remote partner of this inbound/outbound use case.
	 * 
	 * @param refId id of the technical workflow in the Communication Cloud referenced by the Partner
	 * @param referencableTWFs all technical workflows in the cloud
	 * @return the partner management module id, or an empty string if none is found
	 */
	protected String getRefPartnerManagementModuleId(String refId, ListProperty referencableTWFs) {
		IBISProperty property = getReferenceableDetails(refId, referencableTWFs);
		if(property != null) {
			return property.getAttribute("moduleId");
		}

		// An empty string rather than null lets the equals calls in the listener filter run
		// without a null check.
		return "";
	}


	
	
	/**
	 * Returns the reference-able technical workflow of the Communication Cloud
	 * with the given id. 
	 *
	 * @param refId id of the technical workflow in the cloud
	 * @param referencableTWFs all technical workflows in the cloud
	 * @return the property matching the refId, or null if none is found
	 */
	private IBISProperty getReferenceableDetails(String refId, ListProperty referencableTWFs) {
		// Linear scan in which the first entry with a matching id wins. Every entry must carry an
		// id attribute, because it is dereferenced.
		LinkedList<IBISProperty> list = referencableTWFs.getListValue();
		for(IBISProperty property : list) {
			String id = property.getAttribute("id");
			if(id.equals(refId)) {
				return property;
			}
		}
		
		Tracer.error("Could not find reference-able technical workflow with id " + refId + " in communication cloud settings.");
		return null;
	}


	/**
	 * Returns the name of the referencable entry itself, which the mapper later uses to look up
	 * workflow data. Returns an empty string when refId is unknown.
	 */
	protected String getReferencedWorkflowName(String refId, ListProperty referencableTWFs) {
		IBISProperty property = getReferenceableDetails(refId, referencableTWFs);
		if(property != null) {
			return property.getName();
		}
		
		return "";
	}



	/**
	 * Requires the partner to carry a Fields map containing Id.
	 */
	protected String getPartnerId(MapProperty partnerMap) {
		MapProperty fieldsMap = (MapProperty) partnerMap.get("Fields");
		return fieldsMap.get("Id").getStringValue();
	}


	private boolean isPartnerProperty(IBISProperty property) {
		String propertyName = property.getName();
		return "Partner".equalsIgnoreCase(propertyName);
	}
	
}
