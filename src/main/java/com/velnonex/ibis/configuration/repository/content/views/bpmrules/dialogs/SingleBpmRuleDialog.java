/*
 * Shows one BPM rule for viewing, creating or editing in a dialog. The rule is either a master
 * rule, whose type, abstract, XPath, data structure and variables can all be changed, or a rule
 * instance, which points at a master and may only change variable data. The constructor builds the
 * components, makes sure an instance has a master rule, and then loads the rule into the fields
 * through setData. Several pieces of state are shared by the type-switch callbacks, the live
 * refresh of the XPath result and missing-variables displays, the XPath assistant and saveData:
 * the parsed schema, the organigram document and workflow, and the namespace map. saveData writes
 * the fields back into the rule data, and setVisible undoes a master swap when the dialog is
 * canceled.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.repository.content.BpmRuleUtil;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.BpmRulesRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.BpmRulesTableModel;
import com.velnonex.ibis.configuration.repository.content.views.schema.SchemaRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.DeferredTextComponentUpdateNotifier;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleVariable;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleVariables;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.SingleRuleInstanceData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.SingleRuleMasterData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.TaskRuleXPathResult;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.DiagramTypesFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeLeafFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeModel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTypeTreeNode;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsTable;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowUID;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.namespace.QName;

import org.dom4j.Document;

/**
 * Many of the components used here are inherited from AbstractBpmRuleDialog: nameField,
 * abstractField, ruleTypeComboBox, fileNameField, fileDirComponent, portalRolesPanel and the XPath
 * result field and its label. The *RuleTypeSelected callbacks switch the technical tab between its
 * schema layout and its organigram layout.
 */
public class SingleBpmRuleDialog extends AbstractBpmRuleDialog
{
	private static final long serialVersionUID = 1L;
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(SingleBpmRuleDialog.class);

	/**
	 * These labels and containers start hidden, and only one group is shown at a time.
	 * showSchemaFields and showOrganigramFields toggle them when the rule type changes.
	 */
	private JLabel dataStructurePanelLabel;
	private JLabel schemaLabel;
	private JLabel schemaElementLabel;
	private JLabel organigramLabel;
	private JPanel schemaContainer;
	private JPanel organigramContainer;
	
    /**
     * Holds the rule expression. It is editable only with write permission and only for a master
     * rule, and its text drives the result field, the missing-variables label and the XPath
     * assistant.
     */
    private IBISJTextArea xPathField;
    /**
     * A read-only field that is only added to the layout for rule instances, where it shows the
     * name of the master rule.
     */
    private IBISJTextField ruleInstanceMasterNameField;
	/**
	 * Items are the plain strings "1.0", "2.0" and "3.1". The selected string is what saveData
	 * stores, what the variables table receives, and what result evaluation uses.
	 */
	private IBISJComboBox xPathVersionCB;
	/**
	 * A red label listing the plain (non-wrapper) variables used in the XPath that the abstract's
	 * default-language text does not mention. It stays hidden when there are none.
	 */
	private MultilineLabel abstractFieldMissingVarsLabel;

	protected IBISJTextField organigramField;
	protected IBISJTextField schemaPathField;

	/**
	 * Each of these is either a BrowsableTextComponent with a chooser, or just the bare read-only
	 * field when the rule cannot be edited. The show*Fields methods place it into its container.
	 */
	protected JComponent organigramComponent;
	protected JComponent schemaPathComponent;

	/**
	 * Items are QName values read from decisionRuleSchema. In read-only mode a saved element that
	 * is not in the schema may be added on its own so that it stays visible.
	 */
	protected IBISJComboBox schemaElementCB;
	/**
	 * Set by setData or updateSchemaFilePathField and cleared when the schema path is emptied. It
	 * is used to list elements and to build sample XML for non-task rules.
	 */
	protected XsdDocument decisionRuleSchema;
	/**
	 * This document (or null) is used to evaluate task-rule XPaths, serves as the assistant's
	 * sample XML and is passed on to the variables table. organigramWorkflow supplies the UID that
	 * saveData stores.
	 */
	protected Document organigramDocument;
	protected I_Workflow organigramWorkflow;
	
	private RuleVariablesTable ruleVariablesTable;
	
	private final SingleBpmRule bpmRule;
	/**
	 * The rule data's namespace map, referenced directly. openXPathSelector replaces its contents
	 * in place, and saveData hands it back to the rule data.
	 */
	private Map<String, String> xPathNamespaces;
	/**
	 * Set when no valid master was chosen for an instance. setVisible(true) then disposes the
	 * dialog instead of showing it.
	 */
	private boolean closeDialogOnSetVisible = false;
	
	/**
	 * These two fields let setVisible restore the instance's previous master UUID when the user
	 * cancels after a new master was assigned.
	 */
	private boolean newMasterRuleHasBeenSet = false;
	private String oldMasterRuleUUID;

	/**
	 * Opens an existing rule, so isNewRule is false.
	 */
	public SingleBpmRuleDialog( Frame owner, SingleBpmRule bpmRule,
			String parentRepositoryPath, boolean writePermission )
	{
		this( owner, bpmRule, parentRepositoryPath, writePermission, false );
	}
	
	/**
	 * An empty type set means the master chooser accepts valid master rules of any type.
	 */
	public SingleBpmRuleDialog( Frame owner, SingleBpmRule bpmRule,
			String parentRepositoryPath, boolean writePermission, boolean isNewRule )
	{
		this( owner, bpmRule, parentRepositoryPath, writePermission, isNewRule, Collections.<RuleData.Type>emptySet() );
	}
	
	/**
	 * Order matters here. The components must exist before ensureRuleInstanceHasMasterData can
	 * show its dialogs, and setData reads the master data that this step may have just assigned.
	 */
	public SingleBpmRuleDialog( Frame owner, SingleBpmRule bpmRule,
			String parentRepositoryPath, boolean writePermission, boolean isNewRule,
			final Set<RuleData.Type> selectableRuleTypes )
	{
		super( owner, bpmRule, parentRepositoryPath, writePermission, isNewRule, selectableRuleTypes );
		this.bpmRule = bpmRule;
		this.xPathNamespaces = bpmRule.getRuleData().getXPathNamespaces();
		this.setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
		
		buildDialog();
		ensureRuleInstanceHasMasterData();
		
		setData();
	}
	
