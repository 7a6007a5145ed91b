/*
 * Swing panel that lists the partners held in PartnerManagementSettings in a sortable,
 * column-resizable table wrapped in a TableDecorator; the columns are the defined partner fields
 * flagged for table display. Add, edit and view all open a property-sheet dialog on a copy of a
 * partner's field map, and only a dialog that was not canceled has its copy written back to the
 * partner and the model notified. Delete asks for confirmation and then removes the rows through
 * the table model. The dialogs' validation requires an Id and a Name, and an Id not used by
 * another partner.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableColumnResizer;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyViewerRegistry;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.DefinedPartnerField;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.DefinedPartnerFields;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.Partner;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class PartnersTablePane extends IBISJPanel {


  /**
   * Read live by the table, the model and the dialogs; the column list is recomputed from its
   * defined fields on every query.
   */
  private final PartnerManagementSettings partnerManagementSettings;



  public PartnersTablePane(PartnerManagementSettings partnerManagementSettings) {

    super(new BorderLayout());
    this.partnerManagementSettings = partnerManagementSettings;

    // PartnersTable is an inner class whose constructor reads partnerManagementSettings, so the
    // assignment above must come before this line.
    this.partnersTableDecorator = new TableDecorator(partnersTable = new PartnersTable());

    TableColumnResizer.applyTo(this.partnersTable);
    TableSorter.applyTo(this.partnersTable);
    add(partnersTableDecorator, BorderLayout.CENTER);



  }



  protected TableDecorator partnersTableDecorator;

  public PartnersTable getPartnersTable() {
    return partnersTable;
  }

  protected PartnersTable partnersTable;

  /**
   * When viewmode is true the toolbar is hidden and the decorated table disabled; regardless of
   * the flag, the table switches to whole-row selection and gets the view mouse listener attached.
   */
  public void setViewMode(boolean viewmode){
    partnersTableDecorator.hideToolBar(viewmode);
    partnersTableDecorator.setDecoratedComponentEnabled(!viewmode);

    partnersTable.setColumnSelectionAllowed(false);
    partnersTable.setRowSelectionAllowed(true);

    partnersTable.addViewMouseListener();
  }


  /**
   * Table whose rows are the list returned by getPartners().getAll(); the toolbar and context
   * actions it hands out operate on that model and on the current selection.
   */
  public class PartnersTable extends BaseTable {

    private PartnerTableModel tm;

    public PartnersTable() {
      super(false);
      setModel(tm = new PartnerTableModel(partnerManagementSettings.getPartners().getAll()));
    }

    @Override
    public String getComponentName() {
      return "Partners";
    }

    public PartnerTableModel getTM() {
      return tm;
    }

    /**
     * Each of these getters builds a fresh action instance.
     */
    @Override
    public AppendRowsAction getAppendRowAction() {
      return new AppendNewPartnerAction();
    }

    @Override
    public EditRowAction getEditSelectedRowAction() {
      return new EditPartnerAction();
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
      return new DeleteSelectedPartnersAction();
    }


    /**
     * Right click with zero or one selected row moves the selection to the row under the pointer,
     * while a multi-row selection is kept; either way a popup offering only the view action is
     * shown. A left double click runs the view action directly with a null event, which it never
     * reads.
     */
    public void addViewMouseListener() {
      MouseListener mouseListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent evt) {
          if (SwingUtilities.isRightMouseButton(evt)) {
            // 1. adapt selection
            int numberOfSelectedRows = getSelectedRowCount();
            if (numberOfSelectedRows <= 1) {
              // reset selection for single row
              int row = rowAtPoint(evt.getPoint());
              getSelectionModel().setSelectionInterval(row, row);
            }
            // 2. show popup menu
            ISPopupMenu popupMenu = new ISPopupMenu();
            popupMenu.addActionMenuItem(new ViewPartnerAction());
            popupMenu.show(evt);
          } else if (evt.getClickCount() >= 2) {
            new ViewPartnerAction().actionPerformed(null);
          }
        }
      };
      this.addMouseListener(mouseListener);
    }

    /**
     * Read-only counterpart to the edit action, used in view mode.
     */
    private class ViewPartnerAction extends AbstractAction {

      public ViewPartnerAction() {
        putValue(Action.NAME, BasePanel.getLangString("SystemDiagram.partnermanagement.partnersTable.viewPartner"));
        putValue(Action.SMALL_ICON, ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_EDIT));
      }

      /**
       * Acts only when exactly one row is selected; with several selected rows nothing opens. The
       * dialog gets a copy filtered to the defined fields, and nothing is written back afterwards.
       */
      public void actionPerformed(ActionEvent e) {
        int[] selectedRows = getSelectedRows();
        if (selectedRows.length == 1) {
          Partner selectedPartner = tm.getRow(selectedRows[0]);
          MapProperty copiedPartnerFields = selectedPartner.getFields()
              .getFields(partnerManagementSettings.getDefinedPartnerFields()).copy();
          ViewPartnerFieldsDialog dialog = new ViewPartnerFieldsDialog(PartnersTablePane.this, copiedPartnerFields);
          dialog.pack();
          dialog.pack();
          dialog.setLocationRelativeToOwner();
          dialog.setVisible(true);

        }
      }
    }


    private class AppendNewPartnerAction extends AppendRowsAction {

      public AppendNewPartnerAction() {
        super(BasePanel.getLangString("SystemDiagram.partnermanagement.partnersTable.addPartner"));
      }

      /**
       * isCanceled is read right after setVisible returns. On acceptance the edited copy becomes
       * the new partner's fields, the partner is appended, and the row index returned by appendRow
       * is selected. On cancel the new Partner is simply dropped.
       */
      @Override
      public void appendTableRow() {
        Partner newPartner = new Partner();
        MapProperty copiedPartnerFields = newPartner.getFields()
            .getFields(partnerManagementSettings.getDefinedPartnerFields()).copy();
        PartnerFieldsDialog dialog = new NewPartnerFieldsDialog(PartnersTablePane.this, copiedPartnerFields);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        // The new partner reaches the model only on this path.
        if (!dialog.isCanceled()) {
          newPartner.getFields().setFields(copiedPartnerFields);
          int newRowIdx = tm.appendRow(newPartner);
          partnersTable.getSelectionModel().setSelectionInterval(newRowIdx, newRowIdx);
        }
      }
    }



    private class EditPartnerAction extends EditRowAction<Partner> {
      public EditPartnerAction() {
        super(BasePanel.getLangString("SystemDiagram.partnermanagement.partnersTable.editPartner"));
      }

      @Override
      public BaseTable getTable() {
        return PartnersTable.this;
      }

      @Override
      public void editRow(Partner selectedPartner) throws VelnonexException {
        MapProperty copiedPartnerFields = selectedPartner.getFields().getFields(partnerManagementSettings.getDefinedPartnerFields()).copy();
        PartnerFieldsDialog dialog = new EditPartnerFieldsDialog(PartnersTablePane.this, copiedPartnerFields);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (!dialog.isCanceled()) {
          selectedPartner.getFields().setFields(copiedPartnerFields);
          tm.fireTableRowsUpdated(PartnersTable.this.getSelectedRow(), PartnersTable.this.getSelectedRow());
        }
      }
    }

    private class DeleteSelectedPartnersAction extends DeleteRowsAction {
      /**
       * The label is chosen once, from the selection at the moment the action is created: singular
       * for one row, plural otherwise, including zero.
       */
      public DeleteSelectedPartnersAction() {
        int[] selectedRows = getSelectedRows();
        String displayName = (selectedRows.length == 1) ?
            BasePanel.getLangString("SystemDiagram.partnermanagement.partnersTable.deletePartner") :
            BasePanel.getLangString("SystemDiagram.partnermanagement.partnersTable.deletePartners");
        putValue(Action.NAME, displayName);
      }

      /**
       * Does nothing with an empty selection; otherwise the question wording follows the same
       * singular/plural rule, and rows are deleted only when the answer is OK_OPTION.
       */
      public void actionPerformed(ActionEvent event) {
        int[] selectedRows = getSelectedRows();
        if (selectedRows.length > 0) {
          String question = (selectedRows.length == 1) ?
              BasePanel.getLangString("SystemDiagram.partnermanagement.partnersTable.deletePartner.question") :
              BasePanel.getLangString("SystemDiagram.partnermanagement.partnersTable.deletePartners.question");
          if (IBISMessage.getInstance().showQuestion(PartnersTable.this, question) == JOptionPane.OK_OPTION) {
            getBaseTableModel().deleteRows(selectedRows);
          }
        }
      }

      @Override
      protected BaseTable getTable() {
        return PartnersTable.this;
      }
    }
  }

  /**
   * Columns are looked up by field name. For example, defined fields Id (shown), Name (shown) and
   * Notes (hidden) give columns ["Id", "Name"], so column 1 resolves to "Name" and getValueAt
   * returns the partner's Name field value.
   */
  public class PartnerTableModel extends AbstractBaseTableModel<Partner> {

    public PartnerTableModel(List<Partner> partners) {
      super(getColumnNames(partnerManagementSettings.getDefinedPartnerFields()));
      // The given list is used directly as the row store.
      this.rows = partners;
    }

    @Override
    public Class<Partner> getRowClass() {
      return Partner.class;
    }

    /**
     * Recomputed on each call, so a change to the defined fields' table flags shows up without
     * rebuilding the model.
     */
    @Override
    public int getColumnCount() {
      return getColumnNames(partnerManagementSettings.getDefinedPartnerFields()).length;
    }

    @Override
    public String getColumnName(int column) {
      return getColumnNames(partnerManagementSettings.getDefinedPartnerFields())[column];
    }

    @Override
    public Object getValueAt(Partner row, int columnIndex) {
      String columnName = getColumnName(columnIndex);
      return row.getFields().getFieldValue(columnName);
    }

    /**
     * Cells are never edited in place; all changes go through the dialogs.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }


    /**
     * Sorting compares the same values that getValueAt shows in the cells.
     */
    @Override
    public Comparator<Partner> getSortComparator(int column, Integer sortOrder) {
      return new AbstractTableSortComparator<Partner>(column, sortOrder) {
        @Override
        public Object getColumnValue(Partner partnerData, int columnIndex) {
          return getValueAt(partnerData, columnIndex);
        }
      };
    }

  }

  /**
   * Keeps the order of getAll() and only the fields with isShowInTable set; returns an empty array
   * when none are flagged.
   */
  private static String[] getColumnNames(DefinedPartnerFields definedPartnerFields) {
    ArrayList<String> result = new ArrayList<String>();
    for (DefinedPartnerField definedPartnerField : definedPartnerFields.getAll()) {
      if (definedPartnerField.isShowInTable()) {
        result.add(definedPartnerField.getName());
      }
    }
    return result.toArray(new String[result.size()]);
  }

  /**
   * Common base for the new, edit and view dialogs; all of them show the field map passed in as a
   * two-column property sheet.
   */
  protected abstract class PartnerFieldsDialog extends AbstractDialog {

    public PartnerFieldsDialog(Component parent, MapProperty partnerFields) {
      super(parent);
      // partnerFieldsPanel is assigned only in createInputPane, so the properties are set after
      // buildDialog rather than before.
      buildDialog();
      partnerFieldsPanel.setProperties(partnerFields.getPropertyArray());
    }

    protected IBISPropertySheetPanel partnerFieldsPanel;

    /**
     * Set only by EditPartnerFieldsDialog, after this constructor has finished; it stays null for
     * the other dialogs.
     */
    protected String oldId;

    @Override
    protected JComponent getFirstFocusComponent() {
      return partnerFieldsPanel;
    }

    /**
     * Checks run in this order: the Id must be set, then it must be unique, then the Name must be
     * set. Properties are matched by their exact names "Id" and "Name".
     */
    @Override
    protected boolean validateDialog() {
      String idValue = null;
      String nameValue = null;
      for (IBISProperty ibisProperty : partnerFieldsPanel.getIBISProperties()) {
        if (ibisProperty.getName().equals("Id")) {
          idValue = ibisProperty.getStringValue();
        } else if (ibisProperty.getName().equals("Name")) {
          nameValue = ibisProperty.getStringValue();
        }
      }
      if (StringUtil.isNotSet(idValue)) {
        return showError(null, "SystemDiagram.partnermanagement.partnersTable.dialog.error.noid");
      }
      // The uniqueness lookup always runs for a new partner, but for an edit only when the Id
      // changed ignoring case. Example: oldId "ABC" edited to "abc" skips the lookup, while "XYZ"
      // is rejected if another partner already has Id XYZ, and the error names that partner's Id
      // and Name.
      if (NewPartnerFieldsDialog.class.isInstance(this) || 
    		  				(null!=idValue && EditPartnerFieldsDialog.class.isInstance(this) && 
    		  				!idValue.equalsIgnoreCase(oldId))) {
        Partner existingPartner = partnerManagementSettings.getPartners().getPartnerById(idValue);
        if (existingPartner != null) {
          IBISMessage.getInstance().showError(PartnersTablePane.this, 
        		  getLangString("SystemDiagram.partnermanagement.partnersTable.dialog.error.nouniqueid", 
        				  new String[]{(String) existingPartner.getFields().getFieldValue("Id"), 
        						  (String) existingPartner.getFields().getFieldValue("Name")}));
          return false;
        }
      }

      if (StringUtil.isNotSet(nameValue)) {
        return showError(null, "SystemDiagram.partnermanagement.partnersTable.dialog.error.nopartner");
      }
      return true;
    }

    @Override
    protected JComponent createInputPane() {
      partnerFieldsPanel = createPartnerFieldsPanel();
      DialogPanel panel = new DialogPanel(new BorderLayout());
      panel.setBorder(INPUT_PANE_BORDER);
      panel.add(partnerFieldsPanel, BorderLayout.CENTER);
      return panel;
    }

    /**
     * Category and property sorting are off, so fields appear in the order of the property array;
     * columns 0 and 1 receive localized header labels.
     */
    private IBISPropertySheetPanel createPartnerFieldsPanel() {
      IBISPropertySheetPanel panel = new IBISPropertySheetPanel();
      panel.setPreferredSize(new Dimension(500, 400));
      panel.setSortingCategories(false);
      panel.setSortingProperties(false);
      panel.setToolBarVisible(false);
      panel.setDescriptionVisible(false);
      panel.setBorder(BorderFactory.createEmptyBorder());
      IBISPropertySheetTable table = panel.getTable();
      table.setHeaderEnabled(true);
      table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(getLangString("SystemDiagram.partnermanagement.partnersTable.dialog.table.col.fieldName"));
      table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(getLangString("SystemDiagram.partnermanagement.partnersTable.dialog.table.col.fieldValue"));
      return panel;
    }
  }

  protected class NewPartnerFieldsDialog extends PartnerFieldsDialog {
    public NewPartnerFieldsDialog(Component parent, MapProperty partnerFields) {
      super(parent, partnerFields);
    }

    @Override
    protected String getDialogTitle() {
      return getLangString("SystemDiagram.partnermanagement.partnersTable.dialog.new.title");
    }

    @Override
    protected String getDialogDescription() {
      return null;
    }

    @Override
    public String getComponentName() {
      return "NewPartnerFields";
    }
  }

  /**
   * Remembers the Id from before editing, so validation can tell whether the Id was changed.
   */
  protected class EditPartnerFieldsDialog extends PartnerFieldsDialog {
    public EditPartnerFieldsDialog(Component parent, MapProperty partnerFields) {
      super(parent, partnerFields);
      // Read from the copied map, which was built from the partner's current fields, so it is the
      // pre-edit value.
      oldId = partnerFields.get("Id").getStringValue();
    }

    @Override
    protected String getDialogTitle() {
      return getLangString("SystemDiagram.partnermanagement.partnersTable.dialog.edit.title");
    }

    @Override
    protected String getDialogDescription() {
      return null;
    }

    @Override
    public String getComponentName() {
      return "EditPartnerFields";
    }
  }

  /**
   * Replaces the property editors with viewers and always accepts. Its only button runs the cancel
   * action, labelled Ok.
   */
  protected class ViewPartnerFieldsDialog extends PartnerFieldsDialog {

    public ViewPartnerFieldsDialog(Component parent, MapProperty partnerFields) {
      super(parent, partnerFields);
      // Runs after the base constructor has already filled in the properties.
      partnerFieldsPanel.setEditorRegistry(new PropertyViewerRegistry());
  
    }

    @Override
    protected String getDialogTitle() {
      return getLangString("SystemDiagram.partnermanagement.partnersTable.dialog.view.title");
    }

    @Override
    protected String getDialogDescription() {
      return null;
    }



    @Override
    protected boolean validateDialog() {
      return true;
    }

    @Override
    protected String getCancelButtonLabelKey() {
      return "Ok";
    }

    @Override
    protected String getCancelButtonLabelMnemonicKey() {
      return "Ok_MNEMONIC";
    }

    @Override
    protected String getCancelButtonImageIconName() {
      return "16x16/colored/submit_16.png";
    }

    /**
     * Builds a button pane holding only the cancel button, which uses the Ok label, mnemonic and
     * icon defined above.
     */
    @Override
    protected JComponent createButtonPane() {
      cancelAction = new CancelAction();
      cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
      return new DialogButtonsPanel(cancelButton);
    }

    @Override
    public String getComponentName() {
        return "ViewPartnerFields";
    }
  }

  /**
   * The panel's name; the inner table reports "Partners" separately.
   */
  @Override
  public String getComponentName() {
    return "PartnersTable";
  }
}
