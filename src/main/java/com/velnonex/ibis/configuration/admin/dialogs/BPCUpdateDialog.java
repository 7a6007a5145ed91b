/*
 * Shows a table of BPC modules with their client and server versions, fetched from the server as
 * JSON, and deploys the modules the user checks. createInputPane builds the table and fills it
 * through addTableData, which reads getBPCModulesList and records the rows flagged for update in
 * the static rowsToUpdate list. createLeftSideButtons disables the Update button when rowsToUpdate
 * is empty at the time it runs. Pressing Update joins the checked module names with "::", runs
 * BPCUpdateDeployJarsAndWarsWorker in a WorkerDialog, and then reloads the rows in place. Because
 * rowsToUpdate is static, every instance of this dialog shares it.
 */
package com.velnonex.ibis.configuration.admin.dialogs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.BPCUpdateDeployJarsAndWarsWorker;
import com.velnonex.ibis.configuration.admin.BPCUpdateModulesTable;
import com.velnonex.ibis.configuration.admin.BPCUpdateModulesTableModel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.portal.bpc.PortalBPC;
import com.velnonex.ibis.portal.bpc.pojo.BPCUpdateModulesPOJO;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.springframework.util.StringUtils;

/**
 * This class is responsible for showing the dialog to check and deploy BPC modules on the
 * Server.
 */
public class BPCUpdateDialog extends AbstractDialog
{
	/**
	 * Disabled when no row needs an update; addTableData also disables it after a refresh that
	 * finds none.
	 */
	protected IBISJButton updateSeletedBpcButton;
	protected Frame theOwner;
	/**
	 * Panel that holds the decorated table and is returned as the input pane.
	 */
	protected IBISJPanel theUpdateBPCModulesTableComp;
	protected BPCUpdateModulesTableModel bpcUpdateModulesTableModel;
	protected BPCUpdateModulesTable bpcUpdateModulesTable;
	TableDecorator tableDecorator;

	/**
	 * Module keys as they come from the server; getDialogModuleName maps each of these three keys
	 * to the matching DIALOG_ label below.
	 */
	public static final String INTERACTION = "interaction";
	public static final String DOCUMENTATION = "documentation";
	public static final String WEB_APPLICATION = "inubitwebapp";
	public static final String DIALOG_INTERACTION = "Interaction";
	public static final String DIALOG_DOCUMENTATION = "Documentation";
	public static final String DIALOG_WEB_APPLICATION = "WebApp";

	public static final String CLOSE_BUTTON_COMPONENT_NAME = "Close";
	/**
	 * Names of the modules that were checked when Update was last pressed; rebuilt on each press.
	 */
	private List<String> modulesToDeploy;

	/**
	 * Row indexes of the modules that the server flagged for update. Each call to addTableData
	 * replaces this with a new list.
	 */
	private static List<Integer> rowsToUpdate = new ArrayList<Integer>();
	/**
	 * Constructor for the BPC Update Dialog
	 *
	 * @param owner {@link Frame}
	 */
	public BPCUpdateDialog(Frame owner)
	{
		super(owner);
		this.theOwner = owner;
		buildDialog();
	}

	public static List<Integer> getRowsToUpdate() {
		return rowsToUpdate;
	}

	public static void setRowsToUpdate(List<Integer> rowsToUpdate) {
		BPCUpdateDialog.rowsToUpdate = rowsToUpdate;
	}

	/** Prepares and returns the TablePanel for the UpdateBPCModulesDialog
	 *
	 * @return {@link JComponent}
	 */
	@Override
	protected JComponent createInputPane()
	{
		// The model must exist before addTableData, which appends rows to it or replaces them.
		bpcUpdateModulesTableModel = new BPCUpdateModulesTableModel();
		bpcUpdateModulesTable = new BPCUpdateModulesTable(bpcUpdateModulesTableModel);
		bpcUpdateModulesTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		bpcUpdateModulesTable.setRowSelectionAllowed(false);
		bpcUpdateModulesTable.setColumnSelectionAllowed(false);
		bpcUpdateModulesTable.setCellSelectionEnabled(false);
		final TableColumn firstColumn = bpcUpdateModulesTable.getColumnModel().getColumn(0);
		// Equal minimum and maximum widths pin the first column at 25 pixels.
		firstColumn.setMaxWidth(25);
		firstColumn.setMinWidth(25);
		theUpdateBPCModulesTableComp = new IBISJPanel(new BorderLayout());
		theUpdateBPCModulesTableComp.setBorder(INPUT_PANE_BORDER);
		tableDecorator = new TableDecorator(bpcUpdateModulesTable, 1);
		tableDecorator.setEnabled(true);
		theUpdateBPCModulesTableComp.add(tableDecorator, BorderLayout.CENTER);

		// false marks the first load, so each module is appended as a new row.
		addTableData(false);
		bpcUpdateModulesTableModel.fireTableDataChanged();
		return theUpdateBPCModulesTableComp;

	}

