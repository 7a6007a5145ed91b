/*
 * Declares the fixed set of element kinds offered in the technical workflow tool palette, each
 * with a drag-and-drop identifier, an icon path and a display-name key. The constants are gathered
 * in an unmodifiable list that valueOf searches. readResolve uses that lookup so that deserialized
 * instances are replaced by the matching entry.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TWFElementType extends AbstractElementType implements Serializable {

   /**
    * Each constructor call gives the identifier that TWFElementFactory matches, then an icon path,
    * then a key for the display name or tooltip.
    */
   public static TWFElementType Frame = new TWFElementType("Label", "22x22/colored/Diagram-tool_Artifact_frame_22.png", "BusinessWorkflowTooltipFrame");
   public static TWFElementType Comment = new TWFElementType("Comment", "22x22/colored/Diagram-tool_Artifact_comment_22.png", "BusinessWorkflowTooltipComment");
   public static TWFElementType Text = new TWFElementType("Text", "22x22/colored/Diagram-tool_Artifact_text-mono_22.png", "BusinessWorkflowTooltipText");

   public static TWFElementType PartnerManagement = new TWFElementType("PartnerManagement", "22x22/colored/TWF-tool_partner-management_22.png", "TooltipPartnerManagement");

   public static TWFElementType ElProcess = new TWFElementType("Process", "22x22/colored/BPEL-tool_process_22.png", "ELTooltipProcess");
   public static TWFElementType ElScope = new TWFElementType("Scope", "22x22/colored/BPEL-tool_scope_22.png", "ELTooltipScope");
   public static TWFElementType ElIf = new TWFElementType("If", "22x22/colored/BPEL-tool_if_22.png", "ELTooltipIf");
   public static TWFElementType ElWhile = new TWFElementType("WhileLoop", "22x22/colored/BPEL-tool_while_22.png", "ELTooltipWhile");
   public static TWFElementType ElRepeatUntil = new TWFElementType("RepeatUntilLoop", "22x22/colored/BPEL-tool_repeat-until_22.png", "ELTooltipRepeatUntil");
   public static TWFElementType ElForEach = new TWFElementType("ForEachLoop", "22x22/colored/BPEL-tool_for-each_22.png", "ELTooltipForEach");
   public static TWFElementType ElFlow = new TWFElementType("Flow", "22x22/colored/BPEL-tool_flow_22.png", "ELTooltipFlow");
   public static TWFElementType ElPick = new TWFElementType("Pick", "22x22/colored/BPEL-tool_pick_22.png", "ELTooltipPick");
   public static TWFElementType ElSwitch = new TWFElementType("SwitchLoop", "22x22/colored/TWF-tool_switch_22.png", "ELTooltipSwitch");
   public static TWFElementType TransactionScope = new TWFElementType("TransactionScope", "22x22/colored/TWF-tool_transaction-scope_22.png","Toolbar.Name.TransactionScope");
   
   /**
    * The list is read-only, so a new element kind has to be added both as a constant and to this
    * array before valueOf can find it.
    */
   public static List<TWFElementType> availableValues = Collections.unmodifiableList(Arrays.asList(new TWFElementType[] {
            Frame, Comment, Text, PartnerManagement, ElProcess, ElScope, ElIf, ElWhile, ElRepeatUntil, ElForEach, ElFlow, ElPick, ElSwitch, TransactionScope }));

   public TWFElementType(String dragAndDropIdentifier, String toolIconPath, String displayNameKey) {
      // The drag-and-drop identifier is also passed as the model value, so the two always match
      // for these types.
      super(dragAndDropIdentifier, toolIconPath, displayNameKey, dragAndDropIdentifier);
   }

   /**
    * @return The singleton instance of the TWFElementType representing the given identifier.
    */
   public static TWFElementType valueOf(String elementTypeIdentifier) {
      // The search is limited to availableValues, so a TWFElementType built outside this list
      // cannot be returned.
      return AbstractElementType.valueOf(elementTypeIdentifier, availableValues);
   }

   /**
    * Java serialization calls this after reading an object and uses the returned value in place of
    * the deserialized copy, mapping it back through its model value.
    */
   @SuppressWarnings("unused")
   private Object readResolve() throws ObjectStreamException {
      return TWFElementType.valueOf(getModelValue());
   }

}
