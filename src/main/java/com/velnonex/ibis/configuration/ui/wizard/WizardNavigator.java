package com.velnonex.ibis.configuration.ui.wizard;

import com.velnonex.ibis.configuration.help.DisplayHelpAction;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.sctemplates.SystemConnectorValidationResultsDialog;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.XsltErrorDisplayCheck;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.dom4j.Document;
import org.dom4j.Node;

public class WizardNavigator extends JPanel
{
	private static final IBISTracer TRACER = IBISTracer.getTracer(WizardNavigator.class);

	public Action backAction;
	public Action nextAction;
	public Action finishAction;
	public Action cancelAction;
	public Action helpAction;

	private IBISJButton backButton;
	private IBISJButton nextButton;
	private IBISJButton finishButton;
	private IBISJButton cancelButton;
	private IBISJButton validateButton;


	private Wizard wizard;
	private boolean finished = false;

	public String selectedAction;
	private int skipNavigationUpdates = 0;
	private boolean updateOfNavigationSequenceNeeded = true;
	private boolean lastPanelCanBeReached = false;
	private final Set<String> alreadyVisitedPanels = new HashSet<>();
	private String lastPanel;
	private final Set<String> wizardPanels = new HashSet<>();
	private final Set<String> validPanels = new HashSet<>();
	private static Set<SystemConnectorValidationResultsDialog> validDialog = new HashSet<>();
	private static SystemConnectorValidationResultsDialog validationResultDialog;

	/**
	 * Static, so the open flag is shared by all navigators even though the accessors are instance
	 * methods.
	 */
	private static boolean isValidationDialogOpen = false;

	public boolean isValidationDialogOpen() {
		return isValidationDialogOpen;
	}

	public void setValidationDialogOpen(boolean validationDialogOpen) {
		WizardNavigator.isValidationDialogOpen = validationDialogOpen;
	}

	public static Set<SystemConnectorValidationResultsDialog> getValidDialog() {
		return validDialog;
	}

	public static Map<String, List<String>> wizardValidationResult = new HashMap<>();

	public WizardNavigator(Wizard wizard) {
		super(new BorderLayout());
		this.wizard = wizard;
		backButton = IBISComponentFactory.createButton(backAction = new BackAction()).withName("Wizard:Back");
		nextButton = IBISComponentFactory.createButton(nextAction = new NextAction()).withName("Wizard:Next");
		validateButton = IBISComponentFactory.createButton(new ValidateAction()).withName("Wizard:Validate");
		finishButton = IBISComponentFactory.createButton(finishAction = new FinishAction()).withName("Wizard:Finish");
		cancelButton = IBISComponentFactory.createButton(cancelAction = new CancelAction()).withName("Wizard:Cancel");

		helpAction = new HelpAction();

		// Only new, edit/copy and view modes add a button panel. View mode has no Validate or
		// Finish, and its Cancel button is relabelled to act as the closing button.
		if(wizard.isModeNew()) {
			validateButton.setText(BasePanel.getLangString("WizardButtonValidateNew"));
			validateButton.setMnemonic(BasePanel.getLangMnemonic("WizardButtonValidateNew_MNEMONIC").intValue());
			finishButton.setText(BasePanel.getLangString("WizardButtonFinishNew"));
			finishButton.setMnemonic(BasePanel.getLangMnemonic("WizardButtonFinishNew_MNEMONIC").intValue());
			add(new DialogButtonsPanel(backButton, nextButton, validateButton, finishButton, cancelButton), "Center");
		}
		else if(wizard.isModeEdit() || wizard.isModeCopy()) {
			validateButton.setText(BasePanel.getLangString("WizardButtonValidateNew"));
			validateButton.setMnemonic(BasePanel.getLangMnemonic("WizardButtonValidateNew_MNEMONIC").intValue());
			finishButton.setText(BasePanel.getLangString("WizardButtonFinishEdit"));
			finishButton.setMnemonic(BasePanel.getLangMnemonic("WizardButtonFinishEdit_MNEMONIC").intValue());
			add(new DialogButtonsPanel(backButton, nextButton, validateButton, finishButton, cancelButton), "Center");
		}
		else if(wizard.isModeView()) {
			cancelButton.setText(BasePanel.getLangString("WizardButtonFinishView"));
			cancelButton.setMnemonic(BasePanel.getLangMnemonic("WizardButtonFinishView_MNEMONIC").intValue());
			cancelButton.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/submit_16.png"));
			add(new DialogButtonsPanel(backButton, nextButton, cancelButton), "Center");
		}
	}

	/**
	 * @return true if the Wizard finished
	 */
	public boolean finished() {
		// Every call also drops this wizard from the open-wizard maps.
		removeOpenWizardFromMap();
		return finished;
	}

