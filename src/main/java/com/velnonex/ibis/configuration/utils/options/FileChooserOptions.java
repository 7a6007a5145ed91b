/*
 * Holds the file chooser's last directory, last file and bounds as static property constants.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

public final class FileChooserOptions
{
    private FileChooserOptions()
    {
    }
    
    /**
     * Both string settings default to an empty string rather than null.
     */
    public static final StringProperty LastDirectory = new StringProperty(
            "FileChooser.LastDirectory", ""); //$NON-NLS-1$
    
    public static final StringProperty LastFile = new StringProperty(
            "FileChooser.LastFile", ""); //$NON-NLS-1$
    
    /**
     * All four values are -1 here, while every other bounds default in these classes gives the
     * last two a positive number.
     */
    public static final BoundsProperty Bounds = new BoundsProperty(
            "FileChooser.Bounds", -1, -1, -1, -1); //$NON-NLS-1$
}
