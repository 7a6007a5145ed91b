package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.repository.content.RepositoryValueObjectAccess;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class implements the event mechanism for IBIS-Client.
 */
public class IBISEventWorkerThread extends IBISWorkerThread {

	/**
	 * Internal tracer for this class.
	 */
	final static IBISTracer Tracer = IBISTracer
			.getTracer(IBISEventWorkerThread.class);

	/**
	 * When this variable is true, the thread is stopped
	 */
	static boolean threadStopped = false;

	/**
	 * Long value, for the configuration retry interval in milli seconds
	 */
	private long myConfigEventRetryInterval = 0;

	/**
	 * Long value, for the retry interval in milli seconds
	 */
	private long myEventRetryInterval = 0;

	/**
	 * The instance of this class is unique for this client!
	 */
	private static IBISEventWorkerThread myIBISEventWorkerThread = null;

	/**
	 * The instance of this class is unique per Url for the webserver!
	 */
	private static final Hashtable<String, IBISEventWorkerThread> myIBISEventWorkerThreadList = new Hashtable<String, IBISEventWorkerThread>();

	/**
	 * All threads must wait on this synchronization object.
	 */
	private final Object mySyncObject = new Object();

	/**
	 * Timer thread instance.
	 */
	private IBISEventWorkerTimerThread myTimerThread = null;

	/**
	 * Registered panel for receiving messages from the timer thread.
	 */
	private I_EventBasePanel mySubscribedPanel = null;

	/**
	 * When the workflow diagram is in watch mode, this panel is registered for
	 * receiving messages about TestEvents to the server.
	 */
	private I_EventBasePanel mySubscribedTestPanel = null;

	/**
	 * Kept non-null because startsWith() and equals() are called on it.
	 */
	private String mySubscribedEventType = "";

	// the following fields are used for webserver mode
	private String myUserName = null;

	/**
	 * The credentials and store settings below are used only when myUserName is set.
	 */
	private String myPassword = null;

	private String myServerURL = null;

	private String myTrustStoreFile = null;

	private String myTrustStorePassword = null;

	private String myKeyStoreFile = null;

	private String myKeyStorePassword = null;

	// indicates if this worker runs in the management cockpit
	private boolean myRunsInManagementCockpit = false;

	// is the event download enabled?
	private boolean myEnabled = true;

	/**
	 * True if the last connection to the server succeeded, false if not
	 */
	private boolean serverConnectionStatus = true;

	/**
	 * True if this thread is currently checking if the server is up, false
	 * otherwise
	 */
	private boolean checkingServerConnection = false;

	/**
	 * State of socket timeouts (for disabling the background tasks when the
	 * socket connection is lost). It is set to true for an already open
	 * connection between server and client when a time out occurs for the
	 * connection.
	 */
	private boolean timeoutSocket = false;


	/**
	 * This is the constructor of this class.
	 */
	private IBISEventWorkerThread() {
		// tracing
		Tracer.debug("IBISEventWorkerThread()");
		// set the name of the thread
		setName("IS-EventWorker");
		// myTimerThread is still null here, so this only sets the interval and never restarts a
		// timer. If the workspace is not initialized yet, the interval stays 0 and the timer waits
		// until it is notified.
		setEventRetryInterval(0);
		myTimerThread = new IBISEventWorkerTimerThread(mySyncObject,
				myEventRetryInterval);
		if (!threadStopped) {
			myTimerThread.start();
		}
	}

	/**
	 * getInstance only one instance of this class is possible
	 *
	 * @return IBISEventWorkerThread
	 */
	static public IBISEventWorkerThread getInstance() {
		// is there no instance?
		if (myIBISEventWorkerThread == null) {
			// create a new instance
			myIBISEventWorkerThread = new IBISEventWorkerThread();
			// start the thread
			if (!threadStopped) {
				myIBISEventWorkerThread.start();
			}
		}
		// return the instance.
		return myIBISEventWorkerThread;
	}

