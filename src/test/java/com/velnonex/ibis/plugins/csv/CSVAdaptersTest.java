/*
 * Runs the CSV adapters through EngineRun with ISO-8859-1 input and output, then checks them by
 * parsing the XML they write or by comparing the CSV text. The field-list adapters share one
 * two-field configuration from fields(), and the CSV-XML output is fed back into XML-CSV.
 * CSVAdapter is driven by csv.Type, and one module is reused for both directions. The last test
 * saves a CSVAdapterModel to properties and reloads it.
 */
package com.velnonex.ibis.plugins.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.csv.core.CSVAdapterModel;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/** CSV-XML and XML-CSV (field list adapters) and the CSV adapter, both directions. */
class CSVAdaptersTest {

    /**
     * Bytes in and text out both use ISO-8859-1, so each character maps to one byte and back
     * unchanged.
     */
    private static String run(Class<?> adapter, IBISPropertyHandler module, String input) throws Exception {
        return EngineRun.run(adapter, module, null, input.getBytes(StandardCharsets.ISO_8859_1)).output.toString("ISO-8859-1");
    }

    private static IBISPropertyHandler fields() {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty("AdapterName", "Orders");
        module.setProperty("SegmentName", "Order");
        module.setProperty("FieldDelimiter", ";");
        // In the Java string this is a backslash followed by n, left for the adapter to read as a
        // line break.
        module.setProperty("RecordDelimiter", "\\n");
        module.setProperty("TextQualifier", "\"");
        module.setProperty("field.0.name", "Id");
        module.setProperty("field.1.name", "Name");
        return module;
    }

    @Test
    void csvXmlAndXmlCsvAdapters() throws Exception {
        // The second record quotes its name, so the semicolon inside it stays part of the field.
        String xml = run(IBISCSVXMLAdapter.class, fields(), "1;Anna\n2;\"B;ob\"\n");
        Document doc = DocumentHelper.parseText(xml);
        assertEquals("Orders", doc.getRootElement().getName());
        assertEquals("B;ob", doc.valueOf("/Orders/Order[Id='2']/Name"));
        // XML-CSV wraps every field in the qualifier and writes no record delimiter after the last
        // record; carriage returns are removed so that only the line breaks are compared.
        assertEquals("\"1\";\"Anna\"\n\"2\";\"B;ob\"", run(IBISXMLCSVAdapter.class, fields(), xml).replace("\r", ""));

        // A record with three fields against the two-field list must fail.
        assertThrows(Exception.class, () -> run(IBISCSVXMLAdapter.class, fields(), "1;Anna;too many\n"));
    }

    /** XML with a UTF-8 byte order mark converts to CSV in the default single-byte encoding with nothing before the first field. */
    @Test
    void xmlCsvAdapterOfXmlWithByteOrderMark() throws Exception {
        // Sent through ISO-8859-1, these three characters become the three bytes of the UTF-8 byte
        // order mark, ahead of the root element.
        String xml = "\u00ef\u00bb\u00bf<Orders><Order><Id>1</Id><Name>Anna</Name></Order></Orders>";
        assertEquals("\"1\";\"Anna\"", run(IBISXMLCSVAdapter.class, fields(), xml).replace("\r", "").trim());
    }

    @Test
    void csvAdapterBothWays() throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty("csv.Type", "csv2xml");
        module.setProperty("csv.ColumnNames", "true");
        // With column names on, the first line names the cells instead of becoming a row, so
        // Row[2] below is the second data line.
        String xml = run(CSVAdapter.class, module, "id;name\r\n1;Anna\r\n2;\"B;ob\"\r\n");
        assertEquals("B;ob", DocumentHelper.parseText(xml).valueOf("/CSV/Row[2]/Cell[@name='name']"));

        module.setProperty("csv.Type", "xml2csv");
        // The same module run the other way: only the field that holds the delimiter is quoted,
        // and every row, including the last, ends in CRLF.
        assertEquals("1;Anna\r\n2;\"B;ob\"\r\n", run(CSVAdapter.class, module, xml));
        // An unclosed element is not accepted.
        assertThrows(Exception.class, () -> run(CSVAdapter.class, module, "<CSV><Row>"));
    }

    /** xml2csv takes indented XML: the line breaks and spaces between the elements make no cells. */
    @Test
    void xml2csvOfIndentedXml() throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty("csv.Type", "xml2csv");
        // The empty third Cell still counts as a cell, which gives the trailing semicolon.
        assertEquals("1;Anna;\r\n", run(CSVAdapter.class, module,
                "<CSV>\n  <Row>\n    <Cell>1</Cell>\n    <Cell>Anna</Cell>\n    <Cell/>\n  </Row>\n</CSV>\n"));
    }
    /** Fields replaced after loading are saved as the new list alone: no removed field or old escape flag comes back. */
    @Test
    void replacedFieldsAreSavedWithoutTheLoadedOnes() {
        IBISPropertyHandler module = fields();
        module.setProperty("field.0.escape", "true");
        CSVAdapterModel model = new CSVAdapterModel(module);
        // Clearing drops the loaded fields, Id and Name together with Id's escape flag, before
        // Code is added.
        model.clearFieldValues();
        model.addFieldValue("Code");

        // Reloading from toPropertyHandler shows what a save keeps: one field, Code, at index 0
        // and not escaped.
        CSVAdapterModel saved = new CSVAdapterModel(model.toPropertyHandler());
        assertEquals(1, saved.getFieldCount());
        assertEquals("Code", saved.getFieldValue(0));
        assertFalse(saved.isEscaped(0));
    }
}
