/*
 * Table cell renderer that shows the internal portal user name as its localized label and any
 * other user name unchanged; cell values must be Strings.
 */
package com.velnonex.ibis.configuration.repository.content;

import com.velnonex.ibis.configuration.utils.BasePanel;

import javax.swing.table.DefaultTableCellRenderer;

public class UserNameTableCellRenderer extends DefaultTableCellRenderer {

	@Override
	public void setValue(final Object value) {
		setText(getUserName((String) value));
	}

	public static String getUserName(final String userName) {
		return "velnonexISPortalUser@@@intern".equals(userName) ? BasePanel
				.getLangString("velnonexISPortalUser@@@intern") : userName;
	}

}
