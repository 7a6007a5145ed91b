/*
 * Lists saved remote systems in a single-selection table and reports the row chosen on OK. The
 * list is loaded once, while the dialog is built, from remoteSystems.json in the user workspace
 * directory. That is the same file RemoteSystemTable rewrites after each add, edit or delete made
 * through the table's actions. After the dialog closes, callers read getSelectedRemoteSystem,
 * which stays null unless doOkAction ran.
 */
package com.velnonex.ibis.configuration.compare;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class RemoteSystemSelectionDialog extends AbstractDialog {

	private static final IBISTracer TRACER = IBISTracer
			.getTracer(RemoteSystemSelectionDialog.class);

	/**
	 * JSON key of the protocol in each saved entry.
	 */
	public static final String PROTOCOL = "protocol";

	private RemoteSystemTable rsTable;

	private RemoteSystemTableModel rsTableModel;

	private final String[] rsTableHeader = new String[] {
			BasePanel.getLangString("Protocol"),
			BasePanel.getLangString("IPAddress"),
			BasePanel.getLangString("HintPortMissing"),
			BasePanel.getLangString("AddAlias.username") };

	private RemoteSystem selectedRemoteSystem;

	/**
	 * The dialog is created with a parent GUI component.
	 * 
	 * @param owner
	 *            the parent GUI component
	 */

	public RemoteSystemSelectionDialog(Component owner) {
		// initTable runs before buildDialog because createInputPane and getFirstFocusComponent
		// both return rsTable.
		super(owner);
		initTable();
		buildDialog();
		setSize(new Dimension(640, 480));
		setResizable(true);
	}

	private void initTable() {
		rsTable = new RemoteSystemTable();
		rsTableModel = new RemoteSystemTableModel(rsTableHeader);
		rsTableModel.appendRows(getRemoteSystem());
		rsTable.setModel(rsTableModel);
	}

	@Override
	protected String getDialogTitle() {
		return BasePanel.getLangString("remote.system.chooseDialog.title");
	}

	@Override
	protected String getDialogDescription() {
		return BasePanel.getLangString("remote.system.chooseDialog.description");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return rsTable;
	}

	@Override
	protected boolean validateDialog() {
		return true;
	}

	@Override
	protected JComponent createInputPane() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(new TableDecorator(rsTable), BorderLayout.CENTER);
		return panel;
	}

	private ArrayList<RemoteSystem> getRemoteSystem() {
		ArrayList<RemoteSystem> remoteSystemsList = new ArrayList<>();

		String path = WorkSpace.getDirectoryUser().getPath() + File.separator
				+ "remoteSystems.json";
		File remoteSystemFile = new File(path);
		if (remoteSystemFile.exists()) {
			try {
				// A zero-length file is treated as an empty map instead of being handed to the
				// JSON parser.
				Map remoteSystemsMap = remoteSystemFile.length() == 0 ? new HashMap<>()
						: new ObjectMapper().readValue(remoteSystemFile,
								Map.class);
				// Only the values are used. Each value holds one system's fields, and the outer
				// keys are ignored.
				Collection<LinkedHashMap> remoteSystems = remoteSystemsMap
						.values();
				for (LinkedHashMap remoteSystem : remoteSystems) {
					String protocol = "http";
					// A missing, null or unset protocol keeps the default "http".
					if(null!=remoteSystem.get(PROTOCOL)&& StringUtil.isSet(remoteSystem.get(PROTOCOL).toString())){
						protocol = remoteSystem.get(PROTOCOL).toString();
					}
					// url, port and userName must be present and non-null in every entry.
					RemoteSystem remoteSys = new RemoteSystem(protocol,
							remoteSystem.get("url").toString(), remoteSystem
									.get("port").toString(), remoteSystem.get(
									"userName").toString());
					remoteSystemsList.add(remoteSys);
				}

			} catch (IOException e) {
				// A read or parse failure is only logged, and the dialog then shows an empty
				// table.
				TRACER.error(e.getMessage());
			}
		}
		return remoteSystemsList;
	}

	@Override
	protected void doOkAction() {
		// The selected row is captured before the base OK handling runs.
		selectedRemoteSystem = (RemoteSystem) rsTableModel.getRow(rsTable
				.getSelectedRow());
		super.doOkAction();
	}

	public RemoteSystem getSelectedRemoteSystem() {
		return selectedRemoteSystem;
	}

}
