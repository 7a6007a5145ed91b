package com.velnonex.ibis.plugins.db.core.model;

import com.velnonex.ibis.utils.IBISPropertyHandler;

/**
 * Model for storing and setting connection pooling related properties
 */
public class DBConnectionPoolingModel extends VelnonexISLogDBModel
{

   /**
    * These strings are the keys under which the handler stores each value. A getter and its setter
    * must use the same key, and renaming one leaves values already stored under the old name
    * unread. The public keys can also be addressed from other classes.
    */
   private static final String PROPERTY_KEY_DBPOOL_MAXACTIVE = "pool.maxActive";
   private static final String PROPERTY_KEY_DBPOOL_MAXIDLE = "pool.maxIdle";
   private static final String PROPERTY_KEY_DBPOOL_MINIDLE = "pool.minIdle";
   private static final String PROPERTY_KEY_DBPOOL_MAXWAIT = "pool.maxWait";
   private static final String PROPERTY_KEY_DBPOOL_MAXAGE = "pool.maxAge";
   private static final String PROPERTY_KEY_DBPOOL_MINEVICTABLEIDLETIMEMILLIS = "pool.minEvictableIdleTimeMillis";

   private static final String PROPERTY_KEY_DBPOOL_TIMEBETWEENEVICTIONRUNSMILLIS = "pool.timeBetweenEvictionRunsMillis";

   private static final String PROPERTY_KEY_DBPOOL_VALIDATION_QUERY_TIMEOUT = "pool.validationQueryTimeout";
   private static final String PROPERTY_KEY_DBPOOL_VALIDATION_INTERVAL = "pool.validationInterval";

   private static final String PROPERTY_KEY_DBPOOL_TESTONBORROW = "pool.testOnBorrow";
   private static final String PROPERTY_KEY_DBPOOL_TESTONRETURN = "pool.testOnReturn";
   private static final String PROPERTY_KEY_DBPOOL_TESTWHILEIDLE = "pool.testWhileIdle";
   public static final String PROPERTY_KEY_DBPOOL_TESTONCONNECT = "pool.testOnConnect";
   public static final String PROPERTY_KEY_DBPOOL_VALIDATIONQUERY = "pool.validationQuery";
   public static final String PROPERTY_KEY_DBPOOL_JMXENABLED = "pool.jmxEnabled";

   public static final String PROPERTY_KEY_DBPOOL_REMOVEABANDONEDTIMEOUT_ENABLED = "pool.removeAbandoned";
   private static final String PROPERTY_KEY_DBPOOL_REMOVEABANDONEDTIMEOUT = "pool.removeAbandonedTimeout";

   public static final int DEFAULT_MAX_IDLE = 4;
   public static final int DEFAULT_MIN_IDLE = 0;
   public static final int DEFAULT_MAX_ACTIVE = 20;
   public static final long DEFAULT_MAX_WAIT = 10000L;
   public static final long DEFAULT_MAX_AGE = 3600000L;

   public static final boolean DEFAULT_JMXENABLED = true;

   public static final boolean DEFAULT_TEST_ON_BORROW = false;
   public static final boolean DEFAULT_TEST_ON_RETURN = false;
   public static final boolean DEFAULT_TEST_WHILE_IDLE = false;
   public static final boolean DEFAULT_TEST_ON_CONNECT = false;
   public static final String DEFAULT_VALIDATION_QUERY = "";
   public static final long DEFAULT_VALIDATION_INTERVAL = 30000L;
   public static final int DEFAULT_VALIDATION_QUERY_TIMEOUT = 3;

   /**
    * Stored as the text "-1" and returned unchanged by getTimeBetweenEvictionRunsInMilliseconds.
    */
   public static final long DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS = -1L;
   /**
    * 1800000 ms is 30 minutes.
    */
   public static final long DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS = 1800000L;

   public static final boolean DEFAULT_REMOVEABANDONEDTIMEOUT_ENABLED = false;
   /**
    * Written through setRemoveAbandonedTimeoutInSeconds, so 60 here means 60 seconds.
    */
   public static final int DEFAULT_ABANDONED_TIMEOUT = 60;

