package com.velnonex.ibis.configuration.ui.table;

import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.AutoscrollSupport;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CopyRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CutRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.ExportRowsToCSVAction;
import com.velnonex.ibis.configuration.ui.table.actions.ExportRowsToExcelAction;
import com.velnonex.ibis.configuration.ui.table.actions.MigrateToSaxonForRepositoryAction;
import com.velnonex.ibis.configuration.ui.table.actions.MoveRowDownAction;
import com.velnonex.ibis.configuration.ui.table.actions.MoveRowUpAction;
import com.velnonex.ibis.configuration.ui.table.actions.PasteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.SearchRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.SelectAllRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.SortRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.SwapVariableMapEntryAction;
import com.velnonex.ibis.configuration.ui.table.editor.TextFieldCellEditor;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterators;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public abstract class BaseTable extends ISTable implements DragGestureListener, DragSourceListener, DropTargetListener, Autoscroll {
	
	private static final long serialVersionUID = 1L;
	
	private static final float SEARCH_TEXT_FONT_SIZE = 13.0f;
	private static final Color CUE_LINE_COLOR = Color.red;

	/**
	 * auto scroll support
	 */
	private final transient AutoscrollSupport scrollSupport = new AutoscrollSupport(this, new Insets(10, 10, 10, 10));
	
	/**
	 * cue line rectangle
	 */
	private final Rectangle2D cueLineRectangle = new Rectangle2D.Float();

	/**
	 * table actions
	 */
	private final List<AbstractToolsetAction> tableActions;
	
	/**
	 * This is the view row index where dropped rows are inserted, from 0 to the row count. It is
	 * -1 until the first dragOver.
	 */
	protected int dropOperationTargetRowIndex = -1;

	private boolean rowMovementEnabled = true;

	private boolean copyPasteEnabled = false;
	
	private boolean swapVariableMapEntryEnabled = false;

	/**
	 * actions
	 */
	private MoveRowUpAction moveRowUpAction;
	
	private MoveRowDownAction moveRowDownAction;
	
	private SortRowAction sortAction;
	
	private CutRowsAction cutAction;
	
	private CopyRowsAction copyAction;
	
	private PasteRowsAction pasteAction;
	
	private SelectAllRowsAction selectedAllRowsAction;
	
	private SwapVariableMapEntryAction swapVariableMapEntryAction;
	
	/**
	 * mouse listener support
	 **/
	private transient TableMouseAdapter tableMouseAdapter;
	
	private transient TableMouseMotionAdapter tableMouseMotionAdapter;

	private transient TableKeyAdapter tableKeyAdapter;

	private transient TableRowFilter rowFilter;

	private IBISJTextField txtSearch;

	private SearchRowsAction searchRowsAction;

	private final transient BaseTableResourceBundle bundle = new BaseTableResourceBundle();

	
	/**
	 * constructor with moving rows
	 */
	protected BaseTable() {
		this(true);
	}
	
	/**
	 * constructor with row movement enabled or disabled
	 */
	protected BaseTable(boolean rowMovementEnabled) {
		this(rowMovementEnabled, false);
	}

	/**
	 * constructor with row movement and copy/paste enabled or disabled
	 */
	protected BaseTable(boolean rowMovementEnabled, boolean copyPasteEnabled) {
		this(rowMovementEnabled, copyPasteEnabled, false);
	}
	
	/**
	 * constructor with row movement, copy/paste and variable map entry swapping enabled or disabled
	 */
	protected BaseTable(boolean rowMovementEnabled, boolean copyPasteEnabled, boolean swapVariableMapEntryEnabled) {
		// This runs before subclass field initializers, so overrides of the action getters and of
		// getCustomTableActions see subclass fields at their default values here. Null entries are
		// dropped, and the resulting list cannot be modified.
		this.tableActions = createTableActions();

		// GUI properties setup
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// Columns keep their model order, so view column indexes, such as the fixed column 3 read
		// in isRepositorySelectedFileIsXSLFile, point at the same model column.
		getTableHeader().setReorderingAllowed(false);
		getTableHeader().addMouseMotionListener(getMouseMotionAdapter());
		setDefaultEditor(String.class, new TextFieldCellEditor());
		// prepareDrop derives the drop position from rowHeight, so its arithmetic includes these
		// two extra pixels.
		setRowHeight(getRowHeight() + 2);
		
		// Ensure that actions are enabled / disabled accoring to the
		// current settings of this table
		enableRowMovement(rowMovementEnabled);
		enableCopyPaste(copyPasteEnabled);
		enableSwapVariableMapEntry(swapVariableMapEntryEnabled);
		
		// Ensure that the actions of this table are accessible via the
		// keyboard as well
		registerKeyBindings();
	}

	/**
	 * Order matters: when two actions share an accelerator, the one registered first keeps it and
	 * the later one loses its accelerator. The export and migrate getters build a new instance on
	 * every call, so the entries held here are not the objects later placed in the context menu.
	 */
	private List<AbstractToolsetAction> createTableActions() {
		return Stream.concat(Stream.<AbstractToolsetAction>of(getAppendRowAction(), getCopyAction(), getCutAction(), getPasteAction(),
				getEditSelectedRowAction(), migrateToSaxon10Action(),
				getMoveRowUpAction(), getMoveRowDownAction(),
				getSortRowAction(),
				getSelectAllAction(),
				getDeleteSelectedRowsAction(),
				getSearchRowsAction(),
				getExportSelectedRowsToCSVAction(),
				getExportRowsToCSVAction(),
				getExportSelectedRowsToExcelAction(),
				getExportRowsToExcelAction(),
				getSwapVariableMapEntryAction()
				), getCustomTableActions().stream())
				.filter(Objects::nonNull).toList();		 
	}
	
	/**
	 * get custom table actions
	 * @return
	 */
	protected List<AbstractToolsetAction> getCustomTableActions() {
		return Collections.emptyList();
	}

	public void registerKeyBindings() {
		tableActions.forEach(this::registerKeyBinding);
	}

	public void deregisterKeyBindings() {
		tableActions.forEach(this::deregisterKeyBinding);
	}

	public void registerKeyBinding(AbstractToolsetAction action) {
		if (action != null) {
			registerKeyBinding(action.getAcceleratorKey(), action);
		}
	}

	private void registerKeyBinding(KeyStroke keyStroke, AbstractToolsetAction action) {
		if (keyStroke == null || action == null) {
			return;
		}
		Object registeredActionName = getInputMap(WHEN_FOCUSED).get(keyStroke);
		Action registeredAction = getRegisteredAction(registeredActionName);
		// Only a stroke owned by another AbstractToolsetAction blocks registration. A stroke bound
		// to any other kind of action, or to a name missing from the action map, is overwritten.
		if (registeredActionName != null && registeredAction instanceof AbstractToolsetAction) {
			if (registeredAction != action) {
				// key stroke is already bound to another action: drop the accelerator of this action
				action.putValue(AbstractToolsetAction.ACCELERATOR_KEY, null);
			}
			// prevent redundant registration
			return;
		}
		// register key stroke
		getInputMap(WHEN_FOCUSED).put(keyStroke, action.toString());
		// The action's toString() is the key shared by the input map and the action map, so two
		// actions with equal strings replace each other.
		getActionMap().put(action.toString(), action);
	}

	private Action getRegisteredAction(Object registeredActionName) {
		if (registeredActionName != null) {
			return getActionMap().get(registeredActionName);
		}
		return null;
	}

	public void deregisterKeyBinding(AbstractToolsetAction action) {
		if (action != null) {
			deregisterKeyBinding(action.getAcceleratorKey(), action);
		}
	}

	/**
	 * This removes whatever is bound to the stroke in the focused input map, even when another
	 * action owns it by now.
	 */
	private void deregisterKeyBinding(KeyStroke keyStroke, Action action) {
		if (keyStroke == null || action == null) {
			return;
		}
		// deregister key stroke
		getInputMap(WHEN_FOCUSED).remove(keyStroke);
		getActionMap().remove(action.toString());
	}

	private void updateCopyPasteKeyBindings() {
		if (isCopyPasteEnabled()) {
			registerKeyBinding(getCopyAction());
			registerKeyBinding(getPasteAction());
		} else {
			deregisterKeyBinding(getCopyAction());
			deregisterKeyBinding(getPasteAction());
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// Row movement support
	// ----------------------------------------------------------------------------------------------------------------
	
	private void updateRowMovementKeyBindings() {
		if (isRowMovementEnabled()) {
			// Each enabling call installs a new DropTarget and another gesture recognizer.
			// Disabling removes neither, so dragGestureRecognized checks the flag again.
			new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
			DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
			
			registerKeyBinding(getMoveRowDownAction());
			registerKeyBinding(getMoveRowUpAction());
		} else {
			deregisterKeyBinding(getMoveRowDownAction());
			deregisterKeyBinding(getMoveRowUpAction());
		}
	}
	
	private void updateSwapVariableMapEntryKeyBinding() {
		if (isSwapVariableMapEntryEnabled()) {
			registerKeyBinding(getSwapVariableMapEntryAction());
		} else {
			deregisterKeyBinding(getSwapVariableMapEntryAction());
		}
	}

	/**
	 * @return {@code true} if the table rows can be moved by drag and drop
	 */
	public boolean isRowMovementEnabled() {
		return rowMovementEnabled;
	}

	/**
	 * enable or disable the movement of table rows using drag and drop
	 */
	public void enableRowMovement(boolean enabled) {
		this.rowMovementEnabled = enabled;
		
		// ensure that key bindings are only available of row movement is enabled
		updateRowMovementKeyBindings();
	}

	/**
	 * @return {@code true} if table rows can be copied / pasted using the system clipboard
	 */
	public boolean isCopyPasteEnabled() {
		return copyPasteEnabled;
	}

	/**
	 * enable or disable copy/paste support for table rows using the system clipboard
	 */
	public void enableCopyPaste(boolean enabled) {
		this.copyPasteEnabled = enabled;
		
		// update the key maps for copy/paste
		updateCopyPasteKeyBindings();
	}
	
	/**
	 * enable column sorting on all columns
	 * @param enabled {@code true} to enable column sorting
	 *                {@code false} to disabled column sorting
	 */
	public void enableColumnSorting(boolean enabled) {
		// With a sorter installed, view and model row indexes can differ. The methods here that
		// take row indexes expect view indexes.
		setAutoCreateRowSorter(enabled);
	}
	
	/**
	 * enable or disable filtering for rows in this table
	 * @param enabled
	 */
	public void enableRowFiltering(boolean enabled) {
		// One filter object is kept, so uninstall removes the listeners that install added.
		if (rowFilter == null) {
			rowFilter = new TableRowFilter(this);
		}
		if (enabled) {
			rowFilter.install();
		} else {
			rowFilter.uninstall();
		}
	}
	
	/**
	 * @return {@code true} if entries inside a variable map can be swapped using keyboard shortcuts of the context menu
	 */
	public boolean isSwapVariableMapEntryEnabled() {
		return swapVariableMapEntryEnabled;
	}

	/**
	 * enable swapping of entries inside a variable map using keyboard shortcuts of the context menu
	 * @param enabled
	 */
	public void enableSwapVariableMapEntry(boolean enabled) {
		this.swapVariableMapEntryEnabled = enabled;
		
		// ensure that key bindings are only active if swapping is enabled
		updateSwapVariableMapEntryKeyBinding();
	}
	
	/**
	 * singe line selection
	 */
	public void setSingleSelection() {
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
	
	/**
	 * multiple rows selection
	 */
	public void setMultipleSelection() {
		// Only one contiguous range of rows can be selected.
		setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
	}
	
	/**
	 * multiple interval selection
	 */
	public void setMultipleIntervalSelection() {
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}
	
	/**
	 * @return the data model of this table as a {@link BaseTableModel}
	 */
	public BaseTableModel getBaseTableModel() {
		return (BaseTableModel) getModel();
	}
	
	/**
	 * set the data model for this table
	 * @param model new {@link AbstractBaseTableModel}
	 */
	public void setBaseTableModel(AbstractBaseTableModel<?> model) {
		setModel(model);
	}
	
	/**
	 * getting tool tip text
	 */
	@Override
	public String getToolTipText(MouseEvent event) {
		int rowIndex = rowAtPoint(event.getPoint());
		int columnIndex = columnAtPoint(event.getPoint());
		
		// Outside any cell an empty string is returned instead of the superclass text.
		if (rowIndex < 0 || columnIndex < 0) {
			return "";
		}
		
		TableCellRenderer cellRenderer = getCellRenderer(rowIndex, columnIndex);
		if (cellRenderer == null) {
			return super.getToolTipText(event);
		}
		Object valueAt = getValueAt(rowIndex, columnIndex);
		if (valueAt == null) {
			return super.getToolTipText(event);
		}
		
		return valueAt.toString();
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Copy / Paste support
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * override setModel to allow sanity checks e.g. if the set table model supports copy/paste
	 */
	@Override
	public void setModel(TableModel dataModel) {
		// With copy/paste on, the rows of an AbstractBaseTableModel must be Serializable;
		// otherwise the model is rejected and the old one stays. The check only runs here, so
		// enabling copy/paste after a model is set does not check it again.
		if (isCopyPasteEnabled() && dataModel instanceof AbstractBaseTableModel) { 
			Class<?> rowClass = ((AbstractBaseTableModel<?>) dataModel).getRowClass();

			if (!Serializable.class.isAssignableFrom(rowClass)) {
				String message = String.format("Copy/Paste is enabled for table %s but given table model does " +
						"not support this (row objects of class %s are not serializable)!",
						getClass().getName(), rowClass.getName());
				throw new IllegalArgumentException(message);
			}
		}
		super.setModel(dataModel);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Mouse and key listener support
	// ----------------------------------------------------------------------------------------------------------------

	public MouseAdapter getMouseAdapter() {
		// Created lazily. This class does not attach the mouse or key adapter itself; callers add
		// them where needed.
		if (tableMouseAdapter == null) {
			tableMouseAdapter = new TableMouseAdapter();
		}
		return tableMouseAdapter;
	}

	public KeyAdapter getKeyAdapter() {
		if (tableKeyAdapter == null) {
			tableKeyAdapter = new TableKeyAdapter();
		}
		return tableKeyAdapter;
	}

	/**
	 * returns the mouse motion adapter which sets the column tool tip of the table header
	 */
	private TableMouseMotionAdapter getMouseMotionAdapter() {
		if (tableMouseMotionAdapter == null) {
			tableMouseMotionAdapter = new TableMouseMotionAdapter();
		}
		return tableMouseMotionAdapter;
	}
	
	@Deprecated(since = "7.1")
	protected void modifyContextMenu(ISPopupMenu popupMenu) {	
	}
	
	/**
	 * change selection to a single row
	 * @param rowObject
	 */
	@SuppressWarnings("unchecked")
	public void setSelectedRow(Object rowObject) {
		AbstractBaseTableModel<Object> tableModel = (AbstractBaseTableModel<Object>) getBaseTableModel();
		
		int rowIdx = tableModel.getRowIdx(rowObject);
		// The model index is converted to a view index, so the right row is selected when the
		// table is sorted or filtered. This variant always scrolls.
		setSelectedRow(convertRowIndexToView(rowIdx), true);
	}

	/**
	 * get headers of table columns visible.
	 * Warning: The column names of hidden columns are not provided.
	 * @return the column names of the table
	 */
	public List<String> getColumnNames() {
		// This reads the header's column model, so it covers only the columns currently shown, in
		// display order. Each header value must be non-null.
		final TableColumnModel columnModel = getTableHeader().getColumnModel();
		final Iterator<TableColumn> columns = columnModel.getColumns().asIterator();
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(
				columns, 0), false)
				.map(column -> column.getHeaderValue().toString())
				.toList();
	}
	
	/**
	 * @return a list with all values of this table, grouped by row
	 */
	private List<List<String>> getTableValues() {
		if (isEmpty()) {
			return Collections.emptyList();
		}
		
		final int[] allRowIndexes = IntStream.range(0, getRowCount()).toArray();
		return getTableValues(allRowIndexes);
	}
	
	/**
	 * @return a list with the values of the selected rows of this table
	 */
	public List<List<String>> getSelectedRowValues() {
		if (isEmpty()) {
			return Collections.emptyList();
		}
		final int[] selectedRowIndexes = getSelectedRows();
		return getTableValues(selectedRowIndexes);
	}
	
	/**
	 * @return a list with the values of all rows at the given position
	 */
	private List<List<String>> getTableValues(int[] rowIndexes) {
		if (isEmpty()) {
			return Collections.emptyList();
		}
		
		final List<List<String>> tableValues = new ArrayList<>();
		for (int rowIndex : rowIndexes) {
			final List<String> rowValues = new ArrayList<>();
			for (int columnIdx = 0; columnIdx < getColumnCount(); columnIdx++) {
				// The indexes are view indexes. Example: a row holding "a", null and 3 becomes
				// "a", "" and "3".
				final String cellValue = Optional.ofNullable(getValueAt(rowIndex, columnIdx))
						.map(Object::toString)
						.orElse("");
				rowValues.add(cellValue);
			}
			tableValues.add(rowValues);
		}
		return tableValues;
	}
	
	/**
	 * 
	 * @return the action to be used to add rows to the table
	 */
	public abstract AppendRowsAction getAppendRowAction();

	/**
	 * mouse adapter for the table
	 */
	public class TableMouseAdapter extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent evt) {
			if (!BaseTable.this.isEnabled()) {
				return;
			}

			if (isRightClick(evt)) {
				evt.consume();
				doRightClickAction(evt);
			} else if (isLeftDoubleClick(evt)) {
				evt.consume();
				doDoubleClickAction();
			}
		}

		private boolean isLeftDoubleClick(MouseEvent evt) {
			// Popup triggers also match here, but mouseClicked tests isRightClick first, so they
			// never reach the double-click branch.
			return (SwingUtilities.isLeftMouseButton(evt) && evt.getClickCount() >= 2 && !evt.isAltDown() && !evt.isControlDown() && !evt.isShiftDown()) || evt.isPopupTrigger();
		}

		private boolean isRightClick(MouseEvent evt) {
			return SwingUtilities.isRightMouseButton(evt) || evt.isPopupTrigger();
		}

		protected boolean contains(int[] list, int key) {
			for (int item : list) {
				if (item == key) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * key adapter for the table
	 */
	public class TableKeyAdapter extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent evt) {
			if (!BaseTable.this.isEnabled()) {
				return;
			}

			if (isPopupTrigger(evt)) {
				Point point = BaseTable.this.getMousePosition();
				if (point != null) {
					// only do something if there is a valid position to show the popup menu
					evt.consume();
					// The synthetic event is a popup trigger at the mouse position with click
					// count 1. If the mouse is not over the table, the key is left unconsumed and
					// no menu opens.
					MouseEvent mouseEvent = new MouseEvent(BaseTable.this, 0, Calendar.getInstance().getTimeInMillis(), evt.getModifiersEx(), point.x, point.y, 1, true);
					doRightClickAction(mouseEvent);
				}
			}
		}

		private boolean isPopupTrigger(KeyEvent evt) {
			return evt.getKeyCode() == KeyEvent.VK_CONTEXT_MENU;
		}

	}

	/**
	 * mouse motion adapter for the table
	 **/
	public class TableMouseMotionAdapter extends MouseMotionAdapter {
		
		@Override
		public void mouseMoved(MouseEvent evt) {
			int currentColumnIndex = columnAtPoint(evt.getPoint());
			if (currentColumnIndex == -1) {
				return;
			}
			// This listener is registered on the table header. columnAtPoint only uses x, and
			// header and table share column positions, so header coordinates give the right
			// column.
			BaseTable.this.getTableHeader().setToolTipText(BaseTable.this.getColumnName(currentColumnIndex));
		}
	}

	/**
	 * @return the context menu for this table
	 */
	public ISPopupMenu getContextMenu() {
		// A new menu is built on every call, so it reflects the current flags and selection.
		return createContextMenu();
	}
	
	/**
	 * @return a new instance of the context menu for this table
	 */
	private ISPopupMenu createContextMenu() {
		ISPopupMenu popupMenu = new ISPopupMenu();
		
		popupMenu.addActionMenuItem(getEditSelectedRowAction());
		appendEditActionsToContextMenu(popupMenu);
				
		if (getAppendRowAction() != null) {
			popupMenu.addSeparator();
			popupMenu.addActionMenuItem(getAppendRowAction());
		}
		appendCreateActionsToContextMenu(popupMenu);
		
		appendModifyActionsToContextMenu(popupMenu);
		
		if (isRowMovementEnabled()) {
			// only support row movement if enabled
			popupMenu.addSeparator();
			popupMenu.addActionMenuItem(getMoveRowUpAction());
			popupMenu.addActionMenuItem(getMoveRowDownAction());
		}
		
		// The migrate entry appears only for models whose flavor name contains "repository". It is
		// enabled only for an XSL row outside the global directory.
		if (getBaseTableModel() != null
				&& getBaseTableModel().getDataFlavor() != null
				&&  getBaseTableModel().getDataFlavor().getHumanPresentableName() != null
				&& getBaseTableModel().getDataFlavor().getHumanPresentableName().contains("repository"))
		{
			// only support XSL files migration if its repository Table 
			// (not available for files inside the global directory)
			popupMenu.addActionMenuItem(migrateToSaxon10Action()).setEnabled(isRepositorySelectedFileIsXSLFile()
					&& !RepositoryTreeUtil.isInsideGlobalDirectory(getCurrentRepositoryTreeNode()));
		}
		
		appendOtherActionsToContextMenu(popupMenu);

		// This deprecated hook still runs last, after all other sections.
		modifyContextMenu(popupMenu);
		
		return popupMenu;
	}
	
	private boolean isRepositorySelectedFileIsXSLFile() {
		// getTableValues serves here only as an emptiness test, and it reads every cell.
		if (!getTableValues().isEmpty()) {
			// The row and column 3 are view indexes, and the type comparison ignores case.
			int row = getSelectedRow();
			if (!isRowIndexInRange(row)) {
				return false;
			}
			// the fourth column holds the file type
			String type = String.valueOf(getValueAt(row, 3));
			return "XSL file".equalsIgnoreCase(type);
		}
		return false;
	}
	
	public RepositoryTreeNode getCurrentRepositoryTreeNode() {
		// no repository tree node by default
		return null;
	}

	private void appendModifyActionsToContextMenu(ISPopupMenu popupMenu) {
		// The separator and section are skipped only when select-all, copy/paste and delete are
		// all absent.
		if (getSelectAllAction() == null
				&& !isCopyPasteEnabled()
				&& getDeleteSelectedRowsAction() == null) {
			/*
			 * Nothing to add (the section is empty)
			 */
			return;
		}
		
		popupMenu.addSeparator();
		if (getSelectAllAction() != null) {
			popupMenu.addOrNotActionMenuItem(getSelectAllAction(),
					getSelectAllAction().canUseSelection(),
					getSelectAllAction().canSelect());
		}
		if (isCopyPasteEnabled()) {
			popupMenu.addActionMenuItem(getCopyAction());
			popupMenu.addActionMenuItem(getCutAction());
			popupMenu.addActionMenuItem(getPasteAction());
		}
		popupMenu.addOrNotActionMenuItem(getSwapVariableMapEntryAction());

		appendCutCopyPasteActionsToContextMenu(popupMenu);

		popupMenu.addActionMenuItem(getSearchRowsAction());
		popupMenu.addActionMenuItem(getDeleteSelectedRowsAction());

		appendDeleteActionsToContextMenu(popupMenu);
		
		/*
		 * export actions
		 */		
		popupMenu.addSeparator();
		ISMenu exportMenu = popupMenu.addMenu(bundle.getLangString("ExportAs"));
		exportMenu.addOrNotActionMenuItem(getExportRowsToExcelAction());
		exportMenu.addOrNotActionMenuItem(getExportRowsToCSVAction());
		ISMenu exportSelectionMenu = popupMenu.addMenu(bundle.getLangString("ExportSelectionAs"));
		exportSelectionMenu.addOrNotActionMenuItem(getExportSelectedRowsToExcelAction());
		exportSelectionMenu.addOrNotActionMenuItem(getExportSelectedRowsToCSVAction());
	}

	public MigrateToSaxonForRepositoryAction migrateToSaxon10Action() {
		return new MigrateToSaxonForRepositoryAction() {
			
			@Override
			public BaseTable getTable() {
				return BaseTable.this;
			}

			@Override
			public List<List<String>> getTableValues() {
				return getTable().getTableValues();
			}
		};
	}

	/**
	 * do the default action on double click in a table row
	 */
	public void doDoubleClickAction() {
		// The running edit is committed first, so the edit action sees the stored value. The
		// action receives a null event.
		stopCellEditing();
		EditRowAction<?> editAction = getEditSelectedRowAction();
		if (editAction != null && editAction.canPerform()) {
			editAction.actionPerformed(null);
		}
	}
	
	/**
	 * set the action to be called on a right click in the row
	 */
	public void doRightClickAction(MouseEvent evt) {
		// stop cell editor first
		stopCellEditing();
		
		int numberOfSelectedRows = getSelectedRowCount();
		int numberOfSelectedColumns = getSelectedColumnCount();
		
		// With at most one row and one column selected, the clicked cell replaces the selection.
		// Larger selections are kept so the menu acts on them.
		if (numberOfSelectedRows <= 1 && numberOfSelectedColumns <= 1) {
			// if less than one row is selected, select the row where the event was fired
			int row = rowAtPoint(evt.getPoint());
			int col = columnAtPoint(evt.getPoint());
			setSelectedCell(row, col);
		}

		// With nothing selected, the enabled state of all table actions is refreshed from
		// canPerform before the menu is built.
		if (getSelectedRowCount() == 0) {
			setTableActionsEnabled();
		}
		
		ISPopupMenu popupMenu = getContextMenu();
		popupMenu.show(evt);
	}
	
	/**
	 * Called at the end of all delete operations in the context menu.
	 * 
	 * @param popupMenu the context menu where the items will be inserted
	 */
	protected void appendDeleteActionsToContextMenu(ISPopupMenu popupMenu) {
	}

	/**
	 * Called at the end of all other operations added in the context menu.
	 * 
	 * @param popupMenu the context menu where the items will be inserted
	 */
	protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
	}
	
	/**
	 * Called at the end of all edit / cut / copy / paste operations added in the context menu.
	 * 
	 * @param popupMenu the context menu where the items will be inserted
	 */
	protected void appendCutCopyPasteActionsToContextMenu(ISPopupMenu popupMenu) {
	}

	/**
	 * Called at the begin of all edit operations added in the context menu.
	 * 
	 * @param popupMenu the context menu where the items will be inserted
	 */
	protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
	}
	
	/**
	 * Called at the begin of all creation operations added in the context menu.
	 * 
	 * @param popupMenu the context menu where the items will be inserted
	 */
	protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
	}
	
	/**
	 * 
	 * @return the action to be used on double click
	 */
	public abstract EditRowAction<?> getEditSelectedRowAction();
	
	/**
	 * 
	 * @return the action to be used to delete rows from the table
	 */
	public abstract DeleteRowsAction getDeleteSelectedRowsAction();
	
	/**
	 * action for moving a row up
	 */
	public MoveRowUpAction getMoveRowUpAction() {
		if (moveRowUpAction == null) {
			moveRowUpAction = createNewMoveRowUpAction();
		}
		return moveRowUpAction;
	}
	protected MoveRowUpAction createNewMoveRowUpAction() {
		return new MoveRowUpAction(this);
	}

	/**
	 * action for moving a row down
	 * @return
	 */
	public MoveRowDownAction getMoveRowDownAction() {
		if (moveRowDownAction == null) {
			moveRowDownAction = createNewMoveRowDownAction();
		}
		return moveRowDownAction;
	}
	protected MoveRowDownAction createNewMoveRowDownAction() {
		return new MoveRowDownAction(this);
	}
	
	/**
	 * Get the action for sorting the table rows
	 * @return
	 */
	public SortRowAction getSortRowAction() {
		if (sortAction == null) {
			sortAction = createNewSortRowAction();
		}
		return sortAction;
	}
	protected SortRowAction createNewSortRowAction() {
		return new SortRowAction(this);
	}
		
	/**
	 * called when a table row was moved; does nothing by default
	 */
	public void tableRowMoved() {
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// Copy / Paste Actions
	// ----------------------------------------------------------------------------------------------------------------

	public CutRowsAction getCutAction() {
		if (cutAction == null) {
			cutAction = createNewCutAction();
		}
		return cutAction;
	}
	protected CutRowsAction createNewCutAction() {
		return new CutRowsAction(this);
	}
	
	public CopyRowsAction getCopyAction() {
		if (copyAction == null) {
			copyAction = createNewCopyAction();
		}
		return copyAction;
	}
	protected CopyRowsAction createNewCopyAction() {
		return new CopyRowsAction(this);
	}
	
	/**
	 * Default implementation is to return null.
	 * <p>
	 * May be overwritten by subclasses to return data to be copied additionally to
	 * the transfer data of the selected table rows.
	 * 
	 * @param selectedRows the currently selected row indexes which were copied
	 * @return additional data to be copied by {@link CopyRowsAction}
	 * 
	 * @see BaseTableRowTransferable 
	 */
	public Object getCopyActionAdditionalData(int[] selectedRows) {
		return null;
	}
	
	public PasteRowsAction getPasteAction() {
		if (pasteAction == null) {
			pasteAction = createNewPasteAction();
		}
		return pasteAction;
	}
	protected PasteRowsAction createNewPasteAction() {
		return new PasteRowsAction(this);
	}
	
	public void pasteTableRows(BaseTableRowTransferable.TransferData<?> transferData) {
		// The model's getClonedRows result is passed on; by default it is appended after the last
		// row. Subclasses can override pasteClonedTableRows to place it elsewhere.
		final List<?> rows = getBaseTableModel().getClonedRows(transferData.getRows());
		pasteClonedTableRows(rows);
	}

	protected void pasteClonedTableRows(List<?> clonedRows) {
		getBaseTableModel().appendRows(clonedRows);
	}

	public void pasteAdditionalData(Object additionalData) {
		/*
		 * no additional actions to be performed as default.
		 * 
		 * This method might be implemented in subclasses.
		 */
	}

	public SwapVariableMapEntryAction getSwapVariableMapEntryAction() {
		if (swapVariableMapEntryAction == null) {
			swapVariableMapEntryAction = createNewSwapAction();
		}
		return swapVariableMapEntryAction;
	}
	protected SwapVariableMapEntryAction createNewSwapAction() {
		return new SwapVariableMapEntryAction(this);
	}

	/**
	 * Stops and quits the cell editor currently in use
	 */
	public void stopCellEditing() {
		TableCellEditor tableCellEditor = getCellEditor();
		if (tableCellEditor != null) {
			// The editor may refuse to stop; its result is ignored, and editing then continues.
			tableCellEditor.stopCellEditing();
		}
	}
	
	/**
	 * @return the action to be used to select all table entries
	 */
	public SelectAllRowsAction getSelectAllAction() {
		if (selectedAllRowsAction == null) {
			selectedAllRowsAction = createSelectAllRowsAction();
		}
		return selectedAllRowsAction;
	}
	
	protected SelectAllRowsAction createSelectAllRowsAction() {
		return new SelectAllRowsAction(this);
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// Search
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * @return the action to be used to search the table rows
	 */
	public SearchRowsAction getSearchRowsAction() {
		if (searchRowsAction == null) {
			searchRowsAction = createSearchRowsAction();
		}
		return searchRowsAction;
	}
	
	protected SearchRowsAction createSearchRowsAction() {
		return new SearchRowsAction(this);
	}

	/**
	 * Get the text field which can be used for a search using the search action
	 */
	public IBISJTextField getSearchTextField() {
		if (txtSearch == null) {
			txtSearch = createSearchTextField();
		}
		return txtSearch;
	}

	private IBISJTextField createSearchTextField() {
		var searchField = IBISComponentFactory.createTextField("").withName("Search");
		searchField.setPreferredSize(new Dimension(0, 14));
		searchField.setFont(searchField.getFont().deriveFont(SEARCH_TEXT_FONT_SIZE));
		searchField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				if (event.getKeyCode() != KeyEvent.VK_ENTER) {
					return;
				}
				// Consuming the key keeps Enter from reaching the field's own key bindings.
				// Ctrl+Enter searches backward; plain Enter searches forward.
				event.consume(); // catch the enter key press
				if (getSearchRowsAction() != null) {
					doSearch(event);
				}
			}

			private void doSearch(KeyEvent event) {
				if (event.isControlDown()) {
					getSearchRowsAction().searchBackward();
				} else {
					getSearchRowsAction().searchForward();
				}
			}
		});
		return searchField;
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// Export
	// ----------------------------------------------------------------------------------------------------------------
	
	/**
	 * get an action to export the table rows to a CSV file
	 */
	public ExportRowsToCSVAction getExportRowsToCSVAction() {
		return createExportRowsToCSVAction();
	}
	
	private ExportRowsToCSVAction createExportRowsToCSVAction() {
		return new ExportRowsToCSVAction() {
			@Override
			public BaseTable getTable() {
				return BaseTable.this;
			}
			
			@Override
			public List<List<String>> getTableValues() {
				return getTable().getTableValues();
			}
		};
	}
	
	/**
	 * get an action to export the selected table rows to a CSV file
	 */
	public ExportRowsToCSVAction getExportSelectedRowsToCSVAction() {
		return createExportSelectedRowsToCSVAction();
	}
	
	private ExportRowsToCSVAction createExportSelectedRowsToCSVAction() {
		return new ExportRowsToCSVAction() {
			@Override
			public BaseTable getTable() {
				return BaseTable.this;
			}
			
			@Override
			public List<List<String>> getTableValues() {
				return getTable().getSelectedRowValues();
			}
		};
	}
	
	/**
	 * get an action to export the table rows to a Excel file
	 */
	public ExportRowsToExcelAction getExportRowsToExcelAction() {
		return createExportRowsToExcelAction();
	}
	
	private ExportRowsToExcelAction createExportRowsToExcelAction() {
		return new ExportRowsToExcelAction() {
			@Override
			public BaseTable getTable() {
				return BaseTable.this;
			}
			
			@Override
			public List<List<String>> getTableValues() {
				return getTable().getTableValues();
			}
		};
	}
	
	/**
	 * get an action to export the selected table rows to a Excel file
	 */
	public ExportRowsToExcelAction getExportSelectedRowsToExcelAction() {
		return createExportSelectedRowsToExcelAction();
	}
	
	private ExportRowsToExcelAction createExportSelectedRowsToExcelAction() {
		return new ExportRowsToExcelAction() {
			@Override
			public BaseTable getTable() {
				return BaseTable.this;
			}
			
			@Override
			public List<List<String>> getTableValues() {
				return getTable().getSelectedRowValues();
			}
		};
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// Rows drag & drop support
	// ----------------------------------------------------------------------------------------------------------------

	@Override
	public void dragEnter(DragSourceDragEvent dsde) {
		// no handling on starting the movement
	}

	@Override
	public void dragOver(DragSourceDragEvent dsde) {
		// no handling while dragging an object around
	}

	@Override
	public void dropActionChanged(DragSourceDragEvent dsde) {
		// no handling when the drop target is changed
	}
	
	@Override
	public void dragExit(DragSourceEvent dse) {
		// no handling when the user pulls out of our table while dragging
	}

	@Override
	public void dragDropEnd(DragSourceDropEvent dsde) {
		// delete the drop target line, as the operation is over
		eraseCueLine();
	}

	/**
	 * Any drop action is accepted on entry. Whether a row is under the pointer is checked in
	 * dragOver.
	 */
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		// start accepting the drag
		dtde.acceptDrag(dtde.getDropAction());
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		Point pt = dtde.getLocation();
		int row = rowAtPoint(pt);
		// Outside any row the target index keeps its previous value.
		if (row == -1) {
			// out of the table with the drag not accepted
			dtde.rejectDrag();
			return;
		}
		prepareDrop(pt, row);
	}

	/**
	 * Every row is assumed to have the single rowHeight. Example with rowHeight 18 and row 3 (top
	 * at y 54): a pointer at y 60 is 6 pixels into the row, less than 9, so the target is 3 and
	 * the line sits at y 54. At y 65 it is 11 pixels in, so the target is 4 and the line sits at y
	 * 70, two pixels above the next row.
	 */
	private void prepareDrop(Point pt, int row) {
		// half of row is row, other is row + 1
		final boolean rowsFirstArea = pt.y - row * rowHeight < rowHeight / 2;
		final int offset;
		if (rowsFirstArea) {
			offset = 0;
		}
		else {
			offset = rowHeight - 2;
		}

		// show drop target
		if (rowsFirstArea) {
			dropOperationTargetRowIndex = row;
		}
		else {
			dropOperationTargetRowIndex = row + 1;
		}
		
		// The old line position is repainted before the rectangle moves; otherwise the previous
		// line would stay on screen.
		eraseCueLine();
		int y = row * rowHeight + offset;
		cueLineRectangle.setRect(0, y, getWidth(), 1);

		// The line is drawn straight onto the component graphics, outside paint(), so any repaint
		// of that area removes it. eraseCueLine relies on this.
		final Graphics2D g2 = (Graphics2D) getGraphics();
		g2.setColor(CUE_LINE_COLOR);
		g2.fill(cueLineRectangle);		
	}
	
	private void eraseCueLine() {
		paintImmediately(cueLineRectangle.getBounds());
	}
	
	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		// no handling when the drop action is changed
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
		// delete the drop target line, as the operation is over
		eraseCueLine();
	}

	
	@Override
	public void drop(DropTargetDropEvent dtde) {
		// The target index keeps the value from the latest dragOver. It is -1 only if no dragOver
		// has reached this table yet.
		if (dropOperationTargetRowIndex < 0) {
			// no valid drop target row
			dtde.rejectDrop();
			return;
		}
		try {
			Transferable trans = dtde.getTransferable();

			// the row indexes are transferred as a comma separated string in the first flavor
			DataFlavor[] dataFlavors = trans.getTransferDataFlavors();
			// dragGestureRecognized puts the selected view row indexes into a StringSelection, and
			// this code parses them back by splitting on commas. Data from other sources that is
			// not such a string ends in the catch and the drop is rejected.
			Object dataOfTransferable = trans.getTransferData(dataFlavors[0]);

			List<String> rowsToMove = StringUtil.explode(",", (String) dataOfTransferable);
			int[] rowIdxs = new int[rowsToMove.size()];
			
			// A non-numeric entry throws here, and the drop is rejected.
			for (int i = 0, numberOfRowsToMove = rowsToMove.size(); i < numberOfRowsToMove; i++) {
				rowIdxs[i] = Integer.parseInt(rowsToMove.get(i));
			}

			int[] updatedRowIdxs = getBaseTableModel().move(rowIdxs, dropOperationTargetRowIndex);
			// The whole selection is cleared before the rows are selected at the new positions
			// returned by move.
			getSelectionModel().removeSelectionInterval(0, getRowCount());
			setSelectedRows(updatedRowIdxs);

			dtde.acceptDrop(dtde.getDropAction());
			dtde.getDropTargetContext().dropComplete(true);
			// due to internal table handling of the selection action, the adjusting of the select model must be ended manually at this point
			getSelectionModel().setValueIsAdjusting(false);
			getColumnModel().getSelectionModel().setValueIsAdjusting(false);
		} catch (Exception e) {
			dtde.rejectDrop();
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// clipboard support
	// ----------------------------------------------------------------------------------------------------------------
	
	public boolean isClipboardAvailable() {
		try {
			// getSystemClipboard can throw, for example a HeadlessException in a headless
			// environment. Any failure counts as no clipboard.
			return Toolkit.getDefaultToolkit().getSystemClipboard() != null;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isClipboardContentAvailable() {
		if (!isClipboardAvailable()) {
			return false;
		}
		try {
			// This also returns false when there is no model or the model has no flavor, since
			// that failure is caught.
			return Toolkit
					.getDefaultToolkit()
					.getSystemClipboard()
					.isDataFlavorAvailable(getBaseTableModel().getDataFlavor());
		} catch (Exception e) {
			return false;
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// selection of single row and cells
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * selects a new table cell (and enable multiple cell selection)
	 * the set cell is scrolled into view (row)
	 * @param rowIndex
	 * @param columnIndex
	 */
	public void setSelectedCell(int rowIndex, int columnIndex) {
		setSelectedCell(rowIndex, columnIndex, true);
	}

	/**
	 * selects a new table cell (and enable multiple cell selection)
	 * @param rowIndex
	 * @param columnIndex
	 * @param makeVisible determines whether this transition should scroll the row to be visible to the user
	 */
	public void setSelectedCell(int rowIndex, int columnIndex, boolean makeVisible) {
		getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
		getColumnModel().getSelectionModel().setSelectionInterval(columnIndex, columnIndex);
		if (makeVisible) {
			setRowVisible(rowIndex, columnIndex);
		}
	}

	/**
	 * Determine whether the selection of cells is enabled.
	 */
	public boolean isCellSelectionEnabled() {
		return getCellSelectionEnabled();
	}
	
	/**
	 * selects a new table row
	 * the scroll bar is not repositioned
	 * @param rowIdx view row index, see {@link #convertRowIndexToView(int)}
	 */
	public void setSelectedRow(int rowIdx) {
		setSelectedRow(rowIdx, false);
	}


	/**
	 * selects a new table row
	 * @param rowIdx view row index, see {@link #convertRowIndexToView(int)}
	 * @param scrollRowInVisibleArea {@code true} the scroll bar is repositioned, showing the row to select,
	 * 							  	 {@code false} otherwise
	 */
	public void setSelectedRow(int rowIdx, boolean scrollRowInVisibleArea) {
		setSelectedRows(new int[] { rowIdx }, scrollRowInVisibleArea);
	}
	
	public void setRowVisible(int rowIndex) {
		setRowVisible(rowIndex, 0);
	}

	/**
	 * Scrolls this table to show the specified cell in this table's viewport.
	 */
	public void setRowVisible(int rowIndex, int columnIndex) {
		Rectangle rect = getCellRect(rowIndex, columnIndex, false);
		scrollRectToVisible(rect);
	}

	public void setSelectedRows(int[] rowIdxs) {
		setSelectedRows(rowIdxs, false);
	}
	
	/**
	 * selects new table rows (multiple)
	 * @param rowIdxs {@link #convertRowIndexToView(int)}
	 * @param makeVisible determines whether this transition should scroll the row to be visible to the user
	 */
	public void setSelectedRows(int[] rowIdxs, boolean makeVisible) {
		// Null or empty input leaves the current selection unchanged rather than clearing it.
		if (rowIdxs == null || rowIdxs.length == 0) {
			return;
		}
		clearSelection();
		for (int rowIdx : rowIdxs) {
			getSelectionModel().addSelectionInterval(rowIdx, rowIdx);
		}
		if (makeVisible) {
			// This scrolls to the first index given, not to the smallest.
			setRowVisible(rowIdxs[0]);
		}
	}

	public void setSelectedRows(List<Integer> rowIdxs) {
		setSelectedRows(rowIdxs, false);
	}

	/**
	 * selects new table rows (multiple)
	 * 
	 * @param rowIdxs    list of rows to select
	 * @param makeVisible determines whether this transition should scroll the row to
	 *                    be visible to the user
	 * @see #convertRowIndexToView(int)
	 */
	public void setSelectedRows(List<Integer> rowIdxs, boolean makeVisible) {
		if (rowIdxs == null || rowIdxs.isEmpty()) {
			return;
		}
		int[] rows = new int[rowIdxs.size()];
		for (int i = 0; i < rowIdxs.size(); i++) {
			// A null element fails on unboxing.
			rows[i] = rowIdxs.get(i);
		}
		setSelectedRows(rows, makeVisible);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// DnD support
	// ----------------------------------------------------------------------------------------------------------------
	
	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
		// Checked here because disabling row movement leaves the gesture recognizer installed.
		if (!isEnabled() || !isRowMovementEnabled()) {
			return;
		}
		
		stopCellEditing();
		// Example: with rows 2 and 5 selected, the indexes are joined with ',' into one string,
		// which drop splits again. Both methods must agree on the separator.
		int[] selectedRows = getSelectedRows();
		// only one data structure, as we always transfer rows
		dge.startDrag(DragSource.DefaultMoveDrop, new StringSelection(StringUtil.implode(",", selectedRows)), this);
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// auto scrolling support
	// ----------------------------------------------------------------------------------------------------------------
	
	@Override
	public Insets getAutoscrollInsets() {
		// The 10-pixel border on every side, set at construction, defines the region that triggers
		// autoscrolling during a drag.
		return scrollSupport.getAutoscrollInsets();
	}

	@Override
	public void autoscroll(Point cursorLocation) {
		scrollSupport.autoscroll(cursorLocation);
	}

	/**
	 * Set table actions enables according to their conditions.
	 */
	public void setTableActionsEnabled() {
		tableActions.forEach(this::setTableActionEnabled);
	}

	/**
	 * An action is enabled exactly when its canPerform returns true.
	 */
	public void setTableActionEnabled(AbstractToolsetAction action) {
		if (action != null) {
			action.setEnabled(action.canPerform());
		}
	}

	public boolean isRowIndexInRange(int rowIndex) {
		// Example: 5 view rows give 0 to 4. An empty table has a maximum of -1, so no index is in
		// range.
		return rowIndex >= 0 && rowIndex <= getMaxRowIndex();
	}

	private int getMaxRowIndex() {
		return getRowCount() - 1;
	}

	private boolean isEmpty() {
		return getRowCount() == 0;
	}
}
