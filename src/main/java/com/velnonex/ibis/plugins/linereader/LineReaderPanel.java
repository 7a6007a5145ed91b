/*
 * Swing wizard panel that edits the line reader's module properties: encoding, start index, block
 * size and how the line break is chosen. initializePanel builds the components, then one prepare
 * method runs: new mode installs listeners and sets defaults, edit mode installs listeners and
 * loads saved values, and view mode only loads them. savePanel writes the fields back under the
 * keys LineReader reads, storing either the preserve flag with no lr.lineBreak or a false flag
 * with an explicit break. Spinner ranges come from LineReader.Defaults.
 */
package com.velnonex.ibis.plugins.linereader;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSpacer;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.BooleanProperty;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpinnerNumberModel;

public class LineReaderPanel extends ModuleEditorWizardBasePanel {
	private static IBISTracer Tracer = IBISTracer.getTracer(LineReaderPanel.class);

	private JComboBox encoding;
	private IBISJSpinner startIndex;
	private IBISJSpinner blockSize;
	private JComboBox lineBreak;
	/**
	 * The two radio buttons are grouped so only one is selected; once installListeners has run,
	 * lineBreak is disabled while preserveLineBreak is selected.
	 */
	private JRadioButton preserveLineBreak;
	private JRadioButton useConfiguredLineBreak;

	@Override
	public String getTitle() {
		return this.getLangString("LRTitle");
	}

	@Override
	public String getDescription() {
		return this.getLangString("LRDesc");
	}

	@Override
	protected void initializePanel() {
		DialogGroupPanel panel = new DialogGroupPanel(this.getLangString("LRBaseConfig"));
		this.encoding = (JComboBox) IBISComponentFactory.createEncodingComboBox().withName("encoding");
		// New modules start with the same encoding that execute falls back to.
		this.encoding.setSelectedItem(LineReader.Defaults.ENCODING);
		this.startIndex = IBISComponentFactory.createSpinner(new SpinnerNumberModel(LineReader.Defaults.DEFAULT_START_INDEX,
				LineReader.Defaults.MIN_START_INDEX, LineReader.Defaults.MAX_START_INDEX, 1)).withName("startIndex");
		// The minimum of -1 lets the user pick read all, which execute handles as a special case.
		this.blockSize = IBISComponentFactory.createSpinner(new SpinnerNumberModel(
				LineReader.Defaults.DEFAULT_BLOCK_SIZE, LineReader.Defaults.MIN_BLOCK_SIZE, LineReader.Defaults.MAX_BLOCK_SIZE, 1)).withName("blockSize");
		JPanel blockSizePanel = InfoButtonWithBalloonTip.groupComponentWithInfoButton(this.blockSize,
				getLangString("LRBlockSize.Info"));
		this.preserveLineBreak = (JRadioButton) IBISComponentFactory.createRadioButton(getLangString("LRNewLinesKeep")).withName("preserveLineBreak");
		// Created without a label; the lineBreak combo beside it in the same row names the choice.
		this.useConfiguredLineBreak = (JRadioButton) IBISComponentFactory.createRadioButton().withName("useGivenLineBreak");
		ComponentUtils.group(this.preserveLineBreak, this.useConfiguredLineBreak);
		this.useConfiguredLineBreak.setSelected(true);
		this.lineBreak = (JComboBox) IBISComponentFactory.createComboBox().withName("lineBreak");
		// Only LF and CRLF are offered, though execute also accepts CR; these raw strings are what
		// gets stored, while MyListCellRenderer shows localized names.
		this.lineBreak.setModel(new DefaultComboBoxModel(new String[] { "LF", "CRLF" }));
		this.lineBreak.setRenderer(new MyListCellRenderer());

		panel.addAsRow("LREncoding", DialogPanel.createKeepPreferredSizePane(this.encoding));
		panel.addAsRow("LRStartIndex", DialogPanel.createKeepPreferredSizePane(this.startIndex));
		panel.addAsRow("LRBlockSize", DialogPanel.createKeepPreferredSizePane(blockSizePanel));
		panel.addAsRow("LRNewLines", new DlgCellFixed(this.preserveLineBreak), new DlgCellSpacer(5), new DlgCellFixed(this.useConfiguredLineBreak),
				new DlgCellFixed(this.lineBreak), new DlgCellSpacer());
		this.add(panel);

	}

	@Override
	protected void prepareComponents() {
		// intentionally left empty
	}

	@Override
	public void prepareElementsForModeNew() {
		this.installListeners();
		this.setDefaults();
	}

