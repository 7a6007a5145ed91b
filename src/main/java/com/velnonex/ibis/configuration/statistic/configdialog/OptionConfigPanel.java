/*
 * Builds the chart options tab for a ReportConfig: legend visibility and position, image size,
 * data-table and antialiasing flags, dial units, and marker lines or dial intervals. The
 * constructor fills the widgets from the config, and reportTypeChanged shows or hides the
 * dial-units and marker groups to suit the current report type. Callers are expected to run
 * validateData first and then storeConfig, which parses the size fields and copies the widget
 * state into a ReportConfig. Legend anchors are kept in the config as the keys Top, Left, Right
 * and Bottom, and are shown in the combo as translated labels.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellLabel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSpacer;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.MarkerConfig;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OptionConfigPanel extends JPanel {

	static IBISTracer Tracer = IBISTracer.getTracer(OptionConfigPanel.class);

	/**
	 * Config that the widgets are filled from. It also supplies the dial-units default and the
	 * marker settings for markerPanel, and storeConfig reads its report type to decide whether
	 * dial units are written.
	 */
	private ReportConfig myConfig;

	private IBISJCheckBox myVisibleLegendCheckBox;
	private IBISJComboBox myLegendAnchorComboBox;
	private IBISJTextField myWidthTextField;
	private IBISJTextField myHeightTextField;
	private IBISJCheckBox myShowDataInTableCheckBox;
	private IBISJCheckBox myEnableAntialiasingCheckBox;
	/**
	 * Kept as a field so that visibleLegendCheckBoxClicked can enable or disable it together with
	 * the anchor combo.
	 */
	private JLabel myLegendPostionLabel;

	private IBISTranslatableTextField myDialUnits;
	/**
	 * Edits its own MarkerConfig, built in init from the config's one, so marker changes reach a
	 * ReportConfig only through storeConfig.
	 */
	private MarkerConfigPanel markerPanel;

	/**
	 * Set only by reportTypeChanged. It decides whether validateData checks dial intervals and
	 * whether storeConfig writes markers.
	 */
	private String myCurrentReportType;

	/**
	 * Shown only for Dialchart; the marker group below is shown only for types that support
	 * markers. Both are switched by reportTypeChanged.
	 */
	DialogGroupPanel dialUnitspanel;
	DialogGroupPanel markerIntervalpanel;



	public OptionConfigPanel(ReportConfig config, String reportType) {
		Tracer.log("OptionConfigPanel: ");
		// The order matters: init creates every widget and group, initFields fills them, and
		// reportTypeChanged needs the groups and sets myCurrentReportType, which validateData
		// reads. An exception is logged and not rethrown, so any later steps are skipped.
		try {
			myConfig = config;
			init();
			initFields();
			reportTypeChanged(reportType);
		} catch (Exception ex) {
			Tracer.log(ex);
		}
	}
		
	
	/**
	 * Returns null when the input is acceptable, or else a localized message. Width and height
	 * only have to parse as int: an empty field or "12.5" fails, while "-40" passes.
	 */
	public String validateData() {
		try {
			Integer.parseInt(myWidthTextField.getText());
			Integer.parseInt(myHeightTextField.getText());
		} catch (NumberFormatException ex) {
			return BasePanel.getLangString("ChartPleaseEnterIntegerForHeightAndWidth");		
		}
		// A dial chart needs at least one interval in markerPanel.
		if (myCurrentReportType.equals("Dialchart") ) {
			if (markerPanel.getNumbersOfInterval() == 0) {
				return BasePanel.getLangString("ChartPleaseEnterAtLeastOnDialInterval");
			}
		}		
		return null;
	}
	
	
	private void init() {

		setLayout(new RowLayout());
		setBorder(AbstractDialog.INPUT_PANE_BORDER);
		
		myVisibleLegendCheckBox = IBISComponentFactory.createCheckBox(BasePanel.getLangString("ChartDlgShowLegend")).withName("VisibleLegend");
		// Ticking or clearing the box enables or disables the anchor combo and its label.
		myVisibleLegendCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				visibleLegendCheckBoxClicked();
			}
		});

	    myLegendAnchorComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("LegendAnchor");
	    // The items are added as Top, Left, Right, Bottom. initFields and storeConfig convert
	    // between these translated labels and the stored keys by comparing strings, so both must
	    // see the same language strings.
	    myLegendAnchorComboBox.addItem(BasePanel.getLangString("ChartLegendAnchorTop"));
	    myLegendAnchorComboBox.addItem(BasePanel.getLangString("ChartLegendAnchorLeft"));
	    myLegendAnchorComboBox.addItem(BasePanel.getLangString("ChartLegendAnchorRight"));
	    myLegendAnchorComboBox.addItem(BasePanel.getLangString("ChartLegendAnchorBottom"));
	    myLegendPostionLabel = new JLabel(BasePanel.getLangString("ChartDlgLegendPositon"));
	
	    DialogGroupPanel lpanel = new DialogGroupPanel(BasePanel.getLangString("ChartDlgLegend"));
		lpanel.addAsRow(myVisibleLegendCheckBox, new DlgCellSpacer(),
				        new DlgCellFixed(myLegendPostionLabel), new DlgCellFixed(myLegendAnchorComboBox));
		
		myWidthTextField = IBISComponentFactory.createTextField("", 5).withName("WidthText");
		myHeightTextField = IBISComponentFactory.createTextField("", 5).withName("HeightText");		
		myShowDataInTableCheckBox = IBISComponentFactory.createCheckBox(BasePanel.getLangString("ChartDlgShowDataAlsoInTable")).withName("ShowDataInTable");
		myEnableAntialiasingCheckBox = IBISComponentFactory.createCheckBox(BasePanel.getLangString("ChartDlgEnableAntialiasing")).withName("EnableAntialiasing");
		
		DialogGroupPanel dpanel = new DialogGroupPanel(BasePanel.getLangString("ChartDlgDisplay"));
		dpanel.addAsRow("ChartDlgWidth", new DlgCellFixed(myWidthTextField), new DlgCellLabel("ChartDlgHeight"), new DlgCellFixed(myHeightTextField)); 
		dpanel.addAsRow(myShowDataInTableCheckBox);
		dpanel.addAsRow(myEnableAntialiasingCheckBox);
	  
		add(lpanel);
		add(dpanel);

		dialUnitspanel = new DialogGroupPanel(BasePanel.getLangString("ChartDlgDialDisplay"));
		myDialUnits =IBISComponentFactory.createTranslatableTextField(new TranslatableText(""), 5).withName("DialUnits");
		dialUnitspanel.addAsRow("ChartDlgDialUnit", new DlgCellFixed(myDialUnits));
		add(dialUnitspanel);
		
		markerIntervalpanel = new DialogGroupPanel(BasePanel.getLangString("ChartDlgMarkerLines"));
		// The new MarkerConfig is built from the config's, so the panel does not work on the
		// object held by myConfig.
		markerPanel = new MarkerConfigPanel(new MarkerConfig(this.myConfig.getMarkerConfig()));
		markerIntervalpanel.addAsRow(markerPanel);
		add(markerIntervalpanel); 

	}

	private void visibleLegendCheckBoxClicked () {
		myLegendAnchorComboBox.setEnabled(myVisibleLegendCheckBox.isSelected());
		myLegendPostionLabel.setEnabled(myVisibleLegendCheckBox.isSelected());
	}

	private void initFields() {
        myVisibleLegendCheckBox.setSelected(myConfig.isVisibleLegend());
        
	    // Maps the stored key to its translated label. A key that is none of the four leaves the
	    // combo's selection as it was.
	    if (myConfig.getLegendAnchor().equals("Top")) {    	
	    	myLegendAnchorComboBox.setSelectedItem(BasePanel.getLangString("ChartLegendAnchorTop"));
	    } else if (myConfig.getLegendAnchor().equals("Left")) {
	    	myLegendAnchorComboBox.setSelectedItem(BasePanel.getLangString("ChartLegendAnchorLeft"));
	    } else if (myConfig.getLegendAnchor().equals("Right")) {
	    	myLegendAnchorComboBox.setSelectedItem(BasePanel.getLangString("ChartLegendAnchorRight"));
	    } else if (myConfig.getLegendAnchor().equals("Bottom")) {
	    	myLegendAnchorComboBox.setSelectedItem(BasePanel.getLangString("ChartLegendAnchorBottom"));
	    }

	    myWidthTextField.setText(String.valueOf(myConfig.getWidth()));
	    myHeightTextField.setText(String.valueOf(myConfig.getHeight()));
	    myShowDataInTableCheckBox.setSelected(myConfig.isShowDataTable());
	    myEnableAntialiasingCheckBox.setSelected(myConfig.isAntialiasing());

	}

	
	/**
	 * Copies the widget state into conf. parseInt would throw NumberFormatException on the size
	 * fields if validateData had not passed first.
	 */
	public void storeConfig(ReportConfig conf) {
		//The textfields should not be empty at this time because validateData() has already been called
		conf.setVisibleLegend(myVisibleLegendCheckBox.isSelected());
		
		String legendAnchor = (String) myLegendAnchorComboBox.getSelectedItem();
		// The reverse of the mapping in initFields. If the selected text matches no label, conf
		// keeps its previous anchor.
		if (legendAnchor.equals(BasePanel.getLangString("ChartLegendAnchorTop"))) {
			conf.setLegendAnchor("Top");
		} else if (legendAnchor.equals(BasePanel.getLangString("ChartLegendAnchorLeft"))) {
			conf.setLegendAnchor("Left");
		} else if (legendAnchor.equals(BasePanel.getLangString("ChartLegendAnchorRight"))) {
			conf.setLegendAnchor("Right");
		} else if (legendAnchor.equals(BasePanel.getLangString("ChartLegendAnchorBottom"))) {
			conf.setLegendAnchor("Bottom");
		}
		conf.setWidth(Integer.parseInt(myWidthTextField.getText()));
		conf.setHeight(Integer.parseInt(myHeightTextField.getText()));
		conf.setShowDataTable(myShowDataInTableCheckBox.isSelected());	
		conf.setAntialiasing(myEnableAntialiasingCheckBox.isSelected());
		
		if (myConfig.getReportType().equals("Dialchart")) {
			conf.setDialUnits(myDialUnits.getTranslatableText());
		}

		// Markers are written into the MarkerConfig object that conf already holds, and only for
		// report types that support markers.
		if (ReportConfig.supportsMarkers(myCurrentReportType)) {
		    MarkerConfig dialconfig = conf.getMarkerConfig(); 
			markerPanel.storeConfig(dialconfig);
		}
	}

	
	/**
	 * Runs from the constructor and from ReportConfigDialog whenever the chart type changes on the
	 * general tab. Example: switching to Dialchart shows both groups and retitles the marker group
	 * as dial intervals.
	 */
	public void reportTypeChanged(String reportType) {
		Tracer.debug("reportTypeChanged: " + reportType);
		myCurrentReportType = reportType;

		//Set the title name for Markerline Panel
		if (ReportConfig.supportsMarkers(myCurrentReportType)) {
			markerIntervalpanel.setVisible(true); 
			if (reportType.equals("Dialchart"))
				markerIntervalpanel.setTitle(BasePanel.getLangString("ChartDlgDialIntervals"));
			else
				markerIntervalpanel.setTitle(BasePanel.getLangString("ChartDlgMarkerLines"));
		}	
		else {
			markerIntervalpanel.setVisible(false);
		}
		
		//DialUnits
		if (reportType.equals("Dialchart")) {
			dialUnitspanel.setVisible(true);
			// no units entered yet, so take the value from config
			if (myDialUnits.getTranslatableText().getDefaultLanguageText().equals(""))
				myDialUnits.setTranslatableText(myConfig.getDialUnits());
			
			// A dial chart with no intervals yet gets markerPanel's default dial setup.
			if (markerPanel.getNumbersOfInterval() == 0) {
				markerPanel.defaultInitDial();
			}
		}
		else 
			dialUnitspanel.setVisible(false);

	}	
	
}
