/*
 * Edits a barcode module's settings in a wizard and shows a live barcode4j preview.
 * initializePanel builds three stacked groups (settings with preview, per-type help, export); a
 * prepare method for new, edit or view mode then fills them, setFields reading stored properties
 * and savePanel writing controls back while removing options whose controls are hidden. Choosing a
 * type runs typeChanged to show only that type's controls, setDefaults to apply its defaults and
 * help text, then updatePreview, which saves and renders the resulting barcode XML.
 * myMultipleUpdateMode stops preview refreshes during bulk updates; myUseTypeItemListener mutes
 * the type listener while setFields selects the stored type.
 */
package com.velnonex.ibis.plugins.barcodegenerator;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCell;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.labels.MultiLineLabelUI;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISApacheAvalonLogger;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.krysalis.barcode4j.BarcodeGenerator;
import org.krysalis.barcode4j.BarcodeUtil;
import org.krysalis.barcode4j.output.bitmap.BitmapBuilder;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

/**
 * 
 * The Wizard panel used to set up the plugin parameters
 *
 */
public class BarcodeGeneratorWizardPanel extends ModuleEditorWizardBasePanel {

  private static final long serialVersionUID = -3081067447947915397L;
  /**
   * Class-wide tracer for debug, warning and paint logging; PreviewPanel also logs its paint
   * errors through it.
   */
  private static IBISTracer Tracer = IBISTracer.getTracer(BarcodeGeneratorWizardPanel.class);
  
  /**
   * Every label in this group is shown or hidden by typeChanged together with the control it
   * names; each is a field so that typeChanged can reach it.
   */
  private JLabel myChecksumLabel;
  private JLabel myIntercharGapLabel;
  private JLabel myTallbarHeightLabel;
  private JLabel myShortbarHeightLabel;
  private JLabel myBaselineAlignLabel;
  private JLabel myTextPositionLabel;
  private JLabel myHeightLabel;
  private JLabel myHeightUnitLabel;
  private JLabel myRowHeightLabel;
  private JLabel myMinColumnsLabel;
  private JLabel myMaxColumnsLabel;
  private JLabel myMinRowsLabel;
  private JLabel myMaxRowsLabel;
  private JLabel myECLevelLabel;
  private JLabel myWidthToHeightRatioLabel;
  
  /**
   * Combo boxes whose selected index is looked up in a parallel code list (myTypes,
   * myTextPositions, myChecksumModes, myBaselineAlignments, myShapes, myExportFormats) when
   * saving; the three unit boxes instead list the unit codes themselves, so savePanel stores their
   * selected item directly.
   */
  private IBISJComboBox myTypeBox;
  private IBISJComboBox myExportFormatsBox;
  private IBISJComboBox myChecksumBox;
  private IBISJComboBox myTextPositionBox;
  private IBISJComboBox myBaselineAlignmentBox;
  private IBISJComboBox myQuietzoneUnitBox;
  private IBISJComboBox myIntercharGapUnitBox;
  private IBISJComboBox myShapeBox;
  private IBISJComboBox myRowHeightUnitBox;
  
  /**
   * PDF417-only spinners, visible only while that type is selected; their ranges come from the
   * MIN_ and MAX_ constants below.
   */
  private IBISJSpinner myMinColumns;
  private IBISJSpinner myMaxColumns;
  private IBISJSpinner myMinRows;
  private IBISJSpinner myMaxRows;
  private IBISJSpinner myECLevel;
  
  /**
   * Numeric settings; the visibility of most depends on the type, and a hidden spinner is neither
   * loaded by setFields nor saved by savePanel.
   */
  private IBISJSpinner myWideFactor;
  private IBISJSpinner myHeight;
  private IBISJSpinner myModuleWidth;
  private IBISJSpinner myQuietzone;  
  private IBISJSpinner myIntercharGap;
  private IBISJSpinner myTallbarHeight;
  private IBISJSpinner myShortbarHeight;
  private IBISJSpinner myRowHeight;
  private IBISJSpinner myWidthToHeightRatio;
  /**
   * Export resolution is kept whatever the type, but updateResolutionFieldState disables it for
   * the vector formats.
   */
  private IBISJSpinner myExportResolution;
  
  /**
   * Further labels toggled by typeChanged with their controls; myHelpLabel instead receives the
   * per-type help text from setDefaults.
   */
  private JLabel myWideFactorLabel;
  private JLabel myWideFactorPostfix;
  private JLabel myTallbarHeightUnitLabel;
  private JLabel myShortbarHeightUnitLabel;
  private JLabel myHelpLabel;
  private JLabel myShapeLabel;
  private JLabel myExportFormatLabel;
  private JLabel myExportResolutionLabel;

  /**
   * Quiet zone on/off; its item events refresh the preview on both checking and unchecking, see
   * UpdatePreviewListener.
   */
  private IBISJCheckBox myQuietzoneCheckBox;
  
  /**
   * Renders the barcode for the current configuration; created in createSettingsPanel and fed by
   * updatePreview.
   */
  private PreviewPanel myPreviewPanel;
  
  /**
   * Parallel lists: each Lang list holds the text shown in a combo box, the list without the
   * suffix holds the code written to the model, and both share an index with the box, so an entry
   * added to one must be added at the same position in the other.
   */
  private List<String> myTypes = new ArrayList<String>();
  private List<String> myTypesLang = new ArrayList<String>();
  private List<String> myTextPositions = new ArrayList<String>();
  private List<String> myTextPositionsLang = new ArrayList<String>();
  private List<String> myChecksumModes = new ArrayList<String>();
  private List<String> myChecksumModesLang = new ArrayList<String>();
  private List<String> myBaselineAlignments = new ArrayList<String>();
  private List<String> myBaselineAlignmentsLang = new ArrayList<String>();
  private List<String> myUnits = new ArrayList<String>();
  private List<String> myUnitsLang = new ArrayList<String>();
  private List<String> myShapes = new ArrayList<String>();
  private List<String> myShapesLang = new ArrayList<String>();
  
  /**
   * Bounds shared by the PDF417 spinner models and by setFields, which checks stored integers
   * against them before loading; a stored EC level of 9, for example, lies outside 0 to 8 and is
   * not applied.
   */
  private static final int MIN_COLUMNS = 1;
  private static final int MAX_COLUMNS = 30;
  private static final int MIN_ROWS = 3;
  private static final int MAX_ROWS = 90;
  private static final int MIN_EC_LEVEL = 0;
  private static final int MAX_EC_LEVEL = 8;
  
  /**
   * Export format codes; the export box lists these codes directly, so its index maps straight
   * back into this list.
   */
  private List <String> myExportFormats = new ArrayList <String> ();
  
  /**
   * True while many controls are set in a row (setDefaults, setFields); UpdatePreviewListener then
   * skips refreshing so that one updatePreview can follow the whole batch.
   */
  private boolean myMultipleUpdateMode = false;
  /**
   * Cleared by setFields while it selects the stored type, so TypeItemListener does not run
   * typeChanged, setDefaults and updatePreview from that selection.
   */
  private boolean myUseTypeItemListener = true;
  
