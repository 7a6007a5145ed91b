/*
 * A toolbar action that loads database connection settings from an XML file the user chooses. It
 * reads the file through a property handler into a DBConnectionModel and checks that the driver
 * class, URL and username are all set. If any of them is missing, it shows an error and stops.
 * Otherwise it passes the model to the subclass's importDBConnectionSettings, which decides how to
 * apply the settings.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

public abstract class ImportDBConnectionSettingsAction extends AbstractToolsetAction {

	
	public ImportDBConnectionSettingsAction() {		
		super(IBISLookupClient.getLangString("DBDatasourceTable.Import.ConnectionSettings") + "...");
	}

	public void perform(ActionEvent event) throws VelnonexException {
		final IBISFileChooser fileChooser = new IBISFileChooser(IBISLookupClient.getLangString("XMLDatasourceTable.Export.TableData"));
		fileChooser.addChoosableFileFilter(new XmlFileFilter());
		// If the user cancels the open dialog, nothing happens.
		int res = fileChooser.showOpenDialog(BasePanel.myIBISConfigurationSuite);

		if (res == JFileChooser.APPROVE_OPTION) {
			File importFile = fileChooser.getSelectedFile();
			DBConnectionModel model = new DBConnectionModel(new IBISPropertyHandler(importFile));
			// A file that is missing any required property is rejected here, so
			// importDBConnectionSettings only ever receives a model with a driver class, URL and
			// username.
			if (isValid(model) == false) {
				IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, "Select file contains database connection properties!");
				return;
			}
			importDBConnectionSettings(model);
		}
	}
	
	public abstract void importDBConnectionSettings(DBConnectionModel model);
	
	/**
	 * A null model is invalid, and each of the three properties must be set according to
	 * StringUtil.isNotSet. The password and any other properties are not checked.
	 */
	private boolean isValid(DBConnectionModel model) {
		if(model == null) {
			return false;
		}
		
		if(StringUtil.isNotSet(model.getDatabaseDriverClass())) {
			return false;
		}
		if(StringUtil.isNotSet(model.getDatabaseURL())) {
			return false;
		}
		if(StringUtil.isNotSet(model.getDatabaseUsername())) {
			return false;
		}
		return true;
	}
}
