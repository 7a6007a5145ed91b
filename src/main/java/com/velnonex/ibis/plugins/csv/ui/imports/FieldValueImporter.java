/*
 * Single-method contract implemented by the CSV and XML field importers.
 */
package com.velnonex.ibis.plugins.csv.ui.imports;

import com.velnonex.ibis.utils.VelnonexException;

public interface FieldValueImporter {
    public void importFieldValues() throws VelnonexException;
}
