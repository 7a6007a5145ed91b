/*
 * Holds the file name under which connection data sits in a backup archive.
 */
package com.velnonex.ibis.server.backup.connection;

public class ConnectionManagerConstants {

  public static final String CONNECTION_LOG_FILE = "is_connection.xml";

}
