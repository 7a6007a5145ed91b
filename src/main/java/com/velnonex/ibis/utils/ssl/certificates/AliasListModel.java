package com.velnonex.ibis.utils.ssl.certificates;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;

/**
 * List model that holds alias strings and reports String as its entry class.
 */
public class AliasListModel extends AbstractBaseListModel<String> {

	@Override
	public Class<String> getEntryClass() {
		return String.class;
	}

}
