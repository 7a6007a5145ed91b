/*
 * Swing list base class for typed entries that ties edit, append, delete, copy/cut/paste, move,
 * select-all and search actions to a popup menu and to key bindings active while the list has
 * focus. Subclasses supply the model through setListModel and also supply the append, edit and
 * delete actions; the other actions are created on first request and point back to this list. The
 * popup is rebuilt on each request from the current action states, and protected append hooks plus
 * modifyContextMenu let subclasses add items. Selection changes go through a listener into
 * showDetailsOfSelectedEntry, and a flag suppresses that call while a right-click changes the
 * selection.
 */
package com.velnonex.ibis.configuration.ui.list;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;
import com.velnonex.ibis.configuration.ui.datatip.DataTipManager;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.CopyListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.CutListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.MoveListEntriesDownAction;
import com.velnonex.ibis.configuration.ui.list.actions.MoveListEntriesUpAction;
import com.velnonex.ibis.configuration.ui.list.actions.PasteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.SearchListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.SelectAllEntriesAction;
import com.velnonex.ibis.configuration.utils.Colors;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang3.ArrayUtils;

public abstract class AbstractBaseList<T> extends JList implements I_IBISComponent {

    /**
     * Point size used to derive the search field's font from its default font.
     */
    public static final float SEARCH_TEXT_FONT_SIZE = 13.0f;
    private CopyListEntriesAction<T> copyAction;
    private PasteListEntriesAction<T> pasteAction;
    private CutListEntriesAction<T> cutAction;
    private MoveListEntriesDownAction<T> moveEntryDownAction;
    private MoveListEntriesUpAction<T> moveEntryUpAction;
    private SelectAllEntriesAction<T> selectedAllEntriesAction;
    private transient MouseAdapter listMouseAdapter;
    private transient ListKeyAdapter listKeyAdapter;
    private transient ListSelectionListener listSelectionListener;
    private boolean isCopyPasteEnabled = false;
    private boolean isEntryMovementEnabled = false;
    private String componentName = "";
    /**
     * True only while doRightClickAction adjusts the selection and shows the popup; the selection
     * listener reads it so that a right-click does not open the details of the clicked entry.
     */
    private boolean isPopupMenuSelection;
    private IBISJTextField txtSearch;
    private SearchListEntriesAction searchListEntriesAction;

    /**
     * Both movement and copy/paste start disabled, so none of the copy, cut, paste or move keys
     * are bound.
     */
    protected AbstractBaseList() {
        this(false, false);
    }

    protected AbstractBaseList(boolean entryMovementEnabled) {
        this(entryMovementEnabled, false);
    }

    /**
     * Order matters: the two setters run first and bind the move and copy/paste accelerators, then
     * registerKeyBindings binds the remaining ones, and a keystroke already taken by an earlier
     * toolset action is not rebound. Because these calls reach overridable and abstract getters,
     * subclass overrides run before the subclass's own field initializers and constructor body, so
     * they must not depend on them.
     */
    protected AbstractBaseList(boolean entryMovementEnabled, boolean copyPasteEnabled) {
        setBackground(Colors.backgroundColor);
        setEntryMovementEnabled(entryMovementEnabled);
        setCopyPasteEnabled(copyPasteEnabled);
        DataTipManager.get().register(this);
        ToolTipManager.sharedInstance().registerComponent(this);
        setSingleSelection();
        addListSelectionListener(getListSelectionListener());
        setCellRenderer(new AbstractBaseListCellRenderer());
        registerKeyBindings();
    }
//	*************************************   List configuration methods  ***************************

