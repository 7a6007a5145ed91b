/*
 * Runs a global search described by an XML request across several areas at once and returns the
 * combined matches as XML. createGlobalSearchObjects turns each SearchArea element into a search
 * object through the factory and gives it the caller's identity and resolved groups.
 * initParallelSearch runs every object on a thread pool and merges their maps, keeping only
 * non-empty result lists. Request and area errors propagate as VelnonexException, while
 * interruption or a failed task leaves the serialized map empty.
 */
package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.dom4j.Element;

/**
 * Helper class to perform the global search for Repository, Tags, Module, Module
 * Properties, Variables, Diagram, Diagram Content, Reports, Variable Mapping.
 * Support Parallel Search execution.
 */
public class GlobalSearchHelper {

    private final static IBISTracer Tracer = IBISTracer.getTracer(GlobalSearchHelper.class);

    /**
     * One pool per helper instance, capped at ten threads, so with more than ten search areas the
     * extra tasks wait in its queue.
     */
    private final ExecutorService globalSearchExecutorService = Executors.newFixedThreadPool(10);

    /**
     * Perform the global search.
     * 
     * @param suParentUserName
     *            name of the SuperParent user
     * @param user
     *            name of the action performing user
     * @param objectType
     *            request XML with the search texts, search type and search areas
     * @param clientUID
     * @param switchUserGroup
     *            if `user` has switched user group
     * @return XML String containing combined result string
     * @throws VelnonexException
     *             if the search objects cannot be created
     */
    public String performGlobalSearch(String suParentUserName, String user, String objectType,
        ClientUID clientUID, String switchUserGroup) throws VelnonexException {

        if (Tracer.isDebugEnabled()) {

            Tracer.debug("performGlobalSearch");
        }

        Map<String, List<? extends GlobalSearchResult>> globalSearchResult = new HashMap<String, List<? extends GlobalSearchResult>>();
        try {

            // objectType must hold the request XML, not a type name; parsing comes first, so a
            // malformed request fails before any search object is built.
            Element requestElement = XmlUtil.getDocument(new StringReader(objectType)).getRootElement();

            List<AbstractGlobalSearch> abstractGlobalSearchList = createGlobalSearchObjects(
                requestElement, user, suParentUserName, clientUID, switchUserGroup);

            globalSearchResult = initParallelSearch(abstractGlobalSearchList);

        } catch (VelnonexException ex) {

            Tracer.error(ex);
            // Only VelnonexException reaches the caller. Interruption and task failures are logged
            // and yield the empty map.
            throw ex;
        } catch (InterruptedException e) {

            Tracer.error("Interrupted while processing the global search " + e);

            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Tracer.error("Could not execute the Execution from the parallel search " + e.getCause());
        }

        return XStreamUtil.getSerializedObjectWithStaxDriver(globalSearchResult);

    }

    private List<AbstractGlobalSearch> createGlobalSearchObjects(Element reqElement, String user,
        String suParentUserName, ClientUID clientUID, String switchUserGroup)
        throws VelnonexException {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("createGlobalSearchObjects ");
        }

        // The request must contain a SearchTexts element and a SearchType element; each child of
        // SearchTexts, whatever its tag name, becomes one search text.
        List<Element> searchTextElements = reqElement.element("SearchTexts").elements();

        // Only direct children named SearchArea count, one search object per element, so a
        // repeated area name yields two objects for the same area.
        List<Element> searchAreaElements = reqElement.elements("SearchArea");

        List<AbstractGlobalSearch> abstractGlobalSearchList = new ArrayList<AbstractGlobalSearch>();

