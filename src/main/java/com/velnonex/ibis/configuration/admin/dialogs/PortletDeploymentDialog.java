/*
 * Builds a Swing dialog listing the portal's capabilities, the archives already deployed on it and
 * the modules of a new archive, and turns button clicks into deployment commands. getPortalInfo
 * fetches three server strings through IBISClient and parses them into pCaps, deployedModules and
 * newModules, which the table builders then read, so it runs before the panes are built. Selection
 * listeners record the chosen deployed archives or new-module rows. Button listeners set
 * directButtonExit, directButtonSelected and commandParams, then call onButtonPressed, which
 * confirms and may run a delete or redeploy worker. Afterwards refreshBPCPortalDeploymentWizard
 * refetches everything and swaps in rebuilt tables.
 */
package com.velnonex.ibis.configuration.admin.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.admin.BPCModuleInstanceDeleteWorker;
import com.velnonex.ibis.configuration.admin.BPCModuleInstanceRedeployWorker;
import com.velnonex.ibis.configuration.admin.PortletDeployedArchivesCellRenderer;
import com.velnonex.ibis.configuration.admin.PortletDeployedArchivesTable;
import com.velnonex.ibis.configuration.admin.PortletDeployedArchivesTableModel;
import com.velnonex.ibis.configuration.admin.PortletDeploymentButton;
import com.velnonex.ibis.configuration.admin.PortletNewArchivesCellRenderer;
import com.velnonex.ibis.configuration.admin.PortletNewArchivesTable;
import com.velnonex.ibis.configuration.admin.PortletNewArchivesTableModel;
import com.velnonex.ibis.configuration.admin.PortletReDeploymentButton;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.FileModifierOptions;
import com.velnonex.ibis.external.systems.portalCapabilities.PortalCapabilities;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.portal.PortletDeployedModule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.springframework.util.StringUtils;

public class PortletDeploymentDialog extends AbstractDialog{

	private static final IBISTracer TRACER = IBISTracer.getTracer(PortletDeploymentDialog.class);
	
	/**
	 * Codes for actions on already deployed archives. The chosen code goes into
	 * directButtonSelected and, as text, into commandParams[0], and onButtonPressed branches on
	 * it.
	 */
	public final static int BUTTON_EXIT_REDEPLOY = 1;
	public final static int BUTTON_EXIT_UNDEPLOY = 2;
	public final static int BUTTON_EXIT_DEACTIVATE = 3;
	public final static int BUTTON_EXIT_DOWNLOAD = 4;
	public final static int BUTTON_EXIT_REMOVE_ARCHIVE = 5;
	
	/**
	 * Codes for deploying the new archive, kept apart from the 1 to 5 range used for deployed
	 * archives. Both lead onButtonPressed to the deployArchives or deployArchivesAll command.
	 */
	public final static int BUTTON_EXIT_DEPLOY = 50;
	public final static int BUTTON_EXIT_DEPLOY_TO_POOL = 51;
	
	/**
	 * Passed to onButtonPressed for instance id, type, name and UUID when a click carries no
	 * module instance, so the worker branches there are skipped.
	 */
	public final static String EMPTY = "";
	
	/**
	 * Module instance type for which a redeploy in onButtonPressed is followed by a reload of both
	 * tables.
	 */
	public final static String VELNONEX_WEBAPP = "inubitwebapp";
		
	private IBISJSplitPane splitPane;
	
	private JPanel inputPanel;
	
	/**
	 * Stays null when getPortalInfo fails. addPortalInfoTable then throws, and the input pane
	 * shows an error instead of tables.
	 */
	private PortalCapabilities pCaps = null;
	/**
	 * No row sorter is set on the deployed table here, and rows are appended in array order. The
	 * deployed selection listener therefore uses table row indexes directly on this array.
	 */
	private PortletDeployedModule[] deployedModules = null;
	/**
	 * Unique descriptors of every deployed entry. They are filled before the new-archive
	 * description is parsed, so the init methods can drop modules that are already deployed.
	 */
	private Set<PortletDeployedModule.PortletDeploymentModuleUniqueEntry> deployedModulesAsSet = null;
	/**
	 * Entries of the new archive that are not yet deployed, archive descriptor rows included.
	 */
	private PortletDeployedModule[] newModules = null;
	/**
	 * One slot per row of the new-archive table model: 1 marks a row chosen for exclusion from the
	 * deployment, 0 not. It is recreated whenever the row count changes.
	 */
	private int[] newModulesRowsSelectedForAction = null;
	/**
	 * Only ever set to true by the init methods when a non-descriptor module survives filtering;
	 * the refresh resets it first. When false, no new-archive table is built.
	 */
	private boolean newModulesLeftForDeployment = false;
	
	/**
	 * Set by every action listener before onButtonPressed. onButtonPressed builds no command
	 * unless it is true, and public getters expose it and the selected code.
	 */
	private boolean directButtonExit = false;
	private int directButtonSelected = 0;
	/**
	 * Archive names of the rows selected in the deployed table. It is null until the first
	 * selection, and the deployed-archive actions return early on null.
	 */
	private Set<String> selectedArchives = null;
	
	private PortletDeployedArchivesTable deployedArchivesTable;	
	private PortletDeployedArchivesTableModel deployedArchivesTableModel;
	/**
	 * Archive names to put first and mark in the deployed table; null keeps the server order.
	 */
	private Set<String> markDeployedArchives = null;
	/**
	 * Every archive name seen in the deployed table, handed to the deploy and rename dialogs.
	 */
	private final Set<String> deployedArchiveNames = new HashSet<String>();

	private PortletNewArchivesTable newArchiveTable;	
	private PortletNewArchivesTableModel newArchiveTableModel;
	private ListSelectionListener newArchiveSelectionListener = null;
	/**
	 * True when the new archive will not be deployed whole: some module was already deployed,
	 * deselected or excluded. onButtonPressed then picks deployArchives instead of
	 * deployArchivesAll, and determineCommandParamsForDeploy lists modules explicitly.
	 */
	private boolean newArchiveWasModifiedBySelection = false;
	/**
	 * Name under which the new archive is deployed. For deployed-archive actions it holds the
	 * archive found by RedeployActionListener.
	 */
	private String archiveNameForDeployment = null;
	/**
	 * Parameters of the last action, read through getCommandParams. Element 0 is always the button
	 * code.
	 */
	private String[] commandParams = null;
	
	private IBISJButton redeployButton;
	private IBISJButton removeArchiveButton;
	private IBISJButton undeployFromPortalButton;
	private IBISJButton downloadButton;
	
	private IBISJButton deployButton;
	private IBISJButton renameArchiveButton;
	private IBISJButton deployButtonToPool;
	private IBISJButton removeSelectionFromDeploymentButton;
	private IBISJButton clearSelectionForDeploymentButton;
	private IBISJButton deployHideButton;
	
	private JPanel theNewArchiveTableComp;
	/**
	 * When true, getPortalInfo skips fetching the new archive and only the deployed table is
	 * shown, leaving splitPane null.
	 */
	private boolean disableNewArchiveTable = false;
	/**
	 * When true, no selection listeners or action buttons are created, so both tables only display
	 * data.
	 */
	private boolean disableButtons = false;
	
	private boolean showAgain = false;

	private PortletNewArchivesCellRenderer newArchiveCellRenderer;
	private PortletDeployedArchivesCellRenderer deployedArchivesCellRenderer;
	private IBISJTextField archiveNameField;
	
	private JPanel newArchiveHeadPanel;
	
	private Frame theOwner;
	/**
	 * Separator for the tasklist titles sent by deployBPCModule; for example, titles A and B
	 * become A::B.
	 */
	public static final String DEPLOYMENT_DELIMITTER = "::";
	
	/**
	 * Creates the portlet deployment dialog including the left side buttons.
	 * @param owner the owning frame
	 */
	public PortletDeploymentDialog(Frame owner) {
		super(owner);
		theOwner = owner;
		// Portal data is fetched first because the table builders read pCaps, deployedModules and
		// newModules.
		getPortalInfo();
		buildDialog();
		createLeftSideButtons();
	}

	/**
	 * The flags can hide the new-archive table and all action buttons. The listed archive names
	 * are moved to the top of the deployed table and marked. Unlike the one-argument constructor,
	 * this one does not call createLeftSideButtons.
	 */
	public PortletDeploymentDialog(Frame owner, boolean disableNewArchiveTable, boolean disableButtons, List<String> archivesForMarkup) {
		super(owner);
		theOwner = owner;
		this.disableNewArchiveTable = disableNewArchiveTable;
		this.disableButtons = disableButtons;
		// A null list leaves markDeployedArchives null, so addDeployedArchivesTable keeps the
		// server order.
		if(archivesForMarkup != null){
			markDeployedArchives = new HashSet<String>(archivesForMarkup.size());
			markDeployedArchives.addAll(archivesForMarkup);
		}
		getPortalInfo();
		buildDialog();
	}
	
