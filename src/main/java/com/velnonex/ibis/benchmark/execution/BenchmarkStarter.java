/*
 * Runs one benchmark against one or more remote servers. start finds which configured servers
 * answer a connection call and checks that every scenario URL answers. It then gathers optional
 * server, memory and CLI details, may run a warm-up, and runs each scenario URL once per
 * configured client count. Finally it hands the collected ServerTestInfo to a ReportHandler for
 * scores and an HTML report. The BenchmarkConfiguration is the shared state: methods here write
 * servers, test type, runtime, call count and flags into it before building each
 * BenchmarkServerThread from it, and every thread is started and joined at once, so runs happen
 * one after another. Failures surface as VelnonexException from start, or as a false result that
 * start turns into one.
 */
package com.velnonex.ibis.benchmark.execution;

import com.velnonex.ibis.benchmark.BenchmarkConfiguration;
import com.velnonex.ibis.benchmark.execution.model.ServerThreadInfo;
import com.velnonex.ibis.benchmark.execution.model.SystemInfo;
import com.velnonex.ibis.benchmark.report.ClientTestInfo;
import com.velnonex.ibis.benchmark.report.ReportHandler;
import com.velnonex.ibis.benchmark.report.ServerTestInfo;
import com.velnonex.ibis.benchmark.report.TestCase;
import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.SessionImpl;
import com.velnonex.ibis.cli.cmds.FreeCommand;
import com.velnonex.ibis.cli.cmds.PSCommand;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.xsltext.Formatter;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

/**
 * Keeps no per-run state of its own; a run's data travels through the BenchmarkConfiguration,
 * ReportHandler and ServerTestInfo passed between the methods.
 */
public class BenchmarkStarter {

    /**
     * Millisecond values, used for the pause at the beginning of start and as timeouts for the
     * server info call and the connection calls.
     */
    private static final int TWO_SECONDS = 2000;
    private static final int THREE_SECONDS = 3000;
    private static final int SEVEN_SECONDS = 7000;
    private static final int DATE_LOCALE = 12;
    /**
     * URL suffixes of the task scenario 4 test cases
     */
    private static final String[] tasksSuffixList = { "4-10Tasks", "4-100Tasks", "4-1000Tasks", "4-10000Tasks", "4-100000Tasks" };

    /**
     * Default date time format
     */
    private static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    final Formatter formatter = Formatter.withDefaultClock();

