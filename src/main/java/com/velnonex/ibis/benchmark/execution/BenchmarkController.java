package com.velnonex.ibis.benchmark.execution;

import com.velnonex.ibis.benchmark.BenchmarkConfiguration;
import com.velnonex.ibis.benchmark.execution.model.SystemInfo;
import com.velnonex.ibis.benchmark.execution.model.ThreadInfo;
import com.velnonex.ibis.benchmark.report.ReportUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for the benchmark.
 *
 */
public class BenchmarkController {

    /**
     * Config runtime is in minutes and this turns it into milliseconds. For example, a runtime of
     * 5 becomes 300000 ms.
     */
    private static final int CONVERT_MSEC_TO_MIN = 60000;
    public static final int HALF_SECOND = 500;
    public static final int UPDATE_INTERVAL = HALF_SECOND;

    /**
     * There are four spinner frames, so symbolIndex wraps back to 0 when it reaches 4.
     */
    private final String[] runningSymbols = { "| ", "/ ", "--", "\\ " };
    private final List<SystemInfo> systemInfo = new ArrayList<>();
    private final List<String> testTaskIds = new ArrayList<>();

    private long maxRunCount = 0;
    private long runTime = 0;
    private long currentRunTime = 0;
    private long currentRunCount = 0;
    private long startTime = 0; // all in milliseconds
    private long lastDisplayTime = 0;
    private long errorCount = 0;
    private int maxDisplayStringLength = 0;
    private int symbolIndex = 0;
    private int lastProgressInt = 0;
    private String memoryUsage = "";
    private int currentHostIndex = 0;
    private int currentTaskIdIndex = 0;

    private BenchmarkConfiguration config = null;
    private boolean firstRun = true;

    public BenchmarkController(BenchmarkConfiguration config) {
        this.config = config;
        setExecutionCount(config);
        setTime();

        // Starts a fresh line, because the status output below overwrites its own line using "\r".
        if (!config.isWarmUpMode()) {
            System.out.println();
        }
    }

    private void setTime() {
        lastDisplayTime = System.currentTimeMillis();
        startTime = lastDisplayTime;
    }

    /**
     * Derives the maximum run count or the run time (in milliseconds) from the
     * configuration.
     *
     * @param config
     *            the configuration
     */
    private void setExecutionCount(BenchmarkConfiguration config) {
        // Any non-zero call count wins over a runtime. When runTime is 0, isDone counts runs
        // instead of watching the clock.
        if (config.getCallCount() != 0) {
            // if a call count is set, we take the call count as
            // priority.
            maxRunCount = config.getCallCount();
            runTime = 0;
        } else if (config.getCallCount() == 0 && config.getRuntime() > 0) {
            // if we have just the config with a runtime we set this for our
            // runtime and just for the case we set the call count to 0 to get
            // an correct working isDone method.
            runTime = (config.getRuntime() * CONVERT_MSEC_TO_MIN);
            maxRunCount = 0;
        } else if (config.getCallCount() > 0 && config.getRuntime() > 0) {
            // If we have both set like above, the call count has priority.
            maxRunCount = config.getCallCount();
            runTime = 0;
        } else {
            // At last we set the count to 1 and the runtime to 0 to get an safe
            // and parallel working benchmark.
            maxRunCount = 1;
            runTime = 0;
        }
    }

