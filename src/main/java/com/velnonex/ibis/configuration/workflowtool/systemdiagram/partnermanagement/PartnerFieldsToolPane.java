/*
 * Shows the partner fields defined in the settings in a sortable single-selection table inside a
 * decorator whose toolbar offers add, modify and delete. Add and modify open a modal FieldDialog
 * and apply its values only if it was not canceled; delete asks for confirmation first. Each
 * change is made on the table model's row objects and then announced synchronously through
 * ObservationManager with the matching EditPartnerManagementSettingsDialog event. Renames and
 * deletions are also passed on to the partners by field name. Protected field names cannot be
 * modified, deleted or edited in the table.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.DefinedPartnerField;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * Pane that displays and allows the user to edit the defined fields for a partner
 */
public class PartnerFieldsToolPane extends JPanel
{
  /**
   * Shared by the table, its model and the dialog: it supplies the field list, the protected-name
   * and duplicate-name checks, and the partners that follow renames and deletions.
   */
  private final PartnerManagementSettings partnerManagementSettings;

  private final TableDecorator partnerFieldsTableDecorator;
  private final PartnerFieldsTable partnerFieldsTable;


  public PartnerFieldsToolPane(PartnerManagementSettings partnerManagementSettings)
  {
    super(new BorderLayout());
    this.partnerManagementSettings = partnerManagementSettings;

    // The table is created and assigned inside the decorator call so both final fields are set.
    // This must follow the assignment of partnerManagementSettings, because the inner table reads
    // it while building its model.
    this.partnerFieldsTableDecorator = new TableDecorator(partnerFieldsTable = new PartnerFieldsTable());
    TableSorter.applyTo(partnerFieldsTable);

    add(partnerFieldsTableDecorator, BorderLayout.CENTER);
  }


  /**
   * True hides the toolbar and disables the table, which leaves no path to add, modify or delete.
   * False shows and enables them again. The selection flags are reapplied on every call.
   */
  public void setViewMode(boolean viewMode)
  {
    partnerFieldsTableDecorator.hideToolBar(viewMode);
    partnerFieldsTableDecorator.setDecoratedComponentEnabled(!viewMode);

    // rows but not columns can be selected
    partnerFieldsTable.setColumnSelectionAllowed(false);
    partnerFieldsTable.setRowSelectionAllowed(true);
  }




  /**
   * Supplies BaseTable with the add, modify and delete actions through the overridden getters, and
   * owns the model built from the settings.
   */
  private class PartnerFieldsTable extends BaseTable
  {
    private final PartnerFieldsTableModel tm;


    public PartnerFieldsTable()
    {
      super(true);
      // Column 0 of the model is the show-in-table checkbox, 1 the name and 2 the localized type.
      setModel(tm = new PartnerFieldsTableModel(partnerManagementSettings.getDefinedPartnerFields().getAll()));

      // With reordering off, the checkbox column that receives the width limits below stays first.
      this.getTableHeader().setReorderingAllowed(false);
      // The first column only holds a checkbox, so it is kept between 40 and 100 pixels wide and
      // starts at 70.
      this.getColumnModel().getColumn(0).setMinWidth(40);
      this.getColumnModel().getColumn(0).setPreferredWidth(70);
      this.getColumnModel().getColumn(0).setMaxWidth(100);

      // rows but not columns can be selected
      this.setRowSelectionAllowed(true);
      // The delete action only acts when exactly one row is selected, so single selection matches
      // it.
      this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }


    public PartnerFieldsTableModel getTM()
    {
      return tm;
    }


    @Override
    public AppendRowsAction getAppendRowAction()
    {
      return new AppendNewAction();
    }


    @Override
    public EditRowAction getEditSelectedRowAction()
    {
      return new EditSelectedRowAction();
    }


    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction()
    {
      return new DeleteSelectedAction();
    }


    @Override
    public void tableRowMoved()
    {
      // The event carries no payload, so listeners must read the new order from the settings
      // themselves.
      ObservationManager.notifySync(EditPartnerManagementSettingsDialog.DEFINED_PARTNER_FIELD_MOVED_EVENT);
    }


