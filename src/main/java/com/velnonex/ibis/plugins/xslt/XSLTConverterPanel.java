/*
 * Builds the wizard page that configures an XSLT conversion module: a choice of processor, a
 * free-form property table, and checkboxes for server storage, ignoring input and transformer
 * caching. setFields copies the module's model properties into the widgets when the page is shown
 * for viewing or editing. savePanel writes them back: it translates between the Saxon display name
 * and its factory class, sets the stylesheet's version attribute, and replaces all
 * xslt.transformer.* entries with the table's named rows. Toggling the server-storage box edits
 * the model at once, either clearing the stored documents or replacing file names and URLs with
 * their pretty-printed content.
 */
package com.velnonex.ibis.plugins.xslt;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.table.ObjectArrayTableModel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.XSLTOptions;
import com.velnonex.ibis.configuration.xslt.XsltTransformer;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Element;

public class XSLTConverterPanel extends ModuleEditorWizardBasePanel
{
    /**
     * Display label for the Saxon entry. getTransformerFactoryFor and setTransformerFactory map it
     * to and from com.saxonica.config.EnterpriseTransformerFactory.
     */
    public static final String SAXON = "Saxon 10 (XSLT 3.0 default)";
    
    private IBISJComboBox<String> xsltTransformers;
    private JTable transformerPropertiesTable;
    private ObjectArrayTableModel transformerPropertiesTableModel;
    private IBISJCheckBox saveOnServer;
    private IBISJCheckBox ignoreInput;
    private IBISJCheckBox cacheTransformer;
    
    @Override
    public String getTitle() {
        return getLangString("XsltConverterPanelTitle");
    }

    @Override
    public String getDescription() {
        return getLangString("XsltConverterPanelDescription");
    }

    @Override
    public void initializePanel() {
        DialogPanel wizardPanel = new DialogPanel();
        wizardPanel.addAsRow(createProcessorPanel());
        wizardPanel.addAsRow(createMapperSettingsPanel());
        addScrollable(wizardPanel);
    }
    
    private JPanel createProcessorPanel() {
        // The combo starts with only the Saxon label. Because it is editable, it also accepts a
        // typed factory class name, which validatePanel checks by loading the class.
        xsltTransformers = IBISComponentFactory.createComboBox(new String[] {SAXON})
                .withName("Transformer");
        xsltTransformers.setEditable(true);
        // One handler serves both the table and its scroll pane, so a right-click on the empty
        // area below the rows also opens the row menu.
        MouseListener mouseHandler = new MouseHandler();
        
        this.transformerPropertiesTableModel = new ObjectArrayTableModel(
                new String[]{ getLangString("PropertyName"), getLangString("PropertyValue") })
        {
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) 
            {
                // Every cell in every row is editable, which is how names and values of new
                // transformer properties are entered.
                return true;
            }
        };
        
        transformerPropertiesTable = new JTable();
        transformerPropertiesTable.setModel(transformerPropertiesTableModel);                
        transformerPropertiesTable.addMouseListener(mouseHandler);

        JScrollPane propertyTablePanel = ScrollPaneFactory.createScrollPane(transformerPropertiesTable);
        // Keeps the current preferred width but fixes the height at 120 pixels.
        propertyTablePanel.setPreferredSize(
                new Dimension(propertyTablePanel.getPreferredSize().width,  120));
        propertyTablePanel.addMouseListener(mouseHandler);

