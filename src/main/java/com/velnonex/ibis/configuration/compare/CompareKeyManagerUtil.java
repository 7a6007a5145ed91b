/*
 * Turns a key-manager comparison response into a map from module name to a map from property name
 * to rows that pair a local and a remote value. The response root carries SourceData and
 * TargetData, whose texts are themselves XML; each parsed root lists modules, each module's first
 * child element is passed over, and every following child is an entry with owner, tag, url, type,
 * validity and property children. Modules are paired by position, and in modules of equal name the
 * entries are paired by position too, giving two-sided rows; everything else becomes one-sided
 * rows with an empty opposite value. The put helpers merge one-sided rows with rows already stored
 * under the same module and property name, so a value found on one side can fill the blank left by
 * the other.
 */
package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class CompareKeyManagerUtil {

    private static final IBISTracer TRACER = IBISTracer.getTracer(CompareKeyManagerUtil.class);
    /**
     * Language keys for the six row labels, resolved through BasePanel.getLangString; the merge
     * helpers later match rows by the resolved label text, not by these keys.
     */
    private static final String OWNER = "is_owner";
    private static final String TAG = "is_tag";
    private static final String URL = "is_URL";
    private static final String MODULE_TYPE = "ModuleType";
    private static final String KEY_VALIDITY = "is_validity";
    private static final String PROPERTY = "is_propertyName";

    /**
     * Only VelnonexException is caught, whether from this parse or the inner ones; it is logged
     * and yields an empty map, while runtime failures such as a non-numeric validity reach the
     * caller.
     */
    public static Map<String, Map<String, List<CompareResult>>> getKeyManagerInfo(String remoteResult) {

        try {
            Document xmlDocument = XmlUtil.getDocument(new StringReader(remoteResult));
            Element keyCompareInfo = xmlDocument.getRootElement();
            return getExtractKeyManagerDetails(keyCompareInfo);
        } catch (VelnonexException e) {
            TRACER.error("Error while parsing KeyManager response :" + e.getMessage());
            return new HashMap<>();
        }

    }

    private static Map<String, Map<String, List<CompareResult>>> getExtractKeyManagerDetails(Element keyCompareInfo) throws VelnonexException {
        List<CompareResult> results;
        Map<String, Map<String, List<CompareResult>>> keyManagerInfo = new HashMap<>();
        Element sourceDataBack = keyCompareInfo.element("SourceData");
        Element targetDataback = keyCompareInfo.element("TargetData");

        // Both inner texts must be present and well-formed XML, and each is parsed into its own
        // document whose root children are the modules.
        Document xmlDocument = XmlUtil.getDocument(new StringReader(sourceDataBack.getText()));
        Element sourceData = xmlDocument.getRootElement();
        xmlDocument = XmlUtil.getDocument(new StringReader(targetDataback.getText()));
        Element targetData = xmlDocument.getRootElement();

        Iterator<Element> sourceIterator = sourceData.elementIterator();
        Iterator<Element> targetIterator = targetData.elementIterator();


        // Modules are paired by position until either list runs out, so equal module names at
        // different positions meet only through the merging in the put helpers, which key on the
        // module name. Leftover modules on the longer side are handled by the two loops after this
        // one.
        while (sourceIterator.hasNext() && targetIterator.hasNext()) {
            Element sourceModuleName = sourceIterator.next();
            Element targetModuleName = targetIterator.next();
            // Same name: entries are compared inside this module. Different names: each module is
            // stored separately under its own name.
            if (sourceModuleName.element("modulename").getText().equals(targetModuleName.element("modulename").getText())) {
                Iterator<Element> sourceValueIterator = sourceModuleName.elementIterator();
                Iterator<Element> targetValueIterator = targetModuleName.elementIterator();
                Map<String, List<CompareResult>> compareResults = new HashMap<>();
                // next() for first elements of source and target data
                if (sourceValueIterator.hasNext() && targetValueIterator.hasNext()) {
                    sourceValueIterator.next();
                    targetValueIterator.next();

                }

                // Entries are paired by position as well. When the property names differ, both
                // entries are stored one-sided and merged with rows already stored under the same
                // name. A repeated property name replaces the earlier rows.
                while (sourceValueIterator.hasNext() && targetValueIterator.hasNext()) {
                    Element sourceValue = sourceValueIterator.next();
                    Element targetValue = targetValueIterator.next();
                    // Equal property text builds six two-sided rows in one list, each flagged
                    // similar only when both raw texts match.
                    if (sourceValue.element("property").getText().equals(targetValue.element("property").getText())) {
                        results = new ArrayList<>();
                        addKeyManagerDetail(sourceValue, targetValue, results);
                        compareResults.put(sourceValue.element("property").getText(), results);

                    } else {
                        List<CompareResult> sourceResults = new ArrayList<>();
                        addKeyManagerDetailSource(sourceValue, sourceResults);
                        putMergedResults(compareResults, sourceValue.element("property").getText(), sourceResults);
                        List<CompareResult> targetResults = new ArrayList<>();
                        addKeyManagerDetailTarget(targetValue, targetResults);
                        putMergedResults(compareResults, targetValue.element("property").getText(), targetResults);


                    }

                }

                // Source entries left once the target entries run out become local-only rows,
                // merged so that a target row stored earlier under the same property can fill
                // their remote side.
                while (sourceValueIterator.hasNext()) {
                    Element sourceValue = sourceValueIterator.next();
                    results = new ArrayList<>();
                    addKeyManagerDetailSource(sourceValue, results);
                    putMergedResults(compareResults, sourceValue.element("property").getText(), results);
                }
                // The target iterator may still hold entries; the helper turns them into
                // remote-only rows and then stores this map under the module name.
                putTargetKeyManagerDetails(keyManagerInfo, sourceModuleName, targetValueIterator, compareResults);
            } else {

                // Fresh iterators start at each module's first child, which both put helpers skip
                // themselves.
                Iterator<Element> sourceValueIterator = sourceModuleName.elementIterator();
                Iterator<Element> targetValueIterator = targetModuleName.elementIterator();
                Map<String, List<CompareResult>> sourceCompareResults = new HashMap<>();

                // Source is stored first, then target. Both stores merge with any entry under the
                // same name.
                putSourceKeyManagerDetails(keyManagerInfo, sourceModuleName, sourceValueIterator, sourceCompareResults);
                putInitialTargetKeyManagerDetails(keyManagerInfo, targetModuleName, targetValueIterator);

            }


        }


        // Source modules beyond the length of the target list are stored as local-only rows or
        // merged into a same-named module stored earlier.
        while (sourceIterator.hasNext()) {
            Element sourceModuleName = sourceIterator.next();
            Iterator<Element> sourceValueIterator = sourceModuleName.elementIterator();
            Map<String, List<CompareResult>> compareResults = new HashMap<>();
            putSourceKeyManagerDetails(keyManagerInfo, sourceModuleName, sourceValueIterator, compareResults);


        }

        // Target modules beyond the length of the source list are handled the same way with
        // remote-only rows.
        while (targetIterator.hasNext()) {
            Element targetModuleName = targetIterator.next();
            Iterator<Element> targetValueIterator = targetModuleName.elementIterator();

            putInitialTargetKeyManagerDetails(keyManagerInfo, targetModuleName, targetValueIterator);
        }

        return keyManagerInfo;

    }

    /**
     * Adds the remaining target entries as remote-only rows, then stores the map under this
     * module's name, merging with any existing entry.
     */
    private static void putTargetKeyManagerDetails(Map<String, Map<String, List<CompareResult>>> keyManagerInfo, Element sourceModuleName, Iterator<Element> targetValueIterator, Map<String, List<CompareResult>> compareResults) {
        List<CompareResult> results;
        while (targetValueIterator.hasNext()) {
            Element targetValue = targetValueIterator.next();
            results = new ArrayList<>();
            addKeyManagerDetailTarget(targetValue, results);
            putMergedResults(compareResults, targetValue.element("property").getText(), results);
        }

        // For a property present in both maps, the earlier stored rows win: putMergedResults fills
        // their blanks from the new rows and then puts the stored list back. Example: a stored
        // owner row with local A and empty remote, and a new owner row with empty local and remote
        // B; the stored row becomes A and B with similar false, and it replaces the new list.
        Map<String, List<CompareResult>> existing = keyManagerInfo.get(sourceModuleName.element("modulename").getText());
        if (existing != null) {
            for (Map.Entry<String, List<CompareResult>> entry : existing.entrySet()) {
                putMergedResults(compareResults, entry.getKey(), entry.getValue());
            }
        }
        // Properties found only in the new map keep their new rows, and this combined map replaces
        // the module's earlier entry.
        keyManagerInfo.put(sourceModuleName.element("modulename").getText(), compareResults);
    }

    /**
     * Stores the rows under the property name, filling their blank values from rows already
     * stored under that name.
     */
    private static void putMergedResults(Map<String, List<CompareResult>> compareResults, String name, List<CompareResult> results) {
        List<CompareResult> stored = compareResults.get(name);
        if (stored != null) {
            for (CompareResult row : results) {
                for (CompareResult storedRow : stored) {
                    // Rows are matched by their resolved label, so values pass only between rows
                    // of the same kind, such as owner with owner.
                    if (!storedRow.getCompareName().equals(row.getCompareName())) {
                        continue;
                    }
                    // Only blank sides are filled, and similarity is recomputed from the texts
                    // after each fill. Example: a row with empty local and remote x, and a stored
                    // row with local x; the row becomes x and x, and similar turns true.
                    if (StringUtil.isNotSet(row.getLocalResult())) {
                        row.setLocalResult(storedRow.getLocalResult());
                        row.setSimilar(row.getLocalResult().equals(row.getRemoteResult()));
                    }
                    if (StringUtil.isNotSet(row.getRemoteResult())) {
                        row.setRemoteResult(storedRow.getRemoteResult());
                        row.setSimilar(row.getLocalResult().equals(row.getRemoteResult()));
                    }
                }
            }
        }
        // The given list replaces the stored one in every case, so stored rows whose labels are
        // missing from it are dropped.
        compareResults.put(name, results);
    }

    /**
     * Stores local-only rows for one source module under its name. With no entry for that name the
     * new map is stored as it is. Otherwise each property in both maps keeps the source rows, with
     * blanks filled from the stored rows; putTargetKeyManagerDetails does the opposite and keeps
     * the stored rows.
     */
    private static void putSourceKeyManagerDetails(Map<String, Map<String, List<CompareResult>>> keyManagerInfo, Element sourceModuleName, Iterator<Element> sourceValueIterator, Map<String, List<CompareResult>> sourceCompareResults) {
        List<CompareResult> sourceResults;
        // Passes over the module's first child element, as the paired path does, so it never
        // becomes an entry.
        if (sourceValueIterator.hasNext()) {
            sourceValueIterator.next();
        }

        while (sourceValueIterator.hasNext()) {
            Element sourceValue = sourceValueIterator.next();
            sourceResults = new ArrayList<>();
            addKeyManagerDetailSource(sourceValue, sourceResults);
            // Repeated property names in one module overwrite, so the last entry's rows are kept.
            sourceCompareResults.put(sourceValue.element("property").getText(), sourceResults);
        }
        if (keyManagerInfo.get(sourceModuleName.element("modulename").getText()) == null) {
            keyManagerInfo.put(sourceModuleName.element("modulename").getText(), sourceCompareResults);
        } else {
            Map<String, List<CompareResult>> info = keyManagerInfo.get(sourceModuleName.element("modulename").getText());
            Map<String, List<CompareResult>> mergedData = new HashMap<>();
            // Names of the stored entry come first; source-only names are added after the loop.
            for (String name : info.keySet()) {
                List<CompareResult> mergecompareResult = new ArrayList<>();
                List<CompareResult> compareResult = sourceCompareResults.get(name);
                // Stored properties the source lacks are carried over unchanged.
                if (compareResult == null) {
                    mergedData.put(name, info.get(name));
                    continue;
                }
                for (CompareResult com1 : compareResult) {
                    for (CompareResult com11 : info.get(name)) {
                        // A stored row fills only a blank side of the source row with the same
                        // label, and similarity is then recomputed from the texts.
                        if (StringUtil.isNotSet(com1.getLocalResult()) && com11.getCompareName().equals(com1.getCompareName())) {
                            com1.setLocalResult(com11.getLocalResult());
                            com1.setSimilar(com1.getLocalResult().equals(com1.getRemoteResult()));
                        }
                        if (StringUtil.isNotSet(com1.getRemoteResult()) && com11.getCompareName().equals(com1.getCompareName())) {
                            com1.setRemoteResult(com11.getRemoteResult());
                            com1.setSimilar(com1.getLocalResult().equals(com1.getRemoteResult()));
                        }
                    }
                    mergecompareResult.add(com1);
                }
                // The merged list goes through CompareResultUtil.sortEmptyValueLast, and the list
                // it returns is what gets stored.
                mergedData.put(name, CompareResultUtil.sortEmptyValueLast(mergecompareResult));
            }
            for (Map.Entry<String, List<CompareResult>> entry : sourceCompareResults.entrySet()) {
                // putIfAbsent leaves the merged lists for shared names in place and adds only the
                // source-only properties.
                mergedData.putIfAbsent(entry.getKey(), entry.getValue());
            }
            keyManagerInfo.put(sourceModuleName.element("modulename").getText(), mergedData);
        }
    }

    /**
     * Stores remote-only rows for one target module: skips its first child element, then lets
     * putTargetKeyManagerDetails build the rows into a fresh map and merge them with any entry
     * already stored under the module name.
     */
    private static void putInitialTargetKeyManagerDetails(Map<String, Map<String, List<CompareResult>>> keyManagerInfo, Element targetModuleName, Iterator<Element> targetValueIterator) {
        Map<String, List<CompareResult>> targetCompareResults = new HashMap<>();
        if (targetValueIterator.hasNext()) {
            targetValueIterator.next();
        }
        putTargetKeyManagerDetails(keyManagerInfo, targetModuleName, targetValueIterator, targetCompareResults);
    }

    /**
     * Builds the six two-sided rows for a matched pair in a fixed order: owner, tag, url, module
     * type, validity and property. Each row's similar flag compares the raw texts of the same
     * child in both entries, so every one of these children must be present in both.
     */
    private static void addKeyManagerDetail(Element sourceKeyManager, Element targetKeyManager, List<CompareResult> compareResults) {
        CompareResult owner = new CompareResult();
        owner.setCompareName(BasePanel.getLangString(OWNER));
        owner.setLocalResult(sourceKeyManager.element("owner").getText());
        owner.setRemoteResult(targetKeyManager.element("owner").getText());
        owner.setSimilar(sourceKeyManager.element("owner").getText().equals(targetKeyManager.element("owner").getText()));
        compareResults.add(owner);
        CompareResult tag = new CompareResult();
        tag.setCompareName(BasePanel.getLangString(TAG));
        tag.setLocalResult(sourceKeyManager.element("tag").getText());
        tag.setRemoteResult(targetKeyManager.element("tag").getText());
        tag.setSimilar(sourceKeyManager.element("tag").getText().equals(targetKeyManager.element("tag").getText()));
        compareResults.add(tag);
        CompareResult url = new CompareResult();
        url.setCompareName(BasePanel.getLangString(URL));
        url.setLocalResult(sourceKeyManager.element("url").getText());
        url.setRemoteResult(targetKeyManager.element("url").getText());
        url.setSimilar(sourceKeyManager.element("url").getText().equals(targetKeyManager.element("url").getText()));
        compareResults.add(url);
        CompareResult moduleType = new CompareResult();
        moduleType.setCompareName(BasePanel.getLangString(MODULE_TYPE));
        moduleType.setLocalResult(sourceKeyManager.element("type").getText());
        moduleType.setRemoteResult(targetKeyManager.element("type").getText());
        moduleType.setSimilar(sourceKeyManager.element("type").getText().equals(targetKeyManager.element("type").getText()));
        compareResults.add(moduleType);
        CompareResult validity = new CompareResult();
        validity.setCompareName(BasePanel.getLangString(KEY_VALIDITY));
        // The validity text is read as milliseconds since the epoch and shown as day, unpadded
        // month and year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/M/yyy");
        // Similarity is judged on the raw millisecond text before formatting, so two values on the
        // same day but at different times show equal dates yet are flagged as different. A
        // non-numeric value makes Long.parseLong throw NumberFormatException.
        validity.setSimilar(sourceKeyManager.element("validity").getText().equals(targetKeyManager.element("validity").getText()));
        validity.setLocalResult(dateFormat.format(new Date(Long.parseLong(sourceKeyManager.element("validity").getText()))));
        validity.setRemoteResult(dateFormat.format(new Date(Long.parseLong(targetKeyManager.element("validity").getText()))));
        compareResults.add(validity);
        CompareResult property = new CompareResult();
        property.setCompareName(BasePanel.getLangString(PROPERTY));
        property.setLocalResult(sourceKeyManager.element("property").getText());
        property.setRemoteResult(targetKeyManager.element("property").getText());
        property.setSimilar(sourceKeyManager.element("property").getText().equals(targetKeyManager.element("property").getText()));
        compareResults.add(property);

        CompareResultUtil.sortEmptyValueLast(compareResults);

    }

    /**
     * Builds the same six rows for an entry found only in the source: values go to the local side,
     * the remote side is an empty string and similar is false. These empty sides are what the
     * merge helpers may fill later.
     */
    private static void addKeyManagerDetailSource(Element keyManager, List<CompareResult> compareResults) {
        CompareResult owner = new CompareResult();
        owner.setCompareName(BasePanel.getLangString(OWNER));
        owner.setLocalResult(keyManager.element("owner").getText());
        owner.setRemoteResult("");
        owner.setSimilar(false);
        compareResults.add(owner);
        CompareResult tag = new CompareResult();
        tag.setCompareName(BasePanel.getLangString(TAG));
        tag.setLocalResult(keyManager.element("tag").getText());
        tag.setRemoteResult("");
        tag.setSimilar(false);
        compareResults.add(tag);
        CompareResult url = new CompareResult();
        url.setCompareName(BasePanel.getLangString(URL));
        url.setLocalResult(keyManager.element("url").getText());
        url.setRemoteResult("");
        url.setSimilar(false);
        compareResults.add(url);
        CompareResult moduleType = new CompareResult();
        moduleType.setCompareName(BasePanel.getLangString(MODULE_TYPE));
        moduleType.setLocalResult(keyManager.element("type").getText());
        moduleType.setRemoteResult("");
        moduleType.setSimilar(false);
        compareResults.add(moduleType);
        CompareResult validity = new CompareResult();
        validity.setCompareName(BasePanel.getLangString(KEY_VALIDITY));
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/M/yyy");
        validity.setSimilar(false);
        validity.setLocalResult(dateFormat.format(new Date(Long.parseLong(keyManager.element("validity").getText()))));
        validity.setRemoteResult("");
        compareResults.add(validity);
        CompareResult property = new CompareResult();
        property.setCompareName(BasePanel.getLangString(PROPERTY));
        property.setLocalResult(keyManager.element("property").getText());
        property.setRemoteResult("");
        property.setSimilar(false);
        compareResults.add(property);

        CompareResultUtil.sortEmptyValueLast(compareResults);

    }

    /**
     * Mirror of the source builder for an entry found only in the target: values go to the remote
     * side and the local side is left empty.
     */
    private static void addKeyManagerDetailTarget(Element keyManager, List<CompareResult> compareResults) {
        CompareResult owner = new CompareResult();
        owner.setCompareName(BasePanel.getLangString(OWNER));
        owner.setRemoteResult(keyManager.element("owner").getText());
        owner.setLocalResult("");
        owner.setSimilar(false);
        compareResults.add(owner);
        CompareResult tag = new CompareResult();
        tag.setCompareName(BasePanel.getLangString(TAG));
        tag.setRemoteResult(keyManager.element("tag").getText());
        tag.setLocalResult("");
        tag.setSimilar(false);
        compareResults.add(tag);
        CompareResult url = new CompareResult();
        url.setCompareName(BasePanel.getLangString(URL));
        url.setRemoteResult(keyManager.element("url").getText());
        url.setLocalResult("");
        url.setSimilar(false);
        compareResults.add(url);
        CompareResult moduleType = new CompareResult();
        moduleType.setCompareName(BasePanel.getLangString(MODULE_TYPE));
        moduleType.setRemoteResult(keyManager.element("type").getText());
        moduleType.setLocalResult("");
        moduleType.setSimilar(false);
        compareResults.add(moduleType);
        CompareResult validity = new CompareResult();
        validity.setCompareName(BasePanel.getLangString(KEY_VALIDITY));
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/M/yyy");
        validity.setSimilar(false);
        validity.setRemoteResult(dateFormat.format(new Date(Long.parseLong(keyManager.element("validity").getText()))));
        validity.setLocalResult("");
        compareResults.add(validity);
        CompareResult property = new CompareResult();
        property.setCompareName(BasePanel.getLangString(PROPERTY));
        property.setRemoteResult(keyManager.element("property").getText());
        property.setLocalResult("");
        property.setSimilar(false);
        compareResults.add(property);

        CompareResultUtil.sortEmptyValueLast(compareResults);

    }
}
