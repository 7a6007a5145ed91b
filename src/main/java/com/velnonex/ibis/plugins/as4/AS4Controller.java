/*
 * Builds the plugin's single AS4 controller and brings up its JMS link, mediator and registry on a
 * background retry thread. Construction reads the broker URL from the gateway configuration file
 * and creates the JMS manager, mediator and registry, then starts an Initializer that initializes
 * them in that order until every step succeeds. getMediator blocks the caller until that thread
 * reports completion or a time limit passes. getRegistry returns at once. Both throw when the
 * broker setup failed during construction.
 */
package com.velnonex.ibis.plugins.as4;

import com.velnonex.ibis.plugins.as4.listener.AS4Registry;
import com.velnonex.ibis.plugins.as4.listener.ModulePropertiesHelper;
import com.velnonex.ibis.plugins.as4.mediator.AS4Mediator;
import com.velnonex.ibis.plugins.as4.mediator.CpaDataFactory;
import com.velnonex.ibis.plugins.as4.mediator.api.AS4InitializationException;
import com.velnonex.ibis.plugins.as4.mediator.jms.JmsCommunicationManager;
import com.velnonex.ibis.plugins.as4.mediator.jms.brokerurl.BrokerUrlFromConfigFileRetriever;
import com.velnonex.ibis.plugins.as4.mediator.jms.brokerurl.BrokerUrlRetriever;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;

/**
 * This is the controller class of the AS4 plugins
 * It will finally represent an interface between the AS4 modules and a gateway.
 * 
 */
