/*
 * Shows a dialog for renaming several modules at once: a sortable table lists each module's old
 * and previewed new name with a selection checkbox, above a name-mask field and a
 * search-and-replace pair. The constructor builds the panels, sizes the table to the number of
 * modules and appends one preselected row per node. Every edit in any of the three text fields
 * goes through one shared document listener, which recomputes the new name of every row and
 * repaints that column. The caller reads the outcome through getModulesToRename, which returns
 * old/new name pairs for the rows still checked.
 */
package com.velnonex.ibis.configuration.module.dialogs;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class RenameModulesDialog extends AbstractDialog {

    private IBISJTextField renamePatternField;
    private IBISJTextField searchField;
    private IBISJTextField replaceField;
    private ModulesTable table;

    private DocumentListener docListener;

    /**
     * The table field is only assigned inside createOverviewTablePanel, reached from
     * createInputPane, so buildDialog has to come before the sizing step and the row loop, which
     * both dereference it.
     */
    public RenameModulesDialog(final Component parent, final List<ModuleTreeNode> moduleTreeNodes) {
        super(parent);
        buildDialog();
        setTableHeightRelativeToAllOtherComponents(moduleTreeNodes);

        for (final ModuleTreeNode moduleTreeNode : moduleTreeNodes) {
            // Each row starts checked and with its new name equal to its old name, so a module is
            // included in the result unless the user unticks it.
            final ModulesTableEntry row = new ModulesTableEntry(Boolean.TRUE, moduleTreeNode);
            ((ModulesTableModel) table.getBaseTableModel()).appendRow(row);
        }
    }


    /**
     * Walks the model rows, not the sorted view, so the pairs come out in the order the nodes were
     * passed in, whatever column the user sorted by.
     */
    public List<ModuleToRename> getModulesToRename() {
        final ArrayList<ModuleToRename> result = new ArrayList<>();
        // Rows whose previewed name is unchanged are still returned when checked, as long as their
        // checkbox is ticked.
        final List<ModulesTableEntry> rows = ((ModulesTableModel) table.getBaseTableModel()).getRows();
        for (final ModulesTableEntry row : rows) {
            if (row.selected) {
                result.add(new ModuleToRename(row.getOldModuleName(), row.getNewModuleName()));
            }
        }
        return result;
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("modules.rename.dialog.title");
    }

    @Override
    protected String getDialogDescription() {
        return getLangString("modules.rename.dialog.description");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return renamePatternField;
    }

    /**
     * The dialog is accepted when either a mask is entered or both search and replace values are
     * set. The mask field starts with "[N]", so this only fails after the user clears it and
     * leaves search or replace blank.
     */
    @Override
    protected boolean validateDialog() {
        if (isPatternNotSet() && isSearchAndReplaceValueNotSet()) {
            final String errorKey = "modules.rename.dialog.error.RenameValueMissing";
            IBISMessage.getInstance().showError(this, getLangString(errorKey));
            ComponentUtils.requestFocus(renamePatternField);
            return false;
        }
        return true;
    }

    private boolean isSearchAndReplaceValueNotSet() {
        final String searchValue = getSearchValue();
        final String replaceValue = getReplaceValue();
        return StringUtil.isNotSet(searchValue) || StringUtil.isNotSet(replaceValue);
    }

    private boolean isPatternNotSet() {
        final String pattern = getRenamePattern();
        return StringUtil.isNotSet(pattern);
    }

    @Override
    protected JComponent createInputPane() {
        final DialogPanel panel = new DialogPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        final DialogGroupPanel customizePanel = createCustomizePanel();
        final DialogGroupPanel searchAndReplacePanel = createSearchAndReplacePanel();

        DialogPanel.normalizeDividerPosition(customizePanel, searchAndReplacePanel);

        final Component overviewPanel = createOverviewTablePanel();
        panel.addAsRow(overviewPanel);
        panel.addAsRow(customizePanel);
        panel.addAsRow(searchAndReplacePanel);

        return panel;
    }

    /**
     * Only enlarges the table when the modules need more than ten rows. Then it caps the height so
     * the whole dialog fits on screen. Example: screen height 1080 gives 930 after the 150 margin.
     * With 300 pixels taken by the other components, a preferred 800 is cut to 630, while a
     * preferred 500 is kept. The width is never changed.
     */
    private void setTableHeightRelativeToAllOtherComponents(final List<ModuleTreeNode> moduleTreeNodes) {
        // One row is added on top of the module count when computing the wanted height.
        final int preferredHeight = ComponentUtils.determineTableHeight(table, moduleTreeNodes.size() + 1);
        final int defaultHeight = ComponentUtils.determineTableHeight(table, 10);

        if (preferredHeight > defaultHeight) {
            TableDecorator tableDecorator = null;
            // The height of the OK button's container and the title panel count as space the table
            // cannot use.
            double otherComponentsCombinedHeight = getTitlePanel().getPreferredSize().getHeight() + getOkButton().getParent().getHeight();
            // The input pane's children are scanned to find the table's decorator and to add up
            // the preferred heights of every other row, such as the mask and search groups.
            for (final java.awt.Component c : getInputPane().getComponents()) {
                if (c instanceof TableDecorator) {
                    tableDecorator = (TableDecorator) c;
                } else {
                    otherComponentsCombinedHeight += c.getPreferredSize().getHeight();
                }
            }
            // Without a decorator in the input pane there is nothing to resize, so the default
            // size from getTableDimension stays.
            if (Objects.isNull(tableDecorator)) {
                return;
            }
            final double screenHeight = Toolkit.getDefaultToolkit().getScreenSize().getHeight() - 150.0;
            if (preferredHeight < screenHeight - otherComponentsCombinedHeight) {
                tableDecorator.setPreferredSize(new Dimension((int) Math.round(tableDecorator.getPreferredSize().getWidth()), preferredHeight));
            } else {
                tableDecorator.setPreferredSize(new Dimension((int) Math.round(tableDecorator.getPreferredSize().getWidth()), (int) Math.round(screenHeight - otherComponentsCombinedHeight)));
            }

        }
    }

    /**
     * The mask field starts as "[N]", the marker later replaced by each old module name, so the
     * preview initially equals the old names.
     */
    private DialogGroupPanel createCustomizePanel() {
        final DialogGroupPanel panel = new DialogGroupPanel(getLangString("modules.rename.dialog.group.mask"));

        renamePatternField = IBISComponentFactory.createTextField("[N]").withName("RenamePattern");

        renamePatternField.setHint("_[N]_");
        // getDocumentListener creates the shared listener on first use. This panel must be built
        // before the search-and-replace panel, which reads the docListener field directly and
        // would otherwise find it still null.
        renamePatternField.getDocument().addDocumentListener(getDocumentListener());
        final JPanel patternPanel = InfoButtonWithBalloonTip.groupComponentWithInfoButton(renamePatternField, getLangString("modules.rename.dialog.group.mask.info"));
        panel.addAsRow("modules.rename.dialog.label.mask", patternPanel);
        return panel;
    }

    /**
     * Both fields feed the same listener as the mask field, so a change in any one of the three
     * recomputes every preview.
     */
    private DialogGroupPanel createSearchAndReplacePanel() {
        final DialogGroupPanel panel = new DialogGroupPanel(getLangString("modules.rename.dialog.group.searchAndReplace"));
        searchField = IBISComponentFactory.createTextField().withName("SearchFor");
        searchField.getDocument().addDocumentListener(docListener);
        replaceField = IBISComponentFactory.createTextField().withName("ReplaceWith");
        replaceField.getDocument().addDocumentListener(docListener);
        panel.addAsRow("modules.rename.dialog.label.search", searchField);
        panel.addAsRow("modules.rename.dialog.label.replace", replaceField);
        return panel;
    }

    private Component createOverviewTablePanel() {
        table = new ModulesTable();
        final TableDecorator decorator = new TableDecorator(table);
        decorator.setPreferredSize(getTableDimension());
        return decorator;
    }

    /**
     * The table is 550 pixels wide and at least as tall as ten rows, or as tall as the empty table
     * if that is larger.
     */
    private Dimension getTableDimension() {
        final int tableHeightWithEntries = ComponentUtils.determineTableHeight(table, 10);
        final int tableHeightWithoutEntries = ComponentUtils.determineTableHeight(table);
        final int height = Math.max(tableHeightWithEntries, tableHeightWithoutEntries);
        return new Dimension(550, height);
    }


    private DocumentListener getDocumentListener() {
        if (docListener == null) {

            // All three document events are handled the same way, because any insert, removal or
            // attribute change can alter the preview.
            docListener = new DocumentListener() {
                @Override
                public void changedUpdate(final DocumentEvent e) {
                    renameConstraintsChanged();
                }

                @Override
                public void insertUpdate(final DocumentEvent e) {
                    renameConstraintsChanged();
                }

                @Override
                public void removeUpdate(final DocumentEvent e) {
                    renameConstraintsChanged();
                }

                // Every row is recomputed, checked or not, and each change is reported per cell so
                // the new-name column repaints. The loop index is a model index, which is what
                // fireTableCellUpdated expects even while the view is sorted.
                private void renameConstraintsChanged() {
                    final ModulesTableModel model = ((ModulesTableModel) table.getBaseTableModel());
                    final List<ModulesTableEntry> rows = model.getRows();

                    for (int rowIdx = 0; rowIdx < rows.size(); ++rowIdx) {
                        final ModulesTableEntry row = rows.get(rowIdx);
                        row.setNewModuleName(renameModuleName(row.getOldModuleName()));
                        model.fireTableCellUpdated(rowIdx, ModulesTableModel.COLUMN_NEW_NAME);
                    }
                }

                // Builds a name in two steps. First the literal "[N]" in the mask is replaced by
                // the old name, with no regex; an empty mask keeps the old name. Then the search
                // value is applied as a regular expression to that result. Example: old name
                // "Core", mask "X_[N]", search "_", replace "-" gives "X_Core", then "X-Core".
                private String renameModuleName(final String oldModuleName) {
                    final String changedRenamePattern = getRenamePattern();
                    final String searchValue = getSearchValue();
                    final String replaceValue = getReplaceValue();

                    String result = StringUtil.isSet(changedRenamePattern) ? changedRenamePattern.replace("[N]", oldModuleName) : oldModuleName;
                    // search and replace is applied after [N] has been substituted by the old module name
                    try {
                        if (StringUtil.isSet(searchValue)) {
                            // replaceAll follows regex replacement rules, so a "$1" in the replace
                            // field inserts the first captured group.
                            result = result.replaceAll(searchValue, replaceValue);
                        }
                    } catch (final PatternSyntaxException e) {
                        // invalid search expression: keep the result without search and replace
                    }
                    // Surrounding whitespace is trimmed, so a mask such as " [N] " gives the bare
                    // old name.
                    return result.trim();
                }
            };
        }
        return docListener;
    }

    private String getReplaceValue() {
        return replaceField.getText();
    }

    private String getSearchValue() {
        return searchField.getText();
    }

    private String getRenamePattern() {
        return renamePatternField.getText();
    }

    @Override
    public String getComponentName() {
        return "RenameModules";
    }

    private static class ModulesTable extends BaseTable {

        /**
         * The row sorter built by setAutoCreateRowSorter is replaced right away by the explicit
         * one in sortTableInitiallyByOldName, which sets the initial sort.
         */
        public ModulesTable() {
            super(false, false);
            setBaseTableModel(new ModulesTableModel());
            setAutoCreateRowSorter(true);
            // With reordering disabled, view column positions stay equal to the model's COLUMN_*
            // indices, which the width settings below rely on.
            getTableHeader().setReorderingAllowed(false);
            getColumnModel().getColumn(ModulesTableModel.COLUMN_SELECT).setMinWidth(40);
            getColumnModel().getColumn(ModulesTableModel.COLUMN_SELECT).setPreferredWidth(90);
            getColumnModel().getColumn(ModulesTableModel.COLUMN_SELECT).setMaxWidth(100);
            sortTableInitiallyByOldName();

        }

        /**
         * The table opens sorted by old module name, ascending. The sorter only reorders the view;
         * the model rows keep their insertion order.
         */
        private void sortTableInitiallyByOldName() {
            final TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(getModel());
            setRowSorter(sorter);
            sorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(ModulesTableModel.COLUMN_OLD_NAME, SortOrder.ASCENDING)));
            sorter.sort();
        }


        @Override
        public AppendRowsAction getAppendRowAction() {
            return null;
        }

        @Override
        public DeleteRowsAction getDeleteSelectedRowsAction() {
            return null;
        }

        @Override
        public EditRowAction<?> getEditSelectedRowAction() {
            return null;
        }
    }

    /**
     * Three columns: a checkbox, the old name and the computed new name.
     */
    private static class ModulesTableModel extends AbstractBaseTableModel<ModulesTableEntry> {

        public static final int COLUMN_SELECT = 0;
        public static final int COLUMN_OLD_NAME = 1;
        public static final int COLUMN_NEW_NAME = 2;

        public ModulesTableModel() {
            super(new String[]{
                    BasePanel.getLangString("modules.rename.dialog.table.col.0"),
                    BasePanel.getLangString("modules.rename.dialog.table.col.1"),
                    BasePanel.getLangString("modules.rename.dialog.table.col.2")
            });
        }

        @Override
        public Class<?> getColumnClass(final int columnIndex) {
            if (columnIndex == COLUMN_SELECT) {
                return Boolean.class;
            } else {
                return super.getColumnClass(columnIndex);
            }
        }

        /**
         * Only the checkbox can be edited. New names change solely through the text fields and the
         * document listener.
         */
        @Override
        public boolean isCellEditable(final int rowIndex, final int columnIndex) {
            return columnIndex == COLUMN_SELECT;
        }

        @Override
        public Object getValueAt(final ModulesTableEntry row, final int columnIndex) {
            switch (columnIndex) {
                case COLUMN_SELECT:
                    return row.isSelected();
                case COLUMN_OLD_NAME:
                    return row.getOldModuleName();
                case COLUMN_NEW_NAME:
                    return row.getNewModuleName();
            }
            return "";
        }

        /**
         * Writes to any other column are ignored, matching isCellEditable.
         */
        @Override
        public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
            final ModulesTableEntry moduleTableEntry = getRow(rowIndex);
            if (columnIndex == COLUMN_SELECT) {
                moduleTableEntry.setSelected((Boolean) aValue);
            }
        }

        @Override
        public Class<ModulesTableEntry> getRowClass() {
            return ModulesTableEntry.class;
        }
    }

    /**
     * Holds one module's fixed old name, its current preview name and whether it takes part in the
     * rename.
     */
    private static class ModulesTableEntry {
        private Boolean selected;
        private String newModuleName;
        private final String oldModuleName;

        public ModulesTableEntry(Boolean selected, ModuleTreeNode moduleTreeNode) {
            this.selected = selected;
            this.oldModuleName = moduleTreeNode.getModuleData().getModuleName();
            this.newModuleName = moduleTreeNode.getModuleData().getModuleName();
        }

        public String getNewModuleName() {
            return newModuleName;
        }

        public String getOldModuleName() {
            return oldModuleName;
        }

        public Boolean isSelected() {
            return selected;
        }

        public void setNewModuleName(String newModuleName) {
            this.newModuleName = newModuleName;
        }

        public void setSelected(Boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Name pair handed to the caller of getModulesToRename. The constructor always overwrites the
     * empty defaults.
     */
    public static class ModuleToRename {
        private String oldModuleName = "";
        private String newModuleName = "";

        public ModuleToRename(String oldModuleName, String newModuleName) {
            this.oldModuleName = oldModuleName;
            this.newModuleName = newModuleName;
        }

        public String getOldModuleName() {
            return oldModuleName;
        }

        public String getNewModuleName() {
            return newModuleName;
        }
    }

    @Override
    public String getHelpIdentifier() {
        return "Renaming.Multiple.Modules";
    }
}