	/**
	 * Each map entry maps a module name to a list of at least three strings: client version,
	 * server version and an update flag. With refresh false each entry is appended as a new row;
	 * with true the row at the same index is replaced, so this relies on the map giving its
	 * entries in the same order as at the first load. Example: if entry A has flag "false" and
	 * entry B has flag "true", rowsToUpdate becomes [1] and only B starts checked.
	 */
	private void addTableData(boolean refresh)
	{
		int rowNumber = 0;
		// The list is reset first so that indexes from an earlier load do not remain.
		setRowsToUpdate(new ArrayList<>());
		for (final Map.Entry<String, ArrayList<String>> bpcModule : getBPCModulesList().entrySet())
		{
			final BPCUpdateModulesPOJO bPCUpdateModulePOJO = new BPCUpdateModulesPOJO();
			bPCUpdateModulePOJO.setBpcClientVersion(trimExtraVersion(bpcModule.getValue().get(0)));
			bPCUpdateModulePOJO.setBpcServerVersion(trimExtraVersion(bpcModule.getValue().get(1)));
			bPCUpdateModulePOJO.setBpcModuleName(bpcModule.getKey());
			bPCUpdateModulePOJO.setBpcModuleNameForDialog(getDialogModuleName(bpcModule.getKey()));
			// Only the exact string "true" marks a module as needing an update, and such rows
			// start checked.
			if (bpcModule.getValue().get(2).equals("true"))
			{
				bPCUpdateModulePOJO.setIsUpdateNeeded(true);
				bPCUpdateModulePOJO.setSelected(true);
				getRowsToUpdate().add(rowNumber);
			}
			if(!refresh){
				bpcUpdateModulesTableModel.appendRow(bPCUpdateModulePOJO);
			}
			else {
				bpcUpdateModulesTableModel.updateRow(bPCUpdateModulePOJO, rowNumber);
			}
			rowNumber++;
		}

		// On a refresh the button is updated here; after the first load, createLeftSideButtons
		// makes the same empty check.
		if(refresh && getRowsToUpdate().isEmpty())
			updateSeletedBpcButton.setEnabled(false);
	}

	/**
	 * Asks the server, through IBISClient and the current user's name, for the
	 * "getBPCModuleDetails" object as a JSON string, and parses it into a map. If the call fails,
	 * the JSON is bad or a NullPointerException occurs, the error is logged and shown, and an
	 * empty map is returned, which leaves the table without rows.
	 */
	private HashMap<String, ArrayList<String>> getBPCModulesList()
	{
		PortalBPC.TRACER.debug("getBPCModulesList()");
		final I_IBISClientInterface client = IBISClient.getInstance();
		try
		{
			final String bpcModuleDetails = client.getObject(CurrentUser.getName(),
					"getBPCModuleDetails",
					"getBPCModuleDetails");

			final ObjectMapper mapper = new ObjectMapper();
			return mapper.readValue(bpcModuleDetails,
					HashMap.class);
		}
		catch (VelnonexException | JsonProcessingException | NullPointerException ex)
		{
			PortalBPC.TRACER.error("Failed to get BPC module details : " + ex.getMessage());
			IBISMessage.getInstance().showError(this, ex);
			return new HashMap<>();
		}

	}

	/** Creates and returns the update button and the close button.
	 *
	 * @return {@link List} with {@link AbstractButton}s
	 */

