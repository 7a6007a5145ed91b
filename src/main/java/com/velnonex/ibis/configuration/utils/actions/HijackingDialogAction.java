/*
 * Lets the current user pick another account to act as, then switches to it and rebuilds the
 * toolset. perform gathers the eligible names with getHijackableUserNames and, if any exist, opens
 * the nested HijackingDialog. If the dialog is not canceled, the name typed or picked in its
 * editable combo box becomes the current user. The same name lookup runs again inside the dialog
 * to fill the combo box.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows a dialog for entering a user name to hijack.
 */
public class HijackingDialogAction extends AbstractToolsetAction {

	private static IBISTracer Tracer = IBISTracer.getTracer(HijackingDialogAction.class);

	public HijackingDialogAction() {
		super(BasePanel.getLangString("HijackingLoginAs"));
	}

	@Override
	public void perform(ActionEvent e) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("actionPerformed(e=" + e + ")");
		}
		// When there is nothing to choose, no dialog opens at all: the method returns silently on
		// an empty list.
		String[] hijackableUserNames = getHijackableUserNames();
		if (hijackableUserNames == null || hijackableUserNames.length == 0) {
			return;
		}
		HijackingDialog hijackingDialog = new HijackingDialog(BasePanel.myIBISConfigurationSuite, hijackableUserNames);
		hijackingDialog.pack();
		hijackingDialog.pack();
		hijackingDialog.setLocationRelativeTo(hijackingDialog.getOwner());
		hijackingDialog.setVisible(true);
		// isCanceled and the entered name are read right after setVisible returns. The switch then
		// follows the same order as HijackingAction: change the user, reset the group, clear the
		// group, rebuild the toolset.
		if (!hijackingDialog.isCanceled()) {
			String hijackingUserName = hijackingDialog.getHijackingUserName();
			CurrentUser.hijackUser(hijackingUserName);
			CurrentUser.resetUsingAdditionalUserGroup();
			CurrentUser.setLoginAdditionalUserGroup(null);
			BasePanel.myIBISConfigurationSuite.initializeToolset(true, false);
		}
	}

	/**
	 * Filters the user list down to names that can be chosen: group entries, "root" and the
	 * signed-in user are skipped, and the rest are sorted ignoring case. For example, users bob,
	 * root and Alice plus one group entry, with carol signed in, give {"Alice", "bob"}. It returns
	 * an empty array, never null.
	 */
	private static String[] getHijackableUserNames() {
		List<IBISUserEntity> userList = UserConfigPanel.getUserList();
		if (userList == null || userList.isEmpty()) {
			return new String[0];
		}
		Tracer.debug("User available: " + userList.size());
		ArrayList<String> userNameList = new ArrayList<String>();
		IBISUserEntity[] userEntityArray = userList.toArray(new IBISUserEntity[0]);
		for (IBISUserEntity ibisUserEntity : userEntityArray) {
			String userName = ibisUserEntity.getUserName();
			if ("group".equals(ibisUserEntity.getUserType())) {
				continue;
			}
			if ("root".equals(userName)) {
				continue;
			}
			if (CurrentUser.getName().equals(userName)) {
				continue;
			}
			userNameList.add(userName);
		}
		Tracer.debug("User to show in hijacker: " + userNameList.size());
		if (userNameList.isEmpty()) {
			return new String[0];
		}
		userNameList.sort(String.CASE_INSENSITIVE_ORDER);
		return userNameList.toArray(new String[0]);
	}

	/**
	 * Validation checks against the array passed in from perform, while createInputPane fills the
	 * combo box from a fresh call. The two lists therefore come from separate reads of
	 * UserConfigPanel.getUserList.
	 */
	private static class HijackingDialog extends AbstractDialog {

		private IBISJComboBox usersComboBox;
		private String[] hijackableUserNames;

		public HijackingDialog(Component component, String[] hijackableUserNames) {
			super(getTopParentFrame(component));
			this.hijackableUserNames = hijackableUserNames;

			buildDialog();
			// This must come after buildDialog, because usersComboBox is assigned only in
			// createInputPane and is used here. Pressing Enter in the editor field clicks OK
			// unless the key was already consumed; consuming it first stops it from being handled
			// again.
			usersComboBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(KeyEvent e) {
					super.keyPressed(e);
					if (!e.isConsumed() && e.getKeyCode() == KeyEvent.VK_ENTER) {
						e.consume();
						getOkButton().doClick();
					}
				}
			});
		}

		public String getHijackingUserName() {
			// Reads the editor's text rather than the selected item, so a typed but unselected
			// name counts. The cast assumes the combo box's editor component is a JTextField.
			return ((JTextField) usersComboBox.getEditor().getEditorComponent()).getText();
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("HijackingLoginAs.dialog.title");
		}

		@Override
		protected String getDialogDescription() {
			return getLangString("HijackingLoginAs.dialog.description");
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return usersComboBox;
		}

		@Override
		protected boolean validateDialog() {
			// The dialog is accepted only when StringUtil.isOneOf finds the entered text among
			// hijackableUserNames; otherwise showError flags the combo box with the errorNoUser
			// message.
			if (!StringUtil.isOneOf(getHijackingUserName(), hijackableUserNames)) {
				return showError(usersComboBox, "HijackingLoginAs.dialog.errorNoUser");
			}
			return true;
		}

		@Override
		protected JComponent createInputPane() {
			JPanel inputPane = new JPanel(new PropertyLayout());
			inputPane.setBorder(INPUT_PANE_BORDER);
			usersComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(HijackingDialogAction.getHijackableUserNames())
					.withName("Users");
			// The combo box is editable with autocomplete, and its text is pre-selected so typing
			// replaces it. Its preferred width is fixed at 300 pixels while its own height is
			// kept.
			usersComboBox.setAutoCompleteWithHighlightWhenNotFound(true);
			usersComboBox.setEditable(true);
			usersComboBox.getEditor().selectAll();
			usersComboBox.setPreferredSize(new Dimension(300, (int) usersComboBox.getPreferredSize().getHeight()));
			inputPane.add(new JLabel(getLangString("HijackingLoginAs.dialog.userLabel")));
			inputPane.add(usersComboBox);
			return inputPane;
		}

		@Override
		public String getComponentName() {
			return "Hijacking";
		}
	}
}
