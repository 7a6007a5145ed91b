/*
 * Extends the host panel with FTP options: default port 21, transfer mode, file type, server
 * locale, encoding and an optional speed limit. The constructor builds the components and adds
 * renderers that show localized labels for the stored codes. It then lays them out as rows below
 * the inherited host row. The load, save and clear methods handle the vfs.ftp.* keys after the
 * base class has handled host and port. Validation adds nothing beyond the base host check.
 */
package com.velnonex.ibis.plugins.vfs;

import com.velnonex.ibis.configuration.module.wizard.DimensionUtil;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSpacer;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

class FTPHostPane extends BasicHostPane {

    /**
     * The items are the raw codes stored in vfs.ftp.mode; the renderer set in the constructor
     * shows translated text for them.
     */
    private IBISJComboBox mode = (IBISJComboBox)IBISComponentFactory
        .createComboBox(new String[] {"passive", "active", "default"})
        .withName("Mode");
    private IBISJComboBox type;
    private IBISJComboBox encoding;
    private IBISJComboBox locale;
    private IBISJSpinner speedSpinner;
    private IBISJCheckBox enableDisableSpeed;

    FTPHostPane() {
        super(21, "ftpUrl");
        this.mode.setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Any value that is neither passive nor active, including default and null, is
                // shown with the default label.
                if ("passive".equals(value)) {
                    setText(getLangString("vfs.base.ftp.mode.passive"));
                } else if ("active".equals(value)) {
                    setText(getLangString("vfs.base.ftp.mode.active"));
                } else {
                    setText(getLangString("vfs.base.ftp.mode.default"));
                }
                return this;
            }
        });

        this.type = (IBISJComboBox)IBISComponentFactory
            .createComboBox(new String[] {"binary", "ascii", "default"})
            .withName("Type");
        this.type.setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Same mapping as for mode: binary and ascii get their own labels, and every other
                // value gets the default label.
                if ("binary".equals(value)) {
                    setText(getLangString("vfs.base.ftp.type.binary"));
                } else if ("ascii".equals(value)) {
                    setText(getLangString("vfs.base.ftp.type.ascii"));
                } else {
                    setText(getLangString("vfs.base.ftp.type.default"));
                }
                return this;
            }
        });

        this.encoding = (IBISJComboBox)IBISComponentFactory.createEncodingComboBox().withName("Encoding");
        // Preselects ISO-8859-1, the same value loadSettings falls back to when vfs.ftp.encoding
        // is missing.
        this.encoding.setSelectedItem("ISO-8859-1");

        this.locale = (IBISJComboBox)IBISComponentFactory.createComboBox(new String[] {Locale.ENGLISH.toString(),
            Locale.GERMAN.toString(), Locale.CHINESE.toString(), Locale.FRENCH.toString(),
            Locale.ITALIAN.toString(),}).withName("Locale");
        this.locale.setPreferredSize(DimensionUtil.COMBOBOX_DIMENSION);
        // Editable, so a locale outside the five listed ones can be typed, and saveSettings stores
        // the selected item as a string.
        this.locale.setEditable(true);

        this.enableDisableSpeed = IBISComponentFactory
            .createCheckBox(getLangString("vfs.ftp.enableSpeed"))
            .withName("EnableDisableSpeed");

        int minValue = 256;
        int maxValue = Integer.MAX_VALUE;
        int stepSize = 256;
        // Values run from 256 up to Integer.MAX_VALUE in steps of 256, starting at 256; for
        // example, one step up from 256 gives 512.
        final SpinnerModel model = new SpinnerNumberModel(256, minValue, maxValue, stepSize);

        this.speedSpinner = IBISComponentFactory
            .createSpinner(model)
            .withName("Speed (KB/s)");
        // The spinner's enabled state matches the checkbox from the start, and the listener below
        // keeps it in step afterwards.
        this.speedSpinner.setEnabled(enableDisableSpeed.isSelected());

        this.enableDisableSpeed.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // A SELECTED event enables the spinner; any other state change, such as
                // deselecting, disables it.
                ComponentUtils.setEnableComponents(speedSpinner,
                        e.getStateChange() == ItemEvent.SELECTED);
                speedSpinner.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        this.addAsRow("vfs.base.ftp.mode", new DlgCellFixed(this.mode));
        this.addAsRow("vfs.base.ftp.type", new DlgCellFixed(this.type));
        // The locale row also holds the encoding label and combo box, separated by a spacer; only
        // the encoding cell is a DlgCellFilled, the others are DlgCellFixed.
        this.addAsRow("vfs.base.ftp.locale", new DlgCellFixed(this.locale), new DlgCellSpacer(),
            new DlgCellFixed(new JLabel(getLangString("vfs.encoding"))), new DlgCellFilled(this.encoding));
        this.addAsRow(enableDisableSpeed);
        this.addAsRow("vfs.base.ftp.speed", speedSpinner);
    }

    @Override
    public void loadSettings(ModulePropertyHandler ph) {
        super.loadSettings(ph);
        // Mode and type are read without a default value, unlike encoding and locale below.
        this.mode.setSelectedItem(ph.getProperty("vfs.ftp.mode"));
        this.type.setSelectedItem(ph.getProperty("vfs.ftp.type"));
        this.encoding
            .setSelectedItem(ph.getProperty("vfs.ftp.encoding", "ISO-8859-1"));
        this.locale.setSelectedItem(ph.getProperty("vfs.ftp.locale",
            VFSStatics.FTP_LOCALE_DEFAULT));
        this.enableDisableSpeed.setSelected(ph.getBoolProperty("vfs.ftp.speed.enable"));
        // A missing vfs.ftp.speed loads as 256, the spinner minimum.
        this.speedSpinner.setValue(ph.getIntProperty("vfs.ftp.speed", 256));
    }

    @Override
    public void saveSettings(ModulePropertyHandler ph) {
        super.saveSettings(ph);
        ph.setProperty("vfs.ftp.mode", this.mode.getSelectedItemString());
        ph.setProperty("vfs.ftp.type", this.type.getSelectedItemString());
        ph.setProperty("vfs.ftp.encoding", this.encoding.getSelectedItemString());
        ph.setProperty("vfs.ftp.locale", this.locale.getSelectedItemString());
        ph.setProperty("vfs.ftp.speed.enable", this.enableDisableSpeed.isSelected());
        // The speed is saved even when the limit is switched off; vfs.ftp.speed.enable records
        // whether it applies.
        ph.setProperty("vfs.ftp.speed", this.getNetworkSpeed());
    }

    @Override
    public void clearSettings(ModulePropertyHandler ph) {
        super.clearSettings(ph);
        ph.removeProperty("vfs.ftp.mode");
        ph.removeProperty("vfs.ftp.type");
        ph.removeProperty("vfs.ftp.encoding");
        ph.removeProperty("vfs.ftp.locale");
        ph.removeProperty("vfs.ftp.speed.enable");
        ph.removeProperty("vfs.ftp.speed");
    }

    @Override
    public void validateSettings(WizardErrors errors) {
        // The FTP options are not checked, so the missing-host error from the base class is the
        // only error this panel can report.
        super.validateSettings(errors);
    }

    int getNetworkSpeed() {
        // The cast holds because the SpinnerNumberModel was built from int arguments and so stores
        // Integer values; a value of any other type would throw ClassCastException.
        return (Integer)this.speedSpinner.getValue();
    }

}
