/*
 * A Swing table for comparison results that works with either CompareResultTableModel or
 * CompareResultDetailTableModel, chosen by instanceof checks on the current model. Cells that
 * qualify get button editors and renderers which launch a diagram, module-document or
 * repository-file comparison, and a double-click opens a detail window. A right-click on a column
 * header builds a popup with one check box per distinct value in that column. The check boxes fill
 * the shared selectedItem set, and Ok installs a RowFilter on the current row sorter, so a
 * TableRowSorter must already be set on this table.
 */
package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.compare.actions.DiagramCompareAction;
import com.velnonex.ibis.configuration.compare.actions.ModuleDocumentCompareAction;
import com.velnonex.ibis.configuration.compare.actions.RepositoryFileXMLCompareAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.table.CheckboxColumnTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class CompareResultTable extends CheckboxColumnTable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(CompareResultTable.class);

	/**
	 * Rebuilt from scratch each time the header popup opens.
	 */
	private CompareFilterPopUp availableFilters;

	/**
	 * Replaced with an empty set each time the popup opens. The row filter reads this field on
	 * every call instead of keeping its own copy.
	 */
	private Set<String> selectedItem;

	private static final String OK_BUTTON_COMPONENT_NAME = "Ok";

    private static final String CANCEL_BUTTON_COMPONENT_NAME = "Cancel";
    
    private static final String ALL_BUTTON_COMPONENT_NAME = "All";

	/**
	 * Handed to the compare actions, renderers and dialogs. A default instance is used until
	 * setCompareInputData replaces it.
	 */
	private CompareInputData compareInputData = new CompareInputData();

	/**
	 * Whether double-clicking a row opens the compare detail view
	 */
	private boolean useCompareRenderer = true;

	/**
	 * Constructor
	 */
	public CompareResultTable() {
		super(0, false, false);
		// A right-click on the header picks the column under the pointer by its x position and
		// opens the value filter for it.
		this.getTableHeader().addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					showAvailableRows(e.getPoint(), columnAtPoint(e.getPoint()));
				}
			}
		});
	}

	/**
	 * Constructor
	 * @param useCompareRenderer
	 */
	public CompareResultTable(boolean useCompareRenderer) {
		// Chains to the default constructor so the header listener is still installed.
		this();
		this.useCompareRenderer = useCompareRenderer;
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
        // A new button editor is returned for every button cell, so clicks reach the button
        // instead of a text editor.
        if (isDiagramCompareButtonRow(row, column) || isModuleDocumentCompareButtonRow(row, column) 
      		  || isRepositoryFileCompareButtonRow(row, column)) {
            return new CompareResultButtonCellEditor();
        } else {
            return super.getCellEditor(row, column);
        }
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		// The view row is converted to a model row because sorting and filtering can reorder rows.
		// The three button cases are checked in order, and the first match wins.
		if (isDiagramCompareButtonRow(row, column)) {
			CompareResult compareResult = ((CompareResultTableModel)getModel()).getRow(convertRowIndexToModel(row));
			// Setting this flag as a side effect of rendering is what later makes the model refuse
			// setValueAt on this row.
			compareResult.setCreateButton(true);
			return new CompareResultButtonCellRenderer(new DiagramCompareAction(this, compareResult.getLocalResult(),
					compareResult.getRemoteResult(), compareInputData), String.valueOf(compareResult.isSimilar()));
		}
		else if (isModuleDocumentCompareButtonRow(row, column)) {
			CompareResult compareResult = ((CompareResultTableModel)getModel()).getRow(convertRowIndexToModel(row));
			compareResult.setCreateButton(true);
			return new CompareResultButtonCellRenderer(new ModuleDocumentCompareAction(this, compareResult.getLocalResult(),
					compareResult.getRemoteResult()), true);
		}
		else if (isRepositoryFileCompareButtonRow(row, column)) {
			CompareResult compareResult = ((CompareResultDetailTableModel)getModel()).getRow(convertRowIndexToModel(row));
			if (compareResult.isButtonCreated()) {
				return new CompareResultButtonCellRenderer(new RepositoryFileXMLCompareAction(this, compareResult.getLocalResult(),
						compareResult.getRemoteResult(), compareInputData), false);
			}
		}
		// Any other cell in a model wider than two columns, such as the four-column compare model
		// or the three-column library detail, uses the compare cell renderer. Two-column models
		// keep the default renderer.
		if(getModel().getColumnCount() > 2) {
			return new CompareResultCellRenderer();
		}
		return super.getCellRenderer(row, column);
	}

	private boolean isDiagramCompareButtonRow(int row, int column) {
        TableModel model = getModel();
        if (model instanceof CompareResultTableModel) {
        	CompareResult compareResult = ((CompareResultTableModel)model).getRow(convertRowIndexToModel(row));
        	// Column 0 is excluded so the name column stays plain text while the other columns
        	// show the diagram button.
        	return BasePanel.getLangString("DiagramCompare").equals(compareResult.getCompareName()) &&
        			column != 0;
        } else {
            return false;
        }
    }

	private boolean isModuleDocumentCompareButtonRow(int row, int column) {
        TableModel model = getModel();
        if (model instanceof CompareResultTableModel) {
        	CompareResult compareResult = ((CompareResultTableModel)model).getRow(convertRowIndexToModel(row));
        	// Both values must be non-null and pass XmlUtil.isXml. For example, local "<a/>" with
        	// remote null gives false, so no button is shown.
        	boolean validXml = null != compareResult.getRemoteResult() && null != compareResult.getLocalResult() &&
        			XmlUtil.isXml(compareResult.getLocalResult()) && XmlUtil.isXml(compareResult.getRemoteResult());
        	return validXml && column != 0;
        } else {
            return false;
        }
    }

	private boolean isRepositoryFileCompareButtonRow(int row, int column) {
        TableModel model = getModel();
        if (model instanceof CompareResultDetailTableModel) {
        	CompareResult compareResult = ((CompareResultDetailTableModel)model).getRow(convertRowIndexToModel(row));
        	// Only rows whose button flag is already set qualify, and column 0 again stays plain.
        	return compareResult.isButtonCreated() && column != 0;
        } else {
            return false;
        }
    }

	/**
	 * These three overrides supply no append, edit or delete action for this table.
	 */
	@Override
	public AppendRowsAction getAppendRowAction() {
		return null;
	}

	@Override
	public EditRowAction<?> getEditSelectedRowAction() {
		return null;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		return null;
	}

	@Override
	public void doDoubleClickAction() {
		// The compare detail only opens when useCompareRenderer is true.
		if (useCompareRenderer) {
			int row = getSelectedRow();
			try {
				// The cast assumes a CompareResultTableModel. With another model, or with no row
				// selected, the thrown exception is only logged at debug level and nothing opens.
				CompareResult compareResult = ((CompareResultTableModel)getModel()).getRow(convertRowIndexToModel(row));
				if(compareResult != null) {
					// An "edirules" row opens the EDI content window with both values. Otherwise
					// the modal detail dialog opens only when the row has nested results, and a
					// row with an empty result list does nothing.
					if ("edirules".equals(compareResult.getCompareType())) {
					    String localEdiFile = compareResult.getLocalResult();
					    String remoteEdiFile = compareResult.getRemoteResult();
					    CompareEDIRuleUtil.getCompareEdiContentWindow(getParent(), localEdiFile, remoteEdiFile, compareInputData);
					}
					else if (!compareResult.getCompareResults().isEmpty()) {
						CompareDetailResultDialog.openModalDialog(compareResult, getParent().getComponent(0), compareInputData);
					}
				}
			} catch (Exception e) {
				Tracer.debug("Exception while showing compare detail table", e);
			}
		}

	}

	private void showPopup(Point point, final int column, Set<String> filterAvailable) {
		// Each popup starts with nothing checked, so earlier choices are not carried over.
		selectedItem = new HashSet<String>();
		availableFilters = new CompareFilterPopUp();
		final RolloverButton okButton = IBISComponentFactory.createRolloverButton(new
				AbstractAction(BasePanel.getLangString("Ok")){

			@Override
			public void actionPerformed(ActionEvent e) {
				availableFilters.setVisible(false);
				// Ok with nothing checked just closes the popup and leaves any current filter in
				// place.
				if(!selectedItem.isEmpty()) {
					displayFilteredResults(column);
				}
			}
		}).withName(OK_BUTTON_COMPONENT_NAME);
		okButton.setPaintBorder(true);
		final RolloverButton displayAllButton = IBISComponentFactory.createRolloverButton(new
                AbstractAction(BasePanel.getLangString("MonitorAll")){

            @Override
            public void actionPerformed(ActionEvent e) {
                // "All" hides the popup and removes the filter through displayAll.
                displayAll();
            }
        }).withName(ALL_BUTTON_COMPONENT_NAME);
		displayAllButton.setPaintBorder(true);
		final RolloverButton cancelButton = IBISComponentFactory.createRolloverButton(new
                AbstractAction(BasePanel.getLangString("Cancel")){

            @Override
            public void actionPerformed(ActionEvent e) {
                availableFilters.setVisible(false);
            }
        }).withName(CANCEL_BUTTON_COMPONENT_NAME);
		cancelButton.setPaintBorder(true);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(displayAllButton);
		buttonPanel.add(cancelButton);
		// A horizontal BoxLayout keeps the three buttons on one row above the check boxes.
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		availableFilters.add(buttonPanel);
		// The values come from a HashSet, so the check boxes follow the set's iteration order, not
		// row order.
		for (String filter : filterAvailable) {
			JToggleButton item = (JToggleButton) IBISComponentFactory.createCheckBox(filter).withName(filter);
			item.addItemListener(new ShowSelectedItemList(filter));
			availableFilters.setData(item);
		}
		availableFilters.pack();
		availableFilters.pack();
		availableFilters.show(getTableHeader(), point.x, point.y, buttonPanel);
	}

	/**
	 * Keeps selectedItem in step with one check box. Checking the box adds its value, and
	 * unchecking removes it.
	 */
	private class ShowSelectedItemList implements ItemListener {
		private final String filter;

		public ShowSelectedItemList(String filter) {
			this.filter = filter;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			IBISJCheckBox checkBoxItem = (IBISJCheckBox) e.getSource();
			if(checkBoxItem.isSelected()) {
				checkBoxItem.setSelected(true);
				selectedItem.add(filter);
			}else {
				checkBoxItem.setSelected(false);
				selectedItem.remove(filter);
			}
		}

	}

	/**
	 * Hides the popup and clears filtering on this table.
	 */
	private void displayAll() {
        availableFilters.setVisible(false);
        // A second table is set up on the same base model with its own sorter. Only the steps
        // further on change what this table shows.
        CompareResultTable table = new CompareResultTable();
        table.setCompareInputData(compareInputData);
        if(this.getBaseTableModel() instanceof CompareResultTableModel) {
            CompareResultTableModel compareResultTableModel = (CompareResultTableModel) this.getBaseTableModel();
            table.setModel(compareResultTableModel);
            TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(compareResultTableModel);
            table.setRowSorter(sorter);
        } else {
            CompareResultDetailTableModel compareResultTableModel = (CompareResultDetailTableModel) this.getBaseTableModel();
            table.setModel(compareResultTableModel);
            TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(compareResultTableModel);
            table.setRowSorter(sorter);
        }
        // A fresh sorter with no row filter replaces this table's sorter, so every row shows again
        // and any sort order is dropped.
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table.getBaseTableModel());
        this.setRowSorter(sorter);
    }

	/**
	 * To get the all available rows for the filter
	 *
	 * @param column
	 */
	private void showAvailableRows(Point point, int column) {
		// Collects the distinct values of the clicked column from all model rows, including rows
		// hidden by a current filter. For example, column 3 of a compare model whose rows are
		// similar and not similar gives {"true", "false"}.
		Set<String> filterAvailable = new HashSet<String>();
		if (this.getBaseTableModel() instanceof CompareResultTableModel) {
		    List<CompareResult> resultList = ((CompareResultTableModel) this.getBaseTableModel()).getAllRows();
	        for (CompareResult result : resultList) {
                // The cast to String holds because the model's getValueAt returns strings or null
                // for these columns.
                filterAvailable.add((String) ((CompareResultTableModel) this.getBaseTableModel()).getValueAt(result, column));
            }
	        showPopup(point, column, filterAvailable);
	    } else {
	        List<CompareResult> resultList = ((CompareResultDetailTableModel) this.getBaseTableModel()).getAllRows();
            for (CompareResult result : resultList) {
                filterAvailable.add((String) ((CompareResultDetailTableModel) this.getBaseTableModel()).getValueAt(result, column));
            }
            showPopup(point, column, filterAvailable);
	    }
	}

	/**
	 * To display the filtered rows
	 *
	 * @param column
	 */
	@SuppressWarnings({"unchecked"})
	private void displayFilteredResults(final int column) {
		// Keeps a row when its value in the given model column, compared as a string, equals any
		// checked value, and null matches null. With only "false" checked on the similarity
		// column, only rows that differ remain.
		RowFilter<CompareResultTableModel, Integer> filter = new RowFilter<CompareResultTableModel, Integer>() {
			@Override
			public boolean include(Entry<? extends CompareResultTableModel, ? extends Integer> entry) {
				Object value = entry.getValue(column);
				for (String s : selectedItem) {
					if (Objects.equals(s, value == null ? null : value.toString())) {
						return true;
					}
				}
				return false;
			}
		};
		((TableRowSorter)getRowSorter()).setRowFilter(filter);
	}

	/**
	 * Renderers and actions capture the instance at creation, so cells created before this call
	 * keep the old data.
	 */
	public void setCompareInputData(CompareInputData compareInputData) {
		this.compareInputData = compareInputData;
	}

	@Override
	protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
		// The insert-origin-value action is offered only when a row is selected and the selected
		// cell is editable according to the model.
		if (getSelectedRowCount() > 0 && isCellEditable(getSelectedRow(), getSelectedColumn())) {
			popupMenu.addActionMenuItem(getInsertOriginValueAction());
		}
	}
}
