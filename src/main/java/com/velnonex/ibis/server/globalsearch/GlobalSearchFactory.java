/*
 * Picks the search object for one named search area, or throws for an unknown name. Each of the
 * nine areas has a private lookup. That lookup either hands out the instance a setter placed in
 * the area's static slot, clearing the slot as it does so, or builds a new instance from the
 * search texts and search type. The slots are static, so an injected instance is shared by every
 * caller and is used up by the first lookup of its area. A setter must therefore run before the
 * lookup it is meant to affect.
 */
package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;

/**
 * Factory class to Manage the global search area instances.
 * 
 * Also provides support for mocking specific instance via Setters.
 */
public class GlobalSearchFactory {

    /**
     * Like each of the eight slots below, holds an instance set through its setter until the next
     * lookup of the matching area returns it and resets the slot to null.
     */
    private static RepositorySearch injectedRepositorySearch;

    private static DiagramSearch injectedDiagramSearch;

    private static ModuleSearch injectedModuleSearch;

    private static VariablesSearch injectedVariablesSearch;

    private static ModulePropertiesSearch injectedModulePropertiesSearch;

    private static DiagramContentSearch injectedDiagramContentSearch;

    private static ReportSearch injectedreportsearch;

    private static TagSearch injectedTagSearch;

    private static VariableMappingSearch injectedVariableMappingSearch;

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private GlobalSearchFactory() {
    }

    /**
     * Determine {@link AbstractGlobalSearch} instance for the search area named by <tt>fieldElement</tt>.
     * 
     * @param fieldElement
     *            element whose text is the search area
     * @return {@link AbstractGlobalSearch} instance
     * @throws VelnonexException
     *             if the search area is unknown
     */
    public static AbstractGlobalSearch getGlobalSearchInstance(Element fieldElement, String[] searchTexts,
        short searchType) throws VelnonexException {

        // The text is trimmed, so surrounding whitespace is ignored, but the match below is exact
        // and case sensitive: " Tags " selects the tag search while "tags" falls through to the
        // exception.
        String fieldElementText = fieldElement.getTextTrim();

        AbstractGlobalSearch instance;
        switch (fieldElementText) {

            case "Repository":
                instance = getRepositorySearchInstance(searchTexts, searchType);
                break;
            case "Reports":
                instance = getReportSearchInstance(searchTexts, searchType);
                break;
            case "Designer":
                // The area is named "Designer" in requests but is served by the diagram search.
                instance = getDiagramSearchInstance(searchTexts, searchType);
                break;
            case "Module":
                instance = getModuleSearchInstance(searchTexts, searchType);
                break;
            case "Variables":
                instance = getVariableSearchInstance(searchTexts, searchType);
                break;
            case "Module Properties":
                instance = getModulePropertiesSearchInstance(searchTexts, searchType);
                break;
            case "Diagram Content":
                instance = getDiagramContentInstance(searchTexts, searchType);
                break;
            case "Tags":
                instance = getTagsSearchInstance(searchTexts, searchType);
                break;
            case "Variable Mapping":
                instance = getVariableMappingInstance(searchTexts, searchType);
                break;

            default:
                // Any other text aborts the whole request, since the helper builds areas one by
                // one and rethrows, so no search for that request runs.
                throw new VelnonexException("Invalid search area: " + fieldElementText);

        }

        return instance;
    }  

    private static AbstractGlobalSearch getModulePropertiesSearchInstance(String[] searchTexts,
        short searchType) {

        // Read and clear: an injected module properties search is returned once, as is, without
        // the search texts and search type of this call. The slot is emptied so the next lookup
        // falls back to construction.
        if (injectedModulePropertiesSearch != null) {

            ModulePropertiesSearch currentModulePropertiesSearch = injectedModulePropertiesSearch;

            injectedModulePropertiesSearch = null;

            return currentModulePropertiesSearch;
        }
        // Normal path: a new instance carrying the given texts and type, so constructed instances
        // are not shared between lookups.
        return new ModulePropertiesSearch(searchTexts, searchType);
    }

    private static AbstractGlobalSearch getVariableMappingInstance(String[] searchTexts,
        short searchType) {
        // Same read-and-clear rule as the module properties lookup, applied to the variable
        // mapping slot.
        if (injectedVariableMappingSearch != null) {

            VariableMappingSearch currentVariableMappingSearch = injectedVariableMappingSearch;

            injectedVariableMappingSearch = null;

            return currentVariableMappingSearch;
        }

        return new VariableMappingSearch(searchTexts, searchType);
    }

