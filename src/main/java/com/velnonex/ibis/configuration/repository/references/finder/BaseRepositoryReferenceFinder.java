/*
 * Shared base for reference finders: subclasses implement findReferences and migrateReferences and
 * pass each reference they find to addToResultListIfApplicable. That method adds the reference
 * when the filter matches it exactly. If the filter asks for nested results, it also builds a
 * finder for the referenced object, which appends into the same result list, so the search
 * recurses. The result list also records visited repository files: a file reference whose path or
 * UUID is already listed is not searched again, which stops endless cycles.
 */
package com.velnonex.ibis.configuration.repository.references.finder;

import com.velnonex.ibis.configuration.repository.references.finder.specific.BaseInsideRepositoryObjectFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInRepositoryFileInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.List;
import java.util.Map;

public abstract class BaseRepositoryReferenceFinder implements RepositoryReferenceFinder {

  private static final IBISTracer Tracer = IBISTracer.getTracer(BaseRepositoryReferenceFinder.class);

  private final FinderContext finderContext;

  public BaseRepositoryReferenceFinder(FinderContext finderContext) {
    super();
    this.finderContext = finderContext;
  }

  protected void addToResultListIfApplicable(RepositoryReferenceInfo foundReference,
                                             RepositoryReferenceFinder.Filter filter,
                                             List<RepositoryReferenceInfo> resultList) {
    // The already-listed check must run before the exact-match add below; run afterwards, it would
    // find the reference itself and never recurse.
    boolean needToFindNested = filter.isFindNested();
    if (needToFindNested
        && foundReference instanceof RepositoryReferenceInRepositoryFileInfo
        && isFoundReferenceAlreadyInList((RepositoryReferenceInRepositoryFileInfo) foundReference, resultList)) {
      Tracer.debug("addToResultListIfApplicable() skipping nested search: foundReference '" + foundReference + "' is already in list");
      needToFindNested = false;
    }
    // Adding and recursing are independent, so a reference that fails the exact match can still
    // have its nested references searched.
    if (filter.isExactMatch(foundReference)) {
      resultList.add(foundReference);
    }
    if (needToFindNested) {
      findNestedReferences(foundReference, filter, resultList);
    }
  }

  private void findNestedReferences(RepositoryReferenceInfo foundReference,
                                    RepositoryReferenceFinder.Filter filter,
                                    List<RepositoryReferenceInfo> resultList) {
    RepositoryReferenceFinder finder = BaseInsideRepositoryObjectFinder.createRepositoryReferenceFinder(getFinderContext(), foundReference);
    // When the factory returns null for this reference, nothing inside it is searched.
    if (finder != null) {
      finder.findReferences(filter, resultList);
    }
  }

  /**
   * Compares the path first, then the UUID, only against listed file references. A reference with
   * neither path nor UUID is never seen as listed. Example: a found file at a/b.xsd matches a
   * listed file at a/b.xsd even if their UUIDs differ.
   */
  private boolean isFoundReferenceAlreadyInList(RepositoryReferenceInRepositoryFileInfo foundReference, List<RepositoryReferenceInfo> resultList) {
    if (foundReference.getRepositoryObjectPath() != null) {
      for (RepositoryReferenceInfo refInCallStack : resultList) {
        if (refInCallStack instanceof RepositoryReferenceInRepositoryFileInfo
            && foundReference.getRepositoryObjectPath().equals(refInCallStack.getRepositoryObjectPath())) {
          return true;
        }
      }
    }
    if (foundReference.getRepositoryObjectUUID() != null) {
      for (RepositoryReferenceInfo refInCallStack : resultList) {
        if (refInCallStack instanceof RepositoryReferenceInRepositoryFileInfo
            && foundReference.getRepositoryObjectUUID().equals(refInCallStack.getRepositoryObjectUUID())) {
          return true;
        }
      }
    }
    return false;
  }

  protected final FinderContext getFinderContext() {
    return finderContext;
  }

  public abstract void findReferences(Filter filter, List<RepositoryReferenceInfo> resultList);

  public abstract boolean migrateReferences(Map<String, String> changedPathsMap, Map<String, String> changedUuidsMap);

}