    private class AppendNewAction extends AppendRowsAction
    {
      public AppendNewAction()
      {
        super(BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerFields.add"));
      }


      /**
       * The dialog's values are read after setVisible returns. A canceled dialog adds nothing and
       * sends no event.
       */
      @Override
      public void appendTableRow()
      {
        FieldDialog dialog = new FieldDialog(PartnerFieldsTable.this, Mode.New, null);
        dialog.setSize(500, 400);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (!dialog.isCanceled())
        {
          // The arguments are show-in-table, trimmed name and type key, in that order.
          DefinedPartnerField definedPartnerField = new DefinedPartnerField(dialog.isShowInTable(),
              dialog.getFieldName(), dialog.getFieldType());
          // The row is appended before the ADDED event, so listeners already find it in the model.
          tm.appendRow(definedPartnerField);
          ObservationManager.notifySync(EditPartnerManagementSettingsDialog.DEFINED_PARTNER_FIELD_ADDED_EVENT,
              definedPartnerField);
        }
      }
    }


    private class EditSelectedRowAction extends EditRowAction<DefinedPartnerField>
    {
      private EditSelectedRowAction()
      {
        super(BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerFields.modify"));
      }


      /**
       * A protected name only produces a warning. Otherwise the selected object is changed in
       * place, so the model row is the same instance. Its row is repainted, partners are told
       * about a rename, and the MODIFIED event is sent.
       */
      @Override
      public void editRow(DefinedPartnerField selectedDefinedPartnerField) throws VelnonexException
      {
        if (partnerManagementSettings.getDefinedPartnerFields().isProtectedFieldName(selectedDefinedPartnerField.getName()))
        {
          IBISMessage.getInstance().showWarning(PartnerFieldsToolPane.this, getLangString("SystemDiagram.partnermanagement.PartnerFields.modify.error.protectedField"));
        }
        else
        {
          FieldDialog dialog = new FieldDialog(PartnerFieldsTable.this, Mode.Edit, selectedDefinedPartnerField);
          dialog.setSize(500, 400);
          dialog.setLocationRelativeToOwner();
          dialog.setVisible(true);
          if (!dialog.isCanceled())
          {
            boolean oldShowInTable = selectedDefinedPartnerField.isShowInTable();
            // The old name has to be captured before setName overwrites it, because the partner
            // rename needs both names.
            String oldFieldName = selectedDefinedPartnerField.getName();
            String oldFieldType = selectedDefinedPartnerField.getType();

            boolean newShowInTable = dialog.isShowInTable();
            String newFieldName = dialog.getFieldName();
            String newFieldType = dialog.getFieldType();

            selectedDefinedPartnerField.setShowInTable(newShowInTable);
            selectedDefinedPartnerField.setName(newFieldName);
            selectedDefinedPartnerField.setType(newFieldType);
            tm.fireTableRowsUpdated(PartnerFieldsTable.this.getSelectedRow(), PartnerFieldsTable.this.getSelectedRow());

            // The comparison is case-sensitive. Renaming "Fax" to "FAX" passes validation and
            // still renames the partners' entries.
            if (!oldFieldName.equals(newFieldName))
              partnerManagementSettings.getPartners().definedPartnerFieldRenamed(oldFieldName, newFieldName);

            ObservationManager.notifySync(EditPartnerManagementSettingsDialog.DEFINED_PARTNER_FIELD_MODIFIED_EVENT,
                selectedDefinedPartnerField);
          }
        }
      }


      @Override
      public BaseTable getTable()
      {
        return PartnerFieldsTable.this;
      }
    }


