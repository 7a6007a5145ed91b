package com.velnonex.ibis.configuration.workflowtool.systemdiagram;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter.SystemDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.ReferencableWorkflow;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.SelectPropertyModel;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowModuleSelector;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Helper class for the system diagram elements. Contains helpful
 * static methods, which are necessary for the whole System diagram tool handling
 *
 */
public class SystemDiagramUtil
{
    private static final IBISTracer Tracer = IBISTracer.getTracer( SystemDiagramUtil.class );

	/**
	 * Returns the LinkData, which represents the mapping from
	 * a technical workflow module to a system diagram module of type
	 * "sdExtSystem", "sdVelnonexIS" or "sdVelnonexRC"
	 * @param moduleName
	 * @param moduleVersion
	 * @param workflowTagName
	 * @return The link data, or null if no linked module was found
	 */
    public static LinkData getLinkDataFromSystemDiagramElementsForTechnicalWorkflowModule( String moduleName, String moduleVersion, String workflowTagName ){
        Tracer.debug("getLinkDataFromSystemDiagramElementsForTechnicalWorkflowModule(moduleName=" + moduleName
                   +", moduleVersion=" + moduleVersion + ", workflowTagName=" + workflowTagName + ")");

        // Returns null when no system diagram module links the given module, and always in server
        // mode.
        I_WorkflowModule extSystemModule = SystemDiagramUtil.getConfiguredSystemDiagramModuleForTechnicalWorkflowModule( moduleName, moduleVersion, workflowTagName );
        if( extSystemModule != null )
        {
            String systemDiagramName = extSystemModule.getWorkflow().getName();
            String systemDiagramModuleId = extSystemModule.getId();
            // The link points to the system diagram by workflow name and to the module by its id.
            return new LinkData( false, "systemdiagram", systemDiagramName, systemDiagramModuleId );
        }
        else
        {
            return null;
        }
    }

	/**
	 * Returns the ResourceLinkValue, which represents the mapping from
	 * a technical workflow module to a system diagram module of type
	 * "sdExtSystem", "sdVelnonexIS" or "sdVelnonexRC"
	 * @param moduleName
	 * @param moduleVersion
	 * @param workflowTagName
	 * @return The resource link value, or null if no linked module was found
	 */
	public static ResourceLinkValue getResourceLinkValueForTechnicalWorkflowModule( String moduleName,
			String moduleVersion, String workflowTagName ){
		Tracer.debug("getResourceLinkValueForTechnicalWorkflowModule(moduleName=" + moduleName
				   +", moduleVersion=" + moduleVersion 
				   + ", workflowTagName=" + workflowTagName + ")");

        I_WorkflowModule extSystemOrVRModule = getConfiguredSystemDiagramModuleForTechnicalWorkflowModule(
                moduleName, moduleVersion, workflowTagName);

		if (extSystemOrVRModule == null)	{
			return null;
		}

		// Only called with a module found by the lookup above.
		return SystemDiagramToDrawModelConverter.createResourceLinkValue(extSystemOrVRModule);
	}

