/*
 * Copies one metadata property into the server configuration's default metadata registry and
 * allocates it to one diagram object type. perform first makes sure the registry holds a property
 * of that name: it adds a prepared copy when the name is absent, and stops with a warning when an
 * entry of that name has a different class. It then adds the name to the allocation list of the
 * object type, creating the list when none exists, and finally clears the deprecated flag on the
 * passed-in property.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.event.ActionEvent;

public class MetadataIntoManagerAction extends AbstractToolsetAction
{
	private static IBISTracer Tracer = IBISTracer.getTracer(MetadataIntoManagerAction.class);
	IBISProperty myMetadata;
	String myDiagramObjectType;
	
	public MetadataIntoManagerAction(IBISProperty metadata, String diagramObjectType)
	{
		super(BasePanel.getLangString("BusinessWorkflowGeneralSettingsImportMetadata"));
		myMetadata = metadata;
		myDiagramObjectType = diagramObjectType;
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException
	{
		//add metadata to registry
		MapProperty propertyRegistry = ServerConfiguration
				.getProperty(ServerConfiguration.MetadataRegistryDefault);
		
		// The registry is keyed by property name. When the name is missing, the registered entry
		// is the result of myMetadata.copy(), with deprecated cleared and passed through
		// resetMetadataValue, rather than myMetadata itself.
		if (!propertyRegistry.containsProperty(myMetadata.getName()))
		{
			IBISProperty applyProp = myMetadata.copy();
			applyProp.setDeprecated(false);
			MetadataManagerHelper.resetMetadataValue(applyProp);
			propertyRegistry.setProperty(applyProp);
		}
		else if (!myMetadata.getClass().getName().equals(propertyRegistry.get(myMetadata.getName()).getClass().getName())) 
		{
			// A same-named entry of another class blocks the whole import: this return also skips
			// the allocation and the deprecated flag below.
			IBISMessage.getInstance().showWarning(getLangString("BusinessWorkflowGeneralSettingsImportWarning"));
			return;
		}
		
		//add metadata to allocation list
		//add diagramobject to allocations if not already existant
		MapProperty allocationsProperty = ServerConfiguration.getProperty(ServerConfiguration.MetadataAllocationsDefault);
		// Each diagram object type has one ListProperty in the allocations map, and its entries
		// are StringProperty items named after the metadata, with an empty value.
		ListProperty diagramObjectAllocations = (ListProperty) allocationsProperty.get(myDiagramObjectType);
		if (diagramObjectAllocations == null) {
			diagramObjectAllocations = new ListProperty(myDiagramObjectType);
			diagramObjectAllocations.addProperty(new StringProperty(myMetadata.getName(), ""));
			allocationsProperty.setProperty(diagramObjectAllocations);
		}
		else if (!diagramObjectAllocations.containsProperty(myMetadata.getName()))
		{
			// Names already listed are skipped, so running the action twice leaves one allocation
			// entry.
			diagramObjectAllocations.addProperty(new StringProperty(myMetadata.getName(), ""));
		}
		
		//remove deprecated flag if it is still existent
		myMetadata.setDeprecated(false);
	}

}