	/**
	 * Only does something for a rule instance whose master data is missing. It shows an info
	 * message for a new rule or an error for an existing one, then opens a repository browser that
	 * lists only valid master rules. A valid pick replaces the master UUID. Anything else,
	 * including cancel, cancels this dialog and marks it to be disposed when shown.
	 */
	private void ensureRuleInstanceHasMasterData()
	{
		if ( !isRuleInstanceUsed() )
			return;
		
		SingleRuleInstanceData instanceData = (SingleRuleInstanceData) bpmRule.getRuleData();
		if ( !instanceData.isMasterDataMissing() )
			return;
		
		if ( isNewRule )
			IBISMessage.getInstance().showInformation(this, 
					BasePanel.getLangString( "Repository.businessRules.dialog.info.chooseRuleInstanceMaster") );
		else
			IBISMessage.getInstance().showError(this, 
					BasePanel.getLangString( "Repository.businessRules.dialog.error.ruleInstanceHasNoMasterData" ) );

		// Overrides row insertion so that the browser lists only RepositoryRule objects whose
		// loaded rule is a valid master. When selectableRuleTypes is empty, all valid masters are
		// listed; otherwise a master must also pass BpmRuleUtil.isOfRuleType for that set.
		AbstractRepositoryFilterPanel detailPanel = new BpmRulesRepositoryObjectsPanel(false)
		{
			@Override
            public void insertRepositoryObject( RepositoryObject repositoryObject )
            {
	            if( getCurrentRepositoryTreeNode() != null && repositoryObject instanceof RepositoryRule )
	            {
	            	BpmRule bpmRuleInFilterPanel = null;
	            	
	            	try
                    {
	            		bpmRuleInFilterPanel = BpmRuleAccess.getInstance().get( repositoryObject, null );
                    }
                    catch ( VelnonexException e )
                    {
                    	// errors are handled below (bpmRuleInFilterPanel will be null)
                    }
	            	
	            	if ( SingleBpmRule.isValidMasterRule(bpmRuleInFilterPanel)
	            			&& ( SingleBpmRuleDialog.this.selectableRuleTypes.isEmpty()
	            			|| BpmRuleUtil.isOfRuleType(bpmRuleInFilterPanel, SingleBpmRuleDialog.this.selectableRuleTypes) ))
	            		
	            		((BpmRulesTableModel) getOverviewTable().getBaseTableModel()).appendRow( bpmRuleInFilterPanel );
	            }
            }
		};
        // The result is read right after setVisible returns. If the browser is canceled,
        // newMasterBpmRule stays null and the code falls into the invalid branch below.
        RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(this, detailPanel, false);
        dialog.setVisible(true);
        
		BpmRule newMasterBpmRule = null;
        if ( !dialog.isCanceled() )
        {
        	RepositoryObject selectedRepositoryObject = null;
        	try
        	{
        		selectedRepositoryObject = dialog.getSelectedRepositoryObject();
            	newMasterBpmRule = BpmRuleAccess.getInstance().get( selectedRepositoryObject, null );
        	}
        	catch ( VelnonexException e )
        	{
        		// selectedRepositoryObject is still null here when getSelectedRepositoryObject
        		// itself threw, so the message without a path is shown.
        		if ( selectedRepositoryObject != null )
        		{
        			Tracer.warn("Could not get BpmRule for object with path " + selectedRepositoryObject.getPath());
            		IBISMessage.getInstance().showError(this, BasePanel.getLangString("BpmRule.ErrorLoadingRuleWithPath", new String[]{selectedRepositoryObject.getPath()}));
        		}
        		else 
        		{
        			Tracer.warn("Could not get BpmRule - given RepositoryObject is null");
            		IBISMessage.getInstance().showError(this, BasePanel.getLangString("BpmRule.ErrorLoadingRule"));
        		}
        	}
        }
        
        if ( SingleBpmRule.isValidMasterRule(newMasterBpmRule) )
        {
        	// The previous UUID is remembered before being overwritten, so that canceling this
        	// dialog can put it back.
        	oldMasterRuleUUID = instanceData.getMasterRuleUUID();
        	if ( newMasterBpmRule != null )
        		instanceData.setMasterRuleUUID( newMasterBpmRule.getRepositoryObject().getUUID() );

        	// Only a new instance copies its defaults from the chosen master. An existing instance
        	// keeps its own values and only gets the new master reference.
        	if ( isNewRule )
        		instanceData.initDefaultsFromMaster();
        	
        	newMasterRuleHasBeenSet = true;
        }
        else
        {
        	IBISMessage.getInstance().showError( this, BasePanel.getLangString( "Repository.businessRules.dialog.error.noValidRuleInstanceChosen") );
        	// The constructor still goes on to setData after this. The dialog is only closed
        	// later, when setVisible(true) sees closeDialogOnSetVisible.
        	setCanceled( true );
        	closeDialogOnSetVisible = true;
        }
	}
	
	/**
	 * Showing a dialog that is marked for closing disposes it instead. After hiding, a canceled
	 * dialog that swapped the master writes oldMasterRuleUUID back, so the rule object does not
	 * keep the unsaved master reference. For a new rule that value is whatever the instance held
	 * before, which may be null.
	 */
	@Override
	public void setVisible( boolean visible )
	{
		if ( visible && closeDialogOnSetVisible )
		{
			dispose();
			return;
		}
		
		super.setVisible( visible );
		
		if ( !visible && isCanceled() && newMasterRuleHasBeenSet )
		{
			// restore old master rule if user has canceled the save dialog
			((SingleRuleInstanceData) bpmRule.getRuleData()).setMasterRuleUUID( oldMasterRuleUUID );
		}
	}
	
	/**
	 * The rule counts as an instance exactly when its data is SingleRuleInstanceData. Everything
	 * else is edited as master data.
	 */
	private boolean isRuleInstanceUsed()
	{
		return bpmRule.getRuleData() instanceof SingleRuleInstanceData;
	}

	/**
	 * Without write permission the view title is always used, whatever isNewRule says. Otherwise
	 * the title depends on isNewRule: add or edit.
	 */
	@Override
    protected String getDialogTitle() 
    {
		if ( !writePermission )
			return getLangString("Repository.businessRules.view.dialog.title");
		
		return isNewRule ? 
			getLangString("Repository.businessRules.add.dialog.title") :
			getLangString("Repository.businessRules.edit.dialog.title");
    }
    
    @Override
    protected String getDialogDescription() 
    {
		if ( !writePermission )
			return getLangString("Repository.businessRules.view.dialog.description");
		
		return isNewRule ? 
			getLangString("Repository.businessRules.add.dialog.description") :
			getLangString("Repository.businessRules.edit.dialog.description");
    }

	@Override
    protected JComponent getFirstFocusComponent()
    {
	    return nameField;
    }

	/**
	 * Checks that every variable name is an XML NCName. It collects 1-based row numbers, so
	 * invalid names in rows 2 and 4 give "2,4," and, after the last comma is dropped, a warning
	 * naming "2,4". It returns false to block saving, and returns true when the table is missing
	 * or empty.
	 */
	@Override
    protected boolean validateFieldValues()
    {
		if( null != ruleVariablesTable && !ruleVariablesTable.getData().isEmpty() )
		{
			StringBuilder builder  = new StringBuilder("");
			for( int row = 0; row < ruleVariablesTable.getData().size(); row++ )
			{
				RuleVariable ruleVariable = ruleVariablesTable.getData().get(row);
				if( !XmlUtil.isNCName( ruleVariable.getName() ) )
					builder.append(row + 1).append(",");
			}
			if( StringUtil.isSet( builder.toString() ))
			{
				String message = builder.substring(0, builder.length() - 1);
                IBISMessage.getInstance().showWarning(BasePanel.getLangString("Repository.businessRules.variablesTable.warning.variableNameInvalid", message));
                return false;
			}
		}
		return true;
    }