	@Override
	public String getDialogTitle() {
		return getLangString("DeployPortletDialogTitle");
	}

	@Override
	public String getDialogDescription() {
		return getLangString("DeployPortletDialogHeader");
	}

	/**
	 * Puts the portal info at the top and the tables below. The new-archive table shares a
	 * vertical split pane with the deployed table unless disableNewArchiveTable is set.
	 */
	@Override
	public JComponent createInputPane() {
		JPanel panel = new JPanel(new BorderLayout());
		inputPanel = panel;

		// addPortalInfoTable throws when no capabilities were fetched, and the catch shows the
		// error text and message in place of the tables.
		try {
			JPanel thePortalInfoTableComp = addPortalInfoTable();
			panel.add(thePortalInfoTableComp, BorderLayout.NORTH);
			
			JPanel theDeployedArchivesTableComp = addDeployedArchivesTable();
			if (!disableNewArchiveTable) {
				theNewArchiveTableComp = addNewDeploymentArchiveTable();
				splitPane = IBISComponentFactory.createVerticalSplitPane(theDeployedArchivesTableComp, theNewArchiveTableComp).withName("Background");
				// Restores the divider position that persistSettings stored on close.
				splitPane.setDividerLocation(WorkSpace.getIntegerProperty(FileModifierOptions.DividerLocation));
				
				panel.add(splitPane, BorderLayout.CENTER);
			}
			else {
				// Without the new table no split pane exists, so splitPane stays null;
				// persistSettings and the refresh both depend on that.
				panel.add(theDeployedArchivesTableComp);
			}
		} catch (VelnonexException e) {
			JLabel errorLabel = new JLabel(getLangString("DeployPortletDialogExceptionCaught"));
			panel.add(errorLabel);
			JLabel errorMessLabel = new JLabel(e.getMessage());
			panel.add(errorMessLabel);
		}
		
		return panel;
	}

	/**
	 * Builds the lower pane: either a note that nothing is left to deploy, or the new-module table
	 * with its row sorter, selection handling, deploy button and an optional Karaf warning.
	 * newModules must already be filtered. When buttons are enabled, createActionPanelNewArchive
	 * runs before deployButton is used further down.
	 */
	private JPanel addNewDeploymentArchiveTable() {
		
		JLabel headLine = new JLabel(getLangString("DeployPortletDialogNewArchiveHeader"));
		Font headLineFont = headLine.getFont();
		headLine.setFont(headLineFont.deriveFont(headLineFont.getStyle() | Font.BOLD));

		// Nothing left to deploy: only the heading and a centered note are shown, and no table or
		// model is created.
		if (!newModulesLeftForDeployment) {
			JPanel noMoreModulesPanel = new JPanel(new BorderLayout());
			noMoreModulesPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			JLabel noMoreModulesLabel = new JLabel(getLangString("DeployPortletDialogNewArchiveNoMoreModules"), SwingConstants.CENTER);
			noMoreModulesPanel.add(noMoreModulesLabel, BorderLayout.CENTER);
			noMoreModulesPanel.add(headLine, BorderLayout.NORTH);
			
			return noMoreModulesPanel;
		}
		
		newArchiveTableModel = new PortletNewArchivesTableModel();
		newArchiveTable = new PortletNewArchivesTable(newArchiveTableModel);
		
		newArchiveTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		newArchiveTable.setRowSelectionAllowed(false);
		newArchiveTable.setColumnSelectionAllowed(false);
		
		// The first column is fixed at 45 pixels, and the last column absorbs resizing.
		TableColumn firstColumn = newArchiveTable.getColumnModel().getColumn(0);
		firstColumn.setMinWidth(45);
		firstColumn.setMaxWidth(45);
		
		newArchiveCellRenderer = new PortletNewArchivesCellRenderer();
		newArchiveTable.setDefaultRenderer(PortletDeployedModule.class, newArchiveCellRenderer);
		newArchiveTable.setDefaultRenderer(String.class, newArchiveCellRenderer);
		newArchiveTable.setDefaultRenderer(PortletDeployedArchivesTableModel.ActionButtons.class, newArchiveCellRenderer);
		newArchiveTable.setDefaultRenderer(PortletDeployedArchivesTableModel.ArchiveNamePanel.class, newArchiveCellRenderer);
		
		// Columns 0 and 3 are not sortable. Names and titles use comparators that keep the archive
		// row and empty titles from being ordered.
		TableRowSorter sorter = new TableRowSorter(newArchiveTableModel);
		sorter.setSortable(0, false);
		sorter.setSortable(3, false);
		
		newArchiveTable.setRowSorter(sorter);
		sorter.setComparator(1, new NameComparator());
		sorter.setComparator(2, new TitleComparator());
		
		JPanel theNewModulesTableComp = new JPanel(new BorderLayout());
		
		if (!disableButtons) {
		
			// The listener merges each selection change into newModulesRowsSelectedForAction and
			// then reselects all flagged rows, so successive clicks build up a set of rows to
			// exclude.
			final ListSelectionModel lsm = newArchiveTable.getSelectionModel();
			newArchiveSelectionListener = new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					ListSelectionModel theSelModel = (ListSelectionModel) e.getSource();
					// Only events that are still adjusting are handled; a non-adjusting event
					// returns at once.
					if (!e.getValueIsAdjusting()) {
						return;
					}
					// Flags outside the min-to-max range keep their earlier value. For example,
					// after rows 2 and 3 are flagged, a later click on row 5 rewrites only slot 5.
					int minSel = theSelModel.getMinSelectionIndex();
					int maxSel = theSelModel.getMaxSelectionIndex();
					for (int i = minSel; i <= maxSel; i++) {
						// Do not add the Archive Header to the Selection...
						if (i > 0) {
							if (theSelModel.isSelectedIndex(i)) {
								newModulesRowsSelectedForAction[i] = 1;
							} else {
								newModulesRowsSelectedForAction[i] = 0;
							}
						}
					}
					// The listener detaches itself so that pushing the merged selection back into
					// the table does not fire it again, and it reattaches afterwards.
					lsm.removeListSelectionListener(this);
					
					List<Integer> selList = new ArrayList<Integer>();
					for(int i=0; i < newModulesRowsSelectedForAction.length; i++){
						if(newModulesRowsSelectedForAction[i] == 1){
							selList.add(i);
						}
					}
					// Exclude and clear are only enabled while at least one row is flagged.
					removeSelectionFromDeploymentButton.setEnabled(!selList.isEmpty());
					clearSelectionForDeploymentButton.setEnabled(!selList.isEmpty());
					
					Integer[] selectedRows = selList.toArray(new Integer[]{});
					int rowIdxs[] = new int[selectedRows.length];
					for (int i = 0; i < selectedRows.length; i++) {
						rowIdxs[i] = selectedRows[i];
					}
					newArchiveTable.setSelectedRows(rowIdxs);
					lsm.addListSelectionListener(this);
				}
			};
			lsm.addListSelectionListener(newArchiveSelectionListener);
			
