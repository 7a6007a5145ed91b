/*
 * Builds a configuration panel for toolset profiles, with a tree of all profiles on the left and,
 * on the right, a title and two tool panes for the selected profile's diagram type. The left pane
 * holds the full tool set and the right pane holds the profile's own selection. Selecting a tree
 * node calls profileSelectionChanged. That call first writes the edited groups back into the
 * previously shown profile, then switches the selection and rebuilds both panes. savePanel writes
 * back the shown profile, uploads all profiles through ToolProfilesManager and stores the outer
 * divider position in the workspace.
 */
package com.velnonex.ibis.configuration.profiles.toolset;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.CustomBPDToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.CustomConstraintsDiagramToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.CustomOrganigramToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.CustomProcessMapToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.CustomSystemDiagramToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.FullBPDToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.FullConstraintsDiagramToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.FullOrganigramToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.FullProcessMapToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.FullSystemDiagramToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.toolspanes.I_CustomToolsPane;
import com.velnonex.ibis.configuration.profiles.toolset.tree.ToolsetProfileCategoryTreeNode;
import com.velnonex.ibis.configuration.profiles.toolset.tree.ToolsetProfileTreeNode;
import com.velnonex.ibis.configuration.profiles.toolset.tree.ToolsetProfilesTree;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.dialog.AbstractTitledDialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogTitlePanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.ToolsetProfileOptions;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolsPane;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonGroup;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.l2fprod.common.swing.JTaskPaneGroup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Panel that shows all available toolset profiles
 */
public class ToolsetProfilePanel extends DialogPanel implements I_SupportsHelp {

	/**
	 * Debug tracing, used only when debug output is enabled.
	 */
	private final static IBISTracer Tracer = IBISTracer
			.getTracer(ToolsetProfilePanel.class);

	/**
	 * Outer split between the profile tree and the detail area; restoreSettings and
	 * persistSettings read and write its divider through ToolsetProfileOptions.DividerLocation.
	 */
	private JSplitPane splitPane;

	// ===============================
	// from left side
	private ToolsetProfilesTree fProfilesTree;

	// ===============================
	// from right side
	private DialogTitlePanel fTitlePanel;
	/**
	 * Host for the full tools pane; it is emptied and refilled on every selection change.
	 */
	private JPanel fFullToolsPanePanel;
	/**
	 * Host for the custom tools pane of the selected profile, rebuilt together with the full pane.
	 */
	private JPanel fCustomToolsPanePanel;

	/**
	 * Profile whose panes are shown; null when the selected node is not a profile node. The store
	 * step writes into it, so it must be updated only after that step has run.
	 */
	private ToolProfilesManager.ToolProfile fCurrentlySelectedProfile;