    /**
     * Synchronized because every BenchmarkThread reports here, and they all share these counters
     * and the console line.
     */
    public synchronized void notifyRunning(BenchmarkThread benchmarkThread, Throwable t) {
        if (t == null) {
            currentRunTime += ((ThreadInfo) benchmarkThread.getThreadInfo()).getLastRunTime();
        }

        // Failed runs count too. The average below divides by the successful runs, which include
        // this one whenever it is computed, so it cannot divide by zero.
        currentRunCount++;
        if (t != null) {
            errorCount++;
        }

        long currentTime = System.currentTimeMillis();
        if (config.isWarmUpMode()) {
            // In warm-up mode the spinner is redrawn at most once every 100 ms.
            if ((lastDisplayTime + 100) < currentTime) {
                lastDisplayTime = currentTime;
                System.out.print("\rWarm up server... " + runningSymbols[symbolIndex]);
                symbolIndex++;
                if (symbolIndex == 4) {
                    symbolIndex = 0;
                }
            }
        } else {
            // firstRun forces the first status line to print, and isDone() forces the last one,
            // whatever the interval says.
            if (lastDisplayTime + UPDATE_INTERVAL < currentTime || isDone() || firstRun) {
                firstRun = false;
                lastDisplayTime = currentTime;

                long running = currentTime - startTime;
                // In count mode runTime is 0, so this double division gives Infinity or NaN
                // without throwing. The next block replaces it. For example, 90000 ms of a 300000
                // ms runtime gives 30.
                double percentage = ((double) running / (double) runTime) * 100;
                // if runtime is equal 0 we have to calculate the percentage via
                // the run count
                if (runTime == 0 && maxRunCount > 0 && currentRunCount > 0) {
                    // For example, 30 of 120 runs gives 25.
                    percentage = ((double) currentRunCount / (double) maxRunCount) * 100;
                }
                String progress = ReportUtil.truncateDecimal(percentage);

                // Do this in a try .. catch pair so that we know if we have
                // numeric value...
                int progressInt = 0;
                try {
                    // If progress is not a plain integer, progressInt stays 0 and no memory sample
                    // is taken this round.
                    progressInt = Integer.parseInt(progress);
                } catch (NumberFormatException e) {
                    // nothing to do...
                }

                // ... Because we want to display the memory usage of the server
                // in percent 0,2,4,6,8,10....100...
                if (progressInt > 0 && progressInt % 2 == 0 && progressInt != lastProgressInt && t == null) {
                    lastProgressInt = progressInt;

                    if (config.isSystemInfoCheckEnabled()) {
                        try {
                            BenchmarkStatusInformationRetriever retriever = new BenchmarkStatusInformationRetriever();
                            SystemInfo info = retriever.retrieveMemoryUsage(config, 1000, startTime);
                            if (info != null) {
                                systemInfo.add(info);
                                memoryUsage = info.toString();
                            } else {
                                memoryUsage = "";
                            }
                        } catch (Throwable t1) {
                            // do nothing we do not need it we just need to
                            // prevent
                            // Null Pointer Exceptions, so just ignore all
                            // exceptions.
                        }
                    }
                }

                long average = 0;
                if (t == null) {
                    average = currentRunTime / (currentRunCount - errorCount);
                }

                String displayStatus = "\rRunning: " + progress + "%; Ct: " + currentRunCount + "; Av.T.: " + average
                        + " ms;  Fail: " + errorCount + "; " + memoryUsage;

                if (displayStatus.length() < maxDisplayStringLength) {
                    for (int i = 0; i < maxDisplayStringLength - displayStatus.length(); i++) {
                        displayStatus += " ";
                    }
                } else {
                    // Remembers the longest status line so far, so later, shorter lines get
                    // trailing spaces.
                    maxDisplayStringLength = displayStatus.length();
                }

                System.out.print(displayStatus);
            }
        }
    }

    /**
     * Checks whether the configured run count is reached or the configured run
     * time is over.
     *
     * @return true if the benchmark is done
     */
    public boolean isDone() {
        if (runTime == 0 && maxRunCount > 0 && currentRunCount >= maxRunCount) {
            return true;
        }

        if (runTime > 0 && isTimeOver()) {
            return true;
        }

        return false;
    }

    private boolean isTimeOver() {
        // Strictly greater, so the run is over only once more than runTime ms have passed.
        return System.currentTimeMillis() - startTime > runTime;
    }

    /**
     * Ends the "\r" status line so later output starts on a new line.
     */
    public void setFinished() {
        if (!config.isWarmUpMode()) {
            System.out.println();
        }
    }

    /**
     * @return the systemInfo
     */
    public List<SystemInfo> getSystemInfo() {
        // This is the live list, and the controller keeps appending to it while runs report.
        return systemInfo;
    }

    public List<String> getTestTaskIds() {
        return testTaskIds;
    }

    public void addTaskIds(List<String> ids) {
        testTaskIds.addAll(ids);
    }

    public void addTaskId(String id) {
        testTaskIds.add(id);
    }

    public long getMaxRunCount() {
        return maxRunCount;
    }

    public long getRunTime() {
        return runTime;
    }

    /**
     * To get a correct round robin we have to ensure that two things are made
     * at once: 1. check if index is larger than available servers 2. increment
     * index
     *
     * @return
     */
    public synchronized String getNextHost() {
        // Check and reset happen before the read, so hosts are handed out in rotation 0, 1, …,
        // n-1, 0, … across all callers.
        if (currentHostIndex >= config.getServers().size()) {
            currentHostIndex = 0;
        }

        String host = config.getServers().get(currentHostIndex);
        currentHostIndex++;
        return host;
    }

    /**
     * Ensures that two things are made at once: 1. check if index is larger
     * than available ids 2. increment index
     *
     * @return id or null if no ids remains
     */
    public synchronized String getTestTaskId() {
        // Ids are never reused. Each id is handed out once in order, and the method returns null
        // once the list is used up.
        if (testTaskIds.isEmpty()) {
            return null;
        }

        if (currentTaskIdIndex >= testTaskIds.size() && currentTaskIdIndex > 0) {
            return null;
        }

        String id = testTaskIds.get(currentTaskIdIndex);
        currentTaskIdIndex++;
        return id;
    }
}
