package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.CSVFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.csv.CSVFormat;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Optional;

import javax.swing.JFileChooser;

/** Abstract Action for exporting table rows to a CSV-File
 * 
 *
 */
public abstract class ExportRowsToCSVAction extends AbstractToolsetAction {

    /**
     * Transient, so it is not serialized with the action; it is used for the dialog and error
     * texts.
     */
    private final transient BaseTableResourceBundle bundle = new BaseTableResourceBundle();

    /**
     * Constructor
     */
    protected ExportRowsToCSVAction() {
        super(new BaseTableResourceBundle().getLangString("CSVExport.Action.Title"), ImageServer.getInstance().getImageIcon(IconConstants.FILE_CSV));

    }

    @Override
    public boolean canPerform() {
        // only do something if there is data
        return super.canPerform() && !getTableValues().isEmpty();
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        Optional<File> exportFile = chooseFile();
        // A cancelled save dialog yields an empty Optional and nothing is written.
        if (exportFile.isPresent()) {
            List<List<String>> tableValues = getTableValues();
            // The header goes in at index 0 so it is written first. This changes the list returned
            // by getTableValues, which must therefore be modifiable.
            tableValues.add(0, getTable().getColumnNames());
            try {
                buildCSV(tableValues, exportFile.get());
            } catch (IOException e) {
                // Only an IOException is shown as an error dialog; other exceptions propagate to
                // the caller.
                IBISMessage.getInstance().showError(getTable(), bundle.getLangString("CSVExport.Error.BuildCSV"), e.getMessage());
            }
        }
    }

    /** Asks the user for the CSV-file.
     * @return The choosen file, wrapped in an {@code Optional}
     */
    private Optional<File> chooseFile() {
        IBISFileChooser chooser = new IBISFileChooser(bundle.getLangString("CSVExport.FileChooser.Title"));
        chooser.setFileFilter(new CSVFileFilter());
        if (chooser.showSaveDialog(getTable()) == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            return Optional.of(selectedFile);
        }
        return Optional.empty();
    }

    /** Builds and saves a CSV-file containing the given table values.
     * @param tableValues List containing the table values, including the header list containing the column names
     * @param exportFile File to be saved
     * @throws IOException Thrown if the CSV could not be build
     */
    private void buildCSV(final List<List<String>> tableValues, final File exportFile) throws IOException {
        // try-with-resources closes the file even if writing fails. FileWriter overwrites an
        // existing file.
        try (FileWriter writer = new FileWriter(exportFile)) {
            com.velnonex.ibis.utils.csv.CSVWriter csvWriter = buildCSVWriter(writer);

            for (List<String> tableRow : tableValues) {
                for (String value : tableRow) {
                    csvWriter.writeElement(value);
                }
                // Every row, including the header and the last row, ends with a line separator.
                csvWriter.writeNewline();
            }
        }
    }

    /** Builds the {@link com.velnonex.ibis.utils.csv.CSVWriter} writing to the given writer.
     * @param writer {@link Writer} which is used to write the CSV-file
     * @return a {@code CSVWriter} utilizing the parameter writer
     */
    private com.velnonex.ibis.utils.csv.CSVWriter buildCSVWriter(final Writer writer) {
        CSVFormat csvFormat = new CSVFormat();
        // Uses the platform line separator, so the same export differs between Windows and Unix.
        csvFormat.setLineSeparator(System.lineSeparator());
        // Marked as having a header because the first row in tableValues is the column names.
        csvFormat.setHeaderAvailable(true);
        return new com.velnonex.ibis.utils.csv.CSVWriter(writer, csvFormat);
    }

    public abstract List<List<String>> getTableValues();

    public abstract BaseTable getTable();
}
