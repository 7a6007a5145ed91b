/*
 * Builds a two-pane wizard page that configures a compressor module. The settings pane picks
 * action, algorithm, data format and an ignore flag. The zip pane holds encoding, file name,
 * comment and password options. Selection changes in the settings pane's combo boxes call the zip
 * pane's actionChanged, algorithmChanged or formatChanged methods. Each of these passes the full
 * current triple to itemStateChanged, which recomputes which zip fields are enabled. Each pane
 * reads and writes its own ModulePropertyHandler keys in loadSettings and saveSettings.
 */
package com.velnonex.ibis.plugins.compressor;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCell;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The title and description are looked up when the panel is constructed, and both panes are built
 * later in initializePanel.
 */
public class CompressorPanel extends AbstractWizardPanel {

	private static final long serialVersionUID = -6176745010748752704L;
	
	/**
	 * Both pane references are kept so that each pane's listeners can reach the other through
	 * CompressorPanel.this.
	 */
	private SettingsPanel settingsPane;
	private ZipPanel zipPane;
	
	public CompressorPanel() {
		setTitle(getLangString("CompressorEditorDialogTitle"));
		setDescription(getLangString("CompressorEditorDialogInfoText"));
	}
	
	@Override
	public ResourceManager getResourceManager() {
		// Returns the resource manager shared with the plugin client, which sets its locale to the
		// JVM default.
		return IBISCompressorUtils.RES;
	}

	@Override
	protected void initializePanel() {
		// settingsPane is assigned before zipPane is created; the settings listeners only use
		// zipPane when a selection changes, not during construction.
		addGroupPane(settingsPane = new SettingsPanel());
		addGroupPane(zipPane = new ZipPanel());
		
		// Both panes go to normalizeDividerPosition together so their layouts are adjusted as a
		// pair.
		DialogPanel.normalizeDividerPosition(settingsPane, zipPane);
	}

	/**
	 * Holds the top-level choices; its item listeners drive the enabled state of both this pane
	 * and ZipPanel.
	 */
	private class SettingsPanel extends CompressorAbstractDialogGroupPane {

		private static final long serialVersionUID = 1311917534722119109L;
		
		private final IBISJComboBox action;
		private final IBISJComboBox algorithm;
		private final IBISJCheckBox ignoreUncompressedData;
		private final JLabel formatLabel;
		private final DefaultComboBoxModel<String> formatModel;
		private final IBISJComboBox<String> format;

