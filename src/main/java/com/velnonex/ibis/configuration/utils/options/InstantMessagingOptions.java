/*
 * Holds the instant messaging window's bounds, divider position, column widths and sort settings
 * as static property constants, created once at class initialization.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

public final class InstantMessagingOptions
{
    private InstantMessagingOptions()
    {
    }
    
    public static final BoundsProperty Bounds = new BoundsProperty(
            "InstantMessaging.Bounds", -1, -1, 600, 500); //$NON-NLS-1$
    
    public static final IntegerProperty ListAndDetailsDividerLocation = new IntegerProperty(
            "InstantMessaging.ListAndDetailsDividerLocation", 200); //$NON-NLS-1$
    
    /**
     * The three column width defaults, 300 + 150 + 150, add up to 600, the third number in Bounds.
     */
    public static final IntegerProperty ColWidthSubject = new IntegerProperty(
            "InstantMessaging.ColWidthSubject", 300); //$NON-NLS-1$
    
    public static final IntegerProperty ColWidthFrom = new IntegerProperty(
            "InstantMessaging.ColWidthFrom", 150); //$NON-NLS-1$
    
    public static final IntegerProperty ColWidthDate = new IntegerProperty(
            "InstantMessaging.ColWidthDate", 150); //$NON-NLS-1$
    
    public static final IntegerProperty SortCol = new IntegerProperty(
            "InstantMessaging.SortingColumn", 2); //$NON-NLS-1$
    /**
     * Stored as the enum's name, here ASCENDING, which SortOrder.valueOf maps back to the
     * constant. The type is fully qualified because, inside this class, the simple name SortOrder
     * would resolve to this field even with an import.
     */
    public static final StringProperty SortOrder = new StringProperty(
            "InstantMessaging.SortingOrder", javax.swing.SortOrder.ASCENDING.name()); //$NON-NLS-1$
    
}
