package com.velnonex.ibis.configuration.utils.observer;

import com.velnonex.ibis.utils.IBISTracer;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

/**
 * 
 * Class that manages the registration of various observers for various events<br>
 * Note: Observers can be registered, which will then be called *after* an event has occurred<br>
 * 
 *
 */
public class ObservationManager
{
	/**
	 * Tracer
	 */
	private static IBISTracer Tracer = IBISTracer.getTracer(com.velnonex.ibis.configuration.utils.observer.ObservationManager.class);
	
	/**
	 * caches the various observers that have been registered
	 */
	private static Hashtable<String,ArrayList<ObservationObserver>> registry = new Hashtable<String,ArrayList<ObservationObserver>>(10);
	
	/**
	 * Registers the given listener for the given "subject"<br>
	 * The listener is always called on the EDT. Note that the listener is <b>NOT</b> being used
	 * within a WeakReference!
	 * 
	 * @param subject
	 * @param observer
	 */
	public static void register(String subject, ObservationObserver observer)
	{
		// Registration is kept by strong reference, so an observer stays alive and keeps being
		// called until it is unregistered or unregisterAll() runs.
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("register(subject=" + subject + ", observer=" + observer + ")");
		}
		
		// Hashtable takes no null key, so a null subject throws NullPointerException here.
		ArrayList<ObservationObserver> observers = registry.get(subject);
		if (observers == null)
		{
			// The list starts with room for one observer and grows as more register for the same
			// subject.
			observers = new ArrayList<ObservationObserver>(1);
			registry.put(subject, observers);
		}
		
		// Duplicates are not checked: the same observer added twice is called twice per event. A
		// null observer is stored too and later skipped during notification.
		observers.add(observer);
	}	
	
	/**
	 * Unregisters a previously registered observer
	 * 
	 * @param subject
	 * @param observer
	 */
	public static void unregister(String subject, ObservationObserver observer)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("unregister(subject=" + subject + ", observer=" + observer + ")");
		}
		
		ArrayList<ObservationObserver> observers = registry.get(subject);
		if (observers != null)
		{
			// Removes only the first equal entry. The list stays in the registry even when it
			// becomes empty, and notify then iterates nothing.
			observers.remove(observer);
		}
	}
	
	/**
	 * Removes all registered observers<br>
	 * Be warned that you should <b>NOT</b> call this method except you really know what you are doing!
	 */
	public static void unregisterAll()
	{
		// Affects later notify calls only; a notification already running works on its own copy of
		// the list and still reaches every observer in it.
		registry.clear();
	}

	/**
	 * Notifies all observers registered for the given subject without an object
	 * asynchronously in a thread!
	 * 
	 * @param subject
	 */
	public static void notifyAsync(String subject)
	{
		notify(subject, null, false);
	}
	
	/**
	 * Notifies all observers registered for the given subject asynchronously in a thread!
	 * 
	 * @param subject
	 * @param object set by the caller
	 */
	public static void notifyAsync(String subject, Object object)
	{
		notify(subject, object, false);
	}

	/**
	 * Notifies all observers registered for the given subject without an object set
	 * synchronously (the calling thread waits until all observers are done!)
	 * 
	 * @param subject
	 */
	public static void notifySync(String subject)
	{
		notify(subject, null, true);
	}
	
	/**
	 * Notifies all observers registered for the given subject synchronously (the calling thread waits until all observers are done!)
	 * 
	 * @param subject
	 * @param object set by the caller
	 */
	public static void notifySync(String subject, Object object)
	{
		notify(subject, object, true);
	}
	
	
	/**
	 * Notifies all listeners attached to the given event
	 * @param subject
	 * @param object
	 * @param bSync
	 */
	private static void notify(final String subject, final Object object, boolean bSync)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("notify(subject=" + subject + ", object=..., bSync=" + bSync + ")");
		}
		
		if (bSync)
		{
			// Synchronous path: runs on the caller's thread and returns only after every observer
			// of the subject has returned.
			notify(subject, object);
		}
		else
		{
			// One new thread per asynchronous notification, so two notifyAsync calls may reach the
			// observers in either order.
			Thread t = new Thread()
			{
				public void run()
				{
					ObservationManager.notify(subject, object);
				}
			};
			t.start();
		}
	}

	/**
	 * Notifies all listeners attached to the given event
	 * 
	 * @param subject
	 * @param object
	 */
	static void notify(final String subject, final Object object)
	{
		// A subject nobody registered for does nothing; a null subject throws NullPointerException
		// from Hashtable.
		ArrayList<ObservationObserver> observers = registry.get(subject);
		if (observers != null)
		{
			// maybe, one of the observers will change the list of observers,
			// so we have to clone the list. After that we may get "ConcurrentModificationException"
			// on directly using the list itself ;)
			observers = (ArrayList<ObservationObserver>)observers.clone();
			
			// Iterates the copy, so register or unregister calls made by an observer take effect
			// from the next notification on.
			for (ObservationObserver observerObject : observers) 
			{
				// if an observer does "unregister()" himself within his eventOccured() method
				// we may get a "ConcurrentModificationException". Thus we should ensure
				// that we at least notify the *other* listeners and skip thrown CMEs for each notification
				// but heck, we should avoid that!
				try
				{
					final ObservationObserver observer = observerObject;
			    	// Skips the null entries that register() accepted.
			    	if (observer != null)
			    	{
			    		/* 
						 * events may pop up in a separate thread,
						 * hence, we should ensure that eventOccured() is always called on the EDT!
						 */
			    		try 
			    		{
							// Already on the EDT, so the observer is called directly. Waiting on a
							// latch here would never end, because the queued Runnable could not
							// run until this thread returned.
							if (EventQueue.isDispatchThread())
							{
								observer.eventOccurred(subject, object);
							}
			    			else
			    			{
			    				/*
			    				 * Ensure that we do not process the next observer before the eventOccurred() method has finished executing 
			    				 */
			    				final CountDownLatch endOfOperationOnEDT = new CountDownLatch(1);
			    				// Queues the call on the EDT and blocks below until it finishes,
			    				// so observers run one at a time in registration order even when
			    				// notified from another thread.
			    				SwingUtilities.invokeLater(new Runnable()
			    				{
			    					public void run()
			    					{
			    						try
			    						{
			    							observer.eventOccurred(subject, object);
			    						}
			    						finally
			    						{
			    							// In finally so that an observer that throws still
			    							// releases the waiting thread; that exception is
			    							// raised on the EDT and is not logged by the catch
			    							// below.
			    							endOfOperationOnEDT.countDown();
			    						}
			    					}
			    				});
			    				// An interrupt while waiting ends up in the catch below and is
			    				// logged; the loop then moves on to the next observer.
			    				endOfOperationOnEDT.await();
			    			}
	    				} 
	    		    	catch (Exception e) 
		    		    {
		    		    	// A failing observer is logged and does not stop the remaining ones.
		    		    	Tracer.error("Could not notfiy.", e);
		    		    }
			    	}
				}
				catch (ConcurrentModificationException ce) 
				{
					// we really should avoid that, -> check the observer.eventOccured() methods
					Tracer.error("Concurrent exception for subject: " + subject + " on observer: " + observerObject, ce);
				}
			} // for (ObservationObserver observer : observers) 
		}
	}

}
