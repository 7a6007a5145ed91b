/*
 * Panel that shows the repository status of a workflow schema: which version is used, whether a
 * local copy is being edited, check-in, discard and check-out buttons, and warnings. initPanel
 * builds five full-width rows, all hidden, and hides the panel itself. The
 * set...ButtonActionListener methods attach a listener and reveal the matching button. Each
 * updatePanelData call first hides every row, then shows those that fit the read-only flag and
 * local-copy state, gathers warnings into one text, and finally shows the panel unless nothing is
 * worth showing.
 */
package com.velnonex.ibis.configuration.workflowtool.schema;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.SchemaHelper;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RepositoryFileInfoPanel extends IBISJPanel {

	private static final long serialVersionUID = 1L;
	
	private JPanel repositoryFileLocalEditPanel;
	private JPanel repositoryFileLocalInfoPanel;
	private JPanel repositoryFileLocalVersionInfoPanel;
	private JPanel repositoryFileServerInfoPanel;
	private JPanel repositoryFileServerVersionInfoPanel;
	private JPanel repositoryFileWarningPanel;
	private JLabel repositoryFileLocalEditLabel;
	private JLabel repositoryFileLocalVersionInfoLabel;
	private JLabel repositoryFileServerInfoLabel;
	private JLabel repositoryFileServerVersionInfoLabel;
	private MultilineLabel repositoryFileWarningLabel;

	private IBISJButton checkInButton;
	private IBISJButton cancelCheckOutButton;
	private IBISJButton checkOutButton;
	
	public RepositoryFileInfoPanel() {
		super(new PropertyLayout(5, 2));

		initPanel();
	}

	/**
	 * Final because the constructor calls it, so a subclass cannot override it and run before its
	 * own fields are set.
	 */
	protected final void initPanel() {
		repositoryFileLocalEditPanel = new JPanel(new ListLayout(
				ListLayout.FILL, ListLayout.FIX, ListLayout.FIX));
		repositoryFileLocalEditLabel = new JLabel();
		checkInButton = IBISComponentFactory
				.createButton(
						BasePanel
								.getLangString("SchemaDefinitionPanel.action.checkinRepositorySchema"))
				.withName("Checkin");
		// Buttons start hidden and only the matching set...ActionListener call shows them, so a
		// button without a listener is never visible.
		checkInButton.setVisible(false);
		cancelCheckOutButton = IBISComponentFactory
				.createButton(
						BasePanel
								.getLangString("SchemaDefinitionPanel.action.discardLocalCopy"))
				.withName("CheckoutCancel");
		cancelCheckOutButton.setVisible(false);
		repositoryFileLocalEditPanel.add(repositoryFileLocalEditLabel);
		repositoryFileLocalEditPanel.add(checkInButton);
		repositoryFileLocalEditPanel.add(cancelCheckOutButton);
		add(repositoryFileLocalEditPanel, "FullRow");

		repositoryFileLocalInfoPanel = new JPanel(new ListLayout(ListLayout.FILL, ListLayout.FIX));
		repositoryFileLocalVersionInfoPanel = new JPanel(new PropertyLayout());
		repositoryFileLocalVersionInfoLabel = new JLabel();
		checkOutButton = IBISComponentFactory
				.createButton(
						BasePanel
								.getLangString("SchemaDefinitionPanel.action.editRepositorySchema"))
				.withName("Checkout");
		checkOutButton.setVisible(false);
		repositoryFileLocalVersionInfoPanel.add(new JLabel(BasePanel
				.getLangString("SchemaDefinitionPanel.RepositoryFile.Version")));
		repositoryFileLocalVersionInfoPanel
				.add(repositoryFileLocalVersionInfoLabel);
		repositoryFileLocalInfoPanel.add(repositoryFileLocalVersionInfoPanel);
		repositoryFileLocalInfoPanel.add(checkOutButton);
		add(repositoryFileLocalInfoPanel, "FullRow");

		repositoryFileServerVersionInfoPanel = new JPanel(new PropertyLayout());
		repositoryFileServerVersionInfoLabel = new JLabel();
		repositoryFileServerVersionInfoPanel
				.add(new JLabel(
						BasePanel
								.getLangString("SchemaDefinitionPanel.RepositoryFile.Version")));
		repositoryFileServerVersionInfoPanel
				.add(repositoryFileServerVersionInfoLabel);
		add(repositoryFileServerVersionInfoPanel, "FullRow");

		repositoryFileServerInfoPanel = new JPanel(new BorderLayout());
		repositoryFileServerInfoLabel = new JLabel();
		repositoryFileServerInfoPanel.add(repositoryFileServerInfoLabel,
				BorderLayout.CENTER);
		add(repositoryFileServerInfoPanel, "FullRow");

		repositoryFileWarningPanel = new JPanel(new BorderLayout());
		repositoryFileWarningPanel.setBorder(BorderFactory.createEtchedBorder());
		repositoryFileWarningLabel = new MultilineLabel();
		repositoryFileWarningLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		repositoryFileWarningPanel.add(repositoryFileWarningLabel,
				BorderLayout.CENTER);
		repositoryFileWarningPanel.setVisible(false);
		add(repositoryFileWarningPanel, "FullRow");

		// The panel stays hidden until updatePanelData decides what to show.
		setVisible(false);
	}

	public void setCheckInButtonActionListener(ActionListener actionListener) {
		// Each call adds one more listener, so calling it twice makes one click run both
		// listeners.
		checkInButton.addActionListener(actionListener);
		checkInButton.setVisible(true);
	}

	public void setCancelCheckOutButtonActionListener(ActionListener actionListener) {
		cancelCheckOutButton.addActionListener(actionListener);
		cancelCheckOutButton.setVisible(true);
	}

	public void setCheckOutButtonActionListener(ActionListener actionListener) {
		checkOutButton.addActionListener(actionListener);
		checkOutButton.setVisible(true);
	}

	/**
	 * 
	 * @param readOnly
	 *            true - schema is readOnly (version mode)
	 */
	public void updatePanelData(WorkflowSchema workflowSchema,
			I_Workflow workflow, boolean readOnly) {
		// Becomes true only for a read-only schema that is not a local copy and whose used version
		// has no tag; any warning sets it back to false.
		boolean hideRepositoryFilePanel = false;

		// All rows are hidden and the version icons cleared first, so rows and icons from a
		// previously shown schema don't remain; label texts are left but their rows are hidden.
		repositoryFileLocalEditPanel.setVisible(false);
		repositoryFileLocalInfoPanel.setVisible(false);
		repositoryFileLocalVersionInfoPanel.setVisible(false);
		repositoryFileLocalVersionInfoLabel.setIcon(null);
		repositoryFileServerInfoPanel.setVisible(false);
		repositoryFileServerVersionInfoPanel.setVisible(false);
		repositoryFileServerVersionInfoLabel.setIcon(null);
		repositoryFileWarningPanel.setVisible(false);

		StringBuilder warningLabelTextBuilder = new StringBuilder();

		RepositoryVersion usedRepositoryVersion = SchemaHelper
				.getUsedRepositoryVersion(workflowSchema);
		// Without a used repository version nothing but the no-metadata warning is shown.
		if (usedRepositoryVersion != null) {
			if (readOnly) {
				if (workflowSchema.isLocalCopy()) {
					String localCopyVersion = workflowSchema
							.getLocalCopyVersion();
					repositoryFileServerInfoLabel.setText(BasePanel
							.getLangString(
									"SchemaDefinitionPanel.ReadOnlyMode.RepositoryFile.LocalCopyIsUsed",
									new String[] { localCopyVersion }));
					// A mismatch between the local copy version and the used version name adds a
					// warning; for example local "1.2" with used "1.3" yields the
					// NewerVersionExists text filled with "1.3".
					if (!usedRepositoryVersion.getName().equals(
							localCopyVersion)) {
						appendWithNewLine(
								warningLabelTextBuilder,
								BasePanel
										.getLangString(
												"SchemaDefinitionPanel.ReadOnlyMode.RepositoryFile.NewerVersionExists",
												new String[] { usedRepositoryVersion
														.getName() }));
					}
					repositoryFileServerInfoPanel.setVisible(true);
				} else {
					// A read-only schema pinned to an untagged version needs no version row, so
					// the whole panel is hidden unless a warning turns up below.
					if (!StringUtil.isSet(usedRepositoryVersion.getObject()
							.getTagName())) {
						hideRepositoryFilePanel = true;
					} else {
						repositoryFileServerVersionInfoLabel
								.setIcon(WorkflowSchemasPanel.VERSION_TAGS_ICON);
						repositoryFileServerVersionInfoLabel
								.setText(usedRepositoryVersion.getName());
						repositoryFileServerVersionInfoPanel.setVisible(true);
					}
				}
			} else {
				// Edit mode uses the upper rows: the local-edit row with the check-in and discard
				// buttons for a local copy, otherwise the version row with the check-out button.
				if (workflowSchema.isLocalCopy()) {
					String localCopyVersion = workflowSchema
							.getLocalCopyVersion();
					repositoryFileLocalEditLabel.setText(BasePanel
							.getLangString(
									"SchemaDefinitionPanel.RepositoryFile.LocalCopyIsUsed",
									new String[] { localCopyVersion }));
					if (!usedRepositoryVersion.getName().equals(
							localCopyVersion)) {
						appendWithNewLine(
								warningLabelTextBuilder,
								BasePanel
										.getLangString(
												"SchemaDefinitionPanel.RepositoryFile.NewerVersionExists",
												new String[] { usedRepositoryVersion
														.getName() }));
					}
					repositoryFileLocalEditPanel.setVisible(true);
				} else {
					if (StringUtil.isSet(usedRepositoryVersion.getObject()
							.getTagName())) {
						repositoryFileLocalVersionInfoLabel
								.setIcon(WorkflowSchemasPanel.VERSION_TAGS_ICON);
						repositoryFileLocalVersionInfoLabel
								.setText(usedRepositoryVersion.getName());
					} else {
						// Untagged versions are marked as the head, for example version "7" is
						// shown as "7 (HEAD)".
						repositoryFileLocalVersionInfoLabel
								.setText(usedRepositoryVersion.getName()
										+ " (HEAD)");
					}
					repositoryFileLocalVersionInfoPanel.setVisible(true);
					repositoryFileLocalInfoPanel.setVisible(true);
				}
			}
			// Warns only when another user holds the file. The text differs because someone
			// editing their own local copy is told the file is also being edited elsewhere, while
			// everyone else is told it is being edited.
			if (usedRepositoryVersion.getObject().isInUse() && !usedRepositoryVersion.getObject().getInUseBy().equals(CurrentUser.getName())){
				if (!readOnly && workflowSchema.isLocalCopy()) {
					appendWithNewLine(
							warningLabelTextBuilder,
							BasePanel
									.getLangString(
											"SchemaDefinitionPanel.RepositoryFile.AlsoBeingEditedBy",
											new String[] { usedRepositoryVersion
													.getObject().getInUseBy() }));
				} else {
					appendWithNewLine(
							warningLabelTextBuilder,
							BasePanel
									.getLangString(
											"SchemaDefinitionPanel.RepositoryFile.BeingEditedBy",
											new String[] { usedRepositoryVersion
													.getObject().getInUseBy() }));
				}
			}
		} else {
			appendWithNewLine(warningLabelTextBuilder, BasePanel
					.getLangString("SchemaDefinitionPanel.RepositoryFile.Error.NoMetadata"));
		}

		// Locations are checked in both the triple-slash and single-slash URI forms; only schemas
		// outside the global folder and outside the current user's group folder reach the owner
		// check.
		if (!workflowSchema.getLocation().startsWith(
				"inubitrepository:///Global/")
				&& !workflowSchema.getLocation().startsWith(
						"inubitrepository:/Global/")
				&& !workflowSchema.getLocation().startsWith(
						"inubitrepository:///Root/" + CurrentUser.getGroup()
								+ "/")
				&& !workflowSchema.getLocation().startsWith(
						"inubitrepository:/Root/" + CurrentUser.getGroup()
								+ "/")) {
			WorkflowAndModuleOwner owner = ServerWorkflows.getInstance()
					.getOwner(workflow.getName());
			// Workflows with no known owner, or owned by a user, never get the group-directory
			// warning.
			if (owner == null || owner.isUser()) {
				// no warning
			} else {
				RepositoryObject repositoryObject = workflowSchema
						.getRepositoryObject();
				// The warning is given only for a group-owned workflow whose schema has a
				// repository object that is not readable anonymously.
				if (repositoryObject != null
						&& !repositoryObject.isAnonymousReadable()) {
					appendWithNewLine(
							warningLabelTextBuilder,
							BasePanel
									.getLangString("SchemaDefinitionPanel.RepositoryFile.Warning.NotInGroupDir"));
				}
			}
		}

		// Any warning shows the warning row and forces the panel visible, even in the otherwise
		// hidden read-only untagged case.
		if (warningLabelTextBuilder.length() > 0) {
			repositoryFileWarningLabel.setText(warningLabelTextBuilder
					.toString());
			repositoryFileWarningPanel.setVisible(true);
			hideRepositoryFilePanel = false;
		}

		setVisible(!hideRepositoryFilePanel);
		repaint();
	}
	
	/**
	 * Joins messages with a newline between them and none before the first; appending "A" and then
	 * "B" gives "A\nB".
	 */
	private static void appendWithNewLine(StringBuilder builder, String text) {
		if (builder.length() > 0) {
			builder.append("\n");
		}
		builder.append(text);
	}

	public String getComponentName() {
		return "RepositoryFileInfo";
	}
}
