/*
 * Builds a wizard page for a task module's permissions and moves the module's settings into and
 * out of its widgets. The page has three groups: delivery (portal role checkboxes plus a task
 * rule), delegation (a task rule plus a target role), and web application connectors.
 * initializePanel builds the widgets once and keeps them in fields. prepareComponents then fills
 * them from the module model, and savePanel writes them back. Both methods reach the model either
 * through a new TaskGeneratorModel wrapped around getModel() or by reading and writing named
 * properties directly.
 */
package com.velnonex.ibis.plugins.taskgenerator.panels;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.list.actions.SearchListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.buttons.CheckBoxList;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.dialogs.TWFTaskRulePanel;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorClient;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorModel;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.ListProperty;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JPanel;

public class TaskPermissionPanel extends ModuleEditorWizardBasePanel{
	/**
	 * Serves as the card key in rolesCheckBoxListPanel and as the component name of the portal
	 * role list.
	 */
	private static final String CARD_PORTAL_ROLES = "PortalRoles";
	private final IBISTracer tracer = IBISTracer.getTracer(TaskPermissionPanel.class);
	private CardLayoutPanel rolesCheckBoxListPanel;
	private CheckBoxList webApplicationConnectorList;
	private CheckBoxList portalRolesCheckBoxList;
	/**
	 * One rule panel per group. Both are created through createTaskRulePanel, so they share the
	 * same workflow tag and group-context flag.
	 */
	private TWFTaskRulePanel deliveryTaskRule, delegationTaskRule;
	private IBISJComboBox<String> delegationToRole;
	/**
	 * Kept as a field because prepareComponents shows or hides it for each model.
	 */
	private JPanel webAppConnectorPanel;

	@Override
	public String getTitle() {
		return getLangString("TaskPermissions.Title");
	}

	@Override
	public String getDescription() {
		return getLangString("");
	}

	@Override
	protected void initializePanel() {
		DialogPanel panel = new DialogPanel();
		panel.addAsRow(createTaskDeliveryPanel());
		panel.addAsRow(createTaskDelegationPanel());
		// Stored before it is added so that prepareComponents can later toggle the whole connector
		// group, not just the list.
		webAppConnectorPanel = createWebAppConnectorPanel();
		panel.addAsRow(webAppConnectorPanel);
		panel.normalizeDividerPosition();
		addScrollable(panel);
	}

