package com.velnonex.ibis.plugins.as4.utils;

/**
 * Checks cyclically whether a condition is fulfilled.
 * <p>
 * Retries, delays and conditions can be set.
 * </p>
 */
public class CyclicChecker {

	/**
	 * With the defaults, start checks the condition once and does not wait.
	 */
	private static final int DEFAULT_ATTEMPTS = 1;
	private static final int DEFAULT_DELAY = 0;
	
	private int attempts = DEFAULT_ATTEMPTS;
	private int delayInSeconds = DEFAULT_DELAY; 
	private Condition condition;
	
	protected CyclicChecker(Condition condition) {
		this.condition = condition;
	}
	
	/**
	 * Start with this method, sets the condition of your checker.
	 * @param condition
	 * @return
	 */
	public static CyclicChecker check(Condition condition) {
		return new CyclicChecker(condition);
	}

	/** 
	 * Sets the number of attempts
	 * @param attempts
	 * 			>=0
	 * @return
	 */
	public CyclicChecker doRetry(int attempts) {
		// Zero attempts means the condition is never evaluated, so start returns false, though
		// cleanUp still runs.
		if(attempts < 0)
			throw new IllegalArgumentException("Number of retries < 0");
		
		this.attempts = attempts;
		
		 return this;
	}

	/**
	 * Sets the delay in case of no fulfilled conditions(s)
	 * @param delayInSeconds
	 * 			>=0
	 * 
	 * @return
	 */
	public CyclicChecker andWait(int delayInSeconds) {

		if(attempts < 0)
			throw new IllegalArgumentException("Delay < 0");
		
		this.delayInSeconds = delayInSeconds;
		return this;
	}

	/**
	 * Starts the checker
	 * @return
	 */
	public boolean start() {
		
		int i = 0; 
		boolean isFulFilled = false;
		
		try {
			// The attempt number passed to the condition is 1-based.
			while(i < attempts && isFulFilled == false) {
				
				isFulFilled = condition.isFulfilled(i+1);
				
				if(isFulFilled == false) {
					// The checker also sleeps after the last failed attempt. With 3 attempts and 5
					// seconds, a failure waits 15 seconds in total.
					sleep();
					i++;
				}
			}
			
			return isFulFilled;

		} finally {
			// Runs on success, on failure and when the condition or the sleep throws.
			condition.cleanUp();
		}
		
	}

	private void sleep()  {
		try {
			Thread.sleep(delayInSeconds * 1000);
		} catch (InterruptedException e) {
			// An interrupt ends checking with an unchecked exception.
			throw new RuntimeException("Exception while waiting...", e);
		}
	}
	
	
	/**
	 * Returns the longest possible waiting time in seconds.
	 * @return
	 */
	public int getMaxTimeout() {
		// For example, 3 attempts times 5 seconds gives 15.
		return attempts * delayInSeconds;
	}

	/**
	 * Run the checker, and throw an ConditionNotFulfilledException in case the condition was not fulfilled. 
	 * @throws ConditionNotFulfilledException
	 */
	public void startAndThrow() throws ConditionNotFulfilledException {
		
		if(!start()) {
			throw new ConditionNotFulfilledException(this.attempts);
		}
	}

	/**
	 * Run the checker, and throw the provided exception in case the condition was not fulfilled. 
	 * @throws RuntimeException the provided exception
	 */
	public void startAndThrow(RuntimeException exceptionToThrow) {
		
		// The exception is created by the caller beforehand and thrown only if the condition stays
		// unfulfilled.
		if(!start()) {
			throw exceptionToThrow;
		}
	}
}
