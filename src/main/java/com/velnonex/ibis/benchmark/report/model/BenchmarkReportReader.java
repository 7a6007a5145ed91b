/*
 * Reads a benchmark report file into a dom4j document, binds it to a BenchmarkReport tree and
 * keeps that tree for getReport.
 */
package com.velnonex.ibis.benchmark.report.model;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.JAXBUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;

import org.dom4j.Document;

public class BenchmarkReportReader {
	
    private final BenchmarkReport report;

    public BenchmarkReportReader(final File benchmarkReportFile) throws VelnonexException {
        final Document document = XmlUtil.getDocumentThrowing(benchmarkReportFile);
        // Both steps run in the constructor, so a VelnonexException from either one stops
        // construction rather than surfacing later in getReport.
        report = JAXBUtil.deserializeDom4JDocumentToObject(document, BenchmarkReport.class);
    }

    public BenchmarkReport getReport() {
        return report;
    }

}
