/*
 * Edits the JSON input limits in a modal dialog: the maximum document length in bytes (or
 * unlimited), maximum name length, nesting depth, number length and string length. The constructor
 * builds the dialog and then copies a JSONInputDocumentSettings into the widgets. The length field
 * has a browse button that edits the value in kilobytes. validateDialog accepts the input only if
 * the length parses as a long or the unlimited box is ticked. getDocumentSettings reads the
 * widgets back into a new settings object, writing 0 for an unlimited length.
 */
package com.velnonex.ibis.plugins.json.panels;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.dialogs.FileSizeDialog;
import com.velnonex.ibis.plugins.json.JSONAdapterClient;
import com.velnonex.ibis.plugins.json.JSONInputDocumentSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.SpinnerNumberModel;

/**
 * Settings Dialog for the Input Message to configure {@link JSONInputDocumentSettings JSONInputDocumentSettings} parameters
 */
class InputMessageSettingsDialog extends AbstractDialog {

	/**
	 * Resolves every text key for both getLangString overloads, so labels, tooltips and the title
	 * come from the JSON adapter bundle.
	 */
	private final ResourceManager bundle = ResourceManager.getInstance(JSONAdapterClient.class, "bundle");
	/**
	 * Holds the maximum document length in bytes as text. validateDialog and getDocumentSettings
	 * parse it with Long.parseLong.
	 */
	private IBISJTextField maxDocLength;
	/**
	 * While ticked, the length text is neither validated nor read, and 0 is stored instead.
	 */
	private IBISJCheckBox checkboxUnlimitedDocLength;
	private IBISJSpinner maxNameLength;
	private IBISJSpinner maxDepth;
	private IBISJSpinner maxNumberLength;
	private IBISJSpinner maxStringLength;

	/**
	 * Constructor of the dialog.
	 *
	 * @param parent the parent component of the dialog
	 * @param documentSettings an instance of {@link JSONInputDocumentSettings JSONInputDocumentSettings} for the different number
	 *                         documentSettings that will be saved as model properties
	 */
	public InputMessageSettingsDialog(Component parent, JSONInputDocumentSettings documentSettings) {
		super(parent);
		buildDialog();
		// Runs after buildDialog because it writes into the fields that the panel-building methods
		// assign.
		prepareComponent(documentSettings);
		setLocationRelativeToOwner();
		setPreferredSize(new Dimension(550, 400));
	}

	@Override
	protected JComponent createInputPane() {
		// Puts the hint above and the scrollable rows of settings in the center, with 5-pixel
		// gaps.
		IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
		panel.setBorder(INPUT_PANE_BORDER);

		panel.add(new HintLabel(getLangString("JSONAdapter.InputMessage.Settings.Hint")), BorderLayout.NORTH);
		panel.add(ScrollPaneFactory.createStrippedScrollPane(createInputMessageJSONSettingsPanel()), BorderLayout.CENTER);
		return panel;
	}

	private Component createInputMessageJSONSettingsPanel() {
		final DialogPanel panel = new DialogPanel();

		// Kept in a final local so the checkbox listener can capture it. Disabling it covers the
		// text field and its browse button together.
		final Component maxDocLengthComponent = createDocumentLengthComponent();
		checkboxUnlimitedDocLength = IBISComponentFactory.createCheckBox(
				getLangString("JSONAdapter.InputMessage.MaxDocumentLength.Unlimited"))
				.withName("UnlimitedDocLength");
		// the length field is only editable while the length is not unlimited
		checkboxUnlimitedDocLength.addItemListener(
				(e) -> maxDocLengthComponent.setEnabled(e.getStateChange() == ItemEvent.DESELECTED));

		// Places the length component on the left with the unlimited checkbox beside it, so both
		// sit in one row.
		IBISJPanel maxDocLengthPanel = new IBISJPanel(new BorderLayout(5, 5));
		maxDocLengthPanel.add(maxDocLengthComponent, BorderLayout.WEST);
		maxDocLengthPanel.add(checkboxUnlimitedDocLength, BorderLayout.CENTER);

		// All four spinners share the same model bounds and tooltip. They differ only in their
		// component names.
		maxNameLength = createSpinner("MaxNameLength");
		maxDepth = createSpinner("MaxDepth");
		maxNumberLength = createSpinner("MaxNumberLength");
		maxStringLength = createSpinner("MaxStringLength");

		// Rows are added in a different order from the spinner creation above. The order here is
		// what the user sees.
		panel.addAsRow(new IBISJLabel(getLangString("JSONAdapter.InputMessage.MaxDocumentLength") + ":"), maxDocLengthPanel);
		panel.addAsRow(new IBISJLabel(getLangString("JSONAdapter.InputMessage.MaxNameLength") + ":"), maxNameLength);
		panel.addAsRow(new IBISJLabel(getLangString("JSONAdapter.InputMessage.MaxStringLength") + ":"), maxStringLength);
		panel.addAsRow(new IBISJLabel(getLangString("JSONAdapter.InputMessage.MaxNestingDepth") + ":"), maxDepth);
		panel.addAsRow(new IBISJLabel(getLangString("JSONAdapter.InputMessage.MaxNumberLength") + ":"), maxNumberLength);

		return panel;
	}

