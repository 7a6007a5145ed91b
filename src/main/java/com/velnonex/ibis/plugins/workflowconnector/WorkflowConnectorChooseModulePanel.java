/*
 * Wizard page that shows a technical workflow as a diagram and lets the user pick one module as
 * the connector's target. The choice is stored in the wizard model under ModuleNameAndId as
 * "name(id)". setFields loads the diagram from the workflow object in the model when refactoring,
 * or otherwise from the local or server workflow tree by name, and then reselects the module
 * stored earlier. The inner draw surface tracks selection changes in currentSelectedModule, which
 * validatePanel requires and savePanel writes back. In refactoring mode the page also shows,
 * validates and saves a new workflow name.
 */
package com.velnonex.ibis.plugins.workflowconnector;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELDrawElement;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ObjectProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class WorkflowConnectorChooseModulePanel extends WorkflowConnectorWizardBasePanel
{

	private static IBISTracer Tracer = IBISTracer.getTracer( WorkflowConnectorChooseModulePanel.class );

	/**
	 * The title key is read only in the constructor, so changing it later has no effect on the
	 * title. The description key is read again in setFields outside refactoring mode.
	 */
	private String i18nKeyDialogTitle = "WorkflowConnectorChooseModuleDialogTitle";
	private String i18nKeyDialogDescription = "WorkflowConnectorChooseModuleDialogDescription";
	
	private JPanel newDiagramPanel;
	private IBISJTextField newWorkflowNameTextField;
	private TechnicalWorkflowDrawSurface technicalWorkflowDrawSurface;
	/**
	 * Holds the selection as "name(id)", or null when nothing usable is selected. It is written by
	 * the inner draw surface, which as an inner class assigns this enclosing instance's field.
	 */
	protected String currentSelectedModule;
	
    public WorkflowConnectorChooseModulePanel() {
        setTitle(getLangString(i18nKeyDialogTitle));
        setDescription(getLangString(i18nKeyDialogDescription));
    }
    
	public void setI18nKeyDialogTitle(String i18nKeyDialogTitle) {
		this.i18nKeyDialogTitle = i18nKeyDialogTitle;
	}

	public void setI18nKeyDialogDescription(String i18nKeyDialogDescription) {
		this.i18nKeyDialogDescription = i18nKeyDialogDescription;
	}

	@Override
	protected void initializePanel()
	{
		
		JPanel wizardPanel = new JPanel(new RowLayout());
		this.newDiagramPanel = createNewDiagramPanel();
		wizardPanel.add(newDiagramPanel, "fix");
		wizardPanel.add(createSelectModulePanel(), "fill");
		addCentered(wizardPanel);
	}

	@Override
	protected void postInitializePanel() {
		super.postInitializePanel();
		//the new workflow name is only asked for when refactoring
		if (!isRefactoringMode()) {
			// The field still exists when the panel is hidden, but validatePanel and savePanel
			// read it only in refactoring mode.
			this.newDiagramPanel.setVisible(false);
		} 
	}

	protected JPanel createNewDiagramPanel() {
		//Name:
		String workflowName = getModel().getProperty("WorkflowName", "");
		newWorkflowNameTextField = IBISComponentFactory.createTextField(workflowName, 25).withName("NewWorkflowName");
		newWorkflowNameTextField.selectAll();
		// The pattern matches either a leading dot or a run of characters other than letters,
		// digits, dash, underscore, dot and space, and the second argument is the message string
		// passed with it.
		newWorkflowNameTextField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i",getLangString("LimitedIdentifierString"));
		newWorkflowNameTextField.setAllowWhitespaces(false);
    	newWorkflowNameTextField.setMaxChars(200);
		//create the panel
		DialogGroupPanel createNewDiagramPanel = new DialogGroupPanel(getLangString("Refactoring.wfc.panel2.newworkflowpanel.title"));
        createNewDiagramPanel.addAsRow("Refactoring.wfc.panel2.newworkflowpanel.name", 	newWorkflowNameTextField);
        return createNewDiagramPanel;
	}
	
	protected JPanel createSelectModulePanel() {
		//diagram area
    	technicalWorkflowDrawSurface = new WorfkflowConnectorTechnicalWorkflowDrawSurface(this);
        JScrollPane technicalWorkflowDrawSurfaceScrollPane = ScrollPaneFactory.createScrollPane(technicalWorkflowDrawSurface);
        technicalWorkflowDrawSurfaceScrollPane.setBorder(BorderFactory.createEtchedBorder());
        //create the panel
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("WorkflowConnectorTargetModul"), new BorderLayout());
        panel.add(technicalWorkflowDrawSurfaceScrollPane, BorderLayout.CENTER);
        return panel;
	}
	
	@Override
	protected void prepareComponents()	{
		setFields();
	}

	@Override
	public void prepareElementsForModeNew() {
		// New and edit modes both go through the inner surface's installEditTools, which adds the
		// single-select selection tool before zoom and scrolling. View mode installs no selection
		// tool.
		technicalWorkflowDrawSurface.installEditTools();		
	}

	@Override
	public void prepareElementsForModeEdit() {
		technicalWorkflowDrawSurface.installEditTools();		
	}

	@Override
	public void prepareElementsForModeView() {
		technicalWorkflowDrawSurface.installViewTools();		
	}
	
	@Override
	protected void disableComponentsInModeView() {
		super.disableComponentsInModeView();
		// The base call disables components first, and then the diagram's scroll pane is
		// re-enabled so the diagram stays scrollable in view mode. Swapping the order would leave
		// it disabled.
		setEnableComponents(technicalWorkflowDrawSurface.getScrollPane(), true);
	}
	
	private void setFields() {
		I_Workflow workflow = null;
		
		//just for refactoring
		if (isRefactoringMode()) {
			//Title and Description
			setTitle(getLangString("Refactoring.wfc.panel2.title"));
			setDescription(getLangString("Refactoring.wfc.panel2.description"));
	        //diagram
			ObjectProperty workflowObjectProperty = (ObjectProperty)getModel().get("IWorkflowObject");
			workflow = (I_Workflow)workflowObjectProperty.getValue();
			DrawModel drawModel = TechnicalWorkflowToDrawModelConverter.convert(workflow, TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram);
        	technicalWorkflowDrawSurface.setModel(drawModel);
		} else {
			//Description
			String workflowName = getModel().getProperty("WorkflowName", "");
			String localOrServerWorkflowSelected = getModel().getProperty("LocalOrServerWorkflowSelected", "");
			setDescription(getLangString(i18nKeyDialogDescription, new String[]{workflowName}));
	        //diagram
			WorkflowTreeNode workflowTreeNode = null;
			boolean isLocalDiagram;
			// Any other value, including the empty default, loads the workflow from the server
			// tree and draws it as a server diagram.
			if ("local".equals(localOrServerWorkflowSelected)) {
				isLocalDiagram = true;
				workflowTreeNode = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowTreeNode(workflowName);
			} else {
				isLocalDiagram = false;
				workflowTreeNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(workflowName);
			}
			//get the workflow object ...
			if (workflowTreeNode == null) {
				workflow = null;
				technicalWorkflowDrawSurface.setModel(null);
			} else {
				workflow = workflowTreeNode.getWorkflow();
				DrawModel drawModel = TechnicalWorkflowToDrawModelConverter.convert(workflow, getDiagramType(isLocalDiagram));
	        	technicalWorkflowDrawSurface.setModel(drawModel);
			}
		}
		//select Element (refactoring and also not)
    	String moduleNameAndId = getModel().getProperty("ModuleNameAndId", "");
    	// This reselects a module saved earlier; for example, "Mapper(42)" selects the element
    	// with id 42.
    	selectElementInDiagram(moduleNameAndId);
	}
	
	private TechnicalWorkflowToDrawModelConverter.DiagramType getDiagramType(boolean isLocalDiagram) {
		if (isLocalDiagram) {
			return TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram;
		} else {
			return TechnicalWorkflowToDrawModelConverter.DiagramType.ServerDiagram;
		}
	}
	
    
	@Override
	public WizardErrors validatePanel()
	{
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
		//new Name
		if (isRefactoringMode()) {
			// An invalid new name marks the page as canceled instead of adding a message, and it
			// returns before the module check runs.
			if (!ServerWorkflows.validWorkflowName(newWorkflowNameTextField.getText())) {
				errors.setCanceled(true);
				return errors;
			}
		}
		//Module Name
		if (StringUtil.isNotSet(currentSelectedModule)) {
			// Without a selection the returned errors carry one message; otherwise nothing is
			// added.
			errors.addError(getLangString("WorkflowConnectorChooseModuleDialog.NoElement"));
		}
		return errors;
	}
	
	@Override
	public void savePanel()
	{
		if (isRefactoringMode()) {
			getModel().setProperty("WorkflowName", newWorkflowNameTextField.getText().trim());
		}
		// The "name(id)" string is stored as is, and the local/server choice is removed from the
		// model once the module is saved.
		getModel().setProperty("ModuleNameAndId", currentSelectedModule);
		getModel().removeProperty("LocalOrServerWorkflowSelected");
	}
	
	/**
	 * Looks up the id from "name(id)" in the current draw model and replaces any previous
	 * selection with that one element. An EL element is swapped for its inbound child, matching
	 * the selection tool, which accepts only modules and inbound children.
	 */
	protected void selectElementInDiagram(String formattedModuleString) {
		String moduleId = getModuleId(formattedModuleString);
		if (StringUtil.isSet(moduleId) && technicalWorkflowDrawSurface.getModel() != null) {
	    	DrawElement drawElement = technicalWorkflowDrawSurface.getModel().getDrawElementById(moduleId);
	    	if (drawElement != null) {
	    		//special case for element of EL
	    		if (drawElement instanceof ELDrawElement) {
	    			drawElement = ((ELDrawElement)drawElement).getInboundChild();
	    		}
				technicalWorkflowDrawSurface.getSelectionModel().removeAll();
	    		technicalWorkflowDrawSurface.getSelectionModel().add(drawElement);
	    		// Repaint runs before scrolling, so the new selection is drawn even if no scroll
	    		// is needed.
	    		technicalWorkflowDrawSurface.repaint();
	    		//scroll to one instance of the element
	    		technicalWorkflowDrawSurface.scrollToDrawElementAlternative(drawElement);
	    	} else {
	    		Tracer.debug("Could not find the draw element for the module with the id:"+moduleId);
	    	}
		} else {
    		Tracer.debug("Could not extract the module id from:"+formattedModuleString);
		}
	}

	/**
	 * For example, name "Mapper" and id "42" give "Mapper(42)", which getModuleId and
	 * getModuleName split again at the last "(".
	 */
	protected String buildModuleString(String moduleName, String moduleId) {
		return new StringBuffer().append(moduleName).append("(").append(moduleId).append(")").toString();
	}
	
	/**
	 * The last brackets are used, so "Load (v2)(17)" gives "17". A null or unset string, or one
	 * without both brackets, returns null.
	 */
	public static String getModuleId(String moduleString) {
		if (StringUtil.isSet(moduleString)) {
			int openingBracket = moduleString.lastIndexOf('(');
			int closingBracket = moduleString.lastIndexOf(')');
			if (openingBracket != -1 && closingBracket != -1) {
				return moduleString.substring(openingBracket+1, closingBracket);
			}
		}
		return null;
	}
	
	/**
	 * Everything before the last "(" is returned, so "Load (v2)(17)" gives "Load (v2)".
	 */
	public static String getModuleName(String moduleString) {
		if (StringUtil.isSet(moduleString)) {
			int openingBracket = moduleString.lastIndexOf('(');
			if (openingBracket != -1) {
				return moduleString.substring(0, openingBracket);
			}
		}
		return null;
	}
	
	protected SelectionTool getSelectionTool() {
		// The override filters what reaches the default selection: technical workflow modules and
		// inbound children pass, and anything else, such as outbound children, is ignored.
		final SelectionTool selectionTool = new SelectionTool() 
		{
			@Override
			protected void select(DrawSurface drawSurface, DrawElement drawElement) {
				if (drawElement instanceof TechnicalWorkflowModule) {
					super.select(drawSurface, drawElement);
				}
				if (drawElement instanceof InboundOutboundChild) {
					InboundOutboundChild child = (InboundOutboundChild)drawElement;
					if (child.isInbound()) {
						super.select(drawSurface, drawElement);
					}
				}
			}
		};
		// Single selection keeps the choice to one target module, though the surface still reads
		// only the first selected element.
		selectionTool.setMultiSelectEnabled(false);
		return selectionTool;
	}
	
	
	class WorfkflowConnectorTechnicalWorkflowDrawSurface extends TechnicalWorkflowDrawSurface {

		/**
		 * This is always the enclosing panel, passed in by createSelectModulePanel, and it
		 * supplies buildModuleString and getSelectionTool.
		 */
		private WorkflowConnectorChooseModulePanel _workflowConnectorChooseModulePanel;
		
		public WorfkflowConnectorTechnicalWorkflowDrawSurface(WorkflowConnectorChooseModulePanel workflowConnectorChooseModulePanel)
		{
			this._workflowConnectorChooseModulePanel = workflowConnectorChooseModulePanel;
		}
		
		@Override
		protected void selectionModelChangedInGeneral() {
			// After the base handling, the first selected element's default-language name and id
			// are rebuilt into "name(id)". An empty selection, or an element without a value,
			// resets the field to null, which validatePanel then reports as missing.
			super.selectionModelChangedInGeneral();
			ArrayList<DrawElement> allSelectedDrawElements = getSelectionModel().getAll();
			if (allSelectedDrawElements != null && !allSelectedDrawElements.isEmpty()) {
				//only the first one !!!
				DrawElement drawElement = allSelectedDrawElements.get(0);
				DrawElementValue drawElementValue = drawElement.getDrawElementValue();
				if (drawElementValue != null) {
					currentSelectedModule = _workflowConnectorChooseModulePanel.buildModuleString(drawElementValue.getName().getDefaultLanguageText(), drawElementValue.getId());
				} else {
					currentSelectedModule = null;
				}
			} else {
				currentSelectedModule = null;
			}
		}
		
		@Override
		public void installEditTools()
		{
			//install the selection tool before the default edit tools
			SelectionTool selectionTool = _workflowConnectorChooseModulePanel.getSelectionTool();
			// The selection tool comes from the panel, so its filtering and single-select setting
			// apply to this surface.
			selectionTool.install(this);
			super.installEditTools();
		}
	}

	/**
	 * @return The component name of this panel.
	 */
	@Override
	public java.lang.String getComponentName()
	{
		return "WorkflowConnectorChooseModule";
	}
	
	
	
	
}