	private JPanel createTaskDeliveryPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("TaskFormPermission.Delivery")) {
			@Override
			public String getComponentName() {
				return "Delivery";
			}
		};
		// Stored so that prepareComponents can load TaskDeliveryRuleID into it and savePanel can
		// read the chosen rule UUID back.
		this.deliveryTaskRule = createTaskRulePanel();

		panel.addAsRow(createPortalProcessRolesPanel());
		panel.addAsRow(this.deliveryTaskRule);
		return panel;
	}

	private JPanel createPortalProcessRolesPanel() {
		portalRolesCheckBoxList = new CheckBoxList() {
			@Override
			public SearchListEntriesAction getSearchListEntriesAction() {
				return null;
			}

			@Override
			public String getComponentName() {
				return CARD_PORTAL_ROLES;
			}
		};

		// The checkboxes come from the portal at build time. If loading fails,
		// getAvailablePortalRoles returns an empty list, so the list starts empty;
		// selectPortalRoles can still add saved roles later.
		getAvailablePortalRoles().forEach(role -> portalRolesCheckBoxList.addButton(role));

		rolesCheckBoxListPanel = new CardLayoutPanel();
		// The list is wrapped in a ListDecorator and placed as the only card of the card layout
		// panel.
		rolesCheckBoxListPanel.addCard(new ListDecorator(portalRolesCheckBoxList), CARD_PORTAL_ROLES);
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("TaskFormPermission.AccessPermissions"),
				new BorderLayout());
		panel.add(rolesCheckBoxListPanel, BorderLayout.CENTER);
		return panel;
	}

	private JPanel createTaskDelegationPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("TaskFormPermission.Delegation")) {
			@Override
			public String getComponentName() {
				return "Delegation";
			}

			// Routes key lookups by the group panel to the plugin's bundle. The key passed to
			// addAsRow below is resolved through this method.
			@Override
			protected String getLangString(String i18nKey) {
				return TaskPermissionPanel.this.getLangString(i18nKey);
			}
		};
		this.delegationTaskRule = createTaskRulePanel();
		// Puts an empty entry first so the combo can show "no role". For example, portal roles [A,
		// B] become ["", A, B].
		String[] roles = Stream.concat(Stream.of(""), getAvailableRoles().stream()).toArray(String[]::new);
		delegationToRole = IBISComponentFactory.createComboBox(roles)
				.withName("ToRole");

		panel.addAsRow(this.delegationTaskRule);
		panel.addAsRow("TaskFormPermission.Delegation.ToRole", delegationToRole);
		return panel;
	}

	private JPanel createWebAppConnectorPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("TaskWebAppPermissions.WebAppConnectorList"), new BorderLayout()){
			@Override
			public String getComponentName() {
				return "WebApplicationConnectors";
			}
		};
		panel.add(new HintLabel(getLangString("TaskWebAppPermissions.Description")), BorderLayout.NORTH);
		webApplicationConnectorList = new CheckBoxList() {
			@Override
			public SearchListEntriesAction getSearchListEntriesAction() {
				return null;
			}

			@Override
			public String getComponentName() {
				return "WebApplicationConnectors";
			}
		};
		// Adds one checkbox per connector module name that exists on the server when the page is
		// built.
		getAvailableWebApplicationConnectors().forEach(webApp -> webApplicationConnectorList.addButton(webApp));
		panel.add(new ListDecorator(webApplicationConnectorList), BorderLayout.CENTER);
		return panel;
	}

	private TWFTaskRulePanel createTaskRulePanel() {
		String tagName = getTagOfCurrentViewContext();
		boolean ruleUsedInGroupContext = moduleIsUsedInGroupWorkflow();
		// The panel reads the view context at the moment it is built, so both rule panels keep the
		// tag and group flag from initialization time. It also receives this panel's grandparent
		// container.
		return new TWFTaskRulePanel(tagName, ruleUsedInGroupContext, getParent().getParent());
	}

	/**
	 * Gets the tag of the current view context
	 * 
	 * @return the tag of the current view context or null
	 */
	protected String getTagOfCurrentViewContext() {
		// Returns a tag only when the workflow panel is visible, its server workflow tab is
		// selected, and a diagram surface is open. In every other case the method returns null.
		if (BasePanel.getWorkflowPanel().isVisible() && BasePanel.getWorkflowPanel().isServerWorkflowTreeTabbedPaneSelected()) {
			DrawSurface currentDiagramSurface = BasePanel.getWorkflowPanel().getCurrentDiagramSurface();
			if (currentDiagramSurface != null) {
				return currentDiagramSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
			}
		}
		return null;
	}

	@Override
	protected void prepareComponents() {
		TaskGeneratorModel model = new TaskGeneratorModel(getModel());

		// Roles are selected before the rule panels load, but the steps are independent. Each one
		// reads its own model value.
		selectPortalRoles(model.getProcessRoles());
		this.deliveryTaskRule.loadBpmRule(getModel().getProperty("TaskDeliveryRuleID"));
		if (getModel().containsProperty("RuleSet")) {
		}
		this.delegationTaskRule.loadBpmRule(getModel().getProperty("TaskDelegationRuleID"));
		if (getModel().containsProperty("RuleSetDelegate")) {
		}
		// Selects the saved delegation role by value.
		this.delegationToRole.setSelectedItem(model.getDelegationToRole());

		// The connector group is shown only for form tasks, and the saved connectors are applied
		// only while it is shown.
		webAppConnectorPanel.setVisible(model.isFormTask());
		if (webAppConnectorPanel.isVisible()) {
			// Connector panel only for form tasks
			selectWebApplicationConnectors(webApplicationConnectorList, model.getWebApplicationConnectors());
		}

		repaint();
	}

	/**
	 * Checks each existing box whose text appears in the list and unchecks all the others. Saved
	 * names that have no box are ignored here.
	 */
	private void selectWebApplicationConnectors(CheckBoxList list, List<String> webApplications) {
		list.getListModel().getAllEntries().forEach(checkBox -> {
			boolean selected = webApplications.contains(checkBox.getText());
			checkBox.setSelected(selected);
		});
	}

	private void selectPortalRoles(List<String> portalRoles) {
		// The first pass syncs the boxes the portal offered. For example, with boxes [A, B] and
		// saved roles [B, C], B is checked and A is unchecked.
		portalRolesCheckBoxList.getListModel().getAllEntries().forEach(checkBox -> {
			boolean selected = portalRoles.contains(checkBox.getText());
			checkBox.setSelected(selected);
		});

		// The second pass appends a checked box for each saved role that is still not selected, so
		// C from the example above gets its own box. A duplicate saved role is added only once,
		// because after the first add it is already selected.
		portalRoles.forEach(role -> {
			if (!portalRolesCheckBoxList.getSelectedButtonTexts().contains(role)) {
				portalRolesCheckBoxList.addButton(role).setSelected(true);
			}
		});
	}

	private List<String> getAvailableRoles() {
		return getAvailablePortalRoles();
	}

	protected List<String> getAvailablePortalRoles() {
		try {
			return PortalUtil.getPortalProcessRoles();
		} catch (VelnonexException e) {
			// The failure is logged as a warning rather than thrown, so the page still builds with
			// no role boxes.
			tracer.warn("Cannot load portal roles.", e);
			return Collections.emptyList();
		}
	}

	protected List<String> getAllServerProcessRoles() {
		return new ArrayList<>(BasePanel.myProfileEngine.getProcessProfileNames());
	}

	protected List<String> getAvailableWebApplicationConnectors() {
		// Returns the names of the server tree's modules that belong to the plugin named "Web
		// Application Connector".
		return BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleNamesOfPlugin("Web Application Connector");
	}

	@Override
	public void savePanel() {
		TaskGeneratorModel model = new TaskGeneratorModel(getModel());
		// Writes only the texts of checked boxes, including any roles added by selectPortalRoles.
		model.setProcessRoles(portalRolesCheckBoxList.getSelectedButtonTexts());
		// Rule IDs are stored as plain module properties, using the same keys that
		// prepareComponents reads.
		getModel().setProperty("TaskDeliveryRuleID", this.deliveryTaskRule.getSelectedRuleUUID());
		getModel().setProperty("TaskDelegationRuleID", this.delegationTaskRule.getSelectedRuleUUID());
		model.setDelegationToRole(this.delegationToRole.getSelectedItemString());
		// Connector names are written only when the list reports itself visible. Otherwise the
		// model's stored connectors stay as they were.
		if (webApplicationConnectorList.isVisible()) {
			model.setWebApplicationConnectorNames(webApplicationConnectorList.getSelectedButtonTexts());
		}

		// Replaces the ProcessUsers and TaskDeliveryRuleIDs properties with newly built
		// ListProperty instances of those names.
		getModel().setProperty(new ListProperty("ProcessUsers"));
		getModel().setProperty(new ListProperty("TaskDeliveryRuleIDs"));

	}

	@Override
	public WizardErrors validatePanel() {
		// Returns a freshly created WizardErrors and adds nothing to it.
		return new WizardErrors();
	}

	@Override
	protected String getLangString(String keyString) {
		// Resolves keys in the task generator plugin's bundle instead of the base panel's.
		return TaskGeneratorClient.getLangString(keyString);
	}

	@Override
	protected String getLangString(String keyString, Object... params) {
		return TaskGeneratorClient.getLangString(keyString, params);
	}

}
