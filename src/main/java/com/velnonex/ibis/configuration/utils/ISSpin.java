package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import spin.Interceptor;
import spin.Invocation;
import spin.Spin;
import spin.off.Starter;

public class ISSpin {

	private static final ISSpinInterceptor BLOCKING_INTERCEPTOR = 
		new ISSpinInterceptor(true);
	private static final ISSpinInterceptor NONBLOCKING_INTERCEPTOR = 
		new ISSpinInterceptor(false);
	
	static {
        Spin.setDefaultOffStarter(new ISStarter());
	}
	
	public static Object blockingOff(Object object) {
		Spin.setDefaultOffInterceptor(BLOCKING_INTERCEPTOR);
		return Spin.off(object);
	}
	
	public static Object nonBlockingOff(Object object) {
		Spin.setDefaultOffInterceptor(NONBLOCKING_INTERCEPTOR);
		return Spin.off(object);
	}
	
	private static class ISStarter implements Starter {
		
		private ExecutorService executor;
		
		public ISStarter() {
			this.executor = Executors.newFixedThreadPool(5,
				new NamedThreadFactory(ISStarter.class));
		}
		
		public void start(Runnable runnable) {
			this.executor.execute(runnable);
		}
	}
	
	private static class ISSpinInterceptor extends Interceptor {
		
		private boolean blocking = true;
		
		public ISSpinInterceptor(boolean blocking) {
			this.blocking = blocking;
		}
		
		@Override
		public Object intercept(Invocation invocation) throws Throwable {
			IBISConfigurationSuite.longRunner(true, this.blocking);
			try {
				return super.intercept(invocation);
			} finally {
				IBISConfigurationSuite.longRunner(false, this.blocking);
			}
		}
		
	}
	
}
