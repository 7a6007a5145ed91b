package com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs;

import com.velnonex.ibis.configuration.repository.content.BpmRuleSet;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.SingleBpmRulesTableModel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.GradientDescriptionPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableColorSet;
import com.velnonex.ibis.configuration.ui.table.TableColors;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleSetData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.TaskRuleXPathResult;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowUID;
import com.velnonex.ibis.utils.xpath.XPathWrapper;
import com.velnonex.ibis.utils.xpath.parser.ParseException;
import com.velnonex.ibis.utils.xpath.parser.XPath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.xml.namespace.QName;

import org.dom4j.Document;

/**
 * Dialog displayed when editing/creating a new {@link BpmRuleSet}
 */
public class BpmRuleSetDialog extends AbstractBpmRuleDialog {

	private static final long serialVersionUID = 1L;

	/** The {@link IBISTracer} instance used for this class */
  private static final IBISTracer		Tracer					= IBISTracer.getTracer(BpmRuleSetDialog.class);

	/*
	 * GUI fields
	 */

	/** Table displaying contained rules */
	private ContainedRulesTable				containedRulesTable;
	/** Label displaying errors with the rule definition */
	private MultilineLabel						ruleSetErrorsLabel;
	/** Text field for the schema used by the contained rules (only visible if rule type is data/decision rule) */
	private IBISJTextField						usedSchemaField;
	/** Text field for the schema element used by the contained rules (only visible if rule type is data/decision rule) */
	private IBISJTextField						usedSchemaElementField;
	/** Text field for the organigram used by the contained rules (only visible if rule type is task rule) */
	private IBISJTextField						usedOrganigramField;
	/** Text label for the schema used by the contained rules (only visible if rule type is data/decision rule) */
	private JLabel										usedSchemaLabel;
	/** Text label for the schema element used by the contained rules (only visible if rule type is data/decision rule) */
	private JLabel										usedSchemaElementLabel;
	/** Text label for the organigram used by the contained rules (only visible if rule type is task rule) */
	private JLabel										usedOrganigramLabel;
	/** XPath expression text (for debugging the rule) */
	private IBISJTextArea							xPathTextArea;
	
	/** Text area with the rule set definition */
  private IBISJTextArea							ruleSetJoinDefinitionTextArea;	
  /** Hint about the operators that can be used within the rule definition (based on what the rule type is) */
  private GradientDescriptionPanel	ruleJoinDefinitionHintPanel;
	
  /*
   * Additional data members
   */
  
	/** The business rule set edited by this dialog */
	private final BpmRuleSet					bpmRuleSet;

	/** Path of the schema that is used by the selected contained rules (only interesting if rule type is data/decision rule) */
	private String										schemaPathOfContainedRules;
	/** Schema element used by the selected contained rules (only interesting if rule type is data/decision rule) */
	private QName											schemaElementOfContainedRules;
	
	/** Update task for updating information about the current rule set (e.g. rule set definition errors) */
	RuleSetErrorsInfoUpdater					ruleSetErrorsInfoUpdater;
	
	/** Organigram used by the contained rules (only interesting if rule type is task rule) */
	private I_Workflow								organigramOfContainedRules;
	
	/** Document of the used organigram */
	private Document 									usedOrganigramDocument;
	
	/** Mapping from rule UUIDs to rule names */
	private Map<String,String>				ruleUuidToNameMap				= new HashMap<String,String>();
	/** Mapping from rule names to rule UUIDs */
	private Map<String,String>				ruleNameToUuidMap				= new HashMap<String,String>();
	
	/** 
	 * Map from rule UUIDs to rules. This map contains all rules that were
	 * removed again from the rule set because they were no longer referenced
	 * from the rule set definition text field.
	 */
	private Map<String,SingleBpmRule>	removedContainedRulesMap	= new HashMap<String,SingleBpmRule>();	

	/**
	 * Creates a new {@link BpmRuleSetDialog} for a new rule set or
	 * an exisiting rule set.
	 * 
	 * @param owner The owner frame
	 * @param bpmRule The {@link BpmRuleSet} (either a new rule set or an existing one)
	 * @param parentRepositoryPath The repository path of the parent repository directory
	 * @param writePermission Whether the user has write permission in the repository
	 */
	public BpmRuleSetDialog(Frame owner, BpmRuleSet bpmRule, String parentRepositoryPath, boolean writePermission) {
		this(owner, bpmRule, parentRepositoryPath, writePermission, false);
	}	

	/**
	 * Creates a new {@link BpmRuleSetDialog} for a new rule set or
	 * an exisiting rule set.
	 * 
	 * @param owner The owner frame
	 * @param bpmRuleSet The {@link BpmRuleSet} (either a new rule set or an existing one)
	 * @param parentRepositoryPath The repository path of the parent repository directory
	 * @param writePermission Whether the user has write permission in the repository
	 * @param isNewRule Whether the rule whose data is displayed is a new rule
	 */
	public BpmRuleSetDialog(Frame owner, BpmRuleSet bpmRuleSet, String parentRepositoryPath, boolean writePermission, boolean isNewRule) {
		this(owner, bpmRuleSet, parentRepositoryPath, writePermission, isNewRule, Collections.<RuleData.Type>emptySet());
	}	
	
	/**
	 * Creates a new {@link BpmRuleSetDialog} for a new rule set or
	 * an exisiting rule set.
	 * 
	 * @param owner The owner frame
	 * @param bpmRuleSet The {@link BpmRuleSet} (either a new rule set or an existing one)
	 * @param parentRepositoryPath The repository path of the parent repository directory
	 * @param writePermission Whether the user has write permission in the repository
	 * @param isNewRule Whether the rule whose data is displayed is a new rule
	 * @param selectableRuleTypes Rule types that can be selected in the drop-down box
	 */
	public BpmRuleSetDialog(Frame owner, BpmRuleSet bpmRuleSet, String parentRepositoryPath, boolean writePermission, boolean isNewRule, Set<RuleData.Type> selectableRuleTypes) {
		super(owner, bpmRuleSet, parentRepositoryPath, writePermission, isNewRule, selectableRuleTypes);
		this.setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
		// Assigned before buildDialog and setData, both of which read it.
		this.bpmRuleSet = bpmRuleSet;
		// buildDialog must run before setData, since setData fills the components created there.
		buildDialog();
		setData();
	}	

