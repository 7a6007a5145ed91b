/*
 * A toolbar action that saves database connection settings to an XML file the user chooses.
 * Subclasses supply the property handler and a name. The action is enabled only while a handler
 * exists. perform opens a save dialog, suggests a file name built from the name, and passes the
 * chosen file to the handler's save.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

public abstract class ExportDBConnectionSettingsAction extends AbstractToolsetAction {

	public ExportDBConnectionSettingsAction() {
		super(IBISLookupClient.getLangString("DBDatasourceTable.Export.ConnectionSettings") + "...");
	}

	public void perform(ActionEvent event) throws VelnonexException {
		final IBISFileChooser fileChooser = new IBISFileChooser(IBISLookupClient.getLangString("XMLDatasourceTable.Export.TableData"));

		fileChooser.addChoosableFileFilter(new XmlFileFilter());
		// A file name is suggested only when a name is set. For example, the name "orders" becomes
		// "orders.connection.xml" in the chooser's current directory.
		if (StringUtil.isSet(getName())) {
			final String fileName = getName() + ".connection.xml";
			fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), fileName));
		}

		int res = fileChooser.showSaveDialog(BasePanel.myIBISConfigurationSuite);

		// If the user cancels or the dialog fails, nothing is written.
		if (res == JFileChooser.APPROVE_OPTION) {
			final File exportFile = fileChooser.getSelectedFile();
			exportDataToFile(exportFile);
		}
	}

	@Override
	public boolean canPerform() {
		// This check keeps exportDataToFile from running without a handler to save through.
		return super.canPerform() && getDBPropertyHandler() != null;
	}

	private void exportDataToFile(File exportFile) {
		getDBPropertyHandler().save(exportFile);
	}

	public abstract IBISPropertyHandler getDBPropertyHandler();
    public abstract String getName();

}