    /**
     * Set's the selection mode to single selection.
     */
    public void setSingleSelection() {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Set's the selection mode to multiple selection.
     */
    public void setMultipleSelection() {
        // Allows one contiguous range only, for example rows 2 to 5 but not rows 2 and 5 together.
        setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    }

    /**
     * Set's the selection mode to multiple interval selection.
     */
    public void setMultipleIntervalSelection() {
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    /**
     * {@inheritDoc}
     */
    public String getComponentName() {
        return componentName;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        // Example: with a parent named "Panel" and component name "Users" the result is
        // "Panel.Users.List"; with no parent it is "null.Users.List", and with the default empty
        // component name it is "Panel..List".
        String parentName = "null";
        if (getParent() != null) {
            parentName = getParent().getName();
        }
        return parentName + "." + getComponentName() + ".List";
    }

    /**
     * {@inheritDoc}
     */
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * Performs the edit action of <code>getEditSelectedEntryAction()</code>, if there is one.
     */
    public void doDoubleClickAction() {
        Action editAction = getEditSelectedEntryAction();
        if (editAction != null) {
            // The edit action receives a null event, so its actionPerformed must not depend on the
            // event.
            editAction.actionPerformed(null);
        }
    }

    /**
     * Will be called when the user clicks the right mouse button.
     * <p/>
     * This defines the on click action of the right mouse button.
     */
    public void doRightClickAction(MouseEvent evt) {

        // Consumed so that other mouse listeners do not also handle this click.
        evt.consume();

        isPopupMenuSelection = true;

        int numberOfSelectedRows = getSelectedEntryCount();
        // With zero or one row selected, the row under the pointer becomes the selection; a larger
        // multi-selection is kept so the menu acts on all of it.
        if (numberOfSelectedRows <= 1) {
            int entryIndex = locationToIndex(evt.getPoint());
            setSelectedIndex(entryIndex);
        }

        ISPopupMenu popupMenu = getContextMenu();

        popupMenu.show(evt);
        // Reset after show so that later selection changes again reach showDetailsOfSelectedEntry.
        isPopupMenuSelection = false;

    }


    boolean isPopupMenuSelection() {
        return isPopupMenuSelection;
    }

    public void doLeftClickAction() {
    }

    /**
     * Builds a new menu on every call, so the enabled states reflect the selection at the moment
     * of the click.
     */
    protected ISPopupMenu getContextMenu() {
        return createContextMenu();
    }

    /**
     * Menu order: edit item and edit hook, then a separator with append and the create hook, then
     * the clipboard, search and delete block, then move up/down, the other-actions hook and
     * finally modifyContextMenu, which sees the finished menu.
     */
    private ISPopupMenu createContextMenu() {
        ISPopupMenu popupMenu = new ISPopupMenu();

        if (getEditSelectedEntryAction() != null) {
            popupMenu.addActionMenuItem(getEditSelectedEntryAction(), getEditSelectedEntryAction().canEdit());
        }
        appendEditActionsToContextMenu(popupMenu);

        if (getAppendEntryAction() != null) {
            popupMenu.addSeparator();
            popupMenu.addActionMenuItem(getAppendEntryAction(), getAppendEntryAction().canAppend());
        }
        appendCreateActionsToContextMenu(popupMenu);

        // With the default lazy getSelectAllEntriesAction this condition is always true, so the
        // block is skipped only when a subclass returns null from that getter, copy/paste is off
        // and there is no delete action.
        if (getSelectAllEntriesAction() != null || isCopyPasteEnabled() || getDeleteSelectedEntriesAction() != null) {
            appendCopyPasteActionsToPopupMenu(popupMenu);
            if (getSearchListEntriesAction() != null) {
                popupMenu.addActionMenuItem(getSearchListEntriesAction());
            }
            popupMenu.addActionMenuItem(getDeleteSelectedEntriesAction());
            appendDeleteActionsToContextMenu(popupMenu);
        }

        if (isEntryMovementEnabled()) {
            appendMoveUpDownActionsToPopupMenu(popupMenu);
        }
        appendOtherActionsToContextMenu(popupMenu);
        modifyContextMenu(popupMenu);
        return popupMenu;
    }

    /**
     * Adds a separator only when at least one move action exists; each item's enabled flag comes
     * from that action's canMoveUp or canMoveDown check.
     */
    private void appendMoveUpDownActionsToPopupMenu(ISPopupMenu popupMenu) {
        if (getMoveEntryUpAction() == null && getMoveEntryDownAction() == null) {
            return;
        }
        popupMenu.addSeparator();
        if (getMoveEntryUpAction() != null) {
            popupMenu.addActionMenuItem(getMoveEntryUpAction(), getMoveEntryUpAction().canMoveUp());
        }
        if (getMoveEntryDownAction() != null) {
            popupMenu.addActionMenuItem(getMoveEntryDownAction(), getMoveEntryDownAction().canMoveDown());
        }
    }

    private void appendCopyPasteActionsToPopupMenu(ISPopupMenu popupMenu) {
        if (getCopyAction() == null && getCutAction() == null && getPasteAction() == null) {
            return;
        }

        popupMenu.addSeparator();
        if (getSelectAllEntriesAction() != null) {
            // Unlike the other items, select-all is added through addOrNotActionMenuItem with two
            // checks, canUseSelection and canSelect.
            popupMenu.addOrNotActionMenuItem(getSelectAllEntriesAction(), getSelectAllEntriesAction()
                    .canUseSelection(), getSelectAllEntriesAction().canSelect());
        }
        // Copy, cut and paste items appear only when copy/paste is enabled, but the subclass hook
        // below is called either way.
        if (isCopyPasteEnabled()) {
            if (getCopyAction() != null) {
                popupMenu.addActionMenuItem(getCopyAction(), getCopyAction().canCopy());
            }
            if (getCutAction() != null) {
                popupMenu.addActionMenuItem(getCutAction(), getCutAction().canCut());
            }
            if (getPasteAction() != null) {
                popupMenu.addActionMenuItem(getPasteAction(), getPasteAction().canPaste());
            }
        }
        appendCopyPasteActionsToContextMenu(popupMenu);
    }

    protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
        /* default: empty method */
    }

    protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
        /* default: empty method */
    }

