/*
 * Holds the connection and pool settings for one database as a bean that is filled from a
 * MapProperty, optionally topped up from a second map of defaults, and then checked. Construction
 * always runs in the same order: the specific map is applied first, then the defaults fill only
 * the names the specific map left out, and validation runs last. The ${ibis.root.directory}
 * placeholder in the JDBC URL is resolved during that first step. The setters let callers build or
 * change an instance by hand, but then validate() must be called by the caller.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlConfigHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class IBISDataSourceConfiguration {

    private String driverClass;
    private String jdbcUrl;
    private String user;
    private String password;

    /**
     * Numeric and boolean settings that no map sets keep Java's defaults of 0 or false, and
     * validate() accepts those values.
     */
    private int minPoolSize;
    private long socketTimeoutInMillisecs;
    private long checkoutTimeoutInMillisecs;
    private int maxPoolSize;
    private MapProperty driverProperties;

    private boolean removeAbandoned;
    private int removeAbandonedTimeout;



    public IBISDataSourceConfiguration() {
    }

    /**
     * Checks the required properties before the defaults are merged, because the merge strips
     * driverClass and jdbcUrl from the defaults, so these two must come from databaseConfiguration
     * itself.
     */
    public IBISDataSourceConfiguration(MapProperty databaseConfiguration, MapProperty defaultDatabaseConfiguration) throws SQLException {
        init(databaseConfiguration);
        validateRequiredProperties();
        try {
            fillUpMissingOptionalProperties(databaseConfiguration, defaultDatabaseConfiguration);
        } catch (Exception ex) {
            // Errors raised while applying the defaults are wrapped so that callers see a single
            // exception type, SQLException.
            throw new SQLException("Invalid default database configuration", ex);
        }
        validate();
    }

    /**
     * Applies no defaults, so any pool size or timeout missing from the map stays 0.
     */
    public IBISDataSourceConfiguration(MapProperty databaseConfiguration) throws SQLException {
        init(databaseConfiguration);
        validate();
    }

    /**
     * Any failure while mapping entries onto this bean's properties becomes an SQLException that
     * keeps the original cause.
     */
    protected void init(MapProperty databaseConfiguration) throws SQLException {
        try {
            XmlConfigHelper.setProperties(this, databaseConfiguration);
        } catch (Exception ex) {
            throw new SQLException("Unknown/Invalid configuration property.", ex);
        }
        // StringUtils.replace substitutes every occurrence, so with a root directory of /opt/ibis
        // the URL jdbc:h2:${ibis.root.directory}/db becomes jdbc:h2:/opt/ibis/db.
        if (jdbcUrl != null && jdbcUrl.contains("${ibis.root.directory}")) {
            jdbcUrl = StringUtils.replace(jdbcUrl, "${ibis.root.directory}", IBISController.getIBISRootDirectory());
        }
    }

    /**
     * Changes the caller's defaults map in place. For example, if the specific map sets jdbcUrl
     * and maxPoolSize and the defaults set jdbcUrl, maxPoolSize and minPoolSize, only minPoolSize
     * is applied from the defaults.
     */
    protected void fillUpMissingOptionalProperties(MapProperty databaseConfiguration, MapProperty defaultDatabaseConfiguration) throws Exception {
        defaultDatabaseConfiguration.removeProperty("jdbcUrl");
        defaultDatabaseConfiguration.removeProperty("driverClass");
        defaultDatabaseConfiguration.removeProperty("user");
        for (String propName : databaseConfiguration.getPropertyNames()) {
            defaultDatabaseConfiguration.removeProperty(propName);
        }
        XmlConfigHelper.setProperties(this, defaultDatabaseConfiguration);
    }


    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public long getSocketTimeoutInMillisecs() {
        return socketTimeoutInMillisecs;
    }

    public void setSocketTimeoutInMillisecs(long socketTimeoutInMillisecs) {
        this.socketTimeoutInMillisecs = socketTimeoutInMillisecs;
    }

    public long getCheckoutTimeoutInMillisecs() {
        return checkoutTimeoutInMillisecs;
    }

    public void setCheckoutTimeoutInMillisecs(long checkoutTimeoutInMillisecs) {
        this.checkoutTimeoutInMillisecs = checkoutTimeoutInMillisecs;
    }

    public MapProperty getDriverProperties() {
        return driverProperties;
    }

    public void setDriverProperties(MapProperty driverProperties) {
        this.driverProperties = driverProperties;
    }

    public boolean isRemoveAbandoned() {
        return removeAbandoned;
    }

    public void setRemoveAbandoned(boolean removeAbandoned) {
        this.removeAbandoned = removeAbandoned;
    }

    public int getRemoveAbandonedTimeout() {
        return removeAbandonedTimeout;
    }

    public void setRemoveAbandonedTimeout(int removeAbandonedTimeout) {
        this.removeAbandonedTimeout = removeAbandonedTimeout;
    }

    public void validate() throws SQLException {
        validateRequiredProperties();
        if (minPoolSize < 0) {
            throw new SQLException("Database.mindPoolSize must be >= 0");
        }
        // Equal sizes pass, so min 5 with max 5 is accepted, while min 5 with max 4 throws.
        if (maxPoolSize < minPoolSize) {
            throw new SQLException("Database.maxPoolSize must be > minPoolSize");
        }
        if (socketTimeoutInMillisecs < 0) {
            throw new SQLException("Database.socketTimeoutInMillisecs must be >= 0");
        }
    }

    /**
     * StringUtil.isNotSet decides what counts as missing, and only driverClass and jdbcUrl are
     * required here.
     */
    private void validateRequiredProperties() throws SQLException {
        if (StringUtil.isNotSet(driverClass)) {
            throw new SQLException("Missing Database.driverClass");
        }
        if (StringUtil.isNotSet(jdbcUrl)) {
            throw new SQLException("Missing Database.jdbcUrl");
        }
    }

    /**
     * The password is left out of this text, while every other field is included.
     */
    @Override
    public String toString() {
        return "IBISDataSourceConfiguration{" +
                "driverClass='" + driverClass + "'" +
                ", jdbcUrl='" + jdbcUrl + "'" +
                ", user='" + user + "'" +
                ", minPoolSize=" + minPoolSize +
                ", maxPoolSize=" + maxPoolSize +
                ", socketTimeout(ms)=" + socketTimeoutInMillisecs +
                ", checkoutTimeout(ms)=" + checkoutTimeoutInMillisecs +
                ", driverProperties=" + driverProperties +
                ", removeAbandoned=" + removeAbandoned +
                ", removeAbandonedTimeout=" + removeAbandonedTimeout +
                "}";
    }
}
