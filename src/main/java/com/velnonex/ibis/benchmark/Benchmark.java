/*
 * Command-line entry point of the benchmark tool, built on Commons CLI, dom4j and Saxon XSLT. main
 * picks one mode: print usage, merge a directory's past-build XML reports into an HTML trend
 * report or printed index changes, turn benchmarkReport.xml into the new reference baseline, or
 * build a BenchmarkConfiguration from a configuration file plus command-line options and hand it
 * to BenchmarkStarter. Option errors travel as an IllegalArgumentException whose VelnonexException
 * cause carries the exit code. main prints the message and usage before exiting with that code.
 * The XML and report helpers print their own errors to stderr and return instead of throwing.
 */
package com.velnonex.ibis.benchmark;

import com.velnonex.ibis.benchmark.execution.BenchmarkStarter;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * All members are static and no instance state is kept, so each mode runs in a single pass from
 * main.
 */
public class Benchmark {
  private static final String VERSION = "0.2";

  /**
   * Process exit codes for System.exit; each validation failure carries one of them inside its
   * IllegalArgumentException so main can exit with it.
   */
  private static final int EXIT_CODE_OK = 0;
  private static final int EXIT_CODE_VALIDATE_SERVER_ADDRESS = -1;
  private static final int EXIT_CODE_INVALID_ARGUMENT = -2;
  private static final int EXIT_CODE_UNKNOWN_ARGUMENT = -3;
  private static final int EXIT_CODE_MISSING_SERVER_NAME = -4;
  private static final int EXIT_CODE_BENCHMARK_CONFIG_FILE_MISSING = -5;

  /**
   * Layout values for the Commons CLI HelpFormatter in displayUsage: line width in characters,
   * padding before option names and padding before their descriptions.
   */
  private static final int USAGE_WIDTH = 120;
  private static final int USAGE_LEFT_PADDING = 4;
  private static final int USAGE_DESCRIPTION_PADDING = 3;
  /**
   * Inclusive bounds for the -p check in setServerAndPort: 0 and 65535 are accepted, 65536 is
   * rejected.
   */
  private static final int MIN_PORT_NUMBER = 0;
  private static final int MAX_PORT_NUMBER = 65535;
  /**
   * Name of the merged trends file written into the reports directory; the HTML report appends
   * .html to it, giving benchmarkReportTrends.xml.html.
   */
  private static final String OUTPUT_XML = "benchmarkReportTrends.xml";
  /**
   * Scratch file in the reports directory that receives the lastindex.xsl output; its values are
   * read back and then it is deleted.
   */
  private static final String TEMP = "tmp.txt";

  /**
   * SAX feature URIs that are set to false on each SAXReader, so parsing neither resolves external
   * general or parameter entities nor loads an external DTD.
   */
  private static final String EXTERNAL_ENTITIES =
    "http://xml.org/sax/features/external-general-entities";
  private static final String EXTERNAL_PARAMETERS_ENTITIES =
    "http://xml.org/sax/features/external-parameter-entities";
  private static final String EXTERNAL_LOAD_ENTITIES =
    "http://apache.org/xml/features/nonvalidating/load-external-dtd";

