/*
 * Defines public string constants that refer to icons in one of two forms: a relative image path,
 * or a glyph string with an optional size suffix. A path is a private size-directory prefix joined
 * to a file name, so "16x16/colored/" plus "leaf_user_16.png" gives
 * "16x16/colored/leaf_user_16.png". A glyph is a one-character string. It is made either from the
 * imported Icons enum's getIconCode() or from a literal char code, and some glyphs have a suffix
 * such as "@14@14" appended. The class holds no state beyond these fields and has no methods.
 * Callers read the fields directly, and many fields hold equal text under different names.
 */
package com.velnonex.ibis.configuration.utils;

import de.virtimo.Icons;

/**
 * A holder for static fields only; it has no methods and never changes any value after class
 * initialization. Path fields are compile-time constant expressions, so javac copies their text
 * into every class that reads them. A changed path therefore reaches callers only after those
 * callers are recompiled. Glyph fields call Character.toString and are set when the class
 * initializes. That step also loads the Icons enum, and an exception there turns into
 * ExceptionInInitializerError on the first use of this class.
 */
public class IconConstants {

	/**
	 * Directory prefixes are named DIR_ plus a width, then an optional _height. A trailing C adds
	 * "colored/" and a trailing L adds "legacy/". For example, DIR_20_15C is "20x15/" plus
	 * "colored/". Each prefix ends in a slash, so a public field joins it straight to a bare file
	 * name with no separator of its own. Every prefix is relative, with no leading slash. Adding a
	 * prefix without the trailing slash would fuse the directory and file names into a single
	 * segment.
	 */
	private static final String DIR_2C = "2x16/colored/";
	
	/**
	 * The uncolored and colored 7-pixel roots are separate folders. Fields built on DIR_7 resolve
	 * to "7x7/arrow-down_7.png", and fields built on DIR_7C resolve under "7x7/colored/". Choosing
	 * the wrong one of the two produces a path to a different folder.
	 */
	private static final String DIR_7 = "7x7/";
	private static final String DIR_7C = "7x7/colored/";
	
	private static final String DIR_8C = "8x8/colored/";
	
	/**
	 * The uncolored 10-pixel root holds both PNG and SVG files. One example is
	 * MIXED_ARROW_DOWN_10, which becomes "10x10/arrow-down_10.png". Another is
	 * DRAW_SURFACE_BPD_METADATA_DOCUMENT, which becomes
	 * "10x10/modeling-area_workflow-documents_10.svg". The file extension in each field, not the
	 * directory, decides the format.
	 */
	private static final String DIR_10 = "10x10/";
	
	private static final String DIR_12C = "12x12/colored/";
	
	private static final String DIR_13C = "13x13/colored/";
	
	private static final String DIR_14C = "14x14/colored/";
	
	/**
	 * Non-square folders put the width first, so this prefix is "15x12/colored/".
	 * DRAW_SURFACE_TWF_AD_HOC appends "adhoc-process-starter_12.svg" to it. The trailing number in
	 * a file name does not have to repeat both dimensions of its folder.
	 */
	private static final String DIR_15_12C = "15x12/colored/";
	
	private static final String DIR_15C = "15x15/colored/";
	
	/**
	 * Three 16-pixel roots exist side by side. DIR_16 is the plain root, DIR_16L is its "legacy/"
	 * subfolder and DIR_16C is its "colored/" subfolder. Fields on DIR_16L include the .gif files
	 * of the METADATA_BPD_CONFIG_ group. Most other 16-pixel fields use DIR_16C, and a smaller
	 * set, such as the TOOLBAR_ digit and weekday icons, use the plain root.
	 */
	private static final String DIR_16 = "16x16/";
	private static final String DIR_16L = "16x16/legacy/";
	private static final String DIR_16C = "16x16/colored/";
	
	private static final String DIR_20_14C = "20x14/colored/";
	
	private static final String DIR_20_15C = "20x15/colored/";
	
	private static final String DIR_20C = "20x20/colored/";
	
	private static final String DIR_21C = "21x21/colored/";
	
	/**
	 * The 22-pixel colored root is the most used prefix. Besides plain file names, the
	 * TOOLS_BPD_L_SVG_ fields append "legacy/..." to it. For example, DIR_22C +
	 * "legacy/end_cancel.svg" becomes "22x22/colored/legacy/end_cancel.svg", which places the
	 * legacy folder under the colored one. This differs from DIR_16L, where "legacy/" sits
	 * directly under "16x16/".
	 */
	private static final String DIR_22C = "22x22/colored/";
	
	private static final String DIR_25C = "25x25/colored/";
	
	private static final String DIR_28C = "28x28/colored/";
	
	private static final String DIR_32C = "32x32/colored/";
	
	private static final String DIR_36C = "36x36/colored/";
	
	private static final String DIR_40C = "40x40/colored/";
	
	private static final String DIR_48C = "48x48/colored/";
	
	/**
	 * This prefix gives "60x40/colored/". The fields built on it include XML_TO_XML_60_40,
	 * DRAW_SURFACE_TWF_UNDEFINED, the two special empty input and output shapes, and
	 * WHITE_MODULE_ICON.
	 */
	private static final String DIR_60_40C = "60x40/colored/";

	private static final String DIR_64C = "64x64/colored/";
	
	/**
	 * The widest prefix, "110x74/colored/", backs only DRAW_SURFACE_SYSTEM_DIAGRAM_COM_CLOUD.
	 */
	private static final String DIR_110_74C = "110x74/colored/";
	
	private static final String DIR_128C = "128x128/colored/";
	
	private static final String SIZE_14_14 = "@14@14";
	private static final String SIZE_22_22 = "@22@22";
	
	/**
	 * These glyphs come from literal char codes rather than from Icons. Character.toString(char)
	 * returns a one-character string that holds exactly that code unit. No size suffix is added
	 * here, so callers receive the bare glyph.
	 */
	public static final String EDI_DOWNLOAD = Character.toString((char) 0xf56d);
	public static final String EDI_ADD_FOLDER = Character.toString((char) 0xe054);

	/**
	 * The glyph is read from the Icons enum at class initialization. Fields that share an Icons
	 * constant, such as TOOLBAR_REFRESH and CONTEXT_MENU_REFRESH, end up with equal strings.
	 * Comparing them with equals cannot show which field a value came from.
	 */
	public static final String TOOLBAR_REFRESH = Character.toString(Icons.REFRESH.getIconCode());
	public static final String TOOLBAR_REFRESH_14 = Character.toString(Icons.REFRESH.getIconCode()) + SIZE_14_14;
	public static final String TOOLBAR_QUESTION = Character.toString(Icons.HELP.getIconCode());
	/**
	 * Toolbar fields mix glyphs and paths. This one becomes
	 * "16x16/colored/context-menu_host_16.png", while its neighbours on DIR_16 become, for
	 * example, "16x16/marked_node.png". A caller that needs to know which form it holds has to
	 * inspect the value itself, because the field type is String in both cases.
	 */
	public static final String TOOLBAR_TEST_LAB = DIR_16C + "context-menu_host_16.png";
	public static final String TOOLBAR_MARKED_NODE = DIR_16 + "marked_node.png";
	public static final String TOOLBAR_PREVIEW_EYE = DIR_16 + "preview_eye.png";
	public static final String TOOLBAR_PREVIEW_BROWSER = DIR_16 + "preview_browser.png";
	public static final String TOOLBAR_SPLIT = DIR_16 + "split.png";
	public static final String TOOLBAR_SPLIT_ORANGE = DIR_16C + "split_orange.png";
	public static final String TOOLBAR_NEW = Character.toString(Icons.NEW.getIconCode());
	public static final String TOOLBAR_CUT = Character.toString(Icons.CUT.getIconCode());
	/**
	 * TOOLBAR_COPY and TOOLBAR_PASTE use literal char codes. CONTEXT_MENU_COPY and
	 * CONTEXT_MENU_PASTE further down take their glyphs from Icons.COPY and Icons.PASTE instead.
	 * Whether the two sources give the same character depends on the Icons enum.
	 */
	public static final String TOOLBAR_COPY = Character.toString((char) 0xf0c5);
	public static final String TOOLBAR_PASTE = Character.toString((char) 0xf0ea);
	public static final String TOOLBAR_SAVE = Character.toString(Icons.SAVE.getIconCode());
	public static final String TOOLBAR_PUBLISH = Character.toString(Icons.PUBLISH.getIconCode());
	public static final String TOOLBAR_UNDO = Character.toString(Icons.UN_DO.getIconCode());
	public static final String TOOLBAR_REDO = Character.toString(Icons.RE_DO.getIconCode());
	/**
	 * Playback-style controls between this line and TOOLBAR_STEP_BY_STEP resolve into the
	 * uncolored 16-pixel root. For example, TOOLBAR_START is "16x16/control_start.png". The back
	 * and forward buttons placed among them are Icons glyphs instead of paths.
	 */
	public static final String TOOLBAR_AUTOREFRESH = DIR_16 + "autorefresh.png";
	public static final String TOOLBAR_BACKWARD = Character.toString(Icons.BACK.getIconCode());
	public static final String TOOLBAR_FORWARD = Character.toString(Icons.FORWARD.getIconCode());
	public static final String TOOLBAR_START = DIR_16 + "control_start.png";
	public static final String TOOLBAR_STOP = DIR_16 + "control_stop.png";
	public static final String TOOLBAR_PAUSE = DIR_16 + "control_pause.png";
	public static final String TOOLBAR_STEP_BY_STEP = DIR_16 + "control_step-by-step.png";
	/**
	 * Zoom in and out come from Icons, while TOOLBAR_ZOOM_RESET and TOOLBAR_AUTO_LAYOUT are files
	 * under "16x16/". One toolbar can therefore hold both glyph and path values.
	 */
	public static final String TOOLBAR_PLUS = Character.toString(Icons.ZOOM_IN.getIconCode());
	public static final String TOOLBAR_MINUS = Character.toString(Icons.ZOOM_OUT.getIconCode());
	public static final String TOOLBAR_ZOOM_RESET = DIR_16 + "zoom-factor.png";
	public static final String TOOLBAR_AUTO_LAYOUT = DIR_16 + "autolayout.png";
	public static final String TOOLBAR_VALIDATE_HOOK = Character.toString(Icons.VALIDATE.getIconCode());
	/**
	 * Each digit from zero to nine, plus a hyphen and a colon, has its own field. No array or
	 * lookup method is defined here, so turning a digit value into its icon is up to the caller.
	 * For example, the value 7 would map to TOOLBAR_SEVEN, which is "16x16/number_seven.png".
	 */
	public static final String TOOLBAR_ZERO = DIR_16 + "number_zero.png";
	public static final String TOOLBAR_ONE = DIR_16 + "number_one.png";
	public static final String TOOLBAR_TWO = DIR_16 + "number_two.png";
	public static final String TOOLBAR_THREE = DIR_16 + "number_three.png";
	public static final String TOOLBAR_FOUR = DIR_16 + "number_four.png";
	public static final String TOOLBAR_FIVE = DIR_16 + "number_five.png";
	public static final String TOOLBAR_SIX = DIR_16 + "number_six.png";
	public static final String TOOLBAR_SEVEN = DIR_16 + "number_seven.png";
	public static final String TOOLBAR_EIGHT = DIR_16 + "number_eight.png";
	public static final String TOOLBAR_NINE = DIR_16 + "number_nine.png";
	public static final String TOOLBAR_HYPHEN = DIR_16 + "character_hyphen.png";
	public static final String TOOLBAR_COLON = DIR_16 + "character_colon.png";
	/**
	 * Two sets of seven weekday icons exist. The _DE fields point at files named with German day
	 * names, such as "weekday_montag.png". The _EN fields point at English-named files, such as
	 * "weekday_monday.png". Both sets sit in the uncolored 16-pixel root, and choosing a set is
	 * left to the caller.
	 */
	public static final String TOOLBAR_MONDAY_DE = DIR_16 + "weekday_montag.png";
	public static final String TOOLBAR_TUESDAY_DE = DIR_16 + "weekday_dienstag.png";
	public static final String TOOLBAR_WEDNESDAY_DE = DIR_16 + "weekday_mittwoch.png";
	public static final String TOOLBAR_THURSDAY_DE = DIR_16 + "weekday_donnerstag.png";
	public static final String TOOLBAR_FRIDAY_DE = DIR_16 + "weekday_freitag.png";
	public static final String TOOLBAR_SATURDAY_DE = DIR_16 + "weekday_samstag.png";
	public static final String TOOLBAR_SUNDAY_DE = DIR_16 + "weekday_sonntag.png";
	public static final String TOOLBAR_MONDAY_EN = DIR_16 + "weekday_monday.png";
	public static final String TOOLBAR_TUESDAY_EN = DIR_16 + "weekday_tuesday.png";
	public static final String TOOLBAR_WEDNESDAY_EN = DIR_16 + "weekday_wednesday.png";
	public static final String TOOLBAR_THURSDAY_EN = DIR_16 + "weekday_thursday.png";
	public static final String TOOLBAR_FRIDAY_EN = DIR_16 + "weekday_friday.png";
	public static final String TOOLBAR_SATURDAY_EN = DIR_16 + "weekday_saturday.png";
	public static final String TOOLBAR_SUNDAY_EN = DIR_16 + "weekday_sunday.png";

	/**
	 * Tab bar icons come in two sizes with different prefixes. These four use "16x16/colored/" and
	 * end in "_16.png", while the block below uses "22x22/colored/" and ends in "_22.png". The
	 * size appears in both the folder and the file name, so moving one file to another size means
	 * changing both parts.
	 */
	public static final String TABBAR_TEMPLATES = DIR_16C + "tabbar_diagram-templates_16.png";
	public static final String TABBAR_LINKS = DIR_16C + "tabbar_links_16.png";
	public static final String TABBAR_LINKS_REPORTS = DIR_16C + "tabbar_links_reports_16.png";
	public static final String TABBAR_MODULES_16 = DIR_16C + "tabbar_modules_16.png";

	public static final String TABBAR_CONFIG = DIR_22C + "tabbar_config_22.png";
	public static final String TABBAR_MODULE = DIR_22C + "tabbar_module_22.png";
	public static final String TABBAR_MONITORING = DIR_22C + "tabbar_monitoring_22.png";
	public static final String TABBAR_REPORTING = DIR_22C + "tabbar_reporting_22.png";
	public static final String TABBAR_REPOSITORY = DIR_22C + "tabbar_repository_22.png";
	public static final String TABBAR_TASKLIST = DIR_22C + "tabbar_tasklist_22.png";
	public static final String TABBAR_WORKFLOW = DIR_22C + "tabbar_workflow_22.png";
	
	/**
	 * Module folder icons come in open and closed pairs, six pairs in all. For example,
	 * TREE_MODULE_UTILITIES_OPEN is "16x16/colored/folder_utilities_open_16.png". A tree renderer
	 * that swaps icons on expand needs both members of a pair to exist on disk.
	 */
	public static final String TREE_MODULE_DATA_CONVERTER_OPEN			= DIR_16C + "folder_data-converter_open_16.png";
	public static final String TREE_MODULE_DATA_CONVERTER_CLOSED		= DIR_16C + "folder_data-converter_closed_16.png";
	public static final String TREE_MODULE_FORMAT_ADAPTER_OPEN			= DIR_16C + "folder_format-adapter_open_16.png";
	public static final String TREE_MODULE_FORMAT_ADAPTER_CLOSED		= DIR_16C + "folder_format-adapter_closed_16.png";
	public static final String TREE_MODULE_SYSTEM_CONNECTOR_OPEN		= DIR_16C + "folder_system-connector_open_16.png";
	public static final String TREE_MODULE_SYSTEM_CONNECTOR_CLOSED		= DIR_16C + "folder_system-connector_closed_16.png";
	public static final String TREE_MODULE_WORKFLOW_CONTROLS_OPEN		= DIR_16C + "folder_workflow-controls_open_16.png";
	public static final String TREE_MODULE_WORKFLOW_CONTROLS_CLOSED		= DIR_16C + "folder_workflow-controls_closed_16.png";
	public static final String TREE_MODULE_UTILITIES_OPEN				= DIR_16C + "folder_utilities_open_16.png";
	public static final String TREE_MODULE_UTILITIES_CLOSED				= DIR_16C + "folder_utilities_closed_16.png";
	public static final String TREE_MODULE_WEBSERVICE_CONTROLS_OPEN		= DIR_16C + "folder_webservice-controls_open_16.png";
	public static final String TREE_MODULE_WEBSERVICE_CONTROLS_CLOSED	= DIR_16C + "folder_webservice-controls_closed_16.png";
	
	/**
	 * These are the plain and attic folder pairs, which follow the same open and closed naming as
	 * the module folders above.
	 */
	public static final String TREE_FOLDER_NEUTRAL_OPEN = DIR_16C + "folder_neutral_open_16.png";
	public static final String TREE_FOLDER_NEUTRAL_CLOSED = DIR_16C + "folder_neutral_closed_16.png";
	public static final String TREE_FOLDER_ATTIC_OPEN = DIR_16C + "folder_attic_open_16.png";
	public static final String TREE_FOLDER_ATTIC_CLOSED = DIR_16C + "folder_attic_closed_16.png";
	
