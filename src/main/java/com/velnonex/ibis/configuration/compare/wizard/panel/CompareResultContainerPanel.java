/*
 * Wizard page that shows comparison results as tabs under a row of All, Same and Difference radio
 * buttons. initializePanel builds the buttons with one shared filter listener and the tabbed pane
 * with a CompareTabChangeListener; both listeners get this panel and the compare wizard panel. On
 * entry, prepareComponents reruns the comparison when the user arrives from the panel named
 * "CompareWizardPanel". validatePanel blocks progress while the compare wizard panel has no remote
 * result. savePanel stores the connection details, including the REST end point picked by the tab
 * listener, in the wizard model.
 */
package com.velnonex.ibis.configuration.compare.wizard.panel;

import com.velnonex.ibis.configuration.compare.CompareResultDO;
import com.velnonex.ibis.configuration.deploy.RemoteSystemDetails;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ObjectProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * this class is used for showing the compare results in tabs with All, Same and Difference
 * radio buttons on top
 *
 */
public class CompareResultContainerPanel extends DefaultWizardBasePanel {

	private IBISJTabbedPane tabbedPane;
	private final CompareWizardPanel compareWizardPanel;
	/**
	 * A single instance per panel; the tab change listener takes this reference once and reads the
	 * per-category result lists from it, so it must be filled in place rather than replaced.
	 */
	private transient CompareResultDO compareResultDO = new CompareResultDO();


	/**
	 * Left-aligned flow with 3 px horizontal and 8 px vertical gaps between the radio buttons.
	 */
	private IBISJPanel compareRadioButtonPanel = IBISComponentFactory
			.createPanel(new FlowLayout(FlowLayout.LEFT, 3, 8)).withName(
					"CompareRadioButtonPanel");

	private IBISJRadioButton allRadio;
	private IBISJRadioButton sameRadio;
	private IBISJRadioButton diffRadio;

	public CompareResultContainerPanel(CompareWizardPanel compareWizardPanel) {
		this.compareWizardPanel =  compareWizardPanel;
		// The title comes from the localized "ComparisonResult.title" key that getTitle reads.
		setTitle(getTitle());
	}

	public IBISJTabbedPane getTabbedPane() {
		return tabbedPane;
	}
	/**
	 * @return the allRadio
	 */
	public IBISJRadioButton getAllRadio() {
		return allRadio;
	}
	/**
	 * @return the sameRadio
	 */
	public IBISJRadioButton getSameRadio() {
		return sameRadio;
	}
	/**
	 * @return the diffRadio
	 */
	public IBISJRadioButton getDiffRadio() {
		return diffRadio;
	}

	@Override
	protected void initializePanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		allRadio = IBISComponentFactory. createRadioButton(getLangString("compare.all")).withName("allResult");
		sameRadio = IBISComponentFactory. createRadioButton(getLangString("compare.same")).withName("sameResult");
		diffRadio = IBISComponentFactory. createRadioButton(getLangString("compare.diff")).withName("diffResult");
		// "All" is selected before any listener is attached, so this initial selection fires no
		// item event to the filter listener.
		allRadio.setSelected(true);

		CompareRadioButtonFilterListener filterListener = new CompareRadioButtonFilterListener(compareWizardPanel, this);
		allRadio.addItemListener(filterListener);
		sameRadio.addItemListener(filterListener);
		diffRadio.addItemListener(filterListener);

		ComponentUtils.group(allRadio, sameRadio, diffRadio);

		compareRadioButtonPanel.add(allRadio);
		compareRadioButtonPanel.add(sameRadio);
		compareRadioButtonPanel.add(diffRadio);

		tabbedPane =
				IBISComponentFactory
				.createTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT)
				.withName("CompareResultTabbedPane");

		// Must come after tabbedPane is assigned, because the listener's constructor captures
		// getTabbedPane() once and would otherwise keep null.
		CompareTabChangeListener tabChangeListener = new CompareTabChangeListener(compareWizardPanel, this);
		tabbedPane.addChangeListener(tabChangeListener);

		//Add components to the result panel
		panel.add(compareRadioButtonPanel, BorderLayout.NORTH);
		panel.add(tabbedPane, BorderLayout.CENTER);
		// The north/center layout keeps the radio row fixed above while the tabbed pane takes the
		// remaining space.
		addCentered(panel);
	}

	@Override
	public String getDescription() {
		return getLangString("ComparisonResult.description");
	}

	@Override
	public String getTitle() {
		return getLangString("ComparisonResult.title");
	}

	/**
	 * Only valid after initializePanel has created the three buttons; before that the fields are
	 * null.
	 */
	protected void enableRadioButtons(boolean enable) {
		allRadio.setEnabled(enable);
		sameRadio.setEnabled(enable);
		diffRadio.setEnabled(enable);
	}

	public CompareResultDO getCompareResultDO() {
		return compareResultDO;
	}

	@Override
	protected void prepareComponents() {
		// The comparison reruns only when the navigator reports the compare panel as the last one
		// shown, so returning here from a later step keeps the existing tabs.
		if("CompareWizardPanel".equals(getNavigator().getLastPanel())){
			compareWizardPanel.doCompareAction();
		}
		getNavigator().getCancelButton().setVisible(true);
		getNavigator().getFinishButton().setVisible(false);

		// Restores the standard Next label, since another page may have changed the shared
		// navigator button text.
		getNavigator().getNextButton().setText(getLangString("WizardButtonNext"));
	}

	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors(getLangString("ModuleWizardMissingOrWrongInput") );
		// A null or unset remote result produces one "ServerNotStarted" error; otherwise the
		// returned error set has no entries.
		if (StringUtil.isNotSet(compareWizardPanel.getRemoteResult())) {
			return errors.addError(getLangString("ServerNotStarted"));
		}
		return errors;
	}

	@Override
	public void savePanel() {
		String serverIp = compareWizardPanel.getUrl();
		String port = compareWizardPanel.getPort();
		String userName = compareWizardPanel.getUsername();
		String password = compareWizardPanel.getPassword();

		// The REST end point is the one last set by CompareTabChangeListener for the selected tab,
		// so saving reflects the current tab choice.
		RemoteSystemDetails remoteSystem = new RemoteSystemDetails(compareWizardPanel.getProtocol(), serverIp, port, userName, password,
				compareWizardPanel.getRestEndPoint());
		getModel().setProperty(new ObjectProperty("RemoteSystemDetails", remoteSystem));
	}

	@Override
	protected void setNextPanel() {
		//not in use..
	}

	@Override
	public String getComponentName() {
		return "CompareResultContainerPanel";
	}

	public void removeAllTab(){
		// The tab helpers below do nothing until initializePanel has created the tabbed pane.
		if(tabbedPane != null){
			tabbedPane.removeAll();
		}
	}

	public void addTabToTabbedPane(String title, Component component){
		if(tabbedPane != null){
			tabbedPane.addTab(title, component);
		}
	}

	public void setTabVisible(boolean visible){
		if(tabbedPane != null){
			tabbedPane.setVisible(visible);
		}
	}

}
