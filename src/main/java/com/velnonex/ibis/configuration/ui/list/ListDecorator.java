package com.velnonex.ibis.configuration.ui.list;

import com.velnonex.ibis.configuration.ui.AbstractDecorator;
import com.velnonex.ibis.configuration.ui.AbstractSearchAction;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.CopyListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.MoveListEntriesDownAction;
import com.velnonex.ibis.configuration.ui.list.actions.MoveListEntriesUpAction;
import com.velnonex.ibis.configuration.ui.list.actions.PasteListEntriesAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;

import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *
 * The Decorator contains an AbstractBaseList and decorates it by
 * registering some action buttons, popup menu etc.
 *
 *
 *
 */
public class ListDecorator extends AbstractDecorator<AbstractBaseList<?>> {

	/**
	 * @param list
	 */
	public ListDecorator(AbstractBaseList<?> list) {
		super(list);
		// init runs after super so that the decorated list is available to getList.
		init();
	}

	/**
	 * @param list
	 * @param maxRows
	 */
	public ListDecorator(AbstractBaseList<?> list, int maxRows) {
		super(list, maxRows);
		init();
	}

	@Override
	protected boolean isMovementEnabled() {
		return getList().isEntryMovementEnabled();
	}

	@Override
	protected boolean isCopyPasteEnabled() {
		return getList().isCopyPasteEnabled();
	}

	@Override
	protected boolean isSwapVariableMapEntryEnabled() {
		return false;
	}

	@Override
	protected void addDeleteActionToToolBar(IBISJToolBar toolBar) {
		// With no delete action, neither the separator nor the button is added.
		DeleteListEntriesAction<?> deleteAction = getList().getDeleteSelectedEntriesAction();
		if (deleteAction != null) {
			// add separator
			addToolBarSeparator(toolBar);
			// add delete button
			toolBar.add(ComponentUtils.createButton(deleteAction, "DeleteListEntry"));
		}
	}

	@Override
	protected void addMoveUpDownActionToToolBar(IBISJToolBar toolBar) {
		MoveListEntriesUpAction<?> moveRowUpAction = getList().getMoveEntryUpAction();
		MoveListEntriesDownAction<?> moveRowDownAction = getList().getMoveEntryDownAction();

		// One separator is added per group, and only when at least one of its actions exists.
		if (moveRowUpAction != null || moveRowDownAction != null) {
			addToolBarSeparator(toolBar);
		}

		if (moveRowUpAction != null) {
			toolBar.add(ComponentUtils.createButton(moveRowUpAction, "MoveListEntryUp"));
		}

		if (moveRowDownAction != null) {
			toolBar.add(ComponentUtils.createButton(moveRowDownAction, "MoveListEntryDown"));
		}
	}

	@Override
	protected void addCopyPasteActionToToolBar(IBISJToolBar toolBar) {
		CopyListEntriesAction<?> copyAction = getList().getCopyAction();
		PasteListEntriesAction<?> pasteAction = getList().getPasteAction();

		if (copyAction != null || pasteAction != null) {
			addToolBarSeparator(toolBar);
		}

		if (copyAction != null) {
			toolBar.add(ComponentUtils.createButton(copyAction, "CopyListEntry"));
		}
		if (pasteAction != null) {
			toolBar.add(ComponentUtils.createButton(pasteAction, "PasteListEntry"));
		}
	}

	@Override
	protected void addSwapVariableActionToToolBar(IBISJToolBar toolBar) {
		//no implementation
	}

	/**
	 * Adds the Append and Edit Action to
	 * the Toolbar
	 *
	 *
	 * @param toolBar the ToolBar
	 */
	@Override
	protected void addAppendEditActionToToolBar(IBISJToolBar toolBar) {
		AppendListEntryAction<?> appendAction = getList().getAppendEntryAction();
		EditListEntryAction<?> editAction = getList().getEditSelectedEntryAction();

		if (appendAction != null || editAction != null) {
			addToolBarSeparator(toolBar);
		}

		if (appendAction != null) {
			toolBar.add(ComponentUtils.createButton(appendAction, "AppendListEntry"));
		}

		if (editAction != null) {
			toolBar.add(ComponentUtils.createButton(editAction, "EditListEntry"));
		}
	}

	/**
	 * Enables or disables the Decorator
	 * and the key bindings of the list
	 */
	@Override
	public void setDecoratedComponentEnabled(boolean enabled) {
		// Key bindings are always removed first. Enabling twice then cannot register them twice,
		// and disabling leaves them removed.
		super.setDecoratedComponentEnabled(enabled);
		//remove Key Bindings
		getList().deregisterKeyBindings();
		//add key bindings
		if (enabled) {
			getList().registerKeyBindings();
			// Action states are refreshed on enable, because they may have changed while the list
			// was disabled.
			getList().setListActionsEnabled();
		}
	}


	/**
	 * @param list the list
	 * @param maxRows max rows of the list
	 * @return the ScrollPane
	 */
	@Override
	public JScrollPane createScrollPane(AbstractBaseList<?> list, int maxRows) {
		return ScrollPaneFactory.createScrollPane(list, maxRows);
	}

	/**
	 * Adds:
	 * ListSelectionListener for updating the ListActions
	 * and the number(size) of selected entries
	 */
	private void init() {
		ListSelectionListener lsl = e -> {
			// Intermediate events during a mouse drag are skipped, so actions and the info update
			// once per finished selection.
			if (!e.getValueIsAdjusting()) {
				getList().setListActionsEnabled();
				// update the selected rows info
				showSelectedElementsInfo(getList().getSelectedEntryCount());
			}
		};
		getList().addListSelectionListener(lsl);
		// Invokes the listener once by hand, so action states and the selection info reflect the
		// initial selection before any user change.
		lsl.valueChanged(new ListSelectionEvent(getList(), 0, 0, false));
	}

	/**
	 * @return the SearchAction of the List
	 */
	@Override
	protected AbstractSearchAction getSearchAction() {
		return	getList().getSearchListEntriesAction();
	}

	/**
	 * Casts and returns the decorated component
	 * as an AbstractBaseList
	 *
	 * @return the decorated AbstractBaseList
	 */
	public AbstractBaseList<?> getList() {
		// Any component passed in through the constructors is an AbstractBaseList, so this cast
		// holds.
		return (AbstractBaseList<?>)getDecoratorComponent();
	}

	@Override
	public MouseAdapter getMouseAdapter() {
		return getList().getMouseAdapter();
	}

	@Override
	public KeyAdapter getKeyAdapter() {
		return getList().getKeyAdapter();
	}

	@Override
	public String getComponentName() {
		return "ListDecorator";
	}

	/**
	 * @return the search text field
	 */
	@Override
	protected IBISJTextField getSearchTextField() {
		return getList().getSearchTextField();
	}

}