	/**
	 * This is the only field in the 8x8 colored folder apart from MIXED_KARO_YELLOW_OUTLINE_8.
	 */
	public static final String TREE_WORKFLOW_RUNS_PARALLEL_8 = DIR_8C + "runs_parallel_8.png";
	
	/**
	 * Leaf icons come in active and deactive pairs, seven pairs in all. The file names spell the
	 * inactive state as "deactive", as in "leaf_sysc_deactive_16.png". Any new pair has to use the
	 * same spelling to match the files shown here.
	 */
	public static final String LEAF_SYSC_ACTIVE 					= DIR_16C + "leaf_sysc_active_16.png";
	public static final String LEAF_SYSC_DEACTIVE 					= DIR_16C + "leaf_sysc_deactive_16.png";
	public static final String LEAF_DATA_ACTIVE						= DIR_16C + "leaf_data_active_16.png";
	public static final String LEAF_DATA_DEACTIVE					= DIR_16C + "leaf_data_deactive_16.png";
	public static final String LEAF_FORMAT_ACTIVE					= DIR_16C + "leaf_format_active_16.png";
	public static final String LEAF_FORMAT_DEACTIVE					= DIR_16C + "leaf_format_deactive_16.png";
	public static final String LEAF_WORK_ACTIVE						= DIR_16C + "leaf_work_active_16.png";
	public static final String LEAF_WORK_DEACTIVE					= DIR_16C + "leaf_work_deactive_16.png";
	public static final String LEAF_UTIL_ACTIVE						= DIR_16C + "leaf_util_active_16.png";
	public static final String LEAF_UTIL_DEACTIVE					= DIR_16C + "leaf_util_deactive_16.png";
	public static final String LEAF_WEBSERVICE_ACTIVE				= DIR_16C + "leaf_webservice_active_16.png";
	public static final String LEAF_WEBSERVICE_DEACTIVE				= DIR_16C + "leaf_webservice_deactive_16.png";
	public static final String LEAF_NEUTRAL_ACTIVE					= DIR_16C + "leaf_neutral_active_16.png";
	public static final String LEAF_NEUTRAL_DEACTIVE				= DIR_16C + "leaf_neutral_deactive_16.png";
	
	/**
	 * Version tag markers live in "2x16/colored/", a 2-pixel-wide folder that is shared with the
	 * VALIDATION_RESULT_ fields. Each file name ends in "_2.png".
	 */
	public static final String TREE_VERSION_TAGGED 				= DIR_2C + "tag_tagged_2.png";
	public static final String TREE_VERSION_TAGGED_ACTIVE 			= DIR_2C + "tag_tagged_active_2.png";
	public static final String TREE_VERSION_TAGGED_DEACTIVE 		= DIR_2C + "tag_tagged_deactive_2.png";
	/**
	 * These are open and closed pairs for the global, supergroup, group and user tree nodes and
	 * for their folders. The paths are written out one by one rather than built from the field
	 * names. TREE_GROUP_OPEN, for instance, resolves to "leaf_usergroup_blue_16.png", so renaming
	 * a file means finding its field by value, not by the pattern in its name.
	 */
	public static final String TREE_GLOBAL_OPEN 					= DIR_16C + "leaf_global_open_16.png";
	public static final String TREE_GLOBAL_CLOSED 					= DIR_16C + "leaf_global_closed_16.png";
	public static final String TREE_SUPERGROUP_OPEN 				= DIR_16C + "leaf_supergroup_open_16.png";
	public static final String TREE_SUPERGROUP_CLOSED 				= DIR_16C + "leaf_supergroup_closed_16.png";
	public static final String TREE_GROUP_OPEN 						= DIR_16C + "leaf_usergroup_blue_16.png";
	public static final String TREE_GROUP_CLOSED 					= DIR_16C + "leaf_group_closed_16.png";
	public static final String TREE_USER_OPEN 						= DIR_16C + "leaf_user_open_16.png";
	public static final String TREE_USER_CLOSED 					= DIR_16C + "leaf_user_closed_16.png";
	public static final String TREE_FOLDER_GLOBAL_OPEN 				= DIR_16C + "leaf_global_folder_open_16.png";
	public static final String TREE_FOLDER_GLOBAL_CLOSED 			= DIR_16C + "leaf_global_folder_closed_16.png";
	public static final String TREE_FOLDER_SUPERGROUP_OPEN 			= DIR_16C + "leaf_supergroup_folder_open_16.png";
	public static final String TREE_FOLDER_SUPERGROUP_CLOSED 		= DIR_16C + "leaf_supergroup_folder_closed_16.png";
	public static final String TREE_FOLDER_GROUP_OPEN 				= DIR_16C + "leaf_group_folder_open_16.png";
	public static final String TREE_FOLDER_GROUP_CLOSED 			= DIR_16C + "leaf_group_folder_closed_16.png";
	public static final String TREE_FOLDER_USER_OPEN 				= DIR_16C + "leaf_user_folder_open_16.png";
	public static final String TREE_FOLDER_USER_CLOSED 				= DIR_16C + "leaf_user_folder_closed_16.png";

	/**
	 * User leaf icons cover four combinations of the locked and linked flags: plain, locked,
	 * linked, and "locked-linked". Choosing between them is left to the caller, which has to test
	 * both flags to pick one of the four.
	 */
	public static final String USER = DIR_16C + "leaf_user_16.png";
    public static final String USER_LOCKED = DIR_16C + "leaf_user_locked_16.png";
    
    public static final String USER_LINKED = DIR_16C + "leaf_user_linked_16.png";
    public static final String USER_LOCKED_LINKED = DIR_16C + "leaf_user_locked-linked_16.png";
	
	/**
	 * Unlike the TREE_ pairs, the open user role icon is the "_blue_16" variant and the closed one
	 * is the base file.
	 */
	public static final String USERROLE_CLOSED = DIR_16C + "leaf_userrole_16.png";
	public static final String USERROLE_OPEN = DIR_16C + "leaf_userrole_blue_16.png";
	public static final String PROCESSROLE = DIR_16C + "leaf_processrole_16.png";
	public static final String DIRCONFIG = DIR_16C + "leaf_dirconfig_16.png";
	
	/**
	 * Reporting leaf icons give one 16-pixel file per chart kind, plus a table. The larger
	 * 48-pixel chart pickers are the separate DIAGRAM_TYPE_ fields.
	 */
	public static final String REPORTING_BARCHART = DIR_16C + "leaf_barchart_16.png";
	public static final String REPORTING_DIALCHART = DIR_16C + "leaf_dialchart_16.png";
	public static final String REPORTING_LINECHART = DIR_16C + "leaf_linechart_16.png";
	public static final String REPORTING_PIECHART = DIR_16C + "leaf_piechart_16.png";
	public static final String REPORTING_AREACHART = DIR_16C + "leaf_areachart_16.png";
	public static final String REPORTING_TABLE = DIR_16C + "leaf_table_16.png";
	
	/**
	 * Each workflow link kind has a PNG field and a LINK_DRAW_SURFACE_ field that keep the same
	 * base name and swap only the extension. For example, "workflow-link_bpd_16.png" pairs with
	 * "workflow-link_bpd_16.svg". Most kinds also have a _MULTI pair. Renaming one file of a pair
	 * without the other would break only the surface where that format is used.
	 */
	public static final String LINK_WORKFLOW_BPD                                 		= DIR_16C + "workflow-link_bpd_16.png";
	public static final String LINK_DRAW_SURFACE_WORKFLOW_BPD                    		= DIR_16C + "workflow-link_bpd_16.svg";
	public static final String LINK_WORKFLOW_BPD_MULTI                           		= DIR_16C + "workflow-link_bpd_multi_16.png";
	public static final String LINK_DRAW_SURFACE_WORKFLOW_BPD_MULTI              		= DIR_16C + "workflow-link_bpd_multi_16.svg";
	public static final String LINK_WORKFLOW_BOD                                 		= DIR_16C + "workflow-link_bod_16.png";
	public static final String LINK_DRAW_SURFACE_WORKFLOW_BOD                    		= DIR_16C + "workflow-link_bod_16.svg";
	public static final String LINK_WORKFLOW_BOD_MULTI                           		= DIR_16C + "workflow-link_bod_multi_16.png";
	public static final String LINK_DRAW_SURFACE_WORKFLOW_BOD_MULTI              		= DIR_16C + "workflow-link_bod_multi_16.svg";
	public static final String LINK_WORKFLOW_TWF                                 		= DIR_16C + "workflow-link_technical-workflow_16.png";
	public static final String LINK_DRAW_SURFACE_WORKFLOW_TWF                    		= DIR_16C + "workflow-link_technical-workflow_16.svg";
	public static final String LINK_WORKFLOW_TWF_MULTI                           		= DIR_16C + "workflow-link_technical-workflow_multi_16.png";
	public static final String LINK_DRAW_SURFACE_WORKFLOW_TWF_MULTI              		= DIR_16C + "workflow-link_technical-workflow_multi_16.svg";
	public static final String LINK_WORKFLOW_SD                                  		= DIR_16C + "workflow-link_system-diagram_16.png";
	public static final String LINK_DRAW_SURFACE_WORKFLOW_SD                     		= DIR_16C + "workflow-link_system-diagram_16.svg";
	public static final String LINK_WORKFLOW_SD_MULTI                            		= DIR_16C + "workflow-link_system-diagram_multi_16.png";
	public static final String LINK_DRAW_SURFACE_WORKFLOW_SD_MULTI               		= DIR_16C + "workflow-link_system-diagram_multi_16.svg";
	public static final String LINK_WORKFLOW_ORGANIGRAM                          		= DIR_16C + "workflow-link_org_16.png";
	public static final String LINK_DRAW_SURFACE_WORKFLOW_ORGANIGRAM             		= DIR_16C + "workflow-link_org_16.svg";
	public static final String LINK_WORKFLOW_ORGANIGRAM_MULTI                    		= DIR_16C + "workflow-link_org_multi_16.png";
	public static final String LINK_DRAW_SURFACE_WORKFLOW_ORGANIGRAM_MULTI       		= DIR_16C + "workflow-link_org_multi_16.svg";
	public static final String LINK_WORKFLOW_PROCESSMAP                          		= DIR_16C + "workflow-link_process-map_16.png";
	public static final String LINK_DRAW_SURFACE_WORKFLOW_PROCESSMAP             		= DIR_16C + "workflow-link_process-map_16.svg";
	public static final String LINK_WORKFLOW_PROCESSMAP_MULTI                    		= DIR_16C + "workflow-link_process-map_multi_16.png";
	public static final String LINK_DRAW_SURFACE_WORKFLOW_PROCESSMAP_MULTI       		= DIR_16C + "workflow-link_process-map_multi_16.svg";
	/**
	 * The mixed and extern link kinds have a PNG and SVG pair each but no _MULTI variant, unlike
	 * the kinds above them.
	 */
	public static final String LINK_WORKFLOW_MIXED                               		= DIR_16C + "workflow-link_mixed_16.png";
	public static final String LINK_DRAW_SURFACE_WORKFLOW_MIXED                  		= DIR_16C + "workflow-link_mixed_16.svg";
	public static final String LINK_WORKFLOW_EXTERN                              		= DIR_16C + "workflow-link_extern_16.png";
    public static final String LINK_DRAW_SURFACE_WORKFLOW_EXTERN                 		= DIR_16C + "workflow-link_extern_16.svg";
    
    /**
     * These 40-pixel active icons sit in "40x40/colored/" and use the same "leaf_<kind>_active"
     * stem as the 16-pixel TREE_LEAF_ fields below. Only the folder and the size number change
     * between the two groups.
     */
    public static final String ICON_BPD_ACTIVE									 		= DIR_40C + "leaf_bpd_active_40.png";
    public static final String ICON_BOD_ACTIVE									 		= DIR_40C + "leaf_bod_active_40.png";
    public static final String ICON_PROCESSMAP_ACTIVE							 		= DIR_40C + "leaf_process-map_active_40.png";
    public static final String ICON_ORGANIGRAM_ACTIVE							 		= DIR_40C + "leaf_org_active_40.png";
    public static final String ICON_SYSTEMDIAGRAM_ACTIVE						 		= DIR_40C + "leaf_system-diagram_active_40.png";
    public static final String ICON_TWF_ACTIVE									 		= DIR_40C + "leaf_technical-workflow_active_40.png";
	
	/**
	 * Tree leaf icons at 16 pixels exist only in their active form, apart from the
	 * technical-workflow pair, which also has "leaf_technical-workflow_deactive_16.png".
	 */
	public static final String TREE_LEAF_BOD_ACTIVE								 		= DIR_16C + "leaf_bod_active_16.png";
	public static final String TREE_LEAF_BPD_ACTIVE 							 		= DIR_16C + "leaf_bpd_active_16.png";
	public static final String TREE_LEAF_ORGANIGRAM_ACTIVE						 		= DIR_16C + "leaf_org_active_16.png";
	public static final String TREE_LEAF_PROCESSMAP_ACTIVE						 		= DIR_16C + "leaf_process-map_active_16.png";
	public static final String TREE_LEAF_SYSTEMDIAGRAM_ACTIVE					 		= DIR_16C + "leaf_system-diagram_active_16.png";
	public static final String TREE_LEAF_TWF_ACTIVE									 	= DIR_16C + "leaf_technical-workflow_active_16.png";
	public static final String TREE_LEAF_TWF_DEACTIVE								 	= DIR_16C + "leaf_technical-workflow_deactive_16.png";
	
