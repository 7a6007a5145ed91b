/*
 * Holds shared combo box sizes, with a wider one for year selection, in a class that cannot be
 * instantiated.
 */
package com.velnonex.ibis.configuration.module.wizard;

import java.awt.Dimension;

public class DimensionUtil {
    private DimensionUtil(){
        throw new IllegalStateException("Restricting instance creation");}

    public static final Dimension COMBOBOX_DIMENSION = new Dimension(45,0);

    public static final Dimension YEAR_COMBOBOX_DIMENSION = new Dimension(60,0);

}
