package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupRadioPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Config Dialog responsible for the configuration of Multiplexer modules, more exactly
 * for configuring how should the messages from incoming connections be plugged inside 
 * the same envelope.
 */
public class MultiplexerEditorDialog extends PlexerBaseDialog
{
	private static final IBISTracer Tracer = 
			IBISTracer.getTracer(MultiplexerEditorDialog.class);
	
	//root envelope...
	protected JPanel rootEnvelopePanel;
	private IBISJTextField myRootEnvelopeName;

	
	//mux processing mode panel
	
	//Choose on which base conditions to process the events
	protected JPanel muxModePanel;
	private IBISJRadioButton mode1RadioButton,mode2RadioButton;
	
	//Choose incoming connection to configure
	protected JPanel chooseModulePanel;
	protected ConfigurableConnectionLinesComponent configurableConnectionLinesTable;

	
	
	//connection details...
	private DialogGroupPanel detailsPanel;
	
	protected JPanel descriptionPanel;
	private IBISJTextField conditionDescriptionField;
	
	protected JPanel xmlPanel;
	private IBISJCheckBox myXMLElementMode;
	private IBISJTextArea myInputXMLTreeNodeName;
	
	protected JPanel generalSettingsPanel;
	private IBISJRadioButton myInputRootXMLNode_true,myInputRootXMLNode_false;
	private IBISJRadioButton myIgnoreMessage_true,myIgnoreMessage_false;
	private IBISJRadioButton myMandatory_true, myMandatory_false;
	private IBISJComboBox myTimeOutFormat;
	private IBISJComboBox myTakeConnection;
	private IBISJTextField myTimeOut;
	private IBISJTextField myEnvelopeXMLName;
	private IBISJCheckBox myEnevlopeXMLElementMode;

	private JLabel numberOfMessagesLabel;
	private IBISJTextField myNumberOfMessages;
	
	
	//private fields
	private DrawPanelTechnicalWorkflowBase drawSurface; 
	private String myModuleName;
	private ConnectionLine currentConfiguredConnectionLine; //connection to be configured
	private ArrayList<? extends ConnectionLine> allConfigurableConnectionLines;
	private boolean isAtLeastOneIgnoreMessagePropertySet;
	
	/**
	 * constructor
	 * 
	 * @param drawSurface
	 * @param drawElement
	 * @param propertyHandler
	 * @param moduleName
	 * @param selectedConnectionLine 
	 * @param allConfigurableConnectionLines all connection lines that can be configured in this dialog
	 */
	public MultiplexerEditorDialog(DrawPanelTechnicalWorkflowBase drawSurface,
			DrawElement drawElement, IBISPropertyHandler propertyHandler, String moduleName, 
			ConnectionLine selectedConnectionLine, ArrayList<? extends ConnectionLine> allConfigurableConnectionLines) {
		super(drawSurface, drawElement, propertyHandler);
		
		this.drawSurface = drawSurface;
		this.myModuleName = moduleName;
		this.currentConfiguredConnectionLine = selectedConnectionLine;
		this.allConfigurableConnectionLines = allConfigurableConnectionLines;
		// Computed before any save, because saveProperties writes an _IgnoreMessage property for
		// every connection it stores. Evaluated later, this would turn true as soon as one row had
		// been saved, and that would change the default envelope names that loadProperties
		// proposes.
		this.isAtLeastOneIgnoreMessagePropertySet = isAtLeastOneIgnoreMessagePropertySet(propertyHandler);
		
		// The fields above must be set first, since building the input pane reads drawSurface,
		// allConfigurableConnectionLines and currentConfiguredConnectionLine. setInitialMuxMode
		// and loadProperties need the finished widgets, so they run after buildDialog.
		this.buildDialog();
		setInitialMuxMode();
		loadProperties();
	}
	
	/**
	 * determines if the dialog is in view mode
	 * @return true if the dialog is in view mode
	 */
	public boolean isViewMode() {
	  // Always false in this class. loadProperties relies on that when proposing a prefixed root
	  // envelope name.
	  return false;
	}
	
	@Override
	protected String getDialogTitle() {
	  return getLangString("MuxTitle");
	}

	@Override
	protected String getDialogDescription() {
	  return getLangString("MuxTitleText");
	}
	
	/*
	 * set to true if you want to hide the MuxMode Panel from the Design Dialog
	 */
	public void hideMuxMode(boolean hide)
	{
		 // When hidden, validateDialog removes both mode properties from every row instead of
		 // writing them.
		 muxModePanel.setVisible(!hide); // bei true -> ist unsichtbar
	}
	
	/*
	 * set to true if you want to hide the xml value and match panel from the view dialog
	 */
	public void hideXMLPanel(boolean hide)
	{
		 // When hidden, saveProperties removes the node name of the current row.
		 xmlPanel.setVisible(!hide); // bei true -> ist unsichtbar
	}
	
	/*
	 * set to true if you want to hide the number of messages field
	 */
	public void hideNumberOfMessages(boolean hide)
	{
		// Hiding only affects display. saveProperties still parses and stores the message count.
		numberOfMessagesLabel.setVisible(!hide);
		myNumberOfMessages.setVisible(!hide);
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return configurableConnectionLinesTable;
	}

