package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.ExcelFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.excel.ExcelWriter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Optional;

import javax.swing.JFileChooser;

/** Abstract Action for exporting table rows to a Excel-File
 * 
 *
 */
public abstract class ExportRowsToExcelAction extends AbstractToolsetAction {

    private final transient BaseTableResourceBundle bundle = new BaseTableResourceBundle();

    /**
     * Constructor
     */
    protected ExportRowsToExcelAction() {
        super(new BaseTableResourceBundle().getLangString("ExcelExport.Action.Title"),
              ImageServer.getInstance().getImageIcon(IconConstants.FILE_EXCEL));
    }

    @Override
    public boolean canPerform() {
        // only do something if there is data
        return super.canPerform() && !getTableValues().isEmpty();
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        Optional<File> exportFile = chooseFile();
        // A cancelled save dialog ends the action without writing anything.
        if (exportFile.isEmpty()) {
            return;
        }
        try {
            List<List<String>> tableValues = getTableValues();
            // The header is passed separately, so unlike the CSV export the list from
            // getTableValues is not modified.
            exportToExcel(getTable().getColumnNames(), tableValues, exportFile.get());
        } catch (FileNotFoundException e) {
            IBISMessage.getInstance().showError(getTable(), bundle.getLangString("ExcelExport.Error.BuildExcel"), e.getMessage());
        }
    }

    /** Asks the user for the Excel-file.
     * @return The choosen file, wrapped in an {@code Optional}
     */
    private Optional<File> chooseFile() {
        IBISFileChooser chooser = new IBISFileChooser(bundle.getLangString("ExcelExport.FileChooser.Title"));
        chooser.setFileFilter(new ExcelFileFilter());
        if (chooser.showSaveDialog(getTable()) == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            return Optional.of(selectedFile);
        }
        return Optional.empty();
    }

    /** Builds and saves a Excel-file containing the given table values.
     * @param columnNames List containing the column names used as header
     * @param tableValues List containing the table values
     * @param file File to be saved
     * @throws FileNotFoundException Thrown if the Excel-file could not be opened for writing
     */
    private void exportToExcel(final List<String> columnNames, List<List<String>> tableValues, final File file) throws FileNotFoundException {
        ExcelWriter excelWriter = new ExcelWriter("Export");
        // Header first, then the rows in list order.
        excelWriter.writeHeader(columnNames);
        for (List<String> tableRow : tableValues) {
            excelWriter.writeRow(tableRow);
        }
        // The output stream is opened only after all rows are written, and opening it truncates an
        // existing file.
        excelWriter.finish(new FileOutputStream(file));
    }

    public abstract List<List<String>> getTableValues();

    public abstract BaseTable getTable();
}
