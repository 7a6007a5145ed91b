/*
 * Routes calls on wrapped objects through Spin so they run on a five-thread pool, while the
 * configuration suite is told for the length of each call that a long-running call is active,
 * blocking or not.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import spin.Evaluator;
import spin.Invocation;
import spin.Spin;
import spin.off.SpinOffEvaluator;
import spin.off.Starter;

public class ISSpin {

	private static final ISSpinInterceptor BLOCKING_INTERCEPTOR = 
		new ISSpinInterceptor(true);
	private static final ISSpinInterceptor NONBLOCKING_INTERCEPTOR = 
		new ISSpinInterceptor(false);
	
	static {
        // Runs once when the class loads, so every SpinOffEvaluator the interceptors create later
        // uses the pool-backed starter.
        SpinOffEvaluator.setDefaultStarter(new ISStarter());
	}
	
	public static Object blockingOff(Object object) {
		Spin.setDefaultOffEvaluator(BLOCKING_INTERCEPTOR);
		return Spin.off(object);
	}
	
	public static Object nonBlockingOff(Object object) {
		Spin.setDefaultOffEvaluator(NONBLOCKING_INTERCEPTOR);
		return Spin.off(object);
	}
	
	private static class ISStarter implements Starter {
		
		private ExecutorService executor;
		
		public ISStarter() {
			// At most five wrapped invocations run at once; further ones wait in the executor's
			// queue.
			this.executor = Executors.newFixedThreadPool(5,
				new NamedThreadFactory(ISStarter.class));
		}
		
		public void start(Runnable runnable) {
			this.executor.execute(runnable);
		}
	}
	
	private static class ISSpinInterceptor extends Evaluator {
		
		/** Created on first use, after the static block has set the default starter. */
		private Evaluator spinOff;
		
		private boolean blocking = true;
		
		public ISSpinInterceptor(boolean blocking) {
			this.blocking = blocking;
		}
		
		@Override
		public void evaluate(Invocation invocation) throws Throwable {
			IBISConfigurationSuite.longRunner(true, this.blocking);
			try {
				if (spinOff == null) {
					spinOff = new SpinOffEvaluator();
				}
				spinOff.evaluate(invocation);
			} finally {
				// Placed in finally so the long-runner state is reset even when the call throws.
				IBISConfigurationSuite.longRunner(false, this.blocking);
			}
		}
		
	}
	
}
