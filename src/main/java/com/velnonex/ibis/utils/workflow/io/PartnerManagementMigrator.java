/*
 * Converts partner management settings stored on communication-cloud modules of system diagrams
 * into the structure built by PartnerManagementSettings. The workflow-level migrate walks every
 * system diagram and picks the sdCommunicationCloud modules that carry properties. It hands their
 * PartnerManagementSettings map to the map-level migrate, which rebuilds the settings from the
 * TWFLink entry and the Partners list. Settings without TWFLink produce null, and the module keeps
 * its property unchanged. Neither method keeps state between calls.
 */
package com.velnonex.ibis.utils.workflow.io;

import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.Partner;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.ReferencableWorkflow;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.ReferencedWorkflow;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

public class PartnerManagementMigrator {

	/**
	 * A null workflows container is ignored; otherwise each matching module is converted through
	 * its own property handler.
	 */
	public static void migrate(I_Workflows workflows) {

		if (workflows != null) {

			for (I_Workflow workflow : workflows.getWorkflows(WorkflowSelectorFactory.onlyOfType("systemdiagram"))) {

				for (I_WorkflowModule communicationCloud : workflow.getModules(ModuleSelectorFactory.onlyOfType("sdCommunicationCloud"), ModuleSelectorFactory.onlyModulesWithProperties())) {

					IBISPropertyHandler propertyHandler = communicationCloud.getProperties();

					if (propertyHandler.containsProperty("PartnerManagementSettings")) {

						MapProperty partnerManagementSettingsProperty = (MapProperty) propertyHandler.get("PartnerManagementSettings");
						// A null result means the settings had no TWFLink entry, so nothing is
						// written back to the module.
						MapProperty convertedPartnerManagementSettingsProperty = migrate(partnerManagementSettingsProperty);
						if (convertedPartnerManagementSettingsProperty != null) {
							propertyHandler.setProperty(convertedPartnerManagementSettingsProperty);
						}

					}

				}

			}
		}
	}

	/**
	 * Returns null unless the property is named PartnerManagementSettings and contains TWFLink;
	 * otherwise it returns a newly built map, even when no partner could be converted.
	 */
	public static MapProperty migrate(MapProperty partnerManagementSettingsProperty) {

		if (partnerManagementSettingsProperty != null && "PartnerManagementSettings".equals(partnerManagementSettingsProperty.getName()) && partnerManagementSettingsProperty.containsProperty("TWFLink")) {

			PartnerManagementSettings partnerManagementSettings = new PartnerManagementSettings();
			// The new settings start with the default partner field set, because only Id and Name
			// are filled from the input below.
			partnerManagementSettings.getDefinedPartnerFields().addDefaultPartnerFields();

			ReferencableWorkflow addedReferencableWorkflow = null;

			MapProperty twfLinkProperty = (MapProperty) partnerManagementSettingsProperty.get("TWFLink");
			String twfName = twfLinkProperty.get("Name").getStringValue();
			String twfModuleId = twfLinkProperty.get("ModuleId").getStringValue();
			// Both the TWFLink name and module id must be set. If either is missing, no
			// referencable workflow is appended and addedReferencableWorkflow stays null. Every
			// partner in the loop below is then skipped, and the result has default fields and no
			// partners.
			if (StringUtil.isSet(twfName) && StringUtil.isSet(twfModuleId)) {
				addedReferencableWorkflow = partnerManagementSettings.getReferencableWorkflows().append(twfName, twfModuleId);				
			}

			if (partnerManagementSettingsProperty.containsProperty("Partners")) {

				ListProperty partnersProperty = (ListProperty) partnerManagementSettingsProperty.get("Partners");
				for (IBISProperty partnerProperty : partnersProperty.getPropertyArray()) {

					// Entries not named Partner are dropped. Each kept partner gets exactly one
					// referenced workflow, which points at the single referencable workflow
					// created from TWFLink. It carries over the Format and Protocol attributes and
					// the ProtocolSettings and AdditionalParameterSettings maps.
					if ("Partner".equals(partnerProperty.getName()) && addedReferencableWorkflow != null) {

						MapProperty partnerMapProperty = (MapProperty) partnerProperty;
						String oldPartnerId = partnerMapProperty.getAttribute("Id");
						String oldPartnerName = partnerMapProperty.getAttribute("Name");
						String oldPartnerFormat = partnerMapProperty.getAttribute("Format");
						String oldPartnerProtocol = partnerMapProperty.getAttribute("Protocol");
						MapProperty oldProtocolSettings = (MapProperty) partnerMapProperty.get("ProtocolSettings");
						MapProperty oldAdditionalParameters = (MapProperty) partnerMapProperty.get("AdditionalParameterSettings");

						Partner partner = new Partner();
						partner.getFields().setProperty(new StringProperty("Id", oldPartnerId));
						partner.getFields().setProperty(new StringProperty("Name", oldPartnerName));

						ReferencedWorkflow referencedWorkflow = new ReferencedWorkflow(
								addedReferencableWorkflow.getId(),
								oldPartnerFormat,
								oldPartnerProtocol,
								oldProtocolSettings,
								oldAdditionalParameters);
						
						partner.getReferencedWorkflows().addReferencedWorkflow(referencedWorkflow);

						partnerManagementSettings.getPartners().addPartner(partner);

					}

				}

			}

			return partnerManagementSettings.asMapProperty();

		} else {
			return null;
		}

	}

}