	/**
	 * removes current wizard from map.
	 */
	private void removeOpenWizardFromMap() {
		TRACER.debug("removeOpenWizardFromMap()...");
		if (wizard instanceof StandardPanelsModuleEditorWizard) {
			StandardPanelsModuleEditorWizard stdWizard = (StandardPanelsModuleEditorWizard)wizard;
			final String moduleName = stdWizard.getModel().getProperty("module_name");
			// New wizards are keyed by plugin name. Local and server ones are keyed by module
			// name, and server ones go in the edit or view map depending on whether a switch to
			// edit was requested.
			if("NEW".equalsIgnoreCase(wizard.getMode().toString())) {
				BasePanel.getOpenNewWizardMap().remove(stdWizard.getModel().getProperty("module_plugin_name"));
			}
			else if(wizard.isLocalMode()) {
				if(StringUtil.isSet(moduleName) && null != BasePanel.getOpenLocalWizardMap().get(moduleName)) {
					BasePanel.getOpenLocalWizardMap().remove(moduleName);
				}
			}
			else {
				if(stdWizard.isSwitchToEditModeRequested()) {
					if(StringUtil.isSet(moduleName) && null != BasePanel.getOpenServerEditWizardMap().get(moduleName)) {
						BasePanel.getOpenServerEditWizardMap().remove(moduleName);
					}
				}
				else {
					if(StringUtil.isSet(moduleName) && null != BasePanel.getOpenServerViewWizardMap().get(moduleName)) {
						BasePanel.getOpenServerViewWizardMap().remove(moduleName);
					}
				}
			}
		}
	}

	public JButton getFinishButton() {
		return finishButton;
	}

	public JButton getNextButton() {
		return nextButton;
	}

	public JButton getBackButton() {
		return backButton;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}

	/**
	 * Checks validity of current panel and shows error message, if necessary.
	 * @return true, if panel is valid. false otherwise.
	 */
	private boolean isPanelValid()
	{
		return isPanelValid(false);
	}

	/**
	 * Checks validity of current panel.
	 * @param hideErrors if true, does not show an error message.
	 * @return true, if panel is valid. false otherwise.
	 */
	private boolean isPanelValid(boolean hideErrors)
	{
		Component currentPanel = this.wizard.getDeck().getComponent(this.wizard.getManager().getCurrent());

		if (currentPanel instanceof WizardBasePanel)
		{
			WizardBasePanel wizardBasePanel = (WizardBasePanel)currentPanel;
			if(wizardBasePanel.isModeView()) {
				return true;
			}

			WizardErrors wizardErrors = wizardBasePanel.validatePanel();
			// Results are kept per panel title in the static map shared by every navigator. An old
			// entry is always dropped and replaced only when new errors exist, so a panel that is
			// now valid has no entry.
			wizardValidationResult.remove(wizardBasePanel.getTitle());
			if(null != wizardErrors) {
				@SuppressWarnings("unchecked")
				List<String> errors = wizardErrors.getErrors();
				final String wizardTitle = ((WizardBasePanel) currentPanel).getTitle();
						List<String> validationErrors = wizardValidationResult.get(wizardTitle);
				if(null != validationErrors && !validationErrors.isEmpty()) {
					wizardValidationResult.remove(wizardTitle);
				}
				if(null != errors && !errors.isEmpty()) {
					wizardValidationResult.put(wizardTitle, errors);
				}

			}
			ModulePropertyHandler propertyHandler = new ModulePropertyHandler();
			if (this.wizard instanceof StandardPanelsModuleEditorWizard) {
				propertyHandler = ((StandardPanelsModuleEditorWizard) this.wizard).getModel();
			}
			boolean isSystemConnector = isSystemConnectorModule();
			// Only a System Connector check that shows errors records panels. Silent checks leave
			// both sets unchanged.
			if (isSystemConnector && !hideErrors) {
				this.wizardPanels.add(this.wizard.getManager().getCurrent());
				if (wizardErrors == null) {
					this.validPanels.add(this.wizard.getManager().getCurrent());
				} else if (wizardErrors.isCanceled()) {
					// validation was canceled. do nothing
					return false;
				} else if (wizardErrors.existErrors()) {
					this.validPanels.remove(this.wizard.getManager().getCurrent());
				} else {
					// no errors found
					this.validPanels.add(this.wizard.getManager().getCurrent());
				}
			}
			// Saves when the module name is set and the module is a System Connector, even if
			// errors exist, or when validatePanel() returned null, or when its result has neither
			// errors nor a cancel. The && binds before the ||.
			if (!(StringUtil.isNotSet(propertyHandler.getProperty("module_name"))) && isSystemConnector || wizardErrors == null || (!wizardErrors.existErrors() && !wizardErrors.isCanceled())) {
				try {
					// This runs even with hideErrors set, so silent checks from navigation and
					// look-ahead also store the panel's values.
					wizardBasePanel.savePanel();
				} catch (Exception ex) {
					TRACER.error("Could not successfully call savePanel()!", ex);
					if (!hideErrors) {
						IBISMessage.getInstance().showErrorStackTrace(BasePanel.getLangString("WizardCouldNotSave"), ex);
					}
					return false;
				}
				return true;
			} else if (wizardErrors.isCanceled()) {
				// validation was canceled. do nothing
				return false;
			} else if (wizardErrors.existErrors()) {
				if (!hideErrors) {
					JFrame myDialog = findMyDialogFrame(this);
					IBISMessage.getInstance().showWarning(myDialog, wizardErrors.getErrorsAsString(), wizardErrors.getTitle());
					if (myDialog != null) {
						myDialog.toFront();
					}
					focusFirstErrorComponent(wizardErrors);
				}
				return false;
			}
		}
		// Panels that are not a WizardBasePanel never count as valid, so Next and Finish stop on
		// them.
		return false;
	}