	/**
	 * The four arrows and the swap icon are literal char codes. CONTEXT_MENU_TOOLS_ARROW_ and
	 * RULE_ARROW_ repeat the same codes, so, for example, CONTEXT_MENU_ARROW_EAST,
	 * CONTEXT_MENU_TOOLS_ARROW_RIGHT and RULE_ARROW_RIGHT all equal the same one-character string.
	 * Changing the glyph in one of these fields leaves the others unchanged.
	 */
	public static final String CONTEXT_MENU_ARROW_EAST 								= Character.toString((char) 0xf356);
	public static final String CONTEXT_MENU_ARROW_NORTH 							= Character.toString((char) 0xf357);
	public static final String CONTEXT_MENU_ARROW_SOUTH 							= Character.toString((char) 0xf354);
	public static final String CONTEXT_MENU_ARROW_WEST 								= Character.toString((char) 0xf355);
	public static final String CONTEXT_MENU_SWAP 									= Character.toString((char) 0xf362);
	/**
	 * This context menu entry reuses a toolbar-named file,
	 * "16x16/colored/toolbar_vertical-layout_16.svg". It is one of the few SVG paths among the
	 * context menu fields, which are mostly PNG files or glyphs.
	 */
	public static final String CONTEXT_MENU_SORT_LAYOUT 							= DIR_16C + "toolbar_vertical-layout_16.svg";
	public static final String CONTEXT_MENU_COLLAPSE 								= DIR_16C + "context-menu_collapse_16.png";
	public static final String CONTEXT_MENU_EXPAND									= DIR_16C + "context-menu_expand_16.png";
	/**
	 * The TOOLS arrow and swap fields take the same code points as the ARROW fields above, pairing
	 * RIGHT with EAST, UP with NORTH, DOWN with SOUTH and LEFT with WEST.
	 */
	public static final String CONTEXT_MENU_TOOLS_ARROW_RIGHT						= Character.toString((char) 0xf356);
	public static final String CONTEXT_MENU_TOOLS_ARROW_UP							= Character.toString((char) 0xf357);
	public static final String CONTEXT_MENU_TOOLS_ARROW_DOWN						= Character.toString((char) 0xf354);
	public static final String CONTEXT_MENU_TOOLS_SWAP								= Character.toString((char) 0xf362);
	public static final String CONTEXT_MENU_TOOLS_ARROW_LEFT						= Character.toString((char) 0xf355);
	public static final String CONTEXT_MENU_BURGER									= DIR_16C + "context-menu_burger-menu_16.png";
	public static final String CONTEXT_MENU_MINI_ARROW_RIGHT						= Character.toString((char) 0xf356) + SIZE_14_14;
	public static final String CONTEXT_MENU_MINI_ARROW_UP							= Character.toString((char) 0xf357) + SIZE_14_14;
	public static final String CONTEXT_MENU_MINI_ARROW_DOWN							= Character.toString((char) 0xf354) + SIZE_14_14;
	public static final String CONTEXT_MENU_MINI_ARROW_LEFT							= Character.toString((char) 0xf355) + SIZE_14_14;
	/**
	 * Cut, copy and paste each have two forms here: an Icons glyph, and a _MINI_ path under
	 * "16x16/colored/". They are separate values, and the caller picks one per use.
	 */
	public static final String CONTEXT_MENU_PASTE 									= Character.toString(Icons.PASTE.getIconCode());
	public static final String CONTEXT_MENU_MINI_PASTE 								= DIR_16C + "context-menu_mini-paste_16.png";
	public static final String CONTEXT_MENU_COPY 									= Character.toString(Icons.COPY.getIconCode());
	public static final String CONTEXT_MENU_MINI_COPY 								= DIR_16C + "context-menu_mini-copy_16.png";
	public static final String CONTEXT_MENU_CUT 									= Character.toString(Icons.CUT.getIconCode());
	public static final String CONTEXT_MENU_MINI_CUT 								= DIR_16C + "context-menu_mini-cut_16.png";
	/**
	 * The repository save icon has 16- and 22-pixel PNG files, each with its size in both the
	 * folder and the file name.
	 */
	public static final String CONTEXT_MENU_REPOSITORY_SAVE_16 						= DIR_16C + "context-menu_repository-save_16.png";
	public static final String CONTEXT_MENU_REPOSITORY_SAVE_22 						= DIR_22C + "context-menu_repository-save_22.png";
	public static final String CONTEXT_MENU_SAVE_16 								= Character.toString(Icons.SAVE.getIconCode());
	public static final String CONTEXT_MENU_SAVE_22 								= Icons.SAVE.getIconCode() + SIZE_22_22;
	/**
	 * The external icon exists at 14 and 16 pixels, built on DIR_14C and DIR_16C respectively.
	 */
	public static final String CONTEXT_MENU_EXTERNAL_14 							= DIR_14C + "context-menu_external_14.png";
	public static final String CONTEXT_MENU_EXTERNAL_16 							= DIR_16C + "context-menu_external_16.png";
	public static final String CONTEXT_MENU_VALIDATION_RESULT						= DIR_16C + "context-menu_validation-results_16.png";
	/**
	 * The local and server entries are literal char code glyphs with no size suffix, like the
	 * arrow fields.
	 */
	public static final String CONTEXT_MENU_LOCAL									= Character.toString((char) 0xf80b);
	public static final String CONTEXT_MENU_SERVER									= Character.toString((char) 0xf7a2);
	public static final String CONTEXT_MENU_FAVOURITE								= DIR_16C + "context-menu_favourites_16.png";
	public static final String CONTEXT_MENU_REFRESH 								= Character.toString(Icons.REFRESH.getIconCode());
	public static final String CONTEXT_MENU_FOLDER_COLLAPSED						= DIR_16C + "context-menu_folder_collapsed_16.png";
	public static final String CONTEXT_MENU_FOLDER_EXPANDED							= DIR_16C + "context-menu_folder_expanded_16.png";
	public static final String CONTEXT_MENU_METADATA_ADD							= DIR_16C + "context-menu_metadata-add_16.png";
	public static final String CONTEXT_MENU_METADATA_DEL							= DIR_16C + "context-menu_metadata-del_16.png";
	/**
	 * The diff state icons for added, changed and removed share the 14-pixel colored folder and
	 * differ only in the file name word.
	 */
	public static final String CONTEXT_MENU_DIFF_ADDED								= DIR_14C + "context-menu_diff-added_14.png";
	public static final String CONTEXT_MENU_DIFF_CHANGED							= DIR_14C + "context-menu_diff-changed_14.png";
	public static final String CONTEXT_MENU_DIFF_REMOVED							= DIR_14C + "context-menu_diff-removed_14.png";
	public static final String CONTEXT_MENU_DELETE_16								= Character.toString(Icons.TRACE.getIconCode());
	/**
	 * Delete-all is a path to "context-menu_delete-all-2_16.png". The single delete entry above it
	 * is a glyph taken from Icons.TRACE.
	 */
	public static final String CONTEXT_MENU_DELETE_ALL_16							= DIR_16C + "context-menu_delete-all-2_16.png";
	public static final String CONTEXT_MENU_EDIT 									= Character.toString(Icons.EDIT.getIconCode());
	public static final String CONTEXT_MENU_EDIT_MULTILINE							= DIR_16C + "context-menu_edit-multiline_16.png";
	public static final String CONTEXT_MENU_EDIT_MULTILINE_MINI						= DIR_16C + "context-menu_edit-multiline_mini_16.png";
	public static final String CONTEXT_MENU_EXPORT_DATA 							= DIR_14C + "context-menu_data-export_14.png";
	public static final String CONTEXT_MENU_DB_14 									= DIR_14C + "context-menu_db_14.png";
	public static final String CONTEXT_MENU_INFO									= DIR_16C + "context-menu_info_16.png";
	public static final String CONTEXT_MENU_RULE_INSTANCE_NEW						= DIR_16C + "context-menu_rule-instance-new_16.png";
	public static final String CONTEXT_MENU_RULE_NEW								= DIR_16C + "context-menu_rule-new_16.png";
	public static final String CONTEXT_MENU_RULE_SET_NEW							= DIR_16C + "context-menu_rule-set-new_16.png";
	/**
	 * The value is copied from TOOLBAR_NEW at class initialization, so the two fields always hold
	 * the same string. This works only because TOOLBAR_NEW is declared and initialized earlier in
	 * the file. Java rejects a simple-name forward reference here, and a qualified one would read
	 * null.
	 */
	public static final String CONTEXT_MENU_NEW										= TOOLBAR_NEW;
	public static final String CONTEXT_MENU_NEW_MULTI								= DIR_16C + "context-menu_new-multi_16.png";
	/**
	 * The import, toolset update, plugin update and message fields use the 14-pixel colored
	 * folder, as their "_14.png" file names repeat.
	 */
	public static final String CONTEXT_MENU_IMPORT_DATA 							= DIR_14C + "context-menu_import-data_14.png";
	public static final String CONTEXT_MENU_TOOSET_UPDATE 							= DIR_14C + "context-menu_toolset-update_14.png";
	public static final String CONTEXT_MENU_PLUGIN_UPDATE 							= DIR_14C + "context-menu_plugin-update_14.png";
	public static final String CONTEXT_MENU_INPUT_MESSAGE 							= DIR_14C + "context-menu_input-message_14.png";
	public static final String CONTEXT_MENU_OUTPUT_MESSAGE 							= DIR_14C + "context-menu_output-message_14.png";
	public static final String CONTEXT_MENU_OUTPUT_MESSAGE_FAULT 					= DIR_14C + "context-menu_output-fault-message_14.png";
	public static final String CONTEXT_MENU_OPEN_16 								= Character.toString(Icons.FOLDER_OPEN.getIconCode());
	public static final String CONTEXT_MENU_OPEN_14 								= Character.toString(Icons.FOLDER_OPEN.getIconCode()) + SIZE_14_14;
	public static final String CONTEXT_MENU_OPEN_22 								= Icons.FOLDER_OPEN.getIconCode() + SIZE_22_22;
	/**
	 * TOOLBAR_OPEN is computed the same way as CONTEXT_MENU_OPEN_16, so the two are equal strings
	 * even though this one sits among the context menu fields.
	 */
	public static final String TOOLBAR_OPEN 										= Character.toString(Icons.FOLDER_OPEN.getIconCode());
	/**
	 * Repository open is a pair of PNG paths at 16 and 22 pixels, which sets it apart from the
	 * glyph-based open fields above.
	 */
	public static final String CONTEXT_MENU_REPOSITORY_OPEN_16 						= DIR_16C + "context-menu_repository-open_16.png";
	public static final String CONTEXT_MENU_REPOSITORY_OPEN_22 						= DIR_22C + "context-menu_repository-open_22.png";
	public static final String CONTEXT_MENU_TREE									= DIR_16C + "context-menu_tree_16.png";
	/**
	 * The left-end and right-end markers are 14-pixel files, while search is an Icons glyph and
	 * filter is a 16-pixel path.
	 */
	public static final String CONTEXT_MENU_LEFTEND									= DIR_14C + "context-menu_leftend_14.png";
	public static final String CONTEXT_MENU_RIGHTEND								= DIR_14C + "context-menu_rightend_14.png";
	public static final String CONTEXT_MENU_SEARCH									= Character.toString(Icons.SEARCH.getIconCode());
	public static final String CONTEXT_MENU_FILTER									= DIR_16C + "context-menu_filter_16.png";
	
	/**
	 * File type icons mix the two forms. Most are "16x16/colored/..." PNG paths, but FILE_CSV,
	 * FILE_PDF and FILE_EXCEL are literal char code glyphs. A caller that loads these as image
	 * files would need to handle the glyph entries separately.
	 */
	public static final String FILE_TXT                                                 = DIR_16C + "fc_txt_16.png";
	public static final String FILE_HEX                                                 = DIR_16C + "icon_data_hex_16.png";
	public static final String FILE_EDI                                                 = DIR_16C + "icon_edi_16.png";
	public static final String FILE_CSV                                                 = Character.toString((char) 0xf6dd);
	public static final String FILE_DTD                                                 = DIR_16C + "fc_dtd_16.png";
	public static final String FILE_XML                                                 = DIR_16C + "fc_xml_16.png";
	public static final String FILE_XSD                                                 = DIR_16C + "fc_xsd_16.png";
	public static final String FILE_XSL                                                 = DIR_16C + "fc_xsl_16.png";
	public static final String FILE_LOG                                                 = DIR_16C + "fc_log_16.png";
	public static final String FILE_ZIP                                                 = DIR_16C + "fc_zip_16.png";
	public static final String FILE_JAR                                                 = DIR_16C + "fc_jar_16.png";
	public static final String FILE_PDF                                                 = Character.toString((char) 0xf1c1);
	public static final String FILE_EXCEL                                               = Character.toString((char) 0xf1c3);
	public static final String FILE_RULES                                               = DIR_16C + "icon_rules_16.png";
	/**
	 * FILE_RULE_SET_14 is the only 14-pixel file in this block, and it resolves to
	 * "14x14/colored/icon_ruleset_14.png".
	 */
	public static final String FILE_RULE_SET_14                                         = DIR_14C + "icon_ruleset_14.png";
	public static final String FILE_WSDL                                                = DIR_16C + "wsdl_16.png";
	public static final String FILE_UNIT_TEST                                           = DIR_16C + "icon_unittest_16.png";
	public static final String FILE_UNIT_TEST_CASE                                      = DIR_16C + "icon_unittest_case_16.png";
	public static final String FILE_UNIT_TEST_SUITE                                     = DIR_16C + "icon_unittest_suite_16.png";
	public static final String FILE_SCHEMA_FILE                                         = DIR_16C + "icon_schema-file_16.png";
	public static final String FILE_SCHEMAS                                             = DIR_16C + "icon_schemas_16.png";
	public static final String FILE_FLASH                                               = DIR_16C + "flash_16.png";
	public static final String FILE_WEBSERVICE											= DIR_16C + "icon_webservice_16.png";

	/**
	 * XML node icons come in two parallel sets of ten, at 16 and 14 pixels. Each 14 field swaps
	 * DIR_16C for DIR_14C and "_16" for "_14" in the file name. For example, XML_TEXT_16 is
	 * "16x16/colored/xml_text_16.png" and XML_TEXT_14 is "14x14/colored/xml_text_14.png".
	 */
	public static final String XML_ATTRIBUTE_16                                         = DIR_16C + "xml_attribute_16.png";
	/**
	 * The parentheses are part of the file name as written, so the path is
	 * "16x16/colored/xml_attribute(2)_16.png". The 14-pixel twin uses the same pattern.
	 */
	public static final String XML_ATTRIBUTE2_16                                        = DIR_16C + "xml_attribute(2)_16.png";
	public static final String XML_CDATA_16                                             = DIR_16C + "xml_cdata_16.png";
	public static final String XML_COMMENT_16                                           = DIR_16C + "xml_comment_16.png";
	public static final String XML_ELEMENT_16                                           = DIR_16C + "xml_element_16.png";
	public static final String XML_ELEMENT_GROUP_16                                     = DIR_16C + "xml_element-group_16.png";
	public static final String XML_NAMESPACE_16                                         = DIR_16C + "xml_namespace_16.png";
	public static final String XML_PI_16                                                = DIR_16C + "xml_pi_16.png";
	public static final String XML_SCHEMA_16                                            = DIR_16C + "xml_schema_16.png";
	public static final String XML_TEXT_16                                              = DIR_16C + "xml_text_16.png";

	public static final String XML_ATTRIBUTE_14                                         = DIR_14C + "xml_attribute_14.png";
	public static final String XML_ATTRIBUTE2_14                                        = DIR_14C + "xml_attribute(2)_14.png";
	public static final String XML_CDATA_14                                             = DIR_14C + "xml_cdata_14.png";
	public static final String XML_COMMENT_14                                           = DIR_14C + "xml_comment_14.png";
	public static final String XML_ELEMENT_14                                           = DIR_14C + "xml_element_14.png";
	public static final String XML_ELEMENT_GROUP_14                                     = DIR_14C + "xml_element-group_14.png";
	public static final String XML_NAMESPACE_14                                         = DIR_14C + "xml_namespace_14.png";
	public static final String XML_PI_14                                                = DIR_14C + "xml_pi_14.png";
	public static final String XML_SCHEMA_14                                            = DIR_14C + "xml_schema_14.png";
	public static final String XML_TEXT_14                                              = DIR_14C + "xml_text_14.png";
	
	/**
	 * This 60x40 image is the only XML_ field outside the 16 and 14 sets.
	 */
	public static final String XML_TO_XML_60_40											= DIR_60_40C + "xml_to_xml.png";
	
	/**
	 * The XSLT assignment icons come in true and false pairs for arrow, equal and null, six fields
	 * in all. The file names repeat the "20x15" dimensions of their folder. For example,
	 * XSLT_NULL_TRUE is "20x15/colored/taskgenerator-toolbar_xslt-assign-null_true_20x15.png".
	 */
	public static final String XSLT_ARROW_FALSE											= DIR_20_15C + "taskgenerator-toolbar_xslt-assign-arrow_false_20x15.png";
	public static final String XSLT_ARROW_TRUE											= DIR_20_15C + "taskgenerator-toolbar_xslt-assign-arrow_true_20x15.png";
	public static final String XSLT_EQUAL_FALSE											= DIR_20_15C + "taskgenerator-toolbar_xslt-assign-equal_false_20x15.png";
	public static final String XSLT_EQUAL_TRUE											= DIR_20_15C + "taskgenerator-toolbar_xslt-assign-equal_true_20x15.png";
	public static final String XSLT_NULL_FALSE											= DIR_20_15C + "taskgenerator-toolbar_xslt-assign-null_false_20x15.png";
	public static final String XSLT_NULL_TRUE											= DIR_20_15C + "taskgenerator-toolbar_xslt-assign-null_true_20x15.png";
	
	/**
	 * The TG_ toolbar icons use two sizes: the first three are 16-pixel files and the last two are
	 * 14-pixel files.
	 */
	public static final String TG_SCROLL_TOGGLE											= DIR_16C + "taskgenerator-toolbar_scrolltoggle_16.png";
	public static final String TG_MAPPING_TABLE											= DIR_16C + "taskgenerator-toolbar_mapping-table_16.png";
	public static final String TG_XSLT_COMMAND											= DIR_16C + "taskgenerator-toolbar_xslt-command_16.png";
	public static final String TG_XSLT_WEB												= DIR_14C + "taskgenerator-toolbar_web_14.png";
	public static final String TG_TASK_FORM												= DIR_14C + "taskgenerator-toolbar_panel_14.png";
	
	/**
	 * The RULE_EDI_ and RULE_XML_ add icons sit in the uncolored "16x16/" root, and their file
	 * names carry no size number.
	 */
	public static final String RULE_EDI_SEGMENT                                         = DIR_16 + "xml_add_segment.png";
	public static final String RULE_EDI_GROUP                                           = DIR_16 + "xml_add_segment-group.png";
	public static final String RULE_EDI_COMPOSITE                                       = DIR_16 + "xml_add_composite-element.png";
	public static final String RULE_EDI_ELEMENT                                         = DIR_16 + "xml_add_element.png";
	public static final String RULE_XML_ELEMENT                                         = DIR_16 + "xml_add_subelement.png";
	/**
	 * The rule arrows repeat the same four code points as the context menu arrows, so they are
	 * equal strings to those fields.
	 */
	public static final String RULE_ARROW_RIGHT                                         = Character.toString((char) 0xf356);
	public static final String RULE_ARROW_UP                                            = Character.toString((char) 0xf357);
	public static final String RULE_ARROW_DOWN                                          = Character.toString((char) 0xf354);
	public static final String RULE_ARROW_LEFT                                          = Character.toString((char) 0xf355);
	
