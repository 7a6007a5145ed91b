package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJToggleButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class ConditionsComponent extends DialogPanel {
	
	/** Tracer for logging. */
	private static IBISTracer Tracer = IBISTracer.getTracer(ConditionsComponent.class);

	
	/**
	 * The PropertyChange event that can be thrown when the condition
	 * configuration within a ConditionsComponent has changed.
	 */
	public static final String EVENT_CONDITIONS_MODIFICATION = "ConditionModification";
	
	/** The PlexerBaseDialog in which this ConditionsComponent has been put in. */
	private PlexerBaseDialog correspondingDialog;
	
	/**
	 * The definitions of workflow variables which users may model conditions/expressions
	 * for.
	 */
	private final VariableDefinitions variableDefinitions;
	
	/**
	 * The combo box for selecting an operator.
	 */
	private IBISJComboBox conjunctionBox;
	
	/**
	 * The panel containing the combo box for selecting an operator and a label
	 * describing the usage of this combo box.
	 */
	protected JPanel operatorPanel;
	
	/**
	 * The scroll pane for the other panel containing
	 * all the condition components.
	 */
	protected JScrollPane conditionComponentsPane;
	
	/**
	 * The panel containing all condition components, each of which represents
	 * one condition.
	 */
	protected JPanel conditionComponentsPanel;
	
	/**
	 * The panel for selecting and configuring a business rule
	 * as replacement for conditions made up of operators and operands.
	 */
	protected TWFDecisionRulePanel decisionRulePanel;
	
	/**
	 * The panel containing buttons for modifying what is configured
	 * in this component.
	 */
	protected JPanel buttonsPanel;
	
	/**
	 * The button for adding one condition
	 */
	private IBISJToggleButton addConditionButton;
	
	/**
	 * The button for switching to the usage of a decision rule.
	 */
	private IBISJButton useDecisionRuleButton;

	/**
	 * The button for removing the decision rule usage and switching
	 * back to conditions.
	 */
	private IBISJButton removeDecisionRuleUsageButton;

	
	/**
	 * Whether mechanism of using business rules
	 * as condition of Plexer/DeMultiplexer conditions is enabled.
	 */
	private boolean decisionRulesEnabled = true;
	
	
	/**
	 * Whether the content of this component may be modified.
	 */
	private boolean editable = true;
	
	
	
	/**
	 * Constructor
	 */
	public ConditionsComponent(PlexerBaseDialog correspondingDialog, VariableDefinitions variableDefinitions,
			boolean decisionRulesEnabled) {
		
		// correspondingDialog must not be null: it is dereferenced to determine the rule context
		// and to create the rule panel.
		super();
		
		this.variableDefinitions = variableDefinitions;

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			
		this.correspondingDialog = correspondingDialog;
		this.decisionRulesEnabled = decisionRulesEnabled;
		
		conjunctionBox = (IBISJComboBox) IBISComponentFactory.
				createComboBox().withName("Conjunction");
		
		conjunctionBox.addItem("AND");
		conjunctionBox.addItem("OR");
					
		
		operatorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
		operatorPanel.add(new JLabel(getLangString("DeMultiplexerEditorPanelConjunction")));
		operatorPanel.add(conjunctionBox);
		// Hidden until at least two conditions exist, since a conjunction needs two operands.
		operatorPanel.setVisible(false);
		
		conditionComponentsPanel = new JPanel();
				
		conditionComponentsPanel.setLayout(new RowLayout(0));		
		conditionComponentsPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));
		
		conditionComponentsPane = ScrollPaneFactory.createScrollPane(conditionComponentsPanel);
		// Without a horizontal scroll bar, condition rows must fit the pane's width.
		conditionComponentsPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		// just a suggestion for the initial size of the scroll pane
		conditionComponentsPane.setPreferredSize(new Dimension(300, 112));
		
		addConditionButton = IBISComponentFactory.
				createToggleButton(getLangString("DeMultiplexerEditorPanelAddCondition")).
				withName("AddCondition");
		
		addConditionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addConditionButtonClicked(evt);
			}
		});
		
		// Without a current workflow tree node, the rule panel is created for a user context.
		boolean ruleUsedInGroupContext = false;
		
		// the rule is used in group context if the current workflow
		// has an owner which is not a user
		if (correspondingDialog.getDrawSurface().getCurrentWorkflowTreeNode() != null) {
			String currentWorkflowName = correspondingDialog.getDrawSurface().getCurrentWorkflowTreeNode().getWorkflow().getName();
			WorkflowAndModuleOwner wfOwner = ServerWorkflows.getInstance().getOwner(currentWorkflowName);
			// A workflow without a known owner also counts as user context.
			ruleUsedInGroupContext = (wfOwner != null && !wfOwner.isUser());
		}
		
		decisionRulePanel = new TWFDecisionRulePanel(
				correspondingDialog.getDrawSurface().getCurrentWorkflowIdentifier().getWorkflowTag(), 
				ruleUsedInGroupContext, correspondingDialog);
		
		decisionRulePanel.setVisible(false);
		
		useDecisionRuleButton = IBISComponentFactory.createButton(
				getLangString("DeMultiplexerEditorPanel.UseBusinessRule")).withName("UseDecisionRule");
		
		useDecisionRuleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				conditionComponentsPane.setVisible(false);
				decisionRulePanel.setVisible(true);
				checkButtonsVisibility();
				
				// With null as both old and new value, java.beans always delivers the event, so
				// listeners are notified on every change.
				firePropertyChange(EVENT_CONDITIONS_MODIFICATION, null, null);
			}
		});
		
		removeDecisionRuleUsageButton = IBISComponentFactory.createButton(
				getLangString("DeMultiplexerEditorPanel.RemoveBusinessRuleUsage")).withName("RemoveDecisionRuleUsage");
		
		removeDecisionRuleUsageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				conditionComponentsPane.setVisible(true);
				decisionRulePanel.setVisible(false);
				checkButtonsVisibility();
				
				firePropertyChange(EVENT_CONDITIONS_MODIFICATION, null, null);
			}
		});
		removeDecisionRuleUsageButton.setVisible(false);
		
		buttonsPanel = new JPanel();		
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

		buttonsPanel.add(addConditionButton);
		
		// When decision rules are disabled, the rule buttons and panel are never added to the
		// layout. isDecisionRuleConfiguration then always reports false.
		if (decisionRulesEnabled) {
			buttonsPanel.add(useDecisionRuleButton);
			buttonsPanel.add(removeDecisionRuleUsageButton);
		}
		
		this.add(operatorPanel);
		this.add(conditionComponentsPane);
		
		if (decisionRulesEnabled) {
			this.add(decisionRulePanel);
		}
		this.add(buttonsPanel);
	}
	
	
	/**
	 * Returns whether this ConditionsComponent is able to be modified.
	 * If it is not able, this component is readonly.
	 * 
	 * @return
	 * 		<ul>
	 * 			<li><code>true</code> --- if this ConditionsComponent is in interactive mode</li>
	 * 			<li><code>false</code> --- if this ConditionsComponent is readonly</li>
	 * 		</ul> 
	 */
	public boolean isEditable() {
		return editable;
	}


	/**
	 * Sets, whether the content of this ConditionsComponent
	 * may be modified.
	 * 
	 * @param editable
	 * 			<ul>
	 * 				<li>
	 * <code>true</code> --- if this ConditionsComponent shall be
	 * able to modify.
	 * 				</li>
	 * 				<li>
	 * <code>false</code> --- if this ConditionsComponent shall be
	 * 							readonly
	 *              </li>
	 * 			</ul>
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		
		// In rule mode only the rule panel is toggled. Conditions kept in the hidden pane keep
		// their previous editable state.
		if (isDecisionRuleConfiguration()) {
			decisionRulePanel.setEnabled(editable);
		}
		else {
			ComponentUtils.setEnableComponents(conjunctionBox, editable);
			
			for (int x = 0; x < conditionComponentsPanel.getComponentCount(); ++x) {
				// The cast relies on conditionComponentsPanel holding only ConditionComponent
				// instances. Any other child added there fails here, in validateComponent and in
				// saveConditionToPropertyHandler.
				ConditionComponent currCondition = (ConditionComponent) conditionComponentsPanel.getComponent(x);
				currCondition.setEditable(editable);
			}
		}

		// Read-only mode hides all modifying buttons rather than disabling them.
		this.buttonsPanel.setVisible(editable);
	}

	/**
	 * Implementation for the action of the Add Condition button.
	 * 
	 * @param evt
	 * 			 The event fired.
	 */
	public void addConditionButtonClicked(ActionEvent evt) {

		// Deselecting at once makes the toggle button behave like a push button.
		addConditionButton.setSelected(false);
		conditionComponentsPanel.add(createConditionComponent());

		checkConditionsOperatorVisibility();	
		checkButtonsVisibility();

		revalidate();
		repaint();
		
		firePropertyChange(EVENT_CONDITIONS_MODIFICATION, null, null);
	}
	
	
	/**
	 * Creates a new ConditionComponent.
	 * 
	 * @return the created ConditionComponent.
	 */
	public ConditionComponent createConditionComponent() {
		
		final ConditionComponent cond = new ConditionComponent(correspondingDialog, variableDefinitions);
		// Each condition's delete button removes exactly the component it was created with.
		cond.getDeleteConditionButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {

				conditionComponentsPanel.remove(cond);

				checkConditionsOperatorVisibility();
				checkButtonsVisibility();

				revalidate();
				repaint();
				
				firePropertyChange(EVENT_CONDITIONS_MODIFICATION, null, null);
			}
		});
		
		return cond;
	}

	
	/**
	 * Controls the visibility of the conditions operator panel. That panel is only visible,
	 * when the number of condition components is at least 2.
	 */
	private void checkConditionsOperatorVisibility() {		
		// Called after every add, remove and load so the conjunction choice appears only for two
		// or more conditions.
		operatorPanel.setVisible(conditionComponentsPanel.getComponentCount() >= 2);
	}
	
	
	/**
	 * Controls the visibility of all the buttons contained in this component.
	 */
	private void checkButtonsVisibility() {
		if (isDecisionRuleConfiguration()) {
			addConditionButton.setVisible(false);
			
			useDecisionRuleButton.setVisible(false);
			removeDecisionRuleUsageButton.setVisible(true);
		}
		else {
			addConditionButton.setVisible(true);
			
			// Switching to a rule is offered only while there are no conditions, so a rule never
			// hides conditions the user added.
			useDecisionRuleButton.setVisible(hasNoConfiguredConditions());
			removeDecisionRuleUsageButton.setVisible(false);
		}
	}
	
	
	/**
	 * Returns whether either a decision rule or at least one condition
	 * is configured.
	 * 
	 * @return
	 * 		<ul>
	 * 			<li><code>true</code>, if a decision rule or at least one condition is configured</li>
	 * 			<li><code>false</code>, if neither a decision rule nor a condition is configured</li>
	 * 		</ul>
	 */
	public boolean isConfigured() {
		return (isDecisionRuleConfiguration() || !hasNoConfiguredConditions());
	}
	
	
	/**
	 * Returns whether no condition configured in this ConditionsComponent.
	 * 
	 * @return
	 * 		<ul>
	 * 			<li><code>true</code>, if no condition component is contained</li>
	 * 			<li><code>false</code>, if at least one condition component is contained.</li>
	 * 		</ul>
	 */
	public boolean hasNoConfiguredConditions() {
		return (conditionComponentsPanel.getComponentCount() == 0);
	}
	
	
	/**
	 * Returns whether a decision rule is configured within this component.
	 * 
	 * @return
	 * 			<ul>
	 * 				<li><code>true</code>, if decision rules are enabled
	 * 				and the decision rule panel is shown</li>
	 * 				<li><code>false</code>, otherwise.</li>
	 * 			</ul>
	 */
	public boolean isDecisionRuleConfiguration() {
		// The visibility of the rule panel is the mode flag itself. Anything that hides or shows
		// decisionRulePanel switches between rule mode and condition mode. With rules disabled
		// this is always false.
		return (decisionRulesEnabled && decisionRulePanel.isVisible());
	}
	
	
	/**
	 * Loads the conditions from the given properties into the form.
	 * 
	 * @param deMuxInputPropValue
	 * 			The value of the DeMuxInput property.
	 * @param decisionRulePropValue
	 * 			The property value (taken from the value of the property
	 * 			whose name ends with <code>&quot;@@@RoutingRule&quot;</code>.
	 */
	public void loadProperties(String deMuxInputPropValue,
			String decisionRulePropValue) {

		// Both views are hidden and emptied first, so nothing from a previous load survives. The
		// views are then re-shown only for what the new values contain.
		conditionComponentsPane.setVisible(false);
		decisionRulePanel.setVisible(false);
		
		conditionComponentsPanel.removeAll();
		decisionRulePanel.clear();

		if (StringUtil.isSet(deMuxInputPropValue)) {
			
			conditionComponentsPane.setVisible(true);
			
			// Both separators are tried and whichever gives more parts wins. For example,
			// "a@@@OR@@@b" gives 1 AND part and 2 OR parts, so OR is selected. On a tie, such as a
			// single condition with no separator, AND is selected. Mixed separators are not split
			// further: the losing separator stays inside the parts.
			List<String> condParts1 = StringUtil.explode("@@@AND@@@", deMuxInputPropValue);
			List<String> condParts2 = StringUtil.explode("@@@OR@@@", deMuxInputPropValue);
			
			List<String> condParts = null;
			if (condParts1.size() >= condParts2.size()) {
				condParts = condParts1;
				conjunctionBox.setSelectedItem("AND");
			}
			
			else {
				condParts = condParts2;
				conjunctionBox.setSelectedItem("OR");
			}
						
			for (String condPart : condParts) {
				ConditionComponent cond = createConditionComponent();
				
				// Parts that setConditionString rejects are dropped without a warning. Saving
				// after such a load writes back only the accepted conditions.
				if (cond.setConditionString(condPart)) {
					conditionComponentsPanel.add(cond);
				}
			}
		}		
		checkConditionsOperatorVisibility();
		
		// The rule panel is shown even if the UUID cannot be parsed. In that case the component
		// stays in rule mode with an empty rule panel.
		if (decisionRulesEnabled && StringUtil.isSet(decisionRulePropValue)) {
			decisionRulePanel.setVisible(true);
			
			String repositoryRuleUUID = getRoutingRuleUUIDFromConfigPropertyValue(decisionRulePropValue);
			
			if (repositoryRuleUUID != null) {
				decisionRulePanel.loadBpmRule(repositoryRuleUUID);
			}
			else {
				Tracer.warn("Illegal content of 'RoutingRule' property: " + decisionRulePropValue);
			}
		}
		
		// The conditions pane is shown whenever no rule is active, even for empty input, so the
		// user can still add conditions.
		if (!isDecisionRuleConfiguration()) {
			conditionComponentsPane.setVisible(true);
		}
		
		checkButtonsVisibility();
	}
	

	/**
	 * Saves the properties from the conditions into the given property handler.
	 * 
	 * @param toPropertyHandler
	 * 			The property handler, where the properties will be saved to.
	 * 			Note that the existing properties DeMuxInput and RoutingRule 
	 * 			- (associated with the parameter <code>propertyNameOfCurrentObject</code>)
	 * 			will always be removed!
	 * @param propertyNameOfCurrentObject
	 * 			 The name of the property that currently being processed.
	 */
	public void saveProperties(IBISPropertyHandler toPropertyHandler,
			String propertyNameOfCurrentObject) {

		// both the DeMuxInput and the RoutingRule property are removed
		// first, so that only the currently active configuration is stored
		toPropertyHandler.removeProperty(propertyNameOfCurrentObject + "@@@DeMuxInput");
		// Removing both properties before writing keeps exactly one of DeMuxInput and RoutingRule
		// in the handler, matching the active mode.
		toPropertyHandler.removeProperty(propertyNameOfCurrentObject + "@@@RoutingRule");		
		
		if (isDecisionRuleConfiguration()) {
			saveDecisionRuleToPropertyHandler(toPropertyHandler, propertyNameOfCurrentObject);
		}
		else {
			saveConditionToPropertyHandler(toPropertyHandler, propertyNameOfCurrentObject);
		}
	}
	
	
	/**
	 * Saves the configured conditions into the property handler.
	 * 
	 * @param toPropertyHandler
	 * 			Property handler to save property to.
	 * @param propertyNameOfCurrentObject
	 * 			Property name
	 */
	private void saveConditionToPropertyHandler(IBISPropertyHandler toPropertyHandler,
			String propertyNameOfCurrentObject) {
		
		List<String> parts = new ArrayList<String>();
		
		for (int i = 0; i < conditionComponentsPanel.getComponentCount(); i++) {
			ConditionComponent currCondition = (ConditionComponent) conditionComponentsPanel.getComponent(i);

			String currConditionString = currCondition.getConditionString();
			if (currConditionString != null) {
				parts.add(currConditionString);
			}
		}

		// The separator is built from the combo item text, so "AND" and "OR" must match the
		// separators parsed in loadProperties. Example: conditions "x" and "y" with OR give
		// "x@@@OR@@@y". Null condition strings are skipped. The property is written only when
		// StringUtil.isSet accepts the result, so with no conditions it stays removed.
		String deMuxInputPropValue = StringUtil.implode("@@@" + conjunctionBox.getSelectedItem() + "@@@", 
				parts.toArray());
		
		if (StringUtil.isSet(deMuxInputPropValue)) {
			toPropertyHandler.setProperty(propertyNameOfCurrentObject + 
					"@@@DeMuxInput", deMuxInputPropValue);
		}
		
		// getXPathNamespaces must not return null. The map is stored under the fixed name
		// "namespacesMap", not under the per-object prefix. Because saveProperties never removes
		// it, an empty map leaves any earlier value in place.
		Map<String, String> xPathNamespaces = correspondingDialog.getXPathNamespaces();
		// If someone provided namespace definitions 
		if (!xPathNamespaces.isEmpty()) {
		toPropertyHandler.setProperty(MapProperty.valueOf("namespacesMap", 
				xPathNamespaces));
		}
	}
	
	
	/**
	 * Saves the configuration of business rules into the propertyhandler.
	 * 
	 * @param toPropertyHandler
	 * 			Property handler to save property to.
	 * @param propertyNameOfCurrentObject
	 * 			Property name
	 */
	private void saveDecisionRuleToPropertyHandler(IBISPropertyHandler toPropertyHandler, 
			String propertyNameOfCurrentObject) {
		
		String ruleUUID = decisionRulePanel.getSelectedRuleUUID();
		// With no rule selected, nothing is written. Since both properties were removed
		// beforehand, the object then has neither a rule nor conditions.
		if (ruleUUID != null) {
			// The execute-on mode is always "DATA" and the parameter is always empty. The value
			// therefore has the three-part layout that getRoutingRuleUUIDFromConfigPropertyValue
			// expects, e.g. "<uuid>@@@DATA@@@".
			String executeOnMode = "DATA";
			String executeOnParam = "";
			
			// the RoutingRule property value is made up of the rule UUID,
			// the execute-on mode and the execute-on parameter
			String routingRulePropValue = ruleUUID + "@@@" + executeOnMode
					+ "@@@" + executeOnParam;
			
			toPropertyHandler.setProperty(propertyNameOfCurrentObject + "@@@RoutingRule", routingRulePropValue);
		}
	}
	

	/**
	 * Validates whether each condition component within the ConditionsComponent
	 * is configured in a correct way.
	 * 
	 * @return
	 * 			<ul>
	 * 				<li>
	 * <code>true</code>, if each condition component
	 *              is configured correctly.
	 * 				</li>
	 * 				<li>
	 * <code>false</code>, if one or more condition are
	 *              configured wrongly.
	 * 				</li>
	 * 			</ul>
	 */
	public boolean validateComponent() {
		
		for (int x = 0; x < conditionComponentsPanel.getComponentCount(); ++x) {
			// Checking stops at the first invalid condition.
			ConditionComponent comp = (ConditionComponent) conditionComponentsPanel.getComponent(x);
			if (!comp.validateComponent()) {
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Returns whether the name of the given property is the one of
	 * the property where the information about the DecisionRule
	 * is stored.
	 * 
	 * @param propertyName
	 * 			The name of the property
	 * 
	 * @return
	 * 			<ul>
	 * 				<li>
	 * <code>true</code>, if the name of the property is the one where
	 * 				DecisionRule-information is stored in connection property dialog.
	 * 				</li>
	 * 				<li>
	 * <code>false</code>, if the name of the property is <b>not</b> the one where
	 * 				DecisionRule-information is stored in connection property dialog.
	 * 				</li>
	 * 			</ul>
	 */
	public static boolean isRoutingRuleConfigPropertyName(String propertyName) {
		// A null propertyName throws a NullPointerException.
		return propertyName.endsWith("@@@RoutingRule");
		
	}
	
	
	/**
	 * Returns the UUID of the so called &quot;DecisionRule&quot;
	 * for the given property value.
	 * 
	 * @param propertyValue
	 * 			the value to analyze.
	 * 
	 * @return
	 * 			the UUID of the decision rule or <code>null</code>,
	 * 			if <code>propertyValue</code> does not contain three parts
	 * 			separated by 3 * &quot;@&quot;.
	 */
	public static String getRoutingRuleUUIDFromConfigPropertyValue(String propertyValue) {
		// Anything other than exactly three parts yields null, including a UUID that itself
		// contains "@@@".
		List<String> parts = StringUtil.explode("@@@", propertyValue);
		
		if (parts.size() == 3) {
			return parts.get(0);
		}
		
		return null;
	}
	
	
	/**
	 * Returns the UUID of the business rule which is configured
	 * to be used for deciding where to target the instance.
	 * 
	 * @param connectionLine 
	 * 			connection line within a workflow.
	 * 
	 * @return
	 * 			<ul>
	 * 				<li>UUID of the configured business rule, IF configured to use business rule.</li>
	 * 				<li><code>null</code>, IF connection line analysed is not configured to use
	 * 				a business rule for decision of where to target the instance.</li>
	 * 			</ul>
	 */
	public static String getRoutingRuleUUIDUsedInConnectionLine(ConnectionLine connectionLine) {
		DrawElement source = connectionLine.getSource();
		DrawElement target = connectionLine.getTarget();
		
		TechnicalWorkflowDrawElementValue sourceValue = null;	
		
		// A source anchored to an element takes its properties from the parent element's value.
		if (source instanceof AnchoredDrawElement) {
			sourceValue = (TechnicalWorkflowDrawElementValue) ((AnchoredDrawElement) source).getParent().getDrawElementValue();
			
		} else {
			sourceValue = (TechnicalWorkflowDrawElementValue) source.getDrawElementValue();	
		}
		
		TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue) target.getDrawElementValue();
		
		// The target value's ID is overwritten with the parent's ID. This mutates the value object
		// of the drawn element, not a copy made here.
		if (target instanceof AnchoredDrawElement) {
			TechnicalWorkflowDrawElementValue targetParentValue = (TechnicalWorkflowDrawElementValue) 
					((AnchoredDrawElement) target).getParent().getDrawElementValue();
			
			// take over the ID of the parent element's value
			targetValue.setId(targetParentValue.getId());
		}
		
		
		if (targetValue != null) {
			// Per-target properties are keyed by the decorated module name of the target, so the
			// lookup must use the same decoration used when saving.
			String moduleKey = ModulePropertiesHelper
					.getDecoratedModuleName(targetValue);

			IBISProperty otherwiseProperty = sourceValue
					.getProperties().get("DefaultOutput");

			// If this connection is not the "Otherwise"-connection of
			// the Plexer/DeMultiplexer
			if (otherwiseProperty == null
					|| !(otherwiseProperty).getStringValue().equals(
							moduleKey)) {
				IBISProperty ruleUsageConfigProperty = sourceValue
						.getProperties().get(moduleKey + "@@@RoutingRule");
				
				if (ruleUsageConfigProperty != null) {
					return getRoutingRuleUUIDFromConfigPropertyValue(
							ruleUsageConfigProperty.getStringValue());
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Sets the XPath namespaces map in the corresponding dialog.
	 * 
	 * @param conditionNamespaceMap
	 * 			condition namespace map to set.
	 */
	public void setXPathNamespaces(Map<String, String> conditionNamespaceMap) {
		correspondingDialog.setXPathNamespaces(conditionNamespaceMap);
	}

	@Override
	public String getComponentName() {
		return "Conditions";
	}
}
