/*
 * Tests the benchmark tool's command-line configuration and its report handling on copies of the
 * reference report shipped as a resource. The run-report test adds one run to that report and
 * renders its HTML. It then feeds the intermediate file this leaves to the --reports and
 * --buildindexes modes of Benchmark.main. The last test checks that saveXmlReport leaves a report
 * untouched when it has nothing to save.
 */
package com.velnonex.ibis.benchmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.benchmark.report.ReportHandler;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BenchmarkTest {

    /** --printAllErrors switches the printing of all errors on; without it they are not printed. */
    @Test
    void printAllErrorsOptionPrintsAllErrors() {
        assertTrue(Benchmark.createConfiguration(new String[] {"--printAllErrors"}).printAllErrors());
        assertTrue(!Benchmark.createConfiguration(new String[0]).printAllErrors());
    }

    /** A report holding a run of group "g1" besides the shipped reference: the run's HTML report, then the trend page. */
    @Test
    void runReportAndTrendPageOfPastReports(@TempDir Path dir) throws Exception {
        String ref;
        try (InputStream in = BenchmarkConfiguration.class.getClassLoader().getResourceAsStream(BenchmarkConfiguration.DEFAULT_REFERENCE_REPORT_FILE)) {
            ref = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Cuts out the reference's test elements, from the first indented ServerTest element up to
        // the closing root tag; this is the block copied for the new run.
        String refTest = ref.substring(ref.indexOf("  <ServerTest"), ref.indexOf("</BenchmarkReport>"));
        // The copy differs from the reference in server name, group, start value and run count, so
        // the HTML can be shown to hold the run (srv1, 7200) and not only the reference.
        String run = refTest.replace("benchmarkReferenceServer", "srv1").replace("testGroupName=\"\"", "testGroupName=\"g1\"")
                .replace("1262304000000", "1700000000000").replace("runs=\"6000\"", "runs=\"7200\"");
        File report = dir.resolve("report.xml").toFile();
        // The run's tests go in front of the reference's, inside the same root element.
        Files.writeString(report.toPath(), ref.replace(refTest, run + refTest));

        BenchmarkConfiguration configuration = new BenchmarkConfiguration();
        configuration.setReportFile(report);
        new ReportHandler(configuration).saveHTMLReport("g1", false);

        // saveHTMLReport writes a benchmark folder with the HTML and an intermediate XML next to
        // report.xml; the asserts read both paths.
        String html = Files.readString(dir.resolve("benchmark/report.xml.html"));
        assertTrue(html.contains("BT_Http_Scenario1") && html.contains("7200") && html.contains("srv1"), html);
        assertTrue(Files.exists(dir.resolve("report.xml.intermediate.xml")));

        Path past = Files.createDirectory(dir.resolve("past"));
        // The --reports mode reads every report in the given folder and writes its trend page into
        // that same folder.
        Files.copy(dir.resolve("report.xml.intermediate.xml"), past.resolve("run1.xml"));
        Benchmark.main(new String[] {"--reports", past.toString()});
        String trends = Files.readString(past.resolve("benchmarkReportTrends.xml.html"));
        assertTrue(trends.contains("g1") && trends.contains("106"), trends);

        // --buildindexes prints to System.out, so the output is captured, and the original stream
        // is put back in finally even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Benchmark.main(new String[] {"--buildindexes", past.toString()});
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString(StandardCharsets.UTF_8).contains("Change in index with base value : 6"), buf.toString(StandardCharsets.UTF_8));
    }

    /** A run with no entries to save (entry count 0, no reference test in the report): the report file keeps its content. */
    @Test
    void reportThatCannotBeSavedIsLeftAsItWas(@TempDir Path dir) throws Exception {
        String report;
        try (InputStream in = BenchmarkConfiguration.class.getClassLoader().getResourceAsStream(BenchmarkConfiguration.DEFAULT_REFERENCE_REPORT_FILE)) {
            report = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("benchmarkReferenceServer", "srv1");
        }
        File file = dir.resolve("report.xml").toFile();
        Files.writeString(file.toPath(), report);

        BenchmarkConfiguration configuration = new BenchmarkConfiguration();
        configuration.setReportFile(file);
        // With an entry size of 0 the handler has no entries to write; the assert compares the
        // file with the text written before.
        configuration.setReportEntrySizes(0);
        new ReportHandler(configuration).saveXmlReport();

        assertEquals(report, Files.readString(file.toPath()));
    }
}
