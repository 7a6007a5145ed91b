package com.velnonex.ibis.plugins.hsm.connection;

/**
 * Used to configure the retry settings for the connection to ane HSM, see {@link com.velnonex.ibis.plugins.hsm.utils.ConfigurationProviderHandler#configureProvider(String, HsmRetrySettings)}
 *
 */
public class HsmRetrySettings {
  /**
   * Negative values fall back to 3 attempts and a 10-second limit.
   */
  private final int retryNumber;
  /**
   * Used as the exclusive upper bound of a random delay in seconds, not as a fixed interval.
   */
  private final int retryInterval;

  /**
   * The given settings are attempted to be applied when trying to connect to the HSM, any value < 0 will make the ConfigurationProviderHandler class fall back to its defaults
   *
   * @param retryNumber   The number of connection tries
   * @param retryInterval The time span in seconds between two successive retries
   */
  public HsmRetrySettings(int retryNumber, int retryInterval) {
    this.retryNumber = retryNumber;
    this.retryInterval = retryInterval;
  }

  public int getRetryNumber() {
    return retryNumber;
  }

  public int getRetryInterval() {
    return retryInterval;
  }
}