    /**
     * Performs the benchmark test with the given configuration and outputs the results
     *
     * @param configuration
     *            - test configuration
     * @throws VelnonexException
     */
    public void start(final BenchmarkConfiguration configuration) throws VelnonexException {

        // An interrupt during this wait becomes an VelnonexException with an empty message and the
        // interrupt as cause.
        waitOrThrowException(TWO_SECONDS);
        // The report handler is built before any server is contacted, so a report setup problem
        // stops the launch early, printing its message and rethrowing the same exception.
        ReportHandler reportHandler;
        try {
            reportHandler = new ReportHandler(configuration);
        } catch (final VelnonexException e) {
            System.err.println("Benchmark launch canceled! Cannot init report handler: " + e.getMessage());
            throw e;
        }

        // Printing an existing report needs no servers: both score printouts go to standard
        // output, and start returns before any connection test, warm-up or load run.
        if (configuration.printExistingReport()) {
            reportHandler.printHardwareScore(null, configuration.printReference(), System.out);
            reportHandler.printHardwareScoreActiveActive(null, configuration.printReference(), System.out);
            return;
        }

        // get a list with servers which return ok on a connection test
        final List<String> configServers = configuration.getServers();
        // Only the list sizes decide whether the server list is replaced. testConnection already
        // throws when every configured server failed, so reaching this point means at least one
        // server answered or no server was configured at all.
        final List<String> availableServers = testConnection(configuration);
        if (configServers.size() != availableServers.size()) {
            System.out.println("Benchmark will run tests on following servers: " + availableServers);
            configuration.setServers(availableServers);
        }

        // Any scenario URL that does not answer throws here, before warm-up or any load run
        // begins.
        testBenchmarkDiagramConnection(configuration);
        printCLIInfo(configuration);

        // Get memory usage
        final BenchmarkStatusInformationRetriever retriever = new BenchmarkStatusInformationRetriever();
        // A null SystemInfo means memory and CPU data could not be fetched; the flag on the
        // configuration records that, and the CPU count handed to ServerTestInfo stays 0.
        final SystemInfo systemInfo = retriever.retrieveMemoryUsage(configuration, System.currentTimeMillis());
        int cpuTestSystemCount = 0;
        if (systemInfo != null) {
            cpuTestSystemCount = systemInfo.getCPUCount();
            configuration.setSystemInfoCheckEnabled(true);
        } else {
            configuration.setSystemInfoCheckEnabled(false);
        }

        // Init ServerTestInfo
        final ServerTestInfo serverTestInfo = new ServerTestInfo(configuration.getRandomServerName(), "" + configuration.getServerPort(), cpuTestSystemCount);
        // This ServerTestInfo is the single record that launchBenchmarkTest adds every finished
        // test case to and that finishBenchmarkTest gives to the report handler; its port is
        // stored as a string.
        serverTestInfo.setTestGroupName(configuration.getTestGroup());
        serverTestInfo.setComment(configuration.getComment());
        final Document serverInfo = getServerInfo(configuration);
        if (serverInfo != null) {
            serverTestInfo.setServerInfo(serverInfo.getRootElement());
        }

        System.out.println("");
        System.out.println("");
        // Server, system and test group details are printed only when server info was fetched;
        // systemInfo can still be null here, and println then prints "null".
        if (serverInfo != null) {
            System.out.println(serverTestInfo);
            System.out.println(systemInfo);
            // An empty test group name is not printed.
            if (!"".equals(configuration.getTestGroup())) {
                System.out.println("Test group: " + configuration.getTestGroup());
            }
        } else {
            System.out.println("Cannot get target server system information! Service workflow is not deployed or not available.");
            System.out.println("Cannot get target server memory and CPU usage! Service workflow is not deployed or not available.");
        }

        System.out.println("");
        // Warm-up uses its own configuration; afterwards warm-up mode is switched off on the main
        // configuration, so isWarmUpMode reads false for the measured runs and for saveHTMLReport.
        if (configuration.isWarmUpMode()) {
            warmUpServer(configuration);
            configuration.setWarmUpMode(false);
        }

        System.out.println("Launch benchmark ...");
        printInformationBeforeBenchmarkStart(configuration);

        // A false result means a run was cut short; start then throws without printing scores or
        // saving the HTML report.
        final boolean finished = launchBenchmarkTest(configuration, serverTestInfo);

        if (finished) {
            finishBenchmarkTest(configuration, reportHandler, serverTestInfo);
        } else {
            throw new VelnonexException("Benchmark test failed!");
        }
    }

    /**
     * Sleeps for the given milliseconds; its only caller is the short pause at the beginning of
     * start.
     */
    private void waitOrThrowException(final int msec) throws VelnonexException {
        try {
            Thread.sleep(msec);
        } catch (final InterruptedException e) {
            throw new VelnonexException("", e);
        }
    }

    /**
     * Print information about run time and run time end before benchmark start
     *
     * @param configuration
     * @throws VelnonexException
     */
    private void printInformationBeforeBenchmarkStart(final BenchmarkConfiguration configuration) throws VelnonexException {

        // A positive call count is checked first, so the runtime is ignored in that case. Example
        // for the runtime case: runtime 5, client counts 1, 10 and 50, and two scenario URLs give
        // 5 × 3 × 2 = 30 minutes, because each URL runs once per client count.
        if (configuration.getCallCount() > 0) {
            System.out.println("Cannot estimate run time, test will run " + configuration.getCallCount() + " server calls");
        } else {
            if (configuration.getRuntime() > 0) {
                final int time = configuration.getRuntime() * configuration.getThreadsCount().size() * configuration.getServerURLs().size();
                System.out.println("Estimated run time: " + time + " minutes (finish at " + getFormattedFinishTime(time) + ")");
            } else {
                // Reached when neither call count nor runtime is positive, so the call count
                // printed is 0 or below.
                System.out.println("Cannot estimate run time, test will run " + configuration.getCallCount() + " server calls");
            }

        }
        System.out.println("");
    }

