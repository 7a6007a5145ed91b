/*
 * Loads a unit test from its repository file and reports or rewrites the repository objects it
 * points to. createInstance parses the file's input stream into a dom4j document and asks the
 * factory for a model. findReferences walks either a test case (its start file, plus the compare
 * files and schema paths of configured breakpoints) or a test suite (the UUIDs of the test cases
 * it contains). Each non-empty value is passed to the base class, which builds the reference info
 * and applies the filter. migrateReferences walks the same structure and replaces values found in
 * the given maps. When anything changed, it serialises the model back into the shared data
 * wrapper.
 */
package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.AbstractUnitTest;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointCompareValidation;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointSchemaValidation;
import com.velnonex.ibis.server.unittest.model.UnitTestStartFile;
import com.velnonex.ibis.server.unittest.model.UnitTestStartPoint;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.server.unittest.model.UnitTestTestSuite;
import com.velnonex.ibis.server.unittest.model.UnittestTestCaseFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;

/**
 * finder for references inside test cases
 * and for references inside test suites which are collections of test cases
 *
 * - if the test case contains a start point with a start file, the
 *   referenced startFile will be included in the search results
 * - if the test case contains configured breakpoints of type compare
 *   each referenced file will be included in the search results
 * - if the test case contains configured breakpoints of type schema
 *   each referenced xsd will be included in the search results
 */
public class InsideUnitTestFinder extends BaseInsideRepositoryObjectFinder {

    /**
     * Shared by all instances; it traces load failures at debug level, each migrated reference,
     * and write-back failures as warnings.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(InsideUnitTestFinder.class);


    /**
     * Returns null instead of throwing when the file cannot be turned into a unit test, so callers
     * must check for null. The same data wrapper is kept by the finder, and migrateReferences
     * later writes the changed XML back into it.
     */
    public static InsideUnitTestFinder createInstance(FinderContext finderContext,
                                                      RepositoryObject repositoryObject,
                                                      RepositoryDataWrapper dataWrapper) {

        AbstractUnitTest unittest = null;
        try {
            // A VelnonexException from parsing or from the factory ends up in the catch below, and
            // unittest then stays null.
            Document testCaseDocument = XmlUtil.getDocument(dataWrapper.getRepositoryFileInputStream());
            unittest = UnittestTestCaseFactory.getInstance(testCaseDocument);
        } catch (VelnonexException e) {
            // Only a debug trace is written, so a broken test file just yields no finder and no
            // references.
            Tracer.debug("createInsideUnitTestFinder() error loading unit test: "+e.getMessage());
        }
        // Covers both a thrown VelnonexException and a factory that returns null.
        if (unittest == null) {
            return null;
        }
        return new InsideUnitTestFinder(finderContext,unittest,repositoryObject,dataWrapper);
    }

    /**
     * The parsed model. findReferences only reads it, while migrateReferences changes it in place
     * before writing it back as XML.
     */
    private final AbstractUnitTest unitTest;

    public InsideUnitTestFinder(FinderContext finderContext,
                                AbstractUnitTest unitTest,
                                RepositoryObject repositoryObject,
                                RepositoryDataWrapper dataWrapper) {
        // The base finder records this object as a UNIT_TEST source and keeps the repository
        // object and data wrapper. The helpers below and the write-back in migrateReferences use
        // these.
        super(finderContext,repositoryObject,dataWrapper,
                RepositoryReferenceInfo.Type.UNIT_TEST);
        this.unitTest = unitTest;
    }