	/**
	 * Sets focus to the first erroneous component.
	 * @param wizardErrors contains information about erros.
	 */
	private void focusFirstErrorComponent(WizardErrors wizardErrors)
	{
		JComponent firstErrorComponent = wizardErrors.getFirstErrorComponent();
		if (firstErrorComponent != null)
		{
			ComponentUtils.requestFocus(firstErrorComponent);

			Object subComponent = wizardErrors.getFirstErrorSubComponent();
			if (subComponent != null)
			{
				focusFirstErrorSubComponent(firstErrorComponent, subComponent);
			}
		}
	}

	/**
	 * Sets focus to a sub component of the component given by "firstErrorComponent".
	 * @param firstErrorComponent component which has sub components
	 * @param subComponent sub component
	 */
	private void focusFirstErrorSubComponent(JComponent firstErrorComponent, Object subComponent)
	{
		// firstErrorComponent is a table
		if (firstErrorComponent instanceof BaseTable)
		{
			BaseTable table = (BaseTable)firstErrorComponent;
			table.setSelectedRow(subComponent); // subComponent must be a selector object
		}

		// firstErrorComponent is a list
		else if (firstErrorComponent instanceof AbstractBaseList)
		{
			AbstractBaseList list = (AbstractBaseList)firstErrorComponent;
			list.setSelectedEntry(subComponent); // subComponent must be a selector object
		}

		// firstErrorComponent is a tree
		// works only if subComponent is a DefaultMutableTreeNode
		else if (firstErrorComponent instanceof AbstractBaseTree)
		{
			// Trees are selected only when the sub component is a DefaultMutableTreeNode; other
			// objects are ignored.
			if (subComponent instanceof DefaultMutableTreeNode)
			{
				AbstractBaseTree tree = (AbstractBaseTree)firstErrorComponent;
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)subComponent;
				TreeUIUtil.selectAndScrollTo(tree, node);
			}
		}
	}

	/**
	 * @param startContainer start searching parent dialog
	 * @return containter derived from JFrame. null, if not found
	 */
	private static JFrame findMyDialogFrame(Container startContainer)
	{
		// Starts at the parent and returns the nearest JFrame ancestor. A navigator inside a
		// JDialog with no JFrame above it gets null, and the warning is then shown without an
		// owner.
		Container parent = startContainer.getParent();
		while (parent != null)
		{
			if (parent instanceof JFrame)
			{
				return (JFrame)parent;
			}
			parent = parent.getParent();
		}

		return null;
	}

	/**
	 * Must be called by the wizard if some modification of the wizard occurred which changes the navigation menu.
	 */
	public void wizardSequenceChanged()
	{
		// Before any panel is visited, a change in sequence neither updates the buttons nor sets
		// the flag. The first setPanel() then uses the flag's earlier value.
		if (alreadyVisitedPanels.isEmpty())
		{
			// user has not yet visited any panel -> do not update navigation!
			return;
		}

		this.updateOfNavigationSequenceNeeded = true;
		updateNavigation();
	}

	/**
	 * This method must be called instead of setPanel() on the panel manager deck.
	 * @param name name of the panel to be navigated to
	 * @see com.velnonex.ibis.configuration.ui.wizard.WizardNavigator#setPanelWithoutNavigationUpdate(java.lang.String)
	 */
	public void setPanel(String name)
	{
		// The name is added to alreadyVisitedPanels only after the update, so that update still
		// treats this panel as unvisited.
		setPanelWithoutNavigationUpdate(name);
		updateNavigation();
		this.alreadyVisitedPanels.add(name);
	}

	/**
	 * Same as setPanel(), but without update of navigation.
	 * Use this method if more than one modification of the panels is done and navigation shall be updated afterwards.
	 * @param name name of the panel to be navigated to
	 * @see com.velnonex.ibis.configuration.ui.wizard.WizardNavigator#setPanel(java.lang.String)
	 */
	private void setPanelWithoutNavigationUpdate(String name)
	{
		// While this counter is above zero, updateNavigation() returns at once, so deck switches
		// made here never recompute the buttons. The finally block keeps the count balanced if
		// setPanel throws.
		this.skipNavigationUpdates++;
		try
		{
			this.wizard.getDeck().setPanel(name);
		}
		finally
		{
			this.skipNavigationUpdates--;
		}
	}

	/**
	 * Returns logical last panel. In case of e.g. wizards with only contextual expansion modules,
	 * logical last panel is the last visited panel.
	 * @return the logical last panel
	 */
	public String getLastPanel()
	{
		return lastPanel;
	}

	/**
	 * Updates navigation. Must be called after some modification in the wizard is done, which influences the panel sequence.
	 */
	public void updateNavigation()
	{
		boolean isSystemConnector = isSystemConnectorModule();
		if (!isSystemConnector) {
			validateButton.setVisible(false);
		}
		// Nested calls, such as those made during the look-ahead below, return here. The outermost
		// caller must call updateNavigation once the changes are done.
		if (this.skipNavigationUpdates > 0)
		{
			// if more modifications have to be done, finally updateNavigation also has to be called exactly once more
			return;
		}

		// Raised for the whole update, because the look-ahead below switches the deck and must not
		// start another update.
		this.skipNavigationUpdates++;

		try
		{
			// The look-ahead runs only when a change in sequence is flagged and either premature
			// finish is allowed for the current mode or a navigation component exists. Otherwise
			// the earlier lastPanelCanBeReached result is used again.
			if (this.updateOfNavigationSequenceNeeded &&
				(((this.wizard.isModeEdit() || this.wizard.isModeCopy()) && this.wizard.isEnablePrematureFinishInModeEdit()) ||
				(this.wizard.isModeNew() && this.wizard.isEnablePrematureFinishInModeNew()) ||
				(this.wizard.getNavigationComponent() != null)))
			{
				// Determine if we can reach the last panel of the wizard.
				// We need this info to enable/disable some of the navigation buttons.

				this.lastPanelCanBeReached = tryToStepThroughAllNextPanels();
				this.updateOfNavigationSequenceNeeded = false;
			}

			updateNavigationButtons(this.lastPanelCanBeReached);

			if (this.wizard.getNavigationComponent() != null)
			{
				this.wizard.updateNavigationComponent(getCurrentWizardPath());
			}
		}
		finally
		{
			this.skipNavigationUpdates--;
		}
	}

	/**
	 * Updates the navigation buttons.
	 * @param lastPanelCanBeReached true, if current last panel can be reached from current position. false otherwise.
	 */
	private void updateNavigationButtons(boolean lastPanelCanBeReached)
	{
		String currentPanelName = this.wizard.getManager().getCurrent();

		if (this.wizard.getManager().isLast(currentPanelName))
		{
			// last panel
			if(this.wizard.isModeView()) {
				this.cancelButton.setEnabled(true);
				this.finishButton.setEnabled(false);

				if (getRootPane() != null)
				{
					getRootPane().setDefaultButton(this.cancelButton);
				}
			}
			else {
				this.validateButton.setEnabled(true);
				this.finishButton.setEnabled(true);

				if (getRootPane() != null)
				{
					getRootPane().setDefaultButton(this.finishButton);
				}
			}

		}
		else
		{
			// normal panel
			this.validateButton.setEnabled(this.wizard.getManager().isLast(currentPanelName));
			// On panels that are not last, Finish is enabled only when premature finish is on for
			// the current mode (EDIT and COPY share one flag) and the look-ahead reached the last
			// panel.
			if ((!this.wizard.isModeEdit() && !this.wizard.isModeCopy() || !this.wizard.isEnablePrematureFinishInModeEdit()) && (!this.wizard.isModeNew() || !this.wizard.isEnablePrematureFinishInModeNew())) {
				this.finishButton.setEnabled(false);
			} else {
				this.finishButton.setEnabled(lastPanelCanBeReached);
			}

			if (getRootPane() != null)
			{
				getRootPane().setDefaultButton(this.nextButton);
			}
		}

		// Back and Next are hidden only when the current panel is both first and last, which means
		// a single-panel wizard.
		this.backButton.setVisible(!this.wizard.getManager().isFirst(currentPanelName) ||  !this.wizard.getManager().isLast(currentPanelName));
		this.backButton.setEnabled(!this.wizard.getManager().isFirst(currentPanelName));

		this.nextButton.setVisible(!this.wizard.getManager().isFirst(currentPanelName) ||  !this.wizard.getManager().isLast(currentPanelName));
		this.nextButton.setEnabled(!this.wizard.getManager().isLast(currentPanelName));
	}

	private boolean isSystemConnectorModule() {
		ModulePropertyHandler propertyHandler = new ModulePropertyHandler();
		if (wizard instanceof StandardPanelsModuleEditorWizard) {
			propertyHandler = ((StandardPanelsModuleEditorWizard)wizard).getModel();
		}
		return "System Connector".equals(propertyHandler.getProperty("module_plugin_group"));
	}
	/**
	 * Determines the sequence of panels which the wizard shall go through.
	 * @return a list containing all reachable components from the first up to the last component, starting at the first.
	 */
	private List<WizardPathComponent> getCurrentWizardPath()
	{
		// Builds the list from the first panel forward. WizardDispatcherPanel entries are left out
		// and reset lastPanelReached, so a path ending in a dispatcher has no element marked last.
		List<WizardPathComponent> currentPath = new ArrayList<>();

		String currentPanel = this.wizard.getManager().getCurrent();
		String firstPanel = this.wizard.getManager().getFirst();
		boolean lastPanelReached = false;
		boolean currentPanelReachedInLoop = false;

		String currentPanelInLoop = firstPanel;
		while (StringUtil.isSet(currentPanelInLoop))
		{
			lastPanelReached = this.wizard.getManager().isLast(currentPanelInLoop);

			if (currentPanelInLoop.equals(currentPanel))
			{
				currentPanelReachedInLoop = true;
			}

			Component currentPanelInLoopComponent = this.wizard.getDeck().getComponent(currentPanelInLoop);
			if (!(currentPanelInLoopComponent instanceof WizardDispatcherPanel))
			{
				// current navigated panel component is no WizardDispatcherPanel
				// -> Take it into account
				WizardPathComponent pathComponent = new WizardPathComponent(currentPanelInLoop, currentPanelInLoopComponent);
				if (currentPanelInLoop.equals(currentPanel))
				{
					pathComponent.setCurrent(true);
				}
				currentPath.add(pathComponent);
			}
			else
			{
				// current navigated panel component is a  WizardDispatcherPanel which forwards
				// us to another (sub) wizard. So there's no logical last panel here.
				lastPanelReached = false;
			}

			// go to next panel
			currentPanelInLoop = this.wizard.getManager().getNext(currentPanelInLoop);
			// In mode NEW without premature finish, the path ends before the first panel after the
			// current one that has not been visited.
			if (this.wizard.isModeNew() && !this.wizard.isEnablePrematureFinishInModeNew() && currentPanelReachedInLoop && !this.alreadyVisitedPanels.contains(currentPanelInLoop))
			{
				// next panel has not yet been visited
				break;
			}
		}

		// If the first panel name is not set, the path stays empty and nothing is marked.
		if (lastPanelReached && !currentPath.isEmpty())
		{
			// last panel reached
			currentPath.get(currentPath.size() - 1).setLast(true);
		}

		return currentPath;
	}

	/**
	 * Tries to validate all following wizard panels.
	 * @return true, if it is possible to reach the last panel.
	 */
	private boolean tryToStepThroughAllNextPanels()
	{
		// Walks forward from the current panel, validating each one silently, then puts lastPanel
		// and the manager's current panel back. It uses the manager, not the deck, so the visible
		// panel is not switched back by this method.
		if (this.wizard.getManager().isLast(this.wizard.getManager().getCurrent()))
		{
			return true;
		}

		boolean lastPanelReached = false;
		String lastPanelBak = this.lastPanel;
		String currentPanelBak = this.wizard.getManager().getCurrent();

		// Layout updates stay off while the deck is stepped through; they are turned back on
		// before the state is restored.
		this.wizard.getDeck().setLayoutUpdateDisabled(true);
		boolean panelInLoopIsLast = this.wizard.getManager().isLast(currentPanelBak);
		boolean panelInLoopIsValid = true;
		while (!panelInLoopIsLast && panelInLoopIsValid)
		{
			this.lastPanel = this.wizard.getManager().getCurrent();
			setPanelWithoutNavigationUpdate(this.wizard.getManager().getNext(this.wizard.getManager().getCurrent()));
			panelInLoopIsLast = this.wizard.getManager().isLast(this.wizard.getManager().getCurrent());
			if (!panelInLoopIsLast)
			{
				// In mode NEW without premature finish, reaching a panel not yet visited counts as
				// not reachable. The check stops there and does not validate it.
				if (this.wizard.isModeNew() && !this.wizard.isEnablePrematureFinishInModeNew() && !this.alreadyVisitedPanels.contains(this.wizard.getManager().getCurrent()))
				{
					panelInLoopIsValid = false;
				}
				else
				{
					// The final panel itself is never validated; reaching it is enough.
					panelInLoopIsValid = isPanelValid(true);
				}
			}
		}

		this.wizard.getDeck().setLayoutUpdateDisabled(false);

		if (panelInLoopIsLast)
		{
			lastPanelReached = true;
		}

		this.lastPanel = lastPanelBak;
		this.wizard.getManager().setCurrent(currentPanelBak);
		return lastPanelReached;
	}

	/**
	 * sets the focus to the appropriated button.
	 */
	public void setFirstPanelFocus()
	{
		// Picks the first enabled button in the order Next, Finish, Cancel. Nothing changes before
		// the panel is in a root pane.
		if (getRootPane() != null)
		{
			if (this.nextButton.isEnabled())
			{
				getRootPane().setDefaultButton(this.nextButton);
			}
			else if (this.finishButton.isEnabled())
			{
				getRootPane().setDefaultButton(this.finishButton);
			}
			else if (this.cancelButton.isEnabled())
			{
				getRootPane().setDefaultButton(this.cancelButton);
			}
		}
	}

	/**
	 * Go to one of the previous panels. Called e.g. by a navigation panel.
	 * @param panelName name of the target panel
	 */
	public void goToOneOfThePreviousPanels(String panelName)
	{
		if (this.wizard.isModeEdit() || this.wizard.isModeNew() || this.wizard.isModeCopy())
		{
			// In edit, new and copy modes the current panel is checked silently so its values are
			// saved. The result is ignored, and going back never fails.
			isPanelValid(true);
		}
		// lastPanel is set to the panel after the target, not to the panel being left.
		this.lastPanel = this.wizard.getManager().getNext(panelName);
		setPanel(panelName);
	}

	/**
	 * Go to one of the next panels. Called e.g. by a navigation panel.
	 * @param panelName name of the target panel
	 */
	public boolean goToOneOfTheNextPanels(String panelName)
	{
		if (this.wizard.getManager().isLast(this.wizard.getManager().getCurrent()))
		{
			return false;
		}

		// The first check shows errors and stops. Each later step validates the panel reached
		// before moving on.
		if (!isPanelValid())
		{
			return false;
		}
		String currentPanelBak = this.wizard.getManager().getCurrent();
		while (!panelName.equals(this.wizard.getManager().getCurrent()) && isPanelValid())
		{
			this.lastPanel = this.wizard.getManager().getCurrent();
			String nextPanel = this.wizard.getManager().getNext(this.wizard.getManager().getCurrent());
			if (StringUtil.isSet(nextPanel))
			{
				setPanel(nextPanel);
			}
			else
			{
				TRACER.debug("goToOneOfTheNextPanels(): panel '" + panelName + "' not found (already reached the last panel)");

				// restore last panel which has not been left after the last setPanel()
				this.wizard.getManager().setCurrent(currentPanelBak);
				this.lastPanel = currentPanelBak;
				setPanel(this.wizard.getManager().getNext(currentPanelBak));
				break;
			}
		}
		// Returns true even when a later panel fails validation and the walk stops partway.
		return true;
	}

	/**
	 * Goes to the previous wizard panel.
	 */
	public void goToPreviousPanel()
	{
		if (this.wizard.isModeEdit() || this.wizard.isModeNew() || this.wizard.isModeCopy())
		{
			isPanelValid(true);
		}

		this.lastPanel = this.wizard.getManager().getCurrent();
		setPanel(this.wizard.getManager().getPrevious(this.wizard.getManager().getCurrent()));
	}

	/**
	 * Goes to the next wizard panel.
	 */
	public boolean goToNextPanel()
	{
		if (!isPanelValid())
		{
			return false;
		}

		this.lastPanel = this.wizard.getManager().getCurrent();
		setPanel(this.wizard.getManager().getNext(this.wizard.getManager().getCurrent()));
		return true;
	}

	void finishWizard() {
		XsltErrorDisplayCheck.getInstance().setXsltErrorDisplayFlag(true);
		removeOpenWizardFromMap();
		// The result dialog is static, so finishing any wizard closes the one dialog shared by all
		// navigators.
		if(null!=validationResultDialog)
		{
			validationResultDialog.dispose();
			validDialog.clear();
			setValidationDialogOpen(false);
		}
		// Removal from the open-wizard maps and closing the dialog happen before this check, so
		// they stay done if validateDialog() fails.
		if(!this.wizard.validateDialog())
				return;

		if (this.wizard.getManager().isLast(this.wizard.getManager().getCurrent()))
		{
			if (!isPanelValid())
			{
				return;
			}
			checkForIncompleteModule();
			// Hiding the top-level window is what returns control to the owner, which then reads
			// finished().
			getTopLevelAncestor().setVisible(false);
			finished = true;
		}
		else
		{
			// Steps forward, validating and saving each panel. It ends when no next panel exists
			// or the next is the same as the current one. The wizard is hidden only there. A
			// failed check stops on the faulty panel with finished still false.
			while (isPanelValid())
			{
				this.lastPanel = this.wizard.getManager().getCurrent();
				String nextPanel = this.wizard.getManager().getNext(this.wizard.getManager().getCurrent());
				if (StringUtil.isSet(nextPanel) && !nextPanel.equals(this.lastPanel))
				{
					setPanel(nextPanel);
				}
				else
				{
					checkForIncompleteModule();
					getTopLevelAncestor().setVisible(false);
					finished = true;
					return;
				}
			}
		}
	}

	/**
	 * Cancels the wizard.
	 */
	public void cancelWizard(boolean cancelActionCalled)
	{
		// preventCancel() can veto closing. In that case nothing is removed or hidden.
		if (this.wizard.preventCancel())
			return;

		// remove open validation dialog.
		if(cancelActionCalled && validationResultDialog != null) {
			validationResultDialog.dispose();
			validDialog.clear();
			setValidationDialogOpen(false);
		}
		removeOpenWizardFromMap();
		getTopLevelAncestor().setVisible(false);
		finished = false;
	}

	private class BackAction extends AbstractAction
	{
		public BackAction()
		{
			putValue(NAME, BasePanel.getLangString("WizardButtonBack"));
			putValue(MNEMONIC_KEY, BasePanel.getLangMnemonic("WizardButtonBack_MNEMONIC"));
		}

		@Override
        public void actionPerformed(ActionEvent evt) {
			selectedAction = BasePanel.getLangString("WizardButtonBack");
			WizardNavigator.this.goToPreviousPanel();
		}
	}

	private class NextAction extends AbstractAction
	{
		public NextAction()
		{
			putValue(NAME, BasePanel.getLangString("WizardButtonNext"));
			putValue(MNEMONIC_KEY, BasePanel.getLangMnemonic("WizardButtonNext_MNEMONIC"));
		}

		@Override
        public void actionPerformed(ActionEvent evt) {
			selectedAction = BasePanel.getLangString("WizardButtonNext");
			WizardNavigator.this.goToNextPanel();
		}
	}

	private class ValidateAction extends AbstractAction {
		public ValidateAction() {
			putValue(NAME, BasePanel.getLangString("WizardButtonValidate"));
			putValue(MNEMONIC_KEY, BasePanel.getLangMnemonic("WizardButtonValidate_MNEMONIC"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// The cast runs before the try block. This action expects a module editor wizard.
			StandardPanelsModuleEditorWizard standardPanelsModuleEditorWizard = (StandardPanelsModuleEditorWizard) wizard;
			String moduleName = null;
			try {
				moduleName = standardPanelsModuleEditorWizard.getModel().get("module_name").getStringValue();
				// Local wizards are merged first and server edit wizards second. A server entry
				// with the same key replaces the local one.
				LinkedHashMap<String, StandardPanelsModuleEditorWizard> openWizardsMap = new LinkedHashMap<>();
				LinkedHashMap<String, StandardPanelsModuleEditorWizard> openLocalWizardMap = BasePanel.getOpenLocalWizardMap();
				if(null!=openLocalWizardMap && !openLocalWizardMap.isEmpty()) {
					openWizardsMap.putAll(openLocalWizardMap);
				}
				LinkedHashMap<String, StandardPanelsModuleEditorWizard> openServerDialogMaps = BasePanel.getOpenServerEditWizardMap();
				if(null!=openServerDialogMaps && !openServerDialogMaps.isEmpty()) {
					openWizardsMap.putAll(openServerDialogMaps);
				}
				if(openWizardsMap.size() > 1) {
					// Orders by opening time, oldest first, so the last entry is the newest. The
					// comparator never returns 0.
					final Comparator<StandardPanelsModuleEditorWizard> comparator = (o1, o2) -> {
						if(o1.getWizardOpenedTimeStamp() > o2.getWizardOpenedTimeStamp()) {
							return 1;
						}
						return -1;
					};
					List<Map.Entry<String, StandardPanelsModuleEditorWizard>> entries = new ArrayList<>(openWizardsMap.entrySet());
					openWizardsMap.clear();
					entries.stream().sorted(Map.Entry.comparingByValue(comparator)).forEachOrdered(e -> openWizardsMap.put(e.getKey(), e.getValue()));
				// The check against other open wizards runs only when more than one module wizard
				// is open.
				if(hasOpenModuleWizards(moduleName, openWizardsMap)) return;
				}
				displayValidationErrors(moduleName);
			} catch (Exception exception) {
				TRACER.error("Exception in opening validation dialog for module name: " + moduleName, exception);
			}

		}
	}

	/**
	 * Shows a warning pop up and returns true if the most recently opened module wizard belongs to another module.
	 * @param moduleName name of the module to validate
	 * @param openMaps open module wizards, ordered by opening time
	 * @return true, if the most recently opened module wizard belongs to another module
	 */
	private boolean hasOpenModuleWizards(String moduleName, LinkedHashMap<String, StandardPanelsModuleEditorWizard> openMaps) {
		if(null!=openMaps && !openMaps.isEmpty()) { // if there are any module wizards open in Local/Server, check whether the last opened one is the current module
			// The last key of the ordered map is the most recently opened wizard. Module names are
			// compared ignoring case.
			String key = String.valueOf(openMaps.keySet().toArray()[openMaps.size() - 1]);
			StandardPanelsModuleEditorWizard panelsModuleEditorWizard = openMaps.get(key);
			String lastOpenedModuleName = panelsModuleEditorWizard.getModel().get("module_name").getStringValue();
			if (!lastOpenedModuleName.equalsIgnoreCase(moduleName)) {
				IBISMessage.getInstance().showWarning(BasePanel.getLangString("ValidationDialogOpenWarningMessage"));
				return true;
			}
		}
		return false;
	}

	private void displayValidationErrors(String moduleName) {
		// Validates the current panel first so its errors are in wizardValidationResult before the
		// dialog reads it.
		isPanelValid();
		final String dialogDescription = BasePanel.getLangString("ValidationResultDialog.Description");

		// Any earlier result dialogs, which may come from another navigator, are closed so only
		// one stays open.
		if(null!=validDialog && !validDialog.isEmpty()) {
			for (SystemConnectorValidationResultsDialog vDiag : validDialog) {
				vDiag.dispose();
				setValidationDialogOpen(false);
			}
			validDialog.clear();
		}
		validationResultDialog = new SystemConnectorValidationResultsDialog(null,
				dialogDescription,
				wizardValidationResult, moduleName);
		if(null!=validDialog)
			validDialog.add(validationResultDialog);
		setValidationDialogOpen(true);
		// TOOLKIT_EXCLUDE keeps the dialog usable while other toolkit-modal dialogs are shown.
		// setModal(false) later makes it modeless.
		validationResultDialog.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
		validationResultDialog.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
		validationResultDialog.pack();
		validationResultDialog.setLocationRelativeToOwner();
		validationResultDialog.setModal(false);
		// The fixed size set after pack() replaces the packed size.
		validationResultDialog.setSize(new Dimension(600, 400));
		validationResultDialog.setVisible(true);
	}

	private class FinishAction extends AbstractAction
	{
		public FinishAction()
		{
			putValue(NAME, BasePanel.getLangString("WizardButtonFinishNew"));
			putValue(MNEMONIC_KEY, BasePanel.getLangMnemonic("WizardButtonFinishNew_MNEMONIC"));
			// The result map is static, so building any navigator clears results gathered by all
			// the others.
			wizardValidationResult.clear();


		}

		@Override
        public void actionPerformed(ActionEvent evt) {
			selectedAction = BasePanel.getLangString("WizardButtonFinishNew");
			finishWizard();
		}
	}

	private class CancelAction extends AbstractAction
	{
		public CancelAction()
		{
			putValue(NAME, BasePanel.getLangString("WizardButtonCancel"));
			putValue(MNEMONIC_KEY, BasePanel.getLangMnemonic("WizardButtonCancel_MNEMONIC"));
			wizardValidationResult.clear();
		}

		@Override
        public void actionPerformed(ActionEvent evt) {
			cancelWizard(true);
		}
	}

	private class HelpAction extends AbstractAction
	{
		public HelpAction()
		{

		}

		@Override
        public void actionPerformed(ActionEvent evt) {
			try
			{
				String moduleName;
				if (wizard instanceof StandardPanelsModuleEditorWizard)
				{
					StandardPanelsModuleEditorWizard stdModuleEditor = (StandardPanelsModuleEditorWizard)wizard;

					String selectedModuleName = stdModuleEditor.getModel().getProperty("module_plugin_name");
					// The navigation component is cast to WizardNavigationList, so module editors
					// are expected to use that component.
					String selectedTabName = ((WizardNavigationList)stdModuleEditor.getNavigationComponent()).getSelectedTabDisplayName();

					TRACER.debugf("Help action triggered on: %s - %s%n", selectedModuleName, selectedTabName);

					String tabName = getTabName(selectedModuleName, selectedTabName);

					// If the mapping has no entry, the tab name is empty and the help id is just
					// "Plugin.".
					moduleName = "Plugin." + tabName;
					TRACER.debugf("Help action using helpID: %s%n", moduleName);

				}
				else if (wizard.getMode().equals(WizardMode.EDIT))
				{
					moduleName = "Designer.TWF.Edit";
				}
				else
				{
					moduleName = "Designer.TWF.View";
				}

				DisplayHelpAction displayHelpAction = new DisplayHelpAction(moduleName);

				displayHelpAction.perform(evt);

			}
			catch (VelnonexException velnonexException)
			{
				TRACER.debug("Exception in performing help in HelpAction", velnonexException);
			}
		}

		private String getTabName(String selectedModuleName, String selectedTabName) throws VelnonexException
		{
			final String fileName = "Help_Mapping.xml";
			InputStream inputStream = WizardNavigator.class.getResourceAsStream(fileName);

			Document xmlDocument = XmlUtil.getDocument(inputStream);

			// line below filters for any <Row Module="PluginName">...
			String xPath = "/Workbook/Row[@Module = '" + selectedModuleName.trim() + "']/Cell[@tabName='" + selectedTabName.trim() + "']/text()";

			TRACER.debugf("Help action searching %s for XPath: [%s]%n", fileName, xPath);

			List<Node> nodes = xmlDocument.selectNodes(xPath);
			TRACER.debugf("Found matching nodes: %d%n", nodes.size());
			if (nodes.isEmpty())
			{
				return "";
			}
			// Only the first matching cell is used.
			return nodes.get(0).getText();
		}
	}

	private void checkForIncompleteModule ()
	{
		boolean isValidPanel = true;
		Component currentPanel = this.wizard.getDeck().getComponent(this.wizard.getManager().getCurrent());
		if (currentPanel instanceof WizardBasePanel) {
			WizardBasePanel wizardBasePanel = (WizardBasePanel)currentPanel;
			isValidPanel = wizardBasePanel.validateAuthenticationPanel();
		}

		ModulePropertyHandler propertyHandler = new ModulePropertyHandler();
		if (this.wizard instanceof StandardPanelsModuleEditorWizard)
		{
			propertyHandler = ((StandardPanelsModuleEditorWizard)this.wizard).getModel();
		}

		propertyHandler.setProperty("IsModuleTemplate",!this.wizardPanels.equals(this.validPanels) || isValidPanel);
	}
}
