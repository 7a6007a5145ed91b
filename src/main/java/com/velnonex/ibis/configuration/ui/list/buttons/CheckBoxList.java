/*
 * Button list whose entries are checkboxes from the component factory, so each entry is selected
 * independently of the others.
 */
package com.velnonex.ibis.configuration.ui.list.buttons;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;

public class CheckBoxList extends AbstractButtonList<IBISJCheckBox> {

    @Override
    protected IBISJCheckBox createButton(final String buttonText) {
        // The component name equals the label, so two entries with the same text get the same
        // name.
        return IBISComponentFactory.createCheckBox(buttonText).withName(buttonText);
    }

    @Override
    public String getComponentName() {
        return "CheckBoxList";
    }
}