        DialogGroupPanel panel = new DialogGroupPanel(getLangString("XsltConverterPanelTransformerStuff"));
        panel.addAsRow("XsltConverterPanelTransformer", this.xsltTransformers);
        panel.addAsRow("XsltConverterPanelTransformerProperties", propertyTablePanel);        
        return panel;
    }
    
    private JPanel createMapperSettingsPanel() {
        saveOnServer = IBISComponentFactory.createCheckBox(getLangString("XsltConverterPanelSaveOnServer"))
                .withName("SaveOnServer");
        // The initial state comes from the workspace auto-save option. When viewing or editing an
        // existing module, setFields later replaces it with the module's stored value.
        saveOnServer.setSelected(WorkSpace.getBooleanProperty(XSLTOptions.XSLTAutoSave));
        saveOnServer.addActionListener(e -> {
            // XSLTConverterPanel auto save on server
            // if user decides to uncheck the 'save on server'-box, preconfigured source/target documents may be obsolete
            // thus, we ask the user if that is what he wants
            if (saveOnServer.isSelected() == false) {
                if (IBISMessage.getInstance().showQuestion(this, getLangString("XsltConverterPanelInformSaveLocation")) == JOptionPane.YES_OPTION) {
                    // reset source/target documents
                    getModel().setProperty("xslt.source", "");
                    getModel().setProperty("xslt.target", "");
                    getModel().removeProperty("xslt.sourceVariables");
                    getModel().removeProperty("xslt.sourceVariablesURL");
                } else {
                    // Answering no re-checks the box, so the stored documents are kept.
                    saveOnServer.setSelected(true);
                }
            } else {
                // At this point these properties hold file names or URLs. After this step they
                // hold document text, and a source that cannot be read becomes an empty string.
                String sourceFileNameOrURL = getModel().getProperty("xslt.source");
                String targetFileNameOrURL = getModel().getProperty("xslt.target");
                // replace the user selected source/target file names or URLs by the pretty printed documents
                getModel().setProperty("xslt.source", loadAndPrettyPrintXmlFromFileOrURL(sourceFileNameOrURL));
                getModel().setProperty("xslt.target", loadAndPrettyPrintXmlFromFileOrURL(targetFileNameOrURL));
                
                // transform user selected predefined source variables
                String sourceVariablesURL = getModel().getProperty("xslt.sourceVariablesURL");
                if (StringUtil.isSet(sourceVariablesURL)) {
                    try {
                        // Variables are loaded from the URL, filtered by VariableUtil and stored
                        // as a MapProperty named xslt.sourceVariables. Any exception along the way
                        // skips storing them.
                        Document variablesDoc = XmlUtil.getDocument(new URL(sourceVariablesURL).openStream());
                        IBISPropertyHandler variableValues = new IBISPropertyHandler(variablesDoc);
                        VariableUtil.filterVariableValues(variableValues);
                        MapProperty variablesProperty = new MapProperty("xslt.sourceVariables");
                        variablesProperty.setProperties(variableValues.getPropertyArray());
                        getModel().setProperty(variablesProperty);
                    } catch (Exception ex) {
                    }
                }
                
                // The URL is dropped whether or not loading succeeded, so a later check of the box
                // finds nothing to reload.
                getModel().removeProperty("xslt.sourceVariablesURL");
                
            }
        });
        
        ignoreInput = IBISComponentFactory.createCheckBox(getLangString("XsltConverterPanelIgnoreInput"))
                .withName("IgnoreInput");
        
        cacheTransformer = IBISComponentFactory.createCheckBox(getLangString("XsltConverterPanelCacheTransformer"))
                .withName("CacheTransformer");
        
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("XsltConverterPanelMapperStuff"));
        panel.addAsRow(saveOnServer);
        panel.addAsRow(ignoreInput);
        panel.addAsRow(cacheTransformer);
        return panel;
    }
    
    /**
     * Prettyprint source or targetfile for XSLT if user decides to store selected documents at server.
     **/
    private static String loadAndPrettyPrintXmlFromFileOrURL(String fileNameOrURL){
        // Blank input returns an empty string without any I/O.
        if (StringUtil.isNotSet(fileNameOrURL)) {
            return "";
        }
        try {
            Document document;
            // Strings that UrlUtil recognizes as URLs are opened as streams; anything else is
            // passed to XmlUtil as a file name.
            if (UrlUtil.isURL(fileNameOrURL)) {
                document = XmlUtil.getDocument(new URL(fileNameOrURL).openStream());
            } else {
                document = XmlUtil.getDocument(fileNameOrURL);
            }
            return XmlUtil.serializePretty(document);
        } catch (Throwable e) {
            return "";
        }
    }

    @Override
    public void prepareComponents() {
    }

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors();
        // Only a non-Saxon entry is treated as a class name, and it must be loadable by
        // Class.forName. For example, a misspelled factory class name adds a not-found error.
        String entry = xsltTransformers.getSelectedItemString();
        if (!entry.equals(SAXON)) { // the Saxon entry is a display name, not a class name
            try {
                Class.forName(entry);
            } catch (ClassNotFoundException e) {
                errors.addError(getLangString("XsltConverterPanelTransformerNotFound"));
            }
        }
        return errors;
    }

    @Override
    public void prepareElementsForModeView() {
        setFields();
    }

    @Override
    public void prepareElementsForModeEdit() {
        setFields();
    }
    
    private void setFields() {
        // setTransformerFactory turns the stored factory class back into a combo selection.
        String factory = getModel().getProperty("xslt.transformer");
        setTransformerFactory(factory, xsltTransformers);

        // Only the exact string "true" checks the first two boxes. cacheTransformer is checked by
        // the mere presence of its property, which matches savePanel removing it when the box is
        // unchecked.
        saveOnServer.setSelected("true".equals(getModel().getProperty("xslt.saveAtServer")));
        ignoreInput.setSelected("true".equals(getModel().getProperty("xslt.ignoreInput")));
        cacheTransformer.setSelected(getModel().getProperty("xslt.cacheTransformer") != null);
        
        for (IBISProperty p :  getModel().getPropertyArray())
        {
            String name = p.getName();
            // Each xslt.transformer.<name> property becomes a table row with the prefix removed;
            // for example, xslt.transformer.foo=bar shows as foo and bar. The factory property
            // xslt.transformer itself lacks the trailing dot, so it does not match.
            if (name.startsWith("xslt.transformer.")) {
                String displayName = name.substring("xslt.transformer.".length());
                String value = p.getStringValue();
                transformerPropertiesTableModel.appendRow(new Object[] { displayName, value });                
            }
        }
        
        // When no properties are stored, five blank rows are offered for entry.
        if (transformerPropertiesTable.getRowCount() == 0) {
            for (int i=0; i<5; i++) {
                transformerPropertiesTableModel.appendRow(new Object[] { "", "" });
            }
        }
    }

    @Override
    public void savePanel() {
        // The combo text is converted to a factory class name: the Saxon label is saved as
        // com.saxonica.config.EnterpriseTransformerFactory, and any other entry is saved exactly
        // as typed.
        String factory = getTransformerFactoryFor(xsltTransformers.getSelectedItemString());
        getModel().setProperty("xslt.transformer", factory);
        getModel().setProperty("xslt.saveAtServer", saveOnServer.isSelected() ? "true" : "false");
        getModel().setProperty("xslt.ignoreInput", ignoreInput.isSelected() ? "true" : "false");
        
        if (cacheTransformer.isSelected()) {
            getModel().setProperty("xslt.cacheTransformer", "true");
        } else {
            getModel().removeProperty("xslt.cacheTransformer");
        }

        // A new module starts with empty source and target documents.
        if (isModeNew()) {
            getModel().setProperty("xslt.source", "");
            getModel().setProperty("xslt.target", "");
        }
        
        // Global-variable usage for this user and module is cleared first, then recomputed from
        // the current model.
        this.updateUsageOfGlobalVariable();
                
        // ensure correct XSLT version declaration
        XMLDocumentProperty xslt = (XMLDocumentProperty)(getModel().get("xslt.stylesheet") instanceof XMLDocumentProperty ? getModel().get("xslt.stylesheet") : null);
        if (xslt != null) {
            Document doc = xslt.documentValue();
            Element root = doc!=null?doc.getRootElement():null;
            if (root != null) {
                if ("com.saxonica.config.EnterpriseTransformerFactory".equals(factory)) {
                    root.addAttribute("version", "3.0");
                } else {
                    root.addAttribute("version", "2.0");
                }
            }
        }
        
        // zip/unzip
        if(isModeNew()){
        	// Only new modules are flagged for zipped Base64 storage; existing modules keep
        	// whatever value they already have.
        	getModel().setProperty("xslt.base64Zipped", "true");
        }
        
        // save properties of chosen transformer        
        saveTransformerProperties();
    }
    
    private void updateUsageOfGlobalVariable() {
        // The key joins the current user name and the module name with "@"; for example, user u1
        // and module Orders give u1@Orders.
        GlobalVariableUtil.deleteGlobalVariableFromModule(CurrentUser.getName() + "@" + this.getModuleName(), "");
        GlobalVariableUtil.updateXSLTConverterDataToCache(getModel(), CurrentUser.getName() + "@" + this.getModuleName());
    }

    /**
     * Non-Saxon names pass through unchanged. displayName must not be null, because equals is
     * called on it.
     */
    public static String getTransformerFactoryFor(String displayName) {
        if (displayName.equals(SAXON)) { 
            return "com.saxonica.config.EnterpriseTransformerFactory";
        } else {
            return displayName;
        }
    }
    
    /**
     * Reverses getTransformerFactoryFor. The Enterprise factory and legacy Saxon processors select
     * the Saxon label, and the old Xalan processor name selects the JDK's internal XSLTC factory.
     * Any other name is added to the list and selected, and a null factory leaves the selection as
     * it is.
     */
    private void setTransformerFactory(String factory, JComboBox<String> combobox) {
        if (factory != null)  { 
            factory = factory.trim();  
            if (factory.equals("com.saxonica.config.EnterpriseTransformerFactory")
                    || XsltTransformer.isLegacyProcessor(factory)) {
            	// Saxon legacy can be used...
                combobox.setSelectedItem(SAXON); 
            } else if (factory.equalsIgnoreCase("org.apache.xalan.processor.TransformerFactoryImpl")) {
                combobox.setSelectedItem("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl"); // use Xalan
            } else {
                combobox.addItem(factory);
                combobox.setSelectedItem(factory);
            }
        } 
    }
    
    /**
     * All existing xslt.transformer.* entries are removed first, so rows deleted from the table do
     * not survive. Each row with a non-empty name is then stored, and rows with an empty name are
     * skipped even if they hold a value.
     */
    private void saveTransformerProperties() {
        // remove all properties of transformer 
        for (IBISProperty property : this.getModel().getPropertyArray()) {
            String name = property.getName();
            if (name.startsWith("xslt.transformer.")) {
                getModel().removeProperty(name); 
            }
        }
        
        // add non-empty fields
        int numberOfRows = this.transformerPropertiesTable.getRowCount();
        for (int i=0; i<numberOfRows; i++) {
            String name = (String) transformerPropertiesTable.getValueAt(i, 0);
            String value = (String) transformerPropertiesTable.getValueAt(i, 1);            
            if (name != null && name.length() > 0) { 
                getModel().setProperty("xslt.transformer." + name, value);                
            }
        }
    }

    /**
     * Opens a right-click menu for the property table that can append a blank row or delete the
     * selected rows.
     */
    private class MouseHandler extends MouseAdapter
    {
        public void mouseClicked(MouseEvent evt)
        {
            if (SwingUtilities.isRightMouseButton(evt))
            {
                int numberOfSelectedRows = transformerPropertiesTable.getSelectedRowCount();
                // With zero or one row selected, the row under the pointer becomes the selection.
                // A larger selection is kept, so all of its rows can be deleted together.
                if (numberOfSelectedRows <= 1)
                {
                    int row = transformerPropertiesTable.rowAtPoint(evt.getPoint());
                    transformerPropertiesTable.getSelectionModel().setSelectionInterval(row, row);

                    numberOfSelectedRows = transformerPropertiesTable.getSelectedRowCount();
                }

                ISPopupMenu popupMenu = new ISPopupMenu();
                popupMenu.addActionMenuItem(new AbstractAction(getLangString("XsltConverterPanelContextMenuAppendRow"),
                        ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_NEW)) 
                {
                    public void actionPerformed(ActionEvent e) 
                    {
                        transformerPropertiesTableModel.appendRow(new Object[] { "", "" });
                    }
                });

                // The label is singular for one selected row and plural otherwise, and the item is
                // enabled only when at least one row is selected.
                popupMenu.addActionMenuItem(new AbstractAction(numberOfSelectedRows == 1 ? getLangString("XsltConverterPanelContextMenuDeleteRow")
                        : getLangString("ConstraintsDiagram.class.dialog.popup.deleteattributes"), ImageServer
                        .getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16)) 
                {
                    public void actionPerformed(ActionEvent e) 
                    {
                        transformerPropertiesTableModel.deleteRows(transformerPropertiesTable.getSelectedRows());
                    }
                }, numberOfSelectedRows > 0);                                            

                popupMenu.show(evt);
            }
        }
        
    }  

}
