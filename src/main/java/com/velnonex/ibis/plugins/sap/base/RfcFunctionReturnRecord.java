/*
 * Reduces a return record from a JCo call, either a single structure or a table of rows, to one
 * status code and one message, read from its TYPE and MESSAGE fields. The constructor does all the
 * work, so the getters only report what was found.
 */
package com.velnonex.ibis.plugins.sap.base;

import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

public class RfcFunctionReturnRecord
{
	public static final String SUCCESS_VALUE = "S";
	public static final String ERROR_VALUE = "E";
	public static final String WARNING_VALUE = "W";	
	public static final String INFO_VALUE = "I";
	public static final String ABORT_VALUE = "A";

	public static final int RETURN_TYPE_SUCCESS = 1;
	public static final int RETURN_TYPE_ERROR = -1;
	public static final int RETURN_TYPE_WARNING = -2;
	public static final int RETURN_TYPE_INFO = -3;
	public static final int RETURN_TYPE_ABORT = -4;
	
	private int type;
	private String message;
	
	public RfcFunctionReturnRecord(JCoRecord returnRecord)
	{
		processReturnRecord(returnRecord);
	}
	
	public boolean isSuccessful()
	{
		return (type == RETURN_TYPE_SUCCESS);
	}
	
	public int getType()
	{
		return type;
	}
	
	public String getMessage()
	{
		return message;
	}

	private void processReturnRecord(JCoRecord returnRecord)
	{
		// These defaults hold when the record is neither a structure nor a table, or when it
		// carries no problem row.
		type = RETURN_TYPE_SUCCESS;
		message = null;
		
		if (returnRecord instanceof JCoStructure )
		{
			JCoStructure structure	= (JCoStructure)returnRecord;
			String structureType = structure.getString("TYPE");
			if(("".equals(structureType))|| (SUCCESS_VALUE.equalsIgnoreCase(structureType))) return;
			
			if (ERROR_VALUE.equalsIgnoreCase(structureType))  type = RfcFunctionReturnRecord.RETURN_TYPE_ERROR; 
			else if (WARNING_VALUE.equalsIgnoreCase(structureType))  type = RfcFunctionReturnRecord.RETURN_TYPE_WARNING;
			else if (INFO_VALUE.equalsIgnoreCase(structureType))  type = RfcFunctionReturnRecord.RETURN_TYPE_INFO;
			else if (ABORT_VALUE.equalsIgnoreCase(structureType)) type = RfcFunctionReturnRecord.RETURN_TYPE_ABORT; 
	
			// A TYPE letter outside the four known ones leaves type at success but still stores
			// its MESSAGE.
			message = structure.getString("MESSAGE");
		}
		
		if (returnRecord instanceof JCoTable )
		{
			JCoTable table = (JCoTable)returnRecord;
			int rows = table.getNumRows();
			if(rows == 0) return; // no entries in return table
			for (int i = 0; i < rows; i ++)
			{
				// getString reads the current row, so setRow must come first; the table's current
				// row is left where the loop stopped.
				table.setRow(i);
				String structureType = table.getString("TYPE");
				if(("".equals(structureType))|| (SUCCESS_VALUE.equalsIgnoreCase(structureType))) continue; // skip rows with no error/warning values
		
				if (ERROR_VALUE.equalsIgnoreCase(structureType))  type = RfcFunctionReturnRecord.RETURN_TYPE_ERROR; 
				else if (WARNING_VALUE.equalsIgnoreCase(structureType))  type = RfcFunctionReturnRecord.RETURN_TYPE_WARNING;
				else if (INFO_VALUE.equalsIgnoreCase(structureType))  type = RfcFunctionReturnRecord.RETURN_TYPE_INFO;
				else if (ABORT_VALUE.equalsIgnoreCase(structureType)) type = RfcFunctionReturnRecord.RETURN_TYPE_ABORT; 
				// Example: rows typed S, W, E give RETURN_TYPE_WARNING with the second row's
				// message; the E row is never read.
				message = table.getString("MESSAGE");
				
				return; // return on the first row with an error/warning
			}
		}
		// if no rows with error/warnings return type will be RETURN_TYPE_SUCCESS and the message will be null
	}
}
