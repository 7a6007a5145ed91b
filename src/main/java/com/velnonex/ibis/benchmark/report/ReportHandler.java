/*
 * Loads a benchmark report XML into a map of server test runs keyed by test timestamp, newest
 * first, and produces output from it. The report comes from the configured file, or from a bundled
 * default when that file does not exist. New runs join through addServerTest. saveXmlReport writes
 * back a trimmed report, and saveHTMLReport does that, then builds an intermediate XML, transforms
 * it with an XSL stylesheet into HTML and refreshes an index.html beside it. The print methods
 * write plain-text summaries that compare the newest run against a reference server's run, found
 * by server name. Saving and printing work from the shared map, so runs must be added before
 * either is called.
 */
package com.velnonex.ibis.benchmark.report;

import com.velnonex.ibis.benchmark.BenchmarkConfiguration;
import com.velnonex.ibis.benchmark.report.output.BenchmarkReportHtmlGenerator;
import com.velnonex.ibis.benchmark.report.output.DisplayValue;
import com.velnonex.ibis.benchmark.report.output.IndexHtmlCreator;
import com.velnonex.ibis.benchmark.report.output.ResultLayouter;
import com.velnonex.ibis.benchmark.report.output.XslTransformer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.xsltext.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.OutputFormat;

public class ReportHandler {

    /**
     * The root element name of an velnonex IS benchmark report.
     */
    public final static String BENCHMARK_REPORT = "BenchmarkReport";

    /**
     * Absolute classpath path of the stylesheet that turns the intermediate XML into the HTML
     * report; the leading slash makes Class.getResourceAsStream resolve it from the classpath root
     * rather than from this package.
     */
    private final static String XSLT_STYLESHEET = "/com/velnonex/ibis/benchmark/report/model/benchmarkReport.xsl";
    /**
     * Key under which the header row of the active-active table is stored in the layouter; a test
     * case with this exact name would be skipped when the data rows are printed, since both share
     * one result map.
     */
    private final static String TABLE_HEADER = "Table-header";

    /**
     * All known test runs keyed by their timestamp; the reversed comparator makes iteration run
     * from the largest (newest) timestamp down, so the first key is the latest run. Two runs with
     * the same timestamp collapse into one, and the later put wins.
     */
    private final Map<Long, ServerTestInfo> serverTestInfo = new TreeMap<Long, ServerTestInfo>(Comparator.reverseOrder());

	/**
	 * Run whose results are the ones being reported now; it is handed to the HTML generator
	 * alongside the whole map.
	 */
	private ServerTestInfo currentServerTestInfo = null;

    private File reportFile = null;
    /**
     * Maximum number of non-reference runs kept when the XML report is written back; see
     * getReportDocument(int).
     */
    private int reportEntrySize = 0;
    final Formatter formatter;

    /**
	 * @param configuration
     * @param formatter allows passing a custom formatter
	 * @throws VelnonexException
	 */
	public ReportHandler(BenchmarkConfiguration configuration, Formatter formatter)throws VelnonexException {
        // Report location and entry limit must be set before init, because init loads the existing
        // report from that file.
        this.reportFile = configuration.getReportFile();
        this.reportEntrySize = configuration.getReportEntrySizes();
        this.formatter = formatter;
        init();
	}

    /**
     * Delegates with Formatter.withDefaultClock() as the formatter.
     */
    public ReportHandler(BenchmarkConfiguration configuration)throws VelnonexException {
        this(configuration, Formatter.withDefaultClock());
    }