  /**
   * @param args parameterList
   */
  public static void main(String[] args) {
    try {

      CommandLine line = parseCommandLine(args);
      // Modes are checked in this order and only the first one present runs; for example, giving
      // both -h and -reports only prints usage.
      if (line.hasOption("h")) {
        displayUsage();
        return;
      }
      else if (line.hasOption("reports")) {
        // The report and baseline modes return without calling System.exit, so the process ends
        // when main returns.
        genaratePastbuildReports(line.getOptionValue("reports"), false);
        System.out.println("Report generated successfully in path " + line.getOptionValue("reports"));
        return;
      }
      else if (line.hasOption("buildindexes")) {
        // Performs the same merge, but prints the index changes read through lastindex.xsl instead
        // of writing HTML.
        genaratePastbuildReports(line.getOptionValue("buildindexes"), true);
        return;
      }
      else if (line.hasOption("updateBaseline")) {
        // Rewrites benchmarkReport.xml in the given directory so that its current entries become
        // the reference entries.
        updateBenchmarkBaseline(line.getOptionValue("updateBaseline"));
        System.out.println("Benchmark baseline has been updated in " + line.getOptionValue("updateBaseline") + "/" + "benchmarkReport.xml");
        return;
      }
      // The configuration file is applied first and then the options. The result must name at
      // least one server before the run starts.
      BenchmarkConfiguration configuration = createConfiguration(line);
      validateConfiguration(configuration);
      BenchmarkStarter benchmark = new BenchmarkStarter();
      benchmark.start(configuration);
      // Exits explicitly with 0 once start returns, which ends the JVM even if non-daemon threads
      // are still running.
      System.exit(Benchmark.EXIT_CODE_OK);
    }
    catch (IllegalArgumentException e) {
      showErrorMessageAndUsage(e.getMessage());
      // The cause's error key is parsed as the exit code. For example, a port given without a
      // server name leads to an exit with -4.
      if (e.getCause() instanceof VelnonexException) {
        try {
          VelnonexException ex = (VelnonexException) e.getCause();
          System.exit(Integer.parseInt(ex.getErrorKey()));
        }
        catch (NumberFormatException e1) {

        }
      }
      // Reached when there is no VelnonexException cause or when its key is not a number.
      System.exit(Benchmark.EXIT_CODE_INVALID_ARGUMENT);
    }
    catch (VelnonexException e) {
      showErrorMessageAndUsage(e.getMessage());
      // An VelnonexException that reaches this point is reported with
      // EXIT_CODE_BENCHMARK_CONFIG_FILE_MISSING.
      System.exit(Benchmark.EXIT_CODE_BENCHMARK_CONFIG_FILE_MISSING);
    }
  }

  /** The purpose of this method is to update the benchmarkReport.xml file found inside path/param
   * so that The ServerTest Element's host values are changed to : "benchmarkReferenceServer" and if that another Element holds this value it will be removed
   * also the comment attribute's values will be empty
   * @param path the absolute directory path of the benchmarkReport file.
   */
  public static void updateBenchmarkBaseline(final String path) {
    // Input and output are the same file, so the report is overwritten in place.
    String inputFilePath = path + File.separator + "benchmarkReport.xml";
    String outputFilePath = path + File.separator + "benchmarkReport.xml";
    Document document = parseXMLFile(inputFilePath);
    if (document != null) {

      // Get the ServerTest elements below the root element
      List<Element> serverTestElements = document.getRootElement().elements("ServerTest");
      // Entries already hosted on benchmarkReferenceServer are removed. Every other entry is
      // relabeled to that host, with comment, testGroupName and clusterNodeCount cleared. For
      // example, entries for benchmarkReferenceServer and srvA leave only the former srvA entry,
      // now hosted on benchmarkReferenceServer. The whole document is written back after each
      // entry is handled.
      for (Element serverTestElement : serverTestElements) {
        if (serverTestElement != null) {
          String hostAttributeValue = serverTestElement.attributeValue("host");
          if ("benchmarkReferenceServer".equals(hostAttributeValue)) {
            serverTestElement.getParent().remove(serverTestElement);
          }
          else {
            serverTestElement.addAttribute("host", "benchmarkReferenceServer");
            serverTestElement.addAttribute("comment", "");
            serverTestElement.addAttribute("testGroupName", "");
            serverTestElement.addAttribute("clusterNodeCount", "");
          }
          // Write the modified XML document to the file
          writeXMLToFile(document, outputFilePath);
        }
        else {
          System.out.println("ServerTest element not found.");
        }
      }
    }
    else {
      // A null document means parseXMLFile has already printed the parse error.
      System.out.println("Failed to parse the input XML.");
    }

  }