	/**
	 * The lane, align, distribute, format and other edit icons are all 16-pixel colored PNG files.
	 * Each name reads "edit_<action>_16.png", as in "edit_add_lane_above_16.png" for
	 * EDIT_LANE_ABOVE.
	 */
	public static final String EDIT_LANE_ABOVE                                          = DIR_16C + "edit_add_lane_above_16.png";
	public static final String EDIT_LANE_BELOW                                          = DIR_16C + "edit_add_lane_below_16.png";
	public static final String EDIT_LANE_LEFT                                           = DIR_16C + "edit_add_lane_left_16.png";
	public static final String EDIT_LANE_RIGHT                                          = DIR_16C + "edit_add_lane_right_16.png";
	public static final String EDIT_ALIGN_BOTTOM                                        = DIR_16C + "edit_align_bottom_16.png";
	public static final String EDIT_ALIGN_GRID                                          = DIR_16C + "edit_align_grid_16.png";
	public static final String EDIT_ALIGN_CENTER_HORIZONTAL                             = DIR_16C + "edit_align_horizontal_center_16.png";
	public static final String EDIT_ALIGN_LEFT                                          = DIR_16C + "edit_align_left_16.png";
	public static final String EDIT_ALIGN_RIGHT                                         = DIR_16C + "edit_align_right_16.png";
	public static final String EDIT_ALIGN_TOP                                           = DIR_16C + "edit_align_top_16.png";
	public static final String EDIT_ALIGN_CENTER_VERTICALLY                             = DIR_16C + "edit_align_vertically_center_16.png";
	public static final String EDIT_DISTRIBUTE_HORIZONTALLY                             = DIR_16C + "edit_distribute_horizontally_16.png";
	public static final String EDIT_DISTRIBUTE_VERTICALLY                               = DIR_16C + "edit_distribute_vertically_16.png";
	public static final String EDIT_FORMAT_BOLD                                         = DIR_16C + "edit_format_bold_16.png";
	public static final String EDIT_FORMAT_ITALIC                                       = DIR_16C + "edit_format_italic_16.png";
	public static final String EDIT_FORMAT_UNDERLINE                                    = DIR_16C + "edit_format_underline_16.png";
	public static final String EDIT_ALLOCATION                                          = DIR_16C + "edit_allocation_16.png";
	public static final String EDIT_COLUMN                                              = DIR_16C + "edit_column_16.png";
	public static final String EDIT_MAIL                                                = DIR_16C + "edit_mail_16.png";
	public static final String EDIT_URL                                                 = DIR_16C + "edit_url_16.png";
	public static final String EDIT_WEBSERVICES                                         = DIR_16C + "edit_webservices_16.png";
	public static final String EDIT_DELETE                                              = DIR_16C + "edit_delete_16.png";
	public static final String EDIT_INSERT                                              = DIR_16C + "edit_insert_16.png";
	
	/**
	 * Tool palette icons from here on use the 22-pixel colored folder. TOOLS_CONNECTION_LINE has
	 * the same text as METADATA_ORG_CONNECTION_LINE_22 further down, and TOOLS_SELECTION matches
	 * METADATA_ORG_SELECTION_22.
	 */
	public static final String TOOLS_SELECTION 											= DIR_22C + "selection_22.png";
	public static final String TOOLS_CONNECTION_LINE									= DIR_22C + "connection-line_22.png";
	
	/**
	 * The BOD tool icons are five relation and class files, each named "BOD-tool_<name>_22.png".
	 */
	public static final String TOOLS_BOD_CLASS 											= DIR_22C + "BOD-tool_class_22.png";
	public static final String TOOLS_BOD_GENERALIZATION 								= DIR_22C + "BOD-tool_generalization_22.png";
	public static final String TOOLS_BOD_ASSOCIATION 									= DIR_22C + "BOD-tool_association_22.png";
	public static final String TOOLS_BOD_AGGREGATION 									= DIR_22C + "BOD-tool_aggregation_22.png";
	public static final String TOOLS_BOD_COMPOSITION 									= DIR_22C + "BOD-tool_composition_22.png";
	
	/**
	 * The BPD connection tools are PNG files named "BPD-tool_Connection_<kind>_22.png". The
	 * TOOLS_BPD_SVG_ block further down has the same eight names with ".svg" instead, so keeping
	 * one format without the other leaves a tool with only one rendering.
	 */
	public static final String TOOLS_BPD_SEQUENCE_FLOW 									= DIR_22C + "BPD-tool_Connection_sequence-flow_22.png";
	public static final String TOOLS_BPD_CONDITIONAL_SEQUENCE_FLOW 						= DIR_22C + "BPD-tool_Connection_conditional-sequence-flow_22.png";
	public static final String TOOLS_BPD_DEFAULT_SEQUENCE_FLOW 							= DIR_22C + "BPD-tool_Connection_default-sequence-flow_22.png";
	public static final String TOOLS_BPD_ASSOCIATION 									= DIR_22C + "BPD-tool_Connection_association_22.png";
	public static final String TOOLS_BPD_BIDIRECTIONAL_ASSOCIATION 						= DIR_22C + "BPD-tool_Connection_bidirectional-association_22.png";
	public static final String TOOLS_BPD_DIRECTED_ASSOCIATION 							= DIR_22C + "BPD-tool_Connection_directed-association_22.png";
	public static final String TOOLS_BPD_CONVERSATION_LINK 								= DIR_22C + "BPD-tool_Connection_conversation-link_22.png";
	public static final String TOOLS_BPD_MESSAGE_FLOW 									= DIR_22C + "BPD-tool_Connection_message-flow_22.png";

	/**
	 * The end event tools cover nine kinds. Each is "BPD-tool_End-Event_<kind>_22.png" in the
	 * 22-pixel colored folder.
	 */
	public static final String TOOLS_BPD_EVENT_END_CANCEL 								= DIR_22C + "BPD-tool_End-Event_cancel_22.png";
	public static final String TOOLS_BPD_EVENT_END_COMPENSATION 						= DIR_22C + "BPD-tool_End-Event_compensation_22.png";
	public static final String TOOLS_BPD_EVENT_END_ERROR 								= DIR_22C + "BPD-tool_End-Event_error_22.png";
	public static final String TOOLS_BPD_EVENT_END_ESCALATION 							= DIR_22C + "BPD-tool_End-Event_escalation_22.png";
	public static final String TOOLS_BPD_EVENT_END_MESSAGE 								= DIR_22C + "BPD-tool_End-Event_message_22.png";
	public static final String TOOLS_BPD_EVENT_END_MULTIPLE 							= DIR_22C + "BPD-tool_End-Event_multiple_22.png";
	public static final String TOOLS_BPD_EVENT_END_NONE 								= DIR_22C + "BPD-tool_End-Event_none_22.png";
	public static final String TOOLS_BPD_EVENT_END_SIGNAL 								= DIR_22C + "BPD-tool_End-Event_signal_22.png";
	public static final String TOOLS_BPD_EVENT_END_TERMINATE 							= DIR_22C + "BPD-tool_End-Event_terminate_22.png";

	/**
	 * The intermediate event tools come in catching and _THROWING forms for compensation,
	 * escalation, link, message, multiple and signal. The throwing form adds "-throwing" before
	 * "_22.png", as in "BPD-tool_Intermediate-Event_signal-throwing_22.png".
	 */
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_CANCEL 						= DIR_22C + "BPD-tool_Intermediate-Event_cancel_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_COMPENSATION_THROWING 		= DIR_22C + "BPD-tool_Intermediate-Event_compensation-throwing_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_COMPENSATION 				= DIR_22C + "BPD-tool_Intermediate-Event_compensation_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_CONDITIONAL 				= DIR_22C + "BPD-tool_Intermediate-Event_conditional_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_ERROR 						= DIR_22C + "BPD-tool_Intermediate-Event_error_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_ESCALATION_THROWING 		= DIR_22C + "BPD-tool_Intermediate-Event_escalation-throwing_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_ESCALATION 					= DIR_22C + "BPD-tool_Intermediate-Event_escalation_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_LINK_THROWING 				= DIR_22C + "BPD-tool_Intermediate-Event_link-throwing_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_LINK 						= DIR_22C + "BPD-tool_Intermediate-Event_link_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_MESSAGE_THROWING 			= DIR_22C + "BPD-tool_Intermediate-Event_message-throwing_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_MESSAGE 					= DIR_22C + "BPD-tool_Intermediate-Event_message_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_MULTIPLE_THROWING 			= DIR_22C + "BPD-tool_Intermediate-Event_multiple-throwing_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_MULTIPLE 					= DIR_22C + "BPD-tool_Intermediate-Event_multiple_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_NONE 						= DIR_22C + "BPD-tool_Intermediate-Event_none_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_PARALLELMULTIPLE 			= DIR_22C + "BPD-tool_Intermediate-Event_parallelmultiple_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_SIGNAL_THROWING 			= DIR_22C + "BPD-tool_Intermediate-Event_signal-throwing_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_SIGNAL 						= DIR_22C + "BPD-tool_Intermediate-Event_signal_22.png";
	public static final String TOOLS_BPD_EVENT_INTERMEDIATE_TIMER 						= DIR_22C + "BPD-tool_Intermediate-Event_timer_22.png";
	
	/**
	 * The start event tools cover ten kinds. TOOLS_BPD_EVENT_START_CONDITION resolves to
	 * "BPD-tool_Start-Event_condition_22.png", while its legacy SVG twin further down uses
	 * "start_conditional.svg".
	 */
	public static final String TOOLS_BPD_EVENT_START_COMPENSATION 						= DIR_22C + "BPD-tool_Start-Event_compensation_22.png";
	public static final String TOOLS_BPD_EVENT_START_CONDITION 							= DIR_22C + "BPD-tool_Start-Event_condition_22.png";
	public static final String TOOLS_BPD_EVENT_START_ERROR 								= DIR_22C + "BPD-tool_Start-Event_error_22.png";
	public static final String TOOLS_BPD_EVENT_START_ESCALATION 						= DIR_22C + "BPD-tool_Start-Event_escalation_22.png";
	public static final String TOOLS_BPD_EVENT_START_MESSAGE 							= DIR_22C + "BPD-tool_Start-Event_message_22.png";
	public static final String TOOLS_BPD_EVENT_START_MULTIPLE 							= DIR_22C + "BPD-tool_Start-Event_multiple_22.png";
	public static final String TOOLS_BPD_EVENT_START_NONE 								= DIR_22C + "BPD-tool_Start-Event_none_22.png";
	public static final String TOOLS_BPD_EVENT_START_PARALLEL_MULTIPLE 					= DIR_22C + "BPD-tool_Start-Event_parallel-multiple_22.png";
	public static final String TOOLS_BPD_EVENT_START_SIGNAL 							= DIR_22C + "BPD-tool_Start-Event_signal_22.png";
	public static final String TOOLS_BPD_EVENT_START_TIMER 								= DIR_22C + "BPD-tool_Start-Event_timer_22.png";

	/**
	 * The conversation and choreography tools follow
	 * "BPD-tool_Conversation-Choreography_<kind>_22.png". The field names keep CONVVERSATION as
	 * written, and that spelling must be used when referring to them.
	 */
	public static final String TOOLS_BPD_CONVERSATION_CHOREOGRAPHY_CALL_CHOREOGRAPHY_ACTIVITY 	= DIR_22C + "BPD-tool_Conversation-Choreography_call-choreography-activity_22.png";
	public static final String TOOLS_BPD_CONVERSATION_CHOREOGRAPHY_CALL_CONVVERSATION 			= DIR_22C + "BPD-tool_Conversation-Choreography_call-conversation_22.png";
	public static final String TOOLS_BPD_CONVERSATION_CHOREOGRAPHY_CHOREOGRAPHY_SUB_PROCESS 	= DIR_22C + "BPD-tool_Conversation-Choreography_choreography-sub-process_22.png";
	public static final String TOOLS_BPD_CONVERSATION_CHOREOGRAPHY_CHOREOGRAPHY_TASK 			= DIR_22C + "BPD-tool_Conversation-Choreography_choreography-task_22.png";
	public static final String TOOLS_BPD_CONVERSATION_CHOREOGRAPHY_COMMUNICATION 				= DIR_22C + "BPD-tool_Conversation-Choreography_communication_22.png";
	public static final String TOOLS_BPD_CONVERSATION_CHOREOGRAPHY_SUB_CONVERSATION 			= DIR_22C + "BPD-tool_Conversation-Choreography_sub-conversation_22.png";

	/**
	 * The six gateway tools are PNG files. The legacy SVG group further down maps the same kinds
	 * to different file names.
	 */
	public static final String TOOLS_BPD_GATEWAY_COMPLEX 								= DIR_22C + "BPD-tool_Gateway_complex_22.png";
	public static final String TOOLS_BPD_GATEWAY_EVENTBASED 							= DIR_22C + "BPD-tool_Gateway_eventbased_22.png";
	public static final String TOOLS_BPD_GATEWAY_NONE 									= DIR_22C + "BPD-tool_Gateway_none_22.png";
	public static final String TOOLS_BPD_GATEWAY_OR 									= DIR_22C + "BPD-tool_Gateway_or_22.png";
	public static final String TOOLS_BPD_GATEWAY_PARALLEL 								= DIR_22C + "BPD-tool_Gateway_parallel_22.png";
	public static final String TOOLS_BPD_GATEWAY_XOR 									= DIR_22C + "BPD-tool_Gateway_xor_22.png";

	/**
	 * The artifact tools are seven PNG files. Four of them, from data store down to text
	 * annotation, have ".svg" twins in the TOOLS_BPD_SVG_ARTIFACT_ block further down.
	 */
	public static final String TOOLS_BPD_ARTIFACT_DATA_INPUT 							= DIR_22C + "BPD-tool_Artifact_data-input_22.png";
	public static final String TOOLS_BPD_ARTIFACT_DATA_OBJECT 							= DIR_22C + "BPD-tool_Artifact_data-object_22.png";
	public static final String TOOLS_BPD_ARTIFACT_DATA_OUTPUT 							= DIR_22C + "BPD-tool_Artifact_data-output_22.png";
	public static final String TOOLS_BPD_ARTIFACT_DATA_STORE 							= DIR_22C + "BPD-tool_Artifact_data-store_22.png";
	public static final String TOOLS_BPD_ARTIFACT_GROUP 								= DIR_22C + "BPD-tool_Artifact_group_22.png";
	public static final String TOOLS_BPD_ARTIFACT_RECEIVE 								= DIR_22C + "BPD-tool_Artifact_receive_22.png";
	public static final String TOOLS_BPD_ARTIFACT_TEXT_ANNOTATION 						= DIR_22C + "BPD-tool_Artifact_text-annotation_22.png";

	/**
	 * The process activity tools are fifteen PNG files. Each has a TOOLS_BPD_SVG_ACTIVITY_ twin
	 * with the same base name and the ".svg" extension.
	 */
	public static final String TOOLS_BPD_ACTIVITY_BLACK_POOL 							= DIR_22C + "BPD-tool_Process-Activity_black-pool_22.png";
	public static final String TOOLS_BPD_ACTIVITY_BUSINESS_RULE 						= DIR_22C + "BPD-tool_Process-Activity_business-rule_22.png";
	public static final String TOOLS_BPD_ACTIVITY_CALL_ACTIVITY 						= DIR_22C + "BPD-tool_Process-Activity_call-activity_22.png";
	public static final String TOOLS_BPD_ACTIVITY_CALL_CUSTOM 							= DIR_22C + "BPD-tool_Process-Activity_custom_22.png";
	public static final String TOOLS_BPD_ACTIVITY_DEFAULT_TASK 							= DIR_22C + "BPD-tool_Process-Activity_default-task_22.png";
	public static final String TOOLS_BPD_ACTIVITY_EVENT_SUB_PROCESS 					= DIR_22C + "BPD-tool_Process-Activity_event-sub-process_22.png";
	public static final String TOOLS_BPD_ACTIVITY_HORIZONTAL 							= DIR_22C + "BPD-tool_Process-Activity_horizontal_22.png";
	public static final String TOOLS_BPD_ACTIVITY_MANUAL 								= DIR_22C + "BPD-tool_Process-Activity_manual_22.png";
	public static final String TOOLS_BPD_ACTIVITY_RECEIVE 								= DIR_22C + "BPD-tool_Process-Activity_receive_22.png";
	public static final String TOOLS_BPD_ACTIVITY_SCRIPT 								= DIR_22C + "BPD-tool_Process-Activity_script_22.png";
	public static final String TOOLS_BPD_ACTIVITY_SEND 									= DIR_22C + "BPD-tool_Process-Activity_send_22.png";
	public static final String TOOLS_BPD_ACTIVITY_SERVICE								= DIR_22C + "BPD-tool_Process-Activity_service_22.png";
	public static final String TOOLS_BPD_ACTIVITY_SUB_PROCESS 							= DIR_22C + "BPD-tool_Process-Activity_sub-process_22.png";
	public static final String TOOLS_BPD_ACTIVITY_USER 									= DIR_22C + "BPD-tool_Process-Activity_user_22.png";
	public static final String TOOLS_BPD_ACTIVITY_VERTICAL 								= DIR_22C + "BPD-tool_Process-Activity_vertical_22.png";
	
