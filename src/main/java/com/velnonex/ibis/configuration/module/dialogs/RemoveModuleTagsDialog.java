package com.velnonex.ibis.configuration.module.dialogs;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A dialog which should be used to remove all selected <code>ModuleTreeNode</code>'s.
 */
public class RemoveModuleTagsDialog extends AbstractDialog
{

    /**
     * Kept as passed in, not copied; each table row refers to one of these nodes.
     */
    private List<ModuleTreeNode> fModuleTreeNodes;
    private ModuleTagsTable fModuleTagsTable;

    public RemoveModuleTagsDialog(final Component owner, final List<ModuleTreeNode> nodes)
    {
        // prepareDialog reads fModuleTagsTable, which only createInputPane assigns, so the dialog
        // has to be built before the rows are filled in.
        super(owner);

        // Save the assigned nodes
        fModuleTreeNodes = nodes;
        // Build up the basic dialog
        buildDialog();

        // Prepare the module to tag mapping
        prepareDialog();
    }

    @Override
    protected JComponent createInputPane()
    {
        // Create a simple container with a table inside 
        final JPanel panel = new JPanel(new BorderLayout());

        // Create the table
        fModuleTagsTable = new ModuleTagsTable();
        TableSorter.applyTo(fModuleTagsTable);

        // Define the border plus the border for the
        // table which shows the mapping by itself
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new TableDecorator(fModuleTagsTable, 5), BorderLayout.CENTER);