  /** Parses the XML file.
   * @param filePath The absolute file path.
   * @return The parsed file or null
   */
  public static Document parseXMLFile(String filePath) {
    try {
      SAXReader reader = new SAXReader();
      reader.setFeature(EXTERNAL_PARAMETERS_ENTITIES, false);
      reader.setFeature(EXTERNAL_ENTITIES, false);
      reader.setFeature(EXTERNAL_LOAD_ENTITIES, false);
      // A DocumentException from reading, or a SAXException from setting a feature, is printed and
      // null is returned, so callers must check for null.
      return reader.read(new File(filePath));
    }
    catch (DocumentException | SAXException e) {
      System.err.println(e);
    }
    return null;
  }

  /** This method writes a given XML document to the specified file path.
   * @param doc Write the modified XML document to the file
   * @param filePath The absolute file path.
   */
  public static void writeXMLToFile(Document doc, String filePath) {
    try {
      // Pretty printing re-indents the output, so the rewritten file's whitespace layout can
      // differ from the input.
      OutputFormat format = OutputFormat.createPrettyPrint();
      XMLWriter xmlWriter = new XMLWriter(new FileWriter(filePath), format);
      xmlWriter.write(doc);
      // Closing flushes the buffered output; an IOException is printed to stderr and not rethrown.
      xmlWriter.close();
    }
    catch (IOException e) {
      System.err.println(e);
    }
  }

  /** This method is used to retrieve the last pastbuild index difference and deletes the resources files such as tmp.txt ,benchmarkReportTrends.xml.
  * The method prints the index difference to the base value and to the past build value.
   * @param arg   path(working directory)
   * @param doc    DocumentSource
  */
  private static void getIndexDifference(String arg, DocumentSource doc) {
    // Transform the merged reports into a temporary file holding the last index values.
    int indexBase = 0;
    // Both values stay 0 when the matching element is missing from the transform output.
    int indexPast = 0;
    File file = new File(arg + File.separator + TEMP);
    try (FileOutputStream outputStream = new FileOutputStream(file)) {
      // lastindex.xsl is loaded from the classpath, relative to this class's package.
      Source xsltSource = new StreamSource(Benchmark.class.getResourceAsStream("lastindex.xsl"));
      StreamResult result = new StreamResult(outputStream);
      TransformerFactory factorySaxon = getSaxon8TransformerFactory();
      Transformer transformer = null;
      // If no factory could be created, nothing is written to the scratch file before it is read
      // back.
      if (factorySaxon != null) {
        transformer = factorySaxon.newTransformer(xsltSource);
        transformer.transform(doc, result);
      }

      // The transform output is read back as text and parsed as XML. Its root must hold
      // BaselineDip and PastbuildDip children with integer text; for example, 3 and -2 are printed
      // as 3 and -2. Non-integer text throws NumberFormatException, which reaches the caller's
      // catch of Exception.
      String xml = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
      Document documen = null;
      documen = DocumentHelper.parseText(xml);
      String tagValue = null;
      Element tagElementBase = documen.getRootElement().element("BaselineDip");
      Element tagElementPast = documen.getRootElement().element("PastbuildDip");
      if (tagElementBase != null) {
        tagValue = tagElementBase.getText();
        indexBase = Integer.parseInt(tagValue);
      }
      if (tagElementPast != null) {
        tagValue = tagElementPast.getText();
        indexPast = Integer.parseInt(tagValue);
      }

      // Both files are deleted only after both values are read; if an earlier step throws, they
      // stay in the directory.
      Files.delete(Paths.get(arg + File.separator + TEMP));
      Files.delete(Paths.get(arg + File.separator + OUTPUT_XML));
      System.out.println("Change in index with base value : " + indexBase);
      System.out.println("Change in index with past build value : " + indexPast);

    }
    catch (TransformerException | DocumentException | IOException e) {
      System.err.println(e);
    }
  }