    /**
     * Searches all system diagrams for a module whose linked resources
     * contain the given technical workflow module name.
     * 
     * @param moduleName
     * @param moduleVersion
     * @param workflowTagName
     * @return The linking system diagram module, or null if none was found
     */
    public static I_WorkflowModule getConfiguredSystemDiagramModuleForTechnicalWorkflowModule(
            String moduleName, String moduleVersion, String workflowTagName )
    {
        Tracer.debug("getConfiguredSystemDiagramModuleForTechnicalWorkflowModule(moduleName=" + moduleName
                   +", moduleVersion=" + moduleVersion + ", workflowTagName=" + workflowTagName + ")");
        // The search uses the client's server workflow tree. In server mode it is skipped and null
        // is returned.
        if( ! IBISConfigurationSuite.ToolsetInServerMode )
        {
            // Only workflows of type "systemdiagram" with the given tag are searched.
            Collection<I_Workflow> systemDiagrams =
                BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows( new String[]{"systemdiagram"}, workflowTagName );
            for( I_Workflow systemDiagram : systemDiagrams )
            {
                // Only external system, IS and RC modules that carry properties are checked.
                Collection<I_WorkflowModule> extSystemModules =
                    systemDiagram.getModules( getSystemDiagramSelector(), ModuleSelectorFactory.onlyModulesWithProperties() );
                for( I_WorkflowModule extSystemModule : extSystemModules )
                {
                    IBISPropertyHandler propertyHandler =  extSystemModule.getProperties();
                    if( propertyHandler.containsProperty( "ResourcesLinked" ) )
                    {
                        // The cast assumes "ResourcesLinked" always holds a ListProperty. Any
                        // other property type throws ClassCastException.
                        ListProperty resourcesLinkedProperty =  (ListProperty) propertyHandler.get( "ResourcesLinked" );
                        IBISProperty[] moduleProperties = resourcesLinkedProperty.getPropertyArray();
                        for( IBISProperty moduleProperty : moduleProperties )
                        {
                            String twfModuleName = moduleProperty.getStringValue();
                            // Only the module name is compared. moduleVersion appears only in the
                            // trace output above.
                            if( twfModuleName.equals( moduleName ) )
                            {
                                // The first match across all diagrams wins, so a module linked
                                // from several diagrams gives only one of them.
                                return extSystemModule;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * For getting modules of the system diagram, the diagram can be an external
     * system, an Velnonex IS or an Velnonex RC installation.
     * 
     * @return A selector which only filters extSystem, velnonexIS and velnonexRC elements
     */
    public static I_WorkflowModuleSelector getSystemDiagramSelector()
    {
        // These strings must equal the drag-and-drop identifiers of ExtSystem, VelnonexIS and
        // VelnonexRC in SystemDiagramElementType. If one is renamed there, that type silently drops
        // out of this lookup.
        return ModuleSelectorFactory.onlyOfType(
                new String[]{ "sdExtSystem", "sdVelnonexIS", "sdVelnonexRC" } );
    }
    
    /**
     * Returns the configured LinkData, which represents the mapping from
     * a business workflow {@link I_WorkflowModule#getId()} to a modules of type "sdCommunicationCloud".
     * @param workflowName
     * @param moduleId
     * @param workflowTagName
     * @return The found links, or null if there are none
     */
    public static ArrayList<LinkData> getPartnerManagementWorkflowLinks(
            String workflowName, String moduleId, String workflowTagName )
    {
        Tracer.debug("getPartnerManagementWorkflowLinks(workflowName=" + workflowName + ", moduleId="
                + moduleId + ", workflowTagName=" + workflowTagName + ")");
        // Stays null until the first match, so callers get null, never an empty list.
        ArrayList<LinkData> result = null;
        
        Collection< I_Workflow > systemDiagrams =
            BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows( new String[]{"systemdiagram"}, workflowTagName );
        for( I_Workflow systemDiagram : systemDiagrams )
        {
            // start by searching for partner modules
            Collection<I_WorkflowModule> partnerModules =
                systemDiagram.getModules( ModuleSelectorFactory.onlyOfType( "sdCommunicationCloud" )
                    , ModuleSelectorFactory.onlyModulesWithProperties() );
            for( I_WorkflowModule partnerModule : partnerModules )
            {
                // Settings are built only for cloud modules that have partner management settings.
                if( PartnerManagementSettings.existSettings( partnerModule ) )
                {
                    PartnerManagementSettings partnerManagementSettings = new PartnerManagementSettings( partnerModule );
                    if( ! partnerManagementSettings.getReferencableWorkflows().isEmpty() )
                    {
                        for( ReferencableWorkflow referencableTWF : partnerManagementSettings.getReferencableWorkflows().getAll() )
                        {
                            // Both the target workflow name and the module id must match. Each
                            // matching entry adds a link, so a cloud module that references the
                            // same target twice yields two equal entries.
                            if( referencableTWF.getLinkData().getTargetWorkflowName().equals( workflowName ) 
                                    && referencableTWF.getLinkData().getTargetModuleId().equals( moduleId ) )
                            {
                                String systemDiagramName = partnerModule.getWorkflow().getName();
                                String systemDiagramModuleId = partnerModule.getId();
                                if( result == null )
                                {
                                    result = new ArrayList<LinkData>();
                                }
                                result.add( new LinkData( false, "systemdiagram", systemDiagramName, systemDiagramModuleId ) );
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Retrieve the selection options of the property from the configuration
     * and add them to the property's model.
     *
     * @param propertyElement The element of the property itself
     * @param property The property with a possible set model
     */
    public static void getSelectionOptions( Element propertyElement, SelectProperty property )
    {
        // The path is relative, so XPath searches only below propertyElement. Only the options of
        // this Property are collected.
        List<Node> values = propertyElement.selectNodes( "Options/Option/text()" );
        if( values != null ){
            if( ! values.isEmpty()){
                // A model is created only when options exist. An existing model is kept and the
                // options are appended to it.
                if( property.getModel() == null ){
                    property.setModel( new SelectPropertyModel() );
                }
                for( int i = 0; i < values.size(); i++ ){
                    // The option text serves as both the stored value and the displayed label.
                    property.getModel().addItem( values.get( i ).getText(), values.get( i ).getText() );
                }
            }
        }
    }
}