	@Override
	protected String getDialogTitle() {
		// Without write permission the view title is used even for a new rule.
		if (!writePermission)
			return getLangString("Repository.businessRuleSets.view.dialog.title"); //$NON-NLS-1$
		else
			return isNewRule ? getLangString("Repository.businessRuleSets.add.dialog.title") : getLangString("Repository.businessRuleSets.edit.dialog.title"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected String getDialogDescription() {
		if (!writePermission)
			return getLangString("Repository.businessRuleSets.view.dialog.description"); //$NON-NLS-1$
		else
			return isNewRule ? getLangString("Repository.businessRuleSets.add.dialog.description") : getLangString("Repository.businessRuleSets.edit.dialog.description"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	protected JComponent getFirstFocusComponent() {
		return nameField;
	}	
	
	@Override
	protected boolean validateFieldValues() {
		// The label already shows the errors, so this returns false without another message.
		if (ruleSetErrorsLabel.isVisible())
			return false;
		
		if (!currentRuleSetJoinDefinitionTextIsValid())
			return showError(ruleSetJoinDefinitionTextArea, "Repository.businessRuleSets.dialog.error.ruleDefinitionSyntaxError"); //$NON-NLS-1$

		// After substitution, any "$word" still left names no known rule. Example: with only
		// "Approve" known, "$Approve or $Typo" reports "Typo".
		Matcher matcher = Pattern.compile("\\$(\\w+)\\b").matcher(getCurrentXPathWithRuleUUIDs()); //$NON-NLS-1$
		if (matcher.find())
			return showError(ruleSetJoinDefinitionTextArea, "Repository.businessRuleSets.dialog.validation.xPathContainsUnmatchedRule", new String[] {matcher.group(1)}); //$NON-NLS-1$

		return true;
	}
	
	@Override
	protected void saveData() {
		super.saveData();
    bpmRuleSet.getRuleData().setTranslatableAbstract(abstractField.getTranslatableText());
    bpmRuleSet.getRuleData().setRuleType(getSelectedRuleType());
		// Stored in ruleUUID form, so the saved definition does not depend on the adjusted display
		// names.
		bpmRuleSet.getRuleData().setXPathWithRuleUUIDs(getCurrentXPathWithRuleUUIDs());
	}	
		
	@Override
	protected JComponent createInputPane() {
		DialogPanel southPanel = new DialogPanel();
		// Additional dialog part for the XPath result (dependent on rule type)
		southPanel.addAsRow(xPathResultFieldLabel);
		southPanel.addAsRow(ScrollPaneFactory.createScrollPane(xPathResultField));

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(INPUT_PANE_BORDER);
    panel.add(buildNorthPanel(), BorderLayout.NORTH);
    panel.add(buildCenterPanel(), BorderLayout.CENTER);
    panel.add(southPanel, BorderLayout.SOUTH);
    
    return panel;
	}
	
	private JPanel buildCenterPanel() {
		JPanel centerPanel = new JPanel(new BorderLayout());
		JLabel ruleDefinitionLabel = new JLabel(BasePanel.getLangString("Repository.businessRuleSets.edit.dialog.ruleDefinition")); //$NON-NLS-1$
    ruleDefinitionLabel.setFont(UIManager.getFont("TitledBorder.font")); //$NON-NLS-1$
		
		ruleSetErrorsInfoUpdater = new RuleSetErrorsInfoUpdater();
		// View-only dialogs never start the timer, so the table and preview are not recomputed
		// automatically.
		ruleSetErrorsInfoUpdater.setTimerEnabled(writePermission); // no automatical updates for view-only dialogs
		// The updater must exist before the document listener below can call it.
		ruleSetJoinDefinitionTextArea = IBISComponentFactory.createTabTextArea(4, 0).withName("RuleSetJoinDefinition"); //$NON-NLS-1$
		ruleSetJoinDefinitionTextArea.getDocument().addDocumentListener(new DocumentListener() {

			public void removeUpdate(DocumentEvent e) {
				ruleSetErrorsInfoUpdater.setUpdateNeeded();
			}

			public void insertUpdate(DocumentEvent e) {
				ruleSetErrorsInfoUpdater.setUpdateNeeded();
			}

			public void changedUpdate(DocumentEvent e) {
				ruleSetErrorsInfoUpdater.setUpdateNeeded();
			}
		});

		IBISImageButton addRulesButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_NEW).withName("AddRules"); //$NON-NLS-1$
		addRulesButton.setToolTipText(BasePanel.getLangString("Repository.businessRuleSets.edit.dialog.addRules")); //$NON-NLS-1$
		addRulesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addRules();
			}
		});

		JPanel ruleJoinDefinitionPanel = new JPanel(new BorderLayout());
		JPanel ruleJoinDefinitionInnerPanel = new JPanel(new BorderLayout());
		ruleJoinDefinitionInnerPanel.setBackground(UIManager.getColor("TextArea.background")); //$NON-NLS-1$
		ruleJoinDefinitionInnerPanel.setBorder(UIManager.getBorder("TextField.border")); //$NON-NLS-1$
		JScrollPane textAreaScrollPane = ScrollPaneFactory.createStrippedScrollPane(ruleSetJoinDefinitionTextArea);
		ruleJoinDefinitionInnerPanel.add(textAreaScrollPane, BorderLayout.CENTER);
		
		// The hint panel exists only with write permission, which is why the type-selection
		// handlers check it for null.
		if (this.writePermission) {
			// only display the hint if there is write permission and the dialog is not used as a view-only dialog
			ruleJoinDefinitionHintPanel = new GradientDescriptionPanel(BasePanel.getLangString("Repository.businessRuleSets.edit.dialog.hint.joinOperators.decisionRule"), 3, true); //$NON-NLS-1$
			ruleJoinDefinitionInnerPanel.add(ruleJoinDefinitionHintPanel, BorderLayout.SOUTH);
		}

		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(addRulesButton, BorderLayout.NORTH);
		ruleJoinDefinitionPanel.add(buttonPanel, BorderLayout.EAST);
		ruleJoinDefinitionPanel.add(ruleJoinDefinitionInnerPanel, BorderLayout.CENTER);
		ruleSetErrorsLabel = new MultilineLabel();
		ruleSetErrorsLabel.setVisible(false);
		ruleSetErrorsLabel.setForeground(Color.RED);
		ruleJoinDefinitionPanel.add(ruleSetErrorsLabel, BorderLayout.SOUTH);

		JPanel centerSouthPanel = new JPanel(new BorderLayout());
		JLabel containedRulesLabel = new JLabel(BasePanel.getLangString("Repository.businessRuleSets.edit.dialog.containedRules")); //$NON-NLS-1$
    containedRulesLabel.setFont(UIManager.getFont("TitledBorder.font")); //$NON-NLS-1$
		centerSouthPanel.add(containedRulesLabel, BorderLayout.NORTH);
		containedRulesLabel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
		containedRulesTable = new ContainedRulesTable();
		TableDecorator containedRulesTableDec = new TableDecorator(containedRulesTable, 3);
		// Disables the decorator's action buttons.
		containedRulesTableDec.setEnabled(false);  // disabled action buttons (only contained rules can be selected)
		centerSouthPanel.add(containedRulesTableDec, BorderLayout.CENTER);
		centerPanel.add(ruleDefinitionLabel, BorderLayout.NORTH);
		ruleDefinitionLabel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
		centerPanel.add(ruleJoinDefinitionPanel, BorderLayout.CENTER);
		centerPanel.add(centerSouthPanel, BorderLayout.SOUTH);
		return centerPanel;
	}

