/*
 * Shows a popup for one monitor table column where the user picks filter values, enters a min/max
 * range or types search text, then writes those choices into the table model. setData must run
 * before the popup is shown, because it stores the column and rebuilds the panel of checkboxes,
 * range panel and text field from the column's values and the model's current filter. On Ok, okay
 * walks those components in order, collects the checked values and any range or search text, sets
 * them on the model, reloads it and passes the resulting filter to the header renderer. MonitorAll
 * clears the column's filter instead, and Cancel only hides the popup.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import com.velnonex.ibis.configuration.admin.monitor.table.renderer.MonitorHeaderCellRenderer;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.MonitoringSettingOptions;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

class FilterListPopup extends JPopupMenu {
	/**
	 * Vertical stack that each setData call rebuilds; okay reads back whatever checkboxes, range
	 * panel and text field it holds at that moment.
	 */
	private JPanel filterList;
	
	private RolloverButton buttonOkay;
	private RolloverButton buttonCancel;
	private RolloverButton buttonReset;
	private JPanel buttonPanel;
	
	private MinMaxPanel minMaxPanel;
	private IBISJTextField freeText;
	private JScrollPane scrollPane;
	/**
	 * Model index of the column, found by name in setData; only the reset button uses it, while
	 * okay and setData go through _column.getIndex().
	 */
	private int modelColumnIndex;
	private CommunicationColumn _column;
	private MonitorTable _table;
	
	private MonitorHeaderCellRenderer monitorHeaderCellRender;
	private MonitorHelper _monitorHelper;
	
	/**
	 * Localized label shown for an empty value: setData turns a "" value into this label, and okay
	 * turns the label back into "".
	 */
	private String empty = BasePanel.getLangString("is_Empty");
	/**
	 * filterSelction preselects the box whose text is the localized MonitorToolset label when the
	 * current filter holds the raw Toolset value.
	 */
	private static final String TOOLSET_TRANSLATIONKEY = "MonitorToolset";
	private static final String TOOLSET_STR = "Toolset";
	
	@Override
	public void show(Component c, int x, int y) {
		// Sizes the popup before showing it: width follows the scroll pane plus a 50-pixel gap,
		// and height is limited by the space below the invoker.
		Dimension scroller = scrollPane.getPreferredSize();
		Dimension screen = this.getToolkit().getScreenSize();
		
		int wgap = 50;
		int hgap = 50;
		
		// Width is capped at screen width minus the gap, then widened to fit the button row; e.g.
		// a 300-pixel scroll pane on a 1920-pixel screen gives 350, and buttons wanting 400 raise
		// it to 450.
		int w = (scroller.width + wgap) > screen.width ? screen.width - wgap : scroller.width + wgap;
		if(this.buttonPanel.getPreferredSize().width > w){
			w = this.buttonPanel.getPreferredSize().width + wgap;
		}
		
		int h = scroller.height + this.buttonPanel.getPreferredSize().height + hgap;
		// Space below the invoker's top edge, less the gap and 30 more pixels; e.g. a 1080-pixel
		// screen with the invoker at y=200 gives hmax 800.
		int hmax = screen.height - ( hgap + Double.valueOf(c.getLocationOnScreen().getY()).intValue() + 30);
		// Content taller than hmax shrinks to hmax, but when hmax is 50 or less the popup falls
		// back to a height of 50.
		if(h > hmax && hmax > hgap){
			h = hmax;
		}else if(h > hmax){
			h = hgap;
		}
		
		this.setPopupSize(new Dimension(w,h));		
		super.show(c, x, y);
	}
	
	public FilterListPopup(MonitorTable table, MonitorHeaderCellRenderer monitorHeaderRenderer,MonitorHelper monitorHelper) {
		this._monitorHelper = monitorHelper;
		this.monitorHeaderCellRender = monitorHeaderRenderer;
		this._table = table;
		filterList = new JPanel();
		filterList.setBackground(Colors.backgroundColor);
		filterList.setLayout(new BoxLayout(filterList, BoxLayout.Y_AXIS));
		
		scrollPane = new JScrollPane(filterList);
		minMaxPanel = new MinMaxPanel();
		
		freeText = IBISComponentFactory.createTextField().withName("FreeText");
		freeText.setMaximumSize(new Dimension(freeText.getMaximumSize().width,freeText.getPreferredSize().height));
		freeText.setHint(BasePanel.getLangString("is_search"));
		
		// Only the scroll pane and the button row are added to the popup itself; the range panel
		// and search field are created once here and re-added to filterList by setData.
		this.add(scrollPane);
		
		buttonOkay = IBISComponentFactory.createRolloverButton(
				new AbstractAction(BasePanel.getLangString("Ok")){
					public void actionPerformed(ActionEvent e) {
						okay();
					}
		}).withName("Ok");
		// Buttons use 80% of the default font size; Cancel and Reset copy this font so all three
		// match.
		buttonOkay.setFont(buttonOkay.getFont().deriveFont(Font.PLAIN, (float) (buttonOkay.getFont().getSize2D() * 0.8)));
		buttonOkay.setPaintBorder(true);
		
		buttonCancel = IBISComponentFactory.createRolloverButton(
				new AbstractAction(BasePanel.getLangString("Cancel")){
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
					}
		}).withName("Cancel");
		buttonCancel.setFont(buttonOkay.getFont());
		buttonCancel.setPaintBorder(true);
		
		buttonReset = IBISComponentFactory.createRolloverButton(
				new AbstractAction(BasePanel.getLangString("MonitorAll")){
					public void actionPerformed(ActionEvent e) {
						// Clears the header renderer's marker for this column and removes the
						// model filter before reloading, so the table shows every row of the
						// column again.
						setVisible(false);
						((MonitorHeaderCellRenderer)_table.getTableHeader().getDefaultRenderer()).resetFilter(modelColumnIndex);
						_table.getMonitorTableModel().removeFilter(modelColumnIndex);
						_table.getMonitorTableModel().reload();
					}
			}).withName("Reset");
		
		
		buttonReset.setFont(buttonOkay.getFont());
		buttonReset.setPaintBorder(true);
		
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
		buttonPanel.add(buttonOkay);
		buttonPanel.add(buttonCancel);
		buttonPanel.add(buttonReset);
		this.add(buttonPanel);
		
		this.setFocusable(true);
		this.setFocusCycleRoot(true);
		this.setFocusTraversalKeysEnabled(true);
	}

	/**
	 * Hides the popup first, then turns each child of filterList into model calls; range and
	 * search text are set as they are met, while checkbox values are collected and set as one list
	 * after the loop.
	 */
	private void okay() {
		this.setVisible(false);
		ArrayList<String> selected = new ArrayList<String>();
		Component[] components = filterList.getComponents();
		String columnType = _table.getMonitorTableModel().getColumnTypes()[_column.getIndex()];
		
		for (int i = 0; i < components.length; i++) {
			if(components[i] instanceof JCheckBox) {
				JCheckBox checkBox = (JCheckBox) components[i];
				// setData translated labels from toolset to workbench names, so each label is
				// mapped back before it is used as a value.
				String value = MonitorHelper.translateLegacyToolsetNameFromWorkbenchToToolset(checkBox.getText());
				checkBoxSelection(selected, columnType, checkBox, value);
			}else if(components[i] instanceof MinMaxPanel) {
				minMaxPanelSelection(components, columnType, i);				
			}else if(components[i] instanceof JTextField) {
				String rawText = ((JTextField)components[i]).getText();
				String text = MonitorHelper.translateLegacyToolsetNameFromWorkbenchToToolset(rawText);
				 
				// Empty search text sets no like condition.
				if (text.length() >0){
					_table.getMonitorTableModel().setLike(_column.getIndex(), text);
				}
			}
		}	
		
		_table.getMonitorTableModel().setFilters(_column.getIndex(), selected);
		_table.getMonitorTableModel().reload();
		// The renderer receives the filter as read back from the model after the reload, not the
		// local selection list.
		monitorHeaderCellRender.setFilter(_table.getMonitorTableModel().getFilterColumn(_column.getIndex()));
	}

	/**
	 * Reads the range only while the shared panel is enabled, meaning no DEFINED_SUFFIX box is
	 * checked; both bounds are converted to the column's raw type and set only when neither
	 * conversion returns null.
	 */
	private void minMaxPanelSelection(Component[] components, String columnType, int i) {
		if(this.minMaxPanel.isEnabled()){
			MinMaxPanel minMaxPanel = (MinMaxPanel) components[i];
			
			String min = this._monitorHelper.parseTypeReverse(minMaxPanel.getMin(), columnType);
			String max = this._monitorHelper.parseTypeReverse(minMaxPanel.getMax(), columnType);
			if(min != null && max != null)
				_table.getMonitorTableModel().setMinMax(_column.getIndex(), min, max);
		}
	}

	/**
	 * Turns a checked box's label into a filter value: a DEFINED_SUFFIX label first removes the
	 * column's existing filter and is parsed as an I18N value, the empty label becomes "", and any
	 * other label is parsed with the column's type.
	 */
	private void checkBoxSelection(ArrayList<String> selected, String columnType, JCheckBox checkBox, String value) {
		if (checkBox.isSelected()) {
			if(value.endsWith(MonitorHelper.DEFINED_SUFFIX)){
				_table.getMonitorTableModel().removeFilter(_column.getIndex());
				value = _monitorHelper.parseTypeReverse(value,MonitorHelper.TYPE_I18N);
			}else if(value.equals(empty)){
				// Replacing the whole label with "" yields the empty string, the raw value that
				// setData showed as this label.
				value = empty.replace(empty, "");
			}else{
				value = _monitorHelper.parseTypeReverse(value,columnType);
			}
			selected.add(value);
		}
	}

	/**
	 * Re-enables the range panel and rebuilds filterList in this order: search field, range panel,
	 * then one checkbox per available value; the first two are added only when the column supports
	 * like or min/max filtering.
	 */
	public void setData(CommunicationColumn responseColumn) {
		
		_column = responseColumn;
		modelColumnIndex = _table.getMonitorTableModel().findColumn(responseColumn.getName());
		this.minMaxPanel.setEnabled(true);
		filterList.removeAll();
		
		if(_column.isLike()) {
			freeText.setText("");
			filterList.add(freeText);
		}
		
		if(_column.isMinMax()) {
			minMaxPanel.setMin(_column.getMin());
			minMaxPanel.setMax(_column.getMax());
			filterList.add(minMaxPanel);
		}	
		String[] availables = _column.getValues();
		// Boxes whose value ends in DEFINED_SUFFIX share this group, so at most one of them is
		// selected at a time.
		ButtonGroup groupLevel = new ButtonGroup();

		String[] selectedValues = _table.getMonitorTableModel().getFilterColumn(_column.getIndex()).getValues();
		
		// Only I18N columns are sorted, and the returned array is sorted in place.
		if(null != _column.getType() && _column.getType().equals(MonitorHelper.TYPE_I18N)) {
			Arrays.sort(availables);
		}
		
		for (String available : availables) {
			if (available.equals("")) {
				// Replacing the empty target in an empty string yields the replacement, so ""
				// becomes the localized empty label.
				available = "".replace("", this.empty);
			}
			
			String value = MonitorHelper.translateLegacyToolsetNameFromToolsetToWorkbench(available);
			
			JToggleButton item = (JToggleButton) IBISComponentFactory.createCheckBox(value).withName(value);
			
			if(available.endsWith(MonitorHelper.DEFINED_SUFFIX)) {
				groupLevel.add(item);
			} 
			
			item.setOpaque(false);
			item.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Checking a DEFINED_SUFFIX box disables the range panel and unchecking it
					// re-enables it; because the listener is attached before preselection, a
					// preselected box also disables it.
					if(((JToggleButton)e.getItem()).getText().endsWith(MonitorHelper.DEFINED_SUFFIX)) {
						if(e.getStateChange() == ItemEvent.SELECTED) 
							minMaxPanel.setEnabled(false);						
						else 
							minMaxPanel.setEnabled(true);
						
					}
				} 
			});
			filterSelction(availables, selectedValues, item);
		}
		
	}

	/**
	 * Preselects the box when the current filter holds its label, holds "" for the empty label, or
	 * holds Toolset for the localized toolset label; then decides whether the box, the search
	 * field or neither is added.
	 */
	private void filterSelction(String[] availables, String[] selectedValues, JToggleButton item) {
		// If the current filter contains "", the localized "empty" item is preselected.
		if (Arrays.asList(selectedValues).contains(item.getText())
				|| (item.getText().equals(this.empty) && Arrays.asList(selectedValues).contains(""))
			    || (item.getText().equals(BasePanel.getLangString(TOOLSET_TRANSLATIONKEY)) && Arrays.asList(selectedValues).contains(TOOLSET_STR))) {
			item.setSelected(true);
		}
		
		// With no values or an empty table, showNoCheckBox decides what is shown.
		if (availables.length == 0 || this._table.getMonitorTableModel().getRowCount() == 0) {
			this.showNoCheckBox(item);
		} else if (availables.length <= ((IntegerProperty) WorkSpace.getProperty(MonitoringSettingOptions.FilterQueueManager)).getIntegerValue()
		    && availables.length > 0 || item.getText().contains("Last")) {
			// Reached when the value count is at most the FilterQueueManager limit, or when the
			// label contains Last; e.g. with a limit of 20, a column with 12 values lists all 12
			// boxes.
			filterList.add(item);
		} else if (availables.length > ((IntegerProperty) WorkSpace.getProperty(MonitoringSettingOptions.FilterQueueManager)).getIntegerValue()) {
			// Above the limit, columns whose name contains none of is_priority, is_status and
			// is_success get the search field instead of boxes; freeText is a single component, so
			// it appears once however many values reach here.
			if (!_table.getColumnName(_column.getIndex()).contains("is_priority") && !_table.getColumnName(_column.getIndex()).contains("is_status") && !_table.getColumnName(_column.getIndex()).contains("is_success")) {
				filterList.add(freeText);
			} else {
				filterList.add(item);
			}
		}
	}

	/**
	 * A preselected box is still listed, a Last label removes the range panel, and otherwise the
	 * search field is shown, or removed for the is_priority, is_status and is_success columns.
	 */
	private void showNoCheckBox(JToggleButton item) {
		if (item.isSelected()) {
			filterList.add(item);
		} else if (item.getText().contains("Last")) {
			filterList.remove(minMaxPanel);
		} else {
			if (!_table.getColumnName(_column.getIndex()).contains("is_priority") && !_table.getColumnName(_column.getIndex()).contains("is_status") && !_table.getColumnName(_column.getIndex()).contains("is_success")) {
				filterList.add(freeText);
			} else {
				filterList.remove(freeText);
			}
		}
	}

	

}
