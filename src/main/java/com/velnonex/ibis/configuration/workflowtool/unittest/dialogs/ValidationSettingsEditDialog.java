/*
 * Shows and edits how one unit test breakpoint is validated: a "validate always as success"
 * checkbox, four tabbed checkbox group panels for compare, conditions, schema and XSLT validation,
 * and an "ignore missing breakpoint" checkbox with an info note. The constructor builds the
 * dialog, whose input pane creates the panels, and then prepareComponents loads the breakpoint's
 * current settings into them. The checkbox listeners keep the enabled state of the panels
 * consistent with the always-success checkbox and with each panel's own checkbox. On confirmation,
 * validateDialog checks every selected panel and only then calls saveDialog, which clears the
 * breakpoint's validations and writes back those from the selected panels.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.GradientDescriptionPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.dialogs.ConditionsComponent;
import com.velnonex.ibis.configuration.workflowtool.dialogs.PlexerBaseDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointCompareValidation;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointSchemaValidation;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointXSLTValidation;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This dialog is used to edit settings of a validation rule of a unittest breakpoint.
 * For each breakpoint in a unit test case the response of the related workflow is validated via a comparison,
 * XPath conditions, a schema, an XSLT script, or it is always validated as success.
 */
public class ValidationSettingsEditDialog extends PlexerBaseDialog
{
	/**
	 * Preferred size in pixels, applied in the constructor after the dialog has been built.
	 */
	private static final int DIALOG_WIDTH = 670;
	private static final int DIALOG_HEIGHT = 500;

	/** State of the breakpoint */
	private UnitTestBreakPoint breakPoint;

	/** Components */
	private IBISJTabbedPane tabbedPane;
	/**
	 * The component and panel fields are assigned only while the input pane is created, so they
	 * stay null until then.
	 */
	private ConditionsComponent conditionsComponent = null;
	private XSLTValidationsComponent xsltValidationsComponent = null;
	private SchemaValidationsComponent schemaValidationsComponent = null;
	private CompareValidationsComponent compareValidationsComponent = null;
	private CheckBoxedGroupPanel xsltPanel = null;
	private CheckBoxedGroupPanel schemaPanel = null;
	private CheckBoxedGroupPanel conditionPanel = null;
	private CheckBoxedGroupPanel comparePanel = null;
	private IBISJCheckBox ckbValidateAlwaysAsSuccess;
	private IBISJCheckBox ckbIgnoreBreakPoint;
	/**
	 * Starts hidden and is shown the first time the ignore checkbox becomes selected; no code here
	 * hides it again.
	 */
	private GradientDescriptionPanel ignoreBreakPointInfoLabel;

