/*
 * Edits one ShowValueElement in a Swing panel whose widgets come from an XML form. The constructor
 * runs init(), which looks up the named components and wires their listeners, and then
 * initFields(), which loads the element's values into them. initFields offers only the calculation
 * modes that fit the report type and the column's SQL type. Modes are stored as fixed keys such as
 * "Count" or "Sum" but shown as localized strings, and both storeConfig and initFields translate
 * between the two through BasePanel.getLangString. validateData checks the number field of the
 * active show mode, while storeConfig falls back to defaults when parsing fails.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ShowValueElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.dom4j.Document;

public class ShowValueDetailsPanel extends JPanel{

    static IBISTracer Tracer = IBISTracer.getTracer(GeneralConfigPanel.class);
    
    /**
     * Element the panel was opened for; it supplies the initial values and the table, column and
     * SQL type that storeConfig copies unchanged.
     */
    private ShowValueElement myElement;

    private IBISTranslatableTextField myViewNameTextField;
    private JCheckBox mySpecialSQLCommandCheckBox;
    private JTextField mySpecialSQLCommandTextField;

    private JComboBox myCalculateModeComboBox;
    private JRadioButton myShowAbsoluteValueRadioButton;
    private JTextField myFactorTextField;
    private JRadioButton myShowProzentValueRadioButton;
    private JTextField my100ProcentValueTextField;
    private JLabel myFactorLabel;
    private JLabel my100ProcentValueLabel;
    private JCheckBox myShowInTableFooterCheckBox;
    
    /**
     * Compared with "Table" in initFields to limit the calculation modes, and passed to
     * ReportConfig.getMajorType in init to hide the footer checkbox for charts.
     */
    private String myReportType;

    /**
     * Any exception from init or initFields is only logged, so the panel can be left with null
     * fields and later calls may throw.
     */
    public ShowValueDetailsPanel(ShowValueElement elem, String reportType) {
        super();
        try{
            myElement = elem; 
            myReportType = reportType;
            
            // init must run first, because initFields uses the components that init assigns.
            init();
            initFields();
        }catch(Exception ex){
            Tracer.log("ShowValueDetailsPanel: "+ex.getMessage());
        }
    }
    
    /**
     * Writes into the given element, which need not be myElement; table, column and SQL type come
     * from myElement and everything else from the widgets.
     */
    public void storeConfig(ShowValueElement elem){
        elem.setTableName(myElement.getTableName());
        elem.setColumnName(myElement.getColumnName());
        elem.setSqlType(myElement.getSqlType());
        
        elem.setViewName(myViewNameTextField.getTranslatableText().getDefaultLanguageText());
        elem.setTranslatableViewName(myViewNameTextField.getTranslatableText());

        // Maps the localized label back to its key; if the label matches none of the six strings,
        // the element's calculate mode is left as it was.
        if(myCalculateModeComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartCalculationCount"))){
            elem.setCalculateMode("Count");
        }else if(myCalculateModeComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartCalculationSum"))){
            elem.setCalculateMode("Sum");
        }else if(myCalculateModeComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartCalculationAverage"))){
            elem.setCalculateMode("Average");
        }else if(myCalculateModeComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartCalculationMinimum"))){
            elem.setCalculateMode("MinValue");
        }else if(myCalculateModeComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartCalculationMaximum"))){
            elem.setCalculateMode("MaxValue");
        }else if(myCalculateModeComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartCalculationOriginal"))){
            elem.setCalculateMode("Original");
        }
        
        // Only the value of the active mode is written: absolute mode sets the factor, percent
        // mode sets the base value, and the other value on elem stays untouched.
        if(myShowAbsoluteValueRadioButton.isSelected()){
            elem.setShowMode("Absolute");
            // The default-locale parser reads the leading number and ignores trailing text, so
            // "2x" gives 2; empty or non-numeric text throws, is logged, and the factor stays 1.
            NumberFormat format = NumberFormat.getInstance();
            double factor = 1;
            try{
                Number n = format.parse(myFactorTextField.getText());
                factor = n.doubleValue();
            }catch(Exception ex){
                Tracer.log("storeConfig: "+ex);
            }
            elem.setFactor(factor);
        }else{
            elem.setShowMode("Procent");
            NumberFormat format = NumberFormat.getInstance();
            // Used as the base value when the field cannot be parsed.
            double absolute100ProcentValue = 100000;
            try{
                Number n = format.parse(my100ProcentValueTextField.getText());
                absolute100ProcentValue = n.doubleValue();
            }catch(Exception ex){
                Tracer.log("storeConfig: "+ex);
            }
            elem.setBaseValue(absolute100ProcentValue);
            Tracer.log("storeConfig: absoluteValue" + absolute100ProcentValue);
        }
                
        // Stored even though init hides both special SQL widgets, so the element's loaded values
        // pass through unchanged unless changed elsewhere.
        elem.setSpecialSQLView(mySpecialSQLCommandCheckBox.isSelected());
        elem.setSpecialSQLViewCommand(mySpecialSQLCommandTextField.getText());
        
        elem.setShowInTableFooter(myShowInTableFooterCheckBox.isSelected());
    }


    void init() {
        Form form = new Form();
        // Loads the form description from the same package as this class.
        Document formDocument = XmlUtilUI.getDocumentUI(getClass().getResourceAsStream("ShowValueDetailsPanel.xml"));
        form.showForm(this, formDocument);

        // Each cast depends on the component type declared in the XML form; a mismatch throws
        // ClassCastException, which the constructor only logs.
        myViewNameTextField = (IBISTranslatableTextField)form.getByName("viewName");
        
        mySpecialSQLCommandCheckBox = (JCheckBox)form.getByName("specialSQL");
        mySpecialSQLCommandCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                specialSQLCommandCheckBoxClicked();
            }
        });

        mySpecialSQLCommandTextField = (JTextField)form.getByName("specialSQLCommand");
        // Hidden, but initFields still fills them and storeConfig still reads them.
        mySpecialSQLCommandCheckBox.setVisible(false);
        mySpecialSQLCommandTextField.setVisible(false);

        myCalculateModeComboBox = (JComboBox)form.getByName("calculateMode");

        myShowAbsoluteValueRadioButton = (JRadioButton)form.getByName("showAbsoluteValue");
        myShowAbsoluteValueRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showAbsoluteValueRadioButtonClicked();
            }
        });
        myFactorTextField = (JTextField)form.getByName("factor");

        myShowProzentValueRadioButton = (JRadioButton)form.getByName("showProcentValue");
        myShowProzentValueRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showProzentValueRadioButtonClicked();
            }
        });
        my100ProcentValueTextField = (JTextField)form.getByName("100ProcentValue");
        
        myFactorLabel = (JLabel)form.getByName("factorLabel");
        my100ProcentValueLabel = (JLabel)form.getByName("100ProcentValueLabel");
        
        myShowInTableFooterCheckBox = (JCheckBox)form.getByName("showInTableFooterCheckBox");
        
        // Chart reports hide the footer option; initFields still sets its state from the element,
        // so storeConfig writes that state back.
        if (ReportConfig.getMajorType(myReportType).equals(ReportConfig.ReportMajorType.CHART)){
            myShowInTableFooterCheckBox.setVisible(false);
        }
    }
    
    void initFields() {
        Tracer.log("initFields");
        Tracer.log("sqlType:"+myElement.getSqlType());
        myViewNameTextField.setTranslatableText(new TranslatableText(myElement.getTranslatableViewName()));
        
        
        
        // A table report without grouping on equal values offers only the original values; any
        // other case offers Count, plus Sum, Average, Minimum and Maximum for numeric columns. For
        // example, a chart on a text column gets Count alone.
        if (myReportType.equals("Table") && !myElement.isDoGroupingOnEqualValues() ){
            myCalculateModeComboBox.addItem(BasePanel.getLangString("ChartCalculationOriginal"));
        }else{
            myCalculateModeComboBox.addItem(BasePanel.getLangString("ChartCalculationCount"));
            if(myElement.isSqlTypeNumber()){
                myCalculateModeComboBox.addItem(BasePanel.getLangString("ChartCalculationSum"));
                myCalculateModeComboBox.addItem(BasePanel.getLangString("ChartCalculationAverage"));
                myCalculateModeComboBox.addItem(BasePanel.getLangString("ChartCalculationMinimum"));
                myCalculateModeComboBox.addItem(BasePanel.getLangString("ChartCalculationMaximum"));            
            }
        }
        
        // setSelectedItem on a non-editable combo box ignores a value that is not in the list, so
        // the first item stays selected. A stored "Sum" on a non-numeric column therefore shows
        // Count, and storeConfig would save Count.
        if(myElement.getCalculateMode().equals("Count")){
            myCalculateModeComboBox.setSelectedItem(BasePanel.getLangString("ChartCalculationCount"));
        }
        if(myElement.getCalculateMode().equals("Average")){
            myCalculateModeComboBox.setSelectedItem(BasePanel.getLangString("ChartCalculationAverage"));
        }
        if(myElement.getCalculateMode().equals("MaxValue")){
            myCalculateModeComboBox.setSelectedItem(BasePanel.getLangString("ChartCalculationMaximum"));
        }
        if(myElement.getCalculateMode().equals("MinValue")){
            myCalculateModeComboBox.setSelectedItem(BasePanel.getLangString("ChartCalculationMinimum"));
        }
        if(myElement.getCalculateMode().equals("Sum")){
            myCalculateModeComboBox.setSelectedItem(BasePanel.getLangString("ChartCalculationSum"));
        }
        if(myElement.getCalculateMode().equals("Original")){
            myCalculateModeComboBox.setSelectedItem(BasePanel.getLangString("ChartCalculationOriginal"));
        }
        
        
        // Added only after the stored mode is selected, so loading the element does not rewrite
        // the view name.
        myCalculateModeComboBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                calculateModeComboBoxSelected();
            }
        });
        

        

        mySpecialSQLCommandCheckBox.setSelected(myElement.isSpecialSQLView());
        mySpecialSQLCommandTextField.setText(myElement.getSpecialSQLViewCommand());
        // The command field is enabled only while the checkbox is ticked, the same rule
        // specialSQLCommandCheckBoxClicked applies.
        if(!myElement.isSpecialSQLView()){
            mySpecialSQLCommandTextField.setEnabled(false);
        }
        
        // Any show mode other than "Absolute" is treated as percent mode.
        if(myElement.getShowMode().equals("Absolute")){
            myShowAbsoluteValueRadioButton.setSelected(true);
            NumberFormat nf = NumberFormat.getInstance();
            // Lifts the default limit of three fraction digits, so a factor of 0.00125 shows in
            // full instead of as 0.001. Locale grouping, such as "100,000" in US English, parses
            // back to the same value.
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(Integer.MAX_VALUE);
            myFactorTextField.setText(nf.format(new Double(myElement.getFactor())));
            // setSelected does not fire ActionListeners, so the enabling logic is called directly.
            showAbsoluteValueRadioButtonClicked();
            
        }else{
            myShowProzentValueRadioButton.setSelected(true);
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(Integer.MAX_VALUE);
            my100ProcentValueTextField.setText(nf.format(new Double(myElement.getBaseValue())));
            showProzentValueRadioButtonClicked();
        }

        myShowInTableFooterCheckBox.setSelected(myElement.isShowInTableFooter());
    }
    
    
    
    /**
     * Rewrites the view name only when its default-language text equals one of the six generated
     * names for this table and column, so a name the user typed survives mode changes. For
     * example, the generated Count name becomes the generated Sum name when Sum is picked. Because
     * a new TranslatableText is created, any other translations of the name are dropped.
     */
    private void calculateModeComboBoxSelected() {
        Vector<String> calculatedViews = new Vector<String>();
        calculatedViews.add(BasePanel.getLangString("ChartCountOf") + " " + myElement.getTableAndColumnName());            
        calculatedViews.add(BasePanel.getLangString("ChartAverageOf") + " " + myElement.getTableAndColumnName()); 
        calculatedViews.add(BasePanel.getLangString("ChartMaxOf") + " " + myElement.getTableAndColumnName()); 
        calculatedViews.add(BasePanel.getLangString("ChartMinOf") + " " + myElement.getTableAndColumnName()); 
        calculatedViews.add(BasePanel.getLangString("ChartSumOf") + " " + myElement.getTableAndColumnName()); 
        calculatedViews.add(BasePanel.getLangString("ChartOriginalValuesOf") + " " + myElement.getTableAndColumnName()); 
        
        if(calculatedViews.contains(myViewNameTextField.getTranslatableText().getDefaultLanguageText())){
            if(myCalculateModeComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartCalculationCount"))){
                myViewNameTextField.setTranslatableText(new TranslatableText(BasePanel.getLangString("ChartCountOf") + " " + myElement.getTableAndColumnName()));
            }else if(myCalculateModeComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartCalculationSum"))){
                myViewNameTextField.setTranslatableText(new TranslatableText(BasePanel.getLangString("ChartSumOf") + " " + myElement.getTableAndColumnName()));
            }else if(myCalculateModeComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartCalculationAverage"))){
                myViewNameTextField.setTranslatableText(new TranslatableText(BasePanel.getLangString("ChartAverageOf") + " " + myElement.getTableAndColumnName()));
            }else if(myCalculateModeComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartCalculationMinimum"))){
                myViewNameTextField.setTranslatableText(new TranslatableText(BasePanel.getLangString("ChartMinOf") + " " + myElement.getTableAndColumnName()));
            }else if(myCalculateModeComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartCalculationMaximum"))){
                myViewNameTextField.setTranslatableText(new TranslatableText(BasePanel.getLangString("ChartMaxOf") + " " + myElement.getTableAndColumnName()));
            }else if(myCalculateModeComboBox.getSelectedItem().equals(BasePanel.getLangString("ChartCalculationOriginal"))){
                myViewNameTextField.setTranslatableText(new TranslatableText(BasePanel.getLangString("ChartOriginalValuesOf") + " " + myElement.getTableAndColumnName()));
            }   
        }
    }


    /**
     * Acts only on selection; the percent handler covers the reverse case, and the two buttons are
     * assumed to be exclusive in the form.
     */
    private void showAbsoluteValueRadioButtonClicked() {
        if (myShowAbsoluteValueRadioButton.isSelected()) {
            myFactorTextField.setEnabled(true);
            myFactorLabel.setEnabled(true);
            my100ProcentValueTextField.setEnabled(false);
            my100ProcentValueLabel.setEnabled(false);
        }
    }
    private void showProzentValueRadioButtonClicked() {
        if (myShowProzentValueRadioButton.isSelected()) {
            my100ProcentValueTextField.setEnabled(true);
            my100ProcentValueLabel.setEnabled(true);
            myFactorTextField.setEnabled(false);
            myFactorLabel.setEnabled(false);
        }
    }
    
    private void specialSQLCommandCheckBoxClicked() {
        mySpecialSQLCommandTextField.setEnabled(mySpecialSQLCommandCheckBox.isSelected());
    }




    /**
     * Absolute mode needs a parseable, non-zero factor, since zero is rejected with the division
     * warning; "0" shows that warning and returns false. Empty or non-numeric text throws
     * ParseException, which shows the enter-a-number warning instead.
     */
    public boolean validateData() {
        if(myShowAbsoluteValueRadioButton.isSelected()){ 
            try{
                NumberFormat format = NumberFormat.getInstance();
                Number n = format.parse(myFactorTextField.getText());
                if(n.doubleValue()!=0.0){
                    return true;
                }else{
                    IBISMessage.getInstance().showWarning(BasePanel.getLangString("ChartDlgDivisionByNullIsNotAllowed"));
                    return false;
                }
                
            }catch(ParseException ex){
                IBISMessage.getInstance().showWarning(BasePanel.getLangString("ChartDlgPleaseEnterNumberForFactor"));
                return false;
            }
        }else{
            try{
                NumberFormat format = NumberFormat.getInstance();
                // The result is discarded; only parseability is checked, so zero or negative base
                // values pass.
                format.parse(my100ProcentValueTextField.getText());
                return true;
            }catch(ParseException ex){
                IBISMessage.getInstance().showWarning(BasePanel.getLangString("ChartDlgPleaseEnterNumberFor100ProcentValue"));
                return false;
            }
        }
    }
    
    
}