	/**
	 * Wraps the length text field in a BrowsableTextComponent whose action opens a FileSizeDialog
	 * working in kilobytes.
	 */
	private Component createDocumentLengthComponent() {
		maxDocLength = IBISComponentFactory.createTextField(30)
				.withName("MaxDocLength");
		BrowsableTextComponent component = new BrowsableTextComponent(maxDocLength,
				getLangString("JSONAdapter.InputMessage.MaxDocumentLength.Configure.Tooltip"),
				new AbstractToolsetAction() {
				@Override
					public void perform(ActionEvent event) {
						FileSizeDialog dialog = new FileSizeDialog(InputMessageSettingsDialog.this);
						// Converts bytes to whole KB, never below 1: 2048 gives 2, 1536 gives 1,
						// 500 gives 0 and is raised to 1.
						long value = 1L;
						try {
							value = Math.max(1L, Long.parseLong(maxDocLength.getText()) / 1024L);
						} catch (NumberFormatException e) {
							// Text that is not a number starts the dialog at 1
						}
						// FileSizeDialog takes and returns its value as a string of kilobytes.
						dialog.setValueInKByte(String.valueOf(value));
						dialog.pack();
						dialog.pack();
						dialog.setLocationRelativeToOwner();
						dialog.setVisible(true);
						if (!dialog.isCanceled()) {
							String valueInKByte = dialog.getValueInKByte();
							// Converts the kilobytes back to bytes: 2 gives 2048. The field
							// therefore always holds a multiple of 1024 after a confirmed browse.
							long valueInBytes = Long.parseLong(valueInKByte) * 1024L;
							maxDocLength.setText(valueInBytes);
						}
					}
				});

		// Both bounds use German digit grouping, so the upper bound appears as
		// 9.223.372.036.854.775.807 in the tooltip.
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.GERMANY);
		component.getTextComponent().setToolTipText(getLangString("JSONAdapter.InputMessage.MaxDocumentLength.Tooltip",
				new String[]{numberFormat.format(-1L),
						numberFormat.format(Long.MAX_VALUE)}));

		setComponentSize(component);

		return component;
	}

	/**
	 * The model starts at 1, allows 1 to Integer.MAX_VALUE and steps by 1000, so one click up from
	 * 1 gives 1001.
	 */
	private IBISJSpinner createSpinner(String name) {
		IBISJSpinner spinner = IBISComponentFactory.createSpinner(
				new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1000))
				.withName(name);

		// create tooltip used for all spinners
		NumberFormat numberFormatter = NumberFormat.getNumberInstance();
		// Uses the default locale, unlike the German format in the length tooltip.
		String formattedMaxValue = numberFormatter.format(Integer.MAX_VALUE);
		String tooltipText = BasePanel.getLangString("Spinner.NumberModel.Tooltip", "1", formattedMaxValue);
		spinner.setToolTipText(tooltipText);

		setComponentSize(spinner);

		return spinner;
	}

	/**
	 * Fixes the minimum, preferred and maximum width at 200 pixels while keeping each height. The
	 * layout can then neither stretch nor shrink the component horizontally.
	 */
	private void setComponentSize(JComponent component) {
		final int width = 200;
		component.setMinimumSize(new Dimension(width, component.getMinimumSize().height));
		component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
		component.setMaximumSize(new Dimension(width, component.getMaximumSize().height));
	}

	private void prepareComponent(JSONInputDocumentSettings docSettings) {
		// A stored length of 0 or less means unlimited. Ticking the box fires the item listener,
		// which disables the length component. If the box stays unticked, no event fires and the
		// component stays enabled.
		checkboxUnlimitedDocLength.setSelected(docSettings.getMaxDocumentLength() <= 0);
		// Shows at least 1024 bytes. A stored 0 or 500 shows 1024, and 4096 shows 4096. If the
		// user unticks "unlimited", the field therefore starts from a usable value.
		maxDocLength.setText(Math.max(docSettings.getMaxDocumentLength(), 1024));
		maxNameLength.setValue(docSettings.getMaxNameLength());
		maxDepth.setValue(docSettings.getMaxNestingDepth());
		maxNumberLength.setValue(docSettings.getMaxNumberLength());
		maxStringLength.setValue(docSettings.getMaxStringLength());
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("JSONAdapter.InputMessage.Settings.Dialog.Title");
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("JSONAdapter.InputMessage.Settings.Dialog.Description");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		// Focus starts on the name length spinner, not on the first row.
		return maxNameLength;
	}

	@Override
	protected boolean validateDialog() {
		// Any text that Long.parseLong accepts passes, including a negative number. Empty or
		// non-numeric text fails, unless the box is ticked.
		if (checkboxUnlimitedDocLength.isSelected()) {
			return true;
		}
		try {
			Long.parseLong(maxDocLength.getText());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	protected String getLangString(String keyString) {
		return bundle.getString(keyString);
	}

	@Override
	protected String getLangString(String keyString, Object[] params) {
		return bundle.getMessage(keyString, params);
	}


	/**
	 * Method used by the WizardPanel to get the document settings which were set in the GUI
	 *
	 * @return the document settings represented by a {@link JSONInputDocumentSettings JSONInputDocumentSettings} object
	 */
	public JSONInputDocumentSettings getDocumentSettings() {
		// Writes 0 for unlimited, matching the "0 or less" test in prepareComponent. The spinner
		// values are cast to Integer because their models were built from int values.
		final long maxDocLengthValue = checkboxUnlimitedDocLength.isSelected() ? 0 :
				Long.parseLong(maxDocLength.getText());
		return new JSONInputDocumentSettings(maxDocLengthValue,
				(Integer) maxNameLength.getValue(),
				(Integer) maxDepth.getValue(),
				(Integer) maxNumberLength.getValue(),
				(Integer) maxStringLength.getValue());
	}

}
