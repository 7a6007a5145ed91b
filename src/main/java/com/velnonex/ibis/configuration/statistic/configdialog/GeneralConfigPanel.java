/*
 * Builds the general page of a report configuration dialog. It is a Swing panel, laid out from an
 * XML form, that edits a ReportConfig's name, description, titles, chart type, orientation and
 * external link. The constructor builds the widgets and then copies the config into them. A list
 * of six chart families decides which chart-type toggle buttons are shown, and picking a button
 * sets the current type, shows or hides the alignment and title fields, and fires a property
 * change. validateData and validateDuplicateName return a message or null, and storeConfig writes
 * the widget state back into a ReportConfig.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dom4j.Document;

/**
 * Panel to show information about a report configuration
 * 
 */
public class GeneralConfigPanel extends JPanel 
{
	static final IBISTracer Tracer = IBISTracer.getTracer(GeneralConfigPanel.class);

	/**
	 * Property name fired by reportImageSelected with the chosen type string as the new value, so
	 * listeners registered for this name learn of each type change.
	 */
	public final static String EVENT_REPORT_TYPE_CHANGED = "property_charttype_changed";
	
	/**
	 * Static, so every instance shares one value: it holds the type last chosen in any panel,
	 * starts empty, and is what storeConfig writes into the config.
	 */
	public static String myCurrentReportType="";
	
	/** The description of the report*/
	private IBISTranslatableTextArea myDescriptionTextArea;
	
	/** The name (title) of the report*/
	private IBISTranslatableTextField myNameTextfield;
	
	/** The title of the report (appears above report)*/
	public IBISTranslatableTextField myTitleTextfield;

	/** The title for the groups in the report*/
	private IBISTranslatableTextField myGroupTitleTextfield;

	/** The title for the data columns in the report*/
	private IBISTranslatableTextField myDataTitleTextfield;
	
	/** text area to display the report type description*/
	private JTextArea myReportTypeDescriptionTextArea;
	
	/** Report-Configuration*/
	private ReportConfig myConfig;
	
	/** panel to display the reportTypeIcons */
	private JPanel myReportImagesPanel;

	/** the list with the report types */
	private JList myReportTypeList;
	
	/** a toggle button for barcharts */
	private JToggleButton myBarchartToggleButton;
	
	/** a toggle button for stacked barcharts */
	private JToggleButton myStackedBarchartToggleButton;
	
	/** a toggle button for timeserie barcharts */
	private JToggleButton myTimeserieBarchartToggleButton;
	
	/** a toggle button for areacharts */
	private JToggleButton myAreachartToggleButton;
	
	/** a toggle button for stacked areacharts */
	private JToggleButton myStackedAreachartToggleButton;
	
	/** a toggle button for timeserie areacharts */
	private JToggleButton myTimeserieAreachartToggleButton;
	
	/** a toggle button for linecharts */
	private JToggleButton myLineChartToggleButton;
	
	/** a toggle button for timeserie linecharts */
	private JToggleButton myTimeserieChartToggleButton;
	
	/** a toggle button for piecharts */
	private JToggleButton myPieChartToggleButton;
	
	/** a toggle button for ringcharts */
	private JToggleButton myRingChartToggleButton;
	
	/** a toggle button for dialcharts */
	private JToggleButton myDialChartToggleButton;
	
	/** a toggle button for tables */
	private JToggleButton myTableToggleButton;
	
	/** a toggle button for timeserie tables */
	private JToggleButton myTimeserieTableToggleButton;
	
	/** a radio button for vertical alignment */
	private JRadioButton myVerticalAlignRadioButton;
	
	/** a radio button for horizontal alignment */
	private JRadioButton myHorizontalAlignRadioButton;
	
	/** text label*/
	private JLabel myAlignLabel;
	
	/** text label*/
	private JLabel myDataTitleLabel;
	
	/** text label */
	private JLabel myGroupTitleLabel;
	
	/** enable external link */
	private JCheckBox myExtLinkCheckBox;
	