			createActionPanelNewArchive();
		}
		
		theNewModulesTableComp.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		JPanel theNewModulesTableHeaderPane = new JPanel(new RowLayout());
		
		// Every new module gets the archive name of the first entry; with no entries the name is
		// empty.
		String archiveName = "";
		if (newModules != null && newModules.length > 0) {
			archiveName = newModules[0].getArchiveName();
		}
		archiveNameForDeployment = archiveName;
		
		if (newModules != null) {
			// The static list is replaced on every build and receives the title of every entry in
			// newModules, descriptor rows included. deployBPCModule joins it into the request.
			ServerConfiguration.SELECTED_BPC_TASKLISTS = new ArrayList<String>();
			for (PortletDeployedModule dm: newModules) {
				dm.setArchiveName(archiveNameForDeployment);
				dm.setSelected(true);
				newArchiveTableModel.appendRow(dm);

				ServerConfiguration.SELECTED_BPC_TASKLISTS.add(dm.getTitle());
			}
		}
		
		// Sized after appending, so each model row has a flag slot, all starting at 0.
		newModulesRowsSelectedForAction = new int[newArchiveTableModel.getRowCount()];
		
		newArchiveTableModel.fireTableDataChanged();
		TableDecorator tableDecorator = new TableDecorator(newArchiveTable, 1);
		tableDecorator.setEnabled(true);
		theNewModulesTableComp.add(tableDecorator, BorderLayout.CENTER);
		
		newArchiveHeadPanel = new JPanel(new RowLayout());
		
		JPanel headPanel = new JPanel(new BorderLayout());
		JLabel availableModulesLabel = new JLabel(getLangString("DeployPortletDialogNewArchiveAvailableModules"));
		availableModulesLabel.setFont(headLineFont.deriveFont(headLineFont.getStyle() | Font.BOLD));
		headPanel.add(availableModulesLabel, BorderLayout.WEST);
		
		newArchiveHeadPanel.add(headPanel);
		
		JPanel actionRowPanel = new JPanel(new BorderLayout());
		
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
		// deployButton exists only when createActionPanelNewArchive ran above, which is why both
		// uses share the disableButtons check.
		if (!disableButtons) {
			deployButton.setOpaque(false);
			deployButton.setToolTipText(BasePanel.getLangString("DeployPortletDialogNewArchiveButtonDeployToolTip"));
			deployButton.setBorderPainted(true);
			buttonPanel.add(deployButton);
		}
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		

		// Warn about the BPC module version when running on Karaf
        if ("Karaf".equalsIgnoreCase(pCaps.getAppServer()) && 
        		StringUtil.isSet(pCaps.getBpcModuleName())  && 
        		StringUtil.isSet(pCaps.getVelnonexBPCModuleVersion())) {
        	IBISJPanel moduleVersionMismatchWarning = IBISComponentFactory.createPanel(new BorderLayout()).withName("DeployPortletDialogBPCModuleVersionMismatch");
        	
        	// The warning text gets the module name and the module version, with extra version
        	// parts trimmed by BPCUpdateDialog.trimExtraVersion.
        	JLabel moduleVersionMismatchLabel =  new JLabel(getLangString("DeployPortletDialogBPCModuleVersionMismatch", 
        			new String[] {pCaps.getBpcModuleName(), 
        			BPCUpdateDialog.trimExtraVersion(pCaps.getVelnonexBPCModuleVersion())}));
        	

			moduleVersionMismatchLabel.setOpaque(true);
			moduleVersionMismatchLabel.setBackground(Color.yellow);
			moduleVersionMismatchLabel.setFont(new Font("", Font.PLAIN, 12));

			HintLabel hintLabel = new HintLabel(moduleVersionMismatchLabel);
			hintLabel.setVisible(true);
			moduleVersionMismatchWarning.add(hintLabel);
			
			actionRowPanel.add(moduleVersionMismatchWarning, BorderLayout.SOUTH);
        }

		// The button row sits west, and the warning, when present, sits south in the action row
		// under the table.
		actionRowPanel.add(buttonPanel, BorderLayout.WEST);
		
		theNewModulesTableHeaderPane.add(newArchiveHeadPanel);
		theNewModulesTableComp.add(newArchiveHeadPanel, BorderLayout.NORTH);
		
		theNewModulesTableComp.add(actionRowPanel, BorderLayout.SOUTH);
		return theNewModulesTableComp;
	}
	
	
	/**
	 * Creates the listeners and buttons for the new-archive table and stores them in fields; the
	 * returned panel holds exclude, clear and deploy. The deploy listener is also given to the
	 * cell renderer, so in-table deploy controls act like the button.
	 */
	private JPanel createActionPanelNewArchive() {
		JPanel outerPanel = new JPanel(new BorderLayout());
		JPanel actionPanel = new JPanel(new RowLayout());
		
		deployButton = IBISComponentFactory.createButton(getLangString("DeployPortletDialogNewArchiveButtonDeploy")).withName("Deploy");
		// The portal server type from the PortalServer setting picks the path. A Business Process
		// Center deploys its tasklists through a progress worker; any other portal asks for an
		// archive name and goes through onButtonPressed.
		ActionListener deployActionListener = e -> {
			MapProperty processUserServerMap = (MapProperty) ServerConfiguration.getProperty("PortalServer");
			String bpcServerType = processUserServerMap.get("PortalServerType").getStringValue();
			if("Business Process Center".equalsIgnoreCase(bpcServerType)) {
				BPCPortletDeploymentDeployDialog deployDialog = new BPCPortletDeploymentDeployDialog(theOwner);
				deployDialog.pack();
				deployDialog.pack();
				deployDialog.setBounds(theOwner.getX(), theOwner.getY(), 500, 110);
				deployDialog.setLocationRelativeTo(null);
				deployDialog.setVisible(true);
				// isCanceled is read right after setVisible returns, and a cancel leaves all state
				// untouched.
				if (deployDialog.isCanceled()) {
					return;
				}
				// The flags and parameters are set before deploymentWithInProgressDialog, which
				// reports success from bpcDeploymentResponse.
				directButtonExit = true;
				determineCommandParamsForDeploy(BUTTON_EXIT_DEPLOY);
				directButtonSelected = BUTTON_EXIT_DEPLOY;
				deploymentWithInProgressDialog();
				
			}else {
				// Open dialog to deploy this...
				PortletDeploymentDeployDialog deployDialog = new PortletDeploymentDeployDialog(theOwner, archiveNameForDeployment, deployedArchiveNames);
				deployDialog.pack();
				deployDialog.pack();
				deployDialog.setLocationRelativeTo(null);
				deployDialog.setVisible(true);
				
				if (deployDialog.isCanceled()) {
					return;
				}
				// The chosen name is stored before determineCommandParamsForDeploy, which still
				// prefers the table model's archive name whenever that is non-null.
				archiveNameForDeployment = deployDialog.getSelectedArchiveName();
				newArchiveTableModel.fireTableDataChanged();
				
				directButtonExit = true;
				determineCommandParamsForDeploy(BUTTON_EXIT_DEPLOY);
				directButtonSelected = BUTTON_EXIT_DEPLOY;
				onButtonPressed(EMPTY, EMPTY, EMPTY, EMPTY);
			}
		};
		
		deployButton.addActionListener(deployActionListener);
		newArchiveCellRenderer.setDeployActionListener(deployActionListener);
		
		// The field starts with the current value of archiveNameForDeployment. Firing its action
		// copies the typed name into the field and the table model, then hides the field.
		archiveNameField = IBISComponentFactory.createTextField(archiveNameForDeployment, 30).withName("ArchiveName");
		
		archiveNameField.addActionListener(e -> {
				archiveNameForDeployment = archiveNameField.getText();
				newArchiveTableModel.setArchiveName(archiveNameField.getText());
				newArchiveTableModel.fireTableDataChanged();
				archiveNameField.setVisible(false);
		});
		
		
		renameArchiveButton = new RolloverButton(getLangString("DeployPortletDialogNewArchiveButtonDeploy"));
		// Renaming only changes archiveNameForDeployment and redraws the table; nothing is sent to
		// the portal.
		ActionListener renameArchiveActionListener = e -> {
			// Open dialog to rename the archive...
			PortletDeploymentDeployDialog renameDialog = new PortletDeploymentDeployDialog(theOwner, archiveNameForDeployment, deployedArchiveNames);
			renameDialog.pack();
			renameDialog.pack();
			renameDialog.setVisible(true);
			
			if (!renameDialog.isCanceled()) {
				archiveNameForDeployment = renameDialog.getNewArchiveName();
				newArchiveTableModel.fireTableDataChanged();
			}
		};
		
		renameArchiveButton.addActionListener(renameArchiveActionListener);
		
		deployButtonToPool = IBISComponentFactory.createButton(getLangString("DeployPortletDialogNewArchiveButtonDeployToPool")).withName("DeployToPool");
		// Same steps as the non-BPC deploy path, but with the pool code 51 and without asking for
		// a name.
		deployButtonToPool.addActionListener(e -> {

				directButtonExit = true;
				determineCommandParamsForDeploy(BUTTON_EXIT_DEPLOY_TO_POOL);
				directButtonSelected = BUTTON_EXIT_DEPLOY_TO_POOL;
				onButtonPressed(EMPTY, EMPTY, EMPTY, EMPTY);
		});
		
		
		removeSelectionFromDeploymentButton = IBISComponentFactory.createButton(getLangString("DeployPortletDialogNewArchiveButtonExcludeSelection")).withName("RemoveFromDeployment");
		// Deletes every flagged row from the model, then recreates the flag array for the smaller
		// row count. The selection listener is removed during the delete so the change is not
		// merged into the flags.
		removeSelectionFromDeploymentButton.addActionListener(e -> {
				if (newModulesRowsSelectedForAction != null) {
					// Build rows for delete from deployment table...
					List<Integer> rowsForDelete = new ArrayList<Integer>();
					for(int i=0; i < newModulesRowsSelectedForAction.length; i++){
						if(newModulesRowsSelectedForAction[i] == 1){
							rowsForDelete.add(i);
						}
					}
					
					Integer[] rowsArray = rowsForDelete.toArray(new Integer[]{});
					int rowsArrayInt[] = new int[rowsArray.length];
					for (int i = 0; i < rowsArray.length; i++) {
						rowsArrayInt[i] = rowsArray[i].intValue();
					}
					
					ListSelectionModel lsm = newArchiveTable.getSelectionModel();
					if (newArchiveSelectionListener != null) {
						lsm.removeListSelectionListener(newArchiveSelectionListener);
					}
					
					newArchiveTableModel.deleteRows(rowsArrayInt);
					newArchiveTableModel.fireTableDataChanged();
					newModulesRowsSelectedForAction = new int[newArchiveTableModel.getRowCount()];
					
					lsm.addListSelectionListener(newArchiveSelectionListener);
					
					removeSelectionFromDeploymentButton.setEnabled(false);
					clearSelectionForDeploymentButton.setEnabled(false);
					
					// One remaining row is only the archive header, so nothing is left to deploy.
					// For example, a header plus two modules with both excluded leaves one row.
					if (newArchiveTableModel.getRowCount() <= 1) {
						deployButton.setEnabled(false);
					}
					
					// Excluding modules means the archive is no longer deployed whole, so
					// onButtonPressed will pick deployArchives.
					newArchiveWasModifiedBySelection = true;
				}
		});
		removeSelectionFromDeploymentButton.setEnabled(false);
		
		clearSelectionForDeploymentButton = IBISComponentFactory.createButton(getLangString("DeployPortletDialogNewArchiveButtonClearSelection")).withName("ClearForDeployment");
		clearSelectionForDeploymentButton.addActionListener(e -> {
				// Clearing resets all flags and the table selection, re-enables deploy and drops
				// the modified mark.
				if (newModulesRowsSelectedForAction != null) {
					
					ListSelectionModel lsm = newArchiveTable.getSelectionModel();
					if (newArchiveSelectionListener != null) {
						lsm.removeListSelectionListener(newArchiveSelectionListener);
					}
					
					newArchiveTable.clearSelection();
					
					newModulesRowsSelectedForAction = new int[newArchiveTableModel.getRowCount()];
					
					lsm.addListSelectionListener(newArchiveSelectionListener);
					
					removeSelectionFromDeploymentButton.setEnabled(false);
					clearSelectionForDeploymentButton.setEnabled(false);
					deployButton.setEnabled(true);
					
					newArchiveWasModifiedBySelection = false;
				}
		});
		clearSelectionForDeploymentButton.setEnabled(false);
		
		// Hides the new-archive pane without rebuilding anything.
		deployHideButton = IBISComponentFactory.createButton("Hide").withName("Hide");
		deployHideButton.addActionListener(e -> {
				disableNewArchiveTable();
				repaint();
		});
		
		actionPanel.add(removeSelectionFromDeploymentButton);
		actionPanel.add(clearSelectionForDeploymentButton);
		
		actionPanel.add(new JLabel(), "fill");
		actionPanel.add(deployButton);
		actionPanel.add(new JLabel(), "fill");
		
		outerPanel.add(actionPanel, BorderLayout.CENTER);
		return outerPanel;
	}
	
	/**
	 * Runs the BPC deployment worker behind a non-cancelable progress dialog, then judges the
	 * outcome from bpcDeploymentResponse, which deployBPCModule writes. The war-and-jar marker
	 * gives its own success message without a refresh. Any other non-empty text gives the tasklist
	 * message and reloads the tables. Null or empty shows nothing.
	 */
	private void deploymentWithInProgressDialog() {
		BPCDeploymentMainDialogWorkerThread t = new BPCDeploymentMainDialogWorkerThread(this);
		WorkerDialog progressDialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), t);
		progressDialog.setWorkerName(getLangString("deployment.wizard.maindialog.workerthread.name"));
		progressDialog.setWorkerInfo("");
		progressDialog.setCancelable(false);
		progressDialog.setDisplayError(false);
		progressDialog.show(this);
		if ("DEPLOYED_INTERACTION_WAR_JAR".equals(bpcDeploymentResponse)) {
			IBISMessage.getInstance().showSuccess(getLangString("BpcDeploywarAndJarSuccessMessage"));
		} else if (StringUtil.isSet(bpcDeploymentResponse)) {
			IBISMessage.getInstance().showSuccess(getLangString("BpcDeployTasksDeploymentSuccessMessage"));
			refreshBPCPortalDeploymentWizard();
		}
	}

	/**
	 * Result of the last deployBPCModule call. It is reset to null at the start of each call, so a
	 * failed call leaves null.
	 */
	String bpcDeploymentResponse;

	/**
	 * It will Deploy the BPC selected Module
	 */
	public void deployBPCModule() {
		// Sends all collected tasklist titles as one delimited string to the server command
		// deployBPCModules for the current user. Errors are traced and shown to the user instead
		// of thrown.
		I_IBISClientInterface client = IBISClient.getInstance();
		bpcDeploymentResponse = null;
		try {
			/*
			 * Deploy BPC tasks
			 */
			String selectedTaskListForBPC = StringUtils.collectionToDelimitedString(ServerConfiguration.SELECTED_BPC_TASKLISTS, DEPLOYMENT_DELIMITTER);
			bpcDeploymentResponse = client.getObject(CurrentUser.getName(), selectedTaskListForBPC, "deployBPCModules");
		} catch (VelnonexException ex) {
			TRACER.error("Failed to deploy : " + ex.getMessage());
			IBISMessage.getInstance().showError(this, ex);
		}
	}


	/**
	 * Sets the archiveNameForDeployment variable and creates the String array commandParams to be sent to the portal.
	 * @param button const int showing which button was clicked in the deploymentTable.
	 */
	private void determineCommandParamsForDeploy(int button) {
		
		// Update modified param's for the new archive
		if (newModules != null && newArchiveTableModel.getArchiveName() != null) {
			// The table model's archive name, when set, overrides archiveNameForDeployment and is
			// copied to every new module.
			archiveNameForDeployment = newArchiveTableModel.getArchiveName();
			for (PortletDeployedModule pdm: newModules) {
				pdm.setArchiveName(newArchiveTableModel.getArchiveName());
			}
		}
		
		// The first pass counts deployed non-descriptor modules with the same archive name and
		// selected new modules, so the array can be sized exactly. Any unselected new module marks
		// the archive as modified.
		int nrOfDeployedModulesFound = 0;
		boolean buildDeploymentList = false;
		for (int i=0; i < deployedArchivesTableModel.getRowCount(); i++) {
			PortletDeployedModule pdm = deployedArchivesTableModel.getRow(i);
			if (!pdm.isArchiveDescrOnly() && pdm.getArchiveName().equals(archiveNameForDeployment)) {
				buildDeploymentList = true;
				nrOfDeployedModulesFound++;
			}
		}
		int nrOfNewModulesToDeploy = 0;
		for (int i=0; i < newArchiveTableModel.getRowCount(); i++) {
			PortletDeployedModule pdm = newArchiveTableModel.getRow(i);
			if (!pdm.isArchiveDescrOnly()) {
				if (!pdm.isSelected()) {
					newArchiveWasModifiedBySelection = true;
				}
				else {
					nrOfNewModulesToDeploy++;
				}
			}
		}
		if (newArchiveWasModifiedBySelection) {
			buildDeploymentList = true;
		}
		// An explicit module list is sent when the archive already has deployed modules or is
		// modified. Example: code 50, two selected new modules and one deployed module of the same
		// archive give 1 + 2*3 + 1*3 = 10 entries. That is the code followed by type, UUID and
		// title per module, new ones first.
		if (buildDeploymentList) {
			commandParams = new String[1 + nrOfNewModulesToDeploy*3 + nrOfDeployedModulesFound*3];
			commandParams[0] = Integer.toString(button);
			int commandIndex = 1;
			for (int i=0; i < newArchiveTableModel.getRowCount(); i++) {
				PortletDeployedModule pdm = newArchiveTableModel.getRow(i);
				if (!pdm.isArchiveDescrOnly() && pdm.isSelected()) {
					commandParams[commandIndex++] = Integer.toString(pdm.getType());
					commandParams[commandIndex++] = pdm.getUuid();
					commandParams[commandIndex++] = pdm.getTitle();
				}
			}
			for (int i=0; i < deployedArchivesTableModel.getRowCount(); i++) {
				PortletDeployedModule pdm = deployedArchivesTableModel.getRow(i);
				if (!pdm.isArchiveDescrOnly() && pdm.getArchiveName().equals(archiveNameForDeployment)) {
					commandParams[commandIndex++] = Integer.toString(pdm.getType());
					commandParams[commandIndex++] = pdm.getUuid();
					commandParams[commandIndex++] = pdm.getTitle();
				}
			}
		}
		else {
			// Otherwise the parameters hold only the button code.
			commandParams = new String[1];
			commandParams[0] = Integer.toString(button);
		}
	}
	
	/**
	 * Shared by the redeploy and download buttons and the matching in-table buttons; the code
	 * passed in tells them apart.
	 */
	private class RedeployActionListener implements ActionListener {
		private final int buttonSelected;
		
		RedeployActionListener(int buttonSelected) {
			this.buttonSelected = buttonSelected;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// A null selection means the deployed table was rebuilt, so the button is disabled and
			// nothing happens.
			if (selectedArchives == null) {
				redeployButton.setEnabled(false);
				// Exit when Deployed Model got refreshed!
				return;
			}
			
			// With an empty selection, commandParams keeps its previous value.
			if (!selectedArchives.isEmpty()){
				List<String> theCommandParams = new ArrayList<String>();
				theCommandParams.add(Integer.toString(buttonSelected));
				
				String archiveFound = null;
				// Collects type, UUID and title of each module of the first selected archive in
				// row order. It stops at the first row of another archive after a match, which
				// relies on rows being grouped by archive. Example: rows A1, A2, B1 with A and B
				// selected yield only A1 and A2, and archiveNameForDeployment becomes A.
				for (int i=0; i < deployedArchivesTableModel.getRowCount(); i++) {
					PortletDeployedModule pdm = deployedArchivesTableModel.getRow(i);
					if (archiveFound != null && !pdm.getArchiveName().equals(archiveFound)) {
						// Exit when all entries for one archive have been found... 
						break;
					}
					
					if (!pdm.isArchiveDescrOnly()) {
						if (selectedArchives.contains(pdm.getArchiveName())) {
							archiveFound = pdm.getArchiveName();
							theCommandParams.add(Integer.toString(pdm.getType()));
							theCommandParams.add(pdm.getUuid());
							theCommandParams.add(pdm.getTitle());
						}
					}
				}
				
				archiveNameForDeployment = archiveFound;
				
				if (BUTTON_EXIT_DOWNLOAD == buttonSelected) {
					IBISFileChooser fileChooser = new IBISFileChooser(
						BasePanel.getLangString("ServerConfigurationPropertyPortalDownloadWarInfoFileChooserTitle"));
					
					// Download appends the chosen file path as the last parameter. Closing the
					// chooser without saving returns before directButtonExit is set.
					if (fileChooser.showSaveDialog(BasePanel.myIBISConfigurationSuite) != 0) {
						return;
					}
					
					File file = fileChooser.getSelectedFile();
					theCommandParams.add(file.getAbsolutePath());
				}
				
				commandParams = theCommandParams.toArray(new String[]{});
			}
				
			directButtonExit = true;
			directButtonSelected = buttonSelected;
			String bpcModuleInstanceId = EMPTY;
			String bpcModuleInstanceType = EMPTY;
			String bpcModuleInstanceName = EMPTY;
			String bpcModuleInstanceUUID = EMPTY;
			
			// Only per-row redeploy buttons carry a module instance. Other sources pass empty
			// values, so onButtonPressed starts no worker for them.
			Object evtSource = e.getSource();
			if (evtSource instanceof PortletReDeploymentButton) {
				bpcModuleInstanceId = ((PortletReDeploymentButton) evtSource).getBpcModuleInstanceId();
				bpcModuleInstanceType = ((PortletReDeploymentButton) evtSource).getBpcModuleInstanceType();
				bpcModuleInstanceName = ((PortletReDeploymentButton) evtSource).getBpcModuleInstanceName();
				bpcModuleInstanceUUID = ((PortletReDeploymentButton) evtSource).getBpcModuleInstanceUUID();
			}
			onButtonPressed(bpcModuleInstanceId, bpcModuleInstanceType, bpcModuleInstanceName, bpcModuleInstanceUUID);
		}
	}
	
	/**
	 * Creates the redeploy, undeploy, remove and download buttons, all disabled until
	 * enableButtons runs. The same listeners go to the deployed-archives cell renderer, which must
	 * therefore exist first. The returned panel holds redeploy and remove.
	 */
	private JPanel createActionPanelDeployedArchives() {
		JPanel outerPanel = new JPanel(new BorderLayout());
		JPanel actionPanel = new JPanel(new RowLayout());
		
		redeployButton = IBISComponentFactory.createButton(getLangString("DeployPortletDialogPoolButtonReset")).withName("Redeploy");
		RedeployActionListener redeployToPortalActionListener = new RedeployActionListener(BUTTON_EXIT_REDEPLOY);
		redeployButton.addActionListener(redeployToPortalActionListener);
		redeployButton.setEnabled (false);
		deployedArchivesCellRenderer.setRedeployActionListener(redeployToPortalActionListener);
		
		undeployFromPortalButton = IBISComponentFactory.createButton(getLangString("DeployPortletDialogPoolButtonUndeploy")).withName("UndeployFromPortal");
		undeployFromPortalButton.addActionListener(e -> {
				if (selectedArchives == null) {
					undeployFromPortalButton.setEnabled(false);
					// Exit when Deployed Model got refreshed!
					return;
				}
				
				// Undeploy sends only its code; onButtonPressed takes the archives from
				// selectedArchives.
				commandParams = new String[1];
				commandParams[0] = Integer.toString(BUTTON_EXIT_UNDEPLOY);
				directButtonExit = true;
				directButtonSelected = BUTTON_EXIT_UNDEPLOY;
				onButtonPressed(EMPTY, EMPTY, EMPTY, EMPTY);
		});
		undeployFromPortalButton.setEnabled (false);
		
		removeArchiveButton = IBISComponentFactory.createButton(getLangString("DeployPortletDialogPoolButtonRemove")).withName("RemoveArchive");
		ActionListener removeArchiveActionListener = e -> {
				if (selectedArchives == null) {
					undeployFromPortalButton.setEnabled(false);
					// Exit when Deployed Model got refreshed!
					return;
				}
				String bpcModuleInstanceId = EMPTY;
				String bpcModuleInstanceType = EMPTY;
				Object evtSource = e.getSource();
				// Per-row remove buttons carry the module instance id and type, which lets
				// onButtonPressed run the delete worker.
				if (evtSource instanceof PortletDeploymentButton) {
					bpcModuleInstanceId = ((PortletDeploymentButton) evtSource).getBpcModuleInstanceId();
					bpcModuleInstanceType = ((PortletDeploymentButton) evtSource).getBpcModuleInstanceType();
				}
				
				commandParams = new String[1];
				commandParams[0] = Integer.toString(BUTTON_EXIT_REMOVE_ARCHIVE);
				directButtonExit = true;
				directButtonSelected = BUTTON_EXIT_REMOVE_ARCHIVE;
				onButtonPressed(bpcModuleInstanceId, bpcModuleInstanceType, EMPTY, EMPTY);
		};
		removeArchiveButton.addActionListener(removeArchiveActionListener);
		deployedArchivesCellRenderer.setUndeployActionListener(removeArchiveActionListener);
		
		removeArchiveButton.setEnabled(false);
		
		RedeployActionListener redeployToFileActionListener = new RedeployActionListener(BUTTON_EXIT_DOWNLOAD);
		deployedArchivesCellRenderer.setDownloadActionListener(redeployToFileActionListener);
		
		downloadButton = IBISComponentFactory.createButton(getLangString("DeployPortletDialogPoolButtonDownload")).withName("Download");
		downloadButton.addActionListener(redeployToFileActionListener);
		downloadButton.setEnabled (false);
		
		actionPanel.add(new JLabel(), "fill");
		actionPanel.add(redeployButton);
		actionPanel.add(removeArchiveButton);
		actionPanel.add(new JLabel(), "fill");
		
		outerPanel.add(actionPanel, BorderLayout.CENTER);
		return outerPanel;
	}

	/**
	 * Builds the deployed-archives table from deployedModules, optionally moving marked archives
	 * to the top, and records every archive name in deployedArchiveNames. Each call creates a new
	 * model, replacing the one that determineCommandParamsForDeploy and RedeployActionListener
	 * read.
	 */
	private JPanel addDeployedArchivesTable() {
		deployedArchivesTableModel = new PortletDeployedArchivesTableModel();
		deployedArchivesTable = new PortletDeployedArchivesTable(deployedArchivesTableModel);
		
		deployedArchivesTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		// The last column is fixed at 56 pixels.
		TableColumn lastCol = deployedArchivesTable.getColumnModel().getColumn(3);
		lastCol.setMinWidth(56);
		lastCol.setMaxWidth(56);
		
		deployedArchivesTable.setRowSelectionAllowed(false);
		deployedArchivesTable.setColumnSelectionAllowed(false);
		
		deployedArchivesCellRenderer = new PortletDeployedArchivesCellRenderer();
		deployedArchivesCellRenderer.setRenderOfflineArchivesPale(true);
		
		deployedArchivesTable.setDefaultRenderer(PortletDeployedModule.class, deployedArchivesCellRenderer);
		deployedArchivesTable.setDefaultRenderer(String.class, deployedArchivesCellRenderer);
		deployedArchivesTable.setDefaultRenderer(PortletDeployedArchivesTableModel.ActionButtons.class, deployedArchivesCellRenderer);

		if (!disableButtons) {
			final ListSelectionModel lsm = deployedArchivesTable.getSelectionModel();
			ListSelectionListener deployedArchivesSelectionListener = new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
	
					// Turns the selected rows into archive names. Row indexes are used directly on
					// deployedModules, which matches the table order.
					ListSelectionModel theSelModel = (ListSelectionModel) e.getSource();
					
					int minSel = theSelModel.getMinSelectionIndex();
					int maxSel = theSelModel.getMaxSelectionIndex();
	
					// A fresh set is built on every event. For example, a selection spanning
					// archives A and B gives {A, B}, and enableButtons then disables redeploy.
					selectedArchives = new HashSet<String>();
					for (int i = minSel; i <= maxSel; i++) {
						if (theSelModel.isSelectedIndex(i)) {
							selectedArchives.add(deployedModules[i].getArchiveName());
						}
					}
	
					lsm.removeListSelectionListener(this);
					
					List<Integer> selList = new ArrayList<Integer>();
					for(int i=0; i < deployedModules.length; i++){
						String archiveName = deployedModules[i].getArchiveName();
						if(selectedArchives.contains(archiveName)){
							selList.add(i);
						}
					}
					
					Integer[] selectedRows = selList.toArray(new Integer[]{});
					int rowIdxs[] = new int[selectedRows.length];
					for (int i = 0; i < selectedRows.length; i++) {
						rowIdxs[i] = selectedRows[i];
					}
					
					enableButtons();
					
					lsm.addListSelectionListener(this);
				}
			};
			
			lsm.addListSelectionListener(deployedArchivesSelectionListener);
		}
		
		JPanel theDeployedModulesTableComp = new JPanel(new BorderLayout());
		

		
		if (!disableButtons) {
			
			// Called after the cell renderer is created, because it registers its listeners on
			// that renderer.
			createActionPanelDeployedArchives();
		}
		theDeployedModulesTableComp.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		JLabel headLine = new JLabel(getLangString("DeployPortletDialogPool"));
		Font headLineFont = headLine.getFont();
		headLine.setFont(headLineFont.deriveFont(headLineFont.getStyle() | Font.BOLD));
		
		theDeployedModulesTableComp.add(headLine, BorderLayout.NORTH);

		if (deployedModules != null) {
			// Resorting happens before the rows are appended, so the table order matches
			// deployedModules.
			if (markDeployedArchives != null) {
				resortDeployedModules(markDeployedArchives);
			}
			for (PortletDeployedModule dm: deployedModules) {
				deployedArchivesTableModel.appendRow(dm);
				deployedArchiveNames.add(dm.getArchiveName());
			}
		}
		
		deployedArchivesTableModel.fireTableDataChanged();
		
		TableDecorator tableDecorator = new TableDecorator(deployedArchivesTable, 0);
		theDeployedModulesTableComp.add(tableDecorator, BorderLayout.CENTER);
		return theDeployedModulesTableComp;
	}

	/**
	 * Stable partition: rows of marked archives come first and get their marked flag set, and the
	 * rest follow, each group in its original order. Example: archives A, B, A, C with A marked
	 * become A, A, B, C.
	 */
	private void resortDeployedModules(Set<String> markDeployedArchives) {
		List<PortletDeployedModule> resortedDeployedModules = new ArrayList<PortletDeployedModule>(deployedModules.length);
		List<PortletDeployedModule> theRest = new ArrayList<PortletDeployedModule>(deployedModules.length);
		for (PortletDeployedModule pdm: deployedModules) {
			if (markDeployedArchives.contains(pdm.getArchiveName())) {
				pdm.setMarked(true);
				resortedDeployedModules.add(pdm);
			}
			else {
				theRest.add(pdm);
			}
		}
		resortedDeployedModules.addAll(theRest);
		deployedModules = resortedDeployedModules.toArray(new PortletDeployedModule[]{});
	}

	/**
	 * Redeploy needs exactly one selected archive, while download, undeploy and remove accept
	 * several. Example: selecting rows of A and B disables redeploy.
	 */
	protected void enableButtons() {
		downloadButton.setEnabled (true);
		redeployButton.setEnabled (selectedArchives.size() == 1);
		undeployFromPortalButton.setEnabled (true);
		removeArchiveButton.setEnabled (true);
	}

	/**
	 * Lays out a two-row grid, headers above values, with three columns, or four when the
	 * application server is known. Throws when getPortalInfo could not fetch capabilities.
	 */
	private JPanel addPortalInfoTable() throws VelnonexException {
		
		if (pCaps == null) {
			throw new VelnonexException(getLangString("DeployPortletDialogExceptionNoPortalInfo"));
		}
		
		
		JPanel thePortalInfoTableComp = new JPanel(new BorderLayout());
		thePortalInfoTableComp.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		JLabel headLine = new JLabel(getLangString("DeployPortletDialogPortalInfo"));
		Font headLineFont = headLine.getFont();
		headLine.setFont(headLineFont.deriveFont(headLineFont.getStyle() | Font.BOLD));
		
		// portal vendor, portal version, application server, portal url
		
		String appServerStr = pCaps.getAppServer();
		
		// GridLayout fills row by row, so the header adds and the value adds below must follow the
		// same column order.
		int nrOfColumns = 4;
		if (appServerStr == null || appServerStr.length() == 0) {
			nrOfColumns = 3;
		}
		JPanel thePortalInfoPanel = new JPanel(new GridLayout(2, nrOfColumns));
		
		JLabel vendorHeader = new JLabel(BasePanel.getLangString("DeployPortletDialogPortalInfo"));
		vendorHeader.setFont(headLineFont.deriveFont(headLineFont.getStyle() | Font.BOLD));
		JLabel versionHeader = new JLabel(BasePanel.getLangString("DeployPortletDialogPortalInfoTableVersion"));
		versionHeader.setFont(headLineFont.deriveFont(headLineFont.getStyle() | Font.BOLD));
		
		JLabel urlHeader = new JLabel(BasePanel.getLangString("DeployPortletDialogPortalInfoTableUrl"));
		urlHeader.setFont(headLineFont.deriveFont(headLineFont.getStyle() | Font.BOLD));
		
		thePortalInfoPanel.add(vendorHeader);
		thePortalInfoPanel.add(versionHeader);
		if (appServerStr != null && appServerStr.length() > 0) {
			JLabel appServer = new JLabel(BasePanel.getLangString("DeployPortletDialogPortalInfoTableAppServer"));
			appServer.setFont(headLineFont.deriveFont(headLineFont.getStyle() | Font.BOLD));
			thePortalInfoPanel.add(appServer);
		}
		thePortalInfoPanel.add(urlHeader);
		
		String portalVendor = pCaps.getPortalVendor();
		
		JLabel vendorLabel = new JLabel(portalVendor);
		thePortalInfoPanel.add(vendorLabel);
		JLabel versionLabel = new JLabel(pCaps.getPortalVersion());
		thePortalInfoPanel.add(versionLabel);
		if (appServerStr != null && appServerStr.length() > 0) {
			JLabel appServerLabel = new JLabel(pCaps.getAppServer());
			thePortalInfoPanel.add(appServerLabel);
		}
		
		IBISJPanel deprecationInfoPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("DeployPortletDialogBPCPortalVersionMismatch");
		// On Karaf with a known BPC core version, a yellow hint showing the trimmed version is
		// placed under the grid.
		if ("Karaf".equalsIgnoreCase(pCaps.getAppServer()) && 
				StringUtil.isSet(pCaps.getBpcCoreVersion())) {
			JLabel moduleVersionMismatchLabel = new JLabel(getLangString("DeployPortletDialogBPCPortalVersionMismatch", new String[] {BPCUpdateDialog.trimExtraVersion(pCaps.getBpcCoreVersion())}));
			moduleVersionMismatchLabel.setOpaque(true);
			moduleVersionMismatchLabel.setBackground(Color.yellow);
			moduleVersionMismatchLabel.setFont(new Font("", Font.PLAIN, 12));

			HintLabel hintLabel = new HintLabel(moduleVersionMismatchLabel);
			hintLabel.setVisible(true);
			deprecationInfoPanel.add(hintLabel);
			thePortalInfoTableComp.add(deprecationInfoPanel, BorderLayout.SOUTH); 
		}
		
		// The URL is added last so it lands under the URL header in the final column.
		JLabel urlLabel = new JLabel(pCaps.getPortalUrl());
		thePortalInfoPanel.add(urlLabel);
		
		thePortalInfoTableComp.add(thePortalInfoPanel, BorderLayout.CENTER);
		
		return thePortalInfoTableComp;
	}
	
	
	/**
	 * Asks the server for capabilities, deployed archives and, unless the new table is disabled,
	 * the new archive description, then parses them into fields. Deployed archives are parsed
	 * first because the new-archive parsers filter against deployedModulesAsSet. longRunner is
	 * switched off in finally, so it also ends on failure.
	 */
	private void getPortalInfo() {
		TRACER.debug("getPortalInfo()");
		try {
			IBISConfigurationSuite.longRunner(true, true);
			I_IBISClientInterface client = IBISClient.getInstance();
			
			String portalCaps = client.getObject(CurrentUser.getName(), "", "getPortalCapabilities");
			pCaps = PortalUtil.parsePortalCapabilities(portalCaps);
	
			String portalDeployedArchives = client.getObject(CurrentUser.getName(),IBISConfigurationSuite.myLanguageString, "getPortalDeployedArchives");
			initDeployedArchivesFromXml(portalDeployedArchives);
			
			if (!disableNewArchiveTable) {
				String newDeployedArchive = client.getObject(CurrentUser.getName(),IBISConfigurationSuite.myLanguageString, "getPortalDeployNewArchiveDescription");
				
				// Business Process Center portals match tasklists by id; other portals compare
				// full descriptors.
				if (ServerConfiguration.getPortalServerType().equals("Business Process Center")) {
					initNewArchiveFromXmlBPC(newDeployedArchive);	
					}
				else {
						initNewArchiveFromXml(newDeployedArchive);
					}
				}
			
		} catch (VelnonexException e) {
			// On failure the fields keep their earlier values, and pCaps stays null after a failed
			// first fetch.
			TRACER.error("Could not get portalInformation : " + e.getMessage());
			return;
		}finally {
			IBISConfigurationSuite.longRunner(false, true);
		}
	}
	/**
	 * Each parsed entry also adds its unique descriptor, so equal descriptors collapse in the set.
	 */
	private void initDeployedArchivesFromXml(String portalDeployedArchives) {
		List<PortletDeployedModule> pdms = PortletDeployedModule.addToPortletDeployedModulesArray(portalDeployedArchives);
		deployedModules = pdms.toArray(new PortletDeployedModule[]{});
		
		deployedModulesAsSet = new HashSet<PortletDeployedModule.PortletDeploymentModuleUniqueEntry>();
		for (PortletDeployedModule pdm: pdms) {
			deployedModulesAsSet.add(pdm.getUniqueDescriptor());
		}
	}	
	/**
	 * Keeps archive descriptor rows and modules not yet deployed. A Tasklist entry counts as
	 * deployed when any deployed Tasklist has the same id, whatever the rest of the descriptor;
	 * other entries need an equal descriptor. A deployed entry marks the archive as modified, so
	 * only the remaining modules are sent.
	 */
	private void initNewArchiveFromXmlBPC(String newDeployedArchive) {
		ArrayList<PortletDeployedModule> pdmsWithoutDeployedEntries = new ArrayList<PortletDeployedModule>();
		List<PortletDeployedModule> pdms = PortletDeployedModule.addToPortletDeployedModulesArray(newDeployedArchive);
		for (PortletDeployedModule pdm: pdms) {
			boolean isModuleDeployed = false;
			PortletDeployedModule.PortletDeploymentModuleUniqueEntry uniqueEntry = pdm.getUniqueDescriptor();
			// Descriptor rows are added here, and the later check excludes them so they are not
			// added twice.
			if (pdm.isArchiveDescrOnly()) {
				pdmsWithoutDeployedEntries.add(pdm);
			}
			if (uniqueEntry.getTheName().equals("Tasklist")) {
				
					Set<PortletDeployedModule.PortletDeploymentModuleUniqueEntry> filteredModule = deployedModulesAsSet.stream()
							.filter(eachDeployedModule -> eachDeployedModule.getTheName().equals("Tasklist") 
									&& eachDeployedModule.getTheID().equals(uniqueEntry.getTheID()))
							.collect(Collectors.toSet());
					if (filteredModule.size() > 0) {
						isModuleDeployed = true;
				}
			}
			else {
				isModuleDeployed = deployedModulesAsSet.contains(uniqueEntry);
			}
			
			if(!isModuleDeployed) {
				if (!pdm.isArchiveDescrOnly()) {
					pdmsWithoutDeployedEntries.add(pdm);
					newModulesLeftForDeployment = true;
				}
			}else {
				newArchiveWasModifiedBySelection = true;
			}
		}
		newModules = pdmsWithoutDeployedEntries.toArray(new PortletDeployedModule[]{});
	}
	
	/**
	 * Generic portal variant: an entry is dropped only when it is a deployed non-descriptor
	 * module, which also marks the archive as modified. Descriptor rows are always kept.
	 */
	private void initNewArchiveFromXml(String newDeployedArchive) {
		ArrayList<PortletDeployedModule> pdmsWithoutDeployedEntries = new ArrayList<PortletDeployedModule>();
		List<PortletDeployedModule> pdms = PortletDeployedModule.addToPortletDeployedModulesArray(newDeployedArchive);
		for (PortletDeployedModule pdm: pdms) {
			PortletDeployedModule.PortletDeploymentModuleUniqueEntry uniqueEntry = pdm.getUniqueDescriptor();
			
			if (deployedModulesAsSet.contains(uniqueEntry) && !pdm.isArchiveDescrOnly()) {
				newArchiveWasModifiedBySelection = true;
			}
			else {
				pdmsWithoutDeployedEntries.add(pdm);
				if (!pdm.isArchiveDescrOnly()) {
					newModulesLeftForDeployment = true;
				}
			}
		}
		newModules = pdmsWithoutDeployedEntries.toArray(new PortletDeployedModule[]{});
	}
	
	/**
	 * Adds a Check BPC button before Cancel on Business Process Center portals. It opens the
	 * update dialog and reloads the tables once that dialog returns.
	 */
	@Override
	protected List<AbstractButton> createLeftSideButtons() {
		List<AbstractButton> buttons = new ArrayList<AbstractButton>();
		
		MapProperty processUserServerMap = (MapProperty) ServerConfiguration.getProperty("PortalServer");
		String bpcServerType = processUserServerMap.get("PortalServerType").getStringValue();
		if(bpcServerType.equals("Business Process Center")) {
			final IBISJButton updateBpcOpenDialogButton = IBISComponentFactory.createButton(new AbstractToolsetAction() {
				@Override
				public void perform(ActionEvent event) throws VelnonexException {
					BPCUpdateDialog bpcUpdateDialog = new BPCUpdateDialog(theOwner);
					bpcUpdateDialog.pack();
					bpcUpdateDialog.setLocationRelativeTo(theOwner);
					bpcUpdateDialog.setSize(500,300);
					bpcUpdateDialog.setVisible(true);
					refreshBPCPortalDeploymentWizard();
					
				}
			}).withName("CheckBPC");
			updateBpcOpenDialogButton.setText(BasePanel.getLangString("buttonCheckBPC"));
			buttons.add(updateBpcOpenDialogButton);
		}
		
		IBISJButton cancelButton = IBISComponentFactory.createButton(new CancelAction()).withName("Cancel");
		buttons.add(cancelButton);
		
		return buttons;
	}
	
	@Override
	public void closeDialog() {

		// Settings are saved before the parent closes the dialog.
		persistSettings();
		
		super.closeDialog();
	}
	
	/**
	 * Saves the divider position for the next opening. When no split pane was built, the null
	 * access is caught and nothing is saved.
	 */
	public void persistSettings() {
		try {
			WorkSpace.setIntegerProperty(FileModifierOptions.DividerLocation, splitPane.getDividerLocation());
		} catch (NullPointerException e) {
		}
	}
	
	@Override
	public String getComponentName() {
		return "PortletDeployment";
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		JPanel panel = new JPanel(new BorderLayout());
		JLabel label2 = new JLabel("FirstFocusLabel2");
		panel.add(label2, BorderLayout.NORTH);
		JLabel label3 = new JLabel("FirstFocusLabel3");
		panel.add(label3, BorderLayout.CENTER);
		
		return panel;
	}

	
	
	@Override
	protected String getCancelButtonLabelKey() {
		return "Close";
	}
	
	/**
	 * Always reports the input as valid.
	 */
	@Override
	protected boolean validateDialog() {
		return true;
	}

	/**
	 * Orders archive names in column 1, but any comparison involving the new archive's name,
	 * ignoring case, returns 0. Example: b against a gives a positive value, while the archive
	 * name against anything gives 0.
	 */
	class NameComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			if (o1 instanceof String && o2 instanceof String) {
				String s1 = (String)o1;
				String s2 = (String)o2;
				
				// Do not compare the archive name for new deployment...
				if (!s1.equalsIgnoreCase(archiveNameForDeployment) && !s2.equalsIgnoreCase(archiveNameForDeployment)) {
					// Plain case-sensitive ordering, so Zeta sorts before alpha.
					return s1.compareTo(s2);
				}
				return 0;
			}
			return 0;
		}
	}
	
	/**
	 * Orders titles in column 2, treating an empty title as equal to every other, so rows without
	 * a title are not ordered.
	 */
	class TitleComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			if (o1 instanceof String && o2 instanceof String) {
				String s1 = (String)o1;
				String s2 = (String)o2;
				
				// Do not compare empty titles...
				if (!s1.equalsIgnoreCase(EMPTY) && !s2.equalsIgnoreCase(EMPTY)) {
					return s1.compareTo(s2);
				}
				return 0;
			}
			return 0;
		}
	}

	public boolean isDirectButtonExit() {
		return directButtonExit;
	}

	public void setDirectButtonExit(boolean directButtonExit) {
		this.directButtonExit = directButtonExit;
	}

	public int getDirectButtonSelected() {
		return directButtonSelected;
	}

	public Set<String> getSelectedArchives() {
		return selectedArchives;
	}

	public String[] getCommandParams() {
		return commandParams;
	}

	public String getArchiveNameForDeployment() {
		return archiveNameForDeployment;
	}

	public boolean isShowAgain() {
		return showAgain;
	}

	
	public void setShowAgain(boolean showAgain) {
		this.showAgain = showAgain;
	}

	/**
	 * Hides the pane only; its table and listeners remain.
	 */
	public void disableNewArchiveTable() {
		if (theNewArchiveTableComp != null) {
			theNewArchiveTableComp.setVisible(false);
		}
	}

	/**
	 * Read by onButtonPressed to choose between deployArchives and deployArchivesAll.
	 */
	public boolean isNewArchiveWasModifiedBySelection() {
		return newArchiveWasModifiedBySelection;
	}

	/**
	 * Replaces the marked names, which take effect the next time addDeployedArchivesTable runs.
	 */
	public void markDeployedArchive(List<String> archiveNames) {
		markDeployedArchives = new HashSet<String>(archiveNames);
	}
	
	/**
	 * Turns the recorded button code into a server command name and asks for confirmation where
	 * needed. For clicks that carry a module instance, it runs the delete or redeploy worker. A
	 * refused confirmation or a null archive selection returns before any work.
	 */
	private void onButtonPressed(String bpcModuleInstanceId, String bpcModuleInstanceType, String bpcModuleInstanceName, String bpcModuleInstanceUUID) {
		String command = null;
		String commandForProgress = null;
		List<String> archiveNames = null;
		
		if (isDirectButtonExit()) {
			// Deploy codes pick deployArchives when the archive was marked as modified, and
			// deployArchivesAll otherwise.
			if (getDirectButtonSelected() ==  BUTTON_EXIT_DEPLOY || getDirectButtonSelected() ==  BUTTON_EXIT_DEPLOY_TO_POOL) {
				if (isNewArchiveWasModifiedBySelection()) {
					command = "deployArchives";
				}
				else {
					command = "deployArchivesAll";
					commandForProgress = "deployArchives";
				}
				
				archiveNames = new ArrayList<String>(1);
				archiveNames.add(getArchiveNameForDeployment());
			}
			else if (getDirectButtonSelected() ==  BUTTON_EXIT_REDEPLOY) {
				command = "deployArchives";
				String notAgainKey = "DoNotDisplayThisWarningAgainWithinThisSession";
				IBISJCheckBox checkBox = new IBISJCheckBox(BasePanel.getLangString("MessageDialogWarning.DoNotShowAgainInThisSession"));			
				AtomicBoolean isCheckboxSelected = new AtomicBoolean(WorkSpace.getBooleanProperty(notAgainKey, false));
				
				// When the stored flag is already true, the question is skipped and the redeploy
				// proceeds.
				if (!isCheckboxSelected.get()) {
					checkBox.addItemListener(e -> {		
							IBISJCheckBox checkBoxItem = (IBISJCheckBox) e.getSource();
							isCheckboxSelected.set(checkBoxItem.isSelected());
							WorkSpace.setProperty(notAgainKey, String.valueOf(isCheckboxSelected.get()));
					});
					if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("DeployPortletDialogPoolQuestionReset"), JOptionPane.YES_OPTION, checkBox) != JOptionPane.YES_OPTION) {
						WorkSpace.setProperty(notAgainKey, String.valueOf(Boolean.FALSE));
						return;
					}
				}

				archiveNames = new ArrayList<String>(1);
				archiveNames.add(getArchiveNameForDeployment());
			}
			else if (getDirectButtonSelected() ==  BUTTON_EXIT_DOWNLOAD) {
				command = "deployArchives";
				archiveNames = new ArrayList<String>(1);
				archiveNames.add(getArchiveNameForDeployment());
			}
			else {
				Set<String> archives = getSelectedArchives();
				if (archives == null) {
					// Exit when deployed Model got refreshed
					return;
				}
				
				archiveNames = new ArrayList<String>(archives);
				
				if (getDirectButtonSelected() ==  BUTTON_EXIT_UNDEPLOY || getDirectButtonSelected() ==  BUTTON_EXIT_REMOVE_ARCHIVE) {
					
					if (getDirectButtonSelected() ==  BUTTON_EXIT_UNDEPLOY) {
						if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("DeployPortletDialogPoolQuestionUndeploy")) != JOptionPane.YES_OPTION) {
								return;
						}
					}else {
						
						if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("DeployPortletDialogPoolQuestionRemove")) != JOptionPane.YES_OPTION) {
								return;
						}
					}
					command = "undeployArchives";
				}
				
			}
		}
		
		// Without a separate progress label, the command itself is used.
		if (commandForProgress == null) {
			commandForProgress = command;
		}

		// Only clicks that supplied an instance id and type start the delete worker, followed by a
		// table reload.
		if ("undeployArchives".equals(command) && StringUtil.isSet(bpcModuleInstanceId) && StringUtil.isSet(bpcModuleInstanceType)) {
			bpcDeployment(bpcModuleInstanceId, bpcModuleInstanceType);
			refreshBPCPortalDeploymentWizard();
		}
		
		// A redeploy needs id, type and name. The view is reloaded afterwards only for
		// VELNONEX_WEBAPP instances.
		if ("deployArchives".equals(command) && StringUtil.isSet(bpcModuleInstanceId) && StringUtil.isSet(bpcModuleInstanceType) && 
				StringUtil.isSet(bpcModuleInstanceName)) {
			// PortalUtil builds the instance content from type, id and name, and that content is
			// passed to the redeploy worker together with the UUID.
			String bpcInstanceStr = PortalUtil.getModuleInstanceContent(bpcModuleInstanceType, bpcModuleInstanceId, 
					bpcModuleInstanceName);
			bpcReDeployModuleInstance(bpcModuleInstanceType, bpcModuleInstanceId, bpcModuleInstanceName, bpcInstanceStr, bpcModuleInstanceUUID);
			if (VELNONEX_WEBAPP.equals(bpcModuleInstanceType)) {
				refreshBPCPortalDeploymentWizard();
			}
		}
	}

	/**
	 * Deletes one module instance through BPCModuleInstanceDeleteWorker in a non-cancelable
	 * progress dialog owned by this dialog; the progress dialog itself does not display errors.
	 */
	private void bpcDeployment(String bpcModuleInstanceId, String bpcModuleInstanceType) {
		BPCModuleInstanceDeleteWorker workThread = new BPCModuleInstanceDeleteWorker(bpcModuleInstanceId, bpcModuleInstanceType);
		WorkerDialog progressDialog = new WorkerDialog(this, workThread);
		progressDialog.setWorkerName(BasePanel.getLangString("ModuleInstanceDeleteInProgress")); //$NON-NLS-1$
		progressDialog.setWorkerInfo(null);
		progressDialog.setCancelable(false);
		progressDialog.setDisplayError(false);
		progressDialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
		progressDialog.show();
	}
	
	/**
	 * Same progress setup as bpcDeployment, running BPCModuleInstanceRedeployWorker with the
	 * instance details and content.
	 */
	private void bpcReDeployModuleInstance(String bpcModuleInstanceType, String bpcModuleInstanceId, String bpcModuleInstanceName, String bpcInstanceStr, String bpcModuleInstanceUUID) {
		BPCModuleInstanceRedeployWorker workThread = new BPCModuleInstanceRedeployWorker(bpcModuleInstanceType, bpcModuleInstanceId, bpcModuleInstanceName, bpcInstanceStr, bpcModuleInstanceUUID);
		WorkerDialog progressDialog = new WorkerDialog(this, workThread);
		progressDialog.setWorkerName(BasePanel.getLangString("ModuleInstanceResetInProgress")); //$NON-NLS-1$
		progressDialog.setWorkerInfo(null);
		progressDialog.setCancelable(false);
		progressDialog.setDisplayError(false);
		progressDialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
		progressDialog.show();
	}
    
	private void refreshBPCPortalDeploymentWizard() {
		// Deferred with invokeLater so the rebuild runs after the current event handling. Without
		// splitPane only the deployed table is replaced in the input pane.
		SwingUtilities.invokeLater(() -> {
			// Reset first because the init methods only ever set this flag to true; otherwise an
			// earlier true would survive a fetch that left nothing to deploy.
			newModulesLeftForDeployment = false;
			getPortalInfo();
			JPanel theDeployedArchivesTableComp = addDeployedArchivesTable();
			if (splitPane == null) {
				BorderLayout layout = (BorderLayout) inputPanel.getLayout();
				inputPanel.remove(layout.getLayoutComponent(BorderLayout.CENTER));
				inputPanel.add(theDeployedArchivesTableComp, BorderLayout.CENTER);
				inputPanel.revalidate();
				inputPanel.repaint();
				return;
			}
			theNewArchiveTableComp = addNewDeploymentArchiveTable();
			// Keeps the divider position while both split pane components are swapped.
			int previousSplitLocation = splitPane.getDividerLocation();
			splitPane.setTopComponent(theDeployedArchivesTableComp);
			splitPane.setBottomComponent(theNewArchiveTableComp);
			splitPane.setDividerLocation(previousSplitLocation);
			splitPane.repaint();

		});
	}
}