    /**
     * Loads the existing report and registers each child element of the root as a run; a root not
     * named BenchmarkReport raises VelnonexException. The root needs at least one child, since
     * elements.get(0) throws IndexOutOfBoundsException on an empty root. Because addServerTest
     * makes each added run current, the last child would end up current; the final call replaces
     * that with a fresh ServerTestInfo built from the first child.
     */
    private void init() throws VelnonexException{
        Document report = getReportDocument(this.reportFile);
        Element root = report.getRootElement();
        if(!root.getName().equals(BENCHMARK_REPORT)) {
            throw new VelnonexException("Invalid report file root element [" + root.getName() + "]!");
        }
        List<Element> elements = root.elements();

        for (Element e: elements) {
            //TODO: Think about what are valid roots. Skip the unused ones? Then some of the errors of the user "disappear".
            //This is not good.
            addServerTest(new ServerTestInfo(e));
        }

	 //set first entry as current
        setCurrentServerTest(new ServerTestInfo(elements.get(0)));
    }
    /**
     * Opens the given file when it exists, otherwise the bundled default report from the
     * classpath, and parses it into a dom4j document. A source that cannot be opened ends in
     * VelnonexException, and the stream is closed quietly in finally whether or not parsing
     * succeeds.
     */
    private Document getReportDocument(File benchmarkReportFile) throws VelnonexException {
        InputStream fis = null;
        try {
            if (benchmarkReportFile.exists()) {
                try {
                    fis = new FileInputStream(benchmarkReportFile);
                } catch (FileNotFoundException e) {
                    throw new VelnonexException("Can not read default reference report file [" + benchmarkReportFile + "]!", e);
                }
            } else {
                // ClassLoader resource names take no leading slash, unlike the Class-based
                // stylesheet lookup.
                fis = getClass().getClassLoader().getResourceAsStream("com/velnonex/ibis/benchmark/report/benchmarkReport.xml");
                if (fis == null) {
                    throw new VelnonexException("Can not read default reference report file [com/velnonex/ibis/benchmark/report/benchmarkReport.xml]!");
                }
            }
            return XmlUtil.getDocument(fis);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Stores the run under its timestamp, replacing any run with the same timestamp, and makes it
     * the current run, so the last run added is the one the HTML report treats as current.
     */
    public void addServerTest(ServerTestInfo testInfo) {
        this.serverTestInfo.put(testInfo.getTestTimestamp(), testInfo);
        setCurrentServerTest(testInfo);
    }


    /**
     * Sets the benchmark test that contains the results *of the current* test. This test will be ignored when
     * calculating the cross benchmark index values.
     * @param testInfo
     */
    public void setCurrentServerTest(ServerTestInfo testInfo) {
        // Only replaces the current pointer; the run is not put into the map, so use addServerTest
        // if it must also appear in saved reports and comparisons.
        this.currentServerTestInfo = testInfo;
    }

    /**
     * Saves all current data to an xml file. Only the last {@link #reportEntrySize} test results are saved there.
     * The current (last) test can be added to the file via {@link ReportHandler#addServerTest(ServerTestInfo)}.
     * <b>The output file has to be provided via {@link ReportHandler#ReportHandler(BenchmarkConfiguration)}</b>.
     */
    public void saveXmlReport() {
        // Builds the trimmed document, logs group name and timestamp of its first entry (the
        // newest non-reference run, or the reference run when nothing else was added) and
        // overwrites the report file with a pretty-printed copy. Any failure, including an empty
        // document that makes get(0) throw, is printed and swallowed rather than passed to the
        // caller.
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            Document report = getReportDocument(reportEntrySize);

            Element serverTest = report.getRootElement().elements().get(0);
            // Missing attributes fall back to empty strings through the two-argument
            // attributeValue.
            String testGroup = serverTest.attributeValue("testGroupName", "");
            String testTimestamp = serverTest.attributeValue("testTimeStamp", "");

            // try-with-resources closes the file stream even when writing fails.
            try (FileOutputStream fos = new FileOutputStream(this.reportFile)) {
                XmlUtil.documentToOutputStream(report, fos, format);
            }

            System.out.println("Preparing test results. Test group: " + testGroup + ", timestamp: " + testTimestamp);
            System.out.println("Saving test results to file: " + this.reportFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Can not save XML report to file: " + this.reportFile.getAbsolutePath());
        }
    }

	/**
	 * Save HTML report
	 */
    public void saveHTMLReport(String testGroupName, boolean warmupMode) {
        // Resolves the default HTML target under the report folder, which may create that folder;
        // if it cannot be created, the failure is only printed and no report at all is written,
        // the XML one included.
        try {
            saveHTMLReport(testGroupName, getHtmlFile(), warmupMode);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.err.println("Can not generate group HTML report");
        }
    }

    /**
	 * Save HTML report
	 */
    public void saveHTMLReport(String testGroupName, File htmlFile, boolean warmupMode) {
		// The XML report is saved first and on its own, so it is written even when HTML generation
		// later fails or is skipped.
		this.saveXmlReport();

        try {
            // A false result means the generator produced no document, so nothing is logged as
            // saved.
            if(generateHTMLReportAndUpdateIndex(testGroupName, htmlFile, warmupMode)) {
                System.out.println("HTML report generated and saved to file: " + htmlFile.getAbsolutePath());
                System.out.println();
            }
        } catch (VelnonexException e) {
	      	e.printStackTrace();
            System.err.println("Can not generate group HTML report");
		}
	}

    /**
     * Generate HTML report
	 * @throws VelnonexException
	 */
    private boolean generateHTMLReportAndUpdateIndex(String testGroupName, File htmlOutputFile, boolean warmupMode) throws VelnonexException {
		// Runs the HTML steps in order: build and store the intermediate XML, transform it into
		// htmlOutputFile, remove the intermediate file in warmup mode, then rebuild index.html in
		// the HTML file's folder. Returns false without touching any file when the generator
		// yields null; a FileNotFoundException from writing the intermediate file becomes a
		// VelnonexException.
		Document intermediateXml;
        try {
            intermediateXml = generateIntermediateXml(testGroupName);
            if (intermediateXml == null) {
                System.out.println("Skipping HTML report generation ...");
                return false;
            }

            generateHtmlReport(htmlOutputFile, intermediateXml);

            if (warmupMode) {
                // Warmup runs keep no intermediate file; the transform already used the in-memory
                // document, so deleting the file here does not affect the HTML.
                deleteIntermediateXml();
            }

            // getParentFile returns null for a bare file name, and updateIndexHtml then returns
            // after its log line.
            updateIndexHtml(htmlOutputFile.getParentFile());
        } catch (FileNotFoundException e1) {
            throw new VelnonexException("Unable to create intermediate xml file!", e1);
        }

        return true;
	}

    /**
     * Feeds the in-memory intermediate document as the XSLT source, with the bundled stylesheet,
     * and writes the result straight into the HTML file.
     */
    private void generateHtmlReport(File htmlOutputFile, Document intermediateXml) {
        DocumentSource xmlSource = new DocumentSource(intermediateXml);
        XslTransformer xsl =  new XslTransformer();

        xsl.transform(xmlSource, getXsltFileStream(XSLT_STYLESHEET), htmlOutputFile);
    }

    /**
     * The reference run is looked up under the default reference server name and may be null; the
     * generator receives the whole map plus the current and reference runs. A null document is
     * passed back without writing anything.
     */
    private Document generateIntermediateXml(String testGroupName) throws VelnonexException, FileNotFoundException {
        ServerTestInfo referencedServerInfo = getReferencedServerInfo(null, true);

        BenchmarkReportHtmlGenerator mapper = new BenchmarkReportHtmlGenerator(serverTestInfo, currentServerTestInfo, referencedServerInfo);
        Document intermediateXml = mapper.mapXml(testGroupName);

        if (intermediateXml == null)
            return null;

        writeIntermediateXml(intermediateXml);

        return intermediateXml;
    }

    private void writeIntermediateXml(Document intermediateXml) throws FileNotFoundException {
        // Writes to the same derived path on every call, overwriting the previous intermediate
        // file.
        File intermediateXmlFile = getIntermediateFile();

        FileOutputStream fos = new FileOutputStream(intermediateXmlFile);
        XmlUtil.documentToOutputStream(intermediateXml, fos);
    }

    private void deleteIntermediateXml() {
        // deleteQuietly ignores a missing file and swallows errors, so this does nothing harmful
        // when no intermediate file was written.
        FileUtils.deleteQuietly(getIntermediateFile());
    }

    private File getIntermediateFile() {
        // Example: a report file reports/run.xml gives reports/run.xml.intermediate.xml in the
        // same folder.
        return new File(reportFile.getParentFile(), reportFile.getName() + ".intermediate.xml");
    }

    private InputStream getXsltFileStream(String xslt) {
        // Returns null when the resource is absent, as Class.getResourceAsStream does.
        return ReportHandler.class.getResourceAsStream(xslt);
    }

    /**
     * Static so it can refresh the index of any folder. A null or non-directory argument is
     * ignored after the log line, and IO or parse errors from the index creation are printed, not
     * thrown. FileUtils.write is called without a charset, so the platform default encoding
     * applies.
     */
    public static void updateIndexHtml(File htmlOutputFolder) {
        System.out.println("ReportHandler.updateIndexHtml(): " + htmlOutputFolder);

        if (htmlOutputFolder == null || !htmlOutputFolder.isDirectory())
            return;

        try {
            IndexHtmlCreator creator = new IndexHtmlCreator(htmlOutputFolder);
            String content = creator.create();

            File indexHtml = new File(htmlOutputFolder, "index.html");

            FileUtils.write(indexHtml, content);
        } catch (IOException | ParseException e) {
            System.err.println("Failed to create index.html!");
            e.printStackTrace();
        }
    }

    protected File getHtmlFile() throws FileNotFoundException {
        // Example: with a report at /data/run.xml the HTML goes to /data/benchmark/run.xml.html;
        // the folder is created on demand, and a failed mkdirs surfaces as FileNotFoundException.
        File testReportFolder = new File(getHtmlReportFolder(), "benchmark");
        if (!testReportFolder.exists()) {
            boolean created = testReportFolder.mkdirs();
            if (!created)
                throw new FileNotFoundException("Cannot create test report folder: " + testReportFolder);
        }

        return new File(testReportFolder, reportFile.getName() + ".html");
    }

    protected File getHtmlReportFolder() {
        // Subclasses can override this to place the benchmark HTML folder elsewhere; by default it
        // is the report file's own folder.
        return reportFile.getParentFile();
    }


	/**
	 * Builds the document to save. It walks runs newest first and adds up to entrySizes runs whose
	 * server name differs from the reference server's, then appends the reference run last. Every
	 * run sharing the reference server name is skipped in the loop, but only the newest of them,
	 * the one getReferencedServerInfo finds, is added back.
	 */
	private Document getReportDocument(int entrySizes) {
		final Document reportDoc = DocumentHelper.createDocument(DocumentHelper.createElement(BENCHMARK_REPORT));
		final ServerTestInfo refInfo = getReferencedServerInfo(null, true);
		final String refServer = refInfo != null ? refInfo.getServerName() : null;
		int entryCounter = 0;

		// Example with entrySizes 2 and runs at timestamps 50 (A), 40 (reference), 30 (B), 20 (C):
		// 50 and 30 are added, the limit stops the loop at 20, and 40 goes last, giving A, B,
		// reference. With entrySizes 0 only the reference run is written.
		for(final Map.Entry<Long, ServerTestInfo> entry : this.serverTestInfo.entrySet()) {
			if(entryCounter >= entrySizes) {
				break;
			}

			final ServerTestInfo info = this.serverTestInfo.get(entry.getKey());
			//skip referenced server test here. And add it later as the last entry
			if(! info.getServerName().equals(refServer)) {
				reportDoc.getRootElement().add(info.toElement());
				entryCounter++;
			}
		}
		
		// Without a reference run, refServer is null, equals(null) is false for every run, so all
		// runs compete for the limit and nothing is appended here.
		if(refServer != null) {
		    reportDoc.getRootElement().add(refInfo.toElement());
		}

		return reportDoc;
	}

	/**
	 * Prints a header and then, newest first, each run's summary and its test cases. The counter
	 * is checked after printing, so at most five runs appear: the break fires on the fifth run,
	 * when counter has reached 4.
	 */
	void printSimpleReportToPrintStream(final PrintStream printStream) throws VelnonexException {
        printReportHeader("VELNONEX IS BENCHMARK REPORT", printStream);

		int counter = 0;
		for(final Map.Entry<Long, ServerTestInfo> entry : this.serverTestInfo.entrySet()) {
			final ServerTestInfo info = this.serverTestInfo.get(entry.getKey());
			printStream.println("");
			printStream.println("#################### SERVER: " + info.getServerName() + ":" + info.getServerPort() + " tested on: " + info.getTestDate());
			printStream.println(info);
			printStream.println();

			printTestCasesToPrintStream(info, printStream);
			if(counter > 3) {
				break;
			}
			counter ++;
		}
	}

    private void printReportHeader(String title, final PrintStream printStream) throws VelnonexException {
        // Stamps the header through the static Formatter.getDateTime with the given pattern.
        String currentDateTime = Formatter.getDateTime("yyyy-MM-dd HH:mm:ss");
        printStream.println("");
        printStream.println("");
        printStream.println("");
        printStream.println("#################### "+title+" " + currentDateTime + " ################");
        printStream.println("");
    }

	private void printTestCasesToPrintStream(final ServerTestInfo serverTestInfo, final PrintStream pStream) {
		// One block per test case: a line with its run time, a legend, then one line per client
		// count.
		for(final String testCaseName : serverTestInfo.getTestCases().keySet()) {
			final TestCase testCase = serverTestInfo.getTestCases().get(testCaseName);
			pStream.println("Test case: " + testCaseName + "; Test time: " + testCase.getRunTime() + " minutes");
            String legend = "Clients parallel: <client count>; WFs/minute: <Average runs/min>; Average WF runtime: <average run time in ms>; CPU usage: <average CPU usage>";
            pStream.println(legend);
            for(final Integer clientCNT : testCase.getClientInfo().keySet()) {
				final ClientTestInfo cInfo = getClientTestInfo(testCase, clientCNT);
				StringBuilder builder = new StringBuilder();
				builder.append("Clients parallel: ").append(clientCNT).append(";");
				builder.append(" WFs/Minute: ").append(cInfo.getAverageRunCountPerMinute()).append(";");
                builder.append(" Average WF runtime:  ").append(cInfo.getArithmeticRunAverage()).append("ms;");
                // CPU usage is printed only when positive, so a zero average leaves the field out
                // rather than printing 0%.
                if(cInfo.averageCPUUsage > 0) {
					builder.append(" CPU Usage: ").append(cInfo.averageCPUUsage).append("%");
				}
				pStream.println(builder.toString());
			}
			pStream.println("");
		}
	}




    /**
     * Compares the newest run (first key of the reversed map) against the reference run, then
     * prints the coverage warning and a table of client counts with percentages. The map must hold
     * at least one run, since iterator().next() throws NoSuchElementException on an empty map.
     * When the average of the comparisons is not positive, the table is printed without reference
     * values.
     */
    public void printHardwareScoreActiveActive(String[] serverToCompare, boolean isReferencedServer, final PrintStream outputStream) {

        final ServerTestInfo info = this.serverTestInfo.get(this.serverTestInfo.keySet().iterator().next());
        final ServerTestInfo referencedServerInfo = getReferencedServerInfo(serverToCompare, isReferencedServer);
        final List<Double> compareResults = calculateCompareAverageRunPerMinInPercentage(info, referencedServerInfo);

        outputStream.println("");
        outputStream.println("");
        final double average = getAverageFromCompareResults(compareResults);
        // average stays 0 when nothing matched, so this branch also covers a missing reference
        // run.
        if(average > 0) {
            printReferenceTestCases(info, compareResults, outputStream);
            printBenchmarkDetailsActiveActive(info, referencedServerInfo, outputStream);
        } else {
            outputStream.println("########### CAN NOT CALCULATE HARDWARE INDEX - NO REFERENCE TEST CASES FOUND !!!");
            printBenchmarkDetailsActiveActive(info, null, outputStream);
        }

        outputStream.println("");
    }

	private ClientTestInfo getClientTestInfo(final TestCase testCase, final Integer clientCount) {
		// Returns null for a client count the test case does not have.
		return testCase.getClientInfo().get(clientCount);
	}


    /**
     * Walks every run newest first, then every test case and client count, printing only the
     * message of each recorded error; a null message prints as null.
     */
    public void printErrors(PrintStream outputStream){
        outputStream.println("");
        outputStream.println("Benchmark test error list:");
        outputStream.println("");

        for(final ServerTestInfo info : this.serverTestInfo.values()){
            for(final TestCase testcase : info.getTestCases().values()){
                for(final ClientTestInfo cti : testcase.getClientInfo().values()){
                    for(final Throwable t : cti.getErrors()){
                        outputStream.println(t.getMessage());
                    }
                }
            }
        }
    }

	/**
	 * Prints a warning only when fewer comparisons were made than the run's client test count.
	 * Example: 6 comparisons out of 8 gives 75, which ReportUtil.truncateDecimal formats for
	 * display.
	 */
	private void printReferenceTestCases(final ServerTestInfo info, final List<Double> compareResults, final PrintStream outputStream) {
        final int matchTestCases = compareResults.size();
        final int testCasesUsed = info.getClientTestsCount();
		if(matchTestCases < testCasesUsed) {
			final double per = ((double)matchTestCases / (double)testCasesUsed) * 100d;
			final String ref = ReportUtil.truncateDecimal(per);
			outputStream.println("");
			outputStream.println("###########ATTENTION! FOR INDEX CALCULATION FOUND JUST " + ref + "% REFERENCE TEST CASES");
		}
	}

	/**
	 * Arithmetic mean of the percentages, or 0 for an empty list. Example: 120 and 80 give 100.
	 */
	private double getAverageFromCompareResults(List<Double> compareResults) {
    	double average = 0;

		if(! compareResults.isEmpty()) {
			double sum = 0;
			for(final Double db : compareResults) {
				sum = sum + db;
			}
			average = sum / compareResults.size();
		}

		return average;
	}

	/**
	 * Collects one percentage for every client count the run shares with the reference run,
	 * matching test cases by name; a null reference gives an empty list.
	 */
	private List<Double> calculateCompareAverageRunPerMinInPercentage(final ServerTestInfo info, final ServerTestInfo referencedServerInfo) {
		final List<Double> compareResults = new ArrayList<Double>();
        if(referencedServerInfo == null)
            return compareResults;

		for(final String testCaseName : info.getTestCases().keySet()) {
			final TestCase testCase = info.getTestCases().get(testCaseName);
			final TestCase refTestCase = referencedServerInfo.getTestCases().get(testCaseName);
			compareResults.addAll(calculateTestCaseCompareAverageRunPerMinInPercentage(testCase, refTestCase));
		}

		return compareResults;
	}

	/**
	 * Client counts missing from the reference case are skipped, so the list holds only matched
	 * pairs, and printReferenceTestCases compares its size against the run's total.
	 */
	private List<Double> calculateTestCaseCompareAverageRunPerMinInPercentage(final TestCase testCase, final TestCase refTestCase) {
		final List<Double> compareResults = new ArrayList<Double>();

		if(refTestCase == null) {
			return compareResults;
		}

		for(final Integer clCount : testCase.getClientInfo().keySet()) {
            final ClientTestInfo refTestInfo = getClientTestInfo(refTestCase, clCount);
            if(refTestInfo != null) {
                final ClientTestInfo testInfo = getClientTestInfo(testCase, clCount);
                final int refWfs = refTestInfo.getAverageRunCountPerMinute();
                final int myWfs = testInfo.getAverageRunCountPerMinute();
                // Current throughput relative to the reference. Example: 150 runs per minute
                // against 100 gives 150.0. A reference of 0 yields Infinity, or NaN when both are
                // 0, since this is double division.
                double comparePercentage = ((double)myWfs / (double)refWfs) * 100d;
			
                compareResults.add(Double.valueOf(comparePercentage));
            }
		}

		return compareResults;
	}

    /**
     * Returns null unless isReferencedServer is true. Otherwise tries each name in array order
     * (the default reference name when the array is null) and returns the newest run of the first
     * name that has one.
     */
    ServerTestInfo getReferencedServerInfo(String[] serversToCompare, boolean isReferencedServer) {
        if(isReferencedServer) {
            String[] servers = serversToCompare;
			if(servers == null) {
				servers = new String[]{"benchmarkReferenceServer"};
			}

            for(final String server : servers) {
                final ServerTestInfo info = getHardwareInfoForServer(server);
                if(info != null) {
                    return info;
                }
            }
        }

        return null;
    }

    /**
	 * Calculate the hardware performance score value. The results are printed to the output stream.
	 * <b>Only the last test performance is compared to the referenced server test performance.</b>
	 * @param serversToCompare
	 * @param isReferencedServer
	 * @param outputStream the output stream where the results are printed.
	 * @throws VelnonexException
	 */
	public void printHardwareScore(String[] serversToCompare, boolean isReferencedServer, final PrintStream outputStream) throws VelnonexException {
        // Prints the header, then compares the newest run with the reference run and prints the
        // benchmark index and percentage, the run summary, the coverage warning and the details.
        // Like the active-active variant it needs at least one run in the map. A missing reference
        // only adds a notice; the details are still printed without reference values.
        printReportHeader("velnonex benchmark report", outputStream);
        outputStream.println("");

		//Calculate the performance ratio
		final ServerTestInfo referencedServerInfo = getReferencedServerInfo(serversToCompare, isReferencedServer);
		//if no reference server found, output info, but do the other calculations.
		if(referencedServerInfo == null) {
			outputStream.println("########### reference server information not found !!! #####################");
		}

		final ServerTestInfo info = this.serverTestInfo.get(this.serverTestInfo.keySet().iterator().next());
		final List<Double> compareResults = calculateCompareAverageRunPerMinInPercentage(info, referencedServerInfo);
		final double average = getAverageFromCompareResults(compareResults);

		if(average > 0) {
            // Index and percentage show the same average on two scales: 150 percent prints as
            // index 15.0, and the percentage comes from ReportUtil.truncateDecimal(150).
            outputStream.println("iS Benchmark Index: " + formatIndex(average) + " (" + formatProgress(average) + "%)");
			outputStream.println("");
            outputStream.println("");
			outputStream.println(info.toString());
			printReferenceTestCases(info, compareResults, outputStream);
			printBenchmarkDetails(info, referencedServerInfo, outputStream);
		} else {
			outputStream.println("########### CAN NOT CALCULATE HARDWARE INDEX - NO REFERENCE TEST CASES FOUND !!!");
            printBenchmarkDetails(info, null, outputStream);
        }

		outputStream.println("");
	}

    private String formatProgress(double average) {
        return ReportUtil.truncateDecimal(average);
    }

    private String formatIndex(double average) {
        // Scales the percentage down by ten and cuts the decimal string after one digit without
        // rounding. Example: 123.456 percent gives 12.3456, printed as 12.3; 129.9 gives about
        // 12.99, printed as 12.9.
        double indexValue = (10d * average/100d);
        String index = "" + indexValue;
        if(index.indexOf(".") > 0) {
            index = index.substring(0, index.indexOf(".") + 2);
        } else if(index.indexOf(",") > 0) {
            index = index.substring(0, index.indexOf(",") + 2);
        }
        return index;
    }

    private void printBenchmarkDetails(final ServerTestInfo currentServerInfo, final ServerTestInfo referencedServerInfo, final PrintStream outputStream) {
        // Builds one row per test case and client count from DisplayValue cells, with the
        // reference value in brackets after each current value when a reference run exists.
        // ResultLayouter formats the rows, which are then printed grouped per test case under a
        // legend.
        ResultLayouter layouter = new ResultLayouter();
        for (final String testCaseName : currentServerInfo.getTestCases().keySet()) {
            final TestCase testCase = currentServerInfo.getTestCases().get(testCaseName);
            for (final Integer clientCNT : testCase.getClientInfo().keySet()) {
                final ClientTestInfo cInfo = getClientTestInfo(testCase, clientCNT);
                ArrayList<DisplayValue> displayValues = new ArrayList<DisplayValue>();
                displayValues.add(new DisplayValue("Clients: "));
                displayValues.add(new DisplayValue("" + clientCNT, 2));
                displayValues.add(new DisplayValue("  WFs/Min: "));
                displayValues.add(new DisplayValue("" + cInfo.getAverageRunCountPerMinute(), 2));
                if (referencedServerInfo != null) {
                    displayValues.add(new DisplayValue(" [ "));
                }
                String serverCompare = "";
                TestCase testCase1 = null;
                // N/A is used when the reference run lacks this test case or client count.
                // testCase1 is kept for the runtime and CPU columns below, which repeat the same
                // lookup.
                if (referencedServerInfo != null) {
                    testCase1 = referencedServerInfo.getTestCases().get(testCaseName);
                    if (testCase1 != null) {
                        ClientTestInfo clientTestInfo = getClientTestInfo(testCase1, clientCNT);

                        if (clientTestInfo != null) {
                            serverCompare = serverCompare + clientTestInfo.getAverageRunCountPerMinute();
                        } else {
                            serverCompare = serverCompare + "N/A";
                        }
                    } else {
                        serverCompare = serverCompare + "N/A";
                    }
                } else {
                    serverCompare = serverCompare + "N/A";
                }
                if (referencedServerInfo != null) {
                    displayValues.add(new DisplayValue(serverCompare + "]", 2));
                }
                displayValues.add(new DisplayValue("  WF runtime: "));
                displayValues.add(new DisplayValue(cInfo.getArithmeticRunAverage() + "ms", 2));
                if (referencedServerInfo != null) {
                    displayValues.add(new DisplayValue(" [ "));
                }
                serverCompare = "";
                if (testCase1 != null) {
                    ClientTestInfo clientTestInfo = getClientTestInfo(testCase1, clientCNT);
                    if (clientTestInfo != null) {
                        serverCompare = serverCompare + clientTestInfo.getArithmeticRunAverage() + "ms";
                    } else {
                        serverCompare = serverCompare + "N/A ";
                    }
                } else {
                    serverCompare = serverCompare + "N/A ";
                }
                if (referencedServerInfo != null) {
                    displayValues.add(new DisplayValue(serverCompare + "]", 2));
                }
                displayValues.add(new DisplayValue("  CPU: "));
                // A CPU average of zero or below prints as N/A, for both the current and the
                // reference value.
                String cpu = cInfo.averageCPUUsage > 0 ? cInfo.averageCPUUsage + "%" : "N/A ";
                displayValues.add(new DisplayValue(cpu, 2));
                if (referencedServerInfo != null) {
                    displayValues.add(new DisplayValue(" [ "));
                }
                serverCompare = "";
                if (testCase1 != null) {
                    ClientTestInfo clientTestInfo = getClientTestInfo(testCase1, clientCNT);
                    if (clientTestInfo != null) {
                        cpu = clientTestInfo.averageCPUUsage > 0 ? clientTestInfo.averageCPUUsage + "%" : "N/A ";
                        serverCompare = serverCompare + cpu;
                    } else {
                        serverCompare = serverCompare + "N/A ";
                    }
                } else {
                    serverCompare = serverCompare + "N/A ";
                }
                if (referencedServerInfo != null) {
                    displayValues.add(new DisplayValue(serverCompare + "]", 2));
                }

                layouter.addResult(testCaseName, displayValues);
            }
        }
        outputStream.println("");
        // Printing goes by the run's test cases again, so a case for which the layouter returns no
        // lines still gets its heading, followed by a blank line.
        Map<String, ArrayList<String>> formattedResults = layouter.getFormattedResults();
        for (final String testCaseName : currentServerInfo.getTestCases().keySet()) {
            outputStream.println("Benchmark case: \"" + testCaseName + "\"");
            outputStream.println("");
            String legend = "Clients: <client count>  WFs/minute: <Average runs/min> [<velnonex reference value>]  Average WF runtime: <average runtime in ms> [<velnonex reference value>]  CPU usage: <average CPU usage> [<velnonex reference value>]";
            outputStream.println(legend);
            ArrayList<String> testResults = formattedResults.get(testCaseName);
            printTestResultsToOutputStream(testResults, outputStream);


        }

    }

    private void printTestResultsToOutputStream(ArrayList<String> testResults, final PrintStream outputStream) {
        // Tolerates null and always ends with a blank line to keep the blocks apart.
        if(testResults != null) {
            for(final String result : testResults) {
                outputStream.println(result);
            }
        }
        outputStream.println("");
    }


    private void printBenchmarkDetailsActiveActive(final ServerTestInfo currentServerInfo, final ServerTestInfo referencedServerInfo, final PrintStream outputStream) {
        // Prints one table: a header row of client counts taken from the first test case, then one
        // row per test case with throughput and runtime for each client count, each followed by
        // its percentage against the reference when the reference has that value.
        ResultLayouter layouter = new ResultLayouter();
        ArrayList<DisplayValue> displayValues = new ArrayList<DisplayValue>();
        displayValues.add(new DisplayValue("Scenario:"));
        TestCase testCase = currentServerInfo.getTestCases().values().iterator().next();
        for (final Integer clientCNT : testCase.getClientInfo().keySet()) {
            // With a reference run, each header block holds twelve cells, as many as a data block
            // in which both percentages appear.
            displayValues.add(new DisplayValue(""));
            displayValues.add(new DisplayValue(""));
            displayValues.add(new DisplayValue("  "));
            displayValues.add(new DisplayValue(" " + clientCNT, 2));
            if (referencedServerInfo != null) {
                displayValues.add(new DisplayValue(""));
                displayValues.add(new DisplayValue(""));
                displayValues.add(new DisplayValue(""));
                displayValues.add(new DisplayValue(""));
                displayValues.add(new DisplayValue(""));
            }
            displayValues.add(new DisplayValue(""));
            displayValues.add(new DisplayValue(""));
            displayValues.add(new DisplayValue( " | ") );
        }
        layouter.addResult(TABLE_HEADER, displayValues);
        for (final String testCaseName : currentServerInfo.getTestCases().keySet()) {
            testCase = currentServerInfo.getTestCases().get(testCaseName);
            displayValues = new ArrayList<DisplayValue>();
            displayValues.add(new DisplayValue( testCaseName + " ") );
            for (final Integer clientCNT : testCase.getClientInfo().keySet()) {
                final ClientTestInfo cInfo = getClientTestInfo(testCase, clientCNT);

                //add work flows per minute
                displayValues.add(new DisplayValue( "  "));
                displayValues.add(new DisplayValue( String.valueOf(cInfo.getAverageRunCountPerMinute()), 2));
                TestCase testCase1 = null;
                if (referencedServerInfo != null) {
                    testCase1 = referencedServerInfo.getTestCases().get(testCaseName);
                }

                // Both helpers return the literal N/A when any lookup step fails, and the string
                // comparisons below rely on that exact value.
                String runCountPerMinuteAverage = getRunCountPerMinuteAverage(referencedServerInfo, clientCNT, testCase1);
                if (!runCountPerMinuteAverage.equals("N/A")) {
                    if (referencedServerInfo != null) {
                        displayValues.add(new DisplayValue( " (", 2 ));
                    }
                    // Throughput percent is computed with the current value first and the
                    // reference second; the runtime call below reverses that order.
                    String percentage = ReportUtil.calculatePercent(String.valueOf(cInfo.getAverageRunCountPerMinute()), runCountPerMinuteAverage);
                    displayValues.add(new DisplayValue( percentage + "%", 2) );
                    if (referencedServerInfo != null) {
                        displayValues.add(new DisplayValue( ")"));
                    }
                }

                //add run times
                displayValues.add(new DisplayValue( ", "));
                displayValues.add(new DisplayValue( " "));
                displayValues.add(new DisplayValue( cInfo.getArithmeticRunAverage() + "ms ", 2) );
                String runtimeAverage = getRuntimeAverage( clientCNT, testCase1 );
                if (!runtimeAverage.equals("N/A")) {
                    if (referencedServerInfo != null) {
                        displayValues.add(new DisplayValue("(", 2) );
                    }
                    String percent = ReportUtil.calculatePercent(runtimeAverage, String.valueOf(cInfo.getArithmeticRunAverage()));
                    displayValues.add(new DisplayValue( percent + "%", 2) );
                    if (referencedServerInfo != null) {
                        displayValues.add(new DisplayValue( ")") );
                    }
                }
                displayValues.add(new DisplayValue( " | ") );
            }
            layouter.addResult(testCaseName, displayValues);
        }

        Map<String, ArrayList<String>> formattedResults = layouter.getFormattedResults();
        outputStream.println("");
        // The header row is printed first; the loop then prints every other entry in the
        // layouter's map order, skipping the header key.
        ArrayList<String> testResults = formattedResults.get(TABLE_HEADER);
        printTestResultsToOutputStream(testResults, outputStream);
        for(Map.Entry<String, ArrayList<String>> entry : formattedResults.entrySet()) {
            testResults = formattedResults.get(entry.getKey());
            if(testResults != null && !TABLE_HEADER.equals(entry.getKey())) {
                for(final String result : testResults) {
                    outputStream.println(result);
                }
            }
        }
        outputStream.println("");

    }

    private String getRunCountPerMinuteAverage(ServerTestInfo referencedServerInfo, Integer clientCNT, TestCase testCase) {
        // Returns the reference throughput for this client count as text, or N/A when the
        // reference run, its test case or the client count is absent.
        if (referencedServerInfo != null) {
            if (testCase != null) {
                ClientTestInfo clientTestInfo = getClientTestInfo(testCase, clientCNT);
                if (clientTestInfo != null) {
                    return String.valueOf(clientTestInfo.getAverageRunCountPerMinute());
                }
            }
        }
        return "N/A";
    }


    private String getRuntimeAverage(Integer clientCNT, TestCase testCase) {
        // Same as the throughput helper but without a reference run check; testCase is only
        // non-null when a reference run exists.
        if (testCase != null) {
            ClientTestInfo clientTestInfo = getClientTestInfo(testCase, clientCNT);
            if (clientTestInfo != null) {
                return String.valueOf(clientTestInfo.getArithmeticRunAverage());
            }
        }
        return "N/A";
    }

    private ServerTestInfo getHardwareInfoForServer(final String server) {
    	// Linear search in newest-first order, so among several runs of the same server the latest
    	// is returned; null when none matches.
    	for(final Map.Entry<Long, ServerTestInfo> entry : this.serverTestInfo.entrySet()) {
			final ServerTestInfo info = this.serverTestInfo.get(entry.getKey());
			if(info.getServerName().equals(server)) {
				return info;
			}
		}
    	return null;
    }

}
