/*
 * Builds the wizard page that configures how Excel workbooks are turned into XML. It lays out
 * Swing controls for the processor, sheet choice, row and column handling and XML output options.
 * It loads them from the module's property model, checks the numeric and date-format fields, and
 * writes them back under fixed keys. initializePanel must run before setFields, validatePanel or
 * savePanel, since those use the controls it creates. The sheet list is filled either from the
 * stored sheetName or by reading a workbook the user picks, with Apache POI tried first and the
 * jxl API as the fallback.
 */
package com.velnonex.ibis.plugins.xls;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;

import jxl.Sheet;
import jxl.Workbook;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XLSXMLWizardPanel extends ModuleEditorWizardBasePanel
{
    private static final IBISTracer Tracer = IBISTracer.getTracer( XLSXMLWizardPanel.class );

    /**
     * Holds one of two processor keys, POI500 or POI500XLSX. The key, not the shown label, is what
     * gets saved and what picks the file filter when sheets are loaded.
     */
    private IBISJComboBox processor;

    private IBISJRadioButton allSheeds;
    private IBISJRadioButton specificSheet;
    /**
     * Its items live in sheetModel, which getWorkSheetsFromFile clears and refills and setFields
     * appends to.
     */
    private IBISJComboBox<String> sheet;
    private DefaultComboBoxModel<String> sheetModel;

    private IBISJCheckBox includeEmptyRows;
    private IBISJCheckBox includeEmptyCells;
    /**
     * The skip counts and fractionDigits are free text. Only validatePanel checks them, with
     * Integer.parseInt, and they are stored as the raw string.
     */
    private IBISJTextField skipRows;
    private IBISJTextField skipColumns;

    private IBISJRadioButton exponential;
    private IBISJRadioButton decimal;
    private IBISJComboBox fraction;
    private IBISJTextField fractionDigits;

    private IBISJCheckBox xmlWithNS;
    private IBISJCheckBox xmlWithLayout;
    private IBISJComboBox xmlDateFormat;
    private IBISJComboBox xmlEncoding;

    private IBISJCheckBox evaluateFormula;
    private IBISJCheckBox evaluateFilter;

    /**
     * These are alternatives to the ISO-style default in the date-format combo; any entry must be
     * a pattern SimpleDateFormat accepts, or validatePanel flags it.
     */
    final static String OptionalDateFormat1 = "dd.MM.yyyy HH:mm";
    final static String OptionalDateFormat2 = "dd.MM.yyyy";

    public XLSXMLWizardPanel()
    {
        setTitle( getLangString( "XLSAdapterTitle" ) );
        setDescription( getLangString( "XLSAdapterInfo" ) );
    }

    @Override
    protected void initializePanel()
    {
        JPanel wizardContentPane = new JPanel( new RowLayout() );

        addScrollable( wizardContentPane );

        DialogGroupPanel groupProcessor = new DialogGroupPanel( getLangString( "XLSProcessorTitle" ) );
        processor = (IBISJComboBox) IBISComponentFactory.createComboBox( new String[] { "POI500", "POI500XLSX" } )
                .withName( "Processor" );
        // The combo holds keys, and the renderer swaps each one for localized text looked up under
        // "XLSProcessor" plus the key, e.g. POI500 shows the text for XLSProcessorPOI500.
        processor.setRenderer( new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus )
            {
                super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
                setText( getLangString( "XLSProcessor" + value ) );
                return this;
            }

        } );
        groupProcessor.addAsRow( "XLSProcessor", processor );

        wizardContentPane.add( groupProcessor );

        DialogGroupPanel groupSheet = new DialogGroupPanel( getLangString( "XLSSheetTitle" ) );

        allSheeds = IBISComponentFactory.createRadioButton( getLangString( "XLSSheetAll" ) )
                .withName( "AllSheets" );
        // All sheets is the initial choice until setFields applies the stored allSheets value.
        allSheeds.setSelected( true );

        specificSheet = IBISComponentFactory
                .createRadioButton( getLangString( "XLSSheetSpecific" ) ).withName( "SpecificSheet" );

        // Putting both sheet buttons in one group makes them exclusive, so savePanel can derive
        // allSheets from allSheeds alone.
        ButtonGroup btGrp = new ButtonGroup();
        btGrp.add( allSheeds );
        btGrp.add( specificSheet );

        sheetModel = new DefaultComboBoxModel<>();

        sheet = (IBISJComboBox) IBISComponentFactory.createComboBox( sheetModel ).withName( "Sheet" );
        sheet.setEditable( false );
        IBISJButton sheetButton = IBISComponentFactory.createButton( getLangString( "XLSSheetSelect" ) )
                .withName( "Select" );
        // Apart from a stored sheetName, this button is the only way the sheet list gets entries.
        sheetButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                getWorkSheetsFromFile();
            }
        } );

        groupSheet.addAsRow( "XLSSheet", new DlgCellFixed( allSheeds ), new DlgCellFixed( specificSheet ),
                new DlgCellFilled( sheet ), new DlgCellSmallButton( sheetButton ) );

        wizardContentPane.add( groupSheet );

        DialogGroupPanel groupRows = new DialogGroupPanel( getLangString( "XLSRowsAndColumnsTitle" ) );

        includeEmptyRows = IBISComponentFactory.createCheckBox( getLangString( "XLSIncludeEmptyRows" ) )
                .withName( "IncludeEmptyRows" );
        includeEmptyCells = IBISComponentFactory
                .createCheckBox( getLangString( "XLSIncludeEmptyCells" ) ).withName( "XLSIncludeEmptyCells" );

        evaluateFormula = IBISComponentFactory
                .createCheckBox( getLangString( "XLSXMLEvaluateFormula" ) ).withName( "XLSXMLEvaluateFormula" );
        evaluateFilter = IBISComponentFactory.createCheckBox( getLangString( "XLSXMLEvaluateFilter" ) )
                .withName( "XLSXMLEvaluateFilter" );

        skipRows = IBISComponentFactory.createTextField( 3 ).withName( "SkipRows" );
        // The starting value of 0 lets validatePanel pass on a new module before anything is
        // typed.
        skipRows.setText( "0" );

        skipColumns = IBISComponentFactory.createTextField( 3 ).withName( "SkipColumns" );
        skipColumns.setText( "0" );

        groupRows.addAsRow( includeEmptyRows );
        groupRows.addAsRow( includeEmptyCells );
        groupRows.addAsRow( evaluateFormula );
        groupRows.addAsRow( evaluateFilter );

        groupRows.addAsRow( "XLSSkipRows", new DlgCellFixed( skipRows ) );
        groupRows.addAsRow( "XLSSkipColumns", new DlgCellFixed( skipColumns ) );

        wizardContentPane.add( groupRows );

        DialogGroupPanel groupXML = new DialogGroupPanel( getLangString( "XLSXMLTitle" ) );

        exponential = IBISComponentFactory.createRadioButton( getLangString( "XLSExponential" ) )
                .withName( "Exponential" );
        exponential.setSelected( true );

        decimal = IBISComponentFactory.createRadioButton( getLangString( "XLSDecimal" ) )
                .withName( "Decimal" );

        // A new group is needed here; adding these buttons to the previous group would make the
        // number-format buttons exclusive with the sheet buttons.
        btGrp = new ButtonGroup();
        btGrp.add( exponential );
        btGrp.add( decimal );

        fraction = (IBISJComboBox) IBISComponentFactory.createComboBox(
                new String[] { "ExcelFractionSeparatorDot", "ExcelFractionSeparatorComma" } ).withName( "Fraction" );
        // Items are message keys, so the list shows localized text while the key itself is what
        // savePanel stores as fractionSeparator.
        fraction.setRenderer( new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus )
            {
                super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
                setText( getLangString( value.toString() ) );
                return this;
            }

        } );

        fractionDigits = IBISComponentFactory.createTextField( 3 ).withName( "FractionDigits" );
        fractionDigits.setText( "0" );

        xmlWithNS = IBISComponentFactory.createCheckBox( getLangString( "XLSXMLNS" ) )
                .withName( "XmlWithNS" );
        xmlWithLayout = IBISComponentFactory.createCheckBox( getLangString( "XLSIncludeStyles" ) )
                .withName( "XLSIncludeStyles" );

        // The chosen pattern is saved as text; the first entry is also the default setFields uses
        // when no xmlDateFormat is stored.
        xmlDateFormat = (IBISJComboBox) IBISComponentFactory
                .createComboBox( new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSS", OptionalDateFormat1, OptionalDateFormat2 } )
                .withName( "XmlDateFormat" );

        xmlEncoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName( "XmlEncoding" );
        xmlEncoding.setSelectedItem( "UTF-8" );

        groupXML.addAsRow( "XLSNumberRepresentation", new DlgCellFixed( exponential ), new DlgCellFixed( decimal ) );
        groupXML.addAsRow( "XLSFractionSeparator", fraction );
        groupXML.addAsRow( "XLSFractionMinimumDigits", new DlgCellFixed( fractionDigits ) );
        groupXML.addAsRow( xmlWithNS );
        groupXML.addAsRow( xmlWithLayout );
        groupXML.addAsRow( "XLSXMLDateFormat", xmlDateFormat );
        groupXML.addAsRow( "XLSXMLEncoding", xmlEncoding );

        wizardContentPane.add( groupXML );

        DialogGroupPanel.normalizeDividerPosition( groupProcessor, groupSheet, groupRows, groupXML );
    }

    /**
     * Left empty because the controls are created in initializePanel and filled by setFields.
     */
    @Override
    protected void prepareComponents()
    {
    }

    @Override
    public void prepareElementsForModeEdit()
    {
        setFields();
    }

    /**
     * View mode loads exactly the same values as edit mode.
     */
    @Override
    public void prepareElementsForModeView()
    {
        setFields();
    }

    /**
     * Copies each stored property into its control, falling back to a per-key default; the keys
     * must match the ones savePanel writes, or saved values would not reappear.
     */
    private void setFields()
    {
        processor.setSelectedItem( getModel().getProperty( "processor", "POI500" ) );

        // Only specificSheet is set directly; because both buttons share a ButtonGroup, selecting
        // it deselects allSheeds. For example, allSheets=false selects the specific-sheet button.
        specificSheet.setSelected( !getModel().getBoolProperty( "allSheets", true ) );
        if ( specificSheet.isSelected() )
        {
            // The stored name is appended to the model, so the saved choice shows without
            // reopening the workbook.
            sheetModel.addElement( getModel().getProperty( "sheetName" ) );
        }

        includeEmptyRows.setSelected( getModel().getBoolProperty( "includeEmptyRows", false ) );
        includeEmptyCells.setSelected( getModel().getBoolProperty( "includeEmptyCells", false ) );

        evaluateFormula.setSelected( getModel().getBoolProperty( "evaluateFormula", false ) );
        evaluateFilter.setSelected( getModel().getBoolProperty( "evaluateFilterSelection", false ) );
        // Skip counts are stored as text, so the value goes straight back into the field without
        // parsing.
        skipRows.setText( getModel().getProperty( "skipRows", 0 ) );
        skipColumns.setText( getModel().getProperty( "skipColumns", 0 ) );

        xmlWithNS.setSelected( getModel().getBoolProperty( "xmlssAsTargetFormat", true ) );
        // exponentialRepresentation is saved from the exponential button, so the stored value is
        // inverted here to select decimal when it is false.
        decimal.setSelected( !getModel().getBoolProperty( "exponentialRepresentation", true ) );
        fraction.setSelectedItem( getModel().getProperty( "fractionSeparator", "ExcelFractionSeparatorDot" ) );
        fractionDigits.setText( getModel().getProperty( "minimumFractionDigits", 0 ) );
        xmlEncoding.setSelectedItem( getModel().getProperty( "characterEncoding", "UTF-8" ) );
        xmlDateFormat.setSelectedItem( getModel().getProperty( "xmlDateFormat", "yyyy-MM-dd'T'HH:mm:ss.SSS" ) );
        xmlWithLayout.setSelected( getModel().getBoolProperty( "includeStyles", true ) );
    }

    /**
     * Each check runs in its own try block, so one bad field does not stop the others from being
     * checked; the returned object gets one entry per failing check.
     */
    @Override
    public WizardErrors validatePanel()
    {
        WizardErrors errors = new WizardErrors();

        try
        {
            // Only parseability is tested: "-3" passes, while an empty field or "1.5" throws
            // NumberFormatException and is flagged.
            Integer.parseInt( skipRows.getText() );
        }
        catch ( Exception ex )
        {
            errors.addError( getLangString( "LimitedIdentifierStringNumeric" ), skipRows );
        }
        try
        {
            Integer.parseInt( skipColumns.getText() );
        }
        catch ( Exception ex )
        {
            errors.addError( getLangString( "LimitedIdentifierStringNumeric" ), skipColumns );
        }
        try
        {
            Integer.parseInt( fractionDigits.getText() );
        }
        catch ( Exception ex )
        {
            errors.addError( getLangString( "LimitedIdentifierStringNumeric" ), fraction );
        }
        try
        {
            // The constructor throws for an invalid pattern, e.g. one with an unquoted letter such
            // as q, and for a null selection; formatting the current date then runs the pattern
            // once.
            SimpleDateFormat formatter = new SimpleDateFormat( (String) xmlDateFormat.getSelectedItem() );
            formatter.format( new Date() );
        }
        catch ( Exception ex )
        {
            errors.addError( getLangString( "XLSErrorDateFormat" ), xmlDateFormat );
        }

        return errors;
    }

    /**
     * Writes every control back under the keys setFields reads. Text fields are stored unparsed,
     * so their values are only as good as the preceding validatePanel check.
     */
    @Override
    public void savePanel()
    {
        getModel().setProperty( "processor", (String) processor.getSelectedItem() );

        getModel().setProperty( "allSheets", allSheeds.isSelected() );
        // sheetName is written even when all sheets are chosen; getSelectedItem yields null when
        // the list is empty.
        getModel().setProperty( "sheetName", sheet.getSelectedItem() );

        getModel().setProperty( "includeEmptyRows", includeEmptyRows.isSelected() );
        getModel().setProperty( "includeEmptyCells", includeEmptyCells.isSelected() );

        getModel().setProperty( "evaluateFormula", evaluateFormula.isSelected() );
        getModel().setProperty( "evaluateFilterSelection", evaluateFilter.isSelected() );
        getModel().setProperty( "skipRows", skipRows.getText() );
        getModel().setProperty( "skipColumns", skipColumns.getText() );

        getModel().setProperty( "xmlssAsTargetFormat", xmlWithNS.isSelected() );
        getModel().setProperty( "characterEncoding", (String) xmlEncoding.getSelectedItem() );
        getModel().setProperty( "exponentialRepresentation", exponential.isSelected() );
        getModel().setProperty( "fractionSeparator", (String) fraction.getSelectedItem() );
        getModel().setProperty( "minimumFractionDigits", fractionDigits.getText() );
        getModel().setProperty( "xmlDateFormat", (String) xmlDateFormat.getSelectedItem() );
        getModel().setProperty( "includeStyles", xmlWithLayout.isSelected() );
    }

    /**
     * Lets the user pick a workbook and replaces the sheet list with its sheet names. A cancelled
     * dialog leaves the list untouched, and a file that neither reader can open is traced and
     * reported as a warning.
     */
    private void getWorkSheetsFromFile()
    {
        // open file chooser
        IBISFileChooser fileChooser = new IBISFileChooser( getLangString( "XLSSheetOpen" ) );

        // set filter
        if ( "POI500XLSX".equals( processor.getSelectedItemString() ) )
        {
            // The filter follows the selected processor, but the reader below is chosen by the
            // file's extension, not by the processor.
            fileChooser.setFileFilter( new IBISFileFilter( ".xlsx", "XLSX Files" ) );
        }
        else
        {
            fileChooser.setFileFilter( new IBISFileFilter( ".xls", "XLS Files" ) );
        }

        // get chosen file
        if ( JFileChooser.APPROVE_OPTION != fileChooser.showOpenDialog( this ) )
        {
            return;
        }
        File xlsFile = fileChooser.getSelectedFile();
        // retrieve sheet names
        try
        {
            // book stays null unless the jxl fallback runs; the finally block closes whatever was
            // opened and ignores any close failures.
            Workbook book = null;
            FileInputStream fs = null;
            try
            {
                fs = new FileInputStream( xlsFile );
                // The extension test is case-sensitive, so a name ending in ".XLSX" goes to the
                // HSSF branch.
                if ( xlsFile.getName().endsWith( ".xlsx" ) )
                { // new xlsx version
                    XSSFWorkbook wb = new XSSFWorkbook( fs );
                    // The list is cleared only after the workbook has opened, so a failed read
                    // keeps the previous names unless a fallback succeeds.
                    sheetModel.removeAllElements();
                    for ( int s = 0; s < wb.getNumberOfSheets(); s++ )
                    {
                        sheetModel.addElement( wb.getSheetName( s ) );
                    }
                }
                else
                { // new xls version
                    // HSSF reads the binary .xls format through a POIFS container built on the
                    // same stream.
                    POIFSFileSystem poifs = new POIFSFileSystem( fs );
                    HSSFWorkbook wb = new HSSFWorkbook( poifs );
                    sheetModel.removeAllElements();
                    for ( int s = 0; s < wb.getNumberOfSheets(); s++ )
                    {
                        sheetModel.addElement( wb.getSheetName( s ) );
                    }
                }
            }
            catch ( Exception poiEx )
            {
                // Reached when POI cannot read the file; the jxl API then reads it straight from
                // the File.
                Tracer.debug( "Try to load old version" );
                // may be an old version file
                try
                {
                    // close old stream
                    fs.close();
                }
                catch ( Exception ex )
                {
                    // ignore
                }
                // Unlike the POI branch, jxl reads straight from the File, so the failed stream
                // plays no part here.
                book = Workbook.getWorkbook( xlsFile );
                sheetModel.removeAllElements();
                for ( Sheet sheet : book.getSheets() )
                {
                    sheetModel.addElement( sheet.getName() );
                }
            }
            finally
            {
                try
                {
                    if ( fs != null )
                    {
                        fs.close();
                    }
                }
                catch ( Exception ex )
                {
                    // ignore
                }
                try
                {
                    book.close();
                }
                catch ( Exception ex )
                {
                    // ignore
                }
            }
            if ( sheetModel.getSize() >= 0 )
            {
                sheet.setSelectedIndex( 0 );
            }
        }
        catch ( Exception ex )
        {
            // Reached when both POI and jxl fail; the cause goes to the trace and the user sees a
            // localized warning.
            Tracer.debug( "could not read the excel worksheet names.", ex );
            IBISMessage.getInstance().showWarning( getLangString( "XLSErrorReadXLSFile" ),
                    getLangString( "ErrorMessage" ) );
        }
    }
}