	@Override
	protected boolean validateDialog() {
		
		// Writes the currently shown row's fields into the property handler first, so the checks
		// below read up-to-date values. A row that was never selected keeps whatever properties it
		// already had.
		if (!saveProperties())
		{
			return false;
		}
		
		// speichert mux mode1,mode2
		int numberOfRows = configurableConnectionLinesTable.getTableModel().getRowCount();
		// The mux mode is not per connection. The same radio choice and source connection are
		// written under every row's prefix.
		for (int rowIdx = 0; rowIdx < numberOfRows; rowIdx++){
			String modulePropertyNameOfActualSelectedObject = 
					configurableConnectionLinesTable.getModulePropertyName(rowIdx);
			
			if(muxModePanel.isVisible())  // ob es angezeigt wird
			{
				
				// mode 1 oder 2
				propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject+"_Process_WF", mode1RadioButton.isSelected() ? "true":"false");
				// The key is spelled "_Proces_Timeout" with one s. setInitialMuxMode reads the
				// same spelling, so both places must change together.
				propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject+"_Proces_Timeout", mode2RadioButton.isSelected() ? "true":"false");
			
				// wenn mode2 Connection zum verbinden
				if(mode2RadioButton.isSelected()&&StringUtil.isSet(myTakeConnection.getSelectedItemString( ))){
					// Connection fuer property anlegen
					propertyHandler.setProperty( modulePropertyNameOfActualSelectedObject+"_ProcessFromThisConnection", ModulePropertiesHelper.extractModuleId( myTakeConnection.getSelectedItemString() ));
				}else{
					// ansonsten loeschen 
					propertyHandler.removeProperty(  modulePropertyNameOfActualSelectedObject+"_ProcessFromThisConnection");
				}
				
			}else{
				propertyHandler.removeProperty(modulePropertyNameOfActualSelectedObject+"_Process_WF" );
				propertyHandler.removeProperty(modulePropertyNameOfActualSelectedObject+"_Proces_Timeout" );
			}
		}
		
		// Value matching counts as active when the first row has a node name, and then every row
		// must have one. On the first row without one, that row is selected and loaded and false
		// keeps the dialog open.
		if( isXmlWertabgleichActive() ){
			int numberOfRows1 = configurableConnectionLinesTable.getTableModel().getRowCount();
			for (int rowIdx = 0; rowIdx < numberOfRows1; rowIdx++){
				String modulePropertyNameOfActualSelectedObject=configurableConnectionLinesTable.getModulePropertyName(rowIdx);
				String inputNodeName=propertyHandler.getProperty( modulePropertyNameOfActualSelectedObject+"_InputXMLTreeNodeName");
				if(StringUtil.isNotSet(inputNodeName)){
					showError(this.myInputXMLTreeNodeName , "MuxProcessingMode3Error");
					// Must be assigned before loadProperties, which reads
					// currentConfiguredConnectionLine to choose the property prefix.
					currentConfiguredConnectionLine = this.configurableConnectionLinesTable.getConnectionLine( rowIdx );
					loadProperties();
					this.configurableConnectionLinesTable.setSelectedValue(currentConfiguredConnectionLine , true);
					return false;
				}
			}
		}
		return true;
	}

	
	/**
	 * Only row 0 is examined. An empty table gives false.
	 */
	private boolean isXmlWertabgleichActive() {
		// With rowIdx fixed at 0, this if is only a check that the table is not empty.
		int rowIdx=0;
		int numberOfRows = configurableConnectionLinesTable.getTableModel().getRowCount();
		if (rowIdx < numberOfRows){
			String modulePropertyNameOfActualSelectedObject = configurableConnectionLinesTable.getModulePropertyName(rowIdx);
			String inputNodeName=propertyHandler.getProperty( modulePropertyNameOfActualSelectedObject+"_InputXMLTreeNodeName", "");
			return StringUtil.isSet(inputNodeName);
		}
		return false;
	}
	
	@Override
	protected JComponent createInputPane() {
		
		rootEnvelopePanel = createRootEnvelopePanel(); // root envelope
		// Must be created before createMuxModePanel, whose connection combo box is filled from
		// this table's connection line names.
		chooseModulePanel = createChooseModulePanel(); // modul table
		muxModePanel      = createMuxModePanel();      // processing panels
		detailsPanel      = createDetailsPanel();      // details panel, xml configuration

		
		// Display order differs from creation order: root envelope, mode, connection table, then
		// details.
		JPanel panel = new JPanel(new RowLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(rootEnvelopePanel);
		panel.add(this.muxModePanel);
		panel.add(this.chooseModulePanel , "fill");
		panel.add(this.detailsPanel);
		return ScrollPaneFactory.createStrippedScrollPane(panel);
	}

	
	private JPanel createRootEnvelopePanel(){
		this.myRootEnvelopeName = IBISComponentFactory.createTextField("").withName("EnvelopeRootName");//$NON-NLS-1$
		// The trailing ^$ alternative accepts an empty field. saveProperties then substitutes a
		// default root envelope name.
		this.myRootEnvelopeName.setFilter("/(^[\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF_:][\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF\\x30-\\x39\\xB7\\._:-]*$)|^$/", //$NON-NLS-1$ 
				  																					     getLangString("LimitedIdentifierXML"), //$NON-NLS-1$ 
				  																					     true);
		this.myRootEnvelopeName.setColumns(12);
		DialogGroupPanel panel = new DialogGroupPanel("XML Root Envelope");
		panel.addAsRow("MuxBaseEnvelopeText" , this.myRootEnvelopeName);     //$NON-NLS-1$
		return  panel;
	}
	
	private JPanel createChooseModulePanel() {
		this.configurableConnectionLinesTable = ConfigurableConnectionLinesComponent.createWithDescriptionColumn(drawSurface, 
			allConfigurableConnectionLines, ConfigurableConnectionLinesComponent.ConnectionLineSide.Source , this.propertyHandler);
		this.configurableConnectionLinesTable.enableRowMovement(false);
	    // The initial selection is set before the listener is attached. Otherwise the listener
	    // would call saveProperties while the text fields and radio buttons are still null.
	    this.configurableConnectionLinesTable.setSelectedValue(currentConfiguredConnectionLine, true);

	    // Saving has to come before currentConfiguredConnectionLine is replaced. Swapping the
	    // order would write the fields of the previously shown row under the newly selected row's
	    // property prefix.
	    this.configurableConnectionLinesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				//es wird eine Connection in Table ausgewaehlt daurauf weiter reagieren
				//save properties
				saveProperties();
				// wird auf Drawsurface die selectierte Verbindung ausgewählt
				currentConfiguredConnectionLine = configurableConnectionLinesTable.getSelectedConnectionLine();
				drawSurface.getSelectionModel().add(currentConfiguredConnectionLine , true);
				// wird nachgeladen
				loadProperties();
				repaint();
			}
		});

	    DialogGroupPanel panel = new DialogGroupPanel(getLangString("DeMuxChooseModule"), new BorderLayout());
	    panel.add(ScrollPaneFactory.createScrollPane(this.configurableConnectionLinesTable, 3) , BorderLayout.CENTER);
		return panel;
	}
	
	/**
	 * creates the muxing mode panel 
	 * 
	 */
	private JPanel createMuxModePanel() 
	{
		mode1RadioButton = IBISComponentFactory.createRadioButton(getLangString("MuxProcessingMode1"),true).withName("MessagesFromOneExecutionMode");//$NON-NLS-1$
		mode2RadioButton = IBISComponentFactory.createRadioButton(getLangString("MuxProcessingMode2"),false).withName("FIFOMode");//$NON-NLS-1$
		
		ComponentUtils.group(mode1RadioButton,mode2RadioButton);
		
		// The empty first entry means no source connection. validateDialog removes
		// _ProcessFromThisConnection when it is chosen.
		List<String> items = new ArrayList<String>();
		items.add("");
		
		// nimmt alle Connections 
		items.addAll( this.configurableConnectionLinesTable.getConnectionLinesNames() );
		//in einer Combobox als inhalt/selectables speichern
		this.myTakeConnection=(IBISJComboBox) IBISComponentFactory.createComboBox(items).withName("ComboTakeThisConnection");
		//er braucht am Anfang nicht, nur bei Mode2 fuer auswahl
		this.myTakeConnection.setEnabled(false);
		
		// wenn Taste fuer Mode2 dann aktiviert die Combobox erst
		this.mode2RadioButton.addItemListener( new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				// wenn Mode2 aktiviert wird ist Comboboc aktiv erst
				myTakeConnection.setEnabled(  mode2RadioButton.isSelected() );
			}
		});	
		
		//layout panel...
		DialogGroupRadioPanel panel = new DialogGroupRadioPanel(getLangString("MuxProcessingModeTitle"));
		panel.addAsRow(mode1RadioButton);
		panel.addAsRow(mode2RadioButton);
		
		// Auswahl der Connection fuer Mode2
		DialogPanel panelLabeled = new DialogPanel();

		panelLabeled.addAsRow(new JLabel(getLangString("MuxProcessingTakeFromThisConnection")) , this.myTakeConnection);

		ComponentUtils.addComponentRelative(panel, panelLabeled);

		return panel;
	}
	
	/**
	 * creates the detail panel
	 * 
	 * @return details panel for the chosen row in the table
	 */
	private DialogGroupPanel createDetailsPanel() 
	{
		DialogGroupPanel panel = new DialogGroupPanel("", new RowLayout());
		panel.add(Box.createVerticalStrut(2));
		panel.add(this.descriptionPanel   = createDescriptionPanel());
		panel.add(this.xmlPanel           = createXmlPanel());
		panel.add(this.generalSettingsPanel = createGeneralSettingsPanel());
		return panel;
	}
	
	/**
	 * creates the description panel
	 * 
	 * @return description panel for the chosen row in the table
	 */
	private JPanel createDescriptionPanel() 
	{		
		conditionDescriptionField = IBISComponentFactory.createTextField("",40).withName("ConditionDescription"); //$NON-NLS-1$ 
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("DeMultiplexerEditorPanelConditionDescription"), new BorderLayout() , false); //$NON-NLS-1$
		panel.add(conditionDescriptionField , BorderLayout.CENTER);
		return panel;
	}
	
	
	/**
	 * creates the extra mux element panel
	 * 
	 * @return panel for configure how to pass XML
	 */
	private JPanel createXmlPanel() 
	{
		/*
		 * checkbox das man input node vergleichen kann 
		 */
		this.myXMLElementMode = IBISComponentFactory.createCheckBox(getLangString( "MuxProcessingMode3")).withName("XmlElementForValueMatchingMode"); //$NON-NLS-1$
		// Unchecking the box clears the node name. saveProperties then stores an empty value,
		// which isXmlWertabgleichActive treats as unset.
		this.myXMLElementMode.addItemListener( new ItemListener(){
			public void itemStateChanged(ItemEvent  e){
				/*
				 *wenn checkbox selected dann enable die node
				*und sonst textfeld leeren und disable
				*/
				if( myXMLElementMode.isSelected() ){
					myInputXMLTreeNodeName.setEnabled(true);
				}else{
					myInputXMLTreeNodeName.setEnabled(false);
					myInputXMLTreeNodeName.setText("");
				}
			}
		});	
		
		/*
		 * vergleichnode Textfeld
		 */
		myInputXMLTreeNodeName = new IBISJTextArea() {
			
			@Override
			public String getComponentName() {
				return "InputXMLElementName";
			}
		};
		
		this.myInputXMLTreeNodeName.setColumns( 25 );
		
		JComponent inputXMLTreeNodeNameComponent = new BrowsableTextComponent( this.myInputXMLTreeNodeName , getLangString("XMLModuleBtn") , new AbstractAction()
		{
			public void actionPerformed(ActionEvent e )
			{
				// A null or empty result from the assistant leaves the current text untouched.
				String xmlTreeName = openXPathAssistant(myInputXMLTreeNodeName.getText() , false , true);
				if(StringUtil.isSet(xmlTreeName))
				{
					myInputXMLTreeNodeName.setText(xmlTreeName);
				}
			}
			
		});
		inputXMLTreeNodeNameComponent.setPreferredSize(new Dimension(20 , 20));
		myInputXMLTreeNodeName.setEnabled(false); 
		
		//layout panel...
		DialogGroupPanel  panel = new DialogGroupPanel(getLangString("MuxProcessingValueMatchingTitle") , false);
		
		panel.addAsRow(this.myXMLElementMode); // checkbox
		panel.addAsRow("XMLModule", inputXMLTreeNodeNameComponent ); // xmlnode

		return panel;
	}
	
	/**
	 * creates the general settings panels
	 * 
	 * @return returns the general settings panels
	 */
	private JPanel createGeneralSettingsPanel() 
	{	
		// checkbox for enable muxenvelope name
		this.myEnevlopeXMLElementMode = IBISComponentFactory.createCheckBox(getLangString("MuxEnvelopeSetText")).withName("SetMuxEnvelope"); //$NON-NLS-1$
		// The default is checked. loadProperties overrides it from _Set_XMLEnvelopeName.
		this.myEnevlopeXMLElementMode.setSelected(true);
		this.myEnevlopeXMLElementMode.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				//wenn selected dann enable envelope name
				if( myEnevlopeXMLElementMode.isSelected() ){
					myEnvelopeXMLName.setEnabled(true);
				}else{
					myEnvelopeXMLName.setEnabled(false);
				}
			}
		});
		
		//text field input fuer envelope name
		myEnvelopeXMLName = IBISComponentFactory.createTextField().withName("EnvelopeXMLName"); //$NON-NLS-1$ 
		// Same filter as the root envelope name. An empty value is allowed, and saveProperties
		// replaces it with a default.
		myEnvelopeXMLName.setFilter("/(^[\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF_:][\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF\\x30-\\x39\\xB7\\._:-]*$)|^$/", //$NON-NLS-1$ 
				  																					    getLangString("LimitedIdentifierXML"), //$NON-NLS-1$ 
				  																					    true);
		myEnvelopeXMLName.setColumns(12);
		
		//muss rootnode ignoriert werden
		myInputRootXMLNode_true  = IBISComponentFactory.createRadioButton(getLangString("Yes")).withName("IgnoreRootElementYes"); //$NON-NLS-1$
		myInputRootXMLNode_false = IBISComponentFactory.createRadioButton(getLangString("No"),true).withName("IgnoreRootElementNo"); //$NON-NLS-1$
		
		//radio button gruppe
		ComponentUtils.group(myInputRootXMLNode_true, myInputRootXMLNode_false);
		
		//muss messsage vorhanden sein vom producer 
		myMandatory_true  = IBISComponentFactory.createRadioButton(getLangString("Yes"),true).withName("MessageMandatoryYes"); //$NON-NLS-1$
		myMandatory_false = IBISComponentFactory.createRadioButton(getLangString("No")).withName("MessageMandatoryNo"); //$NON-NLS-1$
		ComponentUtils.group(myMandatory_true, myMandatory_false);
		
		//ignore message radiobuttons
		myIgnoreMessage_true  = IBISComponentFactory.createRadioButton(getLangString("Yes"),true).withName("IgnoreMessageYes"); //$NON-NLS-1$
		myIgnoreMessage_false = IBISComponentFactory.createRadioButton(getLangString("No")).withName("IgnoreMessageNo"); //$NON-NLS-1$
		ComponentUtils.group(myIgnoreMessage_true, myIgnoreMessage_false);
		
		//myTimeOut Textfeld 
		this.myTimeOut = IBISComponentFactory.createTextField("1",5).withName("Timeout"); //$NON-NLS-1$ 
		// Only digits can be typed, but the field can still be empty. An empty value fails Integer
		// parsing in saveProperties, which warns and returns false.
		this.myTimeOut.setFilter("/[^0-9]/i",getLangString("TimeoutNumberFormatError"));//$NON-NLS-1$ 
		
		//combobox zeit hrs, min,secs
		this.myTimeOutFormat = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[]{ 
			getLangString("Hours"), getLangString("Minutes"), getLangString("Seconds") }).withName("TimeoutFormat"); //$NON-NLS-1$ 

		//Anzahl messages
		this.numberOfMessagesLabel = new JLabel(getLangString("MuxText3")); //$NON-NLS-1$
		this.myNumberOfMessages = IBISComponentFactory.createTextField("1",5).withName("NumberOfMessages"); //$NON-NLS-1$ 
		this.myNumberOfMessages.setFilter("/[^0-9]/i", getLangString("InputMessagesNumberFormatError"));//$NON-NLS-1$ 

		//panel layout
		DialogGroupPanel panel = new DialogGroupPanel(getLangString( "MuxDemuCommonConfiguration"), false);
		
		panel.addAsRow(this.myEnevlopeXMLElementMode , this.myEnvelopeXMLName);
		panel.addAsRow("MuxTextRootXMLElementIgnoreMessage" , DialogPanel.createBoxLayoutPanel(new Component[]{this.myInputRootXMLNode_true , this.myInputRootXMLNode_false}));
		panel.addAsRow("MuxText2" , 		 DialogPanel.createBoxLayoutPanel(new Component[]{this.myMandatory_true, this.myMandatory_false}));
		panel.addAsRow("MuxTextIgnoreMessage" , DialogPanel.createBoxLayoutPanel(new Component[]{this.myIgnoreMessage_true, this.myIgnoreMessage_false}));
		panel.addAsRow(new JLabel("Timeout:") , DialogPanel.createBoxLayoutPanel(new Component[]{this.myTimeOut , this.myTimeOutFormat}));
		panel.addAsRow(this.numberOfMessagesLabel , DialogPanel.createBoxLayoutPanel(new Component[]{this.myNumberOfMessages}));
		
		return panel;
	}
	
	/**
	 * Method that saves the values of the properties for the currently selected
	 * connection line 
	 */
	private boolean saveProperties()
	{
		Tracer.debug("saveProperties()");//$NON-NLS-1$
		String modulePropertyNameOfActualSelectedObject = this.configurableConnectionLinesTable.
				getModulePropertyName(this.currentConfiguredConnectionLine);
		
		// The root envelope name is module-wide, so it is rewritten on every save, whichever row
		// is current. For a module name that is empty after removing blanks, the default is just
		// "Envelope".
		String rootEnvelopeName = this.myRootEnvelopeName.getText();
		if(StringUtil.isNotSet(rootEnvelopeName))
		{
			String packedModuleName = IBISUtilsHandler.removeBlanks(this.myModuleName);
			rootEnvelopeName = StringUtil.isSet(packedModuleName) ? "Envelope_" + packedModuleName : "Envelope";//$NON-NLS-1$
		}
		this.propertyHandler.setProperty( "RootXMLEnvelopeName", rootEnvelopeName);//$NON-NLS-1$
		
		
		//save description
		if(StringUtil.isSet(this.conditionDescriptionField.getText()))
		{
			this.propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "_Description",this.conditionDescriptionField.getText().trim());//$NON-NLS-1$
		}
		else
		{
			this.propertyHandler.removeProperty(modulePropertyNameOfActualSelectedObject + "_Description");//$NON-NLS-1$
		}
		
		// The node name is kept only while the XML panel is shown. Hiding the panel removes it, so
		// value matching is off after the next save.
		if(xmlPanel.isVisible()){ // nodename nur wenn xml panel sichtbar
		
			propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "_InputXMLTreeNodeName", this.myInputXMLTreeNodeName.getText());//$NON-NLS-1$
		
		}else{
			
			propertyHandler.removeProperty(modulePropertyNameOfActualSelectedObject + "_InputXMLTreeNodeName");//$NON-NLS-1$
			
		}
		
		//save muxenvelope property
		propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "_Set_XMLEnvelopeName", this.myEnevlopeXMLElementMode.isSelected() ? "true" : "false"); //$NON-NLS-1$
		
		//save xmlenvelope name
		String xmlRootTag=this.myEnvelopeXMLName.getText();
		if (StringUtil.isNotSet(xmlRootTag))
		{	//set default rootxmltag=envelope_modulename 
			// This default keeps the prefix's case and always adds "Envelope_". It is not the same
			// as getDefaultModuleEnvelopeName, which lowercases and adds the prefix only
			// conditionally.
			xmlRootTag=IBISUtilsHandler.removeBlanks(modulePropertyNameOfActualSelectedObject);
			xmlRootTag=IBISFileHandler.getModuleNameFromFileName(xmlRootTag);
			xmlRootTag="Envelope_" + xmlRootTag; //$NON-NLS-1$
		}
		this.propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "_XMLEnvelopeName", xmlRootTag);//$NON-NLS-1$
	
		//save IgnoreRootElement
		propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "_Ignore_InputRootXMLNode", this.myInputRootXMLNode_true.isSelected() ? "true" : "false"); //$NON-NLS-1$
		
		//save Mandatory
		propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "_Mandatory", (this.myMandatory_false.isSelected()) ? "false" : "true"); //$NON-NLS-1$

		//save IgnoreMessage
		propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "_IgnoreMessage", (this.myIgnoreMessage_false.isSelected()) ? "false" : "true"); //$NON-NLS-1$
		
		//save TimeOutFormat
		if( myTimeOutFormat.getSelectedIndex() == 0 )
		{
			// Properties written above this point stay set when a parse fails below. The timeout,
			// message count, namespaces and global variable data are then not written.
			int myTimeOutSpan=0;
			
			try
			{
				Integer myTimeOut2 = new Integer(this.myTimeOut.getText().trim());
				Tracer.debug("myTimeOut2:"+myTimeOut2); //$NON-NLS-1$
				
				myTimeOutSpan=myTimeOut2.intValue();
			
			} catch (NumberFormatException e) {
				
				IBISMessage.getInstance().showWarning(getLangString("TimeoutNumberFormatError"),getLangString("Error")); //$NON-NLS-1$
				return false;
			}
			
			// in sec / multi mit 3600
			this.propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "_Timeout", Integer.toString(myTimeOutSpan*3600));//$NON-NLS-1$ 
			this.propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "_TimeoutFormat", "Hours");//$NON-NLS-1$ 
			
		}
		else if( myTimeOutFormat.getSelectedIndex() == 1)
		{
			Integer myTimeOut2;
			try
			{
				myTimeOut2 = new Integer(this.myTimeOut.getText().trim());
			} catch (NumberFormatException e) {
				IBISMessage.getInstance().showWarning(getLangString("TimeoutNumberFormatError"),getLangString("Error")); //$NON-NLS-1$
				return false;
			}
	
			// minuten in sekunden, multi mit 60
			this.propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "_Timeout", Integer.toString(myTimeOut2.intValue()*60)); //$NON-NLS-1$
			this.propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "_TimeoutFormat", "Minutes"); //$NON-NLS-1$ 
			
		}
		else //sekunden
		{
			// Seconds are stored as typed, trimmed, once they parse as an integer.
			try
			{
				new Integer(this.myTimeOut.getText().trim());
			} catch (NumberFormatException e) {
				IBISMessage.getInstance().showWarning(getLangString("TimeoutNumberFormatError"),getLangString("Error")); //$NON-NLS-1$
				return false;
			}
			this.propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "_Timeout",this.myTimeOut.getText().trim());//$NON-NLS-1$
			this.propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "_TimeoutFormat","Seconds");//$NON-NLS-1$
		}
		
		//save NumberOfMessages
		try{
			// Parsing rejects an empty field and values beyond int range, but the parsed number is
			// not checked against any lower bound.
			Integer numberOfMessages = new Integer(this.myNumberOfMessages.getText().trim());
			this.propertyHandler.setProperty(modulePropertyNameOfActualSelectedObject + "_NumberOfMessages",numberOfMessages.toString());//$NON-NLS-1$
		} catch (NumberFormatException e) {
			IBISMessage.getInstance().showWarning(getLangString("InputMessagesNumberFormatError"),getLangString("Error")); //$NON-NLS-1$
			return false;
		}
		
		saveXPathNamespaces();
		// Global Variablen speichern.	
		if (null != drawElement && null != drawElement.getDrawElementValue() &&
		    null != this.drawSurface &&	 null != this.drawSurface.getCurrentWorkflowTreeNode() && 
		    null != this.drawSurface.getCurrentWorkflowTreeNode().getWorkflow())
		{

		    GlobalVariableUtil.updateGlobalVariableUsageCacheForTools(propertyHandler, 
		    		this.drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getName(), 
		    		drawElement.getDrawElementValue().getId(), "Multiplexer");
		    
		    
		    BasePanel.getWorkflowPanel();
		    ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode());
		    
		}
		return true;
	}
	
	/**
	 * Method implementing the logic that has the purpose to set the initial mux mode
	 * (mode 1 / mode 2) according to the PROPERTY HANDLER 
	 */
	private void setInitialMuxMode()
	{
		//current connection to be configured => property prefix for this connection
		String modulePropertyName = 
				this.configurableConnectionLinesTable.getModulePropertyName( currentConfiguredConnectionLine );
		
		// wenn die aktuelle connection nicht konfiguriert ist, nimmt die erste konfigurierte
		if(!isPropertiesSetForConnectionLine(modulePropertyName))
		{
			int numberOfRows = configurableConnectionLinesTable.getTableModel().getRowCount();
			for (int rowIdx = 0; rowIdx < numberOfRows; rowIdx++)
			{
				modulePropertyName = configurableConnectionLinesTable.getModulePropertyName(rowIdx);
				 
				if(isPropertiesSetForConnectionLine(modulePropertyName))
				{
					break;
				}
			}
		}
		
		//set property mode of the connection line
		if(propertyHandler.getProperty(modulePropertyName+"_Process_WF") == null && 
				propertyHandler.getProperty(modulePropertyName+"_Proces_Timeout") == null)
		{ //default: mode1
			this.mode1RadioButton.setSelected(true);
		}
		else if(propertyHandler.getBoolProperty(modulePropertyName+"_Process_WF" ))
		{
			this.mode1RadioButton.setSelected( true );
		}
		else if(propertyHandler.getBoolProperty(modulePropertyName+"_Proces_Timeout") )
		{
			this.mode2RadioButton.setSelected( true );
			// Selecting mode 2 fires its item listener, which enables the combo box. The index is
			// -1 when no entry matches the stored module id.
			myTakeConnection.setSelectedIndex(getIndexToSelectForTakeConnectionCB(  propertyHandler.getProperty(modulePropertyName+"_ProcessFromThisConnection") ));
		}
	}
	
	
	/**
	 * in order to determine if the properties are already configured for the connection line 
	 * in concern
	 * @param modulePropertyName
	 * @return true if the envelope name property exists for the connection line
	 */
	private boolean isPropertiesSetForConnectionLine(String modulePropertyName)
	{
		// A connection counts as configured once _XMLEnvelopeName exists. saveProperties always
		// writes that key, so any row that has been shown and saved qualifies.
		return (propertyHandler.containsProperty( modulePropertyName+"_XMLEnvelopeName" ) );
	}
	
	
	/**
	 * the select index of the take connection combobox => from where to take the 
	 * messages, according to the module that is configured in mode 2 as FIRST FIFO
	 * @param moduleID
	 * @return index of the matching entry, -1 if none matches
	 */
	private int getIndexToSelectForTakeConnectionCB(String moduleID)
	{
		
		for (int i = 0; i < myTakeConnection.getItemCount(); i++) 
		{
			// Blank entries, such as the leading "" item, are skipped before the module id is
			// extracted.
			if (StringUtil.isSet(( String )myTakeConnection.getItemAt(i)) 
					&&
					ModulePropertiesHelper.extractModuleId(
					(String)myTakeConnection.getItemAt(i)).equals(moduleID))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Method that loads the properties from the property handler
	 */
	private void loadProperties()
	{
		Tracer.debug("loadProperties()");	 //$NON-NLS-1$
		String modulePropertyNameOfActualSelectedObject = this.configurableConnectionLinesTable.
			getModulePropertyName(this.currentConfiguredConnectionLine);
		
		// Das Detail Panel wird mit dem Namen des ausgewählten Connection Modules versehen
		detailsPanel.setTitle(modulePropertyNameOfActualSelectedObject);
		
		/*
		 * Auslesen des Root Envelope Namens aus Properties
		 */
		String rootEnvelopeName = propertyHandler.getProperty("RootXMLEnvelopeName");//$NON-NLS-1$
		// Wenn noch kein RootEnvelopeName existiert wird einer vorgeschlagen
		if(StringUtil.isNotSet(rootEnvelopeName))
		{	
			
			// A stored name is shown as is. Only a missing one gets a proposal, with the
			// "Envelope_" prefix reserved for a module that is new. isViewMode is always false
			// here.
			rootEnvelopeName = IBISUtilsHandler.removeBlanks(myModuleName);
			// nur bei neuem Modul mit Envelope Prefix
			if(!isViewMode() && isNewMuxModule())
			{
				rootEnvelopeName = StringUtil.isSet(rootEnvelopeName) ? "Envelope_" + rootEnvelopeName : "Envelope";//$NON-NLS-1$
			}
		}
		//wird im textfield der Root Envelope Name gesetzt 
		myRootEnvelopeName.setText( (rootEnvelopeName) );

	
		/*
		 * Auslesen der Description
		 */
		String descriptionValue = propertyHandler.getProperty( modulePropertyNameOfActualSelectedObject+"_Description");//$NON-NLS-1$ 
		//setze dann
		if (StringUtil.isSet(descriptionValue))
		{
			conditionDescriptionField.setText(descriptionValue);
		}
		else
		{
			conditionDescriptionField.setText("");//$NON-NLS-1$
		}
		
		/*
		 * Auslesen der Module XML InputNode
		 */
		String inputNodeName=propertyHandler.getProperty( modulePropertyNameOfActualSelectedObject+"_InputXMLTreeNodeName" , "");//$NON-NLS-1$
		//sett text
		myInputXMLTreeNodeName.setText(inputNodeName);
		
		// This can only check the box, never uncheck it. Checking it enables the node name field
		// through its item listener.
		if( isXmlWertabgleichActive() ){
			myXMLElementMode.setSelected(true);
		}
		
		/*
		 * Auslesen des Module Envelope Names aus Properties --- falls nicht vorhanden --> Vorschlag
		 */
		String envelopeXMLName = propertyHandler.getProperty( modulePropertyNameOfActualSelectedObject+"_XMLEnvelopeName");//$NON-NLS-1$ 
		if(StringUtil.isNotSet(envelopeXMLName)) //noch nicht vorhanden, EnvelopeName wird vorgeschlagen
		{

			// The prefix is added when the dialog opened with some _IgnoreMessage property
			// present, or when the module is new.
			boolean addEnvelopePrefixToDefaultName = (isAtLeastOneIgnoreMessagePropertySet || isNewMuxModule());
			envelopeXMLName = getDefaultModuleEnvelopeName(modulePropertyNameOfActualSelectedObject, addEnvelopePrefixToDefaultName);
			
		}
		//ergebis wird im UI dargestellt
		myEnvelopeXMLName.setText(envelopeXMLName);

		/*
		 * Auslesen des Envelope Flags und der UI checkbox
		 */
		String setXMLEnvelopeFlag = propertyHandler.getProperty( modulePropertyNameOfActualSelectedObject+"_Set_XMLEnvelopeName");	//$NON-NLS-1$
		if( setXMLEnvelopeFlag != null ){
			if( setXMLEnvelopeFlag.equals("false") )
				this.myEnevlopeXMLElementMode.setSelected(false);
			else
				this.myEnevlopeXMLElementMode.setSelected(true);
		}else{ // noch nicht vorhanden, default aktiv
			this.myEnevlopeXMLElementMode.setSelected(true);
		}

		/*
		 * Auslesen des Ignore Root Node flags und des UI Radiobuttons
		 */
		String ignoreRootNodeFlag = propertyHandler.getProperty( modulePropertyNameOfActualSelectedObject+"_Ignore_InputRootXMLNode");//$NON-NLS-1$
		if( ignoreRootNodeFlag != null ){
			if( ignoreRootNodeFlag.equals("true") )
				this.myInputRootXMLNode_true.setSelected(true);
			else
				this.myInputRootXMLNode_false.setSelected(true);
		}else{ // noch nicht vorhanden
			// Anything other than "true" selects No.
			this.myInputRootXMLNode_false.setSelected(true);
		}
		
		/*
		 * Auslesen der Mandatory properties und des UI radiobuttons
		 */
		String mandatoryFlag = propertyHandler.getProperty( modulePropertyNameOfActualSelectedObject+"_Mandatory");	//$NON-NLS-1$	
		if( mandatoryFlag != null ){
			if( mandatoryFlag.equals("true") )
				this.myMandatory_true.setSelected(true);
			else
				this.myMandatory_false.setSelected(true);
		}else{ // noch nicht vorhanden
			// A missing flag defaults to Yes, which matches the save side: anything but No is
			// stored as "true".
			this.myMandatory_true.setSelected(true);
		}
		//IgnoreMessage flag
		String ignoreMessageFlag = propertyHandler.getProperty( modulePropertyNameOfActualSelectedObject+"_IgnoreMessage"); //$NON-NLS-1$
		if( ignoreMessageFlag != null ){
			if( ignoreMessageFlag.equals("true") )
				this.myIgnoreMessage_true.setSelected(true);
			else
				this.myIgnoreMessage_false.setSelected(true);
		}else{ // noch nicht vorhanden
			// A missing flag selects No here, although the buttons are created with Yes
			// preselected.
			this.myIgnoreMessage_false.setSelected(true);
		}
		
		
		String timeoutFormat = propertyHandler.getProperty( modulePropertyNameOfActualSelectedObject+"_TimeoutFormat");//$NON-NLS-1$ 
		if( timeoutFormat != null )
		{
			String timeout = propertyHandler.getProperty( modulePropertyNameOfActualSelectedObject+"_Timeout");	//$NON-NLS-1$
			// _Timeout holds seconds and is converted back with integer division. For example,
			// 7200 shown as Hours gives "2", and 5400 gives "1". A stored value that is not an
			// integer throws here.
			Integer timeOutAsInteger = new Integer(timeout);
			
			// German unit labels are accepted alongside the English constants that saveProperties
			// writes.
			if(timeoutFormat.equals("Hours") || timeoutFormat.equals("Stunden"))
			{
				this.myTimeOut.setText(Integer.toString(timeOutAsInteger.intValue()/3600));
				this.myTimeOutFormat.setSelectedIndex(0);
			}
			else if(timeoutFormat.equals("Minutes") || timeoutFormat.equals("Minuten"))
			{
				this.myTimeOut.setText(Integer.toString(timeOutAsInteger.intValue()/60));
				this.myTimeOutFormat.setSelectedIndex(1);
			}
			else
			{
				this.myTimeOut.setText(timeout);
				this.myTimeOutFormat.setSelectedIndex(2);
			}	
		}
		else
		{
			// With no stored format, the default shown is 1 hour.
			this.myTimeOutFormat.setSelectedItem(getLangString("Hours"));//$NON-NLS-1$
			this.myTimeOut.setText("1");//$NON-NLS-1$	
		}
		
		String numberObMessages = propertyHandler.getProperty( modulePropertyNameOfActualSelectedObject+"_NumberOfMessages"); //$NON-NLS-1$
		if(numberObMessages == null)
		{
			numberObMessages = "1";
		}
		this.myNumberOfMessages.setText(numberObMessages);		
		
	}

	
	
	private boolean isNewMuxModule() 
	{
		ModuleData moduleData = ((TechnicalWorkflowDrawElementValue)this.drawElement.getDrawElementValue()).getModuleData();
		// Module data that is null counts as not new.
		return (moduleData != null ? moduleData.isNew() : false);
	}

	/**
	 * Method that returns a default name for the ENVELOPE's name for a certain module
	 * @param modulePropertyNameOfActualSelectedObject
	 * @param addEnvelopePrefixToDefaultName true if the "Envelope_" prefix should be added
	 * @return the default envelope name
	 */
	private String getDefaultModuleEnvelopeName(String modulePropertyNameOfActualSelectedObject, boolean addEnvelopePrefixToDefaultName)
	{
		// The name is lowercased before the prefix is added, so "Envelope_" keeps its capital
		// letter.
		String moduleEnvelopeName = modulePropertyNameOfActualSelectedObject.toLowerCase();
		moduleEnvelopeName=IBISUtilsHandler.removeBlanks(moduleEnvelopeName); 
		moduleEnvelopeName = IBISFileHandler.getModuleNameFromFileName(moduleEnvelopeName);
		if(addEnvelopePrefixToDefaultName)
		{
			moduleEnvelopeName = "Envelope_" + moduleEnvelopeName;  //$NON-NLS-1$				
		}
		return moduleEnvelopeName;
	}

	/**
	 * Method that returns true if the property handler passed as a parameter has 
	 * at least one property that ends with the suffix "_IgnoreMessage"
	 * 
	 * @param propertyHandler
	 * @return true if such a property exists
	 */
	private boolean isAtLeastOneIgnoreMessagePropertySet(IBISPropertyHandler propertyHandler)
	{
		// Called once from the constructor, before any save can add _IgnoreMessage keys.
		for (String propertyName : propertyHandler.getPropertyNames())
		{
			if(propertyName.endsWith("_IgnoreMessage"))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String getComponentName() 
	{
		return "MultiplexerEditor";
	}
}