  public BarcodeGeneratorWizardPanel(){
    
    // Title and description come from message keys; the option lists filled next must be complete
    // before initializePanel builds combo boxes from them.
    setTitle( getLangString( "BarcodeGeneratorTitle" ) );
    setDescription( getLangString( "BarcodeGeneratorDesc" ) );
    
    // add available barcodes
    myTypes.add( BarcodeGeneratorUtils.BARCODE_TYPE_INTL_2_OF_5 );
    myTypes.add( BarcodeGeneratorUtils.BARCODE_TYPE_CODE39 );
    myTypes.add( BarcodeGeneratorUtils.BARCODE_TYPE_CODABAR );
    myTypes.add( BarcodeGeneratorUtils.BARCODE_TYPE_CODE128 );
    myTypes.add( BarcodeGeneratorUtils.BARCODE_TYPE_EAN128 );
    myTypes.add( BarcodeGeneratorUtils.BARCODE_TYPE_UPC_A );
    myTypes.add( BarcodeGeneratorUtils.BARCODE_TYPE_UPC_E );
    myTypes.add( BarcodeGeneratorUtils.BARCODE_TYPE_EAN_13 );
    myTypes.add( BarcodeGeneratorUtils.BARCODE_TYPE_EAN_8 );
    myTypes.add( BarcodeGeneratorUtils.BARCODE_TYPE_POSTNET );
    myTypes.add( BarcodeGeneratorUtils.BARCODE_TYPE_DATA_MATRIX );
    myTypes.add( BarcodeGeneratorUtils.BARCODE_TYPE_PDF417 );

    // Fixed display names in the same order as myTypes above; the type box shows these and its
    // index selects the code from myTypes.
    myTypesLang.add("Interleave 2 of 5");
    myTypesLang.add("Code 39");
    myTypesLang.add("Codabar");
    myTypesLang.add("Code 128");
    myTypesLang.add("EAN 128");
    myTypesLang.add("UPC-A");
    myTypesLang.add("UPC-E");
    myTypesLang.add("EAN-13");
    myTypesLang.add("EAN-8");
    myTypesLang.add("POSTNET");
    myTypesLang.add("Data Matrix");
    myTypesLang.add("PDF417");
    
    // Text position codes and their translated labels share indexes: 0 top, 1 bottom, 2 none.
    myTextPositions.add( BarcodeGeneratorUtils.HUMAN_READABLE_PLACEMENT_TOP );
    myTextPositions.add( BarcodeGeneratorUtils.HUMAN_READABLE_PLACEMENT_BOTTOM );
    myTextPositions.add( BarcodeGeneratorUtils.HUMAN_READABLE_PLACEMENT_NONE );
    
    myTextPositionsLang.add( getLangString("BarcodeGeneratorAlignTop") );
    myTextPositionsLang.add( getLangString("BarcodeGeneratorAlignBottom") );
    myTextPositionsLang.add( getLangString("BarcodeGeneratorAlignNone") );
    
    // Checksum modes in index order auto, add, check, ignore; updatePreview picks its sample
    // values by comparing the saved mode against these constants.
    myChecksumModes.add( BarcodeGeneratorUtils.CHECKSUM_MODE_AUTO );
    myChecksumModes.add( BarcodeGeneratorUtils.CHECKSUM_MODE_ADD );
    myChecksumModes.add( BarcodeGeneratorUtils.CHECKSUM_MODE_CHECK );
    myChecksumModes.add( BarcodeGeneratorUtils.CHECKSUM_MODE_IGNORE );
    
    myChecksumModesLang.add( getLangString("BarcodeGeneratorChecksumAuto") );
    myChecksumModesLang.add( getLangString("BarcodeGeneratorChecksumAdd") );
    myChecksumModesLang.add( getLangString("BarcodeGeneratorChecksumCheck") );
    myChecksumModesLang.add( getLangString("BarcodeGeneratorChecksumIgnore") );
    
    // Only two baseline options; both lists are index-aligned with myBaselineAlignmentBox.
    myBaselineAlignments.add( BarcodeGeneratorUtils.BASELINE_ALIGNMENT_TOP );
    myBaselineAlignments.add( BarcodeGeneratorUtils.BASELINE_ALIGNMENT_BOTTOM );    
    
    myBaselineAlignmentsLang.add( getLangString("BarcodeGeneratorAlignTop") );
    myBaselineAlignmentsLang.add( getLangString("BarcodeGeneratorAlignBottom") );    
    
    // Unit codes mm and mw; the unit combo boxes are built from this code list itself, so their
    // items are the values stored in the model.
    myUnits.add( BarcodeGeneratorUtils.UNIT_MM );
    myUnits.add( BarcodeGeneratorUtils.UNIT_MW );    
    
    myUnitsLang.add( "mm" );
    myUnitsLang.add( "mw" );
    
    myShapes.add( BarcodeGeneratorUtils.SHAPE_FORCE_NONE );
    myShapes.add( BarcodeGeneratorUtils.SHAPE_FORCE_SQUARE );
    myShapes.add( BarcodeGeneratorUtils.SHAPE_FORCE_RECTANGLE );
    
    // Unlike the other Lang lists these hold message keys; createSettingsPanel resolves each
    // through getLangString when filling the shape box.
    myShapesLang.add( "BarcodeGeneratorShapeForceNone" );
    myShapesLang.add( "BarcodeGeneratorShapeForceSquare" );
    myShapesLang.add( "BarcodeGeneratorShapeForceRectangle" );
    
    // Export formats in order SVG, EPS, PNG, JPEG; setDefaults selects SVG.
    myExportFormats.add( BarcodeGeneratorUtils.EXPORT_SVG );
    myExportFormats.add( BarcodeGeneratorUtils.EXPORT_EPS );
    myExportFormats.add( BarcodeGeneratorUtils.EXPORT_PNG );
    myExportFormats.add( BarcodeGeneratorUtils.EXPORT_JPEG );
  }
  
 /**
  * initialize the properties panel
  */
  public void initializePanel(){
    // All components are created here, so this must run before any prepare, setDefaults or
    // savePanel call, each of which dereferences them.
    Tracer.debug("initializePanel()");

    // RowLayout stacks the settings, info and export groups, and the whole stack is passed to
    // addScrollable.
    JPanel wizardPanel = new JPanel( new RowLayout() );
    wizardPanel.add( createSettingsPanel() );
    wizardPanel.add( createInfoPanel() );
    wizardPanel.add( createExportPanel() );

    addScrollable( wizardPanel );
  }
  
