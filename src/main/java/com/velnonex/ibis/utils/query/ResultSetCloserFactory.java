/*
 * Picks a ResultSetCloser from the driver class name. Either constant name gets a
 * UniDataResultSetCloser. Any other name, including null, gets the default closer, because equals
 * is called on the constants.
 */
package com.velnonex.ibis.utils.query;

public class ResultSetCloserFactory {

    public static final String LEGACY_UNIDATA_DRIVER_NAME = "com.ibm.u2.jdbc.UniJDBCDriver";
    public static final String UNIDATA_DRIVER_NAME = "com.rs.u2.jdbc.UniJDBCDriver";

    public static ResultSetCloser getResultSetCloser(String driverClassName) {
        boolean isUnidataDriver = LEGACY_UNIDATA_DRIVER_NAME.equals(driverClassName) || UNIDATA_DRIVER_NAME.equals(driverClassName);
        if (isUnidataDriver) {
            return new UniDataResultSetCloser();
        } else {
            return getDefaultResultSetCloser();
        }

    }

    public static ResultSetCloser getDefaultResultSetCloser() {
        return new ResultSetCloser();
    }

}
