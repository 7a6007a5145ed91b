/*
 * getInstance creates the controller lazily on first call, init records and traces the user, and
 * destroyInstance drops it so the next getInstance builds a fresh controller with no user until
 * init runs again.
 */
package com.velnonex.ibis.portal.bpc;

import com.velnonex.ibis.utils.IBISTracer;

/**
 * Singleton controller that keeps the name of the user it was initialised with.
 */
public class BPCPortalController {
	private static BPCPortalController controller;
	private String userName;
	private static final IBISTracer Tracer = IBISTracer.getTracer(BPCPortalController.class);
	

	

	private BPCPortalController() {

	}

	public static synchronized BPCPortalController getInstance() {
		if (controller == null) {
			controller = new BPCPortalController();
		}
		return controller;
	}

	/**
	 * Replaces any earlier user name on the shared instance; it is meant to follow getInstance.
	 */
	public void init(String userName) {
		this.userName=userName;
		Tracer.debugf("BPCPortalController initiated with user: "+this.userName);
	}

	public static boolean isControllerCreated() {
		if(controller==null) {
		return false;
		}
		else return true;
	}

	/**
	 * Does nothing when no controller exists, so calling it twice is harmless.
	 */
	public static synchronized void destroyInstance() {
		if(controller != null) {
			Tracer.debugf("BPCPortalController instance destroyed for user: "+controller.userName);
			controller = null ;
		}
	}

}
