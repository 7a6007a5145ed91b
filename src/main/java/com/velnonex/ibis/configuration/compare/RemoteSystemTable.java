/*
 * Table of remote systems. Its add and edit actions open EditRemoteSystemDialog, and its add, edit
 * and delete actions all end by writing every row to remoteSystems.json in the user workspace
 * directory. A change is dropped when the dialog is canceled, when any of its four fields is
 * unset, or when the result's key already belongs to a row. Otherwise the row is appended or
 * replaces the selected row. The file is always rebuilt from the table's rows, so it mirrors the
 * table after each accepted change.
 */
package com.velnonex.ibis.configuration.compare;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteSystemTable extends BaseTable {
	
	private static final IBISTracer TRACER = IBISTracer
			.getTracer(RemoteSystemTable.class);

	
	public RemoteSystemTable(){
		// Single selection means an edit always targets exactly one selected row.
		super(false);
		setTableActionsEnabled();
		setSingleSelection();
	}
	
	@Override
	public AppendRowsAction getAppendRowAction() {
		return new AppendRowsAction() {
			
			@Override
			public void appendTableRow() {
				addEditRemoteSystem(null, true);
			}
		};
	}
	
	@Override
	public EditRowAction<RemoteSystem> getEditSelectedRowAction() {
		
		return new EditRowAction<RemoteSystem>() {
			
			@Override
			public void editRow(RemoteSystem rowToEdit) {
				addEditRemoteSystem(rowToEdit, false);
			}
			
			@Override
			public BaseTable getTable() {
			
				return  RemoteSystemTable.this;
			}
		};
	}
	 
	private void addEditRemoteSystem(RemoteSystem rowToEdit, boolean addRemoteSystem){
		// New entries start with "http" and empty host, port and user.
		RemoteSystem remoteSystemRow = addRemoteSystem ? new RemoteSystem("http","", "","") : rowToEdit;
		EditRemoteSystemDialog dialog = new EditRemoteSystemDialog(this,remoteSystemRow.getProtocol(),
				remoteSystemRow.getUrl(), remoteSystemRow.getPort(), remoteSystemRow.getUserName());
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		if(dialog.isCanceled()) return;
		String protocol = dialog.getProtocol();
		String hostname = dialog.getHostname();
		String port = dialog.getPort();
		String username = dialog.getUsername();
		if(StringUtil.isNotSet(protocol) || StringUtil.isNotSet(hostname) || StringUtil.isNotSet(port) || StringUtil.isNotSet(username)){
			return ;
		}
		RemoteSystem tempRSValue = new RemoteSystem(protocol,hostname, port, username);
		// Built from the rows before the change, so an edit that leaves the key unchanged matches
		// the edited row itself and is dropped.
		Map<String, RemoteSystem> remoteSystemsMap = getRemoteSystemMap();
		// an already defined remote system is silently ignored
		if(remoteSystemsMap.containsKey(tempRSValue.getKey())){
			return;
		}
		remoteSystemRow = tempRSValue;
		// An edit replaces the row at the current selection instead of appending.
		if(addRemoteSystem){
			getBaseTableModel().appendRow(remoteSystemRow);
		} else {
			((AbstractBaseTableModel)getBaseTableModel()).updateRow(remoteSystemRow, this.getSelectedRow());
		}
		updateRemoteSystem();
	}
	
	private void updateRemoteSystem() {
		Map<String, RemoteSystem> remoteSystemsMap = getRemoteSystemMap();
		String path = WorkSpace.getDirectoryUser().getPath() + File.separator
				+ "remoteSystems.json";
		File location = new File(path);
		// FileWriter creates or truncates the file, so it ends up holding only the current rows. A
		// write failure is only logged, and the table keeps the change.
		try (FileWriter fileWriter = new FileWriter(location)){
		location.createNewFile();
		fileWriter.write(new ObjectMapper()
				.writeValueAsString(remoteSystemsMap));
		} catch (IOException e) {
			TRACER.error(e.getMessage());
		}
	}
	
	/**
	 * Rows are keyed by getKey, so if two rows share a key, the later one wins.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, RemoteSystem> getRemoteSystemMap() {
		List<RemoteSystem> rows = ((AbstractBaseTableModel<RemoteSystem>)getBaseTableModel()).getRows();
		Map<String, RemoteSystem> remoteSystemsMap = new HashMap<>();
		for (RemoteSystem remoteSystem : rows) {
			remoteSystemsMap.put(remoteSystem.getKey(), remoteSystem);
		}
		return remoteSystemsMap;
	}
	
	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		
		return new DeleteRowsAction() {
			
			@Override
			protected BaseTable getTable() {
			
				return RemoteSystemTable.this;
			}
			@Override
			public void deletionDone(int[] idxs) {
				// Runs after rows are removed, so the file drops them too.
				updateRemoteSystem();
			}
		};
	}
}
