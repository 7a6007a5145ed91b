/*
 * Picks an importer from the file name's extension, compared case-insensitively. Names ending in
 * .xml get the XML importer, names ending in .csv get the CSV importer, and any other name throws.
 * Only the name is checked, never the file's content.
 */
package com.velnonex.ibis.plugins.csv.ui.imports;

import com.velnonex.ibis.plugins.csv.core.CSVAdapterModel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;

public class FieldValueImporterFactory {

    public static FieldValueImporter createImporter(final File file, final CSVAdapterModel model,
        final String moduleName) throws VelnonexException {
        // XML is tested first, so a name ending in .xml always takes this branch.
        if (isXmlFile(file)) {
            return new XmlFieldValueImporter(file, model, moduleName);
        } else if (isCsvFile(file)) {
            return new CsvFieldValueImporter(file, model);
        }
        // A null file also ends here, because hasFileExtension returns false for it.
        throw new VelnonexException("Unsupported file type chosen!");
    }

    private static boolean isCsvFile(final File file) {
        final String fileExtension = ".csv";
        return hasFileExtension(file, fileExtension);
    }

    private static boolean isXmlFile(final File file) {
        final String fileExtension = ".xml";
        return hasFileExtension(file, fileExtension);
    }

    private static boolean hasFileExtension(final File file, final String fileExtension) {
        if (file != null && StringUtil.isSet(fileExtension)) {
            // Lower-casing both sides makes DATA.CSV match .csv.
            final String fileName = file.getName().toLowerCase();
            return fileName.endsWith(fileExtension.toLowerCase());
        }
        return false;
    }

}
