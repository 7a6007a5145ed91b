/*
 * Round-trips spreadsheets between binary workbooks and XML through EngineRun. Workbooks are built
 * in memory with Apache POI and fed to XLSXMLAdapter, or to XLSXAdapter in xlsx2xml mode. The
 * resulting XML is either checked with dom4j XPath or turned back into a workbook, through
 * XMLXLSAdapter or xml2xlsx, which POI reads again. Sheet name, text with an ampersand and a
 * number must survive both ways. Two further tests cover a decimal written without an exponent and
 * a bottom border that has no colour.
 */
package com.velnonex.ibis.plugins.xls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import com.velnonex.ibis.plugins.xlsx.XLSXAdapter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/** XLS-XML and XML-XLS: a workbook made with POI to XML and back. */
class XLSAdaptersTest {

    @Test
    void workbookToXmlAndBack() throws Exception {
        // HSSFWorkbook writes the older binary .xls format. try-with-resources closes the workbook
        // after write, and the bytes stay in xls.
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        try (Workbook wb = new HSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Orders");
            Row row = sheet.createRow(0);
            // The ampersand is plain text in the cell, must be escaped in the XML, and must come
            // back as the same text.
            row.createCell(0).setCellValue("Anna & Co");
            row.createCell(1).setCellValue(42);
            // A second row with a single cell checks that rows are kept apart on the way back.
            sheet.createRow(1).createCell(0).setCellValue("Bob");
            wb.write(xls);
        }
        // Null is passed for the workflow variables. The workbook bytes are the input, and the
        // output is read as text.
        String xml = EngineRun.run(XLSXMLAdapter.class, new IBISPropertyHandler(), null, xls.toByteArray()).text();
        // local-name() ignores whatever namespace the adapter puts on Row and Cell.
        // normalize-space trims the whitespace around the cell text.
        assertEquals("Anna & Co", DocumentHelper.parseText(xml).valueOf("normalize-space(//*[local-name()='Row'][1]/*[local-name()='Cell'][1])"));
        // The result is binary, so output.toByteArray() takes the raw bytes instead of text.
        byte[] back = EngineRun.run(XMLXLSAdapter.class, new IBISPropertyHandler(), null, xml.getBytes("UTF-8")).output.toByteArray();
        // WorkbookFactory detects the format from the bytes, so the test does not assume which
        // workbook kind XMLXLSAdapter writes.
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(back))) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("Orders", sheet.getSheetName());
            assertEquals("Anna & Co", sheet.getRow(0).getCell(0).getStringCellValue());
            // The cell value is a double. The int 42 widens, so assertEquals(double, double)
            // compares it with 42.0.
            assertEquals(42, sheet.getRow(0).getCell(1).getNumericCellValue());
            assertEquals("Bob", sheet.getRow(1).getCell(0).getStringCellValue());
        }
        // Bytes that are not a workbook must raise some exception.
        assertThrows(Exception.class, () -> EngineRun.run(XLSXMLAdapter.class, new IBISPropertyHandler(), null, "no workbook".getBytes("UTF-8")));
    }

    @Test
    void xlsxArchiveToXmlAndBack() throws Exception {
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (Workbook wb = new XSSFWorkbook()) {
            // XSSFWorkbook writes the zipped .xlsx format.
            wb.createSheet("Orders").createRow(0).createCell(0).setCellValue("Anna & Co");
            wb.write(xlsx);
        }
        IBISPropertyHandler module = new IBISPropertyHandler();
        // The type property selects the direction on the same module object: xlsx2xml here,
        // xml2xlsx below.
        module.setProperty("type", "xlsx2xml");
        String xml = EngineRun.run(XLSXAdapter.class, module, null, xlsx.toByteArray()).text();
        // In the raw XML text the ampersand appears escaped as &amp;.
        assertTrue(xml.contains("Anna &amp; Co"), xml);
        module.setProperty("type", "xml2xlsx");
        byte[] back = EngineRun.run(XLSXAdapter.class, module, null, xml.getBytes("UTF-8")).output.toByteArray();
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(back))) {
            assertEquals("Anna & Co", wb.getSheet("Orders").getRow(0).getCell(0).getStringCellValue());
        }
    }

    @Test
    void decimalNumberWithoutFractionSeparatorOptionUsesTheDot() throws Exception {
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        try (Workbook wb = new HSSFWorkbook()) {
            // 1234.5 has a fractional part, so the test shows how a non-integer number is written.
            wb.createSheet("Orders").createRow(0).createCell(0).setCellValue(1234.5);
            wb.write(xls);
        }
        IBISPropertyHandler module = new IBISPropertyHandler();
        // With exponentialRepresentation off and no fraction separator option set, the expected
        // text is 1234.5 with a dot as separator.
        module.setProperty("exponentialRepresentation", false);
        String xml = EngineRun.run(XLSXMLAdapter.class, module, null, xls.toByteArray()).text();
        assertEquals("1234.5", DocumentHelper.parseText(xml).valueOf("normalize-space(//*[local-name()='Data'])"));
    }

    @Test
    void xlsxBorderWithoutColourIsConverted() throws Exception {
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (Workbook wb = new XSSFWorkbook()) {
            Cell cell = wb.createSheet("Orders").createRow(0).createCell(0);
            cell.setCellValue("Anna");
            // A thin bottom border is set but no border colour is given, which is the case the
            // test name covers.
            CellStyle style = wb.createCellStyle();
            style.setBorderBottom(BorderStyle.THIN);
            cell.setCellStyle(style);
            wb.write(xlsx);
        }
        IBISPropertyHandler module = new IBISPropertyHandler();
        // The processor property selects POI500XLSX. The only expectation is that the cell text
        // Anna still comes out.
        module.setProperty("processor", "POI500XLSX");
        String xml = EngineRun.run(XLSXMLAdapter.class, module, null, xlsx.toByteArray()).text();
        assertEquals("Anna", DocumentHelper.parseText(xml).valueOf("normalize-space(//*[local-name()='Data'])"));
    }
}
