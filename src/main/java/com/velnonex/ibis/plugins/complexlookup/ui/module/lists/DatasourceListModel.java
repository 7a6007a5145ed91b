/*
 * Supplies the list model that holds data source entries and reports their entry class.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.lists;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBMappingTableColumn;

public class DatasourceListModel extends AbstractBaseListModel<AbstractDataSource<? extends DBMappingTableColumn>>
{

  public Class<AbstractDataSource<? extends DBMappingTableColumn>> getEntryClass()
  {
    // The raw Class variable lets the class literal of the generic type be returned as the
    // parameterized Class type, through an unchecked conversion.
    Class c = AbstractDataSource.class;
    return c;
  }
}
