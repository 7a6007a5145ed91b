/*
 * Holds bounds constants for the rule editor dialog and, in two nested classes, for its validation
 * results and publish dialogs, each under its own key.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;

public final class EDIRuleEditorDialogOptions
{
    private EDIRuleEditorDialogOptions()
    {
    }
    
    public static final BoundsProperty Bounds = new BoundsProperty(
            "EDIRuleEditorDialogOptions.Bounds", -1, -1, 600, 400);
    
    /**
     * Bounds is static, so it is read through the outer and nested class names without any
     * instance.
     */
    public class EDIRuleValidationResultsDialogOptions
    {
        public static final BoundsProperty Bounds = new BoundsProperty(
                "EDIRuleValidationResultsDialogOptions.Bounds", -1, -1, 640,
                480);
    }
    
    public class EDIRulePublishDialogOptions
    {
        /**
         * Same numbers as the outer Bounds, but under a separate key.
         */
        public static final BoundsProperty Bounds = new BoundsProperty(
                "EDIRulePublishDialogOptions.Bounds", -1, -1, 600, 400);
    }
}