   /**
    * The given handler is kept, not copied, so models built on the same handler read and write the
    * same values.
    */
   public DBConnectionPoolingModel(IBISPropertyHandler pPropHandler)
   {
      super(pPropHandler);
   }

   /**
    * Calls the handler-taking parent constructor, so unlike the parent's no-argument constructor
    * the useISLogDB flag is never written here and getUseVelnonexISLogDB reports false.
    */
   public DBConnectionPoolingModel()
   {
      super(new IBISPropertyHandler());
   }

   /**
    * Sets all properties from another DBConnectionPoolingModel
    * @param pModel
    */
   public void setConnectionPooling(DBConnectionPoolingModel pModel)
   {
      // Values are copied through pModel's getters, so a key missing there arrives as that
      // getter's default and is then written here explicitly. Numeric values travel as text
      // through the String overloads and are not checked. The parent's useISLogDB flag is not
      // copied.
      this.setMaxActiveConnections(pModel.getMaxActiveConnections());
      this.setMaxIdleConnections(pModel.getMaxIdleConnections());
      this.setMaxWaitingConnections(pModel.getMaxWaitingConnections());
      this.setMaxAgeConnections(pModel.getMaxAgeConnections());
      this.setMinEvictableIdleTimeInMilliseconds(pModel.getMinEvictableIdleTimeInMilliseconds());
      this.setMinIdleConnections(pModel.getMinIdleConnections());

      this.setValidationInterval(pModel.getValidationInterval());
      this.setValidationQueryTimeout(pModel.getValidationQueryTimeout());

      this.setTestOnBorrow(pModel.getTestOnBorrow());
      this.setTestOnReturn(pModel.getTestOnReturn());
      this.setTestWhileIdle(pModel.getTestWhileIdle());
      this.setTestOnConnect(pModel.getTestOnConnect());

      this.setTimeBetweenEvictionRunsInMilliseconds(pModel.getTimeBetweenEvictionRunsInMilliseconds());
      this.setValidationQuery(pModel.getValidationQuery());
      this.setJMXEnabledConnections(pModel.getJMXEnabledConnections());

      // Despite its name this setter writes the pool.removeAbandoned flag, the same key
      // getRemoveAbandonedEnabled reads.
      this.setDefaultAbandonedTimeoutEnabled(pModel.getRemoveAbandonedEnabled());
      // The timeout comes back as text and is parsed here, so a stored value that is not a plain
      // decimal int makes Integer.parseInt throw NumberFormatException after every earlier
      // property has already been written to this model.
      this.setRemoveAbandonedTimeoutInSeconds(Integer.parseInt(pModel.getRemoveAbandonedTimeout()));
   }

   /**
    * set max active connections for database connection pooling
    * 
    * @param pMaxActiveConnections
    */
   public void setMaxActiveConnections(int pMaxActiveConnections)
   {
      // The int and String overloads write under the same key; the int is stored as its decimal
      // text, e.g. 20 becomes "20".
      setMaxActiveConnections(String.valueOf(pMaxActiveConnections));
   }