	/**
	 * 
	 * Constructor
	 * 
	 */
	public ToolsetProfilePanel() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("ToolsetProfilePanel()");
		}
		// initializePanel must run first, because prepareComponents uses the tree and the outer
		// split pane that it creates.
		initializePanel();
		prepareComponents();
	}

	@Override
	public String getHelpIdentifier() {
		return "Confiugration.ProfileManager";
	}

	/**
	 * Static, so a caller can check the user's "diagram_profile_editor" use right before creating
	 * this panel.
	 */
	public static boolean canAdd() {
		return CurrentUser.hasUseRight("diagram_profile_editor");
	}

	private void initializePanel() {
		setLayout(new BorderLayout(5, 5));

		JPanel profileOverview = createProfileListPanel();

		JPanel profileDetails = createProfileDetailsPanel();

		// The result of withName is cast, so it must be the split pane itself.
		splitPane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(
				profileOverview, profileDetails).withName("Split");

		// Starting width of 250 pixels; restoreSettings replaces it with the stored value.
		splitPane.setDividerLocation(250);
		add(splitPane, BorderLayout.CENTER);
	}

	private JPanel createProfileDetailsPanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		
		// Side of current profile
		DialogGroupPanel currentProfilePanel = new DialogGroupPanel(getLangString("ToolsetProfilePanel.Group.Current"),
				new BorderLayout());
		fCustomToolsPanePanel = new JPanel(new BorderLayout());
		currentProfilePanel.add(
				ScrollPaneFactory.createScrollPane(fCustomToolsPanePanel),
				BorderLayout.CENTER);
		
		// Side of default profiles
		DialogGroupPanel overviewProfilePanel = new DialogGroupPanel(getLangString("ToolsetProfilePanel.Group.Global"),
				new BorderLayout());

		fFullToolsPanePanel = new JPanel(new BorderLayout());

		overviewProfilePanel.add(
				ScrollPaneFactory.createScrollPane(fFullToolsPanePanel),
				BorderLayout.CENTER);
		
		// The left half of the inner split shows the global (full) group, and the right half shows
		// the current profile group.
		JPanel panelLeft = new JPanel(new BorderLayout());
		panelLeft.setBorder(AbstractTitledDialogPanel.CONTENT_BORDER);
		panelLeft.add(overviewProfilePanel, BorderLayout.CENTER);
		JPanel panelRight = new JPanel(new BorderLayout());
		panelRight.setBorder(AbstractTitledDialogPanel.CONTENT_BORDER);
		panelRight.add(currentProfilePanel, BorderLayout.CENTER);
		// This local split pane shadows the field, so restoreSettings and persistSettings act only
		// on the outer split and this divider is not stored.
		JSplitPane splitPane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(
				panelLeft, panelRight).withName("Split");
		// A proportional location of 0.5 centres the divider, and a resize weight of 0.5 shares
		// any extra width equally between both halves.
		splitPane.setDividerLocation(0.5);
		splitPane.setResizeWeight(0.5);
		
		// Title starts empty and is set once a profile is shown.
		fTitlePanel = new DialogTitlePanel("", getLangString("ToolsetProfileDescription"));
		fTitlePanel.setMinimumSize(new Dimension(50, 50));

		panel.add(fTitlePanel, BorderLayout.NORTH);
		panel.add(splitPane, BorderLayout.CENTER);
		return panel;
	}

	private JPanel createProfileListPanel() {
		JPanel panel = new JPanel(new BorderLayout());

		// The anonymous subclass routes each tree selection into profileSelectionChanged of this
		// panel.
		fProfilesTree = new ToolsetProfilesTree() {
			public void showDetailsForSelectedNode(
					ToolsetProfileCategoryTreeNode selectedNode) {
				profileSelectionChanged(getProfile(selectedNode));
			}

			private ToolProfilesManager.ToolProfile getProfile(
					ToolsetProfileCategoryTreeNode selectedNode) {
				// Category nodes that are not profile nodes give null, which clears the detail
				// area.
				if (selectedNode instanceof ToolsetProfileTreeNode) {
					return ((ToolsetProfileTreeNode) selectedNode).getProfile();
				}
				return null;
			}
		};
		panel.add(new TreeDecorator(fProfilesTree), BorderLayout.CENTER);

		return panel;
	}

	/**
	 * The order matters: edits are saved into the old profile before the field moves to the new
	 * one and the panes are rebuilt.
	 */
	void profileSelectionChanged(ToolProfilesManager.ToolProfile profile) {
		storeCurrentlySelectedProfile();
		fCurrentlySelectedProfile = profile;
		showCurrentlySelectedProfileDetails();
	}

	/**
	 * Rebuilds the profile's groups from the custom pane when the host implements
	 * I_CustomToolsPane. It creates one ToolProfileGroup per ToolButtonGroup, holding each
	 * button's identifier and sub identifier in button order, and skips any other JTaskPaneGroup
	 * kinds.
	 */
	private void storeCurrentlySelectedProfile() {
		if (fCustomToolsPanePanel instanceof I_CustomToolsPane) {
			// Groups are cleared first so that repeated stores do not append the same groups
			// twice.
			fCurrentlySelectedProfile.getToolProfileGroups().clear();
			ArrayList<JTaskPaneGroup> groups = ((I_CustomToolsPane) fCustomToolsPanePanel)
					.getCustomToolButtonPane().getToolButtonGroups();
			for (JTaskPaneGroup group : groups) {
				if (group instanceof ToolButtonGroup) {
					ToolButtonGroup buttonGroup = (ToolButtonGroup) group;
					List<ToolButtonContainer.ToolButton> toolButtons = buttonGroup.getToolButtons();
					ToolProfilesManager.ToolProfileGroup profileGroup = new ToolProfilesManager.ToolProfileGroup();
					for (ToolButtonContainer.ToolButton toolButton : toolButtons) {
						profileGroup.addTool(toolButton.getIdentifier(), toolButton.getSubIdentifier());
					}
					fCurrentlySelectedProfile.addToolProfileGroup(profileGroup);
				}
			}
		}
	}

	private void showCurrentlySelectedProfileDetails() {
		try {
			// Clearing the title first leaves it blank when no profile is selected.
			fTitlePanel.setTitle("");
			for (int i = 0; i < fFullToolsPanePanel.getComponentCount(); i++) {
				Component comp = fFullToolsPanePanel.getComponent(i);
				// Each tools pane receives a TOOLSET_DESTRUCTOR event before it is removed from
				// its host.
				if (comp instanceof AbstractToolsPane) {
					((AbstractToolsPane) comp).eventOccurred(
							"TOOLSET_DESTRUCTOR", this);
				}
				fFullToolsPanePanel.remove(comp);
			}
			Destructor.destruct(fFullToolsPanePanel);
			for (int i = 0; i < fCustomToolsPanePanel.getComponentCount(); i++) {
				Component comp = fCustomToolsPanePanel.getComponent(i);
				if (comp instanceof AbstractToolsPane) {
					((AbstractToolsPane) comp).eventOccurred(
							"TOOLSET_DESTRUCTOR", this);
				}
				fCustomToolsPanePanel.remove(comp);
			}
			Destructor.destruct(fCustomToolsPanePanel);
			// For a null profile both hosts stay empty; the finally block still refreshes the
			// layout.
			if (fCurrentlySelectedProfile == null) {
				return;
			}
			fTitlePanel.setTitle(fCurrentlySelectedProfile.getDisplayName());
			String type = fCurrentlySelectedProfile.getType();
			final String identifier = fCurrentlySelectedProfile.getIdentifier();
			boolean isCustomProfile = fCurrentlySelectedProfile.isCustomProfile();
			// Both panes are new instances on every call, built from the profile's type.
			AbstractToolsPane fullToolsPane = getFullToolsPane(type);
			if (fullToolsPane != null) {
				// The panes are enabled only for custom profiles; other profiles are shown but
				// disabled.
				fullToolsPane.setEnabled(isCustomProfile);
				fFullToolsPanePanel.add(fullToolsPane, BorderLayout.CENTER);
			}
			AbstractToolsPane customToolsPane = getCustomToolsPane(type, identifier);
			if (customToolsPane != null) {
				// The custom button pane gets the pane's own mouse adapter attached.
				if (customToolsPane instanceof I_CustomToolsPane) {
					I_CustomToolsPane toolsPane = (I_CustomToolsPane) customToolsPane;
					toolsPane.getCustomToolButtonPane().addMouseListener(toolsPane.getMouseAdapter());
				}
				customToolsPane.setEnabled(isCustomProfile);
				fCustomToolsPanePanel.add(customToolsPane, BorderLayout.CENTER);
			}
		} finally {
			// This runs in finally so the display refreshes after an early return or an exception
			// as well.
			invalidate();
			revalidate();
			repaint();
		}		
	}

	/**
	 * Maps the type to a custom pane subclass. Its getLastUsedProfile looks up the profile under a
	 * fixed category name and the given identifier; for example, a BPD type with identifier X
	 * resolves through getProfile("BPD", X). The identifier is final so the anonymous classes can
	 * capture it.
	 */
	private AbstractToolsPane getCustomToolsPane(String type, final String identifier) {
		if (StringUtil.isNotSet(type)) {
			return null;
		} 
		// The checks run in order and the first type test that matches decides the pane.
		if (FullBPDToolsPane.isBPDType(type)) {
			return new CustomBPDToolsPane() {
				@Override
				public ToolProfilesManager.ToolProfile getLastUsedProfile() {
					return ToolProfilesManager.getInstance()
						.getProfile("BPD", identifier);
				}
			};
		} else if (FullOrganigramToolsPane.isOrganigramType(type)) {
			return new CustomOrganigramToolsPane() {
				@Override
				public ToolProfilesManager.ToolProfile getLastUsedProfile() {
					return ToolProfilesManager.getInstance()
						.getProfile("Organigram Designer", identifier);
				}
			};
		} else if (FullSystemDiagramToolsPane.isSystemDiagramType(type)) {
			return new CustomSystemDiagramToolsPane() {
				@Override
				public ToolProfilesManager.ToolProfile getLastUsedProfile() {
					return ToolProfilesManager.getInstance()
						.getProfile("System Diagram Designer", identifier);
				}
			};
		} else if (FullConstraintsDiagramToolsPane.isConstraintsDiagramType(type)) {
			return new CustomConstraintsDiagramToolsPane() {
				@Override
				public ToolProfilesManager.ToolProfile getLastUsedProfile() {
					return ToolProfilesManager.getInstance()
						.getProfile("Resource Diagram Designer", identifier);
				}
			};
		} else if (FullProcessMapToolsPane.isProcessMapsType(type)) {
			return new CustomProcessMapToolsPane() {
				@Override
				public ToolProfilesManager.ToolProfile getLastUsedProfile() {
					return ToolProfilesManager.getInstance()
						.getProfile("Process Maps", identifier);
				}
			};
		}
		// An unrecognised type gives null, so the custom host stays empty.
		return null;
	}

	/**
	 * Uses the same type tests in the same order as getCustomToolsPane, so the full and custom
	 * panes always belong to the same diagram kind.
	 */
	private AbstractToolsPane getFullToolsPane(String type) {
		if (StringUtil.isNotSet(type)) {
			return null;
		} 
		if (FullBPDToolsPane.isBPDType(type)) {
			return new FullBPDToolsPane();
		} else if (FullOrganigramToolsPane.isOrganigramType(type)) {
			return new FullOrganigramToolsPane();
		} else if (FullSystemDiagramToolsPane.isSystemDiagramType(type)) {
			return new FullSystemDiagramToolsPane();
		} else if (FullConstraintsDiagramToolsPane.isConstraintsDiagramType(type)) {
			return new FullConstraintsDiagramToolsPane();
		} else if (FullProcessMapToolsPane.isProcessMapsType(type)) {
			return new FullProcessMapToolsPane();
		}
		return null;
	}

	/**
	 * Loads the profiles first, then restores the divider and expands every node, and only then
	 * lets the tree show its node.
	 */
	private void prepareComponents() {
		readProfileList();
		restoreSettings();
		fProfilesTree.showTreeNode();
	}

	private void restoreSettings() {
		splitPane.setDividerLocation(WorkSpace
				.getIntegerProperty(ToolsetProfileOptions.DividerLocation));
		TreeUIUtil.expandAll(fProfilesTree);
	}

	private void readProfileList() {
		// Tree state is saved before the nodes are deleted, so expansion and selection can be
		// restored after the reload.
		TreeState state = TreeUIUtil.saveTreeState(fProfilesTree);
		fProfilesTree.getTreeModel().deleteAllNodes();
		// The cache is cleared so the following getAllProfiles call is not answered from cached
		// profiles.
		ToolProfilesManager.getInstance().clearCache();
		List<ToolProfilesManager.ToolProfile> toolProfiles = ToolProfilesManager.getInstance().getAllProfiles();
        for (ToolProfilesManager.ToolProfile profile : toolProfiles) {
        	fProfilesTree.addProfile(profile);
        }
        // The model is reloaded once after all nodes are added, so the tree reflects the new
        // structure.
        fProfilesTree.getTreeModel().reload();
        TreeUIUtil.restoreTreeState(fProfilesTree, state);
	}

	public void savePanel() {
		// Profiles are saved before the divider setting.
		saveAllProfiles();
		persistSettings();
	}

	private void saveAllProfiles() {
		// Pending edits in the displayed custom pane are copied into the profile object before the
		// upload.
		storeCurrentlySelectedProfile();
		ToolProfilesManager.getInstance().uploadProfiles();
	}

	private void persistSettings() {
		// Stores the outer divider's pixel position; restoreSettings reads it back on the next
		// construction.
		WorkSpace.setIntegerProperty(ToolsetProfileOptions.DividerLocation,
				splitPane.getDividerLocation());
	}

	@Override
	public String getComponentName() {
		return "ToolsetProfiles";
	}
}
