package com.velnonex.ibis.server.backup.as4;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides the functionality for getting the db connection attributes from the as4-gateway.xml configuration file
 * as well as for accessing the database through the JDBC methods.
 * The tables that are handled here are {@link #TABLE_NAME_MESSAGE_LOG} and {@link #TABLE_NAME_MESSAGE_REPOSITORY}
 */

public abstract class AbstractAS4DatabaseHandler {
	Logger logger = LogManager.getLogger(AbstractAS4DatabaseHandler.class);

    /**
     * Opened by the constructors; closing it is left to subclasses.
     */
    protected Connection connection;

    public static final String TABLE_NAME_MESSAGE_REPOSITORY = "IBIS_AS4_MSG_STATUS";
    public static final String TABLE_NAME_MESSAGE_LOG = "IBIS_AS4_MSG_CONTENT";

    // the as4 specific keys in the configuration file as4-gateway.xml
    protected static final String MESSAGESTORE_TYPE_KEY = "messagestore.type";
    protected static final String MESSAGESTORE_DRIVER_CLASSS_KEY = "messagestore.jdbc.driverClass";
    protected static final String MESSAGESTORE_URL_KEY = "messagestore.jdbc.url";
    protected static final String MESSAGESTORE_USERNAME_KEY = "messagestore.jdbc.username";
    protected static final String MESSAGESTORE_PASSWORD_KEY = "messagestore.jdbc.password";

    // member variables for the connection
    protected final String storeTypeString;
    protected final String storeDriverString;
    protected final String storeUrlString;
    protected final String storeUsernameString;
    protected final String storePasswordString;

    protected final ExecutionContext execCtx;

    /**
     * Reads the connection settings and opens the JDBC connection at once. Any failure, including
     * a missing password entry, is wrapped in VelnonexException.
     */
    protected AbstractAS4DatabaseHandler(ExecutionContext execCtx) throws VelnonexException {
        this.execCtx = execCtx;
        // Read the connection parameters from the as4-gateway.xml file
        Properties as4ConfigProperties;
        try {
            as4ConfigProperties = getAS4ConfigProperties();
            storeTypeString = as4ConfigProperties.getProperty(MESSAGESTORE_TYPE_KEY);
            storeDriverString = as4ConfigProperties.getProperty(MESSAGESTORE_DRIVER_CLASSS_KEY);
            storeUrlString = as4ConfigProperties.getProperty(MESSAGESTORE_URL_KEY);
            storeUsernameString = as4ConfigProperties.getProperty(MESSAGESTORE_USERNAME_KEY);
            String passwordFromProperty = as4ConfigProperties.getProperty(MESSAGESTORE_PASSWORD_KEY);
            // Values prefixed "AES-" or "AESGCM-" are decrypted first; any other value is used as
            // the plain password.
            if (passwordFromProperty.startsWith("AES-") || passwordFromProperty.startsWith("AESGCM-")) {
                // password is encrypted, so check whether it starts with AES-, then use AES-decryption
                storePasswordString = PropertyHelper.decipherPassword(passwordFromProperty);
            } else {
                storePasswordString = as4ConfigProperties.getProperty(MESSAGESTORE_PASSWORD_KEY);
            }
            initConnection();

        } catch (Exception e) {
            throw new VelnonexException("Failed to instantiate AS4Database handler for backup.", e);
        }
    }

    /**
     * Same steps as the other constructor, with execCtx left null.
     */
    protected AbstractAS4DatabaseHandler() throws VelnonexException {
        this.execCtx = null;
        // Read the connection parameters from the as4-gateway.xml file
        Properties as4ConfigProperties;
        try {
            as4ConfigProperties = getAS4ConfigProperties();
            storeTypeString = as4ConfigProperties.getProperty(MESSAGESTORE_TYPE_KEY);
            storeDriverString = as4ConfigProperties.getProperty(MESSAGESTORE_DRIVER_CLASSS_KEY);
            storeUrlString = as4ConfigProperties.getProperty(MESSAGESTORE_URL_KEY);
            storeUsernameString = as4ConfigProperties.getProperty(MESSAGESTORE_USERNAME_KEY);
            String passwordFromProperty = as4ConfigProperties.getProperty(MESSAGESTORE_PASSWORD_KEY);
            if (passwordFromProperty.startsWith("AES-") || passwordFromProperty.startsWith("AESGCM-")) {
                // password is encrypted, so check whether it starts with AES-, then use AES-decryption
                storePasswordString = PropertyHelper.decipherPassword(passwordFromProperty);
            } else {
                storePasswordString = as4ConfigProperties.getProperty(MESSAGESTORE_PASSWORD_KEY);
            }
            initConnection();

        } catch (Exception e) {
            throw new VelnonexException("Failed to instantiate AS4Database handler for restore.", e);
        }
    }

    /**
     * Read the properties from the configuration file as4-gateway.xml in the as4 folder of the configuration directory
     */
    protected Properties getAS4ConfigProperties() {
        String confDirectory = IBISController.getIBISConfDirectory();
        // Resolves to <conf dir>/as4/as4-gateway.xml.
        File as4ConfigFile = new File(confDirectory + File.separator + "as4" + File.separator + "as4-gateway.xml");
        return convertAs4XmlToProperties(as4ConfigFile);
    }

    /**
     * Tries to convert the given XML file to a properties object.
     *
     * @return properties
     */
    protected Properties convertAs4XmlToProperties(File as4ConfigFile) {
        // A missing or unreadable file is only logged and yields empty Properties. The failure
        // then shows up in the constructor when the password is read. The file must use the
        // java.util.Properties XML format.
        Properties properties = new Properties();
        try (InputStream is = Files.newInputStream(as4ConfigFile.toPath())) {
            properties.loadFromXML(is);
        } catch (Exception e) {
            logger.error("Error while loading xml properties", e);
        }
        return properties;
    }

    protected void initConnection() throws SQLException {
        // DriverManager chooses the driver from the URL.
        connection = DriverManager.getConnection(storeUrlString, storeUsernameString, storePasswordString);
    }
}