    private class DeleteSelectedAction extends DeleteRowsAction
    {
      public DeleteSelectedAction()
      {
        super(BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerFields.delete"));
      }


      /**
       * Nothing happens unless exactly one row is selected. The row object is fetched before the
       * deletion so that its name is still available for the partners and the event.
       */
      @Override
      public void actionPerformed(ActionEvent event)
      {
        int[] selectedRows = PartnerFieldsTable.this.getSelectedRows();
        if (selectedRows.length == 1)
        {
          DefinedPartnerField selectedDefinedPartnerField = tm.getRow(selectedRows[0]);
          if (partnerManagementSettings.getDefinedPartnerFields().isProtectedFieldName(selectedDefinedPartnerField.getName()))
          {
            IBISMessage.getInstance().showWarning(PartnerFieldsToolPane.this, getLangString("SystemDiagram.partnermanagement.PartnerFields.delete.error.protectedField"));
          }
          else if (IBISMessage.getInstance().showQuestion(PartnerFieldsTable.this, getLangString("SystemDiagram.partnermanagement.PartnerFields.delete.question")) == JOptionPane.YES_OPTION)
          {
            // The model row goes first. Then the partners drop values stored under the field's
            // name, and finally listeners receive the removed object.
            PartnerFieldsTable.this.getBaseTableModel().deleteRows(selectedRows);
            partnerManagementSettings.getPartners().definedPartnerFieldDeleted(selectedDefinedPartnerField.getName());
            ObservationManager.notifySync(EditPartnerManagementSettingsDialog.DEFINED_PARTNER_FIELD_DELETED_EVENT,
                selectedDefinedPartnerField);
          }
        }
      }


      @Override
      protected BaseTable getTable()
      {
        return PartnerFieldsTable.this;
      }

    }


    @Override
    public String getComponentName()
    {
      return "PartnerFields";
    }
  }


