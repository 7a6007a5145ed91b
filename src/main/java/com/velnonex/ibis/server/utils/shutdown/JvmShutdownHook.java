/*
 * Prints a console message when the JVM runs its registered shutdown hooks.
 */
package com.velnonex.ibis.server.utils.shutdown;

public class JvmShutdownHook extends Thread {
	
	@Override
	public void run() {
	    System.out.println("JVM instance terminates now.");
    }

}
