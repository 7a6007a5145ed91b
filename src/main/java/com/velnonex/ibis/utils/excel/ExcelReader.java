/*
 * Reads one named sheet of a spreadsheet file into a list of rows, each a list of cell texts. The
 * workbook is opened on every call and closed before returning. Each cell goes through a formatter
 * with a formula evaluator, so formula cells give their computed value as displayed text. A
 * missing sheet and an I/O failure both end in a VelnonexException.
 */
package com.velnonex.ibis.utils.excel;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {

    private final File excelFile;

    public ExcelReader(File excelFile) {
        this.excelFile = excelFile;
    }

    public List<List<String>> getExcelSheetValues(final String excelSheetName) throws VelnonexException {
        try (Workbook workbook = WorkbookFactory.create(this.excelFile)) {
            // getSheet returns null for an unknown name, which is turned into an VelnonexException
            // naming the sheet.
            final Sheet sheet = Optional.ofNullable(workbook.getSheet(excelSheetName))
                    .orElseThrow(() -> {
                        final String message = String.format("Sheet with name %s not found in excel document.", excelSheetName);
                        return new VelnonexException(message);
                    });
            final DataFormatter formatter = new DataFormatter();
            final FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            // The sheet and row iterators skip rows and cells that were never created, so inner
            // lists can differ in length and values after a gap shift left; both levels of list
            // are unmodifiable.
            return StreamSupport.stream(sheet.spliterator(), false)
                    .map(row -> StreamSupport.stream(row.spliterator(), false)
                            .map(cell -> formatter.formatCellValue(cell, evaluator))
                            .collect(Collectors.toUnmodifiableList())
                    )
                    .collect(Collectors.toUnmodifiableList());
        } catch (IOException e) {
            throw new VelnonexException("Error accessing excel document.", e);
        }
    }

}