	/** name of external link */
	private IBISTranslatableTextField myExtLinkNameTextField;
	
	/** URL of external link */
	private JTextField myExtLinkURLTextField;
	
	/**
	 * Constructs a general report config panel 
	 */
	public GeneralConfigPanel(ReportConfig reportConfig)
	{
		super();
		Tracer.log("GeneralConfigPanel: ");
		// Any exception from building the form or filling the fields is logged and not rethrown,
		// so construction returns and the widgets init did not reach stay null.
		try
		{
			// Must be set before initFields, which reads every value from it.
			myConfig = reportConfig;
			
			// init creates the widgets and their listeners; initFields must come after it because
			// selecting list items and buttons triggers those listeners.
			init();
			initFields();	
		} catch (Exception ex)
		{
			Tracer.log(ex);
		}
	}
	
	/**
	 * @return the currently selected report type
	 */
	public String getCurrentReportType(){
		// Reads the static field, so the value may have been set by another instance of this
		// panel.
		return myCurrentReportType;
	}
	
	
	/**
	 * Validates the entered data
	 * @return an error message, or null if the data is valid
	 */
	public String validateData()
	{
		// An empty default-language name is checked first, so the pattern test below only sees
		// non-empty names; focus moves to the field to point the user at it.
		if( myNameTextfield.getTranslatableText().getDefaultLanguageText().equals("") )
		{
			myNameTextfield.requestFocus();
			return BasePanel.getLangString("ChartDlgPleaseEnterChartName");
		}
		
		// The pattern is a negated character class, so it matches when the name holds any
		// character outside hyphen, underscore, plus, ASCII letters, digits, the German umlauts
		// and ß, dot and space; for example "Sales#1" is rejected because of '#'.
		if( IBISRegExp.match( "/[^-_+a-zA-Z0-9üäöÄÜÖß\\. ]/i", myNameTextfield.getTranslatableText().getDefaultLanguageText() ) )
		{
			myNameTextfield.requestFocus();
			return BasePanel.getLangString("LimitedIdentifierString");
		}
					
		// Null means both checks passed; callers treat any non-null return as the message to show.
		return null;
	}
	
