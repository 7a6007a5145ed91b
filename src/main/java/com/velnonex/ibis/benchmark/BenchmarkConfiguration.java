package com.velnonex.ibis.benchmark;

import com.velnonex.ibis.cli.ServerConfigurationHandler;
import com.velnonex.ibis.cli.SessionImpl;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The benchmark configuration class. The default properties file is 'benchmark.properties'.
 * The properties can also be read from an external configuration file.
 *
 */

public class BenchmarkConfiguration {

    /**
     * The default properties file name
     */
    private static final String PROPERTIES_FILE_NAME = "benchmark.properties";

    /**
     * The full classpath for the default properties file
     */
    private static final String PROPERTIES_FILE = "com/velnonex/ibis/benchmark/"
            + PROPERTIES_FILE_NAME;
    public static final String DEFAULT_REFERENCE_REPORT_FILE = "com/velnonex/ibis/benchmark/report/benchmarkReport.xml";
   
    /**
     * Constant for the test suite to execute - normal tests
     */
    public static final String NORMAL_BENCHMARK_TEST = "normal";

    /**
     * The default count of the warm up calls.
     */
    private static final int DEFAULT_WARM_UP_COUNT = 20;

    /**
     * The default count of the calls. If this value is higher than 0 the call count limit
     * per thread is active.
     */
    private static final int DEFAULT_CALL_COUNT = 0;

    /**
     * The default value for the timeout between 2 calls
     */
    private static final int DEFAULT_TIMEOUT_BETWEEN_CALLS = 50;

    /**
     * The default runtime in minutes
     */
    private static final int DEFAULT_RUNTIME = 1; /* 1 min */
    private static final int DEFAULT_REPORT_ENTRY_SIZES = 20;
    private static final int DEFAULT_SERVER_PORT = 8000;
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    private static final int DEFAULT_ALLOWED_LOGS_COUNT_IN_PERCENT = 60;

    /**
     * The default server host name
     */
    private static final String DEFAULT_SERVER_NAME = "localhost";
    
    /**
     * Values for testType. DEFAULT_BENCHMARK_TEST_TYPE is the initial value.
     */
    public static final int DEFAULT_BENCHMARK_TEST_TYPE = 0;
    public static final int TASK_SUBMIT_BENCHMARK_TEST_TYPE = 1;
    public static final int TASK_CREATE_BENCHMARK_TEST_TYPE = 2;
    public static final int TASK_GET_BENCHMARK_TEST_TYPE    = 3;
    public static final int TASK_DELETE_BENCHMARK_TEST_TYPE = 4;

    /**
     * Server url list
     */
    private final List<URL> serverURLList = new ArrayList<URL>();

    /**
     * The list with the thread count
     */
    private final List<Integer> cntThreads = new ArrayList<Integer>();

    /**
     * The count of the calls. If this value is higher than 0 the call count limit
     * per thread is active.
     */
    private int cntCalls = 0;

    /**
     * The count of the warm up calls.
     */
    private int cntWarmUp = DEFAULT_WARM_UP_COUNT;
    
    /**
     * The timeout between each call.
     */
    private int timeoutBetweenCallsInMilliSec = DEFAULT_TIMEOUT_BETWEEN_CALLS;

    /**
     * The runtime in minutes until the calls stop.
     */
    private int benchmarkRuntimeInMin = DEFAULT_RUNTIME;

    /**
     * Flag whether detailed results are shown.
     */
    private boolean showDetailedResults = true;

    /**
     * The report file.
     */
    private File benchmarkReportFile = new File("benchmarkReport.xml");
    
    
    /**
     * The report output directory.
     */
    private File benchmarkReportOutputDir = null;

    /**
     * The score output file
     */
    private File scoreOutputFile = null;

    /**
     * The benchmark type. The property 'benchmark.suite.&lt;benchmarkType&gt;' is mandatory and
     * showing the tests to execute.
     */
    private String benchmarkType = NORMAL_BENCHMARK_TEST;
    
    /**
     * The category of the test case
     */
    private String benchmarkTestGroup = "";

    /**
     * Replaced as a whole on each load; getBenchmarkTests and getProperty read from it.
     */
    private Properties benchmarkProperties;

    /**
     * The server host names
     */
    private final List<String> serverNames = new ArrayList<String>();

    /**
     * The server port
     */
    private int serverPort = DEFAULT_SERVER_PORT; // Default port

