/*
 * Export flattens each label into rows through toRows, and import rebuilds labels from rows
 * through fromRows, so the Excel and CSV paths differ only in how rows are written and read. The
 * XML path builds and reads dom4j elements directly. Labels are created as LabelDefinitionImpl and
 * LabelValueImpl of LabelHelper. Languages come from the caller's list followed by any further
 * languages found on the labels, so every language a label holds gets a column.
 */
package com.velnonex.ibis.server.utils.multilanguage;

import com.velnonex.ibis.server.utils.multilanguage.LabelHelper.LabelDefinitionImpl;
import com.velnonex.ibis.server.utils.multilanguage.LabelHelper.LabelValueImpl;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Writes label definitions to a table (an Excel sheet or CSV) or to the XML of the configuration
 * plugin for translation, and reads the edited result back. Each label carries its texts twice:
 * as they were exported (the old values, which identify the label on import) and as edited (the
 * new values). Table layout: Owner, Object, Type, Default, one column per language, then the
 * exported texts in the same order under "original:"-prefixed headers. A missing original column
 * reads as unchanged.
 */
public class LabelExportImportHandler {

    private static final String OWNER = "Owner";
    private static final String OBJECT = "Object";
    private static final String TYPE = "Type";
    private static final String DEFAULT = "Default";
    private static final String ORIGINAL = "original:";

    /**
     * Labels read from the XML, by their old values key, and the objects (task modules) they
     * belong to, with their owners.
     */
    public static class ImportData {
        /**
         * Keyed by getOldValuesKey, so two labels with the same old values collapse into the one
         * read last.
         */
        public final Map<String, LabelDefinition> labels = new HashMap<String, LabelDefinition>();
        /**
         * Insertion-ordered, so objects come back in document order; a repeated object name keeps
         * its first position but takes the later owner.
         */
        public final Map<String, String> objects = new LinkedHashMap<String, String>();
    }