        try {

            // A non-numeric value throws NumberFormatException, which the VelnonexException
            // handler below does not catch.
            short searchType = Short.parseShort(reqElement.element("SearchType").getTextTrim());

            // For <SearchTexts><t> a </t><t>b</t></SearchTexts> this array becomes {"a", "b"},
            // trimmed and in document order.
            String[] searchTexts = new String[searchTextElements.size()];

            int count = 0;

            if (!searchTextElements.isEmpty()) {

                for (Element sText : searchTextElements) {
                    searchTexts[count] = sText.getTextTrim();
                    count++;
                }
            }

            // With no SearchArea elements the group lookup is skipped and an empty list is
            // returned, so the search yields an empty map.
            if (null != searchAreaElements && 0 < searchAreaElements.size()) {

                // Resolved once, and the same set object is handed to every search object.
                Set<String> userAndUserGroups = getUserAndUserGroups(user, switchUserGroup);

                for (Element filter : searchAreaElements) {

                    // The factory throws for an unknown area name; objects created so far are
                    // discarded along with the exception.
                    AbstractGlobalSearch searchObject = GlobalSearchFactory
                        .getGlobalSearchInstance(filter, searchTexts, searchType);

                    searchObject.setUser(user);

                    searchObject.setSuParentUserName(suParentUserName);

                    searchObject.setUserAndUserGroups(userAndUserGroups);

                    searchObject.setClientUID(clientUID);

                    searchObject.setSwitchUserGroup(switchUserGroup);

                    abstractGlobalSearchList.add(searchObject);
                }

            }
        } catch (VelnonexException ex) {

            Tracer.error("Error while populating the to global search objects " + ex);

            throw ex;
        }

        return abstractGlobalSearchList;
    }

    /**
     * Submits one GlobalSearchCallable per search object, waits for the pool, then reads each
     * future in submission order and merges the maps.
     */
    private Map<String, List<? extends GlobalSearchResult>> initParallelSearch(
        List<AbstractGlobalSearch> abstractGlobalSearchList)
        throws ExecutionException, InterruptedException {
        Map<String, List<? extends GlobalSearchResult>> globalSearchResultMap = new HashMap<String, List<? extends GlobalSearchResult>>();

        List<Future<Map<String, List<? extends GlobalSearchResult>>>> searchResults = new ArrayList<Future<Map<String, List<? extends GlobalSearchResult>>>>();

        for (AbstractGlobalSearch globalSearchInstance : abstractGlobalSearchList) {

            Future<Map<String, List<? extends GlobalSearchResult>>> futureSearchResult = globalSearchExecutorService
                .submit(new GlobalSearchCallable(globalSearchInstance));

            searchResults.add(futureSearchResult);
        }

        globalSearchExecutorService.shutdown();
        try {

            // Waits at most ten minutes for the submitted searches; a task still running
            // afterwards is waited for again by the get call below.
            globalSearchExecutorService.awaitTermination(10, TimeUnit.MINUTES);

        } catch (InterruptedException e) {
            Tracer.error(" Error in global search execution.");
            Thread.currentThread().interrupt();
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Found search results : " + searchResults.size());
        }

        for (Future<Map<String, List<? extends GlobalSearchResult>>> searchResult : searchResults) {

            // get rethrows a task's failure as ExecutionException, which stops the merge and
            // reaches performGlobalSearch, discarding results already merged.
            Iterator<Map.Entry<String, List<? extends GlobalSearchResult>>> resultIterator = searchResult
                .get().entrySet().iterator();

            while (resultIterator.hasNext()) {

                Map.Entry<String, List<? extends GlobalSearchResult>> mapEntry = resultIterator
                    .next();

                List<? extends GlobalSearchResult> mapEntryValue = mapEntry.getValue();

                // Areas with no matches are dropped; if two futures report the same key, the later
                // one in submission order overwrites the earlier.
                if (!mapEntryValue.isEmpty()) {

                    String mapEntryKey = mapEntry.getKey();

                    globalSearchResultMap.put(mapEntryKey, mapEntryValue);
                }
            }
        }
        return globalSearchResultMap;
    }

    /**
     * When switchUserGroup is set, groups are resolved for that group instead of the user, so the
     * search uses the switched group's membership.
     */
    private Set<String> getUserAndUserGroups(String user, String switchUserGroup) {
        Set<String> userAndUserGroups;
        if (StringUtil.isSet(switchUserGroup)) {
            userAndUserGroups = IBISUserEngine.getInstance()
                .getUserAndUserGroupAndSuperUserGroup(switchUserGroup);
        } else {
            userAndUserGroups = IBISUserEngine.getInstance()
                .getUserAndUserGroupAndSuperUserGroup(user);
        }
        return userAndUserGroups;
    }
}
