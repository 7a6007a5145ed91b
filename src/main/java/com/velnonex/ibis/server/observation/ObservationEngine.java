/*
 * Owns the single daemon timer that every observer schedules its periodic checks on. It registers
 * a fixed set of observers and notificators and relays alarm events from observers to every
 * registered ObservationListener. startUp starts the scheduler, then registers the observers,
 * whose setUp schedules their tasks, and then the notificators that receive alarms. shutDown stops
 * the scheduler, drops the notificators, tears down every observer and cancels the timer. Alarms
 * arrive through handleAlarmEvent, which swaps a database-unreachable alarm for its shutdown
 * variant before passing it to every listener.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.observation.events.DatabaseNotReachableAlarm;
import com.velnonex.ibis.server.observation.events.DatabaseNotReachableWithShutdownAlarm;
import com.velnonex.ibis.server.observation.events.ObservationEvent;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.scheduler.IBISScheduler;

import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.quartz.SchedulerException;

/**
 * Engine who observes:<br>
 * <ul>
 * <li>Disk Space
 * <li>Jvm Memory <br>
 * </ul>
 * 
 */
public class ObservationEngine {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ObservationEngine.class);

    /**
     * Listeners receive events in the order they were added; registerNotificators adds maintenance
     * first, then SNMP, SMTP, system log and shutdown.
     */
    protected final Vector<ObservationListener> observationListeners = new Vector<ObservationListener>();

    /**
     * A daemon java.util.Timer does not keep the JVM alive, and its one thread runs every
     * observer's task in turn, so a slow check delays the others.
     */
    private final Timer observationTimer;

    private IBISLogging systemLogger;

    private IBISScheduler scheduler;

    /**
     * Observers currently registered; unregisterAllObservers empties it at shutdown.
     */
    private final Vector<Observer> observers = new Vector<Observer>();

    private SNMPNotificator snmpNotificator;
    private SMTPNotificator smtpNotificator;
    private MaintenanceNotificator maintenanceNotificator;
    private ShutdownNotificator shutdownNotificator;
    private SystemLogNotificator systemLogNotificator;

    public ObservationEngine(IBISLogging systemLogger, IBISScheduler scheduler) {
        observationTimer = new Timer("IBISObservationTimer", true);

        setLogging(systemLogger);
        this.scheduler = scheduler;
    }

    public void setLogging(IBISLogging ibisLogging) {
        this.systemLogger = ibisLogging;
    }

    public IBISScheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(IBISScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void registerObserver(Observer observer) {
        observers.add(observer);
        // The engine must be set before setUp, because setUp reaches the timer through
        // getObserverEngine.
        observer.setObserverEngine(this);
        ServerConfiguration.addPropertyChangeListener(observer);
        observer.setUp();
    }

    public void unregisterObserver(Observer observer) {
        observers.remove(observer);
        // The observer's task is cancelled before it stops receiving configuration changes.
        observer.tearDown();
        ServerConfiguration.removePropertyChangeListener(observer);
    }

    /**
     * register a new listener who listens to all alarm events
     * 
     * @param listener
     */
    public void addObservationEventListener(ObservationListener listener) {
        observationListeners.add(listener);
    }

    /**
     * unregister an already registered listener
     * 
     * @param listener
     */
    public void removeObservationEventListener(ObservationListener listener) {
        observationListeners.remove(listener);
    }

    protected Vector<ObservationListener> getObservationListeners() {
        return observationListeners;
    }

    /**
     * fire an alarm event towards all registered listeners
     * 
     * @param event
     */
    protected void fireAlarmEvent(ObservationEvent event) {
        Tracer.debug("Alarm event fired:" + event);

        // Each listener's failure is caught and logged only at debug level, so one failing
        // notificator does not stop delivery to the rest.
        for (ObservationListener observationListener : observationListeners) {
            try {
                observationListener.observationAssert(event);
            } catch (Throwable t) {
                // handle silently
                Tracer.debug(t);
            }
        }
    }

    /**
     * These factory methods build a new notificator on each call; a subclass can override them to
     * supply other implementations.
     */
    protected SNMPNotificator getSNMPListenerImpl() {
        return new SNMPNotificator();
    }

    protected SMTPNotificator getSMTPNotificator() {
        return new SMTPNotificator();
    }

    protected MaintenanceNotificator getMaintenanceNotificator() {
        return new MaintenanceNotificator();
    }

    protected ShutdownNotificator getShutdownNotificator() {
        return new ShutdownNotificator();
    }

    protected SystemLogNotificator getSystemLogNotificator(IBISLogging systemLogger) {
        return new SystemLogNotificator(systemLogger);
    }

    public Timer getObservationTimer() {
        return observationTimer;
    }

    public void startUp(ConfigurationDataFacade configurationDataFacade) {
        Tracer.debug("startup");

        try {
            // A scheduler that fails to start aborts startUp with a RuntimeException before any
            // observer or notificator is registered.
            scheduler.start();
        } catch (SchedulerException ex) {
            Tracer.debug("Scheduler start failed.");
            throw new RuntimeException(ex);
        }

        // Observers are registered before notificators, so an event fired in between reaches only
        // the listeners added so far; the observers shown here wait ten seconds before their first
        // run.
        registerObservers(configurationDataFacade);

        registerNotificators();
    }

    private void registerObservers(ConfigurationDataFacade configurationDataFacade) {
        registerObserver(new MemoryObserver(this.systemLogger));
        registerObserver(new HddObserver(configurationDataFacade, this.systemLogger));
        registerObserver(new FileSystemObserver(configurationDataFacade));
        registerObserver(new SystemStatisticObserver());
        registerObserver(new RepositoryGarbageCollector());
        registerObserver(new KeyObserver());
    }

    private void registerNotificators() {
        maintenanceNotificator = getMaintenanceNotificator();
        addObservationEventListener(maintenanceNotificator);
        ServerConfiguration.addPropertyChangeListener(maintenanceNotificator);

        snmpNotificator = getSNMPListenerImpl();
        addObservationEventListener(snmpNotificator);
        ServerConfiguration.addPropertyChangeListener(snmpNotificator);

        smtpNotificator = getSMTPNotificator();
        addObservationEventListener(smtpNotificator);
        ServerConfiguration.addPropertyChangeListener(smtpNotificator);

        systemLogNotificator = getSystemLogNotificator(this.systemLogger);
        addObservationEventListener(systemLogNotificator);
        ServerConfiguration.addPropertyChangeListener(systemLogNotificator);

        shutdownNotificator = getShutdownNotificator();
        addObservationEventListener(shutdownNotificator);
        ServerConfiguration.addPropertyChangeListener(shutdownNotificator);
    }

    public void shutDown() {
        Tracer.warn("shutdown");
        try {
            // A scheduler failure during shutdown is only logged, so the rest of the teardown
            // still runs.
            if (scheduler != null) {
                scheduler.shutdown();
            }
        } catch (SchedulerException ex) {
            Tracer.warn(ex);
        }

        // Notificators are removed before observers are torn down, so events fired during teardown
        // no longer reach them.
        unregisterNotificators();

        unregisterAllObservers();

        // Cancelling discards any tasks still scheduled and ends the timer thread; a cancelled
        // java.util.Timer rejects new tasks with IllegalStateException, so observers cannot be set
        // up again on this engine.
        observationTimer.cancel();
    }

    private void unregisterNotificators() {
        removeObservationEventListener(snmpNotificator);
        ServerConfiguration.removePropertyChangeListener(snmpNotificator);

        removeObservationEventListener(smtpNotificator);
        ServerConfiguration.removePropertyChangeListener(smtpNotificator);

        removeObservationEventListener(maintenanceNotificator);
        ServerConfiguration.removePropertyChangeListener(maintenanceNotificator);
        removeObservationEventListener(shutdownNotificator);
        ServerConfiguration.removePropertyChangeListener(shutdownNotificator);
        removeObservationEventListener(systemLogNotificator);
        ServerConfiguration.removePropertyChangeListener(systemLogNotificator);
    }

    private void unregisterAllObservers() {
        // Iterates over a copy because unregisterObserver removes from observers; looping over the
        // Vector itself would throw ConcurrentModificationException.
        for (Observer observer : new CopyOnWriteArrayList<Observer>(observers)) {
            try {
                unregisterObserver(observer);
            } catch (Throwable t) {
                // handle silently
                Tracer.debug(t);
            }
        }

        // Also drops any observer whose unregistration threw.
        observers.clear();
    }

    public void handleAlarmEvent(ObservationEvent event) {
        ObservationEvent newEvent = translateEventIfItIsFatal(event);
        fireAlarmEvent(newEvent);
    }

    protected ObservationEvent translateEventIfItIsFatal(ObservationEvent event) {
        ObservationEvent newEvent = event;
        // instanceof also matches subclasses of DatabaseNotReachableAlarm; the new event keeps the
        // original source and the alarmed node name, and every other event passes through
        // unchanged.
        if (event instanceof DatabaseNotReachableAlarm) {
            newEvent = new DatabaseNotReachableWithShutdownAlarm(event.getSource(), ((DatabaseNotReachableAlarm)event)
                    .getAlarmedNodeName());
        }
        return newEvent;
    }

}