    protected void appendCopyPasteActionsToContextMenu(ISPopupMenu popupMenu) {
        /* default: empty method */
    }

    protected void appendDeleteActionsToContextMenu(ISPopupMenu popupMenu) {
        /* default: empty method */
    }

    protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
        /* default: empty method */
    }

    public void modifyContextMenu(ISPopupMenu popupMenu) {
        // default: empty implementation
    }

    /**
     * Actions for handling the list elements
     */
    public abstract AppendListEntryAction<T> getAppendEntryAction();

    /**
     * Created once and then reused; the anonymous subclass ties the action to this list through
     * getBaseList. Cut, select-all, move and paste below follow the same pattern.
     */
    public CopyListEntriesAction<T> getCopyAction() {
        if (copyAction == null) {
            copyAction = new CopyListEntriesAction<T>() {
                public AbstractBaseList<T> getBaseList() {
                    return AbstractBaseList.this;
                }
            };
        }
        return copyAction;
    }

    public CutListEntriesAction<T> getCutAction() {
        if (cutAction == null) {
            cutAction = new CutListEntriesAction<T>() {
                public AbstractBaseList<T> getBaseList() {
                    return AbstractBaseList.this;
                }
            };
        }
        return cutAction;
    }

    public abstract DeleteListEntriesAction<T> getDeleteSelectedEntriesAction();

    public abstract EditListEntryAction<T> getEditSelectedEntryAction();

    public SelectAllEntriesAction<T> getSelectAllEntriesAction() {
        if (selectedAllEntriesAction == null) {
            selectedAllEntriesAction = new SelectAllEntriesAction<T>() {
                public AbstractBaseList<T> getBaseList() {
                    return AbstractBaseList.this;
                }
            };
        }
        return selectedAllEntriesAction;
    }

    /**
     * Used by the cell renderer; a null entry gives an empty string rather than "null".
     */
    public String getEntryValueAt(int rowIndex) {
        T entry = this.getListModel().getElementAt(rowIndex);
        if (entry != null) {
            return entry.toString();
        } else {
            return "";
        }
    }

    public int getEntryCount() {
        return this.getModel().getSize();
    }

    /**
     * Every method that reads entries through the typed model fails with IllegalArgumentException
     * until a subclass has installed an AbstractBaseListModel through setListModel.
     */
    public AbstractBaseListModel<T> getListModel() {
        if (!(getModel() instanceof AbstractBaseListModel)) {
            String message = "Implement setListModel(new AbstractBaseListModel()) in constructor of this list!";
            throw new IllegalArgumentException("Implement setListModel(new AbstractBaseListModel()) in constructor of this list!");
        }
        return (AbstractBaseListModel<T>) getModel();
    }

    //	*************************************   List init methods  ***************************

    public MouseAdapter getMouseAdapter() {
        // Created on first request and reused; the constructor does not add it as a mouse
        // listener.
        if (listMouseAdapter == null) {
            listMouseAdapter = new ListMouseAdapter();
        }
        return this.listMouseAdapter;
    }

    public KeyAdapter getKeyAdapter() {
        // Created on first request and reused; the constructor does not add it as a key listener.
        if (listKeyAdapter == null) {
            listKeyAdapter = new ListKeyAdapter();
        }
        return this.listKeyAdapter;
    }

    public ListSelectionListener getListSelectionListener() {
        // The constructor calls this, so the same listener instance is registered once and
        // returned afterwards.
        if (listSelectionListener == null) {
            listSelectionListener = new AbstractBaseListSelectionListener();
        }
        return this.listSelectionListener;
    }

    public MoveListEntriesDownAction<T> getMoveEntryDownAction() {
        if (moveEntryDownAction == null) {
            moveEntryDownAction = new MoveListEntriesDownAction<T>() {
                public AbstractBaseList<T> getBaseList() {
                    return AbstractBaseList.this;
                }
            };
        }
        return moveEntryDownAction;
    }

    public MoveListEntriesUpAction<T> getMoveEntryUpAction() {
        if (moveEntryUpAction == null) {
            moveEntryUpAction = new MoveListEntriesUpAction<T>() {
                public AbstractBaseList<T> getBaseList() {
                    return AbstractBaseList.this;
                }
            };
        }
        return moveEntryUpAction;
    }

    public PasteListEntriesAction<T> getPasteAction() {
        if (pasteAction == null) {
            pasteAction = new PasteListEntriesAction<T>() {
                public AbstractBaseList<T> getBaseList() {
                    return AbstractBaseList.this;
                }
            };
        }
        return pasteAction;
    }

    /**
     * The anonymous action searches this list, reads its search text from the lazily created
     * search field and reports content only when the list has at least one entry.
     */
    public SearchListEntriesAction getSearchListEntriesAction() {
        if (searchListEntriesAction == null) {
            searchListEntriesAction = new SearchListEntriesAction() {

                @Override
                public JComponent getDecoratedComponent() {
                    return AbstractBaseList.this;
                }

                @Override
                public String getSearchValue() {
                    return AbstractBaseList.this.getSearchTextField().getText();
                }

                @Override
                protected boolean hasSearchableContent() {
                    return AbstractBaseList.this.getEntryCount() > 0;
                }
            };
        }
        return this.searchListEntriesAction;
    }

    IBISJTextField getSearchTextField() {
        if (txtSearch == null) {
            txtSearch = createSearchTextField();
        }
        return txtSearch;
    }

    private IBISJTextField createSearchTextField() {
        IBISJTextField searchField = IBISComponentFactory.createTextField("").withName("Search");
        // A preferred width of zero leaves the width to the layout; only the height of 14 is
        // requested.
        searchField.setPreferredSize(new Dimension(0, 14));
        searchField.setFont(searchField.getFont().deriveFont(SEARCH_TEXT_FONT_SIZE));
        searchField.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                // Enter searches forward and Ctrl+Enter searches backward; the event is consumed
                // so the Enter key does nothing else in the field.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    e.consume();
                    if (getSearchListEntriesAction() != null) {
                        if (e.isControlDown()) {
                            getSearchListEntriesAction().searchBackward();
                        } else {
                            getSearchListEntriesAction().searchForward();
                        }
                    }
                }

            }
        });
        return searchField;
    }

    /*
	   *************************************  Model-specific methods  *********************************
	   */
    public int getSelectedEntryCount() {
        // Counts selected indices, so it is 0 for an empty selection and never negative.
        return this.getSelectedIndices().length;
    }

    /**
     * Returns the selected element (tree, list, table entry, ...) or null, if nothing is selected
     */
    public T getSelectedEntry() {
        return (T) this.getSelectedValue();
    }

    /**
     * Returns the selected element(s) (tree, list, table entry, ...) or empty list, if nothing is selected
     */
    public List<T> getSelectedEntries() {
        return this.getSelectedValuesList();
    }

    /**
     * Registration order decides conflicts: when two actions share an accelerator, the one
     * registered earlier keeps the key and the later one has its accelerator cleared.
     */
    public void registerKeyBindings() {
        registerKeyBinding(getAppendEntryAction());
        registerKeyBinding(getEditSelectedEntryAction());
        registerKeyBinding(getDeleteSelectedEntriesAction());
        registerKeyBinding(getSelectAllEntriesAction());
        registerKeyBinding(getSearchListEntriesAction());
    }

    public void deregisterKeyBindings() {
        deregisterKeyBinding(getAppendEntryAction());
        deregisterKeyBinding(getEditSelectedEntryAction());
        deregisterKeyBinding(getDeleteSelectedEntriesAction());
        deregisterKeyBinding(getSelectAllEntriesAction());
        deregisterKeyBinding(getSearchListEntriesAction());
    }


    /**
     * Actions without an accelerator key are skipped.
     */
    public void registerKeyBinding(AbstractToolsetAction action) {
        if (action != null) {
            registerKeyBinding(action.getAcceleratorKey(), action);
        }
    }

    private void registerKeyBinding(KeyStroke keyStroke, AbstractToolsetAction action) {
        if (keyStroke != null && action != null) {
            // Looks up whatever name the focused-state input map already holds for this keystroke.
            Object registeredActionName = getInputMap(JComponent.WHEN_FOCUSED).get(keyStroke);
            Action registeredAction = getRegisteredAction(registeredActionName);
            // When the keystroke already belongs to a different toolset action, the new action's
            // accelerator is cleared and no binding is made; registering the same action again
            // changes nothing. A keystroke held by a binding that is not a toolset action is
            // overwritten.
            if (registeredActionName != null && registeredAction instanceof AbstractToolsetAction) {
                if (!registeredAction.equals(action)) {
                    action.putValue(Action.ACCELERATOR_KEY, null);
                }
            } else {
                // The action's toString value is the key shared by the input map and the action
                // map, so deregistration must use the same string.
                getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, action.toString());
                getActionMap().put(action.toString(), action);
            }
        }
    }

    private Action getRegisteredAction(Object registeredActionName) {
        if (registeredActionName != null) {
            return getActionMap().get(registeredActionName);
        } else {
            return null;
        }
    }

    public void deregisterKeyBinding(AbstractToolsetAction action) {
        if (action != null) {
            deregisterKeyBinding(action.getAcceleratorKey(), action);
        }
    }

    private void deregisterKeyBinding(KeyStroke keyStroke, Action action) {
        if (keyStroke != null && action != null) {
            // Removes the keystroke's mapping whichever action currently owns it, so dropping one
            // action also drops a binding that another action made with the same keystroke.
            getInputMap(JComponent.WHEN_FOCUSED).remove(keyStroke);
            getActionMap().remove(action.toString());
        }
    }

    /**
     * Called from setCopyPasteEnabled, so switching copy/paste binds or unbinds copy, cut and
     * paste together.
     */
    private void updateCopyPasteKeyBindings() {
        if (isCopyPasteEnabled()) {
            registerKeyBinding(getCopyAction());
            registerKeyBinding(getCutAction());
            registerKeyBinding(getPasteAction());
        } else {
            deregisterKeyBinding(getCopyAction());
            deregisterKeyBinding(getCutAction());
            deregisterKeyBinding(getPasteAction());
        }
    }

    /**
     * Called from setEntryMovementEnabled, so switching movement binds or unbinds both move
     * actions together.
     */
    private void updateEntryMovementKeyBindings() {
        if (isEntryMovementEnabled()) {
            registerKeyBinding(getMoveEntryDownAction());
            registerKeyBinding(getMoveEntryUpAction());
        } else {
            deregisterKeyBinding(getMoveEntryDownAction());
            deregisterKeyBinding(getMoveEntryUpAction());
        }
    }

    public boolean isCopyPasteEnabled() {
        return isCopyPasteEnabled;
    }

    public void setCopyPasteEnabled(boolean enabled) {
        isCopyPasteEnabled = enabled;
        updateCopyPasteKeyBindings();
    }

    public boolean isEntryMovementEnabled() {
        return isEntryMovementEnabled;
    }

    public void setEntryMovementEnabled(boolean enabled) {
        isEntryMovementEnabled = enabled;
        updateEntryMovementKeyBindings();
    }

    /**
     * Recomputes the enabled state of the edit, delete, move up, move down, copy, paste and search
     * actions from their own checks.
     */
    public void setListActionsEnabled() {
        setEditSelectedEntryActionEnabled();
        setListActionEnabled(getDeleteSelectedEntriesAction());
        setMoveUpEntryActionEnabled();
        setMoveDownEntryActionEnabled();
        setCopyActionEnabled();
        setPasteActionEnabled();
        setListActionEnabled(getSearchListEntriesAction());
    }

    public void setListActionEnabled(AbstractToolsetAction action) {
        if (action != null) {
            // The enabled state follows canPerform, which the action evaluates against the current
            // list state.
            action.setEnabled(action.canPerform());
        }
    }

    private void setCopyActionEnabled() {
        if (getCopyAction() != null) {
            getCopyAction().setEnabled(getCopyAction().canCopy());
        }
    }

    private void setEditSelectedEntryActionEnabled() {
        if (getEditSelectedEntryAction() != null) {
            getEditSelectedEntryAction().setEnabled(getEditSelectedEntryAction().canEdit());
        }
    }

    private void setMoveDownEntryActionEnabled() {
        if (getMoveEntryDownAction() != null) {
            getMoveEntryDownAction().setEnabled(getMoveEntryDownAction().canMoveDown());
        }
    }

    private void setMoveUpEntryActionEnabled() {
        if (getMoveEntryUpAction() != null) {
            getMoveEntryUpAction().setEnabled(getMoveEntryUpAction().canMoveUp());
        }
    }

    private void setPasteActionEnabled() {
        if (getPasteAction() != null) {
            getPasteAction().setEnabled(getPasteAction().canPaste());
        }
    }

    public void selectAll() {
        // Clearing first means an empty list ends up with nothing selected.
        this.clearSelection();
        int cnt = getEntryCount();
        if (cnt == 0)
            return;
        --cnt;
        // Example: with 5 entries this adds the interval 0 to 4. In single selection mode the
        // selection model uses only the second index, so just the last row becomes selected.
        getSelectionModel().addSelectionInterval(0, cnt);
    }


    public void setSelectedEntry(T entry) {
        setSelectedEntry(entry, true);
    }

    /**
     * Selects the corresponding entry and, if requested, scrolls to it
     */
    public void setSelectedEntry(T entry, boolean scrollTo) {
        // Cleared first because setSelectedValue keeps the old selection when the entry is not in
        // the list, so a missing entry leaves nothing selected.
        this.clearSelection();
        setSelectedValue(entry, scrollTo);
    }


    public void setSelectedEntries(List<T> entries) {
        setSelectedEntries(entries, true);
    }

    /**
     * Selects the corresponding entries and, if requested, scrolls to the first one
     */
    public void setSelectedEntries(List<T> entries, boolean scrollTo) {
        this.clearSelection();
        this.setSelectedIndices(getIndices(entries));
        // Scrolls only to the first entry of the list given, not to the lowest selected row.
        if (scrollTo && !entries.isEmpty()) {
            int firstIdx = getListModel().indexOf(entries.get(0));
            ensureIndexIsVisible(firstIdx);
        }
    }

    private int[] getIndices(List<T> entries) {
        List<Integer> indices = new ArrayList<Integer>(entries.size());
        for (T entry : entries) {
            // Looks up each entry's position in the typed model, keeping the order of the list
            // passed in.
            int idx = getListModel().indexOf(entry);
            indices.add(idx);
        }
        return ArrayUtils.toPrimitive(indices.toArray(new Integer[indices.size()]));
    }

    /**
     * Called when the selection changes to exactly one entry, or with null when nothing is selected
     */
    public void showDetailsOfSelectedEntry(T selectedEntry) {
    }


    public void setListModel(AbstractBaseListModel<T> model) {
        this.setModel(model);
    }

    /**
     * Dispatches each click by button: right button or platform popup trigger, then a plain left
     * double-click, and every other click goes to the left-click hook.
     */
    class ListMouseAdapter extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent event) {
            // A disabled list ignores clicks without consuming them.
            if (!isEnabled()) {
                return;
            }

            if (isRightClick(event)) {
                doRightClickAction(event);
            } else if (SwingUtilities.isLeftMouseButton(event) && isLeftDoubleClick(event)) {
                // The first click of a double-click has already arrived separately with a count of
                // 1 and gone to the left-click branch.
                event.consume();
                doDoubleClickAction();
            } else {
                event.consume();
                doLeftClickAction();
            }
        }

        private boolean isLeftDoubleClick(MouseEvent event) {
            // Alt, Ctrl or Shift turns a double-click into an ordinary left click, for example
            // Ctrl with a double-click reaches doLeftClickAction.
            if (event.isAltDown() || event.isControlDown() || event.isShiftDown()) {
                return false;
            }
            return event.getClickCount() >= 2;
        }

        private boolean isRightClick(MouseEvent evt) {
            return SwingUtilities.isRightMouseButton(evt) || evt.isPopupTrigger();
        }


    }

    /**
     * Maps the context-menu key to the right-click path and Space to the left-click hook.
     */
    class ListKeyAdapter extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent keyEvent) {
            if (!isEnabled()) {
                return;
            }

            if (isPopupTrigger(keyEvent)) {
                Point mousePosition = getMousePosition();
                // The menu opens only when the pointer is over the list; otherwise
                // getMousePosition returns null and the key is not consumed.
                if (mousePosition != null) {
                    keyEvent.consume();
                    MouseEvent mouseEvent = createMouseEvent(keyEvent, mousePosition);
                    doRightClickAction(mouseEvent);
                }
            } else if (isLeftClickTrigger(keyEvent)) {
                doLeftClickAction();
            }
        }

        private MouseEvent createMouseEvent(KeyEvent keyEvent, Point point) {
            // Builds a synthetic click at the pointer position with a click count of 1 and the
            // popup-trigger flag set, keeping the key's modifiers, so doRightClickAction can read
            // its point.
            return new MouseEvent(AbstractBaseList.this, 0, Calendar.getInstance()
                    .getTimeInMillis(), keyEvent.getModifiersEx(), point.x, point.y, 1, true);
        }

        private boolean isLeftClickTrigger(KeyEvent keyEvent) {
            return keyEvent.getKeyCode() == KeyEvent.VK_SPACE;
        }

        private boolean isPopupTrigger(KeyEvent keyEvent) {
            return keyEvent.getKeyCode() == KeyEvent.VK_CONTEXT_MENU;
        }
    }

    /**
     * Turns settled selection changes into calls to showDetailsOfSelectedEntry: null for an empty
     * selection, the entry for exactly one, and no call for two or more.
     */
    class AbstractBaseListSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {

            // Skips intermediate events, for example while a drag selection is still in progress,
            // so details are shown only once per change.
            if (e.getValueIsAdjusting()) {
                return;
            }

            // An empty selection reports null even when it comes from a right-click, since the
            // popup flag is checked only for a single entry.
            if (getSelectedEntryCount() == 0) {
                showDetailsOfSelectedEntry(null);
            }
            if ((getSelectedEntryCount() == 1) && !isPopupMenuSelection()) {
                showDetailsOfSelectedEntry(getSelectedEntry());
            }
        }
    }

    /**
     * Checks whether there are elements inside the clipboard.
     */
    public boolean isClipboardContentAvailable() {
        // Any exception while reading the system clipboard or its flavours, including a missing
        // typed model, yields false instead of propagating.
        if (!isClipboardAvailable()) {
            return false;
        }

        boolean contentAvailable;
        try {
            // Checks for the model's own data flavour, so clipboard content of any other type
            // counts as unavailable.
            contentAvailable = Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(
                    getListModel().getDataFlavour());

        } catch (Exception e) {
            contentAvailable = false;
        }

        return contentAvailable;
    }

    private boolean isClipboardAvailable() {
        try {
            // Clipboard access can throw, for example in a headless environment, in which case it
            // counts as unavailable.
            return Toolkit.getDefaultToolkit().getSystemClipboard() != null;
        } catch (Exception e) {
            return false;
        }

    }

    public void selectFirstEntry() {
        // An empty model leaves the selection unchanged.
        if (getListModel().isEmpty()) {
            return;
        }
        T entry = getListModel().getEntry(0);
        setSelectedEntry(entry, true);
    }
}