	private JPanel buildNorthPanel() {
    DialogPanel northPanel = new DialogPanel();

		xPathTextArea = IBISComponentFactory.createTabTextArea(3, 0).withName("XPath"); //$NON-NLS-1$
		xPathTextArea.setEditable(false);
		usedSchemaField = IBISComponentFactory.createTextField().withName("UsedSchema"); //$NON-NLS-1$
		usedSchemaField.setEditable(false);
		usedSchemaField.setVisible(false);
		usedSchemaElementField = IBISComponentFactory.createTextField().withName("UsedSchemaElement"); //$NON-NLS-1$
		usedSchemaElementField.setEditable(false);
		usedSchemaElementField.setVisible(false);
		usedOrganigramField = IBISComponentFactory.createTextField().withName("UsedOrganigram"); //$NON-NLS-1$
		usedOrganigramField.setEditable(false);
		usedOrganigramField.setVisible(false);
		JLabel dataStructurePanelLabel = new JLabel(BasePanel.getLangString("Repository.businessRules.dialog.field.datastructure")); //$NON-NLS-1$
    dataStructurePanelLabel.setFont(UIManager.getFont("TitledBorder.font")); //$NON-NLS-1$
		JLabel expressionLabel = new JLabel(BasePanel.getLangString("Repository.businessRules.dialog.field.expression")); //$NON-NLS-1$
		expressionLabel.setFont(UIManager.getFont("TitledBorder.font")); //$NON-NLS-1$

		DialogPanel generalDefinitionPanel = new DialogPanel();
		generalDefinitionPanel.addAsRow(generalDefinitionLabel);
		generalDefinitionPanel.addAsRow("Repository.businessRules.dialog.field.name", nameField); //$NON-NLS-1$
		generalDefinitionPanel.addAsRow("Repository.businessRules.dialog.field.type", ruleTypeComboBox); //$NON-NLS-1$
    generalDefinitionPanel.addAsRow("Repository.businessRuleSets.dialog.field.fileName", fileNameField); //$NON-NLS-1$
		// The file directory row appears only for new rules.
		if (isNewRule) {
			generalDefinitionPanel.addAsRow("Repository.businessRules.dialog.field.fileDir", fileDirComponent); //$NON-NLS-1$
		}
		northPanel.addAsRow(generalDefinitionPanel);
		northPanel.addRowSeparator();

		IBISJTabbedPane lowerTabbedPane = IBISComponentFactory.createTabbedPane(JTabbedPane.TOP).withName("ViewBusinessRuleDefinition");                      //$NON-NLS-1$

		// Business view definition panel
    JPanel businessViewDefinitionPanel = new JPanel(new BorderLayout());
    businessViewDefinitionPanel.setBorder(INSIDE_TAB_BORDER);
    businessViewDefinitionPanel.add(abstractField, BorderLayout.CENTER);
    lowerTabbedPane.add(BasePanel.getLangString("Repository.businessRules.dialog.field.businessViewDefinition"), businessViewDefinitionPanel); //$NON-NLS-1$    

    // Technical view definition panel
    DialogPanel technicalViewDefinitionPanel = new DialogPanel();
    technicalViewDefinitionPanel.setBorder(INSIDE_TAB_BORDER);
		technicalViewDefinitionPanel.addAsRow(dataStructurePanelLabel);
		usedSchemaLabel = new JLabel(BasePanel.getLangString("Repository.businessRuleSets.dialog.field.UsedSchema")); //$NON-NLS-1$
		usedSchemaLabel.setVisible(false);
		technicalViewDefinitionPanel.add(usedSchemaLabel);
		technicalViewDefinitionPanel.add(usedSchemaField);
		usedSchemaElementLabel = new JLabel(BasePanel.getLangString("Repository.businessRuleSets.dialog.field.UsedSchemaElement")); //$NON-NLS-1$
		usedSchemaElementLabel.setVisible(false);
		technicalViewDefinitionPanel.add(usedSchemaElementLabel);
		technicalViewDefinitionPanel.add(usedSchemaElementField);
		usedOrganigramLabel = new JLabel(BasePanel.getLangString("Repository.businessRuleSets.dialog.field.UsedOrganigram")); //$NON-NLS-1$
		usedOrganigramLabel.setVisible(false);
		technicalViewDefinitionPanel.add(usedOrganigramLabel);
		technicalViewDefinitionPanel.add(usedOrganigramField);
		technicalViewDefinitionPanel.addAsRow(expressionLabel);
		technicalViewDefinitionPanel.addAsRow("Repository.businessRules.dialog.field.xPathExpression", ScrollPaneFactory.createScrollPane(xPathTextArea)); //$NON-NLS-1$
		lowerTabbedPane.add(BasePanel.getLangString("Repository.businessRules.dialog.field.technicalViewDefinition"), technicalViewDefinitionPanel); //$NON-NLS-1$
		
		if (portalRolesPanel != null) {
			// Matches the size of the technical tab so that switching tabs does not resize the
			// pane.
			portalRolesPanel.setPreferredSize(technicalViewDefinitionPanel.getPreferredSize());
      lowerTabbedPane.add(BasePanel.getLangString("Repository.businessRules.dialog.field.portalRoles"), portalRolesPanel); //$NON-NLS-1$			
		}
		northPanel.addAsRow(lowerTabbedPane);
		
		return northPanel;
	}	
	