    /**
     * Writes scores to the configured file if one is set, otherwise to standard output, then saves
     * the HTML report. The server test is added to the report handler before the score printouts
     * so that this run takes part in the scores.
     */
    private void finishBenchmarkTest(final BenchmarkConfiguration configuration, final ReportHandler reportHandler, final ServerTestInfo serverTestInfo) throws VelnonexException {
        PrintStream reportOutputStream = System.out;
        if (configuration.getScoreOutputFile() != null) {
            try {
                // Opening the PrintStream creates the file or truncates an existing one. A path
                // that cannot be opened becomes a VelnonexException before anything is printed.
                reportOutputStream = new PrintStream(configuration.getScoreOutputFile());
            } catch (final FileNotFoundException e) {
                throw new VelnonexException("Cannot find given score report output file.", e);
            }
        }

        reportOutputStream.println("Benchmark successfully finished.");
        reportHandler.addServerTest(serverTestInfo);

        reportHandler.printHardwareScore(null, configuration.printReference(), reportOutputStream);
        reportHandler.printHardwareScoreActiveActive(null, configuration.printReference(), reportOutputStream);

        if (configuration.printAllErrors()) {
            reportHandler.printErrors(reportOutputStream);
        }

        // Only a stream opened by this method is closed; closing System.out would silence all
        // later console output. The close happens before the HTML report is saved.
        if (!reportOutputStream.equals(System.out)) {
            reportOutputStream.close();
        }

        reportHandler.saveHTMLReport(configuration.getTestGroup(), configuration.isWarmUpMode());

        if (serverTestInfo.hasErrors() && !reportOutputStream.equals(System.out)) {
            throw new VelnonexException("Benchmark test failed!");
        }
    }

    /**
     * Get formatted finish time (with information about date, if run time is over start date)
     *
     * @param time
     *            - time to add to finish
     * @return finish time as a formatted string
     * @throws VelnonexException
     *             - if any exception will be thrown
     */
    private String getFormattedFinishTime(final int time) throws VelnonexException {
        // The current time is formatted with the default pattern and passed to
        // Formatter.updateDate with the time to add. The same pattern is used for reading and
        // writing, so the finish time prints in the yyyy-MM-dd HH:mm:ss form.
        final String currentDateTime = Formatter.getDateTime(DEFAULT_DATE_TIME_FORMAT);
        return Formatter.updateDate(currentDateTime, DEFAULT_DATE_TIME_FORMAT, "yyyy-MM-dd HH:mm:ss", "de", DATE_LOCALE, time);
    }

