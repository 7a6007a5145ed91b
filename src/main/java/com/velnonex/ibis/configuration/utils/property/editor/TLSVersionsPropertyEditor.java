/*
 * Edits the set of enabled TLS protocol versions in a property-sheet cell. The versions are held
 * as a string array and shown as a bracketed, comma-separated list. A fixed table of four protocol
 * keys, each mapped to a display name equal to the key, drives both the summary text and a
 * checkbox dialog opened from the edit button. setValue stores the array and substitutes a default
 * of three versions when it is empty. editDialog checks the current versions in the dialog, then
 * on confirmation feeds the checked ones back through setValue and fires a change.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.list.buttons.AbstractButtonList;
import com.velnonex.ibis.configuration.ui.list.buttons.CheckBoxList;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;

public class TLSVersionsPropertyEditor extends ComplexEditor {

	/**
	 * Null until a String[] is set; the array passed in is stored by reference.
	 */
	private String[] selectedProtocols;
	/**
	 * Maps each protocol key to its display text; the summary text and the dialog's labels and
	 * tooltips all read it.
	 */
	private final HashMap<String, String> protocolsKeyAndDisplayNames;

	public TLSVersionsPropertyEditor() {
		getEditButton().setVisible(true);
		getEditButton().setEnabled(true);
		protocolsKeyAndDisplayNames = new HashMap<String, String>();
		for (String sslProtocolKey : getSSLProtocols()) {
			String sslProtocolDisplayName = sslProtocolKey;
			protocolsKeyAndDisplayNames.put(sslProtocolKey, sslProtocolDisplayName);
		}
	}

	@Override
	public Object getValue() {
		return selectedProtocols;
	}

	@Override
	public void setValue(Object o) {
		if (o instanceof String[]) {
			selectedProtocols = (String[]) o;
			// An empty array is replaced, so getValue then returns the defaults. Example:
			// unchecking every box in the dialog yields an empty array, which becomes TLSv1,
			// TLSv1.1 and TLSv1.2.
			if (selectedProtocols.length == 0) {
				selectedProtocols = setDefaultSSLProtocols();
			}
			String[] selectedProtocolsDisplayNames = new String[selectedProtocols.length];
			for (int i = 0; i < selectedProtocols.length; i++) {
				// Each key is looked up in the display map. Since names equal keys, {"TLSv1.2",
				// "TLSv1.3"} gives "TLSv1.2" and "TLSv1.3", joined with ", " inside the "[" and
				// "]" decoration.
				selectedProtocolsDisplayNames[i] = protocolsKeyAndDisplayNames.get(selectedProtocols[i]);
			}
			getTextField().setText(StringUtil.decorate("[", StringUtil.implode(", ", selectedProtocolsDisplayNames), "]"));

		}
	}

	@Override
	protected void editDialog() {
		SelectTLSVersionsDialog dialog = new SelectTLSVersionsDialog(getOwner());
		// This overload takes the current array and checks the matching boxes; a null or empty
		// array checks none.
		dialog.getSelectedProtocols(selectedProtocols);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		if (!dialog.isCanceled()) {
			// setValue replaces the stored array before the event fires, so the event carries the
			// new array, including the default substitution when nothing was checked.
			setValue(dialog.getSelectedProtocols());
			firePropertyChange(null, selectedProtocols);
		}
	}

	@Override
	protected void openDialog() {
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
	        int row, int column) {
		// A value that is not a String[] leaves the previous array and text as they were.
		setValue(value);
		// Set-Up text-Field
		getTextField().setBorder(null);
		getTextField().setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));
		return editor;
	}

	private class SelectTLSVersionsDialog extends AbstractDialog {
		private SSLProtocolsCheckBoxList allProtocols;

		public SelectTLSVersionsDialog(Component parent) {
			super(parent);
			// Keyed by display name, so the buttons appear in display-name order. With the present
			// names that order is TLSv1, TLSv1.1, TLSv1.2, TLSv1.3, since "TLSv1" sorts before its
			// longer forms.
			SortedMap<String, String> sortedByDisplayName = new TreeMap<String, String>();
			for (String sslProtocolKey : getSSLProtocols()) {
				String sslProtocolDisplayName = sslProtocolKey;
				sortedByDisplayName.put(sslProtocolDisplayName, sslProtocolKey);
			}
			allProtocols = new SSLProtocolsCheckBoxList();
			for (Map.Entry<String, String> protocolDisplayNameEntry : sortedByDisplayName.entrySet()) {
				String protocolKey = protocolDisplayNameEntry.getValue();
				// Buttons are created with the protocol key as text; the renderer swaps in display
				// names only when drawing.
				allProtocols.addButton(protocolKey);
			}
			buildDialog();
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("TLSVersionsPropertyEditor.dialog.title"); // $NON-NLS-1$
		}

		@Override
		protected String getDialogDescription() {
			return null;
		}

		public void getSelectedProtocols(String[] selectedProtocols) {
			if (selectedProtocols != null && selectedProtocols.length > 0) {
				for (String protocolKey : selectedProtocols) {
					allProtocols.setSelectedButton(protocolKey);
				}
			}
		}

		public String[] getSelectedProtocols() {
			List<String> results = allProtocols.getSelectedButtonTexts();
			// No checked box yields an empty array, which setValue then turns into the defaults.
			return results.toArray(new String[results.size()]);
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return allProtocols;
		}

		@Override
		protected boolean validateDialog() {
			return true;
		}

		@Override
		protected JComponent createInputPane() {
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(INPUT_PANE_BORDER);
			panel.add(new ListDecorator(allProtocols), BorderLayout.CENTER);
			return panel;
		}

		@Override
		public String getComponentName() {
			return "SelectTLSVersions";
		}
	}

	protected class SSLProtocolsCheckBoxList extends CheckBoxList {

		@Override
		public ListCellRenderer getCellRenderer() {
			// Each call builds a new renderer around its own blank checkbox from createButton.
			return new SSLProtocolsCellRenderer(createButton(""));
		}

		/**
		 * use {@link AbstractButtonList.ButtonListCellRenderer} to render button and provide
		 * custom display text for button
		 * 
		 */
		protected class SSLProtocolsCellRenderer extends AbstractButtonList.ButtonListCellRenderer<IBISJCheckBox> {

			public SSLProtocolsCellRenderer(IBISJCheckBox button) {
				super(button);
			}

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			        boolean cellHasFocus) {
				// The superclass prepares the checkbox for this entry, and only its text and
				// tooltip are replaced afterwards.
				AbstractButton comp = (AbstractButton) super.getListCellRendererComponent(list, value, index, isSelected,
				        cellHasFocus);
				prepareButtonText(comp);
				return comp;
			}

			private void prepareButtonText(AbstractButton button) {
				// The text set by the superclass is taken as the protocol key and used for both
				// lookups.
				String protocolKey = button.getText();
				setButtonText(button, protocolKey);
				setButtonTooltipText(button, protocolKey);
			}

			private void setButtonText(AbstractButton button, String protocolKey) {
				String protocolDisplayName = getButtonDisplayText(protocolKey);
				// An unknown key or an empty display name leaves the key as the label.
				if (StringUtil.isSet(protocolDisplayName)) {
					button.setText(protocolDisplayName);
				}
			}

			private void setButtonTooltipText(AbstractButton button, String protocolKey) {
				String protocolDisplayName = protocolsKeyAndDisplayNames.get(protocolKey);
				// The tooltip is set only for keys in the map; otherwise the button keeps its
				// previous tooltip.
				if (StringUtil.isSet(protocolDisplayName)) {
					button.setToolTipText(protocolDisplayName);
				}
			}
		}

		/**
		 * 
		 * @param protocolKey
		 *            the name of the SSL protocol
		 * @return the display text of the SSL protocol
		 */
		String getButtonDisplayText(String protocolKey) {
			return protocolsKeyAndDisplayNames.get(protocolKey);
		}

		@Override
		public String getEntryValueAt(int rowIndex) {
			// Returns the display name for the key when one is set, and otherwise the raw button
			// text.
			String buttonText = super.getEntryValueAt(rowIndex);
			String displayedText = getButtonDisplayText(buttonText);
			if (StringUtil.isSet(displayedText)) {
				return displayedText;
			}
			return buttonText;
		}
	}

	private static String[] getSSLProtocols() {
		// A new array is built on each call, so a caller that changes it does not affect later
		// calls.
		return new String[] { "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };

	}

	private static String[] setDefaultSSLProtocols() {
		// The default leaves out TLSv1.3. A new array is returned on each call, because setValue
		// stores it by reference as the editor's value.
		return new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" };
	}
}