  /** Generates a transformation with the given xsl and the xml file and writes a output file with html content
   * @param xmlSource Source
   * @param xsltFile InputStream
   * @param htmlOutputFile File
   * @throws IOException if the output file cannot be closed
   */
  public static void transform(Source xmlSource, InputStream xsltFile, File htmlOutputFile) throws IOException {
    // The output file is opened before the stylesheet is compiled, so it is created, possibly
    // empty, even when the transform fails or no factory is available.
    try (FileOutputStream fos = new FileOutputStream(htmlOutputFile)) {

      Source xsltSource = new StreamSource(xsltFile);
      TransformerFactory factory = getSaxon8TransformerFactory();

      if (factory != null) {
        Transformer transformer = factory.newTransformer(xsltSource);
        transformer.transform(xmlSource, new StreamResult(fos));
      }

    }
    catch (FileNotFoundException | TransformerException e) {
      System.err.println(e);
    }
  }

  /**
   * Initializes and returns the Saxon 8 TransformerFactory.
   * @return The Saxon 8 TransformerFactory.
   */
  public static TransformerFactory getSaxon8TransformerFactory() {
    try {
      // Instantiates Saxon's factory directly instead of going through
      // TransformerFactory.newInstance, so the JAXP system-property lookup is bypassed. Any
      // failure is printed and null is returned, which transform and getIndexDifference check for.
      return new TransformerFactoryImpl();
    }
    catch (Exception e) {
      System.err.println(e);
    }
    return null;
  }

  /** Merges all past build reports of the given directory into a single file and either transforms it into
   * an html report or prints the index differences.
   * @param args Path(working directory)
   * @param isGenarateIndex true to print the index differences instead of generating the html report
   * */
  public static void genaratePastbuildReports(final String args, final boolean isGenarateIndex) {
    // The merged document has a single xmlresults root, and each report's root element is placed
    // under it.
    Document mergedDocument = DocumentHelper.createDocument();
    Element mergedRoot = mergedDocument.addElement("xmlresults");

    try {
      File folder = new File(args);
      // Only names ending in .xml are picked, which includes benchmarkReportTrends.xml if it is
      // left from an earlier run. listFiles returns null when the path is not a readable
      // directory; in that case an empty xmlresults root is merged.
      File[] xmlFiles = folder.listFiles((dir, name) -> name.endsWith(".xml"));
      if (xmlFiles != null) {
        // Files are sorted oldest first by modification time, so the reports are merged in the
        // order they were last changed.
        Arrays.sort(xmlFiles, Comparator.comparingLong(File::lastModified));
      }
      if (xmlFiles != null) {
        for (File xmlFile : xmlFiles) {
          SAXReader reader = new SAXReader();
          reader.setFeature(EXTERNAL_PARAMETERS_ENTITIES, false);
          reader.setFeature(EXTERNAL_ENTITIES, false);
          reader.setFeature(EXTERNAL_LOAD_ENTITIES, false);
          // An unreadable or malformed file throws DocumentException, which ends the whole merge
          // in the catch at the end.
          Document xmlDocument = reader.read(xmlFile);

          Element rootElement = xmlDocument.getRootElement();
          // dom4j rejects adding an element that still has a parent, so each root is detached from
          // its source document first.
          Element importedElement = (Element) rootElement.detach();
          mergedRoot.add(importedElement);
        }
      }
      XMLWriter writer = new XMLWriter();
      // The merged root is written with XMLWriter's default format. The transforms below read the
      // in-memory document, not this file.
      try (FileOutputStream mergedOut = new FileOutputStream(args + File.separator + OUTPUT_XML)) {
        writer.setOutputStream(mergedOut);
        writer.write(mergedRoot);
        // The writer is closed before the merged file is read or deleted, so it no longer holds
        // the file open.
        writer.close();
      }

      DocumentSource doc = new DocumentSource(mergedDocument.getDocument());
      String fileName = args + File.separator + OUTPUT_XML + ".html";
      File htmlFile = new File(fileName);
      InputStream targetStream = Benchmark.class.getResourceAsStream("reports.xsl");
      // Index mode leaves before the HTML step; getIndexDifference deletes the merged file itself.
      if (isGenarateIndex) {
        getIndexDifference(args, doc);
        return;
      }

      // reports.xsl, loaded from the classpath, turns the merged document into the .html file next
      // to the merged file.
      transform(doc, targetStream, htmlFile);
      // The writer has already been closed above, so the merged file can be deleted.
      Files.delete(Paths.get(args + File.separator + OUTPUT_XML));

    }
    catch (Exception e) {
      System.err.println(e);
    }
  }