    /** As an Excel (.xls) sheet. */
    public void exportLabels2Excel(List<LabelDefinition> labels, List<String> languages, OutputStream out) throws IOException {
        // try-with-resources closes the workbook; the output stream is only flushed afterwards.
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Labels");
            List<List<String>> rows = toRows(labels, languages);
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows.get(r).size(); c++) {
                    // Every cell is written as a string, so texts that look like numbers keep
                    // their exact characters.
                    row.createCell(c).setCellValue(rows.get(r).get(c));
                }
            }
            workbook.write(out);
        }
        out.flush();
    }

    /** As CSV (UTF-8) with the given separator. */
    public void exportLabels2Excel(List<LabelDefinition> labels, List<String> languages, OutputStream out, String separator) throws IOException {
        // The writer is only flushed, never closed, so the output stream stays open.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        CSVPrinter printer = new CSVPrinter(writer, csvFormat(separator));
        for (List<String> row : toRows(labels, languages)) {
            printer.printRecord(row);
        }
        printer.flush();
    }

    /** From an Excel (.xls) sheet as written by {@link #exportLabels2Excel(List, List, OutputStream)}. */
    public List<LabelDefinition> importLabelsFromExcel(InputStream in) throws VelnonexException {
        List<List<String>> rows = new ArrayList<List<String>>();
        DataFormatter formatter = new DataFormatter();
        // Only the first sheet is read, row by row in sheet order.
        try (HSSFWorkbook workbook = new HSSFWorkbook(in)) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<String>();
                // getLastCellNum is one past the last cell, or -1 for a row without cells, so c
                // covers every column up to it. Gaps become empty strings so column positions stay
                // aligned with the header.
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    // DataFormatter returns the text as Excel displays it, so a numeric cell reads
                    // as its shown digits rather than as a double.
                    cells.add(cell == null ? "" : formatter.formatCellValue(cell));
                }
                rows.add(cells);
            }
        } catch (IOException e) {
            throw new VelnonexException("Can not read the label sheet: " + e, e);
        }
        return fromRows(rows);
    }

    /** From CSV (UTF-8) as written by {@link #exportLabels2Excel(List, List, OutputStream, String)}. */
    public List<LabelDefinition> importLabelsFromExcel(InputStream in, String separator) throws VelnonexException {
        List<List<String>> rows = new ArrayList<List<String>>();
        try {
            // Every record becomes a row, including the header, so fromRows sees the same layout
            // as it does for Excel.
            CSVParser parser = CSVParser.parse(new InputStreamReader(in, StandardCharsets.UTF_8), csvFormat(separator));
            for (CSVRecord record : parser) {
                List<String> cells = new ArrayList<String>();
                // Record lengths are kept as read; cells beyond a short row read as empty later
                // through cell().
                record.forEach(cells::add);
                rows.add(cells);
            }
        } catch (IOException e) {
            throw new VelnonexException("Can not read the label file: " + e, e);
        }
        return fromRows(rows);
    }

    /**
     * Root element rootName with one objectName element (attributes name and owner) per object
     * key; each label is a "Text" element with its type, a "Default" element and one "Language"
     * element per language, each holding the text and its exported value as "original".
     */
    public Document exportLabels2ConfigurationPluginBasedXML(List<LabelDefinition> labels, List<String> languages,
            String rootName, String objectName) {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement(rootName);
        Map<String, Element> objectElements = new HashMap<String, Element>();
        for (LabelDefinition label : labels) {
            Element objectElement = objectElements.get(label.getObjectKey());
            if (objectElement == null) {
                // An object element is created the first time its key is seen, so labels of one
                // object are grouped under one element even when the list interleaves objects. The
                // owner comes from that first label.
                objectElement = root.addElement(objectName).addAttribute("name", label.getObjectKey()).addAttribute("owner", label.getOwner());
                objectElements.put(label.getObjectKey(), objectElement);
            }
            Element text = objectElement.addElement("Text").addAttribute("type", label.getComponentType());
            addValue(text.addElement(DEFAULT), label.getDefaultLabelValue());
            // Every label uses the same language order, and languages the label lacks are skipped.
            for (String language : allLanguages(labels, languages)) {
                LabelValue value = label.getLabelValue(language);
                if (value != null) {
                    addValue(text.addElement("Language").addAttribute("name", language), value);
                }
            }
        }
        return document;
    }

    /**
     * Reads the first rootName element of the XML, as written by
     * {@link #exportLabels2ConfigurationPluginBasedXML}. An object without owner is taken to
     * belong to currentUserOrGroup.
     */
    public ImportData importLabelsFromXML(String xml, String rootName, String objectName, String currentUserOrGroup) throws VelnonexException {
        Document document;
        try {
            document = DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            throw new VelnonexException("Can not parse the labels: " + e, e);
        }
        // Example: with rootName Labels, a document rooted at Labels is used directly; otherwise
        // the first Labels element anywhere in it is found by XPath.
        Element root = rootName.equals(document.getRootElement().getName())
                ? document.getRootElement() : (Element) document.selectSingleNode("//" + rootName);
        if (root == null) {
            throw new VelnonexException("No " + rootName + " element in the labels");
        }
        ImportData data = new ImportData();
        for (Element objectElement : root.elements(objectName)) {
            String name = objectElement.attributeValue("name");
            // Example: an object element without an owner attribute, imported for user u1, is
            // stored with owner u1.
            String owner = objectElement.attributeValue("owner", currentUserOrGroup);
            data.objects.put(name, owner);
            for (Element text : objectElement.elements("Text")) {
                // A Text without a Default element gets a null default value from readValue.
                LabelDefinition label = new LabelDefinitionImpl(owner, name, text.attributeValue("type"), readValue(text.element(DEFAULT)));
                for (Element language : text.elements("Language")) {
                    label.addLableValue(readValue(language), language.attributeValue("name"));
                }
                data.labels.put(label.getOldValuesKey(), label);
            }
        }
        return data;
    }

    /**
     * A null value writes nothing. The old value goes into the original attribute and the new
     * value into the text, so either may be absent.
     */
    private static void addValue(Element element, LabelValue value) {
        if (value != null) {
            if (value.getOldValue() != null) {
                element.addAttribute("original", value.getOldValue());
            }
            if (value.getNewValue() != null) {
                element.setText(value.getNewValue());
            }
        }
    }

    private static LabelValue readValue(Element element) {
        if (element == null) {
            return null;
        }
        // Without an original attribute the old value equals the text, so such an element counts
        // as unchanged.
        return new LabelValueImpl(element.attributeValue("original", element.getText()), element.getText());
    }

    private static CSVFormat csvFormat(String separator) {
        // Only the delimiter differs from Commons CSV's DEFAULT format, so quoting follows that
        // format's rules.
        return CSVFormat.DEFAULT.builder().setDelimiter(separator).build();
    }

    /** The given languages in their order, then the other languages of the labels, sorted. */
    private static List<String> allLanguages(List<LabelDefinition> labels, List<String> languages) {
        // Example: given [de, en] and labels holding en, fr and es, the result is [de, en, es,
        // fr].
        List<String> all = new ArrayList<String>(languages);
        TreeSet<String> more = new TreeSet<String>();
        for (LabelDefinition label : labels) {
            more.addAll(label.getLableValues().keySet());
        }
        // Removing the given languages lists each of them only once, even when the labels also
        // hold them.
        more.removeAll(all);
        all.addAll(more);
        return all;
    }

    private static List<List<String>> toRows(List<LabelDefinition> labels, List<String> languages) {
        List<String> allLanguages = allLanguages(labels, languages);
        List<List<String>> rows = new ArrayList<List<String>>();
        // Example header for languages de and en: Owner, Object, Type, Default, de, en,
        // original:Default, original:de, original:en.
        List<String> header = new ArrayList<String>(List.of(OWNER, OBJECT, TYPE, DEFAULT));
        header.addAll(allLanguages);
        header.add(ORIGINAL + DEFAULT);
        for (String language : allLanguages) {
            header.add(ORIGINAL + language);
        }
        rows.add(header);
        for (LabelDefinition label : labels) {
            // A null owner, object or type becomes an empty cell.
            List<String> newValues = new ArrayList<String>(List.of(text(label.getOwner()), text(label.getObjectKey()), text(label.getComponentType())));
            List<String> oldValues = new ArrayList<String>();
            List<LabelValue> values = new ArrayList<LabelValue>();
            // The default value comes first, so the new and old halves follow the same order as
            // the header.
            values.add(label.getDefaultLabelValue());
            for (String language : allLanguages) {
                values.add(label.getLabelValue(language));
            }
            for (LabelValue value : values) {
                // A language the label lacks leaves an empty cell in both halves, keeping every
                // row as wide as the header.
                newValues.add(value == null ? "" : text(value.getNewValue()));
                oldValues.add(value == null ? "" : text(value.getOldValue()));
            }
            // The old values follow all the new values, matching the original: columns of the
            // header.
            newValues.addAll(oldValues);
            rows.add(newValues);
        }
        return rows;
    }

    private static List<LabelDefinition> fromRows(List<List<String>> rows) throws VelnonexException {
        List<LabelDefinition> labels = new ArrayList<LabelDefinition>();
        if (rows.isEmpty()) {
            return labels;
        }
        List<String> header = rows.get(0);
        // Only the first three headers are checked; the Default and original: columns are found by
        // name through value().
        if (header.size() < 4 || !OWNER.equals(header.get(0)) || !OBJECT.equals(header.get(1)) || !TYPE.equals(header.get(2))) {
            throw new VelnonexException("Not a label table: the first columns must be " + OWNER + ", " + OBJECT + ", " + TYPE);
        }
        for (List<String> row : rows.subList(1, rows.size())) {
            // Rows without an object key, such as blank trailing rows, are skipped.
            if (cell(row, 1).isEmpty()) {
                continue;
            }
            LabelDefinition label = new LabelDefinitionImpl(cell(row, 0), cell(row, 1), cell(row, 2), value(header, row, DEFAULT));
            // Starts after the fourth column. The original: columns are read through value()
            // rather than as languages, and empty headers are ignored.
            for (int c = 4; c < header.size(); c++) {
                String language = header.get(c);
                if (!language.startsWith(ORIGINAL) && !language.isEmpty()) {
                    LabelValue value = value(header, row, language);
                    // A language is added only if it has an old or a new text; two empty cells
                    // mean the label had no text in that language.
                    if (!value.getOldValue().isEmpty() || !value.getNewValue().isEmpty()) {
                        label.addLableValue(value, language);
                    }
                }
            }
            labels.add(label);
        }
        return labels;
    }

    private static LabelValue value(List<String> header, List<String> row, String column) {
        // A missing column gives index -1, which cell() turns into an empty string.
        String newValue = cell(row, header.indexOf(column));
        int original = header.indexOf(ORIGINAL + column);
        // Example: the header has de but no original:de, and the de cell holds Hallo. Both the old
        // and new values are Hallo, so the text reads as unchanged.
        return new LabelValueImpl(original < 0 ? newValue : cell(row, original), newValue);
    }

    private static String cell(List<String> row, int index) {
        // Returns an empty string for negative or past-the-end indexes and for null cells, so
        // short rows and missing columns never throw.
        return index >= 0 && index < row.size() && row.get(index) != null ? row.get(index) : "";
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