	/**
	 * These are the SVG twins of the connection tools. Each value equals its PNG counterpart with
	 * ".png" replaced by ".svg", for example
	 * "22x22/colored/BPD-tool_Connection_message-flow_22.svg".
	 */
	public static final String TOOLS_BPD_SVG_SEQUENCE_FLOW 								= DIR_22C + "BPD-tool_Connection_sequence-flow_22.svg";
	public static final String TOOLS_BPD_SVG_CONDITIONAL_SEQUENCE_FLOW 					= DIR_22C + "BPD-tool_Connection_conditional-sequence-flow_22.svg";
	public static final String TOOLS_BPD_SVG_DEFAULT_SEQUENCE_FLOW 						= DIR_22C + "BPD-tool_Connection_default-sequence-flow_22.svg";
	public static final String TOOLS_BPD_SVG_ASSOCIATION 								= DIR_22C + "BPD-tool_Connection_association_22.svg";
	public static final String TOOLS_BPD_SVG_BIDIRECTIONAL_ASSOCIATION 					= DIR_22C + "BPD-tool_Connection_bidirectional-association_22.svg";
	public static final String TOOLS_BPD_SVG_DIRECTED_ASSOCIATION 						= DIR_22C + "BPD-tool_Connection_directed-association_22.svg";
	public static final String TOOLS_BPD_SVG_CONVERSATION_LINK 							= DIR_22C + "BPD-tool_Connection_conversation-link_22.svg";
	public static final String TOOLS_BPD_SVG_MESSAGE_FLOW 								= DIR_22C + "BPD-tool_Connection_message-flow_22.svg";

	/**
	 * The L_SVG event fields put "legacy/" after DIR_22C and use short file names.
	 * TOOLS_BPD_L_SVG_EVENT_END_CANCEL, for example, becomes
	 * "22x22/colored/legacy/end_cancel.svg". Unlike the SVG twins above, these are not derived
	 * from the PNG names, so each mapping has to be kept up to date by hand.
	 */
	public static final String TOOLS_BPD_L_SVG_EVENT_END_CANCEL 						= DIR_22C + "legacy/end_cancel.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_END_COMPENSATION 					= DIR_22C + "legacy/end_compensation.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_END_ERROR 							= DIR_22C + "legacy/end_error.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_END_ESCALATION 					= DIR_22C + "legacy/end_escalation.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_END_MESSAGE 						= DIR_22C + "legacy/end_message.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_END_MULTIPLE 						= DIR_22C + "legacy/end_multiple.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_END_NONE 							= DIR_22C + "legacy/end_none.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_END_SIGNAL 						= DIR_22C + "legacy/end_signal.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_END_TERMINATE 						= DIR_22C + "legacy/end_terminate.svg";

	/**
	 * The intermediate event legacy files use "intermediate_<kind>" and
	 * "intermediate_<kind>_throwing". The _THROWING suffix in the field name maps to "_throwing"
	 * in the file name.
	 */
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_CANCEL 				= DIR_22C + "legacy/intermediate_cancel.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_COMPENSATION_THROWING = DIR_22C + "legacy/intermediate_compensation_throwing.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_COMPENSATION 			= DIR_22C + "legacy/intermediate_compensation.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_CONDITIONAL 			= DIR_22C + "legacy/intermediate_conditional.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_ERROR 				= DIR_22C + "legacy/intermediate_error.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_ESCALATION_THROWING 	= DIR_22C + "legacy/intermediate_escalation_throwing.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_ESCALATION 			= DIR_22C + "legacy/intermediate_escalation.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_LINK_THROWING 		= DIR_22C + "legacy/intermediate_link_throwing.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_LINK 					= DIR_22C + "legacy/intermediate_link.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_MESSAGE_THROWING 		= DIR_22C + "legacy/intermediate_message_throwing.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_MESSAGE 				= DIR_22C + "legacy/intermediate_message.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_MULTIPLE_THROWING 	= DIR_22C + "legacy/intermediate_multiple_throwing.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_MULTIPLE 				= DIR_22C + "legacy/intermediate_multiple.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_NONE 					= DIR_22C + "legacy/intermediate_none.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_PARALLELMULTIPLE 		= DIR_22C + "legacy/intermediate_parallelmultiple.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_SIGNAL_THROWING 		= DIR_22C + "legacy/intermediate_signal_throwing.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_SIGNAL 				= DIR_22C + "legacy/intermediate_signal.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_INTERMEDIATE_TIMER 				= DIR_22C + "legacy/intermediate_timer.svg";
	
	/**
	 * The start event legacy files use "start_<kind>.svg". PARALLEL_MULTIPLE maps to
	 * "start_parallelmultiple.svg", with no separator between the two words.
	 */
	public static final String TOOLS_BPD_L_SVG_EVENT_START_COMPENSATION 				= DIR_22C + "legacy/start_compensation.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_START_CONDITION 					= DIR_22C + "legacy/start_conditional.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_START_ERROR 						= DIR_22C + "legacy/start_error.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_START_ESCALATION 					= DIR_22C + "legacy/start_escalation.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_START_MESSAGE 						= DIR_22C + "legacy/start_message.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_START_MULTIPLE 					= DIR_22C + "legacy/start_multiple.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_START_NONE 						= DIR_22C + "legacy/start_none.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_START_PARALLEL_MULTIPLE 			= DIR_22C + "legacy/start_parallelmultiple.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_START_SIGNAL 						= DIR_22C + "legacy/start_signal.svg";
	public static final String TOOLS_BPD_L_SVG_EVENT_START_TIMER 						= DIR_22C + "legacy/start_timer.svg";

	/**
	 * These choreography fields carry L_SVG in their names, yet their paths stay outside
	 * "legacy/". For example, the sub-conversation one is
	 * "22x22/colored/BPD-tool_Conversation-Choreography_sub-conversation_22.svg".
	 */
	public static final String TOOLS_BPD_L_SVG_CONVERSATION_CHOREOGRAPHY_CALL_CHOREOGRAPHY_ACTIVITY 	= DIR_22C + "BPD-tool_Conversation-Choreography_call-choreography-activity_22.svg";
	public static final String TOOLS_BPD_L_SVG_CONVERSATION_CHOREOGRAPHY_CALL_CONVVERSATION 			= DIR_22C + "BPD-tool_Conversation-Choreography_call-conversation_22.svg";
	public static final String TOOLS_BPD_L_SVG_CONVERSATION_CHOREOGRAPHY_CHOREOGRAPHY_SUB_PROCESS 	= DIR_22C + "BPD-tool_Conversation-Choreography_choreography-sub-process_22.svg";
	public static final String TOOLS_BPD_L_SVG_CONVERSATION_CHOREOGRAPHY_CHOREOGRAPHY_TASK 			= DIR_22C + "BPD-tool_Conversation-Choreography_choreography-task_22.svg";
	public static final String TOOLS_BPD_L_SVG_CONVERSATION_CHOREOGRAPHY_COMMUNICATION 				= DIR_22C + "BPD-tool_Conversation-Choreography_communication_22.svg";
	public static final String TOOLS_BPD_L_SVG_CONVERSATION_CHOREOGRAPHY_SUB_CONVERSATION 			= DIR_22C + "BPD-tool_Conversation-Choreography_sub-conversation_22.svg";

	/**
	 * The gateway legacy files rename the kinds: EVENTBASED maps to
	 * "gateway_exclusive_eventbased.svg", OR to "gateway_inclusive.svg" and XOR to
	 * "gateway_exclusive_databased.svg". TOOLS_BPD_L_SVG_GATEWAY_NONE resolves to
	 * "22x22/colored/BPD-tool_Gateway_none_22.svg", outside the legacy subfolder.
	 */
	public static final String TOOLS_BPD_L_SVG_GATEWAY_COMPLEX 						= DIR_22C + "legacy/gateway_complex.svg";
	public static final String TOOLS_BPD_L_SVG_GATEWAY_EVENTBASED 					= DIR_22C + "legacy/gateway_exclusive_eventbased.svg";
	public static final String TOOLS_BPD_L_SVG_GATEWAY_NONE 						= DIR_22C + "BPD-tool_Gateway_none_22.svg";
	public static final String TOOLS_BPD_L_SVG_GATEWAY_OR 							= DIR_22C + "legacy/gateway_inclusive.svg";
	public static final String TOOLS_BPD_L_SVG_GATEWAY_PARALLEL 					= DIR_22C + "legacy/gateway_parallel.svg";
	public static final String TOOLS_BPD_L_SVG_GATEWAY_XOR 							= DIR_22C + "legacy/gateway_exclusive_databased.svg";
	
	/**
	 * Only four artifact kinds have legacy SVG fields. RECEIVE maps to "legacy/message.svg".
	 */
	public static final String TOOLS_BPD_L_SVG_ARTIFACT_DATA_INPUT 					= DIR_22C + "legacy/data_input.svg";
	public static final String TOOLS_BPD_L_SVG_ARTIFACT_DATA_OBJECT 				= DIR_22C + "legacy/data_object.svg";
	public static final String TOOLS_BPD_L_SVG_ARTIFACT_DATA_OUTPUT 				= DIR_22C + "legacy/data_output.svg";
	public static final String TOOLS_BPD_L_SVG_ARTIFACT_RECEIVE 					= DIR_22C + "legacy/message.svg";
	
	/**
	 * The process map icons come in 16 and 22 pairs, and the process-user icon also has a 36-pixel
	 * file. The _22 values are equal strings to the matching TOOLS_PM_ fields further down, except
	 * for the connection line. There TOOLS_PM_CONNECTION_COM points at
	 * "connection-line_communication_22.png" instead.
	 */
	public static final String METADATA_PROCESSMAP_CON_LINE_COM_16 						= DIR_16C + "ProcessMap-tool_connection-line_comm_16.png";
	public static final String METADATA_PROCESSMAP_CON_LINE_COM_22	 					= DIR_22C + "ProcessMap-tool_connection-line_comm_22.png";
	public static final String METADATA_PROCESSMAP_PROCESS_16 							= DIR_16C + "ProcessMap-tool_process_16.png";
	public static final String METADATA_PROCESSMAP_PROCESS_22 							= DIR_22C + "ProcessMap-tool_process_22.png";
	public static final String METADATA_PROCESSMAP_PROCESS_GROUP_16 					= DIR_16C + "ProcessMap-tool_process-group_16.png";
	public static final String METADATA_PROCESSMAP_PROCESS_GROUP_22 					= DIR_22C + "ProcessMap-tool_process-group_22.png";
	public static final String METADATA_PROCESSMAP_PROCESS_GROUP_DOWN_16 				= DIR_16C + "ProcessMap-tool_process-group_down_16.png";
	public static final String METADATA_PROCESSMAP_PROCESS_GROUP_DOWN_22 				= DIR_22C + "ProcessMap-tool_process-group_down_22.png";
	public static final String METADATA_PROCESSMAP_PROCESS_GROUP_UP_16 					= DIR_16C + "ProcessMap-tool_process-group_up_16.png";
	public static final String METADATA_PROCESSMAP_PROCESS_GROUP_UP_22 					= DIR_22C + "ProcessMap-tool_process-group_up_22.png";
	public static final String METADATA_PROCESSMAP_PROCESS_GROUP_ROUND_16 				= DIR_16C + "ProcessMap-tool_process-group_round_16.png";
	public static final String METADATA_PROCESSMAP_PROCESS_GROUP_ROUND_22 				= DIR_22C + "ProcessMap-tool_process-group_round_22.png";
    public static final String METADATA_PROCESSMAP_PROCESS_USER_16 						= DIR_16C + "ProcessMap-tool_process-user_16.png";
    public static final String METADATA_PROCESSMAP_PROCESS_USER_22 						= DIR_22C + "ProcessMap-tool_process-user_22.png";
    public static final String METADATA_PROCESSMAP_PROCESS_USER_36 						= DIR_36C + "ProcessMap-tool_process-user_36.png";
    
    /**
     * The SOA tree view icons are 12-pixel colored files. The 22-pixel TOOLS_SOA_ fields further
     * down point at "SOA-tool_<kind>_22.png" without the "Treeview_" part.
     */
    public static final String METADATA_SOA_TREEVIEW_APPLICATION_12						= DIR_12C + "SOA-tool_Treeview_application_12.png";
    public static final String METADATA_SOA_TREEVIEW_PROBLEM_12 						= DIR_12C + "SOA-tool_Treeview_problem_12.png";
    public static final String METADATA_SOA_TREEVIEW_COMPONENT_12 						= DIR_12C + "SOA-tool_Treeview_soa-component_12.png";
    public static final String METADATA_SOA_TREEVIEW_UNKNOWN_AREA_12 					= DIR_12C + "SOA-tool_Treeview_unknown-area_12.png";
    public static final String METADATA_SOA_TREEVIEW_USER_12 							= DIR_12C + "SOA-tool_Treeview_user_12.png";

	/**
	 * The diagram artifact icons at 16 pixels are PNG files. The same comment stem appears as an
	 * SVG in BPD_TOOL_INDICATOR_COMMENT and in DRAW_SURFACE_COMMENT_ICON_16, which use different
	 * folders.
	 */
	public static final String METADATA_DIAGRAM_ARTIFACT_COMMENT_16						= DIR_16C + "Diagram-tool_Artifact_comment_16.png";
	public static final String METADATA_DIAGRAM_ARTIFACT_FRAME_16						= DIR_16C + "Diagram-tool_Artifact_frame_16.png";
	public static final String METADATA_DIAGRAM_ARTIFACT_GROUP_16						= DIR_16C + "Diagram-tool_Artifact_group_16.png";
	public static final String METADATA_DIAGRAM_ARTIFACT_IMAGE_16						= DIR_16C + "Diagram-tool_Artifact_image_16.png";
	
	/**
	 * Despite the DOWNLOAD name, the path is "16x16/BPD-configuration-list_data-object_16.png" in
	 * the uncolored root.
	 */
	public static final String DOWNLOAD_OBJECT_16										= DIR_16 + "BPD-configuration-list_data-object_16.png";
	
	/**
	 * The BPD configuration icons are GIF files under "16x16/legacy/". Their names start with
	 * "icon_16x16_bpd_" instead of ending in a size number, as in
	 * "16x16/legacy/icon_16x16_bpd_task.gif". The field names shorten the kinds, for example
	 * CHOREO_SUBPRO for "choreography_subprocess".
	 */
	public static final String METADATA_BPD_CONFIG_CALL_ACTIVITY_16    				= DIR_16L + "icon_16x16_bpd_callactivity.gif";
	public static final String METADATA_BPD_CONFIG_CALL_CHOREO_ACT_16   				= DIR_16L + "icon_16x16_bpd_call_choreography_activity.gif";
	public static final String METADATA_BPD_CONFIG_CALL_CONVERSATION_16 				= DIR_16L + "icon_16x16_bpd_callconversation.gif";
	public static final String METADATA_BPD_CONFIG_CHOREO_SUBPRO_16     				= DIR_16L + "icon_16x16_bpd_choreography_subprocess.gif";
	public static final String METADATA_BPD_CONFIG_CHOREO_TASK_16       				= DIR_16L + "icon_16x16_bpd_choreography_task.gif";
	public static final String METADATA_BPD_CONFIG_COMM_16              				= DIR_16L + "icon_16x16_bpd_communication.gif";
	public static final String METADATA_BPD_CONFIG_DATA_INPUT_16_       				= DIR_16L + "icon_16x16_bpd_datainput.gif";
	public static final String METADATA_BPD_CONFIG_DATA_OBJECT_16       				= DIR_16L + "icon_16x16_bpd_dataobject.gif";
	public static final String METADATA_BPD_CONFIG_DATA_OUTPUT_16       				= DIR_16L + "icon_16x16_bpd_dataoutput.gif";
	public static final String METADATA_BPD_CONFIG_DATA_STORE_16        				= DIR_16L + "icon_16x16_bpd_datastore.gif";
	public static final String METADATA_BPD_CONFIG_EVENT_END_16         				= DIR_16L + "icon_16x16_bpd_stopevent.gif";
	public static final String METADATA_BPD_CONFIG_GATEWAY_16           				= DIR_16L + "icon_16x16_bpd_gateway.gif";
	public static final String METADATA_BPD_CONFIG_EVENT_INTERMED_16    				= DIR_16L + "icon_16x16_bpd_intermediateevent.gif";
	public static final String METADATA_BPD_CONFIG_LANE_16              				= DIR_16L + "icon_16x16_bpd_pool_lane.gif";
	public static final String METADATA_BPD_CONFIG_MESSAGE_16           				= DIR_16L + "icon_16x16_bpd_message.gif";
	public static final String METADATA_BPD_CONFIG_POOL_16              				= DIR_16L + "icon_16x16_bpd_pool.gif";
	public static final String METADATA_BPD_CONFIG_EVENT_START_16       				= DIR_16L + "icon_16x16_bpd_startevent.gif";
	public static final String METADATA_BPD_CONFIG_CONVERSATION_SUB_16  				= DIR_16L + "icon_16x16_bpd_subconversation.gif";
	public static final String METADATA_BPD_CONFIG_SUBPROCESS_16        				= DIR_16L + "icon_16x16_bpd_subprocess.gif";
	public static final String METADATA_BPD_CONFIG_TASK_16              				= DIR_16L + "icon_16x16_bpd_task.gif";

