/*
 * Renames the selected EDI rule file. The current name is split at its dashes to prefill a
 * rule-file dialog, and the name the dialog returns is passed to EDIRuleRenamer. The table then
 * reselects the new name and fetches events at once. The action is enabled only for a single
 * selected row whose format, looked up through the model row, is both available and licensed.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.configuration.ruleeditor.EDIRuleRenamer;
import com.velnonex.ibis.configuration.ruleeditor.LicenseUtil;
import com.velnonex.ibis.configuration.ruleeditor.PublishRuleFileDialog;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.swing.KeyStroke;

public abstract class RenameEDIRuleAction extends AbstractToolsetAction {

	protected RenameEDIRuleAction() {
		this(new BaseTableResourceBundle().getLangString("Rename.Action"));
	}

	protected RenameEDIRuleAction(String name) {
		super(name,null);
		KeyStroke appendRowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
		setAcceleratorKey(appendRowKeyStroke);
	}

	@Override
	public boolean canPerform() {
		if (!super.canPerform()) {
			return false;
		}
		if(getTable().getRowCount() > 0 && getTable().getSelectedRowCount() == 1){
			int rowIndex = getTable().getSelectedRow();
			// The view index is converted to a model index so that sorting or filtering of the
			// table does not pick the wrong row.
			int modelRowIndex = getTable().convertRowIndexToModel(rowIndex);
			EDIRuleManagementTableRow row = ((EDIRuleManagementTableModel) getTable().getBaseTableModel()).getRow(modelRowIndex);
			// Both checks must pass here, so, unlike in the edit action, an unavailable format
			// disables renaming.
			return LicenseUtil.isEDIFormatAvailable(row.getFormat()) && LicenseUtil.isEDIFormatLicensed(row.getFormat());
		} else {
			return false;
		}
	}

	public abstract EDIRuleManagementTable getTable(); 

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		String ediRuleName = getEDIRuleName(getTable().getSelectedRow());
        Optional<String> newRuleName = showRenameDialog(ediRuleName);

	 	// A cancelled dialog or a null file name gives an empty result, and nothing is renamed.
	 	if (newRuleName.isEmpty()) {
	 		return;
		}

	 	String ruleName = newRuleName.get();
		// Failures inside renameEDIRule are shown as an error message and not rethrown, so the
		// table still tries to select the new name afterwards.
		renameEDIRule(ruleName, ediRuleName);
		getTable().selectEDIRule(ruleName);
		IBISEventWorkerThread.getInstance().getEventsImmediately();
	}

    private Optional<String> showRenameDialog(String ediRuleName) {
    	PublishRuleFileDialog dialog = new PublishRuleFileDialog(getTable(), true) {
            @Override
            protected String getDialogTitle() {
                return this.getLangString("RERename", ediRuleName);
            }
            @Override
            protected String getDialogDescription() {
                return this.getLangString("RERenameInfo", ediRuleName);
            }
        };
	 	// The parts fill the dialog in the order type, name, version, release, agency,
	 	// association. Missing trailing parts leave those fields unset, and extra parts are
	 	// ignored. Example: "EDIFACT-ORDERS-D-96A.xml" fills type, name, version and release.
	 	Iterator<String> iterator = this.splitRuleFileName(ediRuleName).iterator();
	 	if(iterator.hasNext()){
	 		dialog.setRuleMessageType(iterator.next());
	 	}
	 	if(iterator.hasNext()){
	 		dialog.setRuleMessageName(iterator.next());
	 	}
	 	if(iterator.hasNext()){
	 		dialog.setRuleMessageVersion(iterator.next());
	 	}
	 	if(iterator.hasNext()){
	 		dialog.setRuleMessageRelease(iterator.next());
	 	}
	 	if(iterator.hasNext()){
	 		dialog.setRuleMessageAgency(iterator.next());
	 	}
	 	if(iterator.hasNext()){
	 		dialog.setRuleMessageAssociation(iterator.next());
	 	}
	 	dialog.setLocationRelativeToOwner();
	 	dialog.setVisible(true);
	 	if (dialog.isCanceled()) {
	 		return Optional.empty();
	 	}
	 	return Optional.ofNullable(dialog.getRuleFileName());
	}

	private List<String> splitRuleFileName(String ediRuleFileName) {
		String ruleName = this.stripFileExtension(ediRuleFileName);
		// String.split drops trailing empty strings, so a name ending in a dash yields fewer parts
		// than it has dashes plus one.
		String[] split = ruleName.split("-");
		return Arrays.asList(split);
	}

	private String stripFileExtension(String ediRuleFileName) {
		// Only a lowercase ".xml" suffix is stripped; any other extension stays in the last part.
		if (ediRuleFileName.endsWith(".xml")) {
			return ediRuleFileName.substring(0, ediRuleFileName.length() - ".xml".length());
		} else {
			return ediRuleFileName;
		}
	}

	private void renameEDIRule(String newRuleName, String oldRuleName) {
		try {
			EDIRuleRenamer renamer = new EDIRuleRenamer();
			renamer.renameRuleFile(newRuleName, oldRuleName);
		} catch (Exception e) {
			IBISMessage.getInstance().showError(getTable(), "Rename failed: " + e.getMessage());
		}
	}

	private String getEDIRuleName(int rowIndex) {
		int modelRowIndex = getTable().convertRowIndexToModel(rowIndex);
		EDIRuleManagementTableRow row = ((EDIRuleManagementTableModel) getTable().getBaseTableModel()).getRow(modelRowIndex);
		return row.getRuleName();
	}
}
