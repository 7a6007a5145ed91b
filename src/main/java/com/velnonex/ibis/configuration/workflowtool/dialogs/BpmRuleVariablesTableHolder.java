/*
 * Wraps a rule variables table with its label and decorator, records whether its rows changed
 * since loading, and writes the rows back into a single rule. updateData loads a rule and resets
 * the change flag, the model listener sets the flag on any later change, and dataChanged and
 * saveDataInRuleObject read it. Null rules and rule sets are skipped by both loading and saving.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs.BasicRuleVariablesTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleVariable;
import com.velnonex.ibis.configuration.workflowtool.organigram.actions.TaskRulesEditAction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowUID;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.dom4j.Document;

public class BpmRuleVariablesTableHolder
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(BpmRuleVariablesTableHolder.class);

   private BasicRuleVariablesTable ruleVariablesTable;
   private TableDecorator ruleVariablesTableDec;
   private JLabel variablesLabel;

   /**
    * Set by the model listener on any table event; reset by clear and after a load.
    */
   private boolean tableChanged = false;
   /**
    * Mirrors the table's read-only state; while false, dataChanged always returns false.
    */
   private boolean editable = false;

   public BpmRuleVariablesTableHolder()
   {
      this.ruleVariablesTable = new BasicRuleVariablesTable(true);
      // Fires on every model event, including those caused by loading or clearing, which is why
      // updateData and clear reset the flag afterwards.
      this.ruleVariablesTable.getModel().addTableModelListener(new TableModelListener()
      {
         @Override
         public void tableChanged(TableModelEvent e)
         {
            Tracer.debug("tableChanged " + e);
            BpmRuleVariablesTableHolder.this.tableChanged = true;
         }
      });

      this.variablesLabel = new JLabel(BasePanel.getLangString("Repository.businessRules.dialog.field.variables"));

      this.ruleVariablesTableDec = new TableDecorator(ruleVariablesTable, 2);
      // The decorator starts disabled.
      this.ruleVariablesTableDec.setEnabled(false);
   }

   /**
    * Extra listeners on the same model as the change-flag listener, used by the panel to react to
    * edits.
    */
   public void addTableModelListener(TableModelListener listener)
   {
      this.ruleVariablesTable.getModel().addTableModelListener(listener);
   }

   public TableDecorator getRuleVariablesTableDec()
   {
      return ruleVariablesTableDec;
   }
   
   public JLabel getVariablesLabel()
   {
      return variablesLabel;
   }

   public void updateData(BpmRule selectedBpmRule)
   {
      // Clearing first removes the previous rule's rows and makes the table read-only; loading
      // does not make it editable again, so callers must call setEditable.
      clear();
      if (selectedBpmRule == null)
         return;
      
      if (selectedBpmRule.isSingleRule())
      {
         final SingleBpmRule singleRule = (SingleBpmRule)selectedBpmRule;
         List<RuleVariable> variablesList = singleRule.getRuleData().getVariablesList(true);
         // With no variables the table stays empty, and no XPath version or organigram is set.
         if (variablesList.size() > 0)
         {
            ruleVariablesTable.setData(variablesList, singleRule.getRuleData().getRuleType());
            ruleVariablesTable.setXPathVersion(singleRule.getXPathVersion());
            setRuleVariableOrganigramDocument(singleRule);
            // Reset after setData so the events raised while loading do not count as user changes.
            tableChanged = false;
         }
      }
   }

   private void setRuleVariableOrganigramDocument(SingleBpmRule singleRule)
   {
      // Reset first so a rule that is not a task rule never keeps the organigram of a previously
      // loaded rule.
      ruleVariablesTable.setOrganigramDocument(null);

      // Only a task rule whose organigram UID resolves to a workflow in the workflow panel gets
      // the hierarchical organigram document.
      if (singleRule.getRuleData().getRuleType() == RuleData.Type.TASK_RULE)
      {
         WorkflowUID organigramUID = singleRule.getRuleData().getOrganigramUID();
         if (organigramUID != null)
         {
            I_Workflow organigramWorkflow = BasePanel.getWorkflowPanel().getWorkflowByUID(organigramUID);
            if (organigramWorkflow != null)
            {
               Document organigramDocument = TaskRulesEditAction.getOrganigramHierarchical(organigramWorkflow);
               ruleVariablesTable.setOrganigramDocument(organigramDocument);
            }
         }
      }
   }

   public void clear()
   {
      setEditable(false);
      ruleVariablesTable.clear();
      tableChanged = false;
   }

   public boolean dataChanged()
   {
      // Example: editable, 2 rows and the flag set gives true; an empty table gives false even
      // with the flag set.
      return editable && ruleVariablesTable.getRowCount() > 0 && tableChanged;
   }

   public void saveDataInRuleObject(BpmRule selectedBpmRule)
   {
      // Needs a non-null rule, a visible table and the change flag; rule sets are left untouched.
      if ((selectedBpmRule != null) && ruleVariablesTable.isVisible() && tableChanged)
      {
         if (selectedBpmRule.isSingleRule())
         {
            final SingleBpmRule singleRule = (SingleBpmRule)selectedBpmRule;
            List<RuleVariable> ruleVariables = ruleVariablesTable.getData();
            singleRule.getRuleData().getVariables().addVariables(ruleVariables);
         }
      }
   }
   
   public void setEditable(boolean editable)
   {
      this.editable = editable;
      // Read-only is the inverse of editable.
      ruleVariablesTable.setReadOnly(!editable);
   }
   
}