	/**
	 * The SD_ icons are the 16-pixel counterparts of the TOOLS_SYSTEM_ 22-pixel files further
	 * down, with the same "system-diagram-tool_<kind>" stem.
	 */
	public static final String METADATA_SD_FIREWALL_16                  			 	= DIR_16C + "system-diagram-tool_firewall_16.png";
	public static final String METADATA_SD_COM_CLOUD_16  	            			 	= DIR_16C + "system-diagram-tool_communicationcloud_16.png";
	public static final String METADATA_SD_INUBITIS_16    		        			 	= DIR_16C + "system-diagram-tool_inubitis_16.png";
	public static final String METADATA_SD_INUBITRC_16    		        			 	= DIR_16C + "system-diagram-tool_inubitrc_16.png";
	public static final String METADATA_SD_PARTNER_16          			      		 	= DIR_16C + "system-diagram-tool_partner_16.png";
	public static final String METADATA_SD_SYSTEM_16      				    		 	= DIR_16C + "system-diagram-tool_system_16.png";
	public static final String METADATA_SD_USERTASK_16          	      			 	= DIR_16C + "system-diagram-tool_usertask_16.png";
	
	/**
	 * The org icons come in 16 and 22 pairs. Each _22 value is the same string as a 22-pixel tool
	 * field: TOOLS_CONNECTION_LINE, TOOLS_ORG_PERSON, TOOLS_ORG_ROLE, TOOLS_ORG_SUBSTITUTE,
	 * TOOLS_ORG_SUPERVISOR_ROLE, TOOLS_ORG_UNIT and TOOLS_SELECTION.
	 */
	public static final String METADATA_ORG_CONNECTION_LINE_16						 	= DIR_16C + "connection-line_16.png";
	public static final String METADATA_ORG_CONNECTION_LINE_22						 	= DIR_22C + "connection-line_22.png";
	public static final String METADATA_ORG_PERSON_16                                   = DIR_16C + "ORG-tool_person_16.png";
	public static final String METADATA_ORG_PERSON_22                                   = DIR_22C + "ORG-tool_person_22.png";
	public static final String METADATA_ORG_ROLE_16                                     = DIR_16C + "ORG-tool_role_16.png";
	public static final String METADATA_ORG_ROLE_22                                     = DIR_22C + "ORG-tool_role_22.png";
	public static final String METADATA_ORG_SUBSTITUTE_16                               = DIR_16C + "ORG-tool_substitute_16.png";
	public static final String METADATA_ORG_SUBSTITUTE_22                               = DIR_22C + "ORG-tool_substitute_22.png";
	public static final String METADATA_ORG_ROLE_SUPERVISOR_16   	                    = DIR_16C + "ORG-tool_supervisor-role_16.png";
	public static final String METADATA_ORG_ROLE_SUPERVISOR_22                          = DIR_22C + "ORG-tool_supervisor-role_22.png";
	public static final String METADATA_ORG_UNIT_16   	                                = DIR_16C + "ORG-tool_unit_16.png";
	public static final String METADATA_ORG_UNIT_22                                     = DIR_22C + "ORG-tool_unit_22.png";
	public static final String METADATA_ORG_SELECTION_16                                = DIR_16C + "selection_16.png";
	public static final String METADATA_ORG_SELECTION_22                                = DIR_22C + "selection_22.png";
	
	public static final String BOD_CLASS_16                                             = DIR_16C + "BOD-tool_class_16.png";
	
	/**
	 * The variable icons are 14-pixel files, apart from VARIABLES_VARIABLE_16, which is the
	 * 16-pixel form of "variable_14.png". The letter fields map one letter each, for example
	 * VARIABLES_LETTER_C_14 to "workflow-variable_letter-C_14.png".
	 */
	public static final String VARIABLES_LETTER_C_14                                    = DIR_14C + "workflow-variable_letter-C_14.png";
	public static final String VARIABLES_LETTER_E_14                                    = DIR_14C + "workflow-variable_letter-E_14.png";
	public static final String VARIABLES_LETTER_S_14                                    = DIR_14C + "workflow-variable_letter-S_14.png";
	public static final String VARIABLES_LETTER_T_14                                    = DIR_14C + "workflow-variable_letter-T_14.png";
	public static final String VARIABLES_MESSAGE_14                                     = DIR_14C + "message_14.png";
	public static final String VARIABLES_MESSAGE_PART_14                                = DIR_14C + "message-part_14.png";
	public static final String VARIABLES_MESSAGE_PART_ELEMENT_14                        = DIR_14C + "message-part_element_14.png";
	public static final String VARIABLES_MESSAGE_PART_TYPE_14                   		= DIR_14C + "message-part_type_14.png";
	public static final String VARIABLES_VARIABLE_14                            		= DIR_14C + "variable_14.png";
	public static final String VARIABLES_VARIABLE_MODULE_14                     		= DIR_14C + "module-variable_14.png";
	public static final String VARIABLES_MODULE_INOUT_14                        		= DIR_14C + "module-variable_input-output_14.png";
	public static final String VARIABLES_MODULE_IN_14                           		= DIR_14C + "module-variable_input_14.png";
	public static final String VARIABLES_MODULE_OUT_14                          		= DIR_14C + "module-variable_output_14.png";
	public static final String VARIABLES_SYSTEM_VAR_14                          		= DIR_14C + "system-variable_14.png";
	public static final String VARIABLES_UNUSED_VAR_14                          		= DIR_14C + "unused_variable_14.png";
	public static final String VARIABLES_INOUT_14                               		= DIR_14C + "variable_input-output_14.png";
	public static final String VARIABLES_IN_14                                  		= DIR_14C + "variable_input_14.png";
	public static final String VARIABLES_OUT_14                                 		= DIR_14C + "variable_output_14.png";
	public static final String VARIABLES_VARIABLE_16                            		= DIR_16C + "variable_16.png";
	public static final String VARIABLES_GLOBALVARIABLE_14                      		= DIR_14C + "module-variable_global_14.png";
	public static final String VARIABLES_GLOBALVARIABLE_CONSTANTVALUE_14        		= DIR_14C + "module-variable_global-constant_value_14.png";
	
	/**
	 * The MIXED_ group spans many sizes: 15, 16, 8, 20x14, 64, 28, 12, 14, 20, 7 and 10. The
	 * number at the end of each field name matches the folder it uses.
	 */
	public static final String MIXED_BULLET_CLOSE_WINDOW_15                             = DIR_15C + "bullet_close-window_15.png";
	public static final String MIXED_REFACTORING_16                                     = DIR_16C + "refactoring_16.png";
	/**
	 * The mini letter icons sit in the uncolored "16x16/" root, and their files use the "xml_"
	 * prefix. For example, MIXED_MINI_S_16 is "16x16/xml_segment_16.png".
	 */
	public static final String MIXED_MINI_C_16                                          = DIR_16 + "xml_composite-element_16.png";
	public static final String MIXED_MINI_E_16                                          = DIR_16 + "xml_element_16.png";
	public static final String MIXED_MINI_G_16                                          = DIR_16 + "xml_segment-group_16.png";
	public static final String MIXED_MINI_M_16                                          = DIR_16 + "xml_message_16.png";
	public static final String MIXED_MINI_S_16                                          = DIR_16 + "xml_segment_16.png";
	/**
	 * MIXED_CONFIG_16 and MIXED_REFACTORING_16 resolve to the same
	 * "16x16/colored/refactoring_16.png". As compile-time constants with equal text, they are the
	 * same interned String object, so even == cannot tell them apart.
	 */
	public static final String MIXED_CONFIG_16                                          = DIR_16C + "refactoring_16.png";
	public static final String MIXED_KARO_YELLOW_OUTLINE_8                              = DIR_8C + "karo_yellow-outline_8.png";
	/**
	 * The method icons mix 20x14 files, such as "20x14/colored/methode_root_20x14.png", with
	 * 14-pixel files further down, such as "14x14/colored/methode_in_14.png".
	 */
	public static final String MIXED_METHOD_ROOT_20_14                                  = DIR_20_14C + "methode_root_20x14.png";
	public static final String MIXED_METHOD_POST_20_14                                  = DIR_20_14C + "methode_post_20x14.png";
	public static final String MIXED_FOLDER_64                                          = DIR_64C + "folder_64.png";
	public static final String MIXED_MOUSESCROLLER_CROSS_28                             = DIR_28C + "mousescroller_cross_28.png";
	public static final String MIXED_MOUSESCROLLER_HORIZONTAL_28                        = DIR_28C + "mousescroller_horizontal_28.png";
	public static final String MIXED_MOUSESCROLLER_VERTICAL_28                          = DIR_28C + "mousescroller_vertical_28.png";
	public static final String MIXED_REFRESH_12                                         = DIR_12C + "refresh_12.png";
	public static final String MIXED_METHOD_IN_14                                       = DIR_14C + "methode_in_14.png";
	public static final String MIXED_METHOD_OUT_14                                      = DIR_14C + "methode_out_14.png";
	/**
	 * Brand icons. The VELNONEX mark comes at 16, 32 and 128, and WB comes from the legacy 16 root.
	 */
	public static final String MIXED_BRAND_SAP_16                                       = DIR_16C + "sap-logo_16.png";
	/**
	 * The brand icons live in the 16-pixel colored folder. The 32- and 128-pixel brand fields use
	 * DIR_32C and DIR_128C, and those are the only fields built on those two prefixes.
	 */
	public static final String MIXED_BRAND_JCA_16                                       = DIR_16C + "jca_16.png";
	public static final String MIXED_BRAND_JAVACUP_16                                   = DIR_16C + "java-cup_16.png";
	public static final String MIXED_BRAND_VELNONEX_16                                    = DIR_16C + "velnonex-BPM_16.png";
	public static final String MIXED_BRAND_WB_16                                   		= DIR_16L + "workbench_16.png";
	public static final String MIXED_BRAND_VELNONEX_32                                    = DIR_32C + "velnonex-BPM_32.png";
	public static final String MIXED_BRAND_VELNONEX_128                                   = DIR_128C + "velnonex-BPM_128.png";
	/**
	 * The repository resource icons are 14-pixel variants: plain, read-only, system, rule
	 * instance, rule, and rule instance warning. Each shares the "repository_resource" stem.
	 */
	public static final String MIXED_REPO_RESSOURCE_14                                  = DIR_14C + "repository_resource_14.png";
	public static final String MIXED_REPO_RESSOURCE_READONLY_14                         = DIR_14C + "repository_resource_readonly_14.png";
	public static final String MIXED_REPO_RESSOURCE_SYSTEM_14                           = DIR_14C + "repository_resource_system_14.png";
	public static final String MIXED_REPO_RULE_INSTANCE_14                              = DIR_14C + "repository_resource_rule-instance_14.png";
	public static final String MIXED_REPO_RULE_14                                       = DIR_14C + "repository_resource_rule_14.png";
	public static final String MIXED_REPO_RULE_INSTANCE_WARNING_14                      = DIR_14C + "repository_resource_rule-instance_warning_14.png";
	public static final String MIXED_VISUAL_RULES_14                                    = DIR_14C + "visual-rules-explorer_14.png";
	/**
	 * The server state icons are the only users of DIR_20C apart from the four
	 * DRAW_SURFACE_TWF_SCOPE_ handler and rollback SVGs.
	 */
	public static final String MIXED_SERVER_CONFIGURATION_20                            = DIR_20C + "server_configuration_20.png";
	public static final String MIXED_SERVER_REFRESH_20                                  = DIR_20C + "server_refresh_20.png";
	public static final String MIXED_SERVER_RUN_20                                      = DIR_20C + "server_run_20.png";
	public static final String MIXED_SERVER_STOPPED_20                                  = DIR_20C + "server_stopped_20.png";
	public static final String MIXED_BREAKPOINT_16                                      = DIR_16C + "breakpoint_16.png";
	public static final String MIXED_CANCEL_16                                          = DIR_16C + "cancel_16.png";
	public static final String MIXED_SUBMIT_16                                          = DIR_16C + "submit_16.png";
	/**
	 * The arrow icons come in two folders. Down exists at 7 and 10 pixels, and up only at 10, in
	 * the uncolored "7x7/" and "10x10/" roots.
	 */
	public static final String MIXED_ARROW_DOWN_7                                       = DIR_7 + "arrow-down_7.png";
	public static final String MIXED_ARROW_DOWN_10                                      = DIR_10 + "arrow-down_10.png";
	public static final String MIXED_ARROW_UP_10                                        = DIR_10 + "arrow-up_10.png";
	public static final String MIXED_SSL_CERT_16                                        = DIR_16C + "ssl-certificate_16.png";
	public static final String MIXED_SSL_KEY_16                                         = DIR_16C + "ssl-key_16.png";
	public static final String MIXED_EMPTY_16                                           = DIR_16C + "empty_16.png";
	public static final String MIXED_MODULE_16                                          = DIR_16C + "module_16.png";
	/**
	 * MIXED_RESET_16 uses the uncolored root, "16x16/reset_16.png", while its MIXED_ neighbours
	 * use "16x16/colored/".
	 */
	public static final String MIXED_RESET_16                                           = DIR_16 + "reset_16.png";
	public static final String MIXED_PROGRESS_10                                        = DIR_10 + "progress_10.png";
	
	/**
	 * These four artifact SVGs continue the TOOLS_BPD_SVG_ twins declared earlier. Each equals its
	 * PNG counterpart with the extension changed, as in
	 * "22x22/colored/BPD-tool_Artifact_group_22.svg".
	 */
	public static final String TOOLS_BPD_SVG_ARTIFACT_DATA_STORE 						= DIR_22C + "BPD-tool_Artifact_data-store_22.svg";
	public static final String TOOLS_BPD_SVG_ARTIFACT_GROUP 							= DIR_22C + "BPD-tool_Artifact_group_22.svg";
	public static final String TOOLS_BPD_SVG_ARTIFACT_RECEIVE 							= DIR_22C + "BPD-tool_Artifact_receive_22.svg";
	public static final String TOOLS_BPD_SVG_ARTIFACT_TEXT_ANNOTATION 					= DIR_22C + "BPD-tool_Artifact_text-annotation_22.svg";

	/**
	 * The fifteen activity SVG twins match the PNG activity tools one to one, with the extension
	 * swapped.
	 */
	public static final String TOOLS_BPD_SVG_ACTIVITY_BLACK_POOL 						= DIR_22C + "BPD-tool_Process-Activity_black-pool_22.svg";
	public static final String TOOLS_BPD_SVG_ACTIVITY_BUSINESS_RULE 					= DIR_22C + "BPD-tool_Process-Activity_business-rule_22.svg";
	public static final String TOOLS_BPD_SVG_ACTIVITY_CALL_ACTIVITY 					= DIR_22C + "BPD-tool_Process-Activity_call-activity_22.svg";
	public static final String TOOLS_BPD_SVG_ACTIVITY_CALL_CUSTOM 						= DIR_22C + "BPD-tool_Process-Activity_custom_22.svg";
	public static final String TOOLS_BPD_SVG_ACTIVITY_DEFAULT_TASK 						= DIR_22C + "BPD-tool_Process-Activity_default-task_22.svg";
	public static final String TOOLS_BPD_SVG_ACTIVITY_EVENT_SUB_PROCESS 				= DIR_22C + "BPD-tool_Process-Activity_event-sub-process_22.svg";
	public static final String TOOLS_BPD_SVG_ACTIVITY_HORIZONTAL 						= DIR_22C + "BPD-tool_Process-Activity_horizontal_22.svg";
	public static final String TOOLS_BPD_SVG_ACTIVITY_MANUAL 							= DIR_22C + "BPD-tool_Process-Activity_manual_22.svg";
	public static final String TOOLS_BPD_SVG_ACTIVITY_RECEIVE 							= DIR_22C + "BPD-tool_Process-Activity_receive_22.svg";
	public static final String TOOLS_BPD_SVG_ACTIVITY_SCRIPT 							= DIR_22C + "BPD-tool_Process-Activity_script_22.svg";
	public static final String TOOLS_BPD_SVG_ACTIVITY_SEND 								= DIR_22C + "BPD-tool_Process-Activity_send_22.svg";
	public static final String TOOLS_BPD_SVG_ACTIVITY_SERVICE							= DIR_22C + "BPD-tool_Process-Activity_service_22.svg";
	public static final String TOOLS_BPD_SVG_ACTIVITY_SUB_PROCESS 						= DIR_22C + "BPD-tool_Process-Activity_sub-process_22.svg";
	public static final String TOOLS_BPD_SVG_ACTIVITY_USER 								= DIR_22C + "BPD-tool_Process-Activity_user_22.svg";
	public static final String TOOLS_BPD_SVG_ACTIVITY_VERTICAL 							= DIR_22C + "BPD-tool_Process-Activity_vertical_22.svg";

