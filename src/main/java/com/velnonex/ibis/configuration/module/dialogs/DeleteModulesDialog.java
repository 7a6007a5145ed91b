/*
 * Lets the user tick modules for deletion in a checkbox table. In server mode the user also
 * chooses between deleting whole modules and pruning old versions under one retention rule. The
 * constructor fills the table from the unused-module list. Switching the deletion-type radios
 * installs a fresh table model, filled either from the unused list (filtered by a draw-panel check
 * in server mode) or from the full module list. Callers read the ticked rows with
 * getSelectedModuleTreeNodes and the chosen retention rule as a key/value map from
 * getVersionDeletionKeyValue.
 */
package com.velnonex.ibis.configuration.module.dialogs;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.CheckboxColumnTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;
import com.velnonex.ibis.utils.formatter.GregorianCalendarHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.TableCellRenderer;

public class DeleteModulesDialog extends AbstractDialog
{
	/**
	 * Rule names stored under VERSION_DELETION_KEY by getVersionDeletionKeyValue, one for each
	 * retention radio.
	 */
	public static final String KEEP_LATEST_VERISON_AMOUNT = "keepLatestVersionAmount";
	public static final String KEEP_ALL_TAGGED = "keepAllTagged";
	public static final String KEEP_YOUNGER_THAN_DATE = "keepYoungerThanDate";
	public static final String KEEP_YOUNGER_THAN_VERSION = "keepYoungerThanVersion";

	/**
	 * Map keys of getVersionDeletionKeyValue: the first holds the rule name, the second holds the
	 * rule's count or date as a string.
	 */
	public static final String VERSION_DELETION_KEY = "versionDeletionKey";
	public static final String VERSION_DELETION_VALUE = "versionDeletionValue";


	/**
	 * Compared with the string form of a spinner value; a count or version of 0 leaves that rule
	 * out of the map.
	 */
	public static final String ZERO = "0";

	/**
	 * Static, so one setting applies to every instance. Set it before constructing, because the
	 * constructor reads it to show or hide the deletion-type panel.
	 */
	private static boolean serverMode;
	private BaseTable table;
	private DialogGroupPanel deleteOptionsPanel;
	private DialogGroupPanel versionOptions;
	private IBISJRadioButton radioDeleteVersions;
	private IBISJRadioButton radioDeleteDiagrams;

	private IBISJRadioButton keepLatestVersionAmount;
	private IBISJRadioButton keepAllTagged;
	private IBISJRadioButton keepYoungerThanVersion;
	private IBISJRadioButton keepYoungerThanDate;
	private IBISJSpinner dateSpinner;
	private IBISJSpinner timeSpinner;
	private IBISJSpinner latestVersionAmount;
	private IBISJSpinner youngerThanVersion;

	/**
	 * Full list used when version deletion is chosen; unusedModuleTreeNodes fills the table at
	 * construction and in module-deletion mode.
	 */
	private final List<ModuleTreeNode> moduleTreeNodes;
	private final List<ModuleTreeNode> unusedModuleTreeNodes;

	public DeleteModulesDialog(Component parent, List<ModuleTreeNode> moduleTreeNodes, List<ModuleTreeNode> unusedModuleTreeNodes)
	{
		super(parent);
		this.moduleTreeNodes = moduleTreeNodes;
		this.unusedModuleTreeNodes = unusedModuleTreeNodes;

		// The calls below use table and the option panels, which createInputPane assigns, so they
		// come after buildDialog.
		buildDialog();

		prepareComponents(unusedModuleTreeNodes);

		// The deletion-type panel shows only in server mode. The version options end up hidden in
		// either mode and appear once the versions radio is selected.
		deleteOptionsPanel.setVisible(serverMode);
		versionOptions.setVisible(serverMode);
		radioDeleteDiagrams.setSelected(true);
		versionOptions.setVisible(false);

		// The starting retention rule is the latest-version count, so only its spinner starts
		// enabled, matching what its item listener sets.
		keepLatestVersionAmount.setSelected(true);
		latestVersionAmount.setEnabled(true);
		dateSpinner.setEnabled(false);
		timeSpinner.setEnabled(false);
		youngerThanVersion.setEnabled(false);
	}