	/**
	 * prepareComponents must run after buildDialog because it reads the panel fields that the
	 * input pane creates.
	 */
	public ValidationSettingsEditDialog(UnitTestBreakPoint breakPoint, DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement, IBISPropertyHandler propertyHandler)
	{
		super(drawSurface, drawElement, propertyHandler);
		this.breakPoint = breakPoint;

		buildDialog();

		setPreferredSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));

		prepareComponents();
	}

	/**
	 * The checkbox listener reads the comparePanel field, which the caller assigns only after this
	 * returns, so the checkbox must not change state before that assignment. Toggling it
	 * re-applies the content enabled state and calls updateContent on the compare component.
	 */
	private CheckBoxedGroupPanel createCompareValidationPanel()
	{
		String title = getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.compare");
		CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(title)
		{
			@Override
			public String getComponentName()
			{
				return "CompareValidation";
			}
		};

		// Each panel builds its own variable definitions from the current workflow, the draw
		// surface and the draw element.
		I_Workflow currentWorkflow = this.drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
		CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow, this.drawSurface, this.drawElement);
		this.compareValidationsComponent = new CompareValidationsComponent(this.drawSurface, this.drawElement, currentVariableDefinitions);
		// A modification event can change the component's rows, so it is laid out and repainted
		// again.
		this.compareValidationsComponent.addPropertyChangeListener("event_compare_modification", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				ValidationSettingsEditDialog.this.compareValidationsComponent.invalidate();
				ValidationSettingsEditDialog.this.compareValidationsComponent.revalidate();
				ValidationSettingsEditDialog.this.compareValidationsComponent.repaint();
			}
		});
		panel.addAsRow(this.compareValidationsComponent);
		// Content starts disabled; prepareComponents later selects the checkbox from the
		// breakpoint state.
		panel.setContentEnabled(false);
		//in order to enable or disable the components of the groupPanel depending on the checkbox
		panel.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				ValidationSettingsEditDialog.this.comparePanel.setContentEnabledOrDisabled();
				ValidationSettingsEditDialog.this.compareValidationsComponent.updateContent();
			}
		});
		return panel;
	}

	private CheckBoxedGroupPanel createConditionValidationPanel()
	{
		String title = getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.Condition");
		CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(title)
		{
			@Override
			public String getComponentName()
			{
				return "ConditionValidation";
			}
		};

		//add conditions panel
		I_Workflow currentWorkflow = this.drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
		CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow, this.drawSurface, this.drawElement);
		// The dialog itself is passed as the owner of the conditions component.
		this.conditionsComponent = new ConditionsComponent(this, currentVariableDefinitions, false);
		this.conditionsComponent.addPropertyChangeListener("ConditionModification", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				ValidationSettingsEditDialog.this.conditionsComponent.invalidate();
				ValidationSettingsEditDialog.this.conditionsComponent.revalidate();
				ValidationSettingsEditDialog.this.conditionsComponent.repaint();
			}
		});
		// Besides disabling the panel content, the conditions component is also disabled
		// recursively; prepareComponents enables it again only when the breakpoint validates by
		// conditions.
		ComponentUtils.setEnableComponents(this.conditionsComponent, false);

		panel.addAsRow(this.conditionsComponent);
		panel.setContentEnabled(false);

		//in order to enable or disable the components of the groupPanel depending on the checkbox
		panel.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				// Unlike the compare and schema panels, no content refresh follows the toggle
				// here.
				ValidationSettingsEditDialog.this.conditionPanel.setContentEnabledOrDisabled();
			}
		});

		return panel;
	}

	/**
	 * Builds one row layout: the always-success checkbox, the tabbed pane with the four validation
	 * panels, the ignore checkbox, and the hidden info note.
	 */
	@Override
	protected JComponent createInputPane()
	{
		String title = getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.ValidateAlwaysAsSuccess");
		this.ckbValidateAlwaysAsSuccess = IBISComponentFactory.createCheckBox(title)
				.withName("ValidateAlwaysAsSuccess");
		//to take immediate effect of changed state of checkbox on panels
		this.ckbValidateAlwaysAsSuccess.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				//everything else is enabled only if the checkbox is not selected
				boolean enable = !ValidationSettingsEditDialog.this.ckbValidateAlwaysAsSuccess.isSelected();
				// The ignore-missing setting only matters when the breakpoint is not always
				// treated as success, so it follows the same enable flag.
				ValidationSettingsEditDialog.this.ckbIgnoreBreakPoint.setEnabled(enable);
				
				//enable or disable the checkboxes of the group panels
				ValidationSettingsEditDialog.this.comparePanel.getCheckBox().setEnabled(enable);
				
				ValidationSettingsEditDialog.this.conditionPanel.getCheckBox().setEnabled(enable);
				
				ValidationSettingsEditDialog.this.schemaPanel.getCheckBox().setEnabled(enable);
				
				ValidationSettingsEditDialog.this.xsltPanel.getCheckBox().setEnabled(enable);
				
				// When re-enabling, each panel restores its content from its own checkbox, so a
				// panel whose checkbox is unchecked stays disabled; when disabling, all content is
				// forced off whatever the panel checkboxes say.
				if(enable)
				{
					ValidationSettingsEditDialog.this.comparePanel.setContentEnabledOrDisabled();
					ValidationSettingsEditDialog.this.conditionPanel.setContentEnabledOrDisabled();
					ValidationSettingsEditDialog.this.schemaPanel.setContentEnabledOrDisabled();
					ValidationSettingsEditDialog.this.xsltPanel.setContentEnabledOrDisabled();
					
				}
				else
				{
					ValidationSettingsEditDialog.this.comparePanel.setContentEnabled(enable);
					ValidationSettingsEditDialog.this.conditionPanel.setContentEnabled(enable);
					ValidationSettingsEditDialog.this.schemaPanel.setContentEnabled(enable);
					ValidationSettingsEditDialog.this.xsltPanel.setContentEnabled(enable);
				}
			}
		});

		title = getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.IgnoreMissingBreakPoint");
		this.ckbIgnoreBreakPoint = IBISComponentFactory.createCheckBox(title)
				.withName("IgnoreBreakPoint");
		this.ckbIgnoreBreakPoint.addItemListener(new ItemListener()
		{

			@Override
			public void itemStateChanged(ItemEvent e)
			{
				// Only the change to SELECTED shows the note; deselecting the checkbox leaves it
				// visible.
				if(e.getStateChange() == ItemEvent.SELECTED && ! ValidationSettingsEditDialog.this.ignoreBreakPointInfoLabel.isVisible())
				{
					ValidationSettingsEditDialog.this.ignoreBreakPointInfoLabel.setVisible(true);
				}
			}
		});
		// The panels must exist before the tabbed pane is filled and before any checkbox listener
		// fires, since those listeners use these fields.
		this.comparePanel = createCompareValidationPanel();
		this.conditionPanel = createConditionValidationPanel();
		this.schemaPanel = createSchemaValidationPanel();
		this.xsltPanel = createXSLTValidationPanel();

		// create the TabbedPane		
		this.tabbedPane = IBISComponentFactory.createTabbedPane(SwingConstants.TOP)
				.withName("ValidationTypes");
		
		// Tab order is compare, conditions, schema, XSLT; validateDialog checks the panels in the
		// same order.
		this.tabbedPane.add(getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.compare"), this.comparePanel);
		this.tabbedPane.add(getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.conditions"), this.conditionPanel);
		this.tabbedPane.add(getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.schema"), this.schemaPanel);
		this.tabbedPane.add(getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.xsltscript"), this.xsltPanel);

		JPanel panel = new JPanel(new RowLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(this.ckbValidateAlwaysAsSuccess);
		panel.add(this.tabbedPane);
		panel.add(this.ckbIgnoreBreakPoint);
		
		this.ignoreBreakPointInfoLabel = 
				new GradientDescriptionPanel(
						getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Info.IgnoreMissingBreakPoint"));
		// Hidden until the ignore checkbox is selected by the user or by prepareComponents.
		this.ignoreBreakPointInfoLabel.setVisible(false);
		panel.add(this.ignoreBreakPointInfoLabel);

		return panel;
	}

	private CheckBoxedGroupPanel createSchemaValidationPanel()
	{
		String title = getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.schema");
		CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(title)
		{
			@Override
			public String getComponentName()
			{
				return "SchemaValidation";
			}
		};

		I_Workflow currentWorkflow = this.drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
		CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow, this.drawSurface, this.drawElement);
		this.schemaValidationsComponent = new SchemaValidationsComponent(this.drawSurface, this.drawElement, currentVariableDefinitions);
		this.schemaValidationsComponent.addPropertyChangeListener("SchemaValidationModification", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				ValidationSettingsEditDialog.this.schemaValidationsComponent.invalidate();
				ValidationSettingsEditDialog.this.schemaValidationsComponent.revalidate();
				ValidationSettingsEditDialog.this.schemaValidationsComponent.repaint();
			}
		});
		panel.addAsRow(this.schemaValidationsComponent);
		panel.setContentEnabled(false);
		//in order to enable or disable the components of the groupPanel depending on the checkbox
		panel.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				ValidationSettingsEditDialog.this.schemaPanel.setContentEnabledOrDisabled();
				ValidationSettingsEditDialog.this.schemaValidationsComponent.updateContent();
			}
		});
		return panel;
	}

	private CheckBoxedGroupPanel createXSLTValidationPanel()
	{
		CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.xsltscript"))
		{
			@Override
			public String getComponentName()
			{
				return "XSLTValidation";
			}
		};

		// Create the components of the panel
		I_Workflow currentWorkflow = this.drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
		CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow, this.drawSurface, this.drawElement);
		this.xsltValidationsComponent = new XSLTValidationsComponent(this.drawSurface, this.drawElement, currentVariableDefinitions);
		this.xsltValidationsComponent.addPropertyChangeListener("XSLTValidationModification", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				ValidationSettingsEditDialog.this.xsltValidationsComponent.invalidate();
				ValidationSettingsEditDialog.this.xsltValidationsComponent.revalidate();
				ValidationSettingsEditDialog.this.xsltValidationsComponent.repaint();
			}
		});
		panel.addAsRow(this.xsltValidationsComponent);
		// After building the dialog disable content panel
		panel.setContentEnabled(false);
		
		//in order to enable or disable the components of the groupPanel depending on the checkbox
		panel.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				ValidationSettingsEditDialog.this.xsltPanel.setContentEnabledOrDisabled();
			}
		});

		return panel;
	}

	@Override
	protected String getDialogDescription()
	{
		return getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.description");
	}

	@Override
	protected String getDialogTitle()
	{
		return getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.title");
	}

	@Override
	protected JComponent getFirstFocusComponent()
	{
		return null;
	}

	/**
	 * This version is also stored on the breakpoint when condition validation is saved.
	 */
	@Override
	protected String getXPathVersion()
	{
		return "3.1";
	}

	@Override
	protected String getXPathVersionOriginDescription()
	{
		return "";
	}

	/**
	 * Loads XSLT, schema, conditions and compare in that order, and each active type selects its
	 * own tab, so the last active one stays visible: with schema and conditions active, the
	 * conditions tab is shown. The always-success checkbox is set last, so its listener can
	 * disable the panels after they have been filled.
	 */
	protected void prepareComponents()
	{
		//check check boxes and if necessary activates panels

		//1.XSLT
		this.xsltPanel.setSelected(this.breakPoint.isValidationByXsltScript());
		if(this.breakPoint.isValidationByXsltScript())
		{
			this.xsltValidationsComponent.setOperator(this.breakPoint.getXsltConditionOperator());
			this.xsltValidationsComponent.setXSLTValidations(this.breakPoint.getXsltValidations());
			
			//Activate 
			this.tabbedPane.setSelectedComponent(this.xsltPanel);
		}
		
		//2.Schema
		this.schemaPanel.setSelected(this.breakPoint.isValidationBySchema());
		if(this.breakPoint.isValidationBySchema())
		{
			this.schemaValidationsComponent.setOperator(this.breakPoint.getSchemaConditionOperator());
			this.schemaValidationsComponent.setBreakPoint(this.breakPoint);
			
			//Activate 
			this.tabbedPane.setSelectedComponent(this.schemaPanel);
			
		}
		
		//3.Conditions		
		this.conditionsComponent.loadProperties(this.breakPoint.getConditionsString(), null);
		// Conditions and namespaces are loaded even when condition validation is off, so the
		// component shows the stored values while disabled.
		this.conditionsComponent.setXPathNamespaces(this.breakPoint.getConditionNamespaceMap());
		// A single condition row is added when none is stored, so the user has a row to start
		// from.
		if(this.conditionsComponent.hasNoConfiguredConditions())
		{
			//add a first condition if none is configured
			this.conditionsComponent.addConditionButtonClicked(null);
		}
		// The component's enabled state follows the breakpoint flag, matching the initial
		// disabling in createConditionValidationPanel.
		ComponentUtils.setEnableComponents(this.conditionsComponent, this.breakPoint.isValidationByConditions());
		if(this.breakPoint.isValidationByConditions())
		{
			//check the check box
			this.conditionPanel.setSelected(this.breakPoint.isValidationByConditions());
			
			//Activate 
			this.tabbedPane.setSelectedComponent(this.conditionPanel);
		}

		//4.Compare
		this.comparePanel.setSelected(this.breakPoint.isValidationByCompare());
		if(this.breakPoint.isValidationByCompare())
		{
			// Operator, comparisons and whitespace check are loaded only when compare validation
			// is active.
			this.compareValidationsComponent.setOperator(this.breakPoint.getComparisonConditionOperator());
			this.compareValidationsComponent.setCompareValidations(this.breakPoint.getComparison());
			this.compareValidationsComponent.setWhitespaceCheck(this.breakPoint.getComparisonWhitespaceCheck());
			
			//Activate 
			this.tabbedPane.setSelectedComponent(this.comparePanel);
		}
		
		//5.Ignore Break Point
		this.ckbIgnoreBreakPoint.setSelected(this.breakPoint.getIgnoreMissingBreakpoint());
		
		//6. If Validate Always As Success is set the conditions in this dialog are not validated
		this.ckbValidateAlwaysAsSuccess.setSelected(this.breakPoint.getValidateAlwaysAsSuccess());
	}

	/**
	 * Sets all four panels, their components recursively, and both checkboxes to the same state,
	 * with no regard to the checkbox dependencies the listeners maintain.
	 */
	public void setDialogEnabled(boolean enabled)
	{
		// Enable or disable all panels and checkboxes
		this.schemaPanel.setEnabled(enabled);
		ComponentUtils.setEnableComponents(this.schemaValidationsComponent, enabled);
		this.conditionPanel.setEnabled(enabled);
		ComponentUtils.setEnableComponents(this.conditionsComponent, enabled);
		this.xsltPanel.setEnabled(enabled);
		ComponentUtils.setEnableComponents(this.xsltValidationsComponent, enabled);
		this.comparePanel.setEnabled(enabled);
		ComponentUtils.setEnableComponents(this.compareValidationsComponent, enabled);
		this.ckbIgnoreBreakPoint.setEnabled(enabled);
		this.ckbValidateAlwaysAsSuccess.setEnabled(enabled);
	}

	/**
	 * When always-success is selected no panel is checked at all; otherwise at least one panel
	 * must be selected and every selected panel must pass its own check. The first failing panel,
	 * in the order compare, conditions, schema, XSLT, becomes the visible tab and false is
	 * returned without saving.
	 */
	@Override
	protected boolean validateDialog()
	{
		//check that if "validateAlwaysAsSuccess" is not checked --> conditions have to be checked in detail
		if(! this.ckbValidateAlwaysAsSuccess.isSelected())
		{
			// With none of the four panels selected, a validation error is shown and nothing is
			// saved.
			if(isNoPanelSelected())
			{
				String message = getLangString("UnitTests.TestCase.BreakPoint.Dialog.Error.NoPanelSelected");
				showValidationErrorMessage(message);
				return false;
			}

			if(this.comparePanel.isSelected() && !this.compareValidationsComponent.validateComponent())
			{
				this.tabbedPane.setSelectedComponent(this.comparePanel);
				return false;
			}

			if(this.conditionPanel.isSelected() && !this.conditionsComponent.validateComponent())
			{
				this.tabbedPane.setSelectedComponent(this.conditionPanel);
				return false;
			}

			if(this.schemaPanel.isSelected() && !this.schemaValidationsComponent.validateComponent())
			{
				this.tabbedPane.setSelectedComponent(this.schemaPanel);
				return false;
			}

			if(this.xsltPanel.isSelected() && !this.xsltValidationsComponent.validateComponent())
			{
				this.tabbedPane.setSelectedComponent(this.xsltPanel);
				return false;
			}
		}

		// Save dialog
		saveDialog(this.breakPoint);

		return true;
	}

	protected void showValidationErrorMessage(String message)
	{
		IBISMessage.getInstance().showError(this, message);
	}

	/**
	 * @return true if no group panel is selected
	 */
	private boolean isNoPanelSelected()
	{
		// The four checks run in tab order, and the first selected panel found ends the search.
		if(this.comparePanel.isSelected())
		{
			return false;
		}
		if(this.conditionPanel.isSelected())
		{
			return false;
		}
		if(this.schemaPanel.isSelected())
		{
			return false;
		}
		if(this.xsltPanel.isSelected())
		{
			return false;
		}
		return true;
	}

	protected void saveDialog(UnitTestBreakPoint breakPoint)
	{
		// Clearing every validation first keeps the settings of a panel whose checkbox is now
		// unchecked from remaining on the breakpoint.
		breakPoint.setValidationByNone();

		boolean alwaysAsSuccess = this.ckbValidateAlwaysAsSuccess.isSelected();
		breakPoint.setValidateAlwaysAsSuccess(alwaysAsSuccess);
		
		// With always-success selected only that flag is written, so the ignore-missing flag and
		// every validation stay as cleared or as they were.
		if(!alwaysAsSuccess)
		{
			//ignore missing
			breakPoint.setIgnoreMissingBreakpoint(this.ckbIgnoreBreakPoint.isSelected());
			
			//compare
			saveCompareValidation(breakPoint);

			//condition
			saveCondition(breakPoint);

			//schema
			saveSchemaValidation(breakPoint);

			//xslt
			saveXSLTValidation(breakPoint);
		}
		
	}

	private void saveXSLTValidation(UnitTestBreakPoint breakPoint)
	{
		if(this.xsltPanel.isSelected())
		{
			List<UnitTestBreakPointXSLTValidation> xsltScripts = this.xsltValidationsComponent.getXSLTValidations();
			breakPoint.setValidationByXsltScript(xsltScripts);
			breakPoint.setXsltConditionOperator(this.xsltValidationsComponent.getOperator());
		}
	}

	private void saveSchemaValidation(UnitTestBreakPoint breakPoint)
	{
		if(this.schemaPanel.isSelected())
		{
			List<UnitTestBreakPointSchemaValidation> schemaValidations = this.schemaValidationsComponent.getSchemaValidations();
			breakPoint.setValidationBySchema(schemaValidations);
			breakPoint.setSchemaConditionOperator(this.schemaValidationsComponent.getOperator());
		}
	}

	private void saveCondition(UnitTestBreakPoint breakPoint)
	{
		if(this.conditionPanel.isSelected())
		{
			// The conditions are serialized into a new property handler under the key
			// "ValidationRule", and that handler is what the breakpoint receives.
			IBISPropertyHandler pHandler = new IBISPropertyHandler();
			this.conditionsComponent.saveProperties(pHandler, "ValidationRule");
			breakPoint.setValidationByConditions(pHandler);
			// Records the XPath version the conditions were edited with, as returned by
			// getXPathVersion.
			breakPoint.setXPathVersion(getXPathVersion());
		}
	}

	private void saveCompareValidation(UnitTestBreakPoint breakPoint)
	{
		if(this.comparePanel.isSelected())
		{
			List<UnitTestBreakPointCompareValidation> comparisonList = this.compareValidationsComponent.getComparisonList();
			breakPoint.setValidationByCompare(comparisonList);
			breakPoint.setComparisonConditionOperator(this.compareValidationsComponent.getOperator());
			// The operator and whitespace check are read from the component together with the
			// list, so all three match what was validated.
			breakPoint.setComparisonWhitespaceCheck(this.compareValidationsComponent.getWhitespaceCheck());
		}
	}

	@Override
	public String getComponentName()
	{
		return "EditValidationSettings";
	}
}
