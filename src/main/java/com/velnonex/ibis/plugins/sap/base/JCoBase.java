/*
 * Shared base for JCo connections. connect registers the connection settings with the destination
 * data provider, fetches the JCoDestination under the settings' destination name, and rejects
 * partners older than the subclass's lowest release. The static test methods build a
 * JCoBAPIConnection without a connection pool from a property handler and connect it. They then
 * either ping the partner with RFCPING or clear the function repository cache, and finally close
 * the connection. Every failure along the way is turned into a VelnonexException.
 */
package com.velnonex.ibis.plugins.sap.base;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

public abstract class JCoBase
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(JCoBase.class);

	protected ConnectionSettings connectionSettings;
	/**
	 * Set by connect and null until then; subclasses run their calls on it.
	 */
	protected JCoDestination connectionDestination;
	
	/**
	 * Empty before connect. During connect it first holds the lowest supported release and then
	 * the release the partner reports.
	 */
	protected String sapRelease = "";

	public JCoBase(ConnectionSettings connectionSettings)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("JCoBase(connectionSettings=" + connectionSettings
					+ ")");
		}
		this.connectionSettings = connectionSettings;
	}

	/**
	 * The lowest possible SAP release.
	 * @return the lowest possible SAP release, supported for the
	 * implementing JCo connection 
	 */
	protected abstract String getLowestPossibleSapRelease();

	/**
	 * Must run before any call that uses connectionDestination.
	 */
	public void connect() throws VelnonexException, JCoException
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("connect()");
		}

		long t1 = System.currentTimeMillis();
		try
		{
			// Cleared first, so a failed lookup leaves it null rather than holding an earlier
			// destination.
			connectionDestination = null;
			sapRelease = getLowestPossibleSapRelease();

			// Pass the connection properties to the Velnonex JCO destination data
			// provider
			ConnectionDestinationDataProvider.getInstance().addDestination(
					this.connectionSettings.getConnectionDestinationName(),
					this.connectionSettings);

			// Get the JCoDestination for the registered destination name from
			// the JCoDestinationManager
			connectionDestination = JCoDestinationManager
					.getDestination(this.connectionSettings
							.getConnectionDestinationName());

			// Check SAP server release
			sapRelease = connectionDestination.getAttributes().getPartnerRelease();
			Tracer.debug("Established connection to SAP System with release "
					+ sapRelease);
			
			// Releases compare as strings, character by character. "46C" against "31H" is positive
			// because '4' follows '3', so it passes; "30F" is negative, so disconnect runs and the
			// connection is rejected.
			if (sapRelease.compareTo(getLowestPossibleSapRelease()) < 0)
			{
				disconnect();
				throw new VelnonexException("Supported SAP release is "
						+ getLowestPossibleSapRelease() + " and higher.");
			}
		} finally
		{
			// Timing is logged in finally, so failed attempts are measured too.
			Tracer.debug("Time to setup SAP connection: "
					+ (System.currentTimeMillis() - t1) + " ms");
		}
	}

	/**
	 * Clears the destination's cached function metadata so that later lookups fetch it again. Does
	 * nothing before connect, and a failure is only logged.
	 */
	public void resetRepository()
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("resetRepository()");
		}
		if (connectionDestination != null)
		{
			try
			{
				connectionDestination.getRepository().clear();
			} catch (JCoException e)
			{
				Tracer.error("Can not reset SAP JCO repository ", e);
			}
		}
	}

	/**
	 * Only logs; the destination stays registered and assigned.
	 */
	public void disconnect()
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("disconnect()");
		}
	}

	public String getSapRelease()
	{
		return sapRelease;
	}
	
	//API integration and tests - BEGIN

	public static void testConnection(IBISPropertyHandler propertyHandler)
		throws VelnonexException
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("testConnection(propertyHandler=...)");
		}

		// The refreshRepository flag is removed before use, so it triggers one repository reset
		// and makes no ping; the next call pings again.
		if (propertyHandler.getBoolProperty("refreshRepository", false))
		{
			propertyHandler.removeProperty("refreshRepository");
			resetRepository(propertyHandler);
		} 
		else
		{
			testBAPIConnection(propertyHandler);
		}
	}

	private static void testBAPIConnection(IBISPropertyHandler propertyHandler)
		throws VelnonexException
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("testBAPIConnection(propertyHandler=...)");
		}
		JCoBAPIConnection bapiConnection = null;
		try
		{
			bapiConnection = createBAPIConnectionAndConnect(propertyHandler); // registers
																				// destination
																				// (or fetches
																				// if already
																				// exists)

			JCoFunction rfcPing = bapiConnection.createFunction("RFCPING");
			bapiConnection.execute(rfcPing);
		} 
		catch (Exception ex)
		{
			Tracer.error("Exception in testConnection(...)", ex);
			// Exceptions and errors alike become a VelnonexException with the key
			// SapJCoConnectorGeneralException; the first keeps its message, the second its
			// toString.
			throw new VelnonexException("SapJCoConnectorGeneralException", ex.getMessage());
		}
		catch (Throwable th)
		{
			Tracer.error("Throwable in testConnection(...):", th);
			throw new VelnonexException("SapJCoConnectorGeneralException", th.toString());
		}
		finally
		{
			// Runs even when creation failed, which is why closeBAPIConnection checks for null.
			closeBAPIConnection(bapiConnection);
		}
	}
	
	/**
	 * Connects with settings that have no pool only to clear the repository cache, and handles
	 * errors the same way as testBAPIConnection.
	 */
	public static void resetRepository(IBISPropertyHandler propertyHandler)
			throws VelnonexException
	{
		if (Tracer.isDebugEnabled())
        {
            Tracer.debug("resetRepository(propertyHandler=...)");
        }

		JCoBAPIConnection bapiConnection = null;
		try
		{
			bapiConnection = createBAPIConnectionAndConnect(propertyHandler); // registers
																				// destination
																				// (or fetches
																				// if already
																				// exists)

			bapiConnection.resetRepository();
		}
		catch (Exception ex)
		{
			Tracer.error("Exception in resetRepository(...)", ex);
			throw new VelnonexException(
					"SapJCoConnectorGeneralException", ex.getMessage());
		}
		catch (Throwable th)
		{
			Tracer.error("Throwable in resetRepository(...):", th);
			throw new VelnonexException(
					"SapJCoConnectorGeneralException", th.toString());
		}
		finally
		{
			closeBAPIConnection(bapiConnection);
		}
	}
	
	private static JCoBAPIConnection createBAPIConnectionAndConnect(
			IBISPropertyHandler propertyHandler) throws VelnonexException,
			JCoException
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("createBAPIConnectionAndConnect(propertyHandler=...)");
		}

		JCoBAPIConnection bapiConnection = createBAPIConnection(propertyHandler);
		bapiConnection.connect();

		return bapiConnection;
	}
	
	private static JCoBAPIConnection createBAPIConnection(
			IBISPropertyHandler propertyHandler)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("createBAPIConnection(propertyHandler=...)");
		}

		return new JCoBAPIConnection(
				createConnectionSettingsWithoutConnectionPool(propertyHandler));
	}
	
	private static ConnectionSettings createConnectionSettingsWithoutConnectionPool(
			IBISPropertyHandler propertyHandler)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("createConnectionSettingsWithoutConnectionPool(propertyHandler=...)");
		}

		return createConnectionSettings(propertyHandler, false);
	}
	
	private static ConnectionSettings createConnectionSettings(
			IBISPropertyHandler propertyHandler, boolean useConnectionPool)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("createConnectionSettings(propertyHandler=...)");
		}

		ConnectionSettings connectionSettings =
					new ConnectionSettings(propertyHandler);
		
		// Always false here, because the only caller is
		// createConnectionSettingsWithoutConnectionPool.
		connectionSettings.useConnectionPool(useConnectionPool);

		return connectionSettings;
	}
	
	private static void closeBAPIConnection(JCoBAPIConnection bapiConnection)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("closeBAPIConnection()");
		}

		if (bapiConnection != null)
		{
			bapiConnection.disconnect();
		}
	}
	
	//API integration and tests - END
}