	/**
	 * After super.saveData, only master data takes the abstract, type, XPath, version and
	 * namespaces. A task rule keeps the organigram UID and clears the schema path and element. Any
	 * other type keeps the schema path and element and clears the organigram UID. Variables are
	 * written for both master and instance rules.
	 */
	@Override
	protected void saveData()
	{
		super.saveData();
		if ( bpmRule.getRuleData() instanceof SingleRuleMasterData )
		{
			SingleRuleMasterData singleRuleData = (SingleRuleMasterData) bpmRule.getRuleData();
			
			singleRuleData.setTranslatableAbstract( abstractField.getTranslatableText() );
			singleRuleData.setRuleType( getSelectedRuleType() );
			singleRuleData.setXPath( xPathField.getText() );
			singleRuleData.setXPathVersion( (String) xPathVersionCB.getSelectedItem() );
			singleRuleData.setXPathNamespaces( this.xPathNamespaces );
			// The fields of the data structure that does not apply are set to null, so a rule
			// never stores a schema and an organigram together.
			if ( getSelectedRuleType() == RuleData.Type.TASK_RULE )
			{
				singleRuleData.setSchemaFilePath( null );
				singleRuleData.setSchemaElementName( null );
				
				singleRuleData.setOrganigramUID( 
					this.organigramWorkflow != null ? this.organigramWorkflow.getUId() : null );
			}
			else
			{
				singleRuleData.setOrganigramUID( null );

				singleRuleData.setSchemaFilePath( schemaPathField.getText() );
				// If no element is selected, for example after the schema was removed, a null
				// element name is stored.
				if ( schemaElementCB.getSelectedItem() != null )
					singleRuleData.setSchemaElementName( (QName) schemaElementCB.getSelectedItem() );
				else
					singleRuleData.setSchemaElementName( null );
			}
		}
		if( Tracer.isDebugEnabled() )
			Tracer.debug( "saveData: variables: " + ruleVariablesTable.getData() );
		// Runs for instances too, because the instance table still lets users change variable
		// data.
		bpmRule.getRuleData().setVariables(ruleVariablesTable.getData());
	}