	@Override
	protected void setData() {
		super.setData();
		
    List<SingleBpmRule> containedRules = bpmRuleSet.getContainedRules();
    for (SingleBpmRule singleBpmRule : containedRules) {
    	containedRulesTable.getTM().appendRow(singleBpmRule);
    	// Only rules of the set's own type supply the cached schema or organigram. Rules of
    	// another type are still listed and later flagged as errors.
    	if (bpmRuleSet.getRuleData().getRuleType() == singleBpmRule.getRuleData().getRuleType()) {
	    	if (bpmRuleSet.getRuleData().getRuleType() == RuleData.Type.TASK_RULE && organigramOfContainedRules == null) {
	    		WorkflowUID organigramUID = singleBpmRule.getRuleData().getOrganigramUID();
	    		if (organigramUID != null) {
	    			organigramOfContainedRules = BasePanel.getWorkflowPanel().getWorkflowByUID(organigramUID);
				    if (organigramOfContainedRules != null)
				    	usedOrganigramDocument = getOrganigramDocument(organigramOfContainedRules);
	    		}
	    	} else if (StringUtil.isNotSet(schemaPathOfContainedRules) || schemaElementOfContainedRules == null) {
	    		schemaPathOfContainedRules = singleBpmRule.getRuleData().getSchemaFilePath();
	    		schemaElementOfContainedRules = singleBpmRule.getRuleData().getSchemaElementName();
	    	}
    	}

    	addRuleToRuleNameMaps(singleBpmRule);
    }
    // Must run after every contained rule has been added to the name maps; otherwise its
    // ruleUUID('...') reference would not be turned back into a $name.
    setCurrentXPathWithRuleUUIDs(bpmRuleSet.getRuleData().getXPathWithRuleUUIDs());

		updateSchemaOrganigramInfo();
		updateRuleSetErrorsInfo();
		updateXPathResultField();
	}
	
	private void addRuleToRuleNameMaps(SingleBpmRule singleBpmRule) {
		String ruleName = singleBpmRule.getRuleData().getName();
  	ruleName = StringUtil.replaceUmlauts(ruleName);
  	// Every character outside A-Z, a-z and 0-9 becomes an underscore, so a name always matches \w+
  	// as the validation pattern expects and can be put into a regular expression without quoting.
  	ruleName = ruleName.replaceAll("[^A-Za-z0-9]", "_");
  	String baseRuleName = ruleName;
  	int i = 1;
  	// Appends a counter until the name is free or already belongs to this same UUID, so re-adding
  	// a rule keeps its name. Example: two rules both named "Credit check" become "Credit_check"
  	// and "Credit_check1"; a third becomes "Credit_check2".
  	while (ruleNameToUuidMap.containsKey(ruleName) && !ruleNameToUuidMap.get(ruleName).equals(singleBpmRule.getRepositoryObject().getUUID()))
  		ruleName = baseRuleName + i++;
  	ruleUuidToNameMap.put(singleBpmRule.getRepositoryObject().getUUID(), ruleName);
  	ruleNameToUuidMap.put(ruleName, singleBpmRule.getRepositoryObject().getUUID());
	}