	@Override
	protected List<AbstractButton> createLeftSideButtons()
	{
		this.updateSeletedBpcButton = IBISComponentFactory.createButton(new AbstractToolsetAction()
		{
			@Override
			public void perform(final ActionEvent aE)
			{
				// Collects the checked rows in table order; if no row is checked, the press does
				// nothing.
				modulesToDeploy = new ArrayList<>();
				for (final BPCUpdateModulesPOJO bpcUpdateModulesPOJO : bpcUpdateModulesTableModel.getRows())
					if (bpcUpdateModulesPOJO.isSelected())
						modulesToDeploy.add(bpcUpdateModulesPOJO.getBpcModuleName());
				if (!modulesToDeploy.isEmpty())
				{
					// Example: if interaction and documentation are checked in that order, the
					// worker receives "interaction::documentation".
					final String selectedModulesToDeploy = StringUtils.collectionToDelimitedString(modulesToDeploy,
							"::");
					final BPCUpdateDeployJarsAndWarsWorker workerThread = new BPCUpdateDeployJarsAndWarsWorker(
							selectedModulesToDeploy);
					final WorkerDialog progress = new WorkerDialog(theOwner, workerThread);
					progress.setWorkerName("Updating BPC modules..");
					progress.setWorkerInfo(null);
					progress.setCancelable(false);
					progress.setDisplayError(true);
					progress.setLocationRelativeTo(theOwner);
					progress.show();
					// Once the worker dialog has been shown, the rows are reloaded from the server
					// so the new versions appear.
					refreshBPCJarsAndWarsDeployment();
				}
			}

		}).withName("UpdateBPCchecked");
		updateSeletedBpcButton.setText(BasePanel.getLangString("dialogButtonUpdate"));

		// Disabled when the last table load found no module to update.
		if(getRowsToUpdate().isEmpty())
			updateSeletedBpcButton.setEnabled(false);

		final IBISJButton cancelButton = IBISComponentFactory.createButton(new CancelAction()).withName("Cancel");
		cancelButton.setText(BasePanel.getLangString("dialogButtonClose"));

		// Update comes first in the list and Close second.
		final List<AbstractButton> buttons = new ArrayList<>(2);
		buttons.add(updateSeletedBpcButton);
		buttons.add(cancelButton);

		return buttons;

	}

	/** @return {@link String} name to be used as a Headline for this panel
	 */
	@Override
	public String getDialogTitle()
	{
		return BasePanel.getLangString("dialogTitle");
	}

	/** @return {@link String} Description to be displayed under the headline
	 * (explaining the purpose of the panel
	 */
	@Override
	public String getDialogDescription()
	{
		return BasePanel.getLangString("dialogTitleDescription");
	}

	/**
	 *
	 *  Persist the settings and close the dialog
	 */
	@Override
	public void closeDialog()
	{
		// Settings are persisted before the superclass closes the dialog.
		persistSettings();
		super.closeDialog();
	}

	/**
	 * Hook to persist the settings; currently does nothing.
	 */
	public void persistSettings()
	{

	}

	/** Returns the Component that is first focused
	 *
	 * @return {@link JComponent}
	 */
	@Override
	protected JComponent getFirstFocusComponent()
	{
		return new JPanel(new BorderLayout());
	}

	/** Validates if all settings are valid and returns true if so - false
	 * otherwise.
	 *
	 * @return true
	 */
	@Override
	protected boolean validateDialog()
	{
		return true;
	}

	/**
	 * A key other than the three known ones gives an empty label. Example: "inubitwebapp" becomes
	 * "WebApp".
	 */
	private String getDialogModuleName(final String moduleName)
	{
		String dialogModuleName ="";

		switch (moduleName){
			case DOCUMENTATION: dialogModuleName = DIALOG_DOCUMENTATION;
				break;
			case INTERACTION: dialogModuleName = DIALOG_INTERACTION;
				break;
			case WEB_APPLICATION: dialogModuleName = DIALOG_WEB_APPLICATION;
				break;
			default:
		}

		return dialogModuleName;
	}

	private void refreshBPCJarsAndWarsDeployment()
	{
		// The refresh is queued on the Swing event thread, where the table model is updated.
		SwingUtilities.invokeLater(() -> {
			addTableData(true);
			// Marks rows 0 to 4 as changed, which covers five rows.
			bpcUpdateModulesTableModel.fireTableRowsUpdated(0,4);
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getComponentName()
	{
		return "bpcUpdateDialog";
	}

	public static String trimExtraVersion(String version){

		if (version.equals("NA"))
			return BasePanel.getLangString("dialogTableNotAvailable");

		if(version.split("\\.").length > 3) {
			//remove extra number
			return version.substring(0, version.lastIndexOf("."));
		}
		return version;
	}
}
