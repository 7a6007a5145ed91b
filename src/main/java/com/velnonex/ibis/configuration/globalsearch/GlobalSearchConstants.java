/*
 * Holds shared constants for global search: category names, resource keys for UI text, the XML
 * element names and server key markers used by GlobalSearchClient, numeric search type codes,
 * operator characters and query words. As interface fields, they are all implicitly public, static
 * and final.
 */
package com.velnonex.ibis.configuration.globalsearch;

public interface GlobalSearchConstants {
	int SEARCH_SERVICE_TIMEOUT = 10;
	
	 /**
	  * Category names; GlobalSearchClient sends these as the text of SearchArea elements.
	  */
	 public String GLOBAL_SEARCH_REPOSITORY = "Repository";
     public String GLOBAL_SEARCH_DESIGNER = "Designer";
     public String GLOBAL_SEARCH_MODULE = "Module";
     public String GLOBAL_SEARCH_VARIABLES = "Variables";
     public String GLOBAL_SEARCH_MODULE_PROPERTIES = "Module Properties";
     public String GLOBAL_SEARCH_DIAGRAM_CONTENT = "Diagram Content";
     public String GLOBAL_SEARCH_TAGS = "Tags";
     public String GLOBAL_SEARCH_REPORTS = "Reports";
     public String GLOBAL_SEARCH_WORKFLOW ="Workflow";
     public String GLOBAL_SEARCH_VARIABLE_MAPPING = "Variable Mapping";
     /**
      * Holds the empty set sign "∅" as a display value.
      */
     public String GLOBAL_SEARCH_EMPTY_RESULT_VALUE = "\u2205";
     
     public static final String GLOBAL_SEARCH = "GlobalSearch";
     /**
      * Resolves to "GlobalSearch.totalResults"; the description key resolves to
      * "GlobalSearch.description" in the same way.
      */
     public static final String TOTAL_RESULTS_FOUND_KEY = GLOBAL_SEARCH+".totalResults";
     public static final String GLOBAL_SEARCH_DESCRIPTION_KEY = GLOBAL_SEARCH + ".description";
     public static final String GLOBAL_SEARCH_DIALOG_TITLE_KEY = GLOBAL_SEARCH;
     public static final String SEARCH_BUTTON_KEY = "Search";

     public final static String SEARCH_SEARCH_PANEL_SEARCH_IN_PROGESS_TEXT_KEY = "Search.SearchPanel.SearchInProgessText";
     
    /**
     * GlobalSearchClient appends this marker and then the group name to the server object key,
     * after GLOBAL_SEARCH_DELIMITTER and the client UID.
     */
    String SWITCH_USER_GROUP = "@@@SwitchUserGroup";
 	String GLOBAL_SEARCH_DELIMITTER = "GlobalSearch###";
	String SEARCH_DELIMITTER_FOR_REPO = "RepoSearch###";
	/**
	 * Element names of the request document written by GlobalSearchClient.search.
	 */
	String SEARCH_TEXTS = "SearchTexts";
	String SEARCH_TYPE = "SearchType";
	String SEARCH_TEXT = "SearchText";
	String SEARCH_AREA = "SearchArea";
    
    /**
     * Short codes whose decimal text becomes the SearchType element content; for example,
     * SEARCH_TYPE_AND is sent as "2".
     */
    short SEARCH_TYPE_DEFAULT = 0;
    short SEARCH_TYPE_OR = 1;
    short SEARCH_TYPE_AND = 2;
    short SEARCH_TYPE_NOT = 3;
    short SEARCH_TYPE_WILD_CARD = 4;
    short SEARCH_TYPE_EXACT_MATCH = 5;
    
    char WILD_CARD_OPERATOR = '*';
    char OR_OPERATOR = '+';
    char AND_OPERATOR = '&';
    char NOT_OPERATOR = '!';
    
    String JCR_OR_STRING = "or";
    String JCR_AND_STRING = "and";
    String JCR_NOT_STRING = "not";
    String JCR_EXACT_STRING = "Exact";
    String JCR_WILDCARD_STRING = "%";
    
    String MODULE_PROPERTY_VALUE_LOCALE_IDENTIFIER = "@@@ToLargeFileLanguageDelimitter###";
    
    String UNIT_TESTS = ".unittest";
	String UNIT_TEST_TYPE = "UNITTEST";
}
