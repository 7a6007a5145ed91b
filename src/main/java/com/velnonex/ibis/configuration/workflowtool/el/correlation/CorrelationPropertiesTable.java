/*
 * Shows, in a single-selection table, the correlation properties that DefinitionUtil.getProperties
 * returns for each defined WSDL of a workflow, one row per property together with the WSDL it
 * comes from. setData stores the workflow and installs a fresh inner model whose constructor does
 * the scanning, so the workflow must be set before the model is built, and refreshView simply
 * repeats that scan. Add, edit and delete actions exist only when the table is not read-only; they
 * open EditCorrelationPropertyDialog or change the WSDL definition, then update the model. The
 * draw surface is used only to look up web service connector modules before adding.
 */
package com.velnonex.ibis.configuration.workflowtool.el.correlation;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Property;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;

/**
 * Displays the properties defined in the WSDLs associated with the workflow
 */
public class CorrelationPropertiesTable extends BaseTable {
	
	private static final long	serialVersionUID	= 1L;	
	static final IBISTracer	TRACER		= IBISTracer.getTracer(CorrelationPropertiesTable.class);
	private I_Workflow	workflow;
	private final DrawSurface drawSurface;
	/**
	 * When true, the append, edit and delete action getters return null instead of an action.
	 */
	private final boolean readOnly;
	