  /** parse the parameter list.
   * @param args parameterList
   * @return the parsed command line
   */
  public static CommandLine parseCommandLine(String[] args) {
    try {
      // Parses against the full option set in BenchmarkArguments. An unknown or malformed option
      // becomes an IllegalArgumentException carrying EXIT_CODE_UNKNOWN_ARGUMENT.
      return getParser().parse(new BenchmarkArguments(), args);
    }
    catch (ParseException e) {
      throw createIllegalArgumentExceptionWithExitCode(e.getMessage(), Benchmark.EXIT_CODE_UNKNOWN_ARGUMENT);
    }
  }

  /**
   * Flushes stderr before the usage is printed, so the error lines come out ahead of the help
   * text, which HelpFormatter prints to stdout.
   */
  private static void showErrorMessageAndUsage(String errorMessage) {
    System.err.println(errorMessage);
    System.err.println();
    System.err.flush();
    displayUsage();
  }

  /**
   * Prints the usage for the application.
   */
  protected static void displayUsage() {
    HelpFormatter formatter = new HelpFormatter();
    // The footer's closing year is the current calendar year at run time.
    String footer =
      "\n\n(c) Example Corp 2010-" + Integer.toString(Calendar.getInstance()
        .get(Calendar.YEAR));

    formatter.setWidth(Benchmark.USAGE_WIDTH);
    formatter.setLeftPadding(Benchmark.USAGE_LEFT_PADDING);
    formatter.setDescPadding(Benchmark.USAGE_DESCRIPTION_PADDING);
    String header = "velnonex benchmark test (ver. " + Benchmark.VERSION
      + ")" + "\n\n";
    String cmdSyntax = "benchmark <server_name> [OPTIONS]";
    // The usage lists every option defined in BenchmarkArguments below the syntax line and header.
    formatter.printHelp(cmdSyntax, header, new BenchmarkArguments(), footer);
  }

  private static void validateConfiguration(BenchmarkConfiguration configuration) {
    // Runs after createConfiguration has applied both the file and the options; exits with -1 when
    // the configuration holds no server URL.
    if (configuration.getServerURLs().isEmpty()) {
      System.err.println("Error: No server URL set!");
      System.exit(EXIT_CODE_VALIDATE_SERVER_ADDRESS);
    }
  }

  /** create the configuration.
   * @param args parameterList
   * @return a benchmark Configuration
   */
  protected static BenchmarkConfiguration createConfiguration(String[] args) {

    // Parses and builds in one step; failures surface as an IllegalArgumentException with an
    // exit-code cause instead of ending the process.
    return createConfiguration(parseCommandLine(args));
  }

  /**
   * Checks if the options do not contain the configuration file option. The
   * long- and shortname for the configurationFile option are possible.
   * 
   * @param args the options which should be checked for a possible
   *          configuration file
   * @return true if the configuration file option is not found, false
   *         otherwise
   */
  protected static boolean containsNotConfigurationFileOption(String[] args) {
    try {
      // Parses only against the configuration-file options. Passing true stops parsing at the
      // first token those options don't define, so the program's other arguments don't raise a
      // ParseException.
      CommandLine line =
        getParser().parse(BenchmarkArguments.createConfigurationFileOptions(),
          args,
          true);
      return !line.hasOption("c");
    }
    catch (ParseException e) {
      throw createIllegalArgumentExceptionWithExitCode(e.getMessage(), Benchmark.EXIT_CODE_UNKNOWN_ARGUMENT);
    }
  }

  private static CommandLineParser getParser() {
    // A new GnuParser is created per call, so no parser state is shared between parses.
    return new GnuParser();
  }