	/**
	 * @return The current XPath of this dialog's rule set definition (with rule names replaces by <pre>ruleUUID('...')</pre> constructs)
	 */
	private String getCurrentXPathWithRuleUUIDs() {
		String adaptedXPath = ruleSetJoinDefinitionTextArea.getText();
		
		for (Map.Entry<String, String> ruleNameEntry : ruleNameToUuidMap.entrySet()) {
			String replacement = "ruleUUID('" + ruleNameEntry.getValue() + "')"; //$NON-NLS-1$ //$NON-NLS-2$
			// The trailing \b stops "$Rule" from matching inside "$Rule1", so the unspecified
			// HashMap order cannot make one name replace part of another. quoteReplacement keeps
			// '$' and '\' in the replacement literal.
			adaptedXPath = adaptedXPath.replaceAll("\\$" + ruleNameEntry.getKey() + "\\b", Matcher.quoteReplacement(replacement)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	
		return adaptedXPath;
	}

	private void setCurrentXPathWithRuleUUIDs(String xPathWithRuleUUIDs) {
		String adaptedXPath = xPathWithRuleUUIDs;

		for (Map.Entry<String, String> ruleNameEntry : ruleNameToUuidMap.entrySet()) {
			String replacement = "$" + ruleNameEntry.getKey(); //$NON-NLS-1$
			// Reverses getCurrentXPathWithRuleUUIDs. A ruleUUID('...') whose UUID is not in
			// ruleNameToUuidMap stays as it is in the text area.
			adaptedXPath = adaptedXPath.replaceAll("ruleUUID\\('" + ruleNameEntry.getValue() + "'\\)", Matcher.quoteReplacement(replacement)); //$NON-NLS-1$  //$NON-NLS-2$
		}
	
		ruleSetJoinDefinitionTextArea.setText(adaptedXPath);
	}

	@Override
	protected void decisionRuleTypeSelected() {
		if (ruleJoinDefinitionHintPanel != null)
			ruleJoinDefinitionHintPanel.setDescription(BasePanel.getLangString("Repository.businessRuleSets.edit.dialog.hint.joinOperators.decisionRule")); //$NON-NLS-1$
		ruleTypeChanged();
	}

	@Override
	protected void taskRuleTypeSelected() {
		if (ruleJoinDefinitionHintPanel != null)
			ruleJoinDefinitionHintPanel.setDescription(BasePanel.getLangString("Repository.businessRuleSets.edit.dialog.hint.joinOperators.taskRule")); //$NON-NLS-1$
		ruleTypeChanged();
	}

	@Override
	protected void actionRuleTypeSelected() {
		ruleTypeChanged();
	}

	@Override
	protected void dataRuleTypeSelected() {
		if (ruleJoinDefinitionHintPanel != null)
			ruleJoinDefinitionHintPanel.setDescription(BasePanel.getLangString("Repository.businessRuleSets.edit.dialog.hint.joinOperators.dataRule")); //$NON-NLS-1$
		ruleTypeChanged();
	}

	/**
	 * This method should always be called when the rule type was changed
	 */
	private void ruleTypeChanged() {
		// Caches are refreshed first because the error check, the renderer and the XPath preview
		// all read them.
		updateSchemaOrganigramInfo();
		updateRuleSetErrorsInfo();
		updateXPathResultField();
		pack();
	}

	void addRules() {
		Set<String> uuidsToExclude = new HashSet<String>();
		// Rules already in the table are excluded from the selection offered, so the same rule is
		// not added twice.
		for (SingleBpmRule containedRule : containedRulesTable.getTM().getRows()) {
			uuidsToExclude.add(containedRule.getRepositoryObject().getUUID());
		}
		// The cached schema, element and organigram UID are passed along to the add-rule dialog.
		BpmRuleSetAddRuleDialog dialog = new BpmRuleSetAddRuleDialog(this, parentRepositoryPath, getSelectedRuleType(), uuidsToExclude, schemaPathOfContainedRules, schemaElementOfContainedRules, organigramOfContainedRules != null ? organigramOfContainedRules.getUId() : null);
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);
	  // The selection is read only after setVisible returns; nothing is added on cancel.
	  if (!dialog.isCanceled())
	  	addRules(dialog.getSelectedRules());
	}

	public void addRules(List<SingleBpmRule> newContainedRules) {
  	StringBuilder newJoinDefinition = new StringBuilder(ruleSetJoinDefinitionTextArea.getText());
		for (SingleBpmRule singleBpmRule : newContainedRules) {
  		containedRulesTable.getTM().appendRow(singleBpmRule);
  		// Adds the rule to the maps first, because the next lines read its derived name from
  		// ruleUuidToNameMap.
  		addRuleToRuleNameMaps(singleBpmRule);
  		// The join operator goes only between entries. Example: "$A" plus rule B gives "$A <op>
  		// $B", where <op> is the default for the selected type; an empty definition gives just
  		// "$B".
  		if (newJoinDefinition.length() > 0)
  			newJoinDefinition.append(" ").append(BpmRuleSet.getDefaultJoinOperator(getSelectedRuleType())).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  		newJoinDefinition.append(("$"+ruleUuidToNameMap.get(singleBpmRule.getRepositoryObject().getUUID()))); //$NON-NLS-1$
  		// A rule added explicitly is no longer a removed rule, so it must not be restored a second
  		// time.
  		removedContainedRulesMap.remove(singleBpmRule.getRepositoryObject().getUUID());
  	}
  	ruleSetJoinDefinitionTextArea.setText(newJoinDefinition.toString());
  	
  	updateSchemaOrganigramInfo();
		updateRuleSetErrorsInfo();
		updateXPathResultField();
  }
	
	/**
	 * Sets the rule set rule type to the type of the first contained rule (nothing happens if no rules are contained)
	 */
	public void setRuleTypeAccordingToFirstContainedRule() {
		// Takes the type from model row 0; with an empty table the type is left unchanged.
		if (containedRulesTable.getRowCount() > 0) {
	  	SingleBpmRule firstContainedRule = containedRulesTable.getTM().getRow(0);
	  	setSelectedRuleType(firstContainedRule.getRuleData().getRuleType());
		}
	}
	
	private boolean currentRuleSetJoinDefinitionTextIsValid() {
		// An empty or whitespace-only definition counts as valid.
		if (ruleSetJoinDefinitionTextArea.getText().trim().length() == 0)
			return true;
		
		XPath xPath = new XPath(new StringReader(ruleSetJoinDefinitionTextArea.getText()));
		
		try {
			// Parses the $name form shown in the text area, not the ruleUUID form. Only a
			// ParseException marks the text invalid.
			xPath.XPath2();
		} catch (ParseException e) {
			return false;
		}
		
		return true;
	}
	
	private void updateContainedRulesTableFromRuleDefinition() {
		boolean containedRulesTableUpdated = false;
		
		/*
		 *  Add contained rules to the table if they were removed before but
		 *  this was undone by changing the rule set definition.
		 */
		Iterator<String> iterator = removedContainedRulesMap.keySet().iterator();
		while (iterator.hasNext()) {
			String removedUUID = iterator.next();
			String removedRuleName = ruleUuidToNameMap.get(removedUUID);
			if (removedRuleName == null) {
				Tracer.warn("Missing key in ruleUuidToNameMap: "+removedUUID);
				continue;
			}
			// Restores a previously removed rule once its $name appears in the definition again.
			// The name is still in the maps because removal never clears them.
			if (this.ruleSetJoinDefinitionTextArea.getText().matches("(?s).*\\$"+removedRuleName+"\\b.*")) { //$NON-NLS-1$ //$NON-NLS-2$
				Tracer.debug("adding rule again: "+removedContainedRulesMap.get(removedUUID)); //$NON-NLS-1$
				containedRulesTable.getTM().appendRow(removedContainedRulesMap.get(removedUUID));
				iterator.remove();
				containedRulesTableUpdated = true;
			}			
		}
		
		/*
		 * Remove any contained rules from the contained rules table that
		 * were used within the rule set definition text but are no longer
		 * used. 
		 */
		
		Set<String> usedUUIDs = RuleSetData.getUUIDsInXPathWithRuleUUIDsString(getCurrentXPathWithRuleUUIDs());
		// Row indices are collected first and deleted in one call, because deleting inside the
		// loop would shift the indices of later rows.
		List<Integer> rowsToDelete = new ArrayList<Integer>();
		for (int i = 0; i < containedRulesTable.getRowCount(); i++) {
			SingleBpmRule containedRule = containedRulesTable.getTM().getRow(i);
			if (!usedUUIDs.contains(containedRule.getRepositoryObject().getUUID())) {
				rowsToDelete.add(i);
				removedContainedRulesMap.put(containedRule.getRepositoryObject().getUUID(), containedRule);
			}
		}
		if (rowsToDelete.size() > 0) {
			int[] rowsToDeleteArray = new int[rowsToDelete.size()];
			for (int i = 0; i < rowsToDelete.size(); i++) {
				rowsToDeleteArray[i] = rowsToDelete.get(i);
			}
			containedRulesTable.getTM().deleteRows(rowsToDeleteArray);
			// The cached schema and organigram may have come from a removed rule, so they are
			// cleared here and taken again from the remaining rows by updateSchemaOrganigramInfo.
			schemaPathOfContainedRules = "";
			schemaElementOfContainedRules = null;
			organigramOfContainedRules = null;
      usedOrganigramDocument = null;
		}
		// Restored rows are appended at the end of the table, so they also need the
		// schema/organigram display refreshed.
		if (rowsToDelete.size() > 0 || containedRulesTableUpdated)
			updateSchemaOrganigramInfo(); // this also updates the visibility of the used schema/organigram
	}

	private void updateRuleSetErrorsInfo() {
		StringBuilder ruleDefinitionErrors = new StringBuilder();
		if (!currentRuleSetJoinDefinitionTextIsValid()) {
			ruleDefinitionErrors.append(BasePanel.getLangString("Repository.businessRuleSets.dialog.error.ruleDefinitionSyntaxError")); //$NON-NLS-1$
			ruleDefinitionErrors.append("\n"); //$NON-NLS-1$
		}
		
		StringBuilder containedRulesConsistencyErrors = new StringBuilder();
		for(SingleBpmRule containedRule : containedRulesTable.getTM().getRows()) {
			if (containedRule.getRuleData().getRuleType() != this.getSelectedRuleType()) {
				containedRulesConsistencyErrors.append(BasePanel.getLangString("Repository.businessRuleSets.dialog.error.otherRuleTypeExists")); //$NON-NLS-1$
				// One message is enough no matter how many rules have another type.
				containedRulesConsistencyErrors.append("\n"); //$NON-NLS-1$
				break;
			}
		}
		
		if (this.getSelectedRuleType() == RuleData.Type.TASK_RULE) {
			WorkflowUID organigramUID = null;
			for(SingleBpmRule containedRule : containedRulesTable.getTM().getRows()) {
				if (containedRule.getRuleData().getRuleType() == RuleData.Type.TASK_RULE) {
					// Rules without an organigram are not compared. Only the first mismatch is
					// reported; the break stops the loop.
					if (organigramUID != null && containedRule.getRuleData().getOrganigramUID() != null && !organigramUID.equals(containedRule.getRuleData().getOrganigramUID())) {
						containedRulesConsistencyErrors.append(BasePanel.getLangString("Repository.businessRuleSets.dialog.error.taskType.notTheSameOrganigramUsed")); //$NON-NLS-1$
						containedRulesConsistencyErrors.append("\n"); //$NON-NLS-1$
						break;
					}
					organigramUID = containedRule.getRuleData().getOrganigramUID();				
				}
			}
		} else {
			String schemaFilePath = null;
			QName schemaElement = null;
			for(SingleBpmRule containedRule : containedRulesTable.getTM().getRows()) {
				if (containedRule.getRuleData().getRuleType() != RuleData.Type.TASK_RULE) {
					// Compares schema element and schema path separately. A missing element or an
					// unset path on either side never counts as a mismatch.
					if ((schemaElement != null && containedRule.getRuleData().getSchemaElementName() != null && !schemaElement.equals(containedRule.getRuleData().getSchemaElementName())) ||
							(schemaFilePath != null && StringUtil.isSet(containedRule.getRuleData().getSchemaFilePath()) && !schemaFilePath.equals(containedRule.getRuleData().getSchemaFilePath()))) {
						containedRulesConsistencyErrors.append(BasePanel.getLangString("Repository.businessRuleSets.dialog.error.notTheSameSchemaUsed")); //$NON-NLS-1$
						containedRulesConsistencyErrors.append("\n"); //$NON-NLS-1$
						break;
					}
					schemaFilePath = containedRule.getRuleData().getSchemaFilePath();
					schemaElement = containedRule.getRuleData().getSchemaElementName();
				}
			}			
		}
		
		String errorText = "";
		if (ruleDefinitionErrors.length() > 0) {
			errorText += ruleDefinitionErrors.toString();
		}
		if (containedRulesConsistencyErrors.length() > 0) {
			errorText += BasePanel.getLangString("Repository.businessRuleSets.dialog.error.inconsistentContainedRulesSelection") + "\n" + containedRulesConsistencyErrors.toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (errorText.length() > 0) {
			ruleSetErrorsLabel.setText(errorText);
			ruleSetErrorsLabel.setVisible(true);
			// validateFieldValues depends on this label's visibility, and the OK button stays
			// disabled while any error is shown.
			getOkButton().setEnabled(false);
		} else {
			ruleSetErrorsLabel.setVisible(false);
			getOkButton().setEnabled(true);
		}
		pack();
		// The cell renderer reads the selected type and the cached schema/organigram, so
		// repainting updates its red colour and tool tips.
		containedRulesTable.repaint(); // refreshes the error colors and tool tips of the renderer
	}

	private void updateSchemaOrganigramInfo() {
		adoptSchemaOrganigramFromContainedRules();
		if (getSelectedRuleType() == RuleData.Type.TASK_RULE) {
			// Only the fields for the current type are shown; the pack() below resizes the dialog
			// to the changed visibility.
			usedOrganigramField.setText(organigramOfContainedRules != null ? organigramOfContainedRules.getName() : "");
			usedOrganigramLabel.setVisible(true);
			usedOrganigramField.setVisible(true);
			usedSchemaLabel.setVisible(false);
			usedSchemaField.setVisible(false);
			usedSchemaElementLabel.setVisible(false);
			usedSchemaElementField.setVisible(false);
		} else {
			usedSchemaField.setText(schemaPathOfContainedRules);
			usedSchemaElementField.setText(schemaElementOfContainedRules != null ? XmlUtil.getQNameString(schemaElementOfContainedRules) : "");
			usedSchemaLabel.setVisible(true);
			usedSchemaField.setVisible(true);
			usedSchemaElementLabel.setVisible(true);
			usedSchemaElementField.setVisible(true);
			usedOrganigramLabel.setVisible(false);
			usedOrganigramField.setVisible(false);
		}
		pack();
	}

	protected void updateXPathResultField() {
		// Cleared first so a stale result is not left after the definition is emptied or the type
		// changes.
		xPathResultField.setText("");
		
		if(ruleSetJoinDefinitionTextArea.getText().trim().length() == 0) {
			// If the rule set definition is empty, then don't compute an XPath result 
			return;
		}
		
		// Builds the expression from the displayed text and name map, so the preview matches what
		// is typed.
		XPathWrapper xPathWrapper = BpmRuleSet.buildActualXPathWrapper(bpmRuleSet.getRepositoryObject().getUUID(), ruleSetJoinDefinitionTextArea.getText(), ruleNameToUuidMap, containedRulesTable.getTM().getRows());
    xPathTextArea.setText(xPathWrapper.getXPathExpression());

		// A result can be computed only for task rules whose organigram document was loaded; for
		// other types the field stays empty and is hidden.
		if (getSelectedRuleType() == RuleData.Type.TASK_RULE && usedOrganigramDocument != null) {
	    xPathWrapper.setDocument(usedOrganigramDocument);
	    TaskRuleXPathResult ruleXPathResult = new TaskRuleXPathResult(xPathWrapper);
	    xPathResultField.setText(ruleXPathResult.getLocalizedString());
		}
		setXPathResultVisible(getSelectedRuleType() == RuleData.Type.TASK_RULE);
	}

	private void adoptSchemaOrganigramFromContainedRules() {
		if (getSelectedRuleType() == RuleData.Type.TASK_RULE) {
			// Task rules use no schema, so the schema cache is cleared on every call for this
			// type.
			schemaPathOfContainedRules = "";
			schemaElementOfContainedRules = null;
    	
			// An organigram already cached is kept. Otherwise it is taken from the first rule of
			// the selected type whose organigram UID resolves to a workflow.
			if (organigramOfContainedRules == null) {
	    	for (SingleBpmRule containedRule : containedRulesTable.getTM().getRows()) {
		    	if (containedRule.getRuleData().getRuleType() == getSelectedRuleType()) {
		    		WorkflowUID organigramUID = containedRule.getRuleData().getOrganigramUID();
		    		if (organigramUID != null) {
		    			organigramOfContainedRules = BasePanel.getWorkflowPanel().getWorkflowByUID(organigramUID);
				      if (organigramOfContainedRules != null) {
				      	usedOrganigramDocument = getOrganigramDocument(organigramOfContainedRules);
				      	return;
				      }
		    		}
		    	}
	    	}
			}
		} else {
			// Non-task types use no organigram, so the cache is dropped to keep the task-rule
			// checks from using it.
			organigramOfContainedRules = null;
      usedOrganigramDocument = null;

			if (schemaElementOfContainedRules == null) {
	    	for (SingleBpmRule containedRule : containedRulesTable.getTM().getRows()) {
		    	if (containedRule.getRuleData().getRuleType() == getSelectedRuleType()) {
		    		schemaPathOfContainedRules = containedRule.getRuleData().getSchemaFilePath();
		    		schemaElementOfContainedRules = containedRule.getRuleData().getSchemaElementName();
		    		// Stops at the first rule with both path and element set. If none has both,
		    		// the values of the last matching rule stay, which may be partial.
		    		if (StringUtil.isSet(schemaPathOfContainedRules) && schemaElementOfContainedRules != null)
		    			return;
		    	}
	    	}			
			}
		}
	}
	
	public class ContainedRulesTable extends BaseTable {

		private static final long serialVersionUID = 1L;
		private TableColorSet defaultTableColorSet;
		
		public ContainedRulesTable() {
			super(false);
			setModel(new ContainedRulesTableModel());
			// The built-in colour set is switched off because prepareRenderer applies the even/odd
			// colours itself.
			setDefaultTableColorSetEnabled(false);
			defaultTableColorSet = TableColors.getDefaultTableColorSet();
			
			setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
				
				private static final long serialVersionUID = 1L;
				
				@Override
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
							column);
					StringBuilder tooltipSB = new StringBuilder();
					// The view row index is converted, so a sorted table still shows the correct
					// rule's errors.
					SingleBpmRule rule = getTM().getRow(convertRowIndexToModel(row));
					// A wrong type takes priority; organigram and schema element are checked only
					// for rules of the selected type.
					if (rule.getRuleData().getRuleType() != getSelectedRuleType())
						tooltipSB.append(BasePanel.getLangString("Repository.businessRuleSets.dialog.error.wrongRuleType")); //$NON-NLS-1$
					else if (rule.getRuleData().getRuleType() == RuleData.Type.TASK_RULE) {
						if (rule.getRuleData().getOrganigramUID() != null && organigramOfContainedRules != null && !organigramOfContainedRules.getUId().equals(rule.getRuleData().getOrganigramUID())) {
							if (tooltipSB.length() > 0)
								tooltipSB.append("\n"); //$NON-NLS-1$
							tooltipSB.append(BasePanel.getLangString("Repository.businessRuleSets.dialog.error.taskType.wrongOrganigram")); //$NON-NLS-1$
						}
					} else {
						// Only the schema element is compared here, not the schema path.
						if (rule.getRuleData().getSchemaElementName() != null && schemaElementOfContainedRules != null && !schemaElementOfContainedRules.equals(rule.getRuleData().getSchemaElementName())) {
							if (tooltipSB.length() > 0)
								tooltipSB.append("\n"); //$NON-NLS-1$
							tooltipSB.append(BasePanel.getLangString("Repository.businessRuleSets.dialog.error.wrongSchemaElement")); //$NON-NLS-1$
						}
					}
					
					if (tooltipSB.length() > 0) {
						setForeground(Color.RED);
						setToolTipText(tooltipSB.toString());
					} else {
						setForeground(Color.BLACK);
						setToolTipText(null);
					}
					return this;
				}
			});
			getColumnModel().getColumn(0).setPreferredWidth(40); // for the rule name (first column)
		}
		
		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
			Component c = super.prepareRenderer(renderer, rowIndex, colIndex);
		  boolean cellSelected = isCellSelected(rowIndex, colIndex);
			// Alternates even and odd colours by view row, keeping the stripes even when the table
			// is sorted.
			if (rowIndex % 2 == 0) {
				c.setBackground(cellSelected ? defaultTableColorSet.getSelectedEven() : defaultTableColorSet.getEven());
			} else {
				c.setBackground(cellSelected ? defaultTableColorSet.getSelectedOdd() : defaultTableColorSet.getOdd());
			}
			return c;
		}
		
		public ContainedRulesTableModel getTM() {
			return (ContainedRulesTableModel)getModel();
		}

		@Override
		public AppendRowsAction getAppendRowAction() {
			// Returning null leaves the table without append, delete or edit actions; rows change
			// only through the definition text and the add button.
			return null;
		}

		@Override
		public DeleteRowsAction getDeleteSelectedRowsAction() {
			return null;
		}

		@Override
		public EditRowAction getEditSelectedRowAction() {
			return null;
		}

		@Override
		public String getComponentName() {
			return "ContainedRules"; //$NON-NLS-1$
		}
		
	}
	
	public class ContainedRulesTableModel extends SingleBpmRulesTableModel {

		private static final long serialVersionUID = 1L;
		
		/** table index of the "name" column */
		public static final int COL_NAME = 0;  
		
		/** table index of the "abstract" column */
		public static final int COL_ABSTRACT = 1;  
		
		public ContainedRulesTableModel() {
			columnNames = new String[] {
					BasePanel.getLangString("Repository.table.businessRules.col.name"), //$NON-NLS-1$
					BasePanel.getLangString("Repository.table.businessRules.col.abstract") //$NON-NLS-1$
			};
		}
		
		@Override
		public Object getValueAt(SingleBpmRule bpmRuleObject, int columnIndex) {
			if (columnIndex == COL_NAME) {
				// Shows the adjusted name used as $name in the definition, falling back to the raw
				// name for rules not in the map.
				String adaptedRuleName = ruleUuidToNameMap.get(bpmRuleObject.getRepositoryObject().getUUID());
				if (adaptedRuleName != null)
					return adaptedRuleName;
				return bpmRuleObject.getRuleData().getName();
			} else if (columnIndex == COL_ABSTRACT) { 
				return bpmRuleObject.getActualAbstract();
			}
			return null;
		}
	}
	
	/**
	 * Helper class to update information about the rule set whenever its definition is changed.
	 */
	class RuleSetErrorsInfoUpdater {
		private Timer timer;
		private boolean timerEnabled = false;
		
		/**
		 * Sets if the timer is enabled, i.e. automatically updates the contained rules
		 * and the xpath preview once the text of the text field has not been changed
		 * for a short delay.
		 */
		public void setTimerEnabled(boolean enabled) {
			// Stops a pending update so a disabled updater never fires afterwards.
			if (!enabled && this.timer != null) {
				this.timer.stop();
				this.timer = null;
			}
			this.timerEnabled = enabled;
		}
		
		/**
		 * Starts the update timer or restarts the timer if it was already running. 
		 */
		public void setUpdateNeeded() {
			if (!timerEnabled)
				return;
			
			if (timer == null) {
        // Debounce: the non-repeating timer fires 1200 ms after the last edit. Each later edit
        // restarts it, so one burst of typing triggers a single update.
        int delay = 1200;  // milliseconds
        ActionListener taskPerformer = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	// Syncing the table from the definition comes first, because the error check and
            	// XPath preview read the table rows.
            	updateContainedRulesTableFromRuleDefinition();
            	updateRuleSetErrorsInfo();
            	updateXPathResultField();
            }
        };
        timer = new Timer(delay, taskPerformer);
        timer.setRepeats(false);
        timer.start();
			} else {
				timer.restart();
			}
		}
	}
	
	/**
	 * 
	 * @return "BpmRuleSet"
	 */
  @Override
  public String getComponentName(){
    return "BpmRuleSet"; //$NON-NLS-1$
  }
}