    /**
     * Set from the "timeout" key; zero or negative values are reported but still stored.
     */
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

    private int reportEntrySizes = DEFAULT_REPORT_ENTRY_SIZES;
    
    private int testTaskCount = 0;
    
    /**
     * Changed through the string setter only for positive values.
     */
    private int minimumLogsCountInPercent = 60;
    
    /**
     * If enabled the server side system info is checked before the benchmark is started.
     */
    private boolean systemInfoCall = false;

    private boolean printReport = false;

    private boolean warmUp = false;

    /**
     * Set from the "continueOnError" key via Boolean.parseBoolean.
     */
    private boolean continueOnError = true;

    private boolean printRef = true;
    private boolean printAllErrors = false;
    
    private boolean fetchExactWFRuntime = true;

    private SessionImpl cliSession = null;
    private String cliUser = null;
    private String cliPassword = null;
    private String IMTenantName = null;
    private String externalInterfaceUser = null;
    private String externalInterfacePassword = null;
    private String testComment = "";
    /**
     * Keyed by test case name, filled from testDataPath keys or setTestData.
     */
    private Map<String,String> testData = new HashMap<String,  String>();

    private int testType = DEFAULT_BENCHMARK_TEST_TYPE;
 
    public BenchmarkConfiguration() throws VelnonexException {
        // Added before the file is read; a "server" or "thread" key replaces these lists, since
        // the setters clear them first.
        serverNames.add(DEFAULT_SERVER_NAME);
        cntThreads.add(Integer.valueOf(5));

        // Read the configuration file where the base benchmark parameters are defined.
        readConfigurationFile(PROPERTIES_FILE);
    }

    /**
     * Read the Property file containing the necessary benchmark
     * configurations
     *
     * @throws VelnonexException
     */
    private void readConfigurationFile(String configurationFile) throws VelnonexException {
        // The built-in defaults from field initializers and the constructor are applied first. The
        // file then overrides them key by key.
        benchmarkProperties = getBenchmarkProperties(getPropertiesAsInputStream(configurationFile));
        setDefaultConfiguration(benchmarkProperties);
    }
    
    
    public String getProperty(String key)
    {
    	// Reads from the most recently loaded property set, built-in or external.
    	return benchmarkProperties.getProperty(key);
    }

