/*
 * Wraps one AbstractGlobalSearch as a Callable so it can run on an executor. It returns a
 * single-entry map from the search's area name to its results.
 */
package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class GlobalSearchCallable implements Callable<Map<String, List<? extends GlobalSearchResult>>> {

  private static final IBISTracer Tracer = IBISTracer.getTracer(ModuleSearch.class);

  private final AbstractGlobalSearch searchObject;

  public GlobalSearchCallable(AbstractGlobalSearch searchObject) {
    this.searchObject = searchObject;
  }

  @Override
  public Map<String, List<? extends GlobalSearchResult>> call() throws Exception {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("global search callable");
    }
    Map<String, List<? extends GlobalSearchResult>> resultMap = new HashMap<>();
    // Exceptions from doSearch are not caught and propagate out of call.
    resultMap.put(searchObject.getGlobalSearchArea(), searchObject.doSearch());
    return resultMap;
  }
}