   /**
    * set max active connections for database connection pooling
    * 
    * @param pMaxActiveConnections
    */
   public void setMaxActiveConnections(String pMaxActiveConnections)
   {
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_MAXACTIVE, pMaxActiveConnections);
   }

   /**
    * set max idle connections for database connection pooling
    * 
    * @param pMaxIdleConnections
    */
   public void setMaxIdleConnections(int pMaxIdleConnections)
   {
      setMaxIdleConnections(String.valueOf(pMaxIdleConnections));
   }

   /**
    * set max idle connections for database connection pooling
    * 
    * @param pMaxIdleConnections
    */
   public void setMaxIdleConnections(String pMaxIdleConnections)
   {
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_MAXIDLE, pMaxIdleConnections);
   }

   /**
    * set max waiting for database connection pooling
    * 
    * @param pMaxWaitingConnections
    */
   public void setMaxWaitingConnections(long pMaxWaitingConnections)
   {
      setMaxWaitingConnections(String.valueOf(pMaxWaitingConnections));
   }

   /**
    * set max waiting for database connection pooling
    * 
    * @param pMaxWaitingConnections
    */
   public void setMaxWaitingConnections(String pMaxWaitingConnections)
   {
      // The argument is a String, so String.valueOf takes its Object overload and a null argument
      // is stored as the text "null", where setMaxActiveConnections(String) hands the argument
      // over unchanged.
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_MAXWAIT,
         String.valueOf(pMaxWaitingConnections));
   }

   /**
    * set max age for database connection pooling
    * 
    * @param pMaxAgeConnections
    */
   public void setMaxAgeConnections(long pMaxAgeConnections)
   {
      setMaxAgeConnections(String.valueOf(pMaxAgeConnections));
   }

   /**
    * set max age for database connection pooling
    * 
    * @param pMaxAgeConnections
    */
   public void setMaxAgeConnections(String pMaxAgeConnections)
   {
      // As in setMaxWaitingConnections(String), a null argument is stored as the text "null".
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_MAXAGE,
         String.valueOf(pMaxAgeConnections));
   }

   /**
    * set min evictable idle time in milliseconds
    * 
    * @param pMinEvictableIdleTimeMilliseconds
    */
   public void setMinEvictableIdleTimeInMilliseconds(long pMinEvictableIdleTimeMilliseconds)
   {
      setMinEvictableIdleTimeInMilliseconds(String.valueOf(pMinEvictableIdleTimeMilliseconds));
   }

   /**
    * set min evictable idle time in milliseconds
    * 
    * @param pMinEvictableIdleTimeMilliseconds
    */
   public void setMinEvictableIdleTimeInMilliseconds(String pMinEvictableIdleTimeMilliseconds)
   {
      // As in setMaxWaitingConnections(String), a null argument is stored as the text "null".
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_MINEVICTABLEIDLETIMEMILLIS,
         String.valueOf(pMinEvictableIdleTimeMilliseconds));
   }

   /**
    * set min idle for connection pooling
    * 
    * @param pMinIdleConnections
    */
   public void setMinIdleConnections(int pMinIdleConnections)
   {
      setMinIdleConnections(String.valueOf(pMinIdleConnections));
   }

   /**
    * set min idle for connection pooling
    * 
    * @param pMinIdleConnections
    */
   public void setMinIdleConnections(String pMinIdleConnections)
   {
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_MINIDLE, pMinIdleConnections);
   }

   /**
    * set validation interval for connection pooling
    * 
    * @param pValidationInterval
    */
   public void setValidationInterval(long pValidationInterval)
   {
      setValidationInterval(String.valueOf(pValidationInterval));
   }

   /**
    * set validation interval for connection pooling
    * 
    * @param pValidationInterval
    */
   public void setValidationInterval(String pValidationInterval)
   {
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_VALIDATION_INTERVAL,
         pValidationInterval);
   }

   /**
    * set validation query timeout for connection pooling
    * 
    * @param pValidationQueryTimeout
    */
   public void setValidationQueryTimeout(int pValidationQueryTimeout)
   {
      setValidationQueryTimeout(String.valueOf(pValidationQueryTimeout));
   }

   /**
    * set validation query timeout for connection pooling
    * 
    * @param pValidationQueryTimeout
    */
   public void setValidationQueryTimeout(String pValidationQueryTimeout)
   {
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_VALIDATION_QUERY_TIMEOUT,
         pValidationQueryTimeout);
   }

   /**
    * set jmx enabled for connection pooling
    * 
    * @param pJMXEnabled
    */
   public void setJMXEnabledConnections(boolean pJMXEnabled)
   {
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_JMXENABLED,
         pJMXEnabled);
   }

   /**
    * set test on borrow for connection pooling
    * 
    * @param pTestOnBorrow
    */
   public void setTestOnBorrow(boolean pTestOnBorrow)
   {
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_TESTONBORROW, pTestOnBorrow);
   }

   /**
    * set test on return for connection pooling
    * 
    * @param pTestOnReturn
    */
   public void setTestOnReturn(boolean pTestOnReturn)
   {
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_TESTONRETURN, pTestOnReturn);
   }

   /**
    * set test while idle for connection pooling
    * 
    * @param pTestWhileIdle
    */
   public void setTestWhileIdle(boolean pTestWhileIdle)
   {
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_TESTWHILEIDLE, pTestWhileIdle);
   }

   /**
    * set test on connect for connection pooling
    * 
    * @param pTestOnConnect
    */
   public void setTestOnConnect(boolean pTestOnConnect)
   {
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_TESTONCONNECT, pTestOnConnect);
   }

   /**
    * set validation query for connection pooling
    * 
    * @param pValidationQuery
    */
   public void setValidationQuery(String pValidationQuery)
   {
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_VALIDATIONQUERY, pValidationQuery);
   }

   /**
    * set time between eviction runs in milliseconds for connection pooling
    * 
    * @param pTimeBetweenEvictionRunsMilliseconds
    */
   public void setTimeBetweenEvictionRunsInMilliseconds(long pTimeBetweenEvictionRunsMilliseconds)
   {
      setTimeBetweenEvictionRunsInMilliseconds(String.valueOf(pTimeBetweenEvictionRunsMilliseconds));
   }

   /**
    * set time between eviction runs in milliseconds for connection pooling
    * 
    * @param pTimeBetweenEvictionRunsMilliseconds
    */
   public void setTimeBetweenEvictionRunsInMilliseconds(String pTimeBetweenEvictionRunsMilliseconds)
   {
      // As in setMaxWaitingConnections(String), a null argument is stored as the text "null".
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_TIMEBETWEENEVICTIONRUNSMILLIS,
         String.valueOf(pTimeBetweenEvictionRunsMilliseconds));
   }

   /**
    * set removeAbandonedTimeoutInSeconds in seconds for connection pooling
    * 
    * @param removeAbandonedTimeoutInSeconds
    */
   public void setRemoveAbandonedTimeoutInSeconds(int removeAbandonedTimeoutInSeconds)
   {
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_REMOVEABANDONEDTIMEOUT,
         removeAbandonedTimeoutInSeconds);
   }

   /**
    * set default removeAbandonedTimeoutInSeconds enabled for connection pooling
    * 
    * @param removeAbandonedEnabled
    */
   public void setDefaultAbandonedTimeoutEnabled(boolean removeAbandonedEnabled)
   {
      getPropertyHandler().setProperty(PROPERTY_KEY_DBPOOL_REMOVEABANDONEDTIMEOUT_ENABLED,
         removeAbandonedEnabled);
   }

   /**
    * @return max active connections in queue
    */
   public String getMaxActiveConnections()
   {
      // Numeric pool values are returned as text; callers that need a number must parse it and
      // handle text that does not parse.
      return getPropertyHandler().getProperty(PROPERTY_KEY_DBPOOL_MAXACTIVE,
         DBConnectionPoolingModel.DEFAULT_MAX_ACTIVE);
   }

   /**
    * @return max idle connections in queue
    */
   public String getMaxIdleConnections()
   {
      return getPropertyHandler().getProperty(PROPERTY_KEY_DBPOOL_MAXIDLE,
         DBConnectionPoolingModel.DEFAULT_MAX_IDLE);
   }

   /**
    * @return min idle connections in queue
    */
   public String getMinIdleConnections()
   {
      return getPropertyHandler().getProperty(PROPERTY_KEY_DBPOOL_MINIDLE,
         DBConnectionPoolingModel.DEFAULT_MIN_IDLE);
   }

   /**
    * @return max waiting connections in queue
    */
   public String getMaxWaitingConnections()
   {
      return getPropertyHandler().getProperty(PROPERTY_KEY_DBPOOL_MAXWAIT,
         String.valueOf(DBConnectionPoolingModel.DEFAULT_MAX_WAIT));
   }

   /**
    * @return max age connections in queue
    */
   public String getMaxAgeConnections()
   {
      return getPropertyHandler().getProperty(PROPERTY_KEY_DBPOOL_MAXAGE,
         String.valueOf(DBConnectionPoolingModel.DEFAULT_MAX_AGE));
   }

   /**
    * @return jmx enabled value for database connection
    */
   public boolean getJMXEnabledConnections()
   {
      // Boolean values are read through getBoolProperty, so copies made by setConnectionPooling
      // and getConnectionPoolingModel re-write the parsed boolean rather than the stored text.
      return getPropertyHandler().getBoolProperty(PROPERTY_KEY_DBPOOL_JMXENABLED,
         DBConnectionPoolingModel.DEFAULT_JMXENABLED);
   }

   /**
    * @return validate interval value for database connection
    */
   public String getValidationInterval()
   {
      return getPropertyHandler().getProperty(PROPERTY_KEY_DBPOOL_VALIDATION_INTERVAL,
         String.valueOf(DBConnectionPoolingModel.DEFAULT_VALIDATION_INTERVAL));
   }

   /**
    * @return validate query timeout for database connection
    */
   public String getValidationQueryTimeout()
   {
      return getPropertyHandler().getProperty(PROPERTY_KEY_DBPOOL_VALIDATION_QUERY_TIMEOUT,
         DBConnectionPoolingModel.DEFAULT_VALIDATION_QUERY_TIMEOUT);
   }

   /**
    * @return test on borrow value for database connection
    */
   public boolean getTestOnBorrow()
   {
      return getPropertyHandler().getBoolProperty(PROPERTY_KEY_DBPOOL_TESTONBORROW,
         DBConnectionPoolingModel.DEFAULT_TEST_ON_BORROW);
   }

   /**
    * @return test on return for database connection
    */
   public boolean getTestOnReturn()
   {
      return getPropertyHandler().getBoolProperty(PROPERTY_KEY_DBPOOL_TESTONRETURN,
         DBConnectionPoolingModel.DEFAULT_TEST_ON_RETURN);
   }

   /**
    * @return test while idle for database connection
    */
   public boolean getTestWhileIdle()
   {
      return getPropertyHandler().getBoolProperty(PROPERTY_KEY_DBPOOL_TESTWHILEIDLE,
         DBConnectionPoolingModel.DEFAULT_TEST_WHILE_IDLE);
   }

   /**
    * @return test on connect for database connection
    */
   public boolean getTestOnConnect()
   {
      return getPropertyHandler().getBoolProperty(PROPERTY_KEY_DBPOOL_TESTONCONNECT,
         DBConnectionPoolingModel.DEFAULT_TEST_ON_CONNECT);
   }

   /**
    * @return validation query for database connection
    */
   public String getValidationQuery()
   {
      return getPropertyHandler().getProperty(PROPERTY_KEY_DBPOOL_VALIDATIONQUERY,
         DBConnectionPoolingModel.DEFAULT_VALIDATION_QUERY);
   }

   /**
    * @return time between eviction runs in milliseconds for database connection
    */
   public String getTimeBetweenEvictionRunsInMilliseconds()
   {
      return getPropertyHandler().getProperty(
         DBConnectionPoolingModel.PROPERTY_KEY_DBPOOL_TIMEBETWEENEVICTIONRUNSMILLIS,
         String.valueOf(DBConnectionPoolingModel.DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS));
   }

   /**
    * @return min evictable idle time in milliseconds for database connection
    */
   public String getMinEvictableIdleTimeInMilliseconds()
   {
      return getPropertyHandler().getProperty(
         DBConnectionPoolingModel.PROPERTY_KEY_DBPOOL_MINEVICTABLEIDLETIMEMILLIS,
         String.valueOf(DBConnectionPoolingModel.DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS));
   }

   /**
    * @return true, if removeAbandonedTimeout is enabled for database connection
    */
   public boolean getRemoveAbandonedEnabled()
   {
      return getPropertyHandler().getBoolProperty(
         DBConnectionPoolingModel.PROPERTY_KEY_DBPOOL_REMOVEABANDONEDTIMEOUT_ENABLED,
         DBConnectionPoolingModel.DEFAULT_REMOVEABANDONEDTIMEOUT_ENABLED);
   }

   /**
    * @return remove abandoned timeout in seconds for database connection
    */
   public String getRemoveAbandonedTimeout()
   {
      return getPropertyHandler().getProperty(
         DBConnectionPoolingModel.PROPERTY_KEY_DBPOOL_REMOVEABANDONEDTIMEOUT,
         DBConnectionPoolingModel.DEFAULT_ABANDONED_TIMEOUT);
   }

   /**
    * creates a DBConnectionPoolingModel object with properties from this object
    * @return DBConnectionPoolingModel object with all pooling properties copied
    */
   public DBConnectionPoolingModel getConnectionPoolingModel()
   {
      // The copy gets its own new handler, so later changes on either object do not reach the
      // other. The useISLogDB flag is left unset, so the copy reports false whatever this object
      // holds.
      DBConnectionPoolingModel result = new DBConnectionPoolingModel(new IBISPropertyHandler());
      result.setMaxActiveConnections(this.getMaxActiveConnections());
      result.setMaxIdleConnections(this.getMaxIdleConnections());
      result.setMaxWaitingConnections(this.getMaxWaitingConnections());
      result.setMaxAgeConnections(this.getMaxAgeConnections());
      result.setMinEvictableIdleTimeInMilliseconds(this.getMinEvictableIdleTimeInMilliseconds());
      result.setMinIdleConnections(this.getMinIdleConnections());
      result.setJMXEnabledConnections(this.getJMXEnabledConnections());

      result.setValidationInterval(this.getValidationInterval());
      result.setValidationQueryTimeout(this.getValidationQueryTimeout());

      result.setTestOnBorrow(this.getTestOnBorrow());
      result.setTestOnReturn(this.getTestOnReturn());
      result.setTestWhileIdle(this.getTestWhileIdle());
      result.setTestOnConnect(this.getTestOnConnect());

      result.setTimeBetweenEvictionRunsInMilliseconds(this.getTimeBetweenEvictionRunsInMilliseconds());
      result.setValidationQuery(this.getValidationQuery());

      result.setDefaultAbandonedTimeoutEnabled(this.getRemoveAbandonedEnabled());
      // Same parse as in setConnectionPooling: a stored timeout that is not a decimal int throws
      // NumberFormatException and no copy is returned.
      result.setRemoveAbandonedTimeoutInSeconds(Integer.parseInt(this.getRemoveAbandonedTimeout()));

      return result;
   }

   /**
    * @return Default DBConnectionPoolingModel object
    */
   public static DBConnectionPoolingModel getDefaultModel()
   {
      // Every default is written explicitly, so the handler holds all pool keys instead of leaving
      // them to the getters' fallbacks. The no-argument constructor used here still leaves
      // useISLogDB unset.
      DBConnectionPoolingModel result = new DBConnectionPoolingModel();
      result.setMaxActiveConnections(DBConnectionPoolingModel.DEFAULT_MAX_ACTIVE);
      result.setMaxIdleConnections(DBConnectionPoolingModel.DEFAULT_MAX_IDLE);
      result.setMaxWaitingConnections(DBConnectionPoolingModel.DEFAULT_MAX_WAIT);
      result.setMaxAgeConnections(DBConnectionPoolingModel.DEFAULT_MAX_AGE);
      result.setMinEvictableIdleTimeInMilliseconds(DBConnectionPoolingModel.DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS);
      result.setMinIdleConnections(DBConnectionPoolingModel.DEFAULT_MIN_IDLE);
      result.setJMXEnabledConnections(DBConnectionPoolingModel.DEFAULT_JMXENABLED);

      result.setValidationInterval(DBConnectionPoolingModel.DEFAULT_VALIDATION_INTERVAL);
      result.setValidationQueryTimeout(DBConnectionPoolingModel.DEFAULT_VALIDATION_QUERY_TIMEOUT);

      result.setTestOnBorrow(DBConnectionPoolingModel.DEFAULT_TEST_ON_BORROW);
      result.setTestOnReturn(DBConnectionPoolingModel.DEFAULT_TEST_ON_RETURN);
      result.setTestWhileIdle(DBConnectionPoolingModel.DEFAULT_TEST_WHILE_IDLE);
      result.setTestOnConnect(DBConnectionPoolingModel.DEFAULT_TEST_ON_CONNECT);
      result.setValidationQuery(DBConnectionPoolingModel.DEFAULT_VALIDATION_QUERY);

      result.setTimeBetweenEvictionRunsInMilliseconds(DBConnectionPoolingModel.DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS);

      result.setDefaultAbandonedTimeoutEnabled(DBConnectionPoolingModel.DEFAULT_REMOVEABANDONEDTIMEOUT_ENABLED);
      result.setRemoveAbandonedTimeoutInSeconds(DBConnectionPoolingModel.DEFAULT_ABANDONED_TIMEOUT);
      return result;
   }

}