  /**
   * Uses three localized column headers. It is backed by the list of defined fields taken from the
   * settings.
   */
  private  class PartnerFieldsTableModel extends AbstractBaseTableModel<DefinedPartnerField>
  {
    private PartnerFieldsTableModel(List<DefinedPartnerField> definedPartnerFields)
    {
      super(new String[] {
          BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerFields.table.col.showintable"),
          BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerFields.table.col.name"),
          BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerFields.table.col.type")});
      // The list is assigned here without copying, and appendRow and deleteRows act on it.
      rows = definedPartnerFields;
    }


    @Override
    public Class<DefinedPartnerField> getRowClass()
    {
      return DefinedPartnerField.class;
    }


    /**
     * Rows with a protected name are fully read-only. Other rows allow only the checkbox column,
     * because name and type are changed through FieldDialog.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      DefinedPartnerField selectedDefinedPartnerField = getRow(rowIndex);
      if (partnerManagementSettings.getDefinedPartnerFields().isProtectedFieldName(selectedDefinedPartnerField.getName()))
      {
        // the name of a protected fieldname cant be changed so if a protected field is edited all cells are not editable
        return false;
      }

      return columnIndex == 0;
    }


    @Override
    public Class<?> getColumnClass(int column)
    {
      if (column == 0)
      {
        return Boolean.class;
      }
      return String.class;
    }


    /**
     * The type is stored as a language key and displayed translated. For example, the key
     * "Integer" is shown as BasePanel.getLangString("Integer"). Unknown columns give null.
     */
    @Override
    public Object getValueAt(DefinedPartnerField row, int columnIndex)
    {
      if (columnIndex == 0)
      {
        return row.isShowInTable();
      }
      else if (columnIndex == 1)
      {
        return row.getName();
      }
      else if (columnIndex == 2)
      {
        return BasePanel.getLangString(row.getType());
      }

      return null;
    }


    /**
     * A checkbox click writes straight into the row object and fires MODIFIED without opening a
     * dialog. Other columns go to the base implementation.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
      if (columnIndex == 0)
      {
        // when the user clicks on the checkbox to set show in table the value is directly changed
        DefinedPartnerField selectedDefinedPartnerField = getRow(rowIndex);
        selectedDefinedPartnerField.setShowInTable((Boolean)aValue);
        ObservationManager.notifySync(EditPartnerManagementSettingsDialog.DEFINED_PARTNER_FIELD_MODIFIED_EVENT,
            selectedDefinedPartnerField);
      }
      else
      {
        super.setValueAt(aValue, rowIndex, columnIndex);
      }
    }

  }


  /**
   * Selects which duplicate-name check validateDialog applies.
   */
  private enum Mode
  {
    New,
    Edit
  }




  /**
   * A modal editor for one field's name, type and show-in-table flag. It is used for both new and
   * existing fields, and the caller reads the result after it closes.
   */
  private class FieldDialog extends AbstractDialog
  {
    protected Mode mode = Mode.New;
    protected DefinedPartnerField definedPartnerField;

    protected IBISJCheckBox showInTable;
    protected IBISJTextField fieldName;
    protected JList fieldType;

    private FieldDialog(Component parent, Mode mode, DefinedPartnerField definedPartnerField)
    {
      super(parent);

      this.mode = mode;
      this.definedPartnerField = definedPartnerField;

      // Prefilling must come after buildDialog(), because the input components are only assigned
      // in createInputPane().
      buildDialog();

      if (definedPartnerField != null)
      {
        showInTable.setSelected(definedPartnerField.isShowInTable());
        fieldName.setText(definedPartnerField.getName());
        // The stored type key is matched against the list of keys and scrolled into view. A key
        // that is not listed leaves no selection, so validation then reports a missing type.
        fieldType.setSelectedValue(definedPartnerField.getType(), true);
      }
    }


    public boolean isShowInTable()
    {
      return showInTable.isSelected();
    }


    public String getFieldName()
    {
      // Surrounding blanks are removed, so " Fax " is both validated and stored as "Fax".
      return fieldName.getText().trim();
    }


    public String getFieldType()
    {
      // the type is returned as its language key, not as the displayed text
      return (String)fieldType.getSelectedValue();
    }


    @Override
    protected String getDialogTitle()
    {
      return getLangString("SystemDiagram.partnermanagement.PartnerFields.dialog.title");
    }


    @Override
    protected String getDialogDescription()
    {
      return null;
    }


    @Override
    protected JComponent getFirstFocusComponent()
    {
      return fieldName;
    }


    /**
     * Checks run in this order: empty name, duplicate name, missing type. The first failure is
     * reported through showError on the offending component. In Edit mode the duplicate check is
     * skipped when the name differs only in case, so "Fax" edited to "FAX" is not rejected for
     * matching itself.
     */
    @Override
    protected boolean validateDialog()
    {
      if (StringUtil.isNotSet(getFieldName()))
        return showError(fieldName, "SystemDiagram.partnermanagement.PartnerFields.dialog.error.noname");
      else if ((mode == Mode.New) && partnerManagementSettings.getDefinedPartnerFields().existsFieldWithName(getFieldName()))
        return showError(fieldName, "SystemDiagram.partnermanagement.PartnerFields.dialog.error.nouniquename");
      else if ((mode == Mode.Edit) && !definedPartnerField.getName().equalsIgnoreCase(getFieldName()) &&
          partnerManagementSettings.getDefinedPartnerFields().existsFieldWithName((getFieldName())))
        return showError(fieldName, "SystemDiagram.partnermanagement.PartnerFields.dialog.error.nouniquename");
      else if (StringUtil.isNotSet(getFieldType()))
        return showError(fieldType, "SystemDiagram.partnermanagement.PartnerFields.dialog.error.notype");

      return true;
    }

    @Override
    protected JComponent createInputPane()
    {
      showInTable = IBISComponentFactory.createCheckBox(getLangString("SystemDiagram.partnermanagement.PartnerFields.dialog.showintable")).withName("ShowInTable");
      fieldName = IBISComponentFactory.createTextField("").withName("FieldName");
      // The list items are type keys. The renderer below only changes their displayed text, so
      // getFieldType still returns the key.
      fieldType = new JList(new String[] {"String", "Text", "Integer", "Double", "Date", "TimePeriod", "Cost", "Boolean", "ExternalDocument"});
      // Eight of the nine types are visible, so the list scrolls inside its scroll pane.
      fieldType.setVisibleRowCount(8);
      fieldType.setCellRenderer(new DefaultListCellRenderer()
      {
        @Override
        public Component getListCellRendererComponent(JList list,
                                                      Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
          super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          // The label's text is replaced with the translation of the key, while selection colours
          // set by the superclass call are kept.
          setText(FieldDialog.this.getLangString((String)value));
          return this;
        }
      });
      fieldType.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      DialogPanel panel = new DialogPanel();
      panel.setBorder(INPUT_PANE_BORDER);
      panel.addAsRow("SystemDiagram.partnermanagement.PartnerFields.dialog.fieldname", fieldName);
      panel.addAsRow("SystemDiagram.partnermanagement.PartnerFields.dialog.fieldtype", ScrollPaneFactory.createScrollPane(fieldType));
      panel.addAsRow(showInTable);

      return panel;
    }


    @Override
    public String getComponentName()
    {
      return "Field";
    }
  }
}