    /**
     * Main method which launches benchmark threads and generate test reports
     *
     * @param configuration
     *            - benchmark configuration
     * @param serverTestInfo
     *            - report object which will be used by report handler
     *
     * @return true if test successfully finished, false else
     */
    private boolean launchBenchmarkTest(final BenchmarkConfiguration configuration, final ServerTestInfo serverTestInfo) {
        // get the target servers url
        final List<URL> serverURLs = configuration.getServerURLs();

        // An empty URL list returns false, which start turns into a "Benchmark test failed!"
        // exception.
        if (serverURLs.isEmpty()) {
            System.err.println("Cancel benchmark launch: no server URL found!");
            return false;
        }

        final List<Integer> threadsCount = configuration.getThreadsCount();

        // for each server test case do ...
        for (final URL url : serverURLs) {
            // testTaskCount stays 0 for every URL that is not task scenario 4 and is read only by
            // runTaskGetTest. Suffixes are matched against URL.getFile(), which includes any query
            // string, so a URL with a query part matches none of them and falls into the final
            // branch.
            int testTaskCount = 0;
            // Set test type and task count based on test scenario
            if (url.getFile().endsWith("5-Task")) {
                // Test type 1 and disabled exact runtime fetching apply to a "5-Task" URL. The
                // scenario 4 branches set no test type here, because runTaskGetTest sets its own
                // type for each phase.
                configuration.setTestType(1);
                configuration.setFetchExactWFRuntime(false);
            } else if (url.getFile().endsWith("4-10Tasks")) {
                testTaskCount = 10;
            } else if (url.getFile().endsWith("4-100Tasks")) {
                testTaskCount = 100;
            } else if (url.getFile().endsWith("4-1000Tasks")) {
                testTaskCount = 1000;
            } else if (url.getFile().endsWith("4-10000Tasks")) {
                testTaskCount = 10000;
            } else if (url.getFile().endsWith("4-100000Tasks")) {
                testTaskCount = 100000;
            } else {
                // Any URL matching none of the known suffixes runs with test type 0.
                configuration.setTestType(0);
            }

            final String testCaseName = BenchmarkUtil.getServerHTTPConnectorName(url);
            // One TestCase collects the client reports of all client counts for this URL. It is
            // added to serverTestInfo only after every count has passed, so an early return drops
            // it.
            final TestCase testCase = new TestCase(testCaseName, configuration.getRuntime());

            System.out.println("------------------ Starting \"" + testCaseName + "\" test case at " + getCurrentTimeString() + " --------");

            // for each defined client count create and run a test thread
            for (final Integer threadCount : threadsCount) {
                // runTaskGetTest overwrites runtime and call count for its create and delete
                // phases. Both values are saved here and restored after each client count, also on
                // failure, so the next count and the next URL see the configured values.
                if (isTaskScenario4(url.getFile())) {
                    final int testRunTime = configuration.getRuntime();
                    final int callCount = configuration.getCallCount();

                    if (!runTaskGetTest(configuration, serverTestInfo, testCase, url, threadCount, testTaskCount)) {
                        configuration.setRuntime(testRunTime);
                        configuration.setCallCount(callCount);
                        return false;
                    }
                    configuration.setRuntime(testRunTime);
                    configuration.setCallCount(callCount);
                } else {
                    // A false result from a generic run stops all remaining client counts and
                    // URLs.
                    if (!runGenericTest(configuration, serverTestInfo, testCase, url, threadCount)) {
                        return false;
                    }
                }
            }
            serverTestInfo.addTestCase(testCase);
        }
        return true;
    }

