/*
 * Wraps a changed data source so model change listeners can receive it through the shared event
 * type, and getChangedValue hands back the stored reference.
 */
package com.velnonex.ibis.plugins.complexlookup.core.module.model.events;

import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;

/**
 * Data source changed events.
 * 
 */
public class DataSourceChangedEvent extends AbstractComplexLookupTableModelChangeEvent {

  private AbstractDataSource<?> fChangedDataSource;

  /**
   * Constructor.
   * 
   * @param changedDataSource the changed datasource.
   */
  public DataSourceChangedEvent(AbstractDataSource<?> changedDataSource) {
    this.fChangedDataSource = changedDataSource;
  }

  @Override
  public Object getChangedValue() {
    // The result is typed as Object, so callers must cast it back to AbstractDataSource to use it.
    return fChangedDataSource;
  }
}