    /**
     * Copies the given classpath properties resource to the given file.
     *
     * @param configFileToRead
     * @param configFileToWrite
     * @throws VelnonexException
     */
    private void saveConfigurationFile(String configFileToRead, String configFileToWrite) throws VelnonexException {

        InputStream inputStream = null;

        try {

            inputStream = getPropertiesAsInputStream(configFileToRead);

            byte[] buffer = IOUtils.toByteArray(inputStream);
            FileUtils.writeByteArrayToFile(new File(configFileToWrite), buffer);

        } catch (IOException ioex) {
            ioex.printStackTrace();
            throw new VelnonexException("Error while reading properties file", ioex);
        } finally {
            // inputStream is still null when the resource lookup throws; closeQuietly accepts
            // null.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Returns the properties as an InputStream class instance.
     *
     * @param configurationFile
     * @return
     * @throws VelnonexException
     */
    private InputStream getPropertiesAsInputStream(String configurationFile) throws VelnonexException {

        // Resolved through the class loader, so the name is relative to the classpath root and has
        // no leading slash.
        InputStream propIS = getClass().getClassLoader().getResourceAsStream(configurationFile);

        if (propIS == null) {
            throw new VelnonexException("Properties file is missing [" + configurationFile + "]!");
        }

        return propIS;
    }

    /**
     * Sets the properties with the given configuration file, instead of the
     * default internal file.
     *
     * @param configurationFile
     * @throws VelnonexException 
     */
    public void setConfigurationFile(String configurationFile) throws VelnonexException {

        try {
            // This replaces the whole property set, so getProperty and getBenchmarkTests see only
            // this file. Fields already set from the built-in file stay unless this file overrides
            // them.
            benchmarkProperties = getBenchmarkProperties(new FileInputStream(configurationFile));
            setDefaultConfiguration(benchmarkProperties);
        } catch (FileNotFoundException fnfex) {
            fnfex.printStackTrace();
            throw new VelnonexException("Error while reading configuration file", fnfex);
        }
    }

    /**
     * Loads the properties from the input stream.
     *
     * @param inputStream
     * @throws VelnonexException
     */
    private Properties getBenchmarkProperties(InputStream inputStream) throws VelnonexException {

        try {
            Properties props = new Properties();
            props.load(inputStream);

            return props;
        } catch (IOException ioex) {
            ioex.printStackTrace();
            throw new VelnonexException("Error while reading configuration file", ioex);
        } finally {
            // The stream is always closed here, including the FileInputStream opened by
            // setConfigurationFile, so callers must not reuse it.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Reads the properties from the given Properties class instance and
     * replaces the default configuration.
     *
     * @param benchmarkProperties
     */
    protected void setDefaultConfiguration(Properties benchmarkProperties) {

        // Only keys present in the given properties change a field. Anything they do not mention
        // keeps its current value, including values set from an earlier file.
        Set<Map.Entry<Object,Object>> entries = benchmarkProperties.entrySet();

        for (Map.Entry<Object,Object> entry : entries) {
            String key = (String)entry.getKey();

            String propertyPrefix = "benchmark.config.";
            if (key.startsWith(propertyPrefix)) {
                String suffix = key.substring(propertyPrefix.length());

                if (suffix.equals("thread")) {
                    setBenchmarkThreads((String)entry.getValue());

                } else if (suffix.equals("runtime")) {
                    setRuntime((String)entry.getValue());

                } else if (suffix.equals("port")) {
                    setServerPort((String)entry.getValue());

                } else if (suffix.equals("callTimeout")) {
                    setTimeoutBetweenCalls((String)entry.getValue());
                } else if (suffix.equals("timeout")) {
                    setTimeout((String)entry.getValue());
                } else if (suffix.equals("server")) {
                    setServerNames((String)entry.getValue());
                } else if (suffix.equals("runCount")) {
                    setRunCount((String)entry.getValue());
                } else if (suffix.equals("reportEntryCount")) {
                    setReportEntryCount((String)entry.getValue());

                } else if (suffix.equals("warmUpCount")) {
                    setWarmUpCount((String)entry.getValue());
                 
                } else if (suffix.equals("r")) {
                    setReportFile((String)entry.getValue()); // ReportFile
                } else if (suffix.equals("scoreOutputFile")) {
                    setScoreOutputFile((String)entry.getValue());
                } else if (suffix.equals("benchmark")) {
                    setBenchmarkType((String)entry.getValue());
                } else if (suffix.equals("noref")) {
                    // Presence of the key alone switches reference output off; its value is not
                    // read.
                    setPrintReference(false);
                } else if (suffix.equals("printAllErrors")) {
                    // Presence of the key alone enables printing all errors; its value is not
                    // read.
                    setPrintAllErrors(true);

                } else if (suffix.equals("continueOnError")) {
                    // Boolean.parseBoolean yields true only for "true" in any case, so any other
                    // text, e.g. "yes", turns this off.
                    setContinueOnError(Boolean.parseBoolean((String)entry.getValue()));

                } else if (suffix.equals("testGroup")) {
                    setTestGroup((String)entry.getValue());
                    
                } else if (suffix.equals("cliUser")) {
                    setCLIUser((String)entry.getValue());

                } else if (suffix.equals("cliPassword")) {
                    setCLIPassword((String)entry.getValue());

                } else if (suffix.equals("externalInterfaceUser")) {
                    setExternalInterfaceUser((String)entry.getValue());

                } else if (suffix.equals("externalInterfacePassword")) {
                    setExternalInterfacePassword((String)entry.getValue());

                } else if (suffix.equals("minAllowedSystemLogPercent")) {
                	setMinimumAllowedLogsCountInPercent((String)entry.getValue());

                } else if (suffix.equals("comment")) {
                    setComment((String)entry.getValue());

                } else if (suffix.equals("reportOutputPath")) {
                    setReportOutputDir((String)entry.getValue());

                } else if (suffix.startsWith("testDataPath")) {
                    String path = (String)entry.getValue();

                    // Skips "testDataPath" plus one separator character, e.g.
                    // "benchmark.config.testDataPath.orderCase" stores data under "orderCase".
                    String testCaseName = suffix.substring("testDataPath".length() + 1);

                    setTestDataFromPath(testCaseName, path);
                }
            }
        }
    }
    
    public void setTestDataFromPath(String testCaseName, String path) {
        // An empty path is ignored, and a missing or unreadable file is only reported. Data stored
        // earlier for the test case is kept.
        if (StringUtils.isNotEmpty(path)) {

            File dataFile = new File(path);
            if (dataFile.exists()) {

                try {
                    String data = IBISFileHandler.readFileAsStringUTF8(path);
                    testData.put(testCaseName, data);

                } catch (Exception e) {
                    System.out.println("Can not read specified data input file '" + path + "' for test case '" + testCaseName + "' ");
                    e.printStackTrace();
                }
            } else {
                System.out.println("Can not read specified data input file '" + dataFile.getAbsolutePath() + "'");
            }
        }
    }

    private void setBenchmarkType(String value) {
        // An empty value keeps the current type, "normal" by default.
        if (StringUtils.isNotEmpty(value)) {
            setBenchmarkTestType(value);
        }
    }

    private void setScoreOutputFile(String value) {
        if (StringUtils.isNotEmpty(value)) {
            File scoreOutputFile = new File(value);
            setScoreOutputFile(scoreOutputFile);
        } else {
            String errorMessage = "Error: invalid value [" + value + "] for option [scoreOutputFile]!";
            System.out.println(errorMessage);
        }
    }

    private void setReportFile(String value) {
        if (StringUtils.isNotEmpty(value)) {
            File reportFile = new File(value);

            //If parent directory of given output file is
            //not available, inform user and set output option as wrong.
            while (reportFile != null && !reportFile.exists()) {
                reportFile = reportFile.getParentFile();
            }

            if (reportFile == null || reportFile.canWrite()) {
                // A new File from the original value is stored, because the loop variable now
                // holds the ancestor.
                setReportFile(new File(value));
            } else {
                String errorMessage = "Error: invalid value [" + value + "] for option [r]!";
                System.out.println(errorMessage);
            }
        }
    }
    
    /**
     * Sets the report output directory if it is writable.
     * @param value
     */
    private void setReportOutputDir(String value) {
        if (StringUtils.isNotEmpty(value)) {
            File reportDir = new File(value);

            // canWrite is false for a path that does not exist, so the directory must already
            // exist.
            if (reportDir.canWrite()) {
                setReportOutputDir(reportDir);
            } else {
                String errorMessage = "Error: invalid value [" + value + "] for option [reportOutputPath]!";
                System.out.println(errorMessage);
            }
        }
    }

    private void setWarmUpCount(String value) {

        try {
            // Integer.valueOf throws NumberFormatException for null too, so a missing or invalid
            // value leaves count and mode as they were.
            int warmUpCount = Integer.valueOf(value);

            if (warmUpCount >= 0) {
                setWarmUpCallCount(warmUpCount);
            }

            // The mode follows the parsed value even when it is negative, where the count itself
            // is left unchanged. Zero keeps a count of 0 and turns warm up off.
            setWarmUpMode(warmUpCount > 0);
        } catch (NumberFormatException nfex) {
        }
    }

    private void setReportEntryCount(String value) {
        if (StringUtils.isNotEmpty(value)) {
            try {
                int count = getIntegerValueForArgument(value, "reportEntryCount");
                setReportEntrySizes(count);
            } catch (NumberFormatException nfex) {
                String errorMessage = "Error: invalid value [" + value + "] for option [reportEntryCount]!";
                System.out.println(errorMessage);
            }
        }
    }

    private int getIntegerValueForArgument(String value, String argument) throws NumberFormatException {
        int count = Integer.parseInt(value);
        // A value of zero or less is reported but still returned and applied by the caller.
        if (count <= 0) {
            String errorMessage = "Error: invalid value [" + value + "] for option [" + argument + "]!";
            System.out.println(errorMessage);
        }

        return count;
    }

    private void setRunCount(String value) {
        int runCount = getIntegerValue(value);
        // Zero is ignored, so the properties cannot switch the call count limit back off once set.
        if (runCount > 0) {
            setCallCount(runCount);
        }
    }

    /**
     * Return the value for the given string argument.
     * @param value
     * @return Return -1 if no value could be computed.
     */
    private int getIntegerValue(String value) {

        if (StringUtils.isNotEmpty(value)) {
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException nfex) { }
        }

        // -1 marks an empty or unparseable value. The callers only accept values above zero, so
        // such input leaves the current setting unchanged.
        return -1;
    }

    private void setServerNames(String value) {
        if (StringUtils.isNotEmpty(value)) {
            //split names by ' '
            String[] split = StringUtil.tokenizeWithTrim(value, " ");
            // Empty tokens are skipped. If none remain, the server list becomes empty,
            // getRandomServerName falls back to localhost, and initCLISession gets no session.
            if (split != null && split.length > 0) {
                List<String> servers = new ArrayList<String>(split.length);
                for (String splitPart : split) {
                    if (StringUtils.isNotEmpty(splitPart)) {
                        servers.add(splitPart);
                    }
                }
                setServers(servers);

            }
        }
    }

    private void setTimeout(String value) {
        if (StringUtils.isNotEmpty(value)) {
           try {
                int timeout = getIntegerValueForArgument(value, "timeout");
                setConnectionTimeout(timeout);
            } catch (NumberFormatException nfex) {
                String errorMessage = "Error: invalid value [" + value + "] for option [timeout]!";
                System.out.println(errorMessage);
            }
        }
    }

    private void setTimeoutBetweenCalls(String value) {
        int timeout = getIntegerValue(value);
        // Zero and negative values are ignored, so the 50 ms default stays.
        if (timeout > 0) {
            setTimeoutBetweenCalls(timeout);
        }
    }

    private void setServerPort(String value) {
        try {
            int port = Integer.valueOf(value);

            // Non-positive ports are ignored here, unlike the public setServer and setServers
            // overloads, which store the port unchecked.
            if (port > 0) {
                serverPort = port;
            }
        } catch (NumberFormatException nfex) {
        }
    }

    private void setRuntime(String value) {
        int run = getIntegerValue(value);
        if (run > 0) {
            setRuntime(run);
        }
    }

    private void setBenchmarkThreads(String value) {
        String[] split = StringUtil.tokenizeWithTrim(value, " ");
        if (split != null && split.length > 0) {
            List<Integer> threads = new ArrayList<Integer>(split.length);

            for (String splitPart : split) {
                try {
                    Integer thread = Integer.valueOf(splitPart);
                    // A non-positive thread count is reported but still added to the list.
                    if (thread.intValue() <= 0) {
                        String errorMessage = "Error: invalid value [" + thread + "] for option [thread]!";
                        System.out.println(errorMessage);
                    }
                    threads.add(thread);
                } catch (NumberFormatException nfex) {
                    String errorMessage = "Error: invalid value [" + splitPart + "] for option [thread]!";
                    System.out.println(errorMessage);
                }
            }

            setThreadsCount(threads);
        }
    }

    /**
     * Set the list of host names or IP address of the server(s).
     * @param serverNamesOrIPAddress
     */
    public void setServers(List<String> serverNamesOrIPAddress) {
        // Clearing comes first, so the argument must not be the list returned by getServers, or
        // the result is empty.
        serverNames.clear();
        serverNames.addAll(serverNamesOrIPAddress);
    }

    /**
     * Get the list of host names or IP address of the server(s).
     * @return
     */
    public List<String> getServers() {
        // Returns the live internal list; changes made by the caller alter this configuration.
        return serverNames;
    }

    /**
     * Set the host name or IP address of the server.
     * @param serverNameOrIPAddress
     */
    public void setServer(String serverNameOrIPAddress) {
        List<String> servers = new ArrayList<String>(1);
        servers.add(serverNameOrIPAddress);
        setServers(servers);
    }

    /**
     * Set the list of host names or IP address of the server(s) and the port.
     * @param serverNamesOrIPAddress
     * @param port
     */
    public void setServers(List<String> serverNamesOrIPAddress, int port) {
        setServers(serverNamesOrIPAddress);
        // The port is stored as given, with no range check.
        serverPort = port;
    }

    /**
     * Set the host name or IP address of the server and the port.
     * @param serverNameOrIPAddress
     * @param port
     */
    public void setServer(String serverNameOrIPAddress, int port) {
        setServer(serverNameOrIPAddress);
        // The port is stored as given, with no range check.
        serverPort = port;
    }

    /**
     * Returns a random server name (used for multiple server environment) from
     * the serverNames list. If the serverNames list is empty the default server
     * name "localhost" is returned.
     *
     * @return
     */
    public String getRandomServerName() {
        if (!serverNames.isEmpty()) {
            // E.g. with three servers the index lies in 0..2.
            int randomIndex = getRandomIndex(0, serverNames.size() - 1);
            return serverNames.get(randomIndex);
        } else {
            return DEFAULT_SERVER_NAME;
        }
    }

    private int getRandomIndex(int startRange, int endRange) {
        // Math.random() is in [0, 1), so after the increment the result lies in [startRange,
        // endRange] inclusive, e.g. three servers give 0, 1 or 2.
        endRange++; //Max value is exclusive therefore increment by one!
        return (int) (Math.random() * (endRange - startRange) + startRange);
    }

    /**
     * Get the listen port of the server.
     * @return
     */
    public int getServerPort() {
        return serverPort;
    }
    
    public int getTestTaskCount()
    {
    	return testTaskCount;
    }
    
    public void setTestTaskCount(int count)
    {
    	this.testTaskCount = count;
    }
    
    public int getMinimumAllowedLogsCountInPercent()
    {
    	return this.minimumLogsCountInPercent;
    }
    
    public void setMinimumAllowedLogsCountInPercent(String value)
    {
    	// Only positive values are accepted; no upper bound is checked.
    	int count = getIntegerValue(value);
        if (count > 0) {
        	this.minimumLogsCountInPercent = count;
        } 
       
    }
    
    /**
     * Returns all server URLs including server name, port and the http url.
     * @return
     */
    public List<URL> getServerURLs() {

        // The same list instance is refilled on every call, so a list returned earlier changes
        // too.
        serverURLList.clear();

        try {
            // When the suite lookup fails, the error is printed and the list is returned empty.
            List<String> testConnectors = getBenchmarkTests();

            for (String isHTTPConnector : testConnectors) {
                // Each suite entry picks its own random server, so entries may point to different
                // hosts.
                String _serverName = getRandomServerName();
                String file = "/ibis/servlet/IBISHTTPUploadServlet/" + isHTTPConnector;

                try {
                    serverURLList.add(new URL("http", _serverName, serverPort, file));
                } catch (Exception ex) {
                    System.err.println("Error: can not init server URL [server=" + _serverName + "] [port=" + serverPort + "] [url=" + file + "]");
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            System.err.println("Error: can not read test suite properties");
            ex.printStackTrace();
        }

        return serverURLList;
    }

    /**
     * Sets the call count limit per thread.
     * Default is 0. If this value is higher than 0 the call count limit per thread is active.
     * @param callCount
     */
    public void setCallCount(int callCount) {
        this.cntCalls = callCount;
    }

    /**
     * Returns the call count limit per thread.
     * Default is 0. If this value is higher than 0 the call count limit per thread is active.
     * @return callCount
     */
    public int getCallCount() {
        return cntCalls;
    }

    /**
     * Set warm up call count
     * @param callCount
     */
    public void setWarmUpCallCount(int callCount) {
        this.cntWarmUp = callCount;
    }

    /**
     * Return warm up call count
     * @return
     */
    public int getWarmUpCallCount() {
        return cntWarmUp;
    }

    public void setReportEntrySizes(int entrySizes) {
        this.reportEntrySizes = entrySizes;
    }

    public int getReportEntrySizes() {
        return reportEntrySizes;
    }

    /**
     * Set the benchmark thread list
     * @param threadsCount
     */
    public void setThreadsCount(List<Integer> threadsCount) {
        // Clearing comes first, so the argument must not be the list returned by getThreadsCount.
        cntThreads.clear();
        cntThreads.addAll(threadsCount);
    }

    /**
     * Return the benchmark thread list. Each benchmark test iteration
     * used one thread count from this list.
     * @return
     */
    public List<Integer> getThreadsCount() {
        // Returns the live internal list, not a copy.
        return cntThreads;
    }

    /**
     * Set the sleep time in milliseconds between 2 calls.
     * When a benchmark test iteration is finished this timeout
     * is executed before the next iteration is started.
     * @param timeout
     */
    public void setTimeoutBetweenCalls(int timeout) {
        this.timeoutBetweenCallsInMilliSec = timeout;
    }

    /**
     * Returns the server transport connection timeout.
     * @return
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Set the server transport connection timeout.
     * @param timeout
     */
    public void setConnectionTimeout(int timeout) {
        connectionTimeout = timeout;
    }

    /**
     * Return the sleep time in milliseconds between 2 calls.
     * When a benchmark test iteration is finished this timeout
     * is executed before the next iteration is started.
     * @return
     */
    public int getTimeoutBetweenCalls() {
        return timeoutBetweenCallsInMilliSec;
    }

    /**
     * Sets the runtime in minutes until the calls stop.
     * This is counted either after warm up calls or
     * if no warm up calls.
     * @param runtime
     */
    public void setRuntime(int runtime) {
        this.benchmarkRuntimeInMin = runtime;
    }

    /**
     * Returns the runtime in minutes until the calls stop.
     * This is counted either after warm up calls or
     * if no warm up calls.
     * @return
     */
    public int getRuntime() {
        return benchmarkRuntimeInMin;
    }

    public void setTestGroup(String testGroup) {
        this.benchmarkTestGroup = testGroup;
    }
    
    public String getTestGroup() {
        return this.benchmarkTestGroup;
    }



    /**
     * Set the report file.
     * @param reportFile
     */
    public void setReportFile(File reportFile) {
        this.benchmarkReportFile = reportFile;
    }

    /**
     * Return the report file.
     * @return
     */
    public File getReportFile() {
        return benchmarkReportFile;
    }
    
    public void setReportOutputDir(File reportDir) {
        this.benchmarkReportOutputDir = reportDir;
    }

    /**
     * Return the report output directory.
     * @return
     */
    public File getReportOutputDir() {
        return benchmarkReportOutputDir;
    }

    /**
     * Set the score output file
     * @param scoreOutputFile
     */
    public void setScoreOutputFile(File scoreOutputFile) {
        this.scoreOutputFile = scoreOutputFile;
    }

    /**
     * Return the score output file
     * @return
     */
    public File getScoreOutputFile() {
        return scoreOutputFile;
    }

    /**
     * Set the flag printReport.
     * If true the only the existing report will printed out to the screen.
     * No further benchmark test are started when the flag is true.
     * @param print
     */
    public void setPrintExistingReport(boolean print) {
        this.printReport = print;
    }

    /**
     * If printReport flag is true the only the existing report will printed out to the screen.
     * No further benchmark test are started when the flag is true.
     * @return
     */
    public boolean printExistingReport() {
        return printReport;
    }

    public void setPrintAllErrors(boolean print) {
        this.printAllErrors = print;
    }

    public boolean printAllErrors() {
        return printAllErrors;
    }

    public void setPrintReference(boolean print) {
        this.printRef = print;
    }

    public boolean printReference() {
        return printRef;
    }

    public void setBenchmarkTestType(String benchmarkType) {
        this.benchmarkType = benchmarkType;
    }
    
    public String getBenchmarkTestType() {
        return this.benchmarkType;
    }
    
    /**
     * Return the corresponding benchmark test suite from the properties file
     * according to the value for the set benchmarkType.
     *
     * @return
     * @throws VelnonexException
     */
    public List<String> getBenchmarkTests() throws VelnonexException {

        List<String> suites = new ArrayList<String>();

        Set<Map.Entry<Object,Object>> entries = benchmarkProperties.entrySet();
        for (Map.Entry<Object,Object> entry : entries) {
            String key = (String)entry.getKey();

            String propertyPrefix = "benchmark.suite.";
            if (key.startsWith(propertyPrefix)) {

                // Any key under benchmark.suite. that equals or ends with the type is taken, so
                // type "normal" selects "benchmark.suite.normal". The first such key met in the
                // table's iteration order wins, and its value is split on commas.
                if (key.equals(benchmarkType) || key.endsWith(benchmarkType)) {
                    String benchmarks = benchmarkProperties.getProperty(key);
                    return StringUtil.explode(",", benchmarks, true);
                } else {
                    // Non-matching suite names are collected only to list them, sorted, in the
                    // error below.
                    suites.add(key.substring(propertyPrefix.length()));
                    continue;
                }
            }
        }
        Collections.sort(suites);
        throw new VelnonexException("Benchmark type [" + benchmarkType + "] not defined in properties file [" + PROPERTIES_FILE + "]. Use one of " + suites + ".");
    }

    public void setShowDetailedResults(boolean detailedResults) {
        this.showDetailedResults = detailedResults;
    }

    public boolean isShowDetailResults() {
        return showDetailedResults;
    }

    public void setWarmUpMode(boolean warmUp) {
        this.warmUp = warmUp;
    }

    public boolean isWarmUpMode() {
        return warmUp;
    }

    /**
     * If this value is true the server side system info is checked before the actual benchmark is started.
     * @param enabled
     */
    public void setSystemInfoCheckEnabled(boolean enabled) {
        systemInfoCall = enabled;
    }

    /**
     * If this value is true the server side system info is checked before the actual benchmark is started.
     * @return
     */
    public boolean isSystemInfoCheckEnabled() {
        return systemInfoCall;
    }

    public void setContinueOnError(boolean continueOnError) {
        this.continueOnError = continueOnError;
    }

    public boolean continueOnError() {
        return continueOnError;
    }
    
    public SessionImpl getCLISession() {
        // Created lazily and only when user and password are both non-empty. A failed login
        // returns null, so the next call tries again.
        if (cliSession == null && StringUtils.isNotEmpty(getCLIUser()) && StringUtils.isNotEmpty(getCLIPassword())) {
            cliSession = initCLISession();
        }
        return cliSession;
    }
    
    public String getCLIUser() {
        return cliUser;
    }
    
    public void setCLIUser(String user) {
        cliUser = user;
    }

    /**
     * @return IM tenant name
     */
    public String getIMTenantName() {
        return IMTenantName;
    }

    /**
     * @param user IM tenant name
     */
    public void setIMTenantName(String user) {
        IMTenantName = user;
    }

    public String getExternalInterfaceUser() {
        return externalInterfaceUser;
    }
    
    public void setExternalInterfaceUser(String user) {
        externalInterfaceUser = user;
    }

    public String getExternalInterfacePassword() {
        return externalInterfacePassword;
    }
    
    public void setExternalInterfacePassword(String password) {
        externalInterfacePassword = password;
    }
    
    public String getCLIPassword() {
        return cliPassword;
    }
    
    public void setCLIPassword(String password) {
        cliPassword = password;
    }
    
    public String getComment()
    {
    	return testComment;
    }
    
    public void setComment(String comment)
    {
    	testComment = comment;
    }
    
    public int getTestType() {
        return testType;
    }
    
    public void setTestType(int type) {
        testType = type;
    }

    public String getTestData(String testCaseName) {
        // Returns null for a test case with no loaded data.
        return testData.get(testCaseName);
    }

    public void setTestData(String testCaseName, String data) {
        // Empty data is not stored, so an earlier value remains, or getTestData returns null.
        if (StringUtils.isNotEmpty(data)) {
            testData.put(testCaseName, data);
        }
    }
    
    public boolean isSetFetchExactWFRuntime()
    {
    	return fetchExactWFRuntime;
    }
    
    
    public void setFetchExactWFRuntime(boolean fetch)
    {
    	fetchExactWFRuntime = fetch;
    }
    
    /**
     * Logs in the CLI user on the first configured server and creates a CLI session.
     */
    private SessionImpl initCLISession() {
        SessionImpl session = null;
        try {
            // Only the first configured server is used. An empty server list throws here and is
            // caught below, giving a null session.
            URL url = new URL("http", getServers().get(0), getServerPort(), "/ibis/servlet/IBISSoapServlet");

            I_IBISClientInterface ibisClient = new IBISSoapClient(url.toString(), null, null, null);
            // The client is logged in before it is handed to the configuration handler and the
            // session.
            ibisClient.loginUser( getCLIUser(), getCLIPassword() );

            ServerConfigurationHandler scHandler = new ServerConfigurationHandler(ibisClient, getCLIUser());
            ServerConfiguration.initialize(scHandler);

            session = new SessionImpl(ibisClient);
            session.setUser(getCLIUser());
        } catch (Exception ex) {
            System.out.println("Can not init CLI session");
            ex.printStackTrace();
        }
        return session;
    }


    /**
     * Checks if the given properties file is already available.
     * Otherwise this method creates the properties file with the given name
     * from the default benchmark.properties file.
     * @param configurationFile
     * @throws VelnonexException 
     */
    public void checkConfigFile(String configurationFile) throws VelnonexException {

        // A blank name does nothing, and an existing file is never overwritten.
        if (StringUtils.isNotBlank(configurationFile)) {

            try {
                File propFile = new File(configurationFile);
                if (!propFile.exists()) {
                    // Copies the built-in resource byte for byte, so the new file starts with the
                    // default settings.
                    saveConfigurationFile(PROPERTIES_FILE, configurationFile);
                }
            } catch (VelnonexException velnonexEx) {
                // Wraps the copy failure so the caller sees which step failed.
                throw new VelnonexException("Error while checking properties file", velnonexEx);
            }
        }
    }
}