  private static BenchmarkConfiguration createConfiguration(CommandLine line) {
    try {
      BenchmarkConfiguration configuration = new BenchmarkConfiguration();
      // The configuration file is checked and loaded before any command-line setter runs, so the
      // setters below act on the values the file has already set.
      configuration.checkConfigFile(line.getOptionValue("c"));
      setConfigurationFromFile(line.getOptionValue("c"), configuration);
      setServerAndPort(line.getOptionValues("s"),
        line.getOptionValue("p"),
        configuration);
      // Reference output is on unless -noref is given.
      setPrintReference(!line.hasOption("noref"), configuration);
      // All errors are printed when the option is given here or in the configuration file.
      setPrintAllErrors(line.hasOption("printAllErrors") || configuration.printAllErrors(), configuration);
      setContinueOnError(line.getOptionValue("continueOnError"), configuration);
      setRuntime(line.getOptionValue("rt"), configuration);
      setWarmUpCount(line.getOptionValue("warmUpCount"), configuration);
      setScoreOutputFile(line.getOptionValue("scoreOutputFile"), configuration);
      setTimeout(line.getOptionValue("timeout"), configuration);
      setTimeoutBetweenCalls(line.getOptionValue("callTimeout"), configuration);
      setRunCount(line.getOptionValue("rc"), configuration);
      setReportEntryCount(line.getOptionValue("reportEntryCount"), configuration);
      // -pr is applied after -r, so when both are given the -pr file is the report file that is
      // kept.
      setReportFile(line.getOptionValue("r"), configuration);
      setBenchmarkType(line.getOptionValue("b"), configuration);
      setPrintReport(line.getOptionValue("pr"), configuration);
      setBenchmarkThreads(line.getOptionValues("t"), configuration);
      setTestGroup(line.getOptionValue("testGroup"), configuration);
      setCLIUser(line.getOptionValue("cliUser"), configuration);
      setCLIPassword(line.getOptionValue("cliPassword"), configuration);
      setExternalInterfaceUser(line.getOptionValue("externalInterfaceUser"), configuration);
      setExternalInterfacePassword(line.getOptionValue("externalInterfacePassword"), configuration);
      setMinimumAllowedLogsCountInPercent(line.getOptionValue("minAllowedSystemLogPercent"), configuration);
      setComment(line.getOptionValue("comment"), configuration);
      setReportOutputPath(line.getOptionValue("reportOutputPath"), configuration);
      // A positive call count wins over runtime; for example, -rc 100 -rt 60 leaves runtime at 0.
      if (configuration.getCallCount() > 0) {
        configuration.setRuntime(0);
      }

      return configuration;
    }
    catch (VelnonexException e) {
      // A VelnonexException raised while building, for example from checkConfigFile, becomes exit
      // code -5.
      throw createIllegalArgumentExceptionWithExitCode(e.getMessage(), Benchmark.EXIT_CODE_BENCHMARK_CONFIG_FILE_MISSING);
    }
  }

  private static void setMinimumAllowedLogsCountInPercent(String value, BenchmarkConfiguration configuration) {
    // Like the other string setters below, an absent (null) or empty value leaves the
    // configuration unchanged.
    if (StringUtils.isNotEmpty(value)) {
      configuration.setMinimumAllowedLogsCountInPercent(value);
    }
  }

