/*
 * Typed list model whose getEntryClass reports AbstractDataSource as the type of its entries.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.lists;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;

public class DataSourceListModel extends AbstractBaseListModel<AbstractDataSource> {

	@Override
	public Class<AbstractDataSource> getEntryClass() {
		return AbstractDataSource.class;
	}

}
