/*
 * Holds the string keys under which the report data collector's settings are stored and read. They
 * cover selected workflows, user groups, users, workflow groups and types, two language settings,
 * picture and list options for the two workflow kinds, the introduction text, the document title,
 * image handling flags and the image path. Two language-code values close the list.
 */
package com.velnonex.ibis.plugins.reportdatacollector;

public class PropertyNames
{

    // ---------------------------

    public static final String PROPERTY_SELECTED_WORKFLOW = "SelectedWorkflow.";
    /**
     * Like the other Selected keys, this one ends with a dot, which none of the remaining keys do.
     */
    public static final String PROPERTY_SELECTED_USERGROUP = "SelectedUserGroup.";
    public static final String PROPERTY_SELECTED_USER = "SelectedUser.";
    public static final String PROPERTY_SELECTED_WORKFLOWGROUP = "SelectedWorkflowGroup.";
    public static final String PROPERTY_SELECTED_WORKFLOWTYPE = "SelectedWorkflowType.";
    public static final String PROPERTY_LANGUAGE = "Language";
    /**
     * Kept separate from Language, so the diagram language can be stored independently of it.
     */
    public static final String PROPERTY_DIAMGRAMS_LANGUAGE = "DiagramsLanguage";

    // ---------------------------

    public static final String PROPERTY_BW_PICTURE = "BWPicture";
    public static final String PROPERTY_BW_LINKED_WORKFLOWS = "BWLinkedWorkflows";
    public static final String PROPERTY_BW_MODULE_LIST = "BWModuleList";

    // ---------------------------

    public static final String PROPERTY_TW_PICTURE = "TWPicture";
    /**
     * Together with TWPicture and TWForms, this mirrors the BW group above for the technical
     * workflow side.
     */
    public static final String PROPERTY_TW_MODULE_LIST = "TWModuleList";
    public static final String PROPERTY_TW_FORMS = "TWForms";

    // ---------------------------

    public static final String PROPERTY_INTRODUCTION_TEXT = "IntroductionText";

    // ---------------------------

    public static final String PROPERTY_DOCUMENT_TITLE = "DocumentTitle";

    // ---------------------------

    /**
     * Defines if the image shall draw a drop shadow on the image
     */
    public static final String PROPERTY_DRAW_DROP_SHADOW = "DrawDropShadow";

    /**
     * Defins if the image shall "not" be rotated to landscape format, if it gains something from
     */
    public static final String PROPERTY_SKIP_IMAGE_ROTATION = "SkipImageRotation";

    /**
     * defines if the image shall "not" sliced into a number of pieces
     */
    public static final String PROPERTY_SKIP_IMAGE_SLICING = "SkipImageSlicing";

    // ---------------------------

    public static final String PROPERTY_IMAGE_DIR = "ImagePath";

    // ---------------------------

    public static final String GERMAN = "de";
    /**
     * This constant and GERMAN are values rather than keys: two-letter ISO 639-1 language codes.
     */
    public static final String ENGLISH = "en";

    // --------------------------------------------------------------------------------------------------
}