        return panel;
    }

    @Override
    protected String getDialogDescription()
    {
        return null;
    }

    @Override
    protected String getDialogTitle()
    {
        return getLangString("RemoveModuleTagsDialog.Title");
    }

    @Override
    protected JComponent getFirstFocusComponent()
    {
        return fModuleTagsTable;
    }

    /**
     * Prepares the content of the dialog.
     */
    private void prepareDialog()
    {
        // Every node gets exactly one row, preselected for removal; a node listed twice gives two
        // rows and is returned twice. An empty list leaves the table empty.
        for (final ModuleTreeNode node : fModuleTreeNodes)
        {
            ((ModuleTagsTableModel) fModuleTagsTable.getBaseTableModel()).appendRow(
                    new ModuleTagsTableEntry(node));
        }
    }

    /**
     * Returns the <code>ModuleTreeNode</code>'s, having their checkbox selected. 
     * Only those are removed later on.
     *
     * @return a list of <code>ModuleTreeNode</code>'s to be removed.
     */
    public List<ModuleTreeNode> getSelectedModuleTags()
    {
        // Always a new list, empty if no row is checked; it follows the model's row order.
        final List<ModuleTreeNode> selectedModuleList = new ArrayList<ModuleTreeNode>();

        final List<ModuleTagsTableEntry> rows = ((ModuleTagsTableModel) fModuleTagsTable.getBaseTableModel()).getRows();
        for (final ModuleTagsTableEntry row : rows)
        {
            // The selection is a Boolean object, so a null value counts as not selected here
            // rather than failing on unboxing.
            if (Boolean.TRUE.equals(row.isSelected()))
            {
                selectedModuleList.add(row.getModuleTreeNode());
            }
        }
        return selectedModuleList;
    }

    @Override
    protected boolean validateDialog()
    {
        return true;
    }

    /** 
     * A simple table model implementation controlling the appearance of the dialog.
     */
    private class ModuleTagsTableModel extends AbstractBaseTableModel<ModuleTagsTableEntry>
    {

        static final int COLUMN_SELECTION = 0;
        private static final int COLUMN_TAGNAME = 1;
        private static final int COLUMN_MODULENAME = 2;

        public ModuleTagsTableModel()
        {
            // The header order must match the COLUMN_ constants: selection, tag name, module name.
            super(new String[]{BasePanel.getLangString("RemoveModuleTagsDialog.Table.ColumnSelection"),
                               BasePanel.getLangString("RemoveModuleTagsDialog.Table.ColumnTagName"),
                               BasePanel.getLangString("RemoveModuleTagsDialog.Table.ColumnModuleName"),
            });
        }

        @Override
        public Class<?> getColumnClass(final int columnIndex)
        {

            // Declaring the column as Boolean lets the Swing table show and edit it as a check
            // box.
            if (columnIndex == COLUMN_SELECTION)
            {
                return Boolean.class;
            }
            else
            {
                return super.getColumnClass(columnIndex);
            }
        }

        @Override
        public Class<ModuleTagsTableEntry> getRowClass()
        {
            return ModuleTagsTableEntry.class;
        }

        @Override
        public boolean isCellEditable(final int rowIndex, final int columnIndex)
        {
            // Only the check box can be changed here; all other columns follow the base model's
            // rule.
            if (columnIndex == COLUMN_SELECTION)
            {
                return true;
            }
            else
            {
                return super.isCellEditable(rowIndex, columnIndex);
            }
        }

        @Override
        public Object getValueAt(final ModuleTagsTableEntry row, final int columnIndex)
        {
            switch (columnIndex)
            {
                case COLUMN_SELECTION:
                    return row.isSelected();
                case COLUMN_TAGNAME:
                    return row.getTagName();
                case COLUMN_MODULENAME:
                    return row.getModuleName();
                default:
                    // An unknown column index yields an empty string rather than an error.
                    return "";
            }
        }

        @Override
        public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex)
        {
            final ModuleTagsTableEntry row = getRow(rowIndex);
            switch (columnIndex)
            {
                case COLUMN_SELECTION:
                    // The cast relies on the Boolean column class, which makes the check box
                    // editor hand back Boolean values.
                    row.setSelected((Boolean) aValue);
                    break;
                default:
                    super.setValueAt(aValue, rowIndex, columnIndex);
                    break;
            }
        }

        @Override
        public Comparator<ModuleTagsTableEntry> getSortComparator(final int columnIndex,
                                                                  final Integer sortOrder)
        {
            // Sorting compares the same values the table shows, so each column sorts by what the
            // user sees.
            return new AbstractTableSortComparator<ModuleTagsTableEntry>(columnIndex, sortOrder)
            {

                @Override
                public Object getColumnValue(final ModuleTagsTableEntry row, final int col)
                {
                    return ModuleTagsTableModel.this.getValueAt(row, col);
                }
            };
        }
    }

    /**
     * Implementation of a linker table that matches modules to their corresponding tags/version.
     */
    private class ModuleTagsTable extends BaseTable
    {

        public ModuleTagsTable()
        {
            super(false, false);
            setBaseTableModel(new ModuleTagsTableModel());

            // Keep the selection column narrow
            getColumnModel().getColumn(ModuleTagsTableModel.COLUMN_SELECTION).setMinWidth(40);
            getColumnModel().getColumn(ModuleTagsTableModel.COLUMN_SELECTION).setPreferredWidth(70);
            getColumnModel().getColumn(ModuleTagsTableModel.COLUMN_SELECTION).setMaxWidth(100);
        }

        @Override
        public AppendRowsAction getAppendRowAction()
        {
            // There is no such action available in that table
            return null;
        }

        @Override
        public DeleteRowsAction getDeleteSelectedRowsAction()
        {
            // There is no such action available in that table
            return null;
        }

        @Override
        public EditRowAction<?> getEditSelectedRowAction()
        {
            // There is no such action available in that table
            return null;
        }

    }

    /**
     * Basic entry which describes a dedicated row in the dialog.
     * all of its attributes are maintained in here.
     */
    private static class ModuleTagsTableEntry
    {

        /**
         * Starts as TRUE, so every node is removed unless the user unchecks its row.
         */
        private Boolean fIsSelected;
        private ModuleTreeNode fModuleTreeNode;

        public ModuleTagsTableEntry(final ModuleTreeNode moduleTreeNode)
        {
            fIsSelected = Boolean.TRUE;
            // The node must not be null: the name getters dereference it.
            fModuleTreeNode = moduleTreeNode;
        }

        /**
         * @return the <code>ModuleTreeNode</code> of this dedicated row.
         */
        public ModuleTreeNode getModuleTreeNode()
        {
            return fModuleTreeNode;
        }

        /**
         * @return the tag which is assigned from the <code>ModuleTreeNode</code> of this row.
         */
        public String getTagName()
        {
            return fModuleTreeNode.getModuleData().getTag();
        }

        /**
         * @return the module name described by its corresponding <code>ModuleTreeNode</code>.
         */
        public String getModuleName()
        {
            return fModuleTreeNode.getModuleData().getModuleName();
        }

        /**
         * @return <code>true</code> if this row should be part of the removal, <code>false</code> otherwise.
         */
        public Boolean isSelected()
        {
            return fIsSelected;
        }

        /** 
         * Define the selection of this dedicated row.
         * @param isSelected <code>true</code> if this row should be part of the removal later on,
         *         <code>false</code> otherwise.
         */
        public void setSelected(final Boolean isSelected)
        {
            fIsSelected = isSelected;
        }
    }

}
