/*
 * Holds one static bounds constant for the diagrams diff dialog, built at class initialization;
 * the private constructor prevents instances.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;

public final class DiagramsDiffDialogOptions
{
    private DiagramsDiffDialogOptions()
    {
    }

    public static final BoundsProperty Bounds = new BoundsProperty(
            "DiagramsDiffDialog.Bounds", -1, -1, 800, 600); //$NON-NLS-1$
}