	/**
	 * getNextInstanceForServlet creates one new instance of this class per
	 * serverURL. For each webserver connection, a unique worker thread
	 * instance is created and registered in myIBISEventWorkerThreadList
	 *
	 * @return IBISEventWorkerThread
	 */
	static public IBISEventWorkerThread getNextInstanceForServlet(
			String serverURL) {
		// One worker per server URL; later calls with the same URL return the existing instance.
		IBISEventWorkerThread eventWorkerThread = myIBISEventWorkerThreadList
				.get(serverURL);
		// create a new instance
		if (eventWorkerThread == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer
						.debug("getNextInstanceForServlet: create new IBISEventWorkerThread for serverURL="
								+ serverURL);
			}
			// create a new instance
			eventWorkerThread = new IBISEventWorkerThread();
			// add to list
			myIBISEventWorkerThreadList.put(serverURL, eventWorkerThread);
			// start the thread
			if (!threadStopped) {
				eventWorkerThread.start();
			}
		}
		// return the instance.
		return eventWorkerThread;
	}

	/**
	 * Returns an IBISSoapClient for the configured server, logged in with the
	 * configured user, or null if this fails.
	 *
	 * @return
	 */
	private I_IBISClientInterface getIBISClient() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getIBISClient()");
		}
		I_IBISClientInterface ibisClient = null;
		try {
			// A new SOAP client is created and logged in on every call. Any failure gives null,
			// and callers skip their work.
			ibisClient = new IBISSoapClient(myServerURL, myTrustStoreFile,
					myTrustStorePassword, myKeyStoreFile, myKeyStorePassword);
			ibisClient.loginUser(myUserName, myPassword);
		} catch (Exception e) {
			Tracer.error("Exception in getIBISClient ---> ", e);
			ibisClient = null;
		}
		return ibisClient;
	}

	public boolean existsSubscription() {
		return (mySubscribedPanel != null);
	}

	/**
	 * Returns true, if the panel is subscribed for event receiving, otherwise
	 * false
	 *
	 * @param panel
	 * @param eventType
	 * @return
	 */
	public boolean alreadySubscribed(I_EventBasePanel panel, String eventType) {
		// Panels are compared by identity. eventType must not be null.
		return (((mySubscribedPanel == panel) && (eventType
				.equals(mySubscribedEventType))) ? true : false);
	}

	/**
	 * Register one panel and event type to receive regular server events from
	 * the timer thread.
	 *
	 * @param panel
	 * @param eventType
	 */
	public void subscribe(I_EventBasePanel panel, String eventType) {
		subscribe(panel, eventType, null, true);
	}

	/**
	 * Register one panel and event type to receive regular server events from
	 * the timer thread.
	 *
	 * @param panel
	 * @param eventType
	 * @param retryInterval
	 *            The retry interval in millisecond
	 */
	public void subscribe(I_EventBasePanel panel, String eventType,
			long retryInterval) {
		setEventRetryInterval(retryInterval);
		subscribe(panel, eventType, null, true);
	}

	/**
	 * Register a panel and event type to receive regular server events from the
	 * timer thread.
	 *
	 * @param panel
	 * @param eventType
	 * @param retryInterval
	 *            The retry interval in millisecond
	 * @param subscriptionUserList
	 *            Vector with users, the current user has subscribed to
	 *            (normally null)
	 * @param userName
	 *            The user name for the webserver mode
	 * @param password
	 *            The user password for the webserver mode
	 * @param serverURL
	 *            The used servletURL for the webserver mode
	 * @param trustStoreFile
	 *            The trust store file (used when ssl is enabled)
	 * @param trustStorePassword
	 *            The trust store password
	 * @param keyStoreFile
	 *            The key store file
	 * @param keyStorePassword
	 *            The key store password
	 * @param runsInManagementCockpit
	 *            flag whether this worker runs inside the management cockpit
	 * @return boolean
	 */
	public boolean subscribe(I_EventBasePanel panel, String eventType,
			long retryInterval, Vector<String> subscriptionUserList,
			String userName, String password, String serverURL,
			String trustStoreFile, String trustStorePassword,
			String keyStoreFile, String keyStorePassword,
			boolean runsInManagementCockpit) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("public boolean subscribe(panel="
					+ String.valueOf(panel.getClass()) + ", eventType="
					+ eventType + ", userName=" + userName + " ...)");
		}
		myUserName = userName;
		myPassword = password;
		myServerURL = serverURL;
		myTrustStoreFile = trustStoreFile;
		myTrustStorePassword = trustStorePassword;
		myKeyStoreFile = keyStoreFile;
		myKeyStorePassword = keyStorePassword;
		myRunsInManagementCockpit = runsInManagementCockpit;
		setEventRetryInterval(retryInterval);
		return subscribe(panel, eventType, subscriptionUserList, true);
	}

	/**
	 * Register a panel and event type to receive regular server events from the
	 * timer thread.
	 *
	 * @param panel
	 * @param eventType
	 * @param subscriptionUserList
	 *            Vector with users, the current user has subscribed to
	 *            (normally null)
	 * @param useSyncObject
	 *            true when called from outside, false when equals an automatic
	 *            heartbeat registration
	 * @return boolean
	 */
	private boolean subscribe(I_EventBasePanel panel, String eventType,
			Vector<String> subscriptionUserList, boolean useSyncObject) {
		boolean isSubscribed = false;
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("private boolean subscribe(panel="
					+ (panel == null ? null : panel.getClass()) + ", eventType="
					+ eventType + ", subscriptionUserList=...)");
		}
		// The panel and event type are stored before the server call, so the local registration
		// holds even when the server call fails and false is returned.
		mySubscribedPanel = panel;
		mySubscribedEventType = eventType;
		if (eventType.startsWith("TestEvent")) {
			mySubscribedTestPanel = panel;
		}

		try {
			// A non-null user name means webserver mode, with its own SOAP login per call.
			// Otherwise the shared client of this application is used.
			I_IBISClientInterface client = (myUserName != null) ? getIBISClient()
					: IBISClient.getInstance();
			if (client != null) {
				String loginUserName = myUserName;
				if (loginUserName == null) {
					loginUserName = CurrentUser.getName();
				}
				if (CurrentUser.isUsingAdditionalUserGroup()) {
					// The request is "SUBSCRIBE@@@" plus the subscription string, addressed to
					// "events@@@<clientUID>". When an additional user group is active,
					// "@@@SwitchUserGroup<group>" is appended.
					client
							.getObjectList(loginUserName,
									"SUBSCRIBE@@@"
											+ getSubscriptionString(subscriptionUserList),
									"events@@@"
											+ CurrentUser.getClientUID()
											+ "@@@SwitchUserGroup"
											+ CurrentUser
													.getUsedAdditionalUserGroup());
				} else {
					client
							.getObjectList(
									loginUserName,
									"SUBSCRIBE@@@"
											+ getSubscriptionString(subscriptionUserList),
									"events@@@"
											+ CurrentUser.getClientUID());
				}
				isSubscribed = true;
			} else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("client == null");
				}
			}
		} catch (Exception ex) {
			Tracer.debug("Error ignored ...", ex);
		}

		// wake up the timer thread
		if (useSyncObject) {
			synchronized (mySyncObject) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("subscribe -> notify ... myEventRetryInterval="
							+ myEventRetryInterval);
				}
				// The run() loop waits on mySyncObject, so this starts a download now instead of
				// after the retry interval.
				mySyncObject.notify();
			}
		}
		return isSubscribed;
	}

	/**
	 * Unregister the current panel and event type and switch back to the panel
	 * and event type for the watch diagram test-mode (if active).
	 */
	public void unsubscribe() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("unsubscribe()");
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Current mySubscribedEventType="
					+ mySubscribedEventType + ", mySubscribedTestPanel="
					+ mySubscribedTestPanel);
		}
		// When a test panel is registered and another subscription is active, the subscription
		// falls back to the test panel with "TestEvent". Otherwise everything is cleared.
		if ((mySubscribedTestPanel != null)
				&& !mySubscribedEventType.startsWith("TestEvent")) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Reset subscription for watch-test-mode");
			}
			mySubscribedPanel = mySubscribedTestPanel;
			mySubscribedEventType = "TestEvent";
		} else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Reset all subscriptions");
			}
			mySubscribedPanel = null;
			mySubscribedTestPanel = null;
			mySubscribedEventType = "";
		}
		// Restores the configured interval, and restarts the timer if a custom interval was in
		// use.
		setEventRetryInterval(0);
	}

	/**
	 * Unsubscribe this client from the server events and reset the registered
	 * panel and test panel.
	 */
	public void unsubscribeGUI() {
		try {
			I_IBISClientInterface client = (myUserName != null) ? getIBISClient()
					: IBISClient.getInstanceIgnoreConnectionErrors();
			if (client != null) {
				String loginUserName = myUserName;
				if (loginUserName == null) {
					loginUserName = CurrentUser.getName();
				}
				if (CurrentUser.isUsingAdditionalUserGroup()) {
					client
							.getObjectList(loginUserName,
									"UNSUBSCRIBE@@@",
									"events@@@"
											+ CurrentUser.getClientUID()
											+ "@@@SwitchUserGroup"
											+ CurrentUser
													.getUsedAdditionalUserGroup());
				} else {
					client
							.getObjectList(
									loginUserName,
									"UNSUBSCRIBE@@@",
									"events@@@"
											+ CurrentUser.getClientUID());
				}
			}
		} catch (Exception e) {
			// ignore exception
		} finally {
			// The panels are cleared even when the server call fails. The event type is kept.
			mySubscribedPanel = null;
			mySubscribedTestPanel = null;
		}
	}

	/**
	 * return a string like "TestEvent" or "&lt;eventType&gt;@@@TestEvent",
	 * followed by the subscribed users, each separated by "@@@"
	 *
	 * @param subscriptionUserList
	 *            Vector with users, the current user has subscribed to
	 *            (normally null)
	 *
	 * @return
	 */
	private String getSubscriptionString(Vector<String> subscriptionUserList) {
		String subscriptionString = null;
		// Examples: type "ModuleEvent" with a test panel gives "ModuleEvent@@@TestEvent". Type ""
		// with a test panel gives "TestEvent". Without a test panel, the type is used as is,
		// possibly "".
		if (mySubscribedEventType.startsWith("TestEvent")
				|| (mySubscribedTestPanel == null)) {
			subscriptionString = mySubscribedEventType;
		} else {
			if (mySubscribedEventType.equals("")) {
				subscriptionString = "TestEvent";
			} else {
				subscriptionString = mySubscribedEventType + "@@@"
						+ "TestEvent";
			}
		}

		// append user subscriptions when configured
		if ((subscriptionUserList != null) && (!subscriptionUserList.isEmpty())) {
			// Users ["a", "b"] append "@@@a@@@b@@@", including a trailing separator.
			for (String subscriptionUser : subscriptionUserList) {
				subscriptionString += ("@@@" + subscriptionUser);
			}
			subscriptionString += "@@@";
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("subscriptionString=" + subscriptionString);
		}
		return subscriptionString;
	}

	private void setEventRetryInterval(long retryInterval) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setEventRetryInterval(retryInterval="
					+ retryInterval + ")");
		}
		long oldRetryInterval = myEventRetryInterval;
		// check for 'no-update'
		if (retryInterval == 0) {
			// A value of 0 means "use the configured interval". That value is read once, when the
			// workspace is ready, and then cached; until then it stays 0.
			if ((myConfigEventRetryInterval == 0) && (WorkSpace.isWorkSpaceInitialized())) {
				myConfigEventRetryInterval = ((IntegerProperty) WorkSpace
						.getProperty(SystemUserOptions.EventRetryInterval))
						.getIntegerValue();
			}
			// set configured value for event updates
			myEventRetryInterval = myConfigEventRetryInterval;
		} else {
			// set initial value
			myEventRetryInterval = retryInterval;
		}

		// A timer keeps the interval it was built with, so a changed interval means stopping it
		// and starting a new one. Example: subscribing with 2000 while 10000 is configured
		// restarts the timer at 2000 ms, and unsubscribe() restarts it again at 10000 ms.
		if ((oldRetryInterval != myEventRetryInterval) && (myTimerThread != null)) {
			// stop time timer thread and restart it with new retry interval
			myTimerThread.stopWorker();
			myTimerThread.interrupt();
			// create new timerthread
			myTimerThread = new IBISEventWorkerTimerThread(mySyncObject,
					myEventRetryInterval);
			myTimerThread.start();
		}

	}

	/**
	 * This method stops the thread and its children
	 */
	static public void stopThread() {
		try {
			Tracer.warn("stopThread()");
			// This static flag stops every instance, including the per-URL ones, and keeps
			// instances created later from starting their threads.
			threadStopped = true;
			// stop the main thread
			if (myIBISEventWorkerThread != null) {
				// stop the timer thread before.
				myIBISEventWorkerThread.stopTimerThread();
				myIBISEventWorkerThread.interrupt();
				myIBISEventWorkerThread = null;
			}
			// stop the for webserver list
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("IBISEventWorkerThreadList size "
						+ myIBISEventWorkerThreadList.size());
			}
			// Entries stay in the map, so later calls to getNextInstanceForServlet() for the same
			// URL return a stopped thread.
			if (!myIBISEventWorkerThreadList.isEmpty()) {
				final Set<Map.Entry<String, IBISEventWorkerThread>> threads = myIBISEventWorkerThreadList.entrySet();
				for (final Map.Entry<String, IBISEventWorkerThread> thread : threads) {
					String serverURL = thread.getKey();
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("stopThread for serverURL=" + serverURL);
					}
					IBISEventWorkerThread eventWorkerThread = thread.getValue();
					// stop the timer thread before.
					eventWorkerThread.stopTimerThread();
					eventWorkerThread.interrupt();
				}
			}
		} catch (Throwable t) {
			Tracer.error("Error stopping threads", t);
		}
	}

	/**
	 * Downloads and distributes the server events each time the timer thread
	 * or a subscription wakes this thread up.
	 */
	@Override
	public void run() {
		while (!threadStopped) {
			try {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("run ... EventWorker");
				}
				if (myEnabled) {
					// receive the new events from the server and distribute
					// them.
					downloadAndDistributeServerEvents();
				} else {
					Tracer.debug("The download of the server events is currently disabled!");
				}
				try {
					synchronized (mySyncObject) {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("In synchronized ... wait for notify");
						}
						if (!threadStopped) {
							// notify() is not queued. A wake-up sent while a download is still
							// running is lost, and the next download waits for the following timer
							// tick.
							mySyncObject.wait();
						}
					}
				} catch (InterruptedException ex) {
					// An interrupt ends the loop only once stopThread() has set the flag.
					// Otherwise the loop downloads again straight away.
					if (threadStopped) {
						Tracer.debug("run: IBISEventWorkerThread thread finished");
						break;
					}
				} catch (Exception ex) {
					Tracer.debug("Run: error in wait ignored ...", ex);
				}
			} catch (OutOfMemoryError oom) {
				// force garbage collect
				Runtime.getRuntime().gc();
				// give the garbage collect some time to work
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					Runtime.getRuntime().gc();
				}
			} catch (IllegalArgumentException illArg){
				// An IllegalArgumentException from the download is treated as a refused
				// connection, and the loop continues.
				Tracer.debug("PE : Connection refused");
			}
		}
	}

	/**
	 * Download the list of server events for the registered panels and
	 * event-types.
	 *
	 */
	private void downloadAndDistributeServerEvents() {
		// tracing
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("downloadAndDistributeServerEvents()");
		}

		try {
			I_IBISClientInterface client = null;
			if (myUserName != null) {
				client = getIBISClient();
			} else {
				// In local mode nothing is fetched until the configuration suite exists and no
				// login is running.
				if (BasePanel.myIBISConfigurationSuite != null && !IBISConfigurationSuite.isLoginRunning()) {
					client = IBISClient.getInstance();
				}
			}
			if (client != null) {
				// create the subscription string
				String subscriptionString = getSubscriptionString(null);

				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Run receive events -> getObjectList: "
							+ "subscriptionString=" + subscriptionString
							+ ", myClientUID=" + CurrentUser.getClientUID());
				}

				String loginUserName = myUserName;
				if (loginUserName == null) {
					loginUserName = CurrentUser.getName();
				}

				Vector<String> list;
				if (CurrentUser.isUsingAdditionalUserGroup()) {
					list = client
							.getObjectListCompressed(loginUserName,
									subscriptionString, "events@@@"
											+ CurrentUser.getClientUID()
											+ "@@@SwitchUserGroup"
											+ CurrentUser
													.getUsedAdditionalUserGroup());
				} else {
					list = client.getObjectListCompressed(loginUserName,
							subscriptionString, "events@@@"
									+ CurrentUser.getClientUID());
				}

				// The server answer has to be exactly one string holding the XML event list. Any
				// other size is ignored.
				if (list.size() == 1) {
					// get the event list as xml-document
					final Document document = parseEventListAsXMLString(list
							.elementAt(0));
					if (document != null) {
						final Element rootNode = document.getRootElement();
						Iterator<Element> listIterator = rootNode.elements().iterator();
						Element eventElement;
						EventData event;
						String eventType;
						int cnt = 0;

						final Vector<EventData> testEventList = new Vector<EventData>();
						final Vector<EventData> eventList = new Vector<EventData>();
						final Vector<EventData> moduleEventList = new Vector<EventData>();
						final Vector<EventData> workflowEventList = new Vector<EventData>();
						final Vector<EventData> globalVariableEventList = new Vector<EventData>();
						final Vector<EventData> configurationEventList = new Vector<EventData>();

						final Vector<EventData> userEventList = new Vector<EventData>();
						final Vector<EventData> messageEventList = new Vector<EventData>();

						final Vector<EventData> repositoryEventList = new Vector<EventData>();

						final Vector<EventData> versioningDiagramEventList = new Vector<EventData>();
						final Vector<EventData> versioningModuleEventList = new Vector<EventData>();
						final Vector<EventData> versioningRepositoryEventList = new Vector<EventData>();
						final Vector<EventData> revisionEventList = new Vector<EventData>();

						final Vector<EventData> tagEventList = new Vector<EventData>();

						while (listIterator.hasNext()) {
							// create the EventData instance
							eventElement = listIterator.next();
							event = EventData.Factory
									.createEventData(eventElement);
							// decode and find the event type
							eventType = event.getEventType();
							if (Tracer.isDebugEnabled()) {
								Tracer.debug(cnt + ".) " + event);
							}
							// Some types match case-insensitively and others only with exact case.
							// In the management cockpit, ModuleEvent and WorkflowEvent fall
							// through to the generic list and go to the subscribed panel.
							if (eventType.equalsIgnoreCase("TestEvent")) {
								// add test events
								testEventList.add(event);
							} else if (eventType.equalsIgnoreCase("ModuleEvent")
										&& !myRunsInManagementCockpit) {
								// add module events - in the management cockpit
								// a module event isn't needed
								moduleEventList.add(event);
							} else if (eventType.equalsIgnoreCase("WorkflowEvent")
										&& !myRunsInManagementCockpit) {
								// add workflow events - the management cockpit
								// isn't interested in workflow events
								workflowEventList.add(event);

								// add global variable events
							} else if (eventType.equalsIgnoreCase("GlobalVariableEvent")) {
								globalVariableEventList.add(event);

								// add configuration events
							} else if (eventType.equalsIgnoreCase("ConfigurationEvent")) {
								configurationEventList.add(event);
							} else if ("UserEvent".equals(eventType)) {
								userEventList.add(event);
							} else if ("ISMessageEvent".equals(eventType)) {
								messageEventList.add(event);
							} else if ("RepositoryEvent".equals(eventType)) {
								repositoryEventList.add(event);
							} else if ("VersionTagEvent".equals(eventType)) {
								// Version tag events are routed by their additional data. "module"
								// and "renameTagModule" go to the module editor, "repository" goes
								// to the repository panel, and everything else goes to the
								// workflow panel.
								if ("module".equals(event
										.getAdditionalEventData())
										|| "renameTagModule".equals(event
												.getAdditionalEventData())) {
									versioningModuleEventList.add(event);
								} else if ("repository".equals(event
										.getAdditionalEventData())) {
									versioningRepositoryEventList.add(event);
								} else {
									versioningDiagramEventList.add(event);
								}
							} else if ("RevisionTagEvent".equals(eventType)) {
								revisionEventList.add(event);
							} else if ("TagEvent".equalsIgnoreCase(eventType)) {
								tagEventList.add(event);
							} else {
								eventList.add(event);
							}
							cnt++;
						}

						if (Tracer.isDebugEnabled()) {
							Tracer
									.debug("eventList.size()="
											+ eventList.size()
											+ ", testEventList.size()="
											+ testEventList.size()
											+ ", moduleEventList.size()="
											+ moduleEventList.size()
											+ ", workflowEventList.size()="
											+ workflowEventList.size()
											+ ", userEventList.size()="
											+ userEventList.size()
											+ ", messageEventList.size()="
											+ messageEventList.size()
											+ ", repositoryEventList.size()="
											+ repositoryEventList.size()
											+ ", versioningModuleEventList.size()="
											+ versioningModuleEventList.size()
											+ ", versioningDiagramEventList.size()="
											+ versioningDiagramEventList.size()
											+ ", revisionEventList.size()="
											+ revisionEventList.size());
						}

						if (!eventList.isEmpty()) {
							if (isPanelInitialized(mySubscribedPanel)) {
								delegateEvents(mySubscribedPanel, eventList);
							}
						}
						if (!testEventList.isEmpty()) {
							if (isPanelInitialized(mySubscribedTestPanel)) {
								delegateEvents(mySubscribedTestPanel,
										testEventList);
							}
						}

						// if more than a specific number of events is received,
						if ((moduleEventList.size() > 50 || workflowEventList.size() > 20) && isPanelInitialized(BasePanel.getWorkflowPanel())) {
							// the workbench tree is refreshed directly and the
							// events are ignored!
							Tracer.debug("Too many module or workflow events. Ignoring the standard events processing and refreshing the trees ...");
							// Example: 51 module events plus 3 workflow events are all dropped and
							// replaced by a single tree refresh.
							moduleEventList.clear();
							workflowEventList.clear();

							// invokeAndWait blocks this worker until the refresh on the Swing
							// thread has finished.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									BasePanel.getWorkflowPanel().refreshWorkflowTrees(false);
								}
							});
						}

						if (!moduleEventList.isEmpty()) {
							if (isPanelInitialized(BasePanel.getModuleEditorPanel())) {
								// remove duplicate events for to be renamed modules
								removeModificationEventsForToBeRenamedModules(moduleEventList);
								delegateEvents(BasePanel.getModuleEditorPanel(), moduleEventList);
							}
						}
						if (!workflowEventList.isEmpty()) {
							if (isPanelInitialized(BasePanel.getWorkflowPanel())) {
								// remove duplicate events for already modified diagrams
								removeDuplicateWorkflowModificationEvents(workflowEventList);
								delegateEvents(BasePanel.getWorkflowPanel(), workflowEventList);
							}
						}
						if (!globalVariableEventList.isEmpty()) {
							// when the global variables have changed,
							// a WORKFLOW_PROPERTIES_UPDATED_EVENT is triggered.
							BasePanel.getWorkflowPanel();
							// Fired once for the selected node of the server tree and once for the
							// selected node of the local tree.
							ObservationManager.notifySync(
									"WORKFLOW_PROPERTIES_UPDATED_EVENT",
									BasePanel.getWorkflowPanel()
											.getServerWorkflowTree()
											.getSelectedNode());
							BasePanel.getWorkflowPanel();
							ObservationManager.notifySync(
									"WORKFLOW_PROPERTIES_UPDATED_EVENT",
									BasePanel.getWorkflowPanel()
											.getLocalWorkflowTree()
											.getSelectedNode());
						}
						if (!tagEventList.isEmpty()) {
							if (isPanelInitialized(BasePanel.getWorkflowPanel())) {
								delegateEvents(BasePanel.getWorkflowPanel(), tagEventList);
							}
						}
						if (!configurationEventList.isEmpty()) {
							delegateEvents((ServerConfigurationHandler) ServerConfiguration
									.getHandler(), configurationEventList);
						}

						if (!userEventList.isEmpty()) {
							if (isPanelInitialized(BasePanel.getUserPanel())) {
								delegateEvents(BasePanel.getUserPanel(),
										userEventList);
							}
						}
						if (!messageEventList.isEmpty()) {
						}

						// delegate to the repository panels and the repository cache
						if (!repositoryEventList.isEmpty()) {
							if (BasePanel.isRepositoryPanelInitialized()) {
								delegateEvents(BasePanel.getRepositoryPanel(),
										repositoryEventList);
							}
							if (isPanelInitialized(BasePanel.getWorkflowPanel())) {
								delegateEvents(BasePanel.getWorkflowPanel(),
										repositoryEventList);
							}
							// The client cache always gets repository events, whether or not any
							// panel is initialized.
							delegateEvents(RepositoryValueObjectAccess.ClientCacheManager.getInstance(),
									repositoryEventList);
						}

						if (!versioningModuleEventList.isEmpty()) {
							if (isPanelInitialized(BasePanel.getModuleEditorPanel())) {
								delegateEvents(BasePanel.getModuleEditorPanel(),
										versioningModuleEventList);
							}
						}
						if (!versioningDiagramEventList.isEmpty()) {
							if (isPanelInitialized(BasePanel.getWorkflowPanel())) {
								delegateEvents(BasePanel.getWorkflowPanel(),
										versioningDiagramEventList);
							}
						}
						// versioning events for the repository panel
						if (!versioningRepositoryEventList.isEmpty()) {
							if (BasePanel.isRepositoryPanelInitialized()) {
								delegateEvents(BasePanel.getRepositoryPanel(),
										versioningRepositoryEventList);
							}
						}

						if (!revisionEventList.isEmpty()) {
							if (isPanelInitialized(BasePanel.getWorkflowPanel())) {
								delegateEvents(BasePanel.getWorkflowPanel(),
										revisionEventList);
							}
						}
					} else {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("Nothing to do, document == null");
						}
					}
				} else {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("Nothing to do, list.size()="
								+ list.size());
					}
				}
			} else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("client == null");
				}
			}
		} catch (Exception ex) {
			// Any exception ends this round without retrying. Lists already delegated stay
			// delivered, and the next timer tick fetches again.
			if (Tracer != null) {
				Tracer.debug("Run: error ignored ...", ex);
			}
		}
	}

	/**
	 * This method iterates over the rename events of modules and deletes the modification events
	 * of the modules which should be renamed.
	 *
	 * @param moduleEventList
	 *            the list of module events.
	 */
	protected static void removeModificationEventsForToBeRenamedModules(Vector<EventData> moduleEventList) {
		try {
			// Iterates backwards so that removing index i does not shift any entry that has not
			// been visited yet. Example: [Modification A, Renamed A, Modification B] becomes
			// [Renamed A, Modification B]. Names are compared exactly; any exception is logged and
			// leaves the list partly filtered.
			for (int i = moduleEventList.size()-1; i >= 0; i--) {
				final EventData currentEventData = moduleEventList.get(i);

				if (currentEventData.isEventInfo("ObjectModification")) {
					for (int j = 0; j < moduleEventList.size(); j++) {
						final EventData otherEventData = moduleEventList.get(j);

						if (otherEventData.isEventInfo("ObjectRenamed")) {
							if (currentEventData.getObjectName().equals(otherEventData.getObjectName())) {
								Tracer.debug("Removing the modification event for a module which gets renamed: " + currentEventData);
								moduleEventList.remove(i);
								break;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Tracer.error("Error occurred during removing duplicate module modification events.", ex);
		}
	}

	/**
	 * This method iterates over the received workflow events and removes older events of the same workflow
	 * name.
	 * If a event of the current toolset is received, it takes precedence over the received events of another toolset.
	 *
	 * @param workflowEventList
	 *            the list of workflow events.
	 */
	protected static void removeDuplicateWorkflowModificationEvents(Vector<EventData> workflowEventList) {
		try {
			// Walks from the end and compares each event only with earlier ones. When the later
			// event comes from this client and is not a release event (or the earlier one is a
			// release too), the earlier event is dropped; otherwise the later one is dropped and
			// the inner loop ends. Example: [A modified by another client, A modified by this
			// client] keeps only this client's event, while [A by this client, A by another
			// client] also keeps this client's event, because the later one is the one removed.
			for (int i = workflowEventList.size()-1; i >= 0; i--) {
				final EventData currentEventData = workflowEventList.get(i);
				final boolean currentEventIsFromThisToolset = CurrentUser.getClientUID().equalsIgnoreCase(currentEventData.getClientId());
				final boolean currentEventIsReleaseEvent = StringUtil.isSet(currentEventData.getAdditionalEventData()) && currentEventData.getAdditionalEventData().startsWith("Release_Workflow");

				for (int j = 0; j < i; j++) {
					final EventData otherEventData = workflowEventList.get(j);

					if (currentEventData != otherEventData) {
						if (currentEventData.isEventInfo("ObjectModification") && otherEventData.isEventInfo("ObjectModification")) {
							if (currentEventData.getObjectName().equals(otherEventData.getObjectName())) {
								final boolean otherEventIsReleaseEvent = StringUtil.isSet(otherEventData.getAdditionalEventData()) && otherEventData.getAdditionalEventData().startsWith("Release_Workflow");

								if (currentEventIsFromThisToolset && (!currentEventIsReleaseEvent || otherEventIsReleaseEvent)) {
									Tracer.debug("Ignoring the duplicate modification event: " + otherEventData);
									// Removing index j shifts the current event down by one, so i
									// is decremented to keep pointing at it and j is decremented
									// so the element now at j is not skipped. The bound j < i is
									// re-read with the new i.
									workflowEventList.remove(j);
									j--;
									i--;
								} else {
									Tracer.debug("Ignoring the duplicate modification event: " + currentEventData);
									workflowEventList.remove(i);
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Tracer.error("Error occurred during removing duplicate workflow modification events.", ex);
		}
	}

	/**
	 * Returns true if the register GUI class ist instanced.
	 *
	 * @param registeredPanel
	 * @return
	 */
	private boolean isPanelInitialized(I_EventBasePanel registeredPanel) {
		if (registeredPanel == null) {
			return false;
		} else if (registeredPanel instanceof LazyPanel) {
			// A lazy panel that has not been built yet counts as not initialized. Events for it
			// are dropped, not queued.
			return ((LazyPanel) registeredPanel).isLazyConstructorCalled();
		} else {
			// not a lazy panel, assume initialized
			return true;
		}
	}

	/**
	 * @param eventListAsXMLString
	 * @return
	 */
	private Document parseEventListAsXMLString(String eventListAsXMLString) {
		Document returnDocument = null;
		try {
			// The XML is decoded with the server encoding. Any parse failure returns null, and the
			// round is skipped.
			returnDocument = XmlUtil
					.getDocument(new ByteArrayInputStream(eventListAsXMLString
							.getBytes(ServerConfiguration.getServerEncoding())));
		} catch (Exception ex) {
			Tracer.debug("Exception ignored ...", ex);
		}
		return returnDocument;
	}

	/**
	 * stopWorker
	 */
	public void stopTimerThread() {
		Tracer.warn("stopTimerThread:");
		if (myTimerThread != null) {
			// stop the timer thread
			myTimerThread.stopWorker();
			myTimerThread.interrupt();
			myTimerThread = null;
			Tracer.warn("stopTimerThread finished OK");
		}
	}

	/**
	 * Send the event list to the currently registered panel and event type
	 *
	 * @param eventBasePanel
	 *            the currently registered panel for receiving events
	 * @param events
	 *            the list of events
	 */
	private void delegateEvents(final I_EventBasePanel eventBasePanel,
			final Vector<EventData> events) {
		eventBasePanel.receiveEventList(events);
	}

	/**
	 * Wakes up the timer thread so that the events are downloaded immediately
	 * instead of after the retry interval.
	 */
	public void getEventsImmediately() {
		Tracer.debug("getEventsImmediately()");
		// This requires a running timer, so it must not be called after stopTimerThread(). It only
		// ends the timer's current wait, and the timer then wakes the worker.
		synchronized (myTimerThread.dummyObject) {
			myTimerThread.dummyObject.notify();
		}
	}

	/**
	 *
	 * @param value
	 */
	public void setEnabled(boolean value) {
	    Tracer.debug("setEnabled(value="+value+")");
		myEnabled = value;
	}

	/**
	 * send a heartbeat message to the webserver holding the uid and the list of
	 * subscribed events type
	 */
	public void sendHeartbeat() {
		// Re-sends the current subscription without waking the worker. A null panel is allowed
		// here.
		subscribe(mySubscribedPanel, mySubscribedEventType, null, false);
	}

	/**
	 * Downloads and distributes the server events synchronously. The regular
	 * download of this thread is disabled meanwhile, so that the events are
	 * not processed twice.
	 */
	public void processServerEventsSynchronously() {
	    Tracer.debug("processServerEventsSynchronously()");

	    // disable IBISEventWorkerThread temporarily
	    setEnabled(false);
	    // This runs on the caller's thread. Exceptions are caught inside the download, so the
	    // re-enable below is reached.
	    downloadAndDistributeServerEvents();
	    // very important ... reenable the IBISEventWorkerThread
	    setEnabled(true);
    }

	/**
	 *
	 * This class is an inner class of this class. It represents the timer thread
	 * which is started to wake up the main thread each retry seconds.
	 */
	private static class IBISEventWorkerTimerThread extends IBISWorkerThread {

		/**
		 * The worker sync object.
		 */
		private Object mySyncObject = null;

		/**
		 * Java wait() cycle.
		 */
		private long myWaitInterval = 0;

		// stops the thread, see stopWorker()
		private boolean end;

        Object dummyObject;

		/**
		 * Standard constructor.
		 *
		 * @param syncObject
		 *            The worker sync obj.
		 * @param waitInterval
		 *            The interval when to wake-up the worker.
		 */
		public IBISEventWorkerTimerThread(Object syncObject, long waitInterval) {
			setName("IS-EventWorkerTimer");
			mySyncObject = syncObject;
			myWaitInterval = waitInterval;
		}

		/**
		 * @see com.velnonex.ibis.configuration.utils.IBISWorkerThread#run()
		 */
		public void run() {
			while (!end) {
				try {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("run ... EventWorkerTimer");
					}
					// A new monitor is created on every cycle. getEventsImmediately() notifies
					// whichever object is current at that moment.
					dummyObject = new Object();
					try {
						synchronized (dummyObject) {
							if (Tracer.isDebugEnabled()) {
								Tracer
										.debug("IBISEventWorkerTimerThread: in synchronized ... wait "
												+ myWaitInterval
												+ " milliseconds");
							}
							if (!end) {
								// wait(0) waits until notified, so with an interval of 0 the timer
								// never fires on its own. It then wakes only through
								// getEventsImmediately() or an interrupt.
								dummyObject.wait(myWaitInterval);
							}
							if (end) {
								break;
							}
						}
						synchronized (mySyncObject) {
							if (Tracer.isDebugEnabled()) {
								Tracer
										.debug("IBISEventWorkerTimerThread: before notify");
							}
							// notify the main thread to wake up and get the
							// current events
							mySyncObject.notify();
						}
					} catch (InterruptedException ex) {
						// An interrupt ends the thread only after stopWorker(). Any other
						// interrupt just starts the next cycle.
						if (end) {
							Tracer
									.warn("run: IBISEventWorkerTimerThread thread finished");
							return;
						}
					} catch (Exception ex) {
						Tracer
								.debug(
										"IBISEventWorkerTimerThread: error ignored ...",
										ex);
					}
				} catch (OutOfMemoryError oom) {
					// force garbage collect
					Runtime.getRuntime().gc();
					// give the garbage collect some time to work
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						Runtime.getRuntime().gc();
					}
				}
			}
			Tracer.warn("run: IBISEventWorkerTimerThread thread finished");
		}

		/**
		 * stopWorker
		 */
		public void stopWorker() {
			Tracer.warn("stopWorker:");
			end = true;
			// set the wait interval to the smallest value
			// to speed up the execution
			myWaitInterval = 1;
		}
	}

	public boolean isTimeoutSocket() {
		return timeoutSocket;
	}

	public void setTimeoutSocket(boolean timeoutSocket) {
		this.timeoutSocket = timeoutSocket;
	}
}