	/**
	 * The BPD surface markers use three sizes. The business-rule mark is 13-pixel, the general
	 * markers such as loop and multi-instance are 21-pixel, and the task-type markers are
	 * 28-pixel. Each file name repeats the size of its folder, as in
	 * "28x28/colored/BPD-modeling-area_Marker_task-user_28.svg".
	 */
	public static final String DRAW_SURFACE_BPD_BR											= DIR_13C + "modeling-area_business-rule_13.svg"; ;
	public static final String DRAW_SURFACE_BPD_AD_HOC										= DIR_21C + "BPD-modeling-area_Marker_adhoc_21.svg";
	public static final String DRAW_SURFACE_BPD_MARKER_COMPENSATION							= DIR_21C + "BPD-modeling-area_Marker_compensation_21.svg";
	public static final String DRAW_SURFACE_BPD_MARKER_LOOP									= DIR_21C + "BPD-modeling-area_Marker_loop_21.svg";
	public static final String DRAW_SURFACE_BPD_MARKER_MULTI_PARA							= DIR_21C + "BPD-modeling-area_Marker_task-multiinstance-parallel_21.svg";
	public static final String DRAW_SURFACE_BPD_MARKER_MULTI_SEQ							= DIR_21C + "BPD-modeling-area_Marker_task-multiinstance-sequential_21.svg";
	public static final String DRAW_SURFACE_BPD_MARKER_TASK_BR								= DIR_28C + "BPD-modeling-area_Marker_task-business-rule_28.svg";
	public static final String DRAW_SURFACE_BPD_MARKER_TASK_MANUAL							= DIR_28C + "BPD-modeling-area_Marker_task-manual_28.svg";
	public static final String DRAW_SURFACE_BPD_MARKER_TASK_MICROFLOW						= DIR_28C + "BPD-modeling-area_Marker_task-microflow_28.svg";
	public static final String DRAW_SURFACE_BPD_MARKER_TASK_RECEIVE_INSTANTIATE				= DIR_28C + "BPD-modeling-area_Marker_task-receive-instantiate_28.svg";
	public static final String DRAW_SURFACE_BPD_MARKER_TASK_RECEIVE							= DIR_28C + "BPD-modeling-area_Marker_task-receive_28.svg";
	public static final String DRAW_SURFACE_BPD_MARKER_TASK_SCRIPT							= DIR_28C + "BPD-modeling-area_Marker_task-script_28.svg";
	public static final String DRAW_SURFACE_BPD_MARKER_TASK_SEND							= DIR_28C + "BPD-modeling-area_Marker_task-send_28.svg";
	public static final String DRAW_SURFACE_BPD_MARKER_TASK_SERVICE							= DIR_28C + "BPD-modeling-area_Marker_task-service_28.svg";
	public static final String DRAW_SURFACE_BPD_MARKER_TASK_USER							= DIR_28C + "BPD-modeling-area_Marker_task-user_28.svg";
	/**
	 * This document marker is an SVG in the uncolored "10x10/" root, unlike the colored folders of
	 * the other markers.
	 */
	public static final String DRAW_SURFACE_BPD_METADATA_DOCUMENT							= DIR_10 + "modeling-area_workflow-documents_10.svg";
	public static final String DRAW_SURFACE_BPD_STEP_THROUGH 								= DIR_16C + "modeling-area_step-through_16.svg";
	/**
	 * The linked report marker comes as single and _MULTI SVGs, in the same 16-pixel colored
	 * folder as the LINK_DRAW_SURFACE_ fields.
	 */
	public static final String DRAW_SURFACE_BPD_REPORT_LINKED 								= DIR_16C + "leaf_linked-report_16.svg";
	public static final String DRAW_SURFACE_BPD_REPORT_LINKED_MULTI 						= DIR_16C + "leaf_linked-report_multi_16.svg";
	
	/**
	 * The indicator icons are 16-pixel SVGs. Several reuse tool stems at 16 pixels, for example
	 * "BPD-tool_End-Event_none_16.svg" for the stop indicator. Others point at
	 * "BPD-configuration-list_" files.
	 */
	public static final String BPD_TOOL_INDICATOR_NONE 									= DIR_16C + "BPD-tool_Intermediate-Event_none_16.svg";
	public static final String BPD_TOOL_INDICATOR_STOP 									= DIR_16C + "BPD-tool_End-Event_none_16.svg"; // stop point
	public static final String BPD_TOOL_INDICATOR_TASK 									= DIR_16C + "BPD-tool_Process-Activity_default-task_16.svg"; // task configuration
	public static final String BPD_TOOL_INDICATOR_GATEWAY 								= DIR_16C + "BPD-configuration-list_gateway_16.svg"; // gateway configuration
	public static final String BPD_TOOL_INDICATOR_MESSAGE 								= DIR_16C + "BPD-configuration-list_message_16.svg";
	public static final String BPD_TOOL_INDICATOR_DATA_OBJECT 							= DIR_16C + "BPD-tool_Artifact_data-object_16.svg"; // data
	public static final String BPD_TOOL_INDICATOR_COMMENT 								= DIR_16C + "Diagram-tool_Artifact_comment_16.svg";
	public static final String BPD_TOOL_INDICATOR_CHOREO_TASK 							= DIR_16C + "BPD-configuration-list_choreography-task_16.svg"; // choreography
	public static final String BPD_TOOL_INDICATOR_CALL_CONVERSATION 					= DIR_16C + "BPD-configuration-list_call-conversation_16.svg"; // call conversation
	public static final String BPD_TOOL_INDICATOR_POOL 									= DIR_16C + "BPD-configuration-list_pool_16.svg";
	public static final String BPD_TOOL_INDICATOR_DELETE 								= DIR_16C + "context-menu_delete-2_16.svg";
	public static final String BPD_TOOL_INDICATOR_CONNECTION_LINE 						= DIR_16C + "connection-line_16.svg";
	public static final String BPD_TOOL_INDICATOR_REFACTORING 							= DIR_16C + "refactoring_16.svg";

    /**
     * The TOOLS_EL_ icons are eight 22-pixel PNGs named "BPEL-tool_<kind>_22.png". The
     * DRAW_SURFACE_TWF_SCOPE_ fields further down reuse the same stems with ".svg", for example
     * flow, if, pick and repeat-until.
     */
    public static final String TOOLS_EL_FLOW                                            = DIR_22C + "BPEL-tool_flow_22.png";
    public static final String TOOLS_EL_FOREACH                                         = DIR_22C + "BPEL-tool_for-each_22.png";
    public static final String TOOLS_EL_IF                                              = DIR_22C + "BPEL-tool_if_22.png";
    public static final String TOOLS_EL_PICK                                            = DIR_22C + "BPEL-tool_pick_22.png";
    public static final String TOOLS_EL_PROCESS                                         = DIR_22C + "BPEL-tool_process_22.png";
    public static final String TOOLS_EL_REPEAT_UNTIL                                    = DIR_22C + "BPEL-tool_repeat-until_22.png";
    public static final String TOOLS_EL_SCOPE                                           = DIR_22C + "BPEL-tool_scope_22.png";
    public static final String TOOLS_EL_WHILE                                           = DIR_22C + "BPEL-tool_while_22.png";

    /**
     * Each TOOLS_ORG_ value matches the METADATA_ORG_ field of the same kind ending in _22.
     * DRAW_SURFACE_ORG_UNIT is the SVG form of the unit icon.
     */
    public static final String TOOLS_ORG_PERSON                                         = DIR_22C + "ORG-tool_person_22.png";
    public static final String TOOLS_ORG_ROLE                                           = DIR_22C + "ORG-tool_role_22.png";
    public static final String TOOLS_ORG_SUBSTITUTE                                     = DIR_22C + "ORG-tool_substitute_22.png";
    public static final String TOOLS_ORG_SUPERVISOR_ROLE                                = DIR_22C + "ORG-tool_supervisor-role_22.png";
    public static final String TOOLS_ORG_UNIT                                           = DIR_22C + "ORG-tool_unit_22.png";
    public static final String DRAW_SURFACE_ORG_UNIT                                    = DIR_22C + "ORG-tool_unit_22.svg";
	public static final String DRAW_SURFACE_ORG_LINK 									= DIR_16C + "leaf_organigram-link_16.svg";

	/**
	 * The TOOLS_PM_ process group and process values equal their METADATA_PROCESSMAP_ _22
	 * counterparts. TOOLS_PM_CONNECTION_COM uses a different file,
	 * "connection-line_communication_22.png".
	 */
	public static final String TOOLS_PM_PROCESS_GROUP                                   = DIR_22C + "ProcessMap-tool_process-group_22.png";
    public static final String TOOLS_PM_PROCESS_GROUP_DOWN                              = DIR_22C + "ProcessMap-tool_process-group_down_22.png";
    public static final String TOOLS_PM_PROCESS_GROUP_ROUND                             = DIR_22C + "ProcessMap-tool_process-group_round_22.png";
    public static final String TOOLS_PM_PROCESS_GROUP_UP                                = DIR_22C + "ProcessMap-tool_process-group_up_22.png";
    public static final String TOOLS_PM_PROCESS_USER                                    = DIR_22C + "ProcessMap-tool_process-user_22.png";
    public static final String TOOLS_PM_PROCESS                                         = DIR_22C + "ProcessMap-tool_process_22.png";
    public static final String TOOLS_PM_CONNECTION_COM                                  = DIR_22C + "connection-line_communication_22.png";
    /**
     * The process user drawing is the 36-pixel SVG form of METADATA_PROCESSMAP_PROCESS_USER_36.
     */
    public static final String DRAW_SURFACE_PROCESS_USER                                = DIR_36C + "ProcessMap-tool_process-user_36.svg";
    
    /**
     * The SOA tools are 22-pixel PNGs, and the SOA surface shapes below are 64-pixel SVGs with a
     * different stem, "SOA-Modeling-Area_<kind>_64.svg". The tool and drawing forms of a kind
     * therefore do not share a base name.
     */
    public static final String TOOLS_SOA_APPLICATION                                    = DIR_22C + "SOA-tool_application_22.png";
    public static final String TOOLS_SOA_PROBLEM                                        = DIR_22C + "SOA-tool_problem_22.png";
    public static final String TOOLS_SOA_COMPONENT                                      = DIR_22C + "SOA-tool_soa-component_22.png";
    public static final String TOOLS_SOA_UNKNOWN_AREA                                   = DIR_22C + "SOA-tool_unknown-area_22.png";
    public static final String TOOLS_SOA_USER                                           = DIR_22C + "SOA-tool_user_22.png";
    public static final String DRAW_SURFACE_SOA_PROBLEM                                 = DIR_64C + "SOA-Modeling-Area_problem_64.svg";
    public static final String DRAW_SURFACE_SOA_FOLDER                                  = DIR_64C + "SOA-Modeling-Area_folder_64.svg";
    public static final String DRAW_SURFACE_SOA_UNKNOWN_AREA                            = DIR_64C + "SOA-Modeling-Area_unknown-area_64.svg";
    public static final String DRAW_SURFACE_SOA_USER                           			= DIR_64C + "SOA-Modeling-Area_user_64.svg";

	/**
	 * The system diagram tools are 22-pixel PNGs. The cloud drawing comes from "110x74/colored/"
	 * under the name "system-diagram-tool_communication-cloud.svg", which carries no size number,
	 * while the other three drawings reuse 22-pixel stems as SVG.
	 */
	public static final String TOOLS_SYSTEM_COM_CLOUD                                   = DIR_22C + "system-diagram-tool_communicationcloud_22.png";
	public static final String TOOLS_SYSTEM_FIREWALL                                    = DIR_22C + "system-diagram-tool_firewall_22.png";
	public static final String TOOLS_SYSTEM_INUBITIS                                    = DIR_22C + "system-diagram-tool_inubitis_22.png";
	public static final String TOOLS_SYSTEM_INUBITRC                                    = DIR_22C + "system-diagram-tool_inubitrc_22.png";
	public static final String TOOLS_SYSTEM_PARTNER                                     = DIR_22C + "system-diagram-tool_partner_22.png";
	public static final String TOOLS_SYSTEM_SYSTEM                                      = DIR_22C + "system-diagram-tool_system_22.png";
	public static final String TOOLS_SYSTEM_USERTASK                                    = DIR_22C + "system-diagram-tool_usertask_22.png";
	public static final String DRAW_SURFACE_SYSTEM_DIAGRAM_COM_CLOUD					= DIR_110_74C + "system-diagram-tool_communication-cloud.svg";
	public static final String DRAW_SURFACE_SYSTEM_INUBITIS                             = DIR_22C + "system-diagram-tool_inubitis_22.svg";
	public static final String DRAW_SURFACE_SYSTEM_RC                                   = DIR_22C + "system-diagram-tool_inubitrc_22.svg";
	public static final String DRAW_SURFACE_SYSTEM_USERTASK                             = DIR_22C + "system-diagram-tool_usertask_22.svg";

	/**
	 * The artifact tools at 22 pixels include a text tool,
	 * "Diagram-tool_Artifact_text-mono_22.png". The image drawing is a 40-pixel SVG named
	 * "image_40x40.svg", and the comment drawing is an SVG in the uncolored "16x16/" root.
	 */
	public static final String TOOLS_ARTIFACTS_COMMENT                                  = DIR_22C + "Diagram-tool_Artifact_comment_22.png";
	public static final String TOOLS_ARTIFACTS_FRAME                                    = DIR_22C + "Diagram-tool_Artifact_frame_22.png";
	public static final String TOOLS_ARTIFACTS_GROUP                                    = DIR_22C + "Diagram-tool_Artifact_group_22.png";
	public static final String TOOLS_ARTIFACTS_IMAGE                                    = DIR_22C + "Diagram-tool_Artifact_image_22.png";
	public static final String TOOLS_ARTIFACTS_TEXT                                     = DIR_22C + "Diagram-tool_Artifact_text-mono_22.png";
	public static final String DRAW_SURFACE_IMAGE                                       = DIR_40C + "image_40x40.svg";
	public static final String DRAW_SURFACE_COMMENT_ICON_16                             = DIR_16 + "Diagram-tool_Artifact_comment_16.svg";

    /**
     * The TWF tool PNGs pair with DRAW_SURFACE_TWF_PARTNER, DRAW_SURFACE_TWF_SCOPE_SWITCH and
     * DRAW_SURFACE_TWF_SCOPE_TRANSACTION, which share their stems as SVGs.
     */
    public static final String TOOLS_TWF_PARTNER                                        = DIR_22C + "TWF-tool_partner-management_22.png";
    public static final String TOOLS_TWF_SWITCH                                         = DIR_22C + "TWF-tool_switch_22.png";
    public static final String TOOLS_TWF_TRANSACTION_SCOPE                              = DIR_22C + "TWF-tool_transaction-scope_22.png";

    /**
     * The linking icon is an SVG in the uncolored 16-pixel root with no size number in its name.
     * The TWF markers that follow it are mostly 13-pixel SVGs named "modeling-area_<kind>_13.svg".
     */
    public static final String DRAW_SURFACE_LINKING_ICON                                = DIR_16 + "linking.svg";
    public static final String DRAW_SURFACE_TWF_SCHEDULER                               = DIR_13C + "modeling-area_scheduler_13.svg";
    public static final String DRAW_SURFACE_TWF_VARIABLE                                = DIR_13C + "modeling-area_variable_13.svg";
    public static final String DRAW_SURFACE_TWF_VARIABLE_INCOMPLETE                     = DIR_13C + "modeling-area_variable_incomplete_13.svg";
    public static final String DRAW_SURFACE_TWF_VARIABLE_XSLT                           = DIR_13C + "modeling-area_variable_xslt_13.svg";
    public static final String DRAW_SURFACE_TWF_ERROR_SUPPRESSION                       = DIR_13C + "modeling-area_error-suppression_13.svg";
    public static final String DRAW_SURFACE_TWF_ASYNC                                   = DIR_13C + "modeling-area_wfc_async_13.svg";
    public static final String DRAW_SURFACE_TWF_SYNC                                    = DIR_13C + "modeling-area_wfc_sync_13.svg";
    /**
     * The ad hoc marker resolves to "15x12/colored/adhoc-process-starter_12.svg", the only field
     * on DIR_15_12C.
     */
    public static final String DRAW_SURFACE_TWF_AD_HOC                                  = DIR_15_12C + "adhoc-process-starter_12.svg";
    public static final String DRAW_SURFACE_TWF_TRANSACTION                             = DIR_16C + "transaction_16.svg";
    public static final String DRAW_SURFACE_TWF_PARTNER                                 = DIR_22C + "TWF-tool_partner-management_22.svg";
    public static final String DRAW_SURFACE_TWF_UNDEFINED                               = DIR_60_40C +"undefined.svg";
    