    /**
     * Builds every component and the layout. Most editing controls are enabled only when there is
     * write permission and the rule is a master rule. The schema and organigram rows start hidden
     * until a rule-type callback shows one of them.
     */
    @Override
    protected JComponent createInputPane()
    {
    	ruleInstanceMasterNameField = IBISComponentFactory.createTextField()
			.withName( "RuleInstanceMaster" );
    	this.ruleInstanceMasterNameField.setEditable( false );

    	ruleTypeComboBox.setEnabled(writePermission && !isRuleInstanceUsed());
		abstractField.setEditable(writePermission && !isRuleInstanceUsed());
		abstractFieldMissingVarsLabel = new MultilineLabel();
		abstractFieldMissingVarsLabel.setForeground( Color.RED );
		abstractFieldMissingVarsLabel.setVisible( false );
		// The deferred notifier re-checks which variables the abstract is missing after the
		// default-language text changes.
		DeferredTextComponentUpdateNotifier.installListener(
				abstractField.getDefaultLanguageEditorComponent(), new ActionListener(){
			public void actionPerformed( ActionEvent e )
			{
				updateAbstractFieldMissingVarsLabel();
			}} );
		
		JLabel expressionLabel = new JLabel( BasePanel.getLangString("Repository.businessRules.dialog.field.expression") );
		expressionLabel.setFont( UIManager.getFont( "TitledBorder.font" ) );
		
        this.xPathField = IBISComponentFactory.createTextArea()
			.withName( "XPathField" );
        // The preferred width is forced down to 10 while the height is kept, so the layout, and
        // not the length of the expression, sets the width of the row.
        xPathField.setPreferredSize( new Dimension(10, (int) xPathField.getPreferredSize().getHeight()) );
        xPathField.setEditable(writePermission && !isRuleInstanceUsed());
        if ( writePermission && !isRuleInstanceUsed() )
        {
        	// Remembers the text when focus is gained and refreshes the missing-variables label on
        	// focus loss only if the text actually changed.
        	xPathField.addFocusListener( new FocusListener()
        	{
            	private String oldText;
				public void focusGained( FocusEvent e )
				{
					oldText = xPathField.getText();
				}
				public void focusLost( FocusEvent e )
				{
					if ( !xPathField.getText().equals(oldText) )
						updateAbstractFieldMissingVarsLabel();
				}
			} );
			
        	// While the user types, the deferred notifier re-evaluates the XPath result.
        	DeferredTextComponentUpdateNotifier.installListener( xPathField, new ActionListener()
        	{
        		public void actionPerformed( ActionEvent e )
        		{
        			updateXPathResultField();
        		}
        	});
        }
        
        xPathVersionCB = ( IBISJComboBox ) IBISComponentFactory.createComboBox(
        	new String[] { "1.0", "2.0", "3.1" } ).withName( "XPathVersion" );
        // Only the display changes: item "2.0" is shown as "XPath 2.0", while the selected item
        // stays the plain version string.
        xPathVersionCB.setRenderer( new DefaultListCellRenderer() 
		{
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent( JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus )
			{
				super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
				setText( "XPath " + value );
				return this;
			}
        } );
        // The null check matters because the variables table is only created further down in this
        // method.
        xPathVersionCB.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent e )
            {
				if( ruleVariablesTable != null )
                    ruleVariablesTable.setXPathVersion(((JComboBox)e.getSource()).getSelectedItem().toString());
           }
		});
        xPathVersionCB.setEnabled(writePermission && !isRuleInstanceUsed());
        // Uses the XPath field's preferred height so that the two sit level in one row.
        xPathVersionCB.setPreferredSize( new Dimension(
				(int) xPathVersionCB.getPreferredSize().getWidth(),
				(int) xPathField.getPreferredSize().getHeight()) );

        Component xPathComponent = null;
        // The browse action opens the XPath assistant with sample XML for the current data
        // structure. Only a changed expression is written back, and that also refreshes the result
        // and the missing-variables label.
        if ( writePermission && !isRuleInstanceUsed() )
        	xPathComponent = new BrowsableTextComponent( xPathField, BasePanel.getLangString("XMLModuleBtn"), new AbstractAction()
			{
				private static final long serialVersionUID = 1L;

				public void actionPerformed( ActionEvent e )
				{
					String currentXPath = xPathField.getText();
					String newXPath = openXPathSelector(currentXPath, getSampleXmlForContentType());
					if ( !currentXPath.equals(newXPath) )
					{
						xPathField.setText( newXPath );
						updateXPathResultField();
						updateAbstractFieldMissingVarsLabel();
					}
				}
			});
        else
        	xPathComponent = xPathField;
        
		schemaPathField = IBISComponentFactory.createTextField(40)
			.withName( "SchemaPath" );
		schemaPathField.setEditable(false);
		// An editable master gets a repository chooser plus a delete button. Otherwise the bare
		// read-only path field is shown.
		if ( writePermission && !isRuleInstanceUsed() )
        {
			JComponent schemaPathFieldComponent = new BrowsableTextComponent( schemaPathField,
				getLangString("Repository.businessRules.dialog.schemafileButtonTooltip"), new AbstractAction()
				{
					private static final long serialVersionUID = 1L;
					public void actionPerformed( ActionEvent e )
					{
						// Determines if the user data directory is hidden in the repository browser's file list
						boolean hideUserFiles = false;
						
						RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(SingleBpmRuleDialog.this,
							new SchemaRepositoryObjectsPanel(false), hideUserFiles);
				        dialog.setVisible(true);
				        
				        if ( !dialog.isCanceled() )
				        {
				        	RepositoryObject schemaRepositoryObject = dialog.getSelectedRepositoryObject();
				        	// Loading the chosen schema and refilling the element list are left to
				        	// updateSchemaFilePathField.
				        	updateSchemaFilePathField( schemaRepositoryObject.getPath() );
				        }
					}
				});
			
			IBISImageButton deleteSchemaPathButton = IBISComponentFactory.createImageButton( IconConstants.CONTEXT_MENU_DELETE_16 ).withName("RemoveSchema");
			deleteSchemaPathButton.setToolTipText(BasePanel.getLangString("Repository.businessRules.dialog.removeSchemaButtonTooltip"));
			deleteSchemaPathButton.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					// An empty path clears the loaded schema and empties the element list.
					updateSchemaFilePathField( "" );
				}
			});
			
			schemaPathComponent = new JPanel(new BorderLayout());
			schemaPathComponent.add( schemaPathFieldComponent, BorderLayout.CENTER );
			schemaPathComponent.add( deleteSchemaPathButton, BorderLayout.EAST );
        }
		else
			schemaPathComponent = schemaPathField;
		
		schemaElementCB = ( IBISJComboBox ) IBISComponentFactory.createComboBox()
			.withName( "SchemaElement" );
		// QName items are shown with the element icon and XmlUtil's QName string. Any other value
		// is shown as empty text with no icon.
		schemaElementCB.setRenderer( new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;
			public Component getListCellRendererComponent( JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus )
			{
				String text = "";
				Icon icon = null;
				
				if ( value instanceof QName )
				{
					icon = VariableDefinitionsTable.ELEMENT_ICON;
					text = XmlUtil.getQNameString( ((QName) value) );
				}
				
				super.getListCellRendererComponent( list, text, index, isSelected, cellHasFocus );
				setIcon(icon);
				return this;
			}
		});
		// Uses the height of the schema path component so both rows line up.
		schemaElementCB.setPreferredSize(
			new Dimension( schemaElementCB.getPreferredSize().width,
			schemaPathComponent.getPreferredSize().height ));
		schemaElementCB.setEnabled(writePermission && !isRuleInstanceUsed());
		
		this.organigramField = IBISComponentFactory.createTextField()
			.withName( "Organigram" );
		organigramField.setEditable( false );
		if ( writePermission && !isRuleInstanceUsed() )
			organigramComponent = new BrowsableTextComponent( organigramField,
				BasePanel.getLangString("Repository.businessRules.dialog.organigramButtonTooltip"), new AbstractAction()
				{
					private static final long serialVersionUID = 1L;
					public void actionPerformed( ActionEvent e )
					{
						// The current organigram name is passed in so the chooser can preselect
						// the matching tree node.
						SelectOrganigramDialog dialog = new SelectOrganigramDialog(BasePanel.myIBISConfigurationSuite,
								organigramField.getText());
						dialog.pack();
						dialog.pack();
						dialog.setLocationRelativeToOwner();
						dialog.setVisible(true);
						
						// Cancel keeps the current organigram. A confirmed dialog with no workflow
						// node selected returns null, which clears the organigram.
						if ( !dialog.isCanceled() )
							updateOrganigramNameField(dialog.getSelectedOrganigram());
					}
				});
		else
			organigramComponent = organigramField;
		
		dataStructurePanelLabel = new JLabel(  BasePanel.getLangString("Repository.businessRules.dialog.field.datastructure") );
		dataStructurePanelLabel.setFont( UIManager.getFont( "TitledBorder.font" ) );
		
		schemaLabel = new JLabel( BasePanel.getLangString( "Repository.businessRules.dialog.field.schema" ) );
		schemaLabel.setVisible(false);
		schemaContainer = new JPanel( new BorderLayout() );
		schemaContainer.setVisible(false);
		
		schemaElementLabel = new JLabel( BasePanel.getLangString( "Repository.businessRules.dialog.field.schemaElement" ) );
		schemaElementLabel.setVisible(false);
		
		organigramLabel = new JLabel( BasePanel.getLangString( "Repository.businessRules.dialog.field.organigram" ) );
		organigramLabel.setVisible(false);
		organigramContainer = new JPanel( new BorderLayout() );
		organigramContainer.setVisible(false);
		
		JLabel variablesLabel = new JLabel( BasePanel.getLangString("Repository.businessRules.dialog.field.variables") );
		variablesLabel.setFont( UIManager.getFont( "TitledBorder.font" ) );
		
        this.ruleVariablesTable = new RuleVariablesTable();
        
        // Without write permission the table is read-only. For an instance only variable data may
        // change. Any model change refreshes both the XPath result and the missing-variables
        // label.
        ruleVariablesTable.setReadOnly(!writePermission);
        if( writePermission )
        {
        	if ( isRuleInstanceUsed() )
        		this.ruleVariablesTable.setAllowOnlyVariableDataChange();
        	ruleVariablesTable.getModel().addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) 
				{
					updateXPathResultField();
					SingleBpmRuleDialog.this.updateAbstractFieldMissingVarsLabel();
				}});
        }
        
        DialogPanel northPanel = new DialogPanel();
        
        DialogPanel generalDefinitionPanel = new DialogPanel();
        generalDefinitionPanel.addAsRow( generalDefinitionLabel );
        generalDefinitionPanel.addAsRow( "Repository.businessRules.dialog.field.name", nameField );
        
		// The master-name row appears only for instances, and the directory row only for new
		// rules.
		if ( isRuleInstanceUsed() )
			generalDefinitionPanel.addAsRow( "Repository.businessRules.dialog.field.ruleInstanceMaster", ruleInstanceMasterNameField );
        generalDefinitionPanel.addAsRow( "Repository.businessRules.dialog.field.type", ruleTypeComboBox );
        generalDefinitionPanel.addAsRow( "Repository.businessRules.dialog.field.fileName", fileNameField );
        if ( isNewRule )
        	generalDefinitionPanel.addAsRow( "Repository.businessRules.dialog.field.fileDir", fileDirComponent );
        
        northPanel.addAsRow( generalDefinitionPanel );
        northPanel.addRowSeparator();
        
		JPanel centerPanel = new JPanel( new BorderLayout() );
        
        IBISJTabbedPane lowerTabbedPane = IBISComponentFactory.createTabbedPane(JTabbedPane.TOP)
			.withName( "ViewBusinessRuleDefinition" );
		
        JPanel businessViewDefinitionPanel = new JPanel( new BorderLayout() );
        businessViewDefinitionPanel.setBorder( INSIDE_TAB_BORDER );
        businessViewDefinitionPanel.add( abstractField, BorderLayout.CENTER );
        businessViewDefinitionPanel.add( abstractFieldMissingVarsLabel, BorderLayout.SOUTH );
        lowerTabbedPane.add( BasePanel.getLangString( "Repository.businessRules.dialog.field.businessViewDefinition" ), businessViewDefinitionPanel );
        
        DialogPanel technicalViewDefinitionPanel = new DialogPanel();
        technicalViewDefinitionPanel.setBorder( INSIDE_TAB_BORDER );
        technicalViewDefinitionPanel.addAsRow( dataStructurePanelLabel );
        technicalViewDefinitionPanel.addAsRow( schemaLabel, schemaContainer );
        technicalViewDefinitionPanel.addAsRow( schemaElementLabel, schemaElementCB );
        technicalViewDefinitionPanel.addAsRow( organigramLabel, organigramContainer );
        technicalViewDefinitionPanel.addAsRow( expressionLabel );
        technicalViewDefinitionPanel.addAsRow( "Repository.businessRules.dialog.field.xPathExpression", 
			DialogPanel.createBoxLayoutPanel(new Component[] {xPathComponent, xPathVersionCB}));
        lowerTabbedPane.add( BasePanel.getLangString( "Repository.businessRules.dialog.field.technicalViewDefinition" ), technicalViewDefinitionPanel );
        
        // A portal roles tab is only added when the superclass created that panel. It gets the
        // technical tab's preferred size.
        if ( portalRolesPanel != null )
        {
			portalRolesPanel.setPreferredSize( technicalViewDefinitionPanel.getPreferredSize() );
			lowerTabbedPane.add( BasePanel.getLangString( "Repository.businessRules.dialog.field.portalRoles" ), portalRolesPanel );
        }

        centerPanel.add( lowerTabbedPane );
        
		JPanel southPanel = new JPanel( new BorderLayout() );
		JPanel ruleVariablesPanel = new JPanel( new BorderLayout() );
		ruleVariablesPanel.add( variablesLabel, BorderLayout.NORTH );
	
		variablesLabel.setBorder( BorderFactory.createEmptyBorder(5, 0, 5, 0 ) );
		TableDecorator ruleVariablesTableDec = new TableDecorator( ruleVariablesTable );
		// The decorator's controls are turned off for read-only dialogs and for instances, so rows
		// can only be added or removed in an editable master.
		ruleVariablesTableDec.setEnabled(writePermission && !isRuleInstanceUsed());
		ruleVariablesTableDec.setPreferredSize( new Dimension( 680, 90 ) );
		ruleVariablesPanel.add( ruleVariablesTableDec, BorderLayout.CENTER );
		southPanel.add( ruleVariablesPanel, BorderLayout.CENTER );
		
		DialogPanel xPathResultPanel = new DialogPanel();
		xPathResultPanel.addAsRow( this.xPathResultFieldLabel );
		xPathResultPanel.addAsRow( ScrollPaneFactory.createScrollPane( this.xPathResultField ) );
		southPanel.add( xPathResultPanel, BorderLayout.SOUTH );
		
		// Splits the definition tabs at the top from the variables table and XPath result at the
		// bottom.
		JSplitPane splitPane =
			( JSplitPane ) IBISComponentFactory.createVerticalSplitPane( centerPanel, southPanel )
				.withName( "Split" );
		
		JPanel panel = new JPanel( new BorderLayout() );
        panel.setBorder( INPUT_PANE_BORDER );
        panel.add( northPanel, BorderLayout.NORTH );
        panel.add( splitPane, BorderLayout.CENTER );
        return panel;
    }
    
    /**
     * After super.setData it fills in the master name, the XPath and the version. A task rule
     * loads its organigram. Any other type loads its schema from the repository, lists its
     * elements and selects the saved element. For an editable master, each $name in the XPath that
     * has no definition is added as a workflow-variable wrapper: with XPath "$a > $b" and only a
     * defined, b is added. The derived displays are refreshed at the end.
     */
    @Override
    protected void setData() 
    {
    	super.setData();

		if ( isRuleInstanceUsed() )
    		this.ruleInstanceMasterNameField.setText(
    			bpmRule.getMasterRuleData().getName() );

    	this.xPathField.setText( bpmRule.getRuleData().getXPath() );
    	// A new rule always starts at "3.1". Otherwise the stored version is selected.
    	this.xPathVersionCB.setSelectedItem( isNewRule ? "3.1" : bpmRule.getRuleData().getXPathVersion() );
		if ( this.bpmRule.getRuleData().getRuleType() == RuleData.Type.TASK_RULE )
			updateOrganigramNameField( this.bpmRule.getRuleData().getOrganigramUID() );
    	else
    	{
    		String schemaFilePath = bpmRule.getRuleData().getSchemaFilePath();
			if ( StringUtil.isSet(schemaFilePath) )
			{
				schemaPathField.setText( schemaFilePath );
				try
                {
	                String tag = null;
	                InputStream fileInputStream = GenericRepositoryAccess.getInstance().getInputStream( schemaFilePath, tag );
	                
                    decisionRuleSchema = 
                        XsdHelper.createDocument( XmlUtil.getDocument(fileInputStream) );
                    decisionRuleSchema.setURI( RepositoryUtils.getRepositoryURI( schemaFilePath, tag ) );
                }
                catch ( Exception e )
                {
	                IBISMessage.getInstance().showError( this,
	                	BasePanel.getLangString( "Repository.businessRules.dialog.error.couldNotLoadSchema",
	                	new String[] {schemaFilePath, e.getLocalizedMessage() }) );
	                // A missing file also clears the path, but only when the user can edit, so a
	                // saved rule keeps showing its path in read-only mode.
	                if ( e instanceof FileNotFoundException && writePermission )
	                	schemaPathField.setText( "" );
                }
				// Runs even if loading failed. decisionRuleSchema then keeps its prior value,
				// which is null when the dialog is first built.
				updateSchemaElementsComboBox();
			}
			
			// Also runs when no schema path is set, so that in read-only mode the saved element
			// still appears.
			selectSchemaElement( bpmRule.getRuleData().getSchemaElementName() );
    	}
    	
    	// The table is filled from copy() instead of the rule's own variables object. Changes
    	// reach the rule only through saveData.
    	RuleVariables ruleVariablesCopy = bpmRule.getRuleData().getVariables().copy();
    	if( this.writePermission && !isRuleInstanceUsed() )
    	{
			Set<String> variableNamesInXPath =
				XPathUtil.getVariableNamesInXPath( bpmRule.getRuleData().getXPath() );
			
			Iterator<String> iterator = variableNamesInXPath.iterator();
			while ( iterator.hasNext() )
			{
				String variableNameInXPath = iterator.next();
				if ( ruleVariablesCopy.containsVariableDefinition( variableNameInXPath ) )
					iterator.remove();
			}
			
			for ( String variableName : variableNamesInXPath )
				ruleVariablesCopy.addVariable(
					RuleVariable.createNewWorkflowVariableWrapper( variableName ) );
		}
    
		ruleVariablesTable.setData( ruleVariablesCopy.getVariables(),
			this.bpmRule.getRuleData().getRuleType() );
		
    	updateXPathResultField();
    	updateAbstractFieldMissingVarsLabel();
    }
    
    /**
     * Unlike setData, this downloads the bytes through a RepositoryClient built for the current
     * user. A successful load replaces the schema and refills the element list. On an error a
     * message is shown, and both the previous schema and the list stay as they were. An empty path
     * clears both the schema and the list.
     */
    protected void updateSchemaFilePathField( String schemaFilePath )
    {
    	schemaPathField.setText( schemaFilePath );
		if ( StringUtil.isSet( schemaFilePath ) )
		{
			RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
		    try
			{
	            byte[] repositoryObjectContent =
		            repositoryClient.downloadData( schemaFilePath );
	            
	            Document schemaDoc = XmlUtil.getDocument( repositoryObjectContent );
	            
	            decisionRuleSchema =
		            XsdHelper.createDocument( schemaDoc );
	            decisionRuleSchema.setURI(
	            	RepositoryUtils.getRepositoryURI( schemaFilePath, null ) );
	            
	            updateSchemaElementsComboBox();
            }
            catch ( VelnonexException ex )
            {
	            IBISMessage.getInstance().showError(this,ex);
            }
            catch (Exception ex)
			{
				IBISMessage.getInstance().showErrorStackTrace(this,null, ex);
			}
		}
		else
		{
			decisionRuleSchema = null;
			schemaElementCB.removeAllItems();
		}
    }
    
	/**
	 * A null UID clears the organigram. If a UID is not found in the workflow panel, an error is
	 * shown and the organigram is also cleared, because the null lookup result is passed to the
	 * other overload.
	 */
	protected void updateOrganigramNameField( WorkflowUID organigramUID )
	{
		I_Workflow organigramWF = null;
		if ( organigramUID != null )
		{
			organigramWF = BasePanel.getWorkflowPanel()
				.getWorkflowByUID( organigramUID );
		
			if ( organigramWF == null )
				IBISMessage.getInstance().showError( this,
					BasePanel.getLangString( "Repository.businessRules.dialog.error.couldNotFindOrganigramWorkflow" ) );
		}
		
		updateOrganigramNameField( organigramWF );
	}
    
	/**
	 * For a workflow, it stores the name, the workflow and its document. If no document can be
	 * obtained, an error is shown and the name is blanked when editable, but organigramWorkflow is
	 * still kept. The document, even null, is always passed to the variables table.
	 */
	protected void updateOrganigramNameField( I_Workflow organigramWF )
    {
    	if ( organigramWF != null )
		{
			organigramField.setText( organigramWF.getName() );
			this.organigramWorkflow = organigramWF;
			organigramDocument = getOrganigramDocument(organigramWF);
			
			if ( organigramDocument == null )
			{
				IBISMessage.getInstance().showError( this,
					BasePanel.getLangString( "Repository.businessRules.dialog.error.couldNotFindOrganigram",
					new String[] { organigramWorkflow.getName() } ) );

				if ( writePermission && !isRuleInstanceUsed() )
					organigramField.setText("");
			}
		}
		else
		{
			organigramField.setText("");
			organigramDocument = null;
			organigramWorkflow = null;
		}
		
		ruleVariablesTable.setOrganigramDocument( organigramDocument );
    }
	
	/**
	 * Remembers the selection before emptying the list. Without a schema, a read-only dialog puts
	 * the old selection back so it stays visible. Otherwise every schema element is listed,
	 * ordered case-insensitively by prefix and then by local part: a:Alpha, a:zeta, b:Item. The
	 * previous element is then reselected when possible.
	 */
	protected void updateSchemaElementsComboBox()
	{
		QName selectedSchemaElement = (QName) schemaElementCB.getSelectedItem();
		schemaElementCB.removeAllItems();
		if ( decisionRuleSchema == null )
		{
			if ( !writePermission && selectedSchemaElement != null )
			{
				schemaElementCB.addItem(selectedSchemaElement);
				schemaElementCB.setSelectedItem(selectedSchemaElement);
			}
			
			return;
		}
		
		List<QName> elementQNames = new ArrayList<QName>();
		Map<QName, XsdElement> elementsMap = XsdHelper.getElementsMap( decisionRuleSchema, false );
		for ( QName elementQName : elementsMap.keySet() )
			elementQNames.add( elementQName );
		Collections.sort( elementQNames, new Comparator<QName>()
		{
			public int compare( QName o1, QName o2 )
			{
				int prefixCompareResult = String.CASE_INSENSITIVE_ORDER.compare( o1.getPrefix(), o2.getPrefix() );
				return prefixCompareResult == 0 ?
					String.CASE_INSENSITIVE_ORDER.compare( o1.getLocalPart(), o2.getLocalPart() ) :
					prefixCompareResult;
			}
		});
		for ( QName elementQName : elementQNames )
			schemaElementCB.addItem( elementQName );
		if ( selectedSchemaElement != null )
			selectSchemaElement( selectedSchemaElement );
	}
	
	/**
	 * Always clears the result first. Evaluation happens only for a task rule that has an
	 * organigram document and a non-empty XPath. If the XPath uses any variable defined as a
	 * workflow-variable wrapper, a message naming those variables is shown instead of a result.
	 * For example, "$x" with x as a wrapper shows x, while with a plain x the expression is
	 * evaluated.
	 */
	protected void updateXPathResultField()
	{
		Tracer.debug( "updateXPathResultField()" );
		
		xPathResultField.setText( "" );

		if ( this.getSelectedRuleType() != RuleData.Type.TASK_RULE ||
			 organigramDocument == null	|| !StringUtil.isSet(xPathField.getText()) )
			return;
		
		Tracer.debug( "setting new xPathResult text" );
		
		Set<String> wfWrapperVarNames = null;

		Set<String> allVarNames = XPathUtil.getVariableNamesInXPath( xPathField.getText() );
		// With no variables in the XPath, wfWrapperVarNames stays null and the expression is
		// evaluated straight away.
		if ( allVarNames.size() > 0 )
		{
			RuleVariables currentRuleVariables = new RuleVariables( this.ruleVariablesTable.getData() );
			// filter out the non-workflow-wrapper variables
			for ( Iterator<String> iterator = allVarNames.iterator(); iterator.hasNext(); )
			{
				String variableNameInXPath = iterator.next();
				RuleVariable ruleVar = currentRuleVariables.getVariableDefinition( variableNameInXPath );
				if ( !(ruleVar != null && ruleVar.isWorkflowVariableWrapper()) )
					iterator.remove();
			}

			wfWrapperVarNames = allVarNames;
		}

		if ( wfWrapperVarNames != null && wfWrapperVarNames.size() > 0 )
		{
			String wfWrapperVarsString = StringUtil.implode( ", ", wfWrapperVarNames.toArray() );
			xPathResultField.setText( BasePanel.getLangString(
				"Repository.businessRules.dialog.xPathResultDependingOnWFVars", new String[] { wfWrapperVarsString } ) );
		}
		else
		{
			// Evaluates against the organigram document with the current namespace map, the
			// table's variable values and the selected version string.
			TaskRuleXPathResult ruleXPathResult = new TaskRuleXPathResult(
				organigramDocument, this.xPathNamespaces, xPathField.getText(), ruleVariablesTable.getVariableValues(),
				xPathVersionCB.getSelectedItem().toString() );
			xPathResultField.setText( ruleXPathResult.getLocalizedString() );
		}
	}
	
	/**
	 * Finds the XPath variables that are defined and are not wrappers, then removes those that
	 * appear as $name in the abstract's default-language text. For example, with XPath "$limit >
	 * $amount", limit plain, amount a wrapper, and the abstract "Above $limit", nothing is left
	 * and the label is hidden. Any remaining names are listed as "$a, $b".
	 */
	protected void updateAbstractFieldMissingVarsLabel()
	{
		Tracer.debug( "updateAbstractFieldMissingVarsLabel()" );

		RuleVariables currentRuleVariables = new RuleVariables( this.ruleVariablesTable.getData() );
		Set<String> neededVarNames = XPathUtil.getVariableNamesInXPath( xPathField.getText() );
		for ( Iterator<String> iterator = neededVarNames.iterator(); iterator.hasNext(); )
		{
			String variableNameInXPath = iterator.next();
			RuleVariable ruleVar = currentRuleVariables.getVariableDefinition( variableNameInXPath );
			if ( !(ruleVar != null && !ruleVar.isWorkflowVariableWrapper()) )
				iterator.remove();
		}

		Set<String> usedVarNames = getVariableNamesInText( abstractField.getTranslatableText().getDefaultLanguageText() );
		for ( Iterator<String> iterator = neededVarNames.iterator(); iterator.hasNext(); )
		{
			String neededVar = iterator.next();
			if ( usedVarNames.contains(neededVar) )
				iterator.remove();
		}
		
		if ( neededVarNames.size() > 0 )
		{
			StringBuilder builder = new StringBuilder(BasePanel.getLangString(
				"Repository.businessRules.dialog.abstractFieldMissingVarsLabel") ).append(" ");
			for ( Iterator<String> iterator = neededVarNames.iterator(); iterator.hasNext(); )
			{
				builder.append( "$" + iterator.next() );
				if ( iterator.hasNext() )
					builder.append( ", " );
			}
			
			abstractFieldMissingVarsLabel.setText( builder.toString() );
			abstractFieldMissingVarsLabel.setVisible( true );
		}
		else
			abstractFieldMissingVarsLabel.setVisible( false );
	}

	/**
	 * Collects names written as "$" followed by word characters, with at most one dotted part,
	 * without the dollar sign. "Pay $order.total to $x" gives order.total and x, and "$a.b.c"
	 * yields only "a.b". Text that StringUtil.isSet rejects gives an empty set.
	 */
	private Set<String> getVariableNamesInText( String text )
	{
		Set<String> variableNames = new HashSet<String>();
		
		if ( StringUtil.isSet(text) )
		{
			Pattern pattern = Pattern.compile( "\\$(\\w+(\\.\\w+)?)" );
			Matcher matcher = pattern.matcher(text);
			while ( matcher.find() )
				variableNames.add( matcher.group(1) );
		}
			
		return variableNames;
	}
	
	/**
	 * Tries to select the element from the list. If it is not there, a read-only dialog adds it
	 * and selects it so the saved value is still shown. An editable dialog leaves the combo box's
	 * own selection result in place.
	 */
	protected void selectSchemaElement( QName schemaElement )
	{
		schemaElementCB.setSelectedItem( schemaElement );
		if ( 	( (schemaElementCB.getSelectedItem() == null ||
				 !schemaElementCB.getSelectedItem().equals( schemaElement )))
				 && !writePermission && schemaElement != null  )
		{
				schemaElementCB.addItem( schemaElement );
				schemaElementCB.setSelectedItem( schemaElement );
		}
	}
	
	/**
	 * A decision rule hides the XPath result, marks the data structure as optional, shows the
	 * schema rows and switches the variables table to decision mode. pack then resizes for the new
	 * rows.
	 */
	@Override
	protected void decisionRuleTypeSelected()
	{
		setXPathResultVisible(false);
		this.dataStructurePanelLabel.setText(
            BasePanel.getLangString("Repository.businessRules.dialog.field.datastructureOptional") );
		this.showSchemaFields();
		this.ruleVariablesTable.setRuleType( RuleData.Type.DECISION_RULE );
		this.pack();
	}
		
	/**
	 * Only the task rule shows the XPath result and the organigram row, and here the data
	 * structure label is not marked optional.
	 */
	@Override
	protected void taskRuleTypeSelected()
	{
		setXPathResultVisible(true);
		this.dataStructurePanelLabel.setText(
            BasePanel.getLangString("Repository.businessRules.dialog.field.datastructure") );
		this.showOrganigramFields();
		this.ruleVariablesTable.setRuleType( RuleData.Type.TASK_RULE );
		this.pack();
	}

	/**
	 * An action rule uses the same schema layout as a decision rule; only the variables table mode
	 * differs.
	 */
	@Override
	protected void actionRuleTypeSelected()
	{
		setXPathResultVisible(false);
		this.dataStructurePanelLabel.setText(
			BasePanel.getLangString("Repository.businessRules.dialog.field.datastructureOptional") );
		this.showSchemaFields();
		this.ruleVariablesTable.setRuleType( RuleData.Type.ACTION_RULE );
		this.pack();
	}

	/**
	 * A data rule also uses the schema layout, with the table set to data-rule mode.
	 */
	@Override
    protected void dataRuleTypeSelected()
    {
		setXPathResultVisible(false);
		this.dataStructurePanelLabel.setText(
        		BasePanel.getLangString("Repository.businessRules.dialog.field.datastructureOptional") );
        this.showSchemaFields();
        this.ruleVariablesTable.setRuleType( RuleData.Type.DATA_RULE );
        this.pack();
	}

	/**
	 * removeAll before add leaves the container with exactly one child, even when the type is
	 * switched many times.
	 */
	private void showSchemaFields()
	{
		schemaLabel.setVisible(true);
		schemaContainer.removeAll();
		schemaContainer.add( schemaPathComponent, BorderLayout.CENTER );
		schemaContainer.setVisible(true);
		
		schemaElementLabel.setVisible(true);
		schemaElementCB.setVisible(true);
		
		organigramLabel.setVisible(false);
		organigramContainer.setVisible(false);
	}
	
	private void showOrganigramFields()
	{
		organigramLabel.setVisible(true);
		organigramContainer.removeAll();
		organigramContainer.add( organigramComponent, BorderLayout.CENTER );
		organigramContainer.setVisible(true);
		
		schemaLabel.setVisible(false);
		schemaContainer.setVisible(false);
		schemaElementLabel.setVisible(false);
		schemaElementCB.setVisible(false);
	}
	
	/**
	 * A task rule returns the organigram document. Other types return a sample document generated
	 * from the selected schema element. The result is null when there is no schema, no selection
	 * or no matching element.
	 */
	protected Document getSampleXmlForContentType()
	{
        if ( getSelectedRuleType() == RuleData.Type.TASK_RULE )
        	return organigramDocument;
        
        if ( decisionRuleSchema == null || schemaElementCB.getSelectedItem() == null )
        	return null;

		QName schemaElement = (QName) schemaElementCB.getSelectedItem();
		// The element is looked up by local part only, so the namespace of the selected QName is
		// not used.
		XsdElement xsdElement = decisionRuleSchema.getDefinedBits().getElement( schemaElement.getLocalPart() );
        	
		return xsdElement != null ? XsdHelper.createSampleDocForType(
			xsdElement, xPathNamespaces ) : null;
	}
	
	/**
	 * Shows the XPath assistant with the current expression, namespaces and version. A context
	 * field is offered only for task rules. Variables, a copy of their values and sample XML are
	 * passed on when present. It returns the new XPath, or the original one on cancel or a null
	 * result. When confirmed, it replaces the shared namespace map's contents with the assistant's
	 * namespaces.
	 */
	protected String openXPathSelector( String originalXPath, Document sampleDoc )
	{
		String xPathForDialog = originalXPath;
		
		RuleVariables currentRuleVariables = new RuleVariables();
		currentRuleVariables.setVariables( this.ruleVariablesTable.getData() );

		BpmRuleXPathAssistantDialog.Builder dialogBuilder =
			new BpmRuleXPathAssistantDialog.Builder( getSelectedRuleType() );
		dialogBuilder.setXPath( xPathForDialog ).setXPathNamespaces( this.xPathNamespaces );
		
		dialogBuilder.setXPathVersion(xPathVersionCB.getSelectedItem().toString());
			
		// only allow contexts in task rules
		dialogBuilder.setShowContextField( getSelectedRuleType() == RuleData.Type.TASK_RULE );

		if ( !currentRuleVariables.isEmpty() )
		{
			dialogBuilder.setVariables( currentRuleVariables );
			dialogBuilder.setVariableValues(
				currentRuleVariables.getValuesAsPropertyHandler().copy() );
		}
		
		if ( sampleDoc != null )
			dialogBuilder.setSrcDocument( sampleDoc );
		
		XPathAssistantDialog selector = dialogBuilder.build( this, true );
		selector.pack();
		selector.setLocationRelativeTo( selector.getOwner() );
		selector.saveAndShowFrame();
	
		String newXPath = selector.getXPath();
		if ( newXPath == null || selector.isCanceled() )
			newXPath = originalXPath;
		
		// The map is updated in place, so saveData and result evaluation see the new namespaces
		// without being told separately.
		if ( !selector.isCanceled() && selector.getNamespaces() != null )
		{
			this.xPathNamespaces.clear();
			this.xPathNamespaces.putAll( selector.getNamespaces() );
		}
		
		return newXPath;
	}
	
	/**
	 * Offers organigram workflows in two tabs, server and local, and returns the workflow of the
	 * node selected on the active tab.
	 */
	private static class SelectOrganigramDialog extends AbstractDialog
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * These indexes match the order in which createInputPane adds the tabs: server first, then
		 * local.
		 */
		private static final int SERVER_TAB_IDX = 0;
		private static final int LOCAL_TAB_IDX = 1;
		
		private IBISJTabbedPane workflowTreesTabbedPane;
		
		private BpmRulesOrganigramTree serverOrganigramsTree;
		private BpmRulesOrganigramTree localOrganigramsTree;
		
		public SelectOrganigramDialog( Component parent, String organigramName )
		{
			super( parent );
			buildDialog();
			selectOrganigram( organigramName );
		}
		
		/**
		 * A match in the local tree is preferred when that tab is enabled. The server tree still
		 * reveals its own match, but its tab is selected only when there was no local match.
		 */
		private void selectOrganigram( String organigramName )
		{
			if ( StringUtil.isSet(organigramName) )
			{
				WorkflowTreeNode localWorkflowTreeNode = null;
				if ( this.workflowTreesTabbedPane.isEnabledAt( LOCAL_TAB_IDX ) )
				{
					localWorkflowTreeNode = localOrganigramsTree.getWorkflowTreeNode( organigramName );
					if ( localWorkflowTreeNode != null )
					{
						this.workflowTreesTabbedPane.setSelectedIndex( LOCAL_TAB_IDX );
						localOrganigramsTree.showTreeNode( localWorkflowTreeNode );
					}
				}
				
				WorkflowTreeNode serverWorkflowTreeNode = serverOrganigramsTree.getWorkflowTreeNode( organigramName );
				if ( serverWorkflowTreeNode != null )
				{
					if ( localWorkflowTreeNode == null )
						this.workflowTreesTabbedPane.setSelectedIndex( SERVER_TAB_IDX );
					
					serverOrganigramsTree.showTreeNode( serverWorkflowTreeNode );
				}
			}
		}
		
		/**
		 * Returns null if the active tab has no selected node or the selected node is not a
		 * workflow.
		 */
		public I_Workflow getSelectedOrganigram()
        {
			WorkflowTreeNode selectedWorkflowTreeNode = null;
			if ( workflowTreesTabbedPane.getSelectedIndex() == SERVER_TAB_IDX )
				selectedWorkflowTreeNode = serverOrganigramsTree.getSelectedWorkflowTreeNode();
			else if ( workflowTreesTabbedPane.getSelectedIndex() == LOCAL_TAB_IDX )
				selectedWorkflowTreeNode = localOrganigramsTree.getSelectedWorkflowTreeNode();
			
			if ( selectedWorkflowTreeNode != null )
				return selectedWorkflowTreeNode.getWorkflow();
			
			return null;
	    }
		
	    @Override
        protected JComponent createInputPane()
        {
			// The server tree is loaded for the current user's name, group and super group.
			serverOrganigramsTree = new BpmRulesOrganigramTree(getLangString("WorkflowFromUser") + CurrentUser.getName());
			serverOrganigramsTree.setServerWorkflowsToTree(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
			
			localOrganigramsTree = new BpmRulesOrganigramTree( getLangString(WorkflowTypeTreeNode.DIRNAME_LOCAL_DIAGRAMS) );
			localOrganigramsTree.setLocalWorkflowsToTree();
			
			workflowTreesTabbedPane =
				IBISComponentFactory
					.createTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT)
					.withName("WorkflowTrees");
			
			workflowTreesTabbedPane.addTab( getLangString("ServerWorkflowTree"), 
					ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SERVER),
					ScrollPaneFactory.createScrollPane( serverOrganigramsTree ));
			
			workflowTreesTabbedPane.addTab(getLangString("LocalWorkflowTree"), 
					ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_LOCAL),
					ScrollPaneFactory.createScrollPane( localOrganigramsTree ));
			
			DialogPanel organigramPanel = new DialogPanel( new BorderLayout() );
			
			organigramPanel.setBorder( INPUT_PANE_BORDER );
			organigramPanel.add( workflowTreesTabbedPane, BorderLayout.CENTER );
			
	        return organigramPanel;
        }
		
	    @Override
        protected String getDialogDescription()
        {
	        return getLangString( "Repository.businessRules.selectOrganigramDialog.description" );
        }
		
	    @Override
        protected String getDialogTitle()
        {
	        return getLangString( "Repository.businessRules.selectOrganigramDialog.title" );
        }

	    @Override
        protected JComponent getFirstFocusComponent()
        {
	        return null;
        }

	    /**
	     * Always accepts; the caller checks isCanceled to tell confirm from cancel.
	     */
	    @Override
        protected boolean validateDialog()
        {
	        return true;
        }

	    public String getComponentName()
	    {
	    	return "SelectOrganigram";
	    }
	}
	
	/**
	 * A workflow tree whose leaf filter ends server branches at workflow nodes, so each server
	 * workflow appears as a single selectable leaf. Its diagram types filter is built from the
	 * "organigram" type and I_Workflow.ALL_TYPES.
	 */
	private static class BpmRulesOrganigramTree extends BaseWorkflowTree
	{
		private static final long serialVersionUID = 1L;
		
		public BpmRulesOrganigramTree( String treeName )
		{
			super( treeName );
			WorkflowTreeModel workflowTreeModel = this.getTM();
			workflowTreeModel.setLeafFilter( new TreeLeafFilter()
			{
				public boolean isLeaf( TreeNode treeNode )
				{
		        	if ( treeNode instanceof ServerWorkflowTreeNode )
					{
						return ((ServerWorkflowTreeNode) treeNode).isWorkflow() ||
							treeNode.isLeaf();
					}
					return treeNode.isLeaf();
				}
			});
			workflowTreeModel.setFilter( new DiagramTypesFilter(
				StringUtil.remainder(new String[] {"organigram"}, I_Workflow.ALL_TYPES) ));
			
		}

		/**
		 * Uses the lead selection path and only accepts its last node when it is a workflow node.
		 * Folders and empty selections give null.
		 */
		public WorkflowTreeNode getSelectedWorkflowTreeNode()
		{
			TreePath treePath = this.getLeadSelectionPath();
			if ( treePath != null )
			{
				Object selectedNodeObject = treePath.getLastPathComponent();
				if ( selectedNodeObject instanceof WorkflowTreeNode )
				{
					WorkflowTreeNode workflowTreeNode = (WorkflowTreeNode) selectedNodeObject;
					if ( workflowTreeNode.isWorkflow() )
						return workflowTreeNode;
				}
			}
			
			return null;
		}
		
		public String getComponentName()
		{
			return "BpmRulesOrganigram";
		}
	}
	
	public String getComponentName()
	{
		return "SingleBpmRule";
	}
}
