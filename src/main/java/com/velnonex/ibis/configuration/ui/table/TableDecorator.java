/*
 * Wraps a BaseTable in the shared decorator frame and fills its toolbar from the actions the table
 * exposes. Each toolbar method fetches a related group of actions. It adds a separator and the
 * buttons only when at least one action in the group is non-null. A selection listener refreshes
 * the table's actions and the selected-count info. A model listener refreshes the search and sort
 * actions. Enabling or disabling the decorated table also ends cell editing and rebuilds the key
 * bindings.
 */
package com.velnonex.ibis.configuration.ui.table;

import com.velnonex.ibis.configuration.ui.AbstractDecorator;
import com.velnonex.ibis.configuration.ui.AbstractSearchAction;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CopyRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CutRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.MoveRowDownAction;
import com.velnonex.ibis.configuration.ui.table.actions.MoveRowUpAction;
import com.velnonex.ibis.configuration.ui.table.actions.PasteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.SortRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.SwapVariableMapEntryAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.workflowtool.dialogs.ConfigurableConnectionLinesComponent;

import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TableDecorator extends AbstractDecorator<BaseTable> {

    private static final long serialVersionUID = 1L;

    /**
     * init runs after super so that getTable already returns the wrapped table.
     */
    public TableDecorator(BaseTable table) {
        super(table);
        init();
    }

    public TableDecorator(BaseTable table, int maxRows) {
        super(table, maxRows);
        init();
    }

    private void init() {
        // Skips events while a selection drag is still adjusting, so actions are recomputed once
        // per finished change.
        ListSelectionListener listener = e -> {
            if (!e.getValueIsAdjusting()) {
                getTable().setTableActionsEnabled();
                showSelectedElementsInfo(getTable().getSelectedRowCount());
            }
        };
        getTable().getSelectionModel().addListSelectionListener(listener);
        getTable().getModel().addTableModelListener(e -> updateActions());

        // Calls the listener once by hand so actions and the count info match the initial
        // selection before the user does anything.
        listener.valueChanged(new ListSelectionEvent(getTable(), 0, getTable().getRowCount(), false));
    }

    @Override
    public void setDecoratedComponentEnabled(boolean enabled) {
        // Ends any running cell edit before the enabled state changes.
        getTable().stopCellEditing();
        super.setDecoratedComponentEnabled(enabled);
        // Bindings are always removed and only re-added when enabling, so a disabled table keeps
        // none.
        getTable().deregisterKeyBindings();
        if (enabled) {
            getTable().registerKeyBindings();
            getTable().setTableActionsEnabled();
        }
    }

    @Override
    protected boolean isCopyPasteEnabled() {
        return getTable().isCopyPasteEnabled();
    }

    @Override
    protected boolean isSwapVariableMapEntryEnabled() {
        return getTable().isSwapVariableMapEntryEnabled();
    }

    @Override
    protected boolean isMovementEnabled() {
        return getTable().isRowMovementEnabled();
    }

    @Override
    protected void addDeleteActionToToolBar(IBISJToolBar toolBar) {
        DeleteRowsAction deleteSelectedRowsAction = getTable().getDeleteSelectedRowsAction();
        // A null delete action means the table offers none, so neither the separator nor the
        // button appears.
        if (isOneActionSet(deleteSelectedRowsAction)) {
            addToolBarSeparator(toolBar);
            toolBar.addOrNotActionButton(deleteSelectedRowsAction, "DeleteRow");
        }
    }

    @Override
    protected void addMoveUpDownActionToToolBar(IBISJToolBar toolBar) {
        MoveRowUpAction moveRowUpAction = getTable().getMoveRowUpAction();
        MoveRowDownAction moveRowDownAction = getTable().getMoveRowDownAction();
        SortRowAction sortAction = getSortRowAction();
        // One separator covers the whole group and appears if any of up, down or sort exists.
        if (isOneActionSet(moveRowUpAction, moveRowDownAction, sortAction)) {
            addToolBarSeparator(toolBar);
            toolBar.addOrNotActionButton(moveRowUpAction, "MoveRowUp");
            toolBar.addOrNotActionButton(moveRowDownAction, "MoveRowDown");
            toolBar.addOrNotActionButton(sortAction, "SortRows");
        }
    }

    @Override
    protected void addCopyPasteActionToToolBar(IBISJToolBar toolBar) {
        CutRowsAction cutAction = getTable().getCutAction();
        CopyRowsAction copyAction = getTable().getCopyAction();
        PasteRowsAction pasteAction = getTable().getPasteAction();
        // Cut, copy and paste share one separator, shown when at least one of them is non-null.
        if (isOneActionSet(cutAction, copyAction, pasteAction)) {
            addToolBarSeparator(toolBar);
            toolBar.addOrNotActionButton(cutAction, "CutRow");
            toolBar.addOrNotActionButton(copyAction, "CopyRow");
            toolBar.addOrNotActionButton(pasteAction, "PasteRow");
        }
    }

    @Override
    protected void addSwapVariableActionToToolBar(IBISJToolBar toolBar) {
        SwapVariableMapEntryAction swapVariableMapEntryAction = getTable().getSwapVariableMapEntryAction();
        if (isOneActionSet(swapVariableMapEntryAction)) {
            addToolBarSeparator(toolBar);
            toolBar.addOrNotActionButton(swapVariableMapEntryAction, "swapRow");
        }
    }

    @Override
    protected void addAppendEditActionToToolBar(IBISJToolBar toolBar) {
        AppendRowsAction appendRowAction = getTable().getAppendRowAction();
        EditRowAction<?> editSelectedRowAction = getTable().getEditSelectedRowAction();
        // Append and edit are grouped. StringListTable, for example, returns an append action but
        // null for edit.
        if (isOneActionSet(appendRowAction, editSelectedRowAction)) {
            addToolBarSeparator(toolBar);
            toolBar.addOrNotActionButton(appendRowAction, "AppendRow");
            toolBar.addOrNotActionButton(editSelectedRowAction, "EditRow");
        }
    }

    @Override
    public JScrollPane createScrollPane(BaseTable table, int maxRows) {
        return ScrollPaneFactory.createScrollPane(table, maxRows);
    }

    /**
     * Sets the visible row count, then revalidates so the layout uses the new preferred size.
     */
    public void setMaxRows(int maxRows) {
        ComponentUtils.setVisibleRowCount(getTable(), maxRows);
        getTable().revalidate();
    }

    public BaseTable getTable() {
        return getDecoratorComponent();
    }

    @Override
    public MouseAdapter getMouseAdapter() {
        return getTable().getMouseAdapter();
    }

    @Override
    public KeyAdapter getKeyAdapter() {
        return getTable().getKeyAdapter();
    }

    @Override
    public String getComponentName() {
        return "TableDecorator";
    }

    @Override
    protected IBISJTextField getSearchTextField() {
        return getTable().getSearchTextField();
    }

    @Override
    protected AbstractSearchAction getSearchAction() {
        return getTable().getSearchRowsAction();
    }

    /**
     * Returns true when at least one argument is non-null; called with no arguments it returns
     * false.
     */
    private boolean isOneActionSet(AbstractToolsetAction... actions) {
        return Arrays.stream(actions)
                .anyMatch(Objects::nonNull);
    }

    /**
     * Only tables that are ConfigurableConnectionLinesComponent get a sort action. Others get
     * null, which drops the sort button and makes updateActions skip it.
     */
    private SortRowAction getSortRowAction() {
        if (getTable() instanceof ConfigurableConnectionLinesComponent) {
            return getTable().getSortRowAction();
        }
        return null;
    }

    /**
     * Runs on every model change, because whether search or sort can act depends on the current
     * rows.
     */
    private void updateActions() {
        updateAction(getSearchAction());
        updateAction(getSortRowAction());
    }

    /**
     * Null actions are skipped. An action's enabled state follows canPerform only while
     * canUseAction holds; otherwise it is left unchanged.
     */
    private void updateAction(AbstractToolsetAction action) {
        if (action != null) {
            if (action.canUseAction()) {
                action.setEnabled(action.canPerform());
            }
        }
    }

}