  /**
   * create the panel with the barcode settings and the preview.
   */
  private JPanel createSettingsPanel(){
    // Builds every settings control with its starting model value and lays them out in a
    // four-column grid: label, input, unit, and a preview column on the right.
    Tracer.debug("createSettingsPanel()");
    
    // Created first because it is the first component added to the grid below.
    myPreviewPanel = new PreviewPanel();

    // Shows display names; the selected index is the key into myTypes everywhere else in the
    // class.
    myTypeBox = (IBISJComboBox)IBISComponentFactory.createComboBox( myTypesLang.toArray() ).withName( "Type" );
    // SpinnerNumberModel arguments are value, minimum, maximum and step: height starts at 15 and
    // accepts 0 to 100000 in steps of 1.
    myHeight = IBISComponentFactory.createSpinner( new SpinnerNumberModel( 15.0, 0, 100000, 1.0 )).withName( "Height" );
    myHeightLabel = new JLabel( getLangString( "BarcodeGeneratorHeight" ) );
    // Height, module width and both bar heights are always in millimetres, so they get fixed unit
    // labels rather than unit boxes, matching the fixed UNIT_MM that savePanel writes for them.
    myHeightUnitLabel = new JLabel( BarcodeGeneratorUtils.UNIT_MM );
    myModuleWidth= IBISComponentFactory.createSpinner( new SpinnerNumberModel( 0.33, 0, 100000, 0.01 )).withName( "ModuleWidth" );
    
    myQuietzoneCheckBox = IBISComponentFactory.createCheckBox( getLangString( "BarcodeGeneratorQuietzone" ) ).withName( "QuietzoneCheck" );
    myQuietzone= IBISComponentFactory.createSpinner( new SpinnerNumberModel( 10.0, 0, 100000, 1 )).withName( "Quietzone" );
    // Quiet zone, intercharacter gap and row height can be measured in mm or mw, so each gets a
    // combo box of unit codes.
    myQuietzoneUnitBox = (IBISJComboBox)IBISComponentFactory.createComboBox( myUnits.toArray() ).withName( "QuietzoneUnit" );
    myTextPositionBox = (IBISJComboBox)IBISComponentFactory.createComboBox( myTextPositionsLang.toArray() ).withName( "TextPosition" );
    myTextPositionLabel = new JLabel( getLangString( "BarcodeGeneratorTextPosition" ) );
    
    myChecksumLabel= new JLabel( getLangString( "BarcodeGeneratorChecksum" ) );    
    myChecksumBox = (IBISJComboBox)IBISComponentFactory.createComboBox( myChecksumModesLang.toArray() ).withName( "Checksum" );

    myWideFactorLabel = new JLabel( getLangString( "BarcodeGeneratorWideFactor" ) );
    // Wide factor is bounded to 2.0 to 3.0 in steps of 0.1; setFields applies the same range check
    // to stored values.
    myWideFactor = IBISComponentFactory.createSpinner( new SpinnerNumberModel( 2.5, 2.0, 3.0, 0.1 )).withName( "WideFactor" );
    // The editor shows the value with one decimal, e.g. 2.5.
    JSpinner.NumberEditor editor = new JSpinner.NumberEditor(myWideFactor, "0.0");
    myWideFactor.setEditor(editor);
    // Placed after the spinner so the value reads as a ratio, e.g. 2.5 : 1.
    myWideFactorPostfix = new JLabel( ": 1" );
    
    myIntercharGapLabel = new JLabel( getLangString( "BarcodeGeneratorIntercharGap" ) );
    myIntercharGap = IBISComponentFactory.createSpinner( new SpinnerNumberModel( 3.0, 0, 100000, 0.01 )).withName( "IntercharGap" );
    myIntercharGapUnitBox = (IBISJComboBox)IBISComponentFactory.createComboBox( myUnits.toArray() ).withName( "IntercharGapUnit" );

    myTallbarHeightLabel = new JLabel( getLangString( "BarcodeGeneratorTallbarHeight" ) );
    myTallbarHeight = IBISComponentFactory.createSpinner( new SpinnerNumberModel( 3.175, 0, 100000, 0.001 )).withName( "TallbarHeight" );
    myTallbarHeightUnitLabel = new JLabel( BarcodeGeneratorUtils.UNIT_MM );
    
    myShortbarHeightLabel = new JLabel( getLangString( "BarcodeGeneratorShortbarHeight" ) );
    myShortbarHeight = IBISComponentFactory.createSpinner( new SpinnerNumberModel( 1.27, 0, 100000, 0.01 )).withName( "ShortbarHeight" );
    myShortbarHeightUnitLabel = new JLabel( BarcodeGeneratorUtils.UNIT_MM );
    
    myBaselineAlignLabel = new JLabel( getLangString( "BarcodeGeneratorBaselineAlignment" ) );
    myBaselineAlignmentBox = (IBISJComboBox)IBISComponentFactory.createComboBox( myBaselineAlignmentsLang.toArray() ).withName( "BaselineAlignment" );
    
    myShapeLabel = new JLabel( getLangString( "BarcodeGeneratorShape" ) );
    // Built empty and filled below because the shape display texts are message keys that still
    // need resolving.
    myShapeBox = (IBISJComboBox)IBISComponentFactory.createComboBox().withName( "Shape" );
    for (int i=0; i<myShapesLang.size(); i++){
      myShapeBox.addItem( getLangString(myShapesLang.get( i )) );
    }
    
    myRowHeightLabel = new JLabel( getLangString( "BarcodeGeneratorRowHeight" ) );
    myRowHeight = IBISComponentFactory.createSpinner( new SpinnerNumberModel( 3.0, 0, 100000, 0.1 )).withName( "RowHeight" );
    myRowHeightUnitBox = (IBISJComboBox)IBISComponentFactory.createComboBox( myUnits.toArray() ).withName( "RowHeightUnit" );
    
    myMinColumnsLabel = new JLabel( getLangString( "BarcodeGeneratorMinColumns" ) );
    // Column bounds are 1 to 30 with min columns starting at 2 and max columns at 4, the same
    // values setDefaults writes for PDF417.
    myMinColumns = IBISComponentFactory.createSpinner( new SpinnerNumberModel( 2, MIN_COLUMNS, MAX_COLUMNS, 1 )).withName( "MinColumns" );
    
    myMaxColumnsLabel = new JLabel( getLangString( "BarcodeGeneratorMaxColumns" ) );
    myMaxColumns = IBISComponentFactory.createSpinner( new SpinnerNumberModel( 4, MIN_COLUMNS, MAX_COLUMNS, 1 )).withName( "MaxColumns" );
    
    myMinRowsLabel = new JLabel( getLangString( "BarcodeGeneratorMinRows" ) );
    // Row bounds are 3 to 90; min rows starts at the lower bound 3 and max rows at the upper bound
    // 90.
    myMinRows = IBISComponentFactory.createSpinner( new SpinnerNumberModel( 3, MIN_ROWS, MAX_ROWS, 1 )).withName( "MinRows" );
    
    myMaxRowsLabel = new JLabel( getLangString( "BarcodeGeneratorMaxRows" ) );
    myMaxRows = IBISComponentFactory.createSpinner( new SpinnerNumberModel( 90, MIN_ROWS, MAX_ROWS, 1 )).withName( "MaxRows" );    
    
    myECLevelLabel = new JLabel( getLangString( "BarcodeGeneratorECLevel" ) );
    // Error-correction level 0 to 8, starting at 0.
    myECLevel = IBISComponentFactory.createSpinner( new SpinnerNumberModel( 0, MIN_EC_LEVEL, MAX_EC_LEVEL, 1 )).withName( "ECLevel" );
    
    myWidthToHeightRatioLabel = new JLabel( getLangString( "BarcodeGeneratorWidthToHeightRatio" ) );
    myWidthToHeightRatio = IBISComponentFactory.createSpinner( new SpinnerNumberModel( 3.0, 0, 100000, 0.1 )).withName( "WidthToHeightRatio" );
    
    // Titled group panel; GridBagLayout lets each row's label, input and unit line up in columns.
    JPanel panel = new DialogGroupPanel( getLangString( "BarcodeGeneratorConfig" ), 
        new GridBagLayout() );            
    
    // Three constraint templates are reused for every row, with only gridy changed before each
    // add; GridBagLayout copies the constraints when a component is added, so later changes do not
    // move rows already placed. Labels take no extra space, inputs get vertical weight 1 and fill
    // both ways, units sit in column 2.
    GridBagConstraints labelCS = new GridBagConstraints( 0,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,10,0),0,0 );
    GridBagConstraints inputCS = new GridBagConstraints( 1,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,10,10,0),0,0 );
    GridBagConstraints unitCS = new GridBagConstraints( 2,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,3,10,0),0,0 );
    // Preview Panel
    GridBagConstraints previewCS = new GridBagConstraints( 3,0,1,11,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,10,0,0),0,0 );
    // The preview sits in column 3, spans 11 rows from row 0 and is the only cell with horizontal
    // weight, so it takes any extra width.
    panel.add( myPreviewPanel, previewCS );
    //Type
    inputCS.gridy=0;
    // Row 0 has no unit cell, so unitCS.gridy is first set for the next row.
    labelCS.gridy=0;
    panel.add( new JLabel( getLangString( "BarcodeGeneratorType" ) ), labelCS );
    panel.add( myTypeBox, inputCS );
    //Height 
    unitCS.gridy=1;
    inputCS.gridy=1;
    labelCS.gridy=1;
    panel.add( myHeightLabel, labelCS );
    panel.add( myHeight, inputCS );
    panel.add( myHeightUnitLabel, unitCS );    
    //Module Width
    unitCS.gridy=2;
    inputCS.gridy=2;
    labelCS.gridy=2;
    panel.add( new JLabel( getLangString( "BarcodeGeneratorModuleWidth" ) ), labelCS );
    panel.add( myModuleWidth, inputCS );
    panel.add( new JLabel( BarcodeGeneratorUtils.UNIT_MM ), unitCS );
    //Quietzone
    unitCS.gridy=3; inputCS.gridy=3; labelCS.gridy=3;
    // The check box takes the label column, so the quiet zone row has input and unit cells but no
    // separate label.
    panel.add( myQuietzoneCheckBox, labelCS );
    panel.add( myQuietzone, inputCS );    
    panel.add( myQuietzoneUnitBox, unitCS );
    //Text Position
    inputCS.gridy=4; labelCS.gridy=4;
    // Rows without a unit (text position, checksum, baseline, shape, PDF417 counts) leave column 2
    // empty and do not update unitCS.gridy.
    panel.add( myTextPositionLabel, labelCS );
    panel.add( myTextPositionBox, inputCS );    
    //Checksum
    inputCS.gridy=5; labelCS.gridy=5;
    panel.add( myChecksumLabel, labelCS );
    panel.add( myChecksumBox, inputCS );    
    //Wide Factor
    unitCS.gridy=6; inputCS.gridy=6; labelCS.gridy=6;
    // The wide factor row puts the ": 1" postfix in the unit column.
    panel.add( myWideFactorLabel, labelCS );
    panel.add( myWideFactor, inputCS );    
    panel.add( myWideFactorPostfix, unitCS );    
    //Intercharacter Gap
    unitCS.gridy=7; inputCS.gridy=7; labelCS.gridy=7;
    panel.add( myIntercharGapLabel, labelCS );
    panel.add( myIntercharGap, inputCS );    
    panel.add( myIntercharGapUnitBox, unitCS );  
    //Tall Bar Height
    unitCS.gridy=8; inputCS.gridy=8; labelCS.gridy=8;
    panel.add( myTallbarHeightLabel, labelCS );
    panel.add( myTallbarHeight, inputCS );    
    panel.add( myTallbarHeightUnitLabel, unitCS );  
    //Short Bar Height
    unitCS.gridy=9; inputCS.gridy=9; labelCS.gridy=9;
    panel.add( myShortbarHeightLabel, labelCS );
    panel.add( myShortbarHeight, inputCS );    
    panel.add( myShortbarHeightUnitLabel, unitCS );  
    // Baseline Alignment
    inputCS.gridy=10; labelCS.gridy=10;
    panel.add( myBaselineAlignLabel, labelCS );
    panel.add( myBaselineAlignmentBox, inputCS );    
    // Shape
    inputCS.gridy=11; labelCS.gridy=11;
    panel.add( myShapeLabel, labelCS );
    panel.add( myShapeBox, inputCS );    
    //Row Height
    unitCS.gridy=12; inputCS.gridy=12; labelCS.gridy=12;
    // Rows 12 to 18 hold the PDF417-only controls and lie below the preview's 11-row span.
    panel.add( myRowHeightLabel, labelCS );
    panel.add( myRowHeight, inputCS );    
    panel.add( myRowHeightUnitBox, unitCS );      
    //Min Columns
    inputCS.gridy=13; labelCS.gridy=13;
    panel.add( myMinColumnsLabel, labelCS );
    panel.add( myMinColumns, inputCS );        
    //Max Columns
    inputCS.gridy=14; labelCS.gridy=14;
    panel.add( myMaxColumnsLabel, labelCS );
    panel.add( myMaxColumns, inputCS );  
    //Min Rows
    inputCS.gridy=15; labelCS.gridy=15;
    panel.add( myMinRowsLabel, labelCS );
    panel.add( myMinRows, inputCS );       
    //Max Rows
    inputCS.gridy=16; labelCS.gridy=16;
    panel.add( myMaxRowsLabel, labelCS );
    panel.add( myMaxRows, inputCS ); 
    //EC Level
    inputCS.gridy=17; labelCS.gridy=17;
    panel.add( myECLevelLabel, labelCS );
    panel.add( myECLevel, inputCS ); 
    //Width To Height Ratio
    inputCS.gridy=18; labelCS.gridy=18;
    panel.add( myWidthToHeightRatioLabel, labelCS );
    panel.add( myWidthToHeightRatio, inputCS ); 
    
    return panel; 
  }
  
  /**
   * Info group with a single multi-line label; its text stays empty until setDefaults writes the
   * help for the selected type.
   */
  public JPanel createInfoPanel(){
    
    myHelpLabel = new JLabel();
    // MultiLineLabelUI lets the help text span lines; top-left alignment keeps it anchored as its
    // length changes per type.
    myHelpLabel.setUI( new MultiLineLabelUI() );
    myHelpLabel.setHorizontalAlignment( SwingConstants.LEFT );
    myHelpLabel.setVerticalAlignment( SwingConstants.TOP );
    
    // Information panel about the barcode type
    DialogGroupPanel panel = new DialogGroupPanel( getLangString( "BarcodeGeneratorTypeInfo" ) );
    panel.addAsRow (myHelpLabel);
    return panel;
  }
  
  /**
   * Export group: format box and resolution spinner, each added as a row beside its label.
   */
  public JPanel createExportPanel(){
    
    myExportFormatLabel = new JLabel( getLangString( "BarcodeGeneratorExportFormat" ) );   
    // The box shows the format codes themselves, so savePanel maps its index back into
    // myExportFormats.
    myExportFormatsBox = (IBISJComboBox)IBISComponentFactory.createComboBox( myExportFormats.toArray() ).withName( "ExportFormat" );
    myExportResolutionLabel = new JLabel( getLangString( "BarcodeGeneratorExportFormatResolution" ) );   
    // Resolution starts at 300 and accepts 0 to 99999 in steps of 50; setDefaults resets it to
    // 300.
    myExportResolution = IBISComponentFactory.createSpinner( new SpinnerNumberModel( 300, 0, 99999, 50 )).withName( "ExportResolution" );

    // Export panel
    DialogGroupPanel panel = new DialogGroupPanel( getLangString( "BarcodeGeneratorExportSettings" ) );    
    panel.addAsRow( myExportFormatLabel, new DlgCell[]{new DlgCellFixed(myExportFormatsBox)} );    
    panel.addAsRow( myExportResolutionLabel, new DlgCell[]{new DlgCellFixed(myExportResolution)} );
    
    return panel;
  }
  
  public void prepareComponents() {

  }
  
  public void prepareElementsForModeNew() {

    // Listeners are installed first so that selecting EAN-13 next can reach TypeItemListener,
    // which runs typeChanged, setDefaults and updatePreview.
    Tracer.debug("prepareElementsForModeNew()");
    installListeners();
    
    myTypeBox.setSelectedIndex(myTypes.indexOf(BarcodeGeneratorUtils.BARCODE_TYPE_EAN_13));
    // The preview is also refreshed directly, which covers the case where the selection did not
    // change and so fired no SELECTED event.
    updatePreview();
  }

  public void prepareElementsForModeEdit() {

    // Stored values are loaded before listeners exist, so the many control changes in setFields
    // trigger no preview refreshes; one updatePreview then renders and saves the loaded state.
    Tracer.debug("prepareElementsForModeEdit()");
    setFields();    
    installListeners();
    updatePreview();
  }

  public void prepareElementsForModeView() {

    // Same loading as edit mode but without listeners, so controls do not refresh the preview; the
    // base class then handles the view mode.
    Tracer.debug("prepareElementsForModeView()");
    setFields();
    updatePreview();
    super.prepareElementsForModeView();
  }

  public WizardErrors validatePanel() {

    Tracer.debug("validatePanel()");
    return new WizardErrors( getLangString( "MissingInput" ) );
  }
  
  public void setDefaults() {
    
    // Applies the defaults for the selected type: settings common to all types are reset first,
    // then the branch for that type sets its own values and help text. Values a type does not set
    // keep what they held, e.g. after switching from Code 39 to EAN-13 the wide factor stays 2.5
    // but is hidden and therefore not saved.
    Tracer.debug("setDefaults()");
    
    // Suppresses preview refreshes from each individual setValue or setSelectedIndex below;
    // cleared at the end.
    myMultipleUpdateMode = true;
    // Common defaults: height 15 mm, text below, automatic checksum, quiet zone on at 10 mw, SVG
    // export at 300.
    myHeight.setValue( 15.0 );
    myTextPositionBox.setSelectedIndex(myTextPositions.indexOf(BarcodeGeneratorUtils.HUMAN_READABLE_PLACEMENT_BOTTOM));
    myChecksumBox.setSelectedIndex(myChecksumModes.indexOf(BarcodeGeneratorUtils.CHECKSUM_MODE_AUTO));
    myQuietzoneCheckBox.setSelected( true );
    myQuietzone.setValue( 10.0 );
    myQuietzoneUnitBox.setSelectedIndex( myUnits.indexOf(BarcodeGeneratorUtils.UNIT_MW) );
    myExportFormatsBox.setSelectedIndex( myExportFormats.indexOf( BarcodeGeneratorUtils.EXPORT_SVG ) );
    myExportResolution.setValue( 300 );
    
    // The type is looked up again in every branch; a selected index of -1 would make myTypes.get
    // throw, so a type must be selected before this runs. Codabar, for example, gets module width
    // 0.21 and wide factor 3.0.
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_CODABAR)){
      myModuleWidth.setValue( 0.21 );
      myWideFactor.setValue( 3.0 );
      myHelpLabel.setText( getLangString("BarecodeGeneratorCodabarHelp") );
    } else if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_CODE128)){
      myModuleWidth.setValue( 0.21 );
      myHelpLabel.setText( getLangString("BarecodeGeneratorCode128Help") );
    } else if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_EAN128)){
      myModuleWidth.setValue( 0.21 );
      myHelpLabel.setText( getLangString("BarecodeGeneratorEAN128Help") );
    } else if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_CODE39)){
      // Code 39 is one of the two types with a visible intercharacter gap; its default is 3.0 in
      // mw units.
      myModuleWidth.setValue( 0.19 );
      myWideFactor.setValue( 2.5 );
      myIntercharGap.setValue( 3.0 );
      myIntercharGapUnitBox.setSelectedIndex( myUnits.indexOf(BarcodeGeneratorUtils.UNIT_MW) );
      myHelpLabel.setText( getLangString("BarecodeGeneratorCode39Help") );
    } else if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_EAN_13)){
      myHelpLabel.setText( getLangString("BarecodeGeneratorEAN13Help") );
      myModuleWidth.setValue( 0.33 );
    } else if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_EAN_8)){
      myModuleWidth.setValue( 0.33 );
      myHelpLabel.setText( getLangString("BarecodeGeneratorEAN8Help") );
    } else if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_INTL_2_OF_5)){
      myModuleWidth.setValue( 0.21 );
      myWideFactor.setValue( 3.0 );
      myHelpLabel.setText( getLangString("BarecodeGeneratorInterleaved2of5Help") );
    } else if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_POSTNET)){
      // POSTNET overrides several common defaults: no human-readable text, a gap of 0.6604 in mm
      // (typeChanged disables the unit box for this type), bar heights 3.175 and 1.27 mm, and
      // bottom baseline alignment.
      myModuleWidth.setValue( 0.508 );
      myIntercharGap.setValue( 0.6604 );
      myIntercharGapUnitBox.setSelectedIndex( myUnits.indexOf( BarcodeGeneratorUtils.UNIT_MM ) );
      myTextPositionBox.setSelectedIndex(myTextPositions.indexOf(BarcodeGeneratorUtils.HUMAN_READABLE_PLACEMENT_NONE));
      myTallbarHeight.setValue( 3.175 );
      myShortbarHeight.setValue( 1.27 );
      myBaselineAlignmentBox.setSelectedIndex(myBaselineAlignments.indexOf(BarcodeGeneratorUtils.BASELINE_ALIGNMENT_BOTTOM));
      myHelpLabel.setText( getLangString("BarecodeGeneratorPOSTNETHelp") );
    } else if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_UPC_A)){
      myModuleWidth.setValue( 0.33 );
      myHelpLabel.setText( getLangString("BarecodeGeneratorUPC-AHelp") );
    } else if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_UPC_E)){
      myModuleWidth.setValue( 0.33 );
      myHelpLabel.setText( getLangString("BarecodeGeneratorUPC-EHelp") );
    } else if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_DATA_MATRIX)){
      // Data Matrix uses a quiet zone of 1.0 instead of the common 10.0; the unit stays mw.
      myModuleWidth.setValue( 0.352777 );
      myQuietzone.setValue( 1.0 );
      myHelpLabel.setText( getLangString("BarecodeGeneratorDataMatrixHelp") );
    } else if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_PDF417)){
      // PDF417 resets its layout spinners to the values their models started with, except that the
      // row height unit becomes mw instead of the box's first entry mm.
      myModuleWidth.setValue( 0.352777 );
      myQuietzone.setValue( 2.0 );
      myHelpLabel.setText( getLangString("BarecodeGeneratorPDF417Help") );
      myRowHeight.setValue( 3.0 );
      myRowHeightUnitBox.setSelectedIndex( myUnits.indexOf( BarcodeGeneratorUtils.UNIT_MW ) );
      myMinColumns.setValue(2);
      myMaxColumns.setValue(4);
      myMinRows.setValue(3);
      myMaxRows.setValue(90);
      myECLevel.setValue(0);
      myWidthToHeightRatio.setValue(3.0);
    }
    
    // With the batch done, refreshes may run again; the resolution field is then enabled or
    // disabled to match the export format set above.
    myMultipleUpdateMode = false;
    this.updateResolutionFieldState();
  }
  
  private void setFields (){
    
    // Loads stored properties into the controls. The stored type is selected first, typeChanged
    // and setDefaults then set visibility and defaults, and each visible control is overwritten by
    // its property when one exists and parses; a missing or invalid property leaves the default in
    // place.
    Tracer.debug("setFields()");
    ModulePropertyHandler model = getModel();
    // Muted so the type selection below does not trigger TypeItemListener if it is installed;
    // typeChanged and setDefaults are called explicitly afterwards.
    myUseTypeItemListener = false;
    myMultipleUpdateMode = true;
    
    // A missing type property falls back to EAN-13.
    String prop = model.getProperty( BarcodeGeneratorUtils.OPTION_BARCODE_TYPE, BarcodeGeneratorUtils.BARCODE_TYPE_EAN_13 );
    // For an unknown stored type both flags are restored, EAN-13 is selected and the method
    // returns without loading any other property.
    if (myTypes.indexOf( prop ) != -1){
      myTypeBox.setSelectedIndex(  myTypes.indexOf( prop )  );
    } else {
      myUseTypeItemListener = true;
      myMultipleUpdateMode = false;
      myTypeBox.setSelectedIndex(  myTypes.indexOf( BarcodeGeneratorUtils.BARCODE_TYPE_EAN_13 )  );
      return;
    }
    
    // Visibility must be set before loading, because each block below loads a property only when
    // its control is visible for this type; setDefaults supplies the values that remain when a
    // property is absent.
    myUseTypeItemListener = true;
    typeChanged();
    setDefaults();
    
    if (myHeight.isVisible()){    
      // The current value serves as the fallback, so a missing property simply reloads the
      // default; a non-numeric one makes Double.valueOf throw and is logged as a warning.
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_HEIGHT, myHeight.getValue().toString() );
      try{
        myHeight.setValueWithBoundsChecking( Double.valueOf(prop) );
      } catch (Exception ex){
        Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_HEIGHT + "\". Exception: " + ex.getMessage());
      }
    }
    
    if (myModuleWidth.isVisible()){    
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_MODULE_WIDTH, myModuleWidth.getValue().toString() );
      try{
        myModuleWidth.setValueWithBoundsChecking( Double.valueOf(prop) );
      } catch (Exception ex){
        Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_MODULE_WIDTH + "\". Exception: " + ex.getMessage());
      }
    }
  
    // Quiet zone settings are loaded for every type, with enabled defaulting to true.
    myQuietzoneCheckBox.setSelected( model.getBoolProperty( BarcodeGeneratorUtils.OPTION_QUIET_ZONE_ENABLED, true ) );
    prop = model.getProperty( BarcodeGeneratorUtils.OPTION_QUIET_ZONE_LENGTH, myQuietzone.getValue().toString() );
    try{
      myQuietzone.setValueWithBoundsChecking( Double.valueOf(prop) );
    } catch (Exception ex){
      Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_QUIET_ZONE_LENGTH + "\". Exception: " + ex.getMessage());
    }  
    
    // A stored unit is applied only if it is one of the known codes; anything else leaves the
    // default from setDefaults.
    prop = model.getProperty( BarcodeGeneratorUtils.OPTION_QUIET_ZONE_UNIT );
    if (prop != null){
      if (myUnits.contains( prop ))
        myQuietzoneUnitBox.setSelectedIndex( myUnits.indexOf( prop ) );
    }    
    
    // Enumerated options follow the same pattern: null or unknown codes are skipped without a
    // warning.
    if (myTextPositionBox.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_HUMAN_READABLE_PLACEMENT );
      if (prop != null){
        if (myTextPositions.contains( prop ))
          myTextPositionBox.setSelectedIndex( myTextPositions.indexOf( prop ) );
      } 
    }    
    
    if (myWideFactor.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_WIDE_FACTOR );
      if (prop != null){
        try
        {
          // Wide factor is parsed first and accepted only within 2.0 to 3.0; the text is then cut
          // to three characters, so 2.75 loads as 2.7 and 2.5 stays 2.5. An out-of-range value
          // such as 3.5 is dropped without a warning.
          double d = Double.parseDouble(prop);
          if (d >= 2.0 && d <= 3.0) {
            if (prop.length() > 3)
              prop = prop.substring(0,3);     
            myWideFactor.setValueWithBoundsChecking( Double.valueOf(prop) );
          }
        } catch (Exception ex){
          Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_WIDE_FACTOR + "\"\". Exception: " + ex.getMessage());
        }
      } 
    }
    
    if (myChecksumBox.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE );
      if (prop != null){
        if (myChecksumModes.contains( prop ))
          myChecksumBox.setSelectedIndex( myChecksumModes.indexOf( prop ) );
      }
    }
    
    // Gap width and gap unit are separate properties, each of which may be missing on its own.
    if (myIntercharGap.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_INTERCHAR_GAP_WIDTH );
      if (prop != null){
        try
        {
          myIntercharGap.setValueWithBoundsChecking( Double.valueOf(prop) );
        } catch (Exception ex){
          Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_INTERCHAR_GAP_WIDTH + "\"\". Exception: " + ex.getMessage());
        }
      }
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_INTERCHAR_GAP_WIDTH_UNIT );
      if (prop != null){
        if (myUnits.contains( prop ))
          myIntercharGapUnitBox.setSelectedIndex( myUnits.indexOf( prop ) );
      }
    }
    
    // Bar heights use the current value as the getProperty fallback, like height and module width.
    if (myTallbarHeight.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_TALL_BAR_HEIGHT, myTallbarHeight.getValue().toString() );
      try
      {
        myTallbarHeight.setValueWithBoundsChecking( Double.valueOf(prop) );
      } catch (Exception ex){
        Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_TALL_BAR_HEIGHT + "\"\". Exception: " + ex.getMessage());
      }
    }
    
    if (myShortbarHeight.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_SHORT_BAR_HEIGHT, myShortbarHeight.getValue().toString() );
      try
      {
        myShortbarHeight.setValueWithBoundsChecking( Double.valueOf(prop) );
      } catch (Exception ex){
        Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_SHORT_BAR_HEIGHT + "\"\". Exception: " + ex.getMessage());
      }
    }
    
    if (myBaselineAlignmentBox.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_BASELINE_ALIGNMENT );
      if (prop != null){
        if (myBaselineAlignments.contains( prop ))
          myBaselineAlignmentBox.setSelectedIndex( myBaselineAlignments.indexOf( prop ) );
      }
    }    

    if (myShapeBox.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_SHAPE );
      if (prop != null){
        if (myShapes.contains( prop ))
          myShapeBox.setSelectedIndex( myShapes.indexOf( prop ) );
      }
    }
    
    if (myRowHeight.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_ROW_HEIGHT );
      if (prop != null){
        try
        {
          myRowHeight.setValueWithBoundsChecking( Double.valueOf(prop) );
        } catch (Exception ex){
          Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_ROW_HEIGHT + "\"\". Exception: " + ex.getMessage());
        }
      }
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_ROW_HEIGHT_UNIT );
      if (prop != null){
        if (myUnits.contains( prop ))
          myRowHeightUnitBox.setSelectedIndex( myUnits.indexOf( prop ) );
      }
    }
    
    // Integer options are parsed, range-checked against the class bounds and only then set, so
    // out-of-range values are skipped quietly while non-numbers are logged; e.g. "5" sets EC level
    // 5 and "12" is ignored.
    if (myECLevel.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_EC_LEVEL );
      if (prop != null){
        try
        {   
          int i = Integer.parseInt(prop);
          if (i >= MIN_EC_LEVEL && i <= MAX_EC_LEVEL)
            myECLevel.setValueWithBoundsChecking( Integer.valueOf(i), true );
        } catch (Exception ex){
          Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_EC_LEVEL + "\"\". Exception: " + ex.getMessage());
        }
      } 
    }
    
    if (myWidthToHeightRatio.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_WIDTH_TO_HEIGHT_RATIO );
      if (prop != null){
        try
        {        
          myWidthToHeightRatio.setValueWithBoundsChecking( Double.valueOf(prop) );
        } catch (Exception ex){
          Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_WIDTH_TO_HEIGHT_RATIO + "\". Exception: " + ex.getMessage());
        }
      }
    }
    
    // Each of the four row and column bounds is range-checked on its own against its constants.
    if (myMinRows.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_MIN_ROWS );
      if (prop != null){
        try
        {
          int i = Integer.parseInt(prop);
          if (i >= MIN_ROWS && i <= MAX_ROWS)
            myMinRows.setValueWithBoundsChecking( Integer.valueOf(i), true );
        } catch (Exception ex){
          Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_MIN_ROWS + "\". Exception: " + ex.getMessage());
        }
      }       
    }
    
    if (myMaxRows.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_MAX_ROWS );
      if (prop != null){
        try
        {   
          int i = Integer.parseInt(prop);
          if (i >= MIN_ROWS && i <= MAX_ROWS)
            myMaxRows.setValueWithBoundsChecking( Integer.valueOf(i), true );
        } catch (Exception ex){
          Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_MAX_ROWS + "\"\". Exception: " + ex.getMessage());
        }
      } 
    }
    
    if (myMinColumns.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_MIN_COLUMNS );
      if (prop != null){
        try
        {   
          int i = Integer.parseInt(prop);
          if (i >= MIN_COLUMNS && i <= MAX_COLUMNS)
            myMinColumns.setValueWithBoundsChecking( Integer.valueOf(i), true );
        } catch (Exception ex){
          Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_MIN_COLUMNS + "\". Exception: " + ex.getMessage());
        }
      } 
    }
    
    if (myMaxColumns.isVisible()){
      prop = model.getProperty( BarcodeGeneratorUtils.OPTION_MAX_COLUMNS );
      if (prop != null){
        try
        {        
          int i = Integer.parseInt(prop);
          if (i >= MIN_COLUMNS && i <= MAX_COLUMNS)
            myMaxColumns.setValueWithBoundsChecking( Integer.valueOf(i), true );
        } catch (Exception ex){
          Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_MAX_COLUMNS + "\". Exception: " + ex.getMessage());
        }
      } 
    }
    
    // Export format and resolution are loaded regardless of type.
    prop = model.getProperty( BarcodeGeneratorUtils.OPTION_EXPORT_FORMAT );
    if (prop != null){
      if (myExportFormats.contains( prop ))
        myExportFormatsBox.setSelectedIndex( myExportFormats.indexOf( prop ) );
    } 
    
    // Parsed with Integer.valueOf, so a stored value such as "300.0" throws and the spinner keeps
    // its default.
    prop = model.getProperty( BarcodeGeneratorUtils.OPTION_EXPORT_FORMAT_RESOLUTION, myExportResolution.getValue().toString() );
    try
    {
      myExportResolution.setValueWithBoundsChecking( Integer.valueOf(prop) );
    } catch (Exception ex){
      Tracer.warn("BarcodeGeneratorPanel: Failed to load property \"" + BarcodeGeneratorUtils.OPTION_EXPORT_FORMAT_RESOLUTION + "\". Exception: " + ex.getMessage());
    }
    
    // Batch mode ends here; the resolution field is then matched to the loaded export format.
    myMultipleUpdateMode = false;
    this.updateResolutionFieldState();
  }
  
  /**
   * Writes every control into the given model. A visible control stores its value, plus its unit
   * where it has one; a hidden one has its property removed, so the model holds only the options
   * the selected type uses. Quiet zone and export settings are written for every type.
   */
  private void savePanel(ModulePropertyHandler model){
    
    // The combo index maps back to the type code, not the display name.
    model.setProperty( BarcodeGeneratorUtils.OPTION_BARCODE_TYPE, myTypes.get( myTypeBox.getSelectedIndex() ));    
    if (myHeight.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_HEIGHT, myHeight.getValue().toString() );
      // Height, module width and both bar heights get UNIT_MM as unit, matching their fixed unit
      // labels.
      model.setProperty( BarcodeGeneratorUtils.OPTION_HEIGHT_UNIT, BarcodeGeneratorUtils.UNIT_MM );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_HEIGHT );
      model.removeProperty( BarcodeGeneratorUtils.OPTION_HEIGHT_UNIT );
    }
    
    if (myModuleWidth.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_MODULE_WIDTH, myModuleWidth.getValue().toString() );
      model.setProperty( BarcodeGeneratorUtils.OPTION_MODULE_WIDTH_UNIT, BarcodeGeneratorUtils.UNIT_MM );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_MODULE_WIDTH );
      model.removeProperty( BarcodeGeneratorUtils.OPTION_MODULE_WIDTH_UNIT );
    }
    
    model.setProperty( BarcodeGeneratorUtils.OPTION_QUIET_ZONE_ENABLED, myQuietzoneCheckBox.isSelected() );
    model.setProperty( BarcodeGeneratorUtils.OPTION_QUIET_ZONE_LENGTH, myQuietzone.getValue().toString() );
    // The unit box items are the codes themselves, so the selected item can be stored as it is.
    model.setProperty( BarcodeGeneratorUtils.OPTION_QUIET_ZONE_UNIT, (String)myQuietzoneUnitBox.getSelectedItem() );
    
    if (myTextPositionBox.isVisible()){
      // Index-mapped boxes store the code at the same position in their parallel list.
      model.setProperty( BarcodeGeneratorUtils.OPTION_HUMAN_READABLE_PLACEMENT, myTextPositions.get( myTextPositionBox.getSelectedIndex() ) );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_HUMAN_READABLE_PLACEMENT );
    }
    
    if (myWideFactor.isVisible()){
      // Only the first three characters are stored; Double.toString of any value from 2.0 to 3.0
      // has at least three, so 2.5 is stored as "2.5" and a stepped value like 2.6000000000000005
      // as "2.6".
      model.setProperty( BarcodeGeneratorUtils.OPTION_WIDE_FACTOR, myWideFactor.getValue().toString().substring(0,3) );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_WIDE_FACTOR );
    }
    
    if (myChecksumBox.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE, myChecksumModes.get( myChecksumBox.getSelectedIndex() ) );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE );
    } 
    
    if (myIntercharGap.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_INTERCHAR_GAP_WIDTH, myIntercharGap.getValue().toString() );
      model.setProperty( BarcodeGeneratorUtils.OPTION_INTERCHAR_GAP_WIDTH_UNIT, (String)myIntercharGapUnitBox.getSelectedItem() );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_INTERCHAR_GAP_WIDTH );
      model.removeProperty( BarcodeGeneratorUtils.OPTION_INTERCHAR_GAP_WIDTH_UNIT );
    } 
    
    if (myTallbarHeight.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_TALL_BAR_HEIGHT, myTallbarHeight.getValue().toString() );
      model.setProperty( BarcodeGeneratorUtils.OPTION_TALL_BAR_HEIGHT_UNIT, BarcodeGeneratorUtils.UNIT_MM );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_TALL_BAR_HEIGHT );
      model.removeProperty( BarcodeGeneratorUtils.OPTION_TALL_BAR_HEIGHT_UNIT );
    } 
    
    if (myShortbarHeight.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_SHORT_BAR_HEIGHT, myShortbarHeight.getValue().toString() );
      model.setProperty( BarcodeGeneratorUtils.OPTION_SHORT_BAR_HEIGHT_UNIT, BarcodeGeneratorUtils.UNIT_MM );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_SHORT_BAR_HEIGHT );
      model.removeProperty( BarcodeGeneratorUtils.OPTION_SHORT_BAR_HEIGHT_UNIT );
    } 
    
    if (myBaselineAlignmentBox.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_BASELINE_ALIGNMENT, myBaselineAlignments.get( myBaselineAlignmentBox.getSelectedIndex() ) );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_BASELINE_ALIGNMENT );
    }
    
    if (myShapeBox.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_SHAPE, myShapes.get( myShapeBox.getSelectedIndex() ) );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_SHAPE );
    }
    
    if (myRowHeight.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_ROW_HEIGHT, myRowHeight.getValue().toString() );
      model.setProperty( BarcodeGeneratorUtils.OPTION_ROW_HEIGHT_UNIT, (String)myRowHeightUnitBox.getSelectedItem() );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_ROW_HEIGHT );
      model.removeProperty( BarcodeGeneratorUtils.OPTION_ROW_HEIGHT_UNIT );
    }    
    
    if (myMinColumns.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_MIN_COLUMNS, myMinColumns.getValue().toString() );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_MIN_COLUMNS );
    }
    
    if (myMaxColumns.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_MAX_COLUMNS, myMaxColumns.getValue().toString() );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_MAX_COLUMNS );
    }
    
    if (myMinRows.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_MIN_ROWS, myMinRows.getValue().toString() );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_MIN_ROWS );
    }
    
    if (myMaxRows.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_MAX_ROWS, myMaxRows.getValue().toString() );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_MAX_ROWS );
    }
    
    if (myECLevel.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_EC_LEVEL, myECLevel.getValue().toString() );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_EC_LEVEL );
    }
    
    if (myWidthToHeightRatio.isVisible()){
      model.setProperty( BarcodeGeneratorUtils.OPTION_WIDTH_TO_HEIGHT_RATIO,  myWidthToHeightRatio.getValue().toString() );
    } else {
      model.removeProperty( BarcodeGeneratorUtils.OPTION_WIDTH_TO_HEIGHT_RATIO );
    }    
    
    // Export format and resolution are saved even while the resolution spinner is disabled.
    model.setProperty( BarcodeGeneratorUtils.OPTION_EXPORT_FORMAT, myExportFormats.get( myExportFormatsBox.getSelectedIndex() ) );
    model.setProperty( BarcodeGeneratorUtils.OPTION_EXPORT_FORMAT_RESOLUTION, myExportResolution.getValue().toString() );   
  }
  
  public void savePanel() {
    
    // Saves into the panel's own model; updatePreview also calls this, so each preview refresh
    // writes the controls to the model.
    Tracer.debug("savePanel()");
    savePanel( getModel() );
  }
  
  /**
   * enable/disable export resolution field
   */
  private void updateResolutionFieldState(){
    
    // SVG and EPS do not need export resolution
    if (myExportFormatsBox.getSelectedIndex() == myExportFormats.indexOf( BarcodeGeneratorUtils.EXPORT_EPS )
        || myExportFormatsBox.getSelectedIndex() == myExportFormats.indexOf( BarcodeGeneratorUtils.EXPORT_SVG )){
      myExportResolution.setEnabled( false );
    } else {
      // PNG and JPEG keep the field editable; a selected index of -1 matches neither vector format
      // and also lands here.
      myExportResolution.setEnabled( true );
    }
  }
  
  private void installListeners() {
    
    // Wires preview refreshing to the controls; each call adds a new set of listener instances.
    Tracer.debug("installListeners()");

    // The type box gets its own listener, which resets defaults before refreshing, rather than the
    // shared preview listener.
    myTypeBox.addItemListener( new TypeItemListener() );
    myQuietzoneCheckBox.addItemListener( new ItemListener(){

      public void itemStateChanged(ItemEvent ev) {
      }});
    
    // Changing the export format only toggles the resolution field and does not refresh the
    // preview.
    myExportFormatsBox.addItemListener( new ItemListener(){
      public void itemStateChanged(ItemEvent ev) {
        updateResolutionFieldState();
      }});
    
    // One shared listener instance serves all controls below and handles focus, item and change
    // events alike.
    UpdatePreviewListener updatePreviewListener = new UpdatePreviewListener();
    myChecksumBox.addItemListener( updatePreviewListener );
    myQuietzone.addChangeListener( updatePreviewListener );
    myQuietzoneUnitBox.addItemListener( updatePreviewListener );
    myQuietzoneCheckBox.addItemListener( updatePreviewListener );
    myTextPositionBox.addItemListener( updatePreviewListener );
    myBaselineAlignmentBox.addItemListener( updatePreviewListener );
    // These measurement spinners refresh the preview only when they lose focus, not on each value
    // change.
    myHeight.addFocusListener( updatePreviewListener );
    myModuleWidth.addFocusListener( updatePreviewListener );
    // Wide factor, quiet zone length and the PDF417 counts refresh on every value change instead.
    myWideFactor.addChangeListener( updatePreviewListener );
    myIntercharGap.addFocusListener( updatePreviewListener );
    myIntercharGapUnitBox.addItemListener( updatePreviewListener );
    myTallbarHeight.addFocusListener( updatePreviewListener );
    myShortbarHeight.addFocusListener( updatePreviewListener );
    myBaselineAlignmentBox.addItemListener( updatePreviewListener );
    myShapeBox.addItemListener( updatePreviewListener );
    myRowHeight.addFocusListener( updatePreviewListener );
    myRowHeightUnitBox.addItemListener( updatePreviewListener );
    myMinColumns.addChangeListener( updatePreviewListener );
    myMaxColumns.addChangeListener( updatePreviewListener );
    myMinRows.addChangeListener( updatePreviewListener );
    myMaxRows.addChangeListener( updatePreviewListener );
    myECLevel.addChangeListener( updatePreviewListener );
    myWidthToHeightRatio.addFocusListener( updatePreviewListener );
  }
  
  /**
   * Saves the controls into the model, picks sample data that suits the selected type and checksum
   * mode, turns the model into barcode XML and hands both to the preview panel.
   */
  private void updatePreview(){
    
    savePanel();
    // Default sample, kept for the types not matched below: Codabar, Code 128 and EAN 128.
    String value = "0123456789";
    
    // Reads the type from the just-saved model; the later checks read the combo box, which gives
    // the same code after savePanel. Every type tested here has a visible checksum box, so
    // savePanel has written the checksum property that these branches read.
    if(getModel().getProperty( BarcodeGeneratorUtils.OPTION_BARCODE_TYPE ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_INTL_2_OF_5)){
      // Interleaved 2 of 5 uses a ten-digit sample when the mode is check and a nine-digit one
      // otherwise, e.g. mode add yields "123456789".
      if (getModel().getProperty( BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE ).equals(BarcodeGeneratorUtils.CHECKSUM_MODE_CHECK)){
        value = "1234567895";
      } else {
        value = "123456789";
      }         
    }
    // Code 39 gets a seven-character sample, with one extra character appended when the mode is
    // check.
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_CODE39)){
      if (getModel().getProperty( BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE ).equals(BarcodeGeneratorUtils.CHECKSUM_MODE_CHECK)){
        value = "0123456L";
      } else {
        value = "0123456";
      } 
    }
    // UPC-A: 11 digits for auto and add, 12 for check or ignore, the two 12-digit values differing
    // only in the last digit.
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_UPC_A)){
      value = "01234567890";
      if (getModel().getProperty( BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE ).equals(BarcodeGeneratorUtils.CHECKSUM_MODE_CHECK)){
        value = "012345678905";
      } 
      if (getModel().getProperty( BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE ).equals(BarcodeGeneratorUtils.CHECKSUM_MODE_IGNORE)){
        value = "012345678901";
      } 
    }  
    // UPC-E: seven characters for auto and add, eight for check and ignore, again differing only
    // in the last digit.
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_UPC_E)){
      value = "0123456";
      if (getModel().getProperty( BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE ).equals(BarcodeGeneratorUtils.CHECKSUM_MODE_CHECK)){
        value = "01234565";
      } 
      if (getModel().getProperty( BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE ).equals(BarcodeGeneratorUtils.CHECKSUM_MODE_IGNORE)){
        value = "01234561";
      } 
    }    
    // EAN-13: 12 digits for auto and add, the same 13-digit value for both check and ignore.
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_EAN_13)){
      value = "012345678901";
      if (getModel().getProperty( BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE ).equals(BarcodeGeneratorUtils.CHECKSUM_MODE_CHECK)){
        value = "0123456789012";
      } 
      if (getModel().getProperty( BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE ).equals(BarcodeGeneratorUtils.CHECKSUM_MODE_IGNORE)){
        value = "0123456789012";
      } 
    }      
    // EAN-8 follows the UPC-E pattern: seven digits, or eight for check and ignore.
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_EAN_8)){
      value = "0123456";
      if (getModel().getProperty( BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE ).equals(BarcodeGeneratorUtils.CHECKSUM_MODE_CHECK)){
        value = "01234565";
      } 
      if (getModel().getProperty( BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE ).equals(BarcodeGeneratorUtils.CHECKSUM_MODE_IGNORE)){
        value = "01234567";
      } 
    }        

    // POSTNET: four digits, five when the mode is check.
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_POSTNET)){
      value = "0123";  
      if (getModel().getProperty( BarcodeGeneratorUtils.OPTION_CHECKSUM_MODE ).equals(BarcodeGeneratorUtils.CHECKSUM_MODE_CHECK)){
        value = "01234";
      } 
    }      
    // The two 2D types take a sentence of free text instead of digits.
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_DATA_MATRIX)){
      value = "Ein Beispiel fuer Data Matrix."; 
    }  
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_PDF417)){
      value = "Ein Beispiel fuer PDF417."; 
    }   
    
    // The XML is built from the saved model, so it reflects exactly the options kept for the type.
    String configStr = BarcodeGeneratorUtils.getConfigurationAsBarcodeXML(getModel() );
    
    // PreviewPanel stores both strings and repaints; the drawing itself happens in its
    // paintComponent.
    this.myPreviewPanel.update(configStr, value);        
  
  }
  
  /**
   * listener for item modifications
   *
   */
  private class UpdatePreviewListener implements FocusListener, ItemListener, ChangeListener{

    /**
     * Typed spinner values reach the preview once focus leaves the field.
     */
    public void focusLost(FocusEvent ev) {
      update();      
    }

    public void focusGained(FocusEvent ev) {

    }

    public void itemStateChanged(ItemEvent ev) {
      // A combo change fires DESELECTED for the old item and SELECTED for the new, so only
      // SELECTED passes, giving one refresh per change; the quiet zone check box passes both
      // states, because unchecking yields only DESELECTED.
      if (ev.getStateChange() != ItemEvent.SELECTED && !ev.getSource().equals( myQuietzoneCheckBox )){
        return;
      }
      update();     
    }
    
    private void update (){      
      // Every event path ends here, so the bulk-update flag suppresses every kind of refresh.
      if (!myMultipleUpdateMode)
        updatePreview();
    } 

    /**
     * Spinner value changes, from the arrows or committed edits, refresh immediately.
     */
    public void stateChanged(ChangeEvent e) {
      update();    
    }
  }
  
  /**
   * listener class for changes in the combo box of barcode types
   *
   */
  private class TypeItemListener implements ItemListener{

    /**
     * Reacts to a new type: visibility first, then type defaults, then a preview that also saves
     * the new state. The common defaults are reapplied too, so switching type discards the
     * previous height, quiet zone, checksum and export choices.
     */
    public void itemStateChanged(ItemEvent ev) {
      
      // Skips the DESELECTED event of the old type and any selection made while setFields has
      // muted this listener.
      if (ev.getStateChange() != ItemEvent.SELECTED || myUseTypeItemListener == false){
        return;
      }
        typeChanged();
        setDefaults();
        updatePreview();
    }    
  }
  
  /**
   * Shows and hides controls by type. Component.isVisible reports each control's own flag, so
   * setFields and savePanel can rely on it even before the panel is on screen. Example: PDF417
   * hides checksum, text position and height and shows row height, the column and row bounds, EC
   * level and ratio.
   */
  private void typeChanged(){
 
    // show or hide changeable properties
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_POSTNET)){
      // Only POSTNET shows baseline alignment and the two bar heights, and it locks the gap unit
      // box, whose mm selection comes from setDefaults.
      myBaselineAlignLabel.setVisible( true );
      myBaselineAlignmentBox.setVisible( true );
      myShortbarHeightLabel.setVisible( true );
      myShortbarHeight.setVisible( true );
      myShortbarHeightUnitLabel.setVisible( true );
      myTallbarHeightLabel.setVisible( true );
      myTallbarHeight.setVisible( true );
      myTallbarHeightUnitLabel.setVisible( true );
      myIntercharGapUnitBox.setEnabled( false );
    }else {
      myBaselineAlignLabel.setVisible( false );
      myBaselineAlignmentBox.setVisible( false );
      myShortbarHeightLabel.setVisible( false );
      myShortbarHeight.setVisible( false );
      myShortbarHeightUnitLabel.setVisible( false );
      myTallbarHeightLabel.setVisible( false );
      myTallbarHeight.setVisible( false );
      myTallbarHeightUnitLabel.setVisible( false );
      // Other types re-enable the gap unit box, so Code 39 can choose mm or mw.
      myIntercharGapUnitBox.setEnabled( true );
    }
    
    // The intercharacter gap appears only for POSTNET and Code 39.
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_POSTNET)
        || myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_CODE39)){
      myIntercharGapLabel.setVisible( true );
      myIntercharGap.setVisible( true );
      myIntercharGapUnitBox.setVisible( true );
    } else {
      myIntercharGapLabel.setVisible( false );
      myIntercharGap.setVisible( false );
      myIntercharGapUnitBox.setVisible( false );
    }
    
    // Checksum mode is hidden for Code 128, Codabar, EAN 128 and both 2D types, so savePanel
    // removes it for them.
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_CODE128)
        || myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_CODABAR)
        || myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_EAN128)
        || myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_DATA_MATRIX)
        || myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_PDF417)){
      myChecksumLabel.setVisible( false );
      myChecksumBox.setVisible( false );
    } else {
      myChecksumLabel.setVisible( true );
      myChecksumBox.setVisible( true );
    }
    
    // The wide factor applies to Interleaved 2 of 5, Code 39 and Codabar only.
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_INTL_2_OF_5)
        || myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_CODE39)
        || myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_CODABAR)){
      myWideFactorLabel.setVisible( true );
      myWideFactor.setVisible( true );
      myWideFactorPostfix.setVisible( true );     
    } else {
      myWideFactorLabel.setVisible( false );
      myWideFactor.setVisible( false );
      myWideFactorPostfix.setVisible( false );      
    } 
    
    // The 2D types have no human-readable text or height setting.
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_DATA_MATRIX)
        || myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_PDF417)){
      myTextPositionBox.setVisible( false );
      myTextPositionLabel.setVisible( false );
      myHeight.setVisible( false );
      myHeightLabel.setVisible( false );
      myHeightUnitLabel.setVisible( false );    
    } else {
      myTextPositionBox.setVisible( true );
      myTextPositionLabel.setVisible( true );
      myHeight.setVisible( true );
      myHeightLabel.setVisible( true );
      myHeightUnitLabel.setVisible( true );   
    } 
    
    // The shape option exists only for Data Matrix.
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_DATA_MATRIX)){
      myShapeLabel.setVisible( true );
      myShapeBox.setVisible( true );     
    } else {
      myShapeLabel.setVisible( false );
      myShapeBox.setVisible( false );     
    }
    
    // All PDF417 layout settings share one visibility switch.
    if (myTypes.get( myTypeBox.getSelectedIndex() ).equals(BarcodeGeneratorUtils.BARCODE_TYPE_PDF417)){
      myRowHeightLabel.setVisible( true );
      myRowHeight.setVisible( true );
      myRowHeightUnitBox.setVisible( true );
      myMinColumnsLabel.setVisible( true );
      myMinColumns.setVisible( true );
      myMaxColumnsLabel.setVisible( true );
      myMaxColumns.setVisible( true );
      myMinRowsLabel.setVisible( true );
      myMinRows.setVisible( true );
      myMaxRowsLabel.setVisible( true );
      myMaxRows.setVisible( true );
      myECLevelLabel.setVisible( true );
      myECLevel.setVisible( true );
      myWidthToHeightRatioLabel.setVisible( true );
      myWidthToHeightRatio.setVisible( true );
    } else {
      myRowHeightLabel.setVisible( false );
      myRowHeight.setVisible( false );
      myRowHeightUnitBox.setVisible( false );
      myMinColumnsLabel.setVisible( false );
      myMinColumns.setVisible( false );
      myMaxColumnsLabel.setVisible( false );
      myMaxColumns.setVisible( false );
      myMinRowsLabel.setVisible( false );
      myMinRows.setVisible( false );
      myMaxRowsLabel.setVisible( false );
      myMaxRows.setVisible( false );
      myECLevelLabel.setVisible( false );
      myECLevel.setVisible( false );
      myWidthToHeightRatioLabel.setVisible( false );
      myWidthToHeightRatio.setVisible( false );
    }    
  }
  
  /**
   * Draws the barcode for the last configuration and value passed to update. update parses the
   * configuration once and reports any error in a dialog; paintComponent regenerates the image on
   * each paint and scales it down to fit.
   */
  private class PreviewPanel extends JComponent {

    private static final long serialVersionUID = 4258763420650820211L;

    /**
     * XML configuration and sample value from the last update; both are null until then.
     */
    String config;
    String value;
    
    IBISApacheAvalonLogger log = new IBISApacheAvalonLogger(PreviewPanel.class.getName());

    public PreviewPanel() {

    }
    
    /**
     * Stores the inputs and test-renders them at 300 dpi; an exception from parsing, generator
     * creation or rendering is shown through IBISMessage, and the component is repainted either
     * way.
     */
    public void update(String config, String value){
      
      this.config = config;
      this.value = value;
      
      DefaultConfigurationBuilder builder;
      
      try{
        builder = new DefaultConfigurationBuilder();
        // The XML string is turned into bytes in the server's encoding before the Avalon builder
        // parses it.
        ByteArrayInputStream stream = new ByteArrayInputStream( config.getBytes( ServerConfiguration.getServerEncoding() ) );
        Configuration cfg = builder.build(stream);
        
        // barcode4j picks and configures the generator from the parsed configuration.
        BarcodeGenerator gen = BarcodeUtil.getInstance().createBarcodeGenerator(cfg);
        BitmapBuilder.getImage(gen, value, 300);                

      } catch (Exception ex){
        IBISMessage.getInstance().showError(ex);
      } 
  
      // revalidate and repaint schedule a new layout and paint, in which the image is produced
      // again.
      this.revalidate();
      this.repaint();
    }

    /**
     * Regenerates the barcode from the stored strings on every paint. Before the first update
     * config is null, so config.getBytes throws, the exception is only logged and the area stays
     * blank.
     */
    public void paintComponent(Graphics g) { 
      
      Tracer.log("paint");
      super.paintComponent(g);
      // Panel size against which the image is fitted.
      Dimension d = this.getSize();
      double scaleFactor = 1;     
      Graphics2D g2d = (Graphics2D)g;
      // Bilinear interpolation smooths the bars when the image is scaled down.
      g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR); 
      
      try{
        
        DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
        ByteArrayInputStream stream = new ByteArrayInputStream( config.getBytes( ServerConfiguration.getServerEncoding() ) );
        Configuration cfg = builder.build(stream);

        BarcodeGenerator gen = BarcodeUtil.getInstance().createBarcodeGenerator(cfg);
        // 300 dpi, one bit per pixel, no antialiasing, no rotation.
        BitmapCanvasProvider bitmap = new BitmapCanvasProvider(300, BufferedImage.TYPE_BYTE_BINARY, false, 0);
        gen.generateBarcode(bitmap, value);
        BufferedImage img = bitmap.getBufferedImage();
        
        // scale down if necessary
        if (d.getWidth() < img.getWidth()){
          // The scale starts at 1 and is never raised, so a small barcode is drawn at full size.
          // Width is fitted first: a 400 px wide image in a 200 px wide panel gives 0.5.
          scaleFactor = d.getWidth() / img.getWidth();
        }
        // The height ratio replaces it only when smaller, so both dimensions fit and proportions
        // stay: a 400x200 image in a 300x50 panel gives 0.75 by width and 0.25 by height, and 0.25
        // is used.
        if (d.getHeight() < img.getHeight() && scaleFactor > (d.getHeight() / img.getHeight())){
          scaleFactor = d.getHeight() / img.getHeight();
        }
        
        // Scaling the Graphics2D shrinks the whole image, which is drawn from origin 0,0.
        g2d.scale(scaleFactor, scaleFactor);
        g2d.drawImage(img, 0, 0, this);

      } catch (Exception ex){
        // Paint errors are only logged, unlike the dialog raised in update.
        Tracer.log(ex);
      } 
    }
  }
}
