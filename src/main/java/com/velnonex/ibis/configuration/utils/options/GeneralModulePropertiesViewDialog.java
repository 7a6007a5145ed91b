/*
 * Holds one bounds constant whose default numbers, 792 and 705, equal those of
 * AssignmentsDialogOptions.Bounds.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;

public final class GeneralModulePropertiesViewDialog
{
    private GeneralModulePropertiesViewDialog()
    {
    }
    
    public static final BoundsProperty Bounds = new BoundsProperty(
            "GeneralModulePropertiesViewDialog.Bounds", -1, -1, 792, 705);
}
