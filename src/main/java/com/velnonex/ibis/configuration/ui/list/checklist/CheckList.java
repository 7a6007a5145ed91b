package com.velnonex.ibis.configuration.ui.list.checklist;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Each row's CheckListItem flag is its checked state, kept apart from the list's own row
 * selection.
 */
public class CheckList extends AbstractBaseList<CheckListItem> {

    public CheckList() {
        setListModel(new AbstractBaseListModel<CheckListItem>() {
            @Override
            public Class<CheckListItem> getEntryClass() {
                return CheckListItem.class;
            }
        });

        setCellRenderer(new CheckListCellRenderer());

        // Row selection stays single, while any number of items may be checked.
        setSingleSelection();

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                final CheckList checkList = (CheckList) e.getSource();
                // locationToIndex returns the nearest row, so the click must also lie within
                // that row's bounds.
                final int index = checkList.locationToIndex(e.getPoint());
                // No row under the click, e.g. in an empty list.
                if (index < 0 || !checkList.getCellBounds(index, index).contains(e.getPoint())) {
                    return;
                }
                final CheckListItem item = (CheckListItem) getModel().getElementAt(index);
                // Every mouseClicked toggles, so a double click fires twice and leaves the state
                // as it was.
                item.setSelected(!item.isSelected());
                // Repaint the selected row.
                checkList.repaint(checkList.getCellBounds(index, index));
            }
        });
    }

    /**
     * Add an item to the CheckList.
     *
     * @param label
     *            The label of the item
     * @param selected
     *            The selected state of the item.
     */
    public void addItem(final String label, final boolean selected) {
        // Labels are not checked, so duplicate labels give separate items.
        final CheckListItem item = new CheckListItem(label, selected);
        getListModel().appendEntry(item);
    }

    @Override
    public AppendListEntryAction getAppendEntryAction() {
        // Items come only from addItem, so no append, delete or edit action is offered.
        return null;
    }

    @Override
    public DeleteListEntriesAction getDeleteSelectedEntriesAction() {
        return null;
    }

    @Override
    public EditListEntryAction getEditSelectedEntryAction() {
        return null;
    }
}
