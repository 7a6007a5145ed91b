/*
 * Reads at most the first 10000 bytes of a CSV file, decodes them with the model's encoding,
 * splits the text on the model's record delimiter and treats the first row as the header. The
 * header is split on the field delimiter, and each token loses a leading byte order mark and, when
 * a text qualifier is set, its surrounding qualifiers. Each non-empty name then replaces the
 * model's field values. An empty read leaves the model untouched, and a malformed header throws
 * before the model is cleared.
 */
package com.velnonex.ibis.plugins.csv.ui.imports;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.plugins.csv.core.CSVAdapterModel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CsvFieldValueImporter implements FieldValueImporter {

    /**
     * Only this many bytes are read from the start of the file, so a header line longer than this
     * is cut off.
     */
    private static final int MAX_FIRST_LINE_LENGTH = 10000;

    private final CSVAdapterModel model;
    private final File file;

    public CsvFieldValueImporter(File file, CSVAdapterModel model) {
        this.file = file;
        this.model = model;
    }

    @Override
    public void importFieldValues() throws VelnonexException {
        final String line = readFileContent();
        // When nothing was decoded, return before clearFieldValues so the model keeps the fields
        // it already has.
        if (StringUtil.isNotSet(line)) {
            return;
        }

        final List<String> rows = splitIntoRows(line);
        final List<String> fields = extractFields(rows);

        // Cleared only after both parsing steps succeeded, so a format error never leaves the
        // model empty.
        model.clearFieldValues();

        for (final String field : fields) {
            // A qualified empty token such as "" yields an empty name, which is skipped here.
            if (StringUtil.isSet(field)) {
                model.addFieldValue(field);
            }
        }
    }

    private List<String> extractFields(List<String> rows) throws VelnonexException {
        // Only the first row is tokenized, since it holds the field names. StringTokenizer treats
        // each character of the delimiter string as a delimiter and merges runs of them, so a,,b
        // gives two tokens, not three.
        final StringTokenizer st = new StringTokenizer(rows.get(0), StringUtil.stripSlashes(model.getFieldDelimiter()));
        final String textQualifier = StringUtil.stripSlashes(model.getTextQualifier());
        final List<String> fields = new ArrayList<String>();

        while (st.hasMoreTokens()) {
            String field = st.nextToken().trim();

            // The byte order mark is removed after trim, because trim does not strip U+FEFF.
            field = field.startsWith("\uFEFF") ? field.substring(1) : field;
            if (!textQualifier.isEmpty()) {
                final int qualifierLength = textQualifier.length();
                // With qualifier " the token "Name" becomes Name; an unqualified token such as
                // Name fails this test and throws.
                if (field.indexOf(textQualifier) == 0 &&
                    field.lastIndexOf(textQualifier) == field.length() - qualifierLength) {

                    fields.add(field.substring(qualifierLength, field.length() - qualifierLength).trim());
                } else {
                    throw new VelnonexException("CSVXMLAdapterDialogCSVFileWrongFormat");
                }
            } else {
                fields.add(field);
            }
        }
        return fields;
    }

    private List<String> splitIntoRows(String line) throws VelnonexException {
        final String needle = StringUtil.stripSlashes(model.getRecordDelimiter());
        final List<String> rows = StringUtil.explode(needle, line);
        if (rows.isEmpty()) {
            throw new VelnonexException("CSVXMLAdapterDialogCSVFileWrongFormat");
        }
        return rows;
    }

    private String readFileContent() throws VelnonexException {
        long content = MAX_FIRST_LINE_LENGTH;

        // Reads min(file length, MAX_FIRST_LINE_LENGTH) bytes.
        if (file.length() < MAX_FIRST_LINE_LENGTH) {
            content = file.length();
        }

        final byte[] firstLine = FileUtil.readBytesFromFile(file, content);

        if (firstLine.length != 0) {
            try {
                return new String(firstLine, model.getEncoding());
            }
            catch (final UnsupportedEncodingException e) {
                throw new VelnonexException("CSVXMLAdapterDialogCSVFileNotReadable", e);
            }
        }
        return "";
    }
}
