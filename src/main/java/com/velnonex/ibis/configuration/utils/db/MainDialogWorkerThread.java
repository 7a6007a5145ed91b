package com.velnonex.ibis.configuration.utils.db;

import com.velnonex.ibis.common.database.syntax.DBSyntaxFactory;
import com.velnonex.ibis.common.database.syntax.NativeSyntax;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * This background thread will ensure that the db connection properties are
 * valid and a connection is properly established.<br>
 * Afterwards, the DBSyntax, needed in many db actions, is created.
 * 
 *
 */
public class MainDialogWorkerThread extends IBISWorkerThread {

	/** the name of the selected DB */
	private String fSelectedDB = "";
	
	/**
	 * The rea syntax for the selected db
	 */
	private NativeSyntax fSyntax = null;
	
	/** the properties for this DB */
	private IBISPropertyHandler fDBProp;
	
	public MainDialogWorkerThread(String selectedDB) {
		this.fSelectedDB = selectedDB;
	}
	
	
	/**
	 * Errors are passed to setException and never thrown out of run, so callers must check for a
	 * recorded exception as well as the getters.
	 */
	@Override
	public void run() {

		// get the connection model of the selected db
		DBConnectionModel dbModel = DBUtils.getDBConnectionModelFromModule(fSelectedDB);
		// If no connection model exists, run stops here; fDBProp and fSyntax stay null, so both
		// getters return null after the thread ends.
		if (dbModel == null) {
			setException(new VelnonexException("MainDialogWorkerThread.Error.NoDBConnectionModel", fSelectedDB));
			return;
		}
		// set the properties
		fDBProp = dbModel.getPropertyHandler();
		
		// the internal log db is not tested, only the configured db-connections
		if(!DBUtils.isVelnonexInternalLogDB(fDBProp)){
			// 	test the connection.
			try {
				// The connection is tested before the syntax is created. On failure run returns
				// with fDBProp already set but fSyntax still null.
				DBUtils.testConnectionException(fDBProp);
			} catch (VelnonexException ex) {
				setException(ex);
				return;
			}
		}
		// create the syntax for the selected db
		this.fSyntax = DBSyntaxFactory.getInstance(fDBProp);
	}

	/**
	 * the db properties for the selected connection
	 * may null if not set.
	 * @return IBISPropertyHandler for the chosen db. Null if not set.
	 */
	public IBISPropertyHandler getDBProperties() {
		return this.fDBProp;
	}
	
	/**
	 * the db syntax for the selected DB. May be null if not set or creation has
	 * failed previously.
	 * @return null or the selected db syntax for the chosen db in module.
	 */
	public NativeSyntax getDBSyntax() {
		return this.fSyntax;
	}
	
}
