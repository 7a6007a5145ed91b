package com.velnonex.ibis.configuration.workflowtool.systemdiagram;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Enumeration like class for the system diagram elements
 * Contains standard system diagram elements like users, ("velnonex IS") system, companies or software components.
 * 
 * The element types are needed by the system diagram tool buttons.
 * 
 */
public class SystemDiagramElementType extends AbstractElementType implements Serializable {
    /**
     * A partner/company
     */
    public static SystemDiagramElementType Partner = 
        new SystemDiagramElementType( "sdPartner",
                "22x22/colored/system-diagram-tool_partner_22.png", "SystemDiagramTooltipPartner" );
    /**
     * An velnonex IS installation
     */
    public static SystemDiagramElementType VelnonexIS = 
        new SystemDiagramElementType( "sdVelnonexIS",
                "22x22/colored/system-diagram-tool_inubitis_22.png", "SystemDiagramTooltipVelnonexIS" );
    /**
     * An velnonex Runtime Container installation
     */
    public static SystemDiagramElementType VelnonexRC = 
        new SystemDiagramElementType( "sdVelnonexRC",
                "22x22/colored/system-diagram-tool_inubitrc_22.png", "SystemDiagramTooltipVelnonexRC" );
    /**
     * An external system as Mainframe or something else
     */
    public static SystemDiagramElementType ExtSystem =
        new SystemDiagramElementType( "sdExtSystem",
                "22x22/colored/system-diagram-tool_system_22.png", "SystemDiagramTooltipExtSystem" );
    /**
     * A task a user needs to do without automation (paper, phone)
     */
    public static SystemDiagramElementType UserTask =
        new SystemDiagramElementType( "sdUserTask",
                "22x22/colored/system-diagram-tool_usertask_22.png", "SystemDiagramTooltipUserTask" );
    /**
     * A communication cloud for Business-to-Business data exchange
     */
    public static SystemDiagramElementType CommunicationCloud =
        new SystemDiagramElementType( "sdCommunicationCloud",
                "22x22/colored/system-diagram-tool_communicationcloud_22.png", "SystemDiagramTooltipCommunicationCloud" );
    /**
     * A Firewall 
     */
    public static SystemDiagramElementType Firewall =
        new SystemDiagramElementType( "sdFirewall",
                "22x22/colored/system-diagram-tool_firewall_22.png", "SystemDiagramTooltipFirewall" );
	/**
	 * The drag-and-drop identifier here is "Label", not "Frame", so valueOf and saved diagrams use
	 * "Label" for this type.
	 */
	public static SystemDiagramElementType Frame =
		new SystemDiagramElementType( 
                "Label",
                "22x22/colored/Diagram-tool_Artifact_frame_22.png",
                "BusinessWorkflowTooltipFrame");
	public static SystemDiagramElementType Comment =
		new SystemDiagramElementType( 
                "Comment", 
                "22x22/colored/Diagram-tool_Artifact_comment_22.png",
                "BusinessWorkflowTooltipComment");
    public static SystemDiagramElementType RepositoryImage =
            new SystemDiagramElementType(
                    "RepositoryImage",
                    "22x22/colored/Diagram-tool_Artifact_image_22.png",
                    "RepositoryImage.Tooltip");
    public static SystemDiagramElementType Text =
            new SystemDiagramElementType(
                    "Text",
                    "22x22/colored/Diagram-tool_Artifact_text-mono_22.png",
                    "BusinessWorkflowTooltipText");
    /**
     * Must stay below all the constants: static fields initialise in textual order, so a constant
     * declared after this line would enter the list as null. Only types in this list can be found
     * by valueOf and readResolve.
     */
    public static List<SystemDiagramElementType> availableValues = Collections.unmodifiableList(Arrays.asList(
        SystemDiagramElementType.Partner, SystemDiagramElementType.VelnonexIS,
        SystemDiagramElementType.VelnonexRC, SystemDiagramElementType.ExtSystem,
        SystemDiagramElementType.UserTask, SystemDiagramElementType.CommunicationCloud,
        SystemDiagramElementType.Firewall, SystemDiagramElementType.Frame, SystemDiagramElementType.Comment, SystemDiagramElementType.RepositoryImage,
                SystemDiagramElementType.Text
    ));
    
    
    /**
     * The identifier is passed as both the first and the last argument of the super constructor.
     */
    public SystemDiagramElementType( String dragAndDropIdentifier, String toolIconPath, String displayNameKey )
    {
    	super( dragAndDropIdentifier, toolIconPath, displayNameKey, dragAndDropIdentifier );
    }
    
    /**
     * Looks up only among availableValues.
     */
    public static SystemDiagramElementType valueOf( String elementTypeIdentifier )
    {
        return AbstractElementType.valueOf( elementTypeIdentifier, availableValues );
    }
    
    /**
     * Little "trick" to get serializable for enum-like classes
     *
     * @return returns an existing object if already deserialized, or equals object
     * @throws ObjectStreamException
     */
    private Object readResolve() throws ObjectStreamException {
        // Java serialization calls this and returns the shared constant in place of the newly read
        // copy. This keeps identity comparisons against the static fields working after
        // deserialization.
        return valueOf( getModelValue() );
    }
}
