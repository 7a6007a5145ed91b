/*
 * Declares a public class that has no members.
 */
package com.velnonex.ibis.benchmark.report.output;

public class BenchmarkReportPrinter {
}
