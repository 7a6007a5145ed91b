package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.util.List;
import java.util.Map;

/**
 * helper class for handling ComplexLookup deployment / save options
 */
public class ComplexLookupDeploymentUtil {
	
	/**
	 * extracts the database connection information from the given mapping properties and writes them into the given property handler
	 * 
	 * @param ph
	 * 			property handler to write the connection information to
	 *  
	 */
	public static void setupDBConnectionProperties(IBISPropertyHandler ph) {
		//delete potentially existing database info
		ph.removeProperty("db.connection.alias");
		// Old entries are keyed "0.dbURL", "1.dbURL" and so on. Removal stops at the first index
		// without a dbURL, so with 0 and 1 present, 2 missing and 3 present, entry 3 is left in
		// place.
		int counter = 0;
		String propName = counter + ".dbURL";
		while (ph.getProperty(propName) != null) {
			ph.removeProperty(propName);
			propName = counter + ".driverClass";
			ph.removeProperty(propName);
			propName = counter + ".user";
			ph.removeProperty(propName);
			propName = counter + ".Password";
			ph.removeProperty(propName);
			counter++;
			propName = counter + ".dbURL";
		}
		
		try {
			// Alias "i" names the i-th DB mapping table, and the properties "i.dbURL",
			// "i.driverClass", "i.user" and "i.Password" hold that table's connection.
			// updateDBConnectionProperties reads them back by the same index, so the two methods
			// must agree on this numbering.
			LookupDataModel model = new LookupDataModel(ph);
			List<String> names = model.getMappingTableNames("DB");
			MapProperty mp = new MapProperty("db.connection.alias");
			for (int i = 0; i < names.size(); i++) {
				String tbName = names.get(i);
				//set alias params
				mp.setProperty(PropertyHelper.createProperty("" + i, tbName));
				//set connection properties
				String url = model.getDBConnectionParam(tbName, "dbURL");
				ph.setProperty(i + ".dbURL", url);
				String driver = model.getDBConnectionParam(tbName, "driverClass");
				ph.setProperty(i + ".driverClass", driver);
				String user = model.getDBConnectionParam(tbName, "user");
				ph.setProperty(i + ".user", user);
				String passwd = model.getDBConnectionParam(tbName, "Password");
				ph.setProperty(new PasswordProperty(i + ".Password", passwd));
			}
			//don't write empty database info
			if (names.size() > 0) {
				ph.setProperty(mp);
			}
		} catch (VelnonexException e) {
			// ignored, the properties are saved anyway
		}
		// This runs even when building the model fails. In that case the old entries are already
		// removed and no new ones are written.
		ph.save();
	}

	/**
	 * updates the deployment relevant database connection information in the given mapping properties
	 * 
	 * @param ph
	 * 			property handler to read the connection information from
	 * 
	 */
	public static void updateDBConnectionProperties(IBISPropertyHandler ph) {
		LookupDataModel model = null;
		try {
			model = new LookupDataModel(ph);
		} catch (VelnonexException e) {
			// model stays null and nothing is updated
		}
		// A model that cannot be built makes the whole update a silent no-op.
		if (model == null) {
			return;
		}
		//check if database properties need to be read
		MapProperty mp = (MapProperty)ph.get("db.connection.alias");
		if (mp == null) {
			return;
		}
		Map<String, Object> alias = mp.toMap();
		int counter = 0;
		String tbName = (String)alias.get("" + counter);
		String propName = counter + ".dbURL";
		// Indices are walked from 0 while "i.dbURL" exists. An index with no alias entry is
		// skipped, but the walk goes on. A missing value leaves that table's parameter in the
		// model unchanged.
		while (ph.getProperty(propName) != null) {
			//only write if there is a table name
			if (tbName != null) {
				String value = ph.getProperty(propName);
				if (value != null) {
					model.setDBConnectionParam(tbName, "dbURL", value);
				}
				propName = counter + ".driverClass";
				value = ph.getProperty(propName);
				if (value != null) {
					model.setDBConnectionParam(tbName, "driverClass", value);
				}
				propName = counter + ".user";
				value = ph.getProperty(propName);
				if (value != null) {
					model.setDBConnectionParam(tbName, "user", value);
				}
				propName = counter + ".Password";
				value = ph.getProperty(propName);
				if (value != null) {
					model.setDBConnectionParam(tbName, "Password", value);
				}
			}
			counter++;
			tbName = (String)alias.get("" + counter);
			propName = counter + ".dbURL";
		}
		model.updateProperties();
	}

}