	public CorrelationPropertiesTable(DrawSurface drawSurface, boolean readOnly) {
		super(false);
		this.drawSurface = drawSurface;
		this.readOnly = readOnly;
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
	
	public void refreshView() {
		setData(workflow);
	}

	public void setData(I_Workflow workflow) {
		this.workflow = workflow;
		
		// Order matters: workflow is assigned above before this model is created, because the
		// model constructor reads that field.
		setModel(new CorrelationPropertiesTableModel());
		
		getColumnModel().getColumn(0).setMinWidth(28);
		getColumnModel().getColumn(1).setMinWidth(20);
		// The "defined in" column gets 40 percent of the current width, e.g. a table 500 pixels
		// wide gives it 200; before layout getWidth may still be 0.
		getColumnModel().getColumn(2).setPreferredWidth((int)(getWidth()*0.4));
	}

	/**
	 * Returns an empty list until a workflow has been set; afterwards it returns the model's rows,
	 * which include later adds and deletes.
	 */
	public List<CorrelationPropertyWrapper> getEntries() {
		if (workflow == null)
			return Collections.emptyList();
		else
			return ((CorrelationPropertiesTableModel)this.getModel()).getRows();
	}
	
	/**
	 * Wraps the table in a TableDecorator with an 8 pixel bottom margin, centered in a
	 * BorderLayout panel.
	 */
	public JComponent getPanel() {
		JPanel mainPanel = new JPanel(new BorderLayout());
		TableDecorator tableDec = new TableDecorator(CorrelationPropertiesTable.this);
		tableDec.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));				
		mainPanel.add(tableDec, BorderLayout.CENTER);
		return mainPanel;
	}
	
	/**
	 * Each call creates a new action; a read-only table gets null.
	 */
	@Override
	public AppendRowsAction getAppendRowAction() {
		return readOnly ? null : new AddCorrelationPropertyAction();
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		return readOnly ? null : new DeleteCorrelationPropertyAction();
	}

	@Override
	public EditRowAction getEditSelectedRowAction() {
		return readOnly ? null : new EditCorrelationPropertyAction();
	}

	private class AddCorrelationPropertyAction extends AppendRowsAction {
		
		private static final long serialVersionUID = 1L;

		public AddCorrelationPropertyAction() {
			super(BasePanel.getLangString("CorrelationPropertiesTable.AddCorrelationProperty"));
		}
	
		public void appendTableRow() {
			addCorrelationProperty();
		}
	}

	/**
	 * Requires a workflow set through setData. Adding is refused with a warning only when the
	 * workflow has no WSDLs and the draw surface has no web service connector modules, so either
	 * one is enough to proceed.
	 */
	protected void addCorrelationProperty() {
		if (workflow.getWsdls().getWorkflowWSDLs().isEmpty()
				&& WebServiceConnectorUtil.getWebServiceConnectorModuleNames(drawSurface).isEmpty()) {
			IBISMessage.getInstance().showWarning(this, 
					BasePanel.getLangString("CorrelationPropertiesTable.Error.NoWSDLsAndWSConnectors"));
			return;
		}
		
		EditCorrelationPropertyDialog dialog = new EditCorrelationPropertyDialog(BasePanel.myIBISConfigurationSuite, workflow.getWsdls());
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
		dialog.setVisible(true);
		// A confirmed dialog yields the new wrapper from commitChanges, which is appended as the
		// last row; a canceled dialog leaves the table unchanged.
		if (!dialog.isCanceled()) {			
			this.getCorrelationPropertiesTableModel().appendRow(dialog.commitChanges());			
		}
	}

	private class EditCorrelationPropertyAction extends EditRowAction<CorrelationPropertyWrapper> {

		private static final long serialVersionUID = 1L;

		public EditCorrelationPropertyAction() {
			super(BasePanel.getLangString("CorrelationPropertiesTable.EditCorrelationProperty"));
		}

		@Override
		public void editRow(CorrelationPropertyWrapper rowToEdit) throws VelnonexException {
			editCorrelationProperty(rowToEdit);
		}

		@Override
		public BaseTable getTable() {
			return CorrelationPropertiesTable.this;
		}
	}

	/**
	 * The dialog is opened on the existing wrapper; after confirmation commitChanges applies the
	 * edits and the selected row is redrawn, which relies on the selection still pointing at the
	 * edited row.
	 */
	protected void editCorrelationProperty(CorrelationPropertyWrapper propertyWrapper) {
		EditCorrelationPropertyDialog dialog = new EditCorrelationPropertyDialog(BasePanel.myIBISConfigurationSuite, workflow.getWsdls(), propertyWrapper);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
		dialog.setVisible(true);
		if (!dialog.isCanceled()) {
			dialog.commitChanges();
			this.getCorrelationPropertiesTableModel().fireTableRowsUpdated(this.getSelectedRow(), this.getSelectedRow());
		}
	}

	private class DeleteCorrelationPropertyAction extends DeleteRowsAction {

		private static final long	serialVersionUID	= 1L;

		public DeleteCorrelationPropertyAction() {
			super(BasePanel.getLangString("CorrelationPropertiesTable.DeleteCorrelationProperty"));
		}

		public void actionPerformed(ActionEvent e) {
			deleteCorrelationProperty();
		}
		
		@Override
		protected BaseTable getTable() {
			return CorrelationPropertiesTable.this;
		}
	}

	/**
	 * Removes the selected property from its WSDL definition and from the table.
	 */
	protected void deleteCorrelationProperty() {
		// getSelectedRow returns -1 when nothing is selected, and the delete then does nothing;
		// single selection means at most one row is removed.
		int selectedRow = getSelectedRow();
		if (selectedRow > -1) {
			CorrelationPropertyWrapper propertyWrapper = getCorrelationPropertiesTableModel().getRow(selectedRow);
			Definition def = propertyWrapper.getWorkflowWSDL().getWSDLDefinition().getDefinition();
			// The property is removed from the WSDL Definition before the row goes, so the
			// deletion reaches the definition itself and not only the table.
			def.removeExtensibilityElement(propertyWrapper.getProperty());
			getCorrelationPropertiesTableModel().deleteRows(new int[] { selectedRow });
		}		
	}

	private CorrelationPropertiesTableModel getCorrelationPropertiesTableModel() {
		return (CorrelationPropertiesTableModel) getModel();
	}

	@Override
	public String getComponentName() {
		return "CorrelationProperties";
	}

	private class CorrelationPropertiesTableModel extends AbstractBaseTableModel<CorrelationPropertyWrapper> {

		private static final long serialVersionUID = 1L;

		static final int COL_NAME = 0;
		static final int COL_TYPE = 1;
		static final int COL_DEFINED_IN = 2;
		
		public CorrelationPropertiesTableModel() {
			super(new String[] {BasePanel.getLangString("CorrelationPropertiesTable.ColumnTitle.Name"), 
								BasePanel.getLangString("CorrelationPropertiesTable.ColumnTitle.Type"), 
								BasePanel.getLangString("CorrelationPropertiesTable.ColumnTitle.DefinedIn")
								});
			
			// With no workflow or no WSDL container the model stays empty.
			if (workflow == null || workflow.getWsdls() == null) {
				rows.clear();
				this.fireTableDataChanged();
				return;
			}
								
			List<CorrelationPropertyWrapper> tableEntries = new ArrayList<CorrelationPropertyWrapper>();
			for (WorkflowWSDL workflowWSDL : workflow.getWsdls().getWorkflowWSDLs()) {
				// Undefined WSDLs are skipped; a WSDL whose definition is null shows an error with
				// its location and parsing errors, and the scan goes on with the next WSDL.
				if (workflowWSDL.isUndefined()) // skip undefined WSDLs
					continue;
				TRACER.debug("CorrelationPropertiesTableModel: looking for properties in WSDL " + workflowWSDL);
				WSDLDefinition wsdlDefinition = workflowWSDL.getWSDLDefinition();
				if (wsdlDefinition != null) {
					
					List<Property> propertiesInWSDL = DefinitionUtil.getProperties(wsdlDefinition.getDefinition());
					
					for (Property propertyInWSDL : propertiesInWSDL) {
						TRACER.debug(" - found Property #" + propertyInWSDL.hashCode() + "; " + propertyInWSDL);
						tableEntries.add(new CorrelationPropertyWrapper(propertyInWSDL, workflowWSDL));
					}					
				}
				else
					IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, "Error loading WSDL " + workflowWSDL.getLocation() + ": " + workflowWSDL.getWSDLParsingErrors());
			}
			// Rows are gathered first, then added in one batch announced by a single insert event
			// spanning them.
			rows.addAll(tableEntries);
			this.fireTableRowsInserted(0, tableEntries.size()-1);
		}

		@Override
		public Class<CorrelationPropertyWrapper> getRowClass() {
			return CorrelationPropertyWrapper.class;
		}

		/**
		 * The name and type columns render QNames through XmlUtil.getQNameString; a property
		 * without a type falls back to its element, and a missing name, or both type and element
		 * missing, yields an empty string.
		 */
		public Object getValueAt(CorrelationPropertyWrapper row, int columnIndex) {
			switch (columnIndex) {
				case COL_NAME:
					QName propertyQName = row.getProperty().getQName();
					return propertyQName != null ? XmlUtil.getQNameString(propertyQName) : "";
				case COL_TYPE:
					QName type = row.getProperty().getType();
					if (type == null)
						type = row.getProperty().getElement();
					return type != null ? XmlUtil.getQNameString(type) : "";
				case COL_DEFINED_IN:
					return row.getWorkflowWSDL().getLocation();
			}			
			// Any column index outside the three defined ones yields an empty string.
			return "";
		}

	}
	
}