	@Override
	protected String getDialogTitle()
	{
		return getLangString("module.delete.unused.dialog.title");
	}

	@Override
	protected String getDialogDescription()
	{
		return getLangString("module.delete.unused.dialog.description");
	}

	@Override
	protected JComponent getFirstFocusComponent()
	{
		return getOkButton();
	}

	@Override
	protected boolean validateDialog()
	{
		return true;
	}

	@Override
	protected JComponent createInputPane()
	{
		table = new CheckboxColumnTable(0, false, false)
		{
			@Override
			public String getComponentName()
			{
				return "DeleteModules";
			}

			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex)
			{
				Component component = super.prepareRenderer(renderer, rowIndex, colIndex);
				// Only the module-name and plugin-name columns are coloured, and modified wins
				// over new. Other rows are reset to black, because Swing reuses one renderer
				// component across cells and it would otherwise keep the last colour.
				if(colIndex == 1 || colIndex == 2){
					ModuleTableEntry moduleTableEntry = ((ModuleTableModel) getModel()).getRow(rowIndex);
					ModuleData moduleData = moduleTableEntry.getModuleTreeNode().getModuleData();
					if(moduleData.isModified()){
						component.setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.ModifiedItemForeground));
					}
					else if(moduleData.isNew()){
						component.setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemForeground));
					}
					else{
						component.setForeground(Color.black);
					}
				}
				return component;
			}
		};
		table.setModel(new ModuleTableModel());
		// Keeps the checkbox column between 40 and 100 pixels wide, so the name columns get the
		// remaining width.
		table.getColumnModel().getColumn(0).setMinWidth(40);
		table.getColumnModel().getColumn(0).setPreferredWidth(70);
		table.getColumnModel().getColumn(0).setMaxWidth(100);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		deleteOptionsPanel = getDeleteOptionalDialogPanel();
		IBISJPanel selectDiagrmsPanel = getSelectDiagramPanel();

		panel.add(deleteOptionsPanel, BorderLayout.NORTH);
		panel.add(selectDiagrmsPanel, BorderLayout.CENTER);

		return panel;
	}

	private DialogGroupPanel getDeleteOptionalDialogPanel()
	{

		radioDeleteDiagrams = IBISComponentFactory.createRadioButton(getLangString("diagram.delete.dialog.deleteOptions.modules")).withName("DeleteOptionsModule");
		radioDeleteVersions = IBISComponentFactory.createRadioButton(getLangString("diagram.delete.dialog.deleteOptions.versions")).withName("DeleteOptionsVersions");

		ComponentUtils.group(radioDeleteDiagrams, radioDeleteVersions);

		deleteOptionsPanel = new DialogGroupPanel(getLangString("deletionType"));
		deleteOptionsPanel.addAsRow(DialogPanel.createBoxLayoutPanel(new Component[] { radioDeleteDiagrams, radioDeleteVersions }));

		// Runs on deselection as well as selection; only the visibility change checks the state. A
		// new empty model is installed before refilling so rows from the previous mode do not pile
		// up.
		radioDeleteVersions.addItemListener(e -> {
			if (radioDeleteVersions.isSelected())
			{
				versionOptions.setVisible(true);
			}
			table.setModel(new ModuleTableModel());
			prepareVersionComponents(moduleTreeNodes);
		});

		// Mirror of the versions listener: module deletion refills from the unused list, which
		// prepareComponents filters in server mode.
		radioDeleteDiagrams.addItemListener(e -> {
			if (radioDeleteDiagrams.isSelected())
			{
				versionOptions.setVisible(false);
			}
			table.setModel(new ModuleTableModel());
			prepareComponents(unusedModuleTreeNodes);
		});

		return deleteOptionsPanel;
	}

	private IBISJPanel getSelectDiagramPanel()
	{
		IBISJPanel selectDiagrmsPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("selectModulesPanel");

		DialogGroupPanel selectDiagrams = new DialogGroupPanel(getLangString("selectModules"));
		selectDiagrmsPanel.add(selectDiagrams, BorderLayout.NORTH);
		selectDiagrmsPanel.add(new TableDecorator(table, 15), BorderLayout.CENTER);

		// Date and time are edited in separate spinners, both starting at the current moment. The
		// date steps by day and the time by minute, and getVersionDeletingDate combines the two.
		dateSpinner = IBISComponentFactory.createSpinner(new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH)).withName("Date");
		dateSpinner.setEditor(new JSpinner.DateEditor(dateSpinner, "dd.MM.yyyy"));
		timeSpinner = IBISComponentFactory.createSpinner(new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE)).withName("Time");
		timeSpinner.setEditor(new JSpinner.DateEditor(timeSpinner, "HH:mm"));
		keepYoungerThanDate = IBISComponentFactory.createRadioButton(getLangString("diagram.delete.dialog.keepYoungerThanDate")).withName("keepYoungerThanDate");
		// Both numeric spinners start at 100 and range from 0 to 9999 in steps of 1.
		latestVersionAmount = IBISComponentFactory.createSpinner(new SpinnerNumberModel(100, 0, 9999, 1)).withName("latestVersionAmount");
		keepLatestVersionAmount = IBISComponentFactory.createRadioButton(getLangString("diagram.delete.dialog.keepLatestVersionAmount")).withName("keepLatestVersionAmount");
		youngerThanVersion = IBISComponentFactory.createSpinner(new SpinnerNumberModel(100, 0, 9999, 1)).withName("youngerThanVersion");
		keepYoungerThanVersion = IBISComponentFactory.createRadioButton(getLangString("diagram.delete.dialog.keepYoungerThanVersion")).withName("keepYoungerThanVersion");
		keepAllTagged = IBISComponentFactory.createRadioButton(getLangString("diagram.delete.dialog.keepAllTagged")).withName("keepAllTagged");

		JPanel dateTimePanel = new JPanel(new BorderLayout());
		dateTimePanel.add(DialogPanel.createBoxLayoutPanel(new Component[] { dateSpinner, timeSpinner }), BorderLayout.WEST);

		// Each listener below enables only the input its rule needs. For example, choosing
		// keep-all-tagged disables all four spinners.
		ComponentUtils.group(keepLatestVersionAmount, keepYoungerThanVersion, keepAllTagged, keepYoungerThanDate);

		HintLabel deletionDesciption = new HintLabel(getLangString("diagram.delete.dialog.deleteVersionOptions.description"));
		deletionDesciption.setStyle(12f, Color.BLACK);

		versionOptions = new DialogGroupPanel(getLangString("diagram.delete.dialog.deleteVersionOptions"));
		versionOptions.addAsRow(deletionDesciption);
		versionOptions.addAsRow(keepLatestVersionAmount, latestVersionAmount);
		versionOptions.addAsRow(keepYoungerThanVersion, youngerThanVersion);
		versionOptions.addAsRow(keepAllTagged);
		versionOptions.addAsRow(keepYoungerThanDate, dateTimePanel);

		keepLatestVersionAmount.addItemListener(e -> {
			if (keepLatestVersionAmount.isSelected())
			{
				dateSpinner.setEnabled(false);
				timeSpinner.setEnabled(false);
				latestVersionAmount.setEnabled(true);
				youngerThanVersion.setEnabled(false);
			}
		});

		// The date rule is the only one that needs both the date and the time spinner.
		keepYoungerThanDate.addItemListener(e -> {
			if (keepYoungerThanDate.isSelected())
			{
				dateSpinner.setEnabled(true);
				timeSpinner.setEnabled(true);
				latestVersionAmount.setEnabled(false);
				youngerThanVersion.setEnabled(false);
			}
		});

		keepAllTagged.addItemListener(e -> {
			if (keepAllTagged.isSelected())
			{
				dateSpinner.setEnabled(false);
				timeSpinner.setEnabled(false);
				latestVersionAmount.setEnabled(false);
				youngerThanVersion.setEnabled(false);
			}
		});

		keepYoungerThanVersion.addItemListener(e -> {
			if (keepYoungerThanVersion.isSelected())
			{
				dateSpinner.setEnabled(false);
				timeSpinner.setEnabled(false);
				latestVersionAmount.setEnabled(false);
				youngerThanVersion.setEnabled(true);
			}
		});
		selectDiagrmsPanel.add(versionOptions, BorderLayout.SOUTH);
		return selectDiagrmsPanel;
	}

	public boolean isKeepLatestVersionAmount()
	{
		return keepLatestVersionAmount.isSelected();
	}

	public boolean isKeepYoungerThanVersion()
	{
		return keepYoungerThanVersion.isSelected();
	}

	public boolean isKeepAllTagged()
	{
		return keepAllTagged.isSelected();
	}

	public boolean isKeepYoungerThanDate()
	{
		return keepYoungerThanDate.isSelected();
	}

	/**
	 * Both deletion-type getters report false outside server mode, even if a radio is selected.
	 */
	public boolean isRadioDeleteVersions()
	{
		return isServerMode() && radioDeleteVersions.isSelected();
	}

	public boolean isRadioDeleteDiagrams()
	{
		return isServerMode() && radioDeleteDiagrams.isSelected();
	}

	/**
	 * Returns an empty map unless version deletion is active in server mode. Otherwise the
	 * selected rule writes its name under VERSION_DELETION_KEY and, where it has one, its value
	 * under VERSION_DELETION_VALUE; a later branch would overwrite an earlier one. Example:
	 * keep-latest with the spinner at 5 gives {versionDeletionKey=keepLatestVersionAmount,
	 * versionDeletionValue=5}, and with the spinner at 0 the map stays empty.
	 */
	public Map<String, String> getVersionDeletionKeyValue()
	{
		Map<String,String> versionDeletionKeyValue = new HashMap<>();

		if(isRadioDeleteVersions() == false)
		{
			return versionDeletionKeyValue;
		}
		if(isKeepLatestVersionAmount())
		{
			String latestVersionRequired = String.valueOf(latestVersionAmount.getValue());
			if(ZERO.equalsIgnoreCase(latestVersionRequired) == false)
			{
				versionDeletionKeyValue.put(VERSION_DELETION_KEY, KEEP_LATEST_VERISON_AMOUNT);
				versionDeletionKeyValue.put(VERSION_DELETION_VALUE, latestVersionRequired);
			}
		}
		if(isKeepAllTagged())
		{
			// Keep-all-tagged takes no parameter, so only the key is set.
			versionDeletionKeyValue.put(VERSION_DELETION_KEY, KEEP_ALL_TAGGED);
		}
		if(isKeepYoungerThanVersion())
		{
			String youngerVersionRequired = String.valueOf(youngerThanVersion.getValue());
			if(ZERO.equalsIgnoreCase(youngerVersionRequired) == false)
			{
				versionDeletionKeyValue.put(VERSION_DELETION_KEY , KEEP_YOUNGER_THAN_VERSION);
				versionDeletionKeyValue.put(VERSION_DELETION_VALUE, youngerVersionRequired);
			}
		}
		if(isKeepYoungerThanDate())
		{
			versionDeletionKeyValue.put(VERSION_DELETION_KEY, KEEP_YOUNGER_THAN_DATE);
			// The cutoff is sent as milliseconds since the epoch, from Date.getTime.
			versionDeletionKeyValue.put(VERSION_DELETION_VALUE, String.valueOf(getVersionDeletingDate().getTime()));
		}
		return versionDeletionKeyValue;
	}

	private Date getVersionDeletingDate()
	{
		return GregorianCalendarHelper.getDate(dateSpinner,timeSpinner);
	}

	/**
	 * Appends to whatever model the table currently holds, so callers install a fresh model first
	 * when switching mode. In server mode a node is listed only if checkIfModuleIsFree reports its
	 * module free; otherwise every node is listed. Each added row starts ticked.
	 */
	private void prepareComponents(List<ModuleTreeNode> moduleTreeNodes)
	{
		ModuleTableModel model = (ModuleTableModel) table.getModel();

		for (ModuleTreeNode moduleTreeNode : moduleTreeNodes)
		{
			if (isServerMode())
			{
				boolean deleteModule = BasePanel.getWorkflowPanel().getDrawPanel().checkIfModuleIsFree(moduleTreeNode.getModuleData().getModuleName(), true);
				if (deleteModule)
				{
					model.appendRow(new ModuleTableEntry(Boolean.TRUE, moduleTreeNode));
				}
			}
			else
			{
				model.appendRow(new ModuleTableEntry(Boolean.TRUE, moduleTreeNode));
			}
		}
	}

	/**
	 * Lists every given node without filtering, each one ticked.
	 */
	private void prepareVersionComponents(List<ModuleTreeNode> moduleTreeNodes)
	{
		ModuleTableModel model = (ModuleTableModel) table.getModel();
		for (ModuleTreeNode moduleTreeNode : moduleTreeNodes)
		{
			model.appendRow(new ModuleTableEntry(Boolean.TRUE, moduleTreeNode));
		}
	}

	/**
	 * Walks the current model in row order and keeps the ticked rows; with nothing ticked the list
	 * is empty.
	 */
	public List<ModuleTreeNode> getSelectedModuleTreeNodes()
	{
		List<ModuleTreeNode> result = new ArrayList<>();

		List<ModuleTableEntry> rows = ((ModuleTableModel) table.getModel()).getRows();

		for (ModuleTableEntry row : rows)
		{
			if (row.isSelected())
				result.add(row.getModuleTreeNode());
		}

		return result;
	}

	/**
	 * Three columns: a delete checkbox, which is the only editable column, then the module name
	 * and plugin name read from each node's ModuleData.
	 */
	private static class ModuleTableModel extends AbstractBaseTableModel<ModuleTableEntry>
	{

		private static final int COLUMN_DELETE = 0;
		private static final int COLUMN_MODULENAME = 1;
		private static final int COLUMN_PLUGINNAME = 2;

		public ModuleTableModel()
		{
			super(new String[] { BasePanel.getLangString("module.delete.unused.table.col.0"), BasePanel.getLangString("module.delete.unused.table.col.1"), BasePanel.getLangString("module.delete.unused.table.col.2") });
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			// Reporting Boolean lets the table render and edit column 0 as a checkbox, which is
			// why setValueAt can cast its value to Boolean.
			if (columnIndex == COLUMN_DELETE)
			{
				return Boolean.class;
			}
			return super.getColumnClass(columnIndex);
		}

		@Override
		public Class<ModuleTableEntry> getRowClass()
		{
			return ModuleTableEntry.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return columnIndex == COLUMN_DELETE;
		}

		@Override
		public Object getValueAt(ModuleTableEntry row, int columnIndex)
		{
			switch (columnIndex)
			{

				case COLUMN_DELETE:
					return row.isSelected();

				case COLUMN_MODULENAME:
					return row.getModuleTreeNode().getModuleData().getModuleName();

				case COLUMN_PLUGINNAME:
					return row.getModuleTreeNode().getModuleData().getPluginName();

				// Unknown column indexes render as an empty string.
				default:
					return "";
			}
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			ModuleTableEntry row = getRow(rowIndex);

			// Edits to any other column are ignored.
			if (columnIndex == COLUMN_DELETE)
			{
				row.setSelected((Boolean) aValue);
			}
		}
	}

	/**
	 * One table row: the node plus its mutable tick state.
	 */
	private static class ModuleTableEntry
	{
		private Boolean selected;
		private final ModuleTreeNode moduleTreeNode;

		public ModuleTableEntry(Boolean selected, ModuleTreeNode moduleTreeNode)
		{
			this.selected = selected;
			this.moduleTreeNode = moduleTreeNode;
		}

		public Boolean isSelected()
		{
			return selected;
		}

		public void setSelected(Boolean isSelected)
		{
			selected = isSelected;
		}

		public ModuleTreeNode getModuleTreeNode()
		{
			return moduleTreeNode;
		}
	}

	@Override
	public String getComponentName()
	{
		return "DeleteModules";
	}

	public static boolean isServerMode()
	{
		return serverMode;
	}

	/**
	 * Affects instances built afterwards and also the getters of existing ones, since
	 * isRadioDeleteVersions and isRadioDeleteDiagrams read the flag on each call.
	 */
	public static void setServerMode(boolean serverMode)
	{
		DeleteModulesDialog.serverMode = serverMode;
	}
}
