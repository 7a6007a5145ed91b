/*
 * Registry of the ten element types offered in the process map tool palette, each with a
 * drag-and-drop identifier, a tool icon path and a tooltip language key. availableValues is the
 * set that valueOf searches by identifier. Deserialization goes through the same lookup, so only
 * the registered instances exist at runtime.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProcessMapElementType extends AbstractElementType implements Serializable
{

    public static ProcessMapElementType ProcessMapProcessUser = new ProcessMapElementType("ProcessMapProcessUser",
            "22x22/colored/ProcessMap-tool_process-user_22.png", "ProcessMap.ProcessUser.Tooltip");
    public static ProcessMapElementType ProcessMapProcess = new ProcessMapElementType("ProcessMapProcess",
            "22x22/colored/ProcessMap-tool_process_22.png", "ProcessMap.Process.Tooltip");
    public static ProcessMapElementType ProcessMapProcessGroup = new ProcessMapElementType("ProcessMapProcessGroup",
            "22x22/colored/ProcessMap-tool_process-group_22.png", "ProcessMap.ProcessGroup.Tooltip");
    public static ProcessMapElementType ProcessMapRoundRectangleType = new ProcessMapElementType("ProcessMapRoundRectangle",
            "22x22/colored/ProcessMap-tool_process-group_round_22.png", "ProcessMap.RoundRectangle.Tooltip");
    public static ProcessMapElementType ProcessMapArrowDownType = new ProcessMapElementType("ProcessMapArrowDown",
            "22x22/colored/ProcessMap-tool_process-group_down_22.png", "ProcessMap.ArrowDown.Tooltip");
    public static ProcessMapElementType ProcessMapArrowUpType = new ProcessMapElementType("ProcessMapArrowUp",
            "22x22/colored/ProcessMap-tool_process-group_up_22.png", "ProcessMap.ArrowUp.Tooltip");
    /**
     * The frame type uses the identifier "Label", so valueOf("Label") returns Frame.
     */
    public static ProcessMapElementType Frame = new ProcessMapElementType("Label",
            "22x22/colored/Diagram-tool_Artifact_frame_22.png", "BusinessWorkflowTooltipFrame");
    public static ProcessMapElementType Comment = new ProcessMapElementType("Comment",
            "22x22/colored/Diagram-tool_Artifact_comment_22.png", "BusinessWorkflowTooltipComment");
    public static ProcessMapElementType RepositoryImage = new ProcessMapElementType("RepositoryImage",
            "22x22/colored/Diagram-tool_Artifact_image_22.png", "RepositoryImage.Tooltip");
    public static ProcessMapElementType Text = new ProcessMapElementType("Text",
            "22x22/colored/Diagram-tool_Artifact_text-mono_22.png", "BusinessWorkflowTooltipText");

    /**
     * This unmodifiable list is the only set that valueOf and readResolve search, so a new type
     * must be added here or it cannot be found by its identifier.
     */
    public static List<ProcessMapElementType> availableValues = Collections.unmodifiableList(
		Arrays.asList(
			ProcessMapElementType.ProcessMapProcessUser,
			ProcessMapElementType.ProcessMapProcess,
			ProcessMapElementType.ProcessMapProcessGroup,
			ProcessMapElementType.ProcessMapRoundRectangleType,
			ProcessMapElementType.ProcessMapArrowDownType,
			ProcessMapElementType.ProcessMapArrowUpType,
			ProcessMapElementType.Frame,
			ProcessMapElementType.Comment,
			ProcessMapElementType.RepositoryImage,
			ProcessMapElementType.Text));


	/**
	 * Default constructor.
	 * @param dragAndDropIdentifier The unique identifier of the draw element type.
	 * @param toolIconPath The path to the tool icon file.
	 * @param displayNameKey The language key of the display name.
	 */
	public ProcessMapElementType(String dragAndDropIdentifier, String toolIconPath, String displayNameKey) {

		// The drag-and-drop identifier is passed twice, so the identifier and the fourth
		// base-class value are always the same.
		super(dragAndDropIdentifier, toolIconPath, displayNameKey, dragAndDropIdentifier);
	}

 /**
	* Retrieve a named element type.
	*/
   public static ProcessMapElementType valueOf(String elementTypeIdentifier)
   {
      // The lookup is delegated to the base class, restricted to availableValues.
      return valueOf(elementTypeIdentifier, availableValues);
   }

   /**
    * Instead of instances, replace by unique instances
    */
   private Object readResolve() throws ObjectStreamException
   {
       // Replaces a deserialized copy with the registered instance that has the same model value,
       // so identity comparisons with the constants above keep working after deserialization.
       return valueOf(getModelValue());
   }
}
