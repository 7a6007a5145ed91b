/*
 * Lets the user enter a file size as a whole number plus a scale unit taken from
 * FileSizeProperty.UNITS. Setters parse strings such as "512MB" into the spinner and unit box.
 * Getters return the raw value and unit, or convert them through FileSizeUtils into KB, MB or GB.
 * The setValueIn...Byte variants apply setValue first and then force their unit, so a suffix in
 * the string is overridden. Validation always passes.
 */
package com.velnonex.ibis.configuration.utils.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.SpinnerNumberModel;

public class FileSizeDialog extends AbstractDialog
{
	private IBISJComboBox<String> cmbScaleUnits;
	private IBISJSpinner txtValue;

    public FileSizeDialog(Component owner)
    {
    	super(owner);
    	buildDialog();
    }

    @Override
    protected String getDialogTitle()
    {
    	return getLangString("PropertyEditorFileSizeTitle");
    }

    @Override
    protected String getDialogDescription()
    {
      return "";
    }

    @Override
    protected JComponent getFirstFocusComponent()
    {
    	return txtValue;
    }

    @Override
    protected JComponent createInputPane()
    {
    	// Starts at 1, with minimum 1, maximum 65535 and step 1.
    	txtValue = IBISComponentFactory.createSpinner(new SpinnerNumberModel(1, 1, 65535, 1)).withName("Value");
    	cmbScaleUnits = IBISComponentFactory.createComboBox(FileSizeProperty.UNITS).withName("ScaleUnit");
    	// Gives the combo box the spinner's height, keeping its own width, so both sit level in
    	// the row.
    	cmbScaleUnits.setPreferredSize(new Dimension(cmbScaleUnits.getPreferredSize().width, txtValue.getPreferredSize().height));
    	cmbScaleUnits.setEditable(false);
    	// Index 0 is the default unit until setValue or setUnit picks another.
    	cmbScaleUnits.setSelectedIndex(0);

        final IBISJPanel panel = new IBISJPanel(new ListLayout(ListLayout.FILL, ListLayout.FIX));
    	panel.setBorder(INPUT_PANE_BORDER);
    	panel.add(txtValue);
    	panel.add(cmbScaleUnits);

    	return panel;
    }

    @Override
    protected boolean validateDialog()
    {
      return true;
    }

    public void setUnit(String unit)
    {
    	cmbScaleUnits.setSelectedItem(unit);
    }

    public String getUnit()
    {
    	return cmbScaleUnits.getSelectedItemString();
    }

    /**
     * Null or unset input leaves both controls unchanged. The suffix test is case-sensitive, so
     * "512mb" matches no branch and is parsed whole. That parse fails, the value is set to 0 and
     * the current unit is kept.
     */
    public void setValue(String size)
    {
        if (StringUtil.isSet(size))
        {
            // Set correct scale unit
            if (size.endsWith("GB"))
            {
                setValueInternal(parseSize(size));
                setUnit("GB");
            }
            else if (size.endsWith("KB"))
            {
                setValueInternal(parseSize(size));
                setUnit("KB");
            }
            else if (size.endsWith("MB"))
            {
                setValueInternal(parseSize(size));
                setUnit("MB");
            }
            else
            {
                // No unit suffix: the selected unit is kept
                setValueInternal(parseSize(size));
            }
        }
    }
    
    private void setValueInternal(final int size){
        txtValue.setValue(size);
    }
    
    /**
     * Strips exactly two trailing characters when a unit suffix is present, so "512MB" gives 512.
     * Any text that does not parse as an int yields 0, e.g. "5 MB", which leaves "5 ".
     */
    private int parseSize(final String size){
        if (StringUtil.isSet(size))
        {
            try
            {
                if (size.endsWith("GB") || size.endsWith("KB") || size.endsWith("MB"))
                {
                    return Integer.parseInt(size.substring(0, size.length() - 2));
                }
                else
                {
                    return Integer.parseInt(size);
                }
            }
            catch (final NumberFormatException e)
            {
                return 0;
            }
        }
        return 0;
    }
    
    /**
     * setValue runs first and may pick a unit from the suffix; setUnit then forces KB, so "2GB"
     * ends as 2 with unit KB.
     */
    public void setValueInKByte(String sizeInKByte)
    {
        setValue(sizeInKByte);
        setUnit("KB");
    }
   
    public void setValueInMByte(String sizeInMByte)
    {
        setValue(sizeInMByte);
        setUnit("MB");
    }


	public void setValueInGByte(String sizeInGByte)
	{
		setValue(sizeInGByte);
		setUnit("GB");
	}

    public String getValue()
    {
    	return String.valueOf(txtValue.getValue());
    }

    public String getValueInKByte()
    {
        // Parses the spinner value back to an int and scales it by the selected unit; e.g. 2 with
        // "MB" gives 2048, and 3 with "GB" gives 3145728.
        return String.valueOf(FileSizeUtils.getValueInKByte(Integer.parseInt(getValue()), getUnit()));
    }

    public String getValueInMByte()
    {
        // Converting from KB uses integer division, so 1500 with "KB" gives 1.
        return String.valueOf(FileSizeUtils.getValueInMByte(Integer.parseInt(getValue()), getUnit()));
    }
    
    public String getValueInGByte()
    {
    	return String.valueOf(FileSizeUtils.getValueInGByte(Integer.parseInt(getValue()), getUnit()));
    }

    public void setUnitEnabled(boolean enable)
    {
    	cmbScaleUnits.setEnabled(enable);
    }

    public void setValueEnabled(boolean enable)
    {
    	txtValue.setEnabled(enable);
    }

    /**
     * Besides the superclass state, this switches both input controls explicitly so they follow
     * the dialog's enabled state.
     */
    @Override
    public void setEnabled(boolean enable)
    {
    	super.setEnabled(enable);
    	setUnitEnabled(enable);
    	setValueEnabled(enable);
    }

    @Override
    public String getComponentName()
    {
      return "FileSize";
    }
}