	@Override
	public final void prepareElementsForModeEdit() {
		// Listeners are installed before setFields, so selecting preserveLineBreak there fires the
		// listener and disables the combo.
		this.installListeners();
		this.setFields();
	}

	@Override
	public final void prepareElementsForModeView() {
		this.setFields();
	}

	private void installListeners() {

		this.preserveLineBreak.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Listens only on preserveLineBreak; because the buttons are grouped, its select
				// and deselect events cover switches in both directions.
				lineBreak.setEnabled(!preserveLineBreak.isSelected());
			}});
	}

	private void setDefaults() {
		// CRLF is also execute's fallback separator.
		this.lineBreak.setSelectedItem("CRLF");

	}

	private void setFields() {
		ModulePropertyHandler ph = this.getModel();

		this.encoding.setSelectedItem(ph.getProperty(LineReader.Options.ENCODING, LineReader.Defaults.ENCODING));
		// If reading or applying the saved value throws, the spinner gets the default and a
		// warning is logged instead of the load failing.
		try {
			this.startIndex
					.setValueWithBoundsChecking(ph.getIntProperty(LineReader.Options.START_INDEX, LineReader.Defaults.DEFAULT_START_INDEX), true);
		} catch (Exception ex) {
			this.startIndex.setValue(LineReader.Defaults.DEFAULT_START_INDEX);
			Tracer.warn("LineReaderPanel: Failed to load property \"" + LineReader.Options.START_INDEX + "\". Exception: " + ex.getMessage());
		}

		try {
			this.blockSize.setValueWithBoundsChecking(ph.getIntProperty(LineReader.Options.BLOCK_SIZE, LineReader.Defaults.DEFAULT_BLOCK_SIZE), true);
		} catch (Exception ex) {
			this.blockSize.setValue(LineReader.Defaults.DEFAULT_BLOCK_SIZE);
			Tracer.warn("LineReaderPanel: Failed to load property \"" + LineReader.Options.BLOCK_SIZE + "\". Exception: " + ex.getMessage());
		}

		// determine line break
		if (ph.getBoolProperty(LineReader.Options.LINEBREAK_PRESERVE)) {
			this.preserveLineBreak.setSelected(true);
		} else {
			this.useConfiguredLineBreak.setSelected(true);
		}
		// The combo is filled even when preserve is chosen, defaulting to CRLF, because savePanel
		// removes the key in that case.
		this.lineBreak.setSelectedItem(ph.getProperty(LineReader.Options.LINEBREAK, "CRLF"));
	}

	@Override
	public void savePanel() {
		ModulePropertyHandler ph = this.getModel();

		// Values are stored as strings; execute reads start index and block size back with
		// getIntProperty.
		ph.setProperty(LineReader.Options.ENCODING, (String) this.encoding.getSelectedItem());
		ph.setProperty(LineReader.Options.START_INDEX, this.startIndex.getValue().toString());
		ph.setProperty(LineReader.Options.BLOCK_SIZE, this.blockSize.getValue().toString());

		if (this.preserveLineBreak.isSelected()) {
			// Removing lr.lineBreak is what lets execute detect the break, since a present
			// lineBreak takes precedence over preserve.
			ph.removeProperty(LineReader.Options.LINEBREAK);
			ph.setProperty(new BooleanProperty(LineReader.Options.LINEBREAK_PRESERVE, Boolean.TRUE));
		} else {
			ph.setProperty(new BooleanProperty(LineReader.Options.LINEBREAK_PRESERVE, Boolean.FALSE));
			ph.setProperty(LineReader.Options.LINEBREAK, (String) this.lineBreak.getSelectedItem());
		}

	}

	@Override
	public WizardErrors validatePanel() {
		// Returns a new WizardErrors with nothing added; input is limited only by the spinner
		// bounds and the fixed combo choices.
		return new WizardErrors();
	}
	
	private class MyListCellRenderer extends DefaultListCellRenderer {

		public MyListCellRenderer() {
			this.setOpaque(true);
		}

		/* (non-Javadoc)
		 * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
		 */
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The super call applies selection colors and the raw text; the text is then replaced
			// by a localized label for the two known values, and any other value keeps its raw
			// text.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if ("LF".equals(value)) {
				this.setText(getLangString("LRLineBreakUnix"));
			} else if ("CRLF".equals(value)) {
				this.setText(getLangString("LRLineBreakWindows"));
			}
			return this;
		}

	}

}
