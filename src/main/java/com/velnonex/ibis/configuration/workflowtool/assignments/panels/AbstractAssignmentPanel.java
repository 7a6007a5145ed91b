package com.velnonex.ibis.configuration.workflowtool.assignments.panels;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.dialog.GradientDescriptionPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentTestResultManager;
import com.velnonex.ibis.configuration.workflowtool.assignments.dialogs.AbstractAssignmentsDialog;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.AssignmentSourcePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.AssignmentTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.ToModulePropertyPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.ToWorkflowInputVariablePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AbstractAssignmentsOverviewTable;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTableRow;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionDialog;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToWorkflowInputVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.xml.namespace.QName;

import org.dom4j.Document;

/**
 * abstract base class for the panel that holds all components that are used
 * for editing a single assignment
 */
public abstract class AbstractAssignmentPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	public static final IBISTracer Tracer = IBISTracer.getTracer(AbstractAssignmentPanel.class);

	private final AbstractAssignmentsDialog parentDialog;
	private final AssignmentParams assignmentParams;

	// Reference to table
	protected AbstractAssignmentsOverviewTable table;
	// Currently shown assignment and row index
	protected AssignmentsOverviewTableRow currentAssignment;
	/**
	 * -1 until showAssignment has run; it is used as the row index for table updates.
	 */
	protected int currentRowIndex = -1;
	// guard internal changes in displayed fields
	protected boolean fieldsBeingSet = false;
	// change listeners
	private final List<AssignmentParams.AssignmentParamsChangedListener> paramsChangedListeners = new ArrayList<AssignmentParams.AssignmentParamsChangedListener>();
	/** caches sample XML documents by their caching ID */
	private final Map<String, Document> sampleXmlCache = new HashMap<String, Document>();
	private AssignmentTestResultManager testResultManager;

	// Source and target panels / containers
	protected SourceOrTargetTypeComboBoxWithPanels<AssignmentSourcePanel> srcTypeSelector;
	protected SourceOrTargetTypeComboBoxWithPanels<AssignmentTargetPanel> targetTypeSelector;

	// Source panel, additional fields
	protected IBISJCheckBox ignoreMissingFromValueCB;
	protected IBISJCheckBox ignoreUninitializedSrcVarCB;

	// Target panel, additional fields
	protected GradientDescriptionPanel targetPanelHintLabel;

	/**
	 * Defaults to true; subclasses switch it via enableIgnoreUninitializedSrcVarComboBox.
	 */
	private boolean enableIgnoreUninitializedSrcVarComboBox = true;
	/**
	 * True while the NullValue source entry is selected.
	 */
	private boolean isDeleteTargetSelected = false;

	/**
	 * constructor
	 *
	 * @param parentDialog the parent dialog
	 * @param assignmentParams the {@link AssignmentParams}
	 */
	public AbstractAssignmentPanel(AbstractAssignmentsDialog parentDialog, AssignmentParams assignmentParams)
	{
		super(new BorderLayout());
		this.parentDialog = parentDialog;
		this.assignmentParams = assignmentParams;
	}

	// for subclasses

	public AssignmentParams getAssignmentParams()
	{
		return assignmentParams;
	}

	// UI Build-up

	protected void buildPanel()
	{
		// Create sub-panels for source and target
		List<AssignmentSourcePanel> defaultSrcPanels = createDefaultSrcPanels();
		// Default and on-demand panels are merged into one set, so a panel returned by both
		// methods is registered only once.
		Set<AssignmentSourcePanel> allSrcPanels = new HashSet<AssignmentSourcePanel>(defaultSrcPanels);
		allSrcPanels.addAll(createSrcPanelsShownOnDemand());
		List<AssignmentTargetPanel> defaultTargetPanels = createDefaultTargetPanels();
		Set<AssignmentTargetPanel> allTargetPanels = new HashSet<AssignmentTargetPanel>(defaultTargetPanels);
		allTargetPanels.addAll(createTargetPanelsShownOnDemand());
		IBISJComboBox<SourceOrTargetTypeComboBoxItem<AssignmentSourcePanel>> srcTypeComboBox =
			
				IBISComponentFactory.<SourceOrTargetTypeComboBoxItem<AssignmentSourcePanel>>createComboBox().withName("SourceTypeSelector");
		// The selectors must exist before the split pane is built, because both container builders
		// read them.
		this.srcTypeSelector = new SourceOrTargetTypeComboBoxWithPanels<AssignmentSourcePanel>(srcTypeComboBox,
			defaultSrcPanels, allSrcPanels);
		IBISJComboBox<SourceOrTargetTypeComboBoxItem<AssignmentTargetPanel>> targetTypeComboBox =
			
				IBISComponentFactory.<SourceOrTargetTypeComboBoxItem<AssignmentTargetPanel>>createComboBox().withName("TargetTypeSelector");
		this.targetTypeSelector = new SourceOrTargetTypeComboBoxWithPanels<AssignmentTargetPanel>(targetTypeComboBox,
			defaultTargetPanels, allTargetPanels);

		// create the SplitPane to contain panels
		IBISJSplitPane mainSplitPane = IBISComponentFactory.createHorizontalSplitPane(
			buildSrcPanelsContainerPanel(), buildTargetPanelsContainerPanel()).withName("Main");
		// Extra width is shared equally between source and target.
		mainSplitPane.setResizeWeight(0.5d);
		mainSplitPane.setBorder(BorderFactory.createEmptyBorder());
		// A negative location resets the divider to honour the preferred sizes of both sides.
		mainSplitPane.setDividerLocation(-1);

		add(mainSplitPane, BorderLayout.CENTER);

		// Lower bound of 500 by 208 pixels for the whole panel.
		setMinimumSize(new Dimension(500, 208));
	}


	public AbstractAssignmentsDialog getParentDialog()
	{
		return parentDialog;
	}

	public boolean isReadOnly()
	{
		return false;
	}


	// UI Build-up --- Source Panel --- start

	/**
	 * sets the table that contains the assignments
	 *
	 * @param table the assignments table to set
	 */
	public void setTable(AbstractAssignmentsOverviewTable table)
	{
		// Only variablesChanged is acted on; it refreshes the variable lists of all panels.
		this.table = table;

		// must re-register the listener on each table-change
		table.addAssignmentParamsChangedListener(new AssignmentParams.AssignmentParamsChangedListener()
		{
			@Override
			public void variablesChanged()
			{
				refreshVariableLists();
			}

			@Override
			public void namespacesChanged()
			{
			}

			@Override
			public void assignmentChanged(int assignmentIndex)
			{
			}
		});
	}

	/**
	 * Every registered panel is refreshed, including on-demand panels not currently in the combo
	 * box, so they are current when they are shown.
	 */
	public void refreshVariableLists()
	{
		// refresh the source panels
		for(AssignmentSourcePanel srcPanel : srcTypeSelector.getAllPanels())
			srcPanel.refreshVariableList();

		// refresh the target panels
		for(AssignmentTargetPanel targetPanel : targetTypeSelector.getAllPanels())
			targetPanel.refreshVariableList();
	}

	// Get and set source panel

	AssignmentSourcePanel getSrcPanelForType(I_SingleAssignment.From.Type fromType)
	{
		// Returns the first panel with the type, or null if none is registered; showAssignment
		// logs an error in that case.
		for(AssignmentSourcePanel srcPanel : srcTypeSelector.getAllPanels())
		{
			if(srcPanel.getFromType() == fromType)
				return srcPanel;
		}

		return null;
	}

	/**
	 * 
	 * @param fromType The type of source panel to check.
	 * @return True if the panel with the given type is currently active - False if the panel isn't active.
	 */
	public boolean isSrcPanelActive(I_SingleAssignment.From.Type fromType)
	{
		// A source panel must be selected; getActiveSrcPanel returns null on an empty combo box.
		return getActiveSrcPanel().getFromType() == fromType;
	}

	public AssignmentSourcePanel getActiveSrcPanel()
	{
		return srcTypeSelector.getSelectedPanel();
	}

	/**
	 * Clears every registered panel, not only the selected one, so no stale data remains on a
	 * panel shown later.
	 */
	protected void clearSrcPanels()
	{
		for(AssignmentSourcePanel srcPanel : srcTypeSelector.getAllPanels())
		{
			srcPanel.clearData();
		}
	}

	/**
	 * Must create all source panels that are to be available at startup.
	 * An immutable list must be returned
	 */
	protected abstract List<AssignmentSourcePanel> createDefaultSrcPanels();

	/**
	 * Must create all source panels that are to be shown on demand, i.e. shown depending on some context (e.g. the selected target).
	 * An immutable list must be returned.
	 * These panels can later be shown via the methods {@link SourceOrTargetTypeComboBoxWithPanels#addComboBoxEntry(AssignmentSourceOrTargetPanel, boolean)}
	 * and {@link SourceOrTargetTypeComboBoxWithPanels#removeComboBoxEntry(AssignmentSourceOrTargetPanel)}.
	 * These panels must NOT be created on demand since they should be properly initialised.
	 */
	protected Collection<AssignmentSourcePanel> createSrcPanelsShownOnDemand()
	{
		// By default no on-demand source panels exist.
		return Collections.emptyList();
	}

	protected abstract void addOptionalOutputPanel();
	protected abstract void removeOptionalOutputPanel();

	/**
	 * @return Container-panel, holding all src-panels
	 */
	protected JPanel buildSrcPanelsContainerPanel()
	{
		final IBISJPanel srcPanel = new IBISJPanel(new BorderLayout());
		final String title = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Source");
		final String deleteTarget = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.NullValue");
		final Border etchedBorder = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder());
		final Border titledBorder = BorderFactory.createTitledBorder(etchedBorder, title);
		srcPanel.setBorder(titledBorder);

		final IBISJPanel srcPanelTopPanel = new IBISJPanel(new BorderLayout());
		srcPanelTopPanel.add(srcTypeSelector.getTypeComboBox(), BorderLayout.CENTER);
		srcPanelTopPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));
		srcPanel.add(srcPanelTopPanel, BorderLayout.NORTH);

		final CardLayoutPanel srcPanelContentPanel = srcTypeSelector.getPanelsContainerPanel();
		srcPanelContentPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		srcPanel.add(srcPanelContentPanel, BorderLayout.CENTER);

		// Add listener that will show the correct configuration panel below the ComboBox
		srcTypeSelector.getTypeComboBox().addItemListener(event ->
		{
			AssignmentSourcePanel currentSrcPanel = srcTypeSelector.getSelectedPanel();
			if(currentSrcPanel != null)
			{
				srcPanelContentPanel.showCard(currentSrcPanel.getItemLabel());
				// The source panel is matched to the NullValue entry by its localized item label.
				// That selection sets isDeleteTargetSelected, which relaxes the output-datastream
				// target rule in validation.
				if(currentSrcPanel.getItemLabel().equals(deleteTarget))
				{
					addOptionalOutputPanel();
					isDeleteTargetSelected = true;
				}
				else
				{
					removeOptionalOutputPanel();
					isDeleteTargetSelected = false;
				}
			}

			if(fieldsBeingSet || currentSrcPanel == null)
				return;

			// a new panel is selected -> let it update its data
			currentSrcPanel.panelActivated();

			setChangedAndValidate();

			// The sub-checkbox is visible only when enabled by the subclass, the parent checkbox
			// is selected and the source is a variable. Hiding it also clears it, so a hidden
			// option is never stored as selected.
			if (enableIgnoreUninitializedSrcVarComboBox && ignoreMissingFromValueCB.isSelected() && isSrcPanelActive(I_SingleAssignment.From.Type.VARIABLE))
			{
				ignoreUninitializedSrcVarCB.setVisible(true);
			}
			else
			{
				ignoreUninitializedSrcVarCB.setVisible(false);
				ignoreUninitializedSrcVarCB.setSelected(false);
			}
		});

		// The combo box already selected its first default entry in the selector's constructor,
		// before this listener existed. The initial card is therefore shown and activated by hand.
		AssignmentSourcePanel newSrcPanel = srcTypeSelector.getSelectedPanel();
		if(newSrcPanel != null)
		{
			srcPanelContentPanel.showCard(newSrcPanel.getItemLabel());
			newSrcPanel.panelActivated();
		}

		final IBISJPanel srcPanelBottomPanel = new IBISJPanel(new PropertyLayout());
		ignoreMissingFromValueCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.IgnoreMissingFromData"))
			.withName("IgnoreMissingFromData");
		ignoreMissingFromValueCB.setToolTipText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.IgnoreMissingFromData.Tooltip"));
		srcPanelBottomPanel.add(ignoreMissingFromValueCB, "FullRow");
		ignoreMissingFromValueCB.addItemListener(e ->
		{
			// On select, the sub-option appears only for variable sources and when enabled. On
			// deselect, it is hidden and cleared.
			if (ItemEvent.SELECTED == e.getStateChange())
			{
				if (enableIgnoreUninitializedSrcVarComboBox && isSrcPanelActive(I_SingleAssignment.From.Type.VARIABLE))
				{
					ignoreUninitializedSrcVarCB.setVisible(true);
				}
			}
			else
			{
				ignoreUninitializedSrcVarCB.setVisible(false);
				ignoreUninitializedSrcVarCB.setSelected(false);
			}
			// During showAssignment this returns early, so restoring the checkbox does not mark
			// the row edited.
			setChanged();
		});

		ignoreUninitializedSrcVarCB = IBISComponentFactory.createCheckBox(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.IgnoreUninitializedSrcVar"))
			.withName("IgnoreUninitializedSourceVariable");
		ignoreUninitializedSrcVarCB.setToolTipText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.IgnoreUninitializedSrcVar.Tooltip"));
		// The 20-pixel left inset shows it as a sub-option of the checkbox above.
		ignoreUninitializedSrcVarCB.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
		ignoreUninitializedSrcVarCB.setVisible(false);
		ignoreUninitializedSrcVarCB.addItemListener(e -> setChanged());
		srcPanelBottomPanel.add(ignoreUninitializedSrcVarCB, "FullRow");

		srcPanel.add(srcPanelBottomPanel, BorderLayout.SOUTH);

		return srcPanel;
	}

	/**
	 * Subclasses which need the source variable usage must enable this functionality.
	 */
	protected void enableIgnoreUninitializedSrcVarComboBox(boolean enabled)
	{
		// Only affects later visibility decisions; an already visible checkbox is not hidden by
		// this call.
		enableIgnoreUninitializedSrcVarComboBox = enabled;
	}
	// UI Build-up --- Source Panel --- end

	// UI Build-up --- Target Panel --- start


	// Get and set target panel

	AssignmentTargetPanel getTargetPanelForType(I_SingleAssignment.To.Type toType)
	{
		for(AssignmentTargetPanel targetPanel : targetTypeSelector.getAllPanels())
		{
			if(targetPanel.getToType() == toType)
				return targetPanel;
		}

		return null;
	}

	public boolean isTargetPanelActive(I_SingleAssignment.To.Type toType)
	{
		// A target panel must be selected; getActiveTargetPanel returns null on an empty combo
		// box.
		return getActiveTargetPanel().getToType() == toType;
	}

	public AssignmentTargetPanel getActiveTargetPanel()
	{
		return targetTypeSelector.getSelectedPanel();
	}

	protected void clearTargetPanels()
	{
		for(AssignmentTargetPanel targetPanel : targetTypeSelector.getAllPanels())
		{
			targetPanel.clearData();
		}
	}

	/**
	 * Must create all target panels that are to be available at startup.
	 * An immutable list must be returned
	 */
	protected abstract List<AssignmentTargetPanel> createDefaultTargetPanels();

	/**
	 * Must create all target panels that are to be shown on demand, i.e. shown depending on some context (e.g. the selected target).
	 * An immutable list must be returned.
	 * These panels can later be shown via the methods {@link SourceOrTargetTypeComboBoxWithPanels#addComboBoxEntry(AssignmentSourceOrTargetPanel, boolean)}
	 * and {@link SourceOrTargetTypeComboBoxWithPanels#removeComboBoxEntry(AssignmentSourceOrTargetPanel)}.
	 * These panels must NOT be created on demand since they should be properly initialised.
	 */
	protected Collection<AssignmentTargetPanel> createTargetPanelsShownOnDemand()
	{
		// By default no on-demand target panels exist.
		return Collections.emptyList();
	}

	/**
	 * Returns true if current dialog supports target as datastream only mapping
	 *
	 * @return true/false - true if current dialog supports target as datastream only mapping
	 */
	public abstract boolean isNoDataStreamUsageMode();

	/**
	 * @return Container-panel, holding all target panels
	 */
	protected JPanel buildTargetPanelsContainerPanel()
	{
		final IBISJPanel targetPanel = new IBISJPanel(new BorderLayout());
		final String title = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Target");
		final Border etchedBorder = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder());
		final Border titledBorder = BorderFactory.createTitledBorder(etchedBorder, title);
		targetPanel.setBorder(titledBorder);

		final IBISJPanel targetPanelTopPanel = new IBISJPanel(new BorderLayout());
		targetPanelTopPanel.add(targetTypeSelector.getTypeComboBox(), BorderLayout.CENTER);
		targetPanelTopPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));
		targetPanel.add(targetPanelTopPanel, BorderLayout.NORTH);

		final CardLayoutPanel targetPanelContentPanel = targetTypeSelector.getPanelsContainerPanel();
		targetPanelContentPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		targetPanel.add(targetPanelContentPanel, BorderLayout.CENTER);

		// Add listener that will show the correct configuration panel below the dropdown
		targetTypeSelector.getTypeComboBox().addItemListener(e ->
		{
			AssignmentTargetPanel currentTargetPanel = targetTypeSelector.getSelectedPanel();
			if(currentTargetPanel != null)
				targetPanelContentPanel.showCard(currentTargetPanel.getItemLabel());

			if(fieldsBeingSet || currentTargetPanel == null)
				return;

			currentTargetPanel.panelActivated();
			// Lets the source panel adapt to the property category of the newly selected target.
			targetPropertyCategoryChanged();
			setChangedAndValidate();
		});

		AssignmentTargetPanel newTargetPanel = targetTypeSelector.getSelectedPanel();
		if(newTargetPanel != null)
		{
			targetPanelContentPanel.showCard(newTargetPanel.getItemLabel());
			newTargetPanel.panelActivated();
		}

		final IBISJPanel targetPanelBottomPanel = new IBISJPanel(new PropertyLayout());
		targetPanelHintLabel = new HintLabel();
		// Stays hidden until updateTargetPanelHintLabel finds a hint text.
		targetPanelHintLabel.setVisible(false);
		targetPanelBottomPanel.add(targetPanelHintLabel, "FullRow");
		targetPanel.add(targetPanelBottomPanel, BorderLayout.SOUTH);

		return targetPanel;
	}

	/**
	 * shows the given assignment in the source and target panels
	 *
	 * @param assignment the assignment to show
	 * @param rowIndex the table row of the assignment
	 * @param skipSavingCurrentAssignment if true, the currently shown assignment is not saved first
	 */
	public void showAssignment(AssignmentsOverviewTableRow assignment, int rowIndex, boolean skipSavingCurrentAssignment)
	{
		// Store current assignment if we are switching between rows.
		if (currentAssignment != null && !skipSavingCurrentAssignment)
		{
			// The previous assignment is saved before currentAssignment is replaced; once the
			// fields are cleared below, its edits would be lost.
			saveCurrentAssignment();
		}

		Tracer.debug("showAssignment: " + assignment + " (index: " + rowIndex + ")");

		// While true, the combo box listeners, setChanged, validateData,
		// targetPropertyCategoryChanged and the hint update all return early, so filling the
		// fields from the assignment is not treated as a user edit.
		fieldsBeingSet = true;

		// Clear panels and no data show
		clearSrcPanels();
		clearTargetPanels();
		currentAssignment = assignment;

		doBeforePanelChangeInShowAssignment();

		// Initialize source fields and show data
		ignoreMissingFromValueCB.setSelected(assignment.isIgnoreMissingFromData());
		if (ignoreMissingFromValueCB.isSelected() && assignment.getFromType() == I_SingleAssignment.From.Type.VARIABLE)
			ignoreUninitializedSrcVarCB.setVisible(true);
		// Set after the parent checkbox on purpose: deselecting the parent runs its listener,
		// which clears this checkbox, so setting it earlier would lose the stored value.
		ignoreUninitializedSrcVarCB.setSelected(assignment.isIgnoreUninitializedFromVariable());
		AssignmentSourcePanel srcPanel = getSrcPanelForType(assignment.getFromType());
		if (srcPanel != null)
		{
			srcPanel.showData(assignment.getFrom());
			//Only after calling showData the panel stores the used XPath. So update the combobox after
			srcTypeSelector.setSelectedPanel(srcPanel);
			// Called explicitly because the combo box listener skips panelActivated while
			// fieldsBeingSet is true.
			srcPanel.panelActivated();
		}
		else
		{
			Tracer.error("No source panel found for assignment " + assignment);
		}

		// Initialize target fields and show data
		AssignmentTargetPanel targetPanel = getTargetPanelForType(assignment.getToType());
		if (targetPanel != null)
		{
			targetPanel.showData(assignment.getTo());
			//Only after calling showData the panel stores the used XPath. So update the combobox after
			targetTypeSelector.setSelectedPanel(targetPanel);
			targetPanel.panelActivated();
		}
		else
		{
			Tracer.error("No target panel found for assignment " + assignment);
		}

		// Errors collected while filling the panels are reported only after both sides are filled.
		if (srcPanel != null)
			displayErrorsThatOccurredInShowData(srcPanel);
		if (targetPanel != null)
			displayErrorsThatOccurredInShowData(targetPanel);

		// Set only after the panels are filled, because setChanged and saveCurrentAssignment use
		// it to address the table row.
		currentRowIndex = rowIndex;

		// Validate data and set last valid values
		fieldsBeingSet = false;
		validateData();
		updateTargetPanelHintLabel();
	}

	protected void doBeforePanelChangeInShowAssignment()
	{
		// this is only relevant in subclasses
	}

	private void displayErrorsThatOccurredInShowData(AssignmentSourceOrTargetPanel panel)
	{
		final Map<String, Component> showDataErrors = panel.getShowDataErrors();
		for (final Map.Entry<String, Component> errorEntry : showDataErrors.entrySet())
		{
			// The dialog is the parent of the message. Before it is visible, the message is
			// deferred to a later event so it appears over the shown dialog.
			if (!getParentDialog().isVisible())
				// dialog not visible yet -> show the error later
				SwingUtilities.invokeLater(() -> showError(errorEntry));
			else
				showError(errorEntry);
		}
	}

	private void showError(Map.Entry<String, Component> errorEntry)
	{
		IBISMessage.getInstance().showError(getParentDialog(), errorEntry.getKey());
		// The component to focus may be null, in which case only the message is shown.
		if (errorEntry.getValue() != null)
			ComponentUtils.requestFocus(errorEntry.getValue());
	}


	// for subclasses

	/**
	 * stores column data in the currently shown assignment and triggers a re-display
	 */
	public void saveCurrentAssignment()
	{
		// Only update the current assignment with the field data if no swap action is pending
		AbstractBaseTableModel baseTableModel = (AbstractBaseTableModel) table.getBaseTableModel();
		Tracer.error("calling updateCurrentAssignmentWithFieldData Swap Map: " + baseTableModel.getSwapVariableActionMap());
		// Field data is copied into the assignment only if no entry in the swap action map is
		// true. A pending swap therefore leaves the assignment untouched, but the row is still
		// repainted and unlocked below.
		if ((baseTableModel.getSwapVariableActionMap().isEmpty() ||
				!(Boolean)baseTableModel.getSwapVariableActionMap().get(baseTableModel.getCurrentSwapRowIdx())) &&
				!baseTableModel.getSwapVariableActionMap().containsValue(true))
			this.updateCurrentAssignmentWithFieldData();

		table.getTM().fireTableRowsUpdated(currentRowIndex, currentRowIndex);
		// The row is unlocked after saving, even if no field data was copied.
		resetAssignmentBeingEditedFlag();
	}

	/**
	 * stores column data in the currently shown assignment
	 */
	protected void updateCurrentAssignmentWithFieldData()
	{
		// Nothing to copy before the first showAssignment.
		if (currentAssignment == null)
			return;
		Tracer.debug("updateCurrentAssignmentWithFieldData: " + currentAssignment + " (index: " + currentRowIndex + ")");
		AssignmentSourcePanel selectedSrcPanel = getActiveSrcPanel();
		if (selectedSrcPanel != null)
			currentAssignment.setFrom(selectedSrcPanel.getCurrentFromData());
		else
			Tracer.error("updateCurrentAssignmentWithFieldData: selectedSrcPanel is null");
		AssignmentTargetPanel selectedTargetPanel = getActiveTargetPanel();
		if (selectedTargetPanel != null)
			currentAssignment.setTo(selectedTargetPanel.getCurrentToData());
		else
			Tracer.error("updateCurrentAssignmentWithFieldData: selectedTargetPanel is null");

		currentAssignment.setIgnoreMissingFromData(ignoreMissingFromValueCB.isSelected());
		currentAssignment.setIgnoreUninitializedFromVariable(ignoreUninitializedSrcVarCB.isSelected());

		// Check if global variable is removed or changed as source variable in the assignment
		// and also if it currently used as target variable in the assignment

		GlobalVariableUtil.removeUsedModuleIdFRomGlobalVariable(getAssignmentParams().getWorkflow().getName(),
				getAssignmentParams().getModuleID());

		for (VariableDefinition variableDefinition : getAssignmentParams().getVariables())
		{
			if (variableDefinition.isGlobalVariable() && getAssignmentParams().getAssignments().getUsedVariableNames()
					.contains(variableDefinition.getName()))
			{
				((WorkflowVariableDefinition) variableDefinition).setUsedInModulesNames(CurrentUser.getName() + "^" + getAssignmentParams().getWorkflow().getName()
						+ "^" + getAssignmentParams().getModuleID());
				GlobalVariableUtil.updateGlobalVariable(variableDefinition, "");
			}
		}
	}

	/**
	 * updates the hint label that is shown below the target panel
	 */
	protected void updateTargetPanelHintLabel()
	{
		// No hint while fields are filled programmatically or when no assignment is shown.
		if(fieldsBeingSet || currentAssignment == null)
			return; // no hints on multi- or no selection

		Tracer.debug("updateTargetPanelHintLabel");

		String hintLabelText = getCurrentTargetPanelHintLabelText();
		if(hintLabelText != null)
		{
			targetPanelHintLabel.setDescription(hintLabelText);
			targetPanelHintLabel.setVisible(true);
		}
		else
		{
			targetPanelHintLabel.setVisible(false);
		}
	}

	/**
	 * @return The text of the hint label that is shown below the target panel, or null if the hint label shouldn't be shown
	 */
	protected String getCurrentTargetPanelHintLabelText()
	{
		// Both a target and a source panel must be selected. The hints below are checked in order
		// and the first match is returned, so the base64 hint takes precedence over all others.
		QName activeTargetPanelSchemaBaseType = getActiveTargetPanel().getSchemaBaseType();
		QName activeSrcPanelSchemaBaseType = getActiveSrcPanel().getSchemaBaseType();

		// Inform the user that the source data for a base64Binary variable must be in string format
		if(isTargetPanelActive(I_SingleAssignment.To.Type.VARIABLE) &&
			activeTargetPanelSchemaBaseType.equals(XsdConstants.QNAME_XSD_BASE64BINARY) &&
			!activeSrcPanelSchemaBaseType.equals(XsdConstants.QNAME_XSD_BASE64BINARY))
		{
			return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Hint.SrcNeedsToBeBase64String");
		}

		// Special handling if the target is a module property
		if(getActiveTargetPanel() instanceof ToModulePropertyPanel)
		{
			IBISProperty selectedTargetModuleProperty = ((ToModulePropertyPanel)getActiveTargetPanel()).getSelectedModuleProperty();
			if(AssignmentHandler.isPropertyWithSpecialValue(selectedTargetModuleProperty))
				return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Hint.TargetModulePropertyHasSpecialValue");
			if(activeSrcPanelSchemaBaseType.equals(XsdConstants.QNAME_IS_ANYELEMENT))
			{
				if(selectedTargetModuleProperty == null || AssignmentHandler.isPropertyWithAssignmentFromSerializedPropertyEnabled(selectedTargetModuleProperty))
				{
					// the source value will be serialized -> no hint needed
					return null;
				}
			}
		}

		// Inform the user that the src value will be converted to a String if the target is not anyElement or anyType and the src is an anyElement
		if(activeSrcPanelSchemaBaseType.equals(XsdConstants.QNAME_IS_ANYELEMENT) &&
			!activeTargetPanelSchemaBaseType.equals(XsdConstants.QNAME_IS_ANYELEMENT) &&
			!activeTargetPanelSchemaBaseType.equals(XsdConstants.QNAME_XSD_ANYTYPE))
		{
			return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Hint.SrcValueToStringWillBeUsed");
		}

		// Inform the user that the src value will be put inside a target root element in case the target has the type anyElement and the src is not an anyElement or anyType
		if(!activeSrcPanelSchemaBaseType.equals(XsdConstants.QNAME_IS_ANYELEMENT) &&
			!activeSrcPanelSchemaBaseType.equals(XsdConstants.QNAME_XSD_ANYTYPE) &&
			activeTargetPanelSchemaBaseType.equals(XsdConstants.QNAME_IS_ANYELEMENT))
		{
			// The root element is only created when no target XPath is set on a variable or module
			// property target.
			boolean targetRootElementWillBeCreated = true;

			// the root element is only created if no target xpath is given
			if(isTargetPanelActive(I_SingleAssignment.To.Type.VARIABLE) && StringUtil.isSet(((ToVariable)getActiveTargetPanel().getCurrentToData()).getXPath()) ||
				isTargetPanelActive(I_SingleAssignment.To.Type.MODULE_PROPERTY) && StringUtil.isSet(((ToModuleProperty)getActiveTargetPanel().getCurrentToData()).getXPath()))
			{
				targetRootElementWillBeCreated = false;
			}

			if(targetRootElementWillBeCreated)
				return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Hint.TargetRootElementWillBeCreated");
		}

		// Inform the user that the src value will be encrypted in case the target variable is of type "encryptedPasswordString" and the src is a "password"
		if(activeSrcPanelSchemaBaseType.equals(XsdConstants.QNAME_IS_PASSWORD) && isTargetPanelActive(I_SingleAssignment.To.Type.VARIABLE))
		{
			String targetVariableName = ((ToVariable)getActiveTargetPanel().getCurrentToData()).getName();
			VariableDefinition targetVarDef = getAssignmentParams().getVariables().getVariableDefinition(targetVariableName);
			if(targetVarDef != null && targetVarDef.getVariableType().getBaseType().equals(XsdConstants.QNAME_IS_ENCRYPTED_PASSWORD_STRING))
				return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Hint.PasswordToEncryptedPasswordString");
		}

		// Inform the user that the src value will be decrypted in case the target is of type "password" and the src variable is a "encryptedPasswordString"
		if(activeTargetPanelSchemaBaseType.equals(XsdConstants.QNAME_IS_PASSWORD) && isSrcPanelActive(I_SingleAssignment.From.Type.VARIABLE))
		{
			String srcVariableName = ((FromVariable)getActiveSrcPanel().getCurrentFromData()).getName();
			VariableDefinition srcVarDef = getAssignmentParams().getVariables().getVariableDefinition(srcVariableName);
			if(srcVarDef != null && srcVarDef.getVariableType().getBaseType().equals(XsdConstants.QNAME_IS_ENCRYPTED_PASSWORD_STRING))
			{
				return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Hint.EncryptedPasswordStringToPassword");
			}
		}

		// Inform the user that the src value will be encrypted in case the target variable is of type "encryptedPasswordString"
		// (only if source is not "password", as no hint needed for assign pwd to encrypted_pwd)
		if(!activeSrcPanelSchemaBaseType.equals(XsdConstants.QNAME_IS_PASSWORD)
				&& isTargetPanelActive(I_SingleAssignment.To.Type.VARIABLE))
		{
			boolean relevantSourcePanelActive = false;
			if(isSrcPanelActive(I_SingleAssignment.From.Type.VARIABLE))
			{
				// (only if source is not "encrypted password string", as no hint needed for assign encypted_pwd to encrypted_pwd)
				String srcVariableName = ((FromVariable)getActiveSrcPanel().getCurrentFromData()).getName();
				VariableDefinition srcVarDef = getAssignmentParams().getVariables().getVariableDefinition(srcVariableName);
				relevantSourcePanelActive = srcVarDef != null
						&& srcVarDef.getVariableType().getBaseType().equals(XsdConstants.QNAME_IS_ENCRYPTED_PASSWORD_STRING);
			}
			if(!relevantSourcePanelActive)
			{
				String targetVariableName = ((ToVariable)getActiveTargetPanel().getCurrentToData()).getName();
				VariableDefinition targetVarDef = getAssignmentParams().getVariables().getVariableDefinition(targetVariableName);
				if(targetVarDef != null && targetVarDef.getVariableType().getBaseType().equals(XsdConstants.QNAME_IS_ENCRYPTED_PASSWORD_STRING))
					return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Hint.StringToEncryptedPasswordString");
			}
		}

		// no hint by default
		return null;
	}

	/**
	 * resets the assignment being edited flag
	 */
	private void resetAssignmentBeingEditedFlag()
	{
		if (table != null)
		{
			table.setRowBeingEdited(-1);
			table.enableRowSelectionChange();
		}
	}

	public void setChangedAndValidate()
	{
		setChanged();
		validateData();
	}

	public void setChanged()
	{
		// No table, no shown assignment, or a programmatic fill means there is nothing to record.
		if(fieldsBeingSet || table == null || this.currentAssignment == null)
			return; // no changes on multi- or no selection

		// Order matters: field data is copied first, then the row is marked non-transient and
		// locked as being edited, repainted, and listeners are told about it.
		updateCurrentAssignmentWithFieldData();
		currentAssignment.setTransient(false);
		table.setRowBeingEdited(currentRowIndex);
		table.getTM().fireTableRowsUpdated(currentRowIndex, currentRowIndex);
		// Inform others about the assignment change
		fireAssignmentChanged(currentRowIndex);

		// make sure the hint is shown while the user is active in the panel
		updateTargetPanelHintLabel();
		table.setTableActionsEnabled();
	}

	/**
	 * Refresh doesn't save any values from the source and destination panels.
	 * It is called from the outside because one variable in the assignments has changed - no new variables can be created here.
	 * @param changedAssignments List of {@link I_SingleAssignment} which have changed
	 */
	public void setAssignmentsChangedFromOutside(List<I_SingleAssignment> changedAssignments)
	{
		// Returns early without repainting when nothing changed.
		if(changedAssignments.isEmpty())
			return;

		for(I_SingleAssignment changedAssignment : changedAssignments)
		{
			int rowWithAssignment = table.getTM().getRowWithAssignment(changedAssignment);
			// -1 means the assignment is not in the table; it is skipped.
			if(rowWithAssignment != -1)
			{
				fireAssignmentChanged(rowWithAssignment);
				if(rowWithAssignment == currentRowIndex)
				{
					// Passing true skips saving, so the stale field values in the panels cannot
					// overwrite the assignment that was changed from outside before it is shown
					// again.
					showAssignment(table.getTM().getRow(rowWithAssignment), rowWithAssignment, true);
				}
			}
		}

		table.repaint();
	}

	/**
	 * performs validation on the current data and enables/disables row selection
	 * change at the table
	 */
	protected final void validateData()
	{
		// Without a table there is nowhere to report the result.
		if(fieldsBeingSet || table == null)
			return;

		ValidationError validationError = getValidationError();

		if(validationError != null)
		{
			// Source errors point at column 0 and target errors at column 1; combination errors
			// (BOTH) use -1.
			int errorOriginColumn = -1;
			if(validationError.getOrigin() == ValidationError.Origin.SOURCE)
				errorOriginColumn = 0;
			else if(validationError.getOrigin() == ValidationError.Origin.TARGET)
				errorOriginColumn = 1;
			table.disableRowSelectionChange(validationError.getErrorMessage(), errorOriginColumn);
		}
		else
		{
			table.enableRowSelectionChange();
		}
	}

	/**
	 * Can be overridden by subclasses
	 * @return ValidationError or null
	 */
	public ValidationError getValidationError()
	{
		// Perform validation on combination between source and target
		String errorMsgForSourceAndTargetCombination = getValidationErrorForSourceAndTargetCombination();
		if (errorMsgForSourceAndTargetCombination != null)
			return new ValidationError(ValidationError.Origin.BOTH, errorMsgForSourceAndTargetCombination);

		// Perform checks on source and target
		if(!isXSDTypesCompatible())
		{
			String errorMsg = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.XSDTypesNotCompatible");
			return new ValidationError(ValidationError.Origin.BOTH, errorMsg);
		}

		String srcPanelErrorMsg = getActiveSrcPanel().getInvalidPanelDataErrorMsg();
		if(srcPanelErrorMsg != null)
			return new ValidationError(ValidationError.Origin.SOURCE, srcPanelErrorMsg);

		String targetPanelErrorMsg = getActiveTargetPanel().getInvalidPanelDataErrorMsg();
		if(targetPanelErrorMsg != null)
			return new ValidationError(ValidationError.Origin.TARGET, targetPanelErrorMsg);

		return null;
	}

	private String getValidationErrorForSourceAndTargetCombination()
	{
		// Output data streams can only be used as source if the target is a variable
		if(isSrcPanelActive(I_SingleAssignment.From.Type.OUTPUT_DATASTREAM) && !isTargetPanelActive(I_SingleAssignment.To.Type.VARIABLE))
			return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.SrcModOutWrongTarget");


		// Output data streams can only be used as target if the source is a variable or the delete target is selected
		if(!isDeleteTargetSelected && !isSrcPanelActive(I_SingleAssignment.From.Type.VARIABLE) && isTargetPanelActive(I_SingleAssignment.To.Type.OUTPUT_DATASTREAM))
			return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.TargetModOutWrongSource");

		// Partner links cannot be used as target if the source is NULL
		if(isSrcPanelActive(I_SingleAssignment.From.Type.NULL_VALUE) && isTargetPanelActive(I_SingleAssignment.To.Type.PARTNERLINK))
			return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.SrcNullWrongTarget");

		// On variable assignments, either both or no side may be of kind "MSG"
		if(isSrcPanelActive(I_SingleAssignment.From.Type.VARIABLE) || isTargetPanelActive(I_SingleAssignment.To.Type.VARIABLE))
		{
			boolean srcIsMsgVar = false;
			if(isSrcPanelActive(I_SingleAssignment.From.Type.VARIABLE))
			{
				String srcVariableName = ((FromVariable)getActiveSrcPanel().getCurrentFromData()).getName();
				VariableDefinition srcVarDef = getAssignmentParams().getVariables().getVariableDefinition(srcVariableName);
				srcIsMsgVar = srcVarDef != null && srcVarDef.getVariableType().isOfMessageKind();
			}

			boolean targetIsMsgVar = false;
			if(isTargetPanelActive(I_SingleAssignment.To.Type.VARIABLE))
			{
				String targetVariableName = ((ToVariable)getActiveTargetPanel().getCurrentToData()).getName();
				VariableDefinition targetVarDef = getAssignmentParams().getVariables().getVariableDefinition(targetVariableName);
				targetIsMsgVar = targetVarDef != null && targetVarDef.getVariableType().isOfMessageKind();
			}

			// same as XOR condition
			if((srcIsMsgVar ^ targetIsMsgVar) && !isSrcPanelActive(I_SingleAssignment.From.Type.NULL_VALUE)) // if NullValue is selected, we may pass var of type MSG to var of type NONE
				return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.WrongMsgVarUsage");
		}

		// Partner links can only be used as target with src type anyType or anyElement
		if(isTargetPanelActive(I_SingleAssignment.To.Type.PARTNERLINK))
		{
			if (!getActiveSrcPanel().getSchemaBaseType().equals(XsdConstants.QNAME_XSD_ANYTYPE) && !getActiveSrcPanel().getSchemaBaseType().equals(XsdConstants.QNAME_IS_ANYELEMENT))
				return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.TargetPartnerLinkWrongSrcType");
		}

		// Restrict access to password properties and variables if configured
		if (ServerConfiguration.isRestrictedPasswordPropertyAccess())
		{
			boolean targetIsAllowedPWAssignmentProperty = false;

			boolean isWorkflowInputVariableOfTypePassword = false;
			boolean targetSideActive = false;

			VariableDefinition targetVarDef = null;
			String targetVariableName = "";

			if (isTargetPanelActive(I_SingleAssignment.To.Type.VARIABLE))
			{
				targetVariableName = ((ToVariable) getActiveTargetPanel().getCurrentToData()).getName();
				targetVarDef = getAssignmentParams().getVariables().getVariableDefinition(targetVariableName);
				targetIsAllowedPWAssignmentProperty = (targetVarDef != null && (
						((targetVarDef.getVariableType().getBaseType().equals(XsdConstants.QNAME_IS_PASSWORD))
								|| (targetVarDef.getVariableType().getBaseType().equals(XsdConstants.QNAME_IS_ENCRYPTED_PASSWORD_STRING)))));
				targetSideActive = true;
			}
			else if (getActiveTargetPanel() instanceof AbstractAssignmentModulePropertyPanel)
				targetIsAllowedPWAssignmentProperty = "Password".equals(getActiveTargetPanel().getPropertyCategory());

			// Reached only when the target is not a variable. For any target other than a workflow
			// input variable, the cast throws; the catch logs it and
			// isWorkflowInputVariableOfTypePassword stays false.
			if (isSrcPanelActive(I_SingleAssignment.From.Type.VARIABLE) && !targetSideActive)
			{
				try
				{
					targetVariableName = ((ToWorkflowInputVariable) getActiveTargetPanel().getCurrentToData()).getName();
					String targetVariableWorkflowName = ((ToWorkflowInputVariable) getActiveTargetPanel().getCurrentToData()).getWorkflowName();
					I_Workflow workflow;
					// In edit mode the local workflow tree is tried first, otherwise the server
					// tree; the other tree is the fallback. If neither has the workflow, the
					// resulting exception is caught below.
					if (BasePanel.getWorkflowPanel().isDiagramInEditMode())
					{
						if (null != BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(targetVariableWorkflowName))
							workflow = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(targetVariableWorkflowName);
						else
							workflow = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflow(targetVariableWorkflowName);
					}
					else
					{
						if (null != BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflow(targetVariableWorkflowName))
							workflow = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflow(targetVariableWorkflowName);
						else
							workflow = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(targetVariableWorkflowName);
					}
					WorkflowVariableDefinitions wfd = workflow.getVariableDefinitions();
					targetVarDef = wfd.getVariableDefinition(targetVariableName);
					isWorkflowInputVariableOfTypePassword = (targetVarDef != null && (
							((targetVarDef.getVariableType().getBaseType().equals(XsdConstants.QNAME_IS_PASSWORD))
									|| (targetVarDef.getVariableType().getBaseType().equals(XsdConstants.QNAME_IS_ENCRYPTED_PASSWORD_STRING)))));

				}
				catch (Exception e)
				{
					Tracer.error("Exception while validating variable mapping ", e);
				}
			}

			// With restricted access, a password source variable or a Password-category source
			// property may only go to a password or encryptedPasswordString variable, a
			// Password-category property, or a password-typed workflow input variable.
			if (!targetIsAllowedPWAssignmentProperty)
			{
				if (isSrcPanelActive(I_SingleAssignment.From.Type.VARIABLE))
				{
					String srcVariableName = ((FromVariable) getActiveSrcPanel().getCurrentFromData()).getName();
					VariableDefinition srcVarDef = getAssignmentParams().getVariables().getVariableDefinition(srcVariableName);
					if (srcVarDef != null && srcVarDef.getVariableType().getBaseType().equals(XsdConstants.QNAME_IS_PASSWORD) && !isWorkflowInputVariableOfTypePassword)
					{
						return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.CannotAccessPasswordVariable");
					}
				}
				else if (getActiveSrcPanel() instanceof AbstractAssignmentModulePropertyPanel)
				{
					if ("Password".equals(getActiveSrcPanel().getPropertyCategory()))
					{
						return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.CannotAccessPasswordModuleProperty");
					}
				}
			}

		}

		return null;
	}

	/**
	 * Can be overridden by subclasses to check the XSD types of source and target.
	 * @return true if the types are compatible; always true by default
	 */
	public boolean isXSDTypesCompatible()
	{
		return true;
	}

	/**
	 * Notifies the source panel that the property category of the active target panel has been changed.
	 */
	public void targetPropertyCategoryChanged()
	{
		if(fieldsBeingSet)
			return;

		AssignmentTargetPanel targetPanel = getActiveTargetPanel();
		AssignmentSourcePanel srcPanel = getActiveSrcPanel();
		// Both panels are needed, since the target's category is passed on to the source.
		if(targetPanel != null && srcPanel != null)
		{
			String propertyCategory = targetPanel.getPropertyCategory();
			srcPanel.targetPropertyCategoryChanged(propertyCategory);
		}
	}


	public void addAssignmentParamsChangedListener(AssignmentParams.AssignmentParamsChangedListener listener)
	{
		paramsChangedListeners.add(listener);
	}

	public void fireVariablesChanged()
	{
		for (AssignmentParams.AssignmentParamsChangedListener listener : paramsChangedListeners)
			listener.variablesChanged();
	}

	public void fireNamespacesChanged()
	{
		for (AssignmentParams.AssignmentParamsChangedListener listener : paramsChangedListeners)
			listener.namespacesChanged();
	}

	public void fireAssignmentChanged(int assignmentIndex)
	{
		for (AssignmentParams.AssignmentParamsChangedListener listener : paramsChangedListeners)
			listener.assignmentChanged(assignmentIndex);
	}


	/**
	 * Returns null when no target panel is selected.
	 */
	public Document getSampleXmlForTargetContentType()
	{
		Document doc = null;
		AssignmentTargetPanel targetPanel = getActiveTargetPanel();
		if (targetPanel != null)
			doc = targetPanel.getSampleXmlForContentType();
		Tracer.debug("getSampleXmlForTargetContentType: " + doc);
		return doc;
	}


	public AssignmentsOverviewTableRow getCurrentAssignment()
	{
		return currentAssignment;
	}

	/**
	 * @param type A xsd type as QName
	 * @return True if the type is neither a built-in simple type nor an IS simple type
	 */
	protected boolean isXPathEnabledForType(QName type)
	{
		// XPath applies only to types that are neither built-in nor IS simple types.
		return !XsdHelper.isBuiltInSimpleType(type) && !XsdHelper.isISSimpleType(type);
	}

	/**
	 * gets the value for the given caching-ID from the source XML cache.<br>
	 * returns <code>null</code> if sampleXmlCachingID is <code>null</code>
	 */
	public Document getFromSampleXmlCache(String sampleXmlCachingID)
	{
		// A null ID always misses, so null never becomes a key in the cache.
		if(sampleXmlCachingID == null)
			return null;

		return sampleXmlCache.get(sampleXmlCachingID);
	}

	/**
	 * stores the given value under the given caching-ID in the source XML cache.<br>
	 * does nothing if sampleXmlCachingID or document is <code>null</code>
	 */
	public void putInSampleXmlCache(String sampleXmlCachingID, Document document)
	{
		// Null IDs and null documents are never stored, so a cache miss always means not cached.
		if(sampleXmlCachingID != null && document != null)
			sampleXmlCache.put(sampleXmlCachingID, document);
	}

	public void setTestResultManager(AssignmentTestResultManager assignmentTestResultManager)
	{
		this.testResultManager = assignmentTestResultManager;
	}

	public AssignmentTestResultManager getTestResultManager()
	{
		return this.testResultManager;
	}

	public int getCurrentRowIndex()
	{
		return currentRowIndex;
	}


	/**
	 * Special internal datastructure to build comboboxes containing source or target panels with their respective labels.
	 * The combobox is more or less coupled to the panelsContainerPanel, the active panel has to be selected in the
	 * combobox to be displayed in the panelsContainerPanel. Because of that, every entry in the combobox is unique.
	 * @param <T> Type of the source or target panels to couple together (e.g. AssignmentSourcePanels or AssignmentTargetPanels)
	 */
	public static class SourceOrTargetTypeComboBoxWithPanels<T extends AssignmentSourceOrTargetPanel>
	{
		//Input
		private final List<T> defaultPanels;
		private final Set<T> allAvailablePanels;
		//Combobox
		protected final IBISJComboBox<SourceOrTargetTypeComboBoxItem<T>> srcOrTargetTypeComboBox;
		protected final Map<T, SourceOrTargetTypeComboBoxItem<T>> srcOrTargetPanelToComboBoxItem = new HashMap<T, SourceOrTargetTypeComboBoxItem<T>>();
		//Panel view from the comboBox
		protected final CardLayoutPanel srcOrTargetPanelsContainerPanel = new CardLayoutPanel();


		public SourceOrTargetTypeComboBoxWithPanels(
				IBISJComboBox<SourceOrTargetTypeComboBoxItem<T>> srcOrTargetTypeComboBox,
				List<T> defaultPanels,
				Set<T> allAvailablePanels)
		{
			this.srcOrTargetTypeComboBox = srcOrTargetTypeComboBox;
			this.defaultPanels = defaultPanels;
			this.allAvailablePanels = allAvailablePanels;

			// Cards are created for every available panel up front, including on-demand ones, so
			// adding a combo entry later never needs a new card. Cards are shown by item label.
			for (T panel : allAvailablePanels)
			{
				srcOrTargetPanelsContainerPanel.addCard((Component) panel, panel.getItemLabel());
			}

			// Adding the first item to an empty combo box selects it, so the first default panel
			// starts out selected.
			setComboBoxEntries(defaultPanels);
		}

		public void restoreDefaultPanels()
		{
			setComboBoxEntries(defaultPanels);
		}

		public void setSelectedPanel(T srcOrTargetPanel)
		{
			// An unregistered panel is only logged and the current selection stays unchanged.
			if (srcOrTargetPanelToComboBoxItem.containsKey(srcOrTargetPanel))
				srcOrTargetTypeComboBox.setSelectedItem(srcOrTargetPanelToComboBoxItem.get(srcOrTargetPanel));
			else
				Tracer.error("selectPanel: Panel " + srcOrTargetPanel + " not registered in ComboBox");
		}

		public T getSelectedPanel()
		{
			// Null when the combo box has no entries.
			Object selectedItem = srcOrTargetTypeComboBox.getSelectedItem();
			if (selectedItem == null)
				return null;
			else
				return ((SourceOrTargetTypeComboBoxItem<T>)selectedItem).getPanel();
		}

		public void setComboBoxEntries(List<T> sourceOrTargetPanels)
		{
			srcOrTargetTypeComboBox.removeAllItems();
			srcOrTargetPanelToComboBoxItem.clear();
			for (T panel : sourceOrTargetPanels)
			{
				addComboBoxEntry(panel, false);
			}
		}

		/**
		 * @param panel Panel to show additionally in the combobox
		 * @param asFirstEntryInComboBox If true, the panel will appear as first entry in the combobox. Otherwise it will appear as last entry in the combobox.
		 */
		public void addComboBoxEntry(T panel, boolean asFirstEntryInComboBox)
		{
			// Each panel appears at most once in the combo box; repeated adds are ignored.
			if (srcOrTargetPanelToComboBoxItem.containsKey(panel))
				return;

			// Only panels passed in at construction can be shown, since only they have a card.
			if (!allAvailablePanels.contains(panel))
			{
				Tracer.errorf("addComboBoxEntry: panel %s not registered as available panel", panel);
				return;
			}

			SourceOrTargetTypeComboBoxItem<T> item = new SourceOrTargetTypeComboBoxItem<T>(panel);
			if (asFirstEntryInComboBox)
				srcOrTargetTypeComboBox.insertItemAt(item, 0);
			else
				srcOrTargetTypeComboBox.addItem(item);
			srcOrTargetPanelToComboBoxItem.put(panel, item);
		}

		/**
		 * Remove panel if it was added previously.
		 *
		 * @param panel Panel to remove from ComboBox
		 */
		public void removeComboBoxEntry(T panel)
		{
			if (panel != null)
			{
				// Removing an unregistered panel is a no-op.
				SourceOrTargetTypeComboBoxItem<T> itemToRemove = srcOrTargetPanelToComboBoxItem.remove(panel);
				if (itemToRemove != null)
					srcOrTargetTypeComboBox.removeItem(itemToRemove);
			}
		}

		IBISJComboBox<SourceOrTargetTypeComboBoxItem<T>> getTypeComboBox()
		{
			return srcOrTargetTypeComboBox;
		}

		public Collection<T> getAllPanels()
		{
			// Returns the set itself; createVariableDefDialog relies on it being a Set.
			return allAvailablePanels;
		}

		public CardLayoutPanel getPanelsContainerPanel()
		{
			return srcOrTargetPanelsContainerPanel;
		}

		public void setTypeSelectionEnabled(boolean enabled)
		{
			srcOrTargetTypeComboBox.setEnabled(enabled);
		}
	}

	/**
	 * @see SourceOrTargetTypeComboBoxWithPanels
	 * @param <T> The panel to be wrapped for the use inside the ComboBox
	 */
	public static class SourceOrTargetTypeComboBoxItem<T extends AssignmentSourceOrTargetPanel>
	{
		private final T panel;

		public SourceOrTargetTypeComboBoxItem(T panel)
		{
			this.panel = panel;
		}

		public T getPanel()
		{
			return panel;
		}

		@Override
		public String toString()
		{
			// The combo box shows this label, and the same label names the panel's card.
			return panel.getItemLabel();
		}
	}

	protected IBISImageButton createNewVariableButton(IBISJComboBox variableComboBox)
	{
		IBISImageButton newVariableButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_NEW).withName("NewVariable");
		newVariableButton.setToolTipText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.newVariable"));
		newVariableButton.addActionListener(new AddVariableActionListener(variableComboBox));
		return newVariableButton;
	}

	private class AddVariableActionListener implements ActionListener
	{
		private final IBISJComboBox variableComboBox;

		public AddVariableActionListener(IBISJComboBox variableComboBox)
		{
			this.variableComboBox = variableComboBox;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			final JButton imageButton = (JButton) e.getSource();
			// The button is disabled while the variable dialog is open and re-enabled at the end,
			// whether or not the dialog was canceled.
			imageButton.setEnabled(false);

			final AbstractAssignmentsDialog assignmentsDialog = getParentDialog();
			final VariableDefinitionDialog variableDialog = AbstractAssignmentPanel.this.createVariableDefDialog(imageButton, assignmentsDialog);
			variableDialog.setLocationRelativeTo(assignmentsDialog);
			variableDialog.setVisible(true);

			if (!variableDialog.isCanceled())
			{
				VariableDefinition addedVariable = variableDialog.saveData();
				// Global variables get the global attribute; all others are tagged as new.
				if (addedVariable.isGlobalVariable())
					addedVariable.setAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.getInstance());
				else
					addedVariable.setAttribute(WorkflowVariableDefinition.NewAttribute.getInstance());
				// The lists are refreshed first so the new variable is in the combo box before it
				// is preselected.
				refreshVariableLists();
				// preselect new variable for an assignment
				if (variableComboBox != null)
				{
					for (int i = 0; i < variableComboBox.getItemCount(); i++)
					{
						// Items are matched by variable name; entries that are not variable
						// definitions are skipped.
						if (variableComboBox.getItemAt(i) instanceof VariableDefinition)
						{
							VariableDefinition varDef = (VariableDefinition) variableComboBox.getItemAt(i);
							if (varDef.getName().equals(addedVariable.getName()))
							{
								variableComboBox.setSelectedIndex(i);
								break;
							}
						}
					}
				}
				// Listeners are notified only when a variable was actually added.
				fireVariablesChanged();
			}

			((JButton) e.getSource()).setEnabled(true);
		}
	}

	private VariableDefinitionDialog createVariableDefDialog(JButton imageButton, final AbstractAssignmentsDialog assignmentsDialog)
	{
		// With WFC mapping params, the dialog receives the first ToWorkflowInputVariablePanel
		// found, the current assignment and the button's assignment type.
		if (getAssignmentParams().getWfcMappingParams() != null)
		{
			AssignmentTargetPanel assignmentPanel = null;
			Set<AssignmentTargetPanel> assignmentTargetPanelSet = (Set<AssignmentTargetPanel>) targetTypeSelector.getAllPanels();
			IBISImageButton jImageButton = (IBISImageButton) imageButton;
			String assignmentType = jImageButton.getAssignmentType();
			for (AssignmentTargetPanel panel : assignmentTargetPanelSet)
			{
				if (panel instanceof ToWorkflowInputVariablePanel)
				{
					assignmentPanel = panel;
					break;
				}
			}
			return new VariableDefinitionDialog(assignmentsDialog, getAssignmentParams().getVariables(), getAssignmentParams().getWorkflowSchemas(),
					getAssignmentParams().getWorkflow(), getAssignmentParams().getDrawSurface(), assignmentPanel, currentAssignment, assignmentType);
		}
		return new VariableDefinitionDialog(assignmentsDialog, getAssignmentParams().getVariables(), getAssignmentParams().getWorkflowSchemas(),
				getAssignmentParams().getWorkflow(), getAssignmentParams().getDrawSurface());
	}

	public static class ValidationError
	{
		/**
		 * validateData maps SOURCE and TARGET to table columns 0 and 1; BOTH has no single column.
		 */
		enum Origin
		{
			SOURCE, TARGET, BOTH
		}

		private final Origin origin;
		private final String errorMessage;

		public ValidationError(Origin origin, String errorMessage)
		{
			this.origin = origin;
			this.errorMessage = errorMessage;
		}

		public String getErrorMessage()
		{
			return errorMessage;
		}

		public Origin getOrigin()
		{
			return origin;
		}
	}
}
