/*
 * Indicator that offers one kind of element to add, identified by a drag-and-drop identifier fixed
 * at construction. Its icon comes from a static table that maps identifiers to image paths and is
 * filled once when the class loads. Unknown identifiers fall back to the question-mark toolbar
 * icon.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes;

import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

import java.util.Hashtable;

/**
 * 
 * Indicator shape to decide which DrawElement shall be added to the canvas.
 *
 */
public class AddElementIndicator extends AbstractAnchoredIndicatorDrawElement {

  private final String dragAndDropIdentifier;

  /**
   * Several identifiers may share one image, as the two task identifiers do.
   */
  private static final Hashtable<String, String> imageNames = new Hashtable<String, String>();

  static
  {
    imageNames.put("BPD_IntermediateEvent_None", "16x16/colored/BPD-tool_Intermediate-Event_none_16.svg");
    imageNames.put("BPD_StopEvent_None", "16x16/colored/BPD-tool_End-Event_none_16.svg");

    imageNames.put("BPD_Task", "16x16/colored/BPD-tool_Process-Activity_default-task_16.svg");
    imageNames.put("BPD_Task_User", "16x16/colored/BPD-tool_Process-Activity_default-task_16.svg");

    imageNames.put("BPD_Gateway_XOR_DataBased", "16x16/colored/BPD-configuration-list_gateway_16.svg");
    imageNames.put("BPD_Message", "16x16/colored/BPD-configuration-list_message_16.svg");
    imageNames.put("BPD_DataObject", "16x16/colored/BPD-tool_Artifact_data-object_16.svg");
    imageNames.put("BPD_TextAnnotation", "16x16/colored/Diagram-tool_Artifact_comment_16.svg");

    imageNames.put("BPD_ChoreographyTask", "16x16/colored/BPD-configuration-list_choreography-task_16.svg");
    imageNames.put("BPD_CallConversation", "16x16/colored/BPD-configuration-list_call-conversation_16.svg");

    imageNames.put("BPD_Pool_BlackBox", "16x16/colored/BPD-configuration-list_pool_16.svg");
  }

  public AddElementIndicator(DrawElement parentDrawElement, String dragAndDropIdentifier) {
    super(parentDrawElement);
    this.dragAndDropIdentifier = dragAndDropIdentifier;
  }

  @Override
  public String getImageName() {
    // Hashtable rejects null keys, so the identifier must be non-null. For example "BPD_Task_User"
    // yields the default-task image, while "BPD_Lane" finds no entry and gets
    // IconConstants.TOOLBAR_QUESTION.
    String imageName = imageNames.get(dragAndDropIdentifier);
    return imageName == null ? IconConstants.TOOLBAR_QUESTION : imageName;
  }

  public String getDragAndDropIdentifier() {
    return dragAndDropIdentifier;
  }
}