    /**
     * The scope and control-structure drawings reuse the 22-pixel tool stems as SVG. For example,
     * DRAW_SURFACE_TWF_SCOPE_WHILE is "22x22/colored/BPEL-tool_while_22.svg", the twin of
     * TOOLS_EL_WHILE.
     */
    public static final String DRAW_SURFACE_TWF_SCOPE                                	= DIR_22C + "BPEL-tool_scope_22.svg";
    /**
     * The rollback and handler marks are 20-pixel SVGs named "modeling-area_<kind>_20.svg".
     */
    public static final String DRAW_SURFACE_TWF_SCOPE_TRANSACTION_ROLLBACK             = DIR_20C + "modeling-area_transaction_20.svg";
    public static final String DRAW_SURFACE_TWF_SCOPE_HANDLER_ALARM                     = DIR_20C + "modeling-area_alarm_20.svg";
    public static final String DRAW_SURFACE_TWF_SCOPE_HANDLER_COMPENSATE                = DIR_20C + "modeling-area_compensate_20.svg";
    public static final String DRAW_SURFACE_TWF_SCOPE_HANDLER_ERROR                     = DIR_20C + "modeling-area_error_20.svg";
    
    public static final String DRAW_SURFACE_TWF_SCOPE_TRANSACTION                       = DIR_22C + "TWF-tool_transaction-scope_22.svg";
    public static final String DRAW_SURFACE_TWF_SCOPE_PICK                              = DIR_22C + "BPEL-tool_pick_22.svg";
    public static final String DRAW_SURFACE_TWF_SCOPE_FLOW                              = DIR_22C + "BPEL-tool_flow_22.svg";
    public static final String DRAW_SURFACE_TWF_SCOPE_IF                                = DIR_22C + "BPEL-tool_if_22.svg";
    public static final String DRAW_SURFACE_TWF_SCOPE_SWITCH                            = DIR_22C + "TWF-tool_switch_22.svg";
    public static final String DRAW_SURFACE_TWF_SCOPE_REPEAT                            = DIR_22C + "BPEL-tool_repeat-until_22.svg";
    public static final String DRAW_SURFACE_TWF_SCOPE_FOR                               = DIR_22C + "BPEL-tool_for-each_22.svg";
    
    public static final String DRAW_SURFACE_TWF_SCOPE_WHILE                        		= DIR_22C + "BPEL-tool_while_22.svg";
    
    /**
     * The start, stop and watch points come as plain and _RESULT SVGs at 25 pixels. The watch
     * files add "-lens_25_w" to the stem. The 16-pixel PNG counterparts for start and stop are the
     * START_POINT_ and STOP_POINT_ fields further down.
     */
    public static final String DRAW_SURFACE_TWF_START_POINT                             = DIR_25C + "modeling-area_start-point_25.svg";
    public static final String DRAW_SURFACE_TWF_START_POINT_RESULT                      = DIR_25C + "modeling-area_start-result-point_25.svg";
    public static final String DRAW_SURFACE_TWF_STOP_POINT                              = DIR_25C + "modeling-area_stop-point_25.svg";
    public static final String DRAW_SURFACE_TWF_STOP_POINT_RESULT                       = DIR_25C + "modeling-area_stop-result-point_25.svg";
    public static final String DRAW_SURFACE_TWF_WATCH_POINT                             = DIR_25C + "modeling-area_watch-point-lens_25_w.svg";
    public static final String DRAW_SURFACE_TWF_WATCH_POINT_RESULT                      = DIR_25C + "modeling-area_watch-result-point-lens_25_w.svg";
    /**
     * The status circles are five 12-pixel SVGs that differ only by colour word: blue, green,
     * grey, red and yellow.
     */
    public static final String DRAW_SURFACE_TWF_CIRCLE_BLUE                             = DIR_12C + "circle_blue_12.svg";
    public static final String DRAW_SURFACE_TWF_CIRCLE_GREEN                            = DIR_12C + "circle_green_12.svg";
    public static final String DRAW_SURFACE_TWF_CIRCLE_GREY                             = DIR_12C + "circle_grey_12.svg";
    public static final String DRAW_SURFACE_TWF_CIRCLE_RED                              = DIR_12C + "circle_red_12.svg";
    public static final String DRAW_SURFACE_TWF_CIRCLE_YELLOW                           = DIR_12C + "circle_yellow_12.svg";
    /**
     * The incomplete settings mark resolves to
     * "13x13/colored/modeling-area_settings-additional_incomplete_14.svg". The complete one uses
     * "modeling-area_settings_additional_13.svg", so the two stems differ beyond the suffix.
     */
    public static final String DRAW_SURFACE_TWF_ADD_SETTINGS_INCOMPLETE                 = DIR_13C + "modeling-area_settings-additional_incomplete_14.svg";
    public static final String DRAW_SURFACE_TWF_ADD_SETTINGS                            = DIR_13C + "modeling-area_settings_additional_13.svg";
    /**
     * The lock icons are 16-pixel PNGs in grey locked, grey unlocked and yellow locked forms. The
     * drawing-surface lock below is a separate SVG, "locked-module_gray_16.svg".
     */
    public static final String LOCK_GREY                            = DIR_16C + "locked-gray_16.png";
    public static final String UNLOCK_GREY                            = DIR_16C + "unlocked-gray_16.png";
    public static final String LOCK_YELLOW                            = DIR_16C + "locked-yellow_16.png";
    
    public static final String DRAW_SURFACE_TWF_LOCK                                    = DIR_16C + "locked-module_gray_16.svg";
    /**
     * The semicircles are the only fields on DIR_7C, at "7x7/colored/semicircle_<colour>_7.svg".
     */
    public static final String DRAW_SURFACE_TWF_SEMICIRCLE_BLUE_7                       = DIR_7C + "semicircle_blue_7.svg";
    public static final String DRAW_SURFACE_TWF_SEMICIRCLE_RED_7                        = DIR_7C + "semicircle_red_7.svg";
    
    /**
     * The empty input and output shapes share "60x40/colored/" with the undefined and white module
     * shapes.
     */
    public static final String DRAW_SURFACE_TWF_SPECIAL_EMPTY_OUTPUT                    = DIR_60_40C + "special_empty_output.svg";
    public static final String DRAW_SURFACE_TWF_SPECIAL_EMPTY_INPUT                     = DIR_60_40C + "special_empty_input.svg";
    /**
     * The maintenance and warning surface marks are SVG versions of MESSAGE_TYPE_MAINTENANCE and
     * MESSAGE_TYPE_WARNING_16, with the same stems and the extension swapped.
     */
    public static final String DRAW_SURFACE_MAINTENANCE                                 = DIR_16C + "message-type_maintenance-1_16.svg";
    public static final String DRAW_SURFACE_WARNING                                     = DIR_16C + "message-type_warning-yellow_16.svg";

    /**
     * DRAW_SURFACE_TWF_L_ASYNC is the PNG form of DRAW_SURFACE_TWF_ASYNC, with the same folder and
     * stem and a different extension.
     */
    public static final String DRAW_SURFACE_TWF_L_ASYNC                                 = DIR_13C + "modeling-area_wfc_async_13.png";
    
    /**
     * The message type icons come at 32 and 16 pixels. At 16 pixels the info file is
     * "message-type_information-bubble_16.png" and the warning file is
     * "message-type_warning-yellow_16.png", so their stems differ from the 32-pixel names. The
     * question icon has only a 32-pixel form, and bad-practice and maintenance have only 16-pixel
     * forms.
     */
    public static final String MESSAGE_TYPE_ERROR_32                                    = DIR_32C + "message-type_error_32.png";
    public static final String MESSAGE_TYPE_INFO_32                                     = DIR_32C + "message-type_information_32.png";
    public static final String MESSAGE_TYPE_QUESTION_32                                 = DIR_32C + "message-type_question_32.png";
    public static final String MESSAGE_TYPE_SUCCESS_32                                  = DIR_32C + "message-type_success_32.png";
    public static final String MESSAGE_TYPE_WARNING_32                                  = DIR_32C + "message-type_warning_32.png";
    public static final String MESSAGE_TYPE_MAINTENANCE                                 = DIR_16C + "message-type_maintenance-1_16.png";
    public static final String MESSAGE_TYPE_ERROR_16                                 	= DIR_16C + "message-type_error_16.png";
    public static final String MESSAGE_TYPE_INFO_16                                  	= DIR_16C + "message-type_information-bubble_16.png";
    public static final String MESSAGE_TYPE_SUCCESS_16                                  = DIR_16C + "message-type_success_16.png";
    public static final String MESSAGE_TYPE_WARNING_16                                  = DIR_16C + "message-type_warning-yellow_16.png";
    public static final String MESSAGE_TYPE_BAD_PRACTICE_16                             = DIR_16C + "message-type_bad-practice_16.png";

    /**
     * The chart type pickers are 48-pixel PNGs named "reports_diagramtype_<kind>_48.png", covering
     * plain, 3D, stacked and time-series variants. For example, DIAGRAM_TYPE_BAR_3D_STACKED is
     * "48x48/colored/reports_diagramtype_stacked-barchart-3d_48.png".
     */
    public static final String DIAGRAM_TYPE_AREA                                        = DIR_48C + "reports_diagramtype_areachart_48.png";
    public static final String DIAGRAM_TYPE_BAR_3D                                      = DIR_48C + "reports_diagramtype_barchart-3d_48.png";
    public static final String DIAGRAM_TYPE_BAR                                         = DIR_48C + "reports_diagramtype_barchart_48.png";
    public static final String DIAGRAM_TYPE_DIAL                                        = DIR_48C + "reports_diagramtype_dialchart_48.png";
    public static final String DIAGRAM_TYPE_LINE                                        = DIR_48C + "reports_diagramtype_linechart_48.png";
    public static final String DIAGRAM_TYPE_PIE_3D                                      = DIR_48C + "reports_diagramtype_piechart-3d_48.png";
    public static final String DIAGRAM_TYPE_PIE                                         = DIR_48C + "reports_diagramtype_piechart_48.png";
    public static final String DIAGRAM_TYPE_RING                                        = DIR_48C + "reports_diagramtype_ringchart_48.png";
    public static final String DIAGRAM_TYPE_AREA_STACKED                                = DIR_48C + "reports_diagramtype_stacked-areachart_48.png";
    public static final String DIAGRAM_TYPE_BAR_3D_STACKED                              = DIR_48C + "reports_diagramtype_stacked-barchart-3d_48.png";
    public static final String DIAGRAM_TYPE_BAR_STACKED                                 = DIR_48C + "reports_diagramtype_stacked-barchart_48.png";
    public static final String DIAGRAM_TYPE_TABLE                                       = DIR_48C + "reports_diagramtype_table_48.png";
    public static final String DIAGRAM_TYPE_AREA_TIME                                   = DIR_48C + "reports_diagramtype_timeserie-areachart_48.png";
    public static final String DIAGRAM_TYPE_BAR_TIME                                    = DIR_48C + "reports_diagramtype_timeserie-barchart_48.png";
    public static final String DIAGRAM_TYPE_TABLE_TIME                                  = DIR_48C + "reports_diagramtype_timeserie-tablechart_48.png";
    public static final String DIAGRAM_TYPE_TIME                                        = DIR_48C + "reports_diagramtype_timeserie_48.png";

    /**
     * The variable mapping icons use "variables-mapping_from-<source>_16.png" and
     * "variables-mapping_to-<target>_16.png". Each field is spelled out one by one, so a field
     * name does not have to match its file words. For example, VARIABLE_MAPPING_TO_OUTPUT points
     * at "to-datastream".
     */
    public static final String VARIABLE_MAPPING_FROM_EXPR                               = DIR_16C + "variables-mapping_from-expr_16.png";
    public static final String VARIABLE_MAPPING_FROM_INPUT                              = DIR_16C + "variables-mapping_from-input-datastream_16.png";
    public static final String VARIABLE_MAPPING_FROM_MODULE_PROP                        = DIR_16C + "variables-mapping_from-moduleprop_16.png";
    public static final String VARIABLE_MAPPING_FROM_OUTPUT                             = DIR_16C + "variables-mapping_from-output-datastream_16.png";
    public static final String VARIABLE_MAPPING_FROM_PARTNER_LINK                       = DIR_16C + "variables-mapping_from-partnerlink_16.png";
    public static final String VARIABLE_MAPPING_FROM_RULE                               = DIR_16C + "variables-mapping_from-rule_16.png";
    public static final String VARIABLE_MAPPING_FROM_STATIC                             = DIR_16C + "variables-mapping_from-static-value_16.png";
    public static final String VARIABLE_MAPPING_FROM_VAR                                = DIR_16C + "variables-mapping_from-var_16.png";
    public static final String VARIABLE_MAPPING_FROM_WF_OUTPUT                          = DIR_16C + "variables-mapping_from-wf_output-var_16.png";
    public static final String VARIABLE_MAPPING_TO_OUTPUT                               = DIR_16C + "variables-mapping_to-datastream_16.png";
    public static final String VARIABLE_MAPPING_TO_INPUT                                = DIR_16C + "variables-mapping_to-input-datastream_16.png";
    public static final String VARIABLE_MAPPING_TO_MODULE_PROP                          = DIR_16C + "variables-mapping_to-moduleprop_16.png";
    public static final String VARIABLE_MAPPING_TO_PARTNER_LINK                         = DIR_16C + "variables-mapping_to-partnerlink_16.png";
    public static final String VARIABLE_MAPPING_TO_VAR                                  = DIR_16C + "variables-mapping_to-var_16.png";
    public static final String VARIABLE_MAPPING_TO_WF_INPUT                             = DIR_16C + "variables-mapping_to-wf_output-var_16.png";

	/**
	 * The white module shape is an SVG in "60x40/colored/", alongside the other 60x40 module
	 * shapes.
	 */
	public static final String WHITE_MODULE_ICON										= DIR_60_40C + "weisses_icon.svg";

    /**
     * The validation diamonds come in grey, yellow and green as 16-pixel PNGs. The 8-pixel yellow
     * outline form is MIXED_KARO_YELLOW_OUTLINE_8.
     */
    public static final String KARO_GREY                                                = DIR_16C + "validation_karo_grey_16.png";
    public static final String KARO_YELLOW                                              = DIR_16C + "validation_karo_yellow_16.png";
    public static final String KARO_GREEN                                               = DIR_16C + "validation_karo_green_16.png";

    /**
     * The XSLT debug controls are 22-pixel PNGs. Apart from XSLT_DEBUG, which uses
     * "validation_debug_22.png", each reuses a "modeling-area_<action>_22.png" stem.
     */
    public static final String XSLT_DEBUG                                               = DIR_22C + "validation_debug_22.png";
    public static final String XSLT_DEBUG_RESUME                                        = DIR_22C + "modeling-area_resume_22.png";
    public static final String XSLT_DEBUG_STEPBYSTEP                                    = DIR_22C + "modeling-area_step-by-step_22.png";
    public static final String XSLT_DEBUG_PAUSE                                         = DIR_22C + "modeling-area_pause_22.png";
    public static final String XSLT_DEBUG_STEPINTO                                      = DIR_22C + "modeling-area_stepinto_22.png";
    public static final String XSLT_DEBUG_STOP                                          = DIR_22C + "modeling-area_stop_22.png";

    /**
     * The validation result strips are 2-pixel-wide files in "2x16/colored/", named failed, none
     * and success, with "_2.png" endings.
     */
    public static final String VALIDATION_RESULT_FAILED 								= DIR_2C + "validation-result_failed_2.png";
    public static final String VALIDATION_RESULT_NONE 									= DIR_2C + "validation-result_none_2.png";
    public static final String VALIDATION_RESULT_SUCCESS 								= DIR_2C + "validation-result_success_2.png";

    /**
     * The configured and not-configured start and stop icons are 16-pixel PNGs. A configured point
     * maps to the "result-point" file, so START_POINT_CONFIGURED is
     * "16x16/colored/modeling-area_start-result-point_16.png".
     */
    public static final String START_POINT_CONFIGURED                                   = DIR_16C + "modeling-area_start-result-point_16.png";
    public static final String START_POINT_NOT_CONFIGURED                               = DIR_16C + "modeling-area_start-point_16.png";
    public static final String STOP_POINT_CONFIGURED                                    = DIR_16C + "modeling-area_stop-result-point_16.png";
    public static final String STOP_POINT_NOT_CONFIGURED                                = DIR_16C + "modeling-area_stop-point_16.png";

    /**
     * The unit test result badges are 14-pixel PNGs in "ok" and "not-ok" forms.
     */
    public static final String UNIT_TEST_NOT_OK                                         = DIR_14C + "validation_unittest_not-ok_14.png";
    public static final String UNIT_TEST_OK                                             = DIR_14C + "validation_unittest_ok_14.png";

	/**
	 * EDIT_TABLE is a path to "16x16/colored/context-menu_edit_16.png". CONTEXT_MENU_EDIT, by
	 * contrast, is an Icons glyph, so the two edit fields have different forms.
	 */
	public static final String EDIT_TABLE												= DIR_16C + "context-menu_edit_16.png";
    
}