public class AS4Controller
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(AS4Controller.class);
	private static final String AS4_CONF_DIRECTORY = "as4";
	private static final String AS4_CONFIG_FILE = "as4-gateway.xml";
	/**
	 * The registry wraps the mediator, and the mediator wraps the JMS manager, so initialization
	 * has to go from the JMS manager outwards.
	 */
	private AS4Registry registry;
	private AS4Mediator mediator;
	private JmsCommunicationManager jmsCommunicationManager;

	private static class AS4ControllerInstanceHolder
	{
		static final AS4Controller INSTANCE = new AS4Controller();
	}


	/**
	 * Starts as true and is cleared only when the broker URL or JMS manager cannot be set up in
	 * the constructor; both public getters check it before handing anything out.
	 */
	private boolean isAS4SetupOk = true;
	private final Initializer initializer;
	

	/**
	 * Runs once, when the holder class is first touched, so the first getInstance call also starts
	 * the initialization thread.
	 */
	private AS4Controller()
	{
		try
		{
			// Only AS4InitializationException is caught, so a missing or unreadable configuration
			// file turns into a failed setup flag rather than a failed construction.
			String brokerUrl = loadBrokerUrl();
			Tracer.debug("Broker Url: " + brokerUrl);

			jmsCommunicationManager = new JmsCommunicationManager(brokerUrl);
		}
		catch(AS4InitializationException e)
		{
			isAS4SetupOk = false;
			Tracer.error(e);
		}
		// The mediator and registry are created even after a failed setup, which keeps these
		// fields set; callers are gated by isAS4SetupOk instead.
		mediator = new AS4Mediator(jmsCommunicationManager);
		registry = new AS4Registry(mediator, new ModulePropertiesHelper(), new CpaDataFactory());

		initializer = new Initializer();
		// Initialization runs off the constructing thread, so getInstance returns before the
		// broker is reachable.
		Thread as4JmsInitThread = new Thread(initializer, "AS4_Jms_initialization_thread");
		as4JmsInitThread.start();
	}


	/**
	 * Retries the whole chain every 5 seconds, and each stage's isNotInitialized check skips
	 * stages that already succeeded on an earlier pass.
	 */
	private class Initializer implements Runnable
	{
		private boolean isNotInitialized = true;

		@Override
		public void run()
		{
			// Stops once all stages succeed or the thread is interrupted while outside the sleep.
			while(isNotInitialized && !Thread.currentThread().isInterrupted())
			{
				try
				{
					if(jmsCommunicationManager.isNotInitialized())
					{
						jmsCommunicationManager.initialize();
						Tracer.info("JmsCommunicationManager initialization successful.");
					}
					if(jmsCommunicationManager.isInitialized() && mediator.isNotInitialized())
					{
						mediator.initialize();
						Tracer.info("AS4Mediator initialization successful.");
					}
					if(jmsCommunicationManager.isInitialized() && mediator.isInitialized()
							&& registry.isNotInitialized())
					{
						registry.initialize();
						Tracer.info("AS4Registry initialization successful.");
					}
					Tracer.info("AS4 initialization successful.");
					isNotInitialized = false;
				}
				catch(Exception e)
				{
					try
					{
						Tracer.debug("AS4 Initialization problems. Waiting 5 seconds before retrying.", e);
						// An interrupt during this sleep is caught, and catching it clears the
						// thread's interrupt status, so the loop test still sees an uninterrupted
						// thread and retrying goes on.
						Thread.sleep(5000);
					}
					catch(InterruptedException e1)
					{
						//keep on trying 
					}
				}
			}
		}


		/**
		 * Polled by getMediator to decide whether to keep waiting.
		 */
		boolean isNotInitialized()
		{
			return isNotInitialized;
		}
	}
	

	/**
	 * returns the singleton instance of this class
	 * @return the static instance
	 */
	public static synchronized AS4Controller getInstance()
	{
		return AS4ControllerInstanceHolder.INSTANCE;
	}

	/**
	 * Gets a reference to the AS4 Mediator or waits until it has 
	 * initialized.
	 * 
	 * @return AS4 Mediator interface
	 * @throws VelnonexException if the AS4 setup failed or initialization did not complete in time
	 */
	public AS4Mediator getMediator() throws VelnonexException
	{
		// With these values a caller waits at most 12 × 5 = 60 seconds.
		int maxWaitAttempts = 12;
		int waitTimeInSeconds = 5;

		if(isAS4SetupOk)
		{			
			return getMediator(waitTimeInSeconds, maxWaitAttempts);
		}
		else 
		{
			throw new VelnonexException("AS4ControllerConfigurationNotOkay");
		}
	}

	/**
	 * 
	 * @param waitTimeInSeconds time to wait per attempt for the initialization to complete.
	 * @param maxWaitAttempts  how many times we are allowed to wait
	 * @return the AS4 mediator
	 * @throws VelnonexException
	 */
	synchronized AS4Mediator getMediator(int waitTimeInSeconds, int maxWaitAttempts) throws VelnonexException
	{
		int count = 0;
		
		// Each pass waits up to waitTimeInSeconds and then rechecks the flag, so the wait ends on
		// the first check after initialization finishes, or on a timeout.
		while(initializer.isNotInitialized())
		{
			if(count >= maxWaitAttempts)
			{
				// The reported figure is the total wait, for example 12 × 5 = 60 seconds with the
				// public defaults.
				throw new VelnonexException("AS4ControllerTimeoutWhileWaitingOnGatewayInitialisation",
						String.valueOf(count * waitTimeInSeconds));
			}
			count++;
			
			try
			{
				Tracer.debugf("Waiting %d seconds for AS4 Initialization.", waitTimeInSeconds);
				// Object.wait releases this object's monitor, so other synchronized calls on the
				// controller, such as getRegistry, can run during the wait.
				wait(waitTimeInSeconds*1000L);
			}
			catch(InterruptedException e)
			{
				throw new VelnonexException("Waiting for initialization of AS4 gateway was interrupted.", e);
			}
		}
	
		return mediator;
	}



	
	/**
	 * Gets a reference to the AS4 Registry.
	 * 
	 * @return AS4 Registry interface
	 * @throws VelnonexException
	 */
	public synchronized AS4Registry getRegistry() throws VelnonexException
	{
		// Unlike getMediator, this does not wait for initialization, so the registry may be
		// returned before its initialize call has run.
		if(isAS4SetupOk)
		{
			return registry;
		}
		else
		{
			throw new VelnonexException("AS4ControllerConfigurationNotOkay");
		}
	}
	


	private String loadBrokerUrl()
	{
		File configFile = getConfigFile();

		// canRead is also false when the file does not exist, so both cases report through the
		// same exception.
		if(!configFile.canRead())
		{
			throw new AS4InitializationException("AS4 configuration file is not readable: "+ configFile.getAbsolutePath());
		}
			
		BrokerUrlRetriever retriever = new BrokerUrlFromConfigFileRetriever(configFile);
		return retriever.retrieveUri();
	}
	

	/**
	 * Resolves to the server configuration directory, then an as4 subdirectory, then
	 * as4-gateway.xml.
	 */
	public static File getConfigFile()
	{
		String ibisConfDirectory = IBISController.getIBISConfDirectory();
		File as4ConfigDirectory = new File(ibisConfDirectory, AS4_CONF_DIRECTORY);
		return new File(as4ConfigDirectory, AS4_CONFIG_FILE);
	}

}