    private static AbstractGlobalSearch getTagsSearchInstance(String[] searchTexts, short searchType) {

        if (injectedTagSearch != null) {

            TagSearch currentTagSearch = injectedTagSearch;

            // Because the slot is cleared before returning, a test that needs the same injected
            // tag search for two lookups must set it twice.
            injectedTagSearch = null;

            return currentTagSearch;

        }
        return new TagSearch(searchTexts, searchType);

    }

    private static AbstractGlobalSearch getVariableSearchInstance(String[] searchTexts,
        short searchType) {
        if (injectedVariablesSearch != null) {

            VariablesSearch currentVariablesSearch = injectedVariablesSearch;

            injectedVariablesSearch = null;

            return currentVariablesSearch;

        }

        return new VariablesSearch(searchTexts, searchType);
    }

    private static AbstractGlobalSearch getReportSearchInstance(String[] searchTexts,
        short searchType) {
        if (injectedreportsearch != null) {

            ReportSearch currentReportSearch = injectedreportsearch;
            injectedreportsearch = null;
            return currentReportSearch;
        }
        return new ReportSearch(searchTexts, searchType);

    }

    private static AbstractGlobalSearch getRepositorySearchInstance(String[] searchTexts,
        short searchType) {

        // An injected instance still receives the user, groups, client and switch group from the
        // helper, since those setters run on whatever this factory returns.
        if (injectedRepositorySearch != null) {

            RepositorySearch currentRepositorySearch = injectedRepositorySearch;
            injectedRepositorySearch = null;
            return currentRepositorySearch;
        }

        return new RepositorySearch(searchTexts, searchType);
    }

    private static AbstractGlobalSearch getDiagramSearchInstance(String[] searchTexts,
        short searchType) {

        if (injectedDiagramSearch != null) {

            DiagramSearch currentDiagramSearch = injectedDiagramSearch;
            injectedDiagramSearch = null;
            return currentDiagramSearch;
        }

        return new DiagramSearch(searchTexts, searchType);

    }

    private static AbstractGlobalSearch getDiagramContentInstance(String[] searchTexts,
        short searchType) {

        if (injectedDiagramContentSearch != null) {

            DiagramContentSearch currentDiagramContentSearch = injectedDiagramContentSearch;
            injectedDiagramContentSearch = null;
            return currentDiagramContentSearch;
        }

        return new DiagramContentSearch(searchTexts, searchType);
    }

    private static AbstractGlobalSearch getModuleSearchInstance(String[] searchTexts,
        short searchType) {

        if (injectedModuleSearch != null) {

            ModuleSearch currentModuleSearch = injectedModuleSearch;

            injectedModuleSearch = null;

            return currentModuleSearch;

        }

        return new ModuleSearch(searchTexts, searchType);
    }

    /**
     * Setters fill a slot for the next lookup of their area. Passing null clears a pending
     * injection, so that lookup constructs a normal instance, and a second call before any lookup
     * replaces the first injected instance.
     */
    public static void setInjectedRepositorySearch(RepositorySearch injectedRepositorySearch) {
        GlobalSearchFactory.injectedRepositorySearch = injectedRepositorySearch;
    }

    /**
     * Fills the slot read by the "Reports" area lookup.
     */
    public static void setInjectedReportSearch(ReportSearch injectedreportsearch) {
        GlobalSearchFactory.injectedreportsearch = injectedreportsearch;
    }

    public static void setInjectedDiagramSearch(DiagramSearch injectedDiagramSearch) {
        GlobalSearchFactory.injectedDiagramSearch = injectedDiagramSearch;
    }

    public static void setInjectedModuleSearch(ModuleSearch injectedModuleSearch) {
        GlobalSearchFactory.injectedModuleSearch = injectedModuleSearch;
    }

    /**
     * Fills the slot read by the "Variables" area lookup.
     */
    public static void setInjectedVariablesSearchSearch(VariablesSearch injectedVariableSearch) {
        GlobalSearchFactory.injectedVariablesSearch = injectedVariableSearch;
    }

    public static void setInjectedModulePropertiesSearch(
        ModulePropertiesSearch injectedModulePropertiesSearch) {
        GlobalSearchFactory.injectedModulePropertiesSearch = injectedModulePropertiesSearch;
    }

    public static void setInjectedDiagramContentSearch(DiagramContentSearch injectedDiagramContentSearch) {
        GlobalSearchFactory.injectedDiagramContentSearch = injectedDiagramContentSearch;
    }

    public static void setInjectedTagSearch(TagSearch injectedTagSearch) {
        GlobalSearchFactory.injectedTagSearch = injectedTagSearch;
    }

    public static void setInjectedVariableMappingSearch(
        VariableMappingSearch injectedVariableMappingSearch) {
        GlobalSearchFactory.injectedVariableMappingSearch = injectedVariableMappingSearch;
    }

}
