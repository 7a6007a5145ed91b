/*
 * Gives NClob objects the same handler-backed wrapping as Clob objects.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.sql.NClob;

public class IBISNClobWrapper extends IBISClobWrapper implements NClob {

	public IBISNClobWrapper(NClob nClob, SQLExceptionHandler handler) {
		super(nClob, handler);
	}

}
