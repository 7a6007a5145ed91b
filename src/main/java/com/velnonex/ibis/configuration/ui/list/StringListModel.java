/*
 * List model holding plain String entries on top of the generic base model.
 */
package com.velnonex.ibis.configuration.ui.list;

public class StringListModel extends AbstractBaseListModel<String>{

	@Override
	public Class<String> getEntryClass() {
		// This class also builds the DataFlavor used to copy and paste entries.
		return String.class;
	}
}
