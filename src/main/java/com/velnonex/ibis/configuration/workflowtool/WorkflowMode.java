package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.utils.BasePanel;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Represents the current mode / context of interacting with a workflow.<br/>
 * <code>WorkflowMode</code>s should be compared with <code> == </code>.<br/>
 * To display the current mode, use <code>getText()</code>.
 *
 */
public class WorkflowMode implements Serializable{

   /**
    * Not interacting with a workflow.
    */
   public final static WorkflowMode NONE = new WorkflowMode(0, "WorkflowStatusPanelModeNone");

   /**
    * Viewing a workflow.
    */
   public final static WorkflowMode VIEW = new WorkflowMode(1, "WorkflowStatusPanelModeReadOnly");

   /**
    * Editing a workflow.
    */
   public final static WorkflowMode EDIT = new WorkflowMode(2, "WorkflowStatusPanelModeEdit");

   /**
    * Testing a workflow.
    */
   public final static WorkflowMode TEST = new WorkflowMode(3, "WorkflowStatusPanelModeTest");

   /**
    * Viewing a test result.
    */
   public final static WorkflowMode TESTRESULT = new WorkflowMode(4, "WorkflowStatusPanelModeTestResult");

   /**
    * Watching a test run mode.
    */
   public final static WorkflowMode WATCH_TEST = new WorkflowMode(5, "WorkflowStatusPanelModeWatchTest");


   /**
    * Only this int is needed to restore the instance; readResolve maps it back to the shared
    * constant.
    */
   private int mode;
   private String i18nTextKey;


   private WorkflowMode(int mode, String i18nTextKey) {
      this.mode = mode;
      this.i18nTextKey = i18nTextKey;
   }


   /**
    * Returns the text representation of this <code>WorkflowMode</code>.
    * @return
    */
   public String getText() {
      return BasePanel.getLangString(i18nTextKey);
   }

   /**
    * Method used by serialization which ensures that we have
    * only one instance of every available <code>WorkflowMode</code>.
    * @return
    * @throws ObjectStreamException
    */
   private Object readResolve() throws ObjectStreamException {
      // Returns the constant for the stored value, so == comparisons keep working after
      // deserialization.
      return getMode(mode);
   }

   /**
    * Returns the mode instance for the given value.
    * @param value
    * @return
    */
   public static WorkflowMode getMode(int value) {
      // Unknown values map to NONE, and so does 0.
      if (value == VIEW.mode) return VIEW;
      if (value == EDIT.mode) return EDIT;
      if (value == TEST.mode) return TEST;
      if (value == TESTRESULT.mode) return TESTRESULT;
      if (value == WATCH_TEST.mode) return WATCH_TEST;
      return NONE;
   }
}
