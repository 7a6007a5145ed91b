package com.velnonex.ibis.plugins.hsm.utils;

import com.velnonex.ibis.plugins.hsm.connection.HsmRetrySettings;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.FileInputStream;
import java.security.AuthProvider;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationProviderHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationProviderHandler.class);

    /**
     * Kept as strings and parsed with NumberUtils.toInt where the defaults are applied.
     */
    public static final String RETRY_ATTEMPTS = "3";
    public static final String RETRY_DELAY_MAX_LIMIT_SECONDS = "10";

    /**
     * Set after each configureProvider call to the number of retries that call needed. Example:
     * success on the third try leaves 2, and success on the first leaves 0.
     */
    public static final ThreadLocal<Integer> retryCount = ThreadLocal.withInitial(() -> 0);

    private static final SecureRandom random = new SecureRandom();

    /**
     * Written by retry(), which after the first try runs on scheduler threads. get() blocks until
     * the future completes, so it is read only after the last write.
     */
    private int retryNumberCount = 0;

    /**
     * Method will configure the Provider with retry settings and return provider name in the format "SunPKCS11-ProviderName".
     *
     * @param configFile Config file path.
     * @return provider name
     * @throws VelnonexException velnonexException
     */
    public String configureProvider(String configFile, HsmRetrySettings hsmConnectionSettings) throws VelnonexException {
        LOGGER.debug("Get provider");

        int maxRetries = hsmConnectionSettings.getRetryNumber() >= 0 ? hsmConnectionSettings.getRetryNumber() : NumberUtils.toInt(RETRY_ATTEMPTS);
        int maxRetryDelay = hsmConnectionSettings.getRetryInterval() >= 0 ? hsmConnectionSettings.getRetryInterval() : NumberUtils.toInt(RETRY_DELAY_MAX_LIMIT_SECONDS);

        if (StringUtil.isNotSet(configFile)) {
            LOGGER.debug("configFile file is null");
            throw new VelnonexException("Provider could not be configured. ConfigFilePath : " + configFile);
        }
        try {
            // get() blocks the caller for the whole retry sequence, including the random delays.
            return retry(() -> configureProviderTask(configFile), maxRetries, maxRetryDelay).get();
        } catch (ExecutionException e) {
            throw new VelnonexException("ExecutionException while configuring provider", e);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new VelnonexException("Interrupted while configuring provider", ex);
        } finally {
            retryCount.set(retryNumberCount);
        }
    }

    /**
     * Actual provider configuring task are done here.
     *
     * @param configFile Config file path
     * @return Provide name
     * @throws VelnonexException velnonexException
     */
    public String configureProviderTask(String configFile) throws VelnonexException {
        Properties prop = readConfigFileAsProperties(configFile);

        // Set the provider.
        try {
            // The SunPKCS11 provider names each configured instance "SunPKCS11-" plus the config's
            // name. HsmKeyStoreCache looks providers up under this same string.
            String hsmType = "SunPKCS11-" + prop.getProperty("name");
            LOGGER.debug("HSM type : {}", hsmType);

            AuthProvider hsmProvider;
            // Skipping an already registered provider keeps repeated calls from adding a second
            // instance.
            if (Security.getProvider(hsmType) == null) {
                LOGGER.debug("Initiating configuring provider.");
                // configure() returns a new provider instance built from the file. It is not
                // usable through Security until it is added.
                hsmProvider = (AuthProvider) Security.getProvider("SunPKCS11").configure(configFile);
                Security.addProvider(hsmProvider);
                LOGGER.debug("{} provider is added to the security providers list.", hsmProvider.getName());
            }
            LOGGER.debug("Returning initialized provider.");
            return hsmType;
        } catch (Exception e) {
            // All three branches throw VelnonexException, so retry() reschedules each of them alike.
            // They differ only in the message and the log level.
            if (e instanceof InvalidParameterException) {
                LOGGER.error("Invalid parameter found in the config file : {}", configFile, e);
                throw new VelnonexException("Invalid parameter found in the config file = " + configFile, e);
            } else if (null != e.getMessage() && e.getCause() != null && e.getCause().getMessage() != null
                    && e.getCause().getMessage().contains("CKR_")) {
                LOGGER.debug("Throwing RetryableException");
                throw new VelnonexException("CKR(Cryptoki Return Value) error detected, will retry" , e.getCause());
            } else {
                LOGGER.error("Error in configuring the provider with config file : {}", configFile, e);
                throw new VelnonexException("Error in configuring the provider with config file. Config Filename = " + configFile, e);
            }
        }
    }

    /**
     * Method will retry the requested task "maxRetries" times and break once success.
     *
     * @param task       A task need to retry.
     * @param maxRetries Number of retries.
     * @param <T>        The result type returned by the CompletableFuture's get method.
     * @return CompletableFuture
     */
    public <T> CompletableFuture<T> retry(Callable<T> task, int maxRetries, int maxRetriesDelay) {
        CompletableFuture<T> future = new CompletableFuture<>();
        retry(task, future, maxRetries, 1, maxRetriesDelay);
        return future;
    }


    /**
     * Recursive method to call the task again for the provided number of attempts
     *
     * @param task       to be re-attempted
     * @param future     to be completed after the attempt
     * @param maxRetries number of retry attempts
     * @param attempt    attempt index
     * @param retryDelay retry delay
     * @param <T>        result type of the task
     */
    public <T> void retry(Callable<T> task, CompletableFuture<T> future, int maxRetries, int attempt, int retryDelay) {
        // shutdown() in the finally block does not cancel the delayed retry: by default a
        // scheduled executor still runs tasks queued before shutdown.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        try {
            T result = task.call();
            future.complete(result);
        } catch (VelnonexException e) {
            // attempt starts at 1, so maxRetries = 3 allows the first try plus up to three
            // retries, four calls in all.
            if (attempt <= maxRetries) {
                LOGGER.debug("Retrying attempt : {}", attempt);
                retryNumberCount = attempt;
                // The delay in seconds lies in [5, retryDelay); with the default of 10 it is 5 to
                // 9. An interval of 5 or less is used as the delay itself.
                int delay = retryDelay > 5 ? random.nextInt(5, retryDelay) : retryDelay;
                LOGGER.debug("Retrying delay : {}", delay);
                scheduler.schedule(() -> retry(task, future, maxRetries, attempt + 1, retryDelay), delay, TimeUnit.SECONDS);
            } else {
                future.completeExceptionally(new VelnonexException("Error configuring provider after " + maxRetries + " attempts.", e.getMessage()));
            }
        } catch (Exception e) {
            future.completeExceptionally(new VelnonexException("Error configuring provider.", e.getMessage()));
        } finally {
            scheduler.shutdown();
        }
    }

    /**
     * @param configFile Config file
     * @return configvalue as properties
     * @throws VelnonexException velnonexException
     */
    public Properties readConfigFileAsProperties(String configFile) throws VelnonexException {
        LOGGER.debug("Inside readConfigFileAsProperties : {}", configFile);
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(configFile)) {
            prop.load(fis);
        } catch (Exception ex) {
            LOGGER.error("ConfigFile cannot be loaded. Config Filename = ", ex);
            // This also ends up as an VelnonexException, so an unreadable file is retried like a
            // token error.
            throw new VelnonexException("ConfigFile cannot be loaded. Config Filename = " + configFile);
        }
        return prop;
    }

}