    /**
     * Get current time in date format
     *
     * @return current time string
     */
    private String getCurrentTimeString() {
        // SimpleDateFormat keeps mutable state while formatting, so a new instance per call keeps
        // calls independent of each other.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Check if the given test url contains a task scenario 4 suffix
     *
     * @param testUrl
     * @return true if test url belongs to a task scenario or false otherwise
     */
    private boolean isTaskScenario4(final String testUrl) {
        // Matches by substring anywhere in the URL file part, unlike the endsWith checks in
        // launchBenchmarkTest. No entry is contained in another (for example "4-10Tasks" is not
        // inside "4-100Tasks"), so a scenario 4 URL matches exactly one suffix.
        for (int i = 0; i < tasksSuffixList.length; i++) {
            if (testUrl.contains(tasksSuffixList[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Execute task get test
     *
     * @param configuration
     *            - test configuration
     * @param serverTestInfo
     *            - test info
     * @param testCase
     *            - test information includes run time, number of test cases, etc
     * @param url
     *            - URL
     * @param threadCount
     *            - the number of threads
     * @param testTaskCount
     *            - the number of test tasks
     *
     * @return true on success or false otherwise
     */
    private boolean runTaskGetTest(final BenchmarkConfiguration configuration, final ServerTestInfo serverTestInfo, final TestCase testCase, final URL url, final Integer threadCount, final int testTaskCount) {

        System.out.println("------------------ Client count: " + threadCount);
        System.out.println();

        // The configured runtime is kept for the get phase and for the report, because the create
        // and delete phases below set it to 0 and run a fixed number of calls instead.
        final int testRunTime = configuration.getRuntime();
        // Create and delete use 10 clients, or 1 client when there are 10 tasks or fewer: 10 tasks
        // give 1 client, 100 tasks give 10.
        int createDeleteClientCount = 10;
        if (testTaskCount <= createDeleteClientCount) {
            createDeleteClientCount = 1;
        }
        // Create tasks for test run
        configuration.setTestType(2);
        configuration.setCallCount(testTaskCount);
        configuration.setRuntime(0);
        configuration.setFetchExactWFRuntime(false);
        // Each phase builds a new thread and controller from the configuration as it is at that
        // moment, so every setter for a phase must come before that phase's constructor call.
        BenchmarkServerThread benchmarkThread = new BenchmarkServerThread(url, configuration, new BenchmarkController(configuration));
        benchmarkThread.setServerThreadsCount(serverTestInfo.getServerThreadsCount());
        benchmarkThread.setClientCount(createDeleteClientCount);

        System.out.println("- Task Get test:  Creating " + testTaskCount + " tasks, client count: " + createDeleteClientCount);
        long startTime = System.currentTimeMillis();
        try {
            benchmarkThread.start();
            // An interrupt here is only printed; the empty-id check below then decides whether the
            // test goes on.
            benchmarkThread.join();
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }

        // The task ids collected by the create-phase controller are the only link to the delete
        // phase, which receives them through addTaskIds. No ids means nothing was created, and
        // this client count fails.
        final List<String> createdTaskIds = benchmarkThread.getController().getTestTaskIds();
        if (createdTaskIds.isEmpty()) {
            System.out.println("Can not create tasks. Test failed.");
            return false;
        }
        // Times are wall-clock milliseconds printed as whole seconds by integer division, so 2500
        // ms shows as 2 s.
        final long createTime = System.currentTimeMillis() - startTime;
        System.out.println("- Task Get test: " + createdTaskIds.size() + " tasks created in " + createTime / 1000 + " s");
        System.out.println("");
        System.out.println("");

        // Start test: Get agents task list
        System.out.println("- Task Get test:  starting get, client count: " + threadCount);
        startTime = System.currentTimeMillis();
        // Get phase: test type 3 restores the configured runtime and clears the call count, making
        // this the timed phase that runs with the requested client count; the task count is also
        // stored in the configuration.
        configuration.setTestType(3);
        configuration.setCallCount(0);
        configuration.setRuntime(testRunTime);
        configuration.setTestTaskCount(testTaskCount);
        benchmarkThread = new BenchmarkServerThread(url, configuration, new BenchmarkController(configuration));
        benchmarkThread.setServerThreadsCount(serverTestInfo.getServerThreadsCount());
        benchmarkThread.setClientCount(threadCount);

        try {
            benchmarkThread.start();
            benchmarkThread.join();
        } catch (final InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        // Thread info and the error flag come from the get phase only; the results of create and
        // delete do not enter the report.
        final ServerThreadInfo _getThreadInfo = benchmarkThread.getThreadInfo();
        final boolean _getErrorOccurred = benchmarkThread.isErrorOccurred();
        final long getTime = System.currentTimeMillis() - startTime;
        System.out.println("- Task Get test: get finished in " + getTime / 1000 + " s");

        // Delete tasks after usage
        System.out.println("");
        System.out.println("");
        System.out.println(" - Task Get test: start deleting " + createdTaskIds.size() + " tasks");
        startTime = System.currentTimeMillis();
        // Delete phase: test type 4, one call per created id and runtime 0, using the same small
        // client count as the create phase.
        configuration.setTestType(4);
        configuration.setCallCount(createdTaskIds.size());
        configuration.setRuntime(0);
        benchmarkThread = new BenchmarkServerThread(url, configuration, new BenchmarkController(configuration));
        // The ids are added before the thread starts, so they are present when the delete run
        // begins.
        benchmarkThread.getController().addTaskIds(createdTaskIds);
        benchmarkThread.setServerThreadsCount(serverTestInfo.getServerThreadsCount());
        benchmarkThread.setClientCount(createDeleteClientCount);

        try {
            benchmarkThread.start();
            benchmarkThread.join();
        } catch (final InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        final long deleteTime = System.currentTimeMillis() - startTime;
        System.out.println("- Task Get test: delete of " + createdTaskIds.size() + " tasks finished in " + deleteTime / 1000 + " s");
        // End delete tasks
        System.out.println("");
        System.out.println("");
        // Generate report

        System.out.println("- Task Get test: complete test with " + createdTaskIds.size() + " tasks test time " + (createTime + getTime + deleteTime) / 1000 + " s");
        System.out.println("");
        System.out.println("");
        // The client report carries the get-phase data and the configured runtime. It is added
        // even when the get phase had errors, and the method still returns true, so such errors do
        // not stop later client counts.
        final ClientTestInfo testInfo = new ClientTestInfo(threadCount, _getThreadInfo);
        testInfo.setRunTime(testRunTime);
        testCase.addClientReport(testInfo);
        System.out.println("");
        if (!_getErrorOccurred) {
            System.out.println("Task get test case successfully finished. " + testInfo);
            System.out.println("");
        } else {
            System.out.println("Task get test case finished with " + testInfo.getErrorCount() + " errors. " + testInfo);
            System.out.println("");
        }

        return true;
    }

    /**
     * Execute benchmark test in generic mode based on the corresponding scenario
     *
     * @param configuration
     *            - test configuration
     * @param serverTestInfo
     *            - test info
     * @param testCase
     *            - test information includes run time, number of test cases, etc
     * @param url
     *            - URL
     * @param threadCount
     *            - the number of threads
     *
     * @return true on success or false otherwise
     */
    private boolean runGenericTest(final BenchmarkConfiguration configuration, final ServerTestInfo serverTestInfo, final TestCase testCase, final URL url, final Integer threadCount) {
        // Uses the configuration as launchBenchmarkTest left it, including the test type chosen
        // from the URL suffix.
        final BenchmarkServerThread benchmarkThread = new BenchmarkServerThread(url, configuration, new BenchmarkController(configuration));
        benchmarkThread.setServerThreadsCount(serverTestInfo.getServerThreadsCount());
        benchmarkThread.setClientCount(threadCount);

        System.out.println("------------------ Client count: " + threadCount);
        System.out.println();
        try {
            benchmarkThread.start();
            // An interrupt is only printed, and the report below is built from whatever the thread
            // recorded.
            benchmarkThread.join();
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }

        // Generate report
        final ClientTestInfo testInfo = new ClientTestInfo(threadCount, benchmarkThread.getThreadInfo());
        // A call-count run has no fixed runtime, so the report gets 0; otherwise it gets the
        // configured runtime.
        if (configuration.getCallCount() > 0) {
            testInfo.setRunTime(0);
        } else {
            testInfo.setRunTime(configuration.getRuntime());
        }
        // An average of -1 is the case reported by the message below as a missing exact run time;
        // the client report is then not added, and false stops the benchmark.
        if (testInfo.getArithmeticRunAverage() == -1) {
            System.out.println("Test case canceled, can not get exact WF run time!");
            System.out.println("");
            return false;
        }

        testCase.addClientReport(testInfo);

        System.out.println("");
        // Unlike runTaskGetTest, errors here return false after the report is added, which ends
        // the run in launchBenchmarkTest and makes start throw.
        if (!benchmarkThread.isErrorOccurred()) {
            System.out.println("Test case successfully finished. " + testInfo);
            System.out.println("");
            return true;
        } else {
            System.out.println("Test case finished with " + testInfo.getErrorCount() + " errors. " + testInfo);
            System.out.println("");
            return false;
        }
    }

    /**
     * Call test workflow which fetches the server info and return it as a document
     *
     * @param config
     * @return server information or null
     */
    private Document getServerInfo(final BenchmarkConfiguration config) {
        try {
            final BenchmarkStatusInformationRetriever retriever = new BenchmarkStatusInformationRetriever();
            // Server info is optional. A 3 second timeout, an empty answer or an VelnonexException
            // all lead to null, and start then prints a notice instead.
            String result = retriever.sendHttpCall(config, "BT_Http_getServerInfo", THREE_SECONDS);
            if (!StringUtils.isNotEmpty(result)) {
                return null;
            }
            // getBytes() uses the platform default charset, so the response is parsed in that
            // encoding.
            return XmlUtil.getDocument(result.getBytes());

        } catch (final VelnonexException e) {
            // not able to fetch the server details from the server no biggie but no details will be displayed
            return null;
        }
    }

    /**
     * Test connection to all servers listed within the configuration.<br>
     * For each server a connection test workflow will be called.
     *
     * @param config
     *            - test configuration
     * @throws VelnonexException
     *             - if target server test failed
     * @return the list having the available servers for the benchmark run
     */
    private List<String> testConnection(final BenchmarkConfiguration config) throws VelnonexException {
        System.out.println("Test connection...");

        final int port = config.getServerPort();
        // Keeps the last non-fatal failure; it is thrown only when no server passed, so one
        // reachable server is enough to continue.
        Throwable unknownConnectionError = null;

        final List<String> availableServers = new ArrayList<String>();
        for (final String server : config.getServers()) {
            try {
                final BenchmarkStatusInformationRetriever retriever = new BenchmarkStatusInformationRetriever();
                // Each server is called directly by name and port with the SEVEN_SECONDS timeout.
                // An empty or null answer counts as a failure and goes through the same catch as a
                // thrown error.
                final String result = retriever.sendHttpCall(server, port, "BT_Http_connectionTest", SEVEN_SECONDS);
                if (!StringUtils.isNotEmpty(result)) {
                    throw new VelnonexException("Connection 2 test to server '" + server + ":" + port + "' failed!");
                }
                System.out.println("Target test server '" + server + ":" + port + "' is OK");
                availableServers.add(server);
            } catch (final Throwable t) {
                // A FileNotFoundException, direct or nested in an VelnonexException, aborts at once
                // without trying the remaining servers. Any other failure only marks this server
                // as unavailable.
                if (t instanceof FileNotFoundException || t instanceof VelnonexException && ((VelnonexException) t).getNestedException() instanceof FileNotFoundException) {
                    System.out.println("");
                    System.out.println("Benchmark can not be started! Please import and activate benchmark diagram group!");
                    System.out.println("");
                    throw new VelnonexException("Benchmark can not be started! Please import and activate benchmark diagram group!", t);
                } else {
                    System.out.println("Connection test to server '" + server + ":" + port + "' failed!");
                    unknownConnectionError = t;
                }
            }
        }

        // With no configured servers the loop never runs, no error is recorded, and an empty list
        // is returned without an exception.
        if (unknownConnectionError != null && availableServers.isEmpty()) {
            unknownConnectionError.printStackTrace();
            System.out.println("");
            System.out.println("Benchmark can not be started! Unknown connection error occurred! Server [" + config.getRandomServerName() + ":" + config.getServerPort() + "]");
            System.out.println("");
            throw new VelnonexException("Benchmark can not be started! Unknown connection error occurred!", unknownConnectionError);
        }

        return availableServers;
    }

    /**
     * Send test http call for each configured test scenario
     *
     * @param configuration
     *            - test configuration
     *
     * @throws VelnonexException
     *             - if target server test failed
     */
    private void testBenchmarkDiagramConnection(final BenchmarkConfiguration configuration) throws VelnonexException {
        System.out.println("Test diagram connection...");

        final List<URL> serverURLs = configuration.getServerURLs();

        // An empty scenario list stops the launch here with an exception.
        if (serverURLs.isEmpty()) {
            System.out.println("");
            System.out.println("Benchmark can not be started! No test scenario specified in configuration!");
            System.out.println("");
            throw new VelnonexException("Benchmark can not be started! No test scenario specified in configuration!");
        }
        // Each scenario name from BenchmarkUtil is called through the configuration with the
        // SEVEN_SECONDS timeout. The answer is ignored and only a thrown error counts; the first
        // failure throws, so later scenarios are not checked.
        for (final URL url : serverURLs) {
            final String testCaseName = BenchmarkUtil.getServerHTTPConnectorName(url);
            try {
                final BenchmarkStatusInformationRetriever retriever = new BenchmarkStatusInformationRetriever();
                retriever.sendHttpCall(configuration, testCaseName, SEVEN_SECONDS);
            } catch (final Throwable t) {
                t.printStackTrace();
                System.out.println("");
                System.out.println("Benchmark can not be started:");
                // Only a direct FileNotFoundException gets the scenario-not-found message; unlike
                // testConnection, one nested inside a VelnonexException falls into the
                // unknown-error branch.
                if (t instanceof FileNotFoundException) {
                    System.out.println(" - '" + testCaseName + "' scenario is not found or the benchmark diagram is not activated!");
                    System.out.println("");
                    throw new VelnonexException("Benchmark can not be started: - '" + testCaseName + "' scenario is not found or the benchmark diagram is not activated!", t);
                } else {
                    System.out.println(" - Unknown connection error occurred by calling '" + testCaseName + "' scenario!");
                    System.out.println(t);
                    System.out.println("");
                    throw new VelnonexException("Benchmark can not be started: - Unknown connection error occurred by calling '" + testCaseName + "' scenario!", t);
                }

            }

        }
    }

    /**
     * Runs every scenario URL once with 2 clients against one server chosen by
     * getRandomServerName, using a fresh configuration so the main one keeps its servers, runtime
     * and thread counts.
     */
    private void warmUpServer(final BenchmarkConfiguration configuration) throws VelnonexException {
        final BenchmarkConfiguration warmUpConfiguration = new BenchmarkConfiguration();

        // build configuration for a single run
        final ArrayList<String> servers = new ArrayList<String>();
        servers.add(configuration.getRandomServerName());
        warmUpConfiguration.setServers(servers, configuration.getServerPort());

        warmUpConfiguration.setRuntime(0);
        warmUpConfiguration.setWarmUpMode(true);
        // Runtime 0 plus the warm-up call count from the new configuration's own getter make each
        // warm-up run a fixed number of calls.
        warmUpConfiguration.setCallCount(warmUpConfiguration.getWarmUpCallCount());
        warmUpConfiguration.setSystemInfoCheckEnabled(false);

        final int warmUpThreadCount = 2;

        final List<Integer> count = new ArrayList<Integer>();
        count.add(warmUpThreadCount);
        warmUpConfiguration.setThreadsCount(count);

        warmUpConfiguration.setBenchmarkTestType(configuration.getBenchmarkTestType());
        // execute the load test

        for (final URL url : configuration.getServerURLs()) {
            // Runs happen one after another; an interrupt is printed and the loop moves on to the
            // next URL, and the finish message is printed in every case.
            final BenchmarkServerThread benchmarkThread = new BenchmarkServerThread(url, warmUpConfiguration, new BenchmarkController(configuration));
            benchmarkThread.setClientCount(warmUpThreadCount);

            try {
                benchmarkThread.start();
                benchmarkThread.join();
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println();
        System.out.println("Warm up successfully finished!");
        System.out.println();
    }

    /**
     * Print workflow and memory information of the CLI session
     *
     * @param configuration
     *
     */
    private void printCLIInfo(final BenchmarkConfiguration configuration) {
        // Without a CLI session only a notice is printed.
        final SessionImpl session = configuration.getCLISession();
        if (session != null) {
            // Each query builds a new command and parses its flag with that command's own options;
            // results are printed as returned, with a percent sign appended to the memory value.
            final CommandLineParser parser = new PosixParser();
            // A ParseException ends the sequence silently: lines already printed stay, and the
            // remaining queries are skipped.
            try {
                System.out.println("CLI Session: " + session.getClientUID());
                Command cmd = new PSCommand();
                CommandResult res = cmd.execute(session, parser.parse(cmd.getOptions(), new String[] { "-c" }));
                System.out.println("Processing WFS: " + res.toString());
                cmd = new PSCommand();
                res = cmd.execute(session, parser.parse(cmd.getOptions(), new String[] { "-qc" }));
                System.out.println("Queued WFS: " + res.toString());
                cmd = new PSCommand();
                res = cmd.execute(session, parser.parse(cmd.getOptions(), new String[] { "-wc" }));
                System.out.println("Waiting WFS: " + res.toString());
                cmd = new PSCommand();
                res = cmd.execute(session, parser.parse(cmd.getOptions(), new String[] { "-ec" }));
                System.out.println("Error WFS: " + res.toString());
                cmd = new FreeCommand();
                res = cmd.execute(session, parser.parse(cmd.getOptions(), new String[] { "-p" }));
                System.out.println("Used memory: " + res.toString() + "%");
            } catch (final ParseException e) {
                // do nothing
            }
        } else {
            System.out.println("CLI is not initialized!");
        }
    }

}
