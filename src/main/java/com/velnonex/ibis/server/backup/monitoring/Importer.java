/*
 * Row sink for backup imports: importRow takes each row, and finish ends the import.
 */
package com.velnonex.ibis.server.backup.monitoring;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

public interface Importer {

    public void importRow(List<Object> columnValues) throws VelnonexException;
    public void finish() throws VelnonexException;
}
