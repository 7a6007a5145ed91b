/*
 * Swing panel that shows a selected business rule's repository path, optional version and rendered
 * abstract, and lets the user edit its variables. A single rule gets one variables table; a rule
 * set gets a list with one title and table per contained rule, and a card panel switches between
 * the two views. updateRuleDataFields rebuilds everything from the current selection, working on a
 * deep copy so that table edits can refresh the abstract text without changing the selected rule
 * before saving. containedRules and containedRulesRuleVarsTableHolders are parallel lists, filled
 * and cleared together, so index i of one belongs to index i of the other. saveBpmRule writes the
 * parent rule through the superclass and then saves each changed contained rule on its own.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.repository.content.BpmRuleSet;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.ui.NoHorizontalScrollingPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISHTMLComponent;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogTitlePanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class BPDRulePanel extends EditableRulePanel
{
   private static final long serialVersionUID = 1L;
   private static final Set<RuleData.Type> RULE_TYPES = new HashSet<RuleData.Type>(2);
   private static final String SINGLE_RULE_VARIABLES_CARD = "SingleRuleVariables";
   private static final String RULE_SET_VARIABLES_CARD = "RuleSetVariables";
   
   private JLabel ruleVersionLabel;
   private JLabel ruleVersionField;
   private JLabel containedRulesLabel;
   private IBISJTextField ruleRepositoryPathField;
   private IBISHTMLComponent ruleAbstractTextArea;
   private CardLayoutPanel ruleVariablesOrContainedRulesPanel;
   private JPanel containedRulesPanel;

   private BpmRuleVariablesTableHolder singleRuleVarsTableHolder;
   /**
    * Deep copy of the selected rule that receives table edits so its abstract can be re-rendered
    * live; null whenever no rule is selected.
    */
   private BpmRule selectedBpmRuleCopy = null;

   /**
    * Contained rules of the copied rule set, kept so that changed ones can be saved later; always
    * the same length and order as the holder list below.
    */
   private List<SingleBpmRule> containedRules = new ArrayList<SingleBpmRule>();
   private List<BpmRuleVariablesTableHolder> containedRulesRuleVarsTableHolders = new ArrayList<BpmRuleVariablesTableHolder>(); 

   /**
    * Supplies the language used to render every rule abstract shown here.
    */
   private final DrawSurface drawSurface; 

   static
   {
      RULE_TYPES.add(RuleData.Type.DECISION_RULE);
      RULE_TYPES.add(RuleData.Type.DATA_RULE);
   }
   
   public BPDRulePanel(Set<RuleData.Type> forRuleTypes, DrawSurface drawSurface, String tagName, boolean ruleUsedInGroupContext, Component owner)
   {
      super(forRuleTypes, tagName, ruleUsedInGroupContext, new BorderLayout(), owner);
      
      this.drawSurface = drawSurface;
      
      this.ruleRepositoryPathField = IBISComponentFactory.createTextField().withName("RuleRepositoryPath");
      this.ruleRepositoryPathField.setEditable(false);

      this.ruleVersionLabel = new JLabel(BasePanel.getLangString("RulePanel.UsedRuleVersion"));
      // The version row stays hidden until updateRuleDataFields finds a rule whose repository
      // object has a tag name.
      this.ruleVersionLabel.setVisible(false);

      this.ruleVersionField = new JLabel();
      this.ruleVersionField.setIcon(VERSION_TAGS_ICON);
      this.ruleVersionField.setVisible(false);

      this.ruleAbstractTextArea = IBISComponentFactory.createTabHTMLComponent().withName("RuleAbstract");
      this.ruleAbstractTextArea.setEditable(false);

      this.singleRuleVarsTableHolder = new BpmRuleVariablesTableHolder();
      // Every model change in the single-rule table re-renders the abstract, so the text follows
      // the user's edits as they are made.
      this.singleRuleVarsTableHolder.addTableModelListener(new TableModelListener()
      {
         @Override
         public void tableChanged(TableModelEvent e)
         {
            updateAbstractFieldTextFromTableData();
         }
      });

      DialogPanel topPanel = new DialogPanel();

      final String ruleTypeResourceKey = "RulePanel.Rule";
      // ruleNameComponentContainer comes from the superclass and holds the rule name component.
      topPanel.addAsRow(ruleTypeResourceKey, ruleNameComponentContainer);
      topPanel.addAsRow("RulePanel.RuleRepositoryPath", ruleRepositoryPathField);
      topPanel.addAsRow(ruleVersionLabel, ruleVersionField);
      
      final JLabel abstractLabel = new JLabel(BasePanel.getLangString("RulePanel.RuleAbstract"));
      abstractLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
      abstractLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);
      topPanel.addAsRow(abstractLabel, ScrollPaneFactory.createScrollPane(this.ruleAbstractTextArea, 3));

      this.ruleVariablesOrContainedRulesPanel = new CardLayoutPanel();
      // panel for a single rule variables table
      final JPanel singleRuleVariablesPanel = new JPanel(new BorderLayout());
      ruleVariablesOrContainedRulesPanel.addCard(singleRuleVariablesPanel, SINGLE_RULE_VARIABLES_CARD);
      singleRuleVariablesPanel.add(singleRuleVarsTableHolder.getVariablesLabel(), BorderLayout.NORTH);
      singleRuleVariablesPanel.add(singleRuleVarsTableHolder.getRuleVariablesTableDec(), BorderLayout.CENTER);
      
      // panel for list of rule set's contained rules with their corresponding variables
      final JPanel containedRulesContainerPanel = new JPanel(new BorderLayout());
      containedRulesContainerPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
      
      this.containedRulesLabel = new JLabel(BasePanel.getLangString("Repository.businessRules.dialog.field.containedRules"));
      this.containedRulesLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
      // panel with PropertyLayout; each component added with "FullRow" spans over all available columns
      containedRulesPanel = new NoHorizontalScrollingPanel(new PropertyLayout());
      containedRulesContainerPanel.add(containedRulesLabel, BorderLayout.NORTH);
      final JScrollPane containedRulesPanelScrollPane = ScrollPaneFactory.createScrollPane(containedRulesPanel);
      // No horizontal scroll bar is shown, so the contained-rule rows only scroll vertically.
      containedRulesPanelScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      containedRulesContainerPanel.add(containedRulesPanelScrollPane, BorderLayout.CENTER);
      
      ruleVariablesOrContainedRulesPanel.addCard(containedRulesContainerPanel, RULE_SET_VARIABLES_CARD);

      add(topPanel, BorderLayout.NORTH);
      add(ruleVariablesOrContainedRulesPanel, BorderLayout.CENTER);
   }

   /**
    * Writes the table rows into the copy, then renders the copy's abstract in the drawing
    * surface's language; the caret goes back to 0 so the view starts at the top. With no copy the
    * abstract is cleared.
    */
   protected void updateAbstractFieldTextFromTableData()
   {
      if (selectedBpmRuleCopy != null)
      {
         singleRuleVarsTableHolder.saveDataInRuleObject(selectedBpmRuleCopy);
         
         ruleAbstractTextArea.setText(selectedBpmRuleCopy.getActualAbstractInHTML(drawSurface.getLanguage()));
         ruleAbstractTextArea.setCaretPosition(0);
      }
      else
      {
         ruleAbstractTextArea.setText("");
      }
      
   }

   @Override
   protected void updateRuleDataFields()
   {
      // After the superclass refresh, the version row, the single table and the rule-set rows are
      // reset first, so nothing from the previously shown rule survives when the new rule has less
      // data.
      super.updateRuleDataFields();

      ruleVersionLabel.setVisible(false);
      ruleVersionField.setVisible(false);
      ruleVersionField.setText("");
      
      // Clearing also makes the single table read-only again.
      singleRuleVarsTableHolder.clear();
      
      clearRuleSetFields();
      
      if (hasSelectedBpmRule())
      {
         // The copy isolates edits: the table listener saves into it, while the selected rule
         // itself is only written in saveBpmRule.
         selectedBpmRuleCopy = DeepCopy.copy(getSelectedBpmRule());
         ruleRepositoryPathField.setText(selectedBpmRuleCopy.getRepositoryObject().getPath());
         // The version is shown only for a repository object with a tag name set.
         if (StringUtil.isSet(selectedBpmRuleCopy.getRepositoryObject().getTagName()))
         {
            ruleVersionLabel.setVisible(true);
            ruleVersionField.setVisible(true);
            ruleVersionField.setText(selectedBpmRuleCopy.getRepositoryObject().getVersion());
         }
         ruleAbstractTextArea.setText(selectedBpmRuleCopy.getActualAbstractInHTML(drawSurface.getLanguage()));
         ruleAbstractTextArea.setCaretPosition(0);
         
         // Single rules use the single table card; anything else is built as a rule set with one
         // row per contained rule.
         if (selectedBpmRuleCopy.isSingleRule())
         {
            singleRuleVarsTableHolder.updateData(selectedBpmRuleCopy);
            ruleVariablesOrContainedRulesPanel.showCard(SINGLE_RULE_VARIABLES_CARD);
         } 
         else
         {
            updateRuleVariableFieldsForRuleSet();
            ruleVariablesOrContainedRulesPanel.showCard(RULE_SET_VARIABLES_CARD);
         }
      }
      else
      {
         selectedBpmRuleCopy = null;
         ruleRepositoryPathField.setText("");
         ruleAbstractTextArea.setText("");
      }
      
      // Revalidation lays out the card that was just shown and any rows added to it.
      ruleVariablesOrContainedRulesPanel.revalidate();
   }

   /**
    * Removes all contained-rule rows and empties both parallel lists in one step, so their indices
    * stay aligned.
    */
   private void clearRuleSetFields()
   {
      containedRulesPanel.removeAll();
      containedRules.clear();
      containedRulesRuleVarsTableHolders.clear();
   }

   /**
    * Builds one row per contained rule of the copied rule set: a width-limited title with the
    * rule's name and abstract, then a variables table only when the rule has variables. It clears
    * first so it can also be called on its own, and does nothing more when no rule set is
    * selected.
    */
   protected void updateRuleVariableFieldsForRuleSet()
   {
      clearRuleSetFields();
      
      if (selectedBpmRuleCopy != null && selectedBpmRuleCopy.isRuleSet())
      {
         boolean isFirstRow = true;
         for (SingleBpmRule containedRule : ((BpmRuleSet)selectedBpmRuleCopy).getContainedRules())
         {
            // The contained rule from the copied set is kept for saving; a second deep copy below
            // receives the live edits that drive the title description.
            containedRules.add(containedRule);
            
            final SingleBpmRule containedRuleCopy = DeepCopy.copy(containedRule);
            final BpmRuleVariablesTableHolder containedRuleVarsTableHolder = new BpmRuleVariablesTableHolder();
            // Added in the same pass as containedRules, keeping the two lists index-aligned for
            // saveBpmRule.
            containedRulesRuleVarsTableHolders.add(containedRuleVarsTableHolder);

            containedRuleVarsTableHolder.updateData(containedRuleCopy);

            final JPanel containedRulePanel = new JPanel(new RowLayout());
            
            final DialogTitlePanel containedRuleTitlePanel = new DialogTitlePanel(containedRuleCopy.getName(), containedRuleCopy.getActualAbstractInHTML(drawSurface.getLanguage()))
            {
               // restrict size to be at most 480 pixels wide
               @Override
               public Dimension getPreferredSize()
               {
                  final Dimension preferredSize = super.getPreferredSize();
                  // For example, a preferred width of 600 becomes 480, while 300 stays 300; the
                  // height is left as is.
                  if (preferredSize.width > 480)
                     preferredSize.width = 480;
                  
                  return preferredSize;
               }
            };
            
            if (!isFirstRow)
            {
               // add separator in title panel for all items except first items (it will look like a separator between
               // title and contained rule addon.
               containedRuleTitlePanel.add(new JSeparator(), BorderLayout.NORTH);
            }
            
            containedRulePanel.add(containedRuleTitlePanel);
            
            // Example: a rule with 3 variables gets a table sized to show 3 rows; a rule with 0
            // variables shows only its title.
            final int variablesListSize = containedRule.getRuleData().getVariablesList(true).size();
            if (variablesListSize > 0)
            {
               // show variables table only if there are > 0 variables. If table has variables, set number of rows to be displayed with
               // current number of variables.
               containedRuleVarsTableHolder.getRuleVariablesTableDec().setMaxRows(variablesListSize);
               
               final JPanel containedRuleVarsPanel = new JPanel(new BorderLayout());
               containedRuleVarsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));
               containedRuleVarsPanel.add(containedRuleVarsTableHolder.getVariablesLabel(), BorderLayout.NORTH);
               containedRuleVarsPanel.add(containedRuleVarsTableHolder.getRuleVariablesTableDec(), BorderLayout.CENTER);
               
               containedRulePanel.add(containedRuleVarsPanel);
            }
            // Registered after updateData, so loading the rows does not trigger it; later edits
            // copy the rows into containedRuleCopy and refresh the title's description.
            containedRuleVarsTableHolder.addTableModelListener(new TableModelListener()
            {
               @Override
               public void tableChanged(TableModelEvent e)
               {
                  containedRuleVarsTableHolder.saveDataInRuleObject(containedRuleCopy);
                  containedRuleTitlePanel.setDescription(containedRuleCopy.getActualAbstractInHTML(drawSurface.getLanguage()));
               }
            });
            containedRulesPanel.add(containedRulePanel, "FullRow");
            
            isFirstRow = false;
         }
      }
      
      // Marks the list as needing layout after its rows were replaced.
      containedRulesPanel.invalidate();
   }

   @Override
   public void saveBpmRule()
   {
      // With no selected rule there is nothing to save, not even contained rules.
      if (!hasSelectedBpmRule())
      {
         return;
      }
      
      if (super.dataChanged() || singleRuleVarsTableHolder.dataChanged())
      {  
         // Table rows are written into the selected rule itself, not the copy, before the
         // superclass saves it.
         singleRuleVarsTableHolder.saveDataInRuleObject(getSelectedBpmRule());
         super.saveBpmRule();
      }

      // Contained rules are paired with their tables by index; each one is checked and saved
      // separately from the parent rule.
      for (int i=0; i<containedRulesRuleVarsTableHolders.size(); i++)
      {
         saveContainedRule(containedRules.get(i), containedRulesRuleVarsTableHolders.get(i));
      }
   }

   /**
    * Saves a contained rule only when its table reports a change; a failed save shows an error
    * naming the rule instead of throwing, so the loop in saveBpmRule goes on with the remaining
    * rules.
    */
   private void saveContainedRule(SingleBpmRule containedRule, BpmRuleVariablesTableHolder containedRuleVarsTableHolder)
   {
      if (containedRuleVarsTableHolder.dataChanged())
      {
         containedRuleVarsTableHolder.saveDataInRuleObject(containedRule);
         try
         {
            BpmRuleAccess.getInstance().save(containedRule);
         } 
         catch (VelnonexException e)
         {
            IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, 
                  BasePanel.getLangString("BusinessRule.ErrorSavingContainedRule", new String[]{containedRule.getName()}));
         }
      }
   }

   @Override
   public boolean dataChanged()
   {
      for (BpmRuleVariablesTableHolder containedRuleVars : containedRulesRuleVarsTableHolders)
      {
         if (containedRuleVars.dataChanged())
            return true;
      }
      
      return super.dataChanged() || singleRuleVarsTableHolder.dataChanged(); 
   }

   @Override
   public void setEnabled(boolean enabled)
   {
      // Enabling or disabling the panel also switches every variables table between editable and
      // read-only.
      super.setEnabled(enabled);
      singleRuleVarsTableHolder.setEditable(enabled);
      for (BpmRuleVariablesTableHolder holder : containedRulesRuleVarsTableHolders)
         holder.setEditable(enabled);
   }

   @Override
   protected void setRuleDataFieldsEditable(boolean editable)
   {
      // Only applied while the panel is enabled, so the tables of a disabled panel stay read-only.
      if (isEnabled())
      {
         singleRuleVarsTableHolder.setEditable(editable);
         for (BpmRuleVariablesTableHolder holder : containedRulesRuleVarsTableHolders)
            holder.setEditable(editable);
      }
   }
}
