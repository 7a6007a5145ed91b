/*
 * Constants shared by the remote-comparison screens: keys for language lookup of titles and
 * labels, keys naming each compared category, table column names, result filter codes, and
 * detail-row keys for libraries and repository files. As interface fields, every value is
 * implicitly public, static and final. The COLUMNS map is built once when the interface is
 * initialised, and Map.of makes it unmodifiable.
 */
package com.velnonex.ibis.configuration.compare;

import java.awt.Color;
import java.util.Map;

public interface CompareConstants {

	//Constants for details of Compare process engine window.
	String COMPARE_DEPLOY_TITLE 			= "CompareDeployProcessEngine.title";
	/**
	 * Title key for comparing a single item, as opposed to the whole deploy comparison above.
	 */
	String INDIVIDUAL_COMPARE_DEPLOY_TITLE 			= "IndividualCompareDeployProcessEngine.title";
	//Remote systems file name
	String REMOTE_SYSTEM_FILE_NAME  = "remoteSystems.json";
	
	//Data keys for deploy panel comparison with remote system
	String DEPLOY							= "Deploy";
	/**
	 * Lowercase category keys; each pairs with a display key in the block below, for example
	 * LIBRARY_INFO with LIBRARY.
	 */
	String LICENSE_INFO                 = "license";
	String LIBRARY_INFO                 = "libraries";
	String SERVER_CONFIG_INFO			= "configurations";
	String KEY_MANAGER_INFO				= "keys";
	String EDI_INFO						= "edirules";
	String REPORT_INFO					= "report";
	String SCHEDULER_MANAGER_INFO		= "schedulers";
	String SYSTEM_CONNECTION_INFO	   	= "systemconnectioninfo";
	String DIAGRAMS_INFO	   			= "diagramsinfo";
	String REPOSITORY_INFO 				= "repositoryinfo";
	String MODULES_INFO					= "modulesinfo";
	
	/**
	 * Display keys for the same categories; these, not the lowercase keys above, are the keys of
	 * COLUMNS.
	 */
	String LICENSE 							= "Deploy.License";
	String LIBRARY                    		= "Deploy.Library";
	String SERVER_CONFIG                 	= "ServerConfiguration";
	String KEY_MANAGER                 		= "KeyManager";
	String EDI_RULE							= "Deploy.EDIRules";
	String REPORT							= "GlobalSearch.Reports";
	String SCHEDULER_MANAGER                = "SchedulerManager";
	String DIAGRAMS	   					= "GlobalSearch.Designer";
	String MODULES	   						= "Designer.ModulesWindow";
	String SYSTEM_CONNECTION 				= "SystemConnections";
	
	/**
	 * These two are the values in COLUMNS: LIBRARY maps to "Type" and the other four listed
	 * categories map to "Name"; categories absent from the map, such as EDI_RULE, have no entry.
	 */
	String COMPARE_TABLE_COL_NAME 			= "Name";
	String COMPARE_TABLE_COL_TYPE 			= "Type";
	//A constant to generate new column names for the table.
	Map<String, String> COLUMNS = Map.of(
	LIBRARY, COMPARE_TABLE_COL_TYPE, 
	LICENSE, COMPARE_TABLE_COL_NAME,
	SERVER_CONFIG, COMPARE_TABLE_COL_NAME,
	KEY_MANAGER, COMPARE_TABLE_COL_NAME,
	SCHEDULER_MANAGER, COMPARE_TABLE_COL_NAME
	);
	
	String REMOTE_SYSTEM_DETAILS			= "RemoteSystemDetails";
	
	/**
	 * Held as the text "false" rather than a boolean, so any check against it must compare
	 * strings.
	 */
	String REMOTE_SYSTEM_DETAILS_CHANGED	= "false";
	
	/**
	 * Boxed Short filter codes (same 0, different -1, all 1); compare them with equals, since they
	 * are objects rather than primitives.
	 */
	Short SAME = 0;
	Short DIFF = -1;
	Short ALL  = 1;
	String COMPARE_FETCHING_INFO = "CompareProcessEngine.fetch.info"; 
	/**
	 * The detail dialog passes these same three literal key values to getLangString for its
	 * radio-button labels.
	 */
	String COMPARE_ALL = "compare.all";
	String COMPARE_SAME = "compare.same";
	String COMPARE_DIFF = "compare.diff";
	String COMPARE_TEXT = "compare.compare";
	
	/**
	 * Passed to getLangString to supply the detail dialog's description text.
	 */
	String COMPARE_DETAIL_DIALOG_DESCRIPTION = "CompareProcessEngine.detaildialog.description";
	
    String REMOTE = "Remote";
    
    //Constant for library
	String LIBRARY_PLUGIN    = "LibraryManager.Type.Plugin";
	String LIBRARY_DRIVER    = "LibraryManager.Type.Driver";
	String LIBRARY_DETAILS 	 = "library_manager";
	/**
	 * Same text as COMPARE_TABLE_COL_NAME.
	 */
	String LIBRARY_NAME       = "Name";
	/**
	 * Keys sharing the detail-dialog prefix, for library size, checksum and modification rows.
	 */
	String LIBRARY_SIZE      = "CompareProcessEngine.detaildialog.library.size";
	String LIBRARY_MD5       = "CompareProcessEngine.detaildialog.library.MD5";
	String LIBRARY_LAST_MODIFIED = "CompareProcessEngine.detaildialog.library.modified";
	
	
	//Constants for repository comparison
	String DIAGRAM_COMPARE = "DiagramCompare";
	String REPOSITORY_CONTENT_COMPARE = "RepositoryContentCompare";
	String GLOBAL = "Global";
	String ROOT = "Root";
	String ATTIC = "Attic";
	String GROUP = "Group";
	String USER = "User";
	String DIRECTORY = "Directory";
	String REPOSITORY = "Repository";
	/**
	 * Row keys for the repository file detail view: name, size, path, modifier, modification date
	 * and checksum.
	 */
	String REPOSITORY_FILE_NAME = "RepositoryContentTabDetailsViewFilenameRow";
	String REPOSITORY_FILE_SIZE = "RepositoryContentTabDetailsViewSizeRow";
	String REPOSITORY_PATH = "RepositoryContentTabDetailsViewPathRow";
	String REPOSITORY_MODIFIED_BY = "RepositoryContentTabDetailsViewModifierRow";
	String REPOSITORY_MODIFIED_ON = "RepositoryContentTabDetailsViewModifiedDateRow";
	String REPOSITORY_MD5 = "RepositoryContentTabDetailsViewMD5SumRow";
	
	
	/* Color constant */
	Color CUSTOM_GREEN = new Color( 0, 100, 0 );
	
    // Diagram comparison
    public final static String ADMIN_USER = "admin";
    public final static String CONSTRAINTS_DIAGRAM = "constraintsdiagram";
    /**
     * CompareDiagramDiffUtil requests module data only when both the source and the target
     * workflow type equal this value.
     */
    public final static String TECHNICAL = "technical";
}