	private void init()
	{
		Form form = new Form();
		// The layout comes from GeneralConfigPanel.xml next to this class on the classpath, and
		// every component below is fetched by its name in that XML, so the names and types there
		// must match these lookups and casts.
		Document formDocument = XmlUtilUI.getDocumentUI(getClass().getResourceAsStream("GeneralConfigPanel.xml"));
		form.showForm( this, formDocument );
		
		myReportImagesPanel = (JPanel)form.getByName("chartImagesPanel");
		myReportTypeList = (JList)form.getByName("chartTypeList");
		
		// The list sits in a viewport inside a scroll pane, so two getParent calls reach the
		// JScrollPane.
		JScrollPane s = (JScrollPane) myReportTypeList.getParent().getParent();
		s.setVerticalScrollBarPolicy( 20 );
		
		myReportTypeList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		myReportTypeList.setCellRenderer( new ReportTypeCellRenderer() );
		// The order of the six items fixes the indexes used by initFields and reportTypeSelected:
		// 0 bar, 1 area, 2 line, 3 pie, 4 dial, 5 table. Reordering or inserting items means
		// changing both methods.
		DefaultListModel model = new DefaultListModel();
		ImageServer imageServer = ImageServer.getInstance();
		
		ReportTypeItem i = new ReportTypeItem(BasePanel.getLangString("ChartBarCharts"), 
				imageServer.getImageIcon( "16x16/colored/leaf_barchart_16.png" ) );
		
		model.addElement( i );
		i = new ReportTypeItem(BasePanel.getLangString("ChartAreaCharts"), 
				imageServer.getImageIcon( "16x16/colored/leaf_areachart_16.png" ) );

		model.addElement( i );
		i = new ReportTypeItem(BasePanel.getLangString("ChartLineCharts"), 
				imageServer.getImageIcon( "16x16/colored/leaf_linechart_16.png" ) );		
		
		model.addElement( i );
		i = new ReportTypeItem(BasePanel.getLangString("ChartPieCharts"), 
				imageServer.getImageIcon( "16x16/colored/leaf_piechart_16.png" ) );		
		
		model.addElement( i );
		i = new ReportTypeItem(BasePanel.getLangString("ChartDialCharts"), 
				imageServer.getImageIcon( "16x16/colored/leaf_dialchart_16.png" ) );		
		
		model.addElement( i );
		i = new ReportTypeItem(BasePanel.getLangString("ChartTables"), 
				imageServer.getImageIcon( "16x16/colored/leaf_table_16.png" ) );		
		model.addElement( i );
		
		myReportTypeList.setModel( model );
		
		// Every selection change, including setSelectedIndex from initFields, rebuilds the
		// chart-type buttons.
		myReportTypeList.addListSelectionListener( new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e) 
			{
				reportTypeSelected();				
			}			
		});
		
		// One listener serves all 13 toggle buttons and passes the clicked one on. The buttons
		// share no ButtonGroup, so reportImageSelected does the mutual exclusion.
		ActionListener toggleListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				reportImageSelected((JToggleButton)e.getSource());				
			}			
		};
		
		// The buttons are created here but not placed; reportTypeSelected adds the ones for the
		// chosen family to the images panel.
		myBarchartToggleButton = new JToggleButton(imageServer.getImageIcon("48x48/colored/reports_diagramtype_barchart_48.png"));
		myBarchartToggleButton.addActionListener(toggleListener);
		myStackedBarchartToggleButton = new JToggleButton(imageServer.getImageIcon("48x48/colored/reports_diagramtype_stacked-barchart_48.png"));
		myStackedBarchartToggleButton.addActionListener(toggleListener);
		myTimeserieBarchartToggleButton = new JToggleButton(imageServer.getImageIcon("48x48/colored/reports_diagramtype_timeserie-barchart_48.png"));
		myTimeserieBarchartToggleButton.addActionListener(toggleListener);
		myAreachartToggleButton = new JToggleButton(imageServer.getImageIcon("48x48/colored/reports_diagramtype_areachart_48.png"));
		myAreachartToggleButton.addActionListener(toggleListener);
		myStackedAreachartToggleButton = new JToggleButton(imageServer.getImageIcon("48x48/colored/reports_diagramtype_stacked-areachart_48.png"));
		myStackedAreachartToggleButton.addActionListener(toggleListener);
		myTimeserieAreachartToggleButton = new JToggleButton(imageServer.getImageIcon("48x48/colored/reports_diagramtype_timeserie-areachart_48.png"));
		myTimeserieAreachartToggleButton.addActionListener(toggleListener);
		myTimeserieChartToggleButton = new JToggleButton(imageServer.getImageIcon("48x48/colored/reports_diagramtype_timeserie_48.png"));
		myTimeserieChartToggleButton.addActionListener(toggleListener);
		myLineChartToggleButton = new JToggleButton(imageServer.getImageIcon("48x48/colored/reports_diagramtype_linechart_48.png"));
		myLineChartToggleButton.addActionListener(toggleListener);
		myPieChartToggleButton = new JToggleButton(imageServer.getImageIcon("48x48/colored/reports_diagramtype_piechart_48.png"));
		myPieChartToggleButton.addActionListener(toggleListener);
		myRingChartToggleButton = new JToggleButton(imageServer.getImageIcon("48x48/colored/reports_diagramtype_ringchart_48.png"));
		myRingChartToggleButton.addActionListener(toggleListener);
		myDialChartToggleButton = new JToggleButton(imageServer.getImageIcon("48x48/colored/reports_diagramtype_dialchart_48.png"));
		myDialChartToggleButton.addActionListener(toggleListener);
		myTableToggleButton = new JToggleButton(imageServer.getImageIcon("48x48/colored/reports_diagramtype_table_48.png"));
		myTableToggleButton.addActionListener(toggleListener);
		myTimeserieTableToggleButton = new JToggleButton(imageServer.getImageIcon("48x48/colored/reports_diagramtype_timeserie-tablechart_48.png"));
		myTimeserieTableToggleButton.addActionListener(toggleListener);
		
		myReportTypeDescriptionTextArea = (JTextArea)form.getByName( "chartTypeDescription");
		// Matches the panel background so the read-only type description blends into the page.
		myReportTypeDescriptionTextArea.setBackground( getBackground() );
		
		myDescriptionTextArea= (IBISTranslatableTextArea)form.getByName( "description");
		myNameTextfield= (IBISTranslatableTextField)form.getByName( "name");
		myTitleTextfield= (IBISTranslatableTextField)form.getByName( "title");
		
		myGroupTitleTextfield= (IBISTranslatableTextField)form.getByName( "groupTitle");
		myGroupTitleLabel = (JLabel)form.getByName( "groupTitleLabel");
		
		myDataTitleTextfield= (IBISTranslatableTextField)form.getByName( "dataTitle");
		myDataTitleLabel = (JLabel)form.getByName( "dataTitleLabel");
		myAlignLabel = (JLabel)form.getByName( "alignLabel");
		
		myVerticalAlignRadioButton=(JRadioButton)form.getByName("verticalAlign");
		myHorizontalAlignRadioButton=(JRadioButton)form.getByName("horizontalAlign");
		
		myExtLinkCheckBox = (JCheckBox)form.getByName( "ChartDlgEnableExtLinkCheckBox");
		// setSelected calls do not reach this listener, so initFields calls the same handler
		// itself.
		myExtLinkCheckBox.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				extLinkCheckboxClicked();				
			}			
		});
		
		myExtLinkNameTextField= (IBISTranslatableTextField)form.getByName( "ChartDlgExtLinkNameTextField");
		myExtLinkURLTextField= (JTextField)form.getByName( "ChartDlgExtLinkURLTextField");
	}
	
	private void extLinkCheckboxClicked()
	{
		// Both link fields follow the checkbox. Their contents are kept while disabled and are
		// still written by storeConfig.
		myExtLinkNameTextField.setEnabled( myExtLinkCheckBox.isSelected() );
		myExtLinkURLTextField.setEnabled( myExtLinkCheckBox.isSelected() );
	}
	
	private void initFields()
	{
		//Report type
		if( myConfig.getReportType().contains("Barchart") )
		{			
			// Substring tests pick the family, so Barchart3D, StackedBarchart3D and
			// TimeSerieBarchart all land on index 0. The selection fires reportTypeSelected, which
			// shows the bar buttons and defaults to the plain bar chart.
			myReportTypeList.setSelectedIndex(0);
		}
		else
			if( myConfig.getReportType().contains("Areachart") )
			{
				myReportTypeList.setSelectedIndex(1);
			}
			else
				if( myConfig.getReportType().equals("Line") || myConfig.getReportType().equals("TimeSerie") )
				{
					myReportTypeList.setSelectedIndex(2);
				}
				else
					if( myConfig.getReportType().equals("Pie") || myConfig.getReportType().equals("Pie3D") || myConfig.getReportType().equals("Ring") )
					{
						myReportTypeList.setSelectedIndex(3);
					}
					else
						if( myConfig.getReportType().equals("Dialchart") )
						{
							myReportTypeList.setSelectedIndex(4);
						}
						else
							if( myConfig.getReportType().contains("Table") )
							{
								myReportTypeList.setSelectedIndex(5);
							}
		
		// These exact checks must run after the list selection so the stored type overrides the
		// default that reportTypeSelected just chose. For example, StackedBarchart3D first selects
		// family 0 with plain bar, then the stacked bar button, leaving myCurrentReportType as
		// StackedBarchart. A type matching no check leaves the list unselected and the shared type
		// unchanged.
		if( myConfig.getReportType().equals("Barchart") || myConfig.getReportType().equals("Barchart3D")  )
		{
			reportImageSelected(myBarchartToggleButton);
		}
		if( myConfig.getReportType().equals("StackedBarchart") || myConfig.getReportType().equals("StackedBarchart3D") )
		{
			reportImageSelected(myStackedBarchartToggleButton);
		}		
		if( myConfig.getReportType().equals("TimeSerieBarchart") )
		{
			reportImageSelected(myTimeserieBarchartToggleButton);			
		}
		if( myConfig.getReportType().equals("Areachart"))
		{
			reportImageSelected(myAreachartToggleButton);				
		}	
		if( myConfig.getReportType().equals("StackedAreachart"))
		{
			reportImageSelected(myStackedAreachartToggleButton);							
		}
		if( myConfig.getReportType().equals("TimeSerieAreachart"))
		{
			reportImageSelected(myTimeserieAreachartToggleButton);							
		}	
		if( myConfig.getReportType().equals("TimeSerie"))
		{
			reportImageSelected(myTimeserieChartToggleButton);			
		}
		if( myConfig.getReportType().equals("Line"))
		{
			reportImageSelected(myLineChartToggleButton);			
		}	
		// Pie3D shares the pie button, so the current type becomes Pie, and that is what
		// storeConfig writes back.
		if( myConfig.getReportType().equals("Pie") || myConfig.getReportType().equals("Pie3D") )
		{
			reportImageSelected(myPieChartToggleButton);										
		}
		if( myConfig.getReportType().equals("Ring"))
		{
			reportImageSelected(myRingChartToggleButton);							
		}
		if( myConfig.getReportType().equals("Dialchart"))
		{
			reportImageSelected(myDialChartToggleButton);							
		}
		if( myConfig.getReportType().equals("Table"))
		{
			reportImageSelected(myTableToggleButton);							
		}		
		if( myConfig.getReportType().equals("TimeSerieTable"))
		{
			reportImageSelected(myTimeserieTableToggleButton);							
		}
						
		
		// Only the exact string Horizontal selects horizontal; any other orientation value selects
		// vertical.
		if (myConfig.getOrientation().equals("Horizontal")) 
		{
			myHorizontalAlignRadioButton.setSelected(true);
		} else
		{
			myVerticalAlignRadioButton.setSelected(true);
		}		
		//Description
		myNameTextfield.setTranslatableText(new TranslatableText(myConfig.getTranslatableName()));
		myDescriptionTextArea.setTranslatableText(new TranslatableText(myConfig.getTranslatableDescription()));
		//Title
		myTitleTextfield.setTranslatableText(new TranslatableText(myConfig.getTranslatableTitle()));
		
		// Group and data titles are loaded even for types that hide them, so switching to a type
		// that shows them displays the stored values.
		myGroupTitleTextfield.setTranslatableText( new TranslatableText(myConfig.getTranslatableGroupTitle()));
		myDataTitleTextfield.setTranslatableText( new TranslatableText(myConfig.getTranslatableDataTitle()));
		
		/** ext link options */
		myExtLinkCheckBox.setSelected( myConfig.isExtLinkEnabled() );
		myExtLinkNameTextField.setTranslatableText( new TranslatableText( myConfig.getExtLinkName()) );
		myExtLinkURLTextField.setText( myConfig.getExtLinkURL() );
		// setSelected on the checkbox fires no ActionEvent, so the handler is called directly to
		// set the link fields' enabled state.
		extLinkCheckboxClicked();
		
		myNameTextfield.requestFocus();
	}
	
	
	/**
	 * Walks all 13 type buttons: the one equal to the argument is selected and each other one is
	 * deselected. The matching block also sets the alignment and title visibility, the description
	 * text and myCurrentReportType. Clicking an already selected button first unselects it, and
	 * setSelected(true) here restores it. An argument that is none of the 13 deselects them all
	 * and leaves the type as it was.
	 */
	public void reportImageSelected(JToggleButton button)
	{
		if( Objects.equals( myBarchartToggleButton, button ) )
		{
			button.setSelected(true);
			setAlignVisible(true);
			setDataTitleVisible(true);
			setGroupTitleVisible(true);
			myReportTypeDescriptionTextArea.setText(BasePanel.getLangString("ChartBarchartDescription") );
			myCurrentReportType="Barchart";
		}else
			myBarchartToggleButton.setSelected(false);

		if( Objects.equals(myStackedBarchartToggleButton, button)  )
		{
			setAlignVisible(true);
			setDataTitleVisible(true);
			setGroupTitleVisible(true);
			button.setSelected(true);
			myReportTypeDescriptionTextArea.setText( BasePanel.getLangString("ChartStackedBarchartDescription"));
			myCurrentReportType="StackedBarchart";
		} else
			myStackedBarchartToggleButton.setSelected(false);
		
		if( Objects.equals( myTimeserieBarchartToggleButton, button) )
		{
			setAlignVisible(true);
			setDataTitleVisible(true);
			setGroupTitleVisible(true);
			button.setSelected(true);
			myReportTypeDescriptionTextArea.setText( BasePanel.getLangString("ChartTimeserieBarchartDescription"));
			myCurrentReportType="TimeSerieBarchart";
		} else
			myTimeserieBarchartToggleButton.setSelected(false);
		
		if( Objects.equals( myAreachartToggleButton, button ) )
		{			
			button.setSelected(true);
			setAlignVisible(true);
			setDataTitleVisible(true);
			setGroupTitleVisible(true);
			myReportTypeDescriptionTextArea.setText( BasePanel.getLangString("ChartAreachartDescription"));
			myCurrentReportType="Areachart";
		}else
			myAreachartToggleButton.setSelected(false);
		
		if( Objects.equals(myStackedAreachartToggleButton, button ) )
		{
			setAlignVisible(true);
			setDataTitleVisible(true);
			setGroupTitleVisible(true);
			button.setSelected(true);
			myReportTypeDescriptionTextArea.setText(BasePanel.getLangString( "ChartStackedAreachartDescription"));
			myCurrentReportType="StackedAreachart";
		}else
			myStackedAreachartToggleButton.setSelected(false);
		
		if( Objects.equals(myTimeserieAreachartToggleButton, button) )
		{
			setAlignVisible(true);
			setDataTitleVisible(true);
			setGroupTitleVisible(true);
			button.setSelected(true);
			myReportTypeDescriptionTextArea.setText( BasePanel.getLangString("ChartTimeserieAreachartDescription"));
			myCurrentReportType="TimeSerieAreachart";
		}else
			myTimeserieAreachartToggleButton.setSelected(false);
		
		
		if( Objects.equals(myTimeserieChartToggleButton, button))
		{
			button.setSelected(true);
			// The time series line chart hides the alignment controls but keeps both title fields.
			setAlignVisible(false);
			setDataTitleVisible(true);
			setGroupTitleVisible(true);
			myReportTypeDescriptionTextArea.setText( BasePanel.getLangString("ChartTimeserieChartDescription"));
			myCurrentReportType="TimeSerie";
		} else myTimeserieChartToggleButton.setSelected(false);
		
		if( Objects.equals( myLineChartToggleButton, button) )
		{
			button.setSelected(true);
			setAlignVisible(true);
			setDataTitleVisible(true);
			setGroupTitleVisible(true);
			myReportTypeDescriptionTextArea.setText(BasePanel.getLangString("ChartLineChartDescription"));
			myCurrentReportType="Line";
		}else
			myLineChartToggleButton.setSelected(false);
		
		if( Objects.equals( myPieChartToggleButton, button ) )
		{
			button.setSelected(true);
			// Pie, ring, dial and both table types hide the alignment controls and both title
			// fields.
			setAlignVisible(false);
			setDataTitleVisible(false);
			setGroupTitleVisible(false);
			myReportTypeDescriptionTextArea.setText(BasePanel.getLangString("ChartPiechartDescription"));
			myCurrentReportType="Pie";
		}else
			myPieChartToggleButton.setSelected(false);
		
		if( Objects.equals( myRingChartToggleButton, button))
		{
			button.setSelected(true);
			setAlignVisible(false);
			setDataTitleVisible(false);
			setGroupTitleVisible(false);
			myReportTypeDescriptionTextArea.setText(BasePanel.getLangString("ChartRingchartDescription"));
			myCurrentReportType = "Ring";
		}else
			myRingChartToggleButton.setSelected(false);
		
		if(Objects.equals(myDialChartToggleButton, button))
		{
			button.setSelected(true);
			setAlignVisible(false);
			setDataTitleVisible(false);
			setGroupTitleVisible(false);
			myReportTypeDescriptionTextArea.setText(BasePanel.getLangString("ChartDialchartDescription"));
			myCurrentReportType = "Dialchart";
		}else 
			myDialChartToggleButton.setSelected(false);
		
		
		if(Objects.equals(myTableToggleButton, button))
		{			
			button.setSelected(true);
			setAlignVisible(false);
			setDataTitleVisible(false);
			setGroupTitleVisible(false);
			myReportTypeDescriptionTextArea.setText( BasePanel.getLangString("ChartTableDescription"));
			myCurrentReportType = "Table";
		}else 
			myTableToggleButton.setSelected(false);
	
		
		if(Objects.equals(myTimeserieTableToggleButton, button))
		{			
			button.setSelected(true);
			setAlignVisible(false);
			setDataTitleVisible(false);
			setGroupTitleVisible(false);
			myReportTypeDescriptionTextArea.setText( BasePanel.getLangString("ChartTimeserieTableDescription"));
			myCurrentReportType = "TimeSerieTable";
		}else 
			myTimeserieTableToggleButton.setSelected(false);
		
		
		// The old value is always "", so Swing sends the event for any non-empty type; if the
		// current type is "", old and new are equal and no event is sent.
		firePropertyChange(GeneralConfigPanel.EVENT_REPORT_TYPE_CHANGED,"",myCurrentReportType);
					
	}
	
	/**
	 * Hidden radio buttons keep their selection, and storeConfig still saves that orientation.
	 */
	public void setAlignVisible( boolean visible )
	{
		myAlignLabel.setVisible( visible );
		myVerticalAlignRadioButton.setVisible(visible);
		myHorizontalAlignRadioButton.setVisible(visible);		
	}

	/**
	 * Shows or hides the group title label together with its text field.
	 */
	public void setGroupTitleVisible( boolean visible )
	{
		myGroupTitleLabel.setVisible( visible );
		myGroupTitleTextfield.setVisible( visible );
	}
	/**
	 * Shows or hides the data title label together with its text field.
	 */
	public void setDataTitleVisible( boolean visible )
	{
		myDataTitleLabel.setVisible( visible );
		myDataTitleTextfield.setVisible( visible );
	}
	
	public void reportTypeSelected()
	{
		Tracer.log("reportTypeSelected()");
		
		// The panel is cleared first so only the chosen family's buttons remain; with no list
		// selection (index -1) no branch matches and it stays empty.
		myReportImagesPanel.removeAll();
		
		/* Barchart */
		if( myReportTypeList.getSelectedIndex() == 0 )
		{			
			myReportImagesPanel.add( myBarchartToggleButton);
			myReportImagesPanel.add( myStackedBarchartToggleButton );
			myReportImagesPanel.add( myTimeserieBarchartToggleButton );	
			// Each family defaults to its first button, which also sets the type and fires the
			// change event.
			reportImageSelected(myBarchartToggleButton);
		}
		
		/* Areachart */
		else if( myReportTypeList.getSelectedIndex() == 1 )
		{
			myReportImagesPanel.add( myAreachartToggleButton );
			myReportImagesPanel.add( myStackedAreachartToggleButton );
			myReportImagesPanel.add( myTimeserieAreachartToggleButton );	
			reportImageSelected(myAreachartToggleButton);
		}
		
		/* Linechart */
		else if( myReportTypeList.getSelectedIndex() == 2 )
		{
			myReportImagesPanel.add( myLineChartToggleButton );
			myReportImagesPanel.add( myTimeserieChartToggleButton );			
			reportImageSelected(myLineChartToggleButton);
		}
		
		/* Piechart */
		else if( myReportTypeList.getSelectedIndex() == 3 )
		{
			myReportImagesPanel.add( myPieChartToggleButton );
			myReportImagesPanel.add( myRingChartToggleButton );
			reportImageSelected(myPieChartToggleButton);
		}
	
		/* Dialchart */
		else if( myReportTypeList.getSelectedIndex() == 4 )
			{
				myReportImagesPanel.add( myDialChartToggleButton );
				reportImageSelected(myDialChartToggleButton);
			}
		
		/* Table */
		else if( myReportTypeList.getSelectedIndex() == 5 )
		{
			myReportImagesPanel.add( myTableToggleButton );
			myReportImagesPanel.add( myTimeserieTableToggleButton );			
			reportImageSelected(myTableToggleButton);
		}
		
		// The panel's children changed after layout, so it is laid out and repainted again to show
		// the new buttons.
		myReportImagesPanel.validate();
		myReportImagesPanel.invalidate();
		myReportImagesPanel.repaint();
	}
	
	
	/**
	 * Stores the entered values into the given report configuration
	 * @param config the configuration to fill
	 */
	public void storeConfig( ReportConfig config )
	{
		// Each text is written twice: the default-language string into the plain setter and the
		// whole TranslatableText into the translatable one.
		Tracer.log("storeConfig()");
		
		
		//Description	
		config.setName( myNameTextfield.getTranslatableText().getDefaultLanguageText() );
		config.setTranslatableName( myNameTextfield.getTranslatableText() );
		config.setDescription( myDescriptionTextArea.getTranslatableText().getDefaultLanguageText() );
		config.setTranslatableDescription( myDescriptionTextArea.getTranslatableText() );
		
		//Title
		config.setTitle( myTitleTextfield.getTranslatableText().getDefaultLanguageText() );
		config.setTranslatableTitle( myTitleTextfield.getTranslatableText() );
		
		// Takes the static type, that is, the last button chosen in any instance of this panel.
		config.setReportType( myCurrentReportType);		
	
		/* group title */
		config.setGroupTitle( myGroupTitleTextfield.getTranslatableText().getDefaultLanguageText() );
		config.setTranslatableGroupTitle( myGroupTitleTextfield.getTranslatableText());
		/* data title */
		config.setDataTitle( myDataTitleTextfield.getTranslatableText().getDefaultLanguageText() );
		config.setTranslatableDataTitle( myDataTitleTextfield.getTranslatableText());
		
		// Vertical is stored only when its radio button is selected; any other state, including
		// neither being selected, stores Horizontal.
		if (myVerticalAlignRadioButton.isSelected()) 
		{
			config.setOrientation("Vertical");
		} else 
		{
			config.setOrientation("Horizontal");
		}
		/* ext link */
		config.setExtLinkEnabled( myExtLinkCheckBox.isSelected());
		// The link name, URL and flag are stored whether or not the checkbox is ticked.
		config.setExtLinkName(myExtLinkNameTextField.getTranslatableText());
		config.setExtLinkURL(myExtLinkURLTextField.getText());
	}
	
	public String validateDuplicateName() 
	{
		// Checks the name against every report the statistics panel returns, ignoring case, so
		// "Sales" and "SALES" clash. The first match returns the message, and null means no report
		// has that name.
		List<ReportConfig> reportList = BasePanel.getStatistikPanel().getReports();
		
		if( !reportList.isEmpty() )
		{
			for( ReportConfig reports : reportList )
			{
				if( reports.getName().equalsIgnoreCase(myNameTextfield.getTranslatableText().getDefaultLanguageText()))
				{
					return BasePanel.getLangString("ReportNameDuplicate");
				}
			}
		}
		return null;
	}	
}