    @Override
    public void findReferences(RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {

        // Dispatches on the concrete model kind; any other AbstractUnitTest subtype reports
        // nothing.
        if (this.unitTest instanceof UnitTestTestCase) {
            UnitTestTestCase testCase = (UnitTestTestCase) this.unitTest;
            findReferencesInTestCase(testCase,filter,resultList);
        }
        else if (this.unitTest instanceof UnitTestTestSuite) {
            UnitTestTestSuite testSuite = (UnitTestTestSuite) this.unitTest;
            findReferencesInTestSuite(testSuite,filter,resultList);
        }
    }

    /**
     * Each suite entry is a test case UUID and is reported with type UNIT_TEST. For example, a
     * suite listing three UUIDs adds up to three entries, fewer if some are empty or rejected by
     * the filter.
     */
    private void findReferencesInTestSuite(UnitTestTestSuite testSuite, RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {
        List<String> testCases = testSuite.getTestcaseList();
        for (String testCaseUUID : testCases) {
            addUUID(testCaseUUID, RepositoryReferenceInfo.Type.UNIT_TEST,filter,resultList);
        }
    }

    /**
     * The start file and compare files are identified by UUID and reported as UNSPECIFIED, because
     * the test case does not say what kind of object they are. Schema validations carry a
     * repository path and are reported as XSD.
     */
    private void findReferencesInTestCase(UnitTestTestCase testCase, RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {

        // Both presence checks guard the getters, so a test case without a start point, or a start
        // point without a file, adds nothing.
        if (testCase.hasStartPoint()) {
            UnitTestStartPoint startPoint = testCase.getStartPoint();
            if (startPoint.hasStartFile()) {
                UnitTestStartFile startFile = startPoint.getStartFile();
                String startFileUUID = startFile.getUUID();
                addUUID(startFileUUID, RepositoryReferenceInfo.Type.UNSPECIFIED, filter, resultList);
            }
        }
        if (testCase.hasBreakPoints()) {
            List<UnitTestBreakPoint> breakPoints = testCase.getBreakPoints();
            for (UnitTestBreakPoint breakPoint : breakPoints) {
                // Unconfigured breakpoints are skipped entirely, even if they still carry
                // comparison or schema entries.
                if (breakPoint.isConfigured()) {
                    // The compare and schema checks are independent, so a breakpoint validated
                    // both ways reports its compare UUIDs and its schema paths.
                    if (breakPoint.isValidationByCompare()) {
                        List<UnitTestBreakPointCompareValidation> comparison = breakPoint.getComparison();
                        for (UnitTestBreakPointCompareValidation compare : comparison) {
                            String compareUUID = compare.getUUID();
                            addUUID(compareUUID, RepositoryReferenceInfo.Type.UNSPECIFIED, filter, resultList);
                        }
                    }
                    if (breakPoint.isValidationBySchema()) {
                        // add xsd references
                        List<UnitTestBreakPointSchemaValidation> schemaReferences = breakPoint.getSchemaReferences();
                        for (UnitTestBreakPointSchemaValidation schemaReference : schemaReferences) {
                            String schemaPath = schemaReference.getRepositoryPath();
                            addPath(schemaPath, RepositoryReferenceInfo.Type.XSD, filter, resultList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unset paths are dropped by the StringUtil.isSet check. Any pathType can be passed even
     * though the parameter is named for schemas, and the filter still decides whether the entry is
     * kept.
     */
    private void addPath(String schemaPath, RepositoryReferenceInfo.Type pathType, RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {
        if (StringUtil.isSet(schemaPath)) {
            RepositoryReferenceInfo containedUnitTestRefInfo = createRepositoryReferenceInfoWithPath(schemaPath,pathType);
            addToResultListIfApplicable(containedUnitTestRefInfo, filter, resultList);
        }
    }

    /**
     * Same as addPath but for UUID references; unset UUIDs never reach the base class.
     */
    private void addUUID(String repositoryUUID, RepositoryReferenceInfo.Type uuidType, RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {
        if (StringUtil.isSet(repositoryUUID)) {
            RepositoryReferenceInfo containedUnitTestRefInfo = createRepositoryReferenceInfoWithUUID(repositoryUUID,uuidType);
            addToResultListIfApplicable(containedUnitTestRefInfo,filter,resultList);
        }
    }

    /**
     * Changes the loaded unit test in place. The walk mirrors findReferences, so every reference
     * reported there can be migrated here. UUID references are looked up in changedUUIDsMap and
     * schema paths in changedPathsMap, by exact string key. Returns true if at least one value was
     * replaced and the changed unit test was written back.
     */
    @Override
    public boolean migrateReferences(Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {

        // Becomes true on the first replacement and also decides whether the model is written back
        // at the end.
        boolean changed = false;

        if (this.unitTest instanceof UnitTestTestCase) {
            UnitTestTestCase testCase = (UnitTestTestCase) this.unitTest;
            if (testCase.hasStartPoint()) {
                UnitTestStartPoint startPoint = testCase.getStartPoint();
                if (startPoint.hasStartFile()) {
                    UnitTestStartFile startFile = startPoint.getStartFile();
                    String startFileUUID = startFile.getUUID();
                    if (StringUtil.isSet(startFileUUID)) {
                        // Lookup is by exact string key, so a UUID missing from the map is left
                        // unchanged.
                        if (changedUUIDsMap.containsKey(startFileUUID)) {
                            startFile.setUUID(changedUUIDsMap.get(startFileUUID));
                            changed = true;
                            Tracer.debug("migrateReferences() migrated start point reference in test case "+getRepositoryObject().getPath());
                        }
                    }
                }
            }
            if (testCase.hasBreakPoints()) {
                List<UnitTestBreakPoint> breakPoints = testCase.getBreakPoints();
                for (UnitTestBreakPoint breakPoint : breakPoints) {
                    if (breakPoint.isConfigured()) {
                        if (breakPoint.isValidationByCompare()) {
                            List<UnitTestBreakPointCompareValidation> comparison = breakPoint.getComparison();
                            for (UnitTestBreakPointCompareValidation compare : comparison) {
                                String compareUUID = compare.getUUID();
                                // Compare files are looked up in the UUID map, matching how
                                // findReferences reports them by UUID.
                                if (StringUtil.isSet(compareUUID) && changedUUIDsMap.containsKey(compareUUID)) {
                                    compare.setUUID(changedUUIDsMap.get(compareUUID));
                                    changed = true;
                                    Tracer.debug("migrateReferences() migrated comparison reference in test case "+getRepositoryObject().getPath());
                                }
                            }
                        }
                        if (breakPoint.isValidationBySchema()) {
                            // migrate xsd references
                            List<UnitTestBreakPointSchemaValidation> schemaReferences = breakPoint.getSchemaReferences();
                            for (UnitTestBreakPointSchemaValidation schemaReference : schemaReferences) {
                                String schemaPath = schemaReference.getRepositoryPath();
                                // Schema references are matched against the path map, not the UUID
                                // map, because they are stored as repository paths.
                                if (StringUtil.isSet(schemaPath) && changedPathsMap.containsKey(schemaPath)) {
                                    schemaReference.setRepositoryPath(changedPathsMap.get(schemaPath));
                                    changed = true;
                                    Tracer.debug("migrateReferences() migrated schema reference in test case "+getRepositoryObject().getPath());
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (this.unitTest instanceof UnitTestTestSuite) {
            UnitTestTestSuite testSuite = (UnitTestTestSuite) this.unitTest;
            // A separate flag, so setTestCases is called only when at least one entry was actually
            // replaced.
            boolean testCasesUUIDsChanged = false;
            List<String> testCases = testSuite.getTestcaseList();
            // Rebuilds the list in its original order, keeping unchanged UUIDs, instead of editing
            // the list returned by the suite. For example, [a, b, c] with the map {b→x} becomes
            // [a, x, c].
            List<String> newUUIDsList = new ArrayList<String>(testCases.size());
            for (String testCaseUUID : testCases) {
                // Entries are matched exactly as stored; there is no isSet check on this path.
                if (changedUUIDsMap.containsKey(testCaseUUID)) {
                    newUUIDsList.add(changedUUIDsMap.get(testCaseUUID));
                    Tracer.debug("migrateReferences() migrated UUID in list of contained test cases in test suite "+getRepositoryObject().getPath());
                    testCasesUUIDsChanged = true;
                }
                else {
                    newUUIDsList.add(testCaseUUID);
                }
            }
            if (testCasesUUIDsChanged) {
                // The whole list is replaced at once with the rebuilt copy.
                testSuite.setTestCases(newUUIDsList);
                changed = true;
            }
        }

        if (changed) {
            // test case definition has changed, save it to the repository data wrapper
            try {
                // Writes the changed model back as XML into the data wrapper; without this step
                // the new values exist only in the in-memory unit test. If serialising fails, it
                // is traced and the method then returns false.
                this.getRepositoryDataWrapper().setRepositoryFileInputStream(XmlUtil.documentToInputStream(this.unitTest.asXML()));
            } catch (VelnonexException e) {
                Tracer.warn("migrateReferences() error setting RepositoryFileInputStream: "+e.getMessage());
                // Reset so the caller does not treat an unsaved migration as done; the in-memory
                // model still holds the new values.
                changed = false;
            }
        }

        // True only if at least one value was replaced and writing back to the data wrapper
        // succeeded.
        return changed;
    }
}