  private static void setExternalInterfaceUser(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      configuration.setExternalInterfaceUser(value);
    }
  }

  private static void setExternalInterfacePassword(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      configuration.setExternalInterfacePassword(value);
    }
  }

  private static void setComment(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      configuration.setComment(value);
    }
  }

  private static void setTestGroup(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      configuration.setTestGroup(value);
    }
  }

  private static void setCLIUser(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      configuration.setCLIUser(value);
    }
  }

  private static void setCLIPassword(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      configuration.setCLIPassword(value);
    }
  }

  private static void setPrintReport(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      // Names an existing report to print. It replaces any report file set by -r and switches on
      // print-existing mode.
      File reportFile = new File(value);
      configuration.setReportFile(reportFile);
      configuration.setPrintExistingReport(true);
    }
  }

  private static void setBenchmarkType(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      configuration.setBenchmarkTestType(value);
    }
  }

  private static void setReportFile(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      File reportFile = new File(value);
      // Walks up to the nearest path that already exists and checks it for write access. For
      // example, for "/data/new/report.xml" where only "/data" exists, "/data" is checked.
      while ((reportFile != null)
        && !reportFile.exists()) {
        reportFile = reportFile.getParentFile();
      }
      // The stored file is the full given path, not the ancestor that was checked.
      if ((reportFile == null)
        || !reportFile.canWrite()) {
        invalidArgumentValue("r", value);
      }

      configuration.setReportFile(new File(value));

    }
  }

  private static void setReportOutputPath(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      File reportOutDir = new File(value);
      // There is no walk-up here: a directory that does not exist yet fails canWrite and is
      // rejected.
      if (!reportOutDir.canWrite()) {
        invalidArgumentValue("reportOutputPath", value);
      }
      configuration.setReportOutputDir(reportOutDir);
    }
  }

  private static void setScoreOutputFile(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      File scoreOutputFile = new File(value);
      configuration.setScoreOutputFile(scoreOutputFile);
    }
  }

  private static void setRunCount(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      // The run count must be a positive integer; 0 is rejected.
      configuration.setCallCount(getIntegerValue(value, "rc"));
    }
  }

  /**
   * Parses a strictly positive int. For example, "5" gives 5, while "0", "-3" or "abc" throw an
   * IllegalArgumentException naming the option. The exception from the range check is not a
   * NumberFormatException, so the catch below does not swallow it.
   */
  private static int getIntegerValue(String value, String argument) {
    try {
      int intValue = Integer.parseInt(value);
      if (intValue <= 0) {
        invalidArgumentValue(argument, value);
      }
      return intValue;
    }
    catch (NumberFormatException e) {
      invalidArgumentValue(argument, value);
    }
    // invalidArgumentValue() always throws an exception that is
    // handled by the caller; the return is only needed to compile.
    return -1;
  }

  private static boolean getBooleanValue(String value) {
    // Only "true", ignoring case, gives true; for example, "yes" or "1" give false.
    return Boolean.parseBoolean(value);
  }

  private static void setReportEntryCount(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      configuration.setReportEntrySizes(getIntegerValue(value, "reportEntryCount"));
    }
  }

  private static void setTimeoutBetweenCalls(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      configuration.setTimeoutBetweenCalls(getIntegerValue(value, "callTimeout"));
    }
  }

  private static void setTimeout(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      configuration.setConnectionTimeout(getIntegerValue(value, "timeout"));
    }
  }

  private static void setWarmUpCount(String value, BenchmarkConfiguration configuration) {
    try {
      // Unlike the other numeric options, 0 is allowed and a missing value is fine. parseInt(null)
      // throws NumberFormatException, so no option (or text such as "abc") means warm-up is off.
      // "3" turns warm-up on with 3 calls, "0" leaves it off with a count of 0, and "-1" is
      // rejected.
      int warmUpCount = Integer.parseInt(value);
      if (warmUpCount < 0) {
        invalidArgumentValue("warmUpCount", value);
      }
      configuration.setWarmUpMode(warmUpCount > 0);
      configuration.setWarmUpCallCount(warmUpCount);
    }
    catch (NumberFormatException e) {
      configuration.setWarmUpMode(false);
    }
  }

  private static void setRuntime(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      try {
        // Applies the same positive-integer rule as getIntegerValue, checked inline.
        int runtime = Integer.parseInt(value);
        if (runtime <= 0) {
          invalidArgumentValue("rt", value);
        }
        configuration.setRuntime(runtime);
      }
      catch (NumberFormatException e) {
        invalidArgumentValue("rt", value);
      }
    }
  }

  private static void setPrintReference(boolean printReference, BenchmarkConfiguration configuration) {
    configuration.setPrintReference(printReference);
  }

  private static void setPrintAllErrors(boolean printReference, BenchmarkConfiguration configuration) {
    configuration.setPrintAllErrors(printReference);
  }

  private static void setContinueOnError(String value, BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(value)) {
      configuration.setContinueOnError(getBooleanValue(value));
    }
  }

  private static void setServerAndPort(String[] serversName,
    String serverPort, BenchmarkConfiguration configuration) {
    // Blank or missing server names are dropped; for example, -s a "" b keeps [a, b].
    List serversList = new ArrayList();
    if (serversName != null) {
      for (String serverName : serversName) {
        if (StringUtils.isNotEmpty(serverName)) {
          serversList.add(serverName);
        }
      }
    }
    if (StringUtils.isNotEmpty(serverPort)) {
      try {
        // The range check runs before the server check, so -p 70000 without -s reports an invalid
        // port rather than a missing server.
        int portNumber = Integer.parseInt(serverPort);
        if (!Range.between(MIN_PORT_NUMBER, MAX_PORT_NUMBER)
          .contains(portNumber)) {
          invalidArgumentValue("p", serverPort);
        }
        if (serversList.isEmpty()) {
          String errorMessage =
            "Error: found port [" + serverPort + "] but missing server name!";
          // Thrown inside the try but not a NumberFormatException, so it reaches the caller with
          // exit code -4.
          throw createIllegalArgumentExceptionWithExitCode(errorMessage, EXIT_CODE_MISSING_SERVER_NAME);
        }
        configuration.setServers(serversList, portNumber);
      }
      catch (NumberFormatException e) {
        invalidArgumentValue("p", serverPort);
      }
    }
    else {
      // Without a port, the servers are set through the overload that takes no port number.
      if (!serversList.isEmpty()) {
        configuration.setServers(serversList);
      }
    }
  }

  private static void setBenchmarkThreads(String[] values,
    BenchmarkConfiguration configuration) {
    if (values != null && values.length > 0) {
      // Values keep their command-line order and any duplicates; for example, -t 1 4 4 gives [1,
      // 4, 4], while -t 0 is rejected.
      List<Integer> threads = new ArrayList<Integer>(values.length);
      for (String value : values) {
        try {
          Integer thread = Integer.valueOf(value);
          if (thread.intValue() <= 0) {
            invalidArgumentValue("t", value);
          }
          threads.add(thread);
        }
        catch (NumberFormatException e) {
          invalidArgumentValue("t", value);
        }
      }
      configuration.setThreadsCount(threads);
    }
  }

  private static void setConfigurationFromFile(String configurationFile,
    BenchmarkConfiguration configuration) {
    if (StringUtils.isNotEmpty(configurationFile)) {
      try {
        // A VelnonexException while loading is printed and then reported as an invalid value for
        // -c.
        configuration.setConfigurationFile(configurationFile);
      }
      catch (VelnonexException e) {
        System.err.println(e.getMessage());
        invalidArgumentValue("c", configurationFile);
      }
    }
  }

  /**
   * Throws an {@link IllegalArgumentException} that the provided value is
   * not valid.
   * 
   * @param option the option that has been used for the value
   * @param value the invalid value given for the option
   * @throws IllegalArgumentException will always be thrown
   */
  private static void invalidArgumentValue(String option, String value)
    throws IllegalArgumentException {
    // For example, option p with value 70000 gives "Error: invalid value [70000] for option [p]!".
    String errorMessage =
      "Error: invalid value [" + value + "] for option [" + option + "]!";
    throw createIllegalArgumentExceptionWithExitCode(errorMessage, Benchmark.EXIT_CODE_INVALID_ARGUMENT);
  }

  private static IllegalArgumentException createIllegalArgumentExceptionWithExitCode(String errorMessage, int exitCode) {
    // The exit code travels as decimal text in the cause; main parses the cause's error key back
    // into a number for System.exit.
    return new IllegalArgumentException(errorMessage, new VelnonexException(String.valueOf(exitCode)));
  }
}
