/*
 * Lists every property alias found in the workflow's WSDL definitions in a single-selection table
 * and lets the user add, edit and delete aliases unless the table is read-only. setData stores the
 * workflow and installs a new inner model, whose constructor walks each WSDL definition's
 * properties and collects their aliases, each paired with the WSDL it came from. The add, edit and
 * delete actions call back into the outer table. Add and edit open a dialog that offers the
 * properties of all WSDLs; delete first removes the alias element from its WSDL definition and
 * then drops the row. The model's getValueAt renders each alias as text for the four columns.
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
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PropertyAlias;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.wsdl.Definition;

public class CorrelationPropertyAliasesTable extends BaseTable {

  private static final long serialVersionUID = 1L;

  static final IBISTracer TRACER = IBISTracer.getTracer(CorrelationPropertyAliasesTable.class);

  /**
   * Null until setData is called; setData(null) resets it to null. The model constructor tolerates
   * null, but adding, editing and getAllProperties dereference it, so they need a loaded workflow.
   */
  private I_Workflow workflow;
  private final DrawSurface drawSurface;
  private final boolean readOnly;

  /**
   * Creates a new {@link CorrelationPropertyAliasesTable}.
   * 
   * @param drawSurface the draw surface
   * @param readOnly determines, if the view should be in read-only mode
   */
  public CorrelationPropertyAliasesTable(DrawSurface drawSurface, boolean readOnly) {
    super(false);
    this.drawSurface = drawSurface;
    this.readOnly = readOnly;
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }

  /**
   * Call this method, if the view needs to be refreshed.
   */
  public void refreshView() {
    // Rebuilds the whole model from the stored workflow, so the previous model, its rows and the
    // current selection are discarded.
    setData(workflow);
  }

  public void setData(I_Workflow workflow) {
    // Assigned before the model is created because the model constructor reads this field to build
    // its rows.
    this.workflow = workflow;
    setModel(new CorrelationPropertyAliasesTableModel());
    // set minimum width for columns
    getColumnModel().getColumn(0).setMinWidth(28);
    // Indices 0 to 3 match COL_NAME, COL_TYPE, COL_ALIAS and COL_DEFINED_IN of the model. Below,
    // the alias column gets half of the current table width, e.g. 300 pixels for a 600-pixel
    // table, and 0 if the table has not been laid out yet.
    getColumnModel().getColumn(1).setMinWidth(20);
    getColumnModel().getColumn(3).setMinWidth(50);
    // set preferred width for column 2
    getColumnModel().getColumn(2).setPreferredWidth((int) (getWidth() * 0.5));
  }

  /**
   * This method creates the panel that should be shown in correlation sets edit
   * dialog.
   * 
   * @return the panel
   */
  public JComponent getPanel() {
    JPanel mainPanel = new JPanel(new BorderLayout());
    TableDecorator tableDec = new TableDecorator(this);
    // Leaves an 8-pixel gap below the table and none on the other sides.
    tableDec.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
    mainPanel.add(tableDec, BorderLayout.CENTER);
    return mainPanel;
  }

  /**
   * In read-only mode each of the three action getters returns null instead of an action, so no
   * add, delete or edit action is offered.
   */
  @Override
  public AppendRowsAction getAppendRowAction() {
    return readOnly ? null : new AddCorrelationPropertyAliasAction();
  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    return readOnly ? null : new DeleteCorrelationPropertyAliasAction();
  }

  @Override
  public EditRowAction getEditSelectedRowAction() {
    return readOnly ? null : new EditCorrelationPropertyAliasAction();
  }

  /**
   * If no WSDL defines any property, it only shows a warning, because an alias must refer to a
   * property. Otherwise it opens the dialog and reads isCanceled right after saveAndShowFrame, so
   * it relies on that call returning only once the dialog has closed.
   */
  protected void addCorrelationPropertyAlias() {
    Vector<CorrelationPropertyWrapper> allProperties = getAllProperties();
    if (allProperties.isEmpty()) {
      IBISMessage.getInstance().showWarning(this, BasePanel.getLangString("EditCorrelationPropertyAliasDialog.Error.NoProperties"));
    } else {
      EditCorrelationPropertyAliasDialog dialog =
          new EditCorrelationPropertyAliasDialog(BasePanel.myIBISConfigurationSuite, drawSurface, workflow, workflow.getWsdls(),
              allProperties);
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
      dialog.saveAndShowFrame();

      if (!dialog.isCanceled()) {
        // The wrapper returned by commitChanges is appended as the last row.
        getCorrelationPropertyAliasesTableModel().appendRow(dialog.commitChanges());
      }
    }
  }

  /**
   * Uses the same dialog as adding, but passes the existing wrapper and does not check for an
   * empty property list. The value returned by commitChanges is ignored, and only the row update
   * is fired.
   */
  protected void editCorrelationPropertyAlias(CorrelationPropertyAliasWrapper propertyAliasWrapper) {
    Vector<CorrelationPropertyWrapper> allProperties = getAllProperties();
    EditCorrelationPropertyAliasDialog dialog =
        new EditCorrelationPropertyAliasDialog(BasePanel.myIBISConfigurationSuite, drawSurface, workflow, workflow.getWsdls(),
            allProperties, propertyAliasWrapper);
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
    dialog.saveAndShowFrame();

    if (!dialog.isCanceled()) {
      dialog.commitChanges();
      // The row to repaint is taken from the current selection, so the edited wrapper is assumed
      // to be the selected row; single-selection mode keeps this to one row.
      getCorrelationPropertyAliasesTableModel().fireTableRowsUpdated(getSelectedRow(), getSelectedRow());
    }
  }

  /**
   * Builds a flat list in WSDL order, then property order, skipping WSDLs without a definition,
   * and pairs each property with its WSDL. The result is empty when no WSDL defines a property.
   */
  private Vector<CorrelationPropertyWrapper> getAllProperties() {
    Vector<CorrelationPropertyWrapper> allProperties = new Vector<CorrelationPropertyWrapper>();
    for (WorkflowWSDL workflowWSDL : workflow.getWsdls().getWorkflowWSDLs()) {
      if (workflowWSDL.getWSDLDefinition() != null) {
        List<com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Property> propertiesInWSDL =
            DefinitionUtil.getProperties(workflowWSDL.getWSDLDefinition().getDefinition());
        for (com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Property propertyInWSDL : propertiesInWSDL) {
          allProperties.add(new CorrelationPropertyWrapper(propertyInWSDL, workflowWSDL));
        }
      }
    }
    return allProperties;
  }

  /**
   * With no selection, getSelectedRow is -1 and nothing happens.
   */
  protected void deleteCorrelationPropertyAlias() {
    int selectedRow = getSelectedRow();
    if (selectedRow > -1) {
      CorrelationPropertyAliasWrapper propertyAliasWrapper = getCorrelationPropertyAliasesTableModel().getRow(selectedRow);
      // The alias element is removed from its WSDL definition before the row is dropped, so it
      // disappears from the definition as well as from the view.
      Definition definition = propertyAliasWrapper.getWorkflowWSDL().getWSDLDefinition().getDefinition();
      definition.removeExtensibilityElement(propertyAliasWrapper.getPropertyAlias());
      getCorrelationPropertyAliasesTableModel().deleteRows(new int[] { selectedRow });
    }
  }

  // >> inner classes

  private class AddCorrelationPropertyAliasAction extends AppendRowsAction {

    private static final long serialVersionUID = 1L;

    public AddCorrelationPropertyAliasAction() {
      super(BasePanel.getLangString("CorrelationPropertyAliasesTable.AddCorrelationPropertyAlias"));
    }

    @Override
    public void appendTableRow() {
      // Delegates to the outer table so that its empty-property check and dialog handling apply.
      addCorrelationPropertyAlias();
    }
  }

  private class EditCorrelationPropertyAliasAction extends EditRowAction<CorrelationPropertyAliasWrapper> {

    private static final long serialVersionUID = 1L;

    public EditCorrelationPropertyAliasAction() {
      super(BasePanel.getLangString("CorrelationPropertyAliasesTable.EditCorrelationPropertyAlias"));
    }

    @Override
    public void editRow(final CorrelationPropertyAliasWrapper rowToEdit) throws VelnonexException {
      // Delegates to the outer table, which edits the wrapper through the dialog.
      editCorrelationPropertyAlias(rowToEdit);
    }

    @Override
    public BaseTable getTable() {
      // Returns the outer instance so that the base action works on this table.
      return CorrelationPropertyAliasesTable.this;
    }
  }

  private class DeleteCorrelationPropertyAliasAction extends DeleteRowsAction {

    private static final long serialVersionUID = 1L;

    public DeleteCorrelationPropertyAliasAction() {
      super(BasePanel.getLangString("CorrelationPropertyAliasesTable.DeleteCorrelationPropertyAlias"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
      // Overrides the whole action and deletes only the single selected row through the outer
      // table.
      deleteCorrelationPropertyAlias();
    }

    @Override
    protected BaseTable getTable() {
      return CorrelationPropertyAliasesTable.this;
    }
  }

  private CorrelationPropertyAliasesTableModel getCorrelationPropertyAliasesTableModel() {
    // The cast holds once setData has installed a CorrelationPropertyAliasesTableModel.
    return (CorrelationPropertyAliasesTableModel) getModel();
  }

  @Override
  public String getComponentName() {
    // A fixed name that does not depend on the workflow.
    return "CorrelationPropertyAliases";
  }

  private class CorrelationPropertyAliasesTableModel extends AbstractBaseTableModel<CorrelationPropertyAliasWrapper> {

    private static final long serialVersionUID = 1L;

    /**
     * Column indices in the order of the header titles passed to the base constructor.
     */
    static final int COL_NAME = 0;
    static final int COL_TYPE = 1;
    static final int COL_ALIAS = 2;
    static final int COL_DEFINED_IN = 3;

    public CorrelationPropertyAliasesTableModel() {
      super(
          new String[] { BasePanel.getLangString("CorrelationPropertyAliasesTable.ColumnTitle.Property"),
              BasePanel.getLangString("CorrelationPropertyAliasesTable.ColumnTitle.Type"),
              BasePanel.getLangString("CorrelationPropertyAliasesTable.ColumnTitle.Alias"),
              BasePanel.getLangString("CorrelationPropertyAliasesTable.ColumnTitle.DefinedIn") });
      // Without a workflow or WSDLs the model is left empty and a data-changed event is fired.
      if (workflow == null || workflow.getWsdls() == null) {
        rows.clear();
        fireTableDataChanged();
      } else {
        List<CorrelationPropertyAliasWrapper> tableEntries = new ArrayList<CorrelationPropertyAliasWrapper>();
        for (WorkflowWSDL workflowWSDL : workflow.getWsdls().getWorkflowWSDLs()) {
          WSDLDefinition wsdlDefinition = workflowWSDL.getWSDLDefinition();
          if (wsdlDefinition != null) {
            TRACER.debug("CorrelationPropertyAliasesTableModel: looking for properties in definition #"
                + wsdlDefinition.getDefinition().hashCode());
            List<com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Property> propertiesInWSDL =
                DefinitionUtil.getProperties(wsdlDefinition.getDefinition());
            for (com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Property propertyInWSDL : propertiesInWSDL) {
              TRACER.debug(" - found Property #" + propertyInWSDL.hashCode() + "; " + propertyInWSDL);
              List<PropertyAlias> propertyAliasList =
                  DefinitionUtil.getPropertyAliasList(propertyInWSDL.getQName(), wsdlDefinition.getDefinition());
              for (PropertyAlias propertyAlias : propertyAliasList) {
                tableEntries.add(new CorrelationPropertyAliasWrapper(propertyAlias, workflowWSDL));
              }
            }
          }
        }
        this.rows.addAll(tableEntries);
        fireTableRowsInserted(0, tableEntries.size() - 1);
      }
    }

    @Override
    public Class<CorrelationPropertyAliasWrapper> getRowClass() {
      return CorrelationPropertyAliasWrapper.class;
    }

    @Override
    public Object getValueAt(CorrelationPropertyAliasWrapper row, int columnIndex) {
      // If the alias has no property, or its property is undefined, every column shows an empty
      // string.
      PropertyAlias propertyAlias = row.getPropertyAlias();
      Property property = propertyAlias.getProperty();
      if (property != null && !property.isUndefined()) {
        switch (columnIndex) {
          case COL_NAME:
            return XmlUtil.getQNameString(property.getQName());
          case COL_TYPE:
            return XmlUtil.getQNameString(property.getType());
          case COL_ALIAS:
            String aliasString = null;
            // Only one kind is shown, chosen in this order: message type with part, then type,
            // then element. For an alias with both a message type and an element, only the message
            // text appears.
            if (propertyAlias.getMessageType() != null) {
              aliasString =
                  new StringBuilder().append(BasePanel.getLangString("CorrelationPropertyAliasesTable.WSDLMessage")).append(" ")
                      .append(XmlUtil.getQNameString(propertyAlias.getMessageType())).append(", ")
                      .append(BasePanel.getLangString("CorrelationPropertyAliasesTable.MessagePart")).append(" ")
                      .append(propertyAlias.getPart()).toString();
            } else if (propertyAlias.getType() != null) {
              aliasString =
                  new StringBuilder().append(BasePanel.getLangString("CorrelationPropertyAliasesTable.Type")).append(" ")
                      .append(XmlUtil.getQNameString(propertyAlias.getType())).toString();
            } else if (propertyAlias.getElement() != null) {
              aliasString =
                  new StringBuilder().append(BasePanel.getLangString("CorrelationPropertyAliasesTable.Element")).append(" ")
                      .append(XmlUtil.getQNameString(propertyAlias.getElement())).toString();
            }
            // The XPath query is appended in single quotes, and only when one of the three kinds
            // above produced text.
            if (aliasString != null && propertyAlias.getQuery() != null) {
              aliasString =
                  new StringBuilder().append(aliasString).append(", ")
                      .append(BasePanel.getLangString("CorrelationPropertyAliasesTable.XPath")).append(" '")
                      .append(propertyAlias.getQuery().getQueryContent()).append("'").toString();
            }
            return aliasString != null ? aliasString : "";
          case COL_DEFINED_IN:
            // Shows the location of the WSDL in which the alias was found.
            return row.getWorkflowWSDL().getLocation();
        }
      }
      return "";
    }
  }
}
