package com.velnonex.ibis.configuration.workflowtool.assignments.tables;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CopyRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CutRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.SearchRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.SwapVariableMapEntryAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.commons.lang3.ArrayUtils;

public abstract class AbstractAssignmentsOverviewTable extends BaseTable {

    private static final long serialVersionUID = 1L;

    private static final IBISTracer TRACER = IBISTracer.getTracer(AbstractAssignmentsOverviewTable.class);

    private static final int PREFERRED_COLUMN_WIDTH = 350;
    private static final int PREFERRED_SKIPCOLUMN_WIDTH = 120;

    protected final Component parentComponent;

    protected final AssignmentParams assignmentParams;
    /**
     * -1 means no row is being edited; it never equals a row index, so no row is shown in italics.
     */
    private int rowBeingEdited = -1;
    private boolean disableRowSelectionChange = false;
    private String disableRowSelectionChangeReason = "";
    private int disableRowSelectionChangeOriginColIndex = -1;

    private final List<AssignmentParams.AssignmentParamsChangedListener> paramsChangedListeners = new ArrayList<>();
    private AppendNewAction appendNewAction = null;

    protected AbstractAssignmentsOverviewTable(Component parentComponent, AssignmentParams assignmentParams, boolean rowMovementEnabled, boolean swapRowColumnEnabled) {
        super(rowMovementEnabled, true, swapRowColumnEnabled);
        this.parentComponent = parentComponent;
        this.assignmentParams = assignmentParams;

        AssignmentsOverviewTableModel assignmentsOverviewTableModel = new AssignmentsOverviewTableModel();

        assignmentsOverviewTableModel.setLocalMode(assignmentParams.isLocalMode());

        setModel(assignmentsOverviewTableModel);

        // Called after setModel, so the column model built from this model is in place before the
        // table gets its parameters.
        assignmentsOverviewTableModel.setWfcAssignmentParams(assignmentParams);

        // special renderer for from- and to-column
        AssignmentsOverviewTableCellRenderer cellRenderer = new AssignmentsOverviewTableCellRenderer();
        // Columns 0, 1 and 2 are assumed to be from, to and skip in the model's column order; the
        // model must supply at least three columns.
        TableColumn tableColFrom = getColumnModel().getColumn(0);
        tableColFrom.setPreferredWidth(PREFERRED_COLUMN_WIDTH);
        tableColFrom.setCellRenderer(cellRenderer);

        TableColumn tableColTo = getColumnModel().getColumn(1);
        tableColTo.setPreferredWidth(PREFERRED_COLUMN_WIDTH);
        tableColTo.setCellRenderer(cellRenderer);

        // checkbox renderer for skip column:
        TableColumn tableColumnSkip = getColumnModel().getColumn(2);
        tableColumnSkip.setPreferredWidth(PREFERRED_SKIPCOLUMN_WIDTH);
        tableColumnSkip.setCellRenderer(new CheckBoxTableCellRenderer());

        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        addMouseListener(new MouseAdapter() {
            // show an error if the user tries to select a different row while row selection change is disabled
            @Override
            public void mouseClicked(MouseEvent e) {
                // The table is disabled while selection change is blocked, so the click does not
                // move the selection; this only explains why. rowAtPoint gives -1 below the last
                // row, so a click on empty space also shows the error when a row is selected.
                if (SwingUtilities.isLeftMouseButton(e) &&
                        disableRowSelectionChange &&
                        getSelectedRow() != rowAtPoint(e.getPoint())) {
                    IBISMessage.getInstance().showError(parentComponent, getDisableRowSelectionChangeReason());
                }
            }
        });

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Only the up and down arrow keys trigger the message.
                if ((e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP) &&
                        disableRowSelectionChange) {
                    IBISMessage.getInstance().showError(parentComponent, getDisableRowSelectionChangeReason());
                }
            }
        });
    }

    public AssignmentsOverviewTableModel getTM() {
        return (AssignmentsOverviewTableModel) getModel();
    }

    public AssignmentParams getAssignmentParams() {
        return assignmentParams;
    }

    public boolean isDisableRowSelectionChange() {
        return disableRowSelectionChange;
    }

    public String getDisableRowSelectionChangeReason() {
        return disableRowSelectionChangeReason;
    }

    public int getDisableRowSelectionChangeOriginColIndex() {
        return disableRowSelectionChangeOriginColIndex;
    }

    /**
     * The reason and column index are stored before the flag is set, so listeners that see the
     * flag also see the matching reason.
     */
    public void disableRowSelectionChange(String disableRowSelectionChangeReason, int disableRowSelectionChangeOriginColIndex) {
        this.disableRowSelectionChangeReason = disableRowSelectionChangeReason;
        this.disableRowSelectionChangeOriginColIndex = disableRowSelectionChangeOriginColIndex;
        disableRowSelectionChange = true;
        setEnabled(false); // disables row selection and cell editing
    }

    public void enableRowSelectionChange() {
        // An empty reason and -1 are the values that mean selection change is allowed.
        this.disableRowSelectionChangeReason = "";
        this.disableRowSelectionChangeOriginColIndex = -1;
        disableRowSelectionChange = false;
        setEnabled(true); // enables row selection and cell editing
    }


    public int getRowBeingEdited() {
        return rowBeingEdited;
    }

    public void setRowBeingEdited(int rowBeingEdited) {
        this.rowBeingEdited = rowBeingEdited;
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        // Created lazily and reused, so every caller gets the same action instance.
        if (appendNewAction == null){
            appendNewAction = new AppendNewAction();
        }
        return appendNewAction;
    }

    @Override
    public EditRowAction getEditSelectedRowAction() {
        // "Edit" action is disabled for this table.
        return null;
    }

    @Override
    public SearchRowsAction createSearchRowsAction() {
        return new SearchRowsAction(this) {
            @Override
            protected String getCellValueToStringForSearch(Object cellValue) {
                String returnValue = null;
                if (cellValue instanceof I_SingleAssignment.From from) {
                    // From is a complex object, which is why we need its
                    // getStringForSearch() method
                    returnValue = from.getStringForSearch();
                }
                else if (cellValue instanceof I_SingleAssignment.To to) {
                    returnValue = to.getStringForSearch();
                }
                // A null or empty search string from From or To falls back to the default
                // conversion.
                return StringUtil.isSet(returnValue) ? returnValue : super.getCellValueToStringForSearch(cellValue);
            }

            @Override
            public void searchForward(String searchValue) {
                // if selected row is not allowed to change, do nothing, show error
                if (disableRowSelectionChange) {
                    IBISMessage.getInstance().showError(parentComponent, getDisableRowSelectionChangeReason());
                    return;
                }
                super.searchForward(searchValue);
            }

            @Override
            public void searchBackward(String searchValue) {
                // if selected row is not allowed to change, do nothing, show error
                if (disableRowSelectionChange) {
                    IBISMessage.getInstance().showError(parentComponent,
                            getDisableRowSelectionChangeReason());
                    return;
                }
                super.searchBackward(searchValue);
            }
        };
    }

    @Override
    protected SwapVariableMapEntryAction createNewSwapAction() {
        return new SwapVariableMapEntryAction(this) {
            @Override
            protected int[] getSelectedTableRows() {
                return getSelectedRowsForSwapWithoutToBeIgnored();
            }
        };
    }

    @Override
    protected CopyRowsAction createNewCopyAction() {
        return new CopyRowsAction(this) {
            @Override
            protected int[] getSelectedTableRows() {
                return getSelectedRowsWithoutToBeIgnoredRows();
            }
        };
    }

    @Override
    protected CutRowsAction createNewCutAction() {
        return new CutRowsAction(this) {
            @Override
            protected int[] getSelectedTableRows() {
                return getSelectedRowsWithoutToBeIgnoredRows();
            }
        };
    }

    @Override
    protected void pasteClonedTableRows(List<?> clonedRows) {
        // insert at the position used for new assignments
        int index = getIndexForNewAssignment();
        // The index advances only for rows actually inserted, so pasted rows keep their relative
        // order with no gaps. Ignored rows are dropped silently.
        for (AssignmentsOverviewTableRow row : (List<AssignmentsOverviewTableRow>) clonedRows) {
            if (!isAssignmentToBeIgnoredOnCopyCutePasteAndDelete(row)) {
                getTM().insertRow(index, row);
                index++;
            }
        }
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex)
    {
        Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
        AssignmentsOverviewTableRow assignment = getTM().getRow(rowIndex);
        if (this.isRowSelected(rowIndex)) {
            // show the selected row in italics, but only if it is the row being edited
            if (this.getRowBeingEdited() == rowIndex) {
                c.setFont(this.getFont().deriveFont(Font.ITALIC, this.getFont().getSize2D()));
            }
        }

        // Read after the italic change so the strikethrough is added on top of it and does not
        // discard it.
        Font originalFont = c.getFont();
        @SuppressWarnings({"unchecked", "rawtypes"})
        Map<TextAttribute, Object> fontAttributes = (Map) originalFont.getAttributes();

        // strikethrough the assignments which will not be processed within the workflow
        fontAttributes.put(TextAttribute.STRIKETHROUGH, assignment.isSkipAssignment());
        c.setFont(originalFont.deriveFont(fontAttributes));

        // Runs after super.prepareRenderer so the darkening starts from the colour already chosen
        // for the selected or unselected state.
        adaptCellBackground(c, assignment);

        return c;
    }

    /**
     * change cell background depending on row content.
     *
     * @param c cell component
     * @param assignment row content
     */
    protected void adaptCellBackground(Component c, AssignmentsOverviewTableRow assignment){
        // override if other background logic is required
        if (assignment.isTransient()) {
            // darken the background of transient rows
            c.setBackground(getTransientRowsColor(c.getBackground()));
        }
    }

    private Color getTransientRowsColor(Color currentBackground) {
        // we want the color to be darker than the current background color
        // we support different background colors, so this is computed from the current one
        double factor = 0.875;
        // Darkens the current background so transient rows stand out on any base colour. Red is
        // scaled by 0.775 and green and blue by 0.875, truncated toward zero; white (255,255,255)
        // becomes (197,223,223).
        return new Color(Math.max((int) (currentBackground.getRed() * (factor - .1)), 0),
               Math.max((int) (currentBackground.getGreen() * factor), 0),
               Math.max((int) (currentBackground.getBlue() * factor), 0)
        );
    }

    public abstract I_SingleAssignment createNewAssignment();

    /**
     *
     * @return the destination row index for the new element. By default it will be added as last element of the table,
     * override this method if you want a custom position for the new element.
     */
    protected int getIndexForNewAssignment() {
        // append at the end by default
        return getTM().getRowCount();
    }

    public void addAssignmentParamsChangedListener(AssignmentParams.AssignmentParamsChangedListener listener) {
        paramsChangedListeners.add(listener);
    }

    protected void fireVariablesChanged() {
        // Listeners are called in the order they were added.
        for (AssignmentParams.AssignmentParamsChangedListener listener : paramsChangedListeners) {
            listener.variablesChanged();
        }
    }
    protected void fireNamespacesChanged() {
        for (AssignmentParams.AssignmentParamsChangedListener listener : paramsChangedListeners) {
            listener.namespacesChanged();
        }
    }

    protected int[] getSelectedRowsWithoutToBeIgnoredRows() {
        // Fast path: with no ignored row selected, the selection is returned as is. The result may
        // be empty if every selected row is ignored.
        if (isToBeIgnoredRowSelected()) {
            int[] selectedRows = getSelectedRows();
            List<Integer> rowsToReturnAsList = new ArrayList<>(selectedRows.length);
            for (int selectedRow : selectedRows) {
                if (!isAssignmentToBeIgnoredOnCopyCutePasteAndDelete(getTM().getRow(selectedRow))) {
                    rowsToReturnAsList.add(selectedRow);
                }
            }

            return ArrayUtils.toPrimitive(rowsToReturnAsList.toArray(new Integer[rowsToReturnAsList.size()]));
        }
        return getSelectedRows();
    }

    private boolean isToBeIgnoredRowSelected() {
        for (int selectedRow : getSelectedRows()) {
            if (isAssignmentToBeIgnoredOnCopyCutePasteAndDelete(getTM().getRow(selectedRow))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Override this method if assignments should NOT be part of Cut / Copy / Paste / Delete
     * @return true (do not include assignment) for transient rows by default
     */
    protected boolean isAssignmentToBeIgnoredOnCopyCutePasteAndDelete(AssignmentsOverviewTableRow pastedRow) {
        // By default transient rows are excluded, so rows not stored with the assignments are
        // never copied, cut, pasted or deleted.
        return pastedRow.isTransient();
    }

    protected int[] getSelectedRowsForSwapWithoutToBeIgnored() {
        TRACER.info("Start of getSelectedRowsForSwapWithoutToBeIgnored()");
        // Filtering runs only when at least one selected row is ignored on swap or not
        // variable-to-variable; otherwise the selection is returned unchanged and the input/output
        // and global-constant checks below are not applied.
        if (isToBeIgnoredRowSelectedForSwap()) {
            int[] selectedRows = getSelectedRows();
            List<Integer> rowsToReturnAsList = new ArrayList<>(selectedRows.length);
            for (int selectedRow : selectedRows) {
                AssignmentsOverviewTableRow assignmentRow = getTM().getRow(selectedRow);
                // Used only to require a non-empty source name before the global-constant check
                // applies.
                String fromVariableName = assignmentRow.getFrom().getStringForSearch();
                // A row is kept only if it is neither ignored on swap nor has a non-variable
                // source or target.
                if ((!isAssignmentToBeIgnoredOnSwap(assignmentRow)) && (!isAssignmentSourceTargetNotVariableType(assignmentRow))) {
                    rowsToReturnAsList.add(selectedRow);
                }

                // Any one of these conditions empties the whole result, so nothing is swapped: a
                // non-variable row in a multi-row selection, a workflow input/output variable, or
                // a global constant with a non-empty source name. The check runs after the row is
                // added, so clear() also drops that row and every row kept before it.
                if ((selectedRows.length > 1 && isAssignmentSourceTargetNotVariableType(assignmentRow))||
                        (isWFInputOutputVariable(assignmentRow))||
                                (StringUtil.isSet(fromVariableName)
                                && isGlobalConstVariable(assignmentRow))) {
                    rowsToReturnAsList.clear();
                    break;
                }
            }
            TRACER.debug("Returning list of rows selected for swap: " + rowsToReturnAsList);
            return rowsToReturnAsList.stream().mapToInt(i -> i).toArray();
        }
        TRACER.debug("Returning selected rows array: " + String.valueOf(Collections.singletonList(getSelectedRows())));
        return getSelectedRows();
    }

    private boolean isToBeIgnoredRowSelectedForSwap() {
        for (int selectedRow : getSelectedRows()) {
            if ((isAssignmentToBeIgnoredOnSwap(getTM().getRow(selectedRow))) || (isAssignmentSourceTargetNotVariableType(getTM().getRow(selectedRow)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Override this method if assignments should NOT be part swap
     * @return true (do not include assignment) for transient rows by default
     */
    protected boolean isAssignmentToBeIgnoredOnSwap(AssignmentsOverviewTableRow swapRow) {
        return swapRow.isTransient();
    }

    /**
     * Override this method if global const and swap is needed
     * @return true for transient rows by default
     */
    protected boolean isGlobalConstVariable(AssignmentsOverviewTableRow swapRow) {
        // The default treats transient rows as global constants, so a selected transient row can
        // empty the swap selection.
        return swapRow.isTransient();
    }

    /**
     * Override this method if WF Input Output Variable swap is needed
     * @return true for transient rows by default
     */
    protected boolean isWFInputOutputVariable(AssignmentsOverviewTableRow swapRow) {
        // The default treats transient rows as input/output variables, so a selected transient row
        // always empties the swap selection.
        return swapRow.isTransient();
    }

    /**
     * Override this method if you want to ignore the fact
     * the row source or target is not variable type
     * @return true if source or target is not of variable type
     */
    protected boolean isAssignmentSourceTargetNotVariableType(AssignmentsOverviewTableRow swapRow) {
        // Compares enum constant names, so this is true if either the source or the target type is
        // anything other than VARIABLE.
        return !"VARIABLE".equals(swapRow.getAssignment().getFromType().name()) || !"VARIABLE".equals(swapRow.getAssignment().getToType().name());
    }

    private class AppendNewAction extends AppendRowsAction {

        private static final long serialVersionUID = 1L;

        public AppendNewAction() {
            super(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Table.append"));
        }

        @Override
        public void appendTableRow() {
            // if selected row is not allowed to change, do nothing, show error
            if (disableRowSelectionChange) {
                IBISMessage.getInstance().showError(parentComponent, getDisableRowSelectionChangeReason());
                return;
            }
            I_SingleAssignment newAssign = createNewAssignment();
            // A null assignment leaves the table untouched.
            if (newAssign != null) {
                //insert at configured position
                int index = getIndexForNewAssignment();
                getTM().insertRow(index, new AssignmentsOverviewTableRow(newAssign));
                // Selects the new row so it is the current row right after it is appended.
                getSelectionModel().setSelectionInterval(index, index);
            }
        }
    }
}