		public SettingsPanel() {
			super("CompressorEditorSettings");
			
			CellRenderer cellRenderer = new CellRenderer();
			
			// The items are internal keys that are stored unchanged in the Type property;
			// CellRenderer shows localized text for them.
			action = (IBISJComboBox)IBISComponentFactory.createComboBox(
					new String[]{
							"compress",
							"decompress",
							"listContent" 
					}).withName("Action");
			action.setRenderer(cellRenderer);
			// On a new action it sets the format label, enables or disables the format and the
			// ignore checkbox, and rebuilds the algorithm list. For example, listContent disables
			// format and offers only zip and 7zip. actionChanged is called last, after the
			// rebuild, so the zip pane sees the new action with the algorithm now selected.
			action.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						if ("decompress".equals(action.getSelectedItem())) {
							formatLabel.setText(getLangString("CompressorEditorDialogFormatOutput"));
							format.setEnabled(true);
							
							// The ignore checkbox is cleared on every action change, and only
							// decompress leaves it enabled.
							ignoreUncompressedData.setSelected(false);
							ignoreUncompressedData.setEnabled(true);
							
							algorithm.removeAllItems();
							algorithm.addItem("zip");
							algorithm.addItem("gzip");
							algorithm.addItem("7zip");
							
						} else if ("compress".equals(action.getSelectedItem())) {
							formatLabel.setText(getLangString("CompressorEditorDialogFormatInput"));
							format.setEnabled(true);
							
							ignoreUncompressedData.setSelected(false);
							ignoreUncompressedData.setEnabled(false);
							
							algorithm.removeAllItems();
							algorithm.addItem("zip");
							algorithm.addItem("gzip");
							algorithm.addItem("7zip");
							
						} else {
							ignoreUncompressedData.setSelected(false);
							ignoreUncompressedData.setEnabled(false);
							
							format.setEnabled(false);
							// listContent offers no gzip entry.
							algorithm.removeAllItems();
							algorithm.addItem("zip");
							algorithm.addItem("7zip");
						}
						CompressorPanel.this.zipPane.actionChanged((String)action.getSelectedItem());
					}
				}
			});
			
			// Only SELECTED events are forwarded, so the DESELECTED half of a change does not
			// trigger a second recompute.
			algorithm = (IBISJComboBox)IBISComponentFactory.createComboBox(new String[]{"zip", "gzip", "7zip"}).withName("Algorithm");
			algorithm.setRenderer(new CellRenderer());
			algorithm.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						CompressorPanel.this.zipPane.algorithmChanged((String)algorithm.getSelectedItem());
					}
				}
			});
			
			// Starts with the input wording because compress is the first action; the action
			// listener switches it to output wording for decompress.
			formatLabel = new JLabel(getLangString("CompressorEditorDialogFormatInput"));
			// The typed model lets getFormat return a String without a cast.
			formatModel = new DefaultComboBoxModel<String>(new String[]{"DATA", "XML"});
			format = IBISComponentFactory.createComboBox(formatModel).withName("Format");
			format.setRenderer(cellRenderer);
			format.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						CompressorPanel.this.zipPane.formatChanged(SettingsPanel.this.format.getSelectedItem());
					}
				}
			});
			
			// Starts unchecked and disabled; only selecting decompress enables it.
			ignoreUncompressedData = IBISComponentFactory.createCheckBox(getLangString("CompressorEditorDialogIgnoreUncompressedData")).withName("IgnoreUncompressedData");
			ignoreUncompressedData.setSelected(false);
			ignoreUncompressedData.setEnabled(false);
			
			addAsRow("CompressorEditorDialogAction", new DlgCellFixed(action));
			addAsRow("CompressorEditorDialogAlgorithm", new DlgCellFixed(algorithm));
			// The label is passed as a component so the action listener can change its text later.
			addAsRow(formatLabel, new DlgCell[]{new DlgCellFixed(format)});
			addAsRow(ignoreUncompressedData);
			

		}
		
		/**
		 * Calls super first so selection colours and borders are applied, then replaces the text
		 * with a localized string for each known key. Unknown values keep the text set by super.
		 * One instance is shared by action and format, while algorithm gets its own.
		 */
		private class CellRenderer extends DefaultListCellRenderer {
			
			private static final long serialVersionUID = 333191053830593867L;

			@Override
			public Component getListCellRendererComponent(
					@SuppressWarnings("rawtypes") JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus) {
				
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				
				if ("compress".equals(value))
					setText(getLangString("CompressorEditorDialogCompress"));
				else if ("decompress".equals(value))
					setText(getLangString("CompressorEditorDialogDecompress"));
				else if ("listContent".equals(value))
					setText(getLangString("CompressorEditorDialogListContent"));
				
				else if ("DATA".equals(value))
					setText(getLangString("CompressorEditorDialogFormatData"));
				else if ("XML".equals(value))
					setText(getLangString("CompressorEditorDialogFormatXML"));
				else if ("zip".equals(value))
					setText(getLangString("CompressorEditorDialogAlgorithmZip"));
				else if ("gzip".equals(value))
					setText(getLangString("CompressorEditorDialogAlgorithmGZip"));
				
				else if ("7zip".equals(value))
					setText(getLangString("CompressorEditorDialogAlgorithm7Zip"));
				
				return this;
			}

		}

		@Override
		public void loadSettings(ModulePropertyHandler ph) {
			// Action is set before algorithm because an action change rebuilds the algorithm list
			// and would discard the Style selection. A stored value that is not in a non-editable
			// combo leaves the selection unchanged.
			action.setSelectedItem(ph.getProperty("Type", "compress")); //$NON-NLS-1$ //$NON-NLS-2$
			algorithm.setSelectedItem(ph.getProperty("Style", "zip")); //$NON-NLS-1$ //$NON-NLS-2$
			
			// For compress the format comes from InputXml; for decompress and listContent it comes
			// from OutputXml.
			if ("compress".equals(action.getSelectedItem())) {
				if (ph.getBoolProperty("InputXml")) {
					format.setSelectedItem("XML"); //$NON-NLS-1$
				} else {
					format.setSelectedItem("DATA"); //$NON-NLS-1$
				}
			} else {
				if (ph.getBoolProperty("OutputXml")) {
					format.setSelectedItem("XML"); //$NON-NLS-1$
				} else {
					format.setSelectedItem("DATA"); //$NON-NLS-1$
				}
			}

			ignoreUncompressedData.setSelected(ph.getBoolProperty("IgnoreUncompressedData", false));
		}

		@Override
		public void validateSettings(WizardErrors errors) {
			//TODO: Edit Wizard Errors if neccessary...
		}

		@Override
		public void saveSettings(ModulePropertyHandler ph) {
			// InputXml and OutputXml both receive the same value from the single format combo;
			// loadSettings reads back only the one that matches the action.
			ph.setProperty("Type", (String)action.getSelectedItem()); //$NON-NLS-1$
			ph.setProperty("Style", (String)algorithm.getSelectedItem()); //$NON-NLS-1$
			ph.setProperty("InputXml", ("XML".equals(format.getSelectedItem()))); //$NON-NLS-1$
			ph.setProperty("OutputXml", ("XML".equals(format.getSelectedItem()))); //$NON-NLS-1$
			ph.setProperty("IgnoreUncompressedData", ignoreUncompressedData.isSelected()); //$NON-NLS-1$
		}
		
		/**
		 * These getters let ZipPanel fill in the two values that did not change when one selection
		 * changes.
		 */
		public String getFormat() {
			return format.getSelectedItem();
		}
		
		public String getAction() {
			return (String)action.getSelectedItem();
		}
		
		public String getAlgorithm() {
			return (String)algorithm.getSelectedItem();
		}
		
		
		
	}
	
	/**
	 * Holds zip-specific options; their enabled state is set by itemStateChanged and by the
	 * password checkbox listeners.
	 */
	private class ZipPanel extends CompressorAbstractDialogGroupPane {

		private static final long serialVersionUID = 7175354971855915175L;
		
		private final IBISJComboBox encoding;
		private final JLabel encodingLabel;
		private final IBISJButton encodingDefault;
		private final JLabel nameLabel;
		private final IBISJTextField name;
		private final JLabel commentLabel;
		private final IBISJTextField comment;
		private final IBISJPasswordField password;
		private final IBISJCheckBox passwordCheck;
		
		public ZipPanel() {
			super("CompressorEditorDialogAlgorithmTitle");
			
			encodingLabel = new JLabel(getLangString("CompressorEditorDialogFileNameEncoding"));
			encoding = (IBISJComboBox)IBISComponentFactory.createEncodingComboBox().withName("Encoding");
			// CP437 is the initial encoding, the value the Default button restores, and the load
			// default when ZipEncoding is absent.
			encoding.setSelectedItem("CP437");
			encodingDefault = IBISComponentFactory.createButton(getLangString("CompressorEditorDialogDefault")).withName("Default");
			encodingDefault.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					encoding.setSelectedItem("CP437");
				}
			});
			
			nameLabel = new JLabel(getLangString("CompressorEditorDialogFileName"));
			name = IBISComponentFactory.createTextField().withName("FileName");
			
			commentLabel = new JLabel(getLangString("CompressorEditorDialogZipComment"));
			comment = IBISComponentFactory.createTextField().withName("Comment");
			
			password = IBISComponentFactory.createPasswordField().withName("Password");
			
			passwordCheck = IBISComponentFactory.createCheckBox(getLangString("CompressorEditorDialogCheckPassword")).withName("CheckPassword");
			// Checking the box enables the password and disables encoding, the Default button and
			// comment. Unchecking reverses this, and comment comes back only when the action read
			// from settingsPane at that moment is compress.
			passwordCheck.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (passwordCheck.isSelected()) {
						password.setEnabled(true);
						encoding.setEnabled(false);
						encodingDefault.setEnabled(false);
						comment.setEnabled(false);
					} else {
						password.setEnabled(false);
						encoding.setEnabled(true);
						encodingDefault.setEnabled(true);
						if ("compress".equals(CompressorPanel.this.settingsPane.getAction())) {
							comment.setEnabled(true);
						} else {
							comment.setEnabled(false);
						}
					}
				}
			});
			
			addAsRow(encodingLabel, new DlgCellFixed(encoding), new DlgCellSmallButton(encodingDefault));
			addAsRow(nameLabel, name);
			addAsRow(commentLabel, comment);
			addAsRow(passwordCheck, password);
		
		}
		
		/**
		 * Each of the three entry points takes the changed value and fetches the other two from
		 * settingsPane.
		 */
		public void algorithmChanged(String algorithm) {
			itemStateChanged(CompressorPanel.this.settingsPane.getFormat(), CompressorPanel.this.settingsPane.getAction(), algorithm);
		}
		
		public void formatChanged(String format) {
			itemStateChanged(format, CompressorPanel.this.settingsPane.getAction(), CompressorPanel.this.settingsPane.getAlgorithm());
		}
		
		public void actionChanged(String action) {
			itemStateChanged (CompressorPanel.this.settingsPane.getFormat(), action, CompressorPanel.this.settingsPane.getAlgorithm());
		}
				
		/**
		 * Disables all six fields first, then enables by case. With zip and DATA, encoding,
		 * Default, name and the password checkbox are enabled, and comment stays off unless the
		 * checkbox listener turns it on. With zip, XML and compress, encoding, Default and comment
		 * are enabled. With gzip or 7zip, or with listContent, everything stays off.
		 */
		public void itemStateChanged(final String format, final String action, String algorithm) {
			encoding.setEnabled(false);
			encodingDefault.setEnabled(false);
			name.setEnabled(false);
			comment.setEnabled(false);
			password.setEnabled(false);
			passwordCheck.setEnabled(false);
			
			if ("listContent".equals(action)) {
				disableZipOptionsPane();
			} else if ("zip".equals(algorithm)) {
				encoding.setEnabled(true);
				encodingDefault.setEnabled(true);
				if ("DATA".equals(format)) {
					passwordCheck.setEnabled(true);
					name.setEnabled(true);
					// Each pass through this branch adds another listener besides the
					// constructor's. This one compares against the action captured from the
					// parameters rather than reading settingsPane.
					passwordCheck.addChangeListener(new ChangeListener() {
						@Override
						public void stateChanged(ChangeEvent e) {
							if (passwordCheck.isSelected()) {
								password.setEnabled(true);
								encoding.setEnabled(false);
								encodingDefault.setEnabled(false);
								comment.setEnabled(false);
							} else {
								password.setEnabled(false);
								encoding.setEnabled(true);
								encodingDefault.setEnabled(true);
								if ("compress".equals(action)) {
									comment.setEnabled(true);
								} else {
									comment.setEnabled(false);
								}
							}
						}
					});

					if ("decompress".equals(action)) {
						comment.setEnabled(false);
					}
				} else {
					//XML
					if ("decompress".equals(action)) {
						comment.setEnabled(false);
					} else {
						comment.setEnabled(true);
					}
					password.setEnabled(false);
				}
			} else {
				// For any non-zip algorithm, all zip options stay disabled.
				disableZipOptionsPane();
				if ("DATA".equals(format)) {
					name.setEnabled(false);
				}
			}
		}
		
		/**
		 * Disables the same six fields that itemStateChanged clears at its start.
		 */
		private void disableZipOptionsPane() {
			passwordCheck.setEnabled(false);
			encoding.setEnabled(false);
			encodingDefault.setEnabled(false);
			password.setEnabled(false);
			comment.setEnabled(false);
			name.setEnabled(false);
		}

		@Override
		public void loadSettings(ModulePropertyHandler ph) {
			// Missing properties fall back to CP437, empty strings and an unchecked box.
			encoding.setSelectedItem(ph.getProperty("ZipEncoding", "CP437")); //$NON-NLS-1$ //$NON-NLS-2$
			name.setText(ph.getProperty("FileName", "")); //$NON-NLS-1$ //$NON-NLS-2$
			comment.setText(ph.getProperty("ZipComment", "")); //$NON-NLS-1$ //$NON-NLS-2$
			password.setText(ph.getProperty("Password", "")); //$NON-NLS-1$ //$NON-NLS-2$
			passwordCheck.setSelected(ph.getBoolProperty("CheckPassword", false)); //$NON-NLS-1$
			// Setting the checkbox can fire its listeners and enable the password field, so this
			// line disables it again afterwards.
			password.setEnabled(false);
		}

		@Override
		public void validateSettings(WizardErrors errors) {
			// Encoding is the only field checked; the error is attached to the encoding combo so
			// the wizard can point at it.
			if (!StringUtil.isSet((String)encoding.getSelectedItem())) {
				errors.addError(getLangString("CompressorEditorDialogMissingEncoding"), encoding);
			}
		}

		@Override
		public void saveSettings(ModulePropertyHandler ph) {
			// Every field is saved whether or not it is currently enabled.
			ph.setProperty("ZipEncoding", (String)encoding.getSelectedItem()); //$NON-NLS-1$
			ph.setProperty("FileName", name.getText()); //$NON-NLS-1$
			ph.setProperty("ZipComment", comment.getText()); //$NON-NLS-1$
			// The password is wrapped in a PasswordProperty, while the other values are set as
			// plain values.
			ph.setProperty(new PasswordProperty("Password", password.getText())); //$NON-NLS-1$
			ph.setProperty("CheckPassword", passwordCheck.isSelected()); //$NON-NLS-1$
		}
	}

}
