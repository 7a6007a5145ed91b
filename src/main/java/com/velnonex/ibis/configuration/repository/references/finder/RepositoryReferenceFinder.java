package com.velnonex.ibis.configuration.repository.references.finder;

import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RepositoryReferenceFinder {

    /**
     * find the references of the configured type(s) with the located referenceInfos for the configured repository object(s)
     * @param filter filter specifying the objects for which references shall be found
     * @param resultList list to add the found references
     */
    void findReferences(Filter filter, List<RepositoryReferenceInfo> resultList);

    /**
     * migrate the provided references for the configured repository object(s)
     * @param changedPathsMap map with old paths as key and corresponding new ones as values
     * @param changedUUIDsMap map with old UUIDs as key and corresponding new ones as values
     */
    boolean migrateReferences(Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap);


    class Filter {
        /**
         * With no path, UUID or types and findNested true, every match method of this filter
         * returns true.
         */
        public static final Filter ALL = new Filter(null, null, null, true);

        /**
         * findNested is false, so only the object with exactly this UUID matches and nested
         * objects are not inspected.
         */
        public static Filter createUUIDFilter(String repositoryUUID) {
            return new Filter(null, repositoryUUID, null, false);
        }

        public static Filter createUUIDFilter(String repositoryUUID, Set<RepositoryReferenceInfo.Type> types) {
            return new Filter(null, repositoryUUID, types, false);
        }

        /**
         * Defaults findNested to true, so containers that may hold the requested types are
         * inspected as well.
         */
        public static Filter createTypesFilter(Set<RepositoryReferenceInfo.Type> types) {
            return new Filter(null, null, types, true);
        }

        public static Filter createTypesFilter(Set<RepositoryReferenceInfo.Type> types, boolean findNested) {
            return new Filter(null, null, types, findNested);
        }


        private final String repositoryPath;
        private final String repositoryUUID;
        private final Set<RepositoryReferenceInfo.Type> types;
        private final boolean findNested;

        private Filter(String repositoryPath, String repositoryUUID, Set<RepositoryReferenceInfo.Type> types, boolean findNested) {
            this.repositoryPath = repositoryPath;
            this.repositoryUUID = repositoryUUID;
            this.types = types;
            this.findNested = findNested;
        }

        public boolean isFindNested() {
            return findNested;
        }

        /**
         * A null path, or findNested set, lets every path through so nested objects get inspected.
         * Only otherwise is exact equality required.
         */
        public boolean isPathMatchOrShouldInspectNested(String path) {
            if(this.repositoryPath != null && !this.findNested) {
                return repositoryPath.equals(path);
            }
            return true;
        }

        public boolean isUUIDMatchOrShouldInspectNested(String uuid) {
            if(this.repositoryUUID != null && !this.findNested) {
                return repositoryUUID.equals(uuid);
            }
            return true;
        }

        /**
         * A null types set accepts every type. Without findNested, only the listed types pass.
         * With findNested, containers also pass when XSD is requested, and unit tests always pass.
         */
        public boolean isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type type) {
            if(this.types == null) {
                return true;
            }
            if(!this.findNested) {
                return this.types.contains(type);
            }
            switch(type) {
                case UNSPECIFIED:
                    return this.types.contains(type);
                case BUSINESS_RULE:
                    // business rules may contain XSD references
                    return this.types.contains(type) || this.types.contains(RepositoryReferenceInfo.Type.XSD);
                case UNIT_TEST:
                    // unit tests are always inspected for nested references
                    return true;
                case WSDL:
                    // WSDLs may contain XSD references
                    return this.types.contains(type) || this.types.contains(RepositoryReferenceInfo.Type.XSD);
                default:
                    return this.types.contains(type);
            }
        }

        /**
         * Only the first criterion that is set is checked, in the order path, UUID, types, and
         * findNested is ignored. For example, a UUID filter that also has types matches on the
         * UUID alone, whatever the reference type.
         */
        public boolean isExactMatch(RepositoryReferenceInfo referenceInfo) {
            if(this.repositoryPath != null) {
                return this.repositoryPath.equals(referenceInfo.getRepositoryObjectPath());
            } else if(this.repositoryUUID != null) {
                return this.repositoryUUID.equals(referenceInfo.getRepositoryObjectUUID());
            } else if(this.types != null) {
                return this.types.contains(referenceInfo.getType());
            } else {
                return true;
            }
        }

        public boolean isUUIDFilter() {
            return repositoryUUID != null;
        }
    }
}
